package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.view.GestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.bluetooth.BluetoothService;
import com.ixdeto.tinytab.mapas.GpsManager;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.ViewConstructor;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.StringUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class ActivityMap extends Activity implements  GestureDetector.OnGestureListener,Observable,MySensorManager.MySensorListener{

	public static String STATE_="state_";
	private Handler handler;
	private MosaicView mosaicViewMapa;
	private MapaRaiz mapaActual;
	private Location coordCentroMapa;
	private Location coordActualesGPS;
	private int indiceCapaMapaActual;
	private double shiftLat,shiftLon;
	private int modoGps;
	private TrackLogger trackActual;
	private RutaTracker rutaActual;
	private Dialog progressDialog;
	private boolean destroyed=false;
	private boolean logging=false;
	private boolean trackingAlInicioLogging=false;
	private boolean tracking=false;
	private boolean pulsometroActivo;
	private boolean muestraRuta;
	private int derivaPlano;
	private boolean rotarMapaConBrujula;
	private boolean rotarMapaDireccionArriba;
	private boolean muestraBrujula;
	private  int xReal,yReal;
	private int zoomActual=8;
	private boolean paused;
	private boolean cargandoMapa;
	private boolean gpsExterno;
	private AppStatus aplicacion;
	private boolean muestraCache;
	private View.OnClickListener ldelete;
	private View.OnClickListener ledit;
	private View.OnClickListener lirA;
	private View.OnClickListener lgeocache;
	private View.OnClickListener lirAGoogleNav;
	
	
	
	@Override
	protected void onResume()  {
		super.onResume();
		// The state file is only for a process killed in the background. Any resume clears it, so
		// restoreFromState never reads state older than the last pause.
		deleteState();
		if (mapaActual!=null){
			if (!mapaActual.getDownloader().openSource(aplicacion.directorioMapas)){
				Toast.makeText(this,R.string.error_open_map, Toast.LENGTH_LONG).show();
			}
			mosaicViewMapa.retomaDownloaderHandler();
			if (!cargandoMapa) {
				mosaicViewMapa.setDibujate(true);
			}
		}
		paused=false;
		if (rotarMapaDireccionArriba){
			// trackActual must be non-null here, because its bearing plus derivaPlano gives the
			// map angle.
			mosaicViewMapa.setAngulo(derivaPlano+trackActual.rumbo);
		}
		if (logging==true){
			NotificationManager mNotificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// While logging, the notification with id 1 is removed once the activity is back in
			// front.
			mNotificationManager.cancel(1);	
			if (coordActualesGPS!=null){
	        	callBackGPS(coordActualesGPS);
	        }
			startService();
			
        }else {
			// GPS is only restarted if tracking was on and GpsManager is not already receiving
			// updates. For an external GPS, it connects only when isBTEnabled() returns 0;
			// otherwise tracking is switched off.
			if (tracking && (!GpsManager.getGpsManager().requestingUpdates)){
				if (gpsExterno) {
					if (BluetoothService.isBTEnabled()==0){
						GpsManager.getGpsManager().connect(aplicacion.externalGpsMac, handler);
					}else {
						desactivaTracking();
					}
				}else {
					activaTracking(gpsExterno);
				}
			}
			irXY(xReal, yReal);
			// 8 is the initial zoom, so zoom is only reapplied when it has changed.
			if (zoomActual!=8){
				hacerZoom(zoomActual);
			}
			actualizaDashboard(63);
        }
		if (muestraBrujula || rotarMapaConBrujula){ 
		 activaSensorBrujula();
		}
		resetStatusBar();
		
		// Message 18 is scheduled 58 seconds after every resume.
		handler.sendEmptyMessageDelayed(18, 58000L);
	}
	
	
	@Override
	protected void onDestroy()  {
		destroyed=true;
		if (mosaicViewMapa!=null) {
			mosaicViewMapa.destruyeRecolocador();
		}
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		if (mapaActual!=null){
			if (logging) {
				trackActual.track.updateTrackLogCompletoDB(null); // para persistir en el caso de que se mate la app.
			}
			// Whenever mapaActual is set, trackActual, coordCentroMapa and rutaActual must be
			// non-null, or saving state throws.
			outState.putLong("track", trackActual.track.id);
			outState.putString("mapa", mapaActual.mapName);
			outState.putBoolean("online", mapaActual.online);
			outState.putString("onlineSource", mapaActual.mapName);
			boolean[] arr={tracking,logging,muestraRuta,trackingAlInicioLogging,pulsometroActivo};
			outState.putBooleanArray("status", arr);
			outState.putDouble("x", coordCentroMapa.getLongitude());
			outState.putDouble("y", coordCentroMapa.getLatitude());
			outState.putInt("zoom", zoomActual);
			outState.putBoolean("autoLoadMap",aplicacion.autoLoadMap);
			outState.putBoolean("autoLoadMapAlways",aplicacion.autoLoadMapAlways);
			outState.putInt("gpsStatus", modoGps);
			outState.putInt("indiceCapaMapaActual", indiceCapaMapaActual);
			outState.putBoolean("externalgps", gpsExterno);
			Track tr=rutaActual.getTrack(); 
			if (tr!=null){
				// The route is stored by database id when it has one (id > -1), otherwise by file
				// path. -1 means there is no route.
				if (tr.id>-1)outState.putLong("ruta", tr.id);
				else if (tr.filePath!=null)outState.putString("rutaFile", tr.filePath);
				else outState.putLong("ruta", -1);
			}else outState.putLong("ruta", -1);
			// si hay logging, persistimos el estado en fichero
			if (logging)
				try {
					// The Bundle is saved to a private file only while logging. The in-memory
					// saved state is lost if the process is killed, and this file lets
					// restoreFromState rebuild the same keys. onResume deletes the file again.
					FileOutputStream fos=openFileOutput(STATE_, MODE_PRIVATE);
					Parcel p=Parcel.obtain();
					outState.writeToParcel(p, 0);
					fos.write(p.marshall());
					fos.flush();
					fos.close();	
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
			}			
		}
	}
	
	
	private void deleteState() {
		// borro el estado persistido si lo hubiese
		File f = getFilesDir();
		if (f!=null && f.exists()){ 
			f=new File(f, STATE_);
			if (f!=null && f.exists()){
				f.delete();
			}
		}		
	}
	
	private Bundle restoreFromState() {
		Bundle bundle=null;
		try {
			FileInputStream img = openFileInput(STATE_);
			BufferedInputStream in = new BufferedInputStream(img,256);
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			BufferedOutputStream out = new BufferedOutputStream(dataStream,256);
			copy(in, out,256);
			out.flush();
			byte[]data=dataStream.toByteArray();
			Parcel p=Parcel.obtain();
	        p.unmarshall(data, 0, data.length);
	        // unmarshall leaves the read position at the end of the data. Without rewinding to 0,
	        // readBundle would read nothing.
	        p.setDataPosition(0);
	        bundle=p.readBundle();
	        // An empty Bundle counts as no saved state. A missing file or an I/O error also
	        // returns null.
	        if (bundle.isEmpty()) bundle=null;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return bundle;
	
	}

	private void copy(InputStream in, OutputStream out, int IO_BUFFER_SIZE) throws IOException {
		byte[]b=new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	private void muestraWpts()  {
		if (!muestraRuta && !muestraCache) muestraWpts(0);
		else {
			CharSequence[]el=new CharSequence[2];
			el[0]=getString(R.string.wpt_lista_track);
			// The second entry maps to modo 1, which lists the route waypoints or the geocaches.
			el[1]=(muestraRuta?getString(R.string.wpt_lista_ruta):getString(R.string.menu_geocache));
			new AlertDialog.Builder(this)
			.setTitle(R.string.select_opt)
			.setItems(el, new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int which) {
					muestraWpts(which);
				}
			}).create().show();		
		}
	}	
	
	private void muestraWpts(final int modo)  {
		int cont=trackActual.track.wayPoints.size();
		// Lists of more than 100 waypoints are refused. Mode 0 is the track; mode 1 is the route,
		// or the geocaches when no route is shown.
		if (modo==0 && cont>100 || modo==1 && rutaActual.getTrack().wayPoints.size()>100){
			Toast.makeText(getApplicationContext(), R.string.error_too_many, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
			// The waypoint views are built off the UI thread. The dialog is created through the
			// handler, and only if the activity is still visible and not destroyed.
			new Thread(){
				public void run(){
					ScrollView sc=(ScrollView) getLayoutInflater().inflate(R.layout.lista_wpt, null);
					LinearLayout ll=(LinearLayout) sc.findViewById(R.id.LinearLayout_lista_wpt_track);
					TextView nombre=(TextView) sc.findViewById(R.id.LinearLayout_lista_nombre);
					if (modo==0) nombre.setText(R.string.wpt_lista_track);
					else nombre.setText((muestraRuta?R.string.wpt_lista_ruta:R.string.menu_geocache));
					ViewConstructor vc=new ViewConstructor();
					if (modo==0){
						PuntoInteresMapa[] arrr = new PuntoInteresMapa[trackActual.track.wayPoints.size()];
						int cont;
						try {
							// The waypoints are copied to an array under the read lock, so the
							// distance loop works on a snapshot and does not hold the lock.
							trackActual.track.cierreWpts.readLock().lock();
							trackActual.track.wayPoints.toArray(arrr);
							cont=arrr.length;
						} finally {
							trackActual.track.cierreWpts.readLock().unlock();								
						}
						for (int i = 0; i < cont; i++) {
							float[] d = new float[1];
							Location.distanceBetween(arrr[i].lat, arrr[i].lon,
									coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude(), d);
							View llo = vc.dameViewWpt(ActivityMap.this,arrr[i], 1,
									StringUtilities.df2.format(d[0] * aplicacion.coefUnitsDist)+ aplicacion.unitsDist,
									lirA,ldelete,ledit, lirAGoogleNav,lgeocache);
							ll.addView(llo);
						}
					} else {
						for (PuntoInteresMapa mp:rutaActual.getTrack().wayPoints){
							float[] d = new float[1];
							Location.distanceBetween(mp.lat, mp.lon,coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude(), d);
							View llo = vc.dameViewWpt(ActivityMap.this,mp,  2,
									StringUtilities.df2.format(d[0] * aplicacion.coefUnitsDist)+ aplicacion.unitsDist,
									lirA,lgeocache,null, lirAGoogleNav,null);
							ll.addView(llo);
							
						}
					}
					if (!paused && !ActivityMap.this.isFinishing()){
						handler.post(new Runnable(){
							@Override
							public void run() {
								if (!destroyed){
									progressDialog = new AlertDialog.Builder(ActivityMap.this)
									.setTitle(R.string.editar_wpts).setIcon(R.drawable.logoorux48).setView(sc)
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											progressDialog=null;
										}
									}).create();
									progressDialog.show();
								}
							}					
						});
					}
				}
			}.start();
		}
	}

	private void setShifts() {
    	// Swaps the map centre and the stored shift. For example, centre lat 40.0 and shiftLat
    	// 40.1 become centre 40.1 and shiftLat 40.0, and the same happens for longitude.
    	double temp=coordCentroMapa.getLatitude();
    	coordCentroMapa.setLatitude(shiftLat);
    	shiftLat=temp;
    	temp=coordCentroMapa.getLongitude();
    	coordCentroMapa.setLongitude(shiftLon);
    	shiftLon=temp;
		
		rutaActual.setShifts(shiftLat, shiftLon);
		trackActual.setShifts(shiftLat, shiftLon);
		rutaActual.setTraductor(trackActual.getTraductor());
		trackActual.setTraductor(trackActual.getTraductor());
		irLatLon(coordCentroMapa.getLatitude(),coordCentroMapa.getLongitude());	
	}
	
	private void creaWptThere(Location coordCentroMapa) {
		double alt=0;
		// The GPS altitude is used only when the map centre is exactly the current fix. Otherwise
		// the waypoint gets altitude 0.
		if ( coordActualesGPS!=null && coordActualesGPS.getLatitude()==coordCentroMapa.getLatitude() && coordCentroMapa.getLongitude()==coordActualesGPS.getLongitude()){
			alt=coordActualesGPS.getAltitude();
		}
		if (aplicacion.autoWpt){
			// The automatic name uses the next waypoint index; with 4 existing waypoints, the
			// index is 5.
			PuntoInteresMapa poi=new PuntoInteresMapa(trackActual.track,0,0,coordCentroMapa.getLongitude(),coordCentroMapa.getLatitude(),(float) alt,new Date(),1,"WPT"+StringUtilities.formatter000.format(trackActual.track.wayPoints.size()+1),"");
			poi.createInDB();
			trackActual.anyadeWpt(poi,false);
			mosaicViewMapa.invalidate();
		}else {
			Intent i=new Intent(this,ActivityWptCreation.class);
			i.putExtra("track_id", trackActual.track.id);
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			i.putExtra("alt", alt);
			startActivityForResult(i,4554);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id){
			case 1:
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
		}
		
	}
	

}
