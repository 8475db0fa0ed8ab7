package ly.apps.api.response;

import java.io.Serializable;

import ly.apps.api.enums.TypeAuthConnect;

/**
 * Result of a sign-in. On success it holds the user's object id and how the sign-in ended; on
 * failure extra may name the cause (e.g. "OperationCanceledException").
 */
public class AuthConnectResponse implements Serializable {

    /**
     * The user's object id; holds a value only when success is true.
     */
    private String id;
    private boolean success;
    /**
     * Tells linking apart from a new login; meaningful only on success.
     */
    private TypeAuthConnect typeAuthConnect;
    /**
     * May name the cause of a failure, such as a cancelled sign-in.
     */
    private String extra;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public TypeAuthConnect getTypeAuthConnect() {
        return typeAuthConnect;
    }

    public void setTypeAuthConnect(TypeAuthConnect typeAuthConnect) {
        this.typeAuthConnect = typeAuthConnect;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

}
