/*
 * Integer message codes for track update, deletion and waypoint update outcomes.
 */
package com.ixdeto.tinytab.utilidades;

public class MensajesConstantes {
	
	public static final int MSG_TRACK_UPDATED_OK = 0x0FFFF001;
	public static final int MSG_TRACK_UPDATED_KO = 0x0FFFF002;
	public static final int MSG_TRACK_DELETED_OK = 0x0FFFF003;
	public static final int MSG_TRACK_DELETED_KO = 0x0FFFF004;
	public static final int MSG_TRACK_WPTS_UPDATED = 0x0FFFF005;
}
