/*
 * Stand-in for the old Box Android library's ResponseListeners: the callbacks of the Box calls the app
 * makes. Box calls them on a thread of its own, with the status string of the Box v1 API.
 */
package com.box.androidlib;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.DAO.User;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class ResponseListeners {

    public interface ResponseListener {
        void onIOException(IOException e);
    }

    public interface GetAccountTreeListener extends ResponseListener {
        void onComplete(BoxFolder boxFolder, String status);
    }

    public interface GetFileInfoListener extends ResponseListener {
        void onComplete(BoxFile boxFile, String status);
    }

    public interface CreateFolderListener extends ResponseListener {
        void onComplete(BoxFolder boxFolder, String status);
    }

    public interface FileUploadListener extends ResponseListener {
        void onComplete(BoxFile boxFile, String status);

        void onProgress(long bytesTransferredCumulative);

        void onMalformedURLException(MalformedURLException e);

        void onFileNotFoundException(FileNotFoundException e);
    }

    public interface DeleteListener extends ResponseListener {
        void onComplete(String status);
    }

    public interface RenameListener extends ResponseListener {
        void onComplete(String status);
    }

    public interface MoveListener extends ResponseListener {
        void onComplete(String status);
    }

    public interface CopyListener extends ResponseListener {
        void onComplete(String status);
    }

    public interface GetAccountInfoListener extends ResponseListener {
        void onComplete(User boxUser, String status);
    }
}
