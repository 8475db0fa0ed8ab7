package ly.apps.api.request;

import java.io.Serializable;

/**
 * An event carrying one payload; ModuleManager sets an event's default payload through it.
 */
public class Datable<T> implements Serializable {

    /**
     * Null until set; ModuleManager fills it with the default payload.
     */
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

}
