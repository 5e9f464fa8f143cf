// Stand-in for Google Maps' BitmapDescriptor: keeps the drawable resource id it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** Stand-in only, so tests can see which drawable was used. */
	public int getResourceId() {
		return resourceId;
	}
}
