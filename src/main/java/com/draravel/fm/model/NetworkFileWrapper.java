/*
 * Lists and describes remote folders and files, with each subclass supplying the actual listing
 * through doListFiles. listFiles records the number of children under the folder's path in a
 * static map shared by every instance, and getChildrenSize reads that number back. toLocalFile
 * either passes a streaming URI straight to the callback or falls back to a FetchDialog. The
 * remaining overrides fix the capabilities: loading is asynchronous, and there is no compression,
 * no integrity check and no change to the modified time.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.StreamServer;
import com.draravel.fm.dialog.FetchDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class NetworkFileWrapper extends BaseFileWrapper {
    /**
     * Keyed only by path, so wrappers with the same path share one count. It is a synchronized map
     * because listFiles locks only its own instance and getChildrenSize takes no lock.
     */
    private static Map<String, Integer> folderSizeCache = Collections.synchronizedMap(new HashMap<String, Integer>());

    @Override
    public final synchronized IFileWrapper[] listFiles() {
        IFileWrapper[] children = doListFiles();
        // doListFiles must return a non-null array; an empty folder stores 0.
        folderSizeCache.put(getPath(), children.length);
        return children;
    }

    @Override
    public boolean asyncLoad() {
        return true;
    }

    @Override
    public boolean supportCompress() {
        return false;
    }

    @Override
    public boolean validateIntegrity() {
        return false;
    }

    @Override
    public void setLastModified(long time) {

    }

    @Override
    public final void toLocalFile(Context context, IFileWrapper.CallBack callback) {
        // Streaming happens only when the subclass allows it and StreamServer accepts the file
        // extension.
        if (supportStreaming()) {
            String extension = PropertiesHelper.getFileExtension(this);
            if (StreamServer.streamingSupported(extension)) {
                Uri uri = getStreamingUri(context);
                // The callback gets the URI with null as its second argument, and no dialog is
                // shown.
                callback.callBack(uri, null);
                return;
            }
        }

        FetchDialog dialog = new FetchDialog(context, this, callback);
        dialog.show();
    }

    protected Uri getStreamingUri(Context context) {
        String url = StreamServer.getStreamURL(context, this);
        return Uri.parse(url);
    }

    protected boolean supportStreaming() {
        return true;
    }

    protected abstract IFileWrapper[] doListFiles();

    @Override
    public int getRefreshInterval() {
        return Constants.NET_INTERVAL;
    }

    @Override
    public int getChildrenSize() {
        Integer size = folderSizeCache.get(getPath());
        // -1 means this path has not been listed since the cache was created.
        return size == null ? -1 : size;
    }
}
