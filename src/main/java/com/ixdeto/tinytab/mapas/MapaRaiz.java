/*
 * Keeps a map made of layers (capasMapa), picks the layer that best fits a zoom level or scale,
 * builds each layer's coordinate translator from four calibration corners, turns a location into a
 * coordinate string, and saves or restores the last viewed position per map name. The datum and
 * UTM projection are static, so every instance shares them. transformaCoord changes that shared
 * UTM zone and reuses scratch arrays. Pixel conversion (type 3) needs layer 0's translator, which
 * initTranslator builds only for offline maps.
 */
package com.ixdeto.tinytab.mapas;

import android.content.SharedPreferences;
import android.location.Location;

import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.geoloc.Datum;
import com.ixdeto.tinytab.geoloc.DatumFactory;
import com.ixdeto.tinytab.geoloc.LatLonPoint;
import com.ixdeto.tinytab.geoloc.Rectangle2D;
import com.ixdeto.tinytab.geoloc.TranslatorAdministrador;
import com.ixdeto.tinytab.geoloc.projection.GdcToUtmConverter;
import com.ixdeto.tinytab.geoloc.projection.UtmProjection;
import com.ixdeto.tinytab.utilidades.CoordUtil;
import com.ixdeto.tinytab.utilidades.PrefManager;

public class MapaRaiz {
	public Mapa[] capasMapa;
	public int capaInicio;
	public String mapName;
	public String projectionData;
	public String calVersion;
	public String projection;
	public String datum;
	public boolean tieneCapas;
	public String tipoMapa;
	public long id;
	public String website;
	public String dirMap;
	public int urlSource;
	public boolean online;// true si es un mapa online
	public boolean downloadable = true;
	public String extensionFicheroImagen = ".jpg";
	public boolean lockDownloads;
	private MapDownloaderInterface downloader;

	public MapDownloaderInterface getDownloader() {
		return downloader;
	}

	public void setDownloader(MapDownloaderInterface downloader) {
		this.downloader = downloader;
	}

	/**
	 * Indices into each layer's puntos array, so corners are stored in the order TL, BR, TR, BL.
	 */
	public final static int TL = 0;
	public final static int TR = 2;
	public final static int BR = 1;
	public final static int BL = 3;
	public static final int MINLAT = 0;
	public static final int MAXLAT = 1;
	public static final int MINLON = 2;
	public static final int MAXLON = 3;

	/**
	 * Of the layers that contain the point, picks the one whose absolute level (capaInicio +
	 * nivelCapa) is closest to zoomLevel. Ties keep the earlier layer, and 0 is returned if no
	 * layer contains the point. Example: capaInicio 10, levels 0 and 2, zoom 11 gives a difference
	 * of 1 for both, so index 0.
	 */
	public int bestIndexZoomLevel(int zoomLevel, double lat, double lon) {
		int index = 0;
		int dif = Integer.MAX_VALUE;
		for (int i = 0; i < capasMapa.length; i++) {
			if (capasMapa[i].dentroMapa(lat, lon)) {
				if (Math.abs((capaInicio + capasMapa[i].nivelCapa) - zoomLevel) < dif) {
					index = i;
					dif = Math.abs((capaInicio + capasMapa[i].nivelCapa) - zoomLevel);// cuanto distinto es el nivel del zoom pedido
																														// de este
				}
			}
		}
		return index;
	}

	/**
	 * Picks the nearest scale among all layers, with no containment check. Ties keep the earlier
	 * layer.
	 */
	public int bestIndexZoomLevelScala(double scale) {
		int index = 0;
		double dif = Double.MAX_VALUE;
		for (int i = 0; i < capasMapa.length; i++) {

			if (Math.abs(capasMapa[i].getEscala() - scale) < dif) {
				index = i;
				dif = Math.abs(capasMapa[i].getEscala() - scale);
			}

		}
		return index;
	}

	/**
	 * Skipped for online maps. forceall rebuilds translators that already exist, and otherwise
	 * only null ones are filled. Each translator relates a 0..ancho x 0..alto calibration grid to
	 * the four corner points.
	 */
	public void initTranslator(boolean forceall) {
		for (int i = 0; i < capasMapa.length; i++)
			if ((forceall || capasMapa[i].traductor == null) && !online) {
				capasMapa[i].traductor = TranslatorAdministrador.creaTraductor(projection, _datum, new Rectangle2D(0, 0,
						(capasMapa[i].anchoPuntosCalibracion), (capasMapa[i].altoPuntosCalibracion)), new LatLonPoint(
						capasMapa[i].puntos[TL].lat, capasMapa[i].puntos[TL].lon), new LatLonPoint(
						capasMapa[i].puntos[TR].lat, capasMapa[i].puntos[TR].lon), new LatLonPoint(
						capasMapa[i].puntos[BR].lat, capasMapa[i].puntos[BR].lon), new LatLonPoint(
						capasMapa[i].puntos[BL].lat, capasMapa[i].puntos[BL].lon));
			}

	}

