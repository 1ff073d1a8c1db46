package com.torletro.yousnap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * a Button in the app font (R.string.custom_font); the default face when the font can't be had.
 */
public class CustomFontButton extends Button {

    public CustomFontButton(Context context) {
        super(context);
        CustomFontTextView.applyCustomFont(this);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontTextView.applyCustomFont(this);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomFontTextView.applyCustomFont(this);
    }
}
