/*
 * Reads the current value of a fixed set of camera setting keys from a CameraController and writes
 * them to a text file as key:value lines. It can later read such a file back and push every value
 * in the map to the camera. Each direction sends one asynchronous controller request per map
 * entry, then blocks the caller on a CountDownLatch until every listener has counted down or a
 * timeout passes. If the controller delivers its callbacks on the calling thread, the wait just
 * runs to its timeout. The values map is shared by all methods, and the file gets whatever it
 * holds when the wait ends.
 */
package com.nordevik.eserials.controller;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraSettingSerializer {
    /**
     * Seeds the map with every key that saveToPath queries, each set to an empty string. An empty
     * value marks a setting not read yet, and such settings are left out of the saved file.
     */
    public CameraSettingSerializer(CameraController controller) {
        mController = controller;
        values.put("record_mode", "");
        values.put("video_encoder", "");
        values.put("compose_mode", "");
        values.put("movvfr", "");
        values.put("crop_sensor", "");
        values.put("low_jello", "");
        values.put("resolution", "");
        values.put("project_fps", "");
        values.put("rec_proxy_file", "");
        values.put("lut", "");
        values.put("sharpness", "");
        values.put("noise_reduction", "");
        values.put("brightness", "");
        values.put("saturation", "");
        values.put("contrast", "");
        values.put("luma_level", "");
        values.put("video_tl_interval", "");
        values.put("record_file_format", "");
        values.put("split_duration", "");
        values.put("rec_fps", "");
        values.put("preroll", "");
        values.put("preroll_duration", "");
        values.put("rotation", "");
        values.put("bitrate_level", "");
        values.put("Coarse", "");
        values.put("photo_q", "");
        values.put("audio_channel", "");
        values.put("primary_audio", "");
        values.put("audio_input_gain", "");
        values.put("audio_output_gain", "");
        values.put("audio_phantom_power", "");
        values.put("focus", "");
        values.put("af_area", "");
        values.put("af_mode", "");
        values.put("caf", "");
        values.put("caf_sens", "");
        values.put("live_caf", "");
        values.put("caf_range", "");
        values.put("wb", "");
        values.put("mwb", "");
        values.put("tint", "");
        values.put("wb_priority", "");
        values.put("lock_awb_in_rec", "");
        values.put("dual_iso", "");
        values.put("sht_operation", "");
        values.put("flicker", "");
        values.put("ev", "");
        values.put("shutter_time", "");
        values.put("iso", "");
        values.put("iris", "");
        values.put("lock_ae_in_rec", "");
        values.put("eND", "");
        values.put("max_exp", "");
        values.put("max_exp_shutter_time", "");
        values.put("max_exp_shutter_angle", "");
        values.put("max_iso", "");
        values.put("min_iso", "");
        values.put("ae_speed", "");
    }

    public void setValues(String key, String value) {
        values.put(key, value);
    }

    public boolean saveToPath(String path) {
        AtomicInteger    x = new AtomicInteger(0);
        final Object lock = new Object();
        // The latch starts at the entry count, so the wait ends once each request's listener has
        // counted down, whether the request succeeded or failed.
        CountDownLatch count = new CountDownLatch(values.size());
        for ( final Map.Entry<String, String> entry: values.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            mController.getConfig(entry.getKey(), new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int curstate, Object args) {
                    // Only a reply with errorCode 0, state 200 and a payload updates the map,
                    // stored under config.mKey. On any other reply the key keeps its previous
                    // value.
                    if (errorCode==0 && curstate == 200 && args != null) {
                        CameraConfig config = (CameraConfig) args;
                        CameraSettingSerializer.this.values.put(config.mKey, config.mCurrentValue);
                        Log.d(TAG, "get key " + config.mKey + "value " + config.mCurrentValue);
                    } else {
                        Log.d(TAG, "error get key " + key + "value " + value);
                    }
                    count.countDown();
                }
            });
        }
        try {
            // Waits at most 10 seconds and ignores the result, so after a timeout or an
            // interruption the file is still written with whatever values have arrived.
            count.await(10, TimeUnit.SECONDS);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }

        try {
            File file = new File(path);
            // if file doesnt exists, then create it
            FileWriter fw = new FileWriter(file);
            if (!file.exists()) {
                file.createNewFile();
            }

            BufferedWriter bw = new BufferedWriter(fw);
            for ( Map.Entry<String, String> entry: values.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Empty values are skipped: with iso read as "800" and tint never answered, the
                // file gets "iso:800\n" and no tint line. Line order follows HashMap iteration.
                if (value.length() > 0) {
                    String line = key +":" + value + "\n";
                    bw.write(line);
                    Log.d(TAG, "write line " + line);
                }
            }
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Returns false only for an I/O failure; a failed or timed-out read still returns
            // true.
            return false;
        }
        return true;
    }

    public boolean readFromPath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            br = new BufferedReader(new FileReader(file));
            while ((line = br.readLine()) != null) {
                // A line is kept only if splitting on colons gives exactly two parts. "iso:800"
                // stores iso=800, while "iso:" (split drops the trailing empty part) and "a:b:c"
                // are skipped. Keys outside the seeded list are accepted too.
                String[] res = line.split(":");
                if (res.length != 2) {
                    continue;
                }
                values.put(res[0], res[1]);
            }
            br.close();
        } catch (IOException e) {
            return false;
        }
        // Sends every map entry, not only those read from the file, so seeded keys missing from
        // the file go out with their current, possibly empty, value.
        return callSettings();
    }

    private boolean callSettings() {
        CountDownLatch count = new CountDownLatch(values.size());

        for (final Map.Entry<String, String> entry: values.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            mController.setConfig(entry.getKey(), entry.getValue(), new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int curstate, Object args) {
                    if (errorCode!=0 || curstate != 200 || args == null) {
                           Log.d(TAG, "error set key " + key + "value " + value);
                    }
                    count.countDown();
                }
            });
        }
        try {
            // Waits at most 5 seconds; failed sets are only logged, and true is returned whatever
            // happened.
            count.await(5, TimeUnit.SECONDS);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }
    CameraController mController;
    private static String  TAG = "CameraSettingSerializer" ;
    Map<String, String>     values = new HashMap<String, String>();
    }
