package com.solsara.pip.usb.ptp;

import android.graphics.Bitmap;

import com.solsara.pip.usb.ptp.model.DevicePropDesc;
import com.solsara.pip.usb.ptp.model.LiveViewData;
import com.solsara.pip.usb.ptp.model.ObjectInfo;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Common interface for PTP cameras.
 */
public interface IPtpCamera {

    /**
     * Whether the device supports a PTP operation code. NativePtpCamera always answers false.
     */
    boolean ifOperationSupport(int operationCode);

    /**
     * Whether a code from Property is available on the device. NativePtpCamera asks the native
     * layer once per code, caches the answer and treats -1 as unsupported.
     */
    boolean ifVirtualPropertySupport(int property);

    interface RetrieveImageInfoListener {

        /**
         * The info of an image has been retrieved.
         *
         * @param objectHandle the object handle of the image
         * @param objectInfo   the info of the image
         * @param thumb        the thumbnail of the image
         */
        void onImageInfoRetrieved(int objectHandle, ObjectInfo objectInfo, Bitmap thumb);
    }

    /**
     * Told when background work starts and ends. NativePtpCamera ignores the listener it is given,
     * so neither method is called there.
     */
    interface WorkerListener {

        void onWorkerStarted();

        void onWorkerEnded();
    }

    public interface RetrieveImageListener {

        /**
         * The image has been retrieved.
         *
         * @param objectHandle the object handle of the retrieved image, so you
         *                     can map the image to the object it originates
         *                     from
         * @param bmp          the image
         */
        void onImageRetrieved(int objectHandle, Bitmap bmp);
    }

    /**
     * Camera callbacks. In NativePtpCamera, onPropertyChanged and the streaming results arrive on
     * the thread that constructed the camera, while onPtpCameraStarted runs on its worker thread;
     * a failed init produces no callback at all.
     */
    public interface PtpCameraListener {

        /**
         * Indicates that a new PTP camera has been found and a connection has
         * been established successfully.
         *
         * @param camera the camera connected to
         */
        void onPtpCameraStarted(IPtpCamera camera);

        /**
         * The connection to the camera has been closed.
         *
         * @param camera camera the connection was closed
         */
        void onPtpCameraStopped(IPtpCamera camera);

        /**
         * No camera has been found.
         */
        void onNoPtpCameraFound();

        /**
         * A property value has changed.
         *
         * @param ptpProperty the property
         * @param newValue    the new value
         */
        void onPropertyChanged(int ptpProperty, int newValue);

        /**
         * The description of a property has been changed.
         *
         * @param ptpProperty       the property
         * @param propertyValues    the values the property can be set to, can be
         *                          null
         */
        void onPropertyDescChanged(int ptpProperty, int[] propertyValues);

        /**
         * A property specified at the device has been disabled or enabled.
         *
         * @param propertyCode the property
         * @param enabled      if the property has been enabled
         */
        void onPropertyStateChanged(int propertyCode, boolean enabled);

        /**
         * Initiating the live view has succeeded.
         */
        default void onLiveViewStarted() {
        }

        /**
         * There is data from the live view of the camera.
         *
         * @param data the live view data
         */
        default void onLiveViewData(LiveViewData data) {
        }

        /**
         * The live view has been stopped.
         */
        default void onLiveViewStopped() {
        }

        /**
         * An object has been added on the active storage of the connected
         * camera.
         *
         * @param objectHandle the PTP object handle
         * @param storageId    the id of the storage the object has been added
         *                     to
         */
        default void onObjectAdded(int objectHandle, int storageId) {
        }

        /**
         * A picture has been received from the camera.
         *
         * @param objectHandle the PTP object handle
         * @param name         the name of the picture
         * @param bitmapRaw    the picture as received
         * @param bitmap       a version of the picture for display
         */
        default void onCapturedPictureReceived(int objectHandle, String name, Bitmap bitmapRaw, Bitmap bitmap) {
        }

        /**
         * Autofocus has been started.
         */
        default void onFocusStarted() {
        }

        /**
         * Autofocus has been ended.
         *
         * @param successfull was the autofocus successful?
         */
        default void onFocusEnded(boolean successfull) {
        }

        /**
         * The focus points of the current live view image have changed.
         */
        default void onFocusPointsChanged() {
        }

        /**
         * Bulb exposure has been started.
         */
        default void onBulbStarted() {
        }

        /**
         * Bulb exposure has been stopped.
         */
        default void onBulbStopped() {
        }

        /**
         * Count of ms of the bulb exposure until now
         */
        default void onBulbExposureTime(int milliseconds) {
        }

        /**
         * Streaming has been set up.
         * @param enable whether starting the streaming succeeded
         */
        void onPtpStreamingOpen(boolean enable);

        /**
         * Streaming has been stopped.
         * @param disable whether stopping the streaming succeeded
         */
        void onPtpStreamingClose(boolean disable);

        /**
         * An Error has appeared.
         */
        void onPtpError(String message);
    }

    /**
     * Callback interface so the application can load and present stored
     * pictures.
     */
    public interface StorageInfoListener {

        /**
         * A retrieving the list of store handles has finished.
         *
         * @param a_imageHandles array of image handles from the currently
         *                       active storage
         */
        public abstract void onImageHandlesRetrieved(final int[] a_imageHandles);

        /**
         * A storage has been found.
         *
         * @param storageId        the id of the storage
         * @param storageDescription a user readable description of the storage
         */
        public abstract void onStorageFound(final int storageId, final String storageDescription);

