/*
 * Runs File.delete on the first path off the main thread and hands its boolean result to the
 * callback on the main thread.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then reports the result on the main thread. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Any paths after the first are ignored, and a call with no paths throws; delete returns
        // false rather than throwing when nothing is removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
