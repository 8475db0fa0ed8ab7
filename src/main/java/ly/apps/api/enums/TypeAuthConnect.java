package ly.apps.api.enums;

/**
 * How a successful sign-in ended: a user already stored got the account linked, or a new user was logged in.
 */
public enum TypeAuthConnect {
    /**
     * Kept in AuthConnectResponse next to the user's object id.
     */
    LINKED, NEW_USER
}
