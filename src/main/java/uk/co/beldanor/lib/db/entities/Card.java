package uk.co.beldanor.lib.db.entities;

import uk.co.beldanor.lib.R;

/**
 * A payment card registered with the server and kept in table card.
 */
public class Card {

    public static final int TYPE_VISA = 0;
    public static final int TYPE_MASTERCARD = 1;
    public static final int TYPE_AMEX = 2;

    /** Local row id. */
    public long _id;
    /** The server's id of the card. */
    public String cardId;
    /** 0 Visa, 1 MasterCard, 2 Amex, other values any other brand. */
    public int cardType;
    public String cardName;
    public String cardLastfour;
    /** "ABSOLUTE" (an amount) or "PERCENTAGE". */
    public String serviceChargeType;
    public String serviceCharge;

    /**
     * The drawable of the card's brand.
     */
    public int getTypeCompletion() {
        switch (cardType) {
            case TYPE_VISA:
                return R.drawable.ic_card_visa;
            case TYPE_MASTERCARD:
                return R.drawable.ic_card_master;
            case TYPE_AMEX:
                return R.drawable.ic_card_amex;
            default:
                return R.drawable.ic_card_other;
        }
    }
}
