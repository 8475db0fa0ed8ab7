package ly.apps.api.response;

import java.io.Serializable;
import java.util.Map;

/**
 * A push message: its action name (e.g. "joined") and the extras that go with it.
 */
public class PushResponse implements Serializable {

    private String action;
    /**
     * Values are untyped; each action decides which keys it reads.
     */
    private Map<String, Object> extras;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

}
