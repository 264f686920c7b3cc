/*
 * Shows one photo, either from a camera over HTTP or from a file already saved on the phone, with
 * an EXIF overlay and save, edit and delete actions. The host sets the URL, the local or remote
 * mode and an optional thumbnail through the setters; onAttach keeps the activity, and
 * onCreateView builds the views, the dialogs and the preference flags. onResume starts
 * ImageLoader, and in single-image review also ImageThumbLoader. ImageLoader reads the disk cache,
 * a local file or the network (RAW files in two HTTP steps), decodes a bounded bitmap, parses EXIF
 * and may auto-save the bytes. Background threads write the bitmap, EXIF and save fields; the UI
 * thread reads them in onPostExecute and in the tap handlers.
 */
package com.nordevik.eserials.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomProgressDialog;
import com.nordevik.eserials.AppActiveUtils;
import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.IEMainImageActivity;
import com.nordevik.eserials.MainStatus;
import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraMediaItem;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.RawExif;
import com.nordevik.utils.SimpleExif;
import com.nordevik.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class DetailedImageFragment extends Fragment{
	/**
	 * When true, the Log calls guarded by it print URLs, response headers and byte counts.
	 */
	private static final boolean				DEBUG = true;
	private static final String 				TAG = "DetailedImageFragment";
	private static final boolean 				ENABLE_HISTOGRAM = false;
	private static final boolean 				ENABLE_EXIF = true;
	
	private static final boolean 				USE_SERIAL_EXECUTOR = false;
	/**
	 * When false, RAW files skip the two-step load and go through the plain download, and embedded
	 * JPEG bytes are not cached.
	 */
	private static final boolean 				RAW_IMAGE_DECODE_SUPPORTED = true;
	/**
	 * Passed as both the width and the height bound to Utils.computeSampleSizeFromMemory, so a
	 * large image is decoded at a reduced inSampleSize instead of at full resolution.
	 */
	private static final int                    MAX_SIZE = 1024;
	
	/**
	 * Name of the file on phone storage, used instead of the URL's file name in local mode.
	 */
	private String 								mLocalFileName;
	private String 								mLocalFilePath;
	/**
	 * Last path segment of mUrl, shown as the action bar title when the image is tapped.
	 */
	private String 								mFileName;
	private ImageView 							mImageView;
	private View								mProgressBar;
	private HistogramView 					 	mHistogramView;
	private View 								mExifContainer, mGalleryBtn;
	private ActionBar 							mActionBar;
	private TextView 							mExifSizeTv, mExifApertureTv, mExifShutterSpeedTv, mExifIsoTv, mExifEvTv, mExifWbTv;
	private ImageView 							mExifWbImageView;
	private String 								mExifAperture, mExifShutterSpeed, mExifIso, mExifEv, mExifWb,
												mExifLength, mExifWidth;
	private Bitmap								mThumbnailBitmp;
	private DetailImageDiskCache				mDetailImageDiskCache;
	private int[]								mHistogramYData = new int[256];
	private URL 								mUrl;
	private boolean								mFromLocal;
	private boolean								mHistogramYDataAvailable = false;
	private boolean								mExifAvailable = false;
	private ImageLoader							mLoader;
	private ImageThumbLoader					mThumbLoader;
	/**
	 * Read from preferences in onCreateView and forced on in single-image review; when on, every
	 * valid JPEG download is also written to storage.
	 */
	private boolean 							mAutoSaveDetailImage = true;
	/**
	 * True once the bytes for mUrl have been stored, by auto-save or by DowdloadFileTask. Cleared
	 * in onCreateView and when ImageLoader starts. It decides whether Save only shows a toast and
	 * whether shareJpeg shares.
	 */
	private boolean 							mDetailImageSaved;
	/**
	 * Written on the download thread by saveImageToStorage and read in ImageLoader.onPostExecute
	 * to build the auto-save failure toast.
	 */
	private int                                 mFileAutoSaveError = FileUtils.ERR_NONE;
	private DownloadFilesTask 					mDownTask;
	private EagleSharedReference				mSharePrefer;
	private boolean								mImageEditModeOpened;
	private CustomProgressDialog				mProgressDialog;
	private ProgressDialog						mDeleteProgressDialog;
	private PowerManager.WakeLock     			mMonitorWakeLock;
	/**
	 * When true, a successful DowdloadFileTask goes on to shareJpeg, which clears it again.
	 */
	private boolean								mTriggerShare = false;
	private AlertDialog 						mAlertDialog = null;
	/**
	 * Set by setUrl from the file extension; it selects the two-step RAW path in ImageLoader.
	 */
	private boolean								mIsRaw;
	/**
	 * Stored in onAttach, which runs before onCreateView, so the dialogs and the action bar built
	 * there can use it.
	 */
	private Activity							mActivity;
	private OnFileDeletedListener				mOnFileDeletedListener;
	/**
	 * Set by the host before the view is created; it forces auto-save and, when no thumbnail was
	 * given, starts ImageThumbLoader.
	 */
	private boolean								mSingleImageReview;
	/**
	 * Mutable holder that lets the download methods hand back the HTTP status next to the Bitmap
	 * they return; it stays 0 when no response was read.
	 */
	public class HttpCode{
		int code;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		  // Without this call the fragment never receives onCreateOptionsMenu or
		  // onOptionsItemSelected.
		  setHasOptionsMenu(true);
		  mProgressDialog = new CustomProgressDialog(mActivity, R.style.AlertDialogCustom);
		  mProgressDialog.setCancelable(true);
		  mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		  mDeleteProgressDialog = new ProgressDialog(mActivity, R.style.AlertDialogCustom);
		  mDeleteProgressDialog.setCancelable(false);
		  mDeleteProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		  // The action bar stays hidden until a single tap on the image shows it again.
		  mActionBar = mActivity.getActionBar();
		  mActionBar.hide();
		 View v = inflater.inflate(R.layout.detailedimage_fragment, container, false);
		 mProgressBar = v.findViewById(R.id.progressBar);
		 mImageView = (ImageView)v.findViewById(R.id.detailed_imageview);
		 // A thumbnail set before this point shows at once while ImageLoader fetches the full
		 // image; if it is null the view stays empty until a loader finishes.
		 mImageView.setImageBitmap(mThumbnailBitmp);
		 mHistogramView = (HistogramView)v.findViewById(R.id.detailed_histogram_view);
		 // The histogram, the EXIF container and the gallery button all start hidden and are only
		 // shown after a tap or after a successful load.
		 mHistogramView.setVisibility(View.INVISIBLE);
		 
		 mExifContainer = v.findViewById(R.id.detailed_exif_info_container);
		 mExifContainer.setVisibility(View.INVISIBLE);
		 mExifSizeTv = (TextView)v.findViewById(R.id.exif_size);
		 mExifApertureTv = (TextView)v.findViewById(R.id.exif_aperture_anchor);
		 mExifShutterSpeedTv = (TextView)v.findViewById(R.id.exif_shutter_speed);
		 mExifIsoTv = (TextView)v.findViewById(R.id.exif_iso);
		 mExifEvTv = (TextView)v.findViewById(R.id.exif_ev);
		 mExifWbTv = (TextView)v.findViewById(R.id.exif_wb_anchor);
		 mExifWbImageView = (ImageView)v.findViewById(R.id.exif_wb_image);
		 mGalleryBtn = v.findViewById(R.id.detailed_gallery_jump);
		 mGalleryBtn.setVisibility(View.INVISIBLE);
		 mGalleryBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		 // Any failure while applying the cached typeface is printed and ignored, so the text
		 // views keep their default font.
		 try {
			Typeface font = MainStatus.getCachedTypeface();
				if (font!=null){
					mExifSizeTv.setTypeface(font);
					mExifApertureTv.setTypeface(font);
					mExifShutterSpeedTv.setTypeface(font);
					mExifIsoTv.setTypeface(font);
					mExifEvTv.setTypeface(font);
					mExifWbTv.setTypeface(font); //change font
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		 mSharePrefer = EagleSharedReference.getSharedReference(null);
		 // Turns the Edit menu entry on or off for local files; onCreateOptionsMenu reads this
		 // preference again each time the menu is built.
		 mImageEditModeOpened = mSharePrefer.getAppSharePreferenceBoolDefaultF(EagleSharedReference.REF_KEY_OPEN_IMAGE_EDIT_MODE);
		 mAutoSaveDetailImage = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_AUTO_SAVE_IMAGE);
		 // Single-image review always auto-saves, whatever the stored preference says.
		 if(mSingleImageReview)
			 mAutoSaveDetailImage = true;
		 mDetailImageSaved = false;
        return v;
    }

    @Override
    public void onStop() {
    	super.onStop();
    	// The wake lock is released and cleared before the loaders are cancelled, so a second
    	// onStop does not release it twice.
    	if(mMonitorWakeLock !=null){
    		mMonitorWakeLock.release();
    		mMonitorWakeLock = null;
    	}
    	
    	if(mAlertDialog != null)
    		mAlertDialog.dismiss();

    	// cancel(true) makes the download loops stop at their next isCancelled check, and partly
    	// read data is then not decoded.
    	if(mLoader!= null)
    		mLoader.cancel(true);

    	if(mThumbLoader !=null)
    		mThumbLoader.cancel(true);
    	
    	// Drops the pending delayed hide and runs it at once on the UI thread, so the action bar
    	// and overlays are hidden when the fragment comes back.
    	mImageView.removeCallbacks(mHideActionBar);
    	mActivity.runOnUiThread(mHideActionBar);
    }
    
    /**
     * Must be called before onResume, because onResume starts loading only when mUrl is non-null.
     * Example: path "/DCIM/100/IMG_0001.CR2" gives mFileName "IMG_0001.CR2" and mIsRaw true.
     */
    public void setUrl(URL url){
    	mUrl = url;
	    if(mUrl != null){
	    	String path = mUrl.getPath();
	    	mFileName = path.substring(path.lastIndexOf('/') + 1);
	    	if(DEBUG)Log.d(TAG, "setUrl:" + url);
	    	mIsRaw = isRawFile(url);
	    }
    	
    }
    
    /**
     * Selects three local paths: loading from a disk file in ImageLoader, the local menu, and
     * DeleteLocalFileTask for Delete.
     */
    public void setLocalFile(boolean isLocal){
    	mFromLocal = isLocal;
    }
    
    public void setLocalFileName(String fileName){
    	mLocalFileName = fileName;
    }
    
    /**
     * Shown in onCreateView, and kept on screen when the full load fails instead of the
     * broken-picture image.
     */
    public void setThumbnailBitmap(Bitmap bmp){
    	mThumbnailBitmp = bmp;
    }
    
    public void setOnFileDeletedListener(OnFileDeletedListener l) {
    	mOnFileDeletedListener = l;
    }
    
 	/**
 	 * Downloads a whole image with a plain GET, decodes it at a reduced sample size and, for a
 	 * valid JPEG URL, caches the bytes, parses EXIF and may auto-save them. It returns null on a
 	 * non-200 status, on cancellation, on an empty body, on an IOException or when decoding fails;
 	 * the status is left in httpCode.
 	 */
 	private Bitmap downloadBitmapFromNetwork(AsyncTask<URL, Integer, Bitmap> task, URL url, HttpCode httpCode) {
        final HttpURLConnection urlConnection;
        
        byte data[] = null;
        Bitmap bmp = null;
		try {
			if(DEBUG)Log.d(TAG, ">>" + url);
			urlConnection = (HttpURLConnection) url.openConnection();
			// Read timeout is 30 seconds and connect timeout is 10 seconds; a timeout raises an
			// IOException that the outer catch prints, and the method returns null.
			urlConnection.setReadTimeout(30000);
			urlConnection.setConnectTimeout(10000);
	        try {
	            httpCode.code = urlConnection.getResponseCode();
	            if(httpCode.code == HttpURLConnection.HTTP_OK){
		            int contentLen = urlConnection.getContentLength();
		            if(DEBUG)Log.d(TAG, "raw jpeg image ContentLength:" + contentLen);
		            int headerLen = 0;
		            String hvalue = null;
		            // Walks the header fields by index until getHeaderField returns null; they are
		            // only logged.
		            while(true){
		            	String k = urlConnection.getHeaderFieldKey(headerLen);
		            	hvalue = urlConnection.getHeaderField(headerLen++);
		            	if(hvalue == null)
		            		break;
		            	if(DEBUG)Log.d(TAG, "headers>>" + k + "=" + hvalue);
		            }
		            // The body size is not trusted, so bytes are collected in 8192-byte chunks
		            // into a growing buffer; offset ends equal to the total read.
		            ByteArrayOutputStream received = new ByteArrayOutputStream();
		            byte[] chunk = new byte[8192];
		            int offset = 0;
	                BufferedInputStream buf = new BufferedInputStream(
	                        urlConnection.getInputStream());
	                while(true){
		                // Checked before each read so that cancel(true) from onStop stops the
		                // transfer within one chunk.
		                if (task.isCancelled()) {
		                    Log.w(TAG, url.getFile() + " cancelled! got:" + offset);
		                	break;
		                }
		        		int rc = buf.read(chunk, 0, chunk.length);
		        		if (rc < 0) {
		        			break;
		        		}
		        		received.write(chunk, 0, rc);
		        		offset += rc;
	                }
	                data = received.toByteArray();
	                // Partial data from a cancelled task is never decoded, cached or saved.
	                if(offset > 0 && !task.isCancelled()) {
	            	    final BitmapFactory.Options options = new BitmapFactory.Options();
	            	    options.inPurgeable = true;
	            	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	            	    options.inDither = true;
	                    options.inSampleSize = Utils.computeSampleSizeFromMemory(data, 0, offset, MAX_SIZE, MAX_SIZE);
        	            options.inJustDecodeBounds = false;
	            		bmp = BitmapFactory.decodeByteArray(data, 0, offset, options);
        	            // Caching, EXIF parsing and auto-save only happen for URLs that
        	            // FileUtils.isValidJpeg accepts; other formats are only decoded and shown.
        	            if(FileUtils.isValidJpeg(url)){
    	            	    if(DEBUG)Log.d(TAG, "Large JPEG, DiskCache addJpegDataToCache");
    	            	    // Keyed by the URL path, the same key ImageLoader uses for
    	            	    // getBitmapFromDiskCache, so the next open of this URL is a cache hit.
    	            	    mDetailImageDiskCache.addJpegDataToCache(url.getPath(), data, offset);
    		            	if(ENABLE_EXIF)
    		            		loadExifInformation(data, offset);
    		            	if(mAutoSaveDetailImage){
    		            		if(DEBUG)Log.d(TAG, "Auto save on !");
    		            		mFileAutoSaveError = FileUtils.saveImageToStorage(url, data, offset);
	    	            		// saveImageToStorage returning ERR_NONE means the save succeeded. Any
	    	            		// other value is kept as an error code for
	    	            		// ImageLoader.onPostExecute to report.
	    	            		if(mFileAutoSaveError == FileUtils.ERR_NONE)
	    	            			{
	    		            			// Only a download of the current mUrl marks the image
	    		            			// saved. A thumbnail request built by ImageThumbLoader
	    		            			// ends in "?thumb=1", so it is never equal to mUrl.
	    		            			if(url.equals(mUrl)){
	    			            			 mDetailImageSaved = true;
	    		            			}
	    	            			}
		                	 }
        	            }
	                }
	                buf.close();
	            }
	        } catch (MalformedURLException e) {
	        	e.printStackTrace();
	        } finally {
	            if (urlConnection != null) {
	                urlConnection.disconnect();
	            }
	        }
		} catch (IOException e) {
			 e.printStackTrace();
		}
        	return bmp;
    }
 	
	/**
	 * Second step of a RAW load: asks for rangeStr, the bytes of the embedded JPEG. It accepts 206
	 * (Partial Content) as well as 200. Bytes go to the disk cache only when they decode to a
	 * bitmap, so undecodable data is never cached.
	 */
	private Bitmap downloadBitmapFromNetworkRaw(AsyncTask<URL, Integer, Bitmap> task, URL url, HttpCode httpCode, String rangeStr) {
        final HttpURLConnection urlConnection;
        byte s[] = null;
        Bitmap bmp = null;
		try {
			if(DEBUG)Log.d(TAG, ">>" + url + " Range:" + rangeStr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(30000);
			urlConnection.setConnectTimeout(10000);
			// Sends the range string found by downloadRawExifFromNetwork as the Range header so
			// that only the embedded JPEG bytes are returned; "Connection: close" asks the server
			// not to keep the socket open.
			urlConnection.setRequestProperty("Connection", "close");
			urlConnection.setRequestProperty("Range", rangeStr);
	        try {
	        	httpCode.code = urlConnection.getResponseCode();
	            Log.i(TAG, "http Code:" + httpCode.code);
	            if(httpCode.code == 206 || httpCode.code == HttpURLConnection.HTTP_OK){
	            	int contentLen = urlConnection.getContentLength();
		            if(DEBUG)Log.d(TAG, "raw jpeg image ContentLength:" + contentLen);
		            int headerLen = 0;
		            String hvalue = null;
		            while(true){
		            	String k = urlConnection.getHeaderFieldKey(headerLen);
		            	hvalue = urlConnection.getHeaderField(headerLen++);
		            	if(hvalue == null)
		            		break;
		            	if(DEBUG)Log.d(TAG, "headers>>" + k + "=" + hvalue);
		            }
		            ByteArrayOutputStream received = new ByteArrayOutputStream();
		            byte[] chunk = new byte[8192];
		            int offset = 0;
	                BufferedInputStream buf = new BufferedInputStream(urlConnection.getInputStream());
	                while(true){
		                if (task.isCancelled()) {
		                    Log.w(TAG, url.getFile() + " cancelled! got:" + offset);
		                	break;
		                }
		        		int rc = buf.read(chunk, 0, chunk.length);
		        		if (rc < 0) {
		        			break;
		        		}
		        		received.write(chunk, 0, rc);
		        		offset += rc;
	                }
	                s = received.toByteArray();
	                if(offset > 0 && !task.isCancelled()) {
	            	    final BitmapFactory.Options options = new BitmapFactory.Options();
	            	    options.inPurgeable = true;
	            	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	            	    options.inDither = true;
	            		options.inSampleSize = Utils.computeSampleSizeFromMemory(s, 0, offset, MAX_SIZE, MAX_SIZE);
        	            options.inJustDecodeBounds = false;
	            		bmp = BitmapFactory.decodeByteArray(s, 0, offset, options);
	            		// Cached under the RAW file's own URL path, so a later ImageLoader for the
	            		// same RAW URL finds the bitmap in the cache and skips both network steps.
	            		if(bmp != null && RAW_IMAGE_DECODE_SUPPORTED){
	            	    	if(DEBUG)Log.d(TAG, "JPEG in RAW, DiskCache addJpegDataToCache");
	            	    	mDetailImageDiskCache.addJpegDataToCache(url.getPath(), s, offset);
	            		}
	                }
	                buf.close();
	                urlConnection.disconnect();
	            }
	        } catch (MalformedURLException e) {
	        	e.printStackTrace();
	        } finally {
	            if (urlConnection != null) {
	                urlConnection.disconnect();
	            }
	        }
		} catch (IOException e) {
			 e.printStackTrace();
		}
        return bmp;
    }
	
	/**
	 * First step of a RAW load: streams the start of the RAW file and feeds it to RawExif until
	 * the parser gives the byte range of the embedded JPEG. It returns that range string for
	 * downloadBitmapFromNetworkRaw, or null when the status is not 200, the parse fails, the task
	 * is cancelled before a range is found or an IOException occurs.
	 */
	private String downloadRawExifFromNetwork(AsyncTask<URL, Integer, Bitmap> task, URL url, HttpCode httpCode) {
        final HttpURLConnection urlConnection;
        // Parsing is only tried once at least this many bytes have arrived, and the limit grows by
        // 100 KB (102400 bytes) each time the parser asks for more data.
        int readBlk = 1024*100;
        // 1024*3000 = 3072000 bytes is the most that is ever read, whatever the file size.
        final int exifNeedMaxSize = 1024*3000;  //assume the exif size do not larger than exifNeedMaxSize
        byte s[] = null;
        String rangeStr = null;
        RawExif exif = null;
		try {
			if(DEBUG)Log.d(TAG, ">>" + url);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(30000);
			urlConnection.setConnectTimeout(30000);
	        try {
				urlConnection.connect();
	        	httpCode.code = urlConnection.getResponseCode();
	            Log.i(TAG, "http Code:" + httpCode.code);
	            if(httpCode.code == HttpURLConnection.HTTP_OK){
	            	int contentLen = urlConnection.getContentLength();
	            	if(DEBUG)Log.d(TAG, "raw total length:"+ contentLen);
	            	// A missing length (-1) or a file of 3072000 bytes or more is capped to
	            	// 3072000. A 25 MB RAW therefore gets a 3072000-byte buffer, and a 2 MB RAW
	            	// gets a buffer of exactly its size.
	            	if(contentLen < 0 || contentLen >= exifNeedMaxSize)
	            		contentLen = exifNeedMaxSize;
	            	if(DEBUG)Log.d(TAG, "raw exif max need:"+ contentLen);
		            s = new byte[contentLen];
		            int offset = 0;
		            int remaining = contentLen;
	                BufferedInputStream buf = new BufferedInputStream(urlConnection.getInputStream());
	                do{
		                if(task.isCancelled()) {
		                    Log.w(TAG, url.getFile() + " cancelled! got:" + offset);
		                	break;
		                }
		        		// Reads straight into s at offset, so the parser always sees one
		        		// contiguous prefix of the file.
		        		int rc = buf.read(s, offset, remaining);
		        		if (rc < 0) {
		        			break;
		        		}
		        		remaining -= rc;
		        		offset += rc;
		        		// Example: the first read returns 8192 bytes, which is below 102400, so no
		        		// parse. Once offset reaches at least 102400 the prefix is parsed. If
		        		// RawExif needs more data, readBlk becomes 204800 and reading goes on,
		        		// unless a JPEG range was already found.
		        		if(offset > 0 && !task.isCancelled() && offset >= readBlk){
		        			exif = new RawExif(s, offset);
		        			exif.setType(url);
		        			RawExif.RC_CODE rc2 = exif.parseExif();
		        			// Needing more data is not an error: if the parser already knows the
		        			// JPEG range, that is enough and reading stops here.
		        			if(rc2 == RawExif.RC_CODE.RC_NEED_MORE_DATD){
		        				readBlk += 1024*100;
		        				if(DEBUG)Log.e(TAG, "parse raw fail! need more, next block:" + readBlk);
		        				rangeStr = exif.getJpegRange();
		        				if(rangeStr != null){
		        					if(DEBUG)Log.d(TAG, "Range:" + rangeStr);
		        					break;
		        				}
		        			}else if(rc2 == RawExif.RC_CODE.RC_OK){
		        				rangeStr = exif.getJpegRange();
		        				if(DEBUG)Log.d(TAG, "Range:" + rangeStr);
		        				break;
		        			}else{
		        				if(DEBUG)Log.e(TAG, "parse raw fail!");
		        				rangeStr = null;
		        				break;
		        			}
		        		}
	                }while(remaining > 0);
	                // The buffer was filled before a decisive parse result. The range from the
	                // last parse, which may be null, is used if a parse happened at all.
	                if(offset == exifNeedMaxSize){
	                	if(DEBUG)Log.e(TAG, "need larer EXIF_PAYLOAD_MAX_SIZE:" + exifNeedMaxSize);
	                	Log.w(TAG, "need larer EXIF_PAYLOAD_MAX_SIZE:" + exifNeedMaxSize);
	                	if(exif != null){
	                		if(DEBUG)Log.d(TAG, "Range:" + exif.getJpegRange());
	                		rangeStr = exif.getJpegRange();
	                		if(rangeStr != null){
		                		Log.w(TAG, "but JPEG already found!");
	                		}else{
		                		Log.w(TAG, "and JPEG still not found!");
	                		}
	                	}
	                }
	                buf.close();
	            }
	        } catch (MalformedURLException e) {
	        	e.printStackTrace();
	        } finally {
	            if (urlConnection != null) {
	                urlConnection.disconnect();
	            }
	        }
		} catch (IOException e) {
			 e.printStackTrace();
		}
        return rangeStr;
    }
    
    /**
     * Local files get a menu whose Edit entry follows the edit-mode preference; camera files get
     * the remote menu with its Select entry hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	if(mFromLocal){
    		inflater.inflate(R.menu.detailed_image_menu_local, menu);
    		MenuItem item = menu.findItem(R.id.edit);
    		if(item != null){
    			// Read again here, rather than using the value from onCreateView, so a preference
    			// change shows up the next time the menu is built.
    			mImageEditModeOpened = mSharePrefer.getAppSharePreferenceBoolDefaultF(EagleSharedReference.REF_KEY_OPEN_IMAGE_EDIT_MODE);
    			if(mImageEditModeOpened)
    				item.setVisible(true);
    			else
    				item.setVisible(false);
    		}
    	}else{
    		inflater.inflate(R.menu.detailed_image_menu, menu);
    		MenuItem item = menu.findItem(R.id.select);
    		item.setVisible(false);
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.save:{
	        	// When the current image is already on the phone, only the "done" toast is shown
	        	// and nothing is downloaded again.
	        	if(mDetailImageSaved){
	        		Toast.makeText(mActivity, getString(R.string.gallery_msg_save_file_done), Toast.LENGTH_SHORT).show();
	        	}else{
	        		// Kept in mDownTask so the Cancel button of the progress dialog can cancel
	        		// this exact task.
	        		mDownTask = new DowdloadFileTask(mActivity);
	        		mDownTask.execute(mUrl);
	        	}
	        }
	            return true;
	        	
	        case R.id.edit:{
	        	Intent intent = new Intent(mActivity, IEMainImageActivity.class);
	        	// mLocalFilePath is only set by ImageLoader.doInBackground in local mode, so Edit
	        	// depends on that load having run.
	        	intent.putExtra(IEMainImageActivity.KEY_CODE_LOCAL_FILE_PATH, mLocalFilePath);
	        	AppActiveUtils.startActivity(mActivity, intent);
	        }
	        	return true; 
	        case R.id.delete:
	        	// Both branches ask for confirmation first; the local branch deletes the phone
	        	// copy, and the camera branch deletes the file on the camera at mUrl.
	        	if(mFromLocal){
		        	new CustomDialogBuilder(mActivity, R.style.AlertDialogCustom)
		        	.setMessage(R.string.dialog_msg_delete_downloaded_file_q)
		        	.setPositiveButton(getString(R.string.dialog_confirm_delete),
		        			new DialogInterface.OnClickListener() {
		        				@Override
		        				public void onClick(DialogInterface dialog, int which) {
		        					DeleteLocalFileTask localTask = new DeleteLocalFileTask();
		        					// Run on the thread-pool executor so the deletion does not
		        					// wait behind other AsyncTasks queued on the default serial
		        					// executor.
		        					localTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        				}
		        			})
		        			.setNegativeButton(getString(R.string.dialog_confirm_cancel),
		        					new DialogInterface.OnClickListener() {
		        				@Override
		        				public void onClick(DialogInterface dialog,
		        						int which) {
		        					dialog.dismiss();
		        				}
		        			})
		        			.show();
	        	}else{
	        		new CustomDialogBuilder(mActivity, R.style.AlertDialogCustom) 
	        		.setMessage(R.string.dialog_msg_delete_this_file_q)
	        		.setPositiveButton(getString(R.string.dialog_confirm_delete),
	        				new DialogInterface.OnClickListener() {
	        					@Override
	        					public void onClick(DialogInterface dialog, int which) {
	        						DeleteCameraFileTask task = new DeleteCameraFileTask(mActivity);
	        						task.execute(mUrl);
	        					}
	        				})
	        					.setNegativeButton(getString(R.string.dialog_confirm_cancel),
	        							new DialogInterface.OnClickListener() {
	        						@Override
	        						public void onClick(DialogInterface dialog,
	        								int which) {
	        							dialog.dismiss();
	        						}
	        					})
	        					.show();
	        	}
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Must be called before onCreateView, where it forces auto-save, and before onResume, where it
     * may start ImageThumbLoader.
     */
    public void setSingleImageReview(boolean flag){
    	mSingleImageReview = flag;
    }
    
    /**
     * Manual Save for a camera image: shows a horizontal progress dialog while DownloadFilesTask
     * stores mUrl, then records the result for the downloaded list.
     */
    class DowdloadFileTask extends DownloadFilesTask{

    	public DowdloadFileTask(Context context) {
			super(context);
		}

		@Override
    	protected void onPostExecute(Boolean bSccuess) {
			super.onPostExecute(bSccuess);
	        mProgressDialog.setProgress(0);
			if(!bSccuess){
				Toast.makeText(mActivity, getString(R.string.gallery_msg_cannot_save_file_to_phone), Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
				
			}
			else{
				mDetailImageSaved = true;
				
				String folderName = FileUtils.folderNameFromUrl(mUrl);
				String fileName = FileUtils.fileNameFromUrl(mUrl);
				CameraMediaItem item = new CameraMediaItem(folderName, fileName);
		        DownloadItem downItem = new DownloadItem();
		        downItem.mDone = true;
		        downItem.mDownCode = 0;
		        downItem.mMediaItem = item;
		        // Length and saved file name come from the DownloadFilesTask base class after its
		        // transfer.
		        downItem.mByteLength = getDownloadedFilesLength(0);
		        downItem.mSavedFileName = mSaveFileName;
		        MainStatus.getSharedMainStatus().insertItemToDownloadedList(downItem);
				mProgressDialog.dismiss();
				if(mTriggerShare)
					shareJpeg();
			}
		}
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setTitle(R.string.dialog_msg_title_downloading);
			// The dialog's positive button is Cancel; it cancels the task held in mDownTask and
			// resets and closes the dialog.
			mProgressDialog.setButton(
					DialogInterface.BUTTON_POSITIVE,
					getString(R.string.dialog_confirm_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							if(mDownTask!=null){
								mDownTask.cancel(true);
								mProgressDialog.setProgress(0);
								mProgressDialog.dismiss();
							}
						}
					});
			  mProgressDialog.setProgress(0);
			  mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
			// The first progress value published by the base task becomes the dialog's progress.
			mProgressDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}
	}
    
    /**
     * Deletes the camera file at mUrl behind a spinner dialog and tells mOnFileDeletedListener on
     * success, or shows a failure toast.
     */
    class DeleteCameraFileTask extends DeleteCameraFilesTask{

		public DeleteCameraFileTask(Context context) {
			super(context);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDeleteProgressDialog.setMessage(getString(R.string.gallery_msg_deleting_camera_file_3dot));
			mDeleteProgressDialog.setButton(
					DialogInterface.BUTTON_POSITIVE,
					getString(R.string.dialog_confirm_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							// Cancels this task itself; onPostExecute is then not called, so the
							// dialog is closed here.
							cancel(true);
							mDeleteProgressDialog.dismiss();
						}
					});
			mDeleteProgressDialog.show();
		}
		@Override
		protected void onPostExecute(Boolean bSccuess) {
			super.onPostExecute(bSccuess);
			mDeleteProgressDialog.dismiss();
			if(bSccuess){
				if(mOnFileDeletedListener != null)
					mOnFileDeletedListener.onFileDeleted();
			}else{
				Toast.makeText(mActivity, getString(R.string.gallery_msg_fail_to_delete_file), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
  	
	private void convertBitmapToYuvyHistogramData(Bitmap bmp){
		if(bmp == null)
			return;
		if(!bmp.getConfig().equals(Bitmap.Config.ARGB_8888)){
			Log.w(TAG, "bmp is no ARGB_8888 !");
			return;
		}
		int totalh = bmp.getHeight();
		int totalw = bmp.getWidth();
		int block = 10;
		int total = totalw*block;
		int[] argb = new int[total];
		int[] yuvy = new int[total];
		int yPos = 0;
		int yLeft = totalh;
		Utils.initYuvPointsRange(mHistogramYData);
		while(yLeft > 0){
			if(yLeft > block){
				bmp.getPixels(argb, 0, totalw, 0, yPos, totalw, block);
				Utils.formatArgb2YuvY(argb, yuvy, total);
				Utils.calculateYuvPointsRange(yuvy, total, mHistogramYData);
				yPos += block;
				yLeft -= block;
			}else{
				bmp.getPixels(argb, 0, totalw, 0, yPos, totalw, yLeft);
				total = totalw*yLeft;
				Utils.formatArgb2YuvY(argb, yuvy, total);
				Utils.calculateYuvPointsRange(yuvy, total, mHistogramYData);
				yPos += yLeft;
				yLeft -= yLeft;
			}	
		}
		mHistogramYDataAvailable = true;
		Log.d(TAG, "RGB2Yuv:");
		Log.d(TAG, ">> Total w=" + totalw + " h=" + totalh + " yPos:" + yPos + " leftY:" + yLeft + " pixels handled:" + (totalw*yPos));
	
	}
	
	/**
	 * Parses EXIF from JPEG bytes in memory and stores the display strings for
	 * showExifContainerView. It runs on a loader's background thread; the UI thread reads the
	 * fields after onPostExecute. When parsing fails only mExifAvailable is cleared, and the older
	 * strings stay but are not shown.
	 */
	private void loadExifInformation(byte[] rawData, int length) {
		final SimpleExif deExif = new SimpleExif(rawData, length);
		
		if(deExif.parseExif()) {
			
			mExifAvailable = true;
			
			deExif.logParsedExif();
		
			// get aperture
			mExifAperture = deExif.getTagValue(33437);
			
			// get iso
			mExifIso = deExif.getTagValue(34855);
			
			// get shutter speed
			mExifShutterSpeed = deExif.getTagValue(33434);
			
			// get exposure bias
			mExifEv = deExif.getTagValue(37380);
			
			// get white balance
			mExifWb = deExif.getTagValue(61166);
			
			// get image pixel height and width
			mExifLength = deExif.getTagValue(40963);
			
			mExifWidth = deExif.getTagValue(40962);
		
	    } else {
	    	mExifAvailable = false;
	    }
	}
	
	/**
	 * A confirmed single tap shows the action bar titled with the file name and the detail
	 * overlays; the delayed hide that checkAndShowDetailInfo schedules removes them again.
	 */
	private DetailedImageView.OnSingleTapConfirmListener mImageOnClickListener = new DetailedImageView.OnSingleTapConfirmListener(){

		@Override
		public boolean onSingleTapConfirm(View v) {
			mActionBar.setTitle(mFileName);
			mActionBar.show();
			checkAndShowDetailInfo();
			return true;
		}
		
	};
	
	/**
	 * Hides the action bar and every overlay; it is posted with a delay after each show and run at
	 * once from onStop.
	 */
	private Runnable mHideActionBar = new Runnable() {
		
		@Override
		public void run() {
			mActionBar.hide();
			mHistogramView.setVisibility(View.INVISIBLE);
			if(ENABLE_EXIF)
				mExifContainer.setVisibility(View.INVISIBLE);
			mGalleryBtn.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Fills the EXIF labels and shows the container only when the last parse succeeded, then
	 * restarts the hide timer. Example: width "6000" and length "4000" display as "6000 x 4000".
	 */
	private void showExifContainerView(){
		if(mExifAvailable){
			mExifApertureTv.setText(mExifAperture);
			mExifShutterSpeedTv.setText(mExifShutterSpeed);
			mExifIsoTv.setText(mExifIso);
			mExifSizeTv.setText(mExifWidth + " x " + mExifLength);
			mExifEvTv.setText(mExifEv);
			mExifWbImageView.setVisibility(View.INVISIBLE);
			mExifContainer.setVisibility(View.VISIBLE);
			closeDetailInfoDelay();
		}else{
			mExifContainer.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The histogram is only shown when its data was computed; the EXIF part decides its own
	 * visibility in showExifContainerView.
	 */
	private void checkAndShowDetailInfo(){
		if(mHistogramYDataAvailable)
		{
			mHistogramView.updateHistogramYuvY(mHistogramYData);
			mHistogramView.setVisibility(View.VISIBLE);
		}
			
		closeDetailInfoDelay();
		if(ENABLE_EXIF)
			showExifContainerView();
	}
	
	/**
	 * Removing before posting keeps at most one pending hide, so each tap restarts the 2000 ms
	 * timer. A tap at 0 s and another at 1.5 s hide everything at 3.5 s, not at 2 s.
	 */
	private void closeDetailInfoDelay(){
		mImageView.removeCallbacks(mHideActionBar);
		mImageView.postDelayed(mHideActionBar, 2000);	
	}

    @Override
    public void onResume() {
    	super.onResume();
    	// Fetched before the loaders start, because ImageLoader and the download methods use
    	// mDetailImageDiskCache on their background threads.
    	mDetailImageDiskCache = DetailImageDiskCache.getDetailImageDiskCache();
    	if(mUrl != null){
    		// The thumbnail and the full image load at the same time on the thread pool, so the
    		// small picture can appear while the large one is still downloading.
    		if(mSingleImageReview && mThumbnailBitmp == null){
    			mThumbLoader = new ImageThumbLoader();
    			mThumbLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUrl);
    		}
    		mLoader = new ImageLoader();
    		mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUrl);
    	}
    }

    /**
     * Deletes the phone copy of the image and, on success, tells mOnFileDeletedListener on the UI
     * thread.
     */
    private class DeleteLocalFileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			String folderName = FileUtils.folderNameFromUrl(mUrl);
			// In local mode the stored file name is used, because it can differ from the name in
			// the camera URL.
			String fileName = mFromLocal? mLocalFileName : FileUtils.fileNameFromUrl(mUrl); 
			File dir = FileUtils.ensureFolder(folderName, true);
			// If the folder cannot be ensured, nothing is deleted and the listener is not called.
			if(dir == null)
				return false;
			File localFile = new File(dir, fileName);
			boolean succ = localFile.delete();
			// The media scan runs whether or not the delete succeeded, so the media index is
			// refreshed for that path.
			if(mActivity != null){
	        	//to trigger SD card manager update folder cache
	        	MediaScannerConnection.scanFile(mActivity, new String[] {localFile.getAbsolutePath()}, null, null);
	        }
			return succ;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if(success && mOnFileDeletedListener != null)
				mOnFileDeletedListener.onFileDeleted();
		}
    	
    }
    
    /**
     * Loads the full image for mUrl. Local mode decodes the saved file. Remote mode tries the disk
     * cache, then the network; RAW files go through downloadRawExifFromNetwork and then
     * downloadBitmapFromNetworkRaw.
     */
    class ImageLoader extends AsyncTask< URL, Integer, Bitmap > {
    	/**
    	 * Only the plain JPEG download fills this holder; the RAW steps get their own HttpCode
    	 * objects.
    	 */
    	HttpCode mLoadJpegCode = new HttpCode();
    	 @Override
    	    protected Bitmap doInBackground(URL... params) {
    		 if(DEBUG)Log.d(TAG, "ImageLoader doInBackground" + mUrl.toString());
    		 Bitmap bitmap = null;
    		 URL url = params[0];
        	 if(mFromLocal){
        		 String folderName = FileUtils.folderNameFromUrl(url);
     		     String fileName = mLocalFileName;   		
     		     // Stored in a field because the Edit menu entry passes this path to
     		     // IEMainImageActivity.
     		     mLocalFilePath = FileUtils.buildAbsolutePath(folderName, fileName, true);
        		 bitmap = FileUtils.loadBitmapFromDiskFile(mLocalFilePath);
        	 }else{
        		 bitmap = mDetailImageDiskCache.getBitmapFromDiskCache(url.getPath());
        		 if(DEBUG)Log.d(TAG, bitmap != null ? "Cache Found!":"Cache Not Found!");
        		 if(bitmap == null){
        			 // RAW loads have no EXIF overlay: the second step only fetches the JPEG range
        			 // and never calls loadExifInformation.
        			 if(mIsRaw && RAW_IMAGE_DECODE_SUPPORTED){
	        			// read the RAW header first to find the range of the embedded JPEG
	        			String jpgRange = downloadRawExifFromNetwork(this, url, new HttpCode());
	    	        	// The second request is only made when the first step found a range and
	    	        	// the task was not cancelled meanwhile.
	    	        	if(jpgRange != null && !isCancelled())
	    	        		bitmap = downloadBitmapFromNetworkRaw(this, url, new HttpCode(), jpgRange);
        				mExifAvailable = false;
        			} else {
        			  bitmap = downloadBitmapFromNetwork(this, url, mLoadJpegCode);
        		    }
        		 }else{
        			 // On a cache hit the bitmap already exists; the cached bytes are read again
        			 // only to fill the EXIF overlay.
        			 InputStream inStream = mDetailImageDiskCache.getInputStreamFromDiskCache(url.getPath());
        			 if(inStream != null){
        				 BufferedInputStream buf = new BufferedInputStream(
        	                        inStream);
        				 // At most 300 KB (307200 bytes) of the cached JPEG is read. That is
        				 // enough for EXIF, since the EXIF segment is near the start of a JPEG
        				 // file; got holds the count actually read.
        				 int maxRead = 1024*300;
        				 int remaining = maxRead;
        				 int got = 0;
        				 byte[] data = new byte[maxRead];
        				 try{
        	                do{
        		        		int rc = buf.read(data, got, remaining);
        		        		if (rc < 0) {
        		        			break;
        		        		}
        		        		remaining -= rc;
        		        		got += rc;
        	               }while(remaining > 0);
        				}catch(IOException e){
        					e.printStackTrace();
        				}finally{
        					try {
								buf.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
        				}
        				// A cached RAW entry holds the embedded JPEG, and no EXIF is shown for RAW
        				// images.
        				if(mIsRaw && RAW_IMAGE_DECODE_SUPPORTED){
            				mExifAvailable = false;
            			}else{
			    			 if(ENABLE_EXIF){
	    		            	loadExifInformation(data, got);
			    			 }
        			 	}
        			 }
        		 }
        	 }
    		 
    		return bitmap;
    	 }
    	 
    	 @Override
    	    protected void onPreExecute() {
    		  // Cleared before the background work starts, so a download in doInBackground can set
    		  // it again for this URL.
    		  mDetailImageSaved = false;
    	    	super.onPreExecute();
    	    }

    	    @Override
    	    protected void onPostExecute(Bitmap result) {
    	    	if(DEBUG)Log.d(TAG, "ImageLoader onPostExecute" + mUrl.toString());
    	    	// On success the full image replaces the thumbnail, the tap listener is attached
    	    	// only when the view is a DetailedImageView, and the overlays are shown once.
    	    	if(result != null){
    	            mImageView.setImageBitmap(result);
    	            if(mImageView instanceof DetailedImageView)
    	            	((DetailedImageView) mImageView).setOnSingleTapConfirmListener(mImageOnClickListener);
    	            checkAndShowDetailInfo();
    	    	}
    	    	else
    	    	{
    	    	  // A thumbnail that is already shown is kept when the full load fails; the broken
    	    	  // picture only replaces an empty view.
    	    	  if(mThumbnailBitmp==null)
    	    		  mImageView.setImageResource(R.drawable.broken_pic);
    	    	  // No failure toast after a cancel from onStop, since onStop cancels the loader
    	    	  // on purpose.
    	    	  if(!isCancelled())
    	            Toast.makeText(mActivity, getString(R.string.gallery_msg_fail_to_load_image), Toast.LENGTH_SHORT).show();
    	    	}
    	    	 if(mIsRaw && mLoadJpegCode.code == HttpURLConnection.HTTP_NOT_FOUND){
    	    		 Toast.makeText(mActivity, getString(R.string.gallery_msg_pls_set_jpeg_image_in_camera), Toast.LENGTH_LONG).show();
    	    	 }
    	    	 
    	    	 // The general auto-save failure text gets the no-space text added for mount
    	    	 // failure, no space or read-only storage; other error codes show only the general
    	    	 // text.
    	    	 if(mFileAutoSaveError != FileUtils.ERR_NONE){
    		        StringBuilder sb = new StringBuilder();
    		        sb.append(getString(R.string.gallery_msg_auto_save_fail));
    		    	sb.append(" ");
    		    	// error codes reported as lack of storage space
    		    	if(mFileAutoSaveError == FileUtils.ERR_MOUNT_FAIL
    		    			|| mFileAutoSaveError == FileUtils.ERR_NO_SPACE
    		    			|| mFileAutoSaveError == FileUtils.ERR_READONLY)
    		    		sb.append(getString(R.string.gallery_msg_no_space));
    		    
    		        Toast.makeText(mActivity, sb.toString(), Toast.LENGTH_SHORT).show();
        	     }
    	    	// The spinner is hidden on every outcome, success or failure.
    	    	mProgressBar.setVisibility(View.GONE); 
    	    } 
    	}
    
    /**
     * In single-image review without a supplied thumbnail, fetches the camera's small version of
     * mUrl so something shows quickly.
     */
    class ImageThumbLoader extends AsyncTask< URL, Integer, Bitmap > {

	    	 @Override
	    	    protected Bitmap doInBackground(URL... params) {
	    		 Bitmap bitmap = null;
	    		 URL url = null;
	    		 try {
	    			 // The thumbnail is requested from the same URL with the query "?thumb=1"
	    			 // added; a malformed result ends the task with null.
	    			 url = new URL(params[0].toString() + "?thumb=1");
				 } catch (MalformedURLException e1) {
					 e1.printStackTrace();
					 return bitmap;
				 }
	    		 bitmap = downloadBitmapFromNetwork(this, url, new HttpCode());
	    		return bitmap;
	    	 }

	    	    @Override
	    	    protected void onPostExecute(Bitmap result) {
	    	    	if(DEBUG)Log.d(TAG, "ImageThumbLoader onPostExecute");
	    	    	if(result != null){
	    	            mImageView.setImageBitmap(result);
	    	    	    // Stored so that a later failure of ImageLoader keeps this thumbnail on
	    	    	    // screen instead of the broken picture.
	    	    	    mThumbnailBitmp = result;
	    	    	}
	    	    	else{
	    	    	  if(mThumbnailBitmp==null)
	    	    		  mImageView.setImageResource(R.drawable.broken_pic);
	    	    	  if(!isCancelled())
	    	            Toast.makeText(mActivity, getString(R.string.gallery_msg_fail_to_load_image), Toast.LENGTH_SHORT).show();
	    	    	}
	    	    	
	    	    } 
    	}
    
    /**
     * Offers the saved copy of mUrl to other apps through a chooser, and only when
     * mDetailImageSaved is true. The request flag is cleared in both cases, so it only takes
     * effect once.
     */
    private void shareJpeg(){
    	if(mDetailImageSaved){
    		String folderName = FileUtils.folderNameFromUrl(mUrl);
    		String fileName = FileUtils.fileNameFromUrl(mUrl); 		
    		String fullPath = FileUtils.buildAbsolutePath(folderName, fileName, true);
    		// The path is rebuilt from the URL's folder and file name, the same parts
    		// DowdloadFileTask used when it saved the file.
    		String uriStr = "file:///" + fullPath;
    		if(DEBUG)Log.i(TAG, "share uri:" + uriStr);
    		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    		intent.setType("image/*"); 
    		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriStr));
    		startActivity(Intent.createChooser(intent, "Share Image"));
    	}
    	mTriggerShare = false;
    }
	/**
	 * Keeps the activity for the dialogs, toasts and tasks, and sets the default font before any
	 * views are inflated.
	 */
	@Override
	public void onAttach(Activity activity) {
		if(DEBUG)Log.i(TAG, "onAttach, activity" + activity.getClass());
		super.onAttach(activity);
		mActivity = activity;
		setDefaultFont();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private static String buildHttpCgi(String cgiName, int port, String postFix){
		return ("http://" + cgiName + ":" + port + postFix);
	}
	
	private static String byteToString(byte[] array, int len) {
		
		if(array.length < len || len <= 0)
			len = array.length;
		
        String s = "";
        for (int i = 0 ; i < len ; i++) {
            s += (char)array[i];
        }
        return s;

	}
	
	/**
	 * Case-insensitive extension test on the URL path. Example: "/DCIM/DSC_0001.nef" becomes
	 * ".NEF" and returns true; a null URL returns false.
	 */
	private boolean isRawFile(URL url){
		if(url != null){
			String file = url.getPath();
			// Locale.US keeps the uppercasing the same in every locale, so the fixed ".CR2"-style
			// suffixes always match.
			String ucase = file.toUpperCase(Locale.US);
			if(ucase.endsWith(".CR2") || ucase.endsWith(".NEF") || ucase.endsWith(".SRW") || ucase.endsWith(".ARW")
				 || ucase.endsWith(".PEF") || ucase.endsWith(".CR") || ucase.endsWith(".DNG"))
			  return true;
		}
		return false;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Loads the Helvetica font from the assets and writes it by reflection into Typeface's static
	 * DEFAULT and MONOSPACE fields, which changes those fonts for the whole process. Any failure
	 * is printed and the platform fonts stay.
	 */
	private void setDefaultFont() {
		
		try {
			Typeface font = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Helvetica.ttf");
			// getDeclaredField and setAccessible are needed to write these static fields from
			// outside the Typeface class.
			Field field = Typeface.class.getDeclaredField("DEFAULT");
			field.setAccessible(true);
			field.set(null, font);	
			field = Typeface.class.getDeclaredField("MONOSPACE");
			field.setAccessible(true);
			field.set(null, font);	
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Called on the UI thread after a successful delete, by both DeleteLocalFileTask and
	 * DeleteCameraFileTask.
	 */
	public interface OnFileDeletedListener {
		void onFileDeleted();
	}
}
