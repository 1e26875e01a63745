/*
 * Builds chart data and summary statistics from recorded track points and heart-rate logs, and
 * draws those charts onto a bitmap. Each calcula* method returns a Wrapper that holds parallel x
 * and y arrays plus the y range. graficaAlt takes lists of such arrays with a shared min and max
 * and plots one or several consecutive series. analizaTramos and analizaRoute reduce a track
 * segment to fixed-index double arrays of distance, speed, altitude and time totals. Drawing
 * reuses three static Paint objects, so graficaAlt changes their colour and text size on every
 * call and the last call's settings remain.
 */
package com.ixdeto.tinytab.utilidades;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;

import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.Track;

import java.util.ArrayList;
import java.util.List;

public class Analyzator {
		
	private static Paint borderPaint=new Paint();
	public static Paint line=new Paint();
	public static Paint textLine=new Paint();
	
	static
	{
		init();
	}
	
	public Analyzator(){
		init();
	}
	
	/**
	 * Runs from the static block and again on each construction, resetting stroke, style and
	 * antialiasing on the shared paints.
	 */
	private static void init()
	{
		borderPaint.setARGB(255, 0, 0, 0);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
		
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(2);
		line.setAntiAlias(true);
		
		textLine.setStyle(Paint.Style.FILL);
		textLine.setStrokeWidth(1);
		textLine.setAntiAlias(true);
	}

	/**
	 * Returns altitude against x, where modo 0 uses cumulative distance along the points and any
	 * other value uses time elapsed since the first point. When actual is given, currX and dist
	 * record the x of the point nearest to it and its distance. An empty list yields the Wrapper
	 * with its initial values.
	 */
	public static Wrapper calculaAltGraph(List<PuntoTrack> seg,PuntoTrack actual, int modo)
	{
		Wrapper res=new Wrapper();
		float distActual=Float.MAX_VALUE;
		if(seg.size()>0)
		{
			float[] results=new float[1];
			long time;
			PuntoTrack p;
			int cont=seg.size();
			res.x=new float[cont];
			res.y=new float[cont];
			 PuntoTrack act=seg.get(0);
			 float dist=0;
			if(modo==0)
			{  //horizontal
			  for (int k=0;k<cont;k++){
				  p=seg.get(k);
				  // act starts as the first point, so the first step measures 0 and x[0] is always
				  // 0.
				  Location.distanceBetween(act.lat, act.lon, p.lat, p.lon, results);
				  dist=dist+results[0];
				  res.x[k]=dist;
				  res.y[k]=p.alt;
				  if(actual!=null)
				  {
					  Location.distanceBetween(actual.lat, actual.lon, p.lat, p.lon, results);
					  if(results[0] < distActual)
					  {
						  distActual=results[0];
						  res.currX=res.x[k];
						  res.dist=distActual;
					  }
				  }
				  act=p;		
				  if(res.y[k] > res.maxVal) res.maxVal = res.y[k];
				  if(res.y[k] < res.minVal) res.minVal = res.y[k];
			  }
			}
			else
			{
				time=seg.get(0).time;
				for (int k=0;k<cont;k++){
				  p=seg.get(k);
				  res.x[k]=p.time-time;
				  res.y[k]=p.alt;
				  if(actual!=null)
				  {
					  Location.distanceBetween(actual.lat, actual.lon, p.lat, p.lon, results);
					  if(results[0] < distActual)
					  {
						  distActual=results[0];
						  res.currX=res.x[k];
						  res.dist=distActual;
					  }
				  }
				  if(res.y[k] > res.maxVal) res.maxVal = res.y[k];
				  if(res.y[k] < res.minVal) res.minVal = res.y[k];
				  
			  }
			}
		}
		return res;
	}
	
