/*
 * Stands in for the WebDAV client's error element (renamed package), which model.Response holds.
 */
package de.ralrenor.sardine.model;

public class Error {
}
