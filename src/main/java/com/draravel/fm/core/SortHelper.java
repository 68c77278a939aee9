/*
 * Builds comparators for file lists and shows the dialog that changes how they sort. Sort type and
 * direction live in the default shared preferences under "sortType" and "sortAscend":
 * getComparator reads them, and showSortDialog writes them and then asks the FileManager to
 * refresh. The comparators put directories before files, compare by the chosen key, and break ties
 * by name in a natural order where runs of digits compare as numbers.
 */
package com.draravel.fm.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

import java.text.Collator;
import java.util.Comparator;

public class SortHelper {
	public static final int TYPE_NAME = 0;
	public static final int TYPE_DATE = 1;
	public static final int TYPE_SIZE = 2;
	public static final int TYPE_TYPE = 3;

	/**
	 * Holds the dialog's selection until a button is pressed; being static, it is shared by every
	 * dialog.
	 */
	private static int temp_sort_type = TYPE_NAME; // used when choose sort type
													// in dialog
	private static AlphanumComparator alphanumComparator = new AlphanumComparator();
	private static Collator collator = Collator.getInstance();

	/**
	 * Splits strings into alternating runs of digits and non-digits and compares the runs
	 * pairwise, so "file2" sorts before "file10".
	 */
	private static class AlphanumComparator implements Comparator<String> {

		private final boolean isDigit(char ch) {
			// ASCII '0' through '9'.
			return ch >= 48 && ch <= 57;
		}

		/**
		 * Returns the run starting at marker: all consecutive digits if the first character is a
		 * digit, otherwise all consecutive non-digits.
		 */
		private final String getChunk(String s, int slength, int marker) {
			StringBuilder chunk = new StringBuilder();
			char c = s.charAt(marker);
			chunk.append(c);
			marker++;
			if (isDigit(c)) {
				while (marker < slength) {
					c = s.charAt(marker);
					if (!isDigit(c))
						break;
					chunk.append(c);
					marker++;
				}
			} else {
				while (marker < slength) {
					c = s.charAt(marker);
					if (isDigit(c))
						break;
					chunk.append(c);
					marker++;
				}
			}
			return chunk.toString();
		}

		@Override
		public int compare(String s1, String s2) {
			// A null on either side counts as equal.
			if (s1 == null || s2 == null) {
				return 0;
			}

			int thisMarker = 0;
			int thatMarker = 0;
			int s1Length = s1.length();
			int s2Length = s2.length();

			while (thisMarker < s1Length && thatMarker < s2Length) {
				String thisChunk = getChunk(s1, s1Length, thisMarker);
				thisMarker += thisChunk.length();

				String thatChunk = getChunk(s2, s2Length, thatMarker);
				thatMarker += thatChunk.length();

				// If both chunks contain numeric characters, sort them
				// numerically
				int result = 0;
				// Digit runs compare by length first, then digit by digit: "10" against "9" gives
				// 2-1 = 1, so 10 sorts after 9. Leading zeros count toward length, so "007" sorts
				// after "10".
				if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
					// Simple chunk comparison by length.
					int thisChunkLength = thisChunk.length();
					result = thisChunkLength - thatChunk.length();
					// If equal, the first different number counts
					if (result == 0) {
						for (int i = 0; i < thisChunkLength; i++) {
							result = thisChunk.charAt(i) - thatChunk.charAt(i);
							if (result != 0) {
								return result;
							}
						}
					}
				} else {
					// Text runs use the default-locale Collator.
					result = collator.compare(thisChunk, thatChunk);
				}

				if (result != 0)
					return result;
			}

