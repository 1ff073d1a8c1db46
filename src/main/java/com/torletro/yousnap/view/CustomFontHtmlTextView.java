/*
 * A custom-font text view whose layout-supplied text is re-parsed as HTML after construction; the
 * context-only constructor leaves the text untouched.
 */
package com.torletro.yousnap.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

public class CustomFontHtmlTextView extends CustomFontTextView {

    public CustomFontHtmlTextView(Context context) {
        super(context);
    }

    public CustomFontHtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHtmlText(getText());
    }

    public CustomFontHtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHtmlText(getText());
    }

    public void setHtmlText(CharSequence text) {
        // toString strips existing styling, so only the markup in the plain text decides the
        // result.
        String htmlString = text.toString();
        setText(Html.fromHtml(htmlString));
    }
}
