package com.ixdeto.tinytab.ixdeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The host's part for the USB tag receiver (test side only).
 *
 * new ReceptorUsb() adds a receiver (one interface with a bulk IN endpoint) to ShadowUsbManager
 * and grants the app permission. intentAttach() is the USB_DEVICE_ATTACHED intent Android sends to
 * the activity the manifest registers for it (ActivityMap): start it with
 * Robolectric.buildActivity(ActivityMap.class, r.intentAttach()), or hand it to a running one with
 * attach(controller) (singleTop: onNewIntent). send(frames) feeds a receiver burst to the app's bulk
 * reads and returns once IxdeToDevice has taken it and the main looper has run its messages; frame,
 * rmc and gga build frames with the checksums IxdeToDevice checks. detach() sends the detach
 * broadcast that UsbGestor listens for.
 *
 * Robolectric's own ShadowUsbDeviceConnection only hands incoming data to UsbRequest, while
 * IxdeToDevice reads with bulkTransfer: ConexionUsb, named in robolectric.properties, feeds the
 * bulk IN reads with writeIncomingData.
 */
public class ReceptorUsb {

	public final UsbDevice device;
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
	private long ultimaRafaga; // when the last burst was sent

	public ReceptorUsb() {
		ConexionUsb.ultima = null;
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface intf = new UsbInterface(0, 0, "receptor", 255, 0, 0);
		intf.setEndpoints(new Parcelable[] { in });
		UsbConfiguration conf = new UsbConfiguration(1, "conf", 0, 50);
		conf.setInterfaces(new Parcelable[] { intf });
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "ixdeto",
				"receptor", "1.0", new UsbConfiguration[] { conf }, "1", false, false, false,
				false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String pkg) {
						return "1";
					}
				});
		Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
	}

	/** USB_DEVICE_ATTACHED for this device, addressed to the activity the manifest registers for it. */
	public Intent intentAttach() {
		Intent i = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		i.putExtra(UsbManager.EXTRA_DEVICE, device);
		ResolveInfo ri = ctx.getPackageManager().queryIntentActivities(i, 0).get(0);
		i.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return i;
	}

	/** Plugs the receiver in while the registered activity is already on top. */
	public void attach(ActivityController<? extends Activity> running) {
		running.newIntent(intentAttach());
		ShadowLooper.idleMainLooper();
	}

	/** Unplugs the receiver: Android broadcasts ACTION_USB_DEVICE_DETACHED. */
	public void detach() {
		Shadows.shadowOf(usbManager).removeUsbDevice(device);
		ctx.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Writes one burst, a frame per tag, into the connection the app opened, each frame read and handled before the
	 * next. A receiver sends a burst each second, so a burst goes a second after the previous one.
	 */
	public void send(String... frames) throws InterruptedException {
		ConexionUsb c = ConexionUsb.ultima;
		if (c == null)
			throw new IllegalStateException("the app has not opened the receiver");
		Thread.sleep(Math.max(0, ultimaRafaga + 1000 - System.currentTimeMillis()));
		ultimaRafaga = System.currentTimeMillis();
		for (String frame : frames) {
			c.writeIncomingData(frame.getBytes(Charset.forName("US-ASCII")));
			c.esperaLeido(5000);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * "#user:CK,$body*CS\r\n": CS is the XOR of body, CK continues that XOR over the user's chars.
	 */
	public static String frame(String user, String body) {
		int cs = 0;
		for (char ch : body.toCharArray())
			cs ^= ch;
		int ck = cs;
		for (char ch : user.toCharArray())
			ck ^= ch;
		return String.format(Locale.US, "#%s:%02X,$%s*%02X\r\n", user, ck, body, cs);
	}

	/** RMC frame; time is UTC ms, speed in knots. */
	public static String rmc(String user, double lat, double lon, double nudos, double rumbo, long time) {
		java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(time);
		String hora = String.format(Locale.US, "%1$tH%1$tM%1$tS.00", c);
		String dia = String.format(Locale.US, "%1$td%1$tm%1$ty", c);
		return frame(user, String.format(Locale.US, "GPRMC,%s,A,%s,%.1f,%.1f,%s,,",
				hora, latLon(lat, lon), nudos, rumbo, dia));
	}

	/** GGA frame carrying the altitude in metres. */
	public static String gga(String user, double lat, double lon, double alt) {
		return frame(user, String.format(Locale.US, "GPGGA,120000.00,%s,1,08,0.9,%.1f,M,46.9,M,,",
				latLon(lat, lon), alt));
	}

	// "ddmm.mmmm,N,dddmm.mmmm,E"
	private static String latLon(double lat, double lon) {
		double a = Math.abs(lat), o = Math.abs(lon);
		return String.format(Locale.US, "%02d%07.4f,%s,%03d%07.4f,%s", (int) a, (a - (int) a) * 60,
				lat < 0 ? "S" : "N", (int) o, (o - (int) o) * 60, lon < 0 ? "W" : "E");
	}

	/** The connection's host side: data written with writeIncomingData comes out of bulk IN reads. */
	@Implements(UsbDeviceConnection.class)
	public static class ConexionUsb extends ShadowUsbDeviceConnection {
		static volatile ConexionUsb ultima;
		private final LinkedList<byte[]> entrantes = new LinkedList<byte[]>();
		private boolean leyendo;

		@Implementation
		@Override
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			ultima = this;
			return super.claimInterface(intf, force);
		}

		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
			if (ep.getDirection() != UsbConstants.USB_DIR_IN)
				return super.bulkTransfer(ep, buf, len, timeout);
			synchronized (entrantes) {
				if (entrantes.isEmpty()) {
					leyendo = true;
					entrantes.notifyAll();
					try {
						entrantes.wait(timeout);
					} catch (InterruptedException e) {
						return -1;
					}
				}
				leyendo = false;
				if (entrantes.isEmpty())
					return 0;
				byte[] c = entrantes.removeFirst();
				int n = Math.min(len, c.length);
				System.arraycopy(c, 0, buf, 0, n);
				if (n < c.length)
					entrantes.addFirst(java.util.Arrays.copyOfRange(c, n, c.length));
				return n;
			}
		}

		@Override
		public void writeIncomingData(byte[] data) {
			synchronized (entrantes) {
				entrantes.add(data);
				entrantes.notifyAll();
			}
		}

		/** Until every byte is read and the reader waits again in bulkTransfer. */
		void esperaLeido(long ms) throws InterruptedException {
			long fin = System.currentTimeMillis() + ms;
			synchronized (entrantes) {
				while (!(entrantes.isEmpty() && leyendo) && System.currentTimeMillis() < fin)
					entrantes.wait(50);
			}
		}
	}
}
