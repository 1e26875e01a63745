/*
 * Common response type with an int type code; the ET_ constants are the codes the parser assigns.
 */
package com.ixdeto.tinytab.mapmytracks;

public interface MapMyTracksResponse {

	public final static int ET_START=0;
	public final static int ET_UPDATE=1;
	public final static int ET_STOP=3;
	public final static int ET_ERROR=4;
	public final static int ET_SUCCESS=5;
	
	public int getTipo();
	
}
