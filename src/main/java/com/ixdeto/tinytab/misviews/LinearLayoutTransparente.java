/*
 * A LinearLayout that paints a translucent rounded panel with a white 2-pixel outline behind its
 * children. Each constructor calls init to set up the two paints. dispatchDraw then fills the
 * measured bounds and strokes their border before the children draw.
 */
package com.ixdeto.tinytab.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutTransparente extends LinearLayout
{
	public LinearLayoutTransparente(Context context)
	{
		super(context);
		init();
	}

	public LinearLayoutTransparente(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private final Paint innerPaint = new Paint();
	private final Paint borderPaint = new Paint();
	private final RectF drawRect = new RectF();
	
	private void init()
	{
		// An alpha of 120 out of 255 leaves the fill partly see-through.
		innerPaint.setARGB(120, 49, 97, 115);
	    
	    borderPaint.setARGB(255, 255, 255, 255);
	    borderPaint.setAntiAlias(true);
	    borderPaint.setStyle(Paint.Style.STROKE);
	    borderPaint.setStrokeWidth(2);
	    
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Uses the measured size, so the panel covers the whole view.
		drawRect.set(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
	    canvas.drawRoundRect(drawRect, 5, 5, innerPaint);
	    canvas.drawRoundRect(drawRect, 5, 5, borderPaint);
	    
	    // Called last so the children are drawn on top of the panel.
	    super.dispatchDraw(canvas);
	}
}
