/*
 * A popup menu offering select-all and deselect-all buttons, of which UpdateMenuItem shows only
 * one at a time; both buttons are added to the inherited m_MenuItems list when the menu is built.
 */
package com.torletro.yousnap.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.torletro.yousnap.R;

public class CustomSelectedPopupMenu extends CustomPopupMenuBase {
    /**
     * Use with UpdateMenuItem.
     */
    public static class SelectParams {
        /**
         * Mode values accepted by UpdateMenuItem; any other value passed there leaves both buttons
         * exactly as they were.
         */
        public static final int SELECT_ALL_MODE = 0;
        public static final int DESELECT_ALL_MODE = 1;
    }

    public CustomSelectedPopupMenu(Activity activity) {
        super(activity, R.layout.menu_selection);

        m_MenuItems.add((Button) m_popupView.findViewById(R.id.menuItemSelectAll));
        m_MenuItems.add((Button) m_popupView.findViewById(R.id.menuItemDeselectAll));
    }

    public void DeselectAllMode() {
        UpdateMenuItem(SelectParams.DESELECT_ALL_MODE);
    }

    public void SelectAllMode() {
        UpdateMenuItem(SelectParams.SELECT_ALL_MODE);
    }

    /**
     * Update menu items' states
     */
    public void UpdateMenuItem(int select) {
        // Select-all mode hides the select-all button and shows deselect-all, and deselect-all
        // mode does the reverse, so the visible button always offers the opposite action.
        if (select == SelectParams.SELECT_ALL_MODE) {
            m_popupView.findViewById(R.id.menuItemSelectAll).setVisibility(View.GONE);
            m_popupView.findViewById(R.id.menuItemDeselectAll).setVisibility(View.VISIBLE);
        } else if (select == SelectParams.DESELECT_ALL_MODE) {
            m_popupView.findViewById(R.id.menuItemSelectAll).setVisibility(View.VISIBLE);
            m_popupView.findViewById(R.id.menuItemDeselectAll).setVisibility(View.GONE);
        }
    }
}
