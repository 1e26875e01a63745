/*
 * Builds and caches the app's list of online map sources in one lazily created shared instance.
 * iniciaWms reads WMS servers from wms_services.xml and tile sources from onlinemapsources.xml,
 * falling back to a bundled asset for the latter. It then adds three fixed mapsforge download
 * sources, sorts everything by name and builds a one-level tree over the result. Each entry comes
 * from mapaUrlBuilder, which makes one 256-pixel-tile layer per zoom level with whole-world
 * calibration corners and a projection translator, and then gets a downloader from
 * MapDownloaderFactory2. The getters load on first use or when forced, and each load rebuilds
 * mapas and mapasTree together.
 */
package com.ixdeto.tinytab.mapas;

import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.geoloc.TranslatorP2LatLon;
import com.ixdeto.tinytab.geoloc.TranslatorP2Mercator;
import com.ixdeto.tinytab.geoloc.TranslatorP2MercatorEllipsoidal;
import com.ixdeto.tinytab.utilidades.TreeNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.mapsforge.android.maps.MapViewMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class MapaUrlManager2 {
	/**
	 * Selects which translator class mapaUrlBuilder attaches to every layer. In
	 * onlinemapsources.xml the projection text must equal a constant name exactly, or valueOf
	 * throws and that entry is dropped.
	 */
	public enum MAP_TYPE {
		MERCATORESFERICA, MERCATORELIPSOIDAL, LATLON
	}

	/**
	 * Created on the first call to getMapaUrlManager2 and returned by every later call.
	 */
	private static MapaUrlManager2 instance = null;
	/**
	 * Null until the first load. Each iniciaWms replaces it with a new list, which ends up sorted
	 * by mapName.
	 */
	private ArrayList<MapaRaiz> mapas;
	/**
	 * Root node whose children are one leaf per entry of mapas, in the same sorted order.
	 */
	private TreeNode<MapaRaiz> mapasTree;

	private MapaUrlManager2() {

	}

	public static MapaUrlManager2 getMapaUrlManager2() {
		if (instance == null) {
			instance = new MapaUrlManager2();
		}
		return instance;
	}

	/** Metodos para devolver una lista con los servidores online. */
	public ArrayList<MapaRaiz> getMapas(boolean force) {
		// With force true the XML files are read again even when a list is cached, so edits on
		// storage are picked up. The directory is the AppStatus sdcard path plus
		// /tinytab/mapfiles/.
		if (force || mapas == null) {
			iniciaWms(AppStatus.getInstance().sdcard + "/tinytab/mapfiles/");
		}
		return mapas;
	}

	/**
	 * Returns only the names, in sorted order. It loads when nothing is cached but never forces a
	 * reload.
	 */
	public String[] getMapas() {
		if (mapas == null) {
			iniciaWms(AppStatus.getInstance().sdcard
					+ "/tinytab/mapfiles/");
		}
		String[] res = new String[mapas.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = mapas.get(i).mapName;
		}
		return res;
	}

	/**
	 * Being synchronized, concurrent loads run one after another. dirmapas must end with a path
	 * separator, because file names are appended to it directly.
	 */
	private synchronized void iniciaWms(String dirmapas) {
		// The list is replaced before parsing starts. A failure in either file therefore still
		// leaves whatever was parsed, plus the three fixed sources added at the end.
		mapas = new ArrayList<MapaRaiz>();
		// We will read the xml document using a dom parser
		String encode = "utf-8";

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			// Turns off external entity resolution. A parser that rejects these features just
			// keeps its defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// Feature not supported by this parser
		}
		// WMS
		InputStream is1 = null;
		try {
			// If this file is missing or unparsable, the outer catch silently skips all WMS
			// entries and loading moves on to the online sources.
			is1 = new FileInputStream(new File(dirmapas + "wms_services.xml"));
			InputSource inputSource = new InputSource(is1);
			inputSource.setEncoding(encode);
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document xmldoc = parser.parse(inputSource);
			Element docEle = xmldoc.getDocumentElement();
			if (docEle == null) {
				throw new Exception();
			}
			Element n;
			Element nombreEle;
			Element nombreEle1;
			Element nombreEle2;
			Element nombreEle3;
			Element nombreEle4;
			Element nombreEle5;
			Element nombreEle6;
			Element nombreEle7;
			Element nombreEle8;
			Element nombreEle9;
			// getElementsByTagName searches every descendant, so a wms element at any depth under
			// the root is taken.
			NodeList nl = docEle.getElementsByTagName("wms");
			int cont = nl.getLength();

			ArrayList<Wms> wmss = new ArrayList<Wms>(cont);
			for (int i = 0; i < cont; i++) {
				// Each entry has its own try, so a bad number or a first child that is not text
				// drops only that entry. Name, uid, format, coordinatesystem, url, minzoomlevel
				// and maxzoomlevel are required. Layers and style default to an empty string, and
				// website stays null when absent.
				try {
					Wms wms = new Wms();
					n = (Element) nl.item(i);
					nombreEle = (Element) n.getElementsByTagName("name").item(0);
					if (nombreEle == null || !nombreEle.hasChildNodes()) {
						continue;
					}
					// The "WMS:" prefix keeps these names together after the name sort.
					wms.name = "WMS:"
							+ ((Text) nombreEle.getFirstChild()).getNodeValue();
					nombreEle1 = (Element) n.getElementsByTagName("uid").item(
							0);
					if (nombreEle1 == null || !nombreEle1.hasChildNodes()) {
						continue;
					}
					wms.uid = Integer.parseInt(((Text) nombreEle1
							.getFirstChild()).getNodeValue());
					nombreEle2 = (Element) n.getElementsByTagName("format")
							.item(0);
					if (nombreEle2 == null || !nombreEle2.hasChildNodes()) {
						continue;
					}
					wms.format = ((Text) nombreEle2.getFirstChild())
							.getNodeValue();
					nombreEle3 = (Element) n.getElementsByTagName(
							"coordinatesystem").item(0);
					if (nombreEle3 == null || !nombreEle3.hasChildNodes()) {
						continue;
					}
					wms.srs = ((Text) nombreEle3.getFirstChild()).getNodeValue();
					nombreEle4 = (Element) n.getElementsByTagName("layers").item(
							0);
					if (nombreEle4 == null || !nombreEle4.hasChildNodes()) {
						wms.layers = "";
					} else {
						wms.layers = ((Text) nombreEle4.getFirstChild())
								.getNodeValue();
					}
					nombreEle5 = (Element) n.getElementsByTagName("style").item(
							0);
					if (nombreEle5 == null || !nombreEle5.hasChildNodes()) {
						wms.style = "";
					} else {
						wms.style = ((Text) nombreEle5.getFirstChild())
								.getNodeValue();
					}
					nombreEle6 = (Element) n.getElementsByTagName("url").item(0);
					if (nombreEle6 == null || !nombreEle6.hasChildNodes()) {
						continue;
					}
					// Builds a GetMap template by appending parameters straight after the url
					// text, so that text must already end in "?" or "&". With url "U?", layers
					// "a", empty style, srs "EPSG:4326" and format "image/png" it gives
					// "U?version=1.1.1&request=GetMap&Layers=a&Styles=&SRS=EPSG:4326&BBOX=%f,%f,%f,%f&width=256&height=256&format=image/png".
					// The four %f are left for the bounding box.
					wms.url = ((Text) nombreEle6.getFirstChild()).getNodeValue()
							+ "version=1.1.1&request=GetMap&Layers="
							+ wms.layers + "&Styles=" + wms.style + "&SRS="
							+ wms.srs + "&BBOX=" + "%f" + "," + "%f" + "," + "%f"
							+ "," + "%f" + "&width=256&height=256&format=" + wms.format;
					nombreEle7 = (Element) n.getElementsByTagName("website")
							.item(0);
					if (nombreEle7 != null && nombreEle7.hasChildNodes()) {
						wms.website = ((Text) nombreEle7.getFirstChild())
								.getNodeValue();
					}
					nombreEle8 = (Element) n.getElementsByTagName("minzoomlevel")
							.item(0);
					if (nombreEle8 == null || !nombreEle8.hasChildNodes()) {
						continue;
					}
					wms.minz = Integer.parseInt(((Text) nombreEle8
							.getFirstChild()).getNodeValue());
					nombreEle9 = (Element) n.getElementsByTagName("maxzoomlevel")
							.item(0);
					if (nombreEle9 == null || !nombreEle9.hasChildNodes()) {
						continue;
					}
					wms.maxz = Integer.parseInt(((Text) nombreEle9
							.getFirstChild()).getNodeValue());
					// Only the maximum is clamped. With minz 5 and maxz 30 the entry gets zooms
					// 5..22, which is 18 layers. If minz exceeds maxz, mapaUrlBuilder gets a
					// negative layer count, the array creation throws, and the entry is dropped.
					if (wms.maxz > 22) {
						wms.maxz = 22;
					}
					wmss.add(wms);
					MapaRaiz mr = mapaUrlBuilder(wms.name, wms.uid, wms.url,
							wms.website, wms.minz, wms.maxz,
							MAP_TYPE.MERCATORESFERICA);
					// Overrides the builder's default "3.1", so WMS entries carry "3.2".
					mr.calVersion = "3.2";
					// WMS sources pass no ops and no server list to the downloader factory.
					mr.setDownloader(MapDownloaderFactory2.getInstance(mr, null,
							null));
					if (mr != null) {
						mapas.add(mr);
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		} finally {
			cierra(is1);
		}

		// Online map sources: user file first, bundled asset as fallback
		InputStream is2 = null;
		try {
			InputSource inputSource = null;

			// The user's file in dirmapas takes precedence. If opening it throws, the copy bundled
			// in the app assets is read instead. If that also fails, the outer catch skips all
			// online sources.
			try {
				is2 = new FileInputStream(new File(
						dirmapas + "onlinemapsources.xml"));
				inputSource = new InputSource(is2);
			} catch (Exception e2) {
				is2 = AppStatus.getInstance().getAssets()
						.open("onlinemapsources.xml");
				inputSource = new InputSource(is2);
			}
			inputSource.setEncoding(encode);
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document xmldoc = parser.parse(inputSource);
			Element docEle = xmldoc.getDocumentElement();

			if (docEle == null) {
				throw new Exception();
			}

			Element n;
			Element nombreEle;
			Element nombreEle1;
			Element nombreEle2;
			Element nombreEle3;
			Element nombreEle4;
			Element nombreEle5;
			Element nombreEle6;
			Element nombreEle7;
			Element nombreEle8;
			Element nombreEle9;
			Element nombreEle10;
			Element nombreEle11;
			NodeList nl = docEle.getElementsByTagName("onlinemapsource");
			int cont = nl.getLength();
			for (int i = 0; i < cont; i++) {
				try {
					String nombre;
					int uid;
					String url;
					String website;
					String servers;
					String[] ops;
					MAP_TYPE proyeccion;
					int maxz;
					int minz;

					n = (Element) nl.item(i);

					nombreEle = (Element) n.getElementsByTagName("name").item(0);
					if (nombreEle == null || !nombreEle.hasChildNodes()) {
						continue;
					}
					nombre = ((Text) nombreEle.getFirstChild()).getNodeValue();

					// Unlike the WMS file, uid is an attribute here. A missing attribute yields an
					// empty string, parseInt throws, and the entry is dropped.
					uid = Integer.parseInt(n.getAttribute("uid"));

					// Url is required. Website and servers are optional and stay null when absent.
					nombreEle1 = (Element) n.getElementsByTagName("url").item(0);
					if (nombreEle1 == null || !nombreEle1.hasChildNodes()) {
						continue;
					}
					url = ((Text) nombreEle1.getFirstChild()).getNodeValue();

					nombreEle2 = (Element) n.getElementsByTagName("website").item(
							0);
					if (nombreEle2 == null || !nombreEle2.hasChildNodes()) {
						website = null;
					} else {
						website = ((Text) nombreEle2.getFirstChild()).getNodeValue();
					}

					nombreEle3 = (Element) n
							.getElementsByTagName("projection").item(0);
					if (nombreEle3 == null || !nombreEle3.hasChildNodes()) {
						continue;
					}
					proyeccion = MAP_TYPE.valueOf(((Text) nombreEle3
							.getFirstChild()).getNodeValue());

					nombreEle4 = (Element) n.getElementsByTagName("servers").item(0);
					if (nombreEle4 == null || !nombreEle4.hasChildNodes()) {
						servers = null;
					} else {
						servers = ((Text) nombreEle4.getFirstChild()).getNodeValue();
					}
					// The slots are fixed: 0 xop, 1 yop, 2 zop, 3 qop, 4 sop. Absent slots stay
					// null, and when all five are absent the whole array becomes null, so the
					// factory sees null as it does for WMS entries.
					ops = new String[5];
					boolean hasops = false;
					nombreEle5 = (Element) n.getElementsByTagName("xop").item(0);
					if (nombreEle5 == null || !nombreEle5.hasChildNodes()) {

					} else {
						ops[0] = ((Text) nombreEle5.getFirstChild()).getNodeValue();
						hasops = true;
					}
					nombreEle6 = (Element) n.getElementsByTagName("yop").item(0);
					if (nombreEle6 == null || !nombreEle6.hasChildNodes()) {

					} else {
						ops[1] = ((Text) nombreEle6.getFirstChild()).getNodeValue();
						hasops = true;
					}
					nombreEle7 = (Element) n.getElementsByTagName("zop").item(0);
					if (nombreEle7 == null || !nombreEle7.hasChildNodes()) {

					} else {
						ops[2] = ((Text) nombreEle7.getFirstChild()).getNodeValue();
						hasops = true;
					}
					nombreEle8 = (Element) n.getElementsByTagName("qop").item(0);
					if (nombreEle8 == null || !nombreEle8.hasChildNodes()) {

					} else {
						ops[3] = ((Text) nombreEle8.getFirstChild()).getNodeValue();
						hasops = true;
					}
					nombreEle9 = (Element) n.getElementsByTagName("sop").item(0);
					if (nombreEle9 == null || !nombreEle9.hasChildNodes()) {

					} else {
						ops[4] = ((Text) nombreEle9.getFirstChild()).getNodeValue();
						hasops = true;
					}
					if (!hasops) {
						ops = null;
					}

					nombreEle10 = (Element) n.getElementsByTagName("minzoom")
							.item(0);
					if (nombreEle10 == null || !nombreEle10.hasChildNodes()) {
						continue;
					}
					minz = Integer.parseInt(((Text) nombreEle10.getFirstChild())
							.getNodeValue());
					// Both zooms must lie in 0..22 and maxz must be at least minz, or the entry is
					// skipped rather than clamped. Minzoom 3 with maxzoom 18 gives 16 layers.
					if (minz < 0 || minz > 22) {
						continue;
					}

					nombreEle11 = (Element) n.getElementsByTagName("maxzoom")
							.item(0);
					if (nombreEle11 == null || !nombreEle11.hasChildNodes()) {
						continue;
					}
					maxz = Integer.parseInt(((Text) nombreEle11.getFirstChild())
							.getNodeValue());
					if (maxz < 0 || maxz > 22 || maxz < minz) {
						continue;
					}
					MapaRaiz mr = mapaUrlBuilder(nombre, uid, url, website, minz,
							maxz, proyeccion);
					mr.setDownloader(MapDownloaderFactory2.getInstance(mr, ops,
							servers));
					if (mr != null) {
						mapas.add(mr);
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		} finally {
			cierra(is2);
		}

		// Three fixed mapsforge sources are added on every load, even when both files fail. They
		// have negative uids -99999, -99998 and -99997, and a null url. tipoMapa holds the
		// MapViewMode name and calVersion is "3.9". Max zoom is 17 for the first two and 18 for
		// Mapnik.
		MapaRaiz mr = mapaUrlBuilder("Opencyclemap->mapsforge", -99999,
				null,
				"\u00a9 <a href=\"http://www.openstreetmap.org/\">OpenStreetMap</a> contributors, <a href=\"http://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a>",
				0, 17, MAP_TYPE.MERCATORESFERICA);
		mr.calVersion = "3.9";
		mr.tipoMapa = MapViewMode.OPENCYCLEMAP_TILE_DOWNLOAD.toString();
		mr.setDownloader(MapDownloaderFactory2.getInstance(mr, null, null));
		if (mr != null) {
			mapas.add(mr);
		}

		mr = mapaUrlBuilder(
				"Osmarender->mapsforge",
				-99998,
				null,
				"\u00a9 <a href=\"http://www.openstreetmap.org/\">OpenStreetMap</a> contributors, <a href=\"http://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a>",
				0, 17, MAP_TYPE.MERCATORESFERICA);
		mr.calVersion = "3.9";
		mr.tipoMapa = MapViewMode.OSMARENDER_TILE_DOWNLOAD.toString();
		mr.setDownloader(MapDownloaderFactory2.getInstance(mr, null, null));
		if (mr != null) {
			mapas.add(mr);
		}

		mr = mapaUrlBuilder(
				"Mapnik->mapsforge",
				-99997,
				null,
				"\u00a9 <a href=\"http://www.openstreetmap.org/\">OpenStreetMap</a> contributors, <a href=\"http://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a>",
				0, 18, MAP_TYPE.MERCATORESFERICA);
		mr.calVersion = "3.9";
		mr.tipoMapa = MapViewMode.MAPNIK_TILE_DOWNLOAD.toString();
		mr.setDownloader(MapDownloaderFactory2.getInstance(mr, null, null));
		if (mr != null) {
			mapas.add(mr);
		}

		// Sorting uses String.compareTo, which is case-sensitive by UTF-16 code. Duplicate names
		// are both kept, and getMapa returns the first.
		Collections.sort(mapas, new Comparator<MapaRaiz>() {
			@Override
			public int compare(MapaRaiz lhs, MapaRaiz rhs) {
				return lhs.mapName.compareTo(rhs.mapName);
			}
		});
		
		// The tree is built after the sort. The root has a null parent and a null value, and each
		// leaf starts with an empty child list.
		mapasTree = new TreeNode<MapaRaiz>(null, new ArrayList<TreeNode<MapaRaiz>>(), "raiz", null,"");
		for (MapaRaiz s : mapas) {
			TreeNode<MapaRaiz> tnr2 = new TreeNode<MapaRaiz>(mapasTree, new ArrayList<TreeNode<MapaRaiz>>(0), s.mapName, s, "");
			mapasTree.getHijos().add(tnr2);
		}

	}

	/**
	 * Same loading rule as getMapas(force), but returns the tree.
	 */
	public TreeNode<MapaRaiz> mapasTree(boolean force) {
		if (force || mapasTree == null) {
			iniciaWms(AppStatus.getInstance().sdcard + "/tinytab/mapfiles/");
		}
		return mapasTree;
	}	
	
	/**
	 * The caller's dirmapas is used only when the list is null or empty; otherwise the cached list
	 * is searched whatever directory is given. The name match is exact and linear, and the result
	 * is null when nothing matches.
	 */
	public MapaRaiz getMapa(String name, String dirmapas) {
		if (mapas == null || mapas.size() == 0) {
			iniciaWms(dirmapas);
		}
		for (MapaRaiz mapa : mapas) {
			if (mapa.mapName.equals(name)) {
				return mapa;
			}
		}
		return null;
	}

	/**
	 * source is stored as urlSource and url as dirMap. isSpherical picks the translator for every
	 * layer.
	 */
	public MapaRaiz mapaUrlBuilder(String name, int source, String url,
			String website, int minZoom, int maxZoom, MAP_TYPE isSpherical) {
		MapaRaiz google = new MapaRaiz();
		google.mapName = name;
		google.tieneCapas = true;
		google.dirMap = url;
		google.calVersion = "3.1";
		google.online = true;
		google.urlSource = source;
		google.projection = "Mercator";
		google.datum = "WGS 1984";
		google.website = website;
		// One layer per zoom level, with layer i at zoom i + minZoom. minZoom 0 and maxZoom 17
		// give 18 layers.
		int capas = maxZoom - minZoom + 1;
		google.capasMapa = new Mapa[capas];
		for (int i = 0; i < capas; i++) {
			google.capasMapa[i] = new Mapa();
			google.capasMapa[i].nivelCapa = i + minZoom;
			// Each axis has 2^zoom tiles. Zoom 10 gives 1024 tiles and 262144 pixels per side. At
			// zoom 22, 256 × 4194304 = 1073741824 still fits in an int, and both loaders keep zoom
			// at 22 or below.
			google.capasMapa[i].numeroImagenesX = (1 << (i + minZoom));
			google.capasMapa[i].numeroImagenesY = google.capasMapa[i].numeroImagenesX;
			google.capasMapa[i].altoImagen = 256;
			google.capasMapa[i].anchoImagen = google.capasMapa[i].altoImagen;

			google.capasMapa[i].altoPuntosCalibracion = google.capasMapa[i].altoImagen
					* google.capasMapa[i].numeroImagenesX;
			google.capasMapa[i].anchoPuntosCalibracion = google.capasMapa[i].altoPuntosCalibracion;
			// Corners run 0 top-left, 1 bottom-right, 2 top-right, 3 bottom-left. Longitudes are
			// ±180 and latitudes ±85.05112877980659, the latitude limit of the square Web Mercator
			// world.
			google.capasMapa[i].puntos[0] = new PuntoMapa(0, 0, -180,
					85.05112877980659, (float) 0.0);
			google.capasMapa[i].puntos[3] = new PuntoMapa(0,
					google.capasMapa[i].altoPuntosCalibracion, -180,
					-85.05112877980659, (float) 0.0);
			google.capasMapa[i].puntos[1] = new PuntoMapa(google.capasMapa[i].anchoPuntosCalibracion,
					google.capasMapa[i].altoPuntosCalibracion, 180,
					-85.05112877980659, (float) 0.0);
			google.capasMapa[i].puntos[2] = new PuntoMapa(google.capasMapa[i].anchoPuntosCalibracion,
					0, 180, 85.05112877980659, (float) 0.0);
			switch (isSpherical) {
			case MERCATORESFERICA:
				google.capasMapa[i].traductor = TranslatorP2Mercator
						.getTranslatorP2Mercator(i + minZoom);
				break;
			case MERCATORELIPSOIDAL:
				google.capasMapa[i].traductor = TranslatorP2MercatorEllipsoidal
						.getTranslatorP2Mercator(i + minZoom);
				break;
			case LATLON:
				google.capasMapa[i].traductor = new TranslatorP2LatLon(
						i + minZoom);
				break;
			}
		}
		return google;
	}

	/**
	 * Accepts null, because a stream may never have been opened, and ignores errors on close.
	 */
	private static void cierra(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Holds one parsed wms element until it is turned into a MapaRaiz through mapaUrlBuilder.
	 */
	private static class Wms {
		public String name;
		public int uid;
		public String format;
		public String srs;
		public String layers;
		public String style;
		public String url;
		public String website;
		public int minz;
		public int maxz;
	}
}
