/*
 * Locates the embedded JPEG preview and thumbnail inside TIFF-based raw camera files held in a
 * byte array, and returns each as an HTTP Range header value such as bytes=1000-1499 so a caller
 * can fetch just those bytes. The expected order is setType, then parseExif, then getJpegRange or
 * getThumbnailRange; setType must come first because parsing reads mRawType to decide which maker
 * notes and sub-IFD pointers to follow. parseRawHeader checks the TIFF header and walks the chain
 * of main IFDs through readTags, which hands each 12-byte entry to parseOneEntry. That method
 * follows Exif, SubIFD and maker-note pointers into further readTags calls, then stores the
 * entry's value via readTagValue. Results collect in mIfds, mSubIfds, mExifIfd, mPreviewIfd and
 * mMakerNoteIfd, and mReturnCode carries the outcome, switching to RC_NEED_MORE_DATD whenever a
 * read would pass the data supplied.
 */
package com.nordevik.utils;

import android.util.Log;
import android.util.SparseArray;

import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;

/**
 * Extract offset and length of JPEG in Raw.
 *
 * Raw format:
 * <ol>
 *   <li>NEF
 *   <li>CR2
 *   <li>ARW
 *   <li>SRW
 *   <li>DNG
 *   <li>PEF
 * </ol>
 */

public class RawExif {
  public static final String TAG = "RawExif";
  public static final boolean DEBUG = false;
  /**
   * Format of an HTTP Range header value; the second number is the last byte included, so each
   * getter passes offset + length - 1, e.g. offset 1000 and length 500 give bytes=1000-1499.
   */
  private static final String RANGE_FORMAT = "bytes=%d-%d";
  /**
   * When true, parseOneEntry looks into the private DNG maker note (tag 50740) of files typed
   * RAW_DNG.
   */
  private boolean             SUPPORT_DNG = true;

  /**
   * Tag-number-to-name tables filled by the static blocks below; the TIFF table maps tag 257 to
   * the name ImageHeight.
   */
  private static SparseArray<String>     sExifTagsMap;
  private static SparseArray<String>     sTiffTagsMap;


  /**
   * Set only by setType; parseOneEntry and both range getters branch on it, and while it is still
   * null getJpegRange and getThumbnailRange return null.
   */
  private        RAW_TYPE mRawType;    // raw type

  /**
   * Parse outcome kept in mReturnCode: RC_INIT until parseRawHeader finishes, RC_OK on success,
   * RC_RAW_HEADER_NOT_RECOGNIZE for a bad TIFF header, and RC_NEED_MORE_DATD when an IFD, string,
   * rational, offset array or maker note reaches past the readable data.
   */
  public enum RC_CODE {
      RC_INIT,
      RC_OK,
      RC_RAW_HEADER_NOT_RECOGNIZE,
      RC_NEED_MORE_DATD,
      RC_TAG_NOT_FOUND,
      RC_JPEG_NOT_FOUND,
      RC_UNKNOWN_ERROR,
  }
  /**
   * Starts as RC_INIT; readTags, parseOneEntry and readTagValue switch it to RC_NEED_MORE_DATD,
   * and parseRawHeader promotes it to RC_OK only if it is still RC_INIT after the IFD walk.
   */
  private RC_CODE    mReturnCode;
  /**
   * 100 * 1024 = 102400 bytes per block; the maximum is 30 blocks, 3072000 bytes.
   */
  public static final int EXIF_PAYLOAD_ONE_BLOCK = 100 * 1024;
  public static final int EXIF_PAYLOAD_MAX_SIZE = EXIF_PAYLOAD_ONE_BLOCK * 30;
  /**
   * Sentinel results of readTagValue: VALUE_ACCEPT after a value was put in the IFD map,
   * VALUE_IGNORE when the entry's type or count is skipped, and VALUE_UNKNOWN for types with no
   * case.
   */
  public static final int VALUE_ACCEPT = 9000000;
  public static final int VALUE_UNKNOWN = 9999999;
  public static final int VALUE_IGNORE = 9999998;

  /**
   * The raw file bytes and how many of them are valid; dataLimit takes the smaller of mJpegLen and
   * the array length as the end of readable data.
   */
  private byte[]    mJpegBuff;
  private int       mJpegLen;
  /**
   * Base added to every TIFF offset read from the main file; the constructor sets it to 0, so
   * offsets count from the first byte of mJpegBuff.
   */
  private int       mTiffOffset;
  /**
   * Byte order of the main TIFF data, set by parseRawHeader from the II or MM mark; false means
   * little endian.
   */
  public boolean   mBigEnd=false;
  public boolean   mCanon=true;

  /**
   * File position that offsets inside a maker-note IFD are relative to: startPos + 10 for the NEF
   * maker note, startPos for the DNG one. The NEF and DNG thumbnail getters add it to the stored
   * offsets.
   */
  private int mMakerNoteTiffOffset=0;
  /**
   * IFD reached through tag 17 of the NEF maker note; only getNefThumbnailRange reads it.
   */
  private IFD mPreviewIfd = null;
  /**
   * IFD of the DNG private maker note; when set, getDngThumbnailRange uses it instead of the main
   * IFDs.
   */
  private IFD mMakerNoteIfd = null;
  /**
   * Offsets already parsed, per buffer. It is keyed by array identity because maker notes are
   * parsed from copied arrays whose offsets restart at 0, so the same number in two buffers is two
   * different IFDs. This keeps a pointer loop between IFDs from recursing forever.
   */
  private final IdentityHashMap<byte[], HashSet<Integer>> mVisitedIfds =
          new IdentityHashMap<byte[], HashSet<Integer>>();

  /**
   * Main IFD chain in file order starting with IFD0, sub-IFDs from tag 330 in the order they are
   * reached, and the Exif IFD, which parseOneEntry reads only for NEF.
   */
  public ArrayList <IFD>   mIfds;
  public ArrayList <IFD>   mSubIfds;
  public IFD               mExifIfd;

    /**
     * Little endian.
     */
    private static final short II = 0x4949;

    /**
     * Big endian.
     */
    private static final short MM = 0x4d4d;

 
    /**
     * TIFF 0th IFD.
     */
    public static final int TIFF_TAG_ImageWidth = 256;
    private static final int TIFF_TAG_ImageLength = 257;
    public static final int TIFF_TAG_ExifIFDPointer = 0x8769;
    private static final int TIFF_TAG_GpsIFDPointer = 0x8825;
    private static final int TIFF_TAG_InteroperabilityIFDPointer = 0xA005;
    private static final int TIFF_TAG_BitsPerSample = 258;
    public static final int TIFF_TAG_Compression = 259;
    private static final int TIFF_TAG_PhotometricInterpretation = 262;
    private static final int TIFF_TAG_Orientation = 274;
    private static final int TIFF_TAG_SamplesPerPixel = 277;
    private static final int TIFF_TAG_PlanarConfiguration = 284;
    private static final int TIFF_TAG_YCbCrSubSampling = 530;
    private static final int TIFF_TAG_YCbCrPositioning = 531;
    private static final int TIFF_TAG_XResolution = 282;
    private static final int TIFF_TAG_YResolution = 283;
    private static final int TIFF_TAG_ResolutionUnit = 296;
    private static final int TIFF_TAG_StripOffsets = 273;
    private static final int TIFF_TAG_RowsPerStrip = 278;
    private static final int TIFF_TAG_StripByteCounts = 279;
    private static final int TIFF_TAG_JPEGInterchangeFormat = 513;
    private static final int TIFF_TAG_JPEGInterchangeFormatLength = 514;
    private static final int TIFF_TAG_TransferFunction = 301;
    private static final int TIFF_TAG_WhitePoint = 318;
    private static final int TIFF_TAG_PrimaryChromaticities = 319;
    private static final int TIFF_TAG_YCbCrCoefficients = 529;
    private static final int TIFF_TAG_ReferenceBlackWhite = 532;
    private static final int TIFF_TAG_DateTime = 306;
    private static final int TIFF_TAG_ImageDescription = 270;
    public static final int TIFF_TAG_Make = 271;
    private static final int TIFF_TAG_Model = 272;
    private static final int TIFF_TAG_Software = 305;
    private static final int TIFF_TAG_Artist = 315;
    private static final int TIFF_TAG_Copyright = 0x8298;

