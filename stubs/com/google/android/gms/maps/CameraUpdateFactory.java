/*
 * Stand-in for CameraUpdateFactory of the Google Maps Android API (play-services-maps), whose map
 * runs only inside the Google Play services app: makes the camera moves that the app asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    /** The width in dp of the whole world at zoom 0. */
    private static final double WORLD_DP = 256;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, int width, int height, float density) {
                return new CameraPosition(from.target, from.zoom + amount);
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, int width, int height, float density) {
                return new CameraPosition(latLng, from.zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, int width, int height, float density) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    /**
     * Centres on the bounds at the largest zoom that shows them within the padding (in pixels).
     * Before the map has a size, only the centre moves.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, int width, int height, float density) {
                float zoom = from.zoom;
                if (width > 2 * padding && height > 2 * padding) {
                    double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
                    double latSpan = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
                    double zoomX = log2((width - 2 * padding) / density / WORLD_DP / lngSpan);
                    double zoomY = log2((height - 2 * padding) / density / WORLD_DP / latSpan);
                    zoom = (float) Math.min(zoomX, zoomY);
                }
                return new CameraPosition(bounds.getCenter(), zoom);
            }
        };
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
