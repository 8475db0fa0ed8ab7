/*
 * Shared base for response objects: keeps creation and update dates, an arbitrary delegate object,
 * and named lists of links stored in a map keyed by string, which back the ActorType methods.
 */
package ly.apps.api.response;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.apps.api.models.ActorType;

/**
 * This class represents the parent class of responses.
 */
public abstract class BaseResponse implements Serializable, ActorType {

    private Object delegate;
    private Date created;
    private Date updated;
    private Map<String, List<LinkResponse>> spannables;

    public BaseResponse() {
        spannables = new HashMap<String, List<LinkResponse>>();
    }

    @Override
    public void addSpannableLinks(String key, List<LinkResponse> spannableLinks) {
        // Replaces any list already stored under the same key.
        spannables.put(key, spannableLinks);
    }

    @Override
    public List<LinkResponse> getSpannableLinks(String key) {
        return spannables.get(key);
    }

    @Override
    public boolean hasSpannableLinks(String key) {
        // True only when the key is present and its list holds at least one link; an absent key
        // gives false rather than an exception.
        return spannables != null && spannables.size() > 0 && spannables.containsKey(key)
                && spannables.get(key).size() > 0;
    }

    @Override
    public Object getDelegate() {
        return delegate;
    }

    @Override
    public void setDelegate(Object delegate) {
        this.delegate = delegate;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
