/*
 * A RelativeLayout that inflates its ad layout into itself, starts hidden, and shows one of two
 * close buttons depending on an alignment attribute. Pressing that button forwards to a listener
 * set later through setOnCloseAdListener; making the view visible is left to the caller.
 */
package com.torletro.yousnap.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.torletro.yousnap.R;
import com.torletro.yousnap.util.AdUtil;

public class CustomAdView extends RelativeLayout {

    private static final int ALIGN_TOP = 0;
    private static final int ALIGN_BOTTOM = 1;

    private AdUtil.OnCloseAdListener mOnCloseAdListener;

    public CustomAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.custom_adview, this);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomAdsViewAlign);
        // Index 0 of the styleable holds the alignment, which defaults to top.
        int align = typedArray.getInteger(0, ALIGN_TOP);
        typedArray.recycle();
        setCustomAlign(align);
        setVisibility(GONE);
    }

    private void setCustomAlign(int align) {
        int containerId = -1, buttonId = -1;
        // A top alignment reveals the bottom close button and a bottom alignment the top one; any
        // other value leaves both ids at -1 and the later check skips the wiring entirely.
        if (align == ALIGN_TOP) {
            containerId = R.id.closeAdBottomContainer;
            buttonId = R.id.closeAdBottom;
        }else if (align == ALIGN_BOTTOM) {
            containerId = R.id.closeAdTopContainer;
            buttonId = R.id.closeAdTop;
        }

        if (containerId > 0) {
            final View container = findViewById(containerId);
            View button = findViewById(buttonId);
            container.setVisibility(VISIBLE);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after inflation still
                    // receives the event; with none set the click does nothing.
                    if (mOnCloseAdListener != null) {
                        mOnCloseAdListener.onCloseAd();
                    }
                }
            });
        }
    }

    public void setOnCloseAdListener(AdUtil.OnCloseAdListener listener) {
        mOnCloseAdListener = listener;
    }
}
