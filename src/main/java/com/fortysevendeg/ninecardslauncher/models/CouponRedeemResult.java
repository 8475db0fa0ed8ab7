package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;

/**
 * Answer to a coupon redemption. When the coupon was applied, userConfig is the updated
 * configuration; when it was not, coupon is null if the code does not exist and set if the coupon
 * has ended.
 */
public class CouponRedeemResult implements Serializable {

    /**
     * Read this first. It decides whether userConfig or the presence of coupon carries the answer.
     */
    private boolean couponApplied;

    /**
     * Only meaningful when couponApplied is false. Null means an unknown code, and set means an
     * ended coupon.
     */
    private Coupon coupon;

    /**
     * Set only when the coupon was applied.
     */
    private UserConfig userConfig;

    public boolean isCouponApplied() {
        return couponApplied;
    }

    public void setCouponApplied(boolean couponApplied) {
        this.couponApplied = couponApplied;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    public UserConfig getUserConfig() {
        return userConfig;
    }

    public void setUserConfig(UserConfig userConfig) {
        this.userConfig = userConfig;
    }

    /**
     * A coupon: its name, its image URL and the link to share it.
     */
    public static class Coupon implements Serializable {

        private String name;

        private String image;

        private String shareLink;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getShareLink() {
            return shareLink;
        }

        public void setShareLink(String shareLink) {
            this.shareLink = shareLink;
        }
    }
}
