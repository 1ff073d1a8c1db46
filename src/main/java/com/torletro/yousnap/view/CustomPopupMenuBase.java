package com.torletro.yousnap.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.torletro.yousnap.R;
import com.torletro.yousnap.util.Util;

import java.util.ArrayList;

/**
 * Base for popup menus. Subclasses add their buttons to m_MenuItems after this constructor, then
 * call show.
 */
public class CustomPopupMenuBase {

	protected Activity m_Activity = null;
	protected View m_popupView = null;
	protected PopupWindow m_PopupWindow = null;
	protected ArrayList<Button> m_MenuItems = new ArrayList<Button>();
	protected int m_nMenuItemWidth = 0;
	protected int m_nMenuItemHeight = 0;
	protected int m_nSeparatorHeight = 0;
    // Flag for parent orientation changed was disabled or has rotation
    protected int m_nRotatedDegree = 0;
	
	//
	// Constructor
	//
	public CustomPopupMenuBase(Activity a, int layoutID) {
		m_Activity = a;

        //
        // Get resources
        //
        m_nMenuItemWidth = m_Activity.getResources().getDimensionPixelSize(
                R.dimen.setting_custom_popup_menu_width);

        m_nMenuItemHeight = m_Activity.getResources().getDimensionPixelSize(
                R.dimen.custom_popup_menu_button_height);

        m_nSeparatorHeight = m_Activity.getResources().getDimensionPixelSize(
                R.dimen.custom_popup_menu_separator_height);

        //
        // Inflate the popup menu layout
        //
        m_popupView = m_Activity.getLayoutInflater().inflate(layoutID, null);
        // Width is fixed to the menu item width and height follows the content. Focusable, so it
        // takes input while shown.
        m_PopupWindow = new PopupWindow(m_popupView,
                                        m_nMenuItemWidth,
                                        LayoutParams.WRAP_CONTENT,
                                        true);

        //
        // Setup popupwindow
        //
        m_PopupWindow.setTouchable(true);
        // Outside touches plus a non-null background let a touch outside close the popup.
        m_PopupWindow.setOutsideTouchable(true);
        m_PopupWindow.setBackgroundDrawable(
                new BitmapDrawable(m_Activity.getResources(), (Bitmap) null));

        //
		// Initialize array
		//
		m_MenuItems.clear();
	}
	
	//
	// Public methods
	//
	public void dismiss() {
		m_PopupWindow.dismiss();
	}
	
	public PopupWindow getPopupWindow() {
		return m_PopupWindow;
	}

    // Easy way to get string from activity resource
    protected String getString(@StringRes int resId) {
        // Returns null when no activity is set.
        return m_Activity == null ? null : m_Activity.getString(resId);
    }
	
	public void setOnClickListener(View.OnClickListener listener) {
		for (int i=0; i<m_MenuItems.size(); i++) {
			m_MenuItems.get(i).setOnClickListener(listener);
		}
	}

    /**
     * Used with a fixed requested orientation to place the menu beside a parent drawn at 90 or 270
     * degrees.
     */
    public void setRotatedDegree(int nDegree) {
        m_nRotatedDegree = nDegree;
    }
	
