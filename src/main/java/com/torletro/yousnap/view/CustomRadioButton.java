/*
 * A radio button drawn entirely by hand: onDraw does not call the superclass, so the usual radio
 * mark and text are replaced by a centred image, a coloured strip along the bottom carrying the
 * centred label, and a highlighted border when checked. setChecked and setImageBitmap invalidate
 * so the drawing follows state changes.
 */
package com.torletro.yousnap.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.torletro.yousnap.R;

@SuppressLint("AppCompatCustomView")
public class CustomRadioButton extends RadioButton {
	
	private Paint m_paint = new Paint();
	private Rect m_rect = new Rect();
	private Bitmap m_bitmapImage = null;
	
	//
	// Constructors
	//
	public CustomRadioButton(Context context) {
		super(context);
	}

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	//
	// Override functions
	//
	@Override
	public void onDraw(Canvas c) {
		// Draw image
		if (m_bitmapImage != null) {
			m_paint.reset();
			
			// Centres the bitmap: a 100 by 80 view with a 60 by 40 image draws it at 20, 20.
			int x = (getWidth() - m_bitmapImage.getWidth()) / 2;
			int y = (getHeight() - m_bitmapImage.getHeight()) / 2;
			
			c.drawBitmap(m_bitmapImage, x, y, m_paint);
		}		
		
		// Draw text background
		m_paint.reset();
		m_paint.setColor(getResources().getColor(R.color.radio_button_text_background));
		m_paint.setStyle(Paint.Style.FILL);
		
		int nBorderSize = getResources().getDimensionPixelSize(R.dimen.radio_button_border_size);
		
		// The strip starts at 80 percent of the height less the border size and runs to the
		// bottom; for a height of 100 and a border of 4 it spans 76 to 100.
		m_rect.set(
			0,
			(int)(getHeight() * 0.8 - nBorderSize),
			getWidth(),
			getHeight());
		
		c.drawRect(m_rect, m_paint);
		
		// Draw text
		m_paint.reset();
		String strName = getText().toString();
		
		m_paint.setAntiAlias(true);
		m_paint.setTextSize(getTextSize());
		m_paint.setTextAlign(Paint.Align.CENTER);
		m_paint.setColor(getResources().getColor(R.color.radio_button_text));
		
		// Centre alignment makes the x coordinate the middle of the text, and the y value is the
		// baseline, placed one border width above the bottom.
		c.drawText(
				strName,
				getWidth() / 2,
				getHeight() - nBorderSize,
				m_paint);
		
		// Draw border
		if (isChecked() == true) {
			m_paint.reset();
			
	        m_paint.setStrokeWidth(nBorderSize);
	        m_paint.setStyle(Paint.Style.STROKE);
	        m_rect.set(0, 0, getWidth(), getHeight());
	        m_paint.setColor(getResources().getColor(R.color.radio_button_border_highlight));
	        
			c.drawRect(m_rect, m_paint);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		
		invalidate();
	}

	//
	// Public methods
	//
	public void setImageBitmap(Bitmap bitmap) {
		// The view owns its image: a replaced bitmap is recycled unless it is the same instance,
		// so callers must not use the old one afterwards.
		if (m_bitmapImage != null && m_bitmapImage != bitmap) {
			m_bitmapImage.recycle();
		}
		m_bitmapImage = bitmap;
		
		invalidate();
	}

}
