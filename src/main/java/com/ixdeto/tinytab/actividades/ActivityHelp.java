/*
 * Shows a web page in a WebView, loading whatever URL the caller passes in the "url" intent extra;
 * HELP points at the help page bundled in the app's assets.
 */
package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ixdeto.tinytab.R;

public class ActivityHelp extends Activity {
	public static String HELP="file:///android_asset/help.html";
	public static String ORUXWEB="http://www.mapapp.example";
	
    private WebView browser;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main_help);
        String str = getIntent().getStringExtra("url");
        browser=(WebView) findViewById(R.id.webkit);
        
        browser.loadUrl(str);
        
    }
}
