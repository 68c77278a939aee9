/*
 * Builds and shows the context menu for one file or for a multi-selection. showContextMenu creates
 * the candidate actions in a fixed order, gives each the pressed file, and drops those that are
 * disabled or hidden. In multi-selection mode it also drops every action that is not a
 * SelectionAwareAction. showContextMenuDialog then feeds the survivors to a dialog that is created
 * once and reused. The rename action resolves the new name in a background AsyncTask, refreshes
 * the listing and sends media scan or mount broadcasts for local files. The helper creates the
 * menu dialog and the bookmark dialog on first use and keeps both for its lifetime.
 */
package com.draravel.fm.core;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.draravel.fm.action.Action;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.action.CopyAction;
import com.draravel.fm.action.CutAction;
import com.draravel.fm.action.DeleteAction;
import com.draravel.fm.action.DetailsAction;
import com.draravel.fm.action.ExtractAction;
import com.draravel.fm.action.SelectionAwareAction;
import com.draravel.fm.action.SelectionAwareAction.ActionType;
import com.draravel.fm.action.ShareAction;
import com.draravel.fm.action.ZipAction;
import com.draravel.fm.dialog.BookmarkDialog;
import com.draravel.fm.dialog.ContextMenuBaseDialog;
import com.draravel.fm.dialog.ContextMenuDialog;
import com.draravel.fm.dialog.NewNameDialog;
import com.draravel.fm.dialog.PermissionDialog;
import com.draravel.fm.model.Bookmark;
import com.draravel.fm.model.CompressEntryWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.Pair;
import com.draravel.fm.model.ShellWrapper;
import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContextMenuHelper {

    /**
     * Serves as the context for every action, dialog, toast, content resolver and broadcast
     * created here.
     */
    FileManager fileManager;

    /**
     * Built on the first showContextMenuDialog call and reused afterwards; its input and owner are
     * replaced on every show.
     */
    private ContextMenuDialog contextMenuDialog;

    private BookmarkDialog bookmarkDialog; // created lazily and reused

    public ContextMenuHelper(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    /**
     * A null file returns at once and shows no menu.
     */
    public void showContextMenu(final IFileWrapper selectedFile) {
        if (selectedFile == null) {
            return;
        }

        ActionType type = ActionType.SINGLE;

        // MULTI needs all three conditions: multi-selection is on, more than one item is selected,
        // and the pressed file is one of them. For example, with two files selected, pressing a
        // third unselected file still gives SINGLE.
        if (MultiSelectionHelper.getInstance().isMultiSelection() && MultiSelectionHelper.getInstance().getSelections().size() > 1 && MultiSelectionHelper.getInstance().contains(selectedFile)) {
            type = ActionType.MULTI;
        }

        final List<Action> infos = new ArrayList<Action>();

        infos.add(new DetailsAction(fileManager, type));

        infos.add(new BaseAction<FileManager>(R.drawable.l_open, R.string.open, fileManager) {

            @Override
            public void onAction() {
                if (selectedFile != null) {
                	// Only a plain local File that is not a directory and whose name ends in .zip
                	// or .rar (any letter case) goes to openSingleFile. For example, "Photos.ZIP"
                	// takes that path, while a folder, a remote entry or "a.txt" goes to openFile.
                	if (!(selectedFile.getContent() instanceof File) || selectedFile.isDirectory() || (!selectedFile.getName().toLowerCase().endsWith(".zip") && !selectedFile.getName().toLowerCase().endsWith(".rar"))) {
                		NavigateHelper.openFile(fileManager, selectedFile);
                	} else {
                		NavigateHelper.openSingleFile(fileManager, selectedFile);
                	}
                }
            }
        });

        infos.add(new CopyAction(fileManager, type));

        infos.add(new DeleteAction(fileManager, type));

        infos.add(new CutAction(fileManager, type));

        infos.add(new BaseAction<FileManager>(R.drawable.l_rename, R.string.rename, fileManager) {

            @Override
            public void onAction() {
                // The dialog starts with the current name, and its listener reads the typed name
                // only after the user confirms.
                new NewNameDialog(fileManager, selectedFile.getName(), R.string.renameFile, R.string.renameFileDesc, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String newName = ((NewNameDialog) dialog).getNewName();

                        // The rename runs off the UI thread; the new name arrives as params[0],
                        // and the result pairs the target wrapper with the outcome of renameTo.
                        new AsyncTask<String, Void, Pair<IFileWrapper, Boolean>>() {

                            @Override
                            protected Pair<IFileWrapper, Boolean> doInBackground(String... params) {
                                IFileWrapper parentFile = selectedFile.getParentFile();
                                // The target is resolved as a child of the file's current parent
                                // rather than from a full path.
                                IFileWrapper targetFile = parentFile.getFile(fileManager, params[0]);

                                return new Pair<IFileWrapper, Boolean>(targetFile, selectedFile.renameTo(targetFile));
                            }

                            @Override
                            protected void onPreExecute() {
                                // The progress dialog is shown only for wrappers that load
                                // asynchronously, and onPostExecute repeats the same check so show
                                // and dismiss stay paired.
                                if (selectedFile.asyncLoad()) {
                                    fileManager.showProgressDialog(false, null);
                                }
                            }

                            @Override
                            protected void onPostExecute(Pair<IFileWrapper, Boolean> result) {

                                if (selectedFile.asyncLoad()) {
                                    fileManager.dismissProgressDialog();
                                }

                                // On success the listing is refreshed; the media-store bookkeeping
                                // below runs only when both the old and the new item are local
                                // Files.
                                if (result.second) {
                                    fileManager.refreshContent(true);

                                    Object content = selectedFile.getContent();
                                    if (content instanceof File) {
                                        if (result.first != null && result.first.getContent() instanceof File) {
                                            File newFile = (File) result.first.getContent();
                                            // A renamed folder gets a mount broadcast for its
                                            // storage volume instead of a per-file scan.
                                            if (newFile.isDirectory()) {
                                                FileHelper.sendMediaMountBroadcast(newFile, fileManager);
                                            } else {
                                                // The old path's media-store entry is removed only
                                                // when the names differ ignoring case. A case-only
                                                // rename such as a.jpg to A.jpg keeps that entry,
                                                // and only the scan of the new file is sent.
                                                if (!selectedFile.getName().equalsIgnoreCase(newFile.getName())) {
                                                    MediaAPI.deleteFileInMediaStore(fileManager.getContentResolver(), ((File) content).getPath());
                                                }
                                                FileHelper.sendMediaScanBroadcast(newFile, fileManager);
                                            }
                                        }
                                    }
                                } else {
                                    Toast.makeText(fileManager, R.string.operation_failed, Toast.LENGTH_LONG).show();
                                }

                            }

                        }.execute(newName);
                    }

                }) {

                    @Override
                    protected void validateFileName(String name) {
                        super.validateFileName(name);

                        if (selectedFile == null || name == null) {
                            return;
                        }

                        // allow a rename that only changes letter case
                        String oldName = selectedFile.getName();
                        if (name.equalsIgnoreCase(oldName) && !name.equals(oldName)) {
                            getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }

                }

                .show();

            }

            @Override
            public boolean isEnabled() {
                // Rename is offered only when the file reports it can be written.
                return selectedFile.canWrite();
            }

        });

        infos.add(new BaseAction<FileManager>(R.drawable.l_permissions, R.string.permission, fileManager) {

            @Override
            public void onAction() {
                PermissionDialog dialog = new PermissionDialog(fileManager);
                dialog.setInput((ShellWrapper) selectedFile);
                dialog.show();
            }

            @Override
            public boolean isEnabled() {
                // ShellHelper alone decides whether the permission entry is shown for this file.
                return ShellHelper.canChangePermission(selectedFile);
            }

        });

        infos.add(new BaseAction<FileManager>(R.drawable.l_bookmark, R.string.bookmark, fileManager) {

            @Override
            public void onAction() {
                // One BookmarkDialog serves every menu shown by this helper; only its input, a
                // bookmark for the file's path, changes per use.
                if (bookmarkDialog == null) {
                    bookmarkDialog = new BookmarkDialog(fileManager, false);
                }
                bookmarkDialog.setInput(new Bookmark(selectedFile.getPath()));
                bookmarkDialog.show();
            }

            @Override
            public boolean isEnabled() {
                // Entries inside an encrypted archive cannot be bookmarked; every other file can.
                if (selectedFile instanceof CompressEntryWrapper) {
                    return !((CompressEntryWrapper) selectedFile).isEncrypted();
                } else {
                    return true;
                }
            }

        });

        infos.add(new ShareAction(fileManager, type));

        infos.add(new ExtractAction(fileManager));

        infos.add(new ZipAction(fileManager, type));

        // The loop removes through the iterator so the list can shrink while it is walked. Each
        // action receives the file before isEnabled and isVisible are asked, so both checks judge
        // this file.
        Iterator<Action> iter = infos.iterator();
        while (iter.hasNext()) {
            Action action = iter.next();
            action.setSelection(selectedFile);
            if (!action.isEnabled() || !action.isVisible()) {
                iter.remove();
            } else if (type == ActionType.MULTI) {
                // remove any not multi-selection aware actions
                if (!(action instanceof SelectionAwareAction)) {
                    iter.remove();
                }
            }
        }

        showContextMenuDialog(selectedFile, infos, type);
    }

    /**
     * In SINGLE mode the dialog's header comes from the file. In MULTI mode a menu owner with no
     * item shows the multi-selection label and the app icon instead.
     */
    private void showContextMenuDialog(
                                       final IFileWrapper selectedFile, final List<Action> infos, ActionType type) {

        if (contextMenuDialog == null) {
            // The anonymous subclass only swaps in the thin layout for menu rows.
            contextMenuDialog = new ContextMenuDialog(fileManager) {

                @Override
                protected int getMenuItemRes() {
                    return R.layout.menu_item_thin;
                }
            };
        }

        if (type == ActionType.SINGLE) {
            contextMenuDialog.setSelection(selectedFile);
        } else {
            contextMenuDialog.setMenuOwner(new ContextMenuBaseDialog.MenuOwner<IFileWrapper>(null) {

                @Override
                public String getName() {
                    return fileManager.getString(R.string.multiSelection);
                }

                @Override
                public int getIcon() {
                    return R.drawable.icon;
                }
            });
        }
        contextMenuDialog.setInput(infos);
        contextMenuDialog.show();
    }

}
