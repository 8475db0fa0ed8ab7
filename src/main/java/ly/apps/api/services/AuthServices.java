package ly.apps.api.services;

/**
 * This class represents all the services that this sdk can use.
 */
public enum AuthServices {

    FACEBOOK, TWITTER, GOOGLE, UNKNOWN;

    /**
     * Matches only the exact lowercase names; anything else maps to UNKNOWN, and a null argument
     * throws.
     */
    public static AuthServices convert(String serviceType) {
        return serviceType.equals("facebook") ? FACEBOOK : serviceType.equals("twitter") ? TWITTER : serviceType
                .equals("google") ? GOOGLE : UNKNOWN;
    }

}
