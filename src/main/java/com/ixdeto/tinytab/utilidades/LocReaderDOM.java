/*
 * Reads a LOC XML file, whose root must be loc, and turns each waypoint element into a Geocache.
 * It uses the same charset detection and parser setup as the KML reader. For each waypoint it
 * takes the name text and its id attribute, the type, the lon and lat attributes of coord, and the
 * link text with its text attribute. A waypoint that fails to parse is logged and skipped, so the
 * others are still returned.
 */
package com.ixdeto.tinytab.utilidades;

import android.util.Log;

import com.ixdeto.tinytab.mapas.Geocache;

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

public class LocReaderDOM {
	/**
	 * Any Throwable, including running out of memory, produces null, and a garbage collection is
	 * requested before returning.
	 */
	public static ArrayList<Geocache> extraeLoc (String file, boolean reduce) {
		ArrayList<Geocache> res;
		try { res = extraeLoc(new File(file),reduce);
		} catch (Throwable e) { res=null;System.gc();  }
		return res;
	}
	
	private static ArrayList<Geocache> extraeLoc (File file, boolean reduce) throws Exception {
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
		
		String rootName = root.getLocalName();
		if (!rootName.equals("loc")) throw new Exception();
		
		NodeList nl = root.getElementsByTagName("waypoint");
		int cont=nl.getLength();
		ArrayList<Geocache> ruta = new ArrayList<Geocache>(cont);
		
		for (int i=0; i<cont; i++) {
			// These values are reset for every waypoint, so missing elements leave empty strings
			// and tipo 0.
			String nombre="",descr="",id="",link="",nombreLink="";
			int tipo=0;
			// The try covers a single waypoint, so a failure logs the name read so far and skips
			// only that entry.
			try {
				Element waypoint=(Element) nl.item(i);
				
				Element nameEle=(Element) waypoint.getElementsByTagName("name").item(0);
				if (nameEle!=null) {
					if (nameEle.hasChildNodes()) nombre=((Text) nameEle.getFirstChild()).getNodeValue();
					id=nameEle.getAttribute("id");
				}
				Element typeEle=(Element) waypoint.getElementsByTagName("type").item(0);
				if (typeEle!=null && typeEle.hasChildNodes()) {
					String type=((Text) typeEle.getFirstChild()).getNodeValue();
					// "Geocache" in any letter case maps to type 2, and any other type text maps
					// to 1.
					if (type.equalsIgnoreCase("Geocache"))
						tipo = 2; //type geocache
					else tipo = 1;
				}
				
					Element coordEle = (Element)waypoint.getElementsByTagName
							("coord").item(0);
					// A missing coord element or an unparsable attribute throws here, and the
					// waypoint is dropped by the catch below.
					double lon=Double.parseDouble(coordEle.getAttribute("lon"));
					double lat=Double.parseDouble(coordEle.getAttribute("lat"));

				Element linkEle=(Element) waypoint.getElementsByTagName("link").item(0);
				if (linkEle!=null && linkEle.hasChildNodes()) {
					link = ((Text) linkEle.getFirstChild()).getNodeValue();
					nombreLink=linkEle.getAttribute("text");
				}
				
					// LOC coordinates have no altitude, so 0 is passed.
					Geocache mp=new Geocache(null, 0, 0, lon, lat , 0.0f, null, tipo, nombre, descr, id, nombreLink, link, null, null);
					ruta.add(mp);
					
			} catch (Exception e) { Log.w("oruxmaps-->", "error reading geocache: "+nombre); } //seguimos
		}
		
		return ruta;
	}
}
