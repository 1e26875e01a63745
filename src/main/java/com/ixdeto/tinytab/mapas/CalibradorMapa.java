/*
 * Turns a map image's user calibration points into four WGS84 image-corner points and a zoom
 * level. Easting/northing input enters through calibraWGS84Grid and latitude/longitude input
 * through calibraWGS84Geo. When the points are not already the image corners, each entry hands off
 * to a helper. The helper fits an affine pixel-to-projected map over three points (calibra2), or
 * else averages corner estimates from well-separated point pairs (deDosAEsquinas). The helper then
 * overwrites mc.puntosCalUser with the four corners and calls back into its entry method. The
 * corner branch fills mc.puntosCalibracionFinales through the map's datum, and mc.nivelZoom is
 * derived from those finals.
 */
package com.ixdeto.tinytab.mapas;

import android.util.Log;

import com.ixdeto.tinytab.geoloc.Datum;
import com.ixdeto.tinytab.geoloc.DatumFactory;
import com.ixdeto.tinytab.geoloc.Projection;
import com.ixdeto.tinytab.geoloc.ProjectionAdmin;

import java.util.ArrayList;

public class CalibradorMapa {
	private static final String TAG="oruxmaps--"+CalibradorMapa.class.getSimpleName()+"-->";

	/**
	 * Indices into every four-point corner list; rebuilt lists are added in index order 0..3, so
	 * each corner lands at its constant.
	 */
	public static final int TL=0,BR=1,TR=2,BL=3;
	
	/**
	 * True only when at least four points exist, the map uses the default datum, the corners sit
	 * on the image edges and all eight corner lat/lon values are numbers; any exception yields
	 * false.
	 */
	public static boolean estaCalibrado(MapaOruxMaps mc, ArrayList<PuntoCalibracionMapa> pun) {
		boolean calibrado = false;

		// Also keeps the get(TL..BL) calls below within the list.
		if (pun.size() < 4) return false;

		try {
			if (mc.datum==DatumFactory.getDefDatumNum() && coodenadasEsquinasOk(mc,pun)) {
				if (!Double.isNaN(pun.get(TR).xLon)
						&& !Double.isNaN(pun.get(TL).xLon) 
						&& !Double.isNaN(pun.get(BR).xLon) 
						&& !Double.isNaN(pun.get(BL).xLon) 
						&& !Double.isNaN(pun.get(TR).yLat)
						&& !Double.isNaN(pun.get(BR).yLat) 
						&& !Double.isNaN(pun.get(TL).yLat) 
						&& !Double.isNaN(pun.get(BL).yLat)) {
					calibrado = true;
				}
			}
		} catch (Exception e) {
			calibrado = false;
			Log.e(TAG,"error si está calibrado");
		}

		return calibrado;

	}


	
	/**
	 * Checks that the points at TL, TR, BR and BL are the image's pixel corners. For an 800x600
	 * image, BR may be (799,599) or (800,600), TR shares BR's x, and BL shares BR's y.
	 */
	public static boolean coodenadasEsquinasOk(MapaOruxMaps mc,ArrayList<PuntoCalibracionMapa> pun)  {
		boolean ok=false;
		try	{
			if (pun.get(TL).x==0   &&  pun.get(TL).y==0 
					 && pun.get(TR).y==0
					 && pun.get(BL).x==0  
					 && pun.get(TR).x!=0   
					 && pun.get(BL).y!=0 
					 && pun.get(BR).x!=0   
					 && pun.get(BR).y!=0
					 && pun.get(TR).x==pun.get(BR).x  
					 && pun.get(BR).y==pun.get(BL).y 
					 && (pun.get(BR).x==mc.anchoImagen-1	|| pun.get(BR).x==mc.anchoImagen)
					 && ( pun.get(BR).y==mc.altoImagen-1 || pun.get(BR).y==mc.altoImagen)
			) ok=true;
		}catch (Exception e) {
			// A list shorter than four points or a null corner lands here and leaves ok false.
			Log.e(TAG,"error si coordinadas OK");
		}

		return ok;

	}
	
