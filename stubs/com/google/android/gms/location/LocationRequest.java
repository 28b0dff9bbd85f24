// Stand-in for Google Play services' location API: a request for updates as often as fixes come.
package com.google.android.gms.location;

public class LocationRequest {
}
