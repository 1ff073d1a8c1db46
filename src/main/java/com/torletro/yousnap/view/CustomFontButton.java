package com.torletro.yousnap.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.torletro.yousnap.App;
import com.torletro.yousnap.R;

/**
 * a Button in the app font (R.string.custom_font); the default face when the font can't be had.
 */
public class CustomFontButton extends Button {

    public CustomFontButton(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context);
    }

    private void applyCustomFont(Context context) {
        Typeface typeface = App.getCustomFontTypeface(context, context.getString(R.string.custom_font));
        if (typeface != null) {
            Typeface current = getTypeface();
            setTypeface(typeface, current == null ? Typeface.NORMAL : current.getStyle());
        }
    }
}
