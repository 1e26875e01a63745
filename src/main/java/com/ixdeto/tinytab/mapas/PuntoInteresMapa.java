/*
 * Models a map point of interest, typed by tipo, with name, description, time, icon bitmaps,
 * database id and owning track. Persistence goes through the TrackDBAdapter singleton, and each
 * database method swallows SQLException, so a failure shows only as a null or empty result, a zero
 * count, or nothing at all. TiposWpts is one shared catalogue of types, built lazily from two
 * resource arrays and sorted. setIcono looks up the point's type there, and each type loads its
 * icon on demand and caches it through a weak reference.
 */
package com.ixdeto.tinytab.mapas;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.utilidades.TrackDBAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class PuntoInteresMapa extends PuntoMapa {
	private static final int NUM_WPT=1000;
	public static final int NOTRACK=-1;
	public static final int GEOCACHE=2;
	
	public static final int WAIPOINT=1;

	public static final int PHOTO=3;
	
	public int tipo;
	public Date time;
	public Bitmap icono;
	public Bitmap shadow;
	public String nombre;
	public String descripcion;
	/**
	 * -1 means not yet stored; poiFromDB treats any id of -1 or less as absent.
	 */
	public long id=-1;
	public String uriFoto;
	public long idTrack=-1;
	public ArrayList<WaypointExtension> extensiones=new ArrayList<WaypointExtension>();
	
	private Track track;	
	public static final TiposWpts tiposWpts=new TiposWpts();

	private static float dips=AppStatus.getInstance().dips;
	private static Bitmap shadowIc;
	private static Bitmap pin_ruta;
	
	/**
	 * Decoded once at class load, which needs AppStatus to be available before this class is first
	 * used.
	 */
	static
	{
		AppStatus ctx=AppStatus.getInstance();
		shadowIc=BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin_shadow);
		pin_ruta=BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin2);
	}

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}

	public PuntoInteresMapa(Track track, int x, int y, double longitud, double latitud, float altitud,
	Date time, int tipo, String nombre, String descripcion) {
		super(x, y, longitud, latitud, altitud);
		this.track=track;
		this.time=time;
		this.tipo=tipo;
		this.nombre=nombre;
		this.descripcion=descripcion;
	}
	
	public boolean tap(int x, int y, float zoom) {
		// Tolerances are in screen pixels scaled by dips and divided by zoom into map units, and
		// the hit centre is raised by half the icon height. With zoom 2 and dips 1, a tap counts
		// within 10 units across and 12.5 up or down.
		float z=1/zoom;
		int ico=0;
		if(this.icono!=null)
			ico=this.icono.getHeight()/2;
		return Math.abs(this.x-x)<20*z*dips && Math.abs(this.y-ico*z-y)<25*z*dips;
	}
	
	public String getTipo(Context ctx){
		TiposWpts.TipoWpt tp=tiposWpts.getTipoWpt(tipo);
		String tipoString;
		if (tp==null)
			tipoString="Waypoint";
		else
			tipoString=tp.nombre;
		return tipoString;
	}
	
	public void setIcono(Context ctx, boolean enRuta){
		int t=tipo;
		// On a route, types up to WAIPOINT use type id 0. The route pin and default shadow are
		// used only when no type is found.
		if (enRuta)
			if (t<=WAIPOINT)
				t=0;
		TiposWpts.TipoWpt tw=tiposWpts.getTipoWpt(t);
		if(tw!=null){
			Bitmap[] res=tw.getIcono();
			this.icono=res[0];
			this.shadow=res[1];
		}else{
			this.icono=pin_ruta;
			this.shadow=shadowIc;
		}
	}
	
	public void createInDB()
	{
		// A failed insert is silent; the caller cannot tell it from success.
		try{
			TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
			db.insertPoi(this, true);
			return;
		}catch(SQLException e)
		{}
		return;
	}
	
	public void removeFromDB()
	{
		try{
			TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
			db.removeWpt(this.id);
			return;
		}catch(SQLException e)
		{}
		return;
	}

	public static class FakePuntoInteresMapa extends PuntoInteresMapa
	{
		public int despl;
		public boolean guarda=true;

		public FakePuntoInteresMapa(Track track, int x, int y, double longitud, double latitud, float altitud, Date time, int tipo, String nombre, String descripcion)
		{
			super(track, x, y, longitud, latitud, altitud, time, tipo, nombre, descripcion);
			return;
		}
	}
	
	public void updateFromDB()
	{
		try{
			TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
			db.updateWpt(this, true);
			return;
		}catch(SQLException e)
		{}
		return;
	}
	
	public static ArrayList<PuntoInteresMapa> addPuntosFromDB(ArrayList<PuntoInteresMapa> add, long[] wpts)
	{
		// Appends to the given list and returns it. Null or empty inputs return it as is, unknown
		// ids are skipped, and an SQLException stops the loop but keeps the points added so far.
		if(add==null)
			return add;
		if(wpts==null)
			return add;
		if(wpts.length==0)
			return add;
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		PuntoInteresMapa pim;
		try{
			for (int i=0;i<wpts.length;i++)
			{
				pim=db.getWpt(wpts[i]);
				if(pim!=null)
					add.add(pim);
			}
			return add;
		}catch(SQLException e)
		{}
		return add;
	}
	
	public static PuntoInteresMapa poiFromDB(long poi_id)
	{
		if(poi_id<=-1)
			return null;
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		PuntoInteresMapa pim=null;
		try{
			pim=db.getWpt(poi_id);
		}catch(SQLException e)
		{}
		return pim;
	}
	
	public static void removeFromDB(ArrayList<? extends PuntoInteresMapa> add)
	{
		if(add==null)
			return;
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		try{
			db.removeWpts(add);
		}catch(SQLException e)
		{}
		return;
	}

	public static int addToDB(ArrayList<? extends PuntoInteresMapa> add)
	{
		// Returns the count reported by insertPois, or 0 for a null list or a database error.
		if(add==null)
			return 0;
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		int cont=0;
		try{
			cont=db.insertPois(add);
		}catch(SQLException e)
		{}
		return cont;
	}


	public static ArrayList<? extends PuntoInteresMapa> puntosFromDB(int tipo)
	{
		TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
		ArrayList<? extends PuntoInteresMapa> res=null;
		try{
			// -1 selects every waypoint; any other value filters by that type. An error yields an
			// empty list, not null.
			if(tipo==-1)
				res=db.getAllWpts(true);
			else
				res=db.getAllWptsTipo(tipo);
		}catch(SQLException e){
			res=new ArrayList<PuntoInteresMapa>(0);
		}
		return res;
	}

	public static class TiposWpts{
		/**
		 * Filled on first lookup while still empty; every accessor checks the size and calls
		 * inicializa.
		 */
		private ArrayList<TipoWpt> tipos=new ArrayList<TipoWpt>();
		private TipoWpt tipoDummy;

		public class TipoWpt implements Comparable<TipoWpt> {

			public TipoWpt(int index, int id, int tipo, String nombre) {
				this.index=index;
				this.id=id;
				this.tipo=tipo;
				this.nombre=nombre;
			}

			/**
			 * index is the position in its own resource array, id is the type id, and tipo (0 or
			 * 1) tells which of the two arrays it came from.
			 */
			public final int index;
			public final int id;
			public final int tipo;
			public final String nombre;
			private WeakReference<Bitmap> icono;
			private boolean hasShadow;
			 
			public Bitmap[] getIcono() {
				Bitmap[] bm;
				// Reuses the cached bitmap only while it is still referenced and not recycled;
				// otherwise it is reloaded and cached again.
				if(icono!=null){
					Bitmap bm1=icono.get();
					if(bm1!=null){
						if(!bm1.isRecycled()){
							bm=new Bitmap[2];
							bm[0]=bm1;
							bm[1]=hasShadow?shadowIc:null;
							return bm;
						}
					}
				}
				bm=getBitmapFromType(this.id);
				this.icono=new WeakReference<Bitmap>(bm[0]);
				return bm;
			}
			
			private Bitmap[] getBitmapFromType(int id){
				Bitmap[] bms=new Bitmap[2];
				AppStatus ctx=AppStatus.getInstance();
				String[] res;
				int idRes;
				if(tipo==0){
					res=ctx.getResources().getStringArray(R.array.entries_val_icon_wpt);
					idRes=id;
				}else{
					res=ctx.getResources().getStringArray(R.array.entries_val_icon_wpt2);
					// Ids from the second array are offset by NUM_WPT, so id 1003 reads name 3 of
					// that array.
					idRes=id-NUM_WPT;
				}
				int resId=R.drawable.pin1;
				try{
					// icon names in the resource array are looked up as drawable field names
					resId=R.drawable.class.getField(res[idRes]).getInt(null);
				}catch(Exception e){
					resId=R.drawable.pin1;
				}
				// Only the generic pins pin1 and pin2 get the shared shadow; named icons carry
				// none.
				if ((resId!=R.drawable.pin1) && (resId!=R.drawable.pin2)){
					bms[0]=bitmapFromRes(ctx,resId);
					bms[1]=null;
				}else{
					bms[0]=bitmapFromRes(ctx,resId);
					hasShadow=true;
					if(shadowIc==null)
						shadowIc=BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin_shadow);
					bms[1]=shadowIc;
				}
				return bms;
			}
			
			private Bitmap bitmapFromRes(Context ctx, int resId){
				Bitmap bitmap;
				try{
					bitmap=BitmapFactory.decodeResource(ctx.getResources(), resId);
				}catch(Exception e){
					bitmap=BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin1);
				}
				return bitmap;
			}

			@Override
			public int compareTo(TipoWpt another) {
				// Sorts tipo 1 before tipo 0, then by name within each group.
				if(this.tipo!=another.tipo)
					return another.tipo-this.tipo;
				return this.nombre.compareTo(another.nombre);
			}
		}

		public ArrayList<TipoWpt> getTiposWpt(){
			if (tipos.size()==0)
				inicializa();
			return tipos;
		}
		
		public String[] getTiposWptArray(){
			if (tipos.size()==0)
				inicializa();
			String[] t=new String[tipos.size()];
			for(int i=0;i<t.length;i++)
				t[i]=tipos.get(i).nombre;
			return t;
		}

		private void inicializa(){
			AppStatus ctx=AppStatus.getInstance();
			int[] tipos=ctx.getResources().getIntArray(R.array.entries_tipos_wpt_i);
			String[] tipos_n=ctx.getResources().getStringArray(R.array.entries_tipos_wpt);
			TipoWpt tp;
			for (int i=0;i<tipos.length;i++){
				tp=new TipoWpt(i,tipos[i],0,tipos_n[i]);
				this.tipos.add(tp);
			}
			tipos=ctx.getResources().getIntArray(R.array.entries_tipos_wpt_i2);
			tipos_n=ctx.getResources().getStringArray(R.array.entries_tipos_wpt2);
			for (int i=0;i<tipos.length;i++){
				tp=new TipoWpt(i,tipos[i],1,tipos_n[i]);
				this.tipos.add(tp);
			}
			
			// tipoDummy is what getTipoWpt returns when nothing matches.
			this.tipoDummy=new TipoWpt(0,0,0,tipos_n[0]);
			Collections.sort(this.tipos);
		}

		public TipoWpt getTipoWpt(int id)
		{
			if (tipos.size()==0)
				inicializa();
			for (TipoWpt tp: tipos)
			{
				if (tp.id==id)
					return tp;
			}
			return tipoDummy;
		}
		
		public TipoWpt getTipoWpt(String nombre) {
			if (tipos.size() == 0)
				inicializa();
			for (TipoWpt tp : tipos) {
				// The name match is exact and case-sensitive.
				if (tp.nombre.equals(nombre))
					return tp;
			}
			return tipoDummy;
		}
	}
}
