/*
 * Reads position reports from a USB bulk-in endpoint and turns them into per-user locations. After
 * construction, start() launches a reader thread that pulls chunks of up to 64 bytes and feeds
 * them to manageBuffer2, which assembles '#'-prefixed frames. Each complete frame goes to
 * trataMensaje2, which splits off the user and checksum header and dispatches RMC or GGA
 * sentences. A valid RMC updates that user's stored location and posts a copy to the Handler with
 * what = 2. stop() sets a flag that the thread checks once per loop. All buffer and map state is
 * touched only from the reader thread.
 */
package com.ixdeto.tinytab.ixdeto;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixdeto.tinytab.mapas.TrackLogger2;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TimeZone;

public class IxdeToDevice {
    private static final String TAG = "trackapp--" + IxdeToDevice.class.getSimpleName() + "->";
    private final int BUFF_SIZE = 256;
    private final Handler mHandler;
    private final WaiterThread mWaiterThread = new WaiterThread();
    private final UsbDeviceConnection mDeviceConnection;
    private final UsbEndpoint mEndpointIn;
    /**
     * Frame accumulator; mBufferIndex2 is its fill length and is reset to 0 whenever a frame
     * completes, overflows or restarts.
     */
    private byte[] mBuilder2 = new byte[256];
    private int mBufferIndex2;
    /**
     * Per-user location, created by the first valid-header RMC for that user and then mutated in
     * place by later RMC and GGA sentences.
     */
    private HashMap<String, TrackLogger2.LocationMulti> currentLocationSet = new HashMap<String, TrackLogger2.LocationMulti>();

