/*
 * Uploads a track file to a remote endpoint as a multipart POST of form fields plus one file,
 * running the network call on a new background thread. The constructor binds an HTTPRequestHelper
 * to a response handler built from the given Android Handler, so results are delivered there
 * rather than returned. cancelaTodo forwards cancellation to that same helper.
 */
package com.ixdeto.tinytab.gpsies;

import android.os.Handler;

import com.ixdeto.tinytab.everytrail.HTTPRequestHelper;
import com.ixdeto.tinytab.utilidades.Base64;
import com.ixdeto.tinytab.utilidades.StringUtilities;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class ServidorGpsies {
	
	private HTTPRequestHelper http;
	private final String URL_ADD_GPX = "http://www.gpsies.com/upload.do";

	public ServidorGpsies(Handler handle){
		http = new HTTPRequestHelper(HTTPRequestHelper.getResponseHandlerInstance(handle));
	}
	
	public void cancelaTodo(){
		http.cancelaTodo();
	}
	
	public void mandaGPX(String username, String password, String name, String desc, String status, String[] tracktypes, File file){
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		// The credential joins the user name and the lowercase hex MD5 of the password, then
		// Base64-encodes it; if MD5 is unavailable, md5 returns "" and only "username|" is
		// encoded.
		String pass = username + "|" + md5(password);
		byte[] authString = Base64.encodeBytes(pass.getBytes());
		String authvalue = new String(authString);
	
		params.put("authenticateHash", authvalue);
		params.put("uploadButton", "speichern");
		params.put("status", status);
		params.put("device", "OruxMaps");
		params.put("username", authvalue);
		params.put("fileDescription", desc);
		params.put("filename", name);
		
		if (tracktypes!=null){
			// Each track type gets a distinct key built from a counter formatted by formatter000,
			// so several types don't overwrite one another in the HashMap.
			int contAll =0;
			for (String tt: tracktypes){
				params.put("##orux"+ StringUtilities.formatter000.format(contAll) +"trackTypes", tt);
				contAll++;
			}
		}
				
		HashMap<String, File> fileCollection = new HashMap<String, File>();
		fileCollection.put("formFile", file);
		
		launchHttp(URL_ADD_GPX, params, fileCollection);		
	}
	
	public String md5(String s){
		String hash = "";
		MessageDigest md5 = null;
		byte[] m5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(s.getBytes());
			m5 = md5.digest();
			hash = getHex(m5);
		 } catch (NoSuchAlgorithmException e) {
		}
		return hash;
	}
	
	final static String HEXES = "0123456789abcdef";

    /**
     * Each byte becomes two hex digits, high nibble first: byte 0xA3 (-93 as a Java byte) gives
     * (0xA3&0xF0)>>4 = 10 → 'a' and 0x03 → '3', so "a3"; masking before the shift keeps negative
     * bytes from sign-extending.
     */
    public static String getHex( byte[] raw ) {
        if ( raw == null ) {
            return null;
        }
        final StringBuilder hex = new StringBuilder( 2 * raw.length );
        for ( final byte b : raw ) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }
	
	private void launchHttp(final String url, final HashMap<String, String> params, final HashMap<String, File> files){
		// Returns at once and gives the caller nothing back; the thread captures the two maps, so
		// they must not be changed after this call.
		new Thread(){
			@Override
			public void run(){
					http.performPost(url, null, null, null, params, files, null);
			}
		}.start();		
	}

	
}
