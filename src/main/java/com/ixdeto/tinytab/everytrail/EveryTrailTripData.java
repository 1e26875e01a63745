package com.ixdeto.tinytab.everytrail;

import com.ixdeto.tinytab.mapas.Track;

/**
 * Un trip descargado: su track leido del GPX.
 */
public class EveryTrailTripData implements EveryTrailResponse {

	public Track trk;

	public int getTipo() {
		return ET_TRIP_DATA;
	}

}
