/*
 * Maps latitude/longitude to map pixels and back through a UTM projection built in init from a
 * zone and the top-left corner's hemisphere. LatLonToXY projects, shifts to the top-left corner,
 * rotates and scales. XYToLatLon reverses these steps and unprojects.
 */
package com.ixdeto.tinytab.geoloc;

import com.ixdeto.tinytab.geoloc.projection.GdcToUtmConverter;
import com.ixdeto.tinytab.geoloc.projection.UtmProjection;

public class TranslatorUTM implements Translator
{

	private ProjectionPoint tl;
	private double cosA, senA, coefX, coefY;
	/**
	 * Replaced on each init call; the constructor always calls init.
	 */
	private UtmProjection utmProj;

	public UtmProjection getUtmProj() {
		return utmProj;
	}

	
	public TranslatorUTM(
		Rectangle2D mapa,
		LatLonPoint coordTL,
		LatLonPoint coordTR,
		LatLonPoint coordBR,
		LatLonPoint coordBL,
		EarthEllipsoid earth, int zona) {

		init(mapa, coordTL, coordTR, coordBR, coordBL, earth, zona);
	}

	@Override
	public int[] LatLonToXY(double lat, double lon, int[] res) {
		double[] ppi = new double[2];
		utmProj.latLonToProj(lat, lon, ppi);

		double tempx = ppi[0] - tl.x;
		double tempy = ppi[1] - tl.y;
		// Rotates by the top edge's angle, reusing ppi. The negated y scale makes grid north point
		// toward pixel y = 0.
		ppi[0] = cosA * tempx + senA * tempy;
		ppi[1] = -tempx * senA + cosA * tempy;
		res[0] = (int) (ppi[0] * coefX);
		res[1] = (int) (- ppi[1] * coefY);
		return res;
	}

	@Override
	public double[] XYToLatLon(int x, int y, double[] res) {
		double xx = x / coefX;
		double yy = - y / coefY;
		double xxx = tl.x + (cosA * xx - senA * yy);
		double yyy = tl.y + (senA * xx + cosA * yy);
		return utmProj.projToLatLon(xxx, yyy, res);
	}

	@Override
	public double[] LatLonToGrid(double lat, double lon, double[] res) {
		return utmProj.latLonToProj(lat, lon, res);
	}

	public void init(
		Rectangle2D mapa,
		LatLonPoint coordTL,
		LatLonPoint coordTR,
		LatLonPoint coordBR,
		LatLonPoint coordBL,
		EarthEllipsoid earth,
		int zona) {

		// zone -1 means: derive the zone from the top-left corner
		int i;
		// Zone -1 takes the zone from the top-left longitude; any other value is used as given.
		if (zona == -1)
			i = GdcToUtmConverter.recalculaZona(coordTL.getLongitude());
		else
			i = zona;

		boolean nTopo = GdcToUtmConverter.recalculaHem(coordTL.getLatitude());
		// The hemisphere flag for the top-left latitude is negated before being passed, and that
		// single hemisphere is used for every point.
		utmProj = new UtmProjection(earth.getMajor(), earth.getFlattening(), i, ! nTopo);

		tl = utmProj.latLonToProj(coordTL);
		ProjectionPoint tr = utmProj.latLonToProj(coordTR);
		ProjectionPoint bl = utmProj.latLonToProj(coordBL);

		// make the corners relative to the top-left corner
		tr.setLocation(tr.x - tl.x, tr.y - tl.y);
		bl.setLocation(bl.x - tl.x, bl.y - tl.y);

		// rotation from the top edge, scale from the edge lengths
		double l = Math.sqrt(tr.x * tr.x + tr.y * tr.y);
		senA = tr.y / l;
		cosA = tr.x / l;
		// If corners coincide, the length is zero and the scales are not finite.
		coefX = mapa.getWidth() / l;

		l = Math.sqrt(bl.x * bl.x + bl.y * bl.y);
		coefY = mapa.getHeight() / l;
	}

}
