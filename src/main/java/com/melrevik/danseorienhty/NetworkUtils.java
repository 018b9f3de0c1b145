package com.melrevik.danseorienhty;

// SKELETON: to be completed (issue 5)
final class NetworkUtils {
	static boolean isAvailable() {
		return false;
	}
}
