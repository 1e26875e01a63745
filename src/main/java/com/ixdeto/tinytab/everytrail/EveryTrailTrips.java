/*
 * Built by EveryTrailMessageHandler.trips, with one entry per trip element in document order. An
 * empty list means the reply had none.
 */
package com.ixdeto.tinytab.everytrail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Resultado de una busqueda de trips.
 */
public class EveryTrailTrips implements EveryTrailResponse {

	public List<EveryTrailTrip> trips = new ArrayList<EveryTrailTrip>();

	public int getTipo() {
		return ET_TRIPS;
	}

	/**
	 * Separate from the top-level EveryTrailTrip, which answers trip creation and uploads.
	 */
	public static class EveryTrailTrip {
		public long trip_id;
		public String name;
		public String description;
		public Date date;
		public int activity;
		// metros
		public double length;
		// segundos
		public long duration;
		public int tips;
		public String location;
		public String autor;
		public int votos;
		public double lat;
		public double lon;
	}

}
