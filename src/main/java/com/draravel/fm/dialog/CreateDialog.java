/*
 * Shows a two-entry menu, folder or file, for creating an entry in the FileManager's current
 * folder. Picking an entry opens a NewNameDialog, and its click listener does the creation in an
 * AsyncTask. A progress dialog is shown while the task runs, but only for folders that load
 * asynchronously. On success the file list is refreshed and a media broadcast is sent for local
 * files. On failure a toast is shown and the error is logged.
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.fm.action.Action;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.Pair;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A dialog used to create folder/file.
 */
public class CreateDialog extends ContextMenuDialog {

    private FileManager fileManager;

    /**
     * The context must be the FileManager activity, because the actions and the creation task read
     * its current folder and refresh it.
     */
    public CreateDialog(FileManager context) {
        super(context);
        fileManager = context;
    }

    @Override
    protected View createContents() {
        // The two actions are built on each createContents. The boolean chooses folder (true) or
        // file (false).
        List<Action> infos = new ArrayList<Action>();

        Action info = new CreateAction(R.drawable.x_folder, R.string.folder, R.string.newDir, R.string.newDirDesc,
                true);
        infos.add(info);
        info = new CreateAction(R.drawable.x_unknown, R.string.file, R.string.newFile, R.string.newFileDesc, false);
        infos.add(info);

        // The input must be set before super.createContents, since that call builds the adapter
        // from it.
        super.setInput(infos);

        return super.createContents();
    }

    @Override
    protected int getMenuItemRes() {
        return R.layout.menu_item_thin;
    }

    @Override
    protected void prepareTitle(TextView nameView, ImageView iconView) {
        // The title is always the create label, whatever menu owner was set.
        nameView.setText(R.string.create);
    }

    private class CreateAction extends BaseAction<FileManager> {
        private int titleRes;
        private int descRes;
        private boolean createFolder = true;

        private CreateAction(int iconRes, int labelRes, int titleRes, int descRes, boolean createFolder) {
            super(iconRes, labelRes, fileManager);

            this.titleRes = titleRes;
            this.descRes = descRes;
            this.createFolder = createFolder;
        }

        @Override
        public void onAction() {
            // The name dialog starts with an empty name. The menu itself closes afterwards through
            // the base item-click handler.
            new NewNameDialog(fileManager, "", titleRes, descRes, new CreateListener(createFolder)).show();
        }
    }

    private class CreateListener implements DialogInterface.OnClickListener {

        private boolean createFolder = true;

        private CreateListener(boolean createFolder) {
            this.createFolder = createFolder;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The cast assumes this listener is only ever passed to a NewNameDialog, as onAction
            // does.
            NewNameDialog input = (NewNameDialog) dialog;
            String name = input.getNewName();

            new AsyncTask<String, Integer, Pair<IFileWrapper, Boolean>>() {

                private DummyProgressDialog progressDialog;

                @Override
                protected Pair<IFileWrapper, Boolean> doInBackground(String... params) {
                    // The name is resolved against the current folder on the background thread,
                    // because the lookup and creation may be slow.
                    IFileWrapper targetFile = fileManager.getCurrentFolder().getFile(fileManager, params[0]);

                    boolean result;
                    // The result is the boolean from mkdir or createNewFile; false, for example
                    // when the entry exists or cannot be made, takes the failure path.
                    if (createFolder) {
                        result = targetFile.mkdir();
                    } else {
                        result = targetFile.createNewFile();
                    }

                    return new Pair<IFileWrapper, Boolean>(targetFile, result);
                }

                @Override
                protected void onPreExecute() {
                    // The progress dialog is shown only for folders that report asyncLoad;
                    // otherwise progressDialog stays null.
                    if (fileManager.getCurrentFolder().asyncLoad()) {
                        progressDialog = new DummyProgressDialog(getContext());
                        progressDialog.show();
                    }
                }

                @Override
                protected void onPostExecute(Pair<IFileWrapper, Boolean> result) {
                    // Errors while dismissing the progress dialog are ignored so that the result
                    // is still handled.
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Throwable t) {
                        // no use
                    }

                    IFileWrapper targetFile = result.first;

                    if (result.second) {
                        // The list is refreshed before broadcasting. Only contents backed by
                        // java.io.File get a broadcast: a mount broadcast for a directory and a
                        // scan broadcast for a file.
                        fileManager.refreshContent(true);

                        if (targetFile.getContent() instanceof File) {
                            File newFile = (File) targetFile.getContent();
                            if (newFile.isDirectory()) {
                                FileHelper.sendMediaMountBroadcast(newFile, fileManager);
                            } else {
                                FileHelper.sendMediaScanBroadcast(newFile, fileManager);
                            }
                        }
                    } else {
                        // The log records the target path and the parent folder's permission to
                        // help explain the failure.
                        Toast.makeText(fileManager, R.string.operation_failed, Toast.LENGTH_LONG).show();
                        Log.e("com.draravel.fm",
                                "Error when create file/folder [" + targetFile.getPath() + "] with parent folder permission: "
                                        + fileManager.getCurrentFolder().getPermission());
                    }
                }
            }.execute(new String[]{name});
        }

    }
}
