// Stand-in for Google Maps: a marker on a map, which it leaves when removed.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public class Marker {
    private final LatLng position;
    private final Consumer<Marker> onRemove;

    /**
     * Made by the map, which passes what removing the marker does.
     */
    public Marker(LatLng position, Consumer<Marker> onRemove) {
        this.position = position;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
