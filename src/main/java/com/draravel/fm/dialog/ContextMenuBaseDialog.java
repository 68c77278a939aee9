/*
 * Shows a list of Action entries in a dialog, with a title taken from a MenuOwner. createContents
 * builds a ListView and an adapter that binds each action's icon and label. On every start,
 * prepareContents pushes the current input into the adapter. Tapping a row runs that action and
 * then dismisses the dialog. Subclasses implement setSelection to turn a selected item into a
 * MenuOwner for the title.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.action.Action;
import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.pro.R;

import java.util.Collections;
import java.util.List;

/**
 * A dialog used as AlertDialog for context menu.
 */
public abstract class ContextMenuBaseDialog<T> extends BaseDialog {

    private ListView listView;

    /**
     * The default is an empty list, so prepareContents and the adapter work even if setInput is
     * never called.
     */
    protected List<Action> input = Collections.emptyList();
    protected POJOListAdapter<Action> adapter;
    private MenuOwner<T> menuOwner;

    public ContextMenuBaseDialog(Context context) {
        super(context);
    }

    @Override
    protected View createContents() {
        listView = new ListView(getContext());
        listView.setCacheColorHint(Color.TRANSPARENT);

        listView.setDivider(getContext().getResources().getDrawable(ThemeManager.getDividerResource(getContext())));

        // The adapter starts with the input present at creation time; prepareContents later
        // replaces it with whatever setInput supplied.
        adapter = new POJOListAdapter<Action>(getContext(), getMenuItemRes(), input) {
            @Override
            protected View newView(ViewGroup parent, int position) {
                View view = super.newView(parent, position);
                ViewHolder holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.name);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                view.setTag(holder);
                return view;
            }

            @Override
            protected void bindView(View view, Context context, Action obj) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // A value of -1 means no resource, and in that case the row's icon or label is not
                // set.
                if (obj.iconRes != -1) {
                    holder.iconView.setImageResource(obj.iconRes);
                }

                if (obj.labelRes != -1) {
                    holder.nameText.setText(obj.labelRes);
                }
            }

            final class ViewHolder {
                TextView nameText;
                ImageView iconView;
            }
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed after the action runs, and also when the row yields no
                // action.
                Action action = (Action) parent.getAdapter().getItem(position);
                if (action != null) {
                    action.onAction();
                }
                dismiss();
            }
        });

        return listView;
    }

    /**
     * Subclasses override this to use a different row layout.
     */
    protected int getMenuItemRes() {
        return R.layout.menu_item;
    }

    @Override
    protected void prepareTitle(TextView nameView, ImageView iconView) {
        // Without an owner, the title views keep whatever the layout gives them.
        if (menuOwner != null) {
            nameView.setText(menuOwner.getName());
            iconView.setImageResource(menuOwner.getIcon());
        }
    }

    public void setMenuOwner(MenuOwner<T> menuOwner) {
        this.menuOwner = menuOwner;
    }

    public void setInput(List<Action> items) {
        input = items;
    }

    @Override
    protected void prepareContents() {

        // The input is re-applied on each start, so a list passed to setInput after creation still
        // appears.
        adapter.setInput(input);
        adapter.notifyDataSetChanged();
        if (input.size() > 0) {
            // Scrolls back to the first entry whenever the list is non-empty.
            listView.setSelection(0);
        }
    }

    /**
     * Wraps the item the menu is about and supplies the name and icon shown in the title.
     */
    abstract public static class MenuOwner<T> {
        protected T item;

        public MenuOwner(T item) {
            this.item = item;
        }

        public abstract String getName();

        public abstract int getIcon();
    }

    abstract public void setSelection(T data);

}
