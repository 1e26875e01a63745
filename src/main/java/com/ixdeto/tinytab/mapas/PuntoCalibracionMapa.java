/*
 * Holds one calibration point: a pixel position plus projected and geographic coordinates that
 * stay NaN until set. The factory fills an array with new instances.
 */
package com.ixdeto.tinytab.mapas;

public class PuntoCalibracionMapa {
	public int x, y;
	public double xEast=Double.NaN,yNorth=Double.NaN;
	public double xLon=Double.NaN,yLat=Double.NaN;
	public String grid;
	public String letra;
	public boolean northing;
	
	public static PuntoCalibracionMapa[] initArrayPuntoCalibracionMapa(int cont){
		PuntoCalibracionMapa[] res=new PuntoCalibracionMapa[cont];
		for(int i=0;i<cont;i++)
			res[i]=new PuntoCalibracionMapa();
		return res;
	}
}
