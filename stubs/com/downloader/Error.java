// Stand-in for PRDownloader's error (com.downloader), which is not served here.
package com.downloader;

/**
 * This class holds only a message; PRDownloader's Error can also tell a server error from a
 * connection error.
 */
public class Error {
    private final String mMessage;

    Error(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
