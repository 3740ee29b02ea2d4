package uk.co.beldanor.lib.db.entities;

/**
 * A vehicle of the fleet as drawn on the map.
 */
public class Vehicle {
    public double longitude;
    public double latitude;
    public int id_vehicle;
    /** Heading in degrees. */
    public float bearing;
}
