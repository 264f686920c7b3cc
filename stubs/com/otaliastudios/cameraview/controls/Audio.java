// Stand-in for CameraView's audio control (com.otaliastudios.cameraview.controls.Audio): the
// values the app picks.
package com.otaliastudios.cameraview.controls;

/**
 * Only STEREO here; CameraView's Audio also has OFF, ON and MONO.
 */
public enum Audio {
    STEREO
}
