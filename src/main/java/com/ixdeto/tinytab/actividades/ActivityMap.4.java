package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.QuickActionBuilder;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.SoundPlayer;
import com.ixdeto.tinytab.utilidades.StringUtilities;
import com.ixdeto.tinytab.utilidades.Utilities;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable,
		MySensorManager.MySensorListener
		{
	/**
	 * Lookup from a COMMAND's ordinal to the case label that commander() switches on.
	 */
	private static int[] $SWITCH_TABLE$com$ixdeto$tinytab$actividades$ActivityMap$COMMAND;
	private boolean liveTracking;
	private boolean tracking;
	private boolean logging;
	private boolean modoNoche;
	private double[] res;
	/*
	 * Variables, punteros a objetos
	 */
	private AppStatus aplicacion;
	private RutaTracker rutaActual;
	private TrackLogger trackActual;
	private Location coordCentroMapa;
	private MapaRaiz mapaActual;
	private int indiceCapaMapaActual;
	private MosaicView mosaicViewMapa;
	private LinearLayout lnrLoUp;
	private long lastTimeTouchView;
	private QuickActionBuilder qab;
	private View buttonMenu;

	// --------------------------------------------------------------------------------------
	// Botoneras

	private interface Command {
		public void execute();
	}

	// Traduce cada comando de la botonera en la acción que ejecuta
	private Command[] commander(COMMAND[] com1){
        // Same length as the input. An entry whose command hits the default case stays null.
        Command[] res = new Command[com1.length];

        int cont =0;
		for(COMMAND c : com1){

			// Cases 1 and 2 both map to the logging start/stop toggle.
			switch ($SWITCH_TABLE$com$ixdeto$tinytab$actividades$ActivityMap$COMMAND()[c.ordinal()]) {
			case 1:
			case 2: {
				res[cont] = new Command() {
					public void execute() {
						c_start_stopLogging();
					}

				};
			}
				break;
			case 3: {
				res[cont] = new Command() {
					public void execute() {
						c_deleteTrack();
					}
				};
			}
				break;
			case 4: {
				res[cont] = new Command() {
					public void execute() {
						c_trackStats();
					}
				};
			}
				break;
			case 5: {
				res[cont] = new Command() {
					public void execute() {
						c_trackCreate();
					}
				};
			}
				break;
			case 6: {
				res[cont] = new Command() {
					public void execute() {
						c_trackMng();
					}
				};
			}
				break;
			case 7: {
				res[cont] = new Command() {
					public void execute() {
						c_toolRadar();
					}
				};
			}
				break;
			case 8: {
				res[cont] = new Command() {
					public void execute() {
						c_toolStatus();
					}
				};
			}
				break;
			case 9: {
				res[cont] = new Command() {
					public void execute() {
						c_toolLayar();
					}
				};
			}
				break;
			case 10: {
				res[cont] = new Command() {
					public void execute() {
						c_twkScroll();
					}
				};
			}
				break;
			case 11: {
				res[cont] = new Command() {
					public void execute() {
						c_twkGps();
					}
				};
			}
				break;
			case 12: {
				res[cont] = new Command() {
					public void execute() {
						c_twkMeasure();
					}
				};
			}
				break;
			case 13: {
				res[cont] = new Command() {
					public void execute() {
						c_mapGoto();
					}
				};
			}
				break;
			case 14: {
				res[cont] = new Command() {
					public void execute() {
						c_mapNew();
					}
				};
			}
				break;
			case 15: {
				res[cont] = new Command() {
					public void execute() {
						c_mapHere();
					}
				};
			}
				break;
			case 16: {
				res[cont] = new Command() {
					public void execute() {
						c_mapCreate();
					}
				};
			}
				break;
			case 17: {
				res[cont] = new Command() {
					public void execute() {
						c_wptCreate();
					}
				};
			}
				break;
			case 18: {
				res[cont] = new Command() {
					public void execute() {
						c_wptList();
					}
				};
			}
				break;
			case 19: {
				res[cont] = new Command() {
					public void execute() {
						c_wptSearch();
					}
				};
			}
				break;
			case 20: {
				res[cont] = new Command() {
					public void execute() {
						c_wptMng();
					}
				};
			}
				break;
			case 21: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaLoad();
					}
				};
			}
				break;
			case 22: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaStats();
					}
				};
			}
				break;
			case 23: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaDelete();
					}
				};
			}
				break;
			case 24: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaFollow();
					}
				};
			}
				break;
			case 25: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaWptNav();
					}
				};
			}
				break;
			case 26: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaMng();
					}
				};
			}
				break;
			case 27: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaCache();
					}
				};
			}
				break;
			case 28: {
				res[cont] = new Command() {
					public void execute() {
						c_rutaAlarm();
					}
				};
			}
				break;
			case 29: {
				res[cont] = new Command() {
					public void execute() {
						c_wptAlarm();
					}
				};
			}
				break;
			case 30: {
				res[cont] = new Command() {
					public void execute() {
						c_wptSiguiente();
					}
				};
			}
				break;
			case 31: {
				res[cont] = new Command() {
					public void execute() {
						c_wptPrevio();
					}
				};
			}
				break;
			case 32: {
				res[cont] = new Command() {
					public void execute() {
						c_rutainv();
					}
				};
			}
				break;
			case 33: {
				res[cont] = new Command() {
					public void execute() {
						c_wptListRuta();
					}
				};
			}
				break;
			case 34: {
				res[cont] = new Command() {
					public void execute() {
						c_start_tracking_heart();
					}
				};
			}
				break;
			case 35: {
				res[cont] = new Command() {
					public void execute() {
						c_start_gps();
					}
				};
			}
				break;
			case 36: {
				res[cont] = new Command() {
					public void execute() {
						c_start_gps_ext();
					}
				};
			}
				break;
			case 37: {
				res[cont] = new Command() {
					public void execute() {
						c_wptPhoto();
					}
				};
			}
				break;
			case 38: {
				res[cont] = new Command() {
					public void execute() {
						c_liveTracking();
					}
				};
			}
				break;
			case 39: {
				res[cont] = new Command() {
					public void execute() {
						c_trackback();
					}
				};
			}
				break;
			case 40: {
				res[cont] = new Command() {
					public void execute() {
						c_wptGeos();
					}
				};
			}
				break;
			case 41: {
				res[cont] = new Command() {
					public void execute() {
						c_oruxMain();
					}
				};
			}
				break;
			case 42: {
				res[cont] = new Command() {
					public void execute() {
						c_oruxHelp();
					}
				};
			}
				break;
			case 43: {
				res[cont] = new Command() {
					public void execute() {
						c_oruxTuto();
					}
				};
			}
				break;
			case 44: {
				res[cont] = new Command() {
					public void execute() {
						c_oruxAbout();
					}
				};
			}
				break;
			case 45: {
				res[cont] = new Command() {
					public void execute() {
						c_areaCalculator();
					}
				};
			}
				break;
			case 46: {
				res[cont] = new Command() {
					public void execute() {
						c_calibrator();
					}
				};
			}
				break;
			case 47: {
				res[cont] = new Command() {
					public void execute() {
						c_mapDatum();
					}
				};
			}
				break;
			case 48: {
				res[cont] = new Command() {
					public void execute() {
						c_twkLock();
					}
				};
			}
				break;
			case 49: {
				res[cont] = new Command() {
					public void execute() {
						c_twkRefresh();
					}
				};
			}
				break;
			case 50: {
				res[cont] = new Command() {
					public void execute() {
						c_twk3D();
					}
				};
			}
				break;
			case 51: {
				res[cont] = new Command() {
					public void execute() {
						openPerfiles();
					}
				};
			}
				break;
			case 52: {
				res[cont] = new Command() {
					public void execute() {
						c_nightMode();
					}
				};
			}
				break;
			case 53: {
				res[cont] = new Command() {
					public void execute() {
						c_pref_mapas();
					}
				};
			}
				break;
			case 54: {
				res[cont] = new Command() {
					public void execute() {
						c_pref_tracks();
					}
				};
			}
				break;
			case 55: {
				res[cont] = new Command() {
					public void execute() {
						c_pref_wpts();
					}
				};
			}
				break;
			case 56: {
                res[cont]=new Command() {
                                @Override
                                public void execute() {
                                   openPreferences(-1);
                                }
                            };

			}
            break;
			case 57:{
			res[cont] = new Command() {
				public void execute() {
                    // A fresh Status is built when the entry is tapped, not when the outer menu
                    // was built, so the submenu reflects the state at that moment. It is anchored
                    // to the menu button.
                    QuickActionBuilder.ToolKit tk = qab.creaToolKit(QuickActionBuilder.Tipo.TWEAK, new Status());
                    Command[] com1 = commander(tk.command);
                    showQuickAction(buttonMenu, tk.textos, tk.iconos, com1);
				}
			};
            }
			break;
			case 58 :
				res[cont] = new Command() {
					public void execute() {
						// Same as the case above, for the TOOLS submenu.
						QuickActionBuilder.ToolKit tk = qab.creaToolKit(QuickActionBuilder.Tipo.TOOLS, new Status());
						Command[] com1 = commander(tk.command);
						showQuickAction(buttonMenu, tk.textos, tk.iconos, com1);
					}
				};
				break;
			default:
				break;
			}
			// Advances for every input entry, even one left null, so res[i] always belongs to
			// com1[i]. That index is also how the entry lines up with the texts and icons shown
			// beside it.
			cont++;
		}
		return res;
	}

    /**Show the Settings menu for profiles*/
    protected void openPerfiles(){
        Intent i=new Intent(this,ActivityProfiles.class);
        // The result comes back to onActivityResult with request code 0.
        startActivityForResult(i, 0);
    }

	// --------------------------------------------------------------------------------------
	private void placeUpButtons() {
		// infla los botones
		getLayoutInflater().inflate(R.layout.botones_n, lnrLoUp);

		// These lookups only find the buttons because botones_n was inflated into lnrLoUp just
		// before.
		final View buttonTrack= findViewById(R.id.track_n);
		final View buttonRoute= findViewById(R.id.ruta_n);
		final View buttonWpt= findViewById(R.id.wpt_n);
		final View buttonMap= findViewById(R.id.map_n);
		final View buttonOrux= findViewById(R.id.orux_n);
		buttonMenu= findViewById(R.id.menu_n);

		// One listener serves all six buttons. It picks the toolkit by view id and anchors each
		// popup to the button that was pressed.
		View.OnClickListener bocl = new View.OnClickListener() {
			
			public void onClick(View v) {

				// sin mapa cargado no se muestran las botoneras
				if (mapaActual == null)
					return;
				
				QuickActionBuilder.ToolKit tk;
				Command[] com1;
				lastTimeTouchView = System.currentTimeMillis();
				if (aplicacion.vibraBoton)
					SoundPlayer.vibra2();

				switch (v.getId()) {

				case R.id.track_n: {
					
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.TRACK, new Status());
					com1 = commander(tk.command);
					showQuickAction(buttonTrack, tk.textos, tk.iconos, com1);
				}
					break;

				case R.id.wpt_n: {
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.WPT, new Status());
					com1 = commander(tk.command);					
					showQuickAction(buttonWpt, tk.textos, tk.iconos, com1);
				}
					break;

				case R.id.ruta_n: {
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.RUTA, new Status());
					com1 = commander(tk.command);
					showQuickAction(buttonRoute, tk.textos, tk.iconos, com1);
				}
					break;

				case R.id.map_n: {
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.MAPA, new Status());
					com1 = commander(tk.command);
					showQuickAction(buttonMap, tk.textos, tk.iconos, com1);
				}
					break;
				case R.id.menu_n: {
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.MENU,
							new Status());
						com1 = commander(tk.command);
					showQuickAction(buttonMenu, tk.textos, tk.iconos, com1);
				}
					break;
				case R.id.orux_n: {
					tk = qab.creaToolKit(QuickActionBuilder.Tipo.ORUX, new Status());
					com1 = commander(tk.command);
					showQuickAction(buttonOrux, tk.textos, tk.iconos, com1);
				}
					break;				
				default:
					break;
				}

			}
		};

		buttonOrux.setOnClickListener(bocl);
		buttonMap.setOnClickListener(bocl);
		buttonWpt.setOnClickListener(bocl);
		buttonRoute.setOnClickListener(bocl);
		buttonTrack.setOnClickListener(bocl);
		buttonMenu.setOnClickListener(bocl);
	}

	// --------------------------------------------------------------------------------------
	// menus--------------------------------------------------------------------------------------
	private void c_twkLock(){mapaActual.lockDownloads=!mapaActual.lockDownloads;}
	private void c_nightMode(){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// A brightness of -1 gives control back to the system setting. Night mode instead forces
		// the level stored in aplicacion.brilloPantalla, and modoNoche records which of the two is
		// active.
		if(modoNoche){modoNoche=false; lp.screenBrightness = -1f;
		}else{modoNoche=true; lp.screenBrightness=aplicacion.brilloPantalla;}
		// The brightness change only takes effect once the modified attributes are set back on the
		// window.
		getWindow().setAttributes(lp);
	}

	private void c_twkRefresh() {mosaicViewMapa.refresh();}
	private void c_twk3D() {
		// Any positive perspective counts as 3D on, so this toggles between flat (0) and 30.
		if(mosaicViewMapa.getPerspectiva()>0.0f)
			mosaicViewMapa.setPerspectiva(0.0f);
		else			
			mosaicViewMapa.setPerspectiva(30.0f);
		}
	
	// diálogo de selección de datum
	private void c_mapDatum() { showDialog(4445); }
	
	private void c_areaCalculator() {
		StringBuilder msg=new StringBuilder();
		double area;
		if(trackActual != null && trackActual.track.trkActual!=null)
		{
			area=Utilities.calculaArea(trackActual.track, trackActual.getTraductor());
	    	msg.append(this.getString(R.string.calcula_area_track)).append("\n");
	    	// Areas above one million square metres are shown in km². For example, 2,500,000 m² is
	    	// shown as 2.5 km².
	    	if(area>1E6) msg.append(StringUtilities.df2.format(area/1E6)).append(" ").append(this.getString(R.string.km2)).append("\n\n");
	    	else msg.append(StringUtilities.df2.format(area)).append(" ").append(this.getString(R.string.m2)).append("\n\n");
		}
		// Unlike the track branch above, rutaActual itself is used here without a null check. The
		// route's area is computed with the track logger's traductor.
		Track trackRuta = rutaActual.getTrack();
		if(trackRuta!=null && trackRuta.segmentos.size()>0)
    	{	
    		area=Utilities.calculaArea(rutaActual.getTrack(), trackActual.getTraductor());
	    	msg.append(this.getString(R.string.calcula_area_route)).append("\n");
	    	if(area>1E6) msg.append(StringUtilities.df2.format(area/1E6)).append(" ").append(this.getString(R.string.km2));
	    	else msg.append(StringUtilities.df2.format(area)).append(" ").append(this.getString(R.string.m2));
    	}
		
		 // Shown even when neither a track nor a route added anything, in which case the message
		 // is empty.
		 new AlertDialog.Builder(this)
		.setTitle(R.string.calcula_area)
		.setMessage(msg.toString())
		.create()
		.show();
	}
	private void c_calibrator() { mapCalibrator(); }
	
	
	
	private void c_oruxMain() {
		// Leaving the map screen is refused while logging is active. A toast explains why instead.
		if (logging == false) {
			if(mapaActual!=null)
			{
				// Bitmaps are recycled and the map, centre and layer are saved before tracking is
				// switched off and the activity finishes.
				mosaicViewMapa.reciclaBitmaps();
				PrefManager.saveLastMapa(mapaActual,
						coordCentroMapa, indiceCapaMapaActual);
				mapaActual.saveLastPosition(coordCentroMapa, indiceCapaMapaActual);
				mapaActual.getDownloader().setCacheSize(0);
			}
			
			// Desactiva el tracking antes de volver al menú principal
			if (tracking)
				desactivaTracking();
			
			// An interrupt during the 100 ms pause is ignored and the exit continues.
			try {
				System.gc();
				Thread.sleep(100);
			}
			catch (InterruptedException e) {}			

			Intent i = new Intent(getApplicationContext(),ActivityMenuPpal.class);
			// Le dice al menú principal desde qué actividad se llama
			i.putExtra("ActivityMap", 0);
			i.putExtra("nomemates", 1);
			startActivity(i);
			// This activity finishes after starting the main menu, so going back does not return
			// to it.
			finish();
		} else {
			Toast.makeText(getApplicationContext(), R.string.disable_logging,
					Toast.LENGTH_LONG).show();
		}
	}
	private void c_oruxHelp() {
		Intent i = new Intent(this, ActivityHelp.class);
		i.putExtra("url", ActivityHelp.HELP);
		startActivity(i);
	}
	
	// diálogo del tutorial
	private void c_oruxTuto() { showDialog(65669); }
	
	// diálogo "acerca de"
	private void c_oruxAbout() { showDialog(7); }
	
	private void c_wptGeos() {
		Intent i = new Intent(this, ActivityCaches.class);
		// The current map centre, not the GPS fix, is passed as the search position.
		i.putExtra("lat", coordCentroMapa.getLatitude());
		i.putExtra("lon", coordCentroMapa.getLongitude());
		// The result comes back to onActivityResult with request code 666.
		startActivityForResult(i, 666);
	}
	
	private void c_trackback(){
		// Only a track with an id of 0 or more can be reloaded as a route. Any other id shows the
		// backtrack error instead.
		if(trackActual.track.id>-1){
			gestionaRouting(0);
			// The track is loaded as a route under its own id, with the two middle arguments null
			// and the flag true.
			cargaRuta(trackActual.track.id,null,null,true);			
		}
		else
			safeToast(R.string.error_backtrack, Toast.LENGTH_LONG);
	}
	private void c_liveTracking() {
		// When live tracking is off, this only opens its dialog and does not change the flag here.
		// When it is on, it is stopped directly and the flag is cleared.
		if (liveTracking == false)
			// diálogo de live tracking
			showDialog(1111);
		else {
			trackActual.stopLiveTracking(true);
			liveTracking = false;
			Toast.makeText(getApplicationContext(), R.string.stop_livetracking,
					Toast.LENGTH_LONG).show();
		}
		// Runs in both branches so the status bar matches the flag.
		resetStatusBar();
	}
}
