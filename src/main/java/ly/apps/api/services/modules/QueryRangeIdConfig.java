/*
 * Stores two string id bounds, sinceId and untilId, alongside the inherited QueryConfig settings;
 * both stay null until their setters are called.
 */
package ly.apps.api.services.modules;

/**
 * Pagination configuration by an id range (sinceId / untilId).
 */
public class QueryRangeIdConfig extends QueryConfig {
	private String sinceId;
	private String untilId;

	public QueryRangeIdConfig(){
	}

	public String getSinceId() {
		return sinceId;
	}

	public void setSinceId(String sinceId) {
		this.sinceId = sinceId;
	}

	public String getUntilId() {
		return untilId;
	}

	public void setUntilId(String untilId) {
		this.untilId = untilId;
	}
	
}
