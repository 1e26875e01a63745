package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.MapDownloaderFactory2;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoMapa;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.misviews.LineToPositionView;
import com.ixdeto.tinytab.misviews.MapSelectorView;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.PrecisionView;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.StringUtilities;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Actividad del mapa. Fundamentalmente se encarga de recibir los
 * eventos y pasárselos a los objetos correspondientes (MosaicView, RutaTracker,
 * TrackLogger...)
 * 
 */

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable, MySensorManager.MySensorListener{

	private MapaRaiz mapaActual;
	private double shiftLat,shiftLon,metrosPixel,metrosEscala;
	private int xReal,yReal;
	private Handler handler;
	private MosaicView mosaicViewMapa;
	
	private boolean muestraRuta,muestraDistanciaPuntoVerde,routing,wptNavigation,geocaching,mapConstructorOn,alarmaRuta;
	// desviación en grados entre el Norte real y el del plano
	private int derivaPlano; 

	private Location coodUltimoPuntoTracking,coordCentroMapa;
	// indice del zoom actual. Cuidado: corresponde a ese indice dentro del
	// array
	// del mapa seleccionado y solo tiene sentido dentro de ActivityMap
	private int indiceCapaMapaActual;
	
	private boolean destroyed,cargandoMapa,logging,quietoparao;
	private PrecisionView precisionView;
	private LineToPositionView lineToNextWpt,lineToPositionView;
	
	//For TrackLogging
	private TrackLogger trackActual;

	//For POI Tracking
	private RutaTracker rutaActual;

	private MapSelectorView pint;
	
	private float zooms[] = { 0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f,
			0.8f, 1.0f, 1.2f, 1.5f, 2f, 3f, 4f, 10f };
	private boolean muestraCache, alarmaWpt;
	
	private int zoomActual=8;

	private TextView textViewScale,tex_website;
	
	private AppStatus aplicacion; 

	//########################################
	
	private void seleccionaMapaOffline(ArrayList<MapaRaiz> distintos,final int nivel,final int cont){
		
		// cont must not exceed the size of distintos; only the first cont maps are listed.
		final String[] datos=new String[cont];

		for(int i=0;i<cont;i++) datos[i]=distintos.get(i).mapName;
		// Kept true while the dialog is open. Cancelling resets it and redraws at the current
		// position.
		quietoparao=true;
		new AlertDialog.Builder(this).setTitle(getString(R.string.intro_mapa)).setItems(datos, new DialogInterface.OnClickListener(){
    		@Override
			public void onClick(DialogInterface dialog, int which) {
	    		MapaRaiz mp=aplicacion.mapasOffManager.mapaAqui(datos[which]);
	    		if(mp!=null){
		    		int level=0;
		    		// Layered maps open at the layer best matching nivel at the current centre;
		    		// others open at layer 0.
		    		if(mp.tieneCapas){
		    			level=mp.bestIndexZoomLevel(nivel, coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
		    		}
		    		if(!cargaMapa(mp, level,true,coordCentroMapa,null)){
		    			quietoparao=false;
		    		}
	    		}
    		}
    	}).setOnCancelListener(new DialogInterface.OnCancelListener(){
    		@Override
			public void onCancel(DialogInterface dialog) {
    			quietoparao=false;
				hacerZoomUpDigital(0);
    			mosaicViewMapa.irXY(xReal,yReal);
    		}
    	}).create().show();		
	}


	//########################################
	
	
	private boolean cargaMapa(final MapaRaiz mc,final int nivel,final boolean forceNivel,final Location aqui,Bitmap[][] mapasCache){

		int level;
		
		// Refuses a second load while one is pending and reloading the same map at the same layer.
		// A false return tells the caller nothing will clear quietoparao, so seleccionaMapaOffline
		// clears it itself.
		if(!cargandoMapa && (mc!=mapaActual || indiceCapaMapaActual!= nivel)){
			
			// Clamps the layer to the last one the map has, e.g. nivel 7 on a map with 5 layers
			// loads index 4.
			if(nivel < mc.capasMapa.length){
				level = nivel;
			}else{
				level = mc.capasMapa.length-1;
			}
			
			// When switching maps without a forced layer, this picks the new map's layer closest
			// to the current view. Layered maps match by absolute level (layer level plus
			// capaInicio), others match by scale.
			if(!forceNivel && mapaActual!=null && mapaActual!=mc && aqui != null){//hay que buscarlo al estilo viejo
				//forceNivel tiene que ser a false
				if(mapaActual.tieneCapas){
					int capaInicio = mapaActual.capaInicio;
					level=mc.bestIndexZoomLevel(mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa+capaInicio, aqui.getLatitude(), aqui.getLongitude());
				}else{
					level=mc.bestIndexZoomLevelScala(mapaActual.capasMapa[indiceCapaMapaActual].getEscala());
				}					
			}
			
			final int	nivelFinal=level;
			// Set before the deferred reload so a second call is rejected; it is cleared only at
			// the end of the callback in reiniciaMapa. Drawing stays off until then too.
			cargandoMapa=true;
			mosaicViewMapa.setDibujate(false);
			
			mosaicViewMapa.paraRecolocador(
							new Runnable(){public void run() {
										 //no se recarga si el Activity ya se ha destruido
										 if(!destroyed)	reiniciaMapa(mc, nivelFinal,aqui,mapasCache);
									}
							},handler);		
			return true;
		
		}
		return false;
	}
	
	
	//#####################################################
	
	
	private void reiniciaMapa(MapaRaiz mc, int nivel, Location aqui, Bitmap[][] mapasCache) { 	
		
		quietoparao=true;
		
		if (mapaActual != mc) {
			
			Toast.makeText(getApplicationContext(),
					getString(R.string.cargando_map) + " " + mc.mapName,
					Toast.LENGTH_SHORT).show();

			
			// The outgoing map's position and layer are saved before its bitmaps and downloader
			// are released. Offline maps lose their downloader, so one is created again when they
			// are reopened.
			if (mapaActual != null) {
				PrefManager.saveLastMapa(mapaActual, coordCentroMapa,indiceCapaMapaActual);
				mapaActual.saveLastPosition(coordCentroMapa,indiceCapaMapaActual);

				mosaicViewMapa.reciclaBitmaps();
				mapaActual.getDownloader().closeSource();
				mapaActual.getDownloader().setHandler(null);
				mapaActual.getDownloader().setCacheSize(0);
				if (!mapaActual.online) {
					mapaActual.setDownloader(null);
				}
				// Para conservar el pad lock al cambiar de mapa
				mc.lockDownloads = mapaActual.lockDownloads;
			}
			
			if(mc.getDownloader() == null){

				mc.setDownloader(MapDownloaderFactory2.getInstance(mc,null, null));
				
			}
			
			// A failed open only shows a message; the map is still installed.
			boolean open = mc.getDownloader().openSource(aplicacion.directorioMapas);
			if(!open){
				Toast.makeText(this, R.string.error_open_map, Toast.LENGTH_LONG).show();
			}

	    	mapaActual=mc;
			setNombreMapaObs();
			if(mc.website!=null){
				tex_website.setText(Html.fromHtml(mc.website));
				tex_website.setMovementMethod(LinkMovementMethod.getInstance());
			}else{
				tex_website.setText("");
			}
		}
		
		indiceCapaMapaActual = nivel;
		
		// Location.distanceBetween puts the distance in results[0] and the initial bearing in
		// degrees in results[1]. The negated bearing from corner point 3 to point 0 is the map's
		// rotation against true north.
		float[] results={0,0};
		Location.distanceBetween(
			mapaActual.capasMapa[indiceCapaMapaActual].puntos[3].lat,
			mapaActual.capasMapa[indiceCapaMapaActual].puntos[3].lon,				
			mapaActual.capasMapa[indiceCapaMapaActual].puntos[0].lat,
			mapaActual.capasMapa[indiceCapaMapaActual].puntos[0].lon, results);
		
		derivaPlano = -(int) results[1];
		
		mosaicViewMapa.iniciaMosaico(mapaActual, nivel,mapasCache);
		// zoomActual indexes zooms, which has 15 entries (0 to 14), so preZoom must stay within -8
		// to 6. For example, preZoom 2 gives index 10, a factor of 1.2.
		zoomActual = 8;// zooms[8]=1.0f
		zoomActual += aplicacion.preZoom;
		// The same zoom factor goes to the track, route, both lines, the mosaic and the precision
		// circle so every overlay scales together.
		trackActual.setNivelZoom(zooms[zoomActual]);
		trackActual.setTraductor(mapaActual.capasMapa[nivel].traductor);
		
		rutaActual.setNivelZoom(zooms[zoomActual]);
		rutaActual.setTraductor(mapaActual.capasMapa[nivel].traductor);
		
		lineToNextWpt.setNivelZoom(zooms[zoomActual]);
		lineToPositionView.setNivelZoom(zooms[zoomActual]);
		

		
		mosaicViewMapa.setImageZoom(zooms[zoomActual],false);
		

		precisionView.setNivelZoom(zooms[zoomActual]);
			
		setZoomObs();
		
		
		if(aplicacion.muestraDistanciaUltimaPosicion && muestraDistanciaPuntoVerde){
			int[] xy=new int[2];
			// The last tracking point is shifted by shiftLat and shiftLon before conversion and
			// must be non-null here.
			mapaActual.capasMapa[nivel].traductor.LatLonToXY(coodUltimoPuntoTracking.getLatitude()+shiftLat, coodUltimoPuntoTracking.getLongitude()+shiftLon, xy);
			lineToPositionView.setPintate(true);
			lineToPositionView.setFirstPosition(xy[0],xy[1]);
			lineToPositionView.setLastPosition(xReal,yReal);
		}
		
		
		// The map constructor's two points are recomputed as pixels of the new layer, since pixel
		// positions differ between layers.
		if(mapConstructorOn){
			int[] xy=new int[2];
			PuntoMapa p = pint.getCentro();
			mapaActual.capasMapa[nivel].traductor.LatLonToXY(p.lat,p.lon, xy);
			p.x=xy[0];
			p.y=xy[1];
			
			PuntoMapa p2 = pint.getPunto();
			mapaActual.capasMapa[nivel].traductor.LatLonToXY(p2.lat,p2.lon, xy);
			p2.x=xy[0];
			p2.y=xy[1];
			
			pint.reset();
			pint.addPoint(p);
			pint.addPoint(p2);
		}
		
		// Runs once the mosaic is rebuilt. The start position is the requested one if it lies
		// inside the layer, else the map's saved position if one exists and lies inside, else the
		// layer centre.
		mosaicViewMapa.reiniciaRecolocador(new Runnable(){public void run() {
			
			quietoparao=false;
			mosaicViewMapa.setDibujate(true);//dibuja
			
			//este código es bueno también para el caso especial
			//en el que se quiere cargar un mapa diferente al que estamos
			//pero donde ya estaba cargado (mapaActual!=null)
			//coordCentroMapa no sirve y hay que buscar el punto de pos del mapa

			if(aqui != null && mapaActual.capasMapa[nivel].dentroMapa(aqui.getLatitude(), aqui.getLongitude())){
				irLatLon(aqui.getLatitude(), aqui.getLongitude());
			} else {
				Location aqui2=new Location("");
				
				if(mapaActual.restoreLastPosition(aqui2)!=-1 && mapaActual.capasMapa[nivel].dentroMapa(aqui2.getLatitude(), aqui2.getLongitude())){
					irLatLon(aqui2.getLatitude(), aqui2.getLongitude());
				} else{ //hay que centrar el tinglao
					double[] latlon=mapaActual.capasMapa[nivel].centroMapa(); 
					irLatLon(latlon[0],latlon[1]);
				}
			}

			
			setEscalaText();
			
			// With a zoom other than 1.0 the scale bar length is divided by the zoom factor, e.g.
			// 250 m at zoom 2 shows 125 m.
			if(zoomActual!=8) {
				//caso en el que el mapa anterior ya estuviera zoomeado
				//y se cambie nivel de zoom dentro del mismo mapa
				//no está bien el redondeo porque esa distancia es para 1:1 pero bueno
				int x=(int)(metrosEscala/zooms[zoomActual]);
				textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist*(double)x)+aplicacion.unitsDist);
			}			
			
			callBackPrecision();

			actualizaDashboard(14);
			
                                
			// Cleared last so that cargaMapa accepts a new load only after the map is fully
			// placed.
			cargandoMapa=false;
						}	
				},handler);
			}


	
	
	//################################################

	
	private void setEscalaText() {
		
		// The scale bar spans 100 device-scaled pixels. At 0.5 m per pixel and dips 1.5,
		// metrosPixel is 0.75 and the bar reads 75 m.
		metrosPixel=mapaActual.capasMapa[indiceCapaMapaActual].getEscalaTrue(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude())*aplicacion.dips;
		
		metrosEscala=metrosPixel*100;
		textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist*metrosEscala)+aplicacion.unitsDist);
	}

	private void gestionaGeocaching(int modo){

		
		switch(modo){
			//modo=0 -> cs_ocultar_geocachess
			case 0: ocultaGeocaches();break;
			//modo=1 -> cs_detener_navegacion
			case 1: desactivaGeocaching(); break;
			//modo=2 -> cs_toggle_alarm_wpt
			case 2: 
		    	// Mode 2 toggles the waypoint alarm using the configured distance.
		    	if(!alarmaWpt) {
		    		alarmaWpt = true;
					rutaActual.setAvisadorWpt(aplicacion.distanciaAlarmaWpt);
		    	} else {
					rutaActual.resetAvisadorWpt();
		    		alarmaWpt = false;
		    		}
		    	break;

		}

		placeDashboard();
	}
	
	
	//################################################
 

	private void gestionaRouting(int modo){
		
		//modo=0 -> ocultar ruta
		//modo=1 -> media vuelta
		//modo=2 -> pone/quita routeo GOTO
		//modo=3 -> lanza navegación a WPTS
		//modo=4 -> setea alarma de alejamiento
		//modo=5 -> setea alarma de wpt
		//modo=33 -> lanza navegación a Geocaches
		//modo=6 -> Next POI
		//modo=7 -> Prev POI
		
		switch(modo){
			
 			case 0: ocultaRuta();break;
 			case 1: rutaActual.reverseRuta();break;
			// Routing, waypoint navigation and geocaching are exclusive. The active one is stopped
			// with startTracking(0) before another starts.
			case 2: if(!routing){
						if(wptNavigation){
							wptNavigation=false;
							rutaActual.startTracking(0,trackActual);
						}
 						routing=true;
 						rutaActual.startTracking(1,trackActual);
 					} else {
 						routing=false;
 						alarmaRuta = false;
 						alarmaWpt = false;
 						rutaActual.resetAvisadorAlejamiento();
 						rutaActual.resetAvisadorWpt();
 						rutaActual.startTracking(0,trackActual);
 					}
					break;
			case 3:
			case 33: 
					if(wptNavigation||geocaching){
						wptNavigation=false;
						geocaching=false;
						alarmaRuta = false;
						alarmaWpt = false;
						rutaActual.resetAvisadorAlejamiento();
						rutaActual.resetAvisadorWpt();
						rutaActual.startTracking(0,trackActual);
						rutaActual.resetPoiNav();
						lineToNextWpt.setPintate(false);
						mosaicViewMapa.invalidate();
					} else {
						// Only waypoint navigation needs waypoints; geocaching (33) skips this
						// check. The break leaves the switch, but the dashboard is still
						// refreshed.
						if(modo==3 && rutaActual.getTrack().wayPoints.size()==0){
							Toast.makeText(this, getString(R.string.no_wpts_curr), Toast.LENGTH_LONG).show();
							break;
						}
						if(routing){
							routing=false;
							rutaActual.startTracking(0,trackActual);
						}
						if(modo==3){
							wptNavigation=true;
							rutaActual.startTracking(2,trackActual);
						} else {
							geocaching=true;
							rutaActual.startTracking(3,trackActual);
						}
						rutaActual.resetAvisadorAlejamiento();
						
						lineToNextWpt.setPintate(true);
						lineToNextWpt.setFirstPosition(xReal,yReal);
						PuntoInteresMapa poi=rutaActual.getCache();						
						lineToNextWpt.setLastPosition(poi.x,poi.y);

						mosaicViewMapa.invalidate();
					}
					break;

			// While waypoint navigation is on, this mode leaves the distance alarm unchanged.
			case 4: if(alarmaRuta||wptNavigation){
						if(!wptNavigation){
							rutaActual.resetAvisadorAlejamiento();
							alarmaRuta=false;
						}
					} else {
						// Turns routing on first when it is off; mode 2 toggles, so it is called
						// only in that case.
						if(!routing) gestionaRouting(2);
						alarmaRuta=true;
						rutaActual.setAvisadorAlejamiento(aplicacion.distanciaAlarmaRuta, aplicacion.distanciaAlarmaRutaStop);
					}
					break;

			case 5: if(alarmaWpt){
				rutaActual.resetAvisadorWpt();
				alarmaWpt=false;
			} else {
				if(!routing&&!wptNavigation) gestionaRouting(2);
				alarmaWpt=true;
				rutaActual.setAvisadorWpt(aplicacion.distanciaAlarmaWpt);
			}
			break;
			
			case 6: rutaActual.nextPoiNav();
				actualizaDashboard(1);
				PuntoInteresMapa poi=rutaActual.getCache();						
				lineToNextWpt.setLastPosition(poi.x,poi.y);
				mosaicViewMapa.invalidate();
				break;
				
			case 7: rutaActual.prevPoiNav();
				actualizaDashboard(1);
				// Switch cases share one scope, so this reuses the variable declared in case 6.
				poi=rutaActual.getCache();						
				lineToNextWpt.setLastPosition(poi.x,poi.y);
				mosaicViewMapa.invalidate();
				break;
		}

		placeDashboard();
		resetStatusBar();
	}
	
	
	//################################################
	

	private void ocultaRuta() {
		
		muestraRuta=false;
		rutaActual.resetAvisadorAlejamiento();
		rutaActual.resetAvisadorWpt();
		if(routing||wptNavigation||geocaching){
			alarmaRuta = false;
			alarmaWpt = false;
			routing=false;
			wptNavigation=false;
			geocaching=false;
			lineToNextWpt.setPintate(false);
			rutaActual.startTracking(0,trackActual);
		}
		
		rutaActual.setPintate(false);
		// The route is replaced by an empty Track rather than null.
		rutaActual.setTrack(new Track());
		placeDashboard();
		mosaicViewMapa.invalidate();
		actualizaDashboard(8);
	}
	
	//################################################
	
	private void ocultaGeocaches() {
		
		desactivaGeocaching();
		muestraCache=false;
		muestraRuta=false;
		rutaActual.setPintate(false);
		placeDashboard();
		mosaicViewMapa.invalidate();
		actualizaDashboard(8);
	}
	
	//################################################
	
	private void cargaTrack(final long rut){
		
		// Loads on a background thread. The UI update is posted to the handler and skipped if the
		// activity was destroyed meanwhile.
		new Thread(){public void run(){

				final Track tr=Track.cargaTrack(rut, true);
		
                if(tr!=null) {
			
			        handler.post(new Runnable() {
	                	public void run() {
	                		if(!destroyed){
		                		
	                			trackActual.setTrack(tr);
			                	
		                    	PuntoTrack mpt=trackActual.track.ultimoPunto();
		                    	if(mapaActual!=null && mpt!=null){
		                    		irLatLon(mpt.lat, mpt.lon);
					        	}
				        	
		                    	mosaicViewMapa.invalidate();
		                    	actualizaDashboard(2);
			                	resetStatusBar();
	                		}
	        	            }
				    });
                } else {
                	// Called from the background thread, hence safeToast.
                	safeToast(R.string.msg_trck_ko,Toast.LENGTH_SHORT);
           		}
        	
				
			}}.start();	
			
			// Shown immediately, while loading continues on the thread.
			Toast.makeText(getApplicationContext(), R.string.proceso_largo,Toast.LENGTH_SHORT).show();
	}
	
	
	//################################################
	
	private void seleccionaRuta(){
		
    	final String[] datos=RutaTracker.dameRutasDirectorio(aplicacion.directorioRutas);
    	new AlertDialog.Builder(this).setTitle(R.string.intro_ruta).setItems(datos, new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				Toast.makeText(getApplicationContext(), R.string.proceso_largo,Toast.LENGTH_SHORT).show();
    				cargaRuta(-1,aplicacion.directorioRutas+datos[which],null,false);
      		}
    	}).create().show();		
	}
	
	
	//################################################
	
    private void cargaRuta(final long rut,final String ruta,final InputStream is,final boolean backtrack) {
    	
        new Thread(){public void run(){

				Track tr;
			
		    	// A null path loads the track by id; otherwise the route is read from the path or
		    	// stream, and the path is kept in filePath.
		    	if(ruta==null){
		    		tr=Track.cargaTrack(rut, true);
		    	}else{
					tr=RutaTracker.leeRuta(ruta,is,true);
					if(tr!=null){
						tr.filePath=ruta;
					}
		    	}
				
				if(!destroyed && tr!=null) {
				
				final  Track track=tr;
				
			        handler.post(new Runnable() {
                    	public void run() {
                    		if(!destroyed){
	                			rutaActual.setTrack(track);
			        			rutaCargada();
				        		// Backtracking reverses the route, starts routing along it and
				        		// starts logging if it is off.
				        		if(backtrack){
				        			gestionaRouting(1);
				        			gestionaRouting(2); //routeo para atrás
				                    if(!logging) c_start_stopLogging(); //comienza a loguear
				        		}else if(!logging){
				        			// Without backtracking, the dialog is offered only when
				        			// logging is off.
				        			showDialog(654645);
				        		}
					        	
					        }
     			        }
				    });
                } else {
                	safeToast(R.string.msg_ruta_ko,Toast.LENGTH_SHORT);
           		}
        	
				
			}}.start();	
			
			Toast.makeText(getApplicationContext(), R.string.proceso_largo,Toast.LENGTH_SHORT).show();
    }
			
}
