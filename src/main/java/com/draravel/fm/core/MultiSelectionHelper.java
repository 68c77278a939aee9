/*
 * Holds one shared list of selected files and a flag for multi-selection mode. changeSelection
 * toggles a file in or out of the list, matched by equals. Switching the mode always empties the
 * list first.
 */
package com.draravel.fm.core;

import com.draravel.fm.model.IFileWrapper;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectionHelper {
	private static MultiSelectionHelper INSTANCE;

	private List<IFileWrapper> selections;
	private boolean mode;

	private MultiSelectionHelper() {
		selections = new ArrayList<IFileWrapper>();
		this.mode = false;
	}

	public static MultiSelectionHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MultiSelectionHelper();
		}
		return INSTANCE;
	}

	public boolean isEmpty() {
		return selections.isEmpty();
	}

	public void changeSelection(IFileWrapper file) {
		if (contains(file))
			selections.remove(file);
		else
			selections.add(file);
	}

	public boolean contains(IFileWrapper file) {
		return selections.contains(file);
	}

	public void clear() {
		selections.clear();
	}

	public List<IFileWrapper> getSelections() {
		return selections;
	}

	public boolean isMultiSelection() {
		return mode;
	}

	/**
	 * Returns true when this call turned the mode off, false when it turned it on.
	 */
	public boolean changeSelectionMode() {
		clear();
		mode = !mode;
		return !mode;
	}
}
