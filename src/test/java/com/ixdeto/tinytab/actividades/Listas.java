package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import com.ixdeto.tinytab.R;

import net.londatiga.android.ActionItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Small helpers shared by the list screens' tests: waiting for the screens' worker threads, the list's rows, the quick action. */
public final class Listas {
	static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ "<metadata><name>Norte</name><desc>subida</desc><time>2023-05-01T08:00:00Z</time></metadata>\n"
			+ "<wpt lat=\"40.1\" lon=\"-3.1\"><ele>700</ele><time>2023-05-01T08:00:00Z</time><name>Fuente</name><desc>agua</desc></wpt>\n"
			+ "<trk><trkseg>\n"
			+ "<trkpt lat=\"40.0\" lon=\"-3.0\"><ele>650</ele><time>2023-05-01T08:00:00Z</time></trkpt>\n"
			+ "<trkpt lat=\"40.01\" lon=\"-3.0\"><ele>660</ele><time>2023-05-01T08:10:00Z</time></trkpt>\n"
			+ "<trkpt lat=\"40.02\" lon=\"-3.0\"><ele>680</ele><time>2023-05-01T08:20:00Z</time></trkpt>\n"
			+ "</trkseg></trk></gpx>\n";

	private Listas() {
	}

	/**
	 * The host's part: Robolectric's showDialog skips the dialog's onCreate and calls onPrepareDialog only
	 * on the first showing; these run Android's own managed-dialog code instead.
	 */
	/** The host's geocoder: a street for any point (reverse geocoding), and the places set here for a name. */
	@Implements(Geocoder.class)
	public static class Callejero {
		static List<Address> lugares = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address a = new Address(Locale.getDefault());
			a.setAddressLine(0, "Calle Mayor 1, Madrid");
			return Collections.singletonList(a);
		}

		@Implementation
		protected List<Address> getFromLocationName(String nombre, int max) {
			return lugares;
		}
	}

	@Implements(Activity.class)
	public static class DialogosAndroid extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Directo.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Directo.class, realActivity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Directo.class, realActivity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Directo {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}

	static File escribe(File f, String texto) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), texto.getBytes("UTF-8"));
		return f;
	}

	/** Runs the main looper until the condition holds (the screens load and write on worker threads). */
	static void espera(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		if (!cond.getAsBoolean()) throw new AssertionError("timeout");
	}

	/** A fresh process (the app's singletons dropped, as MapasPrueba does for the map tests) with mounted storage. */
	static void procesoNuevo() throws Exception {
		MapasPrueba.procesoNuevo();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Main menu, Waypoints, "load the selected on the map": the map the menu then opens. */
	static ActivityMap mapa(ActivityMenuPpal menu) throws Exception {
		menu.findViewById(R.id.wpts).performClick();
		ShadowActivity.IntentForResult aWpts = shadowOf(menu).getNextStartedActivityForResult();
		ActivityWaypoints wpts = Robolectric.buildActivity(ActivityWaypoints.class, aWpts.intent).setup().visible().get();
		espera(() -> wpts.getListAdapter() != null);
		wpts.findViewById(R.id.bt0_n).performClick();
		shadowOf(menu).receiveResult(aWpts.intent, shadowOf(wpts).getResultCode(), shadowOf(wpts).getResultIntent());
		return Robolectric.buildActivity(ActivityMap.class, shadowOf(menu).getNextStartedActivity()).setup().visible().get();
	}

	/** Waits for the toast that a worker thread posts when it ends. */
	static void esperaToast(int texto) throws InterruptedException {
		String t = RuntimeEnvironment.getApplication().getString(texto);
		espera(() -> t.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	static AlertDialog dialogo() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest dialog and runs its handler. */
	static void pulsa(int boton) {
		dialogo().getButton(boton).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The list laid out, so that its rows exist. */
	static ListView lista(ListActivity a) {
		return tiende(a.getListView());
	}

	static ListView tiende(ListView lv) {
		lv.requestLayout();
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv;
	}

	/** Taps a row, then the quick action's item number n. */
	static void accion(ListActivity a, int fila, int n) {
		ListView lv = lista(a);
		lv.performItemClick(lv.getChildAt(fila), fila, fila);
		elige(n);
	}

	/** Taps the item number n of the quick action shown last. */
	static void elige(int n) {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		busca(p.getContentView(), v -> v.getTag() instanceof ActionItem && Integer.valueOf(n).equals(((ActionItem) v.getTag()).getTag())).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The first view under v that meets the condition. */
	static View busca(View v, Predicate<View> p) {
		if (p.test(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = busca(((ViewGroup) v).getChildAt(i), p);
				if (r != null) return r;
			}
		return null;
	}
}
