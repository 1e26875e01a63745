/*
 * Draws a location-accuracy marker: a translucent filled, outlined circle of radius pix around
 * x,y, plus an optional centre icon that cycles through three bitmaps. setPrecision supplies the
 * radius and point and advances the icon frame. The host sets the zoom through setNivelZoom and
 * calls pintate with its scroll offset, and drawing happens only on layer 1 while pintate is true.
 * Although it extends ImageView, drawing goes through pintate onto the host's canvas.
 */
package com.ixdeto.tinytab.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.misviews.interfaces.Pintable;

public class PrecisionView extends ImageView implements Pintable
{

	/**
	 * The number of icon frames, which sizes bm and bounds the cont cycle.
	 */
	private final int MAXLEVEL = 3;
	private int x, y;
	private float pix;
	private boolean pintate;
	private boolean pintaCentro;
	private Bitmap bm[] = new Bitmap[MAXLEVEL];
	/**
	 * The current frame index into bm, kept within 0 to 2 by setPrecision.
	 */
	private int cont;
	private float zoom = 1;
	private int size;

	public PrecisionView(Context context)
	{
		super(context);
		init(context);
	}

	public PrecisionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PrecisionView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	private final Paint borderPaint = new Paint();
	private final Paint marginPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * @param pintaCentro
	 *            the pintaCentro to set
	 */
	public void setPintaCentro(boolean pintaCentro)
	{
		this.pintaCentro = pintaCentro;
	}

	private void init(Context context)
	{
		borderPaint.setARGB(40, 44, 88, 104);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.FILL);
		
		marginPaint.setARGB(80, 44, 88, 104);
		marginPaint.setAntiAlias(true);
		marginPaint.setStyle(Paint.Style.STROKE);
		marginPaint.setStrokeWidth(2);
		
		
		bm[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.aqui_s0);
		bm[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.aqui_s1);
		bm[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.aqui_s2);
		
		// Half the first frame's height, used as the offset on both axes to centre the icon on the
		// point.
		size = bm[0].getHeight() / 2;
		
	}
	
	public void setPrecision(float pix, int x, int y)
	{
		this.pix = pix;
		this.x = x;
		this.y = y;
		// Pre-incrementing then taking the modulo steps the frame 0, 1, 2, 0 with each update.
		cont = ++cont % MAXLEVEL;
	}
	
	@Override
	public void pintate(Canvas canvas, int capa, float xx, float yy, float angulo)
	{
		if(pintate && capa == 1)
		{
			
			// save and restore keep this scale and translation from affecting later layers.
			canvas.save();
			// After scaling by 1/zoom, multiplying the translation and radius by zoom keeps the
			// circle at pix units around x-xx, y-yy. The bitmap is drawn without a zoom factor, so
			// it ends up 1/zoom its size; at zoom 2, a 32-pixel icon covers 16 units.
			canvas.scale(1 / zoom, 1 / zoom);
			canvas.translate((x - xx) * zoom, (y - yy) * zoom);
			canvas.drawCircle(0, 0, pix * zoom, borderPaint);
			canvas.drawCircle(0, 0, pix * zoom, marginPaint);
			if(pintaCentro)
			{
				canvas.drawBitmap(bm[cont], -size, -size, null);
			}
			canvas.restore();
		}
	}

	@Override
	public void setNivelZoom(float z)
	{
		zoom = z;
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
		if(pintate)
		{
			// On enabling, the point is parked far from the visible area, so nothing shows until
			// setPrecision gives a real position.
			x = -10000;
			y = -10000;
		}
	}
	
	
}