    private static final int EXIF_TAG_ExifVersion = 0x9000;
    private static final int EXIF_TAG_FlashpixVersion = 0xA000;

    private static final int EXIF_TAG_ColorSpace = 0xA001;

    private static final int EXIF_TAG_PixelXDimension = 0xa002;

    private static final int EXIF_TAG_PixelYDimension = 0xa003;
    private static final int EXIF_TAG_ComponentsConfiguration = 0x9101;

    private static final int EXIF_TAG_CompressedBitsPerPixel = 0x9102;
    public static final int EXIF_TAG_MakerNote = 0x927c;

    private static final int EXIF_TAG_UserComment = 0x9286;

    private static final int EXIF_TAG_RelatedSoundFile = 0xa004;

    private static final int EXIF_TAG_DateTimeOriginal = 0x9003;

    private static final int EXIF_TAG_DateTimeDigitized = 0x9004;

    private static final int EXIF_TAG_SubsecTime = 0x9290;
    private static final int EXIF_TAG_SubsecTimeOriginal = 0x9291;
    private static final int EXIF_TAG_SubsecTimeDigitized = 0x9292;

    private static final int EXIF_TAG_ExposureTime = 0x829a;
    private static final int EXIF_TAG_FNumber = 0x829d;
    private static final int EXIF_TAG_ExposureProgram = 0x8822;

    private static final int EXIF_TAG_SpectralSensitivity = 0x8824;

    private static final int EXIF_TAG_ISOSpeedRatings = 0x8827;

    private static final int EXIF_TAG_OECF = 0x8828;

    private static final int EXIF_TAG_ShutterSpeedValue = 0x9201;
    private static final int EXIF_TAG_ApertureValue = 0x9202;
    private static final int EXIF_TAG_BrightnessValue = 0x9203;
    private static final int EXIF_TAG_ExposureBias = 0x9204;

    private static final int EXIF_TAG_MaxApertureValue = 0x9205;

    private static final int EXIF_TAG_SubjectDistance = 0x9206;

    private static final int EXIF_TAG_MeteringMode = 0x9207;
    private static final int EXIF_TAG_LightSource = 0x9208;
    private static final int EXIF_TAG_Flash = 0x9209;

    private static final int EXIF_TAG_FocalLength = 0x920a;

    private static final int EXIF_TAG_SubjectArea = 0x9214;

    private static final int EXIF_TAG_FlashEnergy = 0xa20b;
    private static final int EXIF_TAG_SpatialFrequencyResponse = 0xa20c;
    private static final int EXIF_TAG_FocalPlaneXResolution = 0xa20e;
    private static final int EXIF_TAG_FocalPlaneYResolution = 0xa20f;
    private static final int EXIF_TAG_FocalPlaneResolutionUnit = 0xa210;
    private static final int EXIF_TAG_SubjectLocation = 0xa214;
    private static final int EXIF_TAG_ExposureIndex = 0xa215;
    private static final int EXIF_TAG_SensingMethod = 0xa217;
    private static final int EXIF_TAG_FileSource = 0xa300;
    private static final int EXIF_TAG_SceneType = 0xa301;
    private static final int EXIF_TAG_CFAPattern = 0xa302;
    private static final int EXIF_TAG_CustomRendered = 0xa401;
    private static final int EXIF_TAG_ExposureMode = 0xA402;
    private static final int EXIF_TAG_WhiteBalance = 0xA403;
    private static final int EXIF_TAG_DigitalZoomRation = 0xA404;
    private static final int EXIF_TAG_FocalLengthIn35mmFilm = 0xA405;
    private static final int EXIF_TAG_SceneCaptureType = 0xA406;
    private static final int EXIF_TAG_GainControl = 0xA407;
    private static final int EXIF_TAG_Contrast = 0xA408;
    private static final int EXIF_TAG_Saturation = 0xA409;
    private static final int EXIF_TAG_Sharpness = 0xA40A;
    private static final int EXIF_TAG_DeviceSettingDescription = 0xA40B;
    private static final int EXIF_TAG_SubjectDistanceRange = 0xA40C;
    private static final int EXIF_TAG_InteroperabilityIFDPointer = 0xA005;

    private static final int EXIF_TAG_ImageUniqueID = 0xA420;


  /**
   * Parsed IFD. map holds the values readTagValue accepted, keyed by tag number: Integer for a
   * single SHORT or LONG, String for ASCII text and single rationals; SHORT, LONG and rational
   * entries with a count above one are not stored. nextIfdOffset is the raw link to the following
   * IFD, 0 at the end of a chain.
   */
  class IFD {
      public  SparseArray<Object>  map;
      public int  nextIfdOffset;
      IFD() {
         map = new SparseArray<Object>();
      }
  }
  public enum RAW_TYPE {
      RAW_CR2,
      RAW_NEF,
      RAW_ARW,
      RAW_SRW,
      RAW_PEF,
      RAW_DNG,
  }

