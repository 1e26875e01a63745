package com.ixdeto.tinytab.geoloc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdeto.tinytab.geoloc.projection.AmericanPolyconicProjection;
import com.ixdeto.tinytab.geoloc.projection.GdcToUtmConverter;
import com.ixdeto.tinytab.geoloc.projection.LambertAzimutal1;
import com.ixdeto.tinytab.geoloc.projection.LambertConformalProjection;
import com.ixdeto.tinytab.geoloc.projection.RDGrid;
import com.ixdeto.tinytab.geoloc.projection.SwissGrid;
import com.ixdeto.tinytab.geoloc.projection.TransverseMercatorProjection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Coordinate rules of the map layers, each projection family on a published point:
 * Snyder's "Map Projections: A Working Manual" examples, the Ordnance Survey and EPSG
 * guidance examples, swisstopo's LV03 example and the RD origin in Amersfoort.
 */
@RunWith(RobolectricTestRunner.class)
public class ProyeccionesTest {

    private static final EarthEllipsoid CLARKE = EarthEllipsoid.getType("Clarke 1866");
    private static final Rectangle2D MAPA = new Rectangle2D(0, 0, 1000, 1000);
    private final double[] res = new double[2];

    private static double dms(double d, double m, double s) {
        return d + m / 60 + s / 3600;
    }

    private static Translator conEsquinas(double norte, double oeste, double sur, double este, EarthEllipsoid e,
            double lon0, double lat0, double k, double fe, double fn) {
        return new TranslatorTransverseMercator(MAPA, new LatLonPoint(norte, oeste), new LatLonPoint(norte, este),
                new LatLonPoint(sur, este), new LatLonPoint(sur, oeste), e, lon0, lat0, k, fe, fn);
    }

    @Test
    public void utmZoneHemisphereAndSnyderPoint() {
        // Snyder p. 269: Clarke 1866, 40.5N 73.5W, central meridian 75W -> x 127106.5, y 4484124.4
        assertEquals(18, GdcToUtmConverter.recalculaZona(-73.5));
        assertTrue(GdcToUtmConverter.recalculaHem(-0.1));
        assertFalse(GdcToUtmConverter.recalculaHem(40.5));
        GdcToUtmConverter utm = new GdcToUtmConverter(CLARKE.getMajor(), CLARKE.getFlattening(), 18, true);
        assertArrayEquals(new double[]{627106.5, 4484124.4}, utm.latLonToProj(40.5, -73.5, res), 0.1);
        assertArrayEquals(new double[]{40.5, -73.5}, utm.projToLatLon(627106.5, 4484124.4, res), 1e-6);
    }

    @Test
    public void transverseMercatorOsgb() {
        // Ordnance Survey guide, annex C: Airy 1830, 52 39 27.2531N 1 43 4.5177E -> 651409.903, 313177.270
        double lat = dms(52, 39, 27.2531), lon = dms(1, 43, 4.5177);
        EarthEllipsoid airy = EarthEllipsoid.getType("Airy 1830");
        Translator t = conEsquinas(53, 1, 52, 2, airy, -2, 49, 0.9996012717, 400000, -100000);
        assertArrayEquals(new double[]{651409.903, 313177.270}, t.LatLonToGrid(lat, lon, res), 0.005);
        Projection tm = new TransverseMercatorProjection(airy, Math.toRadians(-2), Math.toRadians(49), 0.9996012717, 400000, -100000);
        assertArrayEquals(new double[]{lat, lon}, tm.projToLatLon(651409.903, 313177.270, res), 1e-7);
    }

    @Test
    public void translatorImplOnNorthUpMap() {
        // Top edge on the equator and left edge on the central meridian: tr.y and bl.x are exactly 0.
        Translator t = conEsquinas(0, 0, -1, 1, EarthEllipsoid.WGS84, 0, 0, 1, 0, 0);
        int[] xy = t.LatLonToXY(-1, 1, new int[2]);
        assertEquals(1000, xy[0], 2);
        assertEquals(1000, xy[1], 2);
        assertArrayEquals(new double[]{-0.5, 0.5}, t.XYToLatLon(500, 500, res), 0.005);
    }

    @Test
    public void flatEarthOnRotatedMap() {
        // Top edge 10 km at bearing 30, left edge 5 km at bearing 120: the top-right corner lies on
        // the pixel x axis and 10000 m east on the grid, the bottom-left corner on the y axis (the
        // flat sphere differs from the ellipsoid by about 0.2%, hence 3 pixels and 25 m).
        double[] tl = {45, 7};
        double[] tr = EarthEllipsoid.WGS84.destVincenty(tl[0], tl[1], 30, 10000);
        double[] bl = EarthEllipsoid.WGS84.destVincenty(tl[0], tl[1], 120, 5000);
        double[] br = EarthEllipsoid.WGS84.destVincenty(tr[0], tr[1], 120, 5000);
        Translator t = new TranslatorFlat(new Rectangle2D(0, 0, 1000, 500), new LatLonPoint(tl[0], tl[1]),
                new LatLonPoint(tr[0], tr[1]), new LatLonPoint(br[0], br[1]), new LatLonPoint(bl[0], bl[1]), EarthEllipsoid.WGS84);
        int[] xy = t.LatLonToXY(tr[0], tr[1], new int[2]);
        assertEquals(1000, xy[0], 3);
        assertEquals(0, xy[1], 3);
        xy = t.LatLonToXY(bl[0], bl[1], xy);
        assertEquals(0, xy[0], 3);
        assertEquals(500, xy[1], 3);
        assertArrayEquals(new double[]{10000, 0}, t.LatLonToGrid(tr[0], tr[1], res), 25);
        assertArrayEquals(bl, t.XYToLatLon(0, 500, res), 3e-4);
    }