	public static Datum _datum = DatumFactory.defaultDatum;

	/**
	 * Rebuilds the shared projection from layer 0's first calibration point. The hemisphere flag
	 * is the negation of recalculaHem.
	 */
	public void resetUtm() {
		utm = new UtmProjection(_datum.ell.getMajor(), _datum.ell.getFlattening(), GdcToUtmConverter.recalculaZona(capasMapa[0].puntos[0].lon), !GdcToUtmConverter.recalculaHem(capasMapa[0].puntos[0].lat) );
	}

	public static void initUtm() {
		utm = new UtmProjection(_datum.ell.getMajor(), _datum.ell.getFlattening(), 1, true);
	}

	public static UtmProjection utm = new UtmProjection();// para casos generales

	/**
	 * Scratch buffers shared by calls, which is why transformaCoord is synchronized.
	 */
	private double[] from = new double[2];
	private double[] res = new double[2];// var temporal para ir tranformando las coords

	public synchronized String transformaCoord(int tipoconvers, Location lonlat) {
		// de WGS84 al datum del mapa
		if ((tipoconvers == 4) || (tipoconvers == 5)) {// utm o mgrs
			from[0] = lonlat.getLatitude();
			from[1] = lonlat.getLongitude();
			_datum.fromWGS84(from, res);

			int zone = GdcToUtmConverter.recalculaZona(res[1]);
			if ((utm.getZone() != zone) || (utm.isNorth() != (res[0] >= 0))) {
				utm.setNorthZone(res[0] >= 0, zone);

			}
			utm.latLonToProj(res[0], res[1], from);

			if (tipoconvers == 4) {// utm
				// Easting and northing are truncated, not rounded, to integers.
				return "" + utm.getZone() + UtmProjection.latitudeToUtmLetter(res[0]) + " " + (int) from[0] + " "
						+ (int) from[1];
			} else {// mgrs
				return utm.convertUTMToMGRS(utm.getZone(), UtmProjection.latitudeToUtmLetter(res[0]), res[0], from[0], from[1], 0);
			}
		} else if (tipoconvers == 3) {// pixel de la capa 0
			from[0] = lonlat.getLatitude();
			from[1] = lonlat.getLongitude();
			_datum.fromWGS84(from, res);
			capasMapa[0].traductor.LatLonToGrid(res[0], res[1], from);
			return "" + (int) from[0] + "|" + (int) from[1];
		} else if (tipoconvers == 6) {
			// Type 6 formats with the default datum rather than the map's datum.
			return CoordUtil.formatea(lonlat, tipoconvers, DatumFactory.defaultDatum);
		} else
			return CoordUtil.formatea(lonlat, tipoconvers, _datum);

	}

	/**
	 * Latitude and longitude are stored as ints scaled by 10^7, for example 40.4168 becomes
	 * 404168000. This fits in an int because 180 × 10^7 is below 2^31.
	 */
	public void saveLastPosition(Location posicion, int level) {
		SharedPreferences.Editor spe = PrefManager.getSettingsEditor(AppStatus.getInstance().perfilActual);
		spe.putInt("ultimoMapa_zoom_" + mapName, level);
		spe.putInt("ultimoMapa_lat_" + mapName, (int) (posicion.getLatitude()*10000000));
		spe.putInt("ultimoMapa_lon_" + mapName, (int) (posicion.getLongitude() * 10000000));
		spe.commit();
	}

	/**
	 * Returns the saved zoom, or -1 when none exists, in which case knowLocation is left
	 * untouched.
	 */
	public int restoreLastPosition(Location knowLocation) {
		SharedPreferences sp = PrefManager.getSettings(AppStatus.getInstance().perfilActual);
		int resultr = sp.getInt("ultimoMapa_zoom_" + mapName, -1);
		if (resultr != -1) {
			knowLocation.setLatitude(( sp.getInt("ultimoMapa_lat_" + mapName, -1))/10000000.);
			knowLocation.setLongitude((sp.getInt("ultimoMapa_lon_" + mapName, -1))/10000000.);
		}
		return resultr;
	}
}
