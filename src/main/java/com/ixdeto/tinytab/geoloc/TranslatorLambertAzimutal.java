package com.ixdeto.tinytab.geoloc;

import com.ixdeto.tinytab.geoloc.projection.LambertAzimutal1;

/**
 * 
 * Clase para la translacion de coordenadas basada en la proyeccion
 * Lambert Azimutal
 */
public class TranslatorLambertAzimutal extends TranslatorImpl {

	/**
	 * 
	 * Creates a new instance of TranslatorLambertAzimutal
	 * @param	mapa	Ancho y alto del mapa en coordenadas XY
	 * @param	coordTL	Coordenadas geograficas de la esquina superior izquierda
	 * @param	coordTR	Coordenadas geograficas de la esquina superior derecha
	 * @param	coordBR	Coordenadas geograficas de la esquina inferior derecha
	 * @param	coordBL	Coordenadas geograficas de la esquina inferior izquierda
	 * @param	earth definicion del elipserde	
	 */
	public TranslatorLambertAzimutal(Rectangle2D mapa,LatLonPoint coordTL,
			LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL,EarthEllipsoid earth) {
		// Both projection centre parameters default to 0. init must follow initProjection because
		// it needs the projection.
		initProjection(earth,0,0);
		init(mapa, coordTL, coordTR, coordBR, coordBL);
	}

	
	/**
	 * 
	 * Creates a new instance of TranslatorLambertAzimutal
	 * @param	mapa	Ancho y alto del mapa en coordenadas XY
	 * @param	coordTL	Coordenadas geograficas de la esquina superior izquierda
	 * @param	coordTR	Coordenadas geograficas de la esquina superior derecha
	 * @param	coordBR	Coordenadas geograficas de la esquina inferior derecha
	 * @param	coordBL	Coordenadas geograficas de la esquina inferior izquierda
	 * @param	earth definicion del elipserde	
	 * @param	lon_0	longitud centro
	 * @param	lat_0	latitud del centro
	 */
	public TranslatorLambertAzimutal(Rectangle2D mapa,LatLonPoint coordTL,
			LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL,
			EarthEllipsoid earth, double lon_0, double lat_0) {
		// Arguments go in initProjection's own order (lon_0, then lat_0). This is the reverse of
		// how the parameters are listed in the doc comment.
		initProjection(earth, lon_0, lat_0);
		init(mapa, coordTL, coordTR, coordBR, coordBL);
	}
	
	/**
	 * Protected, so a subclass may supply another projection. An override runs during
	 * construction, before the subclass's own fields are set.
	 */
	protected void initProjection(EarthEllipsoid earth, double lon_0, double lat_0) {
		mercatorProj = new LambertAzimutal1(earth,Math.toRadians(lon_0), Math.toRadians(lat_0));
	}

}
