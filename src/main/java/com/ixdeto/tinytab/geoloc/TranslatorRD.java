/*
 * Maps latitude/longitude to pixel positions on a map image and back, through a planar grid
 * reached by fixed polynomial series. init converts three map corners to the grid and stores the
 * top-left corner, a rotation and two scales. LatLonToXY then goes from lat/lon to the grid and on
 * to pixels, and XYToLatLon reverses the same affine steps before calling GridToLatLon. The
 * constructor runs init, so the state is set before any conversion.
 */
package com.ixdeto.tinytab.geoloc;

public class TranslatorRD implements Translator
{

	/**
	 * Grid position of the top-left map corner; both pixel conversions measure offsets from it.
	 */
	private ProjectionPoint tl;
	/**
	 * Cosine and sine of the top edge's angle in the grid, and pixels per grid unit along the top
	 * and left edges.
	 */
	private double cosA, senA, coefX, coefY;

	public TranslatorRD(Rectangle2D mapa, LatLonPoint coordTL, LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL, EarthEllipsoid earth)
	{
		init(mapa, coordTL, coordTR, coordBR, coordBL, earth);
	}

	@Override
	public int[] LatLonToXY(double lat, double lon, int[] res)
	{
		double[] temp = new double[2];
		LatLonToGrid(lat, lon, temp);
		// Translate, rotate so the top edge lies on the x axis, then scale; the second row is
		// negated so upward grid y becomes downward pixel y. The int cast truncates toward zero.
		double tempx = temp[0] - tl.x;
		double tempy = temp[1] - tl.y;
		res[0] = (int) ((cosA * tempx + senA * tempy) * coefX);
		res[1] = (int) ((senA * tempx - cosA * tempy) * coefY);
		return res;
	}

	@Override
	public double[] XYToLatLon(int x, int y, double[] res)
	{
		double xx = x / coefX;
		// Undoes the y flip and scaling, then applies the transposed rotation and adds the corner
		// back.
		double yy = -y / coefY;
		double xxx = tl.x + (cosA * xx - senA * yy);
		double yyy = tl.y + (senA * xx + cosA * yy);
		return GridToLatLon(xxx, yyy, res);
	}

	@Override
	public double[] LatLonToGrid(double lat, double lon, double[] res)
	{
		// Coefficient names give the powers: cPQ multiplies df^P·dl^Q in x, and dPQ does the same
		// in y. Every x term has an odd power of dl and every y term an even one.
		double x0 = 155000.0;
		double y0 = 463000.0;
		double f0 = 52.15616056;
		double l0 = 5.38763889;
		double c01 = 190066.98903;
		double d10 = 309020.31810;
		double c11 = -11830.85831;
		double d02 = 3638.36193;
		double c21 = -114.19754;
		double d12 = -157.95222;
		double c03 = -32.38360;
		double d20 = 72.97141;
		double c31 = -2.34078;
		double d30 = 59.79734;
		double c13 = -0.60639;
		double d22 = -6.43481;
		double c23 = 0.15774;
		double d04 = 0.09351;
		double c41 = -0.04158;
		double d32 = -0.07379;
		double c05 = -0.00661;
		double d14 = -0.05419;
		double d40 = -0.03444;

		// A small linear correction, scaled by 1/100000, is subtracted here. GridToLatLon adds
		// back the same form evaluated on its own output, so the round trip is only approximate.
		double fWgs = lat - (-96.862 - 11.714 * (lat - 52.0) - 0.125 * (lon - 5.0)) / 100000;
		double lWgs = lon - (-37.902 + 0.329 * (lat - 52.0) - 14.667 * (lon - 5.0)) / 100000;
		// Multiplying by 0.36 (3600/10000) turns a degree offset into units of 10000 arc-seconds.
		double df = (fWgs - f0) * 0.36;
		double dl = (lWgs - l0) * 0.36;
		double df2 = df * df;
		double df3 = df2 * df;
		double df4 = df3 * df;
		double dl2 = dl * dl;
		double dl3 = dl2 * dl;
		double dl4 = dl3 * dl;

		double dx = c01 * dl + c11 * df * dl + c21 * df2 * dl + c03 * dl3;
		dx += c31 * df3 * dl + c13 * df * dl3 + c23 * df2 * dl3;
		dx += c41 * df4 * dl + c05 * dl4 * dl;
		double x = x0 + dx;

		double dy = d10 * df + d20 * df2 + d02 * dl2 + d12 * df * dl2;
		dy += d30 * df3 + d22 * df2 * dl2 + d40 * df4;
		dy += d04 * dl4 + d32 * df3 * dl2 + d14 * df * dl4;
		double y = y0 + dy;

		res[0] = x;
		res[1] = y;

		return res;

	}

