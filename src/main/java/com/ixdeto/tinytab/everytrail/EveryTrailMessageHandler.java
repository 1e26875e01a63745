/*
 * trataMensaje parses the whole reply into a DOM with the one parser built in the constructor,
 * then branches on the root's local name. trip, trips and texto build the typed results, each of
 * which reports its kind through getTipo. The gpx branch parses the same bytes a second time with
 * GpxReaderSAX.
 */
package com.ixdeto.tinytab.everytrail;

import com.ixdeto.tinytab.utilidades.GpxReaderSAX;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Clase para parsear las respuestas del servidor de EveryTrail. El elemento raiz dice el tipo:
 * activities (0), trip_created (1), trip_closed (2), gpx_uploaded (3), media_uploaded (4), login (5),
 * trips (6) y gpx (7, el GPX de un trip). Cualquier otra raiz, p.ej. error, da null.
 */
public class EveryTrailMessageHandler {

	private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	DocumentBuilder parser;

	public EveryTrailMessageHandler() throws Exception {
		// Namespace awareness is needed because trataMensaje reads getLocalName, which is null for
		// nodes from a parse that is not namespace aware.
		factory.setNamespaceAware(true);
		// Keeps the parser from loading external entities or DTDs named in a reply.
		desactivaFeature("http://xml.org/sax/features/external-general-entities");
		desactivaFeature("http://xml.org/sax/features/external-parameter-entities");
		desactivaFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd");
		parser = factory.newDocumentBuilder();
	}

	/**
	 * A parser that rejects a feature keeps its default for it, and construction goes on.
	 */
	private void desactivaFeature(String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (ParserConfigurationException e) {
			// El parser no soporta esta caracteristica
		}
	}

	public EveryTrailResponse trataMensaje(String string) throws Exception {
		// The bytes are kept so the gpx branch can parse them again.
		byte[] bytes = string.getBytes("UTF-8");
		Document doc = parser.parse(new ByteArrayInputStream(bytes));
		Element raiz = doc.getDocumentElement();
		String nombre = raiz.getLocalName();
		if (nombre.equals("activities")) {
			EveryTrailActividades ret = new EveryTrailActividades();
			NodeList nl = raiz.getElementsByTagName("activity");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				// The id attribute must be an integer. The name is the element's text, so a name
				// that appears twice keeps only its last id in actividades.
				int id = Integer.parseInt(e.getAttribute("id"));
				ret.actividades.put(e.getTextContent(), id);
				ret.actividadesInv.put(id, e.getTextContent());
			}
			return ret;
		} else if (nombre.equals("trip_created")) {
			return trip(raiz, EveryTrailResponse.ET_TRIP_CREADO);
		} else if (nombre.equals("trip_closed")) {
			return trip(raiz, EveryTrailResponse.ET_TRIP_CERRADO);
		} else if (nombre.equals("gpx_uploaded")) {
			return trip(raiz, EveryTrailResponse.ET_GPX_SUBIDO);
		} else if (nombre.equals("media_uploaded")) {
			return trip(raiz, EveryTrailResponse.ET_MEDIA_SUBIDO);
		} else if (nombre.equals("login")) {
			EveryTrailUser ret = new EveryTrailUser();
			ret.user_id = Integer.parseInt(texto(raiz, "user_id"));
			return ret;
		} else if (nombre.equals("trips")) {
			return trips(raiz);
		} else if (nombre.equals("gpx")) {
			EveryTrailTripData ret = new EveryTrailTripData();
			ret.trk = GpxReaderSAX.doRead(null, new ByteArrayInputStream(bytes), false);
			// A GPX that the reader cannot turn into a track gives null, the same as an unknown
			// root.
			return ret.trk == null ? null : ret;
		}
		return null;
	}

	/**
	 * ok salvo que la respuesta traiga un elemento error, cuyo texto va a errores.
	 */
	private EveryTrailTrip trip(Element raiz, int tipo) {
		EveryTrailTrip ret = new EveryTrailTrip();
		ret.tipo = tipo;
		ret.errores = texto(raiz, "error");
		// ok depends only on whether an error element exists, even an empty one.
		ret.ok = ret.errores == null;
		String id = texto(raiz, "trip_id");
		if (id != null) {
			// trip stays -1 when the reply has no trip_id.
			ret.trip = Long.parseLong(id);
		}
		ret.urlFoto = texto(raiz, "url");
		return ret;
	}

	private EveryTrailTrips trips(Element raiz) throws Exception {
		EveryTrailTrips ret = new EveryTrailTrips();
		NodeList nl = raiz.getElementsByTagName("trip");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			EveryTrailTrips.EveryTrailTrip t = new EveryTrailTrips.EveryTrailTrip();
			t.trip_id = Long.parseLong(e.getAttribute("id"));
			t.name = texto(e, "name");
			t.description = texto(e, "description");
			String fecha = texto(e, "date");
			if (fecha != null) {
				t.date = ServidorEveryTrail.formatoFecha().parse(fecha);
			}
			// activity, length, duration, tips, votes, lat and lon must be present and numeric.
			// One missing value throws, and the whole list is lost. name, description, date,
			// location and author may be null.
			t.activity = Integer.parseInt(texto(e, "activity"));
			t.length = Double.parseDouble(texto(e, "length"));
			t.duration = Long.parseLong(texto(e, "duration"));
			t.tips = Integer.parseInt(texto(e, "tips"));
			t.location = texto(e, "location");
			t.autor = texto(e, "author");
			t.votos = Integer.parseInt(texto(e, "votes"));
			t.lat = Double.parseDouble(texto(e, "lat"));
			t.lon = Double.parseDouble(texto(e, "lon"));
			ret.trips.add(t);
		}
		return ret;
	}

	/**
	 * Texto del primer elemento con ese nombre bajo e, o null si no lo hay.
	 */
	private String texto(Element e, String tag) {
		NodeList nl = e.getElementsByTagName(tag);
		// getElementsByTagName searches all descendants in document order, not just direct
		// children, and the first match wins.
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent();
	}

}
