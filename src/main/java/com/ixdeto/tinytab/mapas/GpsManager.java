/*
 * Supplies GPS fixes from either Android's GPS provider or an external NMEA receiver reached over
 * Bluetooth, through one lazily created singleton. On the external path, connect builds a
 * BluetoothService that posts text lines to a private Handler, and trataMensaje routes $GPGGA and
 * $GPRMC sentences to parsers that check the checksum and write into the shared currentLocation.
 * Only a GGA sentence delivers a fix, as a copy, to the listener stored by requestLocationUpdates.
 * Speed and bearing from RMC therefore reach the listener with the next GGA.
 */
package com.ixdeto.tinytab.mapas;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.bluetooth.BluetoothService;

public class GpsManager {
	
	/**
	 * Shared by both parsers. RMC writes speed and bearing here and GGA writes position, altitude
	 * and time. Listeners get a copy, so later sentences don't change a fix already delivered.
	 */
	private Location currentLocation;
	private AppStatus status;
	private LocationManager locationManager;
	private LocationListener gpsListener;
	public boolean requestingUpdates;
	private BluetoothService mBTService;	
	private Handler mHandler;
	public static final int MSG_EXTERNAL_CONNECTED = 33330;
	public static final int MSG_CONNECTION_LOST = 33331;
	public static final int MSG_UNABLE_CONNECT = 33332;
	private Handler stateListener;
	private String mConnectedDeviceName = "";	
	
	
	private static GpsManager instance;
	
	private GpsManager(){
		currentLocation = new Location("gps");
		status = AppStatus.getInstance(); 
		locationManager = (LocationManager)status.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public static GpsManager getGpsManager(){
		if (instance == null){
			instance = new GpsManager();
		}
		return instance;
	}

	/**
	 * The handler and BluetoothService are built only on the first call, so later calls reuse the
	 * service and only replace stateListener. disconnect and the external isProviderEnabled need
	 * this to have run, since mBTService is null until then.
	 */
	public void connect(String address, Handler stateListener){
		this.stateListener = stateListener;
		if (mHandler == null){
			 initHandler();
			 mBTService = new BluetoothService(status, mHandler, BluetoothService.BTMsgType.STRING);
		 }
		mBTService.connect(address);
	}
	
	public void disconnect(){
		mBTService.stop();
	}
	
	
	/**
	 * With external true, the listener is only stored and is then fed by trataGGA. minTime,
	 * minDistance and looper apply only to the built-in provider.
	 */
	public void requestLocationUpdates(boolean external, long minTime, float minDistance, LocationListener listener,  Looper looper){
		if (external){
			gpsListener = listener;
		}else{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance,  listener,  looper);
		}
		requestingUpdates = true;
	}
	
	/**
	 * The path depends on whether an external listener is stored, not on the listener passed in.
	 * If one is stored, it is cleared and the LocationManager is not touched.
	 */
	public void removeUpdates(LocationListener listener){
		if(gpsListener != null){
			gpsListener = null;
		}else{
			locationManager.removeUpdates(listener);
		}
		requestingUpdates = false;
	}
	
	
	/**
	 * For the external source, enabled means the Bluetooth link is connected, and provider is
	 * ignored.
	 */
	public boolean isProviderEnabled(boolean external, String provider){
		boolean res;
		if (external){
			res = mBTService.getState() == BluetoothService.STATE_CONNECTED; 
		}else{
			res = locationManager.isProviderEnabled(provider);
		}
		return res;
	}
	
	
	public String getmConnectedDeviceName(){
		return mConnectedDeviceName;
	}
	
	
/*****************************************************************************************	
 * PRIVATE
 ****************************************************************************************/	
	
	private void initHandler(){
		// Of all state changes, only the connected state is passed on to stateListener; other
		// states are ignored.
		mHandler = new Handler() {	            
	        @Override
	        public void handleMessage(Message msg) {	            	
	            switch (msg.what) {	            	            	
	            	case BluetoothService.MESSAGE_STATE_CHANGE: // Bluetooth state change
	                switch (msg.arg1) {
		                case BluetoothService.STATE_CONNECTED: // connected
		                	if(stateListener!=null){
		                		stateListener.sendEmptyMessage(MSG_EXTERNAL_CONNECTED);
		                	}
		                    break;
	                }
	                break;
	            	case BluetoothService.MESSAGE_READ: // data read
				trataMensaje((String)msg.obj, msg.arg1);

	            	break;
	            case BluetoothService.MESSAGE_DEVICE_NAME:
	                // save the connected device's name
	                	mConnectedDeviceName = msg.getData().getString("device_name");
	                break;
	            case BluetoothService.MESSAGE_UNABLE_CONNECT: // unable to connect
	            	if(stateListener!=null){
	            		stateListener.sendEmptyMessage(MSG_UNABLE_CONNECT);
	            	}	            		            		            	
	            	break;
	            case BluetoothService.MESSAGE_CONNECTION_LOST: // connection lost
	            	if(stateListener!=null){
	            		stateListener.sendEmptyMessage(MSG_CONNECTION_LOST);
	            	}	            	
	            	break;		            	
	            }
	        }
	    };	
	}
	
	
	private void trataMensaje(String mensaje, int size){		
		// Lines are ignored while no external listener is set, and arg1, the byte count, must
		// exceed 6, the length of the sentence tag.
		if(gpsListener!=null && size>6){						
			if(mensaje.startsWith("$GPGGA")){				
				trataGGA(mensaje.trim());				
			}else if(mensaje.startsWith("$GPRMC")){								
				trataRMC(mensaje.trim());
			}
		}
	}
	
