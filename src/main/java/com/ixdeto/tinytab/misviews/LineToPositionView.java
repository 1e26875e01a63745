/*
 * Draws a line between two stored map points, with a dot at the first, as a Pintable layer.
 * Callers set both ends with setFirstPosition and setLastPosition. The host then calls pintate
 * with its scroll offset, which is subtracted so the stored coordinates stay in map space. Drawing
 * happens only on layer 1 and only while pintate is true.
 */
package com.ixdeto.tinytab.misviews;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixdeto.tinytab.misviews.interfaces.Pintable;

public class LineToPositionView implements Pintable
{
	private Paint paint;
	private float sizeDef = 4;
	private int xCentro;
	private int yCentro;
	private int xPunto;
	private int yPunto;
	private boolean pintate;
	private float zoom = 1;
	
	
	public LineToPositionView(int color)
	{
		super();
		init(color);
	}
	
	private void init(int color)
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(3);
	}

	public void setFirstPosition(int x, int y)
	{
		this.xCentro = x;
		this.yCentro = y;
	}
	
	public void setLastPosition(int x, int y)
	{
		this.xPunto = x;
		this.yPunto = y;
	}
	
	@Override
	public void pintate(Canvas canvas, int capa, float x, float y, float angulo)
	{
		if(pintate && capa == 1)
		{
			// The line runs from the last position to the first, and the dot's radius is sizeDef
			// divided by zoom.
			canvas.drawLine(xPunto - x, yPunto - y, xCentro - x, yCentro - y, paint);
			canvas.drawCircle(xCentro - x, yCentro - y, sizeDef / zoom, paint);
		}
	}

	@Override
	public void setNivelZoom(float z)
	{
		zoom = z;
		// Dividing by zoom replaces the initial width of 3. At zoom 2 the stroke becomes 2 and the
		// dot radius becomes 2.
		paint.setStrokeWidth((sizeDef / z));
	}
	
	/**
	 * @return the pintate
	 */
	public boolean isPintate()
	{
		return pintate;
	}

	/**
	 * @param pintate
	 *            the pintate to set
	 */
	public void setPintate(boolean pintate)
	{
		this.pintate = pintate;
	}
	
}
