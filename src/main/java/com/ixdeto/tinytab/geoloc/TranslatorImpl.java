/*
 * Converts between latitude/longitude and pixel XY on a possibly rotated map image, using a
 * projection that subclasses store in mercatorProj before calling init. init projects the corners
 * and derives the rotation (senA, cosA), the Y stretch kk and the pixel scales. LatLonToXY and
 * XYToLatLon apply and undo those steps, and LatLonToGrid returns raw projected coordinates.
 */
package com.ixdeto.tinytab.geoloc;

public abstract class TranslatorImpl implements Translator {
	protected ProjectionPoint tl;
	protected double coefX;
	protected double coefY;
	protected double senA;
	protected double cosA;
	protected double kk;
	protected Projection mercatorProj;
	
	protected void init(Rectangle2D mapa,LatLonPoint coordTL,
			LatLonPoint coordTR,LatLonPoint coordBR,
			LatLonPoint coordBL){
		tl = mercatorProj.latLonToProj(coordTL);
		ProjectionPoint tr = mercatorProj.latLonToProj(coordTR);
		ProjectionPoint bl = mercatorProj.latLonToProj(coordBL);
		
		// Corners become offsets from tl, so tl is the origin of every later conversion.
		tr.setLocation(tr.x-tl.x,tr.y-tl.y);
		bl.setLocation(bl.x-tl.x,bl.y-tl.y);
		
		// scale factor between the projected Y and X axes
        kk = Math.sqrt(Math.abs(tr.x*bl.x/(tr.y*bl.y)));
        // On a north-up map (tr.y or bl.x exactly 0) the factor is undetermined: no Y stretch.
        if (Double.isNaN(kk) || Double.isInfinite(kk) || kk == 0) kk = 1;
		
		// Top-edge length after the Y stretch keeps senA²+cosA²=1; for tr=(100,0) and kk=1,
		// lado=100, senA=0, cosA=1.
		double lado = Math.sqrt(tr.x*tr.x + tr.y*tr.y*kk*kk);
        senA = (tr.y*kk)/lado;
        cosA = tr.x/lado;
		
        coefX = mapa.getWidth()/(tr.x * cosA + kk*tr.y*senA);
        coefY = -mapa.getHeight()/(-bl.x * senA + kk*bl.y*cosA);
	}

	@Override
	public double[] LatLonToGrid(double lat,double lon, double[] res) {
		mercatorProj.latLonToProj(lat, lon, res);
		return res;
	}
	
	@Override
	public int[] LatLonToXY(double lat,double lon, int[] res) {
		double[] t = new double[2];
		mercatorProj.latLonToProj(lat, lon, t);
		
		double tempx = t[0] - tl.x;
		// kk is applied before rotating, matching how init measured the edges.
		double tempy = (t[1] - tl.y) * kk;
		t[0] = cosA * tempx + senA * tempy;
		t[1] = -tempx * senA + cosA * tempy;
		
		res[0] = (int) (t[0] * coefX);
		res[1] = (int) (-t[1] * coefY);
		return res;	
	}
	
	@Override
	public double[] XYToLatLon(int x, int y, double[] res) {
		double xx = x/coefX;
		double yy = -y/coefY;
		
		double xxx = tl.x + (cosA * xx - senA * yy);
		// Undoes the rotation first and the kk stretch second, the reverse of LatLonToXY.
		double yyy = tl.y + (senA * xx + cosA * yy)/kk;
		
		mercatorProj.projToLatLon(xxx, yyy, res);
		return res;
	}
}