    public IxdeToDevice(Handler handler, UsbDeviceConnection deviceConnection, UsbInterface intf) {
        mHandler = handler;
        mDeviceConnection = deviceConnection;
        final int count = intf.getEndpointCount();
        UsbEndpoint epIn = null;
        for (int i = 0; i < count; i++) {
            final UsbEndpoint ep = intf.getEndpoint(i);
            // If the interface has several bulk IN endpoints, the loop keeps the last one.
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    epIn = ep;
                }
            }
        }
        if (epIn == null) {
            final String msg = "not all endpoints found";
            Log.e(TAG, msg);
            throw new IllegalArgumentException(msg);
        }
        mEndpointIn = epIn;
        // This works even though formatoDelTexto is declared lower down: field initializers run
        // before the constructor body. Parsing in UTC makes RMC times absolute.
        formatoDelTexto.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void start() {
        mWaiterThread.start();
    }

    /**
     * The thread exits at the top of its next loop, so stopping can take up to one pending
     * transfer, which has a 1000 ms timeout. The shared lock on the thread object makes the flag
     * visible across threads.
     */
    public void stop() {
        synchronized (mWaiterThread) {
            mWaiterThread.mStop = true;
        }
    }

    private class WaiterThread extends Thread {
        public boolean mStop;

        @Override
        public void run() {
            byte[] b = new byte[64];
            while (true) {
                synchronized (this) {
                    if (mStop) {
                        break;
                    }
                }

                int rc = mDeviceConnection.bulkTransfer(mEndpointIn, b, b.length, 1000);
                // A return of 0 or less (timeout or error) is ignored and the loop simply polls
                // again.
                if (rc > 0) {
                    manageBuffer2(b, rc);
                }

            }
        }
    }

    private void manageBuffer2(byte b[], int rc) {

        // cas del desbordamiento
        if (mBufferIndex2 + rc >= BUFF_SIZE) {
            mBufferIndex2 = 0;
        } else {
            if (b[0] == '#')
                mBufferIndex2 = 0;

            // cargo el buffer
            System.arraycopy(b, 0, mBuilder2, mBufferIndex2, rc);
            mBufferIndex2 += rc;

            // compruebo si ya hay trama nmea
            if (mBufferIndex2 > 6
                    && mBuilder2[mBufferIndex2 - 5] == '*' && mBuilder2[0] == '#') {
                String res = new String(Arrays.copyOfRange(mBuilder2, 0,
                        mBufferIndex2), Charset.forName("US-ASCII"));
                trataMensaje2(res);
                mBufferIndex2 = 0;
            }

        }

    }

    // Message: '#' + user + separator + 2-digit hex checksum, ',' and the NMEA sentence
    private void trataMensaje2(String mensaje) {
        String[] sentencias = mensaje.split(",");

        if (sentencias.length < 2)
            return;

        int lon = sentencias[0].length();
        if (lon < 4)
            return;

        // Header example "#bob:3F": lon is 7, user is "bob" (characters 1 to 3, skipping one
        // separator) and ck is 0x3F from the last two characters.
        String user = sentencias[0].substring(1, lon - 3);
        int ck = 0;
        try {
            ck = Integer.parseInt(sentencias[0].substring(lon - 2, lon), 16);
        } catch (NumberFormatException e) {
            return;
        }
        // Drops the header and its comma, leaving the raw NMEA sentence for the checksum test.
        mensaje = mensaje.substring(lon + 1); // quito la cabecera
        String nmea = mensaje;

        TrackLogger2.LocationMulti loc;

        loc = currentLocationSet.get(user);

        if (sentencias[1].startsWith("$GPGGA")) {

            // GGA is ignored until an RMC has created this user's entry. When used, it only sets
            // altitude on the stored object and sends no message.
            if (loc != null)
                trataGGA2(sentencias, nmea.trim(), loc, ck);

        } else if (sentencias[1].startsWith("$GPRMC")) {

            if (loc == null) {
                loc = new TrackLogger2.LocationMulti("gps");
                loc.setUser(user);
                currentLocationSet.put(user, loc);
            }

            if (trataRMC2(sentencias, nmea.trim(), loc, ck) && mHandler != null) {
                Message msg = mHandler.obtainMessage();
                msg.what = 2;

                // A fresh copy is posted so that the Handler's object is not changed by later
                // sentences that mutate the stored one.
                loc = new TrackLogger2.LocationMulti(loc);
                loc.setUser(user);
                msg.obj = loc;
                mHandler.sendMessage(msg);
            }

        }

    }

    /**
     * Indexes are shifted by one because valores[0] is the header: [2] is time, [4]/[5] latitude,
     * [6]/[7] longitude, [8] speed, [9] course and [10] date. All values are parsed before any
     * setter runs, so on any failure loc is left unchanged and false is returned.
     */
    private boolean trataRMC2(String[] valores, String nmea,
            TrackLogger2.LocationMulti loc, int ck) {

        if (!checkSum(nmea, loc.getUser(), ck))
            return false;
        if (valores.length < 13)
            return false;

        double lat;
        double lon;
        float velo = 0;
        float bearing = 0;
        long hora;

        try {
            lat = latitud(valores[4], valores[5]);
            lon = longitud(valores[6], valores[7]);

            if (valores[8].length() > 0)
                velo = Float.parseFloat(valores[8]) * 0.514444f; // kt to m/s
            if (valores[9].length() > 0)
                bearing = Float.parseFloat(valores[9]);

            hora = getTime(valores[2], valores[10]);
        } catch (Exception e) {
            return false;
        }

        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setSpeed(velo);
        loc.setBearing(bearing);
        loc.setTime(hora);
        return true;
    }

    private void trataGGA2(String[] valores, String nmea,
            TrackLogger2.LocationMulti loc, int ck) {
        // Altitude is valores[10] because of the same one-field header shift; a non-numeric value
        // leaves the location untouched.
        if (valores.length >= 16)
            if (checkSum(nmea, loc.getUser(), ck)) {

                double alt;
                try {
                    alt = Double.parseDouble(valores[10]);
                } catch (Exception e) {
                    return;
                }
                loc.setAltitude(alt);
            }
    }

    /**
     * First checks the standard NMEA checksum, the XOR of the characters between '$' and '*',
     * against the two trailing hex digits. It then XORs in the user's characters and requires the
     * header's ck. Example: a sentence checksum of 0x4A with user "A" (0x41) needs ck 0x0B.
     */
    private boolean checkSum(String nmea, String user, int ck) {
        int l = nmea.length();
        if (l < 5)
            return false;
        int cs = 0;
        try {
            cs = Integer.parseInt(nmea.substring(l - 2, l), 16);
        } catch (Exception e) {
            return false;
        }

        int s = 0;
        char c;
        for (int i = 1; i < l - 3; i++) {
            c = nmea.charAt(i);
            s ^= c;

        }
        if (s == cs) {
            l = user.length();
            for (int i = 0; i < l; i++) {
                c = user.charAt(i);
                s ^= c;
            }
            return (s == ck);
        }
        return false;
    }

    /**
     * Joins hhmmss, dropping any fractional seconds, with ddMMyy and parses the result in UTC. For
     * example, "123519" plus "230394" gives 12:35:19 on 23 Mar 1994 UTC. If parsing fails it falls
     * back to the current time, but a time shorter than 6 characters throws and trataRMC2 rejects
     * the sentence.
     */
    private long getTime(String hora, String dia) {

        long t;
        try {
            t = formatoDelTexto.parse(hora.substring(0, 6) + dia).getTime();
        } catch (ParseException e) {
            t = System.currentTimeMillis();
        }

        return t;
    }

    private SimpleDateFormat formatoDelTexto = new SimpleDateFormat("HHmmssddMMyy");

    /**
     * Converts ddmm.mmmm to signed degrees. For example, "4807.038" with "N" gives 48 + 7.038/60 =
     * 48.1173; "S" makes the result negative.
     */
    private static double latitud(String lat, String ltr) {
        double res = Double.parseDouble(lat.substring(0, 2));
        res += Double.parseDouble(lat.substring(2, lat.length())) / 60.0;
        if (ltr.equals("S"))
            res = -res;
        return res;
    }

    /**
     * Converts dddmm.mmmm to signed degrees. For example, "01131.000" with "E" gives 11 + 31/60 =
     * 11.5167; "W" makes the result negative.
     */
    private static double longitud(String lat, String ltr) {
        double res = Double.parseDouble(lat.substring(0, 3));
        res += Double.parseDouble(lat.substring(3, lat.length())) / 60.0;
        if (ltr.equals("W"))
            res = -res;
        return res;
    }

}
