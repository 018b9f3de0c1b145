package com.melrevik.danseorienhty;

// SKELETON: to be completed (issue 5)
final class DeleteTask {
	interface DeleteCallback {
		void onResult(boolean deleted);
	}

	DeleteTask(DeleteCallback callback) {
	}

	void execute(String... files) {
	}
}
