/*
 * Translator for the American polyconic projection. Each constructor first builds the projection
 * into the inherited mercatorProj field, with lon_0 converted to radians and the latitude of
 * origin fixed at 0, then calls the inherited init with the map rectangle and corners.
 */
package com.ixdeto.tinytab.geoloc;

import com.ixdeto.tinytab.geoloc.projection.AmericanPolyconicProjection;

public class TranslatorAmericanPolyconic extends TranslatorImpl {
	
	public TranslatorAmericanPolyconic(Rectangle2D mapa,LatLonPoint coordTL,LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL,EarthEllipsoid earth)
	{
		initProjection(earth,0,0,0);
		init(mapa, coordTL, coordTR, coordBR, coordBL);
	}

	public TranslatorAmericanPolyconic(Rectangle2D mapa,LatLonPoint coordTL,LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL,EarthEllipsoid earth, double lon_0, double x_0,double y_0)
	{
		initProjection(earth,lon_0, x_0, y_0);
		init(mapa, coordTL, coordTR, coordBR, coordBL);
	}
	
	private void initProjection(EarthEllipsoid earth,double lon_0, double x_0,double y_0)
	{
		mercatorProj = new AmericanPolyconicProjection(earth,Math.toRadians(lon_0),0.0,x_0,y_0);
	}
	
	
}
