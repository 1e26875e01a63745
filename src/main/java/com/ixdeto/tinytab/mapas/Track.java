/*
 * Holds one recorded route as a list of point segments plus a list of waypoints, along with totals
 * derived from those segments. Two read-write locks guard the shared lists separately:
 * cierreSegementos covers the segments and their points, and cierreWpts covers the waypoints. New
 * points go into trkActual, which anyadeSegmento creates or reuses. restetAnalisis rebuilds every
 * per-segment and overall statistic from Analyzator results. Storage goes through the shared
 * TrackDBAdapter: static helpers load, list, merge and delete tracks, and instance methods insert
 * or update this track, some of them on a new thread that reports back through a Handler message.
 */
package com.ixdeto.tinytab.mapas;

import android.content.res.Resources;
import android.database.SQLException;
import android.os.Handler;
import android.text.format.DateFormat;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.utilidades.Analyzator;
import com.ixdeto.tinytab.utilidades.MensajesConstantes;
import com.ixdeto.tinytab.utilidades.TrackDBAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Modelo de track, con waypoints segmentos etc
 */
public class Track {

    /**
     * Guards segmentos and each segment's trackPoints list. Readers in this class take the read
     * lock, and any change to the list structure takes the write lock.
     */
    public ReentrantReadWriteLock cierreSegementos = new ReentrantReadWriteLock();
    /**
     * Guards wayPoints. actualizaWptsBD swaps in a whole new list while holding the write lock.
     */
    public ReentrantReadWriteLock cierreWpts = new ReentrantReadWriteLock();


    public long id;
    public String nombre;
    public String descripcion;
    public Date fechaInicio;
    public float distanceTot;
    public long timeElapseTot;
    public long timeNoMovTot;
    public long timeUpTot;
    public long timeDownTot;
    /**
     * Starts at the opposite extremes, so the first segment's max and min always win the
     * comparisons in restetAnalisis.
     */
    public double maxAltTot;
    public double minAltTot;
    public double upAltTot;
    public double downAltTot;
    public double avgSpeedTot;
    public double avgSpeedMovTot;
    public double maxSpeedTot;

    public int tipo;
    public boolean selected;

    /**
     * This field is static, so Track2.MAXPUNTOS hides it rather than overriding it. Code that
     * reads Track.MAXPUNTOS gets 4000 whatever the runtime class is.
     */
    public static final int MAXPUNTOS = 4000;

    public String filePath;
    public String dirFile;
    public ArrayList<PuntoInteresMapa> wayPoints;
    public ArrayList<TrackSeg> segmentos;
    /**
     * The segment that currently receives new points. anyadeSegmento keeps it while it has no
     * points.
     */
    public TrackSeg trkActual;
    private HeartLogger.HeartBeatLog heartBeatLog;

    /**
     * An id of -1 marks a track with no database row yet. The default name is the start time as
     * "yyyy-MM-dd kk:mm", where kk is the hour from 1 to 24 in Android's DateFormat.
     */
    public Track() {
        id = -1;
        nombre = "";
        descripcion = "";
        maxAltTot = -Double.MAX_VALUE;
        minAltTot = Double.MAX_VALUE;
        wayPoints = new ArrayList<PuntoInteresMapa>(0);
        segmentos = new ArrayList<TrackSeg>(0);
        database = TrackDBAdapter.getTrackDBAdapter();
        fechaInicio = new Date();
        nombre = DateFormat.format("yyyy-MM-dd kk:mm", fechaInicio).toString();
    }

    public HeartLogger.HeartBeatLog getCurrentHeartLog() {
        return heartBeatLog;
    }

    /**
     * Replaces any earlier log, then stamps it with this track's current id.
     */
    public void addHeartBeatLog(HeartLogger.HeartBeatLog hb) {
        this.heartBeatLog = hb;
        // A track without a row yet gives -1; updateTrackCompleto sets the id once the row exists.
        heartBeatLog.trackId = this.id;

    }

    protected TrackDBAdapter database;

    /**
     * Opens the first segment. On a fresh track trkActual is null, so a segment named "Segment 1"
     * is created.
     */
    public void init() {
        anyadeSegmento();

    }