	/**
	 * Parses a $GPGGA sentence.
	 * Fields used: 2 -- Latitude
	 * 				3 -- N or S (North or South) 
	 * 				4 -- Longitude 
	 * 				5 -- E or W (East or West) 
	 *				9 -- Antenna Altitude above/below mean sea level (geoid)
	 * @param data
	 */
	private void trataGGA(String data){
		if(checkSum(data)){
			String[] ggaSplit = data.split(",");
			// Needs exactly 15 comma fields and non-empty latitude, longitude and altitude;
			// otherwise the sentence is dropped and no one is notified.
			if(ggaSplit.length==15 && ggaSplit[2].length()>0 && ggaSplit[4].length()>0 && ggaSplit[9].length()>0){
				double altitud;
				double latitud;
				double longitud;
				// Any parse failure, including a coordinate too short for substring, discards the
				// whole sentence, so no partial fix is stored.
				try{								
					altitud = Double.parseDouble(ggaSplit[9]);
					latitud = latitud(ggaSplit[2], ggaSplit[3]);
					longitud = longitud(ggaSplit[4], ggaSplit[5]);									
				}catch (Exception e) {
					return;
				}				
				currentLocation.setAltitude(altitud);
				currentLocation.setLatitude(latitud);
				currentLocation.setLongitude(longitud);
				// The time stamp is the phone's clock at parse time, not the time carried in the
				// sentence.
				currentLocation.setTime(System.currentTimeMillis());
				gpsListener.onLocationChanged(new Location(currentLocation));
			}					
		}
	}
	
	/**
	 * Parses a $GPRMC sentence.
	 * Fields used: 7 -- Speed in knots 
	 * 				8 -- Course made good. True
	 * @param data
	 */
	private void trataRMC(String data){
		if(checkSum(data)){
			String[] rmcSplit = data.split(",");
			// If the speed or course field is empty, the previous speed and bearing stay in place.
			if(rmcSplit.length>=12 && rmcSplit[7].length()>0 && rmcSplit[8].length()>0){
				float speed;
				float bearing;
				try{
					speed = Float.parseFloat(rmcSplit[7]) * 0.514444f; //Conversion to m/s
					bearing = Float.parseFloat(rmcSplit[8]);
				}catch (Exception e) {
					return;
				}
				currentLocation.setSpeed(speed);
				currentLocation.setBearing(bearing);
			}
		}
	}
	
	
	
	/**
	 * Converts ddmm.mmmm to signed degrees: the first two characters are degrees and the rest are
	 * minutes divided by 60. Example: "4025.1234" with "N" gives 40 + 25.1234/60 = 40.418723, and
	 * with "S" gives -40.418723.
	 */
	private double latitud(String data, String hem){
		double res;
		res = Double.parseDouble(data.substring(0, 2));
		res += Double.parseDouble(data.substring(2, data.length()))/60;
		if(hem.equals("S")){
			res = -res;
		}
		return res;
	}

	/**
	 * Same conversion with a three-digit degree part. Example: "00342.50" with "W" gives -(3 +
	 * 42.5/60) = -3.708333.
	 */
	private double longitud(String data, String hem){
		double res;
		res = Double.parseDouble(data.substring(0, 3)); 
		res += Double.parseDouble(data.substring(3, data.length()))/60;
		if(hem.equals("W")){
			res = -res;
		}
		return res;
	}
	
	/**
	 * Expects the sentence to end with '*' and two hex digits, with the '*' at size-3. Every
	 * character from index 1 up to that '*' is XORed and compared with those digits. Strings under
	 * 5 characters and non-hex digits give false.
	 */
	private boolean checkSum(String readBuf) {
		boolean res = false;
		
		int size = readBuf.length();
		if(size>=5){
			int check;
			int calc=0;
			try{
				check = Integer.parseInt(readBuf.substring(size-2, size), 16); //check sum en hexadecimal
			}catch (Exception e) {
				return res;
			}
			
			// XOR of the characters between '$' and '*'
			for (int j = 1; j < size-3; j++) {
				char tmp = readBuf.charAt(j);
				calc ^= tmp;
			}
			
			if(calc == check){
				res = true;				
			}
		}
		return res;
	}
}
