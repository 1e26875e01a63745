/*
 * Describes media or text attached to a waypoint. Its kind is fixed when built, while the subtype
 * and the data string can be changed later. play does nothing here.
 */
package com.ixdeto.tinytab.mapas;

import android.content.Context;

public class WaypointExtension {

    public static enum TIPO {
        IMAGEN,
        AUDIO,
        VIDEO,
        TEXTO,
        URL
    }

    public final TIPO tipo;
    public int subtipo;
    private String url;

    public WaypointExtension(TIPO tipo, String url, int subtipo)
    {
        this.url=url;
        this.tipo=tipo;
        this.subtipo=subtipo;
    }

    public int getSubtipo() {
        return subtipo;
    }

    public void setSubtipo(int subtipo) {
        this.subtipo = subtipo;
    }

    public void setData(String url){
        this.url=url;
    }

    public String getData(){
        return  url;
    }

    /**
     * Does nothing in this class; a subclass must override it to present the data.
     */
    public void play(Context ctx)
    {
        // do nothing
    }
}
