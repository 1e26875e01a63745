package com.ixdeto.tinytab.geoloc;

import com.ixdeto.tinytab.utilidades.DatumDBAdapter;
import com.ixdeto.tinytab.utilidades.PrefManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;

/** Factory class for datums */
public class DatumFactory {
    public static Datum defaultDatum = new Datum.DummyDatum(); 
	
    private static int defDatumNum = -1;
    /**
     * The weak reference lets the array be reclaimed. Each accessor reloads it from the database
     * when get() returns null.
     */
    private static WeakReference<Datum[]> datums = null;

    public static int getDefDatumNum() { 
	    if (datums == null || datums.get() == null ) {
		initDatums();
	    }
	    return defDatumNum; 
    }
    
    private static void initDatums() {
        
        Datum[] datumss = null;
    	try {
    		DatumDBAdapter db = new DatumDBAdapter();
    		db.open();
    		try {
    			datumss = db.getDatums();
    		} finally {
    			db.close();
    		}
    	} catch (Exception e) {
    	}
    	if (datumss==null)
    		datumss = new Datum[0];
	// Must be set before busca runs, otherwise busca would find no array and call initDatums
	// again.
	datums = new WeakReference<>(datumss);
	// The stored entry matching the default name and region is replaced so WGS84 always uses the
	// identity transform.
	defDatumNum = busca(defaultDatum.datum+":"+defaultDatum.region);
	if (defDatumNum < 0) {
	    defDatumNum = datumss.length;
	    datumss = Arrays.copyOf(datumss, datumss.length + 1);
	    datums = new WeakReference<>(datumss);
	}
	datums.get()[defDatumNum]=defaultDatum;
    }

    /** Return the list of datums */
    public static Datum[] dameDatums() {
	    if (datums == null || datums.get() == null ) {
		initDatums();
	    }
        return datums.get();
    }
    
    /** Search for a datum given its name, return the index */
    public static int busca(String nombre) {
	    if (datums == null || datums.get() == null ) {
		initDatums();
	    }
	Datum[] datumss = datums.get();
        for (int i=0;i<datumss.length;i++){
            // Matches "datum:region" with trimmed parts, ignoring case. The two-argument busca
            // matches exactly.
            if (nombre.equalsIgnoreCase(datumss[i].datum.trim()+":"+datumss[i].region.trim()))
                return i;
        }
        return -1;
    }
 
    /** Search for a datum given its name and region, return the datum */
    public static Datum busca(String dat, String reg) {
	    if (datums == null || datums.get() == null ) {
		initDatums();
	    }
	    Datum[] datumss = datums.get();
	    for (int i=0;i<datumss.length;i++){
	        if (datumss[i].datum.equals(dat) && datumss[i].region.equals(reg))
	            	return datumss[i];
	        }
      return null;
 }
  
    /**
     * Automatic recognition of datum name or id of custom datum
     * (custom datums are defined an editable list in the program settings)
     */
    public static int determinaDatum(String datum) {
	    if (datums == null || datums.get() == null ) {
		initDatums();
	    }
	    
        // Only this exact spelling skips the lookup. Other names go through the user's mapping,
        // whose values are "datum:region" keys. An unmapped name returns -1.
        if ("WGS 84".equals(datum))
            return defDatumNum;
        
        Map<String, ?> todo = PrefManager.getDatums();
        String res= (String) todo.get(datum);

        return (res==null)?-1:busca(res);
    }
}
