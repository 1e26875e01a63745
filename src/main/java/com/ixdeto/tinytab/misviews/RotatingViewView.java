/*
 * Draws a translucent yellow wedge with a green outline in place of the base class bitmap. It
 * rotates the wedge by direccion around a fixed point, sized for a 200 dp square box.
 */
package com.ixdeto.tinytab.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * Vista rotando dependiendo de la variable direccion.
 */
public class RotatingViewView extends RotatingView {

	private Path path;
	private Paint pint, pext;
	private float xy;


	public RotatingViewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RotatingViewView(Context context) {
		super(context);
	}

	public RotatingViewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Replaces the bitmap loading; the pivot comes from density rather than from onSizeChanged.
	 * With density 2, tam is 400 and the centre is (200,200), and the base of the wedge runs from
	 * x 152 to 248 at y 56.
	 */
	@Override
	protected void init(Context context) {
		
		float factor = getResources().getDisplayMetrics().density;
		float tam = 200*factor;
		float x = tam*xF;
		float y = tam*yF; 
		xy = x;
		path = new Path();
		pint = new Paint();
		pext = new Paint();

		// The tip sits at the pivot, and the 48 dp wide base lies 72 dp above it, so the wedge
		// points up before rotation.
		path.moveTo(x,y);
		path.lineTo(x-24*factor, y-72*factor);
		path.lineTo(x+24*factor, y-72*factor);
		path.lineTo(x, y);
	
		pint.setARGB(90, 255, 255, 0);
		pext.setARGB(200, 153, 204, 0);		
		pext.setAntiAlias(true);
		pext.setStyle(Paint.Style.STROKE);
		pext.setStrokeWidth(2);
	}




	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// super.onDraw is not called, so only the path is drawn; the fill goes first so the
		// outline stays on top.
		canvas.rotate(-direccion, xy, xy);
		canvas.drawPath(path, pint);
		canvas.drawPath(path, pext);
		canvas.restore();
	}

}
