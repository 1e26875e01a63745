package com.ixdeto.tinytab.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial port (SPP) client over Bluetooth RFCOMM, used by the external GPS (GpsManager) and the
 * heart-rate strap (HeartLogger). One thread connects, another reads; everything they learn
 * reaches the caller's handler as messages:
 * 8881 state change (arg1 the new state, 9990-9993), 8882 data read (arg1 the length; obj a String
 * holding one whole NMEA line in STRING mode, or a byte[] in ARRAYBYTE mode), 8884 device name
 * (Bundle "device_name"), 8885 unable to connect, 8886 connection lost.
 */
public class BluetoothService {

	private static final String TAG = "oruxmaps--" + BluetoothService.class.getSimpleName() + "-->";

	/**
	 * STRING hands on whole text lines, ARRAYBYTE the raw chunks as they are read.
	 */
	public enum BTMsgType {
		STRING, ARRAYBYTE
	}

	// UUID del perfil de puerto serie
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// estados
	public static final int STATE_NONE = 9990;
	public static final int STATE_CONNECTING = 9992;
	public static final int STATE_CONNECTED = 9993;

	// mensajes al handler
	public static final int MESSAGE_STATE_CHANGE = 8881;
	public static final int MESSAGE_READ = 8882;
	public static final int MESSAGE_DEVICE_NAME = 8884;
	public static final int MESSAGE_UNABLE_CONNECT = 8885;
	public static final int MESSAGE_CONNECTION_LOST = 8886;

	/**
	 * Longest line kept in STRING mode; a longer run without end of line is dropped.
	 */
	private static final int MAX_LINEA = 256;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private final BTMsgType mTipo;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothService(Context context, Handler handler, BTMsgType tipo) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mTipo = tipo;
		mState = STATE_NONE;
	}

	/**
	 * 0 when Bluetooth is on, 1 when the device has no adapter, 2 when it is switched off.
	 */
	public static int isBTEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return 1;
		return adapter.isEnabled() ? 0 : 2;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Drops any current connection and starts connecting to the device with this MAC address.
	 */
	public synchronized void connect(String mac) {
		cancelaHilos();
		BluetoothDevice device = mAdapter.getRemoteDevice(mac);
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	public synchronized void stop() {
		cancelaHilos();
		setState(STATE_NONE);
	}

	private void cancelaHilos() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, ConnectThread desde) {
		// A connect() or stop() arrived meanwhile: this socket is no longer wanted.
		if (mConnectThread != desde) {
			cierra(socket);
			return;
		}
		mConnectThread = null;
		// The name goes out before the state and the data, so the receiver can pick its parser
		// first.
		String nombre = device.getName();
		Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", nombre != null ? nombre : device.getAddress());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
	}

	private synchronized void fallo(Thread hilo, int mensaje) {
		// Only the current thread reports; one cancelled by connect() or stop() stays silent.
		if (hilo != mConnectThread && hilo != mConnectedThread)
			return;
		mConnectThread = null;
		mConnectedThread = null;
		mHandler.sendEmptyMessage(mensaje);
		setState(STATE_NONE);
	}

	private static void cierra(BluetoothSocket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			Log.e(TAG, "error cerrando socket");
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			try {
				synchronized (this) {
					mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				}
				// Discovery slows the connection down.
				mAdapter.cancelDiscovery();
				mSocket.connect();
			} catch (Exception e) {
				Log.e(TAG, "no se puede conectar: " + e.getMessage());
				cancel();
				fallo(this, MESSAGE_UNABLE_CONNECT);
				return;
			}
			connected(mSocket, mDevice, this);
		}

		synchronized void cancel() {
			cierra(mSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private volatile boolean cancelado;
		private boolean descartando;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			StringBuilder linea = new StringBuilder();
			try {
				InputStream in = mSocket.getInputStream();
				while (!cancelado) {
					int n = in.read(buffer);
					if (n < 0)
						throw new IOException("fin del stream");
					if (mTipo == BTMsgType.ARRAYBYTE) {
						mHandler.obtainMessage(MESSAGE_READ, n, -1, Arrays.copyOf(buffer, n)).sendToTarget();
					} else {
						troceaLineas(buffer, n, linea);
					}
				}
			} catch (IOException e) {
				if (!cancelado) {
					Log.e(TAG, "conexion perdida: " + e.getMessage());
					cierra(mSocket);
					fallo(this, MESSAGE_CONNECTION_LOST);
				}
			}
		}

		/**
		 * A '$' starts a new sentence and an end of line closes it; each closed sentence goes out
		 * alone.
		 */
		private void troceaLineas(byte[] buffer, int n, StringBuilder linea) {
			for (int i = 0; i < n; i++) {
				char c = (char) (buffer[i] & 0xff);
				if (c == '$') {
					linea.setLength(0);
					descartando = false;
				}
				if (c == '\n' || c == '\r') {
					descartando = false;
					if (linea.length() > 0) {
						String s = linea.toString();
						mHandler.obtainMessage(MESSAGE_READ, s.length(), -1, s).sendToTarget();
						linea.setLength(0);
					}
				} else if (!descartando && linea.length() < MAX_LINEA) {
					linea.append(c);
				} else {
					linea.setLength(0);
					descartando = true;
				}
			}
		}

		void cancel() {
			cancelado = true;
			cierra(mSocket);
		}
	}
}
