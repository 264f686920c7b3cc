/*
 * Uploads a camera firmware image to an HTTP endpoint on a background thread and reports the
 * outcome as one of the STATUS_* codes. For firmware versions up to 0.3, doInBackground first
 * unpacks a .zbin archive into a plain .bin file. It then streams the file, or an app asset, as a
 * single multipart/form-data part, publishing progress as (percentage, bytes sent, total bytes).
 * Afterwards it reads the server reply into a string and lets
 * CameraRespond.parseUploadResponseCode decide success. The connection and both streams are kept
 * in fields so that disConnect can tear down a running upload.
 */
package com.nordevik.upgrade;

import android.content.Context;

import com.nordevik.eserials.controller.CameraRespond;
import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Each progress update is a triple of Longs in the order percentage, bytes sent, total bytes.
 */
public class UploadFirmwareAsyncTask extends AsyncTask<UploadFirmwareAsyncTask.UploadRequest, Long, Integer> {

    public static final String TAG = UploadFirmwareAsyncTask.class.getSimpleName();

    /**
     * Zero is success, and each negative value marks a distinct failure path in doInBackground.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_BAD_REQUEST_ERROR = -1;
    public static final int STATUS_ERROR = -2;
    public static final int STATUS_DECODE_ERROR = -3;
    /**
     * Returned when the zbin step is needed but a non-asset file path does not exist on disk.
     */
    public static final int STATUS_DECODE_ZIP_FILE_LOSE = -4;
    public static final int STATUS_CANCEL = -5;

    /**
     * Caller-filled holder; doInBackground reads only the first element passed to it.
     */
    public static class UploadRequest {
        public String url;
        public String filePath;
        public String fileName;
        public String firmwareVersion;
        public Context context; // used to open assets files
    }
    /**
     * Kept for the whole run so that decompressZbin and generateAssetsFirmwareLocalFile can reach
     * the request's context.
     */
    private UploadRequest uplaodRequest;

    /**
     * These are fields rather than locals so that disConnect, called from outside the task, can
     * close an upload in progress.
     */
    HttpURLConnection conn = null;
    OutputStream os = null;
    InputStream is = null;

