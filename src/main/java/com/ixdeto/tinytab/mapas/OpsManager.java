/*
 * Turns tile coordinates into download URLs. getOp checks a template for x, y, zoom, quadkey and
 * server placeholders, fills in the device locale once, and returns the matching Op. When an ops
 * list is given it builds an Opcomplex, where each of five slots (x, y, zoom, quadkey, server) may
 * be rewritten by a numbered Operator. Server variants keep a per-instance counter, so successive
 * calls rotate through the comma-separated servers. OpWms instead converts tile corners to
 * coordinates through the map's layer translator and fills a format string.
 */
package com.ixdeto.tinytab.mapas;

import com.ixdeto.tinytab.geoloc.Translator;

import java.util.Formatter;
import java.util.Locale;

public class OpsManager {
	public static final String LOC = "{$l}";
	public static final String X = "{$x}";
	public static final String Y = "{$y}";
	public static final String Z = "{$z}";
	public static final String Q = "{$q}";
	public static final String S = "{$s}";
	private static final char[] CHAR= {'0','1','2','3'};

	public interface Op {
		String getUrl(int x, int y, int z);
	}
	
	public static Op getWmsop(MapaRaiz mr){
		return new OpWms(mr);
	}
	
	public static Op getOp(String url, String[] ops, String servers){
		// Any one of the x, y or zoom placeholders marks an x/y/z template; without them the
		// template is handled as quadkey-only.
		boolean xyz=url.contains(X)||url.contains(Y)||url.contains(Z);
		boolean q=url.contains(Q);
		boolean s=url.contains(S);
		String locale=Locale.getDefault().toString();
		// The locale is substituted once here, so a later locale change does not reach an Op
		// already built.
		url=url.replace(LOC, locale);
		
		Operator[] operations=null;
		if(ops!=null){
			operations=new Operator[5];
			// cont counts every entry, blank or unparsable ones included, so an entry's position
			// alone picks its slot: ops {"", "0", "1"} puts FlipYOp in the y slot and
			// ZoomPlusOneOp in the zoom slot. Codes other than 0 to 3 leave the slot empty.
			int cont=0;
			for(String o: ops){
				cont++;
				if(o!=null){
					if(o.length()>0){
						int i;
						try{
							i=Integer.parseInt(o);
						}catch(Exception e){
							continue;
						}
						switch(i){
						case 0: operations[cont-1]=new FlipYOp();break;
						case 1: operations[cont-1]=new ZoomPlusOneOp();break;
						case 2: operations[cont-1]=new QuadkeySlashOp();break;
						case 3: operations[cont-1]=new ServerIndexOp();break;
						}
					}
				}
			}	
		}
		
		Op op;
		if (ops!=null){
			// A null server list becomes {""}, so the server placeholder is replaced by an empty
			// string.
			String s2 = servers==null?"":servers;
			op = new Opcomplex(url, s2.split(","), operations);
		}else if (s){
			if (xyz){
				if (q){
					op=new XyzQuadkeyServersOp(url, servers.split(","));
				}else{
					op=new XyzServersOp(url, servers.split(","));
				}
			}else{
				op = new QuadkeyServersOp(url, servers.split(","));
			}
		}else{
			if (xyz){
				if (q){
					op=new XyzQuadkeyOp(url);
				}else{
					op=new XyzOp(url);
				}
			}else{
				op = new QuadkeyOp(url);
			}
		}
		return op;
	}

	private static class Opcomplex implements Op {
		private int serv=0;
		private String[] servers;
		private String url;
		private Operator[] ops;
		
		public Opcomplex(String url, String[] servers, Operator[] ops)
		{
			this.url=url;
			this.servers=servers;
			this.ops=ops;
		}
		
		public String getUrl(int x, int y, int z) {
			String xx=String.valueOf(x);
			String yy=String.valueOf(y);
			String zz=String.valueOf(z);
			String ss="";
			// Always computed, because the slot-3 operator receives it and rewrites it.
			String qq=quad(x,y,z);
			if (ops[0]!=null){
				xx=ops[0].opera(x,y,z);
			}
			if (ops[1]!=null){
				yy=ops[1].opera(x,y,z);
			}
			if (ops[2]!=null){
				zz=ops[2].opera(x,y,z);
			}
			if (ops[3]!=null){
				qq=ops[3].opera(x,y,z,qq);
			}
			if (ops[4]!=null){
				ss=ops[4].opera(x,y,z,qq,servers);
			}else if (servers!=null && servers.length>0){
				// Without a server operator the counter is pre-incremented, so with three servers
				// the calls use indexes 1, 2, 0, 1 and so on.
				ss=servers[++serv % servers.length];
			}
			String res=url.replace(X, xx);
			res=res.replace(Y, yy);
			res=res.replace(Z, zz);
			res=res.replace(Q, qq);
			res=res.replace(S, ss);
			return res;
		}
	}
	
	private interface Operator{
		String opera(Object... params);	
	}
	
	private static class FlipYOp implements Operator {
		public String opera(Object... params) {
			// Flips the row for zoom params[2] as 2^z - 1 - y, so z=3, y=2 gives 8 - 1 - 2 = 5.
			return String.valueOf((1 << (Integer)params[2]) - 1 - (Integer)params[1]);
		}
	}
	
