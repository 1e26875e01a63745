/*
 * Lets the user upload a stored track as GPX to the GPSies service. onCreate reads the account
 * from the current profile's preferences, loads the track whose id arrives in the "track_id"
 * extra, and prefills the title and description; if either the credentials or the track are
 * missing, the screen closes at once. A multi-choice dialog fills the tipos array, which uploadGPX
 * requires before it writes the track to a temporary GPX file and hands it to ServidorGpsies. The
 * handler, which is given to the server object, shows the reply, closes the progress dialog and
 * releases the partial wake lock taken for the upload.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.gpsies.ServidorGpsies;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.Utilities;

import java.io.File;
import java.io.FileOutputStream;

public class ActivityGpsies extends Activity {

	private String usuario, password;
	/**
	 * pri and act come from PrefManager.getGpsiesPriAct(); pri picks the public/private spinner
	 * entry and act preselects one activity type.
	 */
	private String pri, act;
	private Button bt_uploadGPX;
	private EditText et_titulo, et_etiquetas, et_descripcion;
	private ProgressDialog progressDialog;
	private ServidorGpsies servidor;
	private Track tl;
    /**
     * datos holds the type values sent to the server and cadenas the matching labels shown to the
     * user; both are read by the same index, so the two resource arrays must have equal length and
     * order.
     */
    private String[] datos,cadenas;
	private Spinner sp_pri_pub,sp_tipo;
	private TextView tv_tipos;
	/**
	 * Filled only by the OK button of the type dialog; until then it stays null, and uploadGPX
	 * rejects that.
	 */
	private String[] tipos;
	private WakeLock wakeLockLogging; 
	/**
	 * Temporary GPX file for the current upload; the cancel listener and the write-error path
	 * delete it and reset it to null.
	 */
	private File temp=null;	
	
	/**
	 * Runs on the main thread for each message posted to it; the bundle is expected to carry a
	 * "RESPONSE" string, which is toasted before the progress dialog is dismissed and the wake
	 * lock released.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			String resp = msg.getData().getString("RESPONSE"); 
			Toast.makeText(getApplicationContext(), resp, Toast.LENGTH_LONG).show();
			safeDismissDialog();
			releaseLock();
		}	
	};		

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		AppStatus.getInstance().setLocale();
        // The title bar is removed only below API 11.
        if (AppStatus.getInstance().versionAndroid<11 ) {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);	
        }		
		
		
		setContentView(R.layout.main_everytrail);
		datos= getResources().getStringArray(R.array.entries_list_gpsies_tracks);
		cadenas= getResources().getStringArray(R.array.entries_list_gpsies_tracks_val);
		
	    PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
	    // A partial lock keeps the CPU running while the screen is off; it is acquired only in
	    // uploadGPX.
	    wakeLockLogging = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, toString());		
	    
	    restorePreferences(PrefManager.getSettings(AppStatus.getInstance().perfilActual));
		// Both credentials default to the empty string in restorePreferences, so an unset account
		// ends the activity before any view is set up.
		if (usuario.equals("") || password.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.no_gpsies_user, Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), R.string.no_gpsies_user, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Intent it = this.getIntent();
		// -1 is the default when no id is passed; a null from cargaTrack, for that or for any
		// unknown id, also closes the screen.
		long id = it.getLongExtra("track_id",-1);
		tl=Track.cargaTrack(id,false);
		if (tl==null) {
			Toast.makeText(getApplicationContext(), R.string.msg_trck_ko, Toast.LENGTH_LONG).show();
			finish();
			return;
		}	
		
		//----------------------------------------------------
		TextView img = (TextView) findViewById(R.id.mapa_world_view); 
		img.setText(getString(R.string.pref_gpsies_selec));
		bt_uploadGPX=(Button) findViewById(R.id.Bt_uploadGPX);
		findViewById(R.id.Bt_uploadIMG).setVisibility(View.GONE);
		
		bt_uploadGPX.setOnClickListener(new OnClickListener() {	public void onClick(View v) {uploadGPX();}});
		
		
		String vals[]=PrefManager.getGpsiesPriAct();
		pri=vals[0];
		act=vals[1];
		sp_pri_pub=(Spinner) findViewById(R.id.Sp_privadoPublico);
		// Position 1 is taken as the public entry; any other stored value leaves the spinner at
		// its default position 0.
		if (pri.equals("public")) sp_pri_pub.setSelection(1);
		
		sp_tipo=(Spinner) findViewById(R.id.Sp_tipoGPX);
		sp_tipo.setVisibility(View.GONE);
		tv_tipos=(TextView) findViewById(R.id.Tv_03b);
		tv_tipos.setVisibility(View.VISIBLE);
        // Shows the label for the stored type; if act matches no entry, the view keeps its layout
        // text. tipos is not set here, so the user must still confirm the dialog.
        for (int i=0;i<datos.length;i++) {if (act.equals(datos[i]))  		{tv_tipos.setText(cadenas[i]); break;}}
		
		Button b=(Button)findViewById(R.id.Bt_tipo);
		b.setVisibility(View.VISIBLE);
		// Dialog id 1 is the only one built by onCreateDialog.
		b.setOnClickListener(new OnClickListener() {	public void onClick(View v) {showDialog(1);}});

		et_titulo=(EditText) findViewById(R.id.Et_nombreGPX);
		et_titulo.setText(tl.nombre);
		
		
		et_descripcion=(EditText) findViewById(R.id.Et_historia);
		et_descripcion.setText(tl.descripcion);
		
		
		et_etiquetas=(EditText) findViewById(R.id.Et_tags);
		et_etiquetas.setVisibility(View.GONE);
		findViewById(R.id.Tv_03).setVisibility(View.GONE);
		

		//----------------------------------------------------
		
		servidor=new ServidorGpsies(handler);
		
	}

	private void restorePreferences(SharedPreferences settings) {
		usuario=settings.getString("gpsies_user", "");
		password=settings.getString("gpsies_pass", "");
	}

	
	
     @Override
     protected Dialog onCreateDialog(int id) {
          Dialog dialog=null;
          switch(id) {
          case 1:
       		// Activity caches dialogs opened through showDialog, so this array is built once and
       		// keeps the user's ticks across later openings.
       		boolean[] bool=new boolean[datos.length];
       		for (int i=0;i<datos.length;i++) if (datos[i].equals(act)) bool[i]=true;
        	 
               dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.trk_tipo)
               .setMultiChoiceItems(cadenas, bool, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                    	bool[whichButton]=isChecked;
                    }
               })
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	int i=0;
                    	// First counts the ticked boxes to size tipos, then copies the values in
                    	// list order. For example, with boxes 0 and 2 ticked, tipos gets datos[0]
                    	// and datos[2], and the label reads "cadenas[0], cadenas[2], " with a
                    	// trailing separator.
                    	for(boolean b:bool) {if (b) i++;}
                    	tipos=new String[i];
                    	i=0;
                  		StringBuilder sb=new StringBuilder();

                    	for(int j=0;j<bool.length;j++) {
                    		if (bool[j]) {
                    			tipos[i]=datos[j];
                    			sb.append(cadenas[j]).append(", ");
                    			i++;
                    		}
                    	}
                  		
                  		tv_tipos.setText(sb.toString());
                    }
               })
               .setNegativeButton(R.string.cancel, null)
              .create();
          }
          return dialog;
     }	
	
	
	private void uploadGPX() {

		// The checks run in order, so a blank title is reported before missing types.
		if (et_titulo.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), R.string.error_falta_titulo, Toast.LENGTH_LONG).show();	
			return;
		} else if (tipos==null || tipos.length==0) {
			Toast.makeText(getApplicationContext(), R.string.error_falta_tipos, Toast.LENGTH_LONG).show();	
			return;			
		}

		// The dialog is indeterminate and cancelable; cancelling stops the server work, removes
		// the temp file and releases the lock.
		progressDialog = ProgressDialog.show(ActivityGpsies.this, null, getText( R.string.conectandoGP), true,true);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(getApplicationContext(), R.string.noconectandoGP, Toast.LENGTH_LONG).show();	
				servidor.cancelaTodo();
				if (temp!=null && temp.exists()) temp.delete();
				temp=null;
				releaseLock();
			}
		});
		
		try {
            // The GPX is written to disk first because the server call takes a File rather than
            // the track object.
            temp = File.createTempFile("omtempfile", "tmp"); //OJO FALTA BORRAR ESTO
			FileOutputStream foStream = new FileOutputStream(temp); 
			try {
				Utilities.trackToGPX(tl,"UTF-8").writeTo(foStream);
			} finally {
				foStream.close();
			}
			
		} catch (Exception e) {Log.e("oruxmaps-->","error mandando gpx");if (temp!=null && temp.exists()) temp.delete();temp=null;
			safeDismissDialog();
			Toast.makeText(getApplicationContext(), R.string.msg_trck_ko, Toast.LENGTH_LONG).show();
			return;}
		
		
		servidor.mandaGPX(usuario,password, et_titulo.getText().toString(), et_descripcion.getText().toString(), 
				(sp_pri_pub.getSelectedItemPosition()==0)?"3":"1", tipos,temp);
		// The lock is taken after mandaGPX returns, and it is released by the handler, the cancel
		// listener or onDestroy.
		takeLock();
	}
	
//----------------------------------------------          wakeLockLogging
     private void takeLock() {
  	    // The isHeld checks keep acquire and release balanced, so repeated uploads, or a release
  	    // without a prior acquire, do nothing extra.
  	    if (!wakeLockLogging.isHeld()) wakeLockLogging.acquire();
     }
     private void releaseLock() {
  	    if (wakeLockLogging.isHeld()) wakeLockLogging.release();
     }	
//----------------------	
	@Override
	protected void onDestroy() {
		// Releases the lock if the activity is destroyed during an upload.
		releaseLock();
		super.onDestroy();	
	}		
//-----------------------	
	private void safeDismissDialog() {
		try {
			// progressDialog is null until the first upload and may already be dismissed; any
			// exception from dismiss is ignored.
			progressDialog.dismiss();
		} catch (Exception e){
			
		}
	}
}
