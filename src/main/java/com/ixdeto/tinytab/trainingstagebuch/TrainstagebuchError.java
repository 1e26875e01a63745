/*
 * Error reply: the handler sets tipo to ET_ERROR and copies the server's error text into msg.
 */
package com.ixdeto.tinytab.trainingstagebuch;

public class TrainstagebuchError implements TrainingstagebuchResponse{
	
	public int tipo;
	public String msg;
	
	@Override
	public int getTipo() {
		return tipo;
	}

}
