/*
 * Runs ResumeDownloadTask against a CameraStandIn that serves camera files, one DownloadItem per
 * task, and checks what lands in the Zcamera storage folder. The Task subclass records the first
 * loaded count and copies progress onto the item, except on the 100 percent report. It also keeps
 * the result code or notes a cancellation. start runs it on the thread pool, and finish idles
 * until one of those arrives. A download is written to the name plus .cache and ends as a file
 * with a six-digit suffix before the extension, with the cache removed.
 */
package com.nordevik.eserials.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Environment;

import com.nordevik.eserials.ImageEditorTest;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraMediaItem;
import com.nordevik.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import standin.CameraStandIn;

/** ResumeDownloadTask as DownloadActivity runs it: one item a task, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ResumeDownloadTaskTest {
    private static final String VIDEO = "EYED0003.MOV";
    private CameraStandIn mCamera;
    private File mRoot;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mCamera = CameraStandIn.start();
        CameraController.getSharedCameraController().setIp("127.0.0.1");
        FileUtils.setStorageFolder("Zcamera", true);
        mRoot = new File(Environment.getExternalStorageDirectory(), "Zcamera");
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    /** DownloadActivity's task: each progress report [percent, index, count, loaded, length] goes on the item. */
    private static class Task extends ResumeDownloadTask {
        final DownloadItem mItem;
        Integer mResult;
        boolean mCancelled;
        /**
         * -1 means no report yet, because a real loaded count is zero or more.
         */
        long mFirstLoaded = -1;

        Task(DownloadItem item) {
            super(RuntimeEnvironment.getApplication());
            mItem = item;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Only the first report is kept, so the resume test can see where the second task
            // started counting.
            if (mFirstLoaded < 0) mFirstLoaded = values[3];
            // The final 100 percent report is skipped, so the item keeps the counts from the last
            // partial report.
            if (values[0] != 100) {
                mItem.mByteLoaded = values[3];
                mItem.mByteLength = values[4];
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mResult = result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mCancelled = true;
        }

        Task start() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mItem);
            return this;
        }

        Task finish() {
            // A cancelled task never gets a result, so either a stored result or onCancelled must
            // end the wait.
            ImageEditorTest.idleUntil(() -> mResult != null || mCancelled);
            return this;
        }
    }

    private static DownloadItem item(String name) {
        DownloadItem item = new DownloadItem();
        item.mMediaItem = new CameraMediaItem("100MEDIA", name);
        return item;
    }

    /** As DownloadActivity keeps an item stopped by a pause, to resume it later. */
    private static DownloadItem paused(DownloadItem item) {
        item.mDone = true;
        item.mDownCode = DownloadItem.kDownCodePause;
        return item;
    }

    private void assertSaved(Task task, String name) throws Exception {
        assertEquals(Integer.valueOf(0), task.mResult);
        // The saved name is the camera name with an underscore and six digits before the dot, e.g.
        // EYED0003.MOV must match EYED0003_ followed by six digits and .MOV.
        assertTrue(task.mSavedFileName, task.mSavedFileName.matches(name.replace(".", "_\\d{6}\\.")));
        // The saved bytes must equal what the camera serves, and no .cache file may be left after
        // success.
        assertArrayEquals(DetailedImageTest.cameraFile(name), Files.readAllBytes(new File(mRoot, task.mSavedFileName).toPath()));
        assertFalse(new File(mRoot, name + ".cache").exists());
    }

    @Test
    public void downloadsACameraFileIntoTheStorageFolder() throws Exception {
        assertSaved(new Task(item(VIDEO)).start().finish(), VIDEO);
    }

    @Test
    public void stopsWhenCancelledAndResumesWhereItStopped() throws Exception {
        // A slow link keeps the download running long enough to cancel it partway, once more than
        // 8 KiB have been reported.
        mCamera.setLinkSpeed(16 * 1024);
        DownloadItem item = item(VIDEO);
        Task first = new Task(item).start();
        ImageEditorTest.idleUntil(() -> item.mByteLoaded > 8 * 1024);
        first.cancel(true);
        first.finish();
        assertTrue(first.mCancelled);
        File cache = new File(mRoot, VIDEO + ".cache");
        long kept = cache.length();
        // The cache holds at least the reported bytes and less than the whole file, and it is the
        // only entry in the storage folder.
        assertTrue(kept + " of " + item.mByteLength, kept >= item.mByteLoaded && kept < item.mByteLength);
        assertEquals(1, mRoot.list().length);

        mCamera.setLinkSpeed(0);
        // The second task gets the same item, marked done with the pause code, as DownloadActivity
        // keeps it for a later resume.
        Task second = new Task(paused(item)).start().finish();
        // the camera sent only the rest: the first report already counts the kept bytes
        assertTrue(second.mFirstLoaded + " after " + kept, second.mFirstLoaded > kept);
        assertSaved(second, VIDEO);
    }

    @Test
    public void resumeOffsetIsWhatTheCacheFileHolds() throws Exception {
        byte[] video = DetailedImageTest.cameraFile(VIDEO);
        mRoot.mkdirs();
        // a paused item whose count is behind its cache file: the file decides where to go on
        File cache = new File(mRoot, VIDEO + ".cache");
        // The cache holds the first 10000 bytes of the real file, while the item below claims only
        // 1 byte is loaded.
        Files.write(cache.toPath(), Arrays.copyOf(video, 10000));
        DownloadItem stale = paused(item(VIDEO));
        // The file still ends byte-exact, so the task must resume from the cache length, 10000,
        // and not from the item's count of 1.
        stale.mByteLoaded = 1;
        stale.mByteLength = video.length;
        assertSaved(new Task(stale).start().finish(), VIDEO);

        // a paused item with nothing loaded starts over, writing over what the cache holds
        Files.write(cache.toPath(), new byte[20000]);
        DownloadItem fresh = paused(item(VIDEO));
        fresh.mByteLength = video.length;
        // With mByteLoaded left at 0, the 20000 zero bytes must be fully replaced, so the task
        // truncates the cache instead of appending to it.
        assertSaved(new Task(fresh).start().finish(), VIDEO);
    }

    @Test
    public void failedItemsReportTheirCode() throws Exception {
        // the storage folder can't be written: a file stands where the folder goes
        new FileOutputStream(mRoot).close();
        assertEquals(Integer.valueOf(DownloadItem.kDownCodeAccessStorage), new Task(item(VIDEO)).start().finish().mResult);
        // Removed so the later cases can create the folder again.
        mRoot.delete();
        // the file is gone from the camera (404)
        assertEquals(Integer.valueOf(DownloadItem.kDownCodeFileNotFound), new Task(item("EYED0009.MOV")).start().finish().mResult);
        // the camera does not answer
        mCamera.stop();
        assertEquals(Integer.valueOf(DownloadItem.kDownCodeFailedNetwork), new Task(item(VIDEO)).start().finish().mResult);
        // Restarted so that tearDown has a running camera to stop.
        mCamera = CameraStandIn.start();
    }
}