	/**
	 * For grid (projected) calibration: if the user points are already the corners, each corner's
	 * easting/northing is projected to lat/lon and the geographic step finishes. Otherwise corners
	 * are solved first, and this method is re-entered.
	 */
	public static MapaOruxMaps calibraWGS84Grid(MapaOruxMaps mc) throws Exception {
		
		if (coodenadasEsquinasOk(mc, mc.puntosCalUser)) {
			Projection proj=null;
			proj=ProjectionAdmin.getProjection(mc);

			if (proj==null) {
				Log.e(TAG, "error obteniendo proyección");
				throw new Exception();
			}

			double[] res = new double[2];

			// projToLatLon writes latitude to res[0] and longitude to res[1]; res is reused, so
			// each corner is copied out before the next call.
			proj.projToLatLon(mc.puntosCalUser.get(TL).xEast, mc.puntosCalUser.get(TL).yNorth, res);
			mc.puntosCalUser.get(TL).yLat=res[0];
			mc.puntosCalUser.get(TL).xLon=res[1];
			proj.projToLatLon(mc.puntosCalUser.get(BL).xEast, mc.puntosCalUser.get(BL).yNorth, res);
			mc.puntosCalUser.get(BL).yLat=res[0];
			mc.puntosCalUser.get(BL).xLon=res[1];

			proj.projToLatLon(mc.puntosCalUser.get(BR).xEast, mc.puntosCalUser.get(BR).yNorth, res);
			mc.puntosCalUser.get(BR).yLat=res[0];
			mc.puntosCalUser.get(BR).xLon=res[1];

			proj.projToLatLon(mc.puntosCalUser.get(TR).xEast, mc.puntosCalUser.get(TR).yNorth, res);
			mc.puntosCalUser.get(TR).yLat=res[0];
			mc.puntosCalUser.get(TR).xLon=res[1];
			calibraWGS84Geo(mc);
		}
		else calibraWGS84GridPuntos(mc);

		// Runs on both branches; after the fallback, the recursive call has already set it from
		// the same finals.
		mc.nivelZoom = MapaOruxMaps.nivelMejor(mc, mc.puntosCalibracionFinales);
		return mc;

	}