			// All compared runs were equal, so the shorter string sorts first; for example, "a1"
			// comes before "a1b".
			return s1Length - s2Length;
		}

	}

	/**
	 * Reads the saved sort settings and defaults to name ascending when context is null or a
	 * setting is unset.
	 */
	public static Comparator<IFileWrapper> getComparator(Context context) {
		int sort_type = TYPE_NAME;
		boolean sort_ascend = true;

		if (context != null) {
			sort_type = PreferenceManager.getDefaultSharedPreferences(context).getInt("sortType",
					TYPE_NAME);
			sort_ascend = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sortAscend",
					true);
		}
		return getComparator(sort_type, sort_ascend);
	}

	public static Comparator<IFileWrapper> getComparator(final int sort_type,
			final boolean sort_ascend) {
		return new Comparator<IFileWrapper>() {
			@Override
			public int compare(IFileWrapper file1, IFileWrapper file2) {
				// Ties on the key fall back to name order, which stays ascending; only non-zero
				// key results are negated. Descending therefore also negates the directory-first
				// result, so directories sort after files.
				int result = doCompare(file1, file2);
				if (result == 0) {
					result = doCompareName(file1.getName(), file2.getName());
				} else {
					if (!sort_ascend) {
						result = -result;
					}
				}
				return result;
			}

			// Directories come first. Between two directories, size and type sorting return 0, so
			// the name tie-break orders them.
			private int doCompare(IFileWrapper file1, IFileWrapper file2) {
				int result = 0;

				boolean b1 = file1.isDirectory();
				boolean b2 = file2.isDirectory();
				if (b1 && !b2)
					result = -1;
				else if (!b1 && b2)
					result = 1;
				else {
					switch (sort_type) {
						case TYPE_DATE:
							result = Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
							break;
						case TYPE_SIZE:
							if (b1 && b2)
								break;

							try {
								result = Long.valueOf(file1.length()).compareTo(file2.length());
							} catch (SecurityException se) {
								// do nothing, may not granted the permission
							}
							break;
						case TYPE_TYPE:
							if (b1 && b2)
								break;

							String ext1 = PropertiesHelper.getFileExtension(file1);
							String ext2 = PropertiesHelper.getFileExtension(file2);

							result = doCompareName(ext1, ext2);
							break;
						default:
							result = doCompareName(file1.getName(), file2.getName());
							break;
					}
				}

				return result;
			}

			// Lowercases both names and uses the collator if the natural comparison throws.
			private int doCompareName(final String name1, final String name2) {
				try {
					return alphanumComparator.compare(name1.toLowerCase(), name2.toLowerCase());
				} catch (Throwable t) {
					return collator.compare(name1.toLowerCase(), name2.toLowerCase());
				}
			}
		};
	}

	/**
	 * Shows a single-choice list preselected with the saved type. The ascending and descending
	 * buttons save the chosen type and direction and refresh the content only when something
	 * changed.
	 */
	public static void showSortDialog(final FileManager fm) {
		final int sort_type = PreferenceManager.getDefaultSharedPreferences(fm).getInt("sortType",
				TYPE_NAME);
		temp_sort_type = sort_type;

		final boolean sort_ascend = PreferenceManager.getDefaultSharedPreferences(fm).getBoolean(
				"sortAscend", true);

		Dialog dialog = new AlertDialog.Builder(fm)
				.setTitle(R.string.sortBy)
				.setSingleChoiceItems(R.array.sort_types, sort_type, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						temp_sort_type = which;
					}
				})
				.setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean changed = false;
						// Compares against the values read when the dialog opened, not the current
						// preferences.
						if (temp_sort_type != sort_type) {
							PreferenceManager.getDefaultSharedPreferences(fm).edit()
									.putInt("sortType", temp_sort_type).commit();
							changed = true;
						}
						if (!sort_ascend) {
							PreferenceManager.getDefaultSharedPreferences(fm).edit()
									.putBoolean("sortAscend", true).commit();
							changed = true;
						}

						if (changed) {
							fm.refreshContent(false);
						}
					}
				}).setNegativeButton(R.string.descending, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean changed = false;
						if (temp_sort_type != sort_type) {
							PreferenceManager.getDefaultSharedPreferences(fm).edit()
									.putInt("sortType", temp_sort_type).commit();
							changed = true;
						}
						if (sort_ascend) {
							PreferenceManager.getDefaultSharedPreferences(fm).edit()
									.putBoolean("sortAscend", false).commit();
							changed = true;
						}

						if (changed) {
							fm.refreshContent(false);
						}
					}
				}).create();

		dialog.show();
	}
}
