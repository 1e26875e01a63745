/*
 * Reads a map description from disk and builds a MapaRaiz holding one Mapa per zoom layer, each
 * with its image grid, bounds and four corner calibration points. extrae picks the reader from the
 * map type. XML calibration files are parsed with DOM and routed by their versionCode to extraeV2,
 * extraeV21 or extraeV3, and every layer is filled through extraeV2. Rmap files go to extraeImp
 * and mapsforge files go to extraeMap. Layers from the XML path are sorted by nivelCapa
 * afterwards, and failures surface as plain Exceptions, often without a message.
 */
package com.ixdeto.tinytab.utilidades;

import android.graphics.Rect;
import android.util.Log;

import com.ixdeto.tinytab.geoloc.DatumFactory;
import com.ixdeto.tinytab.geoloc.ProjectionAdmin;
import com.ixdeto.tinytab.geoloc.projection.UtmProjection;
import com.ixdeto.tinytab.mapas.CMapDownloader;
import com.ixdeto.tinytab.mapas.CalibradorMapa;
import com.ixdeto.tinytab.mapas.MapDownloaderOsm;
import com.ixdeto.tinytab.mapas.Mapa;
import com.ixdeto.tinytab.mapas.MapaOruxMaps;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.MapaUrlManager2;
import com.ixdeto.tinytab.mapas.PuntoCalibracionMapa;
import com.ixdeto.tinytab.mapas.PuntoMapa;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.mapsforge.android.maps.MapDatabase;
import org.mapsforge.android.maps.MapViewMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class MapaReader {
	/**
	 * Log tag, used here only when an rmap projection is rejected.
	 */
	private static final String TAG = "oruxmaps--" + MapaReader.class.getSimpleName() + "-->";

	public static enum TIPO_MAPAS {
		NO_MAP, OTRK, RMAP, MAP
	}

	/**
	 * Returns null for NO_MAP, since no branch handles it. For OTRK it throws a bare Exception
	 * when the root is missing, the root is not OruxTracker, or the versionCode is not 2.0, 2.1 or
	 * 3.0.
	 */
	public static MapaRaiz extrae(File file, TIPO_MAPAS tipoMapa) throws Exception {
		MapaRaiz raiz = null;
		if (tipoMapa == TIPO_MAPAS.OTRK) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed because getLocalName below returns null for elements
			// from a parser that is not namespace aware, and the equals call would then fail.
			factory.setNamespaceAware(true);

			DocumentBuilder parser = factory.newDocumentBuilder();
			Document xml = parser.parse(file);

			Element primero1 = xml.getDocumentElement();
			if (primero1 == null)
				throw new Exception();

			raiz = new MapaRaiz();

			if (!primero1.getLocalName().equals("OruxTracker"))
				throw new Exception();
			// An absent versionCode attribute reads as an empty string, which matches no version
			// and ends in the throw.
			raiz.calVersion = primero1.getAttribute("versionCode");

			// fichero principal
			extraePpal(file, primero1, raiz);

			// Version 2.0 holds a single layer described directly under the root, so nivelCapa
			// keeps the Mapa default.
			if (raiz.calVersion.equals("2.0")) {
				raiz.capasMapa = new Mapa[1];
				raiz.capasMapa[0] = new Mapa();
				extraeV2(file.getParentFile(), xml.getDocumentElement(), raiz, 0);
			} else if (raiz.calVersion.equals("2.1"))
				extraeV21(file.getParentFile(), xml.getDocumentElement(), raiz,
						parser);
			else if (raiz.calVersion.equals("3.0"))
				extraeV3(file.getParentFile(), xml, raiz, parser);
			else
				throw new Exception();

			// ordenamos capas por nivel
			Arrays.sort(raiz.capasMapa, new Comparator<Mapa>() {
				@Override
				public int compare(Mapa object1, Mapa object2) {
					return object1.nivelCapa - object2.nivelCapa;
				}
			});
			// Overwrites the dirMap that extraePpal set, with the same folder path and trailing
			// separator.
			raiz.dirMap = file.getParent() + File.separator;
		} else if (tipoMapa == TIPO_MAPAS.RMAP) {
			raiz = extraeImp(file);
		} else if (tipoMapa == TIPO_MAPAS.MAP) {
			raiz = extraeMap(file);
		}
		return raiz;
	}

	/**
	 * The first MapCalibration in the document supplies the map name and start level. The
	 * MapCalibration elements found beneath it become the layers, each read by extraeV2 at its own
	 * index.
	 */
	private static void extraeV3(File mapFolder, Document xml, MapaRaiz raiz,
								 DocumentBuilder parser) throws Exception {
		Element mapNameElem = (Element) xml.getElementsByTagName("MapName")
				.item(0);
		raiz.mapName = ((Text) mapNameElem.getFirstChild()).getNodeValue();
		Element mapCalibEl1 = (Element) xml.getElementsByTagName("MapCalibration").item(0);
		raiz.tieneCapas = true;
		raiz.capaInicio = Integer.parseInt(mapCalibEl1.getAttribute("layerLevel"));
		NodeList capasEl = mapCalibEl1.getElementsByTagName("MapCalibration");
		int numCapas = capasEl.getLength();
		int capaPpal = 0;
		// If the list starts with the outer element itself, an offset of 1 skips it; for example 3
		// items with item 0 being the outer one give 2 layers from items 1 and 2.
		if (numCapas > 0 && capasEl.item(0) == mapCalibEl1) // el mapCalibration elemento propio, no es una sub-capa
			capaPpal = 1;
		raiz.capasMapa = new Mapa[numCapas - capaPpal];
		for (int i = 0; i < numCapas - capaPpal; i++) {
			raiz.capasMapa[i] = new Mapa();
			Element mapCalibEl2 = (Element) capasEl.item(i + capaPpal);
			extraeV2(mapFolder, mapCalibEl2, raiz, i);
			// Set after extraeV2, because extraeV2 never writes nivelCapa.
			raiz.capasMapa[i].nivelCapa = Integer.parseInt(mapCalibEl2.getAttribute("layerLevel"));
		}
	}

	/**
	 * With layers="true", each subdirectory of the map folder is one layer, read from the first
	 * file in it whose name ends in otrk2.xml. Otherwise the main file is a single layer whose
	 * level comes from the same MapCalibration element.
	 */
	private static void extraeV21(File mapFolder, Element primero,
								  MapaRaiz raiz, DocumentBuilder parser) throws Exception {
		Element E = (Element) primero.getElementsByTagName("MapCalibration")
				.item(0);
		if (E.getAttribute("layers").equals("true")) {
			raiz.tieneCapas = true;
			raiz.capaInicio = Integer.parseInt(E.getAttribute("layerLevel"));

			File[] ficherosCapas = mapFolder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			// One slot per subdirectory; every subdirectory must contain a matching file, since
			// ficherosMap[0] is read without a check.
			raiz.capasMapa = new Mapa[ficherosCapas.length];
			for (int i = 0; i < ficherosCapas.length; i++) {
				File[] ficherosMap = ficherosCapas[i].listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.toString().toLowerCase()
								.endsWith("otrk2.xml");
					}
				});
				raiz.capasMapa[i] = extraeV21interno(ficherosMap[0], parser,
						raiz, i);
			}
		} else {
			raiz.capasMapa = new Mapa[1];
			raiz.capasMapa[0] = new Mapa();
			extraeV2(mapFolder, primero, raiz, 0);
			raiz.capasMapa[0].nivelCapa = Integer.parseInt(E
					.getAttribute("layerLevel"));
		}
	}

	/**
	 * Parses one layer file and checks that its root is OruxTracker. The new Mapa is stored in
	 * raiz.capasMapa[capa] before extraeV2 runs, because extraeV2 writes through that slot. The
	 * same object is returned and assigned again by the caller.
	 */
	private static Mapa extraeV21interno(File MAP, DocumentBuilder parser,
										 MapaRaiz raiz, int capa) throws Exception {
		Document xml = parser.parse(MAP);

		Element primero = xml.getDocumentElement();
		if (primero == null)
			throw new Exception();
		Mapa oMapa = new Mapa();

		if (!primero.getLocalName().equals("OruxTracker"))
			throw new Exception();

		raiz.capasMapa[capa] = oMapa;

		extraeV2(MAP.getParentFile(), primero, raiz, capa);

		Element E = (Element) xml.getElementsByTagName("MapCalibration").item(0);
		// The layer level is read from the first MapCalibration in the layer file.
		oMapa.nivelCapa = Integer.parseInt(
				((Element) xml.getElementsByTagName("MapCalibration").item(0))
						.getAttribute("layerLevel"));

		return oMapa;
	}

	/**
	 * Takes dirMap, with a trailing separator, and the map name, which is the first text child of
	 * the first MapName element.
	 */
	private static void extraePpal(File file, Element primero, MapaRaiz omap) {
		// parte fichero principal
		omap.dirMap = file.getParent().toString() + File.separator;
		Element E = (Element) primero.getElementsByTagName("MapName").item(0);
		omap.mapName = ((Text) E.getFirstChild()).getNodeValue();

	}

	/**
	 * Fills layer capa from the first MapDimensions, MapBounds, CalibrationPoint and MapChunks
	 * elements below primero. raiz.capasMapa[capa] must already exist. limites is stored as
	 * minLat, maxLat, minLon, maxLon.
	 */
	private static void extraeV2(File mapFolder, Element primero, MapaRaiz raiz, int capa) {
		// fichero por capas
		Element E = (Element) primero.getElementsByTagName("MapDimensions").item(0);
		raiz.capasMapa[capa].altoPuntosCalibracion = Integer.parseInt(E.getAttribute("height"));
		raiz.capasMapa[capa].anchoPuntosCalibracion = Integer.parseInt(E.getAttribute("width"));

		E = (Element) primero.getElementsByTagName("MapBounds").item(0);
		raiz.capasMapa[capa].limites[0] = Double.parseDouble(E.getAttribute("minLat"));
		raiz.capasMapa[capa].limites[1] = Double.parseDouble(E.getAttribute("maxLat"));
		raiz.capasMapa[capa].limites[2] = Double.parseDouble(E.getAttribute("minLon"));
		raiz.capasMapa[capa].limites[3] = Double.parseDouble(E.getAttribute("maxLon"));

		NodeList ELCalibracion = primero.getElementsByTagName("CalibrationPoint");
		// Only the first four CalibrationPoint elements are read. Each corner gets pixel
		// coordinates from the dimensions; with width 2000 and height 1500, TL is (0,0), BR
		// (2000,1500), TR (2000,0), and any other corner text goes to puntos[3] as (0,1500).
		for (int i = 0; i < 4; i++) {
			String sCorner;
			sCorner = ((Element) ELCalibracion.item(i)).getAttribute("corner");
			PuntoMapa p = new PuntoMapa();
			p.lat = Double.parseDouble(((Element) ELCalibracion.item(i)).getAttribute("lat"));
			p.lon = Double.parseDouble(((Element) ELCalibracion.item(i)).getAttribute("lon"));
			if (sCorner.equals("TL")) {
				p.x = 0; // estamos arriba
				p.y = 0;
				raiz.capasMapa[capa].puntos[0] = p;
			} else if (sCorner.equals("BR")) {
				p.x = raiz.capasMapa[capa].anchoPuntosCalibracion; // estamos abajo
				p.y = raiz.capasMapa[capa].altoPuntosCalibracion; // estamos
																// derecha
				raiz.capasMapa[capa].puntos[1] = p;
			} else if (sCorner.equals("TR")) {
				p.x = raiz.capasMapa[capa].anchoPuntosCalibracion; // estamos arriba
				p.y = 0; // estamos derecha
				raiz.capasMapa[capa].puntos[2] = p;
			} else {
				p.x = 0; // estamos abajo
				p.y = raiz.capasMapa[capa].altoPuntosCalibracion; // estamos
																// izquierda
				raiz.capasMapa[capa].puntos[3] = p;
			}
		}

		E = (Element) primero.getElementsByTagName("MapChunks").item(0);
		raiz.capasMapa[capa].numeroImagenesX = Integer.parseInt(E.getAttribute("xMax"));
		raiz.capasMapa[capa].numeroImagenesY = Integer.parseInt(E.getAttribute("yMax"));
		raiz.capasMapa[capa].anchoImagen = Integer.parseInt(E.getAttribute("img_width"));
		raiz.capasMapa[capa].altoImagen = Integer.parseInt(E.getAttribute("img_height"));
		// Datum, projection and image extension are stored on the root, so only layer 0 sets them
		// for all layers.
		if (capa == 0){
			raiz.datum = E.getAttribute("datum");
			raiz.projection = E.getAttribute("projection");
			raiz.projectionData = "";
			// determinamos la extension
			E = (Element) primero.getElementsByTagName("MapName").item(0);
			String mapName = ((Text) E.getFirstChild()).getNodeValue();
			// Tiles are .omc2 when mapName_0_0.omc2 exists in the folder or in its set subfolder;
			// otherwise .jpg is assumed.
			if (!new File(mapFolder, mapName + "_0_0.omc2").exists()
					&& !new File(mapFolder, "set/" + mapName + "_0_0.omc2").exists())
				raiz.extensionFicheroImagen = ".jpg";
			else
				raiz.extensionFicheroImagen = ".omc2";
		}
	}

	/**
	 * Reads the rmap header text, builds a single-level MapaOruxMaps from its keys and calibration
	 * points, then derives one Mapa per stored zoom level.
	 */
	private static MapaRaiz extraeImp(File file) throws Exception {
		CMapDownloader.RmapFile rmap;
		try {
			rmap = new CMapDownloader.RmapFile(file);
			rmap.close(); // all that is read below is held in its fields
		} catch (FileNotFoundException e) {
			throw new Exception("file not found");
		} catch (IOException e) {
			throw new Exception("error reading map file");
		}
		if (rmap.mapInfo == null)
			throw new Exception("file with no map info");

		MapaRaiz rmapa = new MapaRaiz();
		MapaOruxMaps realMap = new MapaOruxMaps();

		// The header is split on CRLF, and each line is matched by its prefix.
		String[] mapInfoLines = rmap.mapInfo.split("\r\n");
		int l;
		for (l = 0; l < mapInfoLines.length; l++) {
			String mapInfoLine = mapInfoLines[l];
			// A line such as "Projection,UTM,30" gives the name UTM and projData "30". Fields past
			// the second are trimmed and rejoined with commas. With no name field, Lat/Long is
			// used and projData stays null.
			if (mapInfoLine.startsWith("Projection")) {
				String[] projAndData = mapInfoLine.split(",");
				String projData = null;
				if (projAndData.length > 2) {
					projData = "";
					for (int i = 2; i < projAndData.length; i++)
						projData += projAndData[i].trim() + ",";
					projData = projData.substring(0, projData.length() - 1);
				}
				realMap.proyeccion = ProjectionAdmin.determinaProjection(projAndData.length > 1 ? projAndData[1].trim() : "Lat/Long", projData, 0);
				realMap.proyeccionData = projData;
				// A result of 0 means the projection is unsupported, so the header is logged
				// before throwing.
				if (realMap.proyeccion == 0) {
					Log.e(TAG, rmap.mapInfo);
					throw new Exception("projection not supported");
				}
			} else if (mapInfoLine.startsWith("Datum")) {
				// The datum name is the text after the first '='; -1 means unsupported.
				realMap.datum = DatumFactory.determinaDatum(mapInfoLine.split("=")[1].trim());
				if (realMap.datum == -1)
					throw new Exception("datum not supported:"+ mapInfoLine.split("=")[1]);
			} else if (mapInfoLine.startsWith("BitmapWidth")) {
				// Sizes are parsed as doubles and truncated to int.
				realMap.anchoImagen = (int) Double.parseDouble(mapInfoLine.split("=")[1]);
			} else if (mapInfoLine.startsWith("BitmapHeight")) {
				realMap.altoImagen = (int) Double.parseDouble(mapInfoLine.split("=")[1]);
			} else if (mapInfoLine.startsWith("<Calibration>")) {
				int l2 = l;
				while (l2 < mapInfoLines.length) {
					String mapInfoLine2 = mapInfoLines[l2];
					if (mapInfoLine2.startsWith("P")) {
						// Each value is split into x, y, a tag, then two numbers. A tag that is
						// not 3 characters marks geographic lon/lat, with hemisphere from the
						// latitude sign. A 3-character tag such as 30T gives grid 30 and letter T,
						// followed by easting and northing.
						String[] auxX = mapInfoLine2.split("=")[1].split(",");
						PuntoCalibracionMapa puntoCal = new PuntoCalibracionMapa();
						puntoCal.x = (int) Double.parseDouble(auxX[0]);
						puntoCal.y = (int) Double.parseDouble(auxX[1]);
						puntoCal.letra = auxX[2];
						if (puntoCal.letra == null || puntoCal.letra.length() != 3) {
							puntoCal.xLon = Double.parseDouble(auxX[3]);
							puntoCal.yLat = Double.parseDouble(auxX[4]);
							puntoCal.northing = puntoCal.yLat >= 0 ? true : false;
						} else {
							puntoCal.grid = auxX[2].substring(0, 2);
							puntoCal.letra = auxX[2].substring(2);
							puntoCal.northing = UtmProjection.isLetterNorth(puntoCal.letra.charAt(0));
							puntoCal.xEast = Double.parseDouble(auxX[3]);
							puntoCal.yNorth = Double.parseDouble(auxX[4]);
						}
						realMap.puntosCalUser.add(puntoCal);
					} else if (mapInfoLine2.startsWith("</Calibration>"))
						break;
					l2++;
				}
				break;
			}
		}
		realMap.proyeccionData = ProjectionAdmin.parametriza(realMap.proyeccion, realMap.proyeccionData, realMap.puntosCalUser);

		// A NaN longitude in the first point selects grid calibration; otherwise geographic
		// calibration is used.
		if (Double.isNaN(realMap.puntosCalUser.get(0).xLon))
			CalibradorMapa.calibraWGS84Grid(realMap);
		else
			CalibradorMapa.calibraWGS84Geo(realMap);

		// visible map data
		rmapa.calVersion = "3.8";
		rmapa.capasMapa = new Mapa[rmap.zoomLevels.length]; // estas capas
															// contienen los
															// calibradores de
															// cada nivel
		int lay = 0;
		// zoomLevels[i] is written to index zi, counting back from the end, with level nivelZoom -
		// i and pixel coordinates shifted right by i. For example, with 3 levels and nivelZoom 15,
		// i=2 fills slot 0 at level 13 with coordinates quartered.
		for (int i = 0; i < rmap.zoomLevels.length; i++) {
			int zi = rmap.zoomLevels.length - i - 1; // calibraciones de capas
														// en orden
			rmapa.capasMapa[zi] = new Mapa();
			rmapa.capasMapa[zi].altoImagen = rmap.tileHeight;
			rmapa.capasMapa[zi].altoPuntosCalibracion = rmap.zoomLevels[i].height;
			rmapa.capasMapa[zi].anchoImagen = rmap.tileWidth;
			rmapa.capasMapa[zi].anchoPuntosCalibracion = rmap.zoomLevels[i].width;
			rmapa.capasMapa[zi].nivelCapa = realMap.nivelZoom - i;
			rmapa.capasMapa[zi].numeroImagenesX = rmap.zoomLevels[i].xTiles;
			rmapa.capasMapa[zi].numeroImagenesY = rmap.zoomLevels[i].yTiles;
			rmapa.capasMapa[zi].puntos[0] = new PuntoMapa(realMap.puntosCalibracionFinales[0].x >> lay,
					realMap.puntosCalibracionFinales[0].y >> lay,
					realMap.puntosCalibracionFinales[0].xLon,
					realMap.puntosCalibracionFinales[0].yLat, 0F);
			rmapa.capasMapa[zi].puntos[1] = new PuntoMapa(
					realMap.puntosCalibracionFinales[1].x >> lay,
					realMap.puntosCalibracionFinales[1].y >> lay,
					realMap.puntosCalibracionFinales[1].xLon,
					realMap.puntosCalibracionFinales[1].yLat, 0F);
			rmapa.capasMapa[zi].puntos[2] = new PuntoMapa(
					realMap.puntosCalibracionFinales[2].x >> lay,
					realMap.puntosCalibracionFinales[2].y >> lay,
					realMap.puntosCalibracionFinales[2].xLon,
					realMap.puntosCalibracionFinales[2].yLat, 0F);
			rmapa.capasMapa[zi].puntos[3] = new PuntoMapa(
					realMap.puntosCalibracionFinales[3].x >> lay,
					realMap.puntosCalibracionFinales[3].y >> lay,
					realMap.puntosCalibracionFinales[3].xLon,
					realMap.puntosCalibracionFinales[3].yLat, 0F);
			lay++;
		}
		rmapa.dirMap = file.getAbsolutePath();
		rmapa.downloadable = true;
		// Drops the last five characters, so area.rmap gives area.
		rmapa.mapName = file.getName().substring(0, file.getName().length() - 5);
		rmapa.online = false;
		rmapa.projection = ProjectionAdmin.PROJECTIONS_NAME[realMap.proyeccion];
		// Appends the projection data when present, for example UTM becomes UTM,30.
		if (realMap.proyeccionData != null && realMap.proyeccionData.length() > 0)
			rmapa.projection += "," + realMap.proyeccionData;
		rmapa.projectionData = realMap.proyeccionData;
		rmapa.tieneCapas = true;
		return rmapa;
	}

	/**
	 * Accepts only files that mapsforge validates. The MapaRaiz comes from MapaUrlManager2, and
	 * the layer bounds are then read from the file's own boundary.
	 */
	private static MapaRaiz extraeMap(File file) throws Exception {
		    MapaRaiz mapa = null;
			if (MapDatabase.isValidMapFile(file.getAbsolutePath())) {
				String name = file.getName();
				// Strips the four-character .map suffix.
				name = name.substring(0, name.length() - 4); // elimina
																// ".map"
				mapa = MapaUrlManager2.getMapaUrlManager2().mapaUrlBuilder(
						name, 0, null, null, 0, 20,
						MapaUrlManager2.MAP_TYPE.MERCATORESFERICA);
				mapa.calVersion = "3.9";
				mapa.online = false;
				mapa.dirMap = file.getAbsolutePath(); // ruta completa del fichero .map con extension
				mapa.tipoMapa = MapViewMode.CANVAS_RENDERER.toString();

				MapDownloaderOsm.MapDownloaderOsmDirector.MyMapTileProvider mapDatabase;
				mapDatabase = MapDownloaderOsm.MapDownloaderOsmDirector.getMapDownloaderOsmDirector(null, MapViewMode.CANVAS_RENDERER);

				// The tile provider must be pointed at this file before its database boundary is
				// queried.
				mapDatabase.setMapFile(mapa.dirMap);
				final Rect boundary = mapDatabase.getMapDatabase().getMapBoundary();
				
				// Every layer gets the same bounds, converted from millionths of a degree;
				// 43500000 becomes 43.5. bottom and top fill slots 1 and 0, the slots extraeV2
				// uses for maxLat and minLat.
				for (Mapa capa : mapa.capasMapa) { // limites calibrados
					capa.trueLimits = true;
					capa.limites[1] = boundary.bottom/1E6;
					capa.limites[3] = boundary.right/1E6;
					capa.limites[0] = boundary.top/1E6;
					capa.limites[2] = boundary.left/1E6;
				}
			} else
				throw new Exception("not a mapsforge map file");
			return mapa;
		}	
}
