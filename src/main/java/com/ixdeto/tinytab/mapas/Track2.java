/*
 * A track whose segments are keyed by a text tag, such as the source of the points. init opens the
 * segment tagged with the receptor string resource, and segments with that tag become trkActual. A
 * map from tag to segment lets callers find a segment with getSegmento.
 */
package com.ixdeto.tinytab.mapas;

import android.location.Location;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;

import java.util.HashMap;

/**
 * Modelo de track2, con varios segmentos identificados por etiqueta
 */
public class Track2 extends Track{

    /**
     * Hides Track.MAXPUNTOS rather than overriding it, since both fields are static.
     */
    public static final int MAXPUNTOS = 1000;

    private String receptorr = AppStatus.getInstance().getString(R.string.receptor);

    public Track2(){
        super();
    }

    /**
     * Maps each tag to the first segment created for it. getSegmento returns null for a tag that
     * has none.
     */
    private HashMap<String,TrackSeg2> segs=new HashMap<String, TrackSeg2>();

    @Override
    public void init() {
        TrackSeg2 seg = anyadeSegmento(receptorr);
        segs.put(receptorr, seg);
    }

    /**
     * Always appends a new segment, even when the tag already exists. The map keeps the older
     * segment for that tag, but a receptor-tagged segment still replaces trkActual.
     */
    public TrackSeg2 anyadeSegmento(String tag){
        TrackSeg2 ts = new TrackSeg2();
        ts.tag=tag;
        try {

            cierreSegementos.writeLock().lock();
            ts.name=tag;
            segmentos.add(ts);
        }
        finally {
            cierreSegementos.writeLock().unlock();
        }

        if(!segs.containsKey(tag))
            segs.put(tag, ts);

        if(receptorr.equals(tag)){
            trkActual=(TrackSeg)ts;
        }
        ts.timeStart=System.currentTimeMillis();



        return ts;
    }
    public TrackSeg2 getSegmento(String tag){


        return segs.get(tag);

    }

    /**
     * Segmento con una etiqueta que indica a quien corresponde
     */
    public class TrackSeg2 extends TrackSeg {
        public Location fix;
        public String tag;
        public long lastPointSaved;
        public Location coordPasadasGPS;
        public Location coordActualesGPS;
        public Location coordPasadasGPSAltitud;

    }



}
