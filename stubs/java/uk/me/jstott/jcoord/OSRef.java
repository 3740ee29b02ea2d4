// Stand-in for Jcoord (not served here): an OS National Grid reference, converted with the Ordnance Survey formulae.
package uk.me.jstott.jcoord;

/**
 * Jcoord's OSRef can also be built from a grid-reference string and printed as a six-figure
 * reference; this stub only holds an easting and northing and converts them to latitude and
 * longitude.
 */
public class OSRef {

    // Airy 1830 ellipsoid and the National Grid's true origin and scale.
    private static final double A = 6377563.396, B = 6356256.909, F0 = 0.9996012717;
    private static final double LAT0 = Math.toRadians(49), LON0 = Math.toRadians(-2);
    private static final double E0 = 400000, N0 = -100000;

    private final double mEasting;
    private final double mNorthing;

    public OSRef(double easting, double northing) {
        mEasting = easting;
        mNorthing = northing;
    }

    /** Inverse transverse Mercator projection: OSGB36 latitude and longitude in degrees. */
    public LatLng toLatLng() {
        double n = (A - B) / (A + B), n2 = n * n, n3 = n2 * n;
        double e2 = (A * A - B * B) / (A * A);
        double lat = LAT0, m = 0;
        do {
            lat += (mNorthing - N0 - m) / (A * F0);
            double dl = lat - LAT0, sl = lat + LAT0;
            m = B * F0 * ((1 + n + 1.25 * n2 + 1.25 * n3) * dl
                    - (3 * n + 3 * n2 + 2.625 * n3) * Math.sin(dl) * Math.cos(sl)
                    + (1.875 * n2 + 1.875 * n3) * Math.sin(2 * dl) * Math.cos(2 * sl)
                    - (35.0 / 24) * n3 * Math.sin(3 * dl) * Math.cos(3 * sl));
        } while (Math.abs(mNorthing - N0 - m) >= 0.00001);

        double sin = Math.sin(lat), tan = Math.tan(lat), sec = 1 / Math.cos(lat);
        double nu = A * F0 / Math.sqrt(1 - e2 * sin * sin);
        double rho = A * F0 * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        double eta2 = nu / rho - 1;
        double t2 = tan * tan, t4 = t2 * t2, t6 = t4 * t2;
        double nu3 = nu * nu * nu, nu5 = nu3 * nu * nu, nu7 = nu5 * nu * nu;
        double vii = tan / (2 * rho * nu);
        double viii = tan / (24 * rho * nu3) * (5 + 3 * t2 + eta2 - 9 * t2 * eta2);
        double ix = tan / (720 * rho * nu5) * (61 + 90 * t2 + 45 * t4);
        double x = sec / nu;
        double xi = sec / (6 * nu3) * (nu / rho + 2 * t2);
        double xii = sec / (120 * nu5) * (5 + 28 * t2 + 24 * t4);
        double xiia = sec / (5040 * nu7) * (61 + 662 * t2 + 1320 * t4 + 720 * t6);
        double de = mEasting - E0, de2 = de * de;
        double phi = lat - vii * de2 + viii * de2 * de2 - ix * de2 * de2 * de2;
        double lambda = LON0 + x * de - xi * de2 * de + xii * de2 * de2 * de - xiia * de2 * de2 * de2 * de;
        return new LatLng(Math.toDegrees(phi), Math.toDegrees(lambda));
    }
}
