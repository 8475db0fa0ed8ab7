/*
 * Builds a circular geo filter on top of the inherited where map. getWhere nests a $within
 * condition holding a $center argument under the configured field name, built from the center
 * point and the radius.
 */
package ly.apps.api.services.modules;

import java.util.HashMap;

import ly.apps.api.models.commons.Geo;

public class QueryGeoRadiusConfig extends QueryConfig {
	private String field;
	private Geo center;
	private float radius; 
	
	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public Geo getCenter() {
		return center;
	}

	public void setCenter(Geo center) {
		this.center = center;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	@Override
	public HashMap<String, Object> getWhere() {
		HashMap<String, Object> fields = super.getWhere();
		// A null inherited map is replaced so the geo condition can still be added.
		if (fields == null){
			fields = new HashMap<String, Object>();
		}
		HashMap<String, Object> argMap = new HashMap<String, Object>();
		// The argument is [[latitude, longitude], radius]; for example [[40.0, -3.5], 2.5f]. A
		// null center throws NullPointerException.
		argMap.put("$center",
				new Object[] { new Double[] { center.latitude(), center.longitude() }, radius });
		HashMap<String, Object> geo = new HashMap<String, Object>();
		geo.put("$within", argMap);
		fields.put(field, geo);
		return fields;
	}
}
