/*
 * Uploads one stored track to a training-log web service and offers to open the resulting workout
 * for editing. onCreate reads the saved account, loads the track named by the "track_id" extra,
 * shows a cancelable progress dialog, takes a partial wake lock and asks the server object to log
 * in. Replies come back through handler. A user reply supplies the session token, after which the
 * track is written to a temporary GPX file and uploaded, and a trip reply ends with a dialog
 * linking to the edit page. The temp file is deleted on success, error and cancel, and the wake
 * lock is released in the ending branch or in onDestroy.
 */
package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.trainingstagebuch.ServidorTrainingstagebuch;
import com.ixdeto.tinytab.trainingstagebuch.TrainingstagebuchMessageHandler;
import com.ixdeto.tinytab.trainingstagebuch.TrainingstagebuchResponse;
import com.ixdeto.tinytab.trainingstagebuch.TrainingstagebuchTrip;
import com.ixdeto.tinytab.trainingstagebuch.TrainstagebuchUser;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.Utilities;

import java.io.File;
import java.io.FileOutputStream;

public class ActivityTrainingstagebuch extends Activity{
	
    /**
     * Turns raw reply strings into typed responses; if its constructor throws, the activity
     * finishes before any request is sent.
     */
    private TrainingstagebuchMessageHandler messageHandler;
	private ServidorTrainingstagebuch servidor;

	private String usuario;
	private String password;
	/**
	 * Session token from the login reply; it is passed to the upload and appended to the edit
	 * link, so it is set before a trip reply can arrive.
	 */
	private String sso;
		
	private ProgressDialog _progressDialog;
    /**
     * Keeps the CPU awake while the login and upload requests are in flight.
     */
    private PowerManager.WakeLock wakeLockLogging;
    
    private Track track;
    /**
     * GPX file written from track after login; it is null whenever no upload file exists, which
     * every delete guard checks first.
     */
    private File temp;
	
	private static final int DIALOG_ERR1=0;
	
