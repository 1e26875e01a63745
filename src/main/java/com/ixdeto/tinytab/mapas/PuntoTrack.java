package com.ixdeto.tinytab.mapas;

/*
 * MODELO DE DATOS DE UN PUNTO DE TRACK.
 */
public class PuntoTrack {
	public float alt;
	public double lat, lon;
	public long time;

	/**
	 * Longitude comes before latitude here.
	 */
	public PuntoTrack(double lon, double lat, float alt, long time)
	{
		this.lon = lon;
		this.lat = lat;
		this.alt = alt;
		this.time = time;
		return;
	}	
}
