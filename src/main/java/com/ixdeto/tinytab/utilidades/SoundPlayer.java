/*
 * Gives alert feedback: short vibration patterns, a ringtone alarm stopped after five seconds, and
 * waypoint audio clips played in sequence on a background thread. Sound paths are wrapped in upVol
 * and downVol, which push a stream to full volume and later restore it, but only when the
 * volume_max setting is on. alarmaWpt chooses between the waypoint ringtone and the waypoint's
 * audio clips, and uses lastSound and noSound to keep a clip list from restarting while one is
 * running.
 */
package com.ixdeto.tinytab.utilidades;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.WaypointExtension;

import java.util.ArrayList;
import java.util.HashMap;

public class SoundPlayer {

    /**
     * Volume each stream had before its last upVol, keyed by stream type; each upVol overwrites
     * the entry and downVol reads it back.
     */
    private static HashMap<Integer, Integer> previos = new HashMap<Integer, Integer>();
    /**
     * True while a playList thread runs; alarmaWpt sets it and the thread clears it when it
     * finishes.
     */
    static boolean noSound = false;
    private static long lastSound = 0;

    public static boolean vibra = true;

    public static void vibra() {
        if (vibra) {
            try {
                Vibrator vb = (Vibrator) AppStatus.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                // The pattern starts with a delay: wait 100 ms, buzz 100, pause 100, buzz 100; -1
                // means no repeat. Any failure turns vibration off for the rest of the process.
                vb.vibrate(new long[]{100l, 100l, 100l, 100l}, -1);
            } catch (Exception e) {
                vibra = false;
            }
        }
    }

    public static void vibra2() {
        if (vibra) {
            try {
                Vibrator vb = (Vibrator) AppStatus.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                vb.vibrate(new long[]{0l, 30l}, -1);
            } catch (Exception e) {
                vibra = false;
            }
        }
    }

    public static void upVol(int tipo) {
        AppStatus st = AppStatus.getInstance();
        if (st.volume_max) {
            AudioManager am = (AudioManager) st.getSystemService(Context.AUDIO_SERVICE);
            // save prev volume
            previos.put(tipo, am.getStreamVolume(tipo));
            int maxA = am.getStreamMaxVolume(tipo);
            am.setStreamVolume(tipo, maxA, 0);
        }
    }

    public static void downVol(int tipo) {
        AppStatus st = AppStatus.getInstance();
        if (st.volume_max) {
            AudioManager am = (AudioManager) st.getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(tipo, previos.get(tipo), 0);
        }
    }

    public static void playAlarm(String alarma) {
        Uri alert = null;
        // A null name falls back to the default notification sound, then to the default alarm
        // sound.
        if (alarma != null) alert = Uri.parse(alarma);
        else {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alert == null) alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }

        if (alert != null) {
            final Ringtone rt = RingtoneManager.getRingtone(AppStatus.getInstance(), alert);
            if (rt != null) {
                upVol(rt.getStreamType());
                rt.play();
                // stop after 5 secs
                new Thread() {
                    public void run() {
                        try {
                            sleep(5000);
                        } catch (InterruptedException e) {
                        }
                        if (rt != null && rt.isPlaying()) rt.stop();
                        // The volume is restored even when the ringtone already ended by itself.
                        downVol(rt.getStreamType());
                    }

                }.start();
            }
        }
    }

    public synchronized static void alarmaWpt(PuntoInteresMapa poi, boolean activaSonidoWpts) {
        
        ArrayList<String> audios = null;
        
        // Only AUDIO extensions are collected; if sounds are off or none are found, the configured
        // waypoint ringtone plays instead.
        if (activaSonidoWpts && poi.extensiones.size() > 0) {
            audios = new ArrayList<String>();
            for (WaypointExtension ext : poi.extensiones)
                if (ext.tipo.equals(WaypointExtension.TIPO.AUDIO))
                    audios.add(ext.getData());
        }
        if (audios == null || audios.size() == 0)
            SoundPlayer.playAlarm(PrefManager.getAlarma("app_ringtone_wpt"));
        else {
            long t = System.currentTimeMillis();
            // A list starts only if none is playing or the last start was over 120 s ago, and
            // never within 20 ms of it; a call 30 s into a running list is dropped.
            if (t - lastSound > 120000 || !noSound) {
            	if(t - lastSound > 20) {
            		lastSound = t;
            		noSound = true;
            		playList(audios);
            	}
            }
        }
    }

    private static void playList(final ArrayList<String> lista) {
        new Thread() {
            final MediaPlayer mp = new MediaPlayer();

            // Each clip waits up to 120 s. The completion and error listeners interrupt this
            // thread, so the catch removes the head of the list and moves on to the next clip. The
            // caller's list is emptied as it plays.
            public synchronized void run() {
            	mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					public boolean onError(MediaPlayer mp, int what, int extra) {
						interrupt();
						return false;
					}
				});
            	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						interrupt();		
					}
				});
            	
            	
            	SoundPlayer.upVol(AudioManager.STREAM_MUSIC);
                while(true) {
                	try {
	                    mp.setDataSource(lista.get(0));
	                    mp.prepare();
	                    mp.start();
	                    this.wait(120000);

                	}
                	catch(Exception e) {
                		if(e instanceof InterruptedException) {
                			mp.reset();
                            lista.remove(0);
                            if (lista.size() > 0) continue;
                		} else {
                			Log.e("oruxmaps-->",e.getMessage());
                		}
                	}
            		// Reached when the list runs out, a wait times out, or another exception
            		// occurs; noSound is cleared so alarmaWpt can start again.
            		mp.release();
    	    		SoundPlayer.downVol(AudioManager.STREAM_MUSIC);
    	    		noSound = false;
            		return;
            	}
            }
        }.start();
    }
}
