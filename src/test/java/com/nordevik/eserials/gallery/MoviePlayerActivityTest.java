/*
 * Opens MoviePlayerActivity with a view intent twice: once with the HTTP URL that ServerUriUtil
 * builds for a camera DCIM file, and once with the absolute path FileUtils builds in the storage
 * folder. Each time it checks that the VideoView was given that same string. The helper play
 * builds the activity and takes the VideoView as the first child of the content root. It then
 * checks that playback started, pauses the activity and checks that playback paused. Both cases
 * rely on the shared CameraController's IP and the static storage folder, which are set just
 * before each call.
 */
package com.nordevik.eserials.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** The player, opened as the gallery opens a camera video and as the download screen a saved one. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActivityTest {

    private static ShadowVideoView play(Uri uri, String mime) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoviePlayerActivity.class)
                .setDataAndType(uri, mime);
        ActivityController<MoviePlayerActivity> player = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup();
        // The cast below needs the VideoView to be the first child of the layout's root view, so a
        // layout change here breaks the test.
        View root = ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) root).getChildAt(0));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The shadow records the last playback state, so this checks that pausing the activity
        // also pauses the video.
        player.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        return video;
    }

    @Test
    public void playsACameraVideoAndASavedOne() {
        CameraController.getSharedCameraController().setIp("127.0.0.1");
        String url = ServerUriUtil.buildDCIMRequest(CameraController.EAGLE_SERVER_ADDR, 0, "100MEDIA", "EYED0003.MOV", false);
        // getVideoURIString returns the URI as it was passed, so this pins the host, port and
        // DCIM/folder/name layout that ServerUriUtil produces.
        assertEquals("http://127.0.0.1:8080/DCIM/100MEDIA/EYED0003.MOV", play(Uri.parse(url), "video/mp4").getVideoURIString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileUtils.setStorageFolder("Zcamera", true);
        String path = FileUtils.buildAbsolutePath("100MEDIA", "EYED0003_101500.MOV", true);
        // A saved file is passed as a plain absolute path, not a file URI, and must reach the
        // VideoView unchanged.
        assertEquals(path, play(Uri.parse(path), "video/mp4").getVideoURIString());
    }
}