    /**
     * A new segment is made only when there is none yet or the current one already has points. An
     * empty current segment is reused instead. For example, with two filled segments the new one
     * is named "Segment 3", and calling again before any point arrives returns that same segment.
     */
    public TrackSeg anyadeSegmento() {
        if (trkActual == null || trkActual.trackPoints.size() > 0) {
            try {

                cierreSegementos.writeLock().lock();
                trkActual = new TrackSeg();
                trkActual.name = "Segment " + (segmentos.size() + 1);
                segmentos.add(trkActual);
            } finally {
                cierreSegementos.writeLock().unlock();
            }

        }
        // Runs outside the lock and also on reuse, so a reused empty segment has its start time
        // restarted.
        trkActual.timeStart = System.currentTimeMillis();
        return trkActual;

    }


    /**
     * The waypoint is linked to this track and, if it has no row yet (id -1), created in the
     * database before the lock is taken. With update true, the first entry with the same id is
     * removed and the new object is appended, so an edited waypoint moves to the end of the list.
     * With update false, duplicates by id can pile up.
     */
    public void anyadeWpt(PuntoInteresMapa wpt, boolean update) {
        if (wpt == null) return;
        wpt.idTrack = this.id;
        if (wpt.id == -1) {
            wpt.createInDB();
        }

        cierreWpts.writeLock().lock();
        try {
            if (update) {
                PuntoInteresMapa poi_rem = null;
                //Delete wpt with the same id
                for (PuntoInteresMapa poi_i : wayPoints) {
                    if (poi_i.id == wpt.id) {
                        poi_rem = poi_i;
                        break;
                    }
                }
                if (poi_rem != null) {
                    wayPoints.remove(poi_rem);
                }
            }
            wayPoints.add(wpt);
        } finally {
            cierreWpts.writeLock().unlock();
        }

    }

    /**
     * Returns the first point of the first segment that has any points, skipping empty segments.
     * Returns null when no segment has points.
     */
    public PuntoTrack primerPunto() {
        try {

            PuntoTrack ptm = null;
            cierreSegementos.readLock().lock();

            for (TrackSeg tl : segmentos)
                if (tl.trackPoints.size() > 0) {
                    ptm = tl.trackPoints.get(0);
                    break;
                }
            return ptm;

        } finally {
            cierreSegementos.readLock().unlock();

        }


    }

    /**
     * Every segment is visited and ptm is overwritten each time, so the last point of the last
     * non-empty segment wins. Returns null if all segments are empty.
     */
    public PuntoTrack ultimoPunto() {
        try {

            PuntoTrack ptm = null;
            cierreSegementos.readLock().lock();

            for (TrackSeg tl : segmentos) {

                int size = tl.trackPoints.size();

                if (size > 0)
                    ptm = tl.trackPoints.get(size - 1);


            }
            return ptm;


        } finally {
            cierreSegementos.readLock().unlock();

        }


    }

    /**
     * Returns null when the track has no waypoints.
     */
    public PuntoInteresMapa primerWpt() {
        try {
            cierreWpts.readLock().lock();

            if (wayPoints.size() > 0) {

                return wayPoints.get(0);
            } else return null;
        } finally {
            cierreWpts.readLock().unlock();

        }

    }

    /**
     * Returns the first waypoint whose own tap test accepts the screen position at this zoom. When
     * waypoints overlap, list order decides which one is picked.
     */
    public PuntoInteresMapa tap(int x, int y, float zoom) {
        try {

            cierreWpts.readLock().lock();

            for (PuntoInteresMapa poi : wayPoints)
                if (poi.tap(x, y, zoom))
                    return poi;
            return null;
        } finally {
            cierreWpts.readLock().unlock();

        }
    }




    /**
     * Looks up the label of tipo in the value-to-label map. Any code missing from the resource
     * arrays gives "Undefined".
     */
    public String getTipo() {

        String tipoString = tiposTrackInv().get(tipo);
        if (tipoString == null)
            tipoString = "Undefined";
        return tipoString;

    }

