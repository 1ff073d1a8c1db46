/*
 * A popup menu of six buttons that can be drawn rotated to match the given degree. The constructor
 * caps the menu width at 90% of the first screen-size value and adds the buttons to the inherited
 * m_MenuItems list. Each show call first hides the upgrade button and its separator and drops it
 * from that list when IabUtil.isPro() is true. The rotated show then measures the content, rotates
 * and shifts it, sizes the window, and anchors it as a drop-down.
 */
package com.torletro.yousnap.view;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torletro.yousnap.R;
import com.torletro.yousnap.util.IabUtil;
import com.torletro.yousnap.util.Util;

import java.util.Locale;

public class CustomSettingPopupMenu extends CustomPopupMenuBase {
    private final static String TAG = "CustomSettingPopupMenu";
    private final static boolean DEBUG_SHOW_DEGREE = false;
    private final int screenWidth90;

    public CustomSettingPopupMenu(Activity activity) {
        super(activity, R.layout.menu_more);

        // Rounded 90% of the first value from Util.getScreenSize, e.g. 1080 gives 972; show uses
        // it as the AT_MOST bound when measuring the menu.
        screenWidth90 = Math.round(Util.getScreenSize(activity)[0] * 0.9f);

        m_MenuItems.add((Button) m_popupView.findViewById(R.id.menuItemCreatePDF));
        m_MenuItems.add((Button) m_popupView.findViewById(R.id.menuItemAlbum));
        m_MenuItems.add((Button) m_popupView.findViewById(R.id.menuItemPdfLibrary));
        m_MenuItems.add((Button) m_popupView.findViewById(R.id.menuItemSetting));
        m_MenuItems.add((Button) m_popupView.findViewById(R.id.menuItemAbout));
        m_MenuItems.add((Button) m_popupView.findViewById(R.id.menuItemUpgrade));

        // Click outside to dismiss
        m_PopupWindow.getContentView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private static void log(String message) {
        Log.i("SettingMenu", message);
    }

    private static void log(String message, Object... args) {
        log(String.format(Locale.US, message, args));
    }

    private void removeUpgradeItem() {
        if (IabUtil.isPro()) {
            {
                //Hide Upgrade menu
                Button upgradeItem = (Button) m_popupView.findViewById(R.id.menuItemUpgrade);
                if (null != upgradeItem)
                    upgradeItem.setVisibility(View.GONE);

                //Hide Separator line for Upgrade
                View separator = m_popupView.findViewById(R.id.separatorUpgrade);
                if (null != separator)
                    separator.setVisibility(View.GONE);

                //Remove Upgrade button from item list
                for (int i = 0; i < m_MenuItems.size(); i++) {
                    Button item = m_MenuItems.get(i);
                    if (item.getId() == R.id.menuItemUpgrade) {
                        m_MenuItems.remove(i);
                        break;
                    }
                }
            }
        }
    }

    public void show(View anchor, int degree) {
        removeUpgradeItem();
        View contentView = m_PopupWindow.getContentView();
        View menuRootChild = contentView.findViewById(R.id.menuMoreParent);

        int measuredWidth = 0;
        int measuredHeight = 0;
        ViewGroup.MarginLayoutParams alternate = null;

        // One AT_MOST spec bounds both width and height, so neither measured size exceeds
        // screenWidth90; rotation is reset to 0 first so each call starts from the unrotated view.
        int wSpec = View.MeasureSpec.makeMeasureSpec(screenWidth90, View.MeasureSpec.AT_MOST);
        menuRootChild.setRotation(0);
        menuRootChild.measure(wSpec, wSpec);  // square
        measuredWidth = menuRootChild.getMeasuredWidth();
        measuredHeight = menuRootChild.getMeasuredHeight();

        // Translation
        int diff = measuredHeight - measuredWidth;
        switch (degree) {
        case 90:
            menuRootChild.setTranslationX(diff/2);
            menuRootChild.setTranslationY(diff/2 - diff);
            menuRootChild.setRotation(degree);
            alternate = new ViewGroup.MarginLayoutParams(measuredHeight, measuredWidth);
            break;
        case 270:
            menuRootChild.setTranslationX(diff/2);
            menuRootChild.setTranslationY(diff/2 - diff);
            menuRootChild.setRotation(degree);
            alternate = new ViewGroup.MarginLayoutParams(measuredHeight, measuredWidth);
            break;
        // Other angles, such as 0 or 180, are rotated in place with no offset and no swapped size,
        // so the window later wraps its content.
        default:
            menuRootChild.setTranslationX(0);
            menuRootChild.setTranslationY(0);
            menuRootChild.setRotation(degree);
        }

        int winWidth = 0;
        int winHeight = 0;
        if (alternate != null) {
            // Both sides take the larger measured dimension, so the window is square and holds the
            // content in either orientation; 800 by 600 gives an 800 by 800 window.
            winWidth = (alternate.width > alternate.height) ? alternate.width : alternate.height;
            winHeight = (alternate.width > alternate.height) ? alternate.width : alternate.height;
        }

        if (alternate != null) {
            m_PopupWindow.setWidth(winWidth);
            m_PopupWindow.setHeight(winHeight);
        } else {
            m_PopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            m_PopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Position offset, based on window-level.
        if (degree == 270) {
            int anchorDim = anchor.getMeasuredWidth();
            m_PopupWindow.showAsDropDown(anchor, measuredHeight, -anchorDim);
        } else {
            m_PopupWindow.showAsDropDown(anchor);
        }
    }

    @Deprecated
    @Override
    public void show(View anchor, boolean bIgnorePlatformLimitation) {
        // The upgrade item is removed here too, before the base class shows the menu without any
        // rotation handling.
        removeUpgradeItem();
        super.show(anchor, bIgnorePlatformLimitation);
    }
}
