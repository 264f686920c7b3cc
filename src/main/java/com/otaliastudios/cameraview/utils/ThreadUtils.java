/*
 * Sleeps the current thread for the given time and swallows InterruptedException, so callers need
 * no try block and the interrupt is discarded.
 */
package com.otaliastudios.cameraview.utils;

public class ThreadUtils {
    private ThreadUtils(){}

    public static void NoThrowSleep(long millisecond){
        try {
            Thread.sleep(millisecond);
        }catch (InterruptedException e){

        }
    }

    public static void NoThrowSleep(long millisecond,  int nanosecond){
        try {
            Thread.sleep(millisecond,nanosecond);
        }catch (InterruptedException e){

        }
    }
}
