/*
 * Holds a free-form address and a coordinate pair kept as a list with latitude at index 0 and
 * longitude at index 1; the class annotation maps both properties by name onto GeoResponse for
 * ActorConverterService.
 */
package ly.apps.api.models.commons;

import java.util.ArrayList;
import java.util.List;

import ly.apps.api.models.Actor;
import ly.apps.api.models.Actors;
import ly.apps.api.models.Prop;
import ly.apps.api.response.GeoResponse;
import ly.apps.api.services.persistence.AbstractEntity;

@Actors(@Actor(mappings = {
        @Prop(in="locations", out="locations"),
        @Prop(in="address", out="address") }, type = GeoResponse.class))
public class Geo extends AbstractEntity{

    private String address;
    private List<Double> locations;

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

    // Returns 0 when no list is set; otherwise reads index 0, so a list with no entries throws
    // IndexOutOfBoundsException.
    public double latitude() {
        return getLocations() != null? getLocations().get(0) : 0;
    }

    public double longitude() {
        return getLocations() != null? getLocations().get(1) : 0;
    }

    // Replaces the whole list, so geolocation(40.4, -3.7) leaves exactly [40.4, -3.7] whatever was
    // set before.
    public void geolocation(double latitude, double longitude) {
        this.locations = new ArrayList<Double>();
        this.locations.add(latitude);
        this.locations.add(longitude);
    }

}
