/*
 * Reads the default display's size and rotation and turns them into a fixed orientation request,
 * so an activity can stay in its current orientation.
 */
package com.ixdeto.tinytab.utilidades;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Display;

import com.ixdeto.tinytab.actividades.AppStatus;

public class DisplayUtil {

	/**
	 * When versionAndroid is above 7 the rotation comes from VersionWrapper; otherwise a display
	 * wider than it is tall counts as 90. A wide display with rotation above 90 asks for reverse
	 * landscape, and a tall one at 90 or 180 asks for reverse portrait.
	 */
	public static int setRotation(Activity act) {
		Display d_gm = act.getWindowManager().getDefaultDisplay();
		int ap_g = d_gm.getWidth();
		int al_g = d_gm.getHeight();
		int rot = 0;
		if (AppStatus.getInstance().versionAndroid > 7) {
			rot = VersionWrapper.displayRotation(d_gm);// cogemos los 0,90,180,270
		} else {
			if (ap_g > al_g)
				rot = 90;// dispositivo girado
		}

		if (ap_g > al_g) {
			if (rot > 90)// si estamos con un terminal girado 270 grados
			{
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

		} else {
			if (rot == 90 || rot == 180) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		return rot;
	}

	/**
	 * Same rotation reading as setRotation, without requesting an orientation.
	 */
	public static int getRotation(Activity act) {
		Display d_gm = act.getWindowManager().getDefaultDisplay();
		int ap_g = d_gm.getWidth();
		int al_g = d_gm.getHeight();
		int rot = 0;
		if (AppStatus.getInstance().versionAndroid > 7) {
			rot = VersionWrapper.displayRotation(d_gm);// cogemos los 0,90,180,270
		} else {
			if (ap_g > al_g)
				rot = 90;// dispositivo girado
		}
		return rot;
	}

}
