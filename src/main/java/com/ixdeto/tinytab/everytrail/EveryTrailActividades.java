package com.ixdeto.tinytab.everytrail;

import java.util.HashMap;

/**
 * Tipos de actividad del servidor: nombre -> id y id -> nombre.
 */
public class EveryTrailActividades implements EveryTrailResponse {

	public HashMap<String, Integer> actividades = new HashMap<String, Integer>();

	public HashMap<Integer, String> actividadesInv = new HashMap<Integer, String>();

	public int getTipo() {
		return ET_ACTIVIDADES;
	}

}
