// Stand-in for CameraView's size selector (com.otaliastudios.cameraview.size.SizeSelector): picks
// from the sizes the camera offers.
package com.otaliastudios.cameraview.size;

import java.util.List;

public interface SizeSelector {
    List<Size> select(List<Size> source);
}
