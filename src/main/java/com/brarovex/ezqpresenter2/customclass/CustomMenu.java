/*
 * Each DropDownMenu wraps a PopupMenu anchored on its button, inflates the given menu resource
 * into it, and shows the popup when the button is clicked. Every popup reports item clicks to the
 * enclosing CustomMenu. CustomMenu passes each click to whichever listener is stored at that
 * moment.
 */
package com.brarovex.ezqpresenter2.customclass;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;

/**
 * Drop-down menus on buttons, for a custom action bar view: tapping the button opens its menu.
 * One item listener serves every drop-down, including those added before it is set.
 */
public class CustomMenu implements OnMenuItemClickListener {
    private final Context context;
    private OnMenuItemClickListener listener;

    public CustomMenu(Context context) {
        this.context = context;
    }

    /** A button whose text is the menu's title and whose menu is inflated at once. */
    public class DropDownMenu {
        private final Button button;
        private final PopupMenu popupMenu;

        DropDownMenu(Button button, int menuId) {
            this.button = button;
            popupMenu = new PopupMenu(context, button);
            popupMenu.getMenuInflater().inflate(menuId, popupMenu.getMenu());
            // The outer instance is registered rather than the listener itself, so a listener set
            // or replaced later still receives clicks from popups built earlier.
            popupMenu.setOnMenuItemClickListener(CustomMenu.this);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();
                }
            });
        }

        public void setTitle(CharSequence title) {
            button.setText(title);
        }

        /**
         * Gives access to an inflated item, for example to change its title or visibility;
         * findItem returns null for an id not in the menu.
         */
        public MenuItem findItem(int id) {
            return popupMenu.getMenu().findItem(id);
        }
    }

    public DropDownMenu addDropDownMenu(Button button, int menuId) {
        return new DropDownMenu(button, menuId);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // With no listener set, every click counts as not handled (false).
        return listener != null && listener.onMenuItemClick(item);
    }
}
