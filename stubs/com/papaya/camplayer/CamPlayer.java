// Stand-in for the native camera player SDK (com.papaya.camplayer), which is not served here: the
// histogram callback that the app's histogram views implement.
package com.papaya.camplayer;

public class CamPlayer {

    /** histogram: 256 bins, each a little-endian 32-bit count. */
    public interface HistogramCallback {
        void onHistogram(byte[] histogram);
    }
}