	/**
	 * Solves the four corners from arbitrary grid points, replaces mc.puntosCalUser with them and
	 * re-enters calibraWGS84Grid. If the rebuilt list still fails the corner check, this helper
	 * runs again. Throws when no point set yields corners.
	 */
	private static MapaOruxMaps calibraWGS84GridPuntos(MapaOruxMaps mc) throws Exception {

		PuntoCalibracionMapa[] puntosTemp;
		puntosTemp=PuntoCalibracionMapa.initArrayPuntoCalibracionMapa(4);
		
		// Only the far edges get pixel values; the rest keep what initArrayPuntoCalibracionMapa
		// sets, and coodenadasEsquinasOk needs TL, TR.y and BL.x to be 0.
		puntosTemp[TR].x=mc.anchoImagen-1;
		puntosTemp[BR].x=mc.anchoImagen-1;
		puntosTemp[BL].y=mc.altoImagen-1;
		puntosTemp[BR].y=mc.altoImagen-1;

		// Grid and northing of the first usable point are applied to all four corners.
		String gridTemp  = getGrid(mc.puntosCalUser);
		puntosTemp[TL].grid=gridTemp;
		puntosTemp[BR].grid=gridTemp;
		puntosTemp[TR].grid=gridTemp;
		puntosTemp[BL].grid=gridTemp;

		boolean northTemp=getNorth(mc.puntosCalUser);
		puntosTemp[TL].northing=northTemp;
		puntosTemp[BR].northing=northTemp;
		puntosTemp[TR].northing=northTemp;
		puntosTemp[BL].northing=northTemp;

		ArrayList<PuntoCalibracionMapa> pun = new ArrayList<PuntoCalibracionMapa>();

		// A point is usable when it is non-null and has an easting.
		for (PuntoCalibracionMapa p:mc.puntosCalUser) {
			if (p!=null && !Double.isNaN(p.xEast))  pun.add(p);
		}

		if (pun.size()<3 || !calibra2(pun, puntosTemp)) {
			// fall back to averaging the corners obtained from every usable pair of points
			ArrayList<PuntoCalibracionMapa[]> res = new ArrayList<PuntoCalibracionMapa[]>();
			PuntoCalibracionMapa[] param;
			// Pairs are indexed 0..3 directly, so a shorter list or a null point throws inside the
			// try and that pair is skipped. A pair also needs more than a tenth of the image, by
			// integer division, in both axes: for a 1000x800 image, over 100 px apart in x and
			// over 80 in y.
			for (int i = 0; i < 3; i++)
				for (int j = i + 1; j < 4; j++)
					try {
						if (!Double.isNaN(mc.puntosCalUser.get(i).xEast) && !Double.isNaN(mc.puntosCalUser.get(j).xEast)) {
							if (Math.abs(mc.puntosCalUser.get(i).x - mc.puntosCalUser.get(j).x) > mc.anchoImagen / 10
									&& Math.abs(mc.puntosCalUser.get(i).y - mc.puntosCalUser.get(j).y) > mc.altoImagen / 10) {
								param = new PuntoCalibracionMapa[] { mc.puntosCalUser.get(i), mc.puntosCalUser.get(j) };
								PuntoCalibracionMapa[] res1 = deDosAEsquinas(param, mc.anchoImagen, mc.altoImagen);
								res.add(res1);
							}
						}

					}
					catch (Exception e) {
						Log.e(TAG, "error pasando a Dos esquinas");
					}

			int cont = res.size();
			if (cont == 0) {
				Log.e(TAG, "error Mapa no calibrado");
				throw new Exception("Mapa no calibrado");
			}

			// Accumulators must start at zero before the pair results are summed.
			puntosTemp[TL].xEast=0.0;
			puntosTemp[BR].xEast=0.0;
			puntosTemp[TR].xEast=0.0;
			puntosTemp[BL].xEast=0.0;

			puntosTemp[TL].yNorth=0.0;
			puntosTemp[BR].yNorth=0.0;
			puntosTemp[TR].yNorth=0.0;
			puntosTemp[BL].yNorth=0.0;

			// Each corner is the mean of the pair estimates: TL eastings 500 and 510 from two
			// pairs give 505.
			for (int i=0;i<cont;i++)  {
				puntosTemp[TL].xEast+=res.get(i)[TL].xEast;
				puntosTemp[BR].xEast+=res.get(i)[BR].xEast;
				puntosTemp[TR].xEast+=res.get(i)[TR].xEast;
				puntosTemp[BL].xEast+=res.get(i)[BL].xEast;

				puntosTemp[TL].yNorth+=res.get(i)[TL].yNorth;
				puntosTemp[BR].yNorth+=res.get(i)[BR].yNorth;
				puntosTemp[TR].yNorth+=res.get(i)[TR].yNorth;
				puntosTemp[BL].yNorth+=res.get(i)[BL].yNorth;
			}
			puntosTemp[TL].xEast/=cont; puntosTemp[BR].xEast/=cont; puntosTemp[TR].xEast/=cont; puntosTemp[BL].xEast/=cont;
			puntosTemp[TL].yNorth/=cont; puntosTemp[BR].yNorth/=cont; puntosTemp[TR].yNorth/=cont; puntosTemp[BL].yNorth/=cont;
		}

		// The solved corners replace the user's points entirely.
		mc.puntosCalUser.clear();
		mc.puntosCalUser.add(puntosTemp[0]);
		mc.puntosCalUser.add(puntosTemp[1]);
		mc.puntosCalUser.add(puntosTemp[2]);
		mc.puntosCalUser.add(puntosTemp[3]);
		return calibraWGS84Grid(mc);
		
	}

	/**
	 * Returns the grid of the first usable point, or "0" when no point has an easting.
	 */
	private static String getGrid(ArrayList<PuntoCalibracionMapa> puntosTemp) {
		String res = "0";
		for (PuntoCalibracionMapa p:puntosTemp) {
			if (p!=null && !Double.isNaN(p.xEast)) {
				res=p.grid;
				break;
			}
		}

		return res;
	}


	/**
	 * Same selection as getGrid; defaults to true when no point is usable.
	 */
	private static boolean getNorth(ArrayList<PuntoCalibracionMapa> puntosTemp) {
		boolean res=true;

		for (PuntoCalibracionMapa p:puntosTemp) {
			if (p!=null && !Double.isNaN(p.xEast)) {
				res=p.northing;
				break;
			}
		}

		return res;

	}

