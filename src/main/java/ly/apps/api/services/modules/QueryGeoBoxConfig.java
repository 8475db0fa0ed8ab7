/*
 * Builds a bounding-box geo filter on top of the inherited where map. getWhere nests a $within
 * condition holding a $box argument under the configured field name, with the box given by the
 * soGeo and neGeo corners.
 */
package ly.apps.api.services.modules;

import java.util.HashMap;

import ly.apps.api.models.commons.Geo;

public class QueryGeoBoxConfig extends QueryConfig {
	private String field;
	private Geo neGeo;
	private Geo soGeo;
	
	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public Geo getNeGeo() {
		return neGeo;
	}

	public void setNeGeo(Geo neGeo) {
		this.neGeo = neGeo;
	}

	public Geo getSoGeo() {
		return soGeo;
	}

	public void setSoGeo(Geo soGeo) {
		this.soGeo = soGeo;
	}
	
	@Override
	public HashMap<String, Object> getWhere() {
		HashMap<String, Object> fields = super.getWhere();
		// A null inherited map is replaced so the geo condition can still be added.
		if (fields == null){
			fields = new HashMap<String, Object>();
		}
		HashMap<String, Object> argMap = new HashMap<String, Object>();
		// Corners go in as [latitude, longitude] pairs, soGeo first, then neGeo. Both must be set,
		// or this throws NullPointerException.
		argMap.put("$box", new Object[] { new Double[] { soGeo.latitude(), soGeo.longitude() },
											new Double[] { neGeo.latitude(), neGeo.longitude() } });
		HashMap<String, Object> geo = new HashMap<String, Object>();
		geo.put("$within", argMap);
		// Any existing entry under field is overwritten.
		fields.put(field, geo);
		return fields;
	}
	
}
