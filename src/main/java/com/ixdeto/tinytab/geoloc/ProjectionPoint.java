package com.ixdeto.tinytab.geoloc;

/**
 * A point on a projection plane: x is the easting and y the northing, in the units of the
 * projection that made it. The fields are public so projections can fill them directly.
 */
public class ProjectionPoint {
    public double x;
    public double y;

    /** Create a new ProjectionPoint at 0,0. */
    public ProjectionPoint() {
    }

    public ProjectionPoint(double x, double y) {
        setLocation(x, y);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
