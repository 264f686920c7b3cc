// Stand-in for the beauty-face effect SDK's renderer (a licence-checked outside SDK, not served
// here). Its licence check can't pass here: init always refuses, so beauty stays off and the effect
// calls report failure. Its LUT loading does the real work: it reads Adobe .cube 3D LUT files into
// the float RGB table that the drawers upload as a 3D texture. The SDK's built-in LUT tables are
// not here, so asking for one fails.
package com.otaliastudios.cameraview.preview.beautyface;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RenderManager {
    private static final String TAG = "RenderManager";

    /** init's answer: the licence was refused. */
    public static final int ERROR_LICENSE_REFUSED = -101;
    /** getLutData's answers besides 0. */
    public static final int ERROR_LUT_UNREADABLE = -1;
    public static final int ERROR_LUT_FORMAT = -2;
    public static final int ERROR_LUT_BUFFER = -3;
    public static final int ERROR_LUT_BUILT_IN = -4;

    public boolean mInited;

    public int init(Context context, String modelDir, String licensePath) {
        Log.w(TAG, "licence refused: " + licensePath);
        mInited = false;
        return ERROR_LICENSE_REFUSED;
    }

    public int setInputSize(int width, int height) {
        return mInited ? 0 : ERROR_LICENSE_REFUSED;
    }

    public boolean setBeauty(String path) {
        return mInited;
    }

    public boolean setReshape(String path) {
        return mInited;
    }

    public boolean updateIntensity(int type, float intensity) {
        return mInited;
    }

    public boolean updateReshape(float cheekIntensity, float eyeIntensity) {
        return mInited;
    }

    public boolean process(int srcTexture, int dstTexture, int width, int height,
                           BytedEffectConstants.Rotation rotation) {
        return mInited;
    }

    public void release() {
        mInited = false;
    }

    /** The cube's edge length N from the file's LUT_3D_SIZE line, or a negative error. */
    public int getExternalLutSize(String cubePath) {
        Cube cube = readCube(cubePath, null);
        return cube.error != 0 ? cube.error : cube.size;
    }

    /**
     * Fills buf with the N x N x N table as native-order floats, red fastest then green then blue,
     * three floats a texel. Returns 0, or a negative error.
     */
    public int getLutData(boolean internal, ByteBuffer buf, int lutEnum, String cubePath) {
        if (internal) {
            Log.e(TAG, "built-in LUT " + lutEnum + " is not available");
            return ERROR_LUT_BUILT_IN;
        }
        return readCube(cubePath, buf).error;
    }

    private static class Cube {
        int size;
        int error;
    }

    /** Reads the header, and the table too when out is given. */
    private static Cube readCube(String path, ByteBuffer out) {
        Cube cube = new Cube();
        ByteBuffer table = null;
        int values = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                char first = parts[0].charAt(0);
                if (Character.isLetter(first)) {
                    if (parts[0].equals("LUT_3D_SIZE")) {
                        cube.size = Integer.parseInt(parts[1]);
                        if (out == null) {
                            return cube;
                        }
                        long bytes = 12L * cube.size * cube.size * cube.size;
                        if (cube.size < 2 || out.capacity() < bytes) {
                            cube.error = ERROR_LUT_BUFFER;
                            return cube;
                        }
                        table = out.duplicate().order(ByteOrder.nativeOrder());
                        table.clear();
                    } else if (parts[0].equals("LUT_1D_SIZE")) {
                        cube.error = ERROR_LUT_FORMAT;
                        return cube;
                    }
                    // TITLE, DOMAIN_MIN and DOMAIN_MAX change nothing in the table
                    continue;
                }
                if (table == null || parts.length != 3) {
                    cube.error = ERROR_LUT_FORMAT;
                    return cube;
                }
                if (values == cube.size * cube.size * cube.size) {
                    cube.error = ERROR_LUT_FORMAT;
                    return cube;
                }
                for (String part : parts) {
                    table.putFloat(Float.parseFloat(part));
                }
                values++;
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + path + ": " + e.getMessage());
            cube.error = ERROR_LUT_UNREADABLE;
            return cube;
        } catch (NumberFormatException e) {
            cube.error = ERROR_LUT_FORMAT;
            return cube;
        }
        if (cube.size == 0 || (out != null && values != cube.size * cube.size * cube.size)) {
            cube.error = ERROR_LUT_FORMAT;
        }
        return cube;
    }
}
