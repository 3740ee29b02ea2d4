// Stand-in for Google Play services places (not servable here): a place-type filter for predictions (none are used).
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private AutocompleteFilter() {}
}
