/*
 * Runs off the main thread. Each URL's path is sent to ServerUriUtil.deleteFile against
 * CameraController.EAGLE_SERVER_ADDR, and the caller receives the progress updates and the Boolean
 * result.
 */
package com.nordevik.eserials.gallery;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.nordevik.eserials.controller.CameraController;

import java.net.URL;

/**
 * Deletes camera files ("?act=rm") one after another, publishing (done, total) after each. The
 * result is true only when every file was deleted; a cancel stops before the next file.
 */
public class DeleteCameraFilesTask extends AsyncTask<URL, Integer, Boolean> {
    private static final String TAG = "DeleteCameraFilesTask";

    /**
     * The callers hand their screen; deleting needs only the camera's address.
     */
    public DeleteCameraFilesTask(Context context) {
    }

    @Override
    protected Boolean doInBackground(URL... urls) {
        boolean allDeleted = true;
        for (int i = 0; i < urls.length; i++) {
            if (isCancelled()) {
                return false;
            }
            // Only the URL's path is used; the host always comes from EAGLE_SERVER_ADDR. A failed
            // file is logged and the loop goes on with the rest.
            if (!ServerUriUtil.deleteFile(CameraController.EAGLE_SERVER_ADDR, urls[i].getPath())) {
                Log.w(TAG, "fail to delete " + urls[i]);
                allDeleted = false;
            }
            // Published after every attempt, whether it succeeded or not. For example, the second
            // of five files gives (2, 5).
            publishProgress(i + 1, urls.length);
        }
        return allDeleted;
    }
}
