package com.ixdeto.tinytab.geoloc;

import com.ixdeto.tinytab.geoloc.projection.LambertConformalProjection;

/**
 * 
 * Clase para la translacion de coordenadas basada en la proyeccion
 * Lambert Conformal
 */
public class TranslatorLambert extends TranslatorImpl {

	/**
	 * 
	 * Creates a new instance of TranslatorLambert
	 * @param	mapa	Ancho y alto del mapa en coordenadas XY
	 * @param	coordTL	Coordenadas geograficas de la esquina superior izquierda
	 * @param	coordTR	Coordenadas geograficas de la esquina superior derecha
	 * @param	coordBR	Coordenadas geograficas de la esquina inferior derecha
	 * @param	coordBL	Coordenadas geograficas de la esquina inferior izquierda
	 * @param	earth definicion del elipserde	
	 * @param	lat0	definicion de parametro
	 * @param	lon0	definicion de parametro
	 * @param	par1	definicion de parametro
	 * @param	par2	definicion de parametro
	 * @param	false_easting	definicion de parametro
	 * @param	false_northing	definicion de parametro
	 * 
	 */
	public TranslatorLambert(Rectangle2D mapa,LatLonPoint coordTL,
			LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL,EarthEllipsoid earth,
			double lat0, double lon0, double par1, double par2, double false_easting, double false_northing) {
		// initProjection must run first, since init projects the corners through mercatorProj.
		initProjection(earth,lat0,lon0,par1,par2,false_easting,false_northing);
		init(mapa, coordTL, coordTR, coordBR, coordBL);
	}



	/**
	 * Inicia la proyeccion, con el elipsoide planteado
	 * @param earth
	 */
	private void initProjection(EarthEllipsoid earth, double lat0, double lon0, double par1, double par2, double false_easting, double false_northing) {
		// Despite the field name, mercatorProj holds a Lambert conformal projection here. All
		// inherited conversions pass through it.
		mercatorProj = new LambertConformalProjection(earth,lat0,lon0,par1,par2, false_easting, false_northing);
	}
}
