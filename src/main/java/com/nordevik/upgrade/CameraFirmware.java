/*
 * Describes one camera firmware image, either a downloadable release or the copy bundled in the
 * app's assets, and compares "major.minor" version strings by turning them into integers.
 * getVersion maps a version to major*1000+minor, needUpgrade compares a given current version with
 * this object's mVersion on that scale, and generateLocalFirmwareName builds the underscore-joined
 * name used for a saved copy.
 */
package com.nordevik.upgrade;

public class CameraFirmware {
	public static final int INVALID_VERSION = -1;
	public  static final boolean RELEASED_WITH_Z_CAMERA_FIRMWARE = false;
	
	public static final String USER_CAN_CANCEL_FIRMWARE_MIN_VERSION = "0.5";
	public static final String NEED_TO_UNZIP_FIRMWARE_MAX_VERSION = "0.3";
	// <= v0.09 are old api, >= 0.10 is new api
	public static final String CAPTURE_DRIVE_MODE_OLD_API_MAX_VERSION = "0.09";
	public static final String CAPTURE_DRIVE_MODE_NEW_API_MIN_VERSION = "0.10";
	
	public static final String ZIP_FIRMWARE_FILE_END = "zbin";
	public static final String UNZIP_FIRMWARE_FILE_END = "bin";
	
	public String mName;
	public String mModel;
	public String mVersion;    // official version
	
	public String mBinName;    // file name we are going to save at local
	public String mPath;       // http download path
	public String mReleaseDate;
	public String mMD5;
	public String mLocalPath;
	
	public boolean mAssetFrimware = false;
	public String mLastCheckForUpdate;

	/**
	 * Bundled image with empty download path, release date and MD5, a relative local path and
	 * isAsset true; its version "4.1" compares as 4001.
	 */
	public static final CameraFirmware ASSETS_CAMERA_FIRMWARE = new CameraFirmware("Zcamera", "E1", "4.1", "E1fw.zbin", "", "", "", "firmware/E1fw.zbin", true);
	
	public CameraFirmware() {}
	
    public CameraFirmware(String name, String model, String version, String bin_name, String path, String release_date, String MD5, String local_path) {
    	this(name, model, version, bin_name, path, release_date, MD5, local_path, false);
    }
    
    public CameraFirmware(String name, String model, String version, String bin_name, String path, String release_date, String MD5) {
    	this(name, model, version, bin_name, path, release_date, MD5, "");
    }

    public CameraFirmware(String name, String model, String version, String bin_name, String path, String release_date, String MD5, String local_path, boolean isAsset) {
        this.mName = name ;
        this.mModel = model ;
        this.mVersion = version ;
        this.mBinName = bin_name ;
        this.mPath = path ;
        this.mReleaseDate = release_date ;
        this.mMD5 = MD5 ;
        this.mLocalPath = local_path;
        this.mAssetFrimware = isAsset;
    }

    public int getVersion() {
    	return getVersion(mVersion);
    }
    
    /**
     * True only when currentVersion parses to a smaller number than mVersion; an unparsable
     * currentVersion yields -1, so it counts as older than any release with a non-negative version
     * number.
     */
    public boolean needUpgrade(String currentVersion) {
    	int localVersion = getVersion(currentVersion);
        int versionValue = getVersion();
        return localVersion < versionValue;
    }
    
    private static int getVersion(int d1, int d2) {
        return d1 * 1000 + d2;
    }

    /**
     * Only the first two dot-separated fields count: "4.1" gives 4001, "1.2.3" gives 1002, and
     * "0.09" gives 9 against 10 for "0.10", so "0.5" (5) ranks below "0.10". A non-numeric field
     * returns INVALID_VERSION, and a null string throws NullPointerException from split.
     */
    public static int getVersion(String fwVersion) {
        int ret = INVALID_VERSION;
        String[] tokens = fwVersion.split("\\.");
        int d1, d2;
        try {
            d1 = (tokens.length >  0) ? Integer.valueOf(tokens[0]) : 0;
            d2 = (tokens.length >  1) ? Integer.valueOf(tokens[1]) : 0;
            ret = getVersion(d1, d2);
        } catch (NumberFormatException e) {
            // unparsable version stays INVALID_VERSION
        }
        return ret;
    }
	
	/**
	 * Example: ("Zcamera", "E1", "4.1", "E1fw.zbin") gives "Zcamera_E1_4.1_E1fw.zbin".
	 */
	public static String generateLocalFirmwareName(String brand, String model, String version, String bin_name) {
	  return new StringBuffer().append(brand).append("_").append(model).append("_").append(version).append("_").append(bin_name).toString();
    }
	
}
