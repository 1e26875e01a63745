/*
 * Parses XML replies into typed response objects based on the root element's local name. "upload"
 * yields a trip, or an error when the reply contains an error element; "sso" yields a user with a
 * session value; any other root returns null. One namespace-aware DocumentBuilder is built in the
 * constructor and reused, so a single instance should not parse on several threads at once.
 */
package com.ixdeto.tinytab.trainingstagebuch;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TrainingstagebuchMessageHandler {
	private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder parser ;
	
	public TrainingstagebuchMessageHandler() throws Exception{
		factory.setNamespaceAware(true) ;
		// no DOCTYPE, so no external entities, where the parser supports it
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		parser = factory.newDocumentBuilder() ;
	}
	
	public TrainingstagebuchResponse trataMensaje(String mensaje) throws Exception{
		// getBytes uses the platform default charset, and parse failures propagate to the caller
		// as exceptions.
		Document xml = parser.parse(new ByteArrayInputStream(mensaje.getBytes()) );
		Element element = xml.getDocumentElement();
		if(element==null)
			throw new Exception() ;
		
		String nombre = element.getLocalName() ;
		
		if(nombre.equals("upload"))
			return gpxCargado(xml) ;
		else
			if( nombre.equals("sso"))
				return loginUser(xml) ;
		
		return null ;
		
	}
	
	/**
	 * Reads the text of the first <session> element. If that element is absent or has no text
	 * child, a runtime exception reaches the caller.
	 */
	private TrainingstagebuchResponse loginUser(Document xml){
		TrainstagebuchUser ev = new TrainstagebuchUser();
		ev.tipo=TrainingstagebuchResponse.ET_LOGIN;
		xml.getDocumentElement();	
		Element el; 
		el = (Element) xml.getElementsByTagName("session").item(0) ;
		ev.sso= ((org.w3c.dom.Text)el.getFirstChild()).getNodeValue() ;
		return ev;
		
	}

	private TrainingstagebuchResponse gpxCargado(Document xml){
		TrainingstagebuchTrip ev1 = new TrainingstagebuchTrip() ;
		TrainingstagebuchResponse ev=ev1;
		ev1.tipo=TrainingstagebuchResponse.ET_TRIPCREATION;
		xml.getDocumentElement();		
		// Any <error> element anywhere switches the result to an error object; otherwise id and
		// url-show are read from the first matching elements.
		if(xml.getElementsByTagName("error").getLength() >0)
			ev = gpxError(xml);
	    else{
			Element el; 
			el = (Element) xml.getElementsByTagName("id").item(0) ;
			ev1.id= ((org.w3c.dom.Text)el.getFirstChild()).getNodeValue() ;
			el = (Element) xml.getElementsByTagName("url-show").item(0) ;
			ev1.url_show = ((org.w3c.dom.Text)el.getFirstChild()).getNodeValue() ;
	    }
		
		return ev;
		
	}	
	
	/**
	 * msg is the text of the first <error> element.
	 */
	private TrainingstagebuchResponse gpxError(Document xml){
		TrainstagebuchError ev = new TrainstagebuchError();
		ev.tipo=TrainingstagebuchResponse.ET_ERROR;
		xml.getDocumentElement();	
		Element el; 
		el = (Element) xml.getElementsByTagName("error").item(0) ;
		ev.msg= ((org.w3c.dom.Text)el.getFirstChild()).getNodeValue() ;
		return ev;
		
	}
}
