/*
 * Popup menu with one rename item; click handling is attached through the base class's
 * setOnClickListener.
 */
package com.torletro.yousnap.view;

import android.app.Activity;
import android.widget.Button;

import com.torletro.yousnap.R;

public class CustomRenamePopupMenu extends CustomPopupMenuBase {

	public CustomRenamePopupMenu(Activity a) {
		super(a, R.layout.menu_rename);
		
		m_MenuItems.add((Button)m_popupView.findViewById(R.id.menuItemRename));
	}
}
