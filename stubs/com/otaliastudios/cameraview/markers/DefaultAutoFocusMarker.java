// Stand-in for CameraView's autofocus marker (com.otaliastudios.cameraview.markers
// .DefaultAutoFocusMarker). The stand-in camera has no autofocus, so nothing is drawn.
package com.otaliastudios.cameraview.markers;

/**
 * Unlike CameraView's marker, it implements no AutoFocusMarker callbacks and draws nothing.
 */
public class DefaultAutoFocusMarker {
}
