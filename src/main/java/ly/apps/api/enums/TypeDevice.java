package ly.apps.api.enums;

/**
 * Screen class of the device, read from the string resource device_type (e.g. "tablet_7").
 */
public enum TypeDevice {
    /**
     * Each constant stands for one device_type value, e.g. TABLET_7 for "tablet_7".
     */
    MOBILE, TABLET_7, TABLET_10
}
