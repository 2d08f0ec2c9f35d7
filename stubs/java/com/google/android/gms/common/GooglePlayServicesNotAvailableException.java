// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (the stand-in services are always there).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