	private static class ZoomPlusOneOp implements Operator {
		public String opera(Object... params) {
			return String.valueOf(((Integer)params[2])+1);
		}
	}
	
	private static class QuadkeySlashOp implements Operator {
		public String opera(Object... params) {
			// Splits the quadkey into six-character groups: a 14-character key becomes characters
			// 0-5, '/', 6-11, '/', 12-13. Keys of six characters or fewer are unchanged.
			String s=(String)params[3];
			String car2=s;
			if(s.length()>12)
				car2=s.substring(0, 6)+"/"+s.substring(6,12)+"/"+s.substring(12);
			else if(s.length()>6)
				car2=s.substring(0, 6)+"/"+s.substring(6);
			return car2; 	
		}
	}
	
	private static class ServerIndexOp implements Operator {
		public String opera(Object... params) {
			// Picks the server by (x + y) mod count, so x=5, y=4 with three servers gives index 0.
			return ((String[])params[4])[((Integer)params[0] + (Integer)params[1]) % ((String[])params[4]).length]; 
		}
	}
	
	private static String quad(int x, int y, int z){
		char[] tileNum=new char[z];
		int num;

		// Builds the key from its last digit backward, taking x's low bit as bit 0 and y's as bit
		// 1 at each level. For x=3, y=1, z=2 it writes '3' and then '1', giving "13". Zoom 0
		// yields an empty string.
		for (int i = z - 1; i >= 0; i--){
			num=0;
			num |= x % 2;
			num |= (y % 2) << 1;
			tileNum[i]=CHAR[num];

			x >>= 1;
			y >>= 1;
		}
		return new String(tileNum);
	}
	
	private static class XyzOp implements Op {
		private String url;
		
		public XyzOp(String url)
		{
			this.url=url;
		}
		
		public String getUrl(int x, int y, int z) {
			String res=url.replace(X, String.valueOf(x));
			res=res.replace(Y, String.valueOf(y));
			res=res.replace(Z, String.valueOf(z));		
			return res;
		}
	}
	
	private static class XyzServersOp extends XyzOp {
		private int serv=0;
		private String[] servers;
		
		public XyzServersOp(String url, String[] servers)
		{
			super(url);
			this.servers=servers;
		}
		
		public String getUrl(int x, int y, int z) {
			// The counter wraps on each call and starts at index 1; with a single server it stays
			// at 0.
			serv=++serv % servers.length;
			return super.getUrl(x, y, z).replace(S, servers[serv]);		
		}
	}
	
	private static class QuadkeyOp implements Op {
		private String url;
		
		public QuadkeyOp(String url){
			this.url=url;
		}
		
		public String getUrl(int x, int y, int z) {
			return url.replace(Q, quad(x,y,z));		
		}
	}
	
	private static class QuadkeyServersOp extends QuadkeyOp {
		private int serv=0;
		private String[] servers;
		
		public QuadkeyServersOp(String url, String[] servers)
		{
			super(url);
			this.servers=servers;
		}
		
		public String getUrl(int x, int y, int z) {
			serv=++serv % servers.length;
			return super.getUrl(x, y, z).replace(S, servers[serv]);		
		}
	}
	
	private static class XyzQuadkeyOp extends XyzOp {
		
		public XyzQuadkeyOp(String url)
		{
			super(url);
		}
		
		public String getUrl(int x, int y, int z) {
			return super.getUrl(x, y, z).replace(Q, quad(x,y,z));	
		}
	}
	
	private static class XyzQuadkeyServersOp extends XyzServersOp {
		
		public XyzQuadkeyServersOp(String url, String[] servers)
		{
			super(url, servers);
		}
		
		public String getUrl(int x, int y, int z) {
			return super.getUrl(x, y, z).replace(Q, quad(x,y,z));	
		}
	}
	
	public static class OpWms implements Op {
		protected Formatter formatter=new Formatter();
		private MapaRaiz mr;

		public OpWms(MapaRaiz mr)
		{
			this.mr=mr;
		}

		public synchronized String getUrl(int x, int y, int z) {			
			String cadena="";
			double bbox[]=new double[2];
			double bbox2[]=new double[2];
			// The layer index is the zoom minus the first layer's level, so z must fall within the
			// levels capasMapa covers.
			int zz=(z-mr.capasMapa[0].nivelCapa);
			Translator t=mr.capasMapa[zz].traductor;
			// The tile's top-left pixel and the pixel 256 further on each axis, which is the next
			// tile's origin, bound the request.
			t.XYToLatLon(x*256, y*256, bbox);
			t.XYToLatLon(x*256+256, y*256+256, bbox2);
			try{
				// ENGLISH keeps the decimal point from becoming a comma. The shared formatter is
				// emptied after each use; getUrl is synchronized, as the downloader's threads
				// share this Op.
				cadena = this.formatter.format(Locale.ENGLISH, mr.dirMap,bbox[1],bbox2[0],bbox2[1],bbox[0]).toString();
				((StringBuilder) formatter.out()).setLength(0);
			}catch(Exception e){
				// Any formatting failure yields an empty URL instead of an exception.
				return "";
			}	
			cadena = cadena.replace(" ", "%20");
			return cadena;
		}
	}	
}
