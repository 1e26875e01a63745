/*
 * Common type for parsed server replies; getTipo returns one of the three ET_ codes so callers
 * know which class to cast to.
 */
package com.ixdeto.tinytab.trainingstagebuch;

public interface TrainingstagebuchResponse {

	static public final int ET_LOGIN = 5  ;
	static public final int ET_TRIPCREATION = 1  ;
	static public final int ET_ERROR = 6  ;
	
	int getTipo();
	
}
