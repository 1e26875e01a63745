/*
 * Reads a KML file into a DOM tree and turns its Placemark elements into map objects. Both readers
 * take the same steps: they pick the charset from the file's first line, parse the file with
 * external entities switched off, and reject any root other than kml. extraeKml builds a Track
 * whose name and description come from the first Document element. Each Point becomes a waypoint
 * and each LineString becomes a new segment, and reduce can then be applied to cap segment sizes.
 * extraeGeos keeps only Point placemarks, as Geocache objects. The public String overloads wrap
 * these and return null on any failure.
 */
package com.ixdeto.tinytab.utilidades;

import com.ixdeto.tinytab.mapas.Geocache;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.Track;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class KmlReaderDOM {
	/**
	 * Every Throwable is caught, so a missing file, malformed XML or wrong root all come back as
	 * null; callers must check the result before using it.
	 */
	public static Track extraeKml (String file, boolean reduce) {
		Track res=null;
		try { res = extraeKml(new File(file),reduce);
		} catch (Throwable e) { }
		return res;
	}
	
	private static Track extraeKml (File file, boolean reduce) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// no resolver entidades externas
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) { }

		// Only the first line, normally the XML declaration, is inspected: if it mentions
		// iso-8859-1 the parser is told to use that charset, otherwise UTF-8 is assumed.
		String encode="utf-8";
		BufferedReader input = null;
		try {
			input = new BufferedReader(new FileReader(file));
			if (input.readLine().toLowerCase().contains("iso-8859-1"))
			encode="iso-8859-1";
		}
		finally {
			if (input != null) input.close();
		}
		// The file is opened a second time because the reader above has already been closed; this
		// stream is closed after parsing whether or not parsing succeeds.
		FileInputStream fis = new FileInputStream(file);
		Document xml;
		try {
			InputSource inputSource = new InputSource(fis);
			inputSource.setEncoding(encode);
			
			DocumentBuilder parser = factory.newDocumentBuilder();
			xml = parser.parse(inputSource);
		} finally {
			fis.close();
		}
		Element root = xml.getDocumentElement();
		if (root==null) throw new Exception();
		
		Track ruta = new Track();
		
		String rootName = root.getLocalName();
		// The factory is namespace aware, so the local name is compared and a kml root in the KML
		// namespace still matches.
		if (!rootName.equals("kml")) throw new Exception();
		
		Element nDocument=(Element) xml.getElementsByTagName("Document").item(0);
		if (nDocument != null) {
			Element nameEle=(Element) nDocument.getElementsByTagName("name").item(0);
			// getElementsByTagName searches all descendants, so the parent check keeps a
			// Placemark's name from being taken as the document name; only the first text child is
			// read.
			if (nameEle!=null && nameEle.hasChildNodes() && nameEle.getParentNode().equals(nDocument))
				ruta.nombre=((Text) nameEle.getFirstChild()).getNodeValue();
			else ruta.nombre="";
			
			Element descEle=(Element) nDocument.getElementsByTagName("description").item(0);
			if (descEle!=null && descEle.hasChildNodes() && descEle.getParentNode().equals(nDocument))
				ruta.descripcion=((Text) descEle.getFirstChild()).getNodeValue();
			else ruta.descripcion="";
		} else {
			ruta.nombre="";
			ruta.descripcion="";
		}

		
		NodeList nl = root.getElementsByTagName("Placemark");		
		int cont=nl.getLength();
		for (int i=0; i<cont; i++) {
			Element placemark=(Element) nl.item(i);
			
			// A Placemark with a Point becomes a waypoint, and the same Placemark is still checked
			// for a LineString below.
			if (placemark.getElementsByTagName("Point").getLength()>0) { 	//Placemark Point
				Element nombreEle=(Element) placemark.getElementsByTagName("name").item(0);
				String nombre=null, descr=null;
				if (nombreEle!=null && nombreEle.hasChildNodes())
					nombre=((Text) nombreEle.getFirstChild()).getNodeValue();
				Element descrEle=(Element) placemark.getElementsByTagName("description").item(0);
				if (descrEle!=null && descrEle.hasChildNodes())
					descr=((Text) descrEle.getFirstChild()).getNodeValue();
				
					// The text is split on commas without trimming and must have exactly three
					// parts; "-3.7,40.4,650" gives lon -3.7, lat 40.4, alt 650, while a two-part
					// value or an unparsable number adds no waypoint.
					String[] coord = ((Text) ((Element)placemark.getElementsByTagName
							("coordinates").item(0)).getFirstChild()).getNodeValue().split(",");
					if  (coord.length==3) { //[LON,LAT,ALT]	
						try {
							double lon=Double.parseDouble(coord[0]);
							double lat=Double.parseDouble(coord[1]);
							double alt=Double.parseDouble(coord[2]);
							PuntoInteresMapa mp=new PuntoInteresMapa(ruta, 0, 0, lon, lat , (float) alt, null, 1, nombre, descr);
							ruta.wayPoints.add(mp);
						} catch (Exception e) { } //no coordinates
					}
			}
			
			Element lineString=(Element) placemark.getElementsByTagName("LineString").item(0);//Track [LON,LAT,ALT LON,LAT,ALT LON,LAT,ALT	]
			if (lineString!=null) {
				ArrayList<PuntoTrack> segmento = new ArrayList<PuntoTrack>();
				// Tuples are split on single whitespace characters, so runs of spaces or newlines
				// give empty tokens; these split into one part and fail the length check. "1,2,3\n
				// 4,5,6" yields exactly two points.
				String[] coord = ((Text) ((Element)lineString.getElementsByTagName
						("coordinates").item(0)).getFirstChild()).getNodeValue().trim().split("[\n\t ]");
				
				for (int j=0, num=coord.length; j<num; j++) {
					String[] coord2 = coord[j].split(",");
					if (coord2.length==3) {
						try {
							double lon=Double.parseDouble(coord2[0].trim()); //hay muchas lineas blancas
							double lat=Double.parseDouble(coord2[1].trim());
							double alt=Double.parseDouble(coord2[2].trim());
							// KML coordinates carry no time, so each point gets timestamp 0.
							PuntoTrack mp=new PuntoTrack(lon, lat , (float) alt,0L);
							segmento.add(mp);
						} catch (Exception e) {} //no coordinates
					}				
				}	
				// The new segment must be added first so that trkActual refers to it; its point
				// list is then replaced by the one built for this LineString.
				ruta.anyadeSegmento();
				ruta.trkActual.trackPoints=segmento;
			}
			
		}
		// With no document name, the file name minus a .kml or .KML suffix is used, so "ruta.kml"
		// becomes "ruta".
		if (ruta.nombre==null || ruta.nombre.length()==0)
			ruta.nombre = file.getName().replace(".kml", "").replace(".KML", "");
		
		// reducir si es necesario
		if (reduce) ruta = reduce(ruta);
		
		return ruta;
	}
	
	public static ArrayList<Geocache> extraeGeos (String file, boolean reduce) {
		ArrayList<Geocache> res=null;
		try { res = extraeGeos(new File(file),reduce);
		} catch (Throwable e) { }
		return res;
	}
	
	/**
	 * Follows the same parsing steps as extraeKml, but only Point placemarks are collected, as
	 * Geocache objects of type 2 with no owning track.
	 */
	private static ArrayList<Geocache> extraeGeos (File file, boolean reduce) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// no resolver entidades externas
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) { }

		String encode="utf-8";
		BufferedReader input = null;
		try {
			input = new BufferedReader(new FileReader(file));
			if (input.readLine().toLowerCase().contains("iso-8859-1"))
			encode="iso-8859-1";
		}
		finally {
			if (input != null) input.close();
		}
		FileInputStream fis = new FileInputStream(file);
		Document xml;
		try {
			InputSource inputSource = new InputSource(fis);
			inputSource.setEncoding(encode);
			
			DocumentBuilder parser = factory.newDocumentBuilder();
			xml = parser.parse(inputSource);
		} finally {
			fis.close();
		}
		Element root = xml.getDocumentElement();
		if (root==null) throw new Exception();
		
		ArrayList<Geocache> ruta = new ArrayList<Geocache>();
		
		String rootName = root.getLocalName();
		if (!rootName.equals("kml")) throw new Exception();
		
		NodeList nl = root.getElementsByTagName("Placemark");		
		int cont=nl.getLength();
		for (int i=0; i<cont; i++) {
			Element placemark=(Element) nl.item(i);
			
			if (placemark.getElementsByTagName("Point").getLength()>0) { 	//Placemark Point
				Element nombreEle=(Element) placemark.getElementsByTagName("name").item(0);
				String nombre=null, descr=null;
				if (nombreEle!=null && nombreEle.hasChildNodes())
					nombre=((Text) nombreEle.getFirstChild()).getNodeValue();
				Element descrEle=(Element) placemark.getElementsByTagName("description").item(0);
				if (descrEle!=null && descrEle.hasChildNodes())
					descr=((Text) descrEle.getFirstChild()).getNodeValue();
				
					String[] coord = ((Text) ((Element)placemark.getElementsByTagName
							("coordinates").item(0)).getFirstChild()).getNodeValue().split(",");
					// Number parsing here has no catch of its own, so one malformed Point ends the
					// whole read and the public wrapper returns null.
					if  (coord.length==3) { //[LON,LAT,ALT]	
						double lon=Double.parseDouble(coord[0]);
						double lat=Double.parseDouble(coord[1]);
						double alt=Double.parseDouble(coord[2]);
						Geocache mp=new Geocache(null, 0, 0, lon, lat , (float) alt, null, 2, nombre, descr, null, null, null, null, null);
						ruta.add(mp);
					}
			}
		
		}
		
		return ruta;
	}
	
	
	/**
	 * For each segment, reducePor2TrackLog is called repeatedly while its point count is above
	 * Track.MAXPUNTOS; a null track is returned unchanged.
	 */
	public static Track reduce (Track ruta) {
		if (ruta!=null) {
			int size=ruta.segmentos.size(); 
			for (int i=0; i<size; i++) {
				ArrayList<PuntoTrack> arr=ruta.segmentos.get(i).trackPoints; 
				while (arr.size()>Track.MAXPUNTOS)
					ruta.reducePor2TrackLog(ruta.segmentos.get(i), Track.MAXPUNTOS);
			}
			return ruta;
		} else return ruta;
	}
	
}
