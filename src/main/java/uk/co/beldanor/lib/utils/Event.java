package uk.co.beldanor.lib.utils;

/**
 * Clicks that Analytics records.
 */
public enum Event {
    FAVOURITE_DESTINATION
}
