package uk.co.beldanor.lib.activities.wheresmycar;

import com.google.android.gms.maps.model.LatLng;

/**
 * One active booking on the track-my-car map: where its taxi is and where it picks up.
 */
public class DescriptionLocation {
    public LatLng vehicleLocation;
    public String vehicleTitle;
    public LatLng pickUpLocation;
    public String pickUpTitle;
}
