package com.ixdeto.tinytab.geoloc;

/**
 * Field holder for a projection. Angles are in degrees, and which fields apply depends on the
 * projection using them.
 */
public class ParametrosProyeccion {
	/** Elipsoide usado **/
	public EarthEllipsoid ell;
	/** Latitud de origen de la proyección (en grados)*/
	public double lat_or;
	/** Longitud de origen de referencia (en grados)*/
	public double lon_or;
	/** Parametros cartograficos*/
	public double par1, par2;
	/** (k0, αc etc) **/
	public double factor;
	/** Parametros adicionales **/
	public Object[] param;

	/** Falso este */
	public double falso_este;
	/** Falso norte */
	public double falso_norte;
	
	/** Giro de camara */
	public double giro;
	
	/** Zona del huso UTM */
	public int zona;
	/** Norte o sur?* */
	public boolean norte;
	/** Letra de huso UTM */
	public String letra;
		
	/**
	 * Always returns an empty string.
	 */
	public String toOruxParams() {
		return "";
	}
}
