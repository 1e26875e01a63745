package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.MySensorManager;

import net.londatiga.android.ActionItem;
import net.londatiga.android.CustomPopupWindow;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickActionExtended;

public class ActivityMap extends Activity
implements GestureDetector.OnGestureListener, Observable, MySensorManager.MySensorListener {

	/*********************************** FIELDS *****************************************/

    private AppStatus aplicacion;
    // coordenadas del centro geometrico de la vista
    private Location coordCentroMapa;
    // mapa actual y capa del mapa que se esta mostrando
    private MapaRaiz mapaActual;
    private int indiceCapaMapaActual;
    // escala du zoom, indice de los arrays para zoom y capaMapa, y strings para mostrar el estado del zoom en su correspondiente widget
    private float[] zooms = {0.01f,0.02f,0.05f,0.1f,0.2f,0.4f,0.6f,0.8f,1f,1.2f,1.5f,2f,3f,4f,10f}; //factor de ampliacion o reduccion

    /**
     * Index into zooms, not a percentage. zooms[8] is 1f, so the map starts at 100%; valid indices
     * run from 0 to 14.
     */
    private int zoomActual = 8; //zoom inicial, 100% por defecto,

    // cuando muevo el mapa necesito esto
    private MosaicView mosaicViewMapa;
    private int yReal;
    private int xReal;

    //--------------------------------
    // controla el modo en el que nos encontramos
    private int mode;
    // estado booleano de las funciones principales
    private boolean tracking;
    private boolean logging ; // idem
    private boolean routing; // idem
    private boolean geocaching; // estoy siguiendo la ruta del tesoro.
    private boolean wptNavigation; // navegando por waypoints

    private int anchoPantalla; //pixeles de la pantalla
    private int altoPantalla;
    private int anchoPantallaR; // teniendo en cuenta el area real si corremos el mosaico del mapa para centrar el gps
    private int altoPantallaR; // idem
    private double metrosPixel;

    private RutaTracker rutaActual;
    private TrackLogger trackActual;

    private boolean muestraRuta;
    private boolean muestraCache;
    private boolean alarmaRuta;

    private boolean alarmaWpt;

    // lat/lon del punto pulsado en el mapa
    private double[] res;
    private String headingPelon;

    // menu contextual
    private CustomPopupWindow qa;

    private String coordenadasObs;
    private String zoomObs;

    private String zoomObsPelon;
    private String zoomObsDec;
    private String datumObs;
    private String nombreMapaObs;


    private void setCoordenadasObs(){
        if (mapaActual == null){
            // With no map, coordinates show "---".
            coordenadasObs="---";
            return;
        }

        coordenadasObs = mapaActual.transformaCoord(aplicacion.unitsCoord,coordCentroMapa);

    }
    private void setZoomObs(){
        if (mapaActual!=null && mapaActual.tieneCapas){
            // Percent as an integer. Index 11 (2f) gives "200".
            zoomObsPelon= String.valueOf((int) (zooms[zoomActual]*100));
            // The layer level used for zoomObs in the form level@percent%.
            zoomObsDec = String.valueOf(mapaActual.capaInicio+mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa);
            zoomObs = zoomObsDec+"@"+zoomObsPelon+"%";
        }else{
            zoomObsPelon= String.valueOf((int) (zooms[zoomActual]*100));
            zoomObs = zoomObsPelon+"%";
            // Maps without layers show "--" in place of the level.
            zoomObsDec="--";
        }
    }
    private void setDatumObs(){
        // hay algun datum muy chungo
        if (aplicacion.datum.datum.length()>24){
            datumObs = aplicacion.datum.datum.substring(0, 24);
        }else{

            datumObs = aplicacion.datum.datum;
        }
    }
    private void setNombreMapaObs(){
        // With no map or name, the previous value is left unchanged.
        if (mapaActual!=null && mapaActual.mapName!=null){
            // hay algun nombre un poco chungo o chorra que no vas a leer.
            if (mapaActual.mapName.length()<23){
                nombreMapaObs = mapaActual.mapName;
            }else{
                nombreMapaObs =  mapaActual.mapName.substring(0, 18)+"..";
            }
        }		
    }

    @Override
    public String dameDescr(int c) {
        return "";
    }
    @Override
    public String dameUnidades(int c) {
        String descr="";

        // Only index 1 (zoom, "%") and index 4 (heading, "0") have units. All other indices return
        // "".
        switch (c){
            case 1:
                descr="%";
                break;
            case 4:
                descr="0";
                break;
        }

        return descr;
    }
    @Override
    public String dameValorPelon(int c) {
        String dato ="";
        // Indices shared by the dameX methods: 0 coordinates, 1 zoom, 2 datum, 3 map name, 4
        // heading. Others give "".
        switch (c){
            case 0:
                dato = coordenadasObs;
                break;

            case 1:
                dato = zoomObsPelon;
                break;
            case 2:
                dato = datumObs;
                break;
            case 3:
                dato = nombreMapaObs;
                break;
            case 4:
                dato=headingPelon;
                break;

        }
        return dato;
    }

    // solo numeros con decimales
    @Override
    public String dameValorDecimales(int c) {
        String dato;
        // Only the zoom (index 1) has a decimal part, which is the layer level.
        switch (c){
            case 1:
                dato = zoomObsDec;
                break;


            default: dato =""; break;
        }
        return dato;
    }


    private int[] cacheXY; // referencia en coordenadas del mapa que hay debajo de un point.
    /**
     * Converts raw screen pixels to map coordinates. First it shifts the point relative to the
     * real view area, then it undoes the zoom. At index 11 (2f), a 100 px offset becomes 50 before
     * toMapDistance. The offset is finally added to xReal/yReal.
     */
    private int[] xyPantallaToMapa(int xo, int yo) {
        // ajustes de posicion.
        // lo hacemos todo desde la esquina superior izquierda
        float x = xo - (anchoPantallaR -anchoPantalla/2);
        x/=zooms[zoomActual];
        // getDiffM is removed from y only, because the mosaic may be shifted vertically.
        float y = yo - (altoPantallaR -altoPantalla/2) - mosaicViewMapa.getDiffM();
        y/=zooms[zoomActual];
        float[] dists = toMapDistance(x, y);
        cacheXY[0]= xReal+(int)dists[0];
        cacheXY[1]= yReal+(int)dists[1];

        // Always returns the same cacheXY array, which must already be allocated. Each call
        // overwrites the previous result, so copy it before converting again.
        return cacheXY;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Long press only acts in mode 1 and needs both the view and a loaded map.
        if (mode != 1 || mosaicViewMapa == null || mapaActual==null) return;

        int y = (int) e.getRawY();
        int x = (int) e.getRawX();
        int[] xy = xyPantallaToMapa(x,y);
        // Fills res with res[0] as latitude and res[1] as longitude. The popup handlers read res
        // when clicked, so a later long press changes what they use.
        mapaActual.capasMapa[indiceCapaMapaActual].traductor.XYToLatLon(xy[0], xy[1], res);

        final QuickAction qa = new QuickAction(mosaicViewMapa);


        android.view.View.OnClickListener ocl = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View cat) {
                qa.dismiss();

                // The tag is the item's position j in R.array.long_press_opt, so the order of that
                // array must match cases 0 to 4.
                switch ((Integer) ((ActionItem) cat.getTag()).getTag()){
                    case 0:
                        // ir aqui
                        irLatLon(res[0],res[1]);
                        break;
                    case 1:
                        coordCentroMapa.setLatitude(res[0]);
                        coordCentroMapa.setLongitude(res[1]);
                        mapasCurrentPos(coordCentroMapa);
                        break;
                    case 2:
                        // busqueda
                        abrirSearchActivity(null, res[0], res[1]);
                        break;

                    case 3:
                        // crear waypoint
                        Location coordAux = new Location("");
                        coordAux.setLatitude(res[0]);
                        coordAux.setLongitude(res[1]);
                        creaWptThere(coordAux);
                        break;

                    case 4:
                        // Ir a un waypoint.
                        Intent intenta = new Intent(ActivityMap.this,ActivityWaypoints.class);
                        intenta.putExtra("lat", res[0]);
                        intenta.putExtra("lon", res[1]);
                        // Roughly the ground width of the screen in metres. For example, 2.5 m/px
                        // on 800 px gives 2000 m.
                        intenta.putExtra("dist", metrosPixel*anchoPantalla);
                        // Request code 666 identifies this result when it comes back.
                        startActivityForResult(intenta, 666);
                        break;
                }
            }
        };

        String[] como = getResources().getStringArray(R.array.long_press_opt);
        for ( int j=0; j< como.length;j++)
        {
            ActionItem act  = new ActionItem();
            act.setTitle(como[j]);
            act.setOnClickListener(ocl);
            act.setTag(j);
            qa.addActionItem(act);
            qa.setAnimStyle(3);
        }

        qa.show((int)e.getRawX(),(int)e.getRawY())  ;
        // Kept so the open popup can be reached after this method returns.
        this.qa = qa;

    }

    // vamos a homogeneizar un poco las llamadas.
    private void showQuickAction(View parent, String[] string, Drawable[] drw, final Command[] comando){
        final CustomPopupWindow qa;

        // The dropDown setting chooses which popup style is used.
        if(aplicacion.dropDown){
            qa = new QuickAction(parent);

        }else{
            qa = new QuickActionExtended(parent);
        }
        // drw and comando are indexed by the same j, so they must be at least as long as string.
        for ( int j=0; j< string.length;j++)
        {
            ActionItem act  = new ActionItem();
            act.setTitle(string[j]);
            act.setIcon(drw[j]);
            // A per-item final copy, so each listener runs its own command.
            final Command c = comando[j];

            final CustomPopupWindow w = qa;
            act.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View cat) {
                    try{
                        // The popup is dismissed and the reference cleared before the command
                        // runs. Any exception from either step is caught and dropped here.
                        w.dismiss();

                        ActivityMap.this.qa = null;
                        c.execute();
                    }catch(Exception e){
                    }
                }});

            act.setTag(j);
            qa.addActionItem(act);
            qa.setAnimStyle(3);
        }
        //--------------------------------------

        qa.show();
        this.qa= qa;
    }
    //----------------
    private interface Command {
        public abstract void execute();
    }

    //----------------------------------------------------------------
    private void tapTapPress(MotionEvent e){
    }

    public enum COMMAND { START_TRACKING, STOP_TRACKING, DELETE_TRACK, TRACK_STATS, TRACK_CREATE, TRACK_MNG,
        TOOL_RADAR, TOOL_STATUS, TOOL_LAYAR, GPS_SCROLL, TWK_GPS, TWK_MEASURE, MAP_GOTO, MAP_NEW, MAP_HERE, MAP_CREATE, WPT_CREATE, WPT_LIST, WPT_SEARCH,
        WPT_MNG, RUTA_LOAD, RUTA_STAT, RUTA_DELETE, RUTA_FOLLOW, RUTA_WPTNAV, RUTA_MNG, RUTA_CACHE, RUTA_ALARM_RUTA, RUTA_ALARM_WPT, RUTA_WPT_NEXT, RUTA_WPT_PREV,
        RUTA_INV, WPT_LIST_RUTA, START_TRACKING_HEART, START_GPS, START_GPS_EXT, WPT_CREATE_PHOTO, TRACK_LIVE_TRK, TRACK_BACKTRK, WPT_CACHES, ORUX_MAIN,
        ORUX_HELP, ORUX_TUTO, ORUX_ACERCADE, TOOL_AREAS, TOOL_CAL, MAP_DATUM, TWK_LOCK, TWK_REFRESH, TWK_3D, TWK_PERFIL, TWK_NIGHT,
        MAPA_PREF, TRACK_PREF, WPT_PREF, MENU_CONF, MENU_TWEAK, MENU_TOOL};


    // estado actual de las funciones principales
    public class Status{
        public boolean tracking;
        public boolean extGps;
        public boolean heartMonitor;
        public boolean logging;
        public boolean onlineMap;
        public boolean isTrack;
        public boolean isRuta;
        public boolean followingRuta;
        public boolean wptNav;
        public boolean alarmRuta;
        public boolean alarmWpt;
        public boolean caching;
        public boolean isWptTrack;
        public boolean isWptRuta;
        public boolean canLiveTracking;
        public boolean locked;
        public Status(){

            tracking = ActivityMap.this.tracking;
            // Needs versionAndroid 5 or higher and a MAC string of exactly 17 characters, the
            // colon-separated form.
            extGps = (aplicacion.versionAndroid>=5 && aplicacion.externalGpsMac!=null && aplicacion.externalGpsMac.length() == 17);
            heartMonitor = (aplicacion.versionAndroid>=5 && aplicacion.heartRateMac!=null && aplicacion.heartRateMac.length() == 17);
            logging = ActivityMap.this.logging;
            // The constructor reads mapaActual and trackActual directly, so both must be non-null
            // when a Status is built.
            onlineMap = ActivityMap.this.mapaActual.online;
            isTrack = ActivityMap.this.trackActual.isTrackStarted();
            isRuta = (ActivityMap.this.muestraRuta || ActivityMap.this.muestraCache);
            followingRuta = ActivityMap.this.routing;
            wptNav = ActivityMap.this.wptNavigation;
            alarmRuta = ActivityMap.this.alarmaRuta;
            alarmWpt = ActivityMap.this.alarmaWpt;
            caching = ActivityMap.this.geocaching;
            isWptTrack = (ActivityMap.this.trackActual.track.primerWpt() !=null);
            // Short-circuits, so rutaActual is only read when a route or cache is shown.
            isWptRuta =(!isRuta || (rutaActual.getTrack().primerWpt()==null))?false:true;
            canLiveTracking = aplicacion.canLiveTracking;
            locked = mapaActual.lockDownloads;

        }

    }
}