	/**
	 * Menu height is n items plus n-1 separators; 3 items of 48 px with 1 px separators give 146
	 * px. An empty menu gives a negative height.
	 */
	public void show(View parent, boolean bBelowParent) {
		//
		// Calculate menu height
		//
		int nPopupMenuHeight =
                m_MenuItems.size() * m_nMenuItemHeight +
                (m_MenuItems.size() - 1) * m_nSeparatorHeight;
		
		//
		// Get screen size
		//
		int nScreenWidth = Util.getScreenSize(m_Activity)[0];
		int nScreenHeight = Util.getScreenSize(m_Activity)[1];
		
		//
		// Get absolute position of parent view
		//
		int nOnScreenLocation[] = new int[2];
		parent.getLocationOnScreen(nOnScreenLocation);

        //
        // Calculate minimum offset from source view
        //
        if (bBelowParent) {
            //
            // Calculate absolute position of popup menu
            //
            // Check overflow
            if (nOnScreenLocation[1] + nPopupMenuHeight > nScreenHeight) {
                // There is not enough room below, so the menu is drawn above the parent. X is the
                // smaller of the parent's left and left minus (parent width - menu width); left
                // 100, parent 200 and menu 150 give 50.
                int nOffsetX = Math.min(
                        nOnScreenLocation[0], // It may overflow the right side of screen.
                        nOnScreenLocation[0] - (parent.getWidth() - m_nMenuItemWidth));
                int nOffsetY = nOnScreenLocation[1] - nPopupMenuHeight;
                m_PopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, nOffsetX, nOffsetY);
            } else {// No overflow
                // Handle with orientation logic.
                if (m_Activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    || m_nRotatedDegree == 0) {
                    // Calculate offset from source view
                    int nMinOffsetX =
                            Math.max(0,
                                    parent.getWidth() - m_nMenuItemWidth);
                    // A menu narrower than the parent is shifted to end at the parent's right
                    // edge; parent 200 and menu 150 give 50. A narrower parent gives 0.
                    m_PopupWindow.showAsDropDown(parent, nMinOffsetX, 0);
                } else {
                    // The reference point is left bottom.
                    if (Util.hasHoneycomb()) {
                        // Half the difference between height and width, correcting for a parent
                        // drawn a quarter turn from its layout.
                        int nOffsetWidth = (parent.getHeight() - parent.getWidth()) / 2;
                        int nOffsetX = nOnScreenLocation[0];
                        int nOffsetY = nOnScreenLocation[1];

                        // Any degree other than 90 or 270 keeps the parent's own screen location.
                        if (m_nRotatedDegree == 90) {
                            nOffsetX -= (parent.getWidth() + nOffsetWidth);
                            nOffsetY += nOffsetWidth;
                        } else if (m_nRotatedDegree == 270) {
                            nOffsetX += nOffsetWidth;
                            nOffsetY -= (parent.getWidth() - nOffsetWidth);
                        }

                        // Over right edge
                        if (nOffsetX + m_nMenuItemWidth > nScreenWidth) {
                            // Clamped so the menu's right edge meets the screen's right edge.
                            nOffsetX = nScreenWidth - m_nMenuItemWidth;
                            // Set the menu at the bottom of the parent to prevent overlay.
                            nOffsetY += parent.getWidth();
                            m_PopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, nOffsetX, nOffsetY);
                        } else {
                            // Set the menu at the center of the parent view.
                            nOffsetX += m_nMenuItemWidth - parent.getHeight();
                            // Set the menu at the bottom of the parent to prevent overlay.
                            nOffsetY += parent.getWidth();
                            m_PopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, nOffsetX, nOffsetY);
                        }
                    } else {// Apply old behavior
                        int nMinOffsetX =
                                Math.max(0,
                                        parent.getWidth() - m_nMenuItemWidth);
                        m_PopupWindow.showAsDropDown(parent, nMinOffsetX, 0);
                    }
                }
            }
        } else { // Show at the right side of the parent view
			//
			// Calculate absolute position of popup menu 
			//
			
			// Check if no enough space at right side
			if (nOnScreenLocation[0] + parent.getWidth() + m_nMenuItemWidth > nScreenWidth) {
				// There is no room on the right, so the menu goes to the parent's left, centred
				// vertically on it.
				int nOffsetX = nOnScreenLocation[0] - m_nMenuItemWidth;
				int nOffsetY = nOnScreenLocation[1] - (nPopupMenuHeight / 2) + (parent.getHeight() / 2);
				
				// Check if menu is out of status bar
				if (nOffsetY < Util.getStatusBarHeight(m_Activity)) {
					// If centring would reach above the status bar, the menu's top is aligned with
					// the parent's top instead.
					nOffsetY = nOnScreenLocation[1];
				}
				m_PopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, nOffsetX, nOffsetY);
			}
            else if (m_Activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    || m_nRotatedDegree == 0) {
                // Calculate offset from source view
                int nOffsetX = nOnScreenLocation[0] + (parent.getWidth() + (parent.getHeight() - parent.getWidth()) / 2);
                // Uses two item heights regardless of how many items the menu has.
                int nOffsetY = nOnScreenLocation[1] - (m_nMenuItemHeight * 2 - parent.getHeight());

                m_PopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, nOffsetX, nOffsetY);

            } else {
                int nOffsetY;
                int nOffsetX;
                // In this branch a degree other than 90 or 270 shows nothing.
                if (m_nRotatedDegree == 90) { // reverse with the height and width
                    nOffsetX = nOnScreenLocation[0];
                    nOffsetY = nOnScreenLocation[1] - (
                            m_nMenuItemHeight * 2 -
                            parent.getWidth() -
                            ((parent.getHeight() - parent.getWidth()) / 2));
                    m_PopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, nOffsetX, nOffsetY);
                }
                else if (m_nRotatedDegree == 270) {
                    nOffsetX = nOnScreenLocation[0] + parent.getHeight();
                    nOffsetY = nOnScreenLocation[1] - (
                            m_nMenuItemHeight * 2 + parent.getWidth() -
                            (parent.getHeight() + parent.getWidth()) / 2);
                    m_PopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, nOffsetX, nOffsetY);
                }
            }
		}
	}
}
