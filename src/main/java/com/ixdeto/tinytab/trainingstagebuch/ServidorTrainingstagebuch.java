/*
 * Sends form posts to two fixed HTTPS endpoints, a login and a file upload, through one
 * HTTPRequestHelper built with a response handler made from the given Handler. Each request runs
 * on a new thread, so calls return at once and replies are handled by that response handler.
 * cancelaTodo passes straight through to the helper.
 */
package com.ixdeto.tinytab.trainingstagebuch;

import android.os.Handler;

import com.ixdeto.tinytab.everytrail.HTTPRequestHelper;

import java.io.File;
import java.util.HashMap;

public class ServidorTrainingstagebuch {

	private HTTPRequestHelper  http;
	private final String URL_ADD_GPX = "https://trainingstagebuch.org/file/upload";
	private final String URL_LOGIN = "https://trainingstagebuch.org/login/sso";
	
	public ServidorTrainingstagebuch( Handler hm){
		http= new HTTPRequestHelper( HTTPRequestHelper.getResponseHandlerInstance(hm) )	;	
	}
	
	public void cancelaTodo(){
		http.cancelaTodo();	
	}
	
	/**
	 * The first argument travels as the "sso" form field, and the file goes under the "file" part
	 * name.
	 */
	public void mandaGPX(String idTrait,File gpx){
		HashMap<String, String> paramsPost=new HashMap<String, String>();
		paramsPost.put("sso", idTrait);			
		paramsPost.put("view", "xml");		
		paramsPost.put("upload_submit", "hrm");			
		HashMap<String, File> filePost=new HashMap<String, File>();
		filePost.put("file", gpx);		
		launchHttp(URL_ADD_GPX,paramsPost, filePost);
	}
	
	/**
	 * Sends the credentials as the "user" and "pass" form fields.
	 */
	public void logIn(String idEvertrail,String pass){
		HashMap<String, String> paramsPost=new HashMap<String, String>();
		paramsPost.put("user", idEvertrail);			
		paramsPost.put("pass", pass);		
		launchHttp(URL_LOGIN,paramsPost);
	}
	
    /**
     * Each call starts its own thread, so requests are not ordered against one another; an upload
     * begun straight after logIn can run before the login reply arrives.
     */
    private void launchHttp(final String url, final HashMap<String, String> params){
   		        new Thread() {
   		            public void run() {
   		            	http.performPost(url, null, null,null, params, "UTF-8");
   		            }
   		        }.start();
    }
    
    /**
     * Multipart variant: it passes the file map and "application/octet-stream" as the last
     * argument instead of a charset.
     */
    private void launchHttp(final String url, final HashMap<String, String> params, final HashMap<String, File> files){
   		        new Thread() {
   		            public void run() {
   		            	http.performPost(url, null, null,null, params,files, "application/octet-stream");
   		            }
   		        }.start();
    }
	
	

}
