/*
 * Picks a Translator from the leading name in datosProyeccion, parses the comma-separated numbers
 * that follow the name, and builds the translator with the map rectangle and its four corner
 * coordinates. The startsWith tests run in order and the first match wins. A name with no branch,
 * or a parameterised name with the wrong field count, gets a TranslatorFlat instead. The datum
 * supplies the ellipsoid, except for Irish Grid, which uses fixed constants, and RD, which passes
 * null. A field that is not a number throws NumberFormatException to the caller.
 */
package com.ixdeto.tinytab.geoloc;

public class TranslatorAdministrador{

	
	public static Translator creaTraductor(String datosProyeccion,Datum laDatum,Rectangle2D recMapa, 
			LatLonPoint llTL, LatLonPoint llTR, LatLonPoint llBR, LatLonPoint llBL) {
		Translator traductor=null;
		
		if (datosProyeccion.startsWith("UTM")){
			String []datos = datosProyeccion.split(",");
			int zona=-1;
			// "UTM,30" gives zone 30; with no second field the zone stays -1 and is passed on as
			// is.
			if (datos.length>=2)
				zona=Integer.parseInt(datos[1].trim());
			traductor=new TranslatorUTM(recMapa,llTL, llTR,  llBR,  llBL,laDatum.ell,zona);
		}
		else if (datosProyeccion.startsWith("Mercator")){
			traductor=new TranslatorMercator(recMapa,llTL, llTR,  llBR,  llBL,laDatum.ell);
		}
		else if (datosProyeccion.startsWith("(SUI) Swiss Grid")){
			traductor=new TranslatorSwissMercator(recMapa,llTL, llTR,  llBR,  llBL,laDatum.ell);
		}
		else if (datosProyeccion.startsWith("(IG) Irish Grid")){
			traductor=new TranslatorTransverseMercator(recMapa,llTL, llTR,  llBR,  llBL,EarthEllipsoid.ModifiedAiry,-8.0,53.5,1.000035,200000.0,250000.0);
		}
		
		else if (datosProyeccion.startsWith("Latitude/Longitude")){
			traductor=new TranslatorLatLon(recMapa,llTL, llTR,  llBR,  llBL,laDatum.ell,0);
		}
		else if (datosProyeccion.startsWith("Equirectangular")){
			
			String []datos = datosProyeccion.split(",");
			// Expects exactly "Equirectangular,<central lon>".
			if (datos.length!=2)
				return new TranslatorFlat(recMapa,llTL, llTR,  llBR,  llBL,laDatum.ell);
			else {
				double llo = Double.parseDouble(datos[1]);
				traductor=new TranslatorLatLon(recMapa,llTL, llTR,  llBR,  llBL,laDatum.ell,llo);
			}
		}
		else if (datosProyeccion.startsWith("LambertConformalConic")){
			String [] datos = datosProyeccion.split(",");
			// Seven fields: name, lat_0, central lon, two standard parallels, false easting and
			// false northing.
			if (datos.length!=7)
				return new TranslatorFlat(recMapa, llTL, llTR, llBR, llBL, laDatum.ell);
			else 
			{
				double stdl1 = Double.parseDouble(datos[3]);
				double stdl2 = Double.parseDouble(datos[4]);
				double cmlon = Double.parseDouble(datos[2]);
				double lat_0 = Double.parseDouble(datos[1]);
				double false_e = Double.parseDouble(datos[5]);
				double false_n = Double.parseDouble(datos[6]);
				traductor = new TranslatorLambert(recMapa, llTL, llTR, llBR,llBL, laDatum.ell, lat_0, cmlon, stdl1, stdl2, false_e, false_n);
			}
				
			
		}
		
		else if (datosProyeccion.startsWith("Transverse Mercator"))
		{
			String datos[] = datosProyeccion.split(",");
			// Six fields: name, lon_0, lat_0, scale, false easting and false northing.
			if (datos.length!=6)
				return new TranslatorFlat(recMapa, llTL, llTR, llBR, llBL, laDatum.ell);
			else
			{
				double lon_0 = Double.parseDouble(datos[1]);
				double lat_0 = Double.parseDouble(datos[2]);
				double k = Double.parseDouble(datos[3]);
				double false_e = Double.parseDouble(datos[4]);
				double false_n = Double.parseDouble(datos[5]);
				
				traductor = new TranslatorTransverseMercator(recMapa, llTL, llTR, llBR, llBL, laDatum.ell, lon_0, lat_0, k, false_e, false_n);
				
			}
		}
		
		
		
		else if (datosProyeccion.startsWith("(A)Lambert Azimuthual Equal Area")){
			
			String []datos = datosProyeccion.split(",");
			// Three fields: name, central longitude and central latitude.
			if (datos.length!=3)
				return new TranslatorFlat(recMapa, llTL, llTR, llBR, llBL, laDatum.ell);
			else {
				double llon0 = Double.parseDouble(datos[1]);
				double llat0 = Double.parseDouble(datos[2]);
				traductor=new TranslatorLambertAzimutal(recMapa, llTL, llTR, llBR, llBL, laDatum.ell, llon0,llat0);
			}
		}
		else if (datosProyeccion.startsWith("Rijksdriehoeksmeting")){
			
			traductor=new TranslatorRD(recMapa, llTL,llTR, llBR, llBL, null);
			
		}
		else if (datosProyeccion.startsWith("American Polyconic"))
		{
			String []datos = datosProyeccion.split(",");
			// Four fields: name, lon_0, false easting and false northing.
			if (datos.length!=4)
				return new TranslatorFlat(recMapa, llTL, llTR, llBR, llBL, laDatum.ell);
			else
			{
				double lon_0 = Double.parseDouble(datos[1]);
				double false_e = Double.parseDouble(datos[2]);
				double false_n = Double.parseDouble(datos[3]);
				traductor = new TranslatorAmericanPolyconic(recMapa, llTL, llTR, llBR, llBL, laDatum.ell, lon_0, false_e, false_n);
			}
		}
		else
		{
			traductor=new TranslatorFlat(recMapa,llTL, llTR,  llBR,  llBL,laDatum.ell);
		}
		
		return traductor;
	}

	

	

	
}
