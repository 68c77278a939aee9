/*
 * Provides the common dialog frame: a title row, a content area that subclasses fill, and up to
 * three buttons. Buttons are recorded by setButton, normally from a subclass constructor, and are
 * bound to views only in onCreate. onCreate then inserts the view from createContents and sets the
 * window width. On each onStart the subclass fills in the title and refreshes its contents. All
 * button clicks go through one shared handler, which calls the registered listener and then
 * dismisses the dialog unless that button asked not to.
 */
package com.draravel.fm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravel.fm.core.LayoutAPI;
import com.draravel.fm.pro.R;

public abstract class BaseDialog extends Dialog {

    /**
     * Slot 0 holds the positive button, slot 1 the negative and slot 2 the neutral; the array
     * stays null until the first setButton call.
     */
    private ButtonInfo[] buttonInfos;
    protected TextView nameView;
    protected ImageView iconView;
    private View.OnClickListener buttonHandler;

    public BaseDialog(Context context) {
        super(context);
        // A touch outside the window cancels the dialog.
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before content is set, so this must
        // precede setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog);

        nameView = (TextView) findViewById(R.id.name);
        iconView = (ImageView) findViewById(R.id.icon);

        LinearLayout contentView = (LinearLayout) findViewById(R.id.content);

        // Subclasses usually assign their view fields inside createContents, so those fields are
        // only ready after this call.
        View contents = createContents();
        contents.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        contentView.addView(contents);

        View buttonPanel = findViewById(R.id.buttonPanel);
        // When no button was ever registered, the panel keeps its layout visibility and no button
        // is bound.
        if (buttonInfos != null) {
            buttonPanel.setVisibility(View.VISIBLE);
            for (ButtonInfo info : buttonInfos) {
                if (info != null) {
                    // Only buttons registered before onCreate are bound here; a setButton call
                    // after creation does not reach the views.
                    info.wrapButton(getButton(info.whichButton));
                }
            }
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window width comes from LayoutAPI instead of the theme default.
        params.width = LayoutAPI.getDialogWidth(getContext().getResources());

        getWindow().setAttributes(params);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every show, after onCreate, so the title is set before the contents are
        // refreshed.
        prepareTitle(nameView, iconView);
        prepareContents();
    }

    /**
     * Any value other than negative or neutral, including an unknown one, maps to button1.
     */
    protected Button getButton(int whichButton) {
        Button button;
        switch (whichButton) {
            case BUTTON_NEGATIVE:
                button = (Button) findViewById(R.id.button2);
                break;
            case BUTTON_NEUTRAL:
                button = (Button) findViewById(R.id.button3);
                break;
            case BUTTON_POSITIVE:
            default:
                button = (Button) findViewById(R.id.button1);
        }
        return button;
    }

    public BaseDialog setButton(int whichButton, CharSequence text, OnClickListener listener) {
        return setButton(whichButton, text, listener, true);
    }

    public BaseDialog setButton(int whichButton, CharSequence text, OnClickListener listener, boolean dismiss) {
        // The array is created lazily, so a dialog without buttons leaves buttonInfos null.
        if (buttonInfos == null) {
            buttonInfos = new ButtonInfo[3];
        }

        ButtonInfo info = new ButtonInfo(whichButton, text, listener, dismiss);
        // A second call for the same button overwrites its slot, and an unrecognised whichButton
        // is silently dropped.
        switch (whichButton) {
            case BUTTON_NEGATIVE:
                buttonInfos[1] = info;
                break;
            case BUTTON_NEUTRAL:
                buttonInfos[2] = info;
                break;
            case BUTTON_POSITIVE:
                buttonInfos[0] = info;
        }
        return this;
    }

    /**
     * The text resource is resolved here, so the context must already be usable when this is
     * called.
     */
    public BaseDialog setButton(int whichButton, int textRes, OnClickListener listener) {
        return setButton(whichButton, getContext().getText(textRes), listener);
    }

    public BaseDialog setButton(int whichButton, int textRes, OnClickListener listener, boolean dismiss) {
        return setButton(whichButton, getContext().getText(textRes), listener, dismiss);
    }

    /**
     * One handler is created lazily and shared by every button; each button's tag says which
     * ButtonInfo it belongs to.
     */
    private View.OnClickListener getButtonHandler() {
        if (buttonHandler == null) {
            buttonHandler = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Object o = v.getTag();
                    // A click from a view whose tag is not a ButtonInfo still dismisses the
                    // dialog.
                    boolean dismiss = true;
                    if (o instanceof ButtonInfo) {
                        ButtonInfo info = (ButtonInfo) o;
                        dismiss = info.dismiss;
                        if (info.onClickListener != null) {
                            // The listener runs before dismiss, so it can still read the dialog's
                            // views.
                            info.onClickListener.onClick(BaseDialog.this, info.whichButton);
                        }
                    }

                    if (dismiss) {
                        dismiss();
                    }
                }
            };

        }
        return buttonHandler;
    }

    protected abstract View createContents();

    protected abstract void prepareContents();

    protected abstract void prepareTitle(TextView nameView, ImageView iconView);

    private class ButtonInfo {
        private CharSequence text;
        private DialogInterface.OnClickListener onClickListener;
        private int whichButton;
        /**
         * Buttons close the dialog by default; only the four-argument setButton with false keeps
         * it open.
         */
        private boolean dismiss = true;

        public ButtonInfo(int whichButton, CharSequence text, DialogInterface.OnClickListener onClickListener,
                          boolean dismiss) {
            this.text = text;
            this.onClickListener = onClickListener;
            this.whichButton = whichButton;
            this.dismiss = dismiss;
        }

        /**
         * Called only from onCreate; it makes the button visible and routes its clicks through the
         * shared handler.
         */
        public void wrapButton(Button btn) {
            btn.setVisibility(View.VISIBLE);
            btn.setTag(this);
            btn.setText(text);
            btn.setOnClickListener(getButtonHandler());
        }
    }
}
