/*
 * Map point of interest that also carries geocache data: an identifier, a link and its text, notes
 * and a date. The constructor hands the shared waypoint fields to PuntoInteresMapa and keeps the
 * rest in public, mutable fields.
 */
package com.ixdeto.tinytab.mapas;

import java.util.Date;

public class Geocache extends PuntoInteresMapa {
	
	public String idGeocache;
	public String linkGeocache;
	public String linkNombreGeocache;
	public String notas;
	public Date fechaLocalizacion;
	
	public Geocache(Track track, 
			int idWpt,
			int idTrack, 
			double latitud, 
			double longitud, 
			float elevacion, 
			Date tiempo, 
			int type,			 
			String nombre,
			String descripcion,
			String  idGeocache,
			String  linkNombreGeocache, 
			String  linkGeocache,
			String  notas,
			Date fechaLocalizacion) {
		super(track, idWpt, idTrack, latitud, longitud, elevacion, tiempo, type, nombre, descripcion);
		this.idGeocache = idGeocache;
		this.linkGeocache = linkGeocache;
		this.linkNombreGeocache = linkNombreGeocache;
		this.notas = notas;
		this.fechaLocalizacion = fechaLocalizacion;
	}

}
