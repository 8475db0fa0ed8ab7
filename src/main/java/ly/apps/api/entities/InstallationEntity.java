package ly.apps.api.entities;

import java.io.Serializable;

/**
 * This app installation as registered on the backend: its object id, once created there, the
 * device type and the user it belongs to.
 */
public class InstallationEntity implements Serializable {

    /**
     * Null until the backend has created the installation; updateInstallation puts it in the URL
     * path.
     */
    private String objectId;
    private String deviceType;
    /**
     * Object id of the user the installation belongs to.
     */
    private String userId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
