/*
 * Lets the user pick zoom levels of an online map, named in the launching intent, and downloads
 * the tiles that cover a latitude/longitude box into a new offline map folder. It can also resume
 * an offline map picked in ActivityMapSelector. calculaSizes turns the checked levels into a tile
 * count and a size estimate. startDownload builds one MapasCreator.TileDown per level and runs
 * bd.beginDown on a background thread. The call callback counts each tile result and signals the
 * handler, which refreshes the progress dialog on the UI thread. Three paths end a run:
 * completion, cancel and an error code. Each one closes bd, re-enables the download button and
 * releases the wake lock.
 */
package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.Mapa;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.utilidades.MapasCreator;
import com.ixdeto.tinytab.utilidades.StringUtilities;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Formatter;

public class ActivityMapDownloader extends Activity {

	/**
	 * A single MapasCreator shared by the download thread, the cancel path and the delete
	 * confirmation in dialog 11.
	 */
	private final MapasCreator bd = new MapasCreator();

	/**
	 * Index i of this array matches mc.capasMapa[i], so a checked box selects that layer.
	 */
	private CheckBox[] cb_levels;

	private MapaRaiz mc;
	/**
	 * Corners of the area to download; a missing extra reads as 0.0.
	 */
	private double lat0;
	private double lon0;
	private double lat1;
	private double lon1;
	private TextView tv_tiles;
	private TextView tv_mb;
	private EditText et_name;
	private String mensaje = "";
	/**
	 * Reused for every progress message; its StringBuilder is emptied after each format, or the
	 * texts would pile up.
	 */
	private Formatter f = new Formatter();
	private ProgressDialog progressDialog;
	/**
	 * Written by the callback and read on the UI thread by the handler and the finishing
	 * runnables.
	 */
	private int tilesOK;
	private int tilesKO;
	private long totalTiles;
	private boolean progressDialogCancelado;
	private AppStatus status;
	private PowerManager.WakeLock wakeLockLogging;
	/**
	 * Becomes true once a download finishes or the user keeps a cancelled one; it is returned as
	 * the "newMap" extra on back.
	 */
	private boolean resultado;
	private boolean continueIfError;
	private String preMsgError="";
	private Button bt;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		status = AppStatus.getInstance();
		status.setLocale();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mapdownloader);

		DecimalFormat formatter = new DecimalFormat("00");

		lat0 = getIntent().getDoubleExtra("lat0", 0.0);
		lon0 = getIntent().getDoubleExtra("lon0", 0.0);
		lat1 = getIntent().getDoubleExtra("lat1", 0.0);
		lon1 = getIntent().getDoubleExtra("lon1", 0.0);

		String mapa = getIntent().getStringExtra("mapa");
		if (mapa == null) {
			finish();
		} else {
			// A name with no matching map, like a missing name, closes the activity at once.
			mc = status.mapasOnManager.getMapa(mapa, status.sdcard + "/tinytab/mapfiles/");
			if (mc != null) {
				((TextView) findViewById(R.id.tv_nombre)).setText(mc.mapName);
				et_name = (EditText) findViewById(R.id.Et_map_name);


				tv_tiles = (TextView) findViewById(R.id.Tv_tiles);
				tv_tiles.setText(getString(R.string.tiles) + " " +  "0");
				tv_mb = (TextView) findViewById(R.id.Tv_mb);
				tv_mb.setText(getString(R.string.mb) + " " +  "0.0");

				cb_levels = new CheckBox[mc.capasMapa.length];

				CompoundButton.OnCheckedChangeListener check = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						calculaSizes();
					}
				};
				LinearLayout rl = (LinearLayout) findViewById(R.id.Rl_botones);
				// one row per five zoom levels
				int cont = (cb_levels.length / 5)
				+ (cb_levels.length % 5 > 0 ? 1 : 0);
				// bot keeps counting across rows, so every layer gets exactly one box; for 12
				// layers cont is 3 and the rows hold 5, 5 and 2 boxes.
				int bot=0;
				for (int i=0;i<cont;i++) {
					LinearLayout ll=new LinearLayout(this);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					rl.addView(ll);
					for (int j=0;j<5 && bot < cb_levels.length;j++,bot++) {
						cb_levels[bot]=new CheckBox(this);
						cb_levels[bot].setText(formatter.format(mc.capasMapa[bot].nivelCapa));
						cb_levels[bot].setTag(new Integer(bot));
						cb_levels[bot].setOnCheckedChangeListener(check);
						cb_levels[bot].setTextColor(Color.BLACK);
						ll.addView(cb_levels[bot]);
					}
				}

				bt = (Button) findViewById(R.id.Bt_download);
				bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startDownload(null);
					}
				});

				Button b = (Button) findViewById(R.id.Bt_resume);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						nuevoMapa();
					}
				});


				final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// A partial wake lock keeps the CPU running during a download; every finishing
				// path releases it if held.
				wakeLockLogging = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, toString());
			} else {
				finish();
			}
		}
	}
	/**
	 * A null continua means a new download from the checked levels; otherwise the tile ranges are
	 * rebuilt from the stored layers of that offline map.
	 */
	private void startDownload(final MapaRaiz continua) {


		final boolean continuar;

		final String nombre;
		final String camino;

		continueIfError=((CheckBox) findViewById(R.id.Cb_nostop)).isChecked();
		int[] xy=new int[2];
		int[] xyMin=new int[2];
		int[] xyMax=new int[2];
		final ArrayList<MapasCreator.TileDown> capas= new ArrayList<MapasCreator.TileDown>();
		if (continua==null) {
			continuar=false;
			long n= calculaSizes();
			if (n==0) {
				Toast.makeText(getApplicationContext(), R.string.error_tiles, Toast.LENGTH_LONG).show();
				return;
			}
			// The estimate is 20 per tile divided by 1000 in integer math against a 256 MB limit;
			// 12850 tiles give 257 and are refused, while 12800 give 256 and pass.
			if ((20L * n / 1000) > 256) {
				Toast.makeText(getApplicationContext(), R.string.error_mb, Toast.LENGTH_LONG).show();
				return;
			}
			nombre = et_name.getText().toString().trim();

			if (nombre.length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.error_name,Toast.LENGTH_LONG).show();
				return;
			}
			// An existing folder with that name blocks the download, so it is never overwritten.
			if (new File(status.directorioMapas + File.separator + nombre).exists()) {
				Toast.makeText(getApplicationContext(), R.string.error_file,Toast.LENGTH_LONG).show();
				return;
			}
			totalTiles=n;
			for (int i=0;i<cb_levels.length;i++)
				if (cb_levels[i].isChecked()) {
					xy=mc.capasMapa[i].traductor.LatLonToXY(lat0, lon0, xy);
					xyMin[0]=xy[0];
					xyMin[1]=xy[1];
					xy=mc.capasMapa[i].traductor.LatLonToXY(lat1, lon1, xy);
					xyMax[0]=xy[0];
					xyMax[1]=xy[1];
					// Pixel coordinates divided by 256 become tile indices, the same ranges that
					// calculaSizes counted.
					MapasCreator.TileDown td=new MapasCreator.TileDown(mc, i, xyMin[0]/256, xyMin[1]/256, xyMax[0]/256, xyMax[1]/256);
					capas.add(td);
				}
			camino = status.directorioMapas + File.separator + nombre + File.separator;
		} else {
			continuar=true;
			camino=continua.dirMap;
			nombre=continua.mapName;
			// On resume the total is the sum of numeroImagenesX times numeroImagenesY over the
			// layers that are kept.
			int n=0;
			for (Mapa m:continua.capasMapa) {
				// Layers whose level is not below the online map's layer count are skipped and add
				// nothing to the total.
				if (mc.capasMapa.length> m.nivelCapa) {
					n+=m.numeroImagenesX  *m.numeroImagenesY;
					xy=mc.capasMapa[m.nivelCapa].traductor.LatLonToXY(m.puntos[0].lat,  m.puntos[0].lon, xy);
					// The stored corner is a tile edge rounded to six decimals, so it may land a
					// pixel short of it; rounding to the nearest edge finds its tile.
					xyMin[0]=(xy[0]+128)/256;
					xyMin[1]=(xy[1]+128)/256;
					// Example: a corner at pixel (25599, 51200) gives tile (100, 200); with 3 by 2
					// images the last tile is (102, 201).
					xyMax[0]=xyMin[0]+m.numeroImagenesX-1;
					xyMax[1]=xyMin[1]+m.numeroImagenesY-1;
					MapasCreator.TileDown td=new MapasCreator.TileDown(mc, m.nivelCapa, xyMin[0], xyMin[1], xyMax[0], xyMax[1]);
					capas.add(td);
				}
			}
			totalTiles=n;
		}
		
		

		// Stays disabled until a finishing path re-enables it, which blocks a second concurrent
		// download.
		bt.setEnabled(false);
		wakeLockLogging.acquire();
		
		tilesOK=0;
		tilesKO=0;

		mensaje=getString(R.string.mensajeprogreso);
		progressDialogCancelado = false;


		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(R.string.descargando);
		progressDialog.setIcon(android.R.drawable.arrow_down_float);
		String s="";
		try {
			// The arguments are total, done and failed, in that order; if formatting throws, the
			// message stays empty.
			s=f.format(
					mensaje,
					totalTiles,
					tilesOK,
					tilesKO).toString();
			((StringBuilder)f.out()).setLength(0);
		} catch (Exception e) { }
		progressDialog.setMessage(s);
		progressDialog.setCancelable(false);
		// The positive button serves as cancel. Its work is posted to the handler, and the
		// progressDialogCancelado flag makes the cleanup run once even when the error limit clicks
		// it too.
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.post( new Runnable() {
					@Override
					public void run() {
						if (!progressDialogCancelado) {
							progressDialogCancelado = true;
							bd.close();
							bt.setEnabled(true);
							if (wakeLockLogging.isHeld()) wakeLockLogging.release();
							Toast.makeText(getApplicationContext(), R.string.canceled, Toast.LENGTH_LONG).show();
							try { progressDialog.dismiss(); } catch (Exception e) {}
							// Asks whether to delete what was downloaded; onPrepareDialog puts
							// preMsgError in front of the question.
							showDialog(11);
						}
					}
				});
			}
		});


		// Progress counts tiles; the long total is cast to int for the bar.
		progressDialog.setMax((int) totalTiles);
		progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				// Codes 1 to 3 map to a file error, a database error and nothing to download. A
				// result of zero or less leaves completion to the callback.
				final int res=bd.beginDown(capas, camino, nombre, call, continuar);
				if (res>0)
					handler.post(new Runnable() {
						@Override
						public void run() {
							String msg = null;
							switch (res) {
							case 1: msg = getString(R.string.err_file); 
							break;
							case 2: msg = getString(R.string.err_db); 
							break;
							case 3: msg = getString(R.string.nada_que_bajar); 
							break;
							}
							bd.close();
							bt.setEnabled(true);
							if (wakeLockLogging.isHeld()) wakeLockLogging.release();
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
							try { progressDialog.dismiss(); } catch (Exception e) {}
						}
					});
			}
		}.start();

	}
	/**
	 * Each empty message sent by the callback lands here and redraws the text and progress from
	 * the shared counters.
	 */
	private final Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (progressDialog!=null) {
				if (progressDialog.isShowing()) {
					String s="";
					try {
						s=f.format(
								mensaje,
								totalTiles,
								tilesOK,
								tilesKO).toString();
						((StringBuilder)f.out()).setLength(0);
					} catch (Exception e) { }
					progressDialog.setMessage(s);
					progressDialog.setProgress(tilesOK+tilesKO);
					// more than four failed tiles cancel the download unless told to go on
					if (!continueIfError) {
						// The fifth failure, when tilesKO reaches 5, clicks the cancel button
						// after setting preMsgError, so the normal cancel path and dialog 11
						// follow.
						if (tilesKO>4) {
							if (!progressDialogCancelado) {
								preMsgError= getString(R.string.canceled_4);
								progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
							}
						}
					}
				}
			}

		}
	};
	/**
	 * Called once per tile. synchronized makes concurrent calls apply their counter updates one at
	 * a time.
	 */
	private final MapasCreator.CallMe call=new MapasCreator.CallMe() {
		@Override
		public synchronized void descargada(RESULTADO res) {
			switch (res) {
			case OK: tilesOK++; break;
			case FAIL: tilesKO++; break;
			}
			// When done plus failed reaches the total, cleanup waits 200 ms on the UI thread. Any
			// other result just triggers a progress refresh.
			if (tilesOK+tilesKO==totalTiles) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						bd.close();
						bt.setEnabled(true);
						if (wakeLockLogging.isHeld()) wakeLockLogging.release();
						// A finishing activity can't show dialogs, so a toast with the missed
						// count is shown instead.
						if (!isFinishing())
							showDialog(44);
						else
							Toast.makeText(getApplicationContext(), getString(R.string.finalizado) + (tilesKO>0?" " + getString(R.string.missed) + " " + tilesKO:""), Toast.LENGTH_LONG).show();

						try { progressDialog.dismiss(); } catch (Exception e) {}
						resultado=true;
					}
				}, 200);				

			} else handler.sendEmptyMessage(0);
		}

	};

	/**
	 * Back always returns RESULT_CANCELED, with resultado in the intent telling the caller whether
	 * a usable map now exists.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=false;
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			getIntent().putExtra("newMap", resultado);
			setResult(RESULT_CANCELED,getIntent());
			finish();
			ret=true;
		} else ret= super.onKeyDown(keyCode, event);
		return ret;
	}

	/**
	 * Runs before every showing, while onCreateDialog builds dialog 11 only once, so the current
	 * preMsgError must be set here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		if (id==11) {

			((AlertDialog)dialog).setMessage(preMsgError+"\n"+getString(R.string.confirma_borrado));
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		AlertDialog.Builder builder;
		AlertDialog alert=null;

		if (id==11) {
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirma_borrado).
			setTitle(R.string.canceled).
			setIcon(android.R.drawable.ic_dialog_alert).
			setPositiveButton(getString(R.string.yes), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes deletes the partial map through bd; no keeps it, and it counts as a new
					// map.
					bd.deleteBD();preMsgError="";
				}
			}).setNegativeButton(getString(R.string.no), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					resultado=true;
					preMsgError="";
				}
			}).setCancelable(false);
			alert= builder.create();
			dialog=alert;
		} else if (id==44) {
			builder = new AlertDialog.Builder(this);
			// The summary appends the number of missed tiles when any failed.
			builder.setMessage(getString(R.string.finalizado) + (tilesKO>0?" " + getString(R.string.missed) + " " + tilesKO:"")).
			setPositiveButton(getString(R.string.ok),null).setCancelable(false);
			alert= builder.create();
			dialog=alert;
		}
		return dialog;
	}

	/**
	 * The selector is limited to offline maps; the request code is checked in onActivityResult.
	 */
	private void nuevoMapa() {
		Intent i=new Intent(this,ActivityMapSelector.class);
		i.putExtra("online", false);
		i.putExtra("onlyOffline", true);
		startActivityForResult(i, 8778778);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 8778778:
		{
			// Result code 99 carries the id of the chosen offline map, which is matched against
			// the offline manager's maps.
			if (resultCode==99) {
				long l=data.getLongExtra("mapaId",-1);
				if (l>-1) {
					for (MapaRaiz m:status.mapasOffManager.mapas()) {
						if (m.id==l) { 
							retomaDescarga(m);
							break;
						}
					}
				}
			}
		}
		break;
		}

	}

	private void retomaDescarga(MapaRaiz mr) {
		// Only maps whose calVersion is "3.0" are resumed; any other version is ignored without a
		// message.
		if (mr.calVersion.equals("3.0")){
			startDownload(mr);
		}
	}

	/**
	 * Sums, over the checked levels, the inclusive tile ranges of both corners. Pixels 1000 to
	 * 1800 across and 500 to 700 down give tiles 3 to 7 and 1 to 2, so 5 times 2 is 10 tiles,
	 * about 0.2 MB. The estimate turns red above 256.
	 */
	private long calculaSizes() {
		long tiles=0;
		int[] xy=new int[2];
		int[] xyMin=new int[2];
		int[] xyMax=new int[2];

		for (int i=0;i<cb_levels.length;i++) {
			if (cb_levels[i].isChecked()) {
				xy=mc.capasMapa[i].traductor.LatLonToXY(lat0, lon0, xy);
				xyMin[0]=xy[0];
				xyMin[1]=xy[1];
				xy=mc.capasMapa[i].traductor.LatLonToXY(lat1, lon1, xy);
				xyMax[0]=xy[0];
				xyMax[1]=xy[1];
				tiles+=((xyMax[0]/256)-(xyMin[0]/256)+1)*((xyMax[1]/256)-(xyMin[1]/256)+1);
			}
		}

		double mb=20L * tiles / 1000.0;
		tv_tiles.setText(getString(R.string.tiles) + " " +  tiles);
		tv_mb.setText(getString(R.string.mb) + " " +  StringUtilities.df2.format(mb));
		if (mb>256)
			tv_mb.setTextColor(Color.RED);
		else
			tv_mb.setTextColor(Color.WHITE);
		return tiles;
	}
}
