/*
 * Stores a map's calibration, projection, datum and image size. It picks the zoom level among 0 to
 * 20 whose tile scale best matches the map's measured scale.
 */
package com.ixdeto.tinytab.mapas;

import com.ixdeto.tinytab.geoloc.EarthEllipsoid;

import java.util.ArrayList;

public class MapaOruxMaps {

	/**
	 * Divides the distance from puntos[0] to puntos[3] (TL to BL) by altoImagen. The result is
	 * compared with 4e7/(256·2^i) for each i. For example, a scale of 150 is nearest to i=10
	 * (about 152.6), not i=11 (about 76.3). Strict < keeps the lower level on ties.
	 */
	public static int nivelMejor(MapaOruxMaps mp, PuntoCalibracionMapa[] puntos) {
		//calculamos el error de cada una de las 21 resoluciones posibles y elegimos la mejor de las resoluciones
		int res = 0;
		
		//calculamos la escala de la imagen con la precisión del elipsoide
		double distanciaTerrestre = EarthEllipsoid.WGS84.distVincenty(puntos[0].yLat, puntos[0].xLon, puntos[3].yLat, puntos[3].xLon);
		double escalaMapa = distanciaTerrestre/(double)mp.altoImagen;
		
		double menor = Double.MAX_VALUE;
		
        for(int i=0; i<21; i++) {
        	double escalaPotencial = (4.e7/((1<<i)*256));
        	double croosing = Math.abs(escalaMapa-escalaPotencial);
        	if (croosing < menor) {
        		menor = croosing;
        		res = i;
        	}
        } 
        
		return res;
	}
	
	public final static int TL = 0;
	public final static int BL = 3;
	public final static int BR = 1;
	public final static int TR = 2;

	public final static int MINLAT = 0;
	public final static int MAXLAT = 1;
	public final static int MINLON = 2;
	public final static int MAXLON = 3;

	public  PuntoCalibracionMapa puntosCalibracionFinales[] = new PuntoCalibracionMapa[4];
	public  int nivelZoom = 0;
	
	public int proyeccion;
	public int datum;
	public String proyeccionData;
	
	public  int anchoImagen;
	public  int altoImagen;
	
	public ArrayList<PuntoCalibracionMapa> puntosCalUser = new ArrayList<PuntoCalibracionMapa>();
}