      static {
          sExifTagsMap = new SparseArray<String>();
          sExifTagsMap.put(EXIF_TAG_ExifVersion, "ExifVersion");
          sExifTagsMap.put(EXIF_TAG_FlashpixVersion, "FlashpixVersion");
          sExifTagsMap.put(EXIF_TAG_ColorSpace, "ColorSpace");
          sExifTagsMap.put(EXIF_TAG_PixelXDimension, "PixelXDimension");
          sExifTagsMap.put(EXIF_TAG_PixelYDimension, "PixelYDimension");
          sExifTagsMap.put(EXIF_TAG_ComponentsConfiguration, "ComponentsConfiguration");
          sExifTagsMap.put(EXIF_TAG_CompressedBitsPerPixel, "CompressedBitsPerPixel");
          sExifTagsMap.put(EXIF_TAG_MakerNote, "MakerNote");
          sExifTagsMap.put(EXIF_TAG_UserComment, "UserComment");
          sExifTagsMap.put(EXIF_TAG_RelatedSoundFile, "RelatedSoundFile");
          sExifTagsMap.put(EXIF_TAG_DateTimeOriginal, "DateTimeOriginal");
          sExifTagsMap.put(EXIF_TAG_DateTimeDigitized, "DateTimeDigitized");
          sExifTagsMap.put(EXIF_TAG_SubsecTime, "SubsecTime");
          sExifTagsMap.put(EXIF_TAG_SubsecTimeOriginal, "SubsecTimeOriginal");
          sExifTagsMap.put(EXIF_TAG_SubsecTimeDigitized, "SubsecTimeDigitized");
          sExifTagsMap.put(EXIF_TAG_ExposureTime, "ExposureTime");
          sExifTagsMap.put(EXIF_TAG_FNumber, "FNumber");
          sExifTagsMap.put(EXIF_TAG_ExposureProgram, "ExposureProgram");
          sExifTagsMap.put(EXIF_TAG_SpectralSensitivity, "SpectralSensitivity");
          sExifTagsMap.put(EXIF_TAG_ISOSpeedRatings, "ISOSpeedRatings");
          sExifTagsMap.put(EXIF_TAG_OECF, "OECF");
          sExifTagsMap.put(EXIF_TAG_ShutterSpeedValue, "ShutterSpeedValue");
          sExifTagsMap.put(EXIF_TAG_ApertureValue, "ApertureValue");
          sExifTagsMap.put(EXIF_TAG_BrightnessValue, "BrightnessValue");
          sExifTagsMap.put(EXIF_TAG_ExposureBias, "ExposureBias");
          sExifTagsMap.put(EXIF_TAG_MaxApertureValue, "MaxApertureValue");
          sExifTagsMap.put(EXIF_TAG_SubjectDistance, "SubjectDistance");
          sExifTagsMap.put(EXIF_TAG_MeteringMode, "MeteringMode");
          sExifTagsMap.put(EXIF_TAG_LightSource, "LightSource");
          sExifTagsMap.put(EXIF_TAG_Flash, "Flash");
          sExifTagsMap.put(EXIF_TAG_SubjectArea, "SubjectArea");
          sExifTagsMap.put(EXIF_TAG_FocalLength, "FocalLength");
          sExifTagsMap.put(EXIF_TAG_FlashEnergy, "FlashEnergy");
          sExifTagsMap.put(EXIF_TAG_SpatialFrequencyResponse, "SpatialFrequencyResponse");
          sExifTagsMap.put(EXIF_TAG_FocalPlaneXResolution, "FocalPlaneXResolution");
          sExifTagsMap.put(EXIF_TAG_FocalPlaneYResolution, "FocalPlaneYResolution");
          sExifTagsMap.put(EXIF_TAG_FocalPlaneResolutionUnit, "FocalPlaneResolutionUnit");
          sExifTagsMap.put(EXIF_TAG_SubjectLocation, "SubjectLocation");
          sExifTagsMap.put(EXIF_TAG_ExposureIndex, "ExposureIndex");
          sExifTagsMap.put(EXIF_TAG_SensingMethod, "SensingMethod");
          sExifTagsMap.put(EXIF_TAG_FileSource, "FileSource");
          sExifTagsMap.put(EXIF_TAG_SceneType, "SceneType");
          sExifTagsMap.put(EXIF_TAG_CFAPattern, "CFAPattern");
          sExifTagsMap.put(EXIF_TAG_CustomRendered, "CustomRendered");
          sExifTagsMap.put(EXIF_TAG_ExposureMode, "ExposureMode");
          sExifTagsMap.put(EXIF_TAG_WhiteBalance, "WhiteBalance");
          sExifTagsMap.put(EXIF_TAG_DigitalZoomRation, "DigitalZoomRation");
          sExifTagsMap.put(EXIF_TAG_FocalLengthIn35mmFilm, "FocalLengthIn35mmFilm");
          sExifTagsMap.put(EXIF_TAG_SceneCaptureType, "SceneCaptureType");
          sExifTagsMap.put(EXIF_TAG_GainControl, "GainControl");
          sExifTagsMap.put(EXIF_TAG_Contrast, "Contrast");
          sExifTagsMap.put(EXIF_TAG_Saturation, "Saturation");
          sExifTagsMap.put(EXIF_TAG_Sharpness, "Sharpness");
          sExifTagsMap.put(EXIF_TAG_DeviceSettingDescription, "DeviceSettingDescription");
          sExifTagsMap.put(EXIF_TAG_SubjectDistanceRange, "SubjectDistanceRange");
          sExifTagsMap.put(EXIF_TAG_InteroperabilityIFDPointer, "InteroperabilityIFDPointer");
          sExifTagsMap.put(EXIF_TAG_ImageUniqueID, "ImageUniqueID");
     }
      static {
          sTiffTagsMap = new SparseArray<String>();
          sTiffTagsMap.put(TIFF_TAG_ImageWidth, "ImageWidth");
          sTiffTagsMap.put(TIFF_TAG_ImageLength, "ImageHeight");
          sTiffTagsMap.put(TIFF_TAG_ExifIFDPointer, "ExifIFDPointer");
          sTiffTagsMap.put(TIFF_TAG_GpsIFDPointer, "GPSInfoIFDPointer");
          sTiffTagsMap.put(TIFF_TAG_InteroperabilityIFDPointer, "InteroperabilityIFDPointer");
          sTiffTagsMap.put(TIFF_TAG_BitsPerSample, "BitsPerSample");
          sTiffTagsMap.put(TIFF_TAG_Compression, "Compression");
          sTiffTagsMap.put(TIFF_TAG_PhotometricInterpretation, "PhotometricInterpretation");
          sTiffTagsMap.put(TIFF_TAG_Orientation, "Orientation");
          sTiffTagsMap.put(TIFF_TAG_SamplesPerPixel, "SamplesPerPixel");
          sTiffTagsMap.put(TIFF_TAG_PlanarConfiguration, "PlanarConfiguration");
          sTiffTagsMap.put(TIFF_TAG_YCbCrSubSampling, "YCbCrSubSampling");
          sTiffTagsMap.put(TIFF_TAG_YCbCrPositioning, "YCbCrPositioning");
          sTiffTagsMap.put(TIFF_TAG_XResolution, "XResolution");
          sTiffTagsMap.put(TIFF_TAG_YResolution, "YResolution");
          sTiffTagsMap.put(TIFF_TAG_ResolutionUnit, "ResolutionUnit");
          sTiffTagsMap.put(TIFF_TAG_StripOffsets, "StripOffsets");
          sTiffTagsMap.put(TIFF_TAG_RowsPerStrip, "RowsPerStrip");
          sTiffTagsMap.put(TIFF_TAG_StripByteCounts, "StripByteCounts");
          sTiffTagsMap.put(TIFF_TAG_JPEGInterchangeFormat, "JPEGInterchangeFormat");
          sTiffTagsMap.put(TIFF_TAG_JPEGInterchangeFormatLength, "JPEGInterchangeFormatLength");
          sTiffTagsMap.put(TIFF_TAG_TransferFunction, "TransferFunction");
          sTiffTagsMap.put(TIFF_TAG_WhitePoint, "WhitePoint");
          sTiffTagsMap.put(TIFF_TAG_PrimaryChromaticities, "PrimaryChromaticities");
          sTiffTagsMap.put(TIFF_TAG_YCbCrCoefficients, "YCbCrCoefficients");
          sTiffTagsMap.put(TIFF_TAG_ReferenceBlackWhite, "ReferenceBlackWhite");
          sTiffTagsMap.put(TIFF_TAG_DateTime, "DateTime");
          sTiffTagsMap.put(TIFF_TAG_ImageDescription, "ImageDescription");
          sTiffTagsMap.put(TIFF_TAG_Make, "Make");
          sTiffTagsMap.put(TIFF_TAG_Model, "Model");
          sTiffTagsMap.put(TIFF_TAG_Software, "Software");
          sTiffTagsMap.put(TIFF_TAG_Artist, "Artist");
          sTiffTagsMap.put(TIFF_TAG_Copyright, "Copyright");
     }
    
      /**
       * Reads the byte at absolute index p and widens it to 0..255; for a single byte the order
       * setting has no effect.
       */
      private static short getUnsignedByte(byte[] jpegData, int p, boolean bigEnd) {
         ByteBuffer bb = ByteBuffer.wrap(jpegData);
         if (bigEnd ) {
             bb.order(ByteOrder.BIG_ENDIAN);
         }else {
             bb.order(ByteOrder.LITTLE_ENDIAN);
         }
         return (short) ( bb.get(p) & 0x000000FF);
       
      }
      /**
       * Reads two bytes at p in the given order and masks to 0..65535, e.g. bytes 2A 00 read
       * little endian give 42. ByteBuffer.wrap throws IndexOutOfBoundsException when p or p + 2
       * falls outside the array.
       */
      private static int getUnsignedShort(byte[] jpegData, int p, boolean bigEnd) {
         ByteBuffer bb = ByteBuffer.wrap(jpegData, p, 2);
         if (bigEnd ) {
             bb.order(ByteOrder.BIG_ENDIAN);
         }else {
             bb.order(ByteOrder.LITTLE_ENDIAN);
         }
         return bb.getShort()& 0x0000FFFF;
      }
      /**
       * Same read as getUnsignedShort without the mask, so 0xFFFF gives -1.
       */
      private static int getSignedShort(byte[] jpegData, int p, boolean bigEnd) {
          ByteBuffer bb = ByteBuffer.wrap(jpegData, p, 2);
          if (bigEnd ) {
              bb.order(ByteOrder.BIG_ENDIAN);
          }else {
              bb.order(ByteOrder.LITTLE_ENDIAN);
          }
          return bb.getShort();
       }
      