	/**
	 * Takes the samples whose time lies between from and to, expresses each time relative to from,
	 * and appends one more point at to that repeats the last bpm so the line reaches the end of
	 * the window. The scan stops at the first time past to, so bpmTime must be ascending and
	 * parallel to bpm. Example: times 5, 10, 20, 30 with from 8 and to 25 give start 1, contTrue 2
	 * and x 2, 12, 17.
	 */
	public static Wrapper calculaBpmGraph(HeartLogger.HeartBeatLog hbl, int modo,long from, long to){
		Wrapper res=new Wrapper();
		int contTrue=0;
		int start=0;
		for(long h : hbl.bpmTime){
			if(h < from)
				start++;
			else
				if(h > to)
					break;
				else
					contTrue++;	
		}
		// With no sample in the window the arrays stay empty and minVal and maxVal keep their
		// initial values.
		if(contTrue>0){
			res.x=new float[contTrue+1];
			res.y=new float[contTrue+1];
			long t0 = from;
			for(int k=0;k< contTrue;k++){
				res.x[k] = hbl.bpmTime.get(k+start) - t0;
				res.y[k]= hbl.bpm.get(k+start);
				if(res.y[k] > res.maxVal) res.maxVal = res.y[k];
				if(res.y[k] < res.minVal) res.minVal = res.y[k];						
			}
			res.x[contTrue] = to - t0;			//add the last point
			res.y[contTrue] = hbl.bpm.get(contTrue+start-1);
		}
		return res;		
	}
	
	/**
	 * Groups consecutive points into stretches whose summed distance first exceeds intervalo, and
	 * emits one speed per stretch as 1000 times distance over elapsed time. x first holds each
	 * stretch's length (modo 0) or its duration, and the second loop makes it cumulative. Distance
	 * left after the last emitted stretch produces no point.
	 */
	public static Wrapper calculaVelosGraph(List<PuntoTrack> seg,int modo, float intervalo)
	{
		Wrapper res=new Wrapper();
		if(seg.size()>0)
		{
			PuntoTrack act=seg.get(0);
			long time=act.time;
			PuntoTrack p;
			float results[]=new float[1];
			int cont=seg.size();
			float velo;
			float dist=0;
			ArrayList<Float> x= new ArrayList<Float>();
			ArrayList<Float> y= new ArrayList<Float>();
			for (int i=1;i<cont;i++){
				p=seg.get(i);
				Location.distanceBetween(act.lat, act.lon, p.lat, p.lon, results);
				act=p;
				dist=dist+results[0];
				if(dist>intervalo)
				{
					// Example: 120 over 60000 time units gives 1000*120/60000 = 2.
					velo=1000*dist/(p.time-time);
					if(modo== 0) 
						x.add(dist);
					else
						x.add((float)(p.time-time));
					y.add(velo);
					dist=0;
					// act is already p here, so the next stretch's time starts at this point.
					time=act.time;
				}
			}
			res.x=new float[x.size()];
			res.y=new float[y.size()];
			for(int k=0;k<res.x.length;k++)
			{
				res.x[k]=x.get(k);
				// The running sum turns per-stretch values into positions; for example 120 and 110
				// become 120 and 230.
				if(k>0) res.x[k]+=res.x[k-1];
				res.y[k]=y.get(k);	
				if(res.y[k] > res.maxVal) res.maxVal = res.y[k];
				if(res.y[k] < res.minVal) res.minVal = res.y[k];
			}
		}
		return res;
	}
	
/**
 * Uses the same stretch grouping as calculaVelosGraph, but y is the altitude change over the
 * stretch divided by its distance, a ratio such as 10 over 200 = 0.05. alt and time restart at
 * each stretch's end point.
 */
public static Wrapper calculaInclGraph(List<PuntoTrack> seg,int modo, float intervalo)
{
	Wrapper res=new Wrapper();
	if(seg.size()>0)
	{
		PuntoTrack act=seg.get(0);
		long time=act.time;
		float alt=act.alt;
		PuntoTrack p;
		float results[]=new float[1];
		int cont=seg.size();
		float pend;
		float dist=0;
		ArrayList<Float> x= new ArrayList<Float>();
		ArrayList<Float> y= new ArrayList<Float>();
		for (int i=1;i<cont;i++){
			p=seg.get(i);
			Location.distanceBetween(act.lat, act.lon, p.lat, p.lon, results);
			act=p;
			dist=dist+results[0];
			if(dist>intervalo)
			{
				pend=((p.alt-alt)/dist);
				if(modo==0) 
					x.add(dist);
				else
					x.add((float)(p.time-time));
				y.add(pend);
				dist=0;
				alt=p.alt;
				time=p.time;
			}
		}
		res.x=new float[x.size()];
		res.y=new float[y.size()];
		for(int k=0;k<res.x.length;k++)
		{
		   res.x[k]=x.get(k);
		   if(k>0) res.x[k]+=res.x[k-1];
		   res.y[k]=y.get(k);
		   if(res.y[k] > res.maxVal) res.maxVal = res.y[k];
		   if(res.y[k] < res.minVal) res.minVal = res.y[k];
		}
	}
	return res;
 }