	/**
	 * Estimates all four corner eastings/northings from two points that carry both pixel and
	 * projected coordinates, assuming equal scale along the rotated axes. Example with no
	 * rotation: A (100,100) E1000 N5000 as origen[0], B (300,400) E1200 N4700, width 1001. This
	 * gives ang 0 and coefX = coefY = 1, so TL is E900 N5100 and BR.xEast is 1900.
	 */
	private static PuntoCalibracionMapa[] deDosAEsquinas(PuntoCalibracionMapa[] origen, int width, int height) throws Exception {
		// rotation between the projected axes and the image axes
		double alfa1=Math.atan((-origen[0].yNorth+origen[1].yNorth)/(origen[0].xEast-origen[1].xEast));
		// Northing is negated in alfa1 because image y grows downward; with equal slopes ang is 0
		// and no rotation applies.
		double alfa2=Math.atan((origen[0].y*1.0-origen[1].y)/(origen[0].x-origen[1].x));
		double ang=alfa2-alfa1;
		double cosA=Math.cos(ang);
		double sinA=Math.sin(ang);

		// both points and the image size in the rotated frame
		double x1=origen[1].x*cosA+origen[1].y*sinA;
		double y1=-origen[1].x*sinA+origen[1].y*cosA;
		double x2=origen[0].x*cosA+origen[0].y*sinA;
		double y2=-origen[0].x*sinA+origen[0].y*cosA;
		// Far pixel corner (width-1,height-1) in the rotated frame, used to extrapolate to BR.
		double xw=(width-1)*cosA+(height-1)*sinA;
		double yh=-(width-1)*sinA+(height-1)*cosA;

		// projected units per pixel
		double coefX=(origen[0].xEast-origen[1].xEast)/(x2-x1);
		double coefY=(-origen[0].yNorth+origen[1].yNorth)/(y2-y1);

		PuntoCalibracionMapa[] puntosTemp=PuntoCalibracionMapa.initArrayPuntoCalibracionMapa(4);
		// The point with the smaller rotated x anchors the left edge: stepping back by its rotated
		// x reaches TL, and stepping forward to xw reaches BR.
		if (x1<x2) {
			puntosTemp[TL].xEast=origen[1].xEast-x1*coefX;
			puntosTemp[BR].xEast=origen[0].xEast+(xw-x2)*coefX;
		}
		else {
			puntosTemp[TL].xEast=origen[0].xEast-x2*coefX;
			puntosTemp[BR].xEast=origen[1].xEast+(xw-x1)*coefX;
		}
		// Northing rises toward the top, so TL adds the anchor's rotated y while BR subtracts the
		// remaining distance to yh.
		if (y1<y2) {
			puntosTemp[TL].yNorth=origen[1].yNorth+y1*coefY;
			puntosTemp[BR].yNorth=origen[0].yNorth-(yh-y2)*coefY;
		}
		else {
			puntosTemp[TL].yNorth=origen[0].yNorth+y2*coefY;
			puntosTemp[BR].yNorth=origen[1].yNorth-(yh-y1)*coefY;
		}
		// The remaining corners shift along the rotated edges; with sinA 0, BL shares TL's easting
		// and TR shares TL's northing.
		puntosTemp[BL].xEast=puntosTemp[TL].xEast+(height-1)*sinA*coefX;
		puntosTemp[TR].yNorth=puntosTemp[TL].yNorth+(width-1)*sinA*coefY;
		puntosTemp[BL].yNorth=puntosTemp[BR].yNorth-(width-1)*sinA*coefY;
		puntosTemp[TR].xEast=puntosTemp[BR].xEast-(height-1)*sinA*coefX;
		// TL keeps its default pixel position.
		puntosTemp[BL].y=height-1;
		puntosTemp[BR].y=height-1;
		puntosTemp[BR].x=width-1;
		puntosTemp[TR].x=width-1;
		return puntosTemp;
	}

