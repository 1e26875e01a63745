/*
 * Converts between lat/lon and pixels with a flat-earth projection anchored at the top-left corner
 * and rotated by the bearing from the bottom-left to the top-left corner. Separate x and y scale
 * factors map projected distances to the map's width and height.
 */
package com.ixdeto.tinytab.geoloc;

import android.location.Location;

import com.ixdeto.tinytab.geoloc.projection.FlatEarthProjection;

public class TranslatorFlat implements Translator {


	private FlatEarthProjection flatProj;
	private double coefX,coefY;

	public TranslatorFlat(Rectangle2D mapa,LatLonPoint coordTL,LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL,EarthEllipsoid earth){
		init(mapa,coordTL,coordTR,coordBR,coordBL,earth);
	}

	@Override
	public int[] LatLonToXY(double lat, double lon, int[] result) {
		double t[]=new double[2];
		flatProj.latLonToProj(lat, lon, t);
		result[0]=(int)(t[0]*coefX);
		// y is negated here and negated back in XYToLatLon, so the two stay inverse up to the int
		// truncation.
		result[1]=(int)(-t[1]*coefY);
		return result;
	}

	@Override
	public double[] XYToLatLon(int x, int y, double[] result) {
		double xx=x/coefX;
		double yy=-y/coefY;
		flatProj.projToLatLon(xx, yy, result);
		return result;
	}

	@Override
	public double[] LatLonToGrid(double lat, double lon, double[] result) {
		flatProj.latLonToProj(lat, lon, result);
		result[0]*=1000;
		result[1]*=1000;


		return result;
	}


	public void init (Rectangle2D mapa,LatLonPoint coordTL,LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL,EarthEllipsoid earth){
		Location l0 = new Location("");
		l0.setLatitude(coordBL.getLatitude());
		l0.setLongitude(coordBL.getLongitude());
		Location l1 = new Location("");
		l1.setLatitude(coordTL.getLatitude());
		l1.setLongitude(coordTL.getLongitude());
		// bearingTo gives -180..180 degrees; adding 360 and then taking %360 maps, for example,
		// -10 to 350.
		float ang=(l0.bearingTo(l1)+360) %360; // El ángulo lo queremos de 0 a 359
		
		flatProj= new FlatEarthProjection(coordTL.getLatitude(),coordTL.getLongitude(),ang);

		ProjectionPoint tr = flatProj.latLonToProj(coordTR);
		ProjectionPoint bl = flatProj.latLonToProj(coordBL);

		double lo=Math.sqrt(tr.x*tr.x+tr.y*tr.y);
		// Scales x so the top-right corner's projected distance from the origin equals the map
		// width; coefY does the same with the bottom-left corner and the height.
		coefX = mapa.getWidth()/lo;

		lo=Math.sqrt(bl.x*bl.x+bl.y*bl.y);
		coefY = mapa.getHeight()/lo;



	}

}
