/*
 * Binds IFileWrapper items to rows built by POJOListAdapter. Each row's views are cached in a
 * ViewHolder tag when the row is created, and bindView fills them in. Which detail fields get
 * filled depends only on which views the layout contains. Text sizes, the thumbnail switch and the
 * selection colour are loaded by resetStyles in the constructor and again before every
 * notifyDataSetChanged, while the date format is fixed at construction. After destroy(),
 * thumbnails stop for good.
 */
package com.draravel.fm.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

import java.text.DateFormat;

/**
 * Rows of files: icon (or thumbnail), name, and whichever of size, date and path the row layout
 * has. The list row (entry) has size and date, the grid cell (grid) only icon and name, and the
 * search result row (file) the path. Files selected in multi-selection get the selection colour.
 */
public class FileListAdapter extends POJOListAdapter<IFileWrapper> {

	/**
	 * Taken from the content resolver once, in the constructor, so a later change to the system
	 * date format does not reach this adapter.
	 */
	private DateFormat dateFormat;

	/**
	 * Only an Activity can show thumbnails, because the loader posts them to its UI thread.
	 */
	private ImageLoader imageLoader;

	/**
	 * Cached copies of preference and theme values, refreshed by resetStyles.
	 */
	private boolean showThumbnails;
	private int nameSize;
	private int detailSize;
	private int textColorSelection;

	public FileListAdapter(Context context, int layout) {
		super(context, layout);

		dateFormat = PropertiesHelper.getDateFormat(context.getContentResolver());
		if (context instanceof Activity) {
			// For any other context imageLoader stays null, and bindView shows only type icons.
			imageLoader = new ImageLoader((Activity) context);
		}

		// Loads the first style values before any row is bound.
		resetStyles();
	}

	@Override
	protected View newView(ViewGroup parent, int position) {
		View view = super.newView(parent, position);

		// The lookups happen once per created view. Recycled views reuse them through the tag.
		ViewHolder holder = new ViewHolder();
		holder.iconView = (ImageView) view.findViewById(R.id.icon);
		holder.nameText = (TextView) view.findViewById(R.id.name);
		// These are null when the layout does not have them.
		holder.sizeText = (TextView) view.findViewById(R.id.size);
		holder.modifiedText = (TextView) view.findViewById(R.id.modified);
		holder.pathText = (TextView) view.findViewById(R.id.path);
		// The layout's own colours are saved so that an unselected row can go back to them after a
		// recycled view was shown as selected.
		holder.textColors = holder.nameText.getTextColors();

		view.setTag(holder);

		return view;
	}

	@Override
	protected void bindView(View view, Context context, IFileWrapper file) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// Set on every bind, because a recycled view still carries the previous file's icon or
		// thumbnail.
		holder.iconView.setImageResource(PropertiesHelper.getIconResourceId(file));
		// The type icon stays until the thumbnail, if there is one, has been loaded.
		if (showThumbnails && imageLoader != null) {
			imageLoader.displayImage(file, holder.iconView);
		}

		// A row with details has a large name over small details. A grid cell has only a small
		// name.
		boolean details = holder.sizeText != null || holder.modifiedText != null || holder.pathText != null;
		holder.nameText.setText(file.getName());
		holder.nameText.setTextSize(details ? nameSize : detailSize);

		// Outside multi-selection mode no row is highlighted, even if the helper still holds
		// files.
		boolean selected = MultiSelectionHelper.getInstance().isMultiSelection()
				&& MultiSelectionHelper.getInstance().contains(file);
		if (selected) {
			holder.nameText.setTextColor(textColorSelection);
		} else {
			holder.nameText.setTextColor(holder.textColors);
		}

		if (holder.sizeText != null) {
			holder.sizeText.setText(PropertiesHelper.getSize(context, file));
			holder.sizeText.setTextSize(detailSize);
		}

		if (holder.modifiedText != null) {
			holder.modifiedText.setText(PropertiesHelper.getLastModified(file, dateFormat));
			holder.modifiedText.setTextSize(detailSize);
		}

		if (holder.pathText != null) {
			// Network paths carry user and password, so the displayed path has the credentials
			// removed.
			holder.pathText.setText(FileParser.toDisplayedPath(file.getPath()));
			holder.pathText.setTextSize(detailSize);
		}
	}

	/**
	 * Preferences and the theme are read again on every notifyDataSetChanged, so a change made in
	 * the settings shows at the next refresh.
	 */
	private void resetStyles() {
		showThumbnails = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
				"showThumbnails", true);

		nameSize = ThemeManager.getFontSize(mContext, ThemeManager.FontSize.FONT_MULTI_LARGE);
		detailSize = ThemeManager.getFontSize(mContext, ThemeManager.FontSize.FONT_MULTI_SMALL);

		// The colour comes from the current theme, and blue is the fallback when the theme does
		// not set it.
		TypedArray a = mContext.obtainStyledAttributes(new int[] { R.attr.textColorSelection });
		textColorSelection = a.getColor(0, mContext.getResources().getColor(R.color.blue));
		a.recycle();
	}

	@Override
	public void notifyDataSetChanged() {
		// Styles are reloaded before the superclass notifies, so the rows rebound as a result
		// already see the new values.
		resetStyles();
		super.notifyDataSetChanged();
	}

	/**
	 * Stops the thumbnail loader. The adapter shows no thumbnails afterwards.
	 */
	public void destroy() {
		// A second call does nothing, because the loader has been set to null.
		if (imageLoader != null) {
			imageLoader.destroy();
			imageLoader = null;
		}
	}

	/**
	 * Per-row view cache kept with setTag. Its size, modified and path fields may be null.
	 */
	final class ViewHolder {
		ImageView iconView;
		TextView nameText;
		TextView sizeText;
		TextView modifiedText;
		TextView pathText;
		ColorStateList textColors;
	}
}
