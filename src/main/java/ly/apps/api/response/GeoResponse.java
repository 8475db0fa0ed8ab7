/*
 * Holds an address plus a coordinate pair stored as a two-element list, index 0 latitude and index
 * 1 longitude.
 */
package ly.apps.api.response;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the address and geo location associated with an ActorResponse.
 */
public class GeoResponse extends BaseResponse {

    private String address;
    private List<Double> locations; // latitude and longitude

    public List<Double> getLocations() {
        return locations;
    }

    public void setLocations(List<Double> locations) {
        this.locations = locations;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns 0.0 when no list is set; otherwise reads index 0 (longitude reads index 1), so a set
     * list must hold both entries.
     */
    public double latitude() {
        return getLocations() != null ? getLocations().get(0) : 0.0;
    }

    public double longitude() {
        return getLocations() != null ? getLocations().get(1) : 0.0;
    }

    /**
     * Builds a fresh two-element list rather than writing into the current one.
     */
    public void geolocation(double lat, double lon) {
        this.locations = new ArrayList<Double>();
        this.locations.add(lat);
        this.locations.add(lon);
    }

}
