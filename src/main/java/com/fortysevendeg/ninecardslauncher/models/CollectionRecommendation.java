package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A collection the backend recommends: its name and the packages it is made of. It travels in
 * an Intent, so it is Serializable.
 */
public class CollectionRecommendation implements Serializable {

    /**
     * The backend names the id "_id". This annotation maps it to the field.
     */
    @JsonProperty("_id")
    private String id;

    private String name;

    /**
     * Package names of the apps that make up the collection.
     */
    private List<String> packages;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getPackages() {
        return packages;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }
}
