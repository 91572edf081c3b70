package com.google.android.gms.maps;

/** Stand-in for the Google Maps Android API v2 UiSettings: keeps the my-location button and scroll gesture flags. */
public class UiSettings {

	private boolean myLocationButtonEnabled = true;
	private boolean scrollGesturesEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}
}
