package com.serenegiant.usb.gesture;

/**
 * An abstract definition that represents the different kind of {@link GestureFinder}s available.
 */
public enum Gesture {

    /**
     * The identifier of the Pinch gesture.
     */
    PINCH(GestureType.CONTINUOUS),

    /**
     * The identifier of the Tap gesture.
     */
    TAP(GestureType.ONE_SHOT),

    /**
     * The identifier of the Double Tap gesture.
     */
    DOUBLE_TAP(GestureType.ONE_SHOT),

    /**
     * The identifier of the Long Tap gesture.
     */
    LONG_TAP(GestureType.ONE_SHOT),

    /**
     * The identifier of the Scroll gesture.
     */
    SCROLL(GestureType.CONTINUOUS),
    /**
     * The identifier of the Horizontal Scroll gesture.
     */
    SCROLL_HORIZONTAL(GestureType.CONTINUOUS),

    /**
     * The identifier of the Vertical Scroll gesture.
     */
    SCROLL_VERTICAL(GestureType.CONTINUOUS);


    private GestureType type;

    Gesture(GestureType type) {
        this.type = type;
    }

    /**
     * NONE can be assigned to any gesture. Any other action must share this gesture's type, so a
     * one-shot action never goes to a continuous gesture such as PINCH.
     */
    public boolean isAssignableTo(GestureAction action) {
        return action == GestureAction.NONE || action.type() == this.type;
    }
}