    /**
     * Read timeout of 2 * 60 * 1000 = 120000 ms, against an 8000 ms connect timeout.
     */
    public static final int OPERATION_TIMEOUT = 2 * 60 * 1000;
    public static final int CONNECT_TIMEOUT = 8 * 1000;
    /**
     * A filePath equal to this firmware's mLocalPath means the image is read from app assets
     * instead of the file system.
     */
    private CameraFirmware assetsFirmware;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Sets conn to null after disconnecting, so a repeated call skips it; the streams are closed
     * but the fields keep their references.
     */
    public void disConnect() {
        if (conn != null) {
            conn.disconnect();
            conn = null;
        }
        try {
            if (is != null) is.close();
            if (os != null) os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Integer doInBackground(UploadRequest... params) {
        assetsFirmware = CameraFirmware.ASSETS_CAMERA_FIRMWARE;       
        UploadRequest request = params[0];
        uplaodRequest = request;

        if (request == null) {
            return STATUS_BAD_REQUEST_ERROR;
        }

        String url = request.url;
        String fileName = request.fileName;
        String filePath = request.filePath;

        // Asset paths skip the existence check because they are opened through the AssetManager,
        // not the file system.
        if (isNeedDecompressZbin(uplaodRequest.firmwareVersion)) {
            if (!filePath.equals(assetsFirmware.mLocalPath)) {
                if (!FileUtils.isFileExist(filePath)) {
                    return STATUS_DECODE_ZIP_FILE_LOSE;
                }
            }

            // The upload name is rewritten by replacing every "zbin" with "bin", e.g. "cam.zbin"
            // becomes "cam.bin".
            if (filePath.endsWith("zbin")) {
                //processing .zbin
                if (fileName.endsWith("zbin")) {
                    fileName = fileName.replace("zbin", "bin");
                }
                filePath = decompressZbin(filePath);
                // decompressZbin gives null or an empty string when it fails or is cancelled, and
                // both cases end the task with STATUS_DECODE_ERROR.
                if (filePath == null || filePath.equals("") || fileName == null) {
                    return STATUS_DECODE_ERROR;
                }
            }
        }

        int rtn = STATUS_OK;

        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(OPERATION_TIMEOUT);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "close");
            // The divider lines below must use this same boundary with two extra leading hyphens,
            // and the closing line also ends with "--".
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundaryDOAy9SslKABNpPuK");

            // fileToStream returns null for a missing file; the write block below is then skipped
            // and rtn stays STATUS_OK.
            if (filePath.equals(assetsFirmware.mLocalPath)) {
                is = uplaodRequest.context.getAssets().open(filePath);
            } else {
                is = fileToStream(filePath);
            }
            if ((fileName != null) && (is != null)) {
                String contentDivider = "------WebKitFormBoundaryDOAy9SslKABNpPuK\r\n";
                String fileNameC = "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n";
                String contentDivider2 = "Content-Type: application/octet-stream\r\n\r\n";
                contentDivider = contentDivider + fileNameC + contentDivider2;
                String endBoundary = "\r\n------WebKitFormBoundaryDOAy9SslKABNpPuK--\r\n";
                // Fixed-length streaming needs the exact body size before the first write: header
                // bytes plus is.available() as the file size plus closing-boundary bytes.
                long contentLength = contentDivider.getBytes().length + is.available() + endBoundary.getBytes().length;

                conn.setFixedLengthStreamingMode((int) contentLength);

                os = new DataOutputStream(conn.getOutputStream());
                os.write(contentDivider.getBytes());

                long progress = 0;
                int temp = 0;
                long sumProgress = 0;
                int percentage = 0;
                int lastPercentage = 0;
                // The 1 MiB buffer is reused later to read the server reply.
                byte[] buffer = new byte[1048576];

                sumProgress = is.available();

                // Cancellation is checked before each chunk is written, so a cancel stops sending
                // without writing the pending chunk.
                while (((temp = is.read(buffer)) != -1)) {
                    if (!isCancelled()) {
                        progress += temp;
                        os.write(buffer, 0, temp);
                        // Example: 300 of 1200 bytes gives (int)(30000/1200) = 25; the final chunk
                        // hits progress == sumProgress and reports exactly 100.
                        if (sumProgress > 0) {
                            if (progress == sumProgress) {
                                percentage = 100;
                            } else {
                                percentage = (int) (progress * 100.0f / sumProgress);
                            }
                            if (percentage >= 100) {
                                percentage = 100;
                            }
                            //for update ui begin show
                            if (percentage == 0) {
                                publishProgress(1L, progress, sumProgress);
                                lastPercentage = 1;//not 0 for update ui
                            }
                            //for update ui
                            if (percentage >= lastPercentage) {
                                publishProgress((long) percentage, progress, sumProgress);
                                lastPercentage = percentage;
                            }

                        } else {
                            // With an unknown total (available() of 0), each chunk reports 100
                            // with zero counts.
                            publishProgress(100L, 0L, 0L);
                            progress = 0;
                        }
                    } else {
                        rtn = STATUS_CANCEL;
                        break;
                    }
                }

                // A cancelled run skips the closing boundary and the reply; otherwise the boundary
                // completes the body length declared earlier.
                if (!isCancelled()) {
                    os.write(endBoundary.getBytes());
                    os.flush();

                    //check the result
                    InputStream tempIs = new BufferedInputStream(conn.getInputStream());
                    StringBuilder result = new StringBuilder();
                    int len;
                    while ((len = tempIs.read(buffer)) != -1) {
                        // Each chunk is decoded on its own with the platform default charset.
                        result.append(new String(buffer, 0, len));
                    }
                    if (!CameraRespond.parseUploadResponseCode(result.toString())) {
                        rtn = STATUS_BAD_REQUEST_ERROR;
                    }
                    tempIs.close();
                }

                is.close();
                os.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            rtn = STATUS_BAD_REQUEST_ERROR;
        } catch (ProtocolException e) {
            rtn = STATUS_BAD_REQUEST_ERROR;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            rtn = STATUS_ERROR;
        } finally {
            // The disconnect runs on every path, including returns from inside the try; conn is
            // not set to null here.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return rtn;
    }

    /**
     * Returns null for a null or empty path, for a missing file, or when opening the file throws
     * FileNotFoundException.
     */
    private InputStream fileToStream(String filePath) {
        if (filePath == null || filePath.equals("")) {
            //file is empty
            return null;
        }

        File tempFile = new File(filePath);
        if (!tempFile.exists()) {
            return null;
        }

        BufferedInputStream tempIs = null;
        try {
            tempIs = new BufferedInputStream(new FileInputStream(tempFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return tempIs;
    }

    /**
     * Check the firmware whether need to decode zbin file
     *
     * @return if need return true, other false
     */
    private boolean isNeedDecompressZbin(String firmwareVersion) {
        // True for firmware versions at or below "0.3" as ranked by CameraFirmware.getVersion.
        return CameraFirmware.getVersion(firmwareVersion) <= CameraFirmware.getVersion("0.3");
    }

    /**
     * Decompress the zbin file
     *
     * @return target bin file path
     */
    private String decompressZbin(String sourceFilePath) {
        byte[] buffer = new byte[1024];

        if (sourceFilePath == null || sourceFilePath.equals("")) {
            return null;
        }

        String rtnFileName = "";
        String localFilePath = sourceFilePath;

        // An asset cannot be opened with FileInputStream, so it is first copied to a local file.
        if (sourceFilePath.equals(assetsFirmware.mLocalPath)) {
            localFilePath = generateAssetsFirmwareLocalFile(sourceFilePath);
        }
        if (localFilePath == null) {
            return null;
        }

        String targetFileName = localFilePath;

        // The target is the source path with "zbin" replaced by "bin", e.g. /x/fw.zbin becomes
        // /x/fw.bin.
        targetFileName = targetFileName.replace("zbin", "bin");

        try {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(localFilePath));
            ZipEntry ze = zis.getNextEntry();

            // Every non-directory entry is written to the same target file, and each new
            // FileOutputStream truncates it, so the last file entry is what remains.
            while (ze != null && targetFileName != null) {
                if (ze.isDirectory()) {
                    ze = zis.getNextEntry();
                    continue;
                }

                File targetFile = new File(targetFileName);
                FileOutputStream fos = new FileOutputStream(targetFile);

                int len;
                while ((len = zis.read(buffer)) > 0) {
                    // On cancel the method returns null and no further entries are extracted.
                    if (isCancelled()) {
                        targetFileName = null;
                        break;
                    }
                    fos.write(buffer, 0, len);
                }
                fos.close();
                ze = zis.getNextEntry();
            }

            zis.closeEntry();
            zis.close();
            // remove the temporary copy of the assets firmware
            if (sourceFilePath.equals(assetsFirmware.mLocalPath)) {
                FileUtils.deleteFile(localFilePath);
            }

            // If an IOException is thrown, rtnFileName stays "", which doInBackground treats as a
            // decode error.
            rtnFileName = targetFileName;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return rtnFileName;
    }

    /**
     * If the upload assets firmware need to generate temp upload firmware file
     *
     * @param filePath assets file path
     * @return the generated local file
     */
    private String generateAssetsFirmwareLocalFile(String filePath) {
        // Copies an asset into the ".firmware" folder so that decompressZbin can open it with a
        // FileInputStream.
        String rtnFilePath = null;
        File fileFolder = FileUtils.ensureFolder(".firmware", false);
        // Only the last path segment is kept, e.g. "firmware/cam.zbin" becomes "cam.zbin".
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        if (fileFolder == null) {
            return null;
        }
        File localFirmwareFileName = new File(fileFolder, fileName);
        FileOutputStream fos = null;
        BufferedInputStream inputStream = null;
        try {
            fos = new FileOutputStream(localFirmwareFileName);
            inputStream = new BufferedInputStream(uplaodRequest.context.getAssets().open(filePath));
            byte[] buff = new byte[1024 * 1024 * 1];
            int bytes = 0;
            while ((bytes = inputStream.read(buff)) != -1) {
                fos.write(buff, 0, bytes);
                fos.flush();
                // On cancel the partially written copy is deleted and the copy loop stops.
                if (isCancelled()) {
                    localFirmwareFileName.delete();
                    break;
                }
            }
            rtnFilePath = localFirmwareFileName.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                rtnFilePath = null;
            }
        }

        return rtnFilePath;
    }
}
