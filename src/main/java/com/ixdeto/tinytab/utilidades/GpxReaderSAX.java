/*
 * Reads GPX XML with a streaming SAX parser in two forms: doReadGeos turns each wpt into a
 * Geocache, and doRead builds a Track whose segments come from rte, trk and trkseg, whose points
 * come from rtept and trkpt, and whose waypoints come from wpt. Each method builds an anonymous
 * DefaultHandler in which boolean flags record which elements are open and one StringBuilder
 * gathers text between a start and an end event; endElement then copies that text into the object
 * being built. The objects being built sit in static fields shared by both methods, so both
 * methods are synchronized on the class. Before parsing, the first line of a file is checked for
 * iso-8859-1 to choose the input encoding. Any exception makes the method log and return null
 * rather than a partial result.
 */
package com.ixdeto.tinytab.utilidades;

import android.util.Log;

import com.ixdeto.tinytab.mapas.Geocache;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.WaypointExtension;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("unused")
public class GpxReaderSAX {

	/**
	 * Object under construction between a start and an end event; static and shared by both
	 * readers, so it is only touched inside the synchronized methods and is set to null after a
	 * successful parse.
	 */
	private static PuntoTrack mp;
	private static Track.TrackSeg curTramo;
	private static PuntoInteresMapa pim;
	private static Geocache geo;
	private static WaypointExtension wptExt;
	
