/*
 * Upload reply: the handler sets tipo to ET_TRIPCREATION and fills id and url_show from the XML.
 */
package com.ixdeto.tinytab.trainingstagebuch;

public class TrainingstagebuchTrip  implements TrainingstagebuchResponse{
	public int tipo;
	public String id;
	public String url_show;
	
	@Override
	public int getTipo() {
		return tipo;
	}
	


}