      /**
       * Returns the 32 bits as a Java int, so a value with the top bit set, such as 0x80000000,
       * comes out negative; the offset < 0 checks in readTags and parseOneEntry catch such
       * offsets. ORing with zero leaves the value unchanged.
       */
      private static int getUnsignedLong(byte[] jpegData, int p, boolean bigEnd) {
         ByteBuffer bb = ByteBuffer.wrap(jpegData, p, 4);
         if (bigEnd ) {
             bb.order(ByteOrder.BIG_ENDIAN);
         }else {
             bb.order(ByteOrder.LITTLE_ENDIAN);
         }
         return (bb.getInt()| 0x00000000);
       
     }
      /**
       * Signed 32-bit read, used for the two parts of an SRATIONAL.
       */
      private static int getSignedLong(byte[] jpegData, int p, boolean bigEnd) {
         ByteBuffer bb = ByteBuffer.wrap(jpegData, p, 4);
         if (bigEnd ) {
             bb.order(ByteOrder.BIG_ENDIAN);
         }else {
             bb.order(ByteOrder.LITTLE_ENDIAN);
         }
         return bb.getInt();
     }
   /**
     * @param jpegData
     *            raw file data
     * @param jpegDataLen
     *            length of the provided data
     */
    public RawExif(final byte[] jpegData, final int jpegDataLen) {
        // Keeps a reference to jpegData and resets all parse results; nothing is read until
        // parseExif, and dataLimit treats only the first jpegDataLen bytes as readable.
        mJpegBuff = jpegData;
        mJpegLen = jpegDataLen;
        mTiffOffset = 0;
        mIfds = new  ArrayList <IFD>() ;
        mSubIfds = new  ArrayList <IFD>() ;
        mReturnCode = RC_CODE.RC_INIT;
        mPreviewIfd = null;
        mExifIfd = null;
        mMakerNoteIfd = null;
  
    }
    /**
     * Runs the whole parse and returns mReturnCode; call setType first so the type-specific
     * branches in parseOneEntry apply. parseRawHeader does not clear mIfds or mSubIfds.
     */
    public  RC_CODE parseExif(){
       parseRawHeader();
       
       return mReturnCode;
    }
    
    /**
     * Set raw type from the extension of the URL path.
     *
     * @param url
     *            URL whose path ends with a case-insensitive raw extension
     */
    public void setType(final URL url) {
        // Only the end of the path is checked, uppercased with Locale.US so the result does not
        // depend on the device locale; a query string is not part of URL.getPath, so it cannot
        // hide the extension.
        String extension = url.getPath().toUpperCase(Locale.US);
   
        if (extension.endsWith(".CR2")) {
            mRawType = RAW_TYPE.RAW_CR2;
        } else if (extension.endsWith(".DNG")) {
            mRawType = RAW_TYPE.RAW_DNG;
        } else if (extension.endsWith(".NEF")) {
            mRawType = RAW_TYPE.RAW_NEF;
        } else if (extension.endsWith(".PEF")) {
            mRawType = RAW_TYPE.RAW_PEF;
        } else if (extension.endsWith(".ARW")) {
            mRawType = RAW_TYPE.RAW_ARW;
        } else if (extension.endsWith(".SRW")) {
            mRawType = RAW_TYPE.RAW_SRW;
        } else {
            // Any unknown ending falls back to CR2 after logging.
            Log.e(TAG, "Maybe invalid raw type:>>" + extension);
            mRawType = RAW_TYPE.RAW_CR2;
        }

    }

    /**
     * Get JPEG offset and length for specific raw type.
     *
     * @return byte range of JPEG data as Range header value, ex: bytes=0-499. null will be
     *         returned when not found.
     */
    public String getJpegRange() {
        // Dispatches on mRawType; each branch scans the IFDs collected by parseExif, so that must
        // run first, and an unset type gives null.
        return mRawType == RAW_TYPE.RAW_CR2 ? getCr2JpegRange()
                : mRawType == RAW_TYPE.RAW_DNG ? getDngJpegRange()
                : mRawType == RAW_TYPE.RAW_NEF ? getNefJpegRange()
                : mRawType == RAW_TYPE.RAW_PEF ? getPefJpegRange()
                : mRawType == RAW_TYPE.RAW_ARW ? getArwJpegRange()
                : mRawType == RAW_TYPE.RAW_SRW ? getSrwJpegRange()
                : null;
    }

    /**
     * Get thumbnail offset and length.
     *
     * @return byte range of thumbnail as Range header value, ex: bytes=0-499. null will be
     *         returned when not found.
     */
    public String getThumbnailRange() {
        // CR2, PEF and ARW share the main-IFD thumbnail scan; DNG and NEF read their maker-note
        // IFDs; SRW and an unset type give null.
        return mRawType == RAW_TYPE.RAW_CR2 || mRawType == RAW_TYPE.RAW_PEF
                || mRawType == RAW_TYPE.RAW_ARW ? getCr2ThumbnailRange()
                : mRawType == RAW_TYPE.RAW_DNG ? getDngThumbnailRange()
                : mRawType == RAW_TYPE.RAW_NEF ? getNefThumbnailRange()
                : null;
    }

    /**
     * Returns the strip range of the first main IFD whose Compression is 6, 7 or 99. If such an
     * IFD lacks StripOffsets or StripByteCounts, it logs and keeps scanning later IFDs.
     */
    private String getCr2JpegRange() {
        for (final IFD ifd : mIfds) {
            final Integer compression = (Integer)ifd.map.get(EXIF_TAG_Compression);
            if (compression != null
                    && (compression == 6 || compression == 7 || compression == 99)) {
               final Integer offset =(Integer)ifd.map.get(EXIF_TAG_StripOffsets);  
               final Integer length =(Integer)ifd.map.get(EXIF_TAG_StripByteCounts); 
               if ((offset != null) && (length != null)) {
                    return String.format(Locale.US, RANGE_FORMAT, offset,
                            offset + length - 1);
                }
                Log.e(TAG, "CR2 parse exif fail");
            }
        }
        return null;
    }

    /**
     * Returns the first main IFD with tags 0x201 and 0x202 both present and a length of at most
     * 20000 bytes; larger images are passed over, e.g. an IFD with length 1200000 is skipped and a
     * later one at offset 4000 with length 11000 gives bytes=4000-14999.
     */
    private String getCr2ThumbnailRange() {
        for (final IFD ifd : mIfds) {
            final Integer offset = (Integer)ifd.map.get(TIFF_TAG_ThumbnailOffset);
            final Integer length = (Integer)ifd.map.get(TIFF_TAG_ThumbnailLength);
            if (offset != null && length != null && length <= 20000) {
                return String.format(Locale.US, RANGE_FORMAT, offset,
                        offset + length - 1);
            }
        }
        return null;
    }

