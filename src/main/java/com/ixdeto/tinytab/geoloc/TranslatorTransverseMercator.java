/*
 * Builds a transverse Mercator projection from the ellipsoid and the given parameters, then hands
 * the map rectangle and corners to init. The conversion methods come from TranslatorImpl.
 */
package com.ixdeto.tinytab.geoloc;

import com.ixdeto.tinytab.geoloc.projection.TransverseMercatorProjection;

public class TranslatorTransverseMercator extends TranslatorImpl
{

	public TranslatorTransverseMercator(Rectangle2D mapa, LatLonPoint coordTL, LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL, EarthEllipsoid earth)
	{
  	  // With no explicit parameters, the origin longitude and latitude are 0, the scale is 1 and
  	  // both offsets are 0.
  	  initProjection( earth , 0.0,0.0, 1.0 , 0.0 , 0.0);
  	  init(mapa, coordTL, coordTR, coordBR, coordBL);
	}
	
	public TranslatorTransverseMercator(Rectangle2D mapa, LatLonPoint coordTL, LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL, EarthEllipsoid earth,
	      double lon_0, double lat_0, double k, double x_0, double y_0)
	{
	  initProjection(earth, lon_0, lat_0, k, x_0, y_0) ;	  
	  init(mapa, coordTL, coordTR, coordBR, coordBL);
	}

	protected void initProjection(EarthEllipsoid earth, double lon_0, double lat_0, double k, double x_0, double y_0)
	{
	  // Angles arrive in degrees and are converted to radians. k and the offsets pass through
	  // unchanged.
	  mercatorProj = new TransverseMercatorProjection(earth, Math.toRadians(lon_0),	  Math.toRadians(lat_0), k, x_0, y_0) ;
	}

	
}
