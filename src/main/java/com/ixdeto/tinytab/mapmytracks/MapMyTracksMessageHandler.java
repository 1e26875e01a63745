/*
 * Turns XML replies from the tracking API into response objects. The constructor configures one
 * namespace-aware DocumentBuilder, and trataMensaje reuses it for every message. The reply's first
 * type element decides which response class is built and which extra element, if any, is read.
 */
package com.ixdeto.tinytab.mapmytracks;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Clase para parsear las respuestas del servidor de Map My Tracks
 *
 */
public class MapMyTracksMessageHandler {

	private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	DocumentBuilder parser;
	
	public MapMyTracksMessageHandler() throws Exception {
		// External entities and external DTD loading are switched off before newDocumentBuilder is
		// called, because the factory's settings are taken when the builder is created.
		factory.setNamespaceAware(true);
		desactivaFeature("http://xml.org/sax/features/external-general-entities");
		desactivaFeature("http://xml.org/sax/features/external-parameter-entities");
		desactivaFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd");
		parser=factory.newDocumentBuilder();
	}
	
	private void desactivaFeature(String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (ParserConfigurationException e) {
			// El parser no soporta esta caracteristica
		}
	}
	
	/**
	 * Returns a MapMyTracksStart for activity_started. For update, stop, error and success it
	 * returns a MapMyTracksGeneric tagged with the matching ET_ code. Any other type text gives
	 * null.
	 */
	public MapMyTracksResponse trataMensaje(String string) throws Exception {
		MapMyTracksResponse ret = null;
		Document doc = parser.parse(new ByteArrayInputStream(string.getBytes()));
		// Only the first type element counts; if there is none, the plain Exception below is
		// thrown instead of returning null.
		Element e = (Element)doc.getElementsByTagName("type").item(0);
		if (e != null) {
			// Assumes the type element's first child is a text node.
			String tipo = ((Text)(e.getFirstChild())).getNodeValue();
			if (tipo.equals("activity_started")) {
				ret = new MapMyTracksStart();
				// activity_id must be present with numeric text, or the lookup or Long.parseLong
				// throws.
				e = (Element)doc.getElementsByTagName("activity_id").item(0);
				((MapMyTracksStart)ret).id = Long.parseLong(((Text)(e.getFirstChild())).getNodeValue());
			} else if (tipo.equals("activity_updated")) {
				ret = new MapMyTracksGeneric();
				((MapMyTracksGeneric)ret).setTipo(MapMyTracksResponse.ET_UPDATE);
			} else if (tipo.equals("activity_stopped")) {
				ret = new MapMyTracksGeneric();
				((MapMyTracksGeneric)ret).setTipo(MapMyTracksResponse.ET_STOP);
			} else if (tipo.equals("error")) {
				ret = new MapMyTracksGeneric();
				((MapMyTracksGeneric)ret).setTipo(MapMyTracksResponse.ET_ERROR);
				// reason is optional; without it msg stays null and toString gives an empty
				// string.
				e = (Element)doc.getElementsByTagName("reason").item(0);
				if (e != null && e.hasChildNodes()) {
					((MapMyTracksGeneric)ret).msg = ((Text)(e.getFirstChild())).getNodeValue();
				}
			} else if (tipo.equals("success")) {
				ret = new MapMyTracksGeneric();
				((MapMyTracksGeneric)ret).setTipo(MapMyTracksResponse.ET_SUCCESS);
			}
		} else {
			throw new Exception();
		}
		return ret;
	}

}
