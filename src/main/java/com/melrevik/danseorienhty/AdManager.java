package com.melrevik.danseorienhty;

// SKELETON: to be completed (issue 9)
final class AdManager {
	static void refresh() {
	}
}