    @Test
    public void lambertConformalSnyder() {
        // Snyder p. 296: Clarke 1866, parallels 33 and 45, origin 23N 96W; 35N 75W -> 1894410.9, 1564649.5
        Translator t = new TranslatorLambert(MAPA, new LatLonPoint(36, -76), new LatLonPoint(36, -74),
                new LatLonPoint(34, -74), new LatLonPoint(34, -76), CLARKE, 23, -96, 33, 45, 0, 0);
        assertArrayEquals(new double[]{1894410.9, 1564649.5}, t.LatLonToGrid(35, -75, res), 0.1);
        Projection lcc = new LambertConformalProjection(CLARKE, 23, -96, 33, 45, 0, 0);
        assertArrayEquals(new double[]{35, -75}, lcc.projToLatLon(1894410.9, 1564649.5, res), 1e-6);
        // A central meridian that is not a number leaves the origin at 0.
        double[] greenwich = new LambertConformalProjection(CLARKE, 23, 0, 33, 45, 0, 0).latLonToProj(35, 5, new double[2]);
        assertArrayEquals(greenwich, new LambertConformalProjection(CLARKE, 23, Double.NaN, 33, 45, 0, 0).latLonToProj(35, 5, res), 1e-6);
    }

    @Test
    public void lambertAzimuthalCentreInDegrees() {
        // EPSG guidance note 7-2, ETRS89-LAEA: GRS 80, centre 52N 10E; 50N 5E -> E 3962799.45, N 2999718.85
        // with false origin 4321000, 3210000 (the class has none).
        EarthEllipsoid grs80 = EarthEllipsoid.getType("GRS 80");
        Translator t = new TranslatorLambertAzimutal(MAPA, new LatLonPoint(51, 4), new LatLonPoint(51, 6),
                new LatLonPoint(49, 6), new LatLonPoint(49, 4), grs80, 10, 52);
        assertArrayEquals(new double[]{-358200.55, -210281.15}, t.LatLonToGrid(50, 5, res), 0.02);
        Projection laea = new LambertAzimutal1(grs80, Math.toRadians(10), Math.toRadians(52));
        assertArrayEquals(new double[]{50, 5}, laea.projToLatLon(-358200.55, -210281.15, res), 1e-7);
    }

    @Test
    public void americanPolyconicSnyder() {
        // Snyder p. 295: Clarke 1866, origin 30N 96W; 40N 75W -> 1776774.5, 1319657.8
        Projection p = new AmericanPolyconicProjection(CLARKE, Math.toRadians(-96), Math.toRadians(30), 0, 0);
        assertArrayEquals(new double[]{1776774.5, 1319657.8}, p.latLonToProj(40, -75, res), 0.1);
        assertArrayEquals(new double[]{40, -75}, p.projToLatLon(1776774.5, 1319657.8, res), 1e-6);
    }

    @Test
    public void swissGridLv03() {
        // swisstopo approximate formulas: 46 2 38.87N 8 43 49.79E -> y 699999.76, x 99999.97 and back
        Projection ch = new SwissGrid();
        assertArrayEquals(new double[]{699999.76, 99999.97}, ch.latLonToProj(dms(46, 2, 38.87), dms(8, 43, 49.79), res), 0.01);
        assertArrayEquals(new double[]{dms(46, 2, 38.86), dms(8, 43, 49.80)}, ch.projToLatLon(700000, 100000, res), 1e-5);
    }

    @Test
    public void rdGridFillsTheCallersArray() {
        // The RD origin, Amersfoort: 52.15517440N 5.38720621E is x 155000, y 463000.
        Projection rd = new RDGrid();
        rd.latLonToProj(52.15517440, 5.38720621, res);
        assertArrayEquals(new double[]{155000, 463000}, res, 1);
        rd.projToLatLon(155000, 463000, res);
        assertArrayEquals(new double[]{52.15517440, 5.38720621}, res, 1e-5);
    }

    @Test
    public void ellipsoidalMercatorTiles() {
        // WGS84 ellipsoidal Mercator (EPSG:3395): 45N is 5591295.92 m north, i.e. pixel row 94497 of
        // the 262144-pixel world at zoom 10 (the spherical one gives 94299).
        Translator t = TranslatorP2MercatorEllipsoidal.getTranslatorP2Mercator(10);
        int[] xy = t.LatLonToXY(45, 10, new int[2]);
        assertArrayEquals(new int[]{138353, 94497}, xy);
        assertArrayEquals(new double[]{45, 10}, t.XYToLatLon(xy[0], xy[1], res), 2e-3);
    }
}
