// Stand-in for Google Play services common (not servable here): a service a GoogleApiClient uses.
package com.google.android.gms.common.api;

public final class Api {
}
