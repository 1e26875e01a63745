/*
 * Read-only contract of five String getters, each taking one int argument whose meaning is left to
 * the implementations.
 */
package com.ixdeto.tinytab.misviews.interfaces;

public interface Observable {

	public abstract String dameValorPelon(int rasero);

	public abstract String dameValor(int rasero);

	public abstract String dameValorDecimales(int rasero);

	public abstract String dameUnidades(int rasero);

	public abstract String dameDescr(int rasero);

}
