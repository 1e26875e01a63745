/*
 * Shows the brujula2 bitmap turned by an angle: onDraw rotates the canvas by the negative of
 * direccion around a pivot set by xF and yF. onSizeChanged turns these fractions into pixels,
 * which places the pivot at the centre by default.
 */
package com.ixdeto.tinytab.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixdeto.tinytab.R;

/**
 * Vista rotando dependiendo de la variable direccion.
 */
public class RotatingView extends ImageView {

	protected Bitmap actual;
	protected float direccion;
	/**
	 * xF and yF are fractions of the view size, and x and y are the resulting pivot in pixels.
	 */
	protected float xF = (float) 0.5, yF = (float) 0.5, x, y;

	public RotatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
        setImageBitmap(actual);
		
	}

	public RotatingView(Context context) {
		super(context);
		init(context);
        setImageBitmap(actual);
	}

	public RotatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
        setImageBitmap(actual);
	}

	/**
	 * Called from every constructor after the superclass constructor, so a subclass override runs
	 * before that subclass's own field initializers.
	 */
	protected void init(Context context) {
		actual = BitmapFactory.decodeResource(context.getResources(),R.drawable.brujula2);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		x = w * xF;
		y = h * yF;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Android rotates clockwise for positive degrees, so a direccion of 90 turns the image 90
		// degrees counterclockwise.
		canvas.rotate(-direccion, x, y);
		super.onDraw(canvas);
		canvas.restore();
	}

	/**
	 * Only stores the angle; the view shows it on its next draw.
	 */
	public void setDireccion(float direccion) {
		this.direccion = direccion;
	}

}
