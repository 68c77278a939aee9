/*
 * Stand-in for the Live SDK's OverwriteOption: what an upload does when the name is taken.
 */
package com.microsoft.live;

public enum OverwriteOption {
    /**
     * The SDK also offers DoNotOverwrite and Rename; here only Overwrite exists.
     */
    Overwrite("true");

    /** The value of the upload's "overwrite" query parameter. */
    final String value;

    OverwriteOption(String value) {
        this.value = value;
    }
}
