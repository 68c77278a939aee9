/*
 * Shows a bookmark's icon, path and an editable name, and saves or deletes it through BookmarkDAO.
 * deleteEnabled chooses the mode: update mode has an update title and a Delete button, and create
 * mode shows a toast after saving. setInput must supply the bookmark before the dialog starts,
 * because prepareContents reads it. A single FileDBHelper is created lazily for each DAO call and
 * is closed in onStop. Callers learn of saves and deletions through OnBookmarksChangedListener.
 */
package com.draravel.fm.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.fm.core.FileParser;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.db.BookmarkDAO;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.model.Bookmark;
import com.draravel.fm.pro.R;

import java.text.MessageFormat;

/**
 * A dialog used to show information of Bookmark.
 */
public class BookmarkDialog extends BaseDialog {
    private boolean deleteEnabled = false;
    private ImageView iconView;
    private TextView pathView;

    private SQLiteOpenHelper helper;

    private OnBookmarksChangedListener onBookmarksChangedListener;
    private EditText nameText;
    private Bookmark bookmark;

    public BookmarkDialog(Context context, boolean deleteEnabled) {
        super(context);
        this.deleteEnabled = deleteEnabled;

        // The buttons are registered from the constructor so that BaseDialog can bind them when it
        // creates the dialog.
        registerButtons();
    }

    protected void registerButtons() {
        setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The path comes from the bookmark given to setInput, and the name comes from the
                // edited text field. The default dismiss then follows, and onStop closes the
                // helper.
                new BookmarkDAO(getDBHelper()).addBookmark(bookmark.path, nameText.getText().toString());

                // The toast appears only when creating; update mode just notifies the listener.
                if (!deleteEnabled) {
                    Toast.makeText(getContext(), R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
                }
                onBookmarksChanged();
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, null);

        if (deleteEnabled) {

            // Delete does not remove anything itself. It opens a separate confirmation
            // AlertDialog.
            setButton(DialogInterface.BUTTON_NEUTRAL, R.string.delete, new OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    String confirm = getContext().getResources().getString(R.string.deleteBookmarkDesc);
                    // The bookmark's current name, not the edited text, is put into the
                    // confirmation message.
                    String message = MessageFormat.format(confirm, bookmark.getName());

                    new AlertDialog.Builder(getContext()).setTitle(R.string.deleteBookmark).setMessage(message)
                                                         .setPositiveButton(R.string.ok, new OnClickListener() {
                                                             public void onClick(DialogInterface dialog, int which) {

                                                                 // Delete uses the default dismiss, so this dialog is
                                                                 // already closed and stopped, and the helper is
                                                                 // closed here. Removal happens only after the
                                                                 // separate confirmation's OK.
                                                                 new BookmarkDAO(getDBHelper())
                                                                         .removeBookmark(bookmark.path);
                                                                 helper.close();
                                                                 onBookmarksChanged();
                                                             }
                                                         }).setNegativeButton(R.string.cancel, null).show();

                }
            });
        }
    }

    public void setInput(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    /**
     * The helper is created once and reused. onStop closes it but leaves the field set, so later
     * calls return the same instance.
     */
    private SQLiteOpenHelper getDBHelper() {
        if (helper == null) {
            helper = new FileDBHelper(getContext());
        }
        return helper;
    }

    @Override
    protected void prepareContents() {
        // This throws if setInput was never called. Setting the text also fires the watcher, so OK
        // follows the initial name.
        nameText.setText(bookmark.getName());

        iconView.setImageResource(PropertiesHelper.getIconResourceId(bookmark.path));

        pathView.setText(FileParser.toDisplayedPath(bookmark.path));
    }

    @Override
    protected View createContents() {
        // The view fields are assigned here and used later by prepareContents.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bookmark_create, null, false);

        iconView = (ImageView) view.findViewById(R.id.icon);
        pathView = (TextView) view.findViewById(R.id.name);
        nameText = (EditText) view.findViewById(R.id.text);

        nameText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString();
                // Only an empty name disables OK. Whitespace is not trimmed, so a name of " "
                // leaves OK enabled.
                if (name.length() == 0) {
                    getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        return view;
    }

    @Override
    protected void prepareTitle(TextView nameView, ImageView iconView) {
        if (deleteEnabled) {
            nameView.setText(R.string.update_bookmark);
        } else {
            nameView.setText(R.string.create_bookmark);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The helper exists only if a button handler ran, so the null check avoids creating one
        // just to close it.
        if (helper != null) {
            helper.close();
        }

    }

    private void onBookmarksChanged() {
        if (onBookmarksChangedListener != null) {
            onBookmarksChangedListener.onBookmarksChanged();
        }
    }

    public void setOnBookmarksChangedListener(OnBookmarksChangedListener onBookmarksChangedListener) {
        this.onBookmarksChangedListener = onBookmarksChangedListener;
    }

    public interface OnBookmarksChangedListener {
        void onBookmarksChanged();
    }

}
