package com.LanvoTor.LaguDJButuhKasihSayang;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteFinished(boolean reallyDeleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. The result is false when nothing was deleted, including
		// when the file was already missing.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean reallyDeleted) {
		callback.onDeleteFinished(reallyDeleted);
	}
}