    /**
     * Reduce a la mitad el track, a partir del maximo permitido
     * @param segmento
     */
    public void reducePor2TrackLog(TrackSeg segmento, int maxPuntos) {

        // Only acts once the segment reaches maxPuntos. The loop keeps the even indexes below
        // size-1, then always adds the last point. Size 5 keeps indexes 0, 2 and 4; size 4 keeps
        // 0, 2 and 3. The size/2+1 capacity covers both cases.
        int size = segmento.trackPoints.size();
        if (size >= maxPuntos) {
            //obtenemos los puntos que se conservan

            List<PuntoTrack> trackPoints = new ArrayList<PuntoTrack>(size / 2 + 1);
            try {

                // The kept points are copied under the read lock, then the segment's list is
                // refilled under the write lock.
                cierreSegementos.readLock().lock();

                //se conserva uno de cada dos puntos
                for (int i = 0; i < size - 1; i += 2) {
                    trackPoints.add(segmento.trackPoints.get(i));


                }
                //se añade siempre el ultimo punto
                trackPoints.add(segmento.trackPoints.get(size - 1));

            } finally {
                cierreSegementos.readLock().unlock();

            }
            try {

                cierreSegementos.writeLock().lock();


                //Se sustituyen los puntos del segmento por los reducidos
                segmento.trackPoints.clear();
                segmento.trackPoints.addAll(trackPoints);

                // Reset to the reduced count, because an index taken from the old list no longer
                // lines up with the halved one.
                segmento.ultimoPuntoGuardado = trackPoints.size();


            } finally {
                cierreSegementos.writeLock().unlock();

            }

        }

    }




    /**
     * An inner, non-static class, so every segment belongs to a Track instance. Its statistics are
     * filled in by restetAnalisis.
     */
    public class TrackSeg {
        public long id;
        public String desc;
        public String name;

        public long timeStart;
        public long timeElapse;
        public long timeNoMov;
        public long timeUp;
        public long timeDown;


        public int ultimoPuntoGuardado;
        public double maxAlt;
        public double minAlt;
        public double upAlt;
        public double downAlt;
        public double avgSpeed;
        public double avgSpeedPromed;
        public double avgSpeedMov;
        public double maxSpeed;

        public float distance;
        public ArrayList<PuntoTrack> trackPoints;

        /**
         * Altitude extremes start inverted so the first real value replaces them. An id of -1
         * means the segment is not stored yet.
         */
        public TrackSeg() {
            maxAlt = -Double.MAX_VALUE;
            minAlt = Double.MAX_VALUE;
            id = -1;
            trackPoints = new ArrayList<>(0);
        }
    }

    //Coleccion de tipos de track para mapear con int
    private static HashMap<String, Integer> tiposTrack = null;
    /**
     * Both maps are built together by initTipos on the first call to either accessor, and are
     * shared by all tracks.
     */
    private static HashMap<Integer, String> tiposTrackInv = null;

    public static HashMap<String, Integer> tiposTrack() {
        if (tiposTrack == null) initTipos();
        return tiposTrack;
    }

    /**
     * Returns the index of the entry in the value array whose text equals st, or 0 when none
     * matches, so an unknown code selects the first entry. If the values were {"0","3"}, st 3
     * would give 1.
     */
    public static int posicionTipo(int st) {

        String[] tipos_int = AppStatus.getInstance().getResources().getStringArray(R.array.entries_val_tipos_track);
        String comp = "" + st;
        for (int i = 0; i < tipos_int.length; i++)
            if (tipos_int[i].equals(comp))
                return i;
        return 0;

    }

    public static HashMap<Integer, String> tiposTrackInv() {
        if (tiposTrackInv == null) initTipos();
        return tiposTrackInv;
    }


    /**
     * Pairs the i-th label with the i-th numeric value in both directions. The value array needs
     * at least as many entries as the labels, each parseable as an int, or this throws.
     */
    private static void initTipos() {
        tiposTrack = new HashMap<String, Integer>();
        tiposTrackInv = new HashMap<Integer, String>();
        Resources res = AppStatus.getInstance().getResources();
        String[] tipos = res.getStringArray(R.array.entries_tipos_track);
        String[] tipos_int = res.getStringArray(R.array.entries_val_tipos_track);
        for (int i = 0; i < tipos.length; i++) {
            tiposTrack.put(tipos[i], Integer.parseInt(tipos_int[i]));
            tiposTrackInv.put(Integer.parseInt(tipos_int[i]), tipos[i]);
        }
    }

