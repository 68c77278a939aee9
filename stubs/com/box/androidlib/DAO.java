/*
 * Stand-in for the old Box Android library's DAO: the file, folder and user records read from the Box v1
 * API's answers (JSON from the replacement server's Box handler).
 */
package com.box.androidlib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class DAO {

    public static class BoxFile {
        private final long id;
        private final String fileName;
        private final long folderId;
        private final long size;
        private final long updated;
        private final String largeThumbnail;
        private final String largerThumbnail;

        BoxFile(JsonObject json) {
            id = json.get("id").getAsLong();
            fileName = json.get("file_name").getAsString();
            folderId = json.get("folder_id").getAsLong();
            size = json.get("size").getAsLong();
            updated = json.get("updated").getAsLong();
            largeThumbnail = json.has("large_thumbnail") ? Box.toURL(json.get("large_thumbnail").getAsString()) : null;
            largerThumbnail = json.has("larger_thumbnail") ? Box.toURL(json.get("larger_thumbnail").getAsString()) : null;
        }

        public long getId() {
            return id;
        }

        public String getFileName() {
            return fileName;
        }

        public long getFolderId() {
            return folderId;
        }

        public long getSize() {
            return size;
        }

        /**
         * Seconds since 1970.
         */
        public long getUpdated() {
            return updated;
        }

        /**
         * The address of a thumbnail image, null for files that have none.
         */
        public String getLargeThumbnail() {
            return largeThumbnail;
        }

        public String getLargerThumbnail() {
            return largerThumbnail;
        }
    }

    public static class BoxFolder {
        private final long id;
        private final String folderName;
        private final String folderPathIds;
        private long parentFolderId;
        private final long size;
        private final long updated;
        private final List<BoxFolder> foldersInFolder = new ArrayList<BoxFolder>();
        private final List<BoxFile> filesInFolder = new ArrayList<BoxFile>();

        BoxFolder(JsonObject json) {
            id = json.get("id").getAsLong();
            folderName = json.get("name").getAsString();
            folderPathIds = json.get("path_ids").getAsString();
            parentFolderId = json.get("parent_id").getAsLong();
            size = json.get("size").getAsLong();
            updated = json.get("updated").getAsLong();
            if (json.has("folders"))
                for (JsonElement e : json.getAsJsonArray("folders"))
                    foldersInFolder.add(new BoxFolder(e.getAsJsonObject()));
            if (json.has("files"))
                for (JsonElement e : json.getAsJsonArray("files"))
                    filesInFolder.add(new BoxFile(e.getAsJsonObject()));
        }

        public long getId() {
            return id;
        }

        public String getFolderName() {
            return folderName;
        }

        /**
         * The ids of the folders above this one, from the root: "" for the root, "/0" for a folder in
         * the root, "/0/17" for one in folder 17.
         */
        public String getFolderPathIds() {
            return folderPathIds;
        }

        public long getParentFolderId() {
            return parentFolderId;
        }

        public void setParentFolderId(long parentFolderId) {
            this.parentFolderId = parentFolderId;
        }

        /**
         * Bytes of all files below this folder.
         */
        public long getSize() {
            return size;
        }

        public long getUpdated() {
            return updated;
        }

        public List<? extends BoxFolder> getFoldersInFolder() {
            return foldersInFolder;
        }

        public List<? extends BoxFile> getFilesInFolder() {
            return filesInFolder;
        }
    }

    public static class User {
        private final String email;

        User(JsonObject json) {
            email = json.get("email").getAsString();
        }

        public String getEmail() {
            return email;
        }
    }
}
