package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoMapa;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.mapas.interfaces.CallMeHeartBeat;
import com.ixdeto.tinytab.misviews.MapSelectorView;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.QuickActionBuilder;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.DisplayUtil;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.StringUtilities;
import java.util.ArrayList;
import java.util.Date;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable, MySensorManager.MySensorListener {
	
	// Observable
	private String headingPelon,heading,coordenadasObs,zoomObs,datumObs,nombreMapaObs;
	
	//Mapa actual
	private MapaRaiz mapaActual;
	private int azimut;
	
	private MosaicView mosaicViewMapa;
					
	private AppStatus aplicacion;

	// status
	private boolean logging;
	private boolean routeMode;
	private boolean tracking;
	private boolean mapConstructorOn;
	private boolean mapCalibratorOn;
	private boolean autorrotacionActivada;
	
	private double shiftLat,shiftLon; // shift del gps
	private Location coordCentroMapa;
	private TrackLogger trackActual;
	private RutaTracker rutaActual;
	
	private int indiceCapaMapaActual;
	
	private HeartLogger heartLogger;
	private QuickActionBuilder qab;
	private Handler handler;
	
	private Dialog progressDialog;
	
	private FrameLayout lnrLoDown;
	
	private MapSelectorView pint;
	
	private interface Command {
        public void execute();
    }
	
	//OPTIONS MENU
	private void setIcon(SubMenu menu, int icon) {
        // Any failure is ignored, because the icon is optional.
        try {
            menu.setIcon(icon);
        } catch (Throwable e) {
            /** * intentional donothing... the icon is just an extra */
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean visible = true;
		// With no map, group 0 is hidden and the result of the super call decides whether the menu
		// is shown.
		if (mapaActual == null) {
			menu.setGroupVisible(0, false);
			visible = super.onPrepareOptionsMenu(menu);
		} else {
			menu.setGroupVisible(0, true);
			// Submenus are added only in the old flavour; otherwise the menu is left as it is.
			if (aplicacion.oldFlavour) {
				SubMenu temp = menu.addSubMenu(0, 599, 0, getString(R.string.menu_track));
				setIcon(temp, android.R.drawable.ic_menu_share);
				
				temp = menu.addSubMenu(0, 299, 0, getString(R.string.menu_mapa));
				setIcon(temp, android.R.drawable.ic_menu_mapmode);
				
				temp = menu.addSubMenu(0, 6999, 0, getString(R.string.waypoints));
				setIcon(temp, android.R.drawable.ic_menu_mylocation);
				
				temp = menu.addSubMenu(0, 66, 0, getString(R.string.menu_tools));
				setIcon(temp, android.R.drawable.ic_menu_manage);

				
				temp = menu.addSubMenu(0, 1999, 0, getString(R.string.menu_tweaks));
				setIcon(temp, android.R.drawable.ic_menu_preferences);
				
				temp = menu.addSubMenu(0, 3999, 0, getString(R.string.configurar));
				setIcon(temp, android.R.drawable.ic_menu_more);
				
				temp.add(0, 0, 0, getString(R.string.settings));
				temp.add(0, 9999991, 0, getString(R.string.backtrack));
				temp.add(0, 799, 0, getString(R.string.menu_geocache));
				temp.add(0, 55555, 0, getString(R.string.enable_live_tracking));
				temp.add(0, 11, 0, getString(R.string.help));
				temp.add(0, 65669, 0, getString(R.string.tour));
			}
		}
		return visible;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		 boolean visible;
		 if (mapaActual == null) {
		 	menu.setGroupVisible(0, false);
			visible = super.onPrepareOptionsMenu(menu);
		} else {
			menu.setGroupVisible(0, true);
			visible = super.onPrepareOptionsMenu(menu);
		}
		return visible ;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean accion = true;
		// With no map loaded, no action runs and the method still returns true.
		if (mapaActual != null) {
			// These ids match the ones added in onCreateOptionsMenu; id 0 opens the preferences.
			switch (item.getItemId()) {
			
			case 55555:
				c_liveTracking();
				break;
				
			case 9999991: // retrobusqueda
				c_trackback();
				break;
			
			case 1999:
				QuickActionBuilder.ToolKit tk = qab.creaToolKit(QuickActionBuilder.Tipo.TWEAK, new Status() );
				// commands 
				Command[] command = commander(tk.command);
				showQuickAction( lnrLoDown, tk.textos, tk.iconos, command );
				break;

			
			case 66:
				tk = qab.creaToolKit(QuickActionBuilder.Tipo.TOOLS, new Status());
				// commands 
				command = commander(tk.command);
				showQuickAction(lnrLoDown, tk.textos, tk.iconos, command);
				break;
			case 65669:
				c_oruxTuto();
				break;
		
			case 799:
				c_wptGeos();
				break;
				
			case 6999:
				c_wptMng();
				// Returning false lets the framework carry on with its normal handling of this
				// submenu entry.
				accion = false;
				break;
				
			case 599:
				c_rutaMng();
				accion = false;
				break;
			
			case 0:
				openPreferences(-1);
				break;
				
			case 299:
				c_mapNew();
				accion = false;
				break;
			default:
				accion = false;
				break;
			}			
		}
		return accion;		
	}

	/**
	 * The argument is the current state, and the method flips it. Turning rotation off fixes the
	 * display through DisplayUtil. Turning it on requests -1, which is
	 * SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	private void cambiaAutorrotacion(boolean actual) {
		if (actual) {
			autorrotacionActivada = false;
			DisplayUtil.setRotation(this);
		} else {
			autorrotacionActivada = true;
			// es para desbloquear la autorrotacion
			this.setRequestedOrientation(-1);
		}
	}
	private void activaHeartRate() {
		
		heartLogger = HeartLogger.getHeartLogger();
		heartLogger.connect(aplicacion.heartRateMac, handler, new CallMeHeartBeat() {
			
			@Override
			public void callMe(int bpm, long time, int maxBpm, int minBpm, int mediaBpm) {
				actualizaDashboard(32);
			}
		});
		
	}
	
	private void openPreferences(int to) {
		Intent i = new Intent(ActivityMap.this, ActivityPreferencesXML.class);
		// A negative value adds no "to" extra; the menu passes -1.
		if (to >= 0) {
			i.putExtra("to", to);
		}
		startActivityForResult(i, 0);
	}
	
	private void mapConstructor() {
		if (!mapConstructorOn) {
			// Map construction is offered only for online maps.
			if (!mapaActual.online) {
				Toast.makeText(getApplicationContext(), getString(R.string.only_online), Toast.LENGTH_LONG).show();
			} else {
				pint = new MapSelectorView();
				mosaicViewMapa.addPintable(pint);
				pint.setPintate(true);
				mapConstructorOn = true;
				final View view = getLayoutInflater().inflate( R.layout.map_creator, null);
				final FrameLayout fl = (FrameLayout) findViewById(R.id.main_mapa_view);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				fl.addView(view, lp);
				
				
				Button addButton = (Button) view.findViewById(R.id.Bt_add);
				addButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View vv) {

						fl.removeView(view);
						view.setVisibility(View.GONE);
						Intent i = new Intent(ActivityMap.this, ActivityMapDownloader.class);
						i.putExtra("mapa", mapaActual.mapName);
						PuntoMapa centro = pint.getCentro();
						PuntoMapa punto = pint.getPunto();
						// A box is requested only when the two corners differ on both axes. A
						// zero-width or zero-height selection shows a toast instead.
						if (centro.x != punto.x && centro.y != punto.y) {
							// Each corner is built per axis: lat0/lon0 come from whichever point
							// has the smaller y/x, lat1/lon1 from the larger. The box is therefore
							// the same whichever way the selection was dragged.
							i.putExtra("lat0", (centro.y < punto.y ? centro.lat : punto.lat));
							i.putExtra("lon0", (centro.x < punto.x ? centro.lon : punto.lon));
							i.putExtra("lat1", (centro.y > punto.y ? centro.lat : punto.lat));
							i.putExtra("lon1", (centro.x > punto.x ? centro.lon : punto.lon));
							startActivityForResult(i, 9889);
						}
						else safeToast(R.string.nada_que_bajar, Toast.LENGTH_LONG);
						// Constructor mode ends whether or not a download was started.
						mapConstructorOn = false;
						mosaicViewMapa.removePintable(pint);
						pint = null;
					}
				});
				
				Button delButton = (Button) view.findViewById(R.id.Bt_del);
				delButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View vv) {

						fl.removeView(view);
						view.setVisibility(View.GONE);
						mapConstructorOn = false;
						mosaicViewMapa.removePintable(pint);
						pint = null;
					}
				});

				Button clearButton = (Button) view.findViewById(R.id.Bt_clear);
				clearButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View vv) {
						// Clear resets the selection and keeps constructor mode active.
						pint.reset();
						mosaicViewMapa.invalidate();
					}
				});
			}
		}
	}

	private void mapCalibrator() {
		if (!mapCalibratorOn) {
			// Calibration is refused while logging.
			if (logging) {
				safeToast(R.string.disable_logging_, Toast.LENGTH_LONG);
			} else {
				// The GPS is started if it is not already running, so there is a position to
				// calibrate against.
				if (!tracking)
					c_start_gps();
				// A copy of the map centre is taken so that Cancel can restore it.
				final Location curr = new Location(coordCentroMapa);
				mapCalibratorOn = true;
				final View view = getLayoutInflater().inflate( R.layout.map_calibrator, null);
				final FrameLayout fl = (FrameLayout) findViewById(R.id.main_mapa_view);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				fl.addView(view, lp);
				final TextView t1 = (TextView) findViewById(R.id.info_downloader1);
				final TextView t2 = (TextView) findViewById(R.id.info_downloader2);

				final Button addButton = (Button) view.findViewById(R.id.Bt_add);
				addButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View vv) {
						t1.setText(getString(R.string.map_calibrator3));
						t2.setText(getString(R.string.map_calibrator4));
						// The point saved for Cancel and the shift base are both taken from the
						// centre at the moment Add is pressed.
						curr.set(coordCentroMapa);
						shiftLat = coordCentroMapa.getLatitude();
						shiftLon = coordCentroMapa.getLongitude();
						addButton.setVisibility(View.GONE);
						
						c_start_gps(); // reajusta los valores de posicion
						
					}
				});	
				
				final Button okButton = (Button) view.findViewById(R.id.Bt_ok);
				okButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View vv) {
						fl.removeView(view);
						view.setVisibility(View.GONE);
						mapCalibratorOn = false;
						setShifts();
						actualizaDashboard(2);
				     	Toast.makeText(getApplicationContext(), R.string.map_calibrated, Toast.LENGTH_LONG).show();
					}
				});
				
				final Button cancelButton = (Button) view.findViewById(R.id.Bt_cancel);
				cancelButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View vv) {
						fl.removeView(view);
				    	view.setVisibility(View.GONE);
				    	mapCalibratorOn = false;
				    	// Cancel zeroes the shifts and pushes them to both route and track before
				    	// moving back to the saved centre.
				    	shiftLat = 0D;
				    	shiftLon = 0D;
				    	coordCentroMapa.set(curr);
				    	rutaActual.setShifts(shiftLat, shiftLon);
				    	trackActual.setShifts(shiftLat, shiftLon);
				    	rutaActual.setTraductor(trackActual.getTraductor());
				    	trackActual.setTraductor(trackActual.getTraductor());
				    	irLatLon(coordCentroMapa.getLatitude(),coordCentroMapa.getLongitude());
				     	Toast.makeText(getApplicationContext(), R.string.map_calibr_reseted, Toast.LENGTH_LONG).show();
				     	if (tracking)
				     		c_start_gps(); // reajusta los valores de posicion
					}
				});
				
			}
		}
	}
	
	
	private void routeMode() {
		// Route mode is refused while logging, because the route is built inside the current
		// track, which is reset next.
		if (logging) {
			safeToast(R.string.error_clean, Toast.LENGTH_LONG);
		} else {
			
			routeMode = true;
			trackActual.resetTrack();
			
			final View view = getLayoutInflater().inflate( R.layout.route_creator, null);
			final FrameLayout fl = (FrameLayout) findViewById(R.id.main_mapa_view);
			final TextView tv = (TextView) view.findViewById(R.id.Tv_01);
			final CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			
			fl.addView(view, lp);

			Button addButton = (Button) view.findViewById(R.id.Bt_add);
			addButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View vv) {
					PuntoInteresMapa poi = new PuntoInteresMapa(
							trackActual.track,
							0, 
							0, 
							coordCentroMapa.getLongitude(),
							coordCentroMapa.getLatitude(),
							0f, // ele
							new Date(), // fecha
							1, // category
							"WPT" + StringUtilities.formatter000.format(trackActual.track.wayPoints.size() + 1), // name
							""); // description
					// A waypoint is added only when the checkbox is ticked; a track point is added
					// on every press.
					if (cb.isChecked()) trackActual.anyadeWpt(poi, false);
					
					
					PuntoTrack pt = new PuntoTrack(poi.lon, poi.lat, 0f, 0l);
					trackActual.track.trkActual.trackPoints.add(pt);
					int size = trackActual.track.trkActual.trackPoints.size();
					// The running route length lives in the TextView tag as a Float. The first
					// point resets it to 0, and each later point adds its distance to the point
					// before it (index size-2). Example: three points 100 m apart give a tag of
					// 200.
					if (size <= 1) {	
						tv.setTag(new Float(0));
					}
					else {
						float[] distancia = new float[] { 0F };
	    				PuntoTrack pt0 = trackActual.track.trkActual.trackPoints.get(size-2);
	    				Location.distanceBetween(poi.lat, poi.lon, pt0.lat, pt0.lon, distancia);
						Float td = (Float) tv.getTag() + distancia[0];
						tv.setTag(td);
					}
					// The tag is kept in metres and converted only for display, using the unit
					// coefficient and suffix.
					tv.setText(StringUtilities.df2.format((Float) tv.getTag() * aplicacion.coefUnitsDist) + aplicacion.unitsDist);
					trackActual.actualizaPosicionamiento();
					mosaicViewMapa.invalidate();
				}
			});

			Button delButton = (Button) view.findViewById(R.id.Bt_del);
			delButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View vv) {
					int size = trackActual.track.trkActual.trackPoints.size();
					int size2 = trackActual.track.wayPoints.size();
					if (size > 0) {
						PuntoTrack pt1 = trackActual.track.trkActual.trackPoints.get(size - 1);
						PuntoInteresMapa poi = null;
						if (size2 > 0)
							poi = trackActual.track.wayPoints.get(size2 - 1);

						// The last waypoint is dropped only when it sits exactly on the last track
						// point, meaning it was added together with that point.
						if (poi != null && poi.lat == pt1.lat && poi.lon == pt1.lon) {
							trackActual.track.wayPoints.remove(size2 - 1);
						}

						// With two or fewer points, at most one remains after removal, so the
						// length goes back to 0. Otherwise the last segment is subtracted.
						if (size <= 2) {
							tv.setTag(new Float(0));
						} else {
							float[] distancia = new float[] { 0F };
		    				PuntoTrack pt0 = trackActual.track.trkActual.trackPoints.get(size - 2);
		    				Location.distanceBetween(pt1.lat, pt1.lon, pt0.lat, pt0.lon, distancia);
							Float td = (Float) tv.getTag() - distancia[0];
														
							tv.setTag(td);
						}

						tv.setText(StringUtilities.df2.format((Float) tv.getTag() * aplicacion.coefUnitsDist) + aplicacion.unitsDist);
						// The point is removed only after the segment length is computed, because
						// the size-1 and size-2 indices depend on the size before removal.
						trackActual.track.trkActual.trackPoints.remove(size - 1);
						trackActual.actualizaPosicionamiento();
						mosaicViewMapa.invalidate();
					}
				}
			});

			Button okButton = (Button) view.findViewById(R.id.Bt_ok);
			okButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View vv) {
					routeMode = false;
					fl.removeView(view);
					view.setVisibility(View.GONE);
					// The analysis is reset before the route is saved to the database, so the
					// stored track reflects the edited points.
					trackActual.track.restetAnalisis(true);
					
					// En este caso persistimos la ruta
					trackActual.track.updateTrackLogCompletoDB(handler);
				}
			});
			
			Button cancelButton = (Button) view.findViewById(R.id.Bt_cancel);
			cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View vv) {
					showDialog(7999); 
				}
			});

			
			
		}
	}
	
	
	private void mapasCurrentPos(Location lastSelectedLocation) {
		// select offline maps below cursor
		ArrayList<MapaRaiz> mapas4 = aplicacion.mapasOffManager.mapasAquiNoActual(lastSelectedLocation.getLongitude(), lastSelectedLocation.getLatitude(), mapaActual);
		final int cont4 = mapas4.size();

		if (cont4 == 0)
			Toast.makeText(this, R.string.no_mapas, Toast.LENGTH_SHORT).show();
		else {
			// The level passed is the map's starting layer plus the current layer's level.
			seleccionaMapaOffline(mapas4, mapaActual.capaInicio + mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa, cont4);
		}
	}
	
	
	
	/**
	 * Posting to the UI thread lets this be called from any thread.
	 */
	private void safeToast(final int msg, final int length) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), msg, length).show();
			}
		});
	}

	private void dismissDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
				// The field is cleared even if dismissing throws.
				progressDialog = null;
			}
		});
	}

	//Interfaz por defecto para el observer
	@Override
	public String dameValor(int propiedad) {
		// Indices 0 to 4 map to coordinates, zoom, datum, map name and heading. Any other index
		// returns an empty string, and an unset field returns null.
		String salida="";
		switch (propiedad) {
			case 0:
				salida=coordenadasObs;
				break;
			case 1:
				salida=zoomObs;
				break;
			case 2:
				salida=datumObs;
				break;
			case 3:
				salida=nombreMapaObs;
				break;
			case 4:
				salida=heading;
				break;	
		}		
		return salida;
	}
	
	private void setHeading() {
		headingPelon = String.valueOf(azimut);	
		// For example, an azimuth of 45 gives "45º"; headingPelon keeps the bare number.
		heading = new StringBuilder(String.valueOf(headingPelon)).append("º").toString();
	}
	

}