    /**
     * Offsets in mPreviewIfd count from the TIFF header inside the NEF maker note, so
     * mMakerNoteTiffOffset turns them into file positions: a maker note at 2000 gives base 2010,
     * and offset 500 with length 3000 gives bytes=2510-5509.
     */
    private String getNefThumbnailRange() {
        if (mPreviewIfd != null) {
           final Integer offset = (Integer)mPreviewIfd.map.get(TIFF_TAG_ThumbnailOffset);
           final Integer length = (Integer)mPreviewIfd.map.get(TIFF_TAG_ThumbnailLength);
           if (offset != null && length != null) {
              int t_offset=offset.intValue()+mMakerNoteTiffOffset;
                return String.format(Locale.US, RANGE_FORMAT, t_offset,
                        (t_offset + length - 1));
            }
        }
        return null;
    }
    /**
     * With a DNG maker note, tag 4 is the preview start and tag 3 its length, both relative to the
     * maker note's first byte. Without one it returns the strip range of the first main IFD
     * holding both strip tags, whatever its compression. If the maker note lacks either tag, the
     * main IFDs are not tried.
     */
    private String getDngThumbnailRange() {
        if (mMakerNoteIfd != null) {
           final Integer offset = (Integer)mMakerNoteIfd.map.get(EXIF_TAG_MakerNote_DNG_PENTAX_PreviewStart);
           final Integer length = (Integer)mMakerNoteIfd.map.get(EXIF_TAG_MakerNote_DNG_PENTAX_PreviewLenght);
           if (offset != null && length != null) {
              int t_offset = offset.intValue() + mMakerNoteTiffOffset;
                return String.format(Locale.US, RANGE_FORMAT, t_offset,
                        (t_offset + length.intValue() - 1));
            }
        } else {
            for (final IFD ifd : mIfds) {
                final Integer offset =(Integer) ifd.map.get(EXIF_TAG_StripOffsets);
                final Integer length =(Integer) ifd.map.get(EXIF_TAG_StripByteCounts);
                if (offset != null && length != null) {
                    return String.format(Locale.US, RANGE_FORMAT, offset,
                            offset + length - 1);
                }
             }
        }
        return null;
    }

    /**
     * Logs compression, thumbnail and strip tags for every main IFD, every sub-IFD and the Exif
     * IFD, and always returns null.
     */
    private String testThumbnailRange() {
        Log.d(TAG,"testThumbnailRange");        
        Log.d(TAG,">> MainIFD");        
        for (final IFD ifd : mIfds) {
            final Integer compression = (Integer)ifd.map.get(EXIF_TAG_Compression);
            Log.d(TAG,"Compression:"+compression);
           final Integer offset =(Integer) ifd.map.get(TIFF_TAG_ThumbnailOffset);
           final Integer length =(Integer) ifd.map.get(TIFF_TAG_ThumbnailLength);
            Log.d(TAG,"TIFF_TAG_ThumbnailOffset:"+offset);
            Log.d(TAG,"TIFF_TAG_ThumbnailLength:"+length);
            if (offset != null && length != null) {
                Log.d(TAG, String.format(Locale.US,RANGE_FORMAT, offset,
                        offset + length - 1));
            }
           final Integer aoffset = (Integer)ifd.map.get(EXIF_TAG_StripOffsets);
           final Integer alength= (Integer) ifd.map.get(EXIF_TAG_StripByteCounts);
            Log.d(TAG,"EXIF_TAG_StripOffsets:"+aoffset);
            Log.d(TAG,"EXIF_TAG_StripByteCounts:"+alength);
            if (aoffset != null && alength != null) {
               Log.d(TAG, String.format(Locale.US,RANGE_FORMAT,aoffset,
                        aoffset + alength - 1));
           }
        }
        Log.d(TAG,">> SubIFD");        
        for (final IFD ifd : mSubIfds) {
            final Integer subFileType = (Integer)ifd.map.get(TIFF_TAG_SubfileType);
            Log.d(TAG,"subFileType:"+subFileType);
            final Integer compression = (Integer)ifd.map.get(EXIF_TAG_Compression);
            Log.d(TAG,"Compression:"+compression);
           final Integer offset =(Integer) ifd.map.get(TIFF_TAG_ThumbnailOffset);
           final Integer length =(Integer) ifd.map.get(TIFF_TAG_ThumbnailLength);
            Log.d(TAG,"TIFF_TAG_ThumbnailOffset:"+offset);
            Log.d(TAG,"TIFF_TAG_ThumbnailLength:"+length);
            if (offset != null && length != null) {
                Log.d(TAG, String.format(Locale.US,RANGE_FORMAT, offset,
                        offset + length - 1));
            }
           final Integer aoffset = (Integer)ifd.map.get(EXIF_TAG_StripOffsets);
           final Integer alength= (Integer) ifd.map.get(EXIF_TAG_StripByteCounts);
            Log.d(TAG,"EXIF_TAG_StripOffsets:"+aoffset);
            Log.d(TAG,"EXIF_TAG_StripByteCounts:"+alength);
            if (aoffset != null && alength != null) {
               Log.d(TAG, String.format(Locale.US,RANGE_FORMAT,aoffset,
                        aoffset+ alength - 1));
           }
        }
        Log.d(TAG,">>> mExifIfd Compression:"+(Integer)mExifIfd.map.get(EXIF_TAG_Compression));
       final Integer offset =(Integer) mExifIfd.map.get(TIFF_TAG_ThumbnailOffset);
       final Integer length =(Integer) mExifIfd.map.get(TIFF_TAG_ThumbnailLength);
        Log.d(TAG,"TIFF_TAG_ThumbnailOffset:"+offset);
        Log.d(TAG,"TIFF_TAG_ThumbnailLength:"+length);
       final Integer aoffset = (Integer)mExifIfd.map.get(EXIF_TAG_StripOffsets);
       final Integer alength= (Integer) mExifIfd.map.get(EXIF_TAG_StripByteCounts);
        Log.d(TAG,"EXIF_TAG_StripOffsets:"+aoffset);
        Log.d(TAG,"EXIF_TAG_StripByteCounts:"+alength);
     return null;
    }

    /**
     * Scans sub-IFDs only, skipping any whose SubfileType is missing or 0 and any whose
     * Compression is not 6, 7 or 9; the first remaining one with both JPEGInterchangeFormat tags
     * gives the range, and a match without them is logged and skipped.
     */
    private String getNefJpegRange() {
        for (final IFD ifd : mSubIfds) {
           final Integer subFileType = (Integer)ifd.map.get(TIFF_TAG_SubfileType);
            if (subFileType == null || subFileType == 0) {
                continue;
            }
            final Integer compression =(Integer) ifd.map.get(EXIF_TAG_Compression);
            if (compression == null 
                    || (compression != 9 && compression != 7 && compression != 6)) {
                continue;
            }
           final Integer offset =(Integer) ifd.map.get(TIFF_TAG_JPEGInterchangeFormat);
           final Integer length =(Integer) ifd.map.get(TIFF_TAG_JPEGInterchangeFormatLength);
            if (offset != null && length != null) {
                return String.format(Locale.US, RANGE_FORMAT, offset,
                        offset + length - 1);
            }
            Log.e(TAG, "NEF parse exif fail");
        }
        return null;
    }

    /**
     * Tries sub-IFDs first, then the main IFDs, with the same filter: SubfileType present and
     * non-zero, Compression 6 or 7, and both strip tags. Only the main-IFD pass logs a matching
     * IFD that lacks the strip tags.
     */
    private String getDngJpegRange() {
        for (final IFD ifd : mSubIfds) {
            final Integer subFileType = (Integer)ifd.map.get(TIFF_TAG_SubfileType);
            if (subFileType == null || subFileType == 0) {
                continue;
            }
            final Integer compression = (Integer)ifd.map.get(EXIF_TAG_Compression); 
            if (compression == null
                    || (compression != 7 && compression != 6)) {
                continue;
            }
            final Integer offset = (Integer)ifd.map.get(EXIF_TAG_StripOffsets);
            final Integer length = (Integer)ifd.map.get(EXIF_TAG_StripByteCounts);
            if (offset != null && length != null) {
                return String.format(Locale.US, RANGE_FORMAT, offset,
                       (offset + length - 1));
            }
        }
        for (final IFD ifd : mIfds) {
            final Integer subFileType = (Integer)ifd.map.get(TIFF_TAG_SubfileType);
            if (subFileType == null || subFileType == 0) {
                continue;
            }
            final Integer compression = (Integer)ifd.map.get(EXIF_TAG_Compression); 
            if (compression == null
                    || (compression != 7 && compression != 6)) {
                continue;
            }
            final Integer offset = (Integer)ifd.map.get(EXIF_TAG_StripOffsets);
            final Integer length = (Integer)ifd.map.get(EXIF_TAG_StripByteCounts);
            if (offset != null && length != null) {
                return String.format(Locale.US, RANGE_FORMAT, offset,
                       (offset + length - 1));
            } 
            Log.e(TAG, "DNG parse exif fail");
        }
       return null;
    }