	/**
	 * Returns one Geocache per wpt element in document order, or null if opening or parsing the
	 * file throws.
	 */
	public synchronized static ArrayList<Geocache> doReadGeos(String fich,boolean reduceElevation) {
		
		final ArrayList<Geocache> r=new ArrayList<>();
		
		
		// Formats used by leeDateTime: a value ending in Z is read as UTC; a 19-character value
		// with no zone (yyyy-MM-ddTHH:mm:ss) is read in the default zone; anything else must carry
		// a numeric offset such as +0200. They are created on every call, so each parse has its
		// own instances.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		SimpleDateFormat sdfZ=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdfZ.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat sdLocal=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The handlers compare local names and the extensions' namespace URI.
		spf.setNamespaceAware(true);
		try {
			SAXParser sp = spf.newSAXParser();
			
			XMLReader xr = sp.getXMLReader();
			// external entities are not needed for GPX files
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// parser does not support these features
			}
	
	        // Flags are set on a start tag and cleared on the matching end tag; characters uses
	        // them to decide whether text belongs to a waypoint field.
	        DefaultHandler handler=new DefaultHandler(){
	        	
	        	private StringBuilder sb;
	        	boolean inwpt=false;
	        	boolean inname=false;
	        	boolean indesc=false;
	        	boolean inele=false;
	        	boolean inurl=false;
	        	boolean inurlname=false;
	        	private boolean inlink = false;
				private boolean intext=false;
				private boolean incache=false;
	        	private boolean intime=false;
	        	private boolean inextensions=false;
	    		
	        	
	        	@Override
	    		public void startDocument() throws SAXException
	    		{
	    			super.startDocument();
	    		}
	        	
	            @Override
	            public void startElement(String uri, String localName, String name,Attributes atts) throws SAXException {
	            	
	            	if (localName.compareTo("wpt")==0) {
	            		inwpt=true;
	            		String lat=atts.getValue("lat");
	            		String lon=atts.getValue("lon");
	            		// Lon is passed before lat. A missing or non-numeric lat or lon makes
	            		// parseDouble throw, which aborts the whole parse, and the method then
	            		// returns null.
	            		geo=new Geocache(null, 0, 0, Double.parseDouble(lon), Double.parseDouble(lat), 0, null, 2, null,null,null,null,null,null,null);
	            	} else if (localName.compareTo("name")==0) {
	            		inname=true;
	            		// Each text element starts a fresh buffer because characters may deliver
	            		// one element's text in several chunks that must be joined.
	            		sb=new StringBuilder();
	            	} else if (localName.compareTo("desc")==0) {
	            		indesc=true;
	            		sb=new StringBuilder();
	            	} else if (localName.compareTo("ele")==0) {
	            		inele=true;
	            		sb=new StringBuilder();
						}else if (localName.compareTo("time")==0) {
							intime=true;
							sb=new StringBuilder();
	            	} else if (localName.compareTo("url")==0) {
	            		inurl=true;
	            		sb=new StringBuilder();
	            	} else if (localName.compareTo("urlname")==0) {
	            		inurlname=true;
	            		sb=new StringBuilder();
	            	} else if (localName.compareTo("link") == 0) {
	            		inlink = true;
	            		// The href attribute becomes the link. The link's own text child later
	            		// fills linkNombreGeocache, through the text branch.
	            		if (inwpt)
	            			geo.linkGeocache=atts.getValue("href");
	            		sb = new StringBuilder();
					} else if (localName.compareTo("text") == 0) {
	            		intext = true;
	            		sb = new StringBuilder();
	            	} else if (localName.compareTo("cache") == 0) {
	            		incache = true;
	            		sb = new StringBuilder();
	            	} else if (localName.compareTo("ext")==0 ) {
	            		// Only ext elements inside a wpt and in this namespace are read; others
	            		// are ignored entirely.
	            		if (inwpt && uri.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
	            			inextensions=true;
	            			String tipo=atts.getValue("type");
	            			try {
	            				// If subtype is missing or not an integer, or type names no TIPO
	            				// constant (a null type also throws), the extension falls back to
	            				// TEXTO with subtype 0.
	            				int subtipo=Integer.parseInt(atts.getValue("subtype"));
	            				wptExt=new WaypointExtension(WaypointExtension.TIPO.valueOf(tipo), null, subtipo);
							} catch (Exception e) {
								wptExt=new WaypointExtension(WaypointExtension.TIPO.TEXTO, null, 0);
							}
	            			sb=new StringBuilder();
	            		}
	            	} 
	            }
	             
	            @Override
	            public void endElement(String uri, String localName,String name) throws SAXException {
	            	if (localName.compareTo("wpt")==0) {
	            		inwpt=false;
	            		// The finished cache is added only when its wpt closes, after all of its
	            		// child fields have been filled.
	            		r.add(geo);
	            	} else if (localName.compareTo("time")==0) {
	            		intime=false;
						// A time that matches none of the formats is ignored, and geo.time keeps
						// its constructor value.
						try  {
	            			if (inwpt)
	            				geo.time=leeDateTime(sb.toString());
	            		} catch (Exception e) {
						}
	            		
	            	}else if (localName.compareTo("ele")==0) {
	            		inele=false;
	            		// Non-numeric elevation text throws, aborting the parse.
	            		if (inwpt) geo.alt=(float) Double.parseDouble(sb.toString());
	            	}  else if (localName.compareTo("name")==0) {
						inname=false;
						// When a name is inside cache, idGeocache takes the name held so far, and
						// the line below then overwrites nombre. For example, wpt name "A1"
						// followed by cache/name "Old mill" leaves idGeocache "A1" and nombre "Old
						// mill".
						if (incache)
							geo.idGeocache = geo.nombre;
						if (inwpt)
							geo.nombre=sb.toString();
						
	            	} else if (localName.compareTo("desc")==0) {
						indesc=false;
						if (inwpt )
							geo.descripcion=sb.toString();
						
	            	}else if (localName.compareTo("url")==0) {
						inurl=false;
						if (inwpt )
							geo.linkGeocache=sb.toString();
						
	            	} else if (localName.compareTo("urlname")==0) {
						inurlname=false;
						if (inwpt )
							geo.linkNombreGeocache=sb.toString();
						
	            	} else if (localName.compareTo("link") == 0) {
						inlink = false;
					} else if (localName.compareTo("text") == 0) {
						intext = false;
						// Only a text element inside a link inside a wpt names the link; text
						// elsewhere is discarded.
						if (inwpt && inlink )
							geo.linkNombreGeocache = sb.toString();
	            	} else if (localName.compareTo("cache") == 0) {
						incache = false;
					} else if (localName.compareTo("ext") == 0) {
	            		if (inwpt && uri.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
		            		inextensions=false;
		            		// The extension is attached to the current cache and then cleared, so
		            		// a later ext does not reuse it.
		            		if (wptExt!=null) {
		            			wptExt.setData(sb.toString());	            			
		            			geo.extensiones.add(wptExt);
		            			wptExt=null;
		            		}
	            		}
	            	}

				}

				// The format is chosen by the shape of the string; the branch order matters
				// because a value ending in Z may also be 20 characters long.
				private Date leeDateTime(String fuente) throws Exception {
					Date r;
					if (fuente.endsWith("Z")) r=sdfZ.parse(fuente);
            		else 
            			if (fuente.length()==19) r=sdLocal.parse(fuente);
            			else r=sdf.parse(fuente);
					return r;
				}


	            @Override
	            public void characters(char[] ch, int start, int length) throws SAXException {
	        		// Only the first open flag in this chain receives text, so name takes
	        		// precedence over desc, ele and so on if elements are nested unexpectedly.
	        		String text=new String(ch, start, length);
	        		//guardo consumo de memoria usando directamente sb
	            	if (inname) {
	            		if (inwpt) sb.append(text);
						} else if (indesc) {
							if (inwpt)
								sb.append(text);
									
						} else if (inele) {
	            		if (inwpt) sb.append(text);
						} else if (intime) {
							if (inwpt)
								sb.append(text);
							
	            	} else if (inextensions) {
	            		// Extension text is gathered whenever the extension object exists; the
	            		// namespace and wpt checks were already made when it was created.
	            		if (wptExt!=null) sb.append(text);
	            	} else if (inurl) {
	            		if (inwpt) sb.append(text);
	            	} else if (inurlname) {
	            		if (inwpt) sb.append(text);
	            	} else if (intext) {
						if (inwpt && inlink)
							sb.append(text);
						}				            
	            }
	        };
	        
	        xr.setContentHandler(handler);

	        // UTF-8 is assumed unless the first line, usually the XML declaration, mentions
	        // iso-8859-1. An empty file makes readLine return null; the resulting exception is
	        // swallowed, and UTF-8 stays.
	        String encode="utf-8";
	        BufferedReader input = null;
	        try {
	        	input=new BufferedReader(new FileReader(fich));
	        	String s=input.readLine().toLowerCase();
	        	if (s.contains("iso-8859-1")) encode="iso-8859-1";
	        } catch (Exception e) {
	        } finally {
	        	if (input!=null) input.close();
	        }
	        FileInputStream fis=new FileInputStream(fich);
	        try {
	        	InputSource inputSource=new InputSource(fis);
	        	// The explicit encoding is passed to the parser along with the byte stream.
	        	inputSource.setEncoding(encode);
	        	xr.parse(inputSource);
	        } finally {
	        	fis.close();
	        }
			
		} catch (Exception e) {
			// Every failure, from opening the file to a bad number, ends here, so callers must
			// handle null.
			Log.e("oruxmaps-->","error leyendo ruta:"+fich);
			if (e.getMessage()!=null) Log.e("oruxmaps-->",e.getMessage());
			return null;
		}
		
