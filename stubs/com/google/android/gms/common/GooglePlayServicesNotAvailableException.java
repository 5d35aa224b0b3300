// Stand-in for Google Play services' exception for a missing services app.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception
{
}
