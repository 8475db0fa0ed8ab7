/*
 * Holds the accounts linked to one user, one nullable field per provider, with plain getters and
 * setters and no checks. It travels inside a user entity at login and on its own when linking.
 */
package ly.apps.api.entities;

import java.io.Serializable;

/**
 * The accounts linked to a user, one field per provider; null means not linked.
 */
public class AuthData implements Serializable {

    /**
     * Setting one provider leaves the others untouched, so one value can carry several linked
     * accounts.
     */
    private AuthGoogle google;
    private AuthFacebook facebook;
    private AuthTwitter twitter;
    private AuthAnonymous anonymous;

    public AuthGoogle getGoogle() {
        return google;
    }

    public void setGoogle(AuthGoogle google) {
        this.google = google;
    }

    public AuthFacebook getFacebook() {
        return facebook;
    }

    public void setFacebook(AuthFacebook facebook) {
        this.facebook = facebook;
    }

    public AuthTwitter getTwitter() {
        return twitter;
    }

    public void setTwitter(AuthTwitter twitter) {
        this.twitter = twitter;
    }

    public AuthAnonymous getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(AuthAnonymous anonymous) {
        this.anonymous = anonymous;
    }

}