    /**
     * Scans main IFDs only, since parseOneEntry does not follow SubIFD pointers for ARW;
     * SubfileType must be non-zero and Compression 6, 7 or 99, and the range comes from the
     * JPEGInterchangeFormat tags.
     */
    private String getArwJpegRange() {
        for (final IFD ifd : mIfds) {
            final Integer subFileType = (Integer)ifd.map.get(TIFF_TAG_SubfileType);
            if (subFileType == null || subFileType == 0) {
                continue;
            }
            final Integer compression = (Integer)ifd.map.get(EXIF_TAG_Compression); 
            if (compression == null
                    || (compression != 6 && compression != 7 && compression != 99)) {
                continue;
            }
           final Integer offset =(Integer) ifd.map.get(TIFF_TAG_JPEGInterchangeFormat);
           final Integer length =(Integer) ifd.map.get(TIFF_TAG_JPEGInterchangeFormatLength);
            if (offset != null && length != null) {
                return String.format(Locale.US, RANGE_FORMAT, offset,
                        (offset + length - 1));
            }
            Log.e(TAG, ("ARW parse exif fail"));
        }
        return null;
    }

    /**
     * Takes the first sub-IFD holding both JPEGInterchangeFormat tags, with no SubfileType or
     * compression filter; each sub-IFD before it is logged as a failure.
     */
    private String getSrwJpegRange() {
        for (final IFD ifd : mSubIfds) {
           final Integer offset =(Integer) ifd.map.get(TIFF_TAG_JPEGInterchangeFormat);
           final Integer length =(Integer) ifd.map.get(TIFF_TAG_JPEGInterchangeFormatLength);
            if (offset != null && length != null) {
                return String.format(Locale.US, RANGE_FORMAT, offset,
                        offset + length - 1);
            }
            Log.e(TAG, ("SRW parse exif fail"));
        }
        return null;
    }

    /**
     * Main IFDs only; an IFD is passed over when Compression or ImageWidth is missing, when the
     * width is 0 or 160, or when Compression is not 6, 7 or 99. The first IFD left with both
     * JPEGInterchangeFormat tags gives the range.
     */
    private String getPefJpegRange() {
        for (final IFD ifd : mIfds) {
            final Integer compression = (Integer)ifd.map.get(EXIF_TAG_Compression); 
            final Integer imageWidth = (Integer)ifd.map.get(TIFF_TAG_ImageWidth);
            if (compression == null || imageWidth == null
                    || imageWidth == 0 || imageWidth == 160) {
                continue;
            }
            if (compression != 6 && compression != 7 && compression != 99) {
                continue;
            }
            final Integer offset =(Integer) ifd.map.get(TIFF_TAG_JPEGInterchangeFormat);
            final Integer length =(Integer) ifd.map.get(TIFF_TAG_JPEGInterchangeFormatLength);
           if (offset != null && length != null) {
                return String.format(Locale.US, RANGE_FORMAT, offset,
                        offset + length - 1);
            }
            Log.e(TAG, ("PEF parse exif fail"));
        }
        return null;
    }

    /**
     * Checks the 8-byte TIFF header (byte-order mark, the value 42, then the offset of IFD0) and
     * walks the main IFD chain from there.
     */
    private void parseRawHeader() {
       // Clears cycle tracking so offsets recorded by an earlier parse do not cause IFDs to be
       // skipped.
       mVisitedIfds.clear();
       int  offset=0 + mTiffOffset;
       // Either byte order would do here: both marks are the same byte twice (0x4949, 0x4d4d), so
       // the value read is the same.
       int byteOrder = getUnsignedShort(mJpegBuff,offset, true);
       if (byteOrder == II) {
               mBigEnd = false;
           } else if (byteOrder == MM) {
               mBigEnd = true;
           } else {
              Log.w(TAG,"Not valid TIFF data! "+"(no 0x4949 or 0x4D4D)");
              mReturnCode = RC_CODE.RC_RAW_HEADER_NOT_RECOGNIZE;
              return ;
        }
        offset+=2;
        // The value 42 (0x002a), read in the file's byte order, must follow the mark.
        int ver=getUnsignedShort(mJpegBuff,offset, mBigEnd );
        if (ver != 0x002a) {
                 Log.w(TAG,"ver not 0x002a");
                 mReturnCode = RC_CODE.RC_RAW_HEADER_NOT_RECOGNIZE;
                 return ;
        }
        offset+=2;
        // IFD0 offset, counted from mTiffOffset.
        int zeroIfdOfffset= getUnsignedLong(mJpegBuff, offset, mBigEnd )  ;
        offset+=4;
        if (mJpegBuff[offset]=='C' && mJpegBuff[offset]=='R' ){
            if (mJpegBuff[offset+2]==0x02) {
               zeroIfdOfffset= offset+2+2+4;
            } else {
                 mReturnCode = RC_CODE.RC_RAW_HEADER_NOT_RECOGNIZE;
                 return ;
            }
           
        }
        int ifdOffset=zeroIfdOfffset;
        IFD ifdt;
   // walk the chain of main IFDs until the next-IFD offset is zero
   do {
       // A null from readTags ends the walk, whether the offset was negative, past the data or
       // already visited; the visited check makes a loop of next-IFD links stop.
       ifdt=readTags(mJpegBuff,ifdOffset+ mTiffOffset, mBigEnd);
       if (ifdt != null) {
             this.mIfds.add(ifdt);
             ifdOffset=ifdt.nextIfdOffset;
       } else {
           ifdOffset=0;
       }
    } while (ifdOffset != 0);
   // readTags may have set RC_NEED_MORE_DATD during the walk; that result is kept, and the IFDs
   // read before it stay in mIfds.
   if (mReturnCode != RC_CODE.RC_INIT)
       return;
   mReturnCode=  RC_CODE.RC_OK;
   return;
}

    /**
     * Same tag number 259 as TIFF_TAG_Compression; the range getters read compression through this
     * name.
     */
    private static final int EXIF_TAG_Compression = 259;

    public static final int TIFF_TAG_SubfileType = 0xfe;
    /**
     * 0x0201 and 0x0202 are 513 and 514, the same numbers as TIFF_TAG_JPEGInterchangeFormat and
     * its length, so the thumbnail and JPEG getters read the same map entries under different
     * names.
     */
    public static final int TIFF_TAG_ThumbnailOffset = 0x0201;
    public static final int TIFF_TAG_ThumbnailLength = 0x0202;
    public static final int TIFF_TAG_PreviewImageStart = 513;
    public static final int TIFF_TAG_PreviewImageLenght = 514;

    /**
     * Pentax DNG maker note: preview length.
     */
    public static final int EXIF_TAG_MakerNote_DNG_PENTAX_PreviewLenght = 3;

    /**
     * Pentax DNG maker note: preview offset.
     */
    public static final int EXIF_TAG_MakerNote_DNG_PENTAX_PreviewStart = 4;

    /**
     * Nikon maker note: preview IFD offset.
     */
    public static final int EXIF_TAG_MakerNote_PreviewIFD = 17;
    /**
     * Duplicate numbers of the TIFF tags above: 513 and 514 for JPEG offset and length, 273
     * StripOffsets, 279 StripByteCounts.
     */
    public static final int EXIF_TAG_JPEGInterchangeFormat=513;
    public static final int EXIF_TAG_JPEGInterchangeFormatLength=514;
    public static final int EXIF_TAG_StripOffsets =273;
    public static final int EXIF_TAG_StripByteCounts=279;
    /**
     * 50740 is the DNG private data tag; parseOneEntry parses it as a maker note for DNG files.
     */
    public static final int EXIF_TAG_DNG_MakerNote=50740;


  
    
    
    /**
     * Widens each byte to a char by sign extension, so only bytes 0..127 map to the matching ASCII
     * character; used to read maker-note signatures.
     */
    private  static  String byteToString( byte[] b) {  
        String s = "";  
        for(int i = 0; i < b.length; i++)  
          s = s+ (char)b[i];
        return s;  
    }  

