/*
 * Reads a Bluetooth heart-rate strap through a singleton and turns raw byte chunks into beats per
 * minute. When the device name arrives, the Handler picks a frame parser, one for Polar straps and
 * another for everything else. The parser buffers chunks until a whole frame is present, keeps
 * readings between 25 and 225, and updates the shared HeartBeatLog. Each accepted reading
 * refreshes the display strings served through Observable, calls every CallMeHeartBeat listener
 * and checks the alarm limits. Connection state sets heartLogging and joins or leaves
 * TrackLogger2's spoken periodic reports.
 */
package com.ixdeto.tinytab.mapas;

import android.os.Handler;
import android.os.Message;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.bluetooth.BluetoothService;
import com.ixdeto.tinytab.mapas.interfaces.CallMeHeartBeat;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.SoundPlayer;
import com.ixdeto.tinytab.utilidades.TTSService;
import com.ixdeto.tinytab.utilidades.TrackDBAdapter;

import java.util.ArrayList;

public class HeartLogger implements Observable, TrackLogger.OnTTSTimeListener {

	/**
	 * Display text read by the Observable methods. It is empty until the first reading, then
	 * rebuilt from heartBeatLog by resetAllObs.
	 */
	private String bpm, bpmMax, bpmMed, bpmMin, bat;
	private final String def = "---";
	private static HeartLogger instance;
	private BluetoothService mBTService;
	private Handler stateListener;
	public static final int MSG_HB_CONNECTED = 53330;
	public static final int MSG_HB_CONNECTION_LOST = 53331;
	public static final int MSG_HB_UNABLE_CONNECT = 53332;
	private Tratador tratador;
	private AppStatus status;
	private ArrayList<CallMeHeartBeat> hblistener;
	/**
	 * Written by the parsers on the Handler's thread and replaceable through setHeartBeatLog or
	 * resetHeartBeatLog. Parsers skip frames while it is null.
	 */
	private HeartBeatLog heartBeatLog = new HeartBeatLog();
	private boolean heartLogging;

	private String hrmSound = PrefManager.getAlarma("app_ringtone_hrm");
	/**
	 * Loaded in connect and resetPreferences. Index 0 equal to 1 turns the alarm on, index 1 is
	 * the lower limit and index 2 the upper limit in bpm. It must be loaded before the first
	 * reading, because checkPulso reads it.
	 */
	private int[] maxMin;
	/**
	 * Time of the last alarm, used by checkPulso to space alarms at least 12 seconds apart.
	 */
	private long lastWarn;
	private String mConnectedDeviceName;

	public void addCallMeHeartBeat(CallMeHeartBeat cb){
		hblistener.add(cb);
	}
	
	public void removeCallMeHeartBeat(CallMeHeartBeat cb){
		hblistener.remove(cb);
	}
	
	public HeartBeatLog getHeartBeatLog(){
		return heartBeatLog;
	}
	
	public void setHeartBeatLog(HeartBeatLog hb){
		heartBeatLog = hb;
	}

	public void resetHeartBeatLog() {
		heartBeatLog = new HeartBeatLog();
	}

	public boolean isHeartLogging() {
		return heartLogging;
	}

	private HeartLogger() {
		hblistener = new ArrayList<CallMeHeartBeat>(1);
		status = AppStatus.getInstance();
		bpm = "";
		bpmMax = "";
		bpmMin = "";
		bpmMed = "";
		bat = "";
		// mHandler is a field initializer, so it is already set when this body runs. This single
		// service lasts as long as the singleton.
		mBTService = new BluetoothService(status, mHandler,
				BluetoothService.BTMsgType.ARRAYBYTE);

	}

	public static HeartLogger getHeartLogger() {
		if (instance == null) {
			instance = new HeartLogger();
		}
		return instance;
	}

	/**
	 * Connects only when not already connected and adds the listener only once across repeated
	 * calls. The alarm limits are reloaded on every call.
	 */
	public void connect(String address, Handler stateListener,
			CallMeHeartBeat hblistener) {
		this.stateListener = stateListener;
		if (mBTService.getState() != BluetoothService.STATE_CONNECTED) {
			mBTService.connect(address);
		}
		if (!this.hblistener.contains(hblistener)) {
			this.hblistener.add(hblistener);
		}
		maxMin = PrefManager.getMinMaxHxm();
	}

	public void resetPreferences() {
		maxMin = PrefManager.getMinMaxHxm();
	}

