/*
 * Popup menu for the album screen with a single create-PDF item, whose clicks are passed to an
 * optional listener before the popup is dismissed.
 */
package com.torletro.yousnap.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.torletro.yousnap.R;

public class CustomAlbumPopupMenu extends CustomPopupMenuBase {

    private final String TAG = "CustomAlbumPopupMenu";

    private View.OnClickListener mItemClickListener;

    //
    // Constructor
    //
    public CustomAlbumPopupMenu(Activity a) {
        this(a, null);
    }

    public CustomAlbumPopupMenu(Activity a, View.OnClickListener listener) {

        super(a, R.layout.menu_album);

        m_MenuItems.add((Button)m_popupView.findViewById(R.id.menuItemCreatePDF));
        mItemClickListener = listener;
        // The listener field's initialiser runs after the super call and before this body, so it
        // is already set here.
        setOnClickListener(clickListener);  // Set click listener to default menu items.
    }

    //
    // Click listener
    //
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mItemClickListener != null) {
                mItemClickListener.onClick(view);
            }
            // Dismissal happens even when no listener was given.
            m_PopupWindow.dismiss();
        }
    };


}
