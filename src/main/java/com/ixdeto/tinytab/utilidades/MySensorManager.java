/*
 * Turns accelerometer and magnetic field readings into smoothed heading, pitch and roll in degrees
 * and passes them to registered listeners. One shared instance registers with the sensor service
 * when the first listener is added and unregisters when the last one is removed. Heading is
 * corrected by the magnetic declination taken from the last known location at registration, and
 * the screen rotation set by callers changes how the axes are remapped.
 */
package com.ixdeto.tinytab.utilidades;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.ixdeto.tinytab.actividades.AppStatus;

import java.util.ArrayList;

public class MySensorManager {
	/**
	 * Latest raw accelerometer and magnetic readings, copied in by the event listener and read by
	 * calculateOrientation.
	 */
	float[] aValues = new float[3];
	float[] mValues = new float[3];
	public interface MySensorListener{
		public void notifica(float rumbo,float inclinacion,float inclinacionLat);
	}
	private float anguloRotacionPantalla;

	/**
	 * Smoothed values fed back into the next calculation; only rumbo is kept within 0 to 360.
	 */
	private float rumbo;
	private float pitch;
	private float roll;
	/**
	 * Declination in degrees, recomputed on each register; it keeps its last value, initially 0,
	 * when no location is known.
	 */
	private float decl;
	private SensorManager sensorManager;
	private boolean started;
	private ArrayList<MySensorListener> listeners = new ArrayList<MySensorListener>();
	
	private static MySensorManager sensorManagerInstance;
	private MySensorManager() {
		sensorManager = (SensorManager) AppStatus.getInstance().getSystemService(Context.SENSOR_SERVICE);
	}
	
	public static MySensorManager getMySensorManager(){
		if (sensorManagerInstance==null) {
			sensorManagerInstance = new MySensorManager();
		}
		
		return sensorManagerInstance;
	}
	
	/**
	 * Duplicate listeners are ignored; sensors are registered only when not already started.
	 */
	public void addListener(MySensorListener msl){
		if (!listeners.contains(msl)) {
			listeners.add(msl);
		}
		if (!started) {
			register();
		}
	}
	
	/**
	 * Sensors stop once no listener is left.
	 */
	public void removeListener(MySensorListener msl){
		listeners.remove(msl);
		if (listeners.size()==0) {
			unregister();
		}
	}
	
	private void register(){
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorManager.registerListener(sensorEventListener, accelerometer,SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(sensorEventListener, magField,SensorManager.SENSOR_DELAY_NORMAL);
		LocationManager lm = (LocationManager) AppStatus.getInstance().getSystemService(Context.LOCATION_SERVICE);
		Location loc = null;
		// Tries GPS first and falls back to the network provider when that yields nothing;
		// failures of either lookup are ignored.
		try{
			loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (Exception ex){}
		if(loc != null){
			GeomagneticField gm = new GeomagneticField((float)loc.getLatitude(),(float)loc.getLongitude(),(float)loc.getAltitude(),System.currentTimeMillis());
			decl = gm.getDeclination();
		} else {
			try{
				loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex){}
			if(loc != null){
				GeomagneticField gm = new GeomagneticField((float)loc.getLatitude(),(float)loc.getLongitude(),(float)loc.getAltitude(),System.currentTimeMillis());
				decl = gm.getDeclination();
			} 
		}
		started = true;
	}
	
	private void unregister(){
		sensorManager.unregisterListener(sensorEventListener);
		started = false;
	}
	
	private final SensorEventListener sensorEventListener = new SensorEventListener(){
		private boolean isReady = false;
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
		public void onSensorChanged(SensorEvent event) {
			// All-zero readings are dropped. A new orientation is computed only after an
			// accelerometer event, using the most recent magnetic values, so magnetic events alone
			// notify nobody.
			if (event.values[0] == 0 && event.values[1] == 0 && event.values[2] == 0)
				return;
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				System.arraycopy(event.values, 0, aValues, 0, 3);
				// having grv and mag values is good enough
				isReady = true;
			}
			if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				System.arraycopy(event.values, 0, mValues, 0, 3);
			if(isReady) {
				isReady = false;
				updateOrientation(calculateOrientation());
			}
		}
	};
	
	/**
	 * Exponential smoothing with weight 5/6 on the old value and 1/6 on the new one. When the two
	 * differ by more than 180 degrees, the larger is moved down 360 so they blend across the wrap:
	 * rumbo 350 and reading 10 become -10 and 10, giving -40/6 = -6.67, which becomes 353.33 after
	 * adding 360.
	 */
	private void updateOrientation(float[] values) {
        if (Math.abs(rumbo-values[0])>180) {
            if (rumbo > values[0]) rumbo -= 360;
            else values[0] -= 360; 
            rumbo = (rumbo*5+values[0])/6;
        } else {
            rumbo = (rumbo*5+values[0])/6;
        }
        if (rumbo < 0) rumbo +=360;
        // pitch
        if (Math.abs(pitch-values[1])>180) {
            if (pitch > values[1]) pitch -= 360;
            else values[1] -= 360; 
            pitch = (pitch*5+values[1])/6;
        } else {
            pitch = (pitch*5+values[1])/6;
        }
        
        // roll
        if (Math.abs(roll-values[2])>180) {
            if (roll > values[2]) roll -= 360;
            else values[2] -= 360; 
            roll = (roll*5+values[2])/6;
        } else {
            roll = (roll*5+values[2])/6;
        }
        for (MySensorListener msl:listeners) {
        	msl.notifica(rumbo, pitch,roll);
        }
    }


	/**
	 * Screen rotation in degrees, set by callers; calculateOrientation matches 0, 90 and 180
	 * exactly and treats any other value like the remaining case.
	 */
	public float getAnguloRotacionPantalla() {
		return anguloRotacionPantalla;
	}

	public void setAnguloRotacionPantalla(float anguloRotacionPantalla) {
		this.anguloRotacionPantalla = anguloRotacionPantalla;
	}
	
	/**
	 * Scratch arrays reused on each calculation; values is also the array returned to
	 * updateOrientation, which changes it in place.
	 */
	float[] values = new float[3];
	float R[] = new float[9];
	float outR[] = new float[9];
	float I[] = new float[16];
	
	private float[] calculateOrientation(){
		SensorManager.getRotationMatrix(R, I, aValues, mValues);
		// The branch is chosen from the smoothed pitch of earlier readings. Below 25 degrees in
		// magnitude, the axes are remapped to X and Z and screen rotation is added to roll.
		// Otherwise the remap follows the screen rotation, and pitch and roll are offset by 90 and
		// 180 degrees.
		if(Math.abs(pitch)<25){
			SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
			SensorManager.getOrientation(outR, values);
			// Adds declination and wraps a negative heading into 0 to 360.
			values[0] = (float) Math.toDegrees(values[0])+decl;
			if(values[0]<0) values[0] += 360;
			values[1] = (float) Math.toDegrees(values[1]);
			values[2] = (float) Math.toDegrees(values[2])+anguloRotacionPantalla;
		}else{
			if(anguloRotacionPantalla==0){
				SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_Y, outR);
			}else if(anguloRotacionPantalla==90){
				SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_X, outR);
			}else if(anguloRotacionPantalla==180){
				SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y, outR);
			}else{
				SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_X, outR);
			}
			SensorManager.getOrientation(outR, values);
			values[0] = (float) Math.toDegrees(values[0])+decl;
			if(values[0]<0) values[0] += 360;
			values[1] = (float) Math.toDegrees(values[1])+90;
			values[2] = (float) Math.toDegrees(values[2])+180;
		}

        return values;
    }
}
