/*
 * Builds the detail panel for one map point from the informe_wpt_track layout. The formato
 * argument picks which button bar is inflated and which of the five caller-supplied listeners each
 * button receives. Every button is tagged with the point, so shared listeners can recover it. File
 * attachments become clickable rows that open the file in an external viewer. Name, description,
 * coordinates, altitude, time and the caller's distance text fill the text fields, and the filled
 * layout is returned.
 */
package com.ixdeto.tinytab.misviews;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.mapas.Geocache;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.WaypointExtension;
import com.ixdeto.tinytab.utilidades.CoordUtil;

import java.io.File;
import java.text.DateFormat;

public class ViewConstructor {

	/**
	 * formato is 0 for no buttons, 1 for waypoint buttons, 2 for cache buttons, and -1 for the tag
	 * buttons. Any other value inflates no button bar. Listeners may be null where a format does
	 * not use them.
	 */
	public View dameViewWpt(final Activity ctx,
			final PuntoInteresMapa wpt, int formato, String distanciaCentro,
			View.OnClickListener listener1, View.OnClickListener listener2,
			View.OnClickListener listener3, View.OnClickListener listener4,
			View.OnClickListener listener5) {
		final AppStatus status = AppStatus.getInstance();
		LinearLayout llo = (LinearLayout) View
				.inflate(ctx, R.layout.informe_wpt_track, null);

		TextView tv0_1 = (TextView) llo.findViewById(R.id.widget0_1);
		TextView tv0_2 = (TextView) llo.findViewById(R.id.widget0_2);
		TextView tv0_3 = (TextView) llo.findViewById(R.id.widget0_3);
		TextView tv0_3b = (TextView) llo.findViewById(R.id.widget0_3b);
		TextView tv0_4 = (TextView) llo.findViewById(R.id.widget0_4);
		TextView tv0_5 = (TextView) llo.findViewById(R.id.widget0_5);
		LinearLayout ll_ext = (LinearLayout) llo
				.findViewById(R.id.Ll_extensions);
		LinearLayout ll_botones = (LinearLayout) llo
				.findViewById(R.id.Ll_botonera);
		// pinta los botones
		switch (formato) {
		// With formato 0 the button bar is removed, so the panel is read-only.
		case 0:

			ll_botones.setVisibility(View.GONE);
			break;
		// Buttons map to listeners as follows: edit to listener3, delete to listener2, go-to to
		// listener1, navigation to listener4 and geocache to listener5.
		case 1:

			View vv = View.inflate(ctx, R.layout.botones_wpt, ll_botones);
			Button bEdit = (Button) vv.findViewById(R.id.ButtonEdit);
			bEdit.setOnClickListener(listener3);
			bEdit.setTag(wpt);
			Button bDelete = (Button) vv.findViewById(R.id.ButtonDelete);
			bDelete.setOnClickListener(listener2);
			bDelete.setTag(wpt);
			Button bIrA = (Button) vv.findViewById(R.id.ButtonIrA);
			bIrA.setOnClickListener(listener1);
			bIrA.setTag(wpt);
			Button bNav = (Button) vv.findViewById(R.id.ButtonIrAGoogleNav);
			bNav.setOnClickListener(listener4);
			bNav.setTag(wpt);
			Button bCache = (Button) vv.findViewById(R.id.ButtonGeocache);
			bCache.setOnClickListener(listener5);
			bCache.setTag(wpt);
			break;
		// The cache bar reuses vv and the bIrA and bNav variables from case 1. Here the geocache
		// button gets listener2 instead of listener5.
		case 2:
			vv = View.inflate(ctx, R.layout.botones_cache, ll_botones);
			Button bGeocache = (Button) vv
					.findViewById(R.id.ButtonGeocache);
			bGeocache.setTag(wpt);
			bGeocache.setOnClickListener(listener2);

			bIrA = (Button) vv.findViewById(R.id.ButtonIrA);
			bIrA.setTag(wpt);
			bIrA.setOnClickListener(listener1);
			bNav = (Button) vv.findViewById(R.id.ButtonIrAGoogleNav);
			bNav.setOnClickListener(listener4);
			bNav.setTag(wpt);
			break;
		case -1:

			vv = View.inflate(ctx, R.layout.botones_tag, ll_botones);
			// For formato -1 the point must be a FakePuntoInteresMapa, or this cast throws
			// ClassCastException.
			final PuntoInteresMapa.FakePuntoInteresMapa mp = (PuntoInteresMapa.FakePuntoInteresMapa) wpt;
			Button bEdit1 = (Button) vv.findViewById(R.id.ButtonGraba);
			bEdit1.setOnClickListener(listener1);
			bEdit1.setTag(mp);
			// The save button's label follows the guarda flag, so the same button offers either
			// save or do-not-save.
			bEdit1.setText(mp.guarda ? R.string.nosave_tag
					: R.string.save_tag);
			bEdit1 = (Button) vv.findViewById(R.id.ButtonGrabaSolo);
			// The save-only button is shown only when listener2 is given.
			if (listener2 != null) {
				bEdit1.setOnClickListener(listener2);
				bEdit1.setTag(mp);
				bEdit1.setText(R.string.save_tag_solo);
			} else {
				bEdit1.setVisibility(View.GONE);
			}
			tv0_1.setVisibility(View.GONE);
			bEdit1 = (Button) vv.findViewById(R.id.ButtonGeocache);
			bEdit1.setOnClickListener(listener3);
			bEdit1.setTag(mp);
			llo.findViewById(R.id.widget0_1a).setVisibility(View.GONE);
			llo.findViewById(R.id.widget0_1b).setVisibility(View.GONE);
			break;
		}

		// One row is added per attachment. Ll_extensions is made visible only when at least one
		// exists.
		if (wpt.extensiones.size() > 0) {
			ll_ext.setVisibility(View.VISIBLE);
			for (final WaypointExtension wptExt : wpt.extensiones) {
				LinearLayout v = (LinearLayout) View.inflate(ctx,
						R.layout.lista_wpt_ext, null);
				v.setClickable(true);
				v.setBackgroundColor(0xFF343434);

				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The extension is read back from the row's tag, which is set further down
						// before the row is added. A missing file does nothing.
						WaypointExtension wptExt = (WaypointExtension) v
								.getTag();
						File f = new File(wptExt.getData());
						if (f.exists()) {
							// Image, audio and video files open through ACTION_VIEW with a
							// wildcard MIME type. A failure to start a viewer, for example when
							// none is installed, is swallowed. Text attachments get an icon but no
							// click action.
							switch (wptExt.tipo) {
							case IMAGEN:
								Intent intent = new Intent(
										android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(f), "image/*");
								try {
									ctx.startActivity(intent);
								} catch (Exception ex) {

								}
								break;
							case AUDIO:
								intent = new Intent(
										android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(f), "audio/*");
								try {
									ctx.startActivity(intent);
								} catch (Exception ex) {

								}
								break;
							case VIDEO:
								intent = new Intent(
										android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(f), "video/*");
								try {
									ctx.startActivity(intent);
								} catch (Exception ex) {

								}
								break;
							}
						}
					}

				});
				v.setTag(wptExt);
				TextView urlExt = (TextView) v.findViewById(R.id.Tv_url);

