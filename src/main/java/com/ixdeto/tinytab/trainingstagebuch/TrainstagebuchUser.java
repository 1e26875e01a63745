/*
 * Login reply: sso holds the session text read from the XML, and tipo is set to ET_LOGIN.
 */
package com.ixdeto.tinytab.trainingstagebuch;

public class TrainstagebuchUser implements TrainingstagebuchResponse {
	
	public int tipo;
	public String sso;
	@Override
	public int getTipo() {
		return tipo;
	}

}
