/*
 * Links a user id to a shared collection id under its own subscription id, all kept as strings;
 * unlike most models here, it is not Serializable.
 */
package com.fortysevendeg.ninecardslauncher.models;

import org.codehaus.jackson.annotate.JsonProperty;

public class SharedCollectionSubscription {

    /**
     * Jackson reads and writes this field under the JSON key "_id", not "id".
     */
    @JsonProperty("_id")
    private String id;

    private String sharedCollectionId;

    private String userId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSharedCollectionId() {
        return sharedCollectionId;
    }

    public void setSharedCollectionId(String sharedCollectionId) {
        this.sharedCollectionId = sharedCollectionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
