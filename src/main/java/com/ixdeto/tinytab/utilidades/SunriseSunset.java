package com.ixdeto.tinytab.utilidades;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Sunrise and sunset for a place and day, with the almanac algorithm (Almanac for Computers,
 * 1990, US Naval Observatory), good to about a minute. The zenith sets which sun height counts:
 * 90.833 is the official one, 96 civil, 102 nautical and 108 astronomical twilight.
 * <p>
 * The day is the local day of the given date in the given zone. The Dates returned carry the
 * local wall-clock time as if it were GMT: format them with a GMT formatter.
 */
public class SunriseSunset {

	private final boolean haySalida;
	private final boolean hayPuesta;
	private Date salida;
	private Date puesta;

	/**
	 * @param lat latitud en grados, norte positiva
	 * @param lon longitud en grados, este positiva
	 * @param date cualquier instante del dia local
	 * @param tzHoursEast diferencia horaria local con GMT, en horas (este positiva)
	 * @param zenithDeg cenit en grados
	 */
	public SunriseSunset(double lat, double lon, Date date, double tzHoursEast, double zenithDeg) {
		long offset = (long) (tzHoursEast * 3600000);
		// dia local, como fecha GMT
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(date.getTime() + offset);
		int n = cal.get(Calendar.DAY_OF_YEAR);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long medianoche = cal.getTimeInMillis();

		double hSalida = horaLocal(true, n, lat, lon, tzHoursEast, zenithDeg);
		double hPuesta = horaLocal(false, n, lat, lon, tzHoursEast, zenithDeg);
		haySalida = !Double.isNaN(hSalida);
		hayPuesta = !Double.isNaN(hPuesta);
		if (haySalida)
			salida = new Date(medianoche + Math.round(hSalida * 3600000));
		if (hayPuesta)
			puesta = new Date(medianoche + Math.round(hPuesta * 3600000));
	}

	/**
	 * Hora local (0 a 24) de la salida o la puesta del sol el dia n del año, o NaN si el sol no
	 * cruza ese dia la altura del cenit dado (dia o noche polar).
	 */
	private static double horaLocal(boolean esSalida, int n, double lat, double lon, double tz, double zenith) {
		double lngHour = lon / 15;
		double t = n + ((esSalida ? 6 : 18) - lngHour) / 24;

		// anomalia media y longitud verdadera del sol
		double m = 0.9856 * t - 3.289;
		double l = normaliza(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);

		// ascension recta, en el mismo cuadrante que l, en horas
		double ra = normaliza(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
		ra += Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90;
		ra /= 15;

		// declinacion
		double sinDec = 0.39782 * sin(l);
		double cosDec = Math.cos(Math.asin(sinDec));

		// angulo horario local
		double cosH = (cos(zenith) - sinDec * sin(lat)) / (cosDec * cos(lat));
		if (cosH > 1 || cosH < -1 || Double.isNaN(cosH))
			return Double.NaN;
		double h = Math.toDegrees(Math.acos(cosH));
		if (esSalida)
			h = 360 - h;
		h /= 15;

		double tLocalMedio = h + ra - 0.06571 * t - 6.622;
		double ut = tLocalMedio - lngHour;
		return normaliza(ut + tz, 24);
	}

	private static double sin(double grados) {
		return Math.sin(Math.toRadians(grados));
	}

	private static double cos(double grados) {
		return Math.cos(Math.toRadians(grados));
	}

	private static double normaliza(double v, double rango) {
		v %= rango;
		return v < 0 ? v + rango : v;
	}

	/**
	 * True if the sun rises that day.
	 */
	public boolean isSunrise() {
		return haySalida;
	}

	/**
	 * True if the sun sets that day.
	 */
	public boolean isSunset() {
		return hayPuesta;
	}

	/**
	 * Sunrise in local wall-clock time carried as GMT, or null if the sun does not rise.
	 */
	public Date getSunrise() {
		return salida;
	}

	/**
	 * Sunset in local wall-clock time carried as GMT, or null if the sun does not set.
	 */
	public Date getSunset() {
		return puesta;
	}
}
