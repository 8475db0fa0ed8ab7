/*
 * Lists the kinds of card and groups them with three predicates; convert parses a stored name
 * case-insensitively and falls back to APP.
 */
package com.fortysevendeg.ninecardslauncher.utils.types;

public enum CardType {
    APP,
    PHONE,
    EMAIL,
    SMS,
    EMPTY,
    DISCARD,
    SHORTCUT,
    RECOMMENDED_APP,
    PROMOTED_APP,
    NINE_CARDS_EXTENSION,
    DASH_CLOCK_EXTENSION;

    public static CardType convert(String type) {
        CardType cardType;
        try {
            // Null or unknown names throw here and are caught, so convert never fails.
            cardType = CardType.valueOf(type.toUpperCase());
        } catch (Exception e) {
            cardType = APP;
        }
        return cardType;
    }

    public boolean isContact() {
        return this.equals(EMAIL) || this.equals(PHONE) || this.equals(SMS);
    }

    public boolean isInstallable() {
        return this.equals(PROMOTED_APP) || this.equals(RECOMMENDED_APP);
    }

    /**
     * RECOMMENDED_APP and PROMOTED_APP count both as installable and as applications.
     */
    public boolean isApplication() {
        return this.equals(APP) || this.equals(RECOMMENDED_APP) || this.equals(PROMOTED_APP);
    }

}
