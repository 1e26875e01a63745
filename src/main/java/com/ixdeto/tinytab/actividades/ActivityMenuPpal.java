/*
 * Main menu that sends the user to the map, waypoint, track and settings screens, and runs a
 * start-up sequence before the menu is used. onCreate first decides whether to close at once: when
 * it is not the task root, when the skip-to-last-map preference applies, or when a saved map or
 * trip-computer state exists. Otherwise it inflates the layout and calls start(0). start walks
 * numbered steps by switch fall-through and stops whenever a dialog must be answered; dialog
 * listeners and a background thread resume it at a later step. Worker threads check the offline
 * map database against the map folder and compact or delete the tile cache, reporting back through
 * safeToast and dismissDialog, which post to the UI thread. Results from the selector, track and
 * waypoint screens become an intent for ActivityMap, after which the menu finishes.
 */
package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.MapasManager;
import com.ixdeto.tinytab.misviews.TourDialog;
import com.ixdeto.tinytab.utilidades.MapasImagenCacheDBAdapter;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.TreeNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ActivityMenuPpal extends Activity {
	private static final boolean D = false;
	private static final String TAG = "oruxmaps--"+ActivityMenuPpal.class.getSimpleName()+"-->";

	/**
	 * One field serves the map check, cache compaction and cache deletion flows; dismissDialog
	 * closes whichever dialog it holds when its posted runnable runs.
	 */
	private ProgressDialog progressDialog;
	private AppStatus status;

	/**
	 * ret comes from the "ActivityMap" extra (999 when absent) and picks an error dialog in
	 * onCreate. ret2 comes from "nomemates" (-1 when absent); any other value skips the first two
	 * exit checks of onCreate. In step 4 of start, a ret of 0 or a ret2 of 1 stops the jump to the
	 * last map.
	 */
	private int ret, ret2; // recoge los valores de retorno de las ventanas

	static final int REQUEST_SHOW_MAP = 2; // activity request code, for show
											// map with respond
	static final int REQUEST_GOOGLE = 3; // activity request code, for show
											// map with respond
	static final int WHO_CONFIG_RESULT = 4;
	/**
	 * Shared by checkBK_MapDB_Cache and resetCacheImagenes; the progress dialog's cancel listener
	 * interrupts whichever thread is stored here at the moment of the cancel.
	 */
	private Thread hiloTrabajador; // hilo creado para procesos en background
	/**
	 * Holds the maingoogle container looked up by setViews; onDestroy empties it.
	 */
	private FrameLayout fl;
	private Dialog mapsDialog;

        /** Called when the activity is first created. */
        @Override
	public void onCreate(Bundle icicle) {
            super.onCreate(icicle);

            status=AppStatus.getInstance();
            status.setLocale();

            Intent i = getIntent();
            ret = i.getIntExtra("ActivityMap",999);
            ret2 = i.getIntExtra("nomemates",-1);

            // A second instance launched into an existing task without the "nomemates" extra is
            // discarded. checkSkNT starts ActivityMap itself when the skip preference is on, and
            // it is consulted only when first-time setup is not pending.
            if (!isTaskRoot() && ret2==-1){ finish(); }
            else if (ret2==-1 && status.firstTime==false && checkSkNT()){
                finish();
            }
            else if (restoreKilled()){
                finish();
            }
            else{
                // On Android versions below 11 the title bar is removed; this must happen before
                // setContentView, which setViews calls.
                if (AppStatus.getInstance().versionAndroid <11)
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                setViews();
                // 999 means no "ActivityMap" extra was given; the codes -5, -6 and -7 select
                // dialogs 0, 1 and 2, the map-open error, GPS-open error and GPS-disabled notices.
                if (ret==999){
                    if (! isTaskRoot()) { finish(); return; }
                }
                else if (ret==-5) showDialog(0);
                else if (ret==-6) showDialog(1);
                else if (ret==-7) showDialog(2);

                start(0);
            }

	}

    /**
     * Si existe el estado guardado de una de las dos actividades principales,
     * la relanza
     * @return si se restauran
     */

    private boolean restoreKilled() {
        boolean res = false;

        File filesDir = getFilesDir();
        File f = new File(filesDir, ActivityMap.STATE_);
        // ActivityMap's state file is checked first, so when both state files exist only the map
        // screen is restarted.
        if (f != null && f.exists() ){
            Intent i = new Intent(this, ActivityMap.class);
            startActivity(i);
            res = true;
        } else {
            File f2 = new File(filesDir, ActivityTripComputer2.STATE_);
            if (f2 != null && f2.exists() ){
                Intent i = new Intent(this, ActivityTripComputer2.class);
                startActivity(i);
                res = true;
            }
        }

        return res;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this instead of recreating the activity only for changes the manifest
        // declares as handled; inflating the layout again replaces every view, so the buttons must
        // be bound again, which setViews does.
        setViews();
    }

    private void setViews() {
        setContentView(R.layout.main_menuppal2);
        fl = (FrameLayout) findViewById(R.id.maingoogle);
        setButtons();
    }

    private void setButtons() {
            Button buttonVerMapa = (Button) findViewById(R.id.ver_mapa);
            View.OnClickListener boc1 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // The offline-only map selector answers in onActivityResult under
                            // request code 8778778.
                            nuevoMapa(true);
                    }
            };
            buttonVerMapa.setOnClickListener(boc1);
            //Boton abrir WPT
            Button buttonWpt = (Button) findViewById(R.id.wpts);
            View.OnClickListener boc7 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            Intent i = new Intent(ActivityMenuPpal.this,
                                            ActivityWaypoints.class);
                            // The network provider is asked first and GPS only when it has no fix.
                            // Any exception, such as a SecurityException without location
                            // permission, leaves l null, and the waypoint screen then opens
                            // without coordinates.
                            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

                            Location l = null;
                            try{
                                l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if(l == null)
                                    l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            }catch(Exception e){}
                            if(l != null)
                            {
                                i.putExtra("lat", l.getLatitude());
                                i.putExtra("lon", l.getLongitude());
                            }
                            // Request code 666 is handled together with the tracks result 363 in
                            // onActivityResult.
                            startActivityForResult(i, 666);
                    }
            };
            buttonWpt.setOnClickListener(boc7);

            Button buttonAbrirMapa = (Button) findViewById(R.id.abrir_mapa_aqui);

            View.OnClickListener boc2 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            Intent i = new Intent(ActivityMenuPpal.this,
                                            ActivityTripComputer2.class);
                            startActivity(i);
                            // The trip computer replaces the menu instead of stacking on top of
                            // it.
                            finish();
                    }
            };
            buttonAbrirMapa.setOnClickListener(boc2);

            // The trip-computer button and its label are hidden after binding; setButtons runs
            // again on every configuration change, so they are hidden again each time.
            buttonAbrirMapa.setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_tc).setVisibility(View.INVISIBLE);


            //Boton abrir tracks
            Button buttonTracks = (Button) findViewById(R.id.tracks);
            View.OnClickListener boc20 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            Intent i = new Intent(ActivityMenuPpal.this,
                                    ActivityTracks.class);
                            startActivityForResult(i, 363);
                    }
            };
            buttonTracks.setOnClickListener(boc20);

            Button buttonAbrirGoogle = (Button) findViewById(R.id.abrir_google);

            View.OnClickListener boc4 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                            // The online-only selector answers under the same request code
                            // 8778778, where result 99 carries a map name for online maps or an id
                            // for offline ones.
                            nuevoMapa(false);
                    }
            };
            buttonAbrirGoogle.setOnClickListener(boc4);

            Button buttonConfigurar = (Button) findViewById(R.id.configurar);
            View.OnClickListener boc3 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            Intent iii = new Intent(ActivityMenuPpal.this, ActivityPreferencesXML.class);
                            startActivityForResult(iii, WHO_CONFIG_RESULT);
                    }
            };
            buttonConfigurar.setOnClickListener(boc3);

	}

	/**
	 * Carga el mapa online seleccionado
	 * 
	 * @param name
	 *            nombre del mapa online
	 */
	protected void cargaMapaOnline(String name) {
		// The map opens in online mode; when name is null no map_name extra is passed. The menu
		// finishes, so Back from the map does not return here.
		Intent ii = new Intent(ActivityMenuPpal.this, ActivityMap.class);
		ii.setAction("com.oruxmaps.VIEW_MAP_ONLINE");
		ii.putExtra("main_screen", true);
		if (name != null)
			ii.putExtra("map_name", name);
		startActivity(ii);
		finish();
	}

    /**
     * Secuencia de arranque; cada paso continua con el siguiente salvo que
     * tenga que esperar a un dialogo
     */
    private void start(int step) {
        // Dialog listeners and the worker thread call back into start later, when the activity may
        // already be closing; this check drops those late continuations.
        if (isFinishing()) { return; }

        // Cases without return or break fall through into the next step. Example: start(1) with
        // firstTime false restores any missing files, skips step 2 and launches the map check in
        // step 3, whose thread later resumes at start(4).
        switch (step) {
            case 0:
                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    // Dialog 999 resumes at start(1) when answered or cancelled, even if storage
                    // is still unmounted; step 1 repeats the mount check before touching files.
                    showDialog(999);
                    return;
                }
            case 1:
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                    // Default files are restored when either the map directory or the online
                    // sources file in mapfiles is missing.
                    if (!new File(status.directorioMapas).exists() || !new File(status.sdcard+"/tinytab/mapfiles/"+"onlinemapsources.xml").exists()) restoreFiles();
                }	
            case 2:
                if (status.firstTime){
                    // When firstTime returns true, the about dialog 4 and the welcome dialog 33
                    // are opened, 33 last; answering or cancelling 33 resumes at start(3).
                    boolean res = firstTime();
                    if (res) {
                        showDialog(4);	//acerca de
                        showDialog(33); // bienvenida
                        return;
                    } else {
                        showDialog(3333); // warning rutas caches
                        return;
                    }
                }
            case 3:
                // Breaks instead of falling through, because the worker thread started here posts
                // start(4) once the check is finished.
                checkBK_MapDB_Cache();
                break;
            case 4:
                // The skip-to-last-map jump is considered only when ret is not 0 and ret2 is not
                // 1; if checkSkNT starts the map, the menu closes before the tour.
                if (ret !=0 && ret2!=1 && checkSkNT()){ finish(); return;}
            case 5:
                // Dialog 99 is the tour, shown at the end of the sequence unless skip_info is set.
                if (!status.skip_info) showDialog(99);
                break;
        }
    }

	/**
	 * lanza el check de la db de los mapas y la del cache de teselas
	 * en segundo plano
	 */
	private void checkBK_MapDB_Cache() {
		// hilo se encargara de comprobar MapDB y Cache
		hiloTrabajador = new Thread(){
			@Override
			public void run() {

				// This block runs off the UI thread; UI work goes through safeToast, dismissDialog
				// and runOnUiThread. Any exception ends the check with a toast, but the dialog is
				// still dismissed and start(4) is still posted.
				try{
					//si el manager de mapas está vacio, intenta extraerlos de la
					//base de datos
					if(!status.mapasOffManager.isInit()){
						// The map list is loaded from the database only when the manager holds
						// none yet, so a manager already initialised is not reloaded.
						status.mapasOffManager.reiniciaMapasDesdeBaseDatos();
					}
					// comprueba salvaguarda solo si no está desactivada
					// y si hay coherencia base datos directorio
					if (!status.skipDBTest && checkeaMapasBaseDatosConDirectorio()){
						// salvaguarda BD
						status.mapasOffManager.reiniciaMapasDesdeDirectorioMapas();

						// Reached only after the database disagreed with the directory and the map
						// list was rebuilt from the folders.
						if (status.mapasOffManager.mapas().size()==0){
							safeToast(R.string.no_mapas_db,1);
							safeToast(R.string.no_mapas_db,1); // se muestra dos veces
						}
					}

					//comprueba si hay que compactar el cache
					checkDBSIze();
				} catch(Exception ex){
					safeToast(R.string.err_mapdbinit,1);
				}

				// finish progress dialogue
				dismissDialog();

				// lanza siguiente trabajo
				runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The posted step is dropped when the activity is closing, so no dialog is
                        // opened on a finishing activity.
                        if (isFinishing()){return;}
                        ActivityMenuPpal.this.start(4);
                    }
                });
			}
		};
		// get dialog
		progressDialog = ProgressDialog.show(this,null,getText(R.string.checking_maps), true, true);

		// The dialog is created before the thread starts, so the dismissDialog posted by the
		// thread finds it in progressDialog. Cancelling interrupts the worker through the field
		// and shows a toast.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hiloTrabajador.interrupt();
				Toast.makeText(getApplicationContext(), R.string.mapdbinit, Toast.LENGTH_SHORT).show();
			}
		});
		// lanza trabajador
		hiloTrabajador.start();

	}

	/**
	 * Realiza un backup de la base de datos de tracks cada
	 * numero de dias aconsejados
	 * @param st opciones del estado
	 */
	private void checkBk(AppStatus st) {
		File original = new File(status.sdcard+"/tinytab/tracklogs/","oruxmapstracks.db");
		// A diasBk of 0 turns the backup off; nothing happens either when the track database is
		// absent.
		if (st.diasBk!=0 && original.exists()){
			File backup = new File(status.sdcard+"/tinytab/tracklogs/","oruxmapstracks.db.backup");
			if (backup.exists()){
				// The backup's age is measured from the backup file's modification time. Example:
				// diasBk 7 gives 7 × 86400000 = 604800000 ms, so a backup written eight days ago
				// is replaced and one written six days ago is kept. msperday is a long, so the
				// product is computed in long arithmetic.
				long difMilis = System.currentTimeMillis()-backup.lastModified();
				long msperday = 86400000; //milis in one day
				if (difMilis > st.diasBk*msperday){
					// The copy is written to a temporary file and replaces the old backup only
					// when complete. The new copy's modification time becomes the reference for
					// the next interval.
					File tmp = new File(status.sdcard+"/tinytab/tracklogs/","oruxmapstracks.db.backup.tmp");
					byte[]buf = new byte[4096];
					OutputStream os = null;
					InputStream content = null;
					int hasRead = 0;
					boolean ok = false;
					try {
						os = new FileOutputStream(tmp);
						content = new FileInputStream(original);
						while (true) {
							hasRead = content.read(buf);
							if (hasRead < 0)
								break;
							os.write(buf, 0, hasRead);	
						}
						// ok becomes true only when reading, writing and closing all succeeded; on
						// the failure path the finally block closes the streams, and a repeated
						// close has no effect.
						content.close();
						os.close();
						ok = true;
					} catch (Exception e) {
					} finally {
						try { if (content != null) content.close(); } catch (IOException e) {}
						try { if (os != null) os.close(); } catch (IOException e) {}
					}
					if (ok) {
						backup.delete();
						// If the rename fails, ok turns false and the temporary copy is deleted on
						// the next line.
						ok = tmp.renameTo(backup);
					}
					if (!ok) tmp.delete();
				}			
			} else {
				try {
					// With no backup yet, an empty file is created; its timestamp starts the
					// interval, so the first real copy is made diasBk days later.
					backup.createNewFile();
				} catch (IOException e) {}
			}		
		}
	}

    /**
     * Si está activada la opción sknt abre directamente el último mapa usado
     * @return si se ha decidido skip
     */
    private boolean checkSkNT() {
        boolean res;
        // res takes the sknt preference, and that value is returned unless the offline branch
        // finds no saved map.
        if (res = status.sknt){
            SharedPreferences s = PrefManager.getSettings(null);
            // A tipo_ult_mapa of true, which is also the default, opens the online map screen
            // without passing any map name.
            boolean tipo = s.getBoolean("tipo_ult_mapa", true);
            if (tipo) {
                Intent ii = new Intent(ActivityMenuPpal.this, ActivityMap.class);
                ii.setAction("com.oruxmaps.VIEW_MAP_ONLINE");
                ii.putExtra("main_screen", true);
                startActivity(ii);								
            } else {
                String dir = s.getString("ultimoMapaOff", null);
                // With no saved offline map the method reports no skip, and the track backup check
                // is not run.
                if (dir ==null) return false;
                else{
                    Intent i = new Intent(this, ActivityMap.class);
                    i.putExtra("fichero_mapa", dir);
                    i.putExtra("main_screen",true);
                    startActivity(i);
                }
            }
            // The track database backup is checked only on launches that skip straight to a map.
            checkBk(status);
        }
        return res;
    }

	/**
	 * Realiza el setup la primera vez que se lanza la aplicacion
	 * pone valores por defecto a las preferencias de directorios
	 */
	private boolean firstTime() {
		boolean res= true;// si está todo bien
		// The flag is cleared in memory here and saved through PrefManager.saveFirstTime below, so
		// a later start does not repeat this setup.
		status.firstTime=false;
		// With the last argument true, the defaults from R.xml.preferences_tynyloc are applied
		// even if they were applied before; values already set are kept.
		PreferenceManager.setDefaultValues(ActivityMenuPpal.this, R.xml.preferences_tynyloc, true);

		SharedPreferences sp = PrefManager.getSettings(null);		

		SharedPreferences.Editor e = sp.edit();
		String rutas = sp.getString("dir_routes", null);
		String mapas = sp.getString("dir_calibration", null);

		// Each directory preference is written only when absent, so folders already chosen are
		// kept; all defaults live under tinytab on the external storage root.
		if (rutas ==null)
			e.putString("dir_routes", status.sdcard+"/tinytab/tracklogs/");//dir por defecto
		if (mapas ==null)
			e.putString("dir_calibration", status.sdcard+"/tinytab/mapfiles/");//dir por defecto
		if (sp.getString("dir_cursor", null)==null)
			e.putString("dir_cursor", status.sdcard+"/tinytab/cursors/");//dir del cursor custom por defecto
		if (sp.getString("dir_caches", null)==null)
			e.putString("dir_caches", status.sdcard+"/tinytab/geocaches/");//dir de las caches por defecto

		PrefManager.saveFirstTime(false);
		// restoreFiles below takes its paths from status fields, not from the preferences
		// committed here.
		e.commit();	

		// restaura los ficheros y carpetas por defecto
		restoreFiles();

		return res;	
	}


    /**
     * Opens ActivityMap on an offline map path and finishes the menu.
     */
    private void loadMap(String dir) {
        Intent i = new Intent(this, ActivityMap.class);
        i.putExtra("fichero_mapa", dir);
        i.putExtra("main_screen",true);
        startActivity(i);
        finish();
    }

    private void nuevoMapa(boolean offline) {
        Intent i = new Intent(this, ActivityMapSelector.class);
        if (offline) {
            i.putExtra("onlyOffline", true);
        } else {
            i.putExtra("online", true);
            i.putExtra("onlyOnline", true);
        }
        startActivityForResult(i, 8778778);
    }

    private void cargaMapaOffline(long id) {
        // Linear search of the loaded offline maps by id; the first match is opened, and an
        // unknown id does nothing.
        for (MapaRaiz m : status.mapasOffManager.mapas()) {
            if (m.id == id) {
                String dir = m.mapName;
                loadMap(dir);
                break;
            }
        }
    }


	@Override
	protected void onDestroy() {
		if (fl!=null) fl.removeAllViews();
		super.onDestroy();
	}

	/**
	 * Crea los dialogos de la actividad
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this the first time it meets an id, and the dialog is then reused until
		// removeDialog discards it. Ids not handled here yield null.
		Dialog alertDialogconfirm= null;
		if(id==0){ // error al abrir mapa
			String mensaje = getString(R.string.error_open_map);
			String titulo = getString(R.string.error);
			alertDialogconfirm = new AlertDialog.Builder(this)
					.setMessage(mensaje)
					.setTitle(titulo)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK opens the selector with no online-only or offline-only filter,
							// under the same request code as the menu buttons.
							Intent i = new Intent(ActivityMenuPpal.this, 
									ActivityMapSelector.class);
							startActivityForResult(i,8778778);										
						}
					})
					.create();
		}
		else if(id ==ConstantesActividades.DIALOG_CLEAN_CACHE) {
			// borra cache de teselas
			final String []mapas = status.mapasOnManager.getMapas();
			// clicados is parallel to mapas: index i records whether online map mapas[i] is
			// ticked. Both are captured when the dialog is built, and every button calls
			// removeDialog, so the next opening rebuilds them with a fresh list and no ticks.
			final boolean clicados[] = new boolean[mapas.length];
			alertDialogconfirm = new AlertDialog.Builder(this)
			.setTitle(R.string.clean_cache)
			.setMultiChoiceItems(mapas, clicados,new  DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int whichButton,
					boolean isChecked) {
				clicados[whichButton] = isChecked;
				}
			})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(getString(R.string.all),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// All switches to the confirmation dialog 7677766, which deletes the whole
					// cache database file instead of per-map entries.
					removeDialog(ConstantesActividades.DIALOG_CLEAN_CACHE);
					showDialog(7677766);
				}
				})
				.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
								removeDialog(ConstantesActividades.DIALOG_CLEAN_CACHE);
								// Se crea el progress dialog
								ProgressDialog progressDialog = new ProgressDialog(ActivityMenuPpal.this) {
									@Override
									public boolean onSearchRequested() {
									        return false;
									}
								};
							 
								progressDialog.setMessage(getText(R.string.deleting_cache));
								progressDialog.setIndeterminate(true);
								progressDialog.setCancelable(false);
								// Stored in the field so dismissDialog can close it from the
								// worker thread.
								ActivityMenuPpal.this.progressDialog = progressDialog;
							 	 progressDialog.show();
							 	// Se lanza un thread en background
							 	new Thread() {
							 		public void run() {
							 			MapasImagenCacheDBAdapter db = MapasImagenCacheDBAdapter.getMapasImagenCacheDBAdapter();
							 			try{
							 				db.open();
							 				for (int i=0; i<clicados.length; i++){
							 					// Example: with three maps and only the second
							 					// ticked, only that map's urlSource entries are
							 					// deleted. Each ticked name is resolved to its map
							 					// through the mapfiles folder.
							 					if(clicados[i]) db.deleteCache(status.mapasOnManager.getMapa(mapas[i],
							 							status.sdcard + "/tinytab/mapfiles/").urlSource);
							 				}
							 			} catch (Exception e){
							 				// The first failure ends the loop, so maps after it
							 				// are not processed.
							 				safeToast(R.string.unsuccess_delete, Toast.LENGTH_LONG);
							 			} finally{
							 				if (db!=null) db.close();
							 				// dismis progress dialog
							 				dismissDialog();
							 			}
							 		}
							 	}.start();
								}
		
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(ConstantesActividades.DIALOG_CLEAN_CACHE);
				}
				})
					.create();
		}
		else if(id ==7677766) {
			// borrado de la base de datos de cache de teselas
			alertDialogconfirm = new AlertDialog.Builder(this)
			.setMessage(R.string.all_maps)
			.setTitle(R.string.info)
			.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					MapasImagenCacheDBAdapter db = MapasImagenCacheDBAdapter.getMapasImagenCacheDBAdapter();
						// The cache file is deleted directly at the adapter's path, without
						// opening the database.
						File f = new File(db.getPath(),"OruxMapsCacheImages.db");
						//si existe
						if (f.exists()) {
								f.delete();
								Toast.makeText(getApplicationContext(), R.string.success_delete, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.unsuccess_delete, Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton(getString(R.string.no), null)
				.create();
		}
		else if (id ==1) { // error al abrir gps
			String mensaje = getString(R.string.error_open_gps);
			String titulo = getString(R.string.error);
			alertDialogconfirm = new AlertDialog.Builder(this)
					.setMessage(mensaje)
					.setTitle(titulo)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getString(R.string.ok), null)
					.create();			
		} else if (id ==2) { // gps desactivado
			alertDialogconfirm = new AlertDialog.Builder(this)
			.setMessage(R.string.error_gps_no_enabled)
			.setTitle(R.string.error)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Opens the system location settings; on devices without that screen the
					// exception is ignored and nothing opens.
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
			    }
		
				})
				.create();
			
		
		}
		else if (id ==4) { // acerca de
			// Unlike dialog 33, closing the about dialog does not resume start.
			View v = getLayoutInflater()
					.inflate(R.layout.acercade, null);
			alertDialogconfirm = new AlertDialog.Builder(this)
                .setView(v)
				.setTitle(R.string.acercade)
				.setIcon(R.drawable.logoorux48)
				 .setPositiveButton(getString(R.string.ok), 
					null)	
				.create();
		}
		
		
		else if (id ==33) { // WARING bienvenida
			alertDialogconfirm = new AlertDialog.Builder(this)
			.setMessage(R.string.bienvenido2)
			.setTitle(R.string.info)
			.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
							// OK and cancel both resume at step 3, because the first-time path
							// left start at step 2.
							start(3);									
				}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						start(3);						
					}
				})
				.create();
		}
			
		 else if (id==3333) { // WARING rutas caches
             // Builds a notice listing the track and cache databases found outside the default
             // folders. A line is added only when the stored directory differs from the default
             // and the file exists there. The paths are joined by plain concatenation, so the
             // stored directories are expected to end with a separator.
             String msg = getString(R.string.warning_rutascaches);
             SharedPreferences sp = PrefManager.getSettings(null);
             String sRoutes = null;
             String mapas = null;

             String rutas = sp.getString("dir_routes", null);
             if (rutas != null) {
                 sRoutes = status.sdcard + "/tinytab/tracklogs/";


                 if (!rutas.equals(sRoutes)) {
                     File f = new File(rutas, "oruxmapstracks.db");
                     if (f.exists()) {
                         msg += getString(R.string.from)+" "+rutas+"oruxmapstracks.db\n"+getString(R.string.to)+" "+status.sdcard+"/tinytab/tracklogs/\n\n";
                     }

                 }
             }
             mapas = sp.getString("dir_calibration", null);

             if (mapas != null) {

                 if (!mapas.equals(status.sdcard+"/tinytab/mapfiles/")) {
                     File f = new File(mapas, "OruxMapsCacheImages.db");
                     if (f.exists()) {
                         msg += getString(R.string.from)+" "+mapas+"OruxMapsCacheImages.db"+"\n"+getString(R.string.to)+" "+status.sdcard+"/tinytab/mapfiles/";
                     }

                 }
             }


             alertDialogconfirm = new AlertDialog.Builder(this)
                     .setMessage(msg)
                     .setTitle(R.string.info)
                     .setIcon(android.R.drawable.ic_dialog_info)
                         .setPositiveButton(getString(R.string.ok),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog,int which) {
                                     // The welcome dialog 33 follows this notice, and answering it
                                     // resumes start(3).
                                     showDialog(33);
                                 }
                             })
                         .setOnCancelListener(new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialog) {
                                 showDialog(33);
                             }
                         }).create();

		 }
		
		 else if (id == 44) { // cache reset
			alertDialogconfirm = new AlertDialog.Builder(this)
			.setMessage(R.string.reset_cache)
			.setTitle(R.string.info)
			.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(getString(R.string.compact),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
							// Compact runs resetCacheImagenes in the background; Postpone leaves
							// the cache as it is until the next size check.
							resetCacheImagenes();							
				}
				})
				.setNegativeButton(getString(R.string.postpone), null)				
				.create();
		}
			
			else if (id == 999){ // ERROR GRAVE no tarjeta SD
				alertDialogconfirm = new AlertDialog.Builder(this)
				.setMessage(R.string.no_sd)
				.setTitle(R.string.info)
				.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
								// The dialog is removed so that a later storage failure builds it
								// again; the sequence continues from step 1 either way.
								removeDialog(999);
								start(1);
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(999);							
							start(1);
						}
					})	
					.create();
				}
			else if (id==99){
				// Tour dialog; its cancel listener does nothing, so closing it ends the start-up
				// sequence.
				alertDialogconfirm=new TourDialog(this, 0, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
			}
		return alertDialogconfirm;
	}

	/*
	 * Restaura los ficheros por defecto desde los assets:
	 * -world/OruxMapsImages.db y world/world.otrk2.xml (si no existe mapfiles)
	 * -onlinemapsources.xml
	 * -wms_services.xml
	 * -transparent.png y neodraig2.png en la carpeta de cursores
	 * y crea las carpetas que falten
	 */
	private void restoreFiles() {
		File f = new File(status.sdcard+"/tinytab/mapfiles/");
		// The world sample map is copied only when the mapfiles folder did not exist and the world
		// subfolder is created now; mkdir returns false for an existing folder, so existing maps
		// are never overwritten.
		if (!f.exists()) {
			f.mkdirs();
			File calibration = new File(f,"world");
			if (calibration.mkdir()){						
				try {
					copyFromAssets("OruxMapsImages.db", calibration.getAbsolutePath()+
							File.separator+"OruxMapsImages.db");									
					copyFromAssets("world.otrk2.xml", calibration.getAbsolutePath()+
							File.separator+"world.otrk2.xml");
				} catch (IOException e1) {}							
			}			
		}
		// Each copy is guarded by an existence check, and its IOException is ignored, so one
		// failed asset does not stop the rest.
		File onlinemapsources = new File(f, "onlinemapsources.xml");
		if (!onlinemapsources.exists()){						
			try {
				copyFromAssets("onlinemapsources.xml", f.getAbsolutePath()+
						File.separator+"onlinemapsources.xml");	
			} catch (IOException e1) {}
		}	
		File wms_services = new File(f, "wms_services.xml");
		if (!wms_services.exists()){						
			try {
				copyFromAssets("wms_services.xml", f.getAbsolutePath()+
						File.separator+"wms_services.xml");	
			} catch (IOException e1) {}
		}					
		
		//crea carpeta tracklogs
		File routes = new File(status.sdcard+"/tinytab/tracklogs/");
		if (!routes.exists()) 
			routes.mkdirs();	
		//crea carpeta preferences
		routes = new File(status.sdcard+"/tinytab/preferences/");
		if (!routes.exists()) 
			routes.mkdirs();	
		//crea carpeta geocaches
		File geocaches = new File(status.directorioCaches);
		// The geocache and cursor folders come from status fields, not from the defaults written
		// by firstTime.
		if (!geocaches.exists()) 
			geocaches.mkdirs();
		File tener = new File(status.customCursor);
		if (!tener.exists())
		  tener.mkdirs();
		
		//	si no existe el archivo de transparencia para el cursor custom lo recupera
		File transparencia = new File(tener,"transparent.png");
		if (!transparencia.exists()){
			try{
			  copyFromAssets("transparent.png", transparencia.getAbsolutePath());
			}catch (IOException e1) {}
		}

        //	si no existe el archivo neodraig2.png lo recupera
        File neo = new File(tener,"neodraig2.png");
        if (!neo.exists()){
            try{
              copyFromAssets("neodraig2.png", neo.getAbsolutePath());
            }catch (IOException e1) {}
        }
	}

	private void copyFromAssets(String name, String path) throws IOException {
		// The asset is opened before the try, so when it cannot be opened the IOException reaches
		// the caller with nothing to close.
		InputStream is = getAssets().open(name);
		OutputStream out = null;
		try {
		out = new FileOutputStream(path);

	     // Transfer bytes from in to out
	     byte[] buf = new byte[1024];
	     int len;
	     // read returns -1 at the end of the stream; with a non-empty buffer it does not return 0,
	     // so the loop ends only there or on an exception.
	     while ((len = is.read(buf)) > 0) {
	         out.write(buf, 0, len);
	     }
	     // Closing inside the try lets a failure on close reach the caller; the finally closes
	     // again on the error path, where a repeated close has no effect.
	     out.close();
	     is.close();
		} finally {
			try { if (out != null) out.close(); } catch (IOException e) {}
			try { is.close(); } catch (IOException e) {}
		}
	   }

    /**
     * Si el cache de teselas supera el maximo, propone compactarlo
     */
    private void checkDBSIze() {
        // Runs on the worker thread of checkBK_MapDB_Cache, and the dialog is posted to the UI
        // thread. cache_max is compared with the file length in bytes: with a cache_max of
        // 100000000, a 120000000-byte file opens dialog 44 and a 90000000-byte file does nothing.
        File f = new File(status.sdcard+"/tinytab/mapfiles/","OruxMapsCacheImages.db");
        //si existe
        if(f!=null && f.exists()){
            long cache_size = f.length();
            if (cache_size > status.cache_max)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()){return;}
                        showDialog(44);
                    }
                });
        }
    }

	/**
	 * Comprueba si todos los mapas contenidos en la BD tienen correspondencia en directorios
	 * @return <code>true</code> si encuentra algún mapa en la BD que no tenga correspondencia
	 * en el directorio, o si no existe el directorio de mapas; <code>false</code> en caso contrario
	 */
	private synchronized boolean checkeaMapasBaseDatosConDirectorio (){
		// synchronized on the activity, so two checks cannot walk the map tree at the same time.
		TreeNode<MapaRaiz> mapasTree = status.mapasOffManager.mapasTree();
		File f = new File(status.directorioMapas);
		if (f.exists()){
			return checkBaseDatosYdirectorio(f, mapasTree);
		} else return true;
	}
	
	private boolean checkBaseDatosYdirectorio(File fDirectorio, TreeNode<MapaRaiz> mapaEnBaseDatos) {
		boolean res = false;
		// An inactive node and its whole subtree are left out of the comparison.
		if (mapaEnBaseDatos.isInactivo())return res;
		// comprueba carpetas
		
		// nodo carpeta: el numero de subdirectorios debe coincidir con el de hijos
		if (mapaEnBaseDatos.getData()==null){
			// For a folder node, the subfolders accepted by filterDirRMAP are counted against the
			// node's children. At the root named "raiz" with mapaBlanco set, one child is left out
			// of the count, so three children expect two subfolders. When listFiles returns null,
			// the count check is skipped.
			File[]files = fDirectorio.listFiles(MapasManager.filterDirRMAP);
			int l =  mapaEnBaseDatos.getHijos().size();

			if (status.mapaBlanco && "raiz".equals(mapaEnBaseDatos.getName())) l--;
			if (files!=null && files.length != l) return true;
		}
		
		// Depth-first: each child's folder must exist, and the first mismatch found anywhere below
		// returns true at once.
		for (TreeNode<MapaRaiz> temp :mapaEnBaseDatos.getHijos()){
			// filtra por nombre directorio
			File fdir = new File(temp.getDir());
			if (!fdir.exists()) return true;
			res = checkBaseDatosYdirectorio(fdir, temp);
			if (res) return res;
		}
		return res;
		
	}


	/**
	 * Any Throwable from setIcon is swallowed, so a failing icon leaves the item without one
	 * instead of breaking the menu.
	 */
	private void setIcon(MenuItem i, int id) {
		try {
			i.setIcon(id);
		} catch (Throwable e) {

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem sb = menu.add(0, ConstantesActividades.MENU_ACERCADE, 0, getString(R.string.acercade));
		setIcon(sb, android.R.drawable.ic_menu_info_details);

		sb = menu.add(0, ConstantesActividades.MENU_HELP, 0, getString(R.string.help));
		setIcon(sb, android.R.drawable.ic_menu_help);

		sb = menu.add(0, ConstantesActividades.MENU_TOUR, 0, getString(R.string.tour));
		setIcon(sb, android.R.drawable.ic_menu_more);

		sb = menu.add(0, ConstantesActividades.MENU_CLEAN_CACHE, 0, getString(R.string.clean_cache));
		setIcon(sb, android.R.drawable.ic_menu_delete);

		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.gc();

		switch(requestCode){
		case WHO_CONFIG_RESULT:
			//relee las preferencias y reinicia la secuencia de arranque
			status.restorePreferences();	
			start(0);
			break;

		case 666:
		case 363: //retorno de actividad de trabajo con tracks
			
			// Without data the result is ignored and the menu stays. With data the map screen
			// opens in online mode and the menu finishes, even when the result code matches none
			// of the cases below.
			if (data != null){
				Intent ii = new Intent(ActivityMenuPpal.this, ActivityMap.class);
				ii.setAction("com.oruxmaps.VIEW_MAP_ONLINE");
				ii.putExtra("main_screen", true);
				
				// Result codes choose the action: 363 continues a track, 364 loads a route, 636
				// and 696 show waypoints on the map, and 686 and 575 load a waypoint list, which
				// 686 also loads as a route. An id of -1 means none was returned.
				if (resultCode == 363){
					long t = data.getLongExtra("track", -1);	
					if (t>-1){
						ii.putExtra("continuaTrack", true);
						ii.putExtra("trackId", t);
					}
				} else if (resultCode== 364){
					long t = data.getLongExtra("route", -1);	
					if (t>-1){
						ii.putExtra("cargaRuta", true);
						ii.putExtra("trackId", t);
					}
				} else if (resultCode == 636 || resultCode==696) { //wayPoint
					long[] t = data.getLongArrayExtra("wpts");
					if (t.length>0){
						ii.putExtra("cargaPuntos", true);
						ii.putExtra("wpts", t);
						ii.putExtra("verenmapa", true);						
					}
				} else if (resultCode == 686 || resultCode==575) { //wpt list edit
					long[] t = data.getLongArrayExtra("ruta");
					if (t.length>0){
						ii.putExtra("cargaPuntos", true);
						ii.putExtra("wpts", t);
						if (resultCode == 686) ii.putExtra("cargarcomoruta", true);						
					}
				}
				startActivity(ii);
				finish();
			}
			break;

			case 8778778:
            // respuesta del activityMapSelector
            //99 indica que hay que cargar algún mapa
            if (resultCode == 99) {
                // A map name means an online map and takes priority; otherwise a non-negative
                // mapaId selects an offline map. Any result code other than 99 is ignored.
                String i = data.getStringExtra("mapaName");
                if (i != null)
                    cargaMapaOnline(i);
                else {
                    long l = data.getLongExtra("mapaId",-1);
                    if (l>-1)
                        cargaMapaOffline(l);
                }
            }
    }

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case ConstantesActividades.MENU_ACERCADE:
			showDialog(4);
			return true;
		case ConstantesActividades.MENU_HELP:
			// help
			Intent ii = new Intent(ActivityMenuPpal.this, ActivityHelp.class);
			ii.putExtra("url", ActivityHelp.HELP);
			startActivity(ii);
			return true;
		case ConstantesActividades.MENU_TOUR:
				// muestra alerta de tour
				showDialog(99);
			return true;
		case ConstantesActividades.MENU_CLEAN_CACHE:
				// muestra alerta de borrado de cache
				showDialog(ConstantesActividades.DIALOG_CLEAN_CACHE);
			return true;

		default:
			return false;
		}
	}
	
	/**
	 * hilo que compacta el cache de teselas
	 */
	private void resetCacheImagenes() {
		// Compacts the cache database in the background: resetDB receives the current file size
		// and the cache_min target. Errors are ignored, and the progress dialog shown below cannot
		// be cancelled.
		hiloTrabajador = new Thread(){
			@Override
				public void run() {
					File f = new File(AppStatus.getInstance().sdcard+
					"/tinytab/mapfiles/","OruxMapsCacheImages.db");
					if(f.exists()){
						MapasImagenCacheDBAdapter db = MapasImagenCacheDBAdapter.getMapasImagenCacheDBAdapter();
						try{
							db.open();
							db.resetDB(f.length(), status.cache_min);
						}catch(Exception ex){
						}
						finally{
							if (db!=null) db.close();
						}

						// dismis progress dialog
						dismissDialog();
					}
				}};
				// get progress dialog
				progressDialog = ProgressDialog.show(this, getText(R.string.preparando_dev),
				getText(R.string.compact_cache), true,false);
				// lanza el trabajador
				hiloTrabajador.start();
	}


	/**
	 * cierra el dialogo de mapas si está visible
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Runs when the activity is torn down for a configuration change, so a visible maps dialog
		// is closed together with the old window; a failing dismiss is ignored.
		if (mapsDialog != null && mapsDialog.isShowing()) {
			try {
				mapsDialog.dismiss();
			} catch (Exception e) {
			}
		}
		return super.onRetainNonConfigurationInstance();
	}

	private void dismissDialog() {
		// May be called from any thread; the check and the dismiss run on the UI thread, and
		// progressDialog is read when the runnable runs, not when it is posted.
		runOnUiThread(new Runnable() {
			@Override
				public void run() {
				try {
					if (progressDialog != null	&& progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
			}
		});
	}

	/**
	 * Muestra un toast con el texto de un recurso desde cualquier hilo.
	 * 
	 * @param resId
	 *            The resource id of the string resource to use.
	 * @param dis_Duration
	 *            How long to display the message. Either
	 *            {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
	 */
	private void safeToast(final int resId, final int dis_Duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The application context keeps the toast independent of this activity's window.
				Toast.makeText(getApplicationContext(), resId, dis_Duration).show();
			}
		});
	}

	
}
