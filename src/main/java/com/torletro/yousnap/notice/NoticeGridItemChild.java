package com.torletro.yousnap.notice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.yousnap.R;

/**
 * Child row of the notice list: the notice's text and its action button. It inflates its own
 * layout into itself, like NoticeGridItem. The action listener is called with this row, whose tag
 * the adapter sets to the group position.
 */
public class NoticeGridItemChild extends RelativeLayout {
    private TextView mDescription;
    private Button mAction;
    private OnClickListener mActionListener;

    public NoticeGridItemChild(final Context context) {
        this(context, null);
    }

    public NoticeGridItemChild(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        View layout = LayoutInflater.from(context).inflate(R.layout.view_notice_grid_item_child, this);
        mDescription = (TextView) layout.findViewById(R.id.NoticeItemDescription);
        mAction = (Button) layout.findViewById(R.id.NoticeItemAction);
        mAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onClick(NoticeGridItemChild.this);
                }
            }
        });
    }

    public void setFeatureDescription(String description) {
        mDescription.setText(description);
    }

    public void setActionName(String name) {
        mAction.setText(name);
    }

    public void showActionButton(boolean show) {
        mAction.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setActionOnclickListener(OnClickListener listener) {
        mActionListener = listener;
    }
}
