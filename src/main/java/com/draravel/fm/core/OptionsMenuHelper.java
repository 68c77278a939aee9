/*
 * Builds, updates and dispatches the file manager's options menu for the FileManager activity it
 * is given. createOptionsMenu adds eleven items keyed by the MENU_ constants. prepareOptionsMenu
 * sets the create item's enabled state and the view item's title before the menu is shown.
 * selectOptionMenuItem maps a chosen item id to a dialog, an activity call or a new screen. All
 * three methods share the constants, so an item added in one must also be handled in the others.
 */
package com.draravel.fm.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.draravel.fm.dialog.CreateDialog;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.BookmarkViewer;
import com.draravel.fm.pro.FMHelp;
import com.draravel.fm.pro.FMPreference;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.NetworkViewer;
import com.draravel.fm.pro.R;
import com.draravel.fm.pro.SDAnalysis;

public class OptionsMenuHelper
{
	
	/**
	 * Item ids passed to Menu.add and matched in selectOptionMenuItem; they only identify items,
	 * and display order comes from the counter in createOptionsMenu.
	 */
	private static final int MENU_CREATE = 0;
	private static final int MENU_BOOKMARK = 1;
	private static final int MENU_SORT = 2;
	private static final int MENU_VIEW = 3;
	private static final int MENU_PREFERENCE = 4;
	private static final int MENU_REFRESH = 5;
	private static final int MENU_HELP = 6;
	private static final int MENU_EXIT = 7;
	private static final int MENU_SEARCH = 8;
	private static final int MENU_SD_ANALYSIS = 9;
	private static final int MENU_NETWORK = 10;

	/**
	 * The owning activity, used as the Context for intents and preferences and as the target of
	 * the menu actions.
	 */
	private FileManager fileManager;

	public OptionsMenuHelper(FileManager fileManager)
	{
		this.fileManager = fileManager;
	}

	public void createOptionsMenu(Menu menu)
	{
		// Order counter: each add takes the next value, so items appear in the order written here;
		// SEARCH gets order 4 although its id is 8.
		int i = 0;
		menu.add(0, MENU_CREATE, i++, R.string.create).setIcon(R.drawable.l_create);
		menu.add(0, MENU_BOOKMARK, i++, R.string.bookmarks).setIcon(
				R.drawable.l_bookmark);
		menu.add(0, MENU_SORT, i++, R.string.sort).setIcon(R.drawable.l_sort);
		// The view item starts titled "grid"; prepareOptionsMenu swaps the title to "list" when
		// the stored preference selects grid mode.
		menu.add(0, MENU_VIEW, i++, R.string.grid).setIcon(R.drawable.l_view);
		menu.add(0, MENU_SEARCH, i++, R.string.search)
				.setIcon(R.drawable.l_search);
		menu.add(0, MENU_REFRESH, i++, R.string.refresh).setIcon(
				R.drawable.l_refresh);
		menu.add(0, MENU_SD_ANALYSIS, i++, R.string.sd_analysis);
		menu.add(0, MENU_NETWORK, i++, R.string.network).setIcon(R.drawable.l_network);
		menu.add(0, MENU_PREFERENCE, i++, R.string.settings);
		menu.add(0, MENU_HELP, i++, R.string.help);
		menu.add(0, MENU_EXIT, i++, R.string.exit).setIcon(R.drawable.l_exit);
	}

	public void prepareOptionsMenu(Menu menu)
	{
		// the create menu needs a mounted SD card and a writable or external current folder
		MenuItem createItem = menu.findItem(MENU_CREATE);

		boolean createEnabled = true;

		String sdCardState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdCardState))
		{
			createEnabled = false;
		}
		else
		{

			IFileWrapper currentFolder = fileManager.getCurrentFolder();
			if (currentFolder == null)
			{
				createEnabled = false;
			}
			else if (currentFolder.canWrite())
			{
				createEnabled = true;
			}
			else if (FileHelper.externalFile(currentFolder.getPath()))
			{
				createEnabled = true;
			}
			else
			{
				createEnabled = false;
			}

		}
		createItem.setEnabled(createEnabled);

		MenuItem modeItem = menu.findItem(MENU_VIEW);
		// Reads "listDisplay", which defaults to true (list mode) when it was never saved, so the
		// item offers the mode not currently in use.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(fileManager);
		boolean listMode = pref.getBoolean("listDisplay", true);

		if (listMode)
		{
			modeItem.setTitle(R.string.grid);
		}
		else
		{
			modeItem.setTitle(R.string.list);
		}
	}

	public void selectOptionMenuItem(int id)
	{
		// Set only by the branches that open another screen; the other branches leave it null.
		Intent startIntent = null;

		switch (id)
		{
		case MENU_CREATE:
			CreateDialog createDialog = new CreateDialog(fileManager);
			createDialog.show();
			break;
		case MENU_VIEW:
			fileManager.switchDisplayMode();
			break;
		case MENU_REFRESH:
			fileManager.refreshContent(false);
			break;
		case MENU_SEARCH:
			fileManager.onSearchRequested();
			break;
		case MENU_EXIT:
			fileManager.finish();
			break;
		case MENU_BOOKMARK:
			startIntent = new Intent();
			startIntent.setClass(fileManager, BookmarkViewer.class);
			fileManager.startActivity(startIntent);
			break;
		case MENU_SORT:
			SortHelper.showSortDialog(fileManager);
			break;
		case MENU_SD_ANALYSIS:
			startIntent = new Intent();
			startIntent.setClass(fileManager, SDAnalysis.class);
			// The SD analysis, settings and network screens are started for a result with
			// FileManager request codes so FileManager can react when they close; bookmarks and
			// help use plain startActivity.
			fileManager.startActivityForResult(startIntent, FileManager.REQUEST_SD_ANALYSIS);
			
			AnalyticsAPI.sendEvent("Storage Action", "Start Storage Analysis", "Storage Analysis");
			
			break;
		case MENU_PREFERENCE:
			startIntent = new Intent();
			startIntent.setClass(fileManager, FMPreference.class);
			fileManager.startActivityForResult(startIntent, FileManager.REQUEST_SETTINGS);
			break;
		case MENU_HELP:
			startIntent = new Intent();
			startIntent.setClass(fileManager, FMHelp.class);
			fileManager.startActivity(startIntent);
			break;
		case MENU_NETWORK:
			startIntent = new Intent();
			startIntent.setClass(fileManager, NetworkViewer.class);
			fileManager.startActivityForResult(startIntent, FileManager.REQUEST_NETWORK);
			break;
		// Ids not listed here are ignored.
		default:
			break;
		}
	}
}
