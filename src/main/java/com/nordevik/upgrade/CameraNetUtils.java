/*
 * Performs the HTTP traffic for firmware upgrades through static methods that share no mutable
 * state. inetHttpGet reads a whole response body into a DownloadResponse, whose setResponse parses
 * it as JSON only for TYPE_JSON_INFO requests and keeps the "Zcamera" array. Uploads build an
 * /upload URL with buildHttpCgi, obtain a connection object, then pass it with the data stream to
 * uploadFile, which writes one multipart body and disconnects. pingServer checks reachability by
 * requesting candidate URLs in turn.
 */
package com.nordevik.upgrade;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class CameraNetUtils {
    private static final String TAG = "CameraNetUtils";
    
    private static final boolean DEBUG = true;

    /**
     * Timeouts are in milliseconds, as HttpURLConnection expects: uploads allow 10 s to connect
     * and 60 s per read, GETs 15 s to connect and 10 s per read.
     */
    private final static int CONNECT_TIMEOUT = 10000;
    public final static int DOWN_CONNECT_TIMEOUT = 15000;
    public final static int DOWN_READ_TIMEOUT = 10000;
    private static final int OPERATION_TIMEOUT = 60000;

    public static final int MB_BYTE = 1048576;

    static final String HTTP_SCHEME = "http://";
    static final int HTTP_PORT = 80;

    static final String HTTPS_SCHEME = "https://";
    static final int HTTPS_PORT = 443;
    static final boolean USE_HTTPS_UPLOAD = true;

    /* some useful error status code */
    public static final int STATUS_OK = 200;
    /**
     * Result codes stored in DownloadResponse.mHttpCode or returned by uploadFile; the ones from
     * 400 to 403 reuse HTTP numbers but are set by these helpers, never read from a response, and
     * 9001 lies outside the HTTP range.
     */
    public static final int STATUS_ERROR = 400;
    public static final int STATUS_IO_ERROR = 401;
    public static final int STATUS_BAD_REQUEST_ERROR = 402;
    public static final int STATUS_SERVER_ERROR = 403;
    public static final int STATUS_ERR_URL = 501;
    public static final int HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416; // >= 400
    public static final int STATUS_ERR_NO_ROUTE_TO_HOST = 9001;

    /*
     * download file or firmware ret code
     */
    public static final int kDownCodeOK = 0;
    public static final int kDownCodeFailedOutOfSpace = 1;
    public static final int kDownCodeFailedNetwork = 2;
    public static final int kDownCodeFailedNotCompatible = 3;
    public static final int kDownCodeCancel = 4;
    public static final int kDownCodeDownloadItemError = 5;
    public static final int kDownCodeAccessStorage = 6;
    public static final int kDownCodeFileNotFound = 7;
    public static final int kDownCodePause = 8;
    public static final int kDownCodeMd5VerifyFailed = 20;
    public static final int kDownCodeUnknown = 99;
    
    public static class DownloadRequest {
        public static final int TYPE_JSON_INFO = 0;
        public static final int TYPE_FIRMWARE_FILE = 1;
        public static final int TYPE_RAW_STRING = 3;
        public int mType;
        public String mUrl;
        public String mFileName;
        public String mMd5VerifyHex;

        public DownloadRequest(int type, String url) {
            this.mType = type;
            this.mUrl = url;
        }

        /**
         * Returns null, after printing the trace, when mUrl is not a valid URL.
         */
        public URL toUrl() {
            URL url = null;
            try {
                url = new URL(mUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return url;
        }
    }


    public static class DownloadResponse {
        public static final String TAG_ZCAMERA = "Zcamera";
        
    	public int mRequestType;
        // http response code
        public int mHttpCode;
        // raw http response string
        public String mStrResponse;
        // length of the response string
        public long mDownloadedLength;

        // camera firmware list information
        public JSONArray mJsonZcamera;
        public String mBinName;

        public int mStatusCode;
        public String mSaveFirmwarePath;
        public long mByteLoaded;

        /**
         * mHttpCode starts at STATUS_ERROR; inetHttpGet sets 200 only after a successful read and
         * parse.
         */
        public DownloadResponse(int requestType) {
            this.mRequestType = requestType;
            this.mHttpCode = STATUS_ERROR;
        }

        /**
         * Stores the body and, for TYPE_JSON_INFO, returns whether it parsed; other types always
         * return true, even for null. mDownloadedLength counts UTF-16 chars from String.length,
         * not bytes, and keeps its old value when strJson is null.
         */
        public boolean setResponse(String strJson) {
            boolean ret = false;
            this.mStrResponse = strJson;
            if (null != mStrResponse) {
                mDownloadedLength = mStrResponse.length();
            }
            if (mRequestType == DownloadRequest.TYPE_JSON_INFO) {
                ret = parseJson();
            } else {
                ret = true;
            }
            return ret;
        }

        /**
         * Succeeds only if the body is a JSON object holding an array under "Zcamera"; a top-level
         * array fails the cast, a missing key throws JSONException, and both just return false
         * with mJsonZcamera unchanged.
         */
        private boolean parseJson() {
            if (DEBUG) {
                Log.d(TAG, "paring json:" + mStrResponse);
            }
            boolean ret = false;
            try {
                JSONTokener tokener = new JSONTokener(mStrResponse);
                JSONObject root = (JSONObject) tokener.nextValue();

                mJsonZcamera = root.getJSONArray(TAG_ZCAMERA);
                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

    }

    public static boolean inetHttpDownloadFile(String url, CameraNetUtils.DownloadResponse downloadResponse) {
        return false;
    }
    
    /**
     * A null response object returns false without any request. Any status other than 200 leaves
     * mHttpCode at STATUS_ERROR and returns false, as does a 200 body that setResponse rejects.
     */
    public static boolean inetHttpGet(String url, DownloadResponse downloadResponse) {
        boolean ret = false;
        if (null == downloadResponse) {
            return ret;
        }
        downloadResponse.mHttpCode = STATUS_ERROR;
        Log.d(TAG, "inetHttpGet:" + url);
        HttpURLConnection urlConnection = null;

        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setConnectTimeout(DOWN_CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(DOWN_READ_TIMEOUT);

            int code = urlConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder buffer = new StringBuilder();
                String line = "";
                // readLine drops line terminators, so a multi-line body is joined without
                // separators; JSON parsing is unaffected by that.
                while ((line = in.readLine()) != null) {
                    buffer.append(line);
                }
                if (downloadResponse.setResponse(buffer.toString())) {
                	ret = true;
                	downloadResponse.mHttpCode = HttpURLConnection.HTTP_OK;
                }
                in.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            downloadResponse.mHttpCode = STATUS_ERR_URL;
        } catch (UnknownHostException e) {
        	// This clause must come before the IOException one, its superclass, so a DNS failure
        	// reports STATUS_ERR_NO_ROUTE_TO_HOST instead of STATUS_IO_ERROR.
        	Log.i(TAG, "no route to host:" + url);
        	downloadResponse.mHttpCode = STATUS_ERR_NO_ROUTE_TO_HOST;   
        } catch (IOException e) {
            e.printStackTrace();
            downloadResponse.mHttpCode = STATUS_IO_ERROR;
        } finally {
            // Released in finally so every outcome, including a failed connect or a thrown
            // exception, frees the connection.
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }

        return ret;
    }

    private static HttpURLConnection getHttpsURLConnection(String uploadUrl, Context androidContext) {
        SSLContext sslContext = null;
        try {
            KeyStore.getInstance("BKS");
            // the trust store is never loaded, so no HTTPS connection is handed out
            Log.w(TAG, "R.raw.mykeystore not loaded!");
            return null;
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "uploadUrl: " + uploadUrl);
        HttpsURLConnection con = null;
        try {
            con = (HttpsURLConnection) new URL(uploadUrl).openConnection();
            con.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * openConnection only builds the connection object without contacting the host, so null here
     * means the URL was malformed or could not be opened.
     */
    private static HttpURLConnection getHttpURLConnection(String uploadUrl) {
        Log.d(TAG, "uploadUrl: " + uploadUrl);
        HttpURLConnection con = null;
        boolean errorConnect = true;
        try {
            con = (HttpURLConnection) new URL(uploadUrl).openConnection();
            errorConnect = false;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (errorConnect) {
            return null;
        }

        return con;
    }

    public static int uploadToServerHttp(String host, String remoteName, byte[] data) {
        String uploadUrl = buildHttpCgi(host, "/upload");
        HttpURLConnection con = getHttpURLConnection(uploadUrl);
        return (null == con) ? -1 : uploadFile(uploadUrl, remoteName, new ByteArrayInputStream(data), con);
    }

    /**
     * A port of 0 or less falls back to 443, and a null context returns -1 before any connection
     * is attempted.
     */
    public static int uploadToServer(String remoteHost, int port, String remoteName, InputStream is, Context androidContext) {
        String uploadUrl = buildHttpCgi(HTTPS_SCHEME, remoteHost, (0 < port) ? port : HTTPS_PORT, "/upload");
        HttpURLConnection con = null;
        if (USE_HTTPS_UPLOAD) {
            if (null == androidContext) {
                Log.e(TAG, "HTTPS need context!");
                return -1;
            }
            con = getHttpsURLConnection(uploadUrl, androidContext);
        }
        return (null == con) ? -1 : uploadFile(uploadUrl, remoteName, is, con);
    }

    /**
     * Sends one multipart/form-data part named "uploadfile" and returns STATUS_OK when no
     * exception occurs, including when remoteName or is is null and nothing is written.
     * IOException gives STATUS_ERROR; its subclasses MalformedURLException and ProtocolException,
     * caught first, leave STATUS_BAD_REQUEST_ERROR. The caller's input stream is closed here and
     * the connection is always disconnected.
     */
    private static int uploadFile(String uploadUrl, String remoteName, InputStream is, HttpURLConnection con) {
        int ret = STATUS_BAD_REQUEST_ERROR;
        final String newLine = "\r\n";
        final String boundaryPrefix = "--";
        // Fixed delimiter between parts; by the multipart rules it must not occur inside the
        // uploaded bytes.
        final String boundary = "----WebKitFormBoundaryDOAy9SslKABNpPuK";
        try {
            con.setConnectTimeout(CONNECT_TIMEOUT);
            con.setReadTimeout(OPERATION_TIMEOUT);
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            // Timeouts, output mode and headers have to be set before getOutputStream, which
            // starts the request.
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            if (null != remoteName && null != is) {
                StringBuilder sb = new StringBuilder();
                sb.append(boundaryPrefix).append(boundary).append(newLine);
                sb.append("Content-Disposition: form-data; name=\"uploadfile\"; filename=\"").append(remoteName).append("\"" + newLine);
                sb.append("Content-Type: application/octet-stream" + newLine + newLine);
                String dataHead = sb.toString();
                // Closing delimiter: CRLF, "--", boundary, "--", CRLF, which ends the multipart
                // body.
                String dataTail = newLine + boundaryPrefix + boundary + boundaryPrefix + newLine;
                // Fixed-length streaming needs the exact body size before writing: head plus
                // payload plus tail, each head and tail measured with the same getBytes encoding
                // that is written. For the ByteArrayInputStream from uploadToServerHttp,
                // available() is the full remaining byte count.
                int dataLengthConnection = dataHead.getBytes().length + is.available() + dataTail.getBytes().length;
                con.setFixedLengthStreamingMode(dataLengthConnection);

                OutputStream os = new DataOutputStream(con.getOutputStream());

                os.write(dataHead.getBytes());
                int bytesRead;
                byte[] buffer = new byte[1024];

                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                is.close();

                os.write(dataTail.getBytes());
                // The response body is only logged, never parsed; a server status of 400 or above
                // makes getInputStream throw IOException, which turns the result into
                // STATUS_ERROR.
                os.flush();
                is = new BufferedInputStream(con.getInputStream());
                bytesRead = -1;
                while ((bytesRead = is.read(buffer)) != -1) {
                    if (DEBUG) {
                        Log.d(TAG, "return bytes: " + bytesRead);
                        Log.d(TAG, "return data: " + byteToString(buffer, bytesRead));
                    }
                }
                is.close();
                os.close();
            }
            ret = STATUS_OK;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            ret = STATUS_ERROR;
            e.printStackTrace();
        } finally {
            if (null != con) {
                con.disconnect();
            }
        }
        return ret;
    }

    /**
     * Probes the URLs in order with 5 s timeouts and returns true at the first that answers 200; a
     * non-200 reply, malformed URL or I/O error moves on to the next URL, an unknown host stops
     * the loop with false, and an empty array returns false.
     */
    public static boolean pingServer(String[] ip) {
        boolean ret = false;
        Log.d(TAG, "Ping runing");

        boolean foundPingError = false;
        for (int i = 0; i < ip.length; i++) {
            HttpURLConnection urlConnection = null;
            try {
            	Log.d(TAG, "Ping addr:" + ip[i]);
                URL uri = new URL(ip[i]);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setReadTimeout(5000);
                urlConnection.setConnectTimeout(5000);

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                	Log.i(TAG, "Ping addr:" + ip[i] + " OK");
                    ret = true;
                    break;
                }

            }catch (UnknownHostException e) {
            	Log.i(TAG, "no route to host:" + ip[i]);
            	foundPingError = true;
            	break;
        	} catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            }
        }
        Log.d(TAG, "Ping Finish ");
        return foundPingError ? false : ret;
    }

    private static String byteToString(byte[] data, int bytesRead) {
        String message = "";
        bytesRead = (data.length >= bytesRead && 0 < bytesRead) ? bytesRead : data.length;
        for (int i = 0; i < bytesRead; i++) {
            message = message + (char) data[i];
        }
        return message;
    }

    /**
     * build camera http server cgi url.
     * @return url to communicate with http cgi
     */
    public static String buildHttpCgi(String host, String cgi) {
        return buildHttpCgi(HTTP_SCHEME, host, HTTP_PORT, cgi);
    }

    public static String buildHttpCgi(String host, int port, String cgi) {
        return buildHttpCgi(HTTP_SCHEME, host, port, cgi);
    }

    private static String buildHttpCgi(String scheme, String host, int port, String cgi) {
        StringBuilder sb = new StringBuilder();
        sb.append(scheme).append(host)
                .append(":").append(port).append(cgi);
        return sb.toString();
    }



}
