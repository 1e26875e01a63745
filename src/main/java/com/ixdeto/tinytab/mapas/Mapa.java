/*
 * Holds one calibrated map image: its corner points, a lat/lon bounding box and a Translator
 * between geographic and pixel coordinates. It uses them to test whether a position lies on the
 * map, to compute metres per pixel and to find the map centre.
 */
package com.ixdeto.tinytab.mapas;

import android.location.Location;

import com.ixdeto.tinytab.geoloc.Translator;

public class Mapa  {

	public  PuntoMapa puntos[] = new PuntoMapa[4];
	public  double limites[] = new double[4];
	public  int nivelCapa;
	public int numeroImagenesX;
	public int numeroImagenesY;
	
	
	public  int anchoImagen;
	public  int altoImagen;

	public  int anchoPuntosCalibracion;
	public  int altoPuntosCalibracion;

	public  Translator traductor;
	public boolean trueLimits;
	
	/**
	 * limites is ordered min lat, max lat, min lon, max lon. When trueLimits is set, a point
	 * outside that box is rejected before the Translator is called. Otherwise, the projected pixel
	 * must lie strictly inside the calibration width and height. The result is always false
	 * without a traductor.
	 */
	public  boolean dentroMapa(double lat, double lon) {
		boolean res = false;

		if (traductor != null) {
			if (trueLimits && ((lat > limites[1]) || (lat < limites[0]) || (lon > limites[3]) || (lon < limites[2]))) {
				res = false;
			} else {
				traductor.LatLonToXY(lat, lon, coord);
				if ((coord[0] > 0) && (coord[0] < anchoPuntosCalibracion)) {
					if ((coord[1] > 0) && (coord[1] < altoPuntosCalibracion)) {
						res = true;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Double.MAX_VALUE marks the scale as not yet computed. getEscala fills it once and then
	 * returns the cached value.
	 */
	private double escala = Double.MAX_VALUE;
	private int coord[] = new int[2];

	/**
	 * Projects the position and steps 100 pixels along x. It returns the ground distance divided
	 * by 100: for example, 250 m gives 2.5 m per pixel.
	 */
	public double getEscalaTrue(double lat, double lon) {
		double resReal = 1.0;
		if (traductor == null) {
			resReal = getEscala();
		} else {
			int coord1[] = new int[2];
			double coord2d[] = new double[2];
			float res[] = new float[1];

			traductor.LatLonToXY(lat, lon, coord1);
			traductor.XYToLatLon(coord1[0] + 100, coord1[1], coord2d);

			Location.distanceBetween(lat, lon, coord2d[0], coord2d[1], res);
			resReal = res[0] / 100.0;
		}
		return resReal;
	}

	public double getEscala() {
		if (escala == Double.MAX_VALUE)
			setEscala();
		return escala;
	}

	/**
	 * Uses the distance from puntos[0] to puntos[3] over the calibration height. A failure, or a
	 * distance under 10 m, is replaced by 20,000,000 m.
	 */
	private void setEscala() {
		float[] dist = { 0 };
		try {
			Location.distanceBetween(puntos[0].lat, puntos[0].lon,
					puntos[3].lat, puntos[3].lon, dist);
		} catch (Exception e) {
			dist[0] = 20000000;
		}

		if (dist[0] < 10)
			dist[0] = 20000000;

		escala = dist[0] / (double) altoPuntosCalibracion;
	}

	public double[] centroMapa() {
		double res[] = new double[2];
		if (trueLimits) {
			res[0] = (limites[1] + limites[0]) / 2;
			res[1] = (limites[3] + limites[2]) / 2;
		} else {
			res[0] = (puntos[0].lat + puntos[1].lat) / 2;
			res[1] = (puntos[0].lon + puntos[1].lon) / 2;
		}
		return res;
	}

}
