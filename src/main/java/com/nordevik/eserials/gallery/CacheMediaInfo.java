/*
 * loadCameraMediaInfoMap starts at most one camera request per item key, tracks it in sLoading,
 * and stores whatever comes back in sInfos, which getCameraMediaInfo reads. clearCaches empties
 * both maps. A request still in flight then finds its key gone and drops its answer.
 */
package com.nordevik.eserials.gallery;

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraMediaInfo;
import com.nordevik.eserials.controller.CameraMediaItem;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Video resolution and length of camera files (the camera's "?act=info"), kept for the gallery
 * screens by folder and file name. Used on the main thread, where the camera's answers come.
 */
public class CacheMediaInfo {
    /**
     * Keyed by CameraMediaItem.getKey(). A key present here is not requested again until
     * clearCaches runs.
     */
    private static final HashMap<String, CameraMediaInfo> sInfos = new HashMap<String, CameraMediaInfo>();
    /**
     * Keys with a request outstanding. add returning false is what stops duplicate requests.
     */
    private static final HashSet<String> sLoading = new HashSet<String>();

    public interface MediaInfoListener {
        void OnLoad();
    }

    /**
     * The kept info, or null when it was never loaded. A file the camera gave no info for has a
     * fake one, whose texts are null.
     */
    public static CameraMediaInfo getCameraMediaInfo(CameraMediaItem item) {
        return sInfos.get(item.getKey());
    }

    /**
     * Asks the camera for the file's info unless it is kept or asked already; the listener is
     * called once the answer is kept.
     */
    public static void loadCameraMediaInfoMap(final CameraMediaItem item, final MediaInfoListener listener) {
        final String key = item.getKey();
        if (sInfos.containsKey(key) || !sLoading.add(key)) {
            return;
        }
        CameraController.getSharedCameraController().getMediaItemInfo(item,
                new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int reason, int resCode, Object status) {
                        if (!sLoading.remove(key)) {
                            return; // cleared meanwhile
                        }
                        CameraMediaInfo info;
                        // An answer that is not a CameraMediaInfo, such as a failure, is stored as
                        // a fake info so the file is not asked about again.
                        if (status instanceof CameraMediaInfo) {
                            info = (CameraMediaInfo) status;
                        } else {
                            info = new CameraMediaInfo();
                            info.fake = true;
                        }
                        sInfos.put(key, info);
                        // The listener runs only after the info is in sInfos, so it can read it
                        // with getCameraMediaInfo. A null listener is allowed.
                        if (listener != null) {
                            listener.OnLoad();
                        }
                    }
                });
    }

    public static void clearCaches() {
        sInfos.clear();
        sLoading.clear();
    }
}
