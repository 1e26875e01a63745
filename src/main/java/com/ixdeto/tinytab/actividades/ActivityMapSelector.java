/*
 * Shows a tabbed chooser of online and offline maps and returns the chosen one to the caller with
 * result code 99. Each tab's content is built lazily by createTabContent, which calls visitaNodo
 * to add one button per child of a TreeNode tree. Directory buttons sit in their own vertical
 * LinearLayout, whose Boolean tag records whether the folder is expanded. A click expands or
 * collapses a folder or picks a map, and a long click activates or deactivates a folder on a
 * worker thread behind a progress dialog. The busy flag blocks further clicks while that work
 * runs, and the last expanded offline folder is kept in preferences under "directorioMapas" and
 * reopened by expandirHasta.
 */
package com.ixdeto.tinytab.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.MapasManager.Report;
import com.ixdeto.tinytab.misviews.DatumDialog;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.TreeNode;

import java.util.ArrayList;

public class ActivityMapSelector extends TabActivity implements TabContentFactory {
	private Button bt_actMaps;
	private Button bt_actWms;
	private TabHost tabHost;
	/**
	 * True while the online tab is shown; it decides whether a pick returns a name or an id and
	 * whether the folder is remembered.
	 */
	private boolean online;
	/**
	 * Vertical padding of every row: 9 dp in pixels, so a density of 2.0 gives 18.
	 */
	private int ancho;
	private TreeNode<MapaRaiz> mapasTree;
	private TreeNode<MapaRaiz> mapasTreeOnline;
	/**
	 * ARGB text colours: ACTIVO for active maps and folders, INACTIVO for inactive nodes.
	 */
	private static int ACTIVO = 0xFFBEDF06;
	private static int INACTIVO = 0xFFEF0A15;
	private LinearLayout ll_containerOFF;
	private LinearLayout ll_containerON;
	private AppStatus aplicacion;
	/**
	 * Set by doWork and cleared on the UI thread when the work ends; click handlers ignore input
	 * while it is true.
	 */
	private boolean busy;
	/**
	 * Holds whichever progress dialog was created last, so the dismiss helpers close only that
	 * one.
	 */
	private ProgressDialog progressDialog;
	private Thread hiloTrabajador;
	/**
	 * Folder of the last expanded directory button, saved to preferences when Back is pressed.
	 */
	private String ultimoDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aplicacion = AppStatus.getInstance();
		aplicacion.setLocale();
		// Both trees must be loaded before the tabs are added, because createTabContent reads
		// them.
		mapasTree = aplicacion.mapasOffManager.mapasTree();
		mapasTreeOnline = aplicacion.mapasOnManager.mapasTree(false);
		ancho = (int) (9.0F * getResources().getDisplayMetrics().density);
		// quito el titulo en versiones inferiores a honeycomb
		if (AppStatus.getInstance().versionAndroid < 11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		tabHost = getTabHost();

		// Width is 90% of the smaller screen side; a 480x800 screen gives min(432, 720) = 432 px.
		LayoutParams lp = new FrameLayout.LayoutParams((int) Math.min(getResources().getDisplayMetrics().widthPixels * 0.9, getResources().getDisplayMetrics().heightPixels * 0.9),
				LayoutParams.FILL_PARENT);
		tabHost.setLayoutParams(lp);

		Intent i = getIntent();
		this.online = i.getBooleanExtra("online", false);
		boolean onlyOffline = i.getBooleanExtra("onlyOffline", false);
		// A caller can restrict the chooser to a single tab with these flags; "online" only
		// chooses which tab opens first.
		boolean onlyOnline = i.getBooleanExtra("onlyOnline", false); // si solo se
																						// quiere escoger de uno

		if (!onlyOffline) {
			TabSpec onlineSpec = tabHost.newTabSpec("online");
			onlineSpec.setIndicator("online", getResources().getDrawable(R.drawable.new_map_on));
			onlineSpec.setContent(this);
			tabHost.addTab(onlineSpec);
		}

		if (!onlyOnline) {
			TabSpec offlineSpec = tabHost.newTabSpec("offline");
			offlineSpec.setIndicator("offline", getResources().getDrawable(R.drawable.new_map_off));
			offlineSpec.setContent(this);
			tabHost.addTab(offlineSpec);
		}
		if (this.online) {
			tabHost.setCurrentTabByTag("online");
		} else
			tabHost.setCurrentTabByTag("offline");
		// Keeps the online flag in step with the visible tab, since the click handlers branch on
		// it.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if ("online".equals(tabId)) {
					ActivityMapSelector.this.online = true;
				} else
					ActivityMapSelector.this.online = false;
			}
		});
		tabHost.setBackgroundDrawable(null);
	}

	/**
	 * Called by the TabHost once per tab tag. Both tabs inflate the same layout, and the refresh
	 * button is told apart later by which field holds it.
	 */
	public View createTabContent(String tag) {
		View view = View.inflate(this, R.layout.mapselector, null);
		if (tag.equals("offline")) {
			ll_containerOFF = (LinearLayout) view.findViewById(R.id.Ll_container);
			bt_actMaps = (Button) view.findViewById(R.id.button_act_maps);
			bt_actMaps.setOnClickListener(actionClickListener);
			visitaNodo(ll_containerOFF, mapasTree);

			// Reopens the folder remembered from a previous session, if there is one.
			ultimoDir = PrefManager.getSettings(AppStatus.getInstance().perfilActual).getString("directorioMapas", null);
			if (ultimoDir != null) {
				expandirHasta(ultimoDir);
			}

		} else {
			// obtengo los mapas
			ll_containerON = (LinearLayout) view.findViewById(R.id.Ll_container);
			bt_actWms = (Button) view.findViewById(R.id.button_act_maps);
			bt_actWms.setOnClickListener(actionClickListener);
			visitaNodo(ll_containerON, mapasTreeOnline);
		}
		return view;
	}

	/**
	 * Walks down from the root. At each level, every directory child whose dir is a prefix of the
	 * target is "clicked" through its index in bts, which expands it and appends its children's
	 * buttons. The walk then restarts from that node, and it stops when no child matches. For
	 * "/maps/a/b", it expands "/maps/a" and then "/maps/a/b".
	 */
	private void expandirHasta(String dir) {
		TreeNode<MapaRaiz> raiz = mapasTree;
		boolean acaba = false;
		while (!acaba) {
			acaba = true;
			for (TreeNode<MapaRaiz> tn : raiz.getHijos()) {
				if (tn.getData() == null) {
					if (dir.startsWith(tn.getDir())) {
						raiz = tn;
						int i = tn.getTag();
						// The index comes from visitaNodo and is only usable once that node's
						// button has been created.
						if (bts.size() > i) {
							itemClickListener.onClick(bts.get(i));
						}
						acaba = false;
					}
				}
			}
		}
	}

	private OnClickListener actionClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (v == bt_actMaps) {
				// genera todas las bbdd desde la carpeta de mapas
				restauraBaseDatosMapas();

			} else if (v == bt_actWms) {
				// Rebuilds the online tree with true passed in; the list is redrawn only while the
				// online tab is showing.
				mapasTreeOnline = aplicacion.mapasOnManager.mapasTree(true);
				if (online) {
					ll_containerON.removeAllViews();
					visitaNodo(ll_containerON, mapasTreeOnline);
				}
			}
		}
	};

	private OnClickListener itemClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (!busy) {
				final TreeNode<MapaRaiz> tn = (TreeNode<MapaRaiz>) (v.getTag());
				MapaRaiz mr = tn.getData();
				if (mr == null) {
					// es un directorio
					LinearLayout llo = (LinearLayout) ((Button) v).getParent();
					// A false tag means collapsed: the children's buttons are appended below the
					// folder button, which stays at index 0.
					if (!(Boolean) llo.getTag()) {
						((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.expander), null, null, null);
						visitaNodo(llo, tn);
						llo.setTag(true);
						ultimoDir = tn.getDir();
					} else {
						// Collapses by removing every view except the folder button itself.
						llo.removeViews(1, llo.getChildCount() - 1);
						((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.expander_), null, null, null);
						llo.setTag(false);
					}
				} else {
					// es un mapa
					if (!online) {
						Editor editor = PrefManager.getSettingsEditor(AppStatus.getInstance().perfilActual);
						editor.putString("directorioMapas", tn.getPadre().getDir());
						editor.commit();
					}
					Intent i = getIntent();
					if (online) {
						i.putExtra("mapaName", tn.getName());
					} else
						i.putExtra("mapaId", mr.id);
					// The extra was put on the same Intent returned by getIntent, so the caller
					// receives it with code 99.
					ActivityMapSelector.this.setResult(99, getIntent());
					ActivityMapSelector.this.finish();

					return;
				}

			}

		}
	};

	/**
	 * A long click on a directory toggles its state. An inactive folder can be reactivated only if
	 * its parent is active. The text colour changes at once, before the background work finishes.
	 */
	private OnLongClickListener itemLongClickListener = new OnLongClickListener() {
		public boolean onLongClick(final View v) {
			if (!busy) {
				final TreeNode<MapaRaiz> tn = (TreeNode<MapaRaiz>) (v.getTag());
				MapaRaiz mr = tn.getData();
				if (mr == null) {
					// es un directorio
					if (tn.isInactivo()) {
						// activar los hijos
						TreeNode<MapaRaiz> padre = tn.getPadre();
						if (padre.isInactivo()) {
							Toast.makeText(ActivityMapSelector.this, R.string.no_activo, Toast.LENGTH_LONG).show();
						} else {
							((Button) v).setTextColor(ACTIVO);
							doWork(new Runnable() {
								public void run() {
									aplicacion.mapasOffManager.activaNodo(tn);
									runOnUiThread(new Runnable() {
										public void run() {
											if (!isFinishing()) {
												LinearLayout llo = (LinearLayout) v.getParent();
												// After activation, the children are rebuilt so
												// their new colours show and the folder is left
												// expanded.
												llo.removeViews(1, llo.getChildCount() - 1);
												((Button) v).setCompoundDrawablesWithIntrinsicBounds(
														getResources().getDrawable(R.drawable.expander), null, null, null);
												visitaNodo(llo, tn);
												llo.setTag(true);
												safeDismissDialog();
												Toast.makeText(ActivityMapSelector.this, R.string.folder_en, Toast.LENGTH_LONG).show();
												busy = false;
											}
										}
									});
								}
							});

						}
					} else {
						((Button) v).setTextColor(INACTIVO);
						doWork(new Runnable() {
							public void run() {
								aplicacion.mapasOffManager.desactivaNodo(tn, true);
								runOnUiThread(new Runnable() {
									public void run() {
										if (!isFinishing()) {
											// busy is cleared first because itemClickListener
											// ignores clicks while it is set. The click then
											// collapses the folder if it was open.
											busy = false;
											LinearLayout llo = (LinearLayout) v.getParent();
											if ((Boolean) llo.getTag())
												itemClickListener.onClick(v);
											safeDismissDialog();
											Toast.makeText(ActivityMapSelector.this, R.string.folder_dis, Toast.LENGTH_LONG).show();
										}
									}
								});

							}
						});
					}
				}
			}
			return true;
		}
	};

	/**
	 * Rebuilds the map database from the maps folder on a worker thread. The progress dialog can
	 * be cancelled, and cancelling interrupts that thread.
	 */
	private void restauraBaseDatosMapas() {

		hiloTrabajador = new Thread() {
			public void run() {
				final Report res;
				try {
					res = aplicacion.mapasOffManager.reiniciaMapasDesdeDirectorioMapas();
				} catch (Exception e) {
					// On failure the dialog is closed and a toast shown; the list is left as it
					// was.
					dismissDialog();
					safeToast(R.string.err_mapdbinit, Toast.LENGTH_LONG);
					return;
				}

				dismissDialog();
				// The run finished without error but found no maps.
				if (aplicacion.mapasOffManager.mapas().size() == 0) {
					// todo el proceso ha terminado OK pero no se ha encontrado
					// ningun mapa
					safeToast(R.string.no_mapas_db, Toast.LENGTH_LONG);
					safeToast(R.string.no_mapas_db, Toast.LENGTH_LONG);
				}

				// Views may only be touched on the UI thread, so the tree reload and redraw are
				// posted there.
				if (!isFinishing()) {
					runOnUiThread(new Runnable() {
						public void run() {
							mapasTree = aplicacion.mapasOffManager.mapasTree();
							ll_containerOFF.removeAllViews();
							visitaNodo(ll_containerOFF, mapasTree);
							if (res.datumsMal.size() > 0 || res.errores.size() > 0) {
								reportErrores(res);
							}
						}
					});
				}

			}
		};

		// The dialog is stored before the thread starts, so the worker's dismissDialog call finds
		// it.
		progressDialog = ProgressDialog.show(this, null, getText(R.string.generando_mapdb), true, true);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				hiloTrabajador.interrupt();
				Toast.makeText(getApplicationContext(), R.string.mapdbinit, Toast.LENGTH_SHORT).show();
			}
		});
		hiloTrabajador.start();

	}

	/**
	 * Shows a single alert listing every error, each followed by a blank line. Maps with bad
	 * datums get a DatumDialog, and cancelling that dialog runs the whole rebuild again.
	 */
	private void reportErrores(Report res) {
		if (res.errores.size() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.problems_maps));
			for (String s : res.errores) {
				sb.append(s).append("\n\n");
			}
			Dialog d = new AlertDialog.Builder(this).setTitle(getString(R.string.error)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(sb.toString())
					.setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			d.show();
		}
		if (res.datumsMal.size() > 0) {
			DatumDialog dd = new DatumDialog(this, res.datumsMal);
			dd.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					restauraBaseDatosMapas();
				}
			});
			dd.show();
		}
	}

	/**
	 * Posted to the UI thread because it is called from the worker thread; a failed dismiss is
	 * only logged.
	 */
	private void dismissDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
			}
		});
	}

	/**
	 * Lets the worker thread show a toast by posting it to the UI thread.
	 */
	private void safeToast(final int msg, final int length) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), msg, length).show();
			}
		});
	}

	/**
	 * The busy flag and dialog are set on the UI thread before the thread starts. The runnable
	 * must clear busy and dismiss the dialog itself.
	 */
	private void doWork(Runnable run) {
		this.busy = true;
		displayProgressDialog(getString(R.string.proceso_largo), null);
		new Thread(run).start();
	}

	/**
	 * Called directly on the UI thread; any exception from dismiss is ignored.
	 */
	private void safeDismissDialog() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {

		}
	}

	/**
	 * Creates a dialog that cannot be cancelled and replaces the shared field, so later dismiss
	 * calls close this one.
	 */
	private void displayProgressDialog(String title, OnCancelListener onCancelListener) {
		ProgressDialog progressDialog = new ProgressDialog(this) {
			// We override onSearchRequested to prevent a search being started
			// while the progress dialog is showing.
			public boolean onSearchRequested() {
				return false;
			}
		};
		progressDialog.setMessage(title);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setOnCancelListener(onCancelListener);
		this.progressDialog = progressDialog;
		progressDialog.show();
	}

	/**
	 * Adds one button per child. The button's tag is the node, and the node's tag is the button's
	 * index in bts. Left padding grows 24 px per level, so level 2 gives 72. Inactive nodes are
	 * red, active maps green, and other folders white.
	 */
	private void visitaNodo(LinearLayout ll_container, TreeNode<MapaRaiz> mapasTree) {
		for (final TreeNode<MapaRaiz> trn : mapasTree.getHijos()) {
			Button button = new Button(this);
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondo_boton_select));
			button.setMaxLines(2);
			LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(lp);
			button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			button.setPadding(24 * (trn.getNivel()) + 24, ancho, 8, ancho);
			button.setTag(trn);
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
			// Read before the add, the current size equals the position the button will take in
			// bts.
			trn.setTag(bts.size());
			bts.add(button);
			button.setOnClickListener(itemClickListener);
			button.setOnLongClickListener(itemLongClickListener);
			String n = trn.getName();
			button.setText(n);
			if (trn.isInactivo()) {
				button.setTextColor(INACTIVO);
			} else if (trn.getData() != null) {
				button.setTextColor(ACTIVO);
			} else
				button.setTextColor(0xFFFFFFFF);
			// Each folder gets its own container so expanding it can append children directly
			// under its button.
			if (trn.getData() == null) {
				// es directorio
				button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.expander_), null, null, null);
				LinearLayout llo = new LinearLayout(this);
				llo.setOrientation(LinearLayout.VERTICAL);
				llo.addView(button);
				llo.setTag(false);
				ll_container.addView(llo);
			} else
				ll_container.addView(button);
		}
	}

	/**
	 * Only grows; buttons removed from the layout keep their index, so node tags stay valid.
	 */
	private ArrayList<Button> bts = new ArrayList<Button>();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the last expanded folder before closing; the method returns true for every
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ultimoDir != null) {
				Editor editor = PrefManager.getSettingsEditor(AppStatus.getInstance().perfilActual);
				editor.putString("directorioMapas", ultimoDir);
				editor.commit();
			}
			ActivityMapSelector.this.finish();
		}
		return true;

	}
}
