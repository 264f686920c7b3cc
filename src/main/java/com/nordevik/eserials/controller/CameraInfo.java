/*
 * Holds a device's identity (model, catalog, firmware versions, Bluetooth address) plus flags for
 * what a paired buddy device supports, and answers capability and device-kind questions from these
 * public fields. ifBuddyKeySupport checks buddyConnected before any per-key flag. isProductCamera
 * falls back to isAvatar when the catalog is empty.
 */
package com.nordevik.eserials.controller;

import android.util.Log;

public class CameraInfo  {
    public String model;
    public String productCatalog;

    public String softwareVersion;
    public String hardwareVersion;
    public String bleVersion;


    public String btMac;
    public boolean webSocketSupport;
    public boolean stillPhotoSupport;

    /**
     * Gates every buddySupport flag: ifBuddyKeySupport returns false while this is false, whatever
     * the flags say.
     */
    public boolean buddyConnected;
    public String buddyModel;
    public boolean buddySupportIso = false;
    public boolean buddySupportAf = false;
    public boolean buddySupportApture = false;
    public boolean buddySupportEv = false;
    public boolean buddySupportVideo = false;
    public boolean buddySupportShutter = false;
    public boolean buddySupportWb = false;
    public boolean buddySupportPhoto = false;

    /**
     * Leaves every field at its Java default, so stillPhotoSupport is false here but true after
     * the five-argument constructor.
     */
    public CameraInfo() {
    }


    public CameraInfo(String model, String productCatalog, String sw, String hw, String ble) {
        this.model = model;
        this.productCatalog = productCatalog;
        this.softwareVersion = sw;
        this.hardwareVersion = hw;
        this.bleVersion = ble;
        this.btMac = null;
        this.webSocketSupport = false;
        this.stillPhotoSupport = true;
    }

    public String getFirmwareBinaryKey() {
        return model;
    }

    /**
     * Maps a setting key to its flag: iris to aperture, plus ev, iso and shutter_time. A null key,
     * a disconnected buddy or any other key gives false.
     */
    public boolean ifBuddyKeySupport(String cameraKey) {
        if(cameraKey == null) {
            return false;
        }

        if(buddyConnected == false) {
            return false;
        }

        if(cameraKey.equals("iris")) {
            if(buddySupportApture == true) {
                return true;
            }
            return false;
        }
        if(cameraKey.equals("ev")) {
            if(buddySupportEv == true) {
                return true;
            }
            return false;
        }
        if(cameraKey.equals("iso")) {
            if(buddySupportIso == true) {
                return true;
            }
            return false;
        }
        if(cameraKey.equals("shutter_time")) {
            if(buddySupportShutter == true) {
                return true;
            }
            return false;
        }
        if(cameraKey.equals("iris")) {
            if(buddySupportApture == true) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Substring test, so any api name that contains one of the listed tokens passes, for example
     * any name containing rec; api must not be null.
     */
    public boolean isValidForTransmitter(String api) {
        if (api.contains("iris") || api.contains("ev") || api.contains("iso") ||
                api.contains("shutter_time") || api.contains("stream") ||
                api.contains("rec") || api.contains("sta_ctrl") || api.contains("info")) {
            return true;
        }
        return false;
    }

    /**
     * An e2n model, in any case, is a camera whatever the catalog says. Otherwise an empty catalog
     * defers to the avatar check, and a filled catalog must equal camera, ignoring case.
     */
    public boolean isProductCamera()
    {
        if(this.model != null &&
                this.model.equalsIgnoreCase("e2n"))
        {
            Log.d("CameraInfo", "model is " + this.model);
            return true;
        }

        if(this.productCatalog == null || this.productCatalog.length() == 0)
        {
            Log.d("CameraInfo", "productCatalog is empty");
            return isAvatar();
        }
        return "camera".equalsIgnoreCase(this.productCatalog);
    }
    public boolean isAvatar()
    {
        // Case-sensitive, so a model spelled Avatar does not match.
        if(this.model != null) {
            return model.contains("avatar");
        }
        return false;
    }
    public boolean isTransimitter()
    {
       return "transmitter".equalsIgnoreCase(this.productCatalog);
    }

    @Override
    public String toString()
    {
        return "model:" + this.model + "sw:" + this.softwareVersion + " hw:" + this.hardwareVersion + " ble:" + this.bleVersion + " mac:" + this.btMac;
    }

    /**
     * Same fields as toString, one per line for multi-line display.
     */
    public String getInfoStr() {
        return "model:" + this.model + "\nsw:" + this.softwareVersion + "\nhw:" + this.hardwareVersion + "\nble:" + this.bleVersion + "\nmac:" + this.btMac;
    }

}