    /**
     * Loads the track through the adapter with the reduce flag, then recomputes its statistics
     * without deep analysis. Returns null when nothing is found or an SQLException is thrown.
     */
    public static Track cargaTrack(long rut, boolean reduce) {
        Track tl = null;
        TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();

        try {
            tl = db.getTrack(rut, reduce, 1);
            if (tl != null) tl.restetAnalisis(false);
        } catch (SQLException e) {
            // TODO error
        }
        return tl;
    }

    /**
     * Returns true only when removeTracks finishes without an SQLException.
     */
    public static boolean removeAllTrackLogDB(ArrayList<Long> lista, boolean wptTambien) {

        boolean exito = false;
        TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
        try {
            db.removeTracks(lista, wptTambien);
            exito = true;
        } catch (SQLException e) {
            // TODO error
        }
        return exito;
    }

    /**
     * Returns true only when mergeTracks finishes without an SQLException.
     */
    public static boolean mergeAllTrackLogDB(ArrayList<Long> lista) {

        boolean exito = false;
        TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
        try {
            db.mergeTracks(lista);
            exito = true;
        } catch (SQLException e) {
            // TODO error
        }
        return exito;
    }


    /**
     * If an SQLException is thrown, the empty list created here is returned.
     */
    public static ArrayList<Track> dameTrackLogsDB() {
        ArrayList<Track> track = new ArrayList<Track>();

        TrackDBAdapter db = TrackDBAdapter.getTrackDBAdapter();
        try {
            track = db.getAllTracks(track, 1);


        } catch (SQLException e) {
            // TODO error
        }

        return track;
    }

    /**
     * Stores the new row id on this track. On an SQLException the id goes back to -1, so the track
     * still counts as unsaved.
     */
    public long guardaTrackLogDB() {

        try {
            id = database.insertTrack(this);

        } catch (SQLException e) {
            id = -1;
            // TODO error
        }

        return id;
    }

    /**
     * Runs the delete on a new thread. The handler gets the OK message only when removeTrack
     * returns true; a false result or an exception sends the KO message.
     */
    public void removeTrackLogDB(final Handler handler, final boolean wptTambien) {
        new Thread() {

            @Override
            public void run() {
                boolean result = false;
                try {

                    result = database.removeTrack(id, wptTambien);
                } catch (SQLException e) {
                    // TODO error
                }
                if (handler != null) handler.sendEmptyMessage(result ? MensajesConstantes.MSG_TRACK_DELETED_OK : MensajesConstantes.MSG_TRACK_DELETED_KO);
            }
        }.start();


    }


    /**
     * Runs synchronously on the calling thread, unlike the full update below.
     */
    public boolean updateTrackLogSoloDB() {

        boolean result = false;
        try {

            database.updateTrackSolo(this);
            result = true;
        } catch (SQLException e) {
            // TODO error
        }
        return result;
    }

    /**
     * Writes the whole track on a new thread. The early return after the KO message keeps the OK
     * message from also being sent.
     */
    public void updateTrackLogCompletoDB(final Handler handler) {
        new Thread() {

            @Override
            public void run() {
                try {

                    database.updateTrackCompleto(Track.this);
                } catch (SQLException e) {
                    // TODO error
                    if (handler != null) handler.sendEmptyMessage(MensajesConstantes.MSG_TRACK_UPDATED_KO);
                    return;
                }
                if (handler != null) handler.sendEmptyMessage(MensajesConstantes.MSG_TRACK_UPDATED_OK);
            }
        }.start();

    }

