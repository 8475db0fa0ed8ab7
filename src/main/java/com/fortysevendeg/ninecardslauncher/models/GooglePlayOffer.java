/*
 * Serializable price offer holding a display string and an amount in micros.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;

public class GooglePlayOffer implements Serializable {

    private String formattedAmount;

    private long micros;

    public String getFormattedAmount() {
        return formattedAmount;
    }

    public void setFormattedAmount(String formattedAmount) {
        this.formattedAmount = formattedAmount;
    }

    public long getMicros() {
        return micros;
    }

    public void setMicros(long micros) {
        this.micros = micros;
    }

    /**
     * Free means exactly zero micros; any other value, including a negative one, counts as not
     * free.
     */
    public boolean isFree() {
        return micros == 0;
    }
}
