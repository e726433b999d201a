package com.evtelix.mobile.stream.transport;

import android.location.Location;

import com.evtelix.mobile.stream.net.Address;

import java.io.Serializable;

/**
 * Serializable so it can be passed whole; the location is not serializable and is left out.
 */
public class SessionInfo implements Serializable {
	public transient Location location;
	public String locationName;
	public Address endpoint;
	public Options options;
	public String resolution;
	/**
	 * -1 means no quality was set.
	 */
	public int quality = -1;

	public Address forceEndpoint = null;

	@Override
	public String toString() {
		return "endpoint: " + endpoint + " resolution: " + resolution
				+ " quality: " + quality;
	}

	public static class Options implements Serializable {
		public String protocol;
		public String deviceName;
	}
}
