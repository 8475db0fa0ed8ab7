/*
 * Describes a time slot as from and to strings plus a list of integer days, and converts it to and
 * from JSON with one shared Jackson ObjectMapper. Each conversion method catches IOException,
 * reports it through Crashlytics and returns null instead of throwing.
 */
package com.fortysevendeg.ninecardslauncher.models;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class UserConfigTimeSlot implements Serializable {

    /**
     * A single static mapper serves every conversion below, so it is built once per class load
     * rather than once per call.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    private String from;

    private String to;

    /**
     * Starts as an empty list rather than null, although setDays can still replace it with null.
     */
    private List<Integer> days = new ArrayList<Integer>();

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public List<Integer> getDays() {
        return days;
    }

    public void setDays(List<Integer> days) {
        this.days = days;
    }

    public static UserConfigTimeSlot fromJson(String json) {
        UserConfigTimeSlot userConfigTimeSlot = null;
        try {
            userConfigTimeSlot = mapper.readValue(json, UserConfigTimeSlot.class);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        return userConfigTimeSlot;
    }

    public String toJson() {
        String json = null;
        try {
            json = mapper.writeValueAsString(this);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        return json;
    }

    /**
     * Reads a JSON array into an array of slots; on any parse or mapping failure the whole result
     * is null, not an empty array.
     */
    public static UserConfigTimeSlot[] listFromJson(String json) {
        UserConfigTimeSlot[] userConfigTimeSlots = null;
        try {
            userConfigTimeSlots = mapper.readValue(json, UserConfigTimeSlot[].class);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        return userConfigTimeSlots;
    }

}