	/**
	 * Fits xEast = a*x + b*y + c and yNorth likewise through three of the points. It writes the
	 * first successful fit into every corner in res from that corner's pixel x,y. It returns false
	 * with fewer than three points or when no triple succeeds.
	 */
	private static boolean calibra2(ArrayList<PuntoCalibracionMapa> puntos,PuntoCalibracionMapa[] res) {
		int size=puntos.size();

		// triples of points tried, in order, to solve the affine fit
		int[][] opciones3={{0,1,2}};
		int[][] opciones4={{0,1,2},{0,1,3},{1,2,3}};
		int[][] opciones5={{0,1,2},{0,1,3},{0,1,4},{0,2,3},{0,2,4},{1,2,3},{1,2,4},{1,3,4},{2,3,4}};

		
		if (size<3) {
			return false;
		}

		boolean ok=true;
		int[][] opc2;

		// Five or more points use opciones5, which only indexes points 0..4.
		if (size==3) opc2=opciones3;
		else if (size==4) opc2=opciones4;
		else opc2=opciones5;


		PuntoCalibracionMapa p1,p2,p3;
		double[] coefX = new double[3];
		double[] coefY= new double[3];
		double[] termInd=new double[3];
		double[] termIndY=new double[3];
		double[][] coef =new double[3][3];
		double[][] coefYy=new double[3][3];

		for (int[] set:opc2) {
			p1=puntos.get(set[0]);
			p2=puntos.get(set[1]);
			p3=puntos.get(set[2]);

			termInd[0]=p1.xEast;
			termInd[1]=p2.xEast;
			termInd[2]=p3.xEast;

			termIndY[0]=p1.yNorth;
			termIndY[1]=p2.yNorth;
			termIndY[2]=p3.yNorth;

			coefX[0]=0.0;
			coefX[1]=0.0;
			coefX[2]=0.0;

			coefY[0]=0.0;
			coefY[1]=0.0;
			coefY[2]=0.0;

			// Rows [x, y, 1] make the solution vector (a, b, c) of the affine map.
			coef[0]=new double[]{p1.x,p1.y,1};
			coef[1]=new double[]{p2.x,p2.y,1};
			coef[2]=new double[]{p3.x,p3.y,1};


			coefYy[0]=new double[]{p1.x,p1.y,1};
			coefYy[1]=new double[]{p2.x,p2.y,1};
			coefYy[2]=new double[]{p3.x,p3.y,1};

			MatrixCalc mat = new MatrixCalc();

			// The northing fit is attempted only after the easting fit succeeds, and both must
			// succeed for this triple to be used.
			ok=mat.resolver(coef, termInd ,coefX, 3);
			if (ok) {
				ok=mat.resolver(coefYy, termIndY ,coefY, 3);
			}

			if (ok) {
				for (PuntoCalibracionMapa p:res) {
					p.xEast=coefX[0]*p.x+coefX[1]*p.y+coefX[2];
					p.yNorth=coefY[0]*p.x+coefY[1]*p.y+coefY[2];
				}
				return ok;

			}
		}
		return false;
	}

