/*
 * Holds a rectangular selection between two map points and draws it as a Pintable layer. While
 * centro is at 0,0, addPoint fixes the anchor; later calls move the opposite corner and rebuild
 * the rectangle path. pintate draws markers at both corners and the rectangle, shifted by the
 * host's scroll offset. reset clears both points and the path so the next addPoint starts a new
 * anchor.
 */
package com.ixdeto.tinytab.misviews;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixdeto.tinytab.mapas.PuntoMapa;
import com.ixdeto.tinytab.misviews.interfaces.Pintable;

public class MapSelectorView implements Pintable
{
	private PuntoMapa centro;
	private PuntoMapa punto;
	private boolean pintate;
	
	private final Paint innerPaint = new Paint();
	private final Paint borderPaint = new Paint();
	
	private Path path;

	public PuntoMapa getPunto()
	{
		return punto;
	}

	public PuntoMapa getCentro()
	{
		return centro;
	}
	
	public void reset()
	{
		centro = new PuntoMapa();
		punto = new PuntoMapa();
		path.reset();
	}

	public MapSelectorView()
	{ 
		centro = new PuntoMapa();
		punto = new PuntoMapa();
		path = new Path();
		init();
	}

	private void init()
	{
		innerPaint.setARGB(120, 49, 97, 115); //inner circle color

	    borderPaint.setARGB(255, 255, 255, 255);
	    borderPaint.setAntiAlias(true);
	    borderPaint.setStyle(Paint.Style.STROKE);
	    borderPaint.setStrokeWidth(2);
	}

	public void addPoint(PuntoMapa p)
	{
		path.reset();
		// A centro at 0,0 is read as having no anchor yet. In that case the point becomes both
		// corners, and the path stays empty after the reset above.
		if(centro.x == 0 && centro.y == 0)
		{
			centro = p;
			punto = p;
		}
		else
		{
			punto = p;
			// The path is kept in map coordinates, and pintate shifts it only while drawing.
			path.addRect(centro.x, centro.y, punto.x, punto.y, Path.Direction.CW);
		}
	}

	@Override
	public void pintate(Canvas canvas, int capa, float x, float y, float angulo)
	{
		if(pintate && capa == 1)
		{
			float xx = (punto.x - x);
			float yy = (punto.y - y);
			// The corner markers use a fixed radius of 8, whatever the zoom.
			int size = 8;
			canvas.drawCircle(xx, yy, size, innerPaint);
			canvas.drawCircle(xx, yy, size, borderPaint);

			canvas.drawCircle(centro.x - x, centro.y - y, size, innerPaint);
			canvas.drawCircle(centro.x - x, centro.y - y, size, borderPaint);

			// Shifts the path into screen space for drawing, and the later offset by x,y moves it
			// back. This way the stored path stays in map coordinates across frames.
			path.offset(-x, -y);
			
			canvas.drawPath(path, innerPaint);
			canvas.drawPath(path, borderPaint);
			path.offset(x, y);
		}

	}

	/**
	 * Zoom is ignored, so markers and outline keep a fixed pixel size.
	 */
	@Override
	public void setNivelZoom(float z)
	{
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
