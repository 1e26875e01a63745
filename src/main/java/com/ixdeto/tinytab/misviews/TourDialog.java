/*
 * Shows a step-by-step tour in a dialog, with an image and three text lines per page. The
 * constructor reads one of two resource sets chosen by tipo, decodes every page image up front and
 * renders page 0. The previous and next buttons move the shared index actual and redraw through
 * cambiaContent. The skip checkbox writes its state to the current profile's preferences and to
 * AppStatus as soon as it is clicked.
 */
package com.ixdeto.tinytab.misviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.utilidades.PrefManager;

import java.lang.reflect.Field;

public class TourDialog extends AlertDialog {
	private Context ctx;
	private int actual;
	private String[] texto1;
	private String[] texto2;
	private String[] texto3;
	private Bitmap[] imagenes;
	private ImageView imagen;
	private TextView tv1, tv2, tv3;
	private CheckBox cb;
	Button bt_ant, bt_next;
	public TourDialog(Context context, final int tipo,DialogInterface.OnCancelListener salirListener) {
		super(context);
		ctx = context;
		View v = getLayoutInflater().inflate(R.layout.tuto_tour, null);
		setView(v);
		setTitle(R.string.tour);
		imagen = (ImageView) v.findViewById(R.id.Iv_imagen);
		tv1 = (TextView)v.findViewById(R.id.Tv_texto1);
		tv2 = (TextView)v.findViewById(R.id.Tv_texto2);
		tv3 = (TextView)v.findViewById(R.id.Tv_texto3);
		cb = (CheckBox)v.findViewById(R.id.Cb_skip);
		// The checkbox starts from the in-memory flag in AppStatus rather than from the preference
		// file. tipo 0 uses skip_info, and any other tipo value uses skip_info2.
		cb.setChecked(tipo == 0 ? AppStatus.getInstance().skip_info : AppStatus.getInstance().skip_info2);
		cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Each click writes the preference and commits it at once, then mirrors the value
				// into AppStatus so later reads see it without reloading preferences.
				SharedPreferences.Editor peu = PrefManager.getSettingsEditor(AppStatus.getInstance().perfilActual);
				peu.putBoolean(tipo == 0 ? "skip_info" : "skip_info2", cb.isChecked());
				peu.commit();
				if (tipo == 0){
				AppStatus.getInstance().skip_info = cb.isChecked();
				}else {
					AppStatus.getInstance().skip_info2 = cb.isChecked();
				}
			}
		});
		bt_ant  = (Button) v.findViewById(R.id.Bt_ant);
		bt_ant.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				anterior();
			}
		});
		Button bt_sal  = (Button) v.findViewById(R.id.Bt_cancel);
		bt_sal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				cancel();
			}
		});
		// Bt_cancel calls cancel(), so a listener given here runs both when that button is pressed
		// and when the dialog is cancelled any other way. With null, closing the dialog has no
		// extra effect.
		if (salirListener!= null){
		setOnCancelListener(salirListener);
		}
		bt_next  = (Button) v.findViewById(R.id.Bt_next);
		bt_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				siguiente();
			}
		});
		String[] img;
		if (tipo == 0){
			img = ctx.getResources().getStringArray(R.array.tuto0_img);
			texto1 = ctx.getResources().getStringArray(R.array.tuto0_tx1);
			texto2 = ctx.getResources().getStringArray(R.array.tuto0_tx2);
			texto3 = ctx.getResources().getStringArray(R.array.tuto0_tx3);
		}else{
			img = ctx.getResources().getStringArray(R.array.tuto1_img);
			texto1 = ctx.getResources().getStringArray(R.array.tuto1_tx1);
			texto2 = ctx.getResources().getStringArray(R.array.tuto1_tx2);
			texto3 = ctx.getResources().getStringArray(R.array.tuto1_tx3);
		}
		// Every image is decoded when the dialog is built, so paging never touches resources. A
		// name that cannot be resolved leaves a null slot.
		imagenes = new Bitmap[img.length];
		for (int i = 0; i<imagenes.length;i++){
			
			imagenes[i] = bitmapFromRes(img[i]);
		}
		// actual is still 0 here, so the dialog opens on the first page.
		cambiaContent();
		setTitle(R.string.tour);
	}
	private void anterior(){
		if (actual > 0){
			actual--;
			cambiaContent();
		}
	}
	private void siguiente(){
		// The upper bound comes from texto1, so the last page is index texto1.length-1.
		if (actual < texto1.length-1){
			actual++;
			cambiaContent();
		}
	}
	
	/**
	 * Lets the caller read the checkbox state after the dialog closes, to decide whether to show
	 * the tour again.
	 */
	public boolean skipNext(){
		return cb.isChecked();
	}
	/**
	 * actual must be a valid index into imagenes and all three text arrays. A null image hides the
	 * ImageView rather than leaving the previous picture. The back button is hidden on page 0 and
	 * the next button on the last index of imagenes.
	 */
	private void cambiaContent(){
		if (imagenes[actual] != null){
			imagen.setVisibility(View.VISIBLE);
			imagen.setImageBitmap(imagenes[actual]);
		}else{
			imagen.setVisibility(View.GONE);
		}
		tv1.setText(texto1[actual].toString());
		tv2.setText(texto2[actual].toString());
		tv3.setText(texto3[actual].toString());
		bt_ant.setVisibility(actual == 0 ? View.INVISIBLE : View.VISIBLE);
		bt_next.setVisibility(actual == imagenes.length-1 ? View.INVISIBLE : View.VISIBLE);
	}
	// Looks up a drawable by its resource name; returns null if not found
	private Bitmap bitmapFromRes(String resource){
		Bitmap carga = null;
		try {
			// The name is matched against the public static fields of R.drawable by reflection, so
			// it must equal a drawable resource name exactly. Any failure, such as a missing
			// field, leaves carga null.
			Class<R.drawable> res = R.drawable.class;
			Field field = res.getField(resource);
			int ndrawableRes = field.getInt(null);
			carga = BitmapFactory.decodeResource(ctx.getResources(), ndrawableRes);
			}catch (Exception e) {
				
			}
		return carga;
	}
}
