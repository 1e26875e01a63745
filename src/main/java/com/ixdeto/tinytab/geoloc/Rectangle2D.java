package com.ixdeto.tinytab.geoloc;

/**
 * Rectangulo del mapa en coordenadas XY (pixels): origen x, y y tamaño ancho x alto.
 */
public class Rectangle2D {
    private double x, y;
    private double width, height;

    public Rectangle2D(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
