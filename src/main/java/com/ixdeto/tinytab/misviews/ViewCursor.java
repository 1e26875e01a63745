/*
 * Draws the map-centre cursor as an ImageView. In compass mode the bitmap is rotated about its
 * centre by the negated heading. setCompassMode picks the bitmap from a code: 0 to 3 are built-in
 * drawables, 4 hides the cursor, and higher codes index PNG files in the custom cursor folder. The
 * static getOpciones lists the choices in the same order, built-in entries first, so a list
 * position can be passed directly as the code.
 */
package com.ixdeto.tinytab.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;

import java.io.File;
import java.io.FilenameFilter;

public class ViewCursor extends ImageView {
	/**
	 * compassMode starts false, so x and y, which stay 0 until setCompassMode runs, are not used
	 * for rotation before then.
	 */
	private boolean compassMode;
	private int x, y;

	private Bitmap actual;
	private float direccion;
	private Context context;

	public ViewCursor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ViewCursor(Context context) {
		super(context);
		init(context);
	}

	public ViewCursor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context ctx) {
		context = ctx;
		actual = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.centro_view);
		setImageBitmap(actual);
	}

	/**
	 * Returns the width and height of the cursor bitmap currently in use.
	 */
	public int[] getBmSIze() {
		int[] ret = new int[2];
		ret[0] = actual.getWidth();
		ret[1] = actual.getHeight();
		return ret;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Canvas rotation is counter-clockwise for positive angles in this call, so the heading is
		// negated. save and restore keep the rotation from affecting later drawing.
		if (compassMode) {
			canvas.save();
			canvas.rotate(-direccion, x, y);
			canvas.drawBitmap(actual, 0, 0, null);
			canvas.restore();
		} else {
			canvas.drawBitmap(actual, 0, 0, null);
		}
	}

	/**
	 * Every branch first makes the view visible, and failure paths hide it again. When a custom
	 * file is missing, actual keeps the previous bitmap but the view stays hidden.
	 */
	public void setCompassMode(int coef) {
		setVisibility(View.VISIBLE);
		if (coef == 0) {
			compassMode = true;
			actual = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.centro_view);
		} else if (coef == 3) {
			compassMode = true;
			actual = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.flechar);
		} else if (coef == 2) {
			compassMode = true;
			actual = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.flechab);
		} else if (coef == 1) {
			compassMode = true;
			actual = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.flecha);
		} else if (coef == 4) {
			compassMode = false;
			setVisibility(View.GONE);
		} else {
			// custom cursor loaded from a PNG file
			compassMode = true;
			String ruta = getCursor(coef);
			if (ruta != null) {
				File f = new File(ruta);
				if (f.exists()) {
					actual = BitmapFactory
							.decodeFile(f.getAbsolutePath());
					if (actual == null) {
						setVisibility(View.GONE);
					}
				} else {
					setVisibility(View.GONE);
				}
			} else {
				setVisibility(View.GONE);
			}

		}
		// The pivot is the bitmap centre. For example, a 40x60 bitmap rotates about (20, 30).
		if (actual != null) {
			x = actual.getWidth() / 2;
			y = actual.getHeight() / 2;
		}
		setImageBitmap(actual);

	}

	/**
	 * This only stores the angle, which onDraw reads on the next draw.
	 */
	public void setDireccion(float direccion) {
		this.direccion = direccion;
	}

	private String getCursor(int posicion) {
		String ret = null;
		File f = new File(AppStatus.getInstance().customCursor);
		String[] files = null;
		// otras is the number of built-in entries that come before the PNG files in the option
		// list.
		int otras = getResources().getStringArray(
				R.array.entries_list_cursor_entr).length;
		if (f.exists() && f.isDirectory()) {
			files = f.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith("png");
				}
			});
		}
		if (files != null) {
			// The position is offset by the built-in count. For example, with 5 built-in entries
			// and 2 PNG files, position 6 maps to files[1], and position 7 gives null.
			if (files.length + otras > posicion) {
				ret = f.getAbsolutePath() + File.separator
						+ files[posicion - otras];
			}
		}
		return ret;

	}

	/**
	 * Returns the built-in cursor names followed by the custom PNG names. If the folder is missing
	 * or cannot be listed, only the built-in names are returned.
	 */
	public static String[] getOpciones() {
		AppStatus st = AppStatus.getInstance();
		File f = new File(st.customCursor);
		String[] files = null;
		String[] opciones = st.getResources().getStringArray(
				R.array.entries_list_cursor_entr);
		if (f.exists() && f.isDirectory()) {
			files = f.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith("png");
				}
			});
		}
		if (files != null) {
			String[] temp = new String[files.length + opciones.length];
			int cont = 0;
			for (String s : opciones) {
				temp[cont] = s;
				cont++;
			}
			for (String s : files) {
				// Drops the last four characters, so "arrow.png" is shown as "arrow". The filter
				// accepts any name ending in "png" in any case.
				temp[cont] = s.substring(0, s.length() - 4);
				cont++;
			}
			opciones = temp;
		}
		return opciones;
	}

	/**
	 * Builds "0" to num-1 as strings, so num 3 gives {"0","1","2"}, which can serve as preference
	 * values alongside getOpciones.
	 */
	public static String[] buildEntries(int num) {
		String[] res = new String[num];
		for (int i = 0; i < res.length; i++) {
			res[i] = String.valueOf(i);
		}
		return res;
	}

}