	/**
	 * Grid offsets from (x0, y0) are scaled by 10^-5, and the series gives angle offsets in
	 * arc-seconds, which /3600 turns into degrees. In aPQ and bPQ the digits are the powers of dx
	 * and dy.
	 */
	public double[] GridToLatLon(double x, double y, double[] res)
	{
		double x0 = 155000.0;
		double y0 = 463000.0;
		double f0 = 52.15616056;
		double l0 = 5.38763889;
		double a01 = 3236.0331637;
		double b10 = 5261.3028966;
		double a20 = -32.5915821;
		double b11 = 105.9780241;
		double a02 = -0.2472814;
		double b12 = 2.4576469;
		double a21 = -0.8501341;
		double b30 = -0.8192156;
		double a03 = -0.0655238;
		double b31 = -0.0560092;
		double a22 = -0.0171137;
		double b13 = 0.0560089;
		double a40 = 0.0052771;
		double b32 = -0.0025614;
		double a23 = -0.0003859;
		double b14 = 0.0012770;
		double a41 = 0.0003314;
		double b50 = 0.0002574;
		double a04 = 0.0000371;
		double b33 = -0.0000973;
		double a42 = 0.0000143;
		double b51 = 0.0000293;
		double a24 = -0.0000090;
		double b15 = 0.0000291;

		double dx = (x - x0) * Math.pow(10, -5);
		double dy = (y - y0) * Math.pow(10, -5);
		double dx2 = dx * dx;
		double dx3 = dx2 * dx;
		double dx4 = dx3 * dx;
		double dy2 = dy * dy;
		double dy3 = dy2 * dy;
		double dy4 = dy3 * dy;
		double df = a01 * dy + a20 * dx2 + a02 * dy2 + a21 * dx2 * dy + a03 * dy3;
		df += a40 * dx4 + a22 * dx2 * dy2 + a04 * dy4 + a41 * dx4 * dy;
		df += a23 * dx2 * dy3 + a42 * dx4 * dy2 + a24 * dx2 * dy4;
		double f = f0 + df / 3600;

		double dl = b10 * dx + b11 * dx * dy + b30 * dx3 + b12 * dx * dy2 + b31 * dx3 * dy;
		dl += b13 * dx * dy3 + b50 * dx4 * dx + b32 * dx3 * dy2 + b14 * dx * dy4;
		dl += b51 * dx4 * dx * dy + b33 * dx3 * dy3 + b15 * dx * dy4 * dy;
		double l = l0 + dl / 3600;

		res[0] = (f + (-96.862 - 11.714 * (f - 52.0) - 0.125 * (l - 5.0)) / 100000);
		res[1] = (l + (-37.902 + 0.329 * (f - 52.0) - 14.667 * (l - 5.0)) / 100000);

		return res;

	}

	public void init(Rectangle2D mapa, LatLonPoint coordTL, LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL, EarthEllipsoid earth)
	{

		double[] cTL = new double[2];
		// Three corners fix the affine map: top-left gives the origin, top-right gives the angle
		// and horizontal scale, and bottom-left gives the vertical scale.
		this.LatLonToGrid(coordTL.getLatitude(), coordTL.getLongitude(), cTL);
		double[] cTR = new double[2];
		this.LatLonToGrid(coordTR.getLatitude(), coordTR.getLongitude(), cTR);
		double[] cBL = new double[2];
		this.LatLonToGrid(coordBL.getLatitude(), coordBL.getLongitude(), cBL);

		tl = new ProjectionPoint(cTL[0], cTL[1]);
		ProjectionPoint tr = new ProjectionPoint(cTR[0], cTR[1]);
		ProjectionPoint bl = new ProjectionPoint(cBL[0], cBL[1]);

		// make the corners relative to the top-left corner
		tr.setLocation(tr.x - tl.x, tr.y - tl.y);
		bl.setLocation(bl.x - tl.x, bl.y - tl.y);

		// rotation from the top edge, scale from the edge lengths
		double l = Math.sqrt(tr.x * tr.x + tr.y * tr.y);
		// Example: a top-right offset of (300, 400) gives l = 500, senA = 0.8 and cosA = 0.6, and
		// a width of 1000 gives coefX = 2. That corner then maps to pixel (1000, 0).
		senA = tr.y / l;
		cosA = tr.x / l;
		coefX = mapa.getWidth() / l;

		l = Math.sqrt(bl.x * bl.x + bl.y * bl.y);
		// Only this edge's length is used, not its direction, so a right angle is assumed at the
		// top-left corner.
		coefY = mapa.getHeight() / l;
	}

}