	/**
	 * Splits the segment into consecutive stretches and returns one six-value array per stretch. A
	 * stretch closes at the first point where its accumulated distance exceeds distancia, or at
	 * the last point. Each pass of the do loop resumes the for loop at start with ant carried
	 * over, so the step leaving one stretch's end point is counted in the next stretch. Fewer than
	 * two points return an empty list.
	 */
	public static ArrayList<double[]> analizaTramos(Track.TrackSeg trckSeg,double distancia)
	{
		ArrayList<double[]> ar= new ArrayList<double[]>();
		
		List<PuntoTrack> seg =trckSeg.trackPoints;
		 /** 0 - distancia 1 - avgSpeed 2 - time 3 - maxSpeed 4 - upAlt 5 - downAlt (por tramo) */
		 double[] res=new double[6];
		 
		 
		 Location l0=new Location("gps");
	     Location l1=new Location("gps");
		PuntoTrack ant,act;
         int i;
         
         int cont=seg.size();
         double alt0;
         double velo;
        
         if(cont>1)
         {
        	 boolean finish=false;
        	 int start=1;
        	 ant=seg.get(0);
        	 l0.setLatitude(ant.lat);
        	 l0.setLongitude(ant.lon);
        	 do
        	 {
        		 alt0=ant.alt;
        		 for (i=start;i<cont;i++){ 
        			  act=seg.get(i);
        			  l1.setLatitude(act.lat);
        			  l1.setLongitude(act.lon);
        			  res[0]=res[0] + l0.distanceTo(l1) ;
        			  res[2]= res[2] + (act.time-ant.time );
        			  if(res[2]>0){
        				  // This is the running average since the stretch began, so res[3] keeps
        				  // the highest running average, not the fastest single step.
        				  velo=1000*res[0]/res[2];
        				  if(velo>res[3]) res[3]=velo;
        			  }
        			  
        			  ant=act;
        			  l0.setLatitude(ant.lat);
        			  l0.setLongitude(ant.lon);
        			  if((res[0]>distancia)||(i==cont-1))
        			  {
        				if(res[2]>0) res[1]=1000*res[0]/res[2];
        				// Only the net altitude change from the stretch's first point to its last
        				// is stored: in upAlt if positive, or in downAlt as a negative value,
        				// while the other stays 0.
        				if(((act.alt)>(alt0)))res[4]=act.alt-alt0; // upAlt
        				else if((act.alt)<(alt0)) res[5]= act.alt-alt0; // downAlt
        				ar.add(res);
        	        	// A fresh array is needed because ar keeps a reference to the one just
        	        	// added.
        	        	res=new double[6];
        				start=(i+1);
        				// The last point always meets the close condition, so finish is set there
        				// and the do loop ends.
        				if(i>=cont-1) finish=true;
        				break;
        			  }
            	}  
        	}while(!finish);
        }
         return ar;
	}
	
	
	
