package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.misviews.Botonator;
import com.ixdeto.tinytab.utilidades.PrefManager;

public class ActivityBotonator extends Activity {

	/** Estado de la aplicación */
	private AppStatus st = AppStatus.getInstance();
	/** Objeto que determina lo datos que mostraremos en cada botón */
	private Botonator botonator = new Botonator();

	private Animation animationButtons;

	private int tratando = -1;

	private ImageView im;
	private String[] help;

	private FrameLayout lnrLoUp;
	private FrameLayout lnrLoDown;
	private FrameLayout lnrLoLeft;
	private FrameLayout lnrLoRight;
	private LinearLayout ll;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppStatus.getInstance().setLocale();
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.botonator);

		help = this.getResources().getStringArray(R.array.tuto1_tx2);
		animationButtons = AnimationUtils.loadAnimation(this, R.anim.boton_anim);

		lnrLoUp = (FrameLayout) findViewById(R.id.Ll_sup);
		lnrLoDown = (FrameLayout) findViewById(R.id.Ll_inf);
		lnrLoLeft = (FrameLayout) findViewById(R.id.Ll_izq);
		lnrLoRight = (FrameLayout) findViewById(R.id.Ll_der);
		im = (ImageView) findViewById(R.id.Iv_boton);

		// Botón GPS centro
		final FrameLayout lnrLoCen = (FrameLayout) findViewById(R.id.Ll_cen);
		getLayoutInflater().inflate(R.layout.botones_empty, lnrLoCen);
		ll = (LinearLayout) lnrLoCen.findViewById(R.id.buttons_gps);
		// Uses 4 for the centre bar, apart from the 0 to 3 the edge bars get in rebuild.
		botonator.purge(ll, 4, false);

		// gestionar comportamiento botón
		final int cont = ll.getChildCount();
		for (int i = 0; i < cont; i++) {
			final View child = ll.getChildAt(i);
			child.setOnClickListener(ocl);
		}

		rebuild();

		final Button btnClear = (Button) this.findViewById(R.id.Bt_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				showDialog(444);
			}
		});

		// This local listener shadows the field ocl, so the centre buttons above keep the help
		// listener while the four arrow buttons below get this one.
		final View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// When no centre button is selected (tratando is -1), nothing is added but the
				// bars are still redrawn.
				if (tratando > -1) {
					// A button may sit in only one bar; if it is already in any of them, the toast
					// is shown and the bars are not redrawn.
					if (!contiene(st.botonesDown, Botonator.botones[tratando]) && !contiene(st.botonesUp, Botonator.botones[tratando]) && !contiene(st.botonesLeft, Botonator.botones[tratando])
							&& !contiene(st.botonesRight, Botonator.botones[tratando])) {
						// The tag is set right after the listener below: 0 up, 1 down, 2 left, 3
						// right. Any other tag adds nothing.
						if ((Integer) v.getTag() == 0) {
							// add a up
							st.botonesUp = addTratando(st.botonesUp);
						} else if ((Integer) v.getTag() == 1) {
							// add a down
							st.botonesDown = addTratando(st.botonesDown);
						} else if ((Integer) v.getTag() == 2) {
							// add a left
							st.botonesLeft = addTratando(st.botonesLeft);
						} else if ((Integer) v.getTag() == 3) {
							// add a right
							st.botonesRight = addTratando(st.botonesRight);
						}
					} else {
						Toast.makeText(getApplicationContext(), R.string.yasta, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				rebuild();
			}
		};

		final Button btnUp = (Button) this.findViewById(R.id.Bt_up);
		btnUp.setOnClickListener(ocl);
		btnUp.setTag(0);

		final Button btnDown = (Button) this.findViewById(R.id.Bt_down);
		btnDown.setOnClickListener(ocl);
		btnDown.setTag(1);

		final Button btnLeft = (Button) this.findViewById(R.id.Bt_left);
		btnLeft.setOnClickListener(ocl);
		btnLeft.setTag(2);

		final Button btnRight = (Button) this.findViewById(R.id.Bt_right);
		btnRight.setOnClickListener(ocl);
		btnRight.setTag(3);
	}

	/**
	 * Returns a copy one longer with the selected button appended; tratando must be 0 or more
	 * here.
	 */
	private int[] addTratando(final int[] barra) {
		final int[] temp = new int[barra.length + 1];
		for (int i = 0; i < barra.length; i++) {
			temp[i] = barra[i];
		}
		temp[barra.length] = Botonator.botones[tratando];
		return temp;
	}

	/**
	 * Buscar si el int de trabajo está en el array
	 * 
	 * @param origen
	 *            el array donde buscar
	 * @param valor
	 *            el valor a buscar
	 * 
	 * @return true si se encuentra, false si no
	 */
	private boolean contiene(final int[] origen, final int valor) {
		boolean contiene = false;
		for (int i = 0; i < origen.length; i++) {
			if (origen[i] == valor) {
				contiene = true;
				break;
			}
		}
		return contiene;
	}

	/**
	 * Mostrar ayuda del botón seleccionado
	 */
	private void displayHelp() {
		// Maps the selected index to a help entry: 0 to 3 give 1 to 4, both 4 and 5 share entry 4,
		// and from 6 on it is tratando - 1, so 6 gives help[5].
		int pos = tratando + 1;
		if (tratando > 3 && tratando < 6) {
			pos = 4;
		} else if (tratando >= 6) {
			pos = tratando - 1;
		}
		Toast.makeText(getApplicationContext(), help[pos], Toast.LENGTH_SHORT).show();
	}

	/**
	 * Eliminar de la barra seleccionada
	 * 
	 * @param bar
	 *            la barra de la que eliminar
	 * @param val
	 *            el valor del botón a eliminar
	 * 
	 * @return la nueva barra para guardar
	 */
	private int[] removeFromBar(final int[] bar, final int val) {
		// If val is absent the same array is returned without copying.
		int[] temp = bar;
		for (final int item : bar) {
			if (item == val) {
				// The new length assumes val appears once, which the add listener keeps by
				// refusing duplicates.
				temp = new int[bar.length - 1];
				int cont = 0;
				for (final int value : bar) {
					if (value != val) {
						temp[cont] = value;
						cont++;
					}
				}
				break;
			}
		}
		return temp;
	}

	/**
	 * Eliminar de todas las barras el botón marcado
	 * 
	 * @param val
	 *            el valor del botón a eliminar
	 */
	private void removeFromBar(final int val) {
		st.botonesUp = removeFromBar(st.botonesUp, val);
		st.botonesDown = removeFromBar(st.botonesDown, val);
		st.botonesLeft = removeFromBar(st.botonesLeft, val);
		st.botonesRight = removeFromBar(st.botonesRight, val);
	}

	/**
	 * Redibujar las barras
	 */
	private void rebuild() {
		// Old views must be cleared first, or each redraw would stack another inflated bar in the
		// frame.
		lnrLoUp.removeAllViews();
		lnrLoDown.removeAllViews();
		lnrLoRight.removeAllViews();
		lnrLoLeft.removeAllViews();
		getLayoutInflater().inflate(R.layout.botones_empty, lnrLoUp);
		getLayoutInflater().inflate(R.layout.botones_empty, lnrLoDown);
		getLayoutInflater().inflate(R.layout.botones_empty_v, lnrLoLeft);
		getLayoutInflater().inflate(R.layout.botones_empty_v, lnrLoRight);

		// All four inflated bars share the id buttons_gps, so each lookup is scoped to its own
		// frame.
		final LinearLayout llUp = (LinearLayout) lnrLoUp.findViewById(R.id.buttons_gps);
		rebuild(llUp, 0);

		final LinearLayout llDown = (LinearLayout) lnrLoDown.findViewById(R.id.buttons_gps);
		rebuild(llDown, 1);

		final LinearLayout llLeft = (LinearLayout) lnrLoLeft.findViewById(R.id.buttons_gps);
		rebuild(llLeft, 2);

		final LinearLayout llRight = (LinearLayout) lnrLoRight.findViewById(R.id.buttons_gps);
		rebuild(llRight, 3);
	}

	/**
	 * Redibujar la barra
	 * 
	 * @param ll
	 *            el layout de la barra a redibujar
	 * @param pos
	 *            la posición de la barra
	 */
	private void rebuild(final LinearLayout ll, final int pos) {
		botonator.purge(ll, pos, false);
		final int cont = ll.getChildCount();
		for (int i = 0; i < cont; i++) {
			ll.getChildAt(i).setOnClickListener(ocl2);
		}
	}

	/**
	 * Obtener la posición del botón pulsado en la barra correspondiente
	 * 
	 * @param id
	 *            el id del botón pulsado
	 * 
	 * @return la posición del botón pulsado
	 */
	private int getPosition(final int id) {
		// Sets tratando as a side effect; it stays -1 when the id is not among the centre bar's
		// children.
		tratando = -1;
		final int cont = ll.getChildCount();
		for (int i = 0; i < cont; i++) {
			final View child = ll.getChildAt(i);
			if (id == child.getId()) {
				tratando = i;
				break;
			}
		}
		return tratando;
	}

	/** Listeners de botones de la barra GPS */
	private View.OnClickListener ocl = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			v.startAnimation(animationButtons);
			getPosition(v.getId());
			if (tratando >= 0) {
				displayHelp();
			}
			// Assumes every centre-bar child is an ImageView.
			im.setBackgroundDrawable(((ImageView) v).getDrawable());
		}
	};

	/** Listener para eliminar botones de las barras */
	private View.OnClickListener ocl2 = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// Each bar child's tag is read as the button value and removed from every bar.
			removeFromBar((Integer) v.getTag());
			rebuild();
		}
	};

	/**
	 * Capturar el botón BACK para saber si hay que guardar el botonator.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean consumed = false;
		// Back is always consumed so the activity only closes through the save dialog's buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(0);
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	/**
	 * Gestión de los diálogos de guardado y reseteo
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Ids other than 0 and 444 get no dialog.
		Dialog dialog = null;
		if (id == 0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBotonator.this);
			builder.setMessage(R.string.save_bar).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.aviso)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Only this path persists the bars; choosing No keeps the in-memory
							// changes unsaved.
							PrefManager.saveButtons(st.perfilActual);
							ActivityBotonator.this.finish();
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							ActivityBotonator.this.finish();
						}
					});
			dialog = builder.create();
		} else if (id == 444) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBotonator.this);
			builder.setMessage(R.string.reset_buttons).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.aviso)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Resetting only empties the bars in memory; they are written only if
							// the user later saves on exit.
							st.botonesDown = new int[0];
							st.botonesUp = new int[0];
							st.botonesLeft = new int[0];
							st.botonesRight = new int[0];
							rebuild();
						}
					}).setNegativeButton(getString(R.string.no), null);
			dialog = builder.create();
		}
		return dialog;
	}
}
