/*
 * Joins every address line of an Address, each followed by a newline, and returns an empty string
 * for null.
 */
package com.ixdeto.tinytab.utilidades;

import android.location.Address;

public class AdressWrapper {
	
	public String extrae(Address ad)
	{
		if(ad!=null)
		{
			StringBuilder sb=new StringBuilder();
			int cont=ad.getMaxAddressLineIndex();
			for(int i=0;i<=cont;i++)
			{
				sb.append(ad.getAddressLine(i)).append('\n');
			}
			return sb.toString();
		}
		else
		{
			return "";
		}
		
	}

}
