package com.fortysevendeg.ninecardslauncher.utils.objects;


/**
 * A contact as the launcher lists it: its id, its display name, the URI of its picture and
 * whether it is starred and has a phone number or an email address.
 */
public class ContactLauncherItem {

    private long contactId;

    private String term;

    private String uriPhoto;

    private boolean favorite;

    private boolean hasPhone;

    private boolean hasEmail;

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getUriPhoto() {
        return uriPhoto;
    }

    public void setUriPhoto(String uriPhoto) {
        this.uriPhoto = uriPhoto;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isHasPhone() {
        return hasPhone;
    }

    public void setHasPhone(boolean hasPhone) {
        this.hasPhone = hasPhone;
    }

    public boolean isHasEmail() {
        return hasEmail;
    }

    public void setHasEmail(boolean hasEmail) {
        this.hasEmail = hasEmail;
    }
}
