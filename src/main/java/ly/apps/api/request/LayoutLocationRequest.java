/*
 * Holds a placement string for each of six cases: landscape and portrait for mobile, for tablet7
 * and for tablet10. Each value is plain text with a default, and the setters store any string
 * without checking it.
 */
package ly.apps.api.request;

public class LayoutLocationRequest {

    /**
     * Every landscape field defaults to "left_out".
     */
    private String mobileLandscape = "left_out";

    /**
     * Every portrait field defaults to "top_out".
     */
    private String mobilePortrait = "top_out";

    /**
     * The tablet7 pair starts with the same defaults as the mobile pair.
     */
    private String tablet7Landscape = "left_out";
    private String tablet7Portrait = "top_out";

    /**
     * The tablet10 pair also repeats those defaults, so a new instance uses the same location on
     * every device class until a setter overrides it.
     */
    private String tablet10Landscape = "left_out";
    private String tablet10Portrait = "top_out";

    public String getMobileLandscape() {
        return mobileLandscape;
    }

    public void setMobileLandscape(String mobileLandscape) {
        this.mobileLandscape = mobileLandscape;
    }

    public String getMobilePortrait() {
        return mobilePortrait;
    }

    public void setMobilePortrait(String mobilePortrait) {
        this.mobilePortrait = mobilePortrait;
    }

    public String getTablet10Landscape() {
        return tablet10Landscape;
    }

    public void setTablet10Landscape(String tablet10Landscape) {
        this.tablet10Landscape = tablet10Landscape;
    }

    public String getTablet10Portrait() {
        return tablet10Portrait;
    }

    public void setTablet10Portrait(String tablet10Portrait) {
        this.tablet10Portrait = tablet10Portrait;
    }

    public String getTablet7Landscape() {
        return tablet7Landscape;
    }

    public void setTablet7Landscape(String tablet7Landscape) {
        this.tablet7Landscape = tablet7Landscape;
    }

    public String getTablet7Portrait() {
        return tablet7Portrait;
    }

    public void setTablet7Portrait(String tablet7Portrait) {
        this.tablet7Portrait = tablet7Portrait;
    }

}
