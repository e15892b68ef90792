/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the services are not rebuilt here;
 * the stand-in ad banner is always there, so they count as available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