	/**
	 * Geographic counterpart of calibraWGS84GridPuntos. It projects usable lat/lon points, solves
	 * corners in projected space and converts them back to lat/lon. It then replaces
	 * mc.puntosCalUser and re-enters calibraWGS84Geo. Throws when the projection or the
	 * calibration is unavailable.
	 */
	private static MapaOruxMaps calibraWGS84GeoPuntos(MapaOruxMaps mc) throws Exception {

			PuntoCalibracionMapa[] puntosTemp;
			puntosTemp=PuntoCalibracionMapa.initArrayPuntoCalibracionMapa(4);
			puntosTemp[TR].x=mc.anchoImagen-1;
			puntosTemp[BR].x=mc.anchoImagen-1;
			puntosTemp[BL].y=mc.altoImagen-1;
			puntosTemp[BR].y=mc.altoImagen-1;

		Projection proj=null;
		proj=ProjectionAdmin.getProjection(mc);

		if (proj==null) {
			Log.e(TAG, "error obteniendo proyección");
			throw new Exception("error obteniendo proyección");
		}


		ArrayList<PuntoCalibracionMapa> pun = new ArrayList<PuntoCalibracionMapa>();
		double[] res = new double[2];
		// Projected values are written back into the user's own points, so the affine fit and pair
		// fallback work in metric space.
		for (PuntoCalibracionMapa p:mc.puntosCalUser) {
			if (p!=null && !Double.isNaN(p.xLon))  {
				proj.latLonToProj(p.yLat, p.xLon, res);
				p.xEast=res[0];
				p.yNorth=res[1];
				pun.add(p);
			}
		}

		// The corners carry pixel positions and lat/lon only; grid and northing are not set here.
		if (pun.size()>=3 && calibra2(pun, puntosTemp)) {
			proj.projToLatLon(puntosTemp[TL].xEast,puntosTemp[TL].yNorth, res);
			puntosTemp[TL].xLon = res[1];
			puntosTemp[TL].yLat = res[0];

			proj.projToLatLon(puntosTemp[BR].xEast,puntosTemp[BR].yNorth, res);
			puntosTemp[BR].xLon = res[1];
			puntosTemp[BR].yLat = res[0];

			proj.projToLatLon(puntosTemp[TR].xEast,puntosTemp[TR].yNorth, res);
			puntosTemp[TR].xLon = res[1];
			puntosTemp[TR].yLat = res[0];

			proj.projToLatLon(puntosTemp[BL].xEast,puntosTemp[BL].yNorth, res);
			puntosTemp[BL].xLon = res[1];
			puntosTemp[BL].yLat = res[0];

			mc.puntosCalUser.clear();
			mc.puntosCalUser.add(puntosTemp[0]);
			mc.puntosCalUser.add(puntosTemp[1]);
			mc.puntosCalUser.add(puntosTemp[2]);
			mc.puntosCalUser.add(puntosTemp[3]);
			return calibraWGS84Geo(mc);
		}

		ArrayList<PuntoCalibracionMapa[]> res2 = new ArrayList<PuntoCalibracionMapa[]>();

		int i,j,cont;
		int lim = mc.puntosCalUser.size();
		PuntoCalibracionMapa[] param;
		// Unlike the grid fallback, pairs span the whole list and null points are checked, with
		// the same tenth-of-image separation in both axes.
		for (i=0;i<lim-1;i++)  {
			for (j=i+1;j<lim;j++) {
				if ( 	mc.puntosCalUser.get(i)!=null && mc.puntosCalUser.get(j)!=null &&
						!Double.isNaN(mc.puntosCalUser.get(i).xLon) && 
						!Double.isNaN(mc.puntosCalUser.get(j).xLon)	&&
						Math.abs(mc.puntosCalUser.get(i).x-mc.puntosCalUser.get(j).x)>mc.anchoImagen/10 && 
						Math.abs(mc.puntosCalUser.get(i).y-mc.puntosCalUser.get(j).y)>mc.altoImagen/10) {

					proj.latLonToProj(mc.puntosCalUser.get(i).yLat, mc.puntosCalUser.get(i).xLon, res);
					mc.puntosCalUser.get(i).xEast=res[0];
					mc.puntosCalUser.get(i).yNorth=res[1];
					proj.latLonToProj(mc.puntosCalUser.get(j).yLat, mc.puntosCalUser.get(j).xLon, res);
					mc.puntosCalUser.get(j).xEast=res[0];
					mc.puntosCalUser.get(j).yNorth=res[1];

					param = new PuntoCalibracionMapa[] {mc.puntosCalUser.get(i),mc.puntosCalUser.get(j)};
					try {
						PuntoCalibracionMapa[] res1 = deDosAEsquinas(param,mc.anchoImagen,mc.altoImagen);
						res2.add(res1);
					} catch (Exception e) {
						Log.e(TAG, "error de Dos a Esquinas");
					}
				}

			}
		}

		cont=res2.size();
		if (cont==0) {
			Log.e(TAG, "error mapa no calibrado");
			throw new Exception("Mapa no calibrado");
		}

		puntosTemp[TL].xEast=0.0;
		puntosTemp[BR].xEast=0.0;
		puntosTemp[TR].xEast=0.0;
		puntosTemp[BL].xEast=0.0;

		puntosTemp[TL].yNorth=0.0;
		puntosTemp[BR].yNorth=0.0;
		puntosTemp[TR].yNorth=0.0;
		puntosTemp[BL].yNorth=0.0;

		for (i=0;i<cont;i++)  {
			puntosTemp[TL].xEast+=res2.get(i)[TL].xEast;
			puntosTemp[BR].xEast+=res2.get(i)[BR].xEast;
			puntosTemp[TR].xEast+=res2.get(i)[TR].xEast;
			puntosTemp[BL].xEast+=res2.get(i)[BL].xEast;

			puntosTemp[TL].yNorth+=res2.get(i)[TL].yNorth;
			puntosTemp[BR].yNorth+=res2.get(i)[BR].yNorth;
			puntosTemp[TR].yNorth+=res2.get(i)[TR].yNorth;
			puntosTemp[BL].yNorth+=res2.get(i)[BL].yNorth;
		}

		// Averaging happens in projected space before the corners are converted back to lat/lon.
		puntosTemp[TL].xEast/=cont; puntosTemp[BR].xEast/=cont; puntosTemp[TR].xEast/=cont; puntosTemp[BL].xEast/=cont;
		puntosTemp[TL].yNorth/=cont; puntosTemp[BR].yNorth/=cont; puntosTemp[TR].yNorth/=cont; puntosTemp[BL].yNorth/=cont;


		proj.projToLatLon(puntosTemp[TL].xEast,puntosTemp[TL].yNorth, res);
		puntosTemp[TL].xLon = res[1];
		puntosTemp[TL].yLat = res[0];

		proj.projToLatLon(puntosTemp[BR].xEast,puntosTemp[BR].yNorth, res);
		puntosTemp[BR].xLon = res[1];
		puntosTemp[BR].yLat = res[0];

		proj.projToLatLon(puntosTemp[TR].xEast,puntosTemp[TR].yNorth, res);
		puntosTemp[TR].xLon = res[1];
		puntosTemp[TR].yLat = res[0];

		proj.projToLatLon(puntosTemp[BL].xEast,puntosTemp[BL].yNorth, res);
		puntosTemp[BL].xLon = res[1];
		puntosTemp[BL].yLat = res[0];
		mc.puntosCalUser.clear();
		mc.puntosCalUser.add(puntosTemp[0]);
		mc.puntosCalUser.add(puntosTemp[1]);
		mc.puntosCalUser.add(puntosTemp[2]);
		mc.puntosCalUser.add(puntosTemp[3]);
		return calibraWGS84Geo(mc);
	}






