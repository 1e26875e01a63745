/*
 * Static helpers that export a recorded track to GPX or KML files or an in-memory buffer, build
 * HTML statistics text for a track or segment, work out bounding boxes and enclosed areas, and
 * fill a grid with one white bitmap. The file savers build a file name from the cleaned track name
 * and start time, then stream XML through a Writer. guardarTrackGPX and trackToGPX share the GPX
 * body in writeGPX, which places the output of generaStats into the track description. Waypoints
 * and segments are read only while holding the track's matching read locks, and display units and
 * localized labels come from the AppStatus singleton.
 */
package com.ixdeto.tinytab.utilidades;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.Log;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.geoloc.Translator;
import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.WaypointExtension;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Utilities {
	
	/**
	 * Public index constants for longitude and latitude; nothing in this class reads them.
	 */
	public static final int LONGITUD = 0;
	public static final int LATITUD = 1;
		
	/**
	 * Indices into the four-element bounds array built by getMaxMinCoord and read when writing the
	 * GPX bounds element.
	 */
	private static int MINLAT = 0;
	private static int MINLON = 1;
	private static int MAXLAT = 2;
	private static int MAXLON = 3;
	
	//quita los caracteres no válidos en nombres de archivo
	public static String reemplazaCharNoValidos(String nombre){
		//quitamos los caracteres <>:"'/|?* y cambiamos los saltos de línea por _
		return nombre.replace("<", "")
								.replace(">", "")
								.replace("\"", "")
								.replace("'", "")
								.replace(":", "")
								.replace("?", "")
								.replace("/", "")
								.replace("|", "")
								.replace("*", "")
								.replace('\n', '_');
	}
	
	/**
	 * f is joined directly to the name, so it must already end with a path separator. Sets
	 * track.nombre to "" when it was null, and sets track.dirFile before any data is written.
	 */
	public static boolean guardarTrackGPX(String f, Track track) {
		// The file suffix uses the default time zone, while the GPX content is written in UTC.
		SimpleDateFormat sufix = new SimpleDateFormat("yyyyMMdd'_'HHmm");
		String sufixx;
		// Tracks without a start time are named after the current moment instead.
		if (track.fechaInicio==null){
			sufixx = sufix.format(new Date());
		}else{
			sufixx=sufix.format(track.fechaInicio);
		}
		if (track.nombre==null) track.nombre="";
		String mapFileName = reemplazaCharNoValidos(track.nombre);
		
		// Produces a path of the form <f><cleaned name>__<yyyyMMdd_HHmm>.gpx, so saving the same
		// track twice within one minute targets the same path.
		String s = f+mapFileName+"__"+sufixx+".gpx";
		try {
			FileOutputStream file = new FileOutputStream(s);
			track.dirFile=s;
			BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(file, "UTF-8"));
			// writeGPX closes the writer itself on both success and failure.
			if (!writeGPX(track,fw,"UTF-8")) return false;
		} catch (Exception e) {
			Log.e("oruxmaps-->","error creando tracklog:"+s);
			return false;
		}
		return true;
	}
	//guarda como gpx en memoria
	public static ByteArrayOutputStream trackToGPX(Track track,String enc){
		// The buffer is filled with whatever writeGPX produced. It becomes null only if creating
		// the writer throws, for example when enc is not a supported charset name.
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		try {
			BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(file, enc));
			// The boolean result is not checked here, so a failed write still returns a possibly
			// partial buffer.
			writeGPX(track,fw,enc);
		} catch (Exception e) {
			Log.e("oruxmaps-->","error creando tracklog:");
			file=null;
		}
		
		return file;
	}
	
	//IO comun
	public static boolean writeGPX(Track track, Writer fw, String enc) throws Exception{
		// creamos el formato fecha
		String time;
		// The 'Z' is a literal and the zone is set to UTC on the next line, so every time written
		// in this GPX is UTC and carries a correct zone marker.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		AppStatus app = AppStatus.getInstance();
		Context ctx = app;
		// Metadata time is the track start, or the current time when none is recorded.
		if (track.fechaInicio==null){
			time = sdf.format(new Date());
		}else{
			time = sdf.format(track.fechaInicio);
		}
		
		try {
			
			//cabecera
			fw.write("<?xml version=\"1.0\" encoding=\""+enc+"\" standalone=\"no\" ?>\n");
			// Vamos a GPX 1.1
			fw.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" creator=\"OruxMaps\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
			// datos generales
			fw.write("<metadata>\n"+
					"<name><![CDATA["+(track.nombre!=null?track.nombre:"")+"]]></name>\n"+
					"<desc><![CDATA["+(track.descripcion!=null?track.descripcion:"")+"]]></desc>\n"+
					"<link href=\"http://www.oruxmaps.com\">\n"+
					"<text>OruxMaps</text>\n"+
					"</link>\n"+
					"<time>"+time+"</time>");
	
			// Defaults to zeros so the bounds element still has values to print.
			double[] ds=new double[]{0,0,0,0};
			try{
				// obtiene las coordenadas máximas y mínimas
				track.cierreSegementos.readLock().lock();
				// Bounds are computed under the segments read lock, which is released before any
				// waypoint is written.
				ds = getMaxMinCoord(track.segmentos);
			} finally {
				track.cierreSegementos.readLock().unlock();
			}
			// Written inside the still-open metadata element, after its time element.
			fw.write("<bounds maxlat=\""+ds[MAXLAT]+"\" maxlon=\""+ds[MAXLON]+"\" minlat=\""+ds[MINLAT]+"\" minlon=\""+ds[MINLON]+"\"/>\n");
			fw.write("</metadata>\n");
			
			try {
				// The waypoint list is held under its own read lock for the whole waypoint loop.
				track.cierreWpts.readLock().lock();
				// waypoints
				for (PuntoInteresMapa mp:track.wayPoints)
				{
					fw.write("<wpt lat=\""+mp.lat+"\" lon=\""+mp.lon+"\">\n");
					// Waypoint elevation is truncated to an int, while track point elevation below
					// is written as is.
					fw.write("<ele>"+(int)mp.alt+"</ele>\n");
					if (mp.time!=null) 
						fw.write("<time>"+ sdf.format(mp.time)+ "</time>\n");
					fw.write("<name><![CDATA["+(mp.nombre!=null?mp.nombre:"")+"]]></name>\n");
					fw.write("<desc><![CDATA["+(mp.descripcion!=null?mp.descripcion:"")+"]]></desc>\n");
					fw.write("<sym>Waypoint</sym>\n");
					// The application context is needed to resolve the waypoint type text.
					fw.write("<type>"+mp.getTipo(ctx)+"</type>\n");
					//extensiones om
					if (mp.extensiones.size()>0){
						// Extensions are written only when the waypoint has at least one, each as
						// an om:ext entry with subtype 0.
						fw.write("<extensions>\n");
						fw.write("<om:oruxmapsextensions xmlns:om=\"http://www.oruxmaps.com/oruxmapsextensions/1/0\">\n");
						for (WaypointExtension wptExt:mp.extensiones){
							fw.write("<om:ext type=\""+wptExt.tipo.toString()+"\" subtype=\"0\">"+wptExt.getData()+"</om:ext>\n");
						}
						fw.write("</om:oruxmapsextensions>\n");
						fw.write("</extensions>\n");
					}
					fw.write("</wpt>\n");
				} // fin Waypoints
			} finally {
				track.cierreWpts.readLock().unlock();
			}
			// Fetched once so that each track point can be matched against the same heart-rate
			// log.
			HeartLogger.HeartBeatLog hb = track.getCurrentHeartLog();
			// trkpt
			// si en segmentos hay algo!
			if ((track.segmentos!=null) && (track.segmentos.size()>0)){
				// The trk element is skipped entirely when there are no segments. The waypoint and
				// bpm parts are still written in that case.
				fw.write("<trk>\n"+
						"<name><![CDATA["+(track.nombre!=null?track.nombre:"")+"]]></name>\n");
						// The track description carries the HTML statistics from generaStats
						// inside CDATA.
						fw.write("<desc><![CDATA["+generaStats(track)+"]]></desc>\n");
						fw.write("<type>"+track.getTipo()+"</type>\n");
				try {
					// The segments read lock is taken a second time for the point loop, so points
					// added between the two locks may fall outside the bounds written earlier.
					track.cierreSegementos.readLock().lock();
					for (Track.TrackSeg seg:track.segmentos)
					{
						fw.write("<trkseg>\n");
						for (PuntoTrack mp:seg.trackPoints)
						{
							fw.write("<trkpt lat=\""+mp.lat+"\" lon=\""+mp.lon+"\">\n");
							fw.write("<ele>"+mp.alt+"</ele>\n");
							// A time of 0 or less means none was recorded, so no time element is
							// written for that point.
							if (mp.time>0) fw.write("<time>"+  sdf.format(mp.time)+ "</time>\n");
							// pulso en formato gpxtpx
							if (hb!=null) {
								// Asks the log for the best pulse at this point's timestamp. Only
								// a positive result adds a gpxtpx heart-rate extension.
								int hr = hb.mejorPulso(mp.time);
								if(hr>0){
									fw.write("<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>"+ hr + "</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions>");
								}
							}
							fw.write("</trkpt>\n");
						}
						fw.write("</trkseg>\n");
					}
				} finally {
					track.cierreSegementos.readLock().unlock();
				}
					fw.write("</trk>\n");
			}
			//extensions
			if (hb!= null){
				// The raw bpm log is written after the track as one "value time" pair per line.
				fw.write("<extensions>\n");
				fw.write("<om:bpm  xmlns:om=\"http://www.oruxmaps.com/oruxmapsextensions/1/0\">\n" );
				// bpm and bpmTime are read with the same index, so bpmTime must hold at least as
				// many entries as bpm.
				int cont=hb.bpm.size();
				for (int i=0;i<cont;i++){
					fw.write(String.valueOf(hb.bpm.get(i)));
					fw.write(' ');
					fw.write(sdf.format(hb.bpmTime.get(i)));
					fw.write('\n');
				}
				fw.write("</om:bpm>\n");
				fw.write("</extensions>\n");
			}
			fw.write("</gpx>\n");
			// Closing flushes the BufferedWriter. Without it, the file or byte buffer would be
			// left incomplete.
			fw.close();
		} catch (Exception e) {
			Log.e("oruxmaps-->","error creando tracklog");
			// On failure the writer is still closed, and any partial output stays in the
			// destination.
			try { fw.close(); } catch (Exception ignored) { }
			return false;
		}
		return true;
				
	}
	
	//guarda como kml
	public static boolean guardarTrackKML(String f, Track track) {
		// Same naming scheme as the GPX saver, but with a .kml extension.
		SimpleDateFormat sufix = new SimpleDateFormat("yyyyMMdd'_'HHmm");
		String sufixx;
		if (track.fechaInicio==null){
			sufixx = sufix.format(new Date());
		}else{
			sufixx=sufix.format(track.fechaInicio);
		}
		if (track.nombre==null) track.nombre="";
		String mapFileName = reemplazaCharNoValidos(track.nombre);
						
		boolean ok=true;
		String s = f+mapFileName+"__"+sufixx+".kml";
		FileOutputStream file = null;
		try {
			file = new FileOutputStream(s);
			track.dirFile=s;
			
			// "UTF8" is an accepted alias of the UTF-8 charset used in the XML declaration.
			BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(file, "UTF8"));
			fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			// Produces one KML document holding a Waypoints folder, then a Tracks folder, then a
			// shared waypoint style.
			fw.write("<kml xmlns=\"http://earth.google.com/kml/2.2\">\n");
			fw.write("<Document>\n");
			fw.write("<name><![CDATA["+(track.nombre!=null?track.nombre:"")+"]]></name>\n");
			// The description joins the user text and the statistics HTML with no separator
			// between them.
			fw.write("<description><![CDATA["+(track.descripcion!=null?track.descripcion:"")+generaStats(track)+"]]></description>\n");
			// Estructura de Waypoints
			fw.write("<Folder>\n");
			fw.write("<name>Waypoints</name>\n");
			
			try {
				// Waypoints are read under the waypoint read lock, as in the GPX writer.
				track.cierreWpts.readLock().lock();
				for (PuntoInteresMapa mp:track.wayPoints)
				{
					fw.write("<Placemark>\n");
					fw.write("<name><![CDATA["+(mp.nombre!=null?mp.nombre:"")+"]]></name>\n");
					fw.write("<description><![CDATA["+(mp.descripcion!=null?mp.descripcion:"")+"]]></description>\n");
					fw.write("<Point>\n");
					fw.write("<altitudeMode>clampToGround</altitudeMode>\n");
					// KML coordinates are ordered longitude, latitude, altitude, which is the
					// reverse of the GPX attribute order.
					fw.write("<coordinates>"+mp.lon+","+mp.lat+","+mp.alt+"</coordinates>\n");
					fw.write("</Point>\n");
					// Points to the gv_waypoint style defined after the Tracks folder.
					fw.write("<styleUrl>#gv_waypoint</styleUrl>\n");
					fw.write("</Placemark>\n");
				}
			} finally {
				track.cierreWpts.readLock().unlock();
			}
			fw.write("<visibility>1</visibility>\n");
			fw.write("</Folder>\n");
			// Estructura de Tracks
			fw.write("<Folder>\n");
			fw.write("<name>Tracks</name>\n");
			
			try {
				track.cierreSegementos.readLock().lock();
				// Each segment becomes its own placemark with a single clamped-to-ground line,
				// using the segment's own name and description.
				for (Track.TrackSeg seg:track.segmentos)
				{
					fw.write("<Placemark>\n");
					fw.write("<name><![CDATA["+(seg.name!=null?seg.name:"")+"]]></name>\n");
					
					fw.write("<description><![CDATA["+(seg.desc!=null?seg.desc:"")+"]]></description>");
					fw.write("<MultiGeometry>\n");
					fw.write("<LineString>\n");
					fw.write("<altitudeMode>clampToGround</altitudeMode>\n");
					fw.write("<coordinates>\n");
			
					for (PuntoTrack mp:seg.trackPoints)
					{
						// One lon,lat,alt line per point, all inside one coordinates element.
						fw.write(mp.lon+","+mp.lat+","+mp.alt+"\n");
					}
					fw.write("</coordinates>\n");
					fw.write("<tessellate>1</tessellate>\n");
					fw.write("</LineString>\n");
					fw.write("</MultiGeometry>\n");
					fw.write("<Style><LineStyle><color>FFE600E6</color><width>4</width></LineStyle></Style>\n");
					fw.write("</Placemark>\n");
				}
			} finally {
				track.cierreSegementos.readLock().unlock();
			}
			fw.write("<open>0</open>\n");
			fw.write("<visibility>1</visibility>\n");
			fw.write("</Folder>\n");
			// Estilo wpt
			fw.write("<Style id=\"gv_waypoint\"><BalloonStyle><text><![CDATA[<p align=\"left\"><font size=\"+1\"><b>$[name]</b></font></p> <p align=\"left\">$[description]</p>]]></text></BalloonStyle><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/pal4/icon29.png</href></Icon><color>FFFFFFFF</color><colorMode>normal</colorMode><hotSpot x=\"0.5\" xunits=\"fraction\" y=\"0.5\" yunits=\"fraction\" /></IconStyle><LabelStyle><color>FFFFFFFF</color></LabelStyle></Style>");
			
			// These open and visibility elements apply to the Document itself.
			fw.write("<open>1</open>\n");
			fw.write("<visibility>1</visibility>\n");
			// Fin
			fw.write(" </Document>\n");
			fw.write("</kml>\n");
			fw.close();
		} catch (Exception e) {
			Log.e("oruxmaps-->","error creando tracklog:"+s);
			// On failure only the raw stream is closed. The method returns false, and
			// track.dirFile is left pointing at the partial file.
			if (file!=null) try { file.close(); } catch (Exception ignored) { }
			ok=false;
		}
		return ok;
	}

	//Genera estadisticas del track
	public static String generaStats(Track tr){

		// Builds an HTML fragment of whole-track statistics, each value scaled by the AppStatus
		// unit coefficients and followed by the matching unit label.
		StringBuilder sb = new StringBuilder();
		// Labels come from the application's string resources, so the text follows the device
		// language.
		AppStatus st = AppStatus.getInstance();
		Resources r = st.getResources();

		sb.append("<h1>OruxMaps</h1><br />");
		sb.append("<hr align=\"center\" width=\"480\" style=\"height: 2px; width: 517px\"/>");
		sb.append("<h2>").append(r.getString(R.string.nombre)).append(": ").append(tr.nombre).append("</h2><br />");
		// The kk pattern prints hours 1 to 24.
		sb.append("<p>").append(r.getString(R.string.hora_ini)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm", tr.fechaInicio)).append("</p>");
		// The end time line is written only when the track has a last point.
		PuntoTrack pt = tr.ultimoPunto();
		if (pt!= null) sb.append("<p>").append(r.getString(R.string.hora_fin)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm", pt.time)).append("</p>");
		// Elapsed time is split into hours and leftover minutes. For example, 5,430,000 ms gives 1
		// hour, a remainder of 1,830,000 ms, and therefore 30 minutes.
		sb.append("<p>").append(r.getString(R.string.pref_dash_dist)).append(": ").append(StringUtilities.df1.format(tr.distanceTot * st.coefUnitsDist)).append(st.unitsDist).append(" (").append(StringUtilities.formatter00.format(tr.timeElapseTot / 3600000)).append(":").append(StringUtilities.formatter00.format(((int)(tr.timeElapseTot-(3600000L * (tr.timeElapseTot/3600000))))/(60000))).append(")").append("</p>");
		// Moving time is elapsed time minus stopped time, split the same way. For example,
		// 7,200,000 minus 900,000 gives 6,300,000 ms, which is 1 hour and 45 minutes.
		sb.append("<p>").append(r.getString(R.string.time_mov)).append(": ").append(StringUtilities.formatter00.format((tr.timeElapseTot - tr.timeNoMovTot) / 3600000L)).append(":").append(StringUtilities.formatter00.format(((int) (tr.timeElapseTot - tr.timeNoMovTot - 3600000L * ((tr.timeElapseTot - tr.timeNoMovTot) / 3600000L))) / 60000)).append("</p>");
		sb.append("<p>").append(r.getString(R.string.pref_dash_avgspeed)).append(": ").append(StringUtilities.df1.format(tr.avgSpeedTot*st.coefUnitsVelo)).append(st.unitsVelo).append("</p>");
		sb.append("<p>").append(r.getString(R.string.avgspeedMov)).append(": ").append(StringUtilities.df1.format(tr.avgSpeedMovTot * st.coefUnitsVelo)).append(st.unitsVelo).append("</p>");
		sb.append("<p>").append(r.getString(R.string.v_max)).append(": ").append(StringUtilities.df1.format(tr.maxSpeedTot * st.coefUnitsVelo)).append(st.unitsVelo).append("</p>");
		// Altitude extremes are printed only when the minimum is below the int maximum or the
		// maximum is above the int minimum.
		if (tr.minAltTot < Integer.MAX_VALUE) sb.append("<p>").append(r.getString(R.string.alt_min)).append(": ").append((int) (tr.minAltTot * st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		if (tr.maxAltTot > Integer.MIN_VALUE) sb.append("<p>").append(r.getString(R.string.alt_max)).append(": ").append((int) (tr.maxAltTot * st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		// Both climb and descent times must be positive before either rate is printed, which
		// avoids dividing by zero.
		if ((tr.timeDownTot>0) && (tr.timeUpTot>0)){
			// Climb rate per hour is ascent times 3,600,000 divided by climb milliseconds. For
			// example, 300 ascent units over 1,800,000 ms gives 600 per hour.
			sb.append("<p>").append(r.getString(R.string.velo_up)).append(": ").append(StringUtilities.df1.format(tr.upAltTot*st.coefUnitsAlt*3600000/tr.timeUpTot)).append(st.unitsAlt).append("/h").append("</p>");
			sb.append("<p>").append(r.getString(R.string.velo_down)).append(": ").append(StringUtilities.df1.format(tr.downAltTot*st.coefUnitsAlt*3600000/tr.timeDownTot)).append(st.unitsAlt).append("/h").append("</p>");
		}
		sb.append("<p>").append(r.getString(R.string.pref_dash_upalt)).append(": ").append((int)(tr.upAltTot * st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		sb.append("<p>").append(r.getString(R.string.pref_dash_downalt)).append(": ").append((int)(tr.downAltTot * st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		// Climb and descent times are shown as hours and remaining minutes.
		long h = (tr.timeUpTot / 3600000L);
		sb.append("<p>").append(r.getString(R.string.tiempo_up)).append(": ").append(StringUtilities.formatter00.format(h)).append(":").append(StringUtilities.formatter00.format((tr.timeUpTot - 3600000L * h) / 60000L)).append("</p>");
		h = (tr.timeDownTot / 3600000L);
		sb.append("<p>").append(r.getString(R.string.tiempo_down)).append(": ").append(StringUtilities.formatter00.format(h)).append(":").append(StringUtilities.formatter00.format((tr.timeDownTot - 3600000L * h) / 60000L)).append("</p>");
		sb.append("<hr align=\"center\" width=\"480\" style=\"height: 2px; width: 517px\"/>");
		return sb.toString();
	}
	//Genera estadisticas del segmento
	public static String generaStats(Track.TrackSeg tr){

		// The segment version of generaStats. It has no heading or rule lines, and its end time is
		// start plus elapsed rather than a last point.
		StringBuilder sb = new StringBuilder();
		AppStatus st = AppStatus.getInstance();
		Resources r = st.getResources();

		// A null segment name prints as empty.
		sb.append("<br /><h3>").append(r.getString(R.string.nombre)).append(": ").append(tr.name!=null?tr.name:"").append("</h3><br />");
		sb.append("<p>").append(r.getString(R.string.hora_ini)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm", tr.timeStart)).append("</p>");
		// The end time is derived as timeStart + timeElapse.
		sb.append("<p>").append(r.getString(R.string.hora_fin)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm", tr.timeStart+tr.timeElapse)).append("</p>");
		// Same hours:minutes split as the track version, applied to this segment's elapsed and
		// moving times.
		sb.append("<p>").append(r.getString(R.string.pref_dash_dist)).append(": ").append(StringUtilities.df1.format(tr.distance * st.coefUnitsDist)).append(st.unitsDist).append(" (").append(StringUtilities.formatter00.format(tr.timeElapse / 3600000)).append(":").append(StringUtilities.formatter00.format(((int)(tr.timeElapse-(3600000 * (tr.timeElapse/3600000))))/(60000))).append(")").append("</p>");
		sb.append("<p>").append(r.getString(R.string.time_mov)).append(": ").append(StringUtilities.formatter00.format((tr.timeElapse - tr.timeNoMov) / 3600000)).append(":").append(StringUtilities.formatter00.format(((int)(tr.timeElapse-tr.timeNoMov-(3600000 * ((tr.timeElapse-tr.timeNoMov)/3600000))))/(60000))).append("</p>");
		sb.append("<p>").append(r.getString(R.string.pref_dash_avgspeed)).append(": ").append(StringUtilities.df1.format(tr.avgSpeed*st.coefUnitsVelo)).append(st.unitsVelo).append("</p>");
		sb.append("<p>").append(r.getString(R.string.avgspeedMov)).append(": ").append(StringUtilities.df1.format(tr.avgSpeedMov * st.coefUnitsVelo)).append(st.unitsVelo).append("</p>");
		sb.append("<p>").append(r.getString(R.string.v_max)).append(": ").append(StringUtilities.df1.format(tr.maxSpeed * st.coefUnitsVelo)).append(st.unitsVelo).append("</p>");

		// The same altitude and rate guards as the track version apply to the segment fields.
		if (tr.minAlt < Integer.MAX_VALUE) sb.append("<p>").append(r.getString(R.string.alt_min)).append(": ").append((int)(tr.minAlt * st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		if (tr.maxAlt > Integer.MIN_VALUE) sb.append("<p>").append(r.getString(R.string.alt_max)).append(": ").append((int)(tr.maxAlt * st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		if ((tr.timeDown>0) && (tr.timeUp>0)){
			sb.append("<p>").append(r.getString(R.string.velo_up)).append(": ").append(StringUtilities.df1.format(tr.upAlt*st.coefUnitsAlt*3600000/tr.timeUp)).append(st.unitsAlt).append("/h").append("</p>");
			sb.append("<p>").append(r.getString(R.string.velo_down)).append(": ").append(StringUtilities.df1.format(tr.downAlt*st.coefUnitsAlt*3600000/tr.timeDown)).append(st.unitsAlt).append("/h").append("</p>");
		}
		sb.append("<p>").append(r.getString(R.string.pref_dash_upalt)).append(": ").append((int)(tr.upAlt * st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		sb.append("<p>").append(r.getString(R.string.pref_dash_downalt)).append(": ").append((int)(tr.downAlt * st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		long h = (tr.timeUp / 3600000L);
		sb.append("<p>").append(r.getString(R.string.tiempo_up)).append(": ").append(StringUtilities.formatter00.format(h)).append(":").append(StringUtilities.formatter00.format((tr.timeUp - 3600000L * h) / 60000L)).append("</p>");
		h = (tr.timeDown / 3600000L);
		sb.append("<p>").append(r.getString(R.string.tiempo_down)).append(": ").append(StringUtilities.formatter00.format(h)).append(":").append(StringUtilities.formatter00.format((tr.timeDown - 3600000L * h) / 60000L)).append("</p>");


		return sb.toString();
	}
	//Genera estadísticas en bloques div
	public static String generaStats2(Track.TrackSeg tr){

		// Builds the same segment figures as generaStats, but pairs them in div rows separated by
		// tabs.
		StringBuilder sb = new StringBuilder();
		AppStatus st = AppStatus.getInstance();
		Resources r = st.getResources();

		sb.append("<br /><h3>").append(r.getString(R.string.nombre)).append(": ").append(tr.name!=null?tr.name:"").append("</h3><br />");
		// Start and end share one row, with the end computed as start plus elapsed.
		sb.append("<div>\n")
		.append(r.getString(R.string.hora_ini)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm", tr.timeStart))
		.append("\t\t")
		.append(r.getString(R.string.hora_fin)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm", tr.timeStart+tr.timeElapse))
		.append("</div>\n");
		sb.append("<div>\n");
		sb.append(r.getString(R.string.pref_dash_dist)).append(": ").append(StringUtilities.df1.format(tr.distance * st.coefUnitsDist)).append(st.unitsDist).append(" (").append(StringUtilities.formatter00.format(tr.timeElapse / 3600000)).append(":").append(StringUtilities.formatter00.format(((int)(tr.timeElapse-(3600000 * (tr.timeElapse/3600000))))/(60000))).append(")");
		sb.append("</div>\n");
		sb.append("<div>\n").append(r.getString(R.string.time_mov)).append(": ").append(StringUtilities.formatter00.format((tr.timeElapse - tr.timeNoMov) / 3600000)).append(":").append(StringUtilities.formatter00.format(((int)(tr.timeElapse-tr.timeNoMov-(3600000 * ((tr.timeElapse-tr.timeNoMov)/3600000))))/(60000)))
		.append("\t\t")
		.append(r.getString(R.string.pref_dash_avgspeed)).append(": ").append(StringUtilities.df1.format(tr.avgSpeed*st.coefUnitsVelo)).append(st.unitsVelo)
		.append("</div>\n");
		sb.append("<div>\n").append(r.getString(R.string.avgspeedMov)).append(": ").append(StringUtilities.df1.format(tr.avgSpeedMov * st.coefUnitsVelo)).append(st.unitsVelo);
		sb.append("\t\t").append(r.getString(R.string.v_max)).append(": ").append(StringUtilities.df1.format(tr.maxSpeed * st.coefUnitsVelo)).append(st.unitsVelo).append("</div>\n");

		// The altitude row also requires both extremes to be non-zero, so a segment with a zero
		// minimum or maximum omits it.
		if ((tr.minAlt < Integer.MAX_VALUE) && (tr.maxAlt > Integer.MIN_VALUE) && (tr.minAlt!=0) && (tr.maxAlt!=0)){
			sb.append("<div>\n").append(r.getString(R.string.alt_min)).append(": ").append((int)(tr.minAlt * st.coefUnitsAlt)).append(st.unitsAlt);
			sb.append("\t\t").append(r.getString(R.string.alt_max)).append(": ").append((int)(tr.maxAlt * st.coefUnitsAlt)).append(st.unitsAlt).append("</div>\n");
		}

		// Rates need both times positive to avoid division by zero.
		if ((tr.timeDown>0) && (tr.timeUp>0)){
			sb.append("<div>\n").append(r.getString(R.string.velo_up)).append(": ").append(StringUtilities.df1.format(tr.upAlt*st.coefUnitsAlt*3600000/tr.timeUp)).append(st.unitsAlt).append("/h");
			sb.append("\t\t").append(r.getString(R.string.velo_down)).append(": ").append(StringUtilities.df1.format(tr.downAlt*st.coefUnitsAlt*3600000/tr.timeDown)).append(st.unitsAlt).append("/h").append("</div>\n");
		}
		// The ascent/descent row is written only when at least one is positive.
		if ((tr.upAlt>0) || (tr.downAlt>0)){
			sb.append("<div>\n").append(r.getString(R.string.pref_dash_upalt)).append(": ").append((int)(tr.upAlt * st.coefUnitsAlt)).append(st.unitsAlt);
			sb.append("\t\t").append(r.getString(R.string.pref_dash_downalt)).append(": ").append((int)(tr.downAlt * st.coefUnitsAlt)).append(st.unitsAlt).append("</div>\n");
		}
		// The climb/descent time row is written when either time is positive.
		if ((tr.timeDown>0) || (tr.timeUp>0)){
			long h = (tr.timeUp / 3600000L);
			sb.append("<div>\n").append(r.getString(R.string.tiempo_up)).append(": ").append(StringUtilities.formatter00.format(h)).append(":").append(StringUtilities.formatter00.format((tr.timeUp - 3600000L * h) / 60000L));
			h = (tr.timeDown / 3600000L);
			sb.append("\t\t").append(r.getString(R.string.tiempo_down)).append(": ").append(StringUtilities.formatter00.format(h)).append(":").append(StringUtilities.formatter00.format((tr.timeDown - 3600000L * h) / 60000L)).append("</div>\n");
		}

		return sb.toString();
	}
	
	//Genera estadisticas parciales por km, milla o milla náutica del track
	public static String generaStatsPartials(Track tr){

		// Builds an HTML table of splits for each segment: cumulative distance, split time, pace,
		// speed, ascent and descent.
		StringBuilder sb = new StringBuilder();
		AppStatus st = AppStatus.getInstance();
		Resources r = st.getResources();
		
		double dist = 0;
		String units=null;
		
		
		// Picks the split unit from the user's distance label. Metric labels use 1000 (km),
		// imperial labels use the statute mile, and " NM" uses the nautical mile. Any other label
		// leaves dist at 0 and units null.
		if (st.unitsDist.equals(" km") || st.unitsDist.equals(" m")){
			dist = 1000;
			units=" km";
		}else if (st.unitsDist.equals(" mi") || st.unitsDist.equals(" ft") || st.unitsDist.equals(" yd")){
			// One statute mile in the same base distance unit as the 1000 used for km.
			dist =  1609.344000614692;
			units=" mi";
		}else if (st.unitsDist.equals(" NM")){
			// One nautical mile in the same base unit.
			dist = 1852.000001563088;
			units=" NM";
		}
		
		// Splits get longer on long tracks to keep the table short.
		int coef = 1;
		
		// Above 1,000,000 the splits span 100 units, and above 100,000 they span 10. For example,
		// a 150,000 track in km gets 10 km splits.
		if (tr.distanceTot>1000000f) coef = 100;
		else 
		if (tr.distanceTot>100000f) coef = 10;
		
		sb.append("<table border=\"1\">\n");
		sb.append("<tr>\n");
		sb.append("<th>\n").append(r.getString(R.string.dist_t)).append("</th>\n");
		sb.append("<th>\n").append(r.getString(R.string.time_t)).append("</th>\n");
		sb.append("<th>\n").append(r.getString(R.string.pace_t)).append("</th>\n");
		sb.append("<th>\n").append(r.getString(R.string.velo_t)).append("</th>\n");
		sb.append("<th>\n").append(r.getString(R.string.altup_t)).append("</th>\n");
		sb.append("<th>\n").append(r.getString(R.string.altdown_t)).append("</th>\n");
		sb.append("</tr>\n");
		sb.append("<tr>\n");
		sb.append("<td>\n").append(units).append("</td>\n");
		sb.append("<td>\n").append("mm:ss").append("</td>\n");
		sb.append("<td>\n").append(units+"/h").append("</td>\n");
		sb.append("<td>\n").append(st.unitsVelo).append("</td>\n");
		sb.append("<td>\n").append(st.unitsAlt).append("</td>\n");
		sb.append("<td>\n").append(st.unitsAlt).append("</td>\n");
		sb.append("</tr>\n");
		
		// Splits restart for each segment, so the cumulative distance column begins again in every
		// segment.
		for (Track.TrackSeg trckSeg:tr.segmentos){
			// Each returned array describes one split. Index 0 is its distance, 2 its time in ms,
			// 3 its speed, and 4 and 5 its ascent and descent.
			ArrayList<double[]> res = Analyzator.analizaTramos(trckSeg, dist*coef);
			// Running distance within the segment, reset to 0 for each one.
			double acc=0;
			for(double[] val:res){	
				sb.append("<tr>\n");
				acc+=val[0];
				// Cumulative distance in split units. For example, three 1000-long splits in km
				// show 1, 2 and 3.
				sb.append("<td>\n").append(StringUtilities.df2.format(acc/dist)).append("</td>\n");//distancia
				// Split time as minutes and seconds. For example, 330,000 ms gives 5 minutes, a
				// remainder of 30,000 ms, and 30 seconds.
				sb.append("<td>\n").append(StringUtilities.formatter00.format((long)val[2]/60000L)).append(":").append(StringUtilities.formatter00.format((int)(((long)val[2]-(60000L * ((long)val[2]/60000L))))/(1000))).append("</td>\n");//tiempo
				// Pace column as distance units per hour. For example, 1000 over 300,000 ms in km
				// gives 1 / 0.0833, which is 12.
				sb.append("<td>\n").append(StringUtilities.df2.format(val[0]/dist/(val[2]/3600000))).append("</td>\n");//ritmo units/h
				sb.append("<td>\n").append(StringUtilities.df2.format(val[3]*st.coefUnitsVelo)).append("</td>\n");//velocidad
				sb.append("<td>\n").append(StringUtilities.df2.format(val[4])).append("</td>\n");//desnivel subida
				sb.append("<td>\n").append(StringUtilities.df2.format(val[5])).append("</td>\n");//desnivel bajada
				
				sb.append("</tr>\n");
			}
		}
		
		sb.append("</table>\n");
		return sb.toString();
	}

	/**
	 * Returns {minLat, minLon, maxLat, maxLon} over every point of every segment, indexed by the
	 * MINLAT to MAXLON constants. For example, points at lat 40.1 and 40.3 with lon -3.7 and -3.5
	 * give {40.1, -3.7, 40.3, -3.5}.
	 */
	private static double[] getMaxMinCoord(ArrayList<Track.TrackSeg> segs){
		// Starts from the int bounds so the first real point replaces each entry.
		double[] res = new double[]{2147483647,2147483647,-2147483648,-2147483648};//MINLAT,MINLON,MAXLAT,MAXLON
		for (Track.TrackSeg puntos:segs){
			for (PuntoTrack mp:puntos.trackPoints)
			{
				if (mp.lon>res[MAXLON]) res[MAXLON]=mp.lon;
				if (mp.lat>res[MAXLAT]) res[MAXLAT]=mp.lat;
				if (mp.lon<res[MINLON]) res[MINLON]=mp.lon;
				if (mp.lat<res[MINLAT]) res[MINLAT]=mp.lat;
			}
		}
		// sin puntos: se deja a cero
		for (int i=0;i<res.length;i++){
			// Any entry still at its starting bound becomes 0, so a track with no points gets
			// all-zero bounds.
			if (res[i]==2147483647) res[i]=0;
			else
				if (res[i]==-2147483648) res[i]=0;
			
		}
		
		return res;
	
	}
	
	

	/**
	 * Returns a width by height grid in which every cell references the same size-by-size white
	 * RGB_565 bitmap. Drawing on or recycling any one cell therefore affects them all.
	 */
	public static Bitmap[][] creaBitmapBlanco(int width, int height, int size){
		Bitmap[][] mapasCache = new Bitmap[width][height];
		// A single allocation serves the whole grid, however many cells it has.
		Bitmap tempBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
		tempBitmap.eraseColor(Color.WHITE);
		for (int ii=0; ii<width; ii++)
		{
			for (int jj=0; jj<height; jj++)
			{
				//reutiliza siempre el mismo bitmap
				mapasCache[ii][jj] = tempBitmap;	
			}
		}
		return mapasCache;
	}
	
	/**
	 * Computes the polygon area enclosed by all points of all segments, joined in order as one
	 * closed ring, after projecting each point with the Translator. The result is in the projected
	 * units.
	 */
	public static double calculaArea(Track tl,Translator trans){
		double res=0;
		double[] xy={0,0};
		// Counts points first so the coordinate arrays can be sized before projecting.
		int cont=0;
		for (Track.TrackSeg ts:tl.segmentos){
			cont+=ts.trackPoints.size();
		}
		// Fewer than three points enclose no area, so 0 is returned.
		if (cont>2){
			// Two extra slots repeat the first two points, so the i+1 index in the formula wraps
			// around the ring.
			double[] x= new double[cont+2];
			double[] y= new double[cont+2];
		
			//hacemos en dos pasadas para evitar problemas
			int i=0;
			for (Track.TrackSeg ts:tl.segmentos){
				for (PuntoTrack ptm:ts.trackPoints){
					// LatLonToGrid fills xy in place with the projected coordinates of the point.
					trans.LatLonToGrid(ptm.lat, ptm.lon, xy);
					x[i]=xy[0];
					y[i++]=xy[1];
				}
			}
			//seguimos con los dos primeros puntos!
			x[cont]=x[0];
			// Padding the arrays is what closes the polygon. Without it, the last terms of the sum
			// would read past the real points.
			y[cont]=y[0];
			x[cont+1]=x[1];
			y[cont+1]=y[1];
			// fórmula del área de Gauss (shoelace)
			for (i = 1; i <= cont; i++){
				// Shoelace form: sum x[i]*(y[i+1]-y[i-1]) for i from 1 to cont. For the unit
				// square (0,0),(1,0),(1,1),(0,1), the terms are 1, 1, 0 and 0, so the sum is 2.
				res += x[i]*(y[i+1]-y[i-1]);
			}
			// Half the absolute sum gives the area whatever the winding direction. The square
			// above gives 2/2 = 1.
			return Math.abs(res/2);
		}else{
			return (double)0;
		}
	}
	/**
	 * Same shoelace area as above, for a single list of points.
	 */
	public static double calculaArea(List<PuntoTrack> valores,Translator tr){
		double res=(double)0;
		double[] xy={0,0};
		// Lists of fewer than three points return 0.
		int cont=valores.size();
		if (cont>2){
			double[] x= new double[cont+2];
			double[] y= new double[cont+2];
			
			//hacemos en dos pasadas para evitar problemas
			int i;
			for (i=0;i<cont;i++){
				PuntoTrack pt = valores.get(i);
				// Each point is projected into xy and copied into the padded arrays.
				tr.LatLonToGrid(pt.lat, pt.lon, xy);
				x[i]=xy[0];
				y[i]=xy[1];
			}
			//seguimos con los dos primeros puntos!
			x[cont]=x[0];
			y[cont]=y[0];
			x[cont+1]=x[1];
			y[cont+1]=y[1];
			// fórmula del área de Gauss (shoelace)
			for (i = 1; i <= cont; i++){
				// Same wrap-around sum as the multi-segment version, with index 0 and the two
				// padded slots closing the ring.
				res += x[i]*(y[i+1]-y[i-1]);
			}
			return Math.abs(res/2);
		}else{
			return (double)0;
		}
	}
}
