package uk.co.beldanor.lib.activities.promos.api.model;

/**
 * Kinds of discount. The server's discount type number is the index into values().
 */
public enum DiscountType {
    UNIT_OFF,
    AMOUNT_OFF,
    PERCENT_OFF
}
