// Stand-in for the beauty-face effect SDK's constants (a licence-checked outside SDK, not served
// here): the input rotations the app passes to RenderManager.process.
package com.otaliastudios.cameraview.preview.beautyface;

public class BytedEffectConstants {

    public enum Rotation {
        CLOCKWISE_ROTATE_0, CLOCKWISE_ROTATE_270
    }
}
