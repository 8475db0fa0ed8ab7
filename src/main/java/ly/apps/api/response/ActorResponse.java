/*
 * Holds one actor as returned by the API: text fields, attached assets grouped by kind, optional
 * geo and calendar data, and a list of nested actors of the same type. Apart from plain accessors,
 * only equality and hashing carry logic, and both depend on the id alone, so two instances with
 * the same id count as one in sets and maps whatever their other fields hold.
 */
package ly.apps.api.response;

import java.util.List;

/**
 * This class represents an actor returned by the API.
 * This class extends BaseResponse so contains all their public properties too.
 */
public class ActorResponse extends BaseResponse {

    /**
     * Sole field used by equals and hashCode; changing it while the object sits in a hash-based
     * collection leaves it filed under the old hash.
     */
    private String id;
    private String type;
    private String term;
    private String description;
    private String shortDescription;
    private AssetResponse featuredImage;
    private List<AssetResponse> images;
    private List<AssetResponse> videos;
    private List<AssetResponse> audios;

    private AssetResponse thumb;
    private GeoResponse geo;
    private CalendarResponse event;
    private String uri;
    /**
     * Nested actors of this same class, so a response can form a tree; nothing here limits its
     * depth.
     */
    private List<ActorResponse> extras;

    /**
     * Two asset slots and two string slots (extra1, extra2) carried as-is; this class reads none
     * of them itself.
     */
    private AssetResponse assetExtra1;

    private AssetResponse assetExtra2;

    private String extra1;

    private String extra2;

    public List<AssetResponse> getAudios() {
        return audios;
    }

    public void setAudios(List<AssetResponse> audios) {
        this.audios = audios;
    }

    public CalendarResponse getEvent() {
        return event;
    }

    public void setEvent(CalendarResponse event) {
        this.event = event;
    }

    public GeoResponse getGeo() {
        return geo;
    }

    public void setGeo(GeoResponse geo) {
        this.geo = geo;
    }

    public List<AssetResponse> getImages() {
        return images;
    }

    public void setImages(List<AssetResponse> images) {
        this.images = images;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public AssetResponse getThumb() {
        return thumb;
    }

    public void setThumb(AssetResponse thumb) {
        this.thumb = thumb;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public List<AssetResponse> getVideos() {
        return videos;
    }

    public void setVideos(List<AssetResponse> videos) {
        this.videos = videos;
    }


    public AssetResponse getAssetExtra1() {
        return assetExtra1;
    }

    public void setAssetExtra1(AssetResponse assetExtra1) {
        this.assetExtra1 = assetExtra1;
    }

    public AssetResponse getAssetExtra2() {
        return assetExtra2;
    }

    public void setAssetExtra2(AssetResponse assetExtra2) {
        this.assetExtra2 = assetExtra2;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ActorResponse> getExtras() {
        return extras;
    }

    public void setExtras(List<ActorResponse> extras) {
        this.extras = extras;
    }

    public AssetResponse getFeaturedImage() {
        return featuredImage;
    }

    public void setFeaturedImage(AssetResponse featuredImage) {
        this.featuredImage = featuredImage;
    }

    /**
     * The same reference is equal at once; otherwise only an object of exactly this runtime class
     * can match, so a subclass instance never equals an ActorResponse.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o != null && getClass() == o.getClass()) {
            ActorResponse that = (ActorResponse) o;

            // Null-safe id comparison: two null ids count as equal, one null and one set do not;
            // for example ids 'a' and 'a' match while 'a' and null do not.
            return !(id != null ? !id.equals(that.id) : that.id != null);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and every instance with a null id hashes to
        // 0.
        return id != null ? id.hashCode() : 0;
    }

}