				ImageView icono = (ImageView) v.findViewById(R.id.Iv_icon);
				urlExt.setText(wptExt.getData());
				switch (wptExt.tipo) {
				case IMAGEN:
					icono.setBackgroundResource(R.drawable.photo_file);
					break;
				case AUDIO:
					icono.setBackgroundResource(R.drawable.audio_file);
					break;
				case VIDEO:
					icono.setBackgroundResource(R.drawable.video_file);
					break;
				case TEXTO:
					icono.setBackgroundResource(R.drawable.text_file);
					break;
				}
				ll_ext.addView(v);
			}
		}

		// d is later parsed as HTML, so the geocache link below becomes an anchor tag.
		StringBuffer d = new StringBuffer();
		if (wpt.descripcion != null) {
			d.append(wpt.descripcion + "\n");
		}
		// A geocache with an id shows it on a second line under the name, for example "Name"
		// followed by "id=" and the id.
		if (wpt instanceof Geocache) {
			tv0_1.setText(wpt.nombre
					+ (((Geocache) wpt).idGeocache != null ? "\nid="
							+ ((Geocache) wpt).idGeocache : ""));
			if (((Geocache) wpt).linkNombreGeocache != null) {
				d.append(((Geocache) wpt).linkNombreGeocache + ":\n");
			}
			if ((((Geocache) wpt).linkGeocache != null)
					&& (((Geocache) wpt).linkGeocache.startsWith("http://"))) {
				d.append("<a href=\"" + ((Geocache) wpt).linkGeocache
						+ "\">Geocaching.com</a>");
			}
		} else {
			tv0_1.setText(wpt.nombre);
		}
		tv0_2.setText(Html.fromHtml(d.toString()));
		// LinkMovementMethod makes the anchor produced by Html.fromHtml clickable inside the
		// TextView.
		tv0_2.setMovementMethod(LinkMovementMethod.getInstance());

		Location loc = new Location("");
		loc.setLatitude(wpt.lat);
		loc.setLongitude(wpt.lon);
		// When unitsCoord is 3, the coordinates are formatted with format 2 instead.
		if (status.unitsCoord != 3) {
			tv0_3.setText(CoordUtil.formatea(loc, status.unitsCoord,
					status.datum));
		} else {
			tv0_3.setText(CoordUtil.formatea(loc, 2,
					status.datum));
		}
		// Altitude is assumed to be stored in metres. For any unit other than " m" it is
		// multiplied by 3.2808399 feet per metre, so 100 becomes 328.08399.
		if (status.unitsAlt.equals(" m")) {
			tv0_3b.setText("" + wpt.alt + " " + status.unitsAlt);
		} else {
			tv0_3b.setText("" + (wpt.alt * 3.2808399) + " " + status.unitsAlt);
		}
		// Without a timestamp the whole time row is hidden.
		if (wpt.time != null) {
			tv0_4.setText(DateFormat.getDateTimeInstance().format(wpt.time));
		} else {
			llo.findViewById(R.id.widget0_4BB).setVisibility(View.GONE);
		}
		tv0_5.setText(distanciaCentro);
		return llo;
	}

}