    /**
     * The trip id and token are appended to this base, e.g. id 42 and token "abc" give URLEDIT +
     * "42?sso=abc".
     */
    private final String URLEDIT = "https://trainingstagebuch.org/m/workouts/edit/";  
	    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is created before any early return, so onDestroy, which always calls
		// releaseLock, never finds it null.
		wakeLockLogging = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,this.toString());
		restorePreferences(PrefManager.getSettings(AppStatus.getInstance().perfilActual));
		// Both preferences default to "", so a missing account reaches this check rather than
		// failing on null.
		if (usuario.equals("") || password.equals("")){
			Toast.makeText(getApplicationContext(), R.string.no_trainings_user, Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), R.string.no_trainings_user, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// A missing extra yields -1; any id that cargaTrack does not turn into a track ends the
		// activity below.
		long track_id = getIntent().getLongExtra("track_id", -1);
		track = Track.cargaTrack(track_id,false);
		
		if (track == null){
			Toast.makeText(getApplicationContext(), R.string.msg_trck_ko, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		else {
			// handler is a field initializer, so it already exists here; the server posts each
			// reply to it.
			servidor = new ServidorTrainingstagebuch(handler);
			try{
				messageHandler = new TrainingstagebuchMessageHandler();
			}
			catch(Exception e){
				finish();
				return;
			}
			_progressDialog = ProgressDialog.show(ActivityTrainingstagebuch.this, null,
	    			getText(R.string.conectandoTE), true, true);						
			// Backing out of the progress dialog stops pending requests and removes any upload
			// file; the wake lock is then released in onDestroy.
			_progressDialog.setOnCancelListener(new OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					Toast.makeText(getApplicationContext(),R.string.noconectandoTE, Toast.LENGTH_LONG).show();					
					servidor.cancelaTodo();
					if (temp!=null && temp.exists()){
						temp.delete();
					}
					temp=null;
					finish();
				}
			});
			// The lock is taken just before the first request, so the whole login-then-upload
			// chain runs with the CPU awake.
			takeLock();
			servidor.logIn(usuario, password);
			
		}
		
	}

	private void restorePreferences(SharedPreferences settings) {
		usuario = settings.getString("trainingstagebuch_user", "");
		password = settings.getString("trainingstagebuch_pass", "");
	};
	    
    private void takeLock(){
    	// Wake locks count acquisitions by default, so this guard keeps a single acquire matched
    	// by the single release in releaseLock.
    	if(!wakeLockLogging.isHeld()){
    		wakeLockLogging.acquire();
    	}
    }
    
    private void releaseLock(){
        // Checking isHeld makes repeat calls harmless, which matters because the reply branches
        // and onDestroy can both release.
        if (wakeLockLogging.isHeld()){
        	wakeLockLogging.release();
        }	
    }
		
	@Override 
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_ERR1 is built here, shown through showDialog when a reply cannot be parsed;
		// both OK and back close the activity, and other ids return null.
		switch (id){
		case DIALOG_ERR1:
	        return new AlertDialog.Builder(this)
	        .setMessage(R.string.error_irrecuperableTE)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();					
				}
			})			
			.create();		
		}
		return null;
	}
	
	@Override
	protected void onDestroy(){
		releaseLock();
		super.onDestroy();
	}
		
	/**
	 * A Handler built without a Looper binds to the thread that constructs the activity, so reply
	 * handling can touch dialogs and toasts directly.
	 */
	private Handler handler = new Handler(){
		@Override
    	public void handleMessage(Message msg) {
			super.handleMessage(msg);
						
			// Replies arriving after finish() are dropped so they cannot open dialogs on a closing
			// activity.
			if (isFinishing()) return;
										
			TrainingstagebuchResponse evt = null;
			// Each message carries the server's raw reply under the "RESPONSE" key of its data
			// bundle.
			String respuesta=msg.getData().getString("RESPONSE");
    		boolean error=false;
    		try{
    			evt = messageHandler.trataMensaje(respuesta);
    		}
    		catch (Exception e){
    			error=true;
    		}
    		// A parse exception and a null result are treated alike: dismiss the progress dialog,
    		// stop the server, show the fatal dialog and remove the temp file.
    		if (error || evt==null){
    			safeDismissDialog();
    			servidor.cancelaTodo();
    			showDialog(DIALOG_ERR1);
    			if (temp!=null && temp.exists()){
    				temp.delete();
    			}
    			temp=null;
        		releaseLock();
    		}
    		else {
    			switch (evt.getTipo()){
    			// Type 5 is the login reply; the track is serialised to GPX as UTF-8 and the file
    			// is handed to mandaGPX together with the token.
    			case 5:
    				TrainstagebuchUser user = (TrainstagebuchUser)evt;
    				sso = user.sso;
    				try{
    					// creamos fichero temporal con el gpx, se borra luego
        				temp = File.createTempFile("omtempfile", "tmp.gpx");    				
        				FileOutputStream foStream = new FileOutputStream(temp);
        				Utilities.trackToGPX(track,"UTF-8").writeTo(foStream);
        				foStream.close();
    				}
    				catch (Exception e){
    					// If writing fails nothing is uploaded: the partial file is removed and
    					// the activity closes.
    					Log.e("oruxmaps-->","error mandando gpx");
	    	    		if (temp!=null && temp.exists()){
	    	    			temp.delete();
	    	    		}
	    	    		temp=null;
	    	    		Toast.makeText(getApplicationContext(), R.string.error_creando_trip, Toast.LENGTH_LONG).show();
	    	    		safeDismissDialog();
	    	    		finish();
	            		releaseLock();
    					break;
    				}
    				servidor.mandaGPX(sso, temp);
    				break;
    			// Type 1 is the upload reply carrying the new trip id; once the server has
    			// answered, the GPX file is no longer needed.
    			case 1: 	
    	    		if (temp!=null && temp.exists()){
    	    			temp.delete();
    	    		}
    	    		temp=null;    	    		
    	            final TrainingstagebuchTrip trip = (TrainingstagebuchTrip)evt;    	            
    	            safeDismissDialog();
    	            final AlertDialog alertDialog=new AlertDialog.Builder(ActivityTrainingstagebuch.this)
	    	            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        					Intent intent = new Intent(Intent.ACTION_VIEW);
	        					intent.setData(Uri.parse(URLEDIT+trip.id+"?sso="+sso));
	        					startActivity(intent);
	        					finish();    								
	        				}
	        			})
	        			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        					finish();    								
	        				}
	        			})
	        			.setOnCancelListener(new OnCancelListener() {
	        				public void onCancel(DialogInterface dialog) {
	        					finish();
	        				}
	        			})
	        			.setMessage(getString(R.string.edittrip))
	        			.create();
             		alertDialog.show();    
            		releaseLock();
    				break;
    			// Type 6 reports a failed upload and ends the same way as a failed write in case
    			// 5.
    			case 6:
	    			if (temp!=null && temp.exists()){
	    				temp.delete();
	    			}
	    			temp=null;
	    			safeDismissDialog();
	    			Toast.makeText(getApplicationContext(),R.string.error_creando_trip,Toast.LENGTH_LONG).show();					
	    			finish();
            		releaseLock();
    				break;
    			}
    		}    		
		}
	};
	
	/**
	 * Dismissing a dialog that was already cancelled or detached can throw; the exception is
	 * ignored so the calling branch still completes its cleanup.
	 */
	private void safeDismissDialog(){
		try{
    			_progressDialog.dismiss();
    		}
    		catch (Exception e) {
    			// el dialogo ya no estaba, no importa
    		}
	}
}
