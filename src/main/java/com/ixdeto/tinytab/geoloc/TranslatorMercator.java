package com.ixdeto.tinytab.geoloc;

import android.location.Location;

import com.ixdeto.tinytab.geoloc.projection.MercatorProjection;

/**
 * 
 * Clase para la translacion de coordenadas basada en la proyeccion
 * Mercator
 */
public class TranslatorMercator implements Translator {

	private MercatorProjection mercatorProj;
	private double coefX;
	private double coefY;
	private double coefXGrid;
	private double coefYGrid;
	private ProjectionPoint tl;
	private double senA;
	private double cosA;

	/**
	 * 
	 * Creates a new instance of TranslatorMercator
	 * @param	mapa	Ancho y alto del mapa en coordenadas XY
	 * @param	coordTL	Coordenadas geograficas de la esquina superior izquierda
	 * @param	coordTR	Coordenadas geograficas de la esquina superior derecha
	 * @param	coordBR	Coordenadas geograficas de la esquina inferior derecha
	 * @param	coordBL	Coordenadas geograficas de la esquina inferior izquierda
	 * @param	earth definicion del elipserde	
	 */
	public TranslatorMercator(Rectangle2D mapa,LatLonPoint coordTL,
			LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL,EarthEllipsoid earth) {
		init(mapa, coordTL, coordTR, coordBR, coordBL,earth);
	}

	@Override
	public int[] LatLonToXY(double lat,double lon,int[] res) {
		double[] t = new double[2];
		mercatorProj.latLonToProj(lat, lon, t);
		
		double tempx = t[0] - tl.x;
		double tempy = t[1] - tl.y;
		t[0] = cosA * tempx + senA * tempy;
		t[1] = -tempx * senA + cosA * tempy;
		
		res[0] = (int) (t[0] * coefX);
		res[1] = (int) (-t[1] * coefY);
		return res;	
	}
	
	@Override
	public double[] XYToLatLon(int x, int y,double[] res) {
		double xx = x/coefX;
		double yy = -y/coefY;
		
		double xxx = tl.x + (cosA * xx - senA * yy);
		double yyy = tl.y + (senA * xx + cosA * yy);
		
		mercatorProj.projToLatLon(xxx, yyy, res);
		return res;
	}

	@Override
	public double[] LatLonToGrid(double lat,double lon, double[] res) {
		mercatorProj.latLonToProj(lat, lon, res);
        // Grid output is the unrotated offset from TL, in meters along each axis.
        res[0] = (res[0] - tl.x)*coefXGrid;
		res[1] = (res[1] - tl.y)*coefYGrid;
		
		return res;
	}

	/**
	 * Constructor del translador, se calcula la primitiva y constantes
	 * de la escala.
	 * 
	 *
	 */
	public void init(Rectangle2D mapa,LatLonPoint coordTL,
			LatLonPoint coordTR,LatLonPoint coordBR,
			LatLonPoint coordBL,EarthEllipsoid earth){
		// The projection is built here, so every conversion needs init to have run first. Calling
		// init again replaces all state.
		mercatorProj = new MercatorProjection(0,0);
		tl = mercatorProj.latLonToProj(coordTL);
		ProjectionPoint tr = mercatorProj.latLonToProj(coordTR);
		ProjectionPoint bl = mercatorProj.latLonToProj(coordBL);
		// coefXGrid is meters per projected unit along the top edge. For example, 1000 m over 0.01
		// units gives 100000. A zero span falls back to 1.
		double temp = Math.abs(tl.x-tr.x);
		if(temp >0)
			coefXGrid = distancia(coordTL,coordTR) / temp;
		else
			coefXGrid = 1;
		
		temp = Math.abs(tl.y-bl.y);
		if(temp >0)
			coefYGrid = distancia(coordTL,coordBL) / temp;
		else
			coefYGrid = 1;
		
		tr.setLocation(tr.x-tl.x,tr.y-tl.y);
		bl.setLocation(bl.x-tl.x,bl.y-tl.y);

		// TR must differ from TL. Otherwise l is 0 and senA, cosA and coefX become NaN or
		// infinite.
		double l = Math.sqrt(tr.x*tr.x + tr.y*tr.y);
        senA = tr.y/l;
        cosA = tr.x/l;
        coefX = mapa.getWidth()/l;
		
		// The left edge length sets the Y scale, so BL must differ from TL.
		l = Math.sqrt(bl.x*bl.x + bl.y*bl.y);
        coefY = mapa.getHeight()/l;
	}
	
	
	/**
	 * Distance in meters between two points, from Location.distanceBetween.
	 */
	private float distancia (LatLonPoint a,LatLonPoint b){
		float[] results = new float[1];
		Location.distanceBetween(a.getLatitude(), a.getLongitude(),
				b.getLatitude(), b.getLongitude(), results);
		return results[0];
	}
}
