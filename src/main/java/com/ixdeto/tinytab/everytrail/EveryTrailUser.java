/*
 * Response whose getTipo reports ET_LOGIN, holding a user_id that starts at -1.
 */
package com.ixdeto.tinytab.everytrail;

public class EveryTrailUser implements EveryTrailResponse {

	public int user_id = -1;

	public int getTipo() {
		return ET_LOGIN;
	}

}
