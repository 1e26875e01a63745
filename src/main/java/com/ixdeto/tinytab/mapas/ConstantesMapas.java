/*
 * Corner indices that match CalibradorMapa's order: TL, BR, TR, BL.
 */
package com.ixdeto.tinytab.mapas;

class ConstantesMapas 
{
	public static final int  BL = 3;
	public static final int BR = 1;
	public static final int TR = 2;
	public static final int TL = 0;
}