    /**
     * For maker-note copies the array is shorter than mJpegLen, so the copy's own length becomes
     * the limit.
     */
    private int dataLimit(byte[] buf) {
        return Math.min(mJpegLen, buf.length);
    }

    /**
     * Records offset for this buffer and returns false if it was already recorded, which makes
     * readTags return null for a repeated IFD.
     */
    private boolean markVisited(byte[] buf, int offset) {
        HashSet<Integer> offsets = mVisitedIfds.get(buf);
        if (offsets == null) {
            offsets = new HashSet<Integer>();
            mVisitedIfds.put(buf, offsets);
        }
        return offsets.add(offset);
    }

/**
 * Parses the IFD at offset: a 2-byte entry count, 12 bytes per entry, then a 4-byte next-IFD
 * offset. Returns null for a negative or already visited offset, and null with RC_NEED_MORE_DATD
 * when the IFD, or data any entry points to, runs past the limit.
 */
private IFD  readTags(byte[] jpegBuf, int offset, boolean bigEnd) {
    int limit = dataLimit(jpegBuf);
    if (offset < 0) {
        return null;
    }
    if (offset > limit - 2) {
        mReturnCode = RC_CODE.RC_NEED_MORE_DATD;
        return null;
    }
    IFD ifd = new IFD();
    int tagSize = getUnsignedShort(jpegBuf, offset, bigEnd);
    // The whole IFD needs 12 * count + 2 + 4 bytes; with 10 entries that is 126, so an IFD at 900
    // in 1000 bytes of data is rejected (900 > 874).
    if (offset > limit - (12 * tagSize + 2 + 4)) {
        mReturnCode = RC_CODE.RC_NEED_MORE_DATD;
        return null;
    }
    // Marked only after the size checks, so an IFD rejected for lack of data is not recorded as
    // visited.
    if (!markVisited(jpegBuf, offset)) {
        return null;
    }
   for (int i=0 ;i<tagSize ; i++) {
      // Entries start right after the 2-byte count.
      int tp=12*i+offset+2;
      short tag =(short) getUnsignedShort(jpegBuf, tp, bigEnd);
      // Entries are parsed in order; maker-note and sub-IFD pointers recurse into readTags from
      // here, and a shortage found anywhere in that recursion aborts this IFD too.
      parseOneEntry(jpegBuf, tp, ifd, bigEnd);
      if (mReturnCode == RC_CODE.RC_NEED_MORE_DATD){
        return null;
      }
    }
   // The next-IFD link sits right after the last entry; the size check above already covered these
   // 4 bytes.
   int tp=12*tagSize+offset+2;
   ifd.nextIfdOffset=getUnsignedLong(jpegBuf, tp, bigEnd);
   return ifd;
}
/**
 * Decodes one 12-byte entry: tag, type, count, and a 4-byte field holding either the value itself
 * or an offset to it. Pointer tags are followed first, depending on mRawType, and then
 * readTagValue stores the entry in mIfd, except where a branch returns early.
 */
private void parseOneEntry(byte[] jpegBuf,int offset,IFD mIfd,boolean bigEnd) {
    int tag =getUnsignedShort(jpegBuf, offset, bigEnd);
    int  type = getUnsignedShort(jpegBuf, offset+2, bigEnd);
    int mCount = getUnsignedLong(jpegBuf, offset+4, bigEnd);
    int mOffset = getUnsignedLong(jpegBuf, offset+8, bigEnd);
  
  if (tag== TIFF_TAG_ExifIFDPointer){
      // p tag=0x8769
      if (mRawType == RAW_TYPE.RAW_NEF) {
          // For NEF the Exif IFD is read into mExifIfd and the pointer itself is not stored; for
          // other types the tag falls through and its LONG value is stored like any other.
          mExifIfd= readTags(jpegBuf,mOffset+ mTiffOffset, bigEnd);
          return;
      }
  } else if (tag == EXIF_TAG_MakerNote) {
    // p tag=37500
      if (mRawType == RAW_TYPE.RAW_NEF) {
          int startPos=mOffset+mTiffOffset;
          if (startPos < 0) {
              return;
          }
          // At least 7 bytes are needed: the 5-byte signature and the version byte at startPos +
          // 6.
          if (startPos > dataLimit(jpegBuf) - 7) {
              mReturnCode = RC_CODE.RC_NEED_MORE_DATD;
              return;
          }
          byte[]  ret5 =   Arrays.copyOfRange(jpegBuf,startPos, startPos+5);
          String makerNoteName=byteToString(ret5);
          short  mset=getUnsignedByte(jpegBuf,startPos+6,this.mBigEnd);
          if (("Nikon".equals(makerNoteName)) && mset==2) { // Nikon maker note with version byte 2
            // The copy spans mCount bytes, so all of it must lie within the data; a negative
            // count, from the top bit being set, is treated as a shortage.
            if (mCount < 0 || startPos > dataLimit(jpegBuf) - mCount) {
                mReturnCode = RC_CODE.RC_NEED_MORE_DATD;
                return;
            }
            // The maker note is parsed from its own copy, so offsets inside it count from the
            // maker note's first byte.
            byte[] t_jpegBuf =   Arrays.copyOfRange(jpegBuf,startPos, mCount+startPos);
            IFD ifd ;
            // Its IFD starts at 18, past a 10-byte header and the 8-byte TIFF header inside the
            // maker note; readTags uses the main file's byte order here.
            ifd= readTags(t_jpegBuf,18, bigEnd);
            if ((ifd != null) && (ifd.map.get(EXIF_TAG_MakerNote_PreviewIFD) != null)) {
                int previewIfdOffset=(Integer) ifd.map.get(EXIF_TAG_MakerNote_PreviewIFD) ;
                // Tag 17's offset counts from the inner TIFF header at copy index 10, i.e. file
                // position startPos + 10, which getNefThumbnailRange adds back.
                mMakerNoteTiffOffset=startPos+10;
                // With tag 17 = 200, the preview IFD is read at copy index 210.
                ifd= readTags(t_jpegBuf,previewIfdOffset+10,bigEnd);
                if (ifd != null) {
                    mPreviewIfd=ifd;
                }
            }       
          }
 
      }
  } else if (tag== TIFF_TAG_SubIFD){
      //tag=330
      if (mRawType == RAW_TYPE.RAW_ARW) {
          // SubIFDs are not read for ARW
          return; 
      }
      // A single LONG keeps the sub-IFD offset in the value field itself; offsets are followed
      // only when the type is LONG.
      if (mCount==1){
          if (type ==TIFF_TYPE_LONG){
               IFD ifd= readTags(jpegBuf,mOffset+ mTiffOffset, bigEnd);
               if (ifd != null) 
                   mSubIfds.add(ifd);
          }
      } else {
          if (type ==TIFF_TYPE_LONG){
              int tp;
              // With several sub-IFDs the value field points to an array of 4-byte offsets, each
              // followed in turn, e.g. count 2 at 5000 reads offsets at 5000 and 5004.
              for (int i=0; i< mCount; i++) {
                 tp=i*4+mOffset;
                 if (tp < 0) {
                     return;
                 }
                 // Stops with RC_NEED_MORE_DATD when an offset slot does not fit in the data;
                 // sub-IFDs read before that stay in mSubIfds.
                 if (tp >= dataLimit(jpegBuf) - 4) {
                     mReturnCode=RC_CODE.RC_NEED_MORE_DATD;
                     return;
                 }
                 long suboff= getUnsignedLong(jpegBuf, tp, bigEnd);
                 IFD ifd= readTags(jpegBuf,(int)suboff+ mTiffOffset, bigEnd);
                 if (ifd != null) 
                    mSubIfds.add(ifd);
             }               
          }
      } 
   } else if (tag==EXIF_TAG_DNG_MakerNote) {
        // tag= 50740
         if (SUPPORT_DNG) {
            Log.d(TAG,"Fucking dng {pentax only} private makernote: at:"+ mOffset+" len:"+ mCount);
            // Pentax private DNG maker note
            if (this.mRawType  == RAW_TYPE.RAW_DNG) {
                // The maker note starts with a 6-byte signature and has its byte-order mark at
                // startPos + 8, so at least 10 bytes must be present.
                int startPos=mOffset+mTiffOffset;
                if (startPos < 0) {
                    return;
                }
                if (startPos > dataLimit(jpegBuf) - 10) {
                    mReturnCode = RC_CODE.RC_NEED_MORE_DATD;
                    return;
                }
                byte[]  ret5 =   Arrays.copyOfRange(jpegBuf,startPos, startPos+6);
                String makerNoteName=byteToString(ret5);
                // The mark is read in the outer order, which gives the same value since MM is the
                // same byte twice; anything other than MM is taken as little endian.
                int mIsBigEnd=getUnsignedShort(jpegBuf,startPos+8,bigEnd);
                if (mIsBigEnd == MM) {
                    mIsBigEnd=1;
                } else {
                    mIsBigEnd=0; // default to Little endian 
                }
               // The signature is compared ignoring case.
               if ("PENTAX".equalsIgnoreCase(makerNoteName)) {
                   if (mCount < 0 || startPos > dataLimit(jpegBuf) - mCount) {
                       mReturnCode = RC_CODE.RC_NEED_MORE_DATD;
                       return;
                   }
                   byte[] t_jpegBuf =   Arrays.copyOfRange(jpegBuf,startPos, mCount+startPos);
                   // The maker-note IFD starts 10 bytes in and is read in the maker note's own
                   // byte order; its offsets are relative to startPos, saved in
                   // mMakerNoteTiffOffset.
                   IFD ifd  = readTags(t_jpegBuf,10, (mIsBigEnd != 0));
                   if (ifd != null) {
                       mMakerNoteIfd=ifd;
                       mMakerNoteTiffOffset=startPos;
                   }

               }
           }
         }
    }
   
    // Entries that reach this point are stored, including pointer tags, which keep their raw
    // offset as the value.
    readTagValue(jpegBuf, offset, mIfd, bigEnd);
    if (mReturnCode == RC_CODE.RC_NEED_MORE_DATD ) {
      return;
    }
}
/**
 * TIFF field type codes as they appear in an entry's type field.
 */
private static final int TIFF_TYPE_SRATIONAL= 10;
private static final int TIFF_TYPE_RATIONAL= 5;
private static final int TIFF_TYPE_UNDEF= 7;
private static final int TIFF_TYPE_SBYTE= 6;
private static final int TIFF_TYPE_LONG= 4;
private static final int TIFF_TYPE_SHORT= 3;
private static final int TIFF_TYPE_ASCII= 2;
private static final int TIFF_TYPE_BYTE= 1;

public static final int TIFF_TAG_SubIFD= 330;

/**
 * Puts the entry's value in mIfd.map when it is a single SHORT, LONG, RATIONAL or SRATIONAL, or an
 * ASCII string; a single BYTE or UNDEFINED value is only returned, and other counts and types are
 * ignored.
 */
private int readTagValue(byte[] jpegBuf,int offset,IFD mIfd,boolean bigEnd) {
    int tag =getUnsignedShort(jpegBuf, offset, bigEnd);
    int  type = getUnsignedShort(jpegBuf, offset+2, bigEnd);
    int mCount = getUnsignedLong(jpegBuf, offset+4, bigEnd);
    int mOffset = getUnsignedLong(jpegBuf, offset+8, bigEnd);
   int mTag=tag;
    switch (type) {
    case TIFF_TYPE_BYTE:
        // With count 1 the byte sits in the first byte of the value field; it is returned but not
        // put in the map.
        if (mCount==1) {
               int value;
               value=getUnsignedByte(jpegBuf,offset+8, bigEnd);
               return value;
        } else {
             return VALUE_IGNORE;
        }
   case TIFF_TYPE_ASCII:{
        if (mCount < 1) {
            return VALUE_IGNORE;
        }
        if (mCount <= 4) {
            // short strings are stored in the value field itself
            mOffset = offset + 8;
        }
        if (mOffset < 0) {
            return VALUE_IGNORE;
        }
        // The string's bytes must lie within the data; strings of up to 4 bytes were pointed at
        // the entry itself above.
        if (mOffset > dataLimit(jpegBuf) - mCount) {
            mReturnCode = RC_CODE.RC_NEED_MORE_DATD;
            return VALUE_IGNORE;
        }

        // Copies mCount - 1 bytes, dropping the terminating NUL: count 6 for ABCDE followed by NUL
        // gives ABCDE. new String decodes with the platform default charset.
        byte[] bs =   Arrays.copyOfRange(jpegBuf,mOffset, mOffset+mCount-1);
        String str1=new String(bs);
        mIfd.map.put(mTag, str1 );
        return VALUE_ACCEPT;
   }
   case TIFF_TYPE_SHORT:{   
       if (mCount==1) {
              int value;
              // A single SHORT is in the first two bytes of the value field.
              value=getUnsignedShort(jpegBuf,offset+8, bigEnd);
              mIfd.map.put(mTag, new Integer(value));
              return VALUE_ACCEPT;
       } else {
            return VALUE_IGNORE;
       }
   }
   case TIFF_TYPE_LONG:{
       if (mCount==1) {
                       
                int value;
                // A single LONG is the whole value field, stored as a signed int.
                value=getUnsignedLong(jpegBuf,offset+8, bigEnd);
                mIfd.map.put(mTag, new Integer(value));
                return VALUE_ACCEPT;
       } else {
                return VALUE_IGNORE;
       }
   }
   case TIFF_TYPE_RATIONAL:{
       if (mCount==1) {
               if (mOffset < 0) {
                   return VALUE_IGNORE;
               }
               if (mOffset > dataLimit(jpegBuf) - 8) {
                   mReturnCode = RC_CODE.RC_NEED_MORE_DATD;
                   return VALUE_IGNORE;
               }
               // A rational's two 32-bit parts lie at the offset, numerator then denominator, and
               // are stored as text, e.g. 72/1 becomes v1v2= 72 1.
               long  x1=getUnsignedLong(jpegBuf,mOffset, bigEnd);
               long  x2=getUnsignedLong(jpegBuf,mOffset+4, bigEnd);
               mIfd.map.put(mTag,"v1v2= "+x1+" "+x2);
               return VALUE_ACCEPT;
       } else {
               return VALUE_IGNORE;
       }
   }
   case TIFF_TYPE_SBYTE:{
          return VALUE_IGNORE;
   }
   case TIFF_TYPE_UNDEF:{
          if (mCount==1) {
                  // A single UNDEFINED byte is returned but not stored.
                  return getUnsignedByte(jpegBuf,offset+8,bigEnd);
          } else {
                  return VALUE_IGNORE;
          }    
   }
   case TIFF_TYPE_SRATIONAL:{
          if (mCount==1) {
                  if (mOffset < 0) {
                     return VALUE_IGNORE;
                  }
                  if (mOffset > dataLimit(jpegBuf) - 8) {
                     mReturnCode = RC_CODE.RC_NEED_MORE_DATD;
                     return VALUE_IGNORE;
                 }
                  // Signed parts, e.g. -1/3 is stored as v1v2= -1 3.
                  int sign1 = getSignedLong(jpegBuf, mOffset,bigEnd);
                  int sign2 = getSignedLong(jpegBuf, mOffset+4,bigEnd);                       
                  mIfd.map.put(mTag,"v1v2= "+sign1+" "+sign2);
         } else {
             return VALUE_IGNORE;
         }    
         return VALUE_UNKNOWN;
   }
   default:{
         return VALUE_UNKNOWN;
   }

   }

}

    /**
     * Last parse outcome, the same value parseExif returned.
     */
    public RC_CODE  getmReturnCode() {
         return mReturnCode;
    }

}
