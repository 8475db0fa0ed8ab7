/*
 * Wraps a cached value together with the moment it stops being valid. That moment is computed once
 * at construction from a time to live in milliseconds, and a null expiry stands for no limit,
 * which isAlive treats as always valid.
 */
package ly.apps.api.services.modules.cache;

import java.io.Serializable;
import java.util.Date;

/**
 * Contains the cached value and its expiration date
 */
public class CacheContainer implements Serializable {

    private Date expiresOn;
    private Serializable value;

    public CacheContainer(long timeToLive, Serializable value) {
        // Example: a time to live of 5000 expires five seconds after construction, and -1 gives
        // null. With 0 the entry is dead at once, because after is strict.
        this.expiresOn = timeToLive == CacheManager.TIME_TO_LIVE_INFINITE ? null : new Date(new Date().getTime() + timeToLive);
        this.value = value;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }

    public Serializable getValue() {
        return value;
    }

    public boolean isAlive() {
        return expiresOn == null || expiresOn.after(new Date());
    }

    /**
     * Two containers are equal only when both expiry and value match, nulls included, and hashCode
     * combines the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheContainer that = (CacheContainer) o;

        if (expiresOn != null ? !expiresOn.equals(that.expiresOn) : that.expiresOn != null) return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = expiresOn != null ? expiresOn.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
