package ly.apps.api.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the base response when the API response more than one Actor object.
 */
public class ActorListResponse implements Serializable {

    /**
     * Starts as an empty list, so a response with no actors yields an empty list rather than null
     * unless a caller sets null.
     */
    private List<ActorResponse> list = new ArrayList<ActorResponse>();

    public List<ActorResponse> getList() {
        return list;
    }

    public void setList(List<ActorResponse> list) {
        this.list = list;
    }

}
