/*
 * Pairs each gesture action with the GestureType it needs; the only constant, NONE, is a ONE_SHOT
 * gesture.
 */
package com.serenegiant.usb.gesture;

/**
 * What a gesture drives; NONE leaves it unused and may go with any gesture.
 */
public enum GestureAction {

    NONE(GestureType.ONE_SHOT);

    private final GestureType type;

    GestureAction(GestureType type) {
        this.type = type;
    }

    public GestureType type() {
        return type;
    }
}
