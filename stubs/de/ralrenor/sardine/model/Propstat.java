/*
 * Stands in for the WebDAV client's propstat element (renamed package), which model.Response holds.
 */
package de.ralrenor.sardine.model;

public class Propstat {

    public Propstat() {
    }
}