    /**
     * Replaces wayPoints with a new list read from the database. Holding the write lock means
     * readers see either the old list or the new one, never a half-done swap. The message is sent
     * while the lock is still held.
     */
    public void actualizaWptsBD(final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    cierreWpts.writeLock().lock();

                    wayPoints = database.getWptsTrack(id, true);
                    if (handler != null)
                        handler.sendEmptyMessage(MensajesConstantes.MSG_TRACK_WPTS_UPDATED);
                } catch (SQLException ex) {
                    // TODO error
                } finally {
                    cierreWpts.writeLock().unlock();

                }

            }
        }.start();
    }

    /**
     * Clears every total, then fills each segment from the analizaRoute array: index 0 is
     * distance, 1 average speed, 2 and 3 climb and descent, 4 and 5 max and min altitude, 6 and 7
     * time up and down, and 10 max speed. No segment lock is taken here.
     */
    public void restetAnalisis(boolean deep) {

        distanceTot = 0;
        timeElapseTot = 0;
        timeNoMovTot = 0;
        timeUpTot = 0;
        timeDownTot = 0;
        maxAltTot = -Double.MAX_VALUE;
        minAltTot = Double.MAX_VALUE;
        avgSpeedTot = 0;
        avgSpeedMovTot = 0;
        maxSpeedTot = 0;
        upAltTot = 0;
        downAltTot = 0;

        int j = 1;

        for (TrackSeg trckSeg : segmentos) {

            double[] analisis = Analyzator.analizaRoute(trckSeg, deep);
            trckSeg.distance = (float) analisis[0];

            distanceTot += trckSeg.distance;
            int size = trckSeg.trackPoints.size();
            // Start and elapsed time are taken from the points only when the segment has two or
            // more of them; otherwise the earlier values stay. If reading the points throws, the
            // start becomes now, the elapsed time 0, and nothing is added to the total.
            if (size > 1) {
                try {
                    trckSeg.timeStart = trckSeg.trackPoints.get(0).time;
                    trckSeg.timeElapse = trckSeg.trackPoints.get(size - 1).time - trckSeg.timeStart;

                    timeElapseTot += trckSeg.timeElapse;

                } catch (Exception ex) {

                    trckSeg.timeStart = System.currentTimeMillis();
                    trckSeg.timeElapse = 0;


                }


            }
            trckSeg.timeUp = (long) analisis[6];
            trckSeg.timeDown = (long) analisis[7];

            timeUpTot += trckSeg.timeUp;
            timeDownTot += trckSeg.timeDown;
            // timeNoMov is not computed here; whatever value the segment already holds goes into
            // the total.
            timeNoMovTot += trckSeg.timeNoMov;

            trckSeg.maxAlt = analisis[4];
            trckSeg.minAlt = analisis[5];

            if (trckSeg.maxAlt > maxAltTot) maxAltTot = trckSeg.maxAlt;
            if (trckSeg.minAlt < minAltTot) minAltTot = trckSeg.minAlt;

            trckSeg.avgSpeed = analisis[1];
            trckSeg.avgSpeedPromed = trckSeg.avgSpeed;
            trckSeg.maxSpeed = analisis[10];

            if (trckSeg.maxSpeed > maxSpeedTot) maxSpeedTot = trckSeg.maxSpeed;
            // Falls back to the plain average when there is no stopped time or the stopped time is
            // at least the elapsed time. Otherwise the speed is distance per moving millisecond
            // times 1000. For example, distance 1200 over 600000 ms with 120000 ms stopped gives
            // 1000*1200/480000 = 2.5 per second.
            if (trckSeg.timeNoMov == 0 || trckSeg.timeElapse - trckSeg.timeNoMov <= 0)
                trckSeg.avgSpeedMov = trckSeg.avgSpeed;
            else trckSeg.avgSpeedMov = 1000 * trckSeg.distance / (trckSeg.timeElapse - trckSeg.timeNoMov);

            // Recomputed from the running totals on each pass, so only the value after the last
            // segment lasts.
            if (timeElapseTot > 0) avgSpeedTot = 1000.0 * distanceTot / timeElapseTot;

            trckSeg.upAlt = analisis[2];
            trckSeg.downAlt = analisis[3];
            upAltTot += trckSeg.upAlt;
            downAltTot += trckSeg.downAlt;

            if (analisis[10] > maxSpeedTot) maxSpeedTot = analisis[10];
			j++;
		}


		// The overall moving speed is set only when moving time is positive; otherwise it stays 0
		// from the reset. For example, a 3000 total over 900000 ms with 300000 ms stopped gives
		// 5.0.
		if (timeElapseTot - timeNoMovTot > 0) avgSpeedMovTot = 1000.0*distanceTot/(timeElapseTot-timeNoMovTot);


	}
}