	/**
	 * Also drops every listener, so a later connect must pass its listener again.
	 */
	public void disconnect() {
		mBTService.stop();
		hblistener.clear();
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_STATE_CHANGE: // Bluetooth state change
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTED: // connected
					if (stateListener != null) {
						stateListener
								.sendEmptyMessage(HeartLogger.MSG_HB_CONNECTED);
					}
					// With speech on, joins the TrackLogger's periodic schedule, which then calls
					// onTTSTime.
					heartLogging = true;
					if (status.tts) {
						activarTTS(true);
					}
					break;
				case BluetoothService.STATE_NONE:
				case 9991:
				case BluetoothService.STATE_CONNECTING:
					heartLogging = false;
					break;
				}
				break;
			case BluetoothService.MESSAGE_READ: // data read
				final byte[] readBuf = (byte[]) msg.obj;

				// arg1 is the number of valid bytes in readBuf. Data that arrives before the
				// device name has no parser and is discarded.
				if (tratador != null && msg.arg1 > 0) {
					tratador.trataMensaje(readBuf, msg.arg1);
				}

				break;
			case BluetoothService.MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(
						"device_name");
				// A new parser is built for each device-name message, so its buffer starts empty.
				if (mConnectedDeviceName.startsWith("Polar")) {
					tratador = new TratadorPolar();
				} else {
					tratador = new TratadorHxM();
				}
				break;
			case BluetoothService.MESSAGE_UNABLE_CONNECT: // unable to connect
				if (stateListener != null) {
					stateListener
							.sendEmptyMessage(HeartLogger.MSG_HB_UNABLE_CONNECT);
				}
				heartLogging = false;
				// Leaves the announcement schedule whether or not it was ever joined.
				activarTTS(false);
				break;
			case BluetoothService.MESSAGE_CONNECTION_LOST: // connection lost
				if (stateListener != null) {
					stateListener
							.sendEmptyMessage(HeartLogger.MSG_HB_CONNECTION_LOST);
				}
				heartLogging = false;
				activarTTS(false);
				break;
			}
		}
	};

	private interface Tratador {
		void trataMensaje(byte[] readBuf, int length);
	}

	/**
	 * Parser for non-Polar straps. A frame is 5 + buff[2] bytes: three leading bytes, buff[2]
	 * payload bytes, the CRC byte and one trailing byte. The rate is at byte 12 and the battery
	 * percentage at byte 11.
	 */
	private class TratadorHxM implements Tratador {
		byte[] buff = new byte[256];
		int index = 0;

		@Override
		public void trataMensaje(byte[] readBuf, int length) {
			// A chunk that would reach 256 bytes is not copied: the buffer is emptied and that
			// chunk is lost.
			if (index + length >= 256) {
				index = 0;
			} else {
				System.arraycopy(readBuf, 0, buff, index, length);
				index += length;
				if (index > 3) {
					// Example: buff[2] = 55 gives a frame of 60 bytes, so parsing waits until 60
					// bytes are buffered. Extra bytes after the frame in the same chunk are lost
					// when index returns to 0.
					int l = 5 + ((buff[2]) & 0xff);
					if (l <= index) {
						if (heartBeatLog != null) {
							if (checkSum(buff)) {
								final int bpm = buff[12] & 0xff;
								// Readings outside 25 to 225 bpm change nothing.
								if (bpm >= 25 && bpm <= 225) {
									long time = System.currentTimeMillis();
									if (bpm > heartBeatLog.maxBpm) {
										heartBeatLog.maxBpm = bpm;
									}
									if (bpm < heartBeatLog.minBpm) {
										heartBeatLog.minBpm = bpm;
									}
									int size = heartBeatLog.bpm.size();
									// Running mean kept without storing a sum. Example: a mean of
									// 100 over 3 samples plus a new 120 gives (100*3 + 120)/4 =
									// 105.
									heartBeatLog.mediaBpm = (heartBeatLog.mediaBpm
											* size + bpm) / (size + 1);
									heartBeatLog.bpm.add(bpm);
									heartBeatLog.bpmTime.add(time);
									heartBeatLog.bat = buff[11] & 0xff;
									resetAllObs();
									for (CallMeHeartBeat cb : hblistener) {
										cb.callMe(bpm, time, heartBeatLog.maxBpm,
												heartBeatLog.minBpm,
												(int) heartBeatLog.mediaBpm);
									}
									checkPulso(bpm);
								}
							}
						}
						// The buffer is cleared after each complete frame, whether or not the
						// checksum passed.
						index = 0;
					}
				}
			}
		}
	}

	/**
	 * Parser for Polar straps, using a 64-byte buffer. A frame starts with 0xfe, byte 1 holds its
	 * total length and byte 5 the rate. Several frames may share one chunk.
	 */
	private class TratadorPolar implements Tratador {
		byte[] buff = new byte[256 / 4];
		int index = 0;

		@Override
		public void trataMensaje(byte[] readBuf, int length) {
			if (index + length >= 64) {
				index = 0;
			} else {
				System.arraycopy(readBuf, 0, buff, index, length);
				index += length;
				if (index > 3) {
					// Resynchronises by dropping everything buffered when the first byte is not
					// 0xfe.
					if (((buff[0]) & 0xff) != 0xfe) {
						index = 0;
					} else {
						int l = (buff[1]) & 0xff;
						if (l <= index) {
							// True when the buffer holds exactly one frame. Otherwise the
							// remaining bytes are moved to the front below and kept for the next
							// call.
							boolean ceroes = l == index;
							if (heartBeatLog != null) {
								// This checks the size of the buffered frame.
								if (l > 5 && ((buff[0]) & 0xff) == 0xfe) {
									final int bpm = buff[5] & 0xff;
									if (bpm >= 25 && bpm <= 225) {
										long time = System.currentTimeMillis();
										if (bpm > heartBeatLog.maxBpm) {
											heartBeatLog.maxBpm = bpm;
										}
										if (bpm < heartBeatLog.minBpm) {
											heartBeatLog.minBpm = bpm;
										}
										int size = heartBeatLog.bpm.size();
										heartBeatLog.mediaBpm = (heartBeatLog.mediaBpm
												* size + bpm) / (size + 1);
										heartBeatLog.bpm.add(bpm);
										heartBeatLog.bpmTime.add(time);
										// Bits 5 and 6 of byte 4 give a level from 0 to 3, scaled
										// to a percentage. Example: 0x60 gives level 3, so 3*100/3
										// = 100; 0x20 gives level 1, so 33 after integer division.
										heartBeatLog.bat = (((buff[4] & 0x7f) >> 5) * 100) / 3;
										resetAllObs();
										for (CallMeHeartBeat cb : hblistener) {
											cb.callMe(bpm, time, heartBeatLog.maxBpm,
													heartBeatLog.minBpm,
													(int) heartBeatLog.mediaBpm);
										}
										checkPulso(bpm);
									}
								}
							}
							if (ceroes) {
								index = 0;
							} else {
								// keep the bytes of the next packet
								System.arraycopy(buff, l, buff, 0, index-l);
								index -= l;
							}

						}
					}

				}
			}
		}
	}

	

	/**
	 * Alarms only while the limits are on and at most once every 12 seconds. With speech on, it
	 * speaks the rate in the over-limit or under-limit phrase; otherwise it plays the configured
	 * ringtone.
	 */
	private void checkPulso(int pulso) {
		long hora = System.currentTimeMillis();
		if (hora - lastWarn > 12000 && maxMin[0] == 1) {
			if (pulso > maxMin[2] || pulso < maxMin[1]) {
				lastWarn = hora;
				if (status.tts) {
					TTSService mTts = TTSService.getTTSService();
					String pul;
					if (pulso > maxMin[2]) {
						pul = String.format(status.getString(R.string.tts_hrm_max), pulso);
					} else {
						pul = String.format(status.getString(R.string.tts_hrm_min), pulso);
					}
					mTts.play(pul, 1);
				} else {
					SoundPlayer.playAlarm(hrmSound);
				}
			}
		}
	}


	/**
	 * Byte 2 is the payload length: the payload is bytes 3 to 2 + length and the expected CRC sits
	 * at 3 + length. The call happens only once 5 + length bytes are buffered, so that index lies
	 * within the data read.
	 */
	private boolean checkSum(final byte[] readBuf) {
		boolean res = false;
		if (readBuf.length >= 5) {
			int l = 3 + ((readBuf[2]) & 0xff);
			byte checkSum = readBuf[l];
			// CRC-8 over the payload (polynomial 0x8c, reflected)
			byte crc = 0;
			for (int j = 3; j < l; j++) {
				crc = (byte) (readBuf[j] ^ crc);
				for (int i = 0; i < 8; ++i) {
					if ((crc & 0x01) != 0) {
						crc = (byte) (((crc & 0xff) >> 0x01) ^ 0x8c);
					} else {
						crc = (byte) ((crc & 0xff) >> 0x01);
					}
				}
			}
			if (crc == checkSum) {
				res = true;
			}
		}
		return res;
	}

	@Override
	public String dameValor(int id) {
		String res = "";
		switch (id) {
		case 0:
			res = bpm;
			break;
		case 1:
			res = bpmMin;
			break;
		case 2:
			res = bpmMax;
			break;
		case 3:
			res = bpmMed;
			break;
		case 4:
			res = bat;
			break;
		}
		return res;
	}

	@Override
	public String dameDescr(int id) {
		String res = "";

		return res;
	}

	@Override
	public String dameUnidades(int id) {
		String res = "";
		switch (id) {
		case 0:
		case 1:
		case 2:
		case 3:
			res += "bpm";
			break;
		case 4:
			res += "%";
			break;
		}
		return res;
	}

	@Override
	public String dameValorDecimales(int id) {
		return "";
	}

	@Override
	public String dameValorPelon(int id) {
		String res = "";
		switch (id) {
		case 0:
			res = bpm;
			break;
		case 1:
			res = bpmMin;
			break;
		case 2:
			res = bpmMax;
			break;
		case 3:
			res = bpmMed;
			break;
		case 4:
			res = bat;
			break;

		}
		return res;
	}

	/**
	 * Called after every accepted reading, so the display strings always match heartBeatLog.
	 */
	private void resetAllObs() {
		setBpm();
		setBpmMax();
		setBpmMin();
		setBpmMed();
		setBat();
	}

	/**
	 * Takes the most recent sample, or "---" when the log has none.
	 */
	private void setBpm() {
		int tam = heartBeatLog.bpm.size();
		if (tam > 0) {
			bpm = heartBeatLog.bpm.get(tam - 1) + "";
		} else {
			bpm = def;
		}
	}

	private void setBpmMax() {
		bpmMax = heartBeatLog.maxBpm + "";
	}

	private void setBpmMin() {
		bpmMin = heartBeatLog.minBpm + "";
	}

	private void setBpmMed() {
		bpmMed = (int) heartBeatLog.mediaBpm + "";
	}

	private void setBat() {
		bat = heartBeatLog.bat + "";
	}

	/**
	 * Adds or removes this singleton as a listener of TrackLogger2's logger for periodic
	 * announcements.
	 */
	private void activarTTS(boolean on) {
		TrackLogger tl = TrackLogger2.getTrackLogger();
		if (on)
			tl.addOnTTSListener(instance);
		else
			tl.removeOnTTSListener(instance);
	}

	/**
	 * Reading history for one session: bpm and time lists kept at equal length, the running
	 * maximum, minimum and mean, the last battery value, and the owning track id (-1 by default).
	 */
	public static class HeartBeatLog {

		/**
		 * Starts at Integer.MAX_VALUE so the first reading becomes the minimum; maxBpm starts at 0
		 * for the same reason.
		 */
		public int minBpm = Integer.MAX_VALUE;
		public int maxBpm;
		public float mediaBpm;
		public ArrayList<Integer> bpm = new ArrayList<Integer>();
		public ArrayList<Long> bpmTime = new ArrayList<Long>();
		public int bat;
		public int lastBpmInDB;
		public long trackId = -1;
		/**
		 * Cursor into bpmTime left by the previous mejorPulso call, so lookups for rising times
		 * resume where the last one stopped.
		 */
		int index;

		/**
		 * Saves on a new thread and returns at once. Any exception is swallowed, so the caller is
		 * never told of a failure.
		 */
		public void updateDB() {
			new Thread() {
				@Override
				public void run() {
					try {
						TrackDBAdapter.getTrackDBAdapter().insertHeartLog(
								HeartBeatLog.this);
					} catch (Exception e) {
					}
				};
			}.start();
		}

		/**
		 * Returns null when loading throws.
		 */
		public static HeartBeatLog fromDB(long trackId) {
			HeartBeatLog res = null;
			try {
				res = TrackDBAdapter.getTrackDBAdapter().getHeartLog(trackId,
						true);
			} catch (Exception e) {
			}
			return res;
		}

		/**
		 * Returns the reading in force at time: the last sample not later than time, if it is
		 * under 4000 ms old, else -1. Needs at least two samples. Example: times 0, 1000 and 2000
		 * with the cursor at 0: time 2500 scans to index 2 and returns its bpm (500 ms old). A
		 * following call for 1500 finds the cursor's 2000 is later, resets the cursor to 0 and
		 * recurses, stopping at index 1.
		 */
		public int mejorPulso(long time) {
			int ret = -1;
			int tam = bpmTime.size() - 1;
			if (tam > 0) {
				final long test = bpmTime.get(index);
				if (time >= test) {
					int temp = index;
					while (temp < tam) {
						temp++;
						if (bpmTime.get(temp) > time) {
							temp--;
							break;
						}
					}
					index = temp;
					
					if (time - bpmTime.get(temp) < 4000) {
						ret = bpm.get(temp);
					}
				}else if(time > bpmTime.get(0)){
					index = 0;
					ret = mejorPulso(time);
				}
			}
			return ret;
		}
	}

	@Override
	public void onTTSTime() {
		if (heartLogging) {
			TTSService mTts = TTSService.getTTSService();
			String pul = String.format(status.getString(R.string.tts_hrm), bpm);
			mTts.play(pul, 1);
			String pulMed = String.format(status.getString(R.string.tts_hrm_avg), bpmMed);
			mTts.play(pulMed, 1);
		}

	}

}