	/**
	 * With deep, recomputes the totals from the points in one pass; otherwise copies values
	 * already stored on the segment into the same eleven-slot layout.
	 */
	public static double[] analizaRoute(Track.TrackSeg trckSeg,boolean deep){
		double[] res;
		if(deep){  /** 0 - lengh  1 - switch-avgSpeed 2 - upAlt 3 - downAlt 4 -  maxAlt 5 - minAlt 6- timeUp  7 - timeDown  8- avgVerticalSpeed 
					9 -  avgVerticalSpeed down 10-maxspeed */
		 List<PuntoTrack> seg =trckSeg.trackPoints;
		 // The seeds let the first altitude replace max and min, and let any step with positive
		 // time replace maxspeed. With fewer than two points the seeds are returned unchanged.
		 res=new double[] {0,0,0,0,Integer.MIN_VALUE,Integer.MAX_VALUE,0,0,0,0,-Double.MAX_VALUE};
		 Location l0=new Location((String)null);
	     Location l1=new Location((String)null);
		PuntoTrack ant,act;
         int i;
         double dist,velo;
         int cont=seg.size();
         long time1;
         if(cont>1)
         {
        	 ant=seg.get(0);
        	 l0.setLatitude(ant.lat);
        	 l0.setLongitude(ant.lon);
			 if(ant.alt > res[4]) 
				 res[4]= ant.alt;
			 if(ant.alt < res[5]) 
				 res[5]= ant.alt;
        	 for (i=1;i<cont;i++){ 
        			  act=seg.get(i);
        			  l1.setLatitude(act.lat);
        			  l1.setLongitude(act.lon);
        			  dist=l0.distanceTo(l1);
        			  res[0]=res[0] + dist ;
        			  time1= act.time-ant.time ;
        			  if(time1>0){
        				  velo=1000*dist/time1;
        				  if(velo>res[10]) res[10]=velo;
        			  }
        			  if(act.alt > res[4]) 
        				  res[4]=act.alt;
        			  if(act.alt < res[5]) 
        				  res[5]=act.alt;
        			  if(act.alt>ant.alt){
        				  res[2]+=(act.alt-ant.alt); // upalt accum
        			  	}
        			  else if(act.alt < ant.alt)
        				  	res[3]+=(act.alt-ant.alt); // downAlt accum
        			  //compute time up & time down
        			  if((act.time!=0)&&(ant.time!=0)){
        			     // Time is added only when both timestamps are nonzero, and steps with no
        			     // altitude change count toward neither total.
        			     if(act.alt > ant.alt){
        			  		res[6] +=(act.time-ant.time); //time Up accum
        			     	}
        			     else if(act.alt < ant.alt)
        			  		res[7] +=(act.time-ant.time); //time Down accum
        			   }
        			  ant=act;
        			  l0.setLatitude(ant.lat);
        			  l0.setLongitude(ant.lon);
            }  
        			//Compute average speed
         		 time1=0;
        		 if((seg.get(0).time!=0)&&(seg.get(cont-1).time!=0))
        			 time1 = (seg.get(cont-1).time-seg.get(0).time)/1000; // en segundos
        		if(time1>0) res[1]=res[0]/time1; // meter/second
         		// Compute Vertical Speed
         		if(res[6]>0) res[8]=res[2]/res[6]; // accum upALt /accum timeUP 
        		// Vertical speeds divide altitude by accumulated raw timestamp differences,
        		// without the /1000 applied for res[1]. res[9] is negative because downAlt
        		// accumulates negative steps.
        		if(res[7]>0) res[9]=res[3]/res[7]; // accum DownALt /accum timeDown 
        }
        
		}
		else{  /**
			'length','avgSpeed','upAlt','downAlt','maxAlt','minAlt','timeUp','timeDown','avgVerticalSpeed Up','avgVerticalSpeed Down','maxSpeed'
			/** 0 - lengh  1 - switch-avgSpeed 2 - upAlt 3 - downAlt 4 -  maxAlt 5 - minAlt 6- timeUp  7 - timeDown  8- avgVerticalSpeed  9 -  avgVerticalSpeed down 10-maxspeed */
			res =new double[11];
			res[0]=trckSeg.distance;
			res[1]=trckSeg.avgSpeed;
			res[2]=trckSeg.upAlt;
			res[3]=trckSeg.downAlt;
			res[4]=trckSeg.maxAlt;
			res[5]=trckSeg.minAlt;
			res[6]=trckSeg.timeUp;
			res[7]=trckSeg.timeDown;
			// Vertical speeds are derived here from the stored totals, with a zero time giving 0.
			res[8]= (trckSeg.timeUp > 0)?(trckSeg.upAlt/trckSeg.timeUp):0;
			res[9]= (trckSeg.timeDown > 0)?(trckSeg.downAlt/trckSeg.timeDown):0;
			res[10]= trckSeg.maxSpeed;
		}
		return res;
	}
	