        /**
         * The list of all storages has been retrieved.
         */
        public abstract void onAllStoragesFound();
    }

    /**
     * Gets the PTP device description.
     */
    public String getDeviceInfo();

    /**
     * Gets the PTP device name.
     */
    public String getDeviceName();

    /**
     * Is an operation for setting a property possible?
     */
    public boolean isSettingPropertyPossible(int property);

    /**
     * Live-view controls. NativePtpCamera implements none of them: the setters do nothing and the
     * queries return false, so onLiveViewStarted and onLiveViewData never fire from it.
     */
    public void setLiveView(boolean enable);

    public boolean isLiveViewOpen();

    public boolean isLiveViewSupported();

    /**
     * NativePtpCamera derives this from the native init result, where -1 means failure.
     */
    public boolean isSessionOpen();

    public void getLiveViewPicture(LiveViewData data);

    public void setLiveViewAfArea(float x, float y);

    public boolean isLiveViewAfAreaSupported();

    /**
     * Gets the description of the given property,
     * e.g. the possible values the property can be set to.
     */
    public DevicePropDesc getPropertyDesc(int propertyCode);

    public boolean getPropertyEnabledState(int property);

    /**
     * Sets the value for the given property.
     */
    void setPtpProperty(int property, int value);

    /**
     * Current value of a property. NativePtpCamera returns the native reading unchanged; -1 means
     * the device lacks the property, and other values are compared against the indices in
     * DevicePropDesc.description.
     */
    public int getProperty(int PropertyCode);

    /**
     * Gets the description of the PTP property.
     *
     * @param propertyCode the property
     * @return a human readable description
     */
    public String ptpPropertyToString(int propertyCode, int value);

    /**
     * Display text for a property value. NativePtpCamera fills this in, whereas
     * ptpPropertyToString returns null there; battery level is formatted as volts or percent.
     */
    public String propertyToString(int propertyCode, int value);

    /**
     * Icon for a property value, or null when there is none; NativePtpCamera always returns null.
     */
    public Integer propertyToIcon(int propertyCode, int value);

    /**
     * Shuts the communication to the connected camera down.
     */
    public void shutdown();

    /**
     * NativePtpCamera leaves this empty, so only shutdown releases its native session.
     */
    public void shutdownHard();

    /**
     * Adds a listener.
     */
    public void setListener(PtpCameraListener ptpCameraListener);

    public void setCapturedPictureSampleSize(int size);

    /**
     * Sets a worker listener that is told when the worker starts and ends.
     */
    public void setWorkerListener(WorkerListener listener);

    public boolean isDriveLensSupported();

    public void driveLens(int position, int improvement);

    public boolean isAutoFocusSupported();

    public void focus();

    public void capture();

    /**
     * Re-reads the given properties and reports each through onPropertyChanged. NativePtpCamera
     * does so only while a session is open and a listener is set; otherwise the call is a no-op.
     */
    public void refreshPropertys(Set<Integer> properties);

    /**
     * May return null rather than an empty list; NativePtpCamera always does.
     */
    public List<FocusPoint> getFocusPoints();

    /**
     * Tries to retrieve the list of store handles.
     */
    public void retrieveImageHandles(final StorageInfoListener storageInfoListener, final int storageId, final int format);

    /**
     * Tries to retrieve the info (and the thumb) of a given image handle.
     */
    public void retrieveImageInfo(final RetrieveImageInfoListener a_listener, final int a_objectHandle);

    /**
     * Tries to retrieve the image "imageHandle" and fires the listener when
     * done.
     */
    public void retrieveImage(final RetrieveImageListener a_imageListener, final int imageHandle);

    public String getBiggestPropertyValue(int propertyCode);

    /**
     * The outcome is reported asynchronously through onPtpStreamingOpen. NativePtpCamera skips the
     * request entirely when no listener is set.
     */
    public void startStreaming();

    /**
     * Reported through onPtpStreamingClose; as with startStreaming, NativePtpCamera does nothing
     * without a listener.
     */
    public void stopStreaming();

    public boolean isHistogramSupported();

    public void retrieveStorages(StorageInfoListener sil);

    public void retrievePicture(int objectHandle);

    public void writeDebugInfo(File debugFile);

    public PtpCamera.State getState();

    /**
     * Property codes accepted by ifVirtualPropertySupport, getProperty and setPtpProperty.
     * NativePtpCamera passes them to the native layer unchanged; only BatteryLevel gets extra
     * formatting in Java.
     */
    static class Property {
        public static final int ShutterSpeed = 1; // Tv
        public static final int ApertureValue = 2; // Av
        public static final int IsoSpeed = 3;
        public static final int Whitebalance = 4;
        public static final int ShootingMode = 5; //AE Mode
        public static final int BatteryLevel = 6;
        public static final int AvailableShots = 7;
        public static final int ColorTemperature = 8;
        public static final int FocusMode = 9;
        public static final int PictureStyle = 10; // Picture Style
        public static final int ExposureMeteringMode = 11;
        public static final int FocusMeteringMode = 12;
        public static final int CurrentFocusPoint = 13;
        public static final int CurrentExposureIndicator = 14;
        public static final int FocusPoints = 15;
        public static final int ExposureCompensation = 16;
    }

    static class DriveLens {
        public static final int Medium = 2;
        public static final int Near = 1;
        public static final int Far = 2;
        public static final int Soft = 1;
        public static final int Hard = 3;
    }
}