	/**
	 * Builds the final WGS84 points from four corner lat/lon points through the map's datum, or
	 * solves the corners first when the user points are not the image corners. Sets mc.nivelZoom
	 * from the finals.
	 */
	public static MapaOruxMaps calibraWGS84Geo(MapaOruxMaps mc) throws Exception {

  
		Datum dt=null;

		// mc.datum is an index into the datum table, so an out-of-range value throws here.
		dt=DatumFactory.dameDatums()[mc.datum];

		if (coodenadasEsquinasOk(mc,mc.puntosCalUser)) {
			
			double[] res = new double[2];
			// Fresh objects each time, so finals from an earlier calibration are replaced, not
			// edited.
			for (int i=0;i<4;i++) {
				mc.puntosCalibracionFinales[i]=new PuntoCalibracionMapa();
			}
			// toWGS84 takes {lat, lon} and writes latitude to res[0] and longitude to res[1].
			double[] gpTL={mc.puntosCalUser.get(TL).yLat,mc.puntosCalUser.get(TL).xLon};
			dt.toWGS84(gpTL, res);
			mc.puntosCalibracionFinales[TL].xLon=res[1];
			mc.puntosCalibracionFinales[TL].yLat=res[0];

			double[] gpBL={mc.puntosCalUser.get(BL).yLat,mc.puntosCalUser.get(BL).xLon};
			dt.toWGS84(gpBL, res);
			mc.puntosCalibracionFinales[BL].xLon=res[1];
			mc.puntosCalibracionFinales[BL].yLat=res[0];

			double[] gpBR={mc.puntosCalUser.get(BR).yLat,mc.puntosCalUser.get(BR).xLon};
			dt.toWGS84(gpBR, res);
			mc.puntosCalibracionFinales[BR].xLon=res[1];
			mc.puntosCalibracionFinales[BR].yLat=res[0];

			double[] gpTR={mc.puntosCalUser.get(TR).yLat,mc.puntosCalUser.get(TR).xLon};
			dt.toWGS84(gpTR, res); 
			mc.puntosCalibracionFinales[TR].xLon=res[1];
			mc.puntosCalibracionFinales[TR].yLat=res[0]; 

			
			// Pixel positions pass through unchanged; only the geographic coordinates change
			// datum.
			mc.puntosCalibracionFinales[TL].x=mc.puntosCalUser.get(TL).x;
			mc.puntosCalibracionFinales[BL].x=mc.puntosCalUser.get(BL).x;
 			mc.puntosCalibracionFinales[BR].x=mc.puntosCalUser.get(BR).x; 			
			mc.puntosCalibracionFinales[TR].x=mc.puntosCalUser.get(TR).x;
			
			mc.puntosCalibracionFinales[TL].y=mc.puntosCalUser.get(TL).y;
			mc.puntosCalibracionFinales[BL].y=mc.puntosCalUser.get(BL).y;
 			mc.puntosCalibracionFinales[BR].y=mc.puntosCalUser.get(BR).y; 						
			mc.puntosCalibracionFinales[TR].y=mc.puntosCalUser.get(TR).y;

		}
		else calibraWGS84GeoPuntos(mc);
		
		mc.nivelZoom = MapaOruxMaps.nivelMejor(mc, mc.puntosCalibracionFinales);
		return mc;

		
	}

}
