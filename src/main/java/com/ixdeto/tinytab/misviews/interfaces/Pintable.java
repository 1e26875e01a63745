/*
 * Contract for drawable items: pintate draws on a canvas for one of the three CAPA layer constants
 * at a position and zoom, and isPintate/setPintate hold a boolean flag.
 */
package com.ixdeto.tinytab.misviews.interfaces;

import android.graphics.Canvas;

public interface Pintable {
	
	public static final int CAPA_SOMBRA = 0;
	public static final int CAPA_LINEAS = 1;
	public static final int CAPA_PINES = 2;
	public boolean isPintate();
	public void	setPintate(boolean pintate);	
	public void pintate(Canvas canvas,int capa,float x,float y,float zoom);
	public void setNivelZoom(float zoom);

}
