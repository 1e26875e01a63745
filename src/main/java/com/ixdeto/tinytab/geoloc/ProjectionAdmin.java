/*
 * Maps projection titles and Ozi-style datum names to integer projection codes, and turns a map's
 * projection code, datum and comma-separated parameter string into a Projection. getProjection
 * packs the parameters into an Object array in a ParametrosProyeccion, and dameProjectionImpl
 * reads that array back by position with casts, so for each code both must agree on order and
 * boxed types. parametriza reorders a user-entered parameter string into the field order
 * getProjection parses. The PROJECTION_* codes are indexes into both the title and the name
 * arrays.
 */
package com.ixdeto.tinytab.geoloc;

import com.ixdeto.tinytab.geoloc.projection.AmericanPolyconicProjection;
import com.ixdeto.tinytab.geoloc.projection.FlatEarthProjection;
import com.ixdeto.tinytab.geoloc.projection.GdcToUtmConverter;
import com.ixdeto.tinytab.geoloc.projection.LambertAzimutal1;
import com.ixdeto.tinytab.geoloc.projection.LambertConformalProjection;
import com.ixdeto.tinytab.geoloc.projection.LatLonProjection;
import com.ixdeto.tinytab.geoloc.projection.MercatorProjection;
import com.ixdeto.tinytab.geoloc.projection.RDGrid;
import com.ixdeto.tinytab.geoloc.projection.SwissGrid;
import com.ixdeto.tinytab.geoloc.projection.TransverseMercatorProjection;
import com.ixdeto.tinytab.geoloc.projection.UtmProjection;
import com.ixdeto.tinytab.mapas.MapaOruxMaps;
import com.ixdeto.tinytab.mapas.PuntoCalibracionMapa;

import java.util.ArrayList;

public class  ProjectionAdmin {

	/**
	 * Position in this array is the PROJECTION_* code, so projection() returns the index directly;
	 * entries must stay in the same order as those constants.
	 */
	public static final String PROJECTIONS_TITLE[] = {
		"UNKNOW", "FLAT EARTH", "UTM", "MERCATOR", "SWISS GRID", "LATITUDE/LONGITUDE", "IRISH GRID", "RD GRID", "LAMBERT CONFORMAL","TRANSVERSE MERCATOR", "AMERICAN POLYCONIC", "EQUIRECTANGULAR", "LAMBERT AZIMUTAL"};

	/**
	 * Same order as the titles; these display names are the prefixes that
	 * TranslatorAdministrador.creaTraductor tests with startsWith.
	 */
	public static final String PROJECTIONS_NAME[] = {
		"UNKNOW", "Flat Earth", "UTM", "Mercator", "(SUI) Swiss Grid", "Latitude/Longitude", "(IG) Irish Grid", "Rijksdriehoeksmeting","LambertConformalConic", "Transverse Mercator", "American Polyconic", "Equirectangular", "(A)Lambert Azimuthual Equal Area"
	};

	/**
	 * Source-format code for determinaProjection, a separate code space from the PROJECTION_*
	 * values even though it is also 0.
	 */
	public static final int ORIGEN_OZI = 0;

	public static final int PROJECTION_UNKNOW = 0;
	public static final int PROJECTION_FLAT=1;
	public static final int PROJECTION_UTM=2;
	public static final int PROJECTION_MERCATOR=3;
	public static final int PROJECTION_SWISS_GRID=4;
	public static final int PROJECTION_LONGITUDE_LATITUDE=5;
	public static final int PROJECTION_IRISH_GRID=6;
	public static final int PROJECTION_DUCH=7;
	public static final int PROJECTION_LAMBERTCONFORMAL=8;
	public static final int PROJECTION_TRANSVERSEMERCATOR=9;
	public static final int PROJECTION_AMERICANPOLYCONIC=10;
	public static final int PROJECTION_EQUIRECTANGULAR=11;
	public static final int PROJECTION_LAMBERTAZIMUTAL=12;


