/*
 * Parses typed latitude or longitude text into signed decimal degrees and turns positions into
 * display text in several notations. formatea first shifts a WGS84 fix into the chosen datum with
 * Datum.fromWGS84, then builds the text for the notation picked by pro; the UTM and MGRS branches
 * go through toUtm. toUtm and fromUtm both reconfigure the shared projection MapaRaiz.utm in place
 * before using it, so after each call that object stays set to the last zone and hemisphere used.
 */
package com.ixdeto.tinytab.utilidades;

import android.location.Location;

import com.ixdeto.tinytab.geoloc.Datum;
import com.ixdeto.tinytab.geoloc.TranslatorSwissMercator;
import com.ixdeto.tinytab.geoloc.projection.GdcToUtmConverter;
import com.ixdeto.tinytab.geoloc.projection.UtmProjection;
import com.ixdeto.tinytab.mapas.MapaRaiz;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CoordUtil {
	private static final String DEGREE_SYMBOL = "\u00ba";
	private static final String MINUTE_SYMBOL = "'";
	/**
	 * These patterns use the default locale's symbols, so the decimal separator may print as a
	 * comma; leeCoordenada turns commas back into points.
	 */
	public static DecimalFormat df0 = new DecimalFormat("##");
	public static DecimalFormat df2 = new DecimalFormat("##.##");
	public static DecimalFormat df4 = new DecimalFormat("##.####");
	public static DecimalFormat df3 = new DecimalFormat("##.###");
	public static DecimalFormat df5 = new DecimalFormat("##.#####");
	public static DecimalFormat df8 = new DecimalFormat("##.########");
	public static NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);

	/**
	 * Degree, minute and second marks become spaces and commas become decimal points, then up to
	 * three numbers are read as degrees, minutes and seconds, each divided by 1, 60 and 3600.
	 * Example: "40º 26' 46\" N" gives 40 + 26/60 + 46/3600 = 40.4461, and "12,5W" gives -12.5.
	 * Empty text, an unknown trailing letter, more than three fields or a field that is not a
	 * number throw.
	 */
	public static double leeCoordenada(String latOLon) throws Exception {
		double coord = 0.0d;
		boolean signo = false;
		latOLon = latOLon.toUpperCase().trim();
		latOLon = latOLon.replace('\u00ba', ' ');
		latOLon = latOLon.replace('\'', ' ');
		latOLon = latOLon.replace('"', ' ');
		latOLon = latOLon.replace(',', '.');
		int lon = latOLon.length();
		if (lon < 1)
			throw new Exception();
		if (latOLon.startsWith("-")) {
			signo = true;
			latOLon = latOLon.substring(1, lon).trim();
		} else if (latOLon.startsWith("+")) {
			latOLon = latOLon.substring(1, lon).trim();
		}
		lon = latOLon.length();
		char tag = latOLon.charAt(lon - 1);
		// A trailing S or W only sets the sign, so "-40S" still gives -40, not +40.
		if (Character.isLetter(tag)) {
			switch (tag) {
			case 'N':
			case 'E':
				break;
			case 'W':
			case 'S':
				signo = true;
				break;
			default:
				throw new Exception();
			}
			latOLon = latOLon.substring(0, lon - 1).trim();
		}
		// Runs of spaces left by the removed marks count as one separator.
		String[] tok = latOLon.split("[ ]+");
		int cont = tok.length;
		if (cont == 0 || cont > 3)
			throw new Exception();
		int mul = 1;
		for (int a = 0; a < cont; a++) {
			coord += Double.parseDouble(tok[a].trim()) / mul;
			mul = mul * 60;
		}
		if (signo)
			coord = -coord;
		return coord;
	}

	/**
	 * pro picks the notation: 0 decimal degrees, 1 degrees and minutes, 2 degrees, minutes and
	 * seconds, 4 UTM, 5 MGRS, 6 OSGB, 7 Swiss LV03; any other value returns null. Cases 0 to 4 use
	 * the datum-shifted ref values, while 5 to 7 use the WGS84 values in in.
	 */
	public static String formatea(Location loc, int pro, Datum ellipsoid) {
		String res = null;

		double ref[] = { 0d, 0d };
		double in[] = { loc.getLatitude(), loc.getLongitude() };
		ellipsoid.fromWGS84(in, ref);
		double ktm[] = { 0d, 0d };
		double lat = ref[0];
		double lon = ref[1];
		StringBuilder ft = new StringBuilder(35);
		char l_lat;
		// Hemisphere letters are taken here and the values made positive, so the degree and minute
		// splits below never see a negative number.
		if (lat < 0) {
			lat = -lat;
			l_lat = 'S';
		} else
			l_lat = 'N';
		char l_lon;
		if (lon < 0) {
			lon = -lon;
			l_lon = 'W';
		} else
			l_lon = 'E';

		switch (pro) {

		case 0: // decimal degrees
			res = ft.append(df4.format(lat)).append('\u00ba').append(l_lat)
					.append(' ').append(df4.format(lon)).append('\u00ba')
					.append(l_lon).toString();
			break;

		case 1: // degrees and minutes
			// Truncation gives whole degrees and the rest becomes minutes, e.g. 40.4461 gives
			// 40º26.77'.
			int degLat = (int) lat;
			double minLat = (lat - degLat) * 60;
			int degLon = (int) lon;
			double minLon = (lon - degLon) * 60;
			res = ft.append(degLat).append(DEGREE_SYMBOL)
					.append(df2.format(minLat)).append(MINUTE_SYMBOL)
					.append(l_lat).append(' ').append(degLon)
					.append(DEGREE_SYMBOL).append(df2.format(minLon))
					.append(MINUTE_SYMBOL).append(l_lon).toString();
			break;

		case 2: // degrees, minutes and seconds
			// Seconds are rounded to whole seconds first, so they carry into minutes and degrees.
			long totLat = Math.round(lat * 3600);
			// For 40.99999, lat*3600 = 147599.964 rounds to 147600, which prints as 41º0'0"
			// instead of 40º59'60".
			degLat = (int) (totLat / 3600);
			// The remainder is a long, so this division keeps whole minutes only.
			minLat = (totLat % 3600) / 60;
			double secLat = totLat % 60;
			long totLon = Math.round(lon * 3600);
			degLon = (int) (totLon / 3600);
			minLon = (totLon % 3600) / 60;
			double secLon = totLon % 60;
			res = ft.append(degLat).append(DEGREE_SYMBOL).append((int) minLat)
					.append(MINUTE_SYMBOL).append(df0.format(secLat))
					.append('\"').append(l_lat).append(' ').append(degLon)
					.append(DEGREE_SYMBOL).append((int) minLon)
					.append(MINUTE_SYMBOL).append(df0.format(secLon))
					.append('\"').append(l_lon).toString();
			break;

		case 4: // UTM
			ktm = toUtm(ref[0], ref[1]);
			// Zone number, latitude band letter from the WGS84 latitude, then easting and northing
			// cut to whole metres.
			res = ft.append((int) ktm[0])
					.append(UtmProjection.latitudeToUtmLetter(in[0]))
					.append(" ").append((int) ktm[1]).append(" ")
					.append((int) ktm[2]).toString();
			break;
		case 5: // MGRS
			ktm = toUtm(in[0], in[1]);
			res = MapaRaiz.utm.convertUTMToMGRS((int) ktm[0],
					UtmProjection.latitudeToUtmLetter(in[0]), in[0], ktm[1],
					ktm[2], 0);
			break;
		case 6: // OSGB
			res = MapaRaiz.utm.geospatialToOSGB(in[0], in[1]);
			break;
		case 7: // Swiss LV03
			ktm = TranslatorSwissMercator.WGS84toLV03(in[0], in[1], ktm);
			res = new StringBuilder(String.valueOf((int) ktm[0])).append(" ")
					.append(String.valueOf((int) ktm[1])).toString();
			break;
		}

		return res;
	}

	/**
	 * Same sign handling and notations 0 to 2 as formatea, for one latitude with more decimals;
	 * other modes return null.
	 */
	public static String formateaLat(double lat, final int modo) {
		String res = null;

		StringBuilder ft = new StringBuilder(18);
		char l_lat;
		if (lat < 0) {// Deja signo si es negativo, normaliza a positivo el resto
			lat = -lat;
			l_lat = 'S';
		} else
			l_lat = 'N';

		switch (modo) {
		case 0: // decimal degrees
			res = ft.append(df8.format(lat)).append('\u00ba').append(l_lat)
					.toString();
			break;
		case 1: // degrees and minutes
			int degLat = (int) lat;
			double minLat = (lat - degLat) * 60;
			res = ft.append(degLat).append(DEGREE_SYMBOL)
					.append(df5.format(minLat)).append(MINUTE_SYMBOL)
					.append(l_lat).toString();
			break;
		case 2: // degrees, minutes and seconds
			// Rounded to thousandths of a second first, so they carry into minutes and degrees.
			long totLat = Math.round(lat * 3600000);
			degLat = (int) (totLat / 3600000);
			minLat = (totLat % 3600000) / 60000;
			double secLat = (totLat % 60000) / 1000d;
			res = ft.append(degLat).append(DEGREE_SYMBOL).append((int) minLat)
					.append(MINUTE_SYMBOL).append(df3.format(secLat))
					.append('\"').append(l_lat).toString();
			break;
		}
		return res;
	}

	/**
	 * Longitude twin of formateaLat, giving E or W instead of N or S.
	 */
	public static String formateaLon(double lon, final int modo) {
		String res = null;

		StringBuilder ft = new StringBuilder(18);
		char l_lon;
		if (lon < 0) {
			lon = -lon;
			l_lon = 'W';
		} else
			l_lon = 'E';

		switch (modo) {
		case 0: // decimal degrees
			res = ft.append(df8.format(lon)).append('\u00ba').append(l_lon)
					.toString();
			break;
		case 1: // degrees and minutes
			int degLon = (int) lon;
			double minLon = (lon - degLon) * 60;
			res = ft.append(degLon).append(DEGREE_SYMBOL)
					.append(df5.format(minLon)).append(MINUTE_SYMBOL)
					.append(l_lon).toString();
			break;
		case 2: // degrees, minutes and seconds
			// Rounded to thousandths of a second first, so they carry into minutes and degrees.
			long totLon = Math.round(lon * 3600000);
			degLon = (int) (totLon / 3600000);
			// Long division, so the minutes stay whole before being stored as a double.
			minLon = (totLon % 3600000) / 60000;
			double secLon = (totLon % 60000) / 1000d;
			res = ft.append(degLon).append(DEGREE_SYMBOL).append((int) minLon)
					.append(MINUTE_SYMBOL).append(df3.format(secLon))
					.append('\"').append(l_lon).toString();
			break;
		}
		return res;
	}

	/**
	 * Returns {zone, easting, northing}. The equator counts as north because the test is lat >= 0,
	 * and the shared projection is reset only when its zone or hemisphere differs from the ones
	 * needed.
	 */
	public static double[] toUtm(double lat, double lon) {
		double coord[] = new double[2];

		int newZone = GdcToUtmConverter.recalculaZona(lon);
		UtmProjection utm = MapaRaiz.utm;
		if (utm.getZone() != newZone || utm.isNorth() != (lat >= 0)) {
			utm.setNorthZone(lat >= 0, newZone);
		}

		utm.latLonToProj(lat, lon, coord);
		double ktm[] = { 0d, 0d, 0d };
		ktm[0] = GdcToUtmConverter.recalculaZona(lon);
		ktm[1] = coord[0];
		ktm[2] = coord[1];
		return ktm;
	}

	/**
	 * hem true selects the northern hemisphere, matching the lat >= 0 test in toUtm; res is filled
	 * by projToLatLon after the shared projection is switched to this zone.
	 */
	public static double[] fromUtm(int zona, double east, double north,
			boolean hem) {
		double res[] = { 0d, 0d };
		UtmProjection utm = MapaRaiz.utm;
		if (utm.getZone() != zona || utm.isNorth() != hem) {
			utm.setNorthZone(hem, zona);
		}
		double coord[] = { east, north };
		utm.projToLatLon(coord[0], coord[1], res);
		return res;
	}
}
