package com.ixdeto.tinytab.geoloc;

/**
 * Translator for the Swiss LV03 grid, using approximate conversion formulas.
 * Grid coordinates are stored east first, then north.
 */
public class TranslatorSwissMercator implements Translator
{

	private ProjectionPoint tl;
	private double cosA, senA, coefX, coefY;

	public TranslatorSwissMercator(Rectangle2D mapa, LatLonPoint coordTL, LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL, EarthEllipsoid earth)
	{
		init(mapa, coordTL, coordTR, coordBR, coordBL, earth);
	}

	@Override
	public int[] LatLonToXY(double lat, double lon, int[] res)
	{
		double[] temp = new double[2];
		WGS84toLV03(lat, lon, temp);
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
		double yy = -y / coefY;
		double xxx = tl.x + (cosA * xx - senA * yy);
		double yyy = tl.y + (senA * xx + cosA * yy);
		return LV03toWGS84(xxx, yyy, res);
	}

	@Override
	public double[] LatLonToGrid(double lat, double lon, double[] res)
	{
		return WGS84toLV03(lat, lon, res);
	}

	public void init(Rectangle2D mapa, LatLonPoint coordTL, LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL, EarthEllipsoid earth)
	{

		double[] cTL = new double[2];
		WGS84toLV03(coordTL.getLatitude(), coordTL.getLongitude(), cTL);
		double[] cTR = new double[2];
		WGS84toLV03(coordTR.getLatitude(), coordTR.getLongitude(), cTR);
		double[] cBL = new double[2];
		WGS84toLV03(coordBL.getLatitude(), coordBL.getLongitude(), cBL);

		tl = new ProjectionPoint(cTL[0], cTL[1]);
		ProjectionPoint tr = new ProjectionPoint(cTR[0], cTR[1]);
		ProjectionPoint bl = new ProjectionPoint(cBL[0], cBL[1]);

		// make the corners relative to the top-left corner
		tr.setLocation(tr.x - tl.x, tr.y - tl.y);
		bl.setLocation(bl.x - tl.x, bl.y - tl.y);

		// rotation from the top edge, scale from the edge lengths
		double l = Math.sqrt(tr.x * tr.x + tr.y * tr.y);
		senA = tr.y / l;
		cosA = tr.x / l;
		coefX = mapa.getWidth() / l;

		l = Math.sqrt(bl.x * bl.x + bl.y * bl.y);
		coefY = mapa.getHeight() / l;
	}

	/**
	 * Converts LV03 east/north to WGS84 latitude/longitude.
	 */
	private double[] LV03toWGS84(double east, double north, double[] res)
	{
		res[0] = CHtoWGSlat(east, north);
		res[1] = CHtoWGSlng(east, north);
		return res;
	}

	/**
	 * Converts WGS84 latitude/longitude to LV03 east/north.
	 */
	public static double[] WGS84toLV03(double latitude, double longitude, double[] res)
	{
		// The Swiss y axis is east and goes in res[0], the slot that LatLonToXY treats as
		// horizontal. x (north) goes in res[1].
		res[0] = WGStoCHy(latitude, longitude);
		res[1] = WGStoCHx(latitude, longitude);
		return res;
	}

	/**
	 * WGS84 latitude/longitude to the Swiss east (y) coordinate.
	 */
	private static double WGStoCHy(double lat, double lng)
	{
		// decimal degrees to sexagesimal seconds
		double lat_d = DecToSexAngle(lat);
		// Together with SexAngleToSeconds this gives degrees times 3600; 46.5 becomes 46.30, then
		// 46*3600 + 30*60 = 167400.
		double lng_d = DecToSexAngle(lng);
		double lat_s = SexAngleToSeconds(lat_d);
		double lng_s = SexAngleToSeconds(lng_d);

		// auxiliary values, in units of 10000"
		lat = (lat_s - 169028.66) / 10000;
		lng = (lng_s - 26782.5) / 10000;

		// calculation of y in swiss coordinates	
		double y =
			600072.37 + 211455.93 * lng
				- 10938.51 * lng * lat
				- 0.36 * lng * Math.pow(lat, 2)
				- 44.54 * Math.pow(lng, 3);

		return y;
	}

	/**
	 * WGS84 latitude/longitude to the Swiss north (x) coordinate.
	 */
	private static double WGStoCHx(double lat, double lng)
	{
		// decimal degrees to sexagesimal seconds
		double lat_d = DecToSexAngle(lat);
		double lng_d = DecToSexAngle(lng);
		double lat_s = SexAngleToSeconds(lat_d);
		double lng_s = SexAngleToSeconds(lng_d);
		// auxiliary values, in units of 10000"
		lat = (lat_s - 169028.66) / 10000;
		lng = (lng_s - 26782.5) / 10000;
		double x = 200147.07 + 308807.95 * lat + 3745.25 * Math.pow(lng, 2) + 76.63 * Math.pow(lat, 2) - 194.56 * Math.pow(lng, 2) * lat + 119.79 * Math.pow(lat, 3);

		return x;
	}

	/**
	 * Swiss y/x to WGS84 latitude.
	 */
	private double CHtoWGSlat(double y, double x)
	{
		// auxiliary values, in units of 1000 km
		y = (y - 600000) / 1000000;
		// Both inputs must be Swiss y then x, that is east then north, matching the order
		// WGS84toLV03 writes.
		x = (x - 200000) / 1000000;

		// latitude in units of 10000"
		double lat = 16.9023892 + 3.238272 * x - 0.270978 * Math.pow(y, 2) - 0.002528 * Math.pow(x, 2) - 0.0447 * Math.pow(y, 2) * x - 0.0140 * Math.pow(x, 3);
		// to degrees
		return 100 * lat / 36;
	}

	/**
	 * Swiss y/x to WGS84 longitude.
	 */
	private double CHtoWGSlng(double y, double x)
	{
		// auxiliary values, in units of 1000 km
		y = (y - 600000) / 1000000;
		x = (x - 200000) / 1000000;

		// longitude in units of 10000"
		double lng =
			2.6779094
				+ 4.728982 * y
				+ 0.791484 * y * x
				+ 0.1306 * y * Math.pow(x, 2)
				- 0.0436 * Math.pow(y, 3);

		// to degrees
		return (100 * lng / 36);
	}

	/**
	 * Sexagesimal degrees (dd.mmss) to decimal degrees.
	 */
	public static double SexToDecAngle(double dms)
	{
		double deg = Math.floor(dms);
		double min = Math.floor((dms - deg) * 100);
		double sec = ((dms - deg) * 100 - min) * 100;
		return (min / 60) + deg + (sec / 3600);
	}

	/**
	 * Decimal degrees to sexagesimal degrees (dd.mmss).
	 */
	public static double DecToSexAngle(double dec)
	{
		// Floor keeps minutes and seconds non-negative for negative input. -0.5 gives deg -1 and
		// 30 minutes, which SexAngleToSeconds maps back to -1800.
		int deg = (int) Math.floor(dec);
		int min = (int) Math.floor((dec - deg) * 60);
		double sec = ((dec - deg) * 60 - min) * 60;
		return deg + min / 100.0 + sec / 10000;
	}

	/**
	 * Sexagesimal degrees (dd.mmss) to seconds.
	 */
	public static double SexAngleToSeconds(double dms)
	{
		double deg = Math.floor(dms);
		double min = Math.floor((dms - deg) * 100);
		double sec = ((dms - deg) * 100 - min) * 100;
		if (sec >= 60)
		{
			// a stored value just below a whole minute floors one minute short
			min += 1;
			sec -= 100;
		}
		return 60 * min + sec + 3600 * deg;
	}
}
