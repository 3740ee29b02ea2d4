// Stand-in for Google Play services maps (not servable here): Web-Mercator screen mapping of a camera snapshot.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    final double scale, cx, cy;
    private final double tx, ty;

    /** The target shows at (cx, cy); the world is 256 dp wide at zoom 0. */
    Projection(LatLng target, float zoom, float density, double cx, double cy) {
        scale = 256 * density * Math.pow(2, zoom);
        this.cx = cx;
        this.cy = cy;
        tx = x(target.longitude);
        ty = y(target.latitude);
    }

    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(cx + (x(p.longitude) - tx) * scale),
                (int) Math.round(cy + (y(p.latitude) - ty) * scale));
    }

    public LatLng fromScreenLocation(Point p) {
        return fromScreen(p.x, p.y);
    }

    LatLng fromScreen(double sx, double sy) {
        return new LatLng(lat(ty + (sy - cy) / scale), lng(tx + (sx - cx) / scale));
    }

    /** Longitude and latitude to world fractions 0..1 (x east, y south), and back. */
    static double x(double lng) {
        return (lng + 180) / 360;
    }

    static double y(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lng(double x) {
        return x * 360 - 180;
    }

    static double lat(double y) {
        return 90 - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
    }
}
