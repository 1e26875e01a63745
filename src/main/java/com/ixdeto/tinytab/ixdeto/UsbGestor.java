package com.ixdeto.tinytab.ixdeto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixdeto.tinytab.actividades.ActivityMap;

/**
 * Owns the USB receiver. On attach it opens the device and starts an IxdeToDevice reader that
 * posts each fix to the callback handler; on detach it stops the reader and tells the detach
 * handler with ActivityMap.MSG_USB_DEVICE_DETACHED.
 */
public class UsbGestor {

	private static final String TAG = "trackapp--" + UsbGestor.class.getSimpleName() + "->";

	private final UsbManager mUsbManager;
	private Handler mCallBackHandler;
	private Handler mCallBackHandlerDeattached;
	private UsbDevice mDevice;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private IxdeToDevice mIxdeToDevice;

	/** Hands each message from the reader to whichever callback handler is current. */
	private final Handler mRelayHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Handler handler = mCallBackHandler;
			if (handler != null)
				handler.sendMessage(Message.obtain(msg));
		}
	};

	/**
	 * ACTION_USB_DEVICE_DETACHED is only broadcast, never sent to an activity, so it is caught
	 * here for the whole life of the application.
	 */
	private final BroadcastReceiver mDetachReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (mDevice == null || (device != null && !mDevice.equals(device)))
				return;
			cierra();
			// Only the detach handler gets this: the fix handler expects a location in every message.
			if (mCallBackHandlerDeattached != null)
				mCallBackHandlerDeattached.sendEmptyMessage(ActivityMap.MSG_USB_DEVICE_DETACHED);
		}
	};

	/**
	 * callBackHandler receives the fixes (what 2, obj a TrackLogger2.LocationMulti); it may be
	 * set later with setCallBackHandler.
	 */
	public UsbGestor(Context ctx, Handler callBackHandler) {
		mCallBackHandler = callBackHandler;
		mUsbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		ctx.registerReceiver(mDetachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
	}

	public void setCallBackHandler(Handler handler) {
		mCallBackHandler = handler;
	}

	public void setmCallBackHandlerDeattached(Handler handler) {
		mCallBackHandlerDeattached = handler;
	}

	public boolean isAttached() {
		return mIxdeToDevice != null;
	}

	/**
	 * Opens the device carried by a USB_DEVICE_ATTACHED intent, claims its first interface with a
	 * bulk IN endpoint and starts reading. Without permission or such an interface it stays
	 * detached.
	 */
	public void onUsbAttached(Context ctx, Intent intent) {
		UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		if (device == null || mUsbManager == null)
			return;
		UsbInterface intf = buscaInterfaz(device);
		if (intf == null) {
			Log.e(TAG, "sin endpoint bulk de entrada: " + device.getDeviceName());
			return;
		}
		UsbDeviceConnection connection = mUsbManager.openDevice(device);
		if (connection == null) {
			Log.e(TAG, "no se puede abrir: " + device.getDeviceName());
			return;
		}
		if (!connection.claimInterface(intf, true)) {
			Log.e(TAG, "no se puede reclamar el interfaz");
			connection.close();
			return;
		}
		mDevice = device;
		mConnection = connection;
		mInterface = intf;
		mIxdeToDevice = new IxdeToDevice(mRelayHandler, connection, intf);
		mIxdeToDevice.start();
	}

	private static UsbInterface buscaInterfaz(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			for (int j = 0; j < intf.getEndpointCount(); j++) {
				UsbEndpoint ep = intf.getEndpoint(j);
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
						&& ep.getDirection() == UsbConstants.USB_DIR_IN)
					return intf;
			}
		}
		return null;
	}

	private void cierra() {
		if (mIxdeToDevice != null)
			mIxdeToDevice.stop();
		mIxdeToDevice = null;
		mDevice = null;
		final UsbDeviceConnection connection = mConnection;
		final UsbInterface intf = mInterface;
		mConnection = null;
		mInterface = null;
		if (connection == null)
			return;
		// The reader only notices stop() once its bulkTransfer returns, up to 1000 ms later, so
		// the connection is closed after that.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				connection.releaseInterface(intf);
				connection.close();
			}
		}, 1500);
	}
}