	/**
	 * Exact, case-sensitive lookup: "UTM" gives 2, while "utm", an unknown title or null (equals
	 * returns false) gives 0, PROJECTION_UNKNOW.
	 */
	public static int projection(String title) {
		int i=0;
		for (i=0;i<PROJECTIONS_TITLE.length;i++) {
			if (PROJECTIONS_TITLE[i].equals(title)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Codes with no branch here (unknown, Swiss, lat/lon, Irish, RD) leave pp.param null and are
	 * built without parameters. A parameter string with too few fields makes the method return
	 * null, and a non-numeric field throws NumberFormatException.
	 */
	public static Projection getProjection(MapaOruxMaps mc){
				
		// mc.datum is an index into the DatumFactory table; only that datum's ellipsoid is used.
		EarthEllipsoid ellips = DatumFactory.dameDatums()[mc.datum].ell;
		Projection res;
		ParametrosProyeccion pp=new ParametrosProyeccion();
		
		if (mc.proyeccion==PROJECTION_UTM){ // UTM
			
			int zona;
			// Takes the first non-null calibration point that has either a UTM easting or a
			// longitude; points where both are NaN are skipped.
			for (int nPCM=0;nPCM<mc.puntosCalUser.size();nPCM++){
				if (mc.puntosCalUser.get(nPCM)==null)
					continue;
				if (!Double.isNaN(mc.puntosCalUser.get(nPCM).xEast)){ // a ver si sale de los UTM
					// Zone is the first comma field of proyeccionData, so "30,N" gives 30; the
					// hemisphere comes from the point's northing flag, not from the string.
					zona = Integer.parseInt(mc.proyeccionData.split(",")[0]);
					pp.param=new Object[]{new Double(ellips.a),new Double(ellips.getFlattening()),
							zona,
							new Boolean(mc.puntosCalUser.get(nPCM).northing )};
					break;
				}
				else if (!Double.isNaN(mc.puntosCalUser.get(nPCM).xLon)){
					// No hemos podido obtener el UTM a partir de las cabeceras. Accedemos a un punto de calibracion buscando un LatLon
					pp.param=new Object[]{new Double(ellips.a),new Double(ellips.getFlattening()),
							GdcToUtmConverter.recalculaZona(mc.puntosCalUser.get(nPCM).xLon),
							new Boolean(mc.puntosCalUser.get(nPCM).yLat>=0) };
					break;
				}
			}
		}
		else if (mc.proyeccion==PROJECTION_LAMBERTCONFORMAL){
			// Fields are lat_0, central longitude, first and second standard parallels, false
			// easting and false northing; fields beyond the sixth are ignored.
			String laDato[]=mc.proyeccionData.split(",");
			if (laDato.length<6)
				return null;
			double stdl1 = Double.parseDouble(laDato[2]);
			double stdl2 = Double.parseDouble(laDato[3]);
			double cmlon = Double.parseDouble(laDato[1]);
			double lat_0 = Double.parseDouble(laDato[0]);
			double false_e = Double.parseDouble(laDato[4]);
			double false_n = Double.parseDouble(laDato[5]);
			pp.param = new Object[]{ ellips, lat_0,cmlon,stdl1,stdl2,false_e,false_n };
		}
		else if (mc.proyeccion==PROJECTION_LAMBERTAZIMUTAL){
			// Exactly two fields, central longitude then central latitude, in degrees;
			// dameProjectionImpl converts them to radians.
			String laDato[]=mc.proyeccionData.split(",");
			if (laDato.length!=2)
				return null;
			double cmlon = Double.parseDouble(laDato[0]);
			double cmlat = Double.parseDouble(laDato[1]);
			pp.param = new Object[]{ ellips, cmlon,cmlat };
			
		}
		else if (mc.proyeccion==PROJECTION_TRANSVERSEMERCATOR){
			// Fields are lon_0, lat_0, scale factor, false easting and false northing; the two
			// angles stay in degrees until dameProjectionImpl.
			String laDato[]=mc.proyeccionData.split(",");
			if (laDato.length<5)
				return null;
			double k = Double.parseDouble(laDato[2]);
			double lon_0 = Double.parseDouble(laDato[0]);
			double lat_0 = Double.parseDouble(laDato[1]);
			double false_e = Double.parseDouble(laDato[3]);
			double false_n = Double.parseDouble(laDato[4]);
			pp.param = new Object[]{ ellips, lon_0,lat_0,k,false_e,false_n };
			
		}
		
		else if (mc.proyeccion==PROJECTION_AMERICANPOLYCONIC){
			// Fields are lon_0, false easting and false northing; the latitude of origin is fixed
			// at 0.
			String laDato[]=mc.proyeccionData.split(",");
			if (laDato.length<3)
				return null;
			double lon_0 = Double.parseDouble(laDato[0]);
			double lat_0 = 0;
			double false_e = Double.parseDouble(laDato[1]);
			double false_n = Double.parseDouble(laDato[2]);
			pp.param = new Object[]{ ellips, lon_0,lat_0,false_e,false_n };
			
		}
		
		
		else if (mc.proyeccion==PROJECTION_FLAT){
			// Keeps the first two calibration points that have a longitude, in list order; the
			// loop stops as soon as the second one is found.
			PuntoCalibracionMapa[] ppcm = new PuntoCalibracionMapa[2];
			for (int i=0;i<mc.puntosCalUser.size();i++){
				if (!Double.isNaN(mc.puntosCalUser.get(i).xLon)){
					if (ppcm[0]!=null){
						ppcm[1]=mc.puntosCalUser.get(i);
						break;
					}
					ppcm[0]=mc.puntosCalUser.get(i);
				}
			}
			double orientacionIdeal = EarthEllipsoid.bearing(ppcm[0].yLat, ppcm[0].xLon, ppcm[1].yLat, ppcm[1].xLon);
			double orientacionReal = EarthEllipsoid.bearing(ppcm[0].x, ppcm[0].y, ppcm[1].x, ppcm[1].y);
			// Rotation is the difference between the bearing of the points' map x/y positions and
			// their geographic bearing, both from the same bearing function; the first point
			// becomes the projection origin.
			double orientacion = orientacionReal - orientacionIdeal; 
			pp.param = new Object[]{ppcm[0].yLat,ppcm[0].xLon,orientacion};
			
		} 
		else if (mc.proyeccion==PROJECTION_EQUIRECTANGULAR){
			// The whole string is the central longitude, so it must hold a single number.
			double cmlon = Double.parseDouble(mc.proyeccionData);
			pp=new ParametrosProyeccion();
			pp.param = new Object[]{cmlon};
			
			
		}
		else if (mc.proyeccion==PROJECTION_MERCATOR){
			pp=new ParametrosProyeccion();
			// First value is the parsed string, or 0 when proyeccionData is null; the second is
			// fixed at 0.0.
			pp.param=new Object[]{
					mc.proyeccionData==null?0:Double.parseDouble(mc.proyeccionData),0.0};
		}

		res=dameProjectionImpl(mc.proyeccion, pp);
		
		return res;
		
	}

	/**
	 * Switches on the code, and each case casts datos.param entries by position, so the array must
	 * come from the matching getProjection branch. Angles for transverse Mercator, polyconic and
	 * Lambert azimuthal are converted from degrees to radians here, while Lambert conformal values
	 * pass through unchanged. Code 0 yields a default FlatEarthProjection, and any code outside
	 * 0..12 yields null.
	 */
	public static Projection dameProjectionImpl(int tipoProyeccion, ParametrosProyeccion datos) {
		
		

		
		Projection res;
		switch (tipoProyeccion){
			case PROJECTION_UNKNOW: res=new FlatEarthProjection(); break;
			case PROJECTION_FLAT: res=new FlatEarthProjection((Double)datos.param[0],(Double)datos.param[1],(Double)datos.param[2]);break;
			case PROJECTION_UTM: res=new UtmProjection((Double)datos.param[0],(Double)datos.param[1],((Integer)datos.param[2]).intValue(),((Boolean)datos.param[3]).booleanValue()); break;
			case PROJECTION_MERCATOR:
									// Mercator is the only case that checks for a null array,
									// falling back to 0.0 for both values.
									if (datos.param!=null)
										res=new MercatorProjection((Double)datos.param[0],(Double)datos.param[1]);
									else
										res=new MercatorProjection(0.0,0.0);
									break;
			
			case PROJECTION_SWISS_GRID: res=new SwissGrid(); break;
			// Plain latitude/longitude uses central longitude 0; equirectangular below uses the
			// parsed one.
			case PROJECTION_LONGITUDE_LATITUDE: res=new LatLonProjection(0);break;
			case PROJECTION_IRISH_GRID: 
									// Irish Grid ignores datos and the map datum: it uses a fixed
									// Modified Airy ellipsoid, origin at 8° W and 53.5° N, scale
									// 1.000035 and false easting/northing of 200000/250000.
									EarthEllipsoid ellipsoid = new EarthEllipsoid("Modified Airy",6377340.189,1/299.325);
									res = new TransverseMercatorProjection(ellipsoid,Math.toRadians(-8.0),Math.toRadians(53.5),1.000035,200000,250000);
									break;
			case PROJECTION_DUCH: res=new RDGrid(); break;
			case PROJECTION_LAMBERTCONFORMAL: res = new LambertConformalProjection((EarthEllipsoid)datos.param[0], 
																			((Double)datos.param[1]).doubleValue(),((Double)datos.param[2]).doubleValue(),
																			((Double)datos.param[3]).doubleValue(),((Double)datos.param[4]).doubleValue(),
																			((Double)datos.param[5]).doubleValue(),((Double)datos.param[6]).doubleValue()); break;
			
			case PROJECTION_TRANSVERSEMERCATOR: res = new TransverseMercatorProjection((EarthEllipsoid)datos.param[0],
						Math.toRadians(((Double)datos.param[1]).doubleValue()),Math.toRadians(((Double)datos.param[2]).doubleValue()),
						((Double)datos.param[3]).doubleValue(),((Double)datos.param[4]).doubleValue(),((Double)datos.param[5]).doubleValue()); break;
			case PROJECTION_AMERICANPOLYCONIC: res = new AmericanPolyconicProjection((EarthEllipsoid) datos.param[0],
					Math.toRadians(((Double)datos.param[1]).doubleValue()),Math.toRadians(((Double)datos.param[2]).doubleValue()),
					((Double)datos.param[3]).doubleValue(),((Double)datos.param[4]).doubleValue());break;
			case PROJECTION_EQUIRECTANGULAR: res = new LatLonProjection(((Double)datos.param[0]).doubleValue());break;
			case PROJECTION_LAMBERTAZIMUTAL: res = new LambertAzimutal1((EarthEllipsoid)datos.param[0],Math.toRadians(((Double)datos.param[1]).doubleValue()),
					Math.toRadians(((Double)datos.param[2]).doubleValue())); break;
			default: res=null;break;
		}
		
		
		return res;
	}
	
	/**
	 * Reorders a comma-separated parameter string into the field order getProjection parses for
	 * the given code; codes without a case, and Lambert azimuthal, give an empty string.
	 */
	public static String parametriza(int tipoProyeccion, String data, ArrayList<PuntoCalibracionMapa>list){
		String res= "";
		switch (tipoProyeccion){
			case PROJECTION_UTM: {
									try {
										// Zone is the trimmed first field; a blank first field is
										// turned into an exception, so it takes the same fallback
										// as a null data string.
										String [] pt=data.split(","); // "30,N"
										if (pt[0].trim().length()>0)
											res=pt[0].trim();
										else
											throw new IllegalArgumentException();
									}
									catch (Exception e){
										// Fallback walks the points in order and answers from the
										// first non-null one that has an easting (its grid string)
										// or a longitude (zone recomputed from it); if there is
										// none, the result is empty.
										for (PuntoCalibracionMapa p:list)
											if (p!=null){
												if (!Double.isNaN(p.xEast)) // buscamos si alguno de los puntos es UTM
													return p.grid;
												if (!Double.isNaN(p.xLon)) // buscamos si alguno de los puntos es LL
													return String.valueOf(GdcToUtmConverter.recalculaZona(p.xLon));
											}
											res="";

									}
									break;
			}
			case PROJECTION_LAMBERTAZIMUTAL:
			{
				
				
				break;
			}
			
			case PROJECTION_TRANSVERSEMERCATOR: 
			{
				String []data1 = data.split(",");
				
				try
				{
					// Reorders lon, lat, false easting, false northing, scale into lon, lat,
					// scale, false easting, false northing, so "-3,0,500000,0,0.9996" becomes
					// "-3,0,0.9996,500000,0". Fewer than five fields throw inside the try and give
					// an empty string.
					if (data1[0].trim().length()>=0 &&  data1[2].trim().length()>=0 &&  data1[3].trim().length()>=0 && data1[4].trim().length()>=0 && data1[1].trim().length()>=0)
						res = data1[0].trim()+","+data1[1].trim()+","+data1[4].trim()+","+data1[2].trim()+","+data1[3].trim();
				}
				catch (Exception e){
					res="";
					
				}
				break;
			}
			
			case PROJECTION_AMERICANPOLYCONIC:
			{
				String []data1 = data.split(",");
				// Keeps only the first field, untrimmed.
				res = data1[0];
				break;
				
			}
			case PROJECTION_LAMBERTCONFORMAL: 
			{
				String [] datos = data.split(",");
				
				try
				{
					// Moves the two standard parallels after lat_0 and the central longitude:
					// "a,b,c,d,e,f" becomes "c,d,a,b,e,f", matching getProjection's lat_0, lon,
					// stdl1, stdl2 order. Fewer than six fields give an empty string.
					res = datos[2].trim() +","+datos[3].trim()+","+datos[0].trim()+","+datos[1].trim()+","+datos[4].trim()+","+datos[5].trim();
				}
				catch (Exception e)
				{
					res = "";
				}
				break;
				
				

			}
			// Mercator ignores data and returns "0.0"; as the last case it needs no break.
			case PROJECTION_MERCATOR:res="0.0";
		}
		return res;

	}

	/**
	 * For Ozi input, tests the datum name against prefixes in order and returns the first match;
	 * any other origin or an unmatched name gives PROJECTION_UNKNOW. These prefixes differ from
	 * PROJECTIONS_NAME, for example "Lat/Long" and "Lambert 2SP".
	 */
	public static int determinaProjection(String datum, String readProjectionLine,int origen) {

		int res = PROJECTION_UNKNOW;
		switch (origen) {
		case ORIGEN_OZI:
			if (datum.startsWith("UTM"))
				res = PROJECTION_UTM;
			else if (datum.startsWith("Mercator"))
				res = PROJECTION_MERCATOR;
			else if (datum.startsWith("(SUI) Swiss Grid"))
				res = PROJECTION_SWISS_GRID;
			else if (datum.startsWith("Lat/Long"))
				res = PROJECTION_LONGITUDE_LATITUDE;
			else if (datum.startsWith("(IG) Irish Grid"))
				res = PROJECTION_IRISH_GRID;
			else if (datum.startsWith("Transversal Mercator"))
				res=	PROJECTION_TRANSVERSEMERCATOR;
			else if (datum.startsWith("Lambert 2SP"))
				res = PROJECTION_LAMBERTCONFORMAL;
			else if (datum.startsWith("Polyconic"))
				res = PROJECTION_AMERICANPOLYCONIC;
			break;
			
		}
		return res;
	}

}
