/*
 * Maps each toolbar button id to a descriptor that builds its action, and turns a stored
 * definition such as "0:y;1:n" into the ordered list of actions for the file manager's normal
 * toolbar. A static block fills a SparseArray keyed by the id constants, and each descriptor's
 * createToolbarAction returns an action bound to the given FileManager.
 * loadToolbarActionDescriptors reads the "toolbar" preference (or the default string), appends the
 * sd card and settings entries when they are absent, and hands the result to
 * parseActionDescriptors, which resolves each entry against the registry.
 * persistToolbarActionDescriptors writes the same format back, and initializeToolbarActions puts a
 * paste action first, then one action per visible entry.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.Toast;

import com.draravel.fm.action.Action;
import com.draravel.fm.action.ActionTextWatcher;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.action.PasteAction;
import com.draravel.fm.dialog.CreateDialog;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.BookmarkViewer;
import com.draravel.fm.pro.FMPreference;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.NetworkViewer;
import com.draravel.fm.pro.R;

import java.util.ArrayList;
import java.util.List;

public class ToolbarActionRegistry {

	/**
	 * Tokens of the stored definition: an entry is an id, COLON, then VISIBLE or INVISIBLE, and
	 * entries are joined by SPLIT.
	 */
	private static final String INVISIBLE = "n";
	private static final String VISIBLE = "y";
	private static final String COLON = ":";
	private static final String SPLIT = ";";

	/**
	 * These numbers are both the registry keys and the ids written into saved definitions, so
	 * renumbering one makes definitions already stored in preferences resolve to different
	 * buttons.
	 */
	private static final int HOME_ID = 0;
	private static final int UP_ID = 1;
	private static final int MULTI_ID = 2;
	private static final int BACK_ID = 3;
	private static final int NEXT_ID = 4;
	private static final int SEARCH_ID = 5;
	private static final int VIEW_ID = 6;
	private static final int SORT_ID = 7;
	private static final int BOOKMARK_ID = 8;
	private static final int CREATE_ID = 9;
	private static final int REFRESH_ID = 10;
	private static final int NETWORK_ID = 11;
	private static final int SDCARD_ID = 12;
	private static final int SETTINGS_ID = 13;
	
	/**
	 * Built once at class load, listing every id as visible in numeric order, so the sd card entry
	 * is included only if an external path existed at that moment.
	 */
	private static String DEFAULT_SETTINGS = null;
	static {
		if (FileHelper.getExternalPath() != null) {
			// With an external path this yields "0:y;1:y;2:y;...;11:y;12:y;13:y".
			DEFAULT_SETTINGS = HOME_ID + COLON + VISIBLE + SPLIT + UP_ID
					+ COLON + VISIBLE + SPLIT + MULTI_ID + COLON + VISIBLE
					+ SPLIT + BACK_ID + COLON + VISIBLE + SPLIT + NEXT_ID
					+ COLON + VISIBLE + SPLIT + SEARCH_ID + COLON + VISIBLE
					+ SPLIT + VIEW_ID + COLON + VISIBLE + SPLIT + SORT_ID
					+ COLON + VISIBLE + SPLIT + BOOKMARK_ID + COLON + VISIBLE
					+ SPLIT + CREATE_ID + COLON + VISIBLE + SPLIT + REFRESH_ID
					+ COLON + VISIBLE + SPLIT + NETWORK_ID + COLON + VISIBLE
					+ SPLIT + SDCARD_ID + COLON + VISIBLE + SPLIT + SETTINGS_ID + COLON + VISIBLE;
		} else {
			// Same list without the SDCARD_ID entry, so it ends "...;11:y;13:y".
			DEFAULT_SETTINGS = HOME_ID + COLON + VISIBLE + SPLIT + UP_ID
					+ COLON + VISIBLE + SPLIT + MULTI_ID + COLON + VISIBLE
					+ SPLIT + BACK_ID + COLON + VISIBLE + SPLIT + NEXT_ID
					+ COLON + VISIBLE + SPLIT + SEARCH_ID + COLON + VISIBLE
					+ SPLIT + VIEW_ID + COLON + VISIBLE + SPLIT + SORT_ID
					+ COLON + VISIBLE + SPLIT + BOOKMARK_ID + COLON + VISIBLE
					+ SPLIT + CREATE_ID + COLON + VISIBLE + SPLIT + REFRESH_ID
					+ COLON + VISIBLE + SPLIT + NETWORK_ID + COLON + VISIBLE + SPLIT
					+ SETTINGS_ID + COLON + VISIBLE;
		}
	}

	/**
	 * Filled once by the static block below and afterwards only read, by parseActionDescriptors;
	 * an id with no entry here is treated as unsupported.
	 */
	private static SparseArray<ToolbarActionDescriptor> toolbarActionRegistry = new SparseArray<ToolbarActionDescriptor>();

	static {
		// HOME
		toolbarActionRegistry.put(HOME_ID, new ToolbarActionDescriptor(HOME_ID,
				R.drawable.l_home, R.string.home) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				// Each call builds a new action object, so two toolbars never share one action
				// instance.
				return new BaseAction<FileManager>(R.drawable.l_home,
						R.string.home, fileManager) {
					@Override
					public void onAction() {
						context.getNavigator().openFolder(
								FileHelper.toFile(
										context,
										FileHelper
												.getHomeDirectory(context)),
								false);
					}
				};
			}
		});
		// UP
		toolbarActionRegistry.put(UP_ID, new ToolbarActionDescriptor(UP_ID,
				R.drawable.l_up, R.string.up) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_up, R.string.up,
						R.drawable.d_up, fileManager) {
					@Override
					public void onAction() {
						IFileWrapper f = context.getCurrentFolder();
						// Without a current folder, or at a folder whose getParentFile is null, a
						// click does nothing.
						if (f != null && f.getParentFile() != null) {
							context.getNavigator()
									.openFolder(f.getParentFile(), true);
						}

					}

					@Override
					public boolean isEnabled() {
						IFileWrapper f = context.getCurrentFolder();
						// No current folder disables the button; otherwise it follows hasParent.
						return f == null ? false : f.hasParent();
					}
				};
			}
		});
		// MULTI
		toolbarActionRegistry.put(MULTI_ID, new ToolbarActionDescriptor(
				MULTI_ID, R.drawable.l_multi, R.string.multi) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_multi,
						R.string.multi, fileManager) {
					@Override
					public void onAction() {
						context.changeSelectionMode();
					}
				};
			}
		});
		// BACK
		toolbarActionRegistry.put(BACK_ID, new ToolbarActionDescriptor(BACK_ID,
				R.drawable.l_back, R.string.back) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_back,
						R.string.back, R.drawable.d_back, fileManager) {
					@Override
					public void onAction() {
						context.getNavigator().back();
					}

					@Override
					public boolean isEnabled() {
						// The state is only applied to the button in ToolbarHelper.refreshStatus,
						// so it changes after navigation only when that method runs again.
						return context.getNavigator().canBack();
					}
				};
			}
		});
		// NEXT
		toolbarActionRegistry.put(NEXT_ID, new ToolbarActionDescriptor(NEXT_ID,
				R.drawable.l_next, R.string.next) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_next,
						R.string.next, R.drawable.d_next, fileManager) {
					@Override
					public void onAction() {
						context.getNavigator().next();
					}

					@Override
					public boolean isEnabled() {
						return context.getNavigator().canNext();
					}
				};
			}
		});
		// SEARCH
		toolbarActionRegistry.put(SEARCH_ID, new ToolbarActionDescriptor(
				SEARCH_ID, R.drawable.l_search, R.string.search) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_search,
						R.string.search, fileManager) {
					@Override
					public void onAction() {
						context.onSearchRequested();
					}
				};
			}
		});
		// VIEW
		toolbarActionRegistry.put(VIEW_ID, new ToolbarActionDescriptor(VIEW_ID,
				R.drawable.l_view, R.string.grid) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				// A named class rather than an inline BaseAction, because its label must change
				// through ActionTextWatcher.
				return new ViewAction(fileManager);
			}
		});
		// SORT
		toolbarActionRegistry.put(SORT_ID, new ToolbarActionDescriptor(SORT_ID,
				R.drawable.l_sort, R.string.sort) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_sort,
						R.string.sort, fileManager) {
					@Override
					public void onAction() {
						SortHelper.showSortDialog(context);
					}
				};
			}
		});
		// BOOKMARK
		toolbarActionRegistry.put(BOOKMARK_ID, new ToolbarActionDescriptor(
				BOOKMARK_ID, R.drawable.l_bookmark, R.string.bookmarks) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_bookmark,
						R.string.bookmarks, fileManager) {
					@Override
					public void onAction() {
						// A plain startActivity, so unlike the network and settings buttons no
						// result comes back to FileManager.
						Intent i = new Intent();
						i.setClass(context, BookmarkViewer.class);
						context.startActivity(i);
					}
				};
			}
		});
		// CREATE
		toolbarActionRegistry.put(CREATE_ID, new ToolbarActionDescriptor(
				CREATE_ID, R.drawable.l_create, R.string.create) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_create,
						R.string.create, R.drawable.d_create, fileManager) {
					@Override
					public void onAction() {
						new CreateDialog(context).show();
					}

					@Override
					public boolean isEnabled() {
						IFileWrapper f = context.getCurrentFolder();
						// Enabled when the current folder is writable or, failing that, when
						// FileHelper.externalFile accepts its path; no current folder disables it.
						return f == null ? false
								: (f.canWrite() ? true : FileHelper.externalFile(f.getPath()));
					}
				};
			}
		});
		// REFRESH
		toolbarActionRegistry.put(REFRESH_ID, new ToolbarActionDescriptor(
				REFRESH_ID, R.drawable.l_refresh, R.string.refresh) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_refresh,
						R.string.refresh, fileManager) {
					@Override
					public void onAction() {
						context.refreshContent(false);
					}
				};
			}
		});
		// NETWORK
		toolbarActionRegistry.put(NETWORK_ID, new ToolbarActionDescriptor(
				NETWORK_ID, R.drawable.l_network, R.string.network) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_network,
						R.string.network, fileManager) {
					@Override
					public void onAction() {
						Intent i = new Intent();
						i.setClass(context, NetworkViewer.class);
						// Started for a result with REQUEST_NETWORK, which lets FileManager tell
						// this reply apart from REQUEST_SETTINGS.
						context.startActivityForResult(i, FileManager.REQUEST_NETWORK);
					}
				};
			}
		});
		// SDCARD
		toolbarActionRegistry.put(SDCARD_ID, new ToolbarActionDescriptor(
				SDCARD_ID, R.drawable.l_sdcard, R.string.sd_card) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_sdcard,
						R.string.sd_card, fileManager) {
					@Override
					public void onAction() {
						String path = FileHelper.getExternalPath();
						// Checked again at click time, since a stored definition holding "12:y"
						// shows this button even when no external path exists; then only a failure
						// toast appears.
						if (path == null) {
							Toast.makeText(context, R.string.operation_failed,
									Toast.LENGTH_SHORT).show();
						} else {
							context.getNavigator().openFolder(
									FileHelper.toFile(context, path), false);
						}
					}
				};
			}
		});
		// SETTINGS
		toolbarActionRegistry.put(SETTINGS_ID, new ToolbarActionDescriptor(
				SETTINGS_ID, R.drawable.l_settings, R.string.settings) {
			@Override
			public Action createToolbarAction(FileManager fileManager) {
				return new BaseAction<FileManager>(R.drawable.l_settings,
						R.string.settings, fileManager) {
					@Override
					public void onAction() {
						Intent i = new Intent();
						i.setClass(context, FMPreference.class);
						context.startActivityForResult(i, FileManager.REQUEST_SETTINGS);
					}
				};
			}
		});
	}

	/**
	 * Paste always comes first, ahead of the configured buttons, and whether it shows is left to
	 * its own isVisible in ToolbarHelper; entries flagged hidden produce no action at all.
	 */
	public static List<Action> initializeToolbarActions(
			FileManager fileManager) {
		// initialize the actions to display in view mode
		List<Action> actions = new ArrayList<Action>();
		actions.add(new PasteAction(fileManager));

		List<ToolbarActionDescriptorStatus> descriptors = loadToolbarActionDescriptors(fileManager);
		for (ToolbarActionDescriptorStatus status : descriptors) {
			if (status.visible) {
				actions.add(status.descriptor
						.createToolbarAction(fileManager));
			}
		}

		return actions;
	}

	/**
	 * Entries are written in list order, which becomes the toolbar order: home visible and up
	 * hidden are stored as "0:y;1:n", with no trailing separator.
	 */
	public static void persistToolbarActionDescriptors(
			List<ToolbarActionDescriptorStatus> descriptors, Context context) {
		// first build the definition string
		StringBuilder content = new StringBuilder();
		int length = descriptors.size();
		for (int i = 0; i < length; i++) {
			ToolbarActionDescriptorStatus status = descriptors.get(i);
			content.append(status.descriptor.actionId);
			content.append(COLON).append(
					status.visible ? VISIBLE : INVISIBLE);
			if (i != length - 1) {
				content.append(SPLIT);
			}
		}

		// finally store settings
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit writes the preference synchronously before returning.
		sp.edit().putString("toolbar", content.toString())
				.commit();
	}

	public static List<ToolbarActionDescriptorStatus> loadToolbarActionDescriptors(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// this string contains all the ids of the actions for display in the
		// toolbar, and it placed in order
		String toolbarDef = sp.getString("toolbar",
				DEFAULT_SETTINGS);

		// make the sd card button always available
		if(FileHelper.getExternalPath() != null) {
			// Only when an external path exists now: a definition lacking the sd card id gets
			// ";12:y" appended, so the button shows at the end.
			if (!toolbarDef.contains("" + SDCARD_ID)) {
				toolbarDef += (SPLIT + SDCARD_ID + COLON + VISIBLE);
			}
		}

		// always make settings available
		if (!toolbarDef.contains("" + SETTINGS_ID)) {
			toolbarDef += (SPLIT + SETTINGS_ID + COLON + VISIBLE);
		}

		return parseActionDescriptors(toolbarDef);
	}

	public static List<ToolbarActionDescriptorStatus> loadDefaultToolbarActionDescriptors(Context context) {
		// Ignores both the context and the stored preference, returning the defaults fixed at
		// class load.
		return parseActionDescriptors(DEFAULT_SETTINGS);
	}

	private static List<ToolbarActionDescriptorStatus> parseActionDescriptors(
			String toolbarDef) {
		List<ToolbarActionDescriptorStatus> descriptors = new ArrayList<ToolbarActionDescriptorStatus>();

		// An empty definition splits into one empty entry, which fails the length check below, so
		// the result is an empty list.
		String[] actions = toolbarDef.split(SPLIT);

		for (String action : actions) {
			String[] actionSettings = action.split(COLON);
			// the length of the action settings must be 2, the first is the id
			// and the second is the visible status
			if (actionSettings.length == 2) {
				// A non-numeric id throws here and is caught, so one bad entry is logged and
				// skipped without aborting the rest; entries without exactly one colon are dropped
				// silently.
				try {
					int actionId = Integer.parseInt(actionSettings[0]);
					ToolbarActionDescriptor descriptor = toolbarActionRegistry
							.get(actionId);
					// Unknown ids are logged and skipped; any flag other than exactly "y" means
					// hidden, and repeated ids are kept as separate entries.
					if (descriptor != null) {
						descriptors
								.add(new ToolbarActionDescriptorStatus(
										descriptor,
										VISIBLE.equals(actionSettings[1])));
					} else {
						Log.e("com.draravel.fm", "Unsupported action id: "
								+ actionId);
					}
				} catch (Throwable e) {
					Log.e("com.draravel.fm", "Error when parsing action definitions: ", e);
				}
			}
		}
		return descriptors;
	}

	/**
	 * Toggles the display mode through FileManager and relabels its own button from the stored
	 * listDisplay preference.
	 */
	private static class ViewAction extends BaseAction<FileManager> implements
			ActionTextWatcher {

		public ViewAction(FileManager fileManager) {
			super(R.drawable.l_view, R.string.grid, fileManager);
		}

		@Override
		public void onAction() {
			context.switchDisplayMode();
		}

		@Override
		public void refreshText(Button btn) {
			// listDisplay defaults to true, so with no stored value the button reads grid; once it
			// is false the button reads list.
			boolean list = PreferenceManager.getDefaultSharedPreferences(
					context).getBoolean("listDisplay", true);

			if (list) {
				btn.setText(R.string.grid);
			} else {
				btn.setText(R.string.list);
			}
		}

	}
}
