package com.serenegiant.usb.gesture;

/**
 * Each Gesture holds one of these, and actions are matched to gestures by it.
 */
public enum GestureType {
    ONE_SHOT, // the action is executed once
    CONTINUOUS // the action is continuously updated while the gesture lasts
}
