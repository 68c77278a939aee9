/*
 * Holds two values in public final fields, set once by the constructor.
 */
package com.draravel.fm.model;

/**
 * Two values carried together, for example a file and the result of an operation on it.
 */
public class Pair<F, S> {

	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
