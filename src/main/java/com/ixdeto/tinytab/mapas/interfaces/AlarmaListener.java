/*
 * Single-method callback that passes one double distance value to its implementer.
 */
package com.ixdeto.tinytab.mapas.interfaces;

public interface AlarmaListener {
	public void avisame(double distancia);
}