	/**
	 * Draws one or more series end to end as a single path. x is scaled so that difW, the sum of
	 * each series' last x, spans the width, and y is mapped between minY and maxY inside 30*dips
	 * margins at top and bottom. A null bm creates a bitmap and draws axes, grid and x labels; an
	 * existing bitmap gets only the new curve, its y labels and the marker, so several series can
	 * be overlaid. posicionTexto picks the colour and which quarter of the width holds the y
	 * labels.
	 */
	public static Bitmap graficaAlt(Bitmap bm,float dips ,String titleY,String unitsY,float coefY,String titleX, String unitsX,float coefX, Formatter fx ,int posicionTexto,ArrayList<float []> x,ArrayList<float []> y,int ancho, int alto,float maxY, float minY,float palote)
	{
		Bitmap res;
		if(bm==null)
		{
			res=Bitmap.createBitmap(ancho,alto,Bitmap.Config.ARGB_8888);
		}
		else
		{
			res=bm;
		}
		
		Canvas c=new Canvas(res);
		c.save();
		int temp;
		// Portrait sizes are rotated a quarter turn and width and height are swapped, so the chart
		// is always laid out landscape.
		if(ancho<alto)
		{ 
			c.rotate(90,ancho/2, alto/2);
			c.translate((ancho/2-alto/2), (alto/2-ancho/2)) ;
			temp=ancho;
			ancho=alto;
			alto=temp;
		}
		float difW=0,difH;
		for(float [] f : x)
		{
			if(f.length>0) difW+=f[f.length-1];
		}
		difH=maxY-minY;
		// Avoids dividing by zero when all y values are equal.
		if(difH==0) difH=1;
		// Example: alto 400 and dips 1 give altoReal 340, so minY maps to y 370 and maxY to y 30.
		float altoReal=alto-60*dips;
		Path p=new Path();
		
		// ejes y rejilla solo en un bitmap nuevo
		if(bm==null)
		{
			
 			c.drawLine(1, alto-1, 1, 0, borderPaint);
 			c.drawLine(0, alto-1, ancho-1,alto-1, borderPaint);
 			
 			
 			
 			// borderPaint is shared, so the thin grey grid style is switched back afterwards to
 			// the black 2-pixel style that the border and the final marker use.
 			borderPaint.setStrokeWidth(1);
			borderPaint.setARGB(180, 200, 200, 200);
			c.drawLine(0, alto-30*dips, ancho-1,alto-30*dips, borderPaint);
			c.drawLine(0, 30*dips, ancho-1,30*dips, borderPaint);
			c.drawLine(ancho/4, 0, ancho/4,alto, borderPaint);
			c.drawLine(ancho/2, 0, ancho/2,alto, borderPaint);
			c.drawLine(ancho*3/4, 0, ancho*3/4,alto, borderPaint);
			c.drawLine(0, altoReal/2+30*dips, ancho,altoReal/2+30*dips, borderPaint);
			c.drawLine(0, altoReal/4+30*dips, ancho,altoReal/4+30*dips, borderPaint);
			c.drawLine(0, altoReal*3/4+30*dips, ancho,altoReal*3/4+30*dips, borderPaint);
			borderPaint.setARGB(255, 0, 0, 0);
			borderPaint.setStrokeWidth(2);
		}
		
		textLine.setTextSize(14*dips);
		
		float xt;
		
		switch(posicionTexto)
		{
		  case 0:
			 xt=4*dips;
		     textLine.setARGB(255, 222, 48, 48);
		     line.setARGB(255, 222, 48, 48);
		     break;
		  case 1:
			 xt=4*dips+ancho/4;
			 textLine.setARGB(255, 127, 217, 92);
			 line.setARGB(255, 127, 217, 92);
		     break;
		  case 2:
			 xt=4*dips+ancho/2;
			 textLine.setARGB(255, 92, 213, 213);
			 line.setARGB(255, 92, 213, 213);
		     break;
		  default:
			 xt=4*dips+ancho*3/4;
			 textLine.setARGB(255, 186, 92, 217);
			 line.setARGB(255, 186, 92, 217);
		    break;
		  
		}
		
		// Labels are skipped when minY is still at the Wrapper's initial Float.MAX_VALUE or maxY
		// is not above -1e-45f.
		if((maxY>-1e-45f)&&(minY<Float.MAX_VALUE)){
			c.drawText(StringUtilities.df1.format(maxY*coefY)+unitsY,xt,24*dips,textLine);
			c.drawText(StringUtilities.df1.format(minY*coefY)+unitsY,xt,alto-36*dips,textLine);
			c.drawText(StringUtilities.df1.format(((maxY-minY)/2+minY)*coefY)+unitsY,xt,alto/2-6*dips,textLine);
			c.drawText(StringUtilities.df1.format(((maxY-minY)/4+minY)*coefY)+unitsY,xt,24*dips+altoReal*3/4,textLine);
			c.drawText(StringUtilities.df1.format(((maxY-minY)*3/4+minY)*coefY)+unitsY,xt,24*dips+altoReal/4,textLine);
		}
		//Pintamos la linea!

		for(float [] f : y)
		{
			// The path starts at x 0, at the first value of the first non-empty series.
			if(f.length>0)
			{
				p.moveTo(0,alto-(30*dips+(f[0]-minY)*altoReal/difH));
				break;
			}
		}
		float xTemp[],yTemp[];
		// Si hay varios echelones- acumulamos las variables
		float sum=0;
		int cont=x.size();
		// sum shifts each series right by the accumulated last x of the series before it, matching
		// how difW was computed.
		for(int j=0;j<cont;j++){
			xTemp=x.get(j);
			yTemp=y.get(j);
			for (int i=0;i<xTemp.length;i++){
				p.lineTo((xTemp[i]+sum)*ancho/difW, alto-(30*dips+(yTemp[i]-minY)*altoReal/difH));
			}
			 if(xTemp.length>0) sum+=xTemp[xTemp.length-1];
			
		}
		
		//eje
		
		if(bm==null)
		{
			c.drawText(fx.formatea(difW*coefX)+unitsX,ancho-50*dips,alto-10*dips,textLine);
			c.drawText(fx.formatea(difW*coefX*3/4)+unitsX,ancho*3/4-50*dips,alto-10*dips,textLine);
			c.drawText(fx.formatea(difW*coefX/2)+unitsX,ancho/2-50*dips,alto-10*dips,textLine);
			c.drawText(fx.formatea(difW*coefX/4)+unitsX,ancho/4-50*dips,alto-10*dips,textLine);
		}
		
		// Drawing the same path four times, shifting it 1 pixel diagonally each time, thickens the
		// line.
		c.drawPath(p, line);
		p.offset(1,1);
		c.drawPath(p, line);
		p.offset(1,1);
		c.drawPath(p, line);
		p.offset(1,1);
		c.drawPath(p, line);

		
		// palote is an x value in the same units as the series, drawn as a vertical line at its
		// scaled position; 0 or less draws nothing.
		if(palote>0) c.drawLine(ancho*palote/difW, 1, ancho*palote/difW, alto-1, borderPaint);
		
		
		
		c.restore();
		
		
		return res;
	}
	
	/**
	 * Result of the calcula* methods. maxVal and minVal start at opposite extremes so the first y
	 * replaces them, and currX -1 with dist Double.MAX_VALUE mean no nearest point was found.
	 */
	public static class Wrapper
	{
		public float[] x=new float[0];
		public float[] y=new float[0];
		public float maxVal=-Float.MAX_VALUE;
		public float minVal=Float.MAX_VALUE;
		public float currX=-1;
		public double dist=Double.MAX_VALUE;
		
	}
	
	/**
	 * Formats the x-axis labels in graficaAlt; subclasses can override formatea, and the default
	 * uses StringUtilities.df1.
	 */
	public static class Formatter
	{
		public String formatea(float val)
		{
			return StringUtilities.df1.format(val);
		}
	}

}
