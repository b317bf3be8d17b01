/*
 * Tells whether the device has any active network interface, using only java.net.
 */
package com.garvenia;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil {

	private NetworkUtil() {
	}

	/**
	 * True while a network interface other than loopback is up.
	 */
	public static boolean isConnected() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null, which counts as not connected.
			while(interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				// An interface that is up counts even when it has no route to the internet.
				if(networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch(SocketException e) {
			return false;
		}
		return false;
	}
}
