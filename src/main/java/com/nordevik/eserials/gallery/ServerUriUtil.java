/*
 * Builds HTTP URLs for the camera's web server and runs three blocking GET exchanges against it:
 * listing DCIM folders, listing a folder's files filtered by media type, and deleting a file. Each
 * exchange sends its request to CameraController.EAGLE_SERVER_ADDR through buildHttpCgi and reads
 * the whole body into one string. It then passes that string to CameraRespond.parseCameraResponse
 * and acts on the result only when its code is RSP_OK. URL and I/O errors are caught and printed,
 * so callers get an empty list or false rather than an exception.
 */
package com.nordevik.eserials.gallery;

import android.util.Log;

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraMediaItem;
import com.nordevik.eserials.controller.CameraRespond;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ServerUriUtil {
    private static final String TAG = "ServerUriUtil";
    private static final boolean SERVER_USE_SLOT = false;
    private static final boolean SERVER_IS_EAGLE = true;

    private ServerUriUtil() {
    }

    static public String buildDCIMRequest(String ipAddr, int port, String folder, String fileName,
            boolean thumb) {
        String url;
        String uriPath = String.format(Locale.US, "/DCIM/");
        // Loopback addresses are served on 8080, everything else on 80
        String portStr = (ipAddr != null && ipAddr.startsWith("127")) ? "8080" : "80";
        if (thumb) {
            url = "http://" + ipAddr + ":" + portStr + uriPath + folder + "/" + fileName
                    + "?act=thm";
        } else {
            url = "http://" + ipAddr + ":" + portStr + uriPath + folder + "/" + fileName;
        }

        return url;
    }

    /**
     * Any address text that starts with "127" gets EAGLE_PORT_USB. Every other address, null
     * included, gets EAGLE_PORT.
     */
    static public String buildHttpCgi(String ipAddr, String params) {
        return (ipAddr != null && ipAddr.startsWith("127")) ? buildHttpCgi(ipAddr, CameraController.EAGLE_PORT_USB,
                params) : buildHttpCgi(ipAddr, CameraController.EAGLE_PORT, params);
    }

    static private String buildHttpCgi(String ipAddr, int port, String params) {
        // params goes straight after the port, so it must start with "/" to form a path.
        return "http://" + ipAddr + ":" + port + params;
    }

    static public String buildHttpCgiPath(String subDir, int startPos) {
        return String.format(Locale.US, "/DCIM/%s/", subDir);
    }

    /**
     * Each appender adds its own "?" marker, so combined types chain them: image plus raw gives
     * "?p=1?r=1".
     */
    static public void UriAppendImageParams(StringBuilder uriPath) {
        uriPath.append("?p=1");
    }

    static public void UriAppendVideoParams(StringBuilder uriPath) {
        uriPath.append("?v=1");
    }

    static public void UriAppendRawParams(StringBuilder uriPath) {
        uriPath.append("?r=1");
    }

    static public String byteToString(byte[] bufferin, int size) {
        // A size of zero or below, or one larger than the buffer, falls back to the whole buffer.
        // A 10-byte buffer with size 4 yields 4 chars, and with size 20 yields 10.
        if (bufferin.length >= size && size > 0) {
        } else {
            size = bufferin.length;
        }

        String strBuffer = "";

        for (int i = 0; i < size; i++) {
            // The char cast sign-extends, so bytes 0x80 and above become chars U+FF80 to U+FFFF
            // rather than Latin-1.
            strBuffer += ((char) bufferin[i]);
        }
        return strBuffer;
    }

    // type is a bit mask: 1 = image, 2 = video, 4 = raw
    static public ArrayList<CameraMediaItem> loadEagleFileList(String folder, int type) {
        ArrayList<CameraMediaItem> list = new ArrayList<CameraMediaItem>();
        StringBuilder paramsPath = new StringBuilder();
        // Bits are tested in image, video, raw order, which fixes the order of the markers in the
        // query.
        if ((type & 1) == 1) {
            UriAppendImageParams(paramsPath);
        }
        if ((type & 2) == 2) {
            UriAppendVideoParams(paramsPath);
        }
        if ((type & 4) == 4) {
            UriAppendRawParams(paramsPath);
        }
        StringBuilder callres = new StringBuilder();
        HttpURLConnection urlConnection = null;
        URL uri = null;
        boolean mException = false;
        try {
            // The path becomes "/DCIM/<folder>/" followed by the markers collected above.
            String uriPath = buildHttpCgiPath(folder, 0);
            uriPath += paramsPath.toString();
            uri = new URL(buildHttpCgi(CameraController.EAGLE_SERVER_ADDR, uriPath));
            Log.d(TAG, "url>>" + uri.toString());
            urlConnection = (HttpURLConnection) uri.openConnection();
            // The read may wait up to 60 s for the listing; connecting is capped at 5 s.
            urlConnection.setReadTimeout(1000 * 60);
            urlConnection.setConnectTimeout(1000 * 5);
            // On a non-OK status nothing is read and mException stays false, so an empty body
            // still goes to the parser.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));
                String read;
                while ((read = in.readLine()) != null) {
                    // readLine drops line terminators, so a multi-line body reaches the parser
                    // joined without separators.
                    callres.append(read);
                }
                in.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mException = true;
        } catch (IOException e) {
            e.printStackTrace();
            mException = true;
        } finally {
            // Runs on every path, including after a caught exception, so the connection is always
            // released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Any caught exception skips parsing and leaves the list empty.
        if (!mException) {
            CameraRespond res = CameraRespond.parseCameraResponse(callres.toString());
            if (res.code == CameraRespond.RSP_OK) {
                ArrayList<String> filearray = res.getStringArrayList("files");
                for (String file : filearray) {
                    // Each returned name is paired with the requested folder, keeping the server's
                    // order.
                    CameraMediaItem item = new CameraMediaItem(folder, file);
                    Log.d(TAG, " add item " + item.mFileName);
                    list.add(item);

                }

            }
        }
        return list;
    }

    static public ArrayList<String> loadEagleFolder() {
        ArrayList<String> folderArrayList = new ArrayList<String>();

        StringBuilder callres = new StringBuilder();
        HttpURLConnection urlConnection = null;
        URL uri = null;
        boolean mException = false;
        try {
            // The folder listing asks for /DCIM/ itself, with no type markers.
            uri = new URL(buildHttpCgi(CameraController.EAGLE_SERVER_ADDR, "/DCIM/"));
            Log.d(TAG, "url>>" + uri.toString());
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setReadTimeout(1000 * 60);
            urlConnection.setConnectTimeout(1000 * 5);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));
                String read;
                while ((read = in.readLine()) != null) {
                    callres.append(read);
                }
                in.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mException = true;
        } catch (IOException e) {
            e.printStackTrace();
            mException = true;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        if (!mException) {
            CameraRespond res = CameraRespond.parseCameraResponse(callres.toString());
            if (res.code == CameraRespond.RSP_OK) {
                // On success the parsed list replaces the empty placeholder; on any other outcome
                // the empty list is returned.
                folderArrayList = res.getStringArrayList("files");
            }
        }

        return folderArrayList;
    }

    static public boolean deleteFile(String ipAddr, String fileName) {
        boolean bRet = false;
        HttpURLConnection urlConnection = null;
        URL uri = null;
        // fileName is placed directly after host and port, so it must be an absolute path starting
        // with "/", such as /DCIM/A/B.JPG.
        String uriPath = fileName + "?act=rm";

        StringBuilder callres = new StringBuilder();
        boolean mException = false;
        try {

            uri = new URL(buildHttpCgi(CameraController.EAGLE_SERVER_ADDR, uriPath));
            urlConnection = (HttpURLConnection) uri.openConnection();
            // The check is a case-sensitive substring match anywhere in the path. /DCIM/A/CLIP.MOV
            // waits up to 20 s, and /DCIM/A/B.JPG waits up to 10 s.
            if (fileName.contains("MOV")) {
                urlConnection.setReadTimeout(1000 * 20);
            } else {
                urlConnection.setReadTimeout(1000 * 10);
            }
            urlConnection.setConnectTimeout(1000 * 5);

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));
                String read;
                while ((read = in.readLine()) != null) {
                    callres.append(read);
                }
                in.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mException = true;
        } catch (IOException e) {
            e.printStackTrace();
            mException = true;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Returns true only when no exception occurred and the parsed code is RSP_OK.
        if (!mException) {
            CameraRespond res = CameraRespond.parseCameraResponse(callres.toString());
            if (res.code == CameraRespond.RSP_OK) {
                bRet = true;
            }
        }

        return bRet;
    }
}
