/*
 * Validates a card number against a fixed table of issuer rules: checkCardType walks cards in
 * order, and the first entry whose length range and prefix rule both fit decides the result. It
 * returns that card type when the CVV length matches and INVALID_CVV when it does not, without
 * trying later entries. An empty CVV returns CVV_MISSING before any lookup, and a number no entry
 * fits returns UNKNOWN.
 */
package com.drabenor.checkout;

public class CreditCard {

    /**
     * Negative values are outcomes of checkCardType rather than card types, so callers can tell
     * them apart from the positive issuer codes.
     */
    public static final int UNKNOWN = -1;
    public static final int INVALID_CVV = -2;
    public static final int CVV_MISSING = -3;
    public static final int VISA = 1;
    public static final int MASTERCARD = 2;
    public static final int AMERICANEXPRESS = 3;
    public static final int DISCOVER = 4;
    public static final int JCB = 5;

    private int cardType;
    private String minPrefix;
    private String maxPrefix;
    private int minLength;
    private int maxLength;
    private int cvvLength;

    /**
     * The single-prefix constructors store one String object in both prefix fields, which
     * checkCardType tests with == to choose an exact startsWith match instead of a numeric range.
     */
    CreditCard(int type, String prefix, int minLength, int maxLength, int cvvLength) {
        this.cardType = type;
        this.minPrefix = prefix;
        this.maxPrefix = prefix;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.cvvLength = cvvLength;
    }

    CreditCard(int type, String prefix, int length, int cvvLength) {
        this.cardType = type;
        this.minPrefix = prefix;
        this.maxPrefix = prefix;
        this.minLength = length;
        this.maxLength = length;
        this.cvvLength = cvvLength;
    }

    CreditCard(int type, String minPrefix, String maxPrefix, int minLength, int maxLength,
            int cvvLength) {
        this.cardType = type;
        this.minPrefix = minPrefix;
        this.maxPrefix = maxPrefix;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.cvvLength = cvvLength;
    }

    CreditCard(int type, String minPrefix, String maxPrefix, int length, int cvvLength) {
        this.cardType = type;
        this.minPrefix = minPrefix;
        this.maxPrefix = maxPrefix;
        this.minLength = length;
        this.maxLength = length;
        this.cvvLength = cvvLength;
    }

    /**
     * Example: "6221301234567890" has length 16 and fails the VISA prefix. Its first two digits
     * give 62, outside 51..55 for MASTERCARD, and it does not start with 6011. Its first six
     * digits, 622130, fall in 622126..622925, so with a three-digit CVV it is DISCOVER.
     */
    public static CreditCard[] cards = {
            new CreditCard(VISA, "4", 13, 13, 3), /* VISA (old) */
            new CreditCard(VISA, "4", 16, 16, 3), /* VISA (16 digits) */
            new CreditCard(MASTERCARD, "51", "55", 16, 3), /* MASTERCARD */
            new CreditCard(DISCOVER, "6011", 16, 3), /* DISCOVER old */
            new CreditCard(DISCOVER, "622126", "622925", 16, 3), /* DISCOVER new */
            new CreditCard(DISCOVER, "644", "649", 16, 3), /* DISCOVER new */
            new CreditCard(DISCOVER, "65", "65", 16, 3), /* DISCOVER new */
            new CreditCard(AMERICANEXPRESS, "34", 15, 4), /* AMERICAN EXPRESS */
            new CreditCard(AMERICANEXPRESS, "37", 15, 4), /* AMERICAN EXPRESS */
            new CreditCard(JCB, "3528", "3589", 15, 16, 3), /* JCB */
            new CreditCard(JCB, "1800", 15, 16, 3), /* JCB */
            new CreditCard(JCB, "2131", 15, 16, 3) /* JCB */
    };

    public static int checkCardType(String cardNumber, String cvv) {
        int ln = cardNumber.length();
        int cvvLn = cvv.length();

        if (cvvLn == 0) {
            return CVV_MISSING;
        }

        for (CreditCard card : cards) {
            if (ln >= card.minLength && ln <= card.maxLength) {
                // The literal pair "65","65" is also one interned object, so that entry takes this
                // exact-prefix path too.
                if (card.minPrefix == card.maxPrefix) {
                    if (!cardNumber.startsWith(card.minPrefix)) {
                        continue;
                    }
                } else {
                    if (card.minPrefix.length() == card.maxPrefix.length()) {
                        // Takes as many leading digits as the bounds have and compares them
                        // inclusively; a non-digit there makes Integer.parseInt throw
                        // NumberFormatException, and bounds of unequal length skip the entry.
                        String cardPrefix = cardNumber.substring(0, card.minPrefix.length());
                        int ncardMin = Integer.parseInt(card.minPrefix);
                        int ncardMax = Integer.parseInt(card.maxPrefix);
                        int ncard = Integer.parseInt(cardPrefix);
                        if (ncard >= ncardMin && ncard <= ncardMax) {
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }

                if (cvvLn == card.cvvLength) {
                    return card.cardType;
                } else {
                    return INVALID_CVV;
                }
            }
        }

        return UNKNOWN;
    }

}