		// Statics are cleared so that the last parsed objects are not kept alive between calls.
		curTramo = null;
		mp = null;
		pim=null;
		geo=null;
		
		return r;
	}
	
	/**
	 * Reads from the file at fich if it is non-null, otherwise from is. Returns null on any
	 * failure, and may pass the track through elevation reduction.
	 */
	public synchronized static Track doRead(String fich, InputStream is, boolean reduceElevation) {
		
		Track r=new Track();
		r.nombre=null;
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		SimpleDateFormat sdfZ=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdfZ.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat sdLocal=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
		// Maps a track type name to its numeric id; used when a type element inside trk closes.
		final HashMap<String,Integer> tiposTrack=Track.tiposTrack();
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The handlers compare local names and the extensions' namespace URI.
		spf.setNamespaceAware(true);
		try {
			SAXParser sp = spf.newSAXParser();
			
			XMLReader xr = sp.getXMLReader();
			// external entities are not needed for GPX files
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// parser does not support these features
			}
			// Final alias so that the anonymous handler can reach the track being filled.
			final Track track=r;
	
	        DefaultHandler handler=new DefaultHandler(){
	        	
	        	private StringBuilder sb;
	        	boolean inmetadata=false;
	        	boolean inwpt=false;
	        	boolean intrk=false;
	        	boolean inname=false;
	        	boolean indesc=false;
	        	boolean inrtept=false;
	        	boolean intrkpt=false;
	        	boolean inele=false;
	        	boolean intype=false;
	        	boolean intime=false;
	        	private boolean inextensions=false;
	        	private boolean inauthor=false;
	        	
	        	@Override
	    		public void startDocument() throws SAXException
	    		{
	    			super.startDocument();
	    		}
	        	
	            @Override
	            public void startElement(String uri, String localName, String name,Attributes atts) throws SAXException {
	            	
	            	if (localName.compareTo("rtept")==0) {
	            		inrtept=true;
	            		String lat=atts.getValue("lat");
	            		String lon=atts.getValue("lon");
	            		// Lon is passed before lat. Time and altitude start at 0 until the child
	            		// elements set them.
	            		mp=new PuntoTrack(Double.parseDouble(lon), Double.parseDouble(lat),0, 0);
	            	} else if (localName.compareTo("wpt")==0) {
	            		inwpt=true;
	            		String lat=atts.getValue("lat");
	            		String lon=atts.getValue("lon");
	            		pim=new PuntoInteresMapa(track, 0,0, Double.parseDouble(lon), Double.parseDouble(lat), 0, null, 1, null,null);
	            	} else if (localName.compareTo("trkpt")==0) {
	            		intrkpt=true;
	            		String lat=atts.getValue("lat");
	            		String lon=atts.getValue("lon");
	            		mp=new PuntoTrack(Double.parseDouble(lon), Double.parseDouble(lat),0, 0);
					} else if (localName.compareTo("rte")==0) {
	            		// Each rte and each trk opens a new segment; the points that follow are
	            		// added to whichever segment is current.
	            		curTramo=track.anyadeSegmento();
	            	} else if (localName.compareTo("trk")==0) {
						intrk=true;
	            		curTramo=track.anyadeSegmento();
	            	} else if (localName.compareTo("trkseg")==0) {
	            		// An empty current segment is reused. For example, trk, then trkseg, then
	            		// points, then a second trkseg: trk creates segment 1, the first trkseg
	            		// finds it empty and keeps it, and the second trkseg finds points and
	            		// creates segment 2. Without this check, each trk would start with an
	            		// empty segment.
	            		if (curTramo==null || curTramo.trackPoints.size()>0) curTramo=track.anyadeSegmento();
	            	} else if (localName.compareTo("metadata")==0) {
	            		inmetadata=true;
	            	} else if (localName.compareTo("name")==0) {
	            		inname=true;
	            		sb=new StringBuilder();
	            	} else if (localName.compareTo("desc")==0) {
	            		indesc=true;
	            		sb=new StringBuilder();
	            	} else if (localName.compareTo("bounds")==0) {
	            		//are great but we dont need it
	            	} else if (localName.compareTo("ele")==0) {
	            		inele=true;
	            		sb=new StringBuilder();
	            	}else if (localName.compareTo("time")==0) {
	            		intime=true;
	            		sb=new StringBuilder();
	            	}else if (localName.compareTo("type")==0) {
	            		intype=true;
	            		sb=new StringBuilder();
	            	} else if (localName.compareTo("ext")==0 ) {
	            		if (inwpt && uri.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
	            			inextensions=true;
	            			sb=new StringBuilder();
	            			String tipo=atts.getValue("type");
	            			try {
	            				int subtipo=Integer.parseInt(atts.getValue("subtype"));
	            				wptExt=new WaypointExtension(WaypointExtension.TIPO.valueOf(tipo), null, subtipo);
							} catch (Exception e) {
								wptExt=new WaypointExtension(WaypointExtension.TIPO.TEXTO, null, 0);
							}
	            			
	            		}
		            } else if (localName.compareTo("author")==0) {
			            // Tracked so that a name inside metadata/author is not taken as the track
			            // name.
			            inauthor=true;
		            }
	            }
	             
	            @Override
	            public void endElement(String uri, String localName,String name) throws SAXException {
					if (localName.compareTo("wpt") == 0) {
	            		inwpt=false;
	            		track.wayPoints.add(pim);
					} else if (localName.compareTo("rtept") == 0) {
	            		inrtept=false;
	            		// A point is added to curTramo, so it must follow the start of an rte, trk
	            		// or trkseg.
	            		curTramo.trackPoints.add(mp);
					} else if (localName.compareTo("trkpt") == 0) {
	            		intrkpt=false;
	            		curTramo.trackPoints.add(mp);
	            	} else if (localName.compareTo("time")==0) {
						intime=false;
						try  {
						String xxx=sb.toString();
	            		// Point times are checked first and stored as epoch milliseconds, waypoint
	            		// times as a Date, and a metadata time becomes the track start date. A
	            		// parse failure is ignored.
	            		if (inrtept || intrkpt) mp.time=leeDateTime(xxx).getTime();
	            		else if (inwpt) pim.time=leeDateTime(xxx);
		            	else if (inmetadata) track.fechaInicio=leeDateTime(xxx);
	            		} catch (Exception e) {

						}
	            	} else if (localName.compareTo("rte")==0) {
	            		
	            	} else if (localName.compareTo("trkseg")==0) {
	            		
	            	} else if (localName.compareTo("ele")==0) {
	            		inele=false;
	            		// Outside a wpt the altitude goes to the current point as an int, so a
	            		// fraction is truncated; for example, 123.9 becomes 123.
	            		Double tmp = Double.parseDouble(sb.toString());
		            	if (inwpt) pim.alt=tmp.floatValue();
						else mp.alt=tmp.intValue();
	            	} else if (localName.compareTo("metadata")==0) {
	            		inmetadata=false;
	            	} else if (localName.compareTo("name")==0) {
						inname=false;
						if (inwpt) pim.nombre=sb.toString();
			            else if (inmetadata && !inauthor) track.nombre=sb.toString();
	            	} else if (localName.compareTo("desc")==0) {
						indesc=false;
						if (inwpt) pim.descripcion=sb.toString();
						else if (inmetadata) track.descripcion=sb.toString();
	            	} else if (localName.compareTo("trk")==0) {
						intrk=false;
	            	} else if (localName.compareTo("type")==0) {
	            		intype=false;
	            		if (inwpt) {
	            			// An unknown waypoint type name gives type 1. Inside trk, an unknown
	            			// name gives type 0. A type anywhere else is read but not stored.
	            			PuntoInteresMapa.TiposWpts.TipoWpt tw=PuntoInteresMapa.tiposWpts.getTipoWpt(sb.toString());
	            			if (tw==null) pim.tipo=1;
	            			else pim.tipo=tw.id;
	            		} else if (intrk) {
	            			Integer t=tiposTrack.get(sb.toString());
	            			if (t==null) track.tipo=0;
	            			else track.tipo=t;
	            		}
	            	} else if (localName.compareTo("ext")==0) {
	            		if (inwpt && uri.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
		            		inextensions=false;
		            		if (wptExt!=null) {
		            			wptExt.setData(sb.toString());	 
		            			
		            			// The extension is attached to the current waypoint and then
		            			// cleared.
		            			pim.extensiones.add(wptExt);
		            			wptExt=null;
		            		}
	            		}
		            } else if (localName.compareTo("author")==0) {
			            inauthor = false;
		            }
	            }

				// Same format choice as in doReadGeos: trailing Z means UTC, 19 characters means
				// the default zone, and anything else needs an offset.
				private Date leeDateTime(String fuente) throws Exception {
					Date r;
					if (fuente.endsWith("Z")) r=sdfZ.parse(fuente);
            		else 
            			if (fuente.length()==19) r=sdLocal.parse(fuente);
            			else r=sdf.parse(fuente);
					return r;
				}


	            @Override
	            public void characters(char[] ch, int start, int length) throws SAXException {
	        		String text=new String(ch, start, length);
	        		//guardo consumo de memoria usando directamente sb
	            	if (inname) {
	            		// Names and descriptions are only collected for waypoints and metadata;
	            		// track and route names are dropped.
	            		if (inwpt || inmetadata) sb.append(text);
	            	} else
	            	if (indesc) {
	            		if (inwpt || inmetadata) sb.append(text);
	            	} else
	            	if (inele) {
	            		// Elevation and type text is gathered wherever the element appears, since
	            		// endElement decides where it goes.
	            		sb.append(text);
					} else if (intime) {
	            		if (inwpt || inrtept || intrkpt || inmetadata) sb.append(text);
	            	} else if (inextensions) {
	            		if (wptExt!=null) sb.append(text);
	            	} else if (intype) {
	            			sb.append(text);
	            	}
	            }
	        };
	        
	        xr.setContentHandler(handler);

	        String encode="utf-8";
	        // Encoding detection needs a path; a stream source is always parsed as UTF-8.
	        if (fich!=null) {
	        	BufferedReader input = null;
	            try {
	            	input=new BufferedReader(new FileReader(fich));
	            	String s=input.readLine().toLowerCase();
	            	if (s.contains("iso-8859-1")) encode="iso-8859-1";
	        	} catch (Throwable e) {
	        	} finally {
	        		if (input!=null) input.close();
	        	}
	        }
	        InputSource inputSource;
	        FileInputStream fis=null;
	        // fis is kept so that only a stream this method opened is closed; the caller's stream
	        // is left open.
	        if (fich!=null) inputSource=new InputSource(fis=new FileInputStream(fich));
	        else inputSource=new InputSource(is);
	        try {
	        	inputSource.setEncoding(encode);
	        	xr.parse(inputSource);
	        } finally {
	        	if (fis!=null) fis.close();
	        }
			
		} catch (Exception e) {
			Log.e("oruxmaps-->","error leyendo ruta:"+fich);
			if (e.getMessage()!=null) Log.e("oruxmaps-->",e.getMessage());
			return null;
		}
		
		curTramo=null;
		mp=null;
		pim=null;
		
		// If no name came from metadata, a stream gets "Track_OruxMaps_" plus the current
		// milliseconds. A file gets its file name with every ".gpx" or ".GPX" removed, so
		// "ruta.gpx" becomes "ruta".
		if (r.nombre==null || r.nombre.length()==0) {
			if (fich==null) 
				  r.nombre="Track_OruxMaps_"+System.currentTimeMillis();
			else {
			  File f=new File(fich);
			  r.nombre=f.getName().replace(".gpx", "").replace(".GPX", "");
			}
		}
		
		// The track is replaced by whatever KmlReaderDOM.reduce returns when reduction is
		// requested.
		if (reduceElevation) r=KmlReaderDOM.reduce(r);
		return r;
	}
}
