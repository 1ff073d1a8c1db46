package com.torletro.yousnap.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torletro.yousnap.App;
import com.torletro.yousnap.R;

/**
 * a TextView in the app font (R.string.custom_font); the default face when the font can't be had.
 */
public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context) {
        super(context);
        applyCustomFont(this);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(this);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(this);
    }

    /** Sets the app font on a TextView (or Button), keeping its style. */
    static void applyCustomFont(TextView view) {
        Context context = view.getContext();
        Typeface typeface = App.getCustomFontTypeface(context, context.getString(R.string.custom_font));
        if (typeface != null) {
            Typeface current = view.getTypeface();
            view.setTypeface(typeface, current == null ? Typeface.NORMAL : current.getStyle());
        }
    }
}
