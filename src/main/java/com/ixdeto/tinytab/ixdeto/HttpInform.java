/*
 * Sends a one-shot device report to a fixed HTTP endpoint as a UTF-8 form post. The report holds
 * the phone model, the Android release, the app's version code from AppStatus, a serial passed in
 * by the caller and the current time. The single static method makes its own client on each call
 * and shuts it down at the end, so calls share no state.
 */
package com.ixdeto.tinytab.ixdeto;

import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.utilidades.StringUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpInform {
	
	private static final String URL="http://www.trackapp.example/tracelogs/registrator.php"; 
	
	
	/**
	 * Runs the whole request synchronously on the calling thread. Any exception, whether from
	 * encoding or from I/O, is caught and dropped, so the caller gets no signal of success or
	 * failure.
	 */
	public static void submitStackTraces(String ns) {
		
        DefaultHttpClient client = new DefaultHttpClient();
        try {
        	AppStatus as=AppStatus.getInstance();	
        	String modelo = android.os.Build.MODEL;
        	String version=android.os.Build.VERSION.RELEASE;
        	String appVer=String.valueOf(as.versionCode);
            HttpPost post = new HttpPost(URL); 
            List<NameValuePair> valores = new ArrayList<NameValuePair>();
            valores.add(new BasicNameValuePair("phone_model", modelo));
            valores.add(new BasicNameValuePair("android_version", version));            
            valores.add(new BasicNameValuePair("app_version", appVer));
            valores.add(new BasicNameValuePair("serial", ns ));
            // The timestamp is the device's local clock, formatted by the shared
            // StringUtilities.hora formatter.
            valores.add(new BasicNameValuePair("date", StringUtilities.hora.format(new Date() )));            
            post.setEntity(new UrlEncodedFormEntity(valores, "UTF-8"));
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            // The body is drained without being read, which lets the client release the
            // connection.
            if (entity != null) {
                entity.consumeContent();
            }
            
        } catch (Exception e) {
        } finally {
            // Runs on success and on failure alike, closing the connections of this call's client.
            client.getConnectionManager().shutdown();
        }
		
	}

}
