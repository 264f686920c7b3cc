/*
 * Runs a CameraView preview in video mode with the Camera2 engine and stereo audio. It lets the
 * user start or stop a pushing session, switch between back and front cameras, and pick filters,
 * LUTs, face-beauty levels, preview size and frame rate. onCreate wires every control to onClick,
 * which works out which view was clicked; the list pickers all go through showChoiceWindow, which
 * builds a list popup at the anchor and passes the chosen row to a listener supplied by the
 * caller. The started flag is shared state: while it is true, camera switching and resolution
 * changes are refused, and onDestroy uses it to decide whether to unregister the service. At most
 * one popup is kept at a time, held in mSettingPopupWindow and dismissed before a new one is
 * built.
 */
package com.nordevik.zstream.ssp;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.R;
import com.nordevik.utils.Utils;
import com.solsara.MonitorSettingsUICtrl;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.filter.Filters;
import com.otaliastudios.cameraview.markers.DefaultAutoFocusMarker;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener, so every control shares one onClick that compares the
 * clicked view against the stored view fields.
 */
public class LocalSspCameraActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "SspCameraActivity";
    private CameraView camera;
    private final String Z_CAM_SERVICE_TYPE = "_eagle._tcp";
    private View sspPushing;
    private View cameraSwitch;
    private View beautyBtn;
    private View lutBtn;
    private MonitorSettingsUICtrl mSettingUICtrl;
    private TextView resolutionTxt;
    private TextView fpsTxt;
    /**
     * Created and initialised in onCreate; registerService is called when a session starts and
     * unregisterService when it stops or the activity is destroyed while started.
     */
    NsdHelper nsd;
    /**
     * Face-beauty levels in the range 0 to 1, starting at 0.5; the seek bars write progress/100
     * into them, and every setBeautyFace call passes all four, so turning beauty off and on again
     * keeps the last levels.
     */
    float vFace=0.5f;
    float vEye =0.5f;
    float vSkin=0.5f;
    float vSmooth=0.5f;

    /**
     * HD is applied at creation; FHD and HD are turned into the strings offered by the resolution
     * picker.
     */
    Size UHD =new Size(3840,2160);
    Size FHD=new Size(1920,1080);
    Size HD=new Size(1280,720);

    boolean landscape;
    /**
     * True between the click that starts a session and the click that stops it.
     */
    boolean started;

    /**
     * Kept so each new message cancels the one still showing instead of queuing behind it.
     */
    Toast toast;
    PopupWindow mSettingPopupWindow;


    /**
     * Index into activte_filter_array, not into Filters; 0 means the first entry, marked as none.
     */
    private int mCurrentFilter = 0;
    /**
     * Holds Filters ordinals, which are turned back into constants through mAllFilters; the 0
     * entry resolves to the enum's first constant.
     */
    private int[] activte_filter_array= {
            0,  //none
            Filters.AUTO_FIX.ordinal(),
            Filters.LOMOISH.ordinal(),
            Filters.DOCUMENTARY.ordinal(),
            Filters.POSTERIZE.ordinal(),
            Filters.BLACK_AND_WHITE.ordinal(),
            Filters.DOCUMENTARY.ordinal()
    };

    /**
     * Cached values() array so that an ordinal from activte_filter_array can be indexed straight
     * back to its Filters constant.
     */
    private final Filters[] mAllFilters = Filters.values();
    private final int [] filterActive ={0};
    private View filterBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ssp_camera);
        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE);
        landscape=true;

        // The requested orientation comes from a stored preference and is applied before any view
        // is looked up.
        int initOri=EagleSharedReference.getSharedReference(LocalSspCameraActivity.this).getAppSharePreferenceInt(EagleSharedReference.REF_KEY_ORIENTATION);
        Log.d(TAG, "request orientation " + String.valueOf(initOri));

        setRequestedOrientation( initOri );
        Log.d(TAG, "orienation " + String.valueOf(getResources().getConfiguration().orientation));

        camera = findViewById(R.id.camera);
        camera.setUseDeviceOrientation(true);

        // Binding to the activity lifecycle lets CameraView open and close the camera as the
        // activity starts and stops.
        camera.setLifecycleOwner(this);
        camera.addCameraListener(new LocalSspCameraActivity.Listener());

        camera.setMode(Mode.VIDEO);
        camera.setEngine(Engine.CAMERA2);
        camera.setAudio(Audio.STEREO);

        camera.setAutoFocusMarker(new DefaultAutoFocusMarker());

        updatePreviewSize(HD);

        sspPushing = findViewById(R.id.ssp_video);
        cameraSwitch = findViewById(R.id.toggleCamera);
        sspPushing.setOnClickListener(this);

        sspPushing.setActivated(false);
        cameraSwitch.setOnClickListener(this);
        filterBtn = findViewById(R.id.toggleFilter);
        filterBtn.setOnClickListener(this);
        lutBtn = findViewById(R.id.toggleLut);
        lutBtn.setOnClickListener(this);
        beautyBtn = findViewById(R.id.toggleFaceBeauty);
        beautyBtn.setOnClickListener(this);

        nsd = new NsdHelper(LocalSspCameraActivity.this);
        nsd.initializeNsd();

        resolutionTxt = findViewById(R.id.sspResolution);
        resolutionTxt.setOnClickListener(this);

        fpsTxt = findViewById(R.id.sspFps);
        fpsTxt.setOnClickListener(this);

        // The entries use Size.toString(), which gives the "WIDTHxHEIGHT" form that the resolution
        // listener later splits on "x".
        resolutions.add(FHD.toString());
        resolutions.add(HD.toString());

        camera.getPreviewFrameRate();
        fpsArray.add(String.valueOf(30));
        fpsArray.add(String.valueOf(60));

        // The starting rate of 30 matches the text shown and the rate reapplied in onCameraOpened.
        camera.setPreviewFrameRate(30.0f);
        fpsTxt.setText(String.valueOf(30));

        // The frame-rate label is hidden, so its picker branch in onClick cannot be reached from
        // the screen.
        fpsTxt.setVisibility(View.GONE);
        started = false;
        mSettingUICtrl = new MonitorSettingsUICtrl(this);
        // The listener passed here is the one at the end of the class, whose callbacks do nothing.
        mSettingUICtrl.setAssistToolListener(texureViewListener);
    }

    ArrayList<String> resolutions= new ArrayList<String>();
    ArrayList<String> fpsArray= new ArrayList<String>();

    @Override
    public void onClick(View v) {

        // Acts as a toggle: the first press registers the service and starts recording, and the
        // next press reverses both and clears started.
        if( v==sspPushing ) {
            if( false == started ){
                nsd.registerService(9999);
                // CameraView's takeVideoSnapshot takes the output file and a duration limit in
                // milliseconds, here 2000.
                camera.takeVideoSnapshot( new File( Environment.getExternalStorageDirectory(), "ssp_temp_cached.mp4" ) ,2000);
                started = true;
                sspPushing.setActivated(true);
            }else{
                sspPushing.setActivated(false );
                started = false;
                nsd.unregisterService();
                camera.stopVideo();
            }
        } else if( v==cameraSwitch ){
            // Switching the camera mid-session is refused.
            if( started )
                return;
            // Only BACK and FRONT swap into each other; any other facing value is left unchanged.
            if( camera.getFacing()==Facing.BACK )
                camera.setFacing( Facing.FRONT );
            else  if( camera.getFacing()==Facing.FRONT )
                camera.setFacing( Facing.BACK );
        } else if( v==filterBtn ){
            // Filters need the GL surface preview; with any other preview the click is ignored.
            if( camera.getPreview() != Preview.GL_SURFACE ) {
                //Filters are only supported by the GL surface preview.
                return;
            }
            // Cycles through 0 to length-1 and wraps; with seven entries, a press at index 6 goes
            // back to 0.
            if (mCurrentFilter < activte_filter_array.length-1 ) {
                mCurrentFilter++;
            } else {
                mCurrentFilter = 0;
            }
            // Two lookups: for example, index 2 gives LOMOISH's ordinal, and mAllFilters at that
            // ordinal gives LOMOISH again.
            Filters filter = mAllFilters[activte_filter_array[mCurrentFilter]];
            camera.setFilter(filter.newInstance());
            // The button shows as active for any filter except the first entry.
            filterBtn.setActivated(mCurrentFilter==0?false:true);
            // Cancelling the previous toast keeps fast presses from stacking filter names.
            if (toast != null) toast.cancel();
            toast = Toast.makeText(this, filter.toString(), Toast.LENGTH_SHORT);
            toast.show();
        }else if (v==fpsTxt){
            AdapterView.OnItemClickListener fpsListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String fpsStr = fpsArray.get(position);
                    // Asks for the exact rate chosen rather than a nearby supported one.
                    camera.setPreviewFrameRateExact(true);
                    // The picked string, such as "60", is parsed to 60.0f before being applied.
                    camera.setPreviewFrameRate(Float.valueOf(fpsStr));
                    fpsTxt.setText(fpsStr);
                    mSettingPopupWindow.dismiss();
                }
            };
            showChoiceWindow(fpsArray,fpsListener,fpsTxt);

        }else if (v==resolutionTxt){
            // Resolution changes reopen the camera, so they are refused while a session runs.
            if( started )
                return;
            AdapterView.OnItemClickListener resolutionListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String resolutionStr = resolutions.get(position);
                    // For example, "1920x1080" splits into "1920" and "1080", which become a
                    // 1920x1080 Size for updatePreviewSize.
                    String[] sizeString = resolutionStr.split("x");
                    Size updatePreviewSize= new Size( Integer.valueOf(sizeString[0] ),Integer.valueOf(sizeString[1]  ) );
                    updatePreviewSize(updatePreviewSize);
                    mSettingPopupWindow.dismiss();
                }
            };
            showChoiceWindow(resolutions,resolutionListener,resolutionTxt);

        }else if (v==lutBtn){
            popLutChoiceView();
        }else if( v==beautyBtn ){
            // The activated state of the button is the only record of whether beauty is on;
            // turning it on also opens the level sliders.
            if( false == beautyBtn.isActivated() ) {
                beautyBtn.setActivated(true);
                camera.setBeautyFace( true,vFace,vEye,vSkin,vSmooth); //deaultly apply the settings
                popFaceBeautyWindow();
            }
            else {
                beautyBtn.setActivated(false);
                camera.setBeautyFace( false,vFace,vEye,vSkin,vSmooth);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if a session is still running when the activity goes away.
        if( started ) {
            started = false;
            nsd.unregisterService();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true, so an empty results array counts as all granted; any single denial makes it
        // false.
        boolean valid = true;
        for (int grantResult : grantResults) {
            valid = valid && grantResult == PackageManager.PERMISSION_GRANTED;
        }
        // Opens the camera only when every permission was granted and it is not already open.
        if (valid && !camera.isOpened()) {
            camera.open();
        }
    }


    /*
        Reopens the camera and selects the preview stream size matching the target
     */
    private void updatePreviewSize(final Size targetSize){

        if( camera!=null ) {
            Log.d(TAG, "updatePreviewSize " + String.valueOf(targetSize));
            //reopen the camera around the preview size change
            camera.close();
            camera.open();
            // The selector narrows the sizes CameraView offers down to those equal to the target;
            // the result list is empty if none matches.
            camera.setPreviewStreamSize(new SizeSelector() {
                @Override
                public List<Size> select(List<Size> source) {
                    List<Size> result = new ArrayList<>();
                    Size wanted = targetSize;
                    // In portrait the target is compared flipped, so a 1280x720 target is matched
                    // against 720x1280.
                    if(  Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation )//portrait mode
                    {
                        Log.d(TAG, "orienation " + String.valueOf(getResources().getConfiguration().orientation));
                        UHD = UHD.flip();
                        FHD = FHD.flip();
                        HD = HD.flip();
                        wanted = wanted.flip();
                    }
                    for( Size tmp : source ){
                        Log.d(TAG, "size " + tmp.getWidth() + " " + tmp.getHeight() );
                        if( tmp.equals(wanted) )
                            result.add(tmp);
                    }
                    // The label is updated through runOnUiThread so the text view is touched on
                    // the UI thread whatever thread calls the selector.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resolutionTxt.setText( targetSize.toString() );
                        }});
                    Log.d(TAG, "updatePreviewSize inside selector"+String.valueOf(targetSize));
                    return result;
                }
            });
        }
    }

    /**
     * The first parameter is the list of row labels for any picker, not only resolutions; the
     * listener receives the row position.
     */
    void showChoiceWindow(ArrayList<String> resolutions,  AdapterView.OnItemClickListener listner, View  tv){

        // Only one popup is kept; any earlier one is closed before it is replaced.
        if(mSettingPopupWindow != null){
            mSettingPopupWindow.dismiss();
        }
        mSettingPopupWindow = new PopupWindow(LocalSspCameraActivity.this);

        final DisplayMetrics displayMertics = new DisplayMetrics();
        LocalSspCameraActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMertics);
        int screenHeight = displayMertics.heightPixels;
        int screenWidth = displayMertics.widthPixels;

        // The height is five times the anchor's height; the width is a quarter of the screen in
        // landscape and half in portrait, so a 1920x1080 landscape screen gives 480 pixels.
        mSettingPopupWindow.setHeight(tv.getHeight()*5 );
        if( screenWidth > screenHeight )
            mSettingPopupWindow.setWidth(screenWidth / 4);
        else
            mSettingPopupWindow.setWidth(screenWidth / 2);
        mSettingPopupWindow.setFocusable(true);

        View convertView = View.inflate(LocalSspCameraActivity.this, R.layout.pop_simple_list, null);
        ListView lv = (ListView) convertView.findViewById(R.id.pop_list);

        ArrayAdapter<String> authorAdapter = new ArrayAdapter<String>(LocalSspCameraActivity.this, R.layout.pop_list_simple_item /* individual item layout */,
                R.id.text1 /* TextView id */,
                resolutions );
        lv.setAdapter(authorAdapter);
        lv.setFocusable(false);
        lv.setClickable(false);
        // Single-choice mode lets the list mark the chosen row; the selection itself is handled by
        // the listener attached below.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mSettingPopupWindow.setContentView(convertView);
        lv.setOnItemClickListener(listner);

        int xOffset = Math.abs(mSettingPopupWindow.getContentView().getMeasuredWidth() - tv.getWidth()) / 2;
        // The negative y offset lifts the popup by its own height plus the anchor's, so it opens
        // above the anchor rather than below it.
        int yOffset = -(mSettingPopupWindow.getContentView().getMeasuredHeight() + tv.getHeight());
        mSettingPopupWindow.showAsDropDown(tv,xOffset, yOffset, Gravity.START);

    }

    /*
        Pop the window for the LUT choice
     */
    private void popLutChoiceView()
    {
        boolean useExternalCustomerLut = true;
        String path = Utils.getLutFileDir( this );
        Log.d(TAG, "search for external ssp lut " + path );
        File dir = new File(path);
        ArrayList<String> filenames=new ArrayList<String>();

        // If the directory is missing or unreadable, only the built-in entries are offered.
        if( dir.exists() ) {
            // listFiles() returns null if dir is not a directory
            File[] children = dir.listFiles();
            if ( null != children ) {
                //loop through all and list the cube files out
                for (int j = 0; j < children.length; j++) {
                    if (!children[j].isDirectory()) {
                        String filename = children[j].getName();
                        Log.e(TAG, "Iterate file name" + filename);
                        // The suffix check is case-sensitive, so only names ending exactly in
                        // ".cube" are listed.
                        if (filename.endsWith(".cube")) {
                            filenames.add(filename);
                        }
                    }
                }
            }
        }
        //create the items names for lut choice
        ArrayList<String> list=new ArrayList<String>();
        // The five fixed entries take positions 0 to 4, which the click listener relies on;
        // external file names follow from position 5 on, in the order listFiles returned them.
        list.add("None");
        list.add("Ava");
        list.add("Fusion");
        list.add("Lucky");
        list.add("TWEED");
        // The flag only decides whether the found file names are appended to the list.
        if( filenames.size() > 0 )
            useExternalCustomerLut = true;
        else
            useExternalCustomerLut = false;

        if( useExternalCustomerLut ) {
            for( String fname:filenames)
                list.add(fname);
        }

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 turns the LUT off and clears the button's active state.
                if( 0 == position ) {
                    lutBtn.setActivated(false);
                    camera.setLutStatus( false, false,  0, false, "");//show camera lut
                }
                else if ( 0 < position && position < 5) {//show the build in RGB file
                    // Built-in LUTs are passed as position+30, so "Ava" at position 1 is sent as
                    // 31 and "TWEED" at position 4 as 34.
                    camera.setLutStatus( true,  true,position+30, false, "");//show build in lut
                    lutBtn.setActivated(true);
                }else {//show customer lut file
                    String cusFile = Environment.getExternalStorageDirectory().getAbsolutePath()+
                            "/ZCamera/ssplut/"+parent.getItemAtPosition(position);
                    // The custom LUT is chosen by its file name; the full path built just above is
                    // only logged.
                    String itemName = (String)parent.getItemAtPosition(position);
                    Log.d(TAG, "customer lut " + cusFile );
                    camera.setLutStatus( true, false,    0,      true, itemName);//show customer lut
                }
                // Every choice closes the picker after applying it.
                mSettingPopupWindow.dismiss();
            }
        };

        showChoiceWindow( list,  listener, lutBtn);

    }

    /*
        Pop the window as face beauty settings
    */
    private void popFaceBeautyWindow(){
        if(mSettingPopupWindow != null) {
            mSettingPopupWindow.dismiss();
        }
        mSettingPopupWindow = new PopupWindow(LocalSspCameraActivity.this);

        // The popup is sized from the camera view's measured size rather than the screen's.
        int winWidth = camera.getMeasuredWidth();
        int winHeight = camera.getMeasuredHeight();

        // Landscape gets a narrow, tall popup (a third of the width, half of the height); portrait
        // gets half of the width and a third of the height.
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
            mSettingPopupWindow.setWidth( winWidth / 3);
            mSettingPopupWindow.setHeight( winHeight/2 );
        }
        else {
            mSettingPopupWindow.setWidth( winWidth / 2);
            mSettingPopupWindow.setHeight( winHeight/3 );
        }

        View convertView = View.inflate(LocalSspCameraActivity.this, R.layout.face_beauty_settings, null);
        mSettingPopupWindow.setContentView(convertView);
        mSettingPopupWindow.setFocusable(true);

        SeekBar face = (SeekBar) convertView.findViewById(R.id.seekBarFace);
        SeekBar eye = (SeekBar) convertView.findViewById(R.id.seekBarEye);
        SeekBar skin = (SeekBar) convertView.findViewById(R.id.seekBarSkin);
        SeekBar smooth = (SeekBar) convertView.findViewById(R.id.seekBarSmooth);

        // Levels are shown on a 0 to 100 scale, so the default 0.5 appears as 50.
        face.setProgress( Math.round( vFace*100) );
        eye.setProgress( Math.round( vEye*100));
        skin.setProgress( Math.round( vSkin*100));
        smooth.setProgress( Math.round( vSmooth*100));
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // One listener serves all four bars and tells them apart by reference; a progress
                // of 73 on the eye bar stores 0.73 in vEye.
                if( seek == face)
                    vFace= (float)progress/100.0f;
                else if( seek == eye)
                    vEye = (float)progress/100.0f;
                else if( seek == skin)
                    vSkin = (float)progress/100.0f;
                else if( seek == smooth )
                    vSmooth = (float)progress/100.0f;
                // All four levels are reapplied on every change, with beauty kept on.
                camera.setBeautyFace(true, vFace,vEye,vSkin, vSmooth);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        face.setOnSeekBarChangeListener(listener);
        eye.setOnSeekBarChangeListener(listener);
        skin.setOnSeekBarChangeListener(listener);
        smooth.setOnSeekBarChangeListener(listener);
        // Integer division happens first, so a 1000-pixel-wide camera view gives an x offset of
        // 333*2 = 666.
        mSettingPopupWindow.showAtLocation(camera, Gravity.START, winWidth/3*2, 0);

    }

    /**
     * Receives CameraView events; most handlers only log, except the exposure handler, which also
     * shows a toast.
     */
    private class Listener extends CameraListener {
        @Override
        public void onCameraOpened(CameraOptions details) {

            Log.d(TAG, "maxium fps " + details.getPreviewFrameRateMaxValue() );
            // Runs on every open, including the reopen in updatePreviewSize, so the preview frame
            // rate is set back to 30 each time.
            camera.setPreviewFrameRate( 30.0f );
        }

        @Override
        public void onCameraError(@NonNull CameraException e) {
            super.onCameraError(e);
            Log.d(TAG, "Got exception " + e.getReason() );
        }

        @Override
        public void onPictureTaken(PictureResult result) {
            super.onPictureTaken(result);
        }

        @Override
        public void onVideoTaken(VideoResult result) {
            super.onVideoTaken(result);
            Log.w(TAG, "onVideoTaken called! Launching activity.");
        }

        @Override
        public void onVideoRecordingStart() {
            super.onVideoRecordingStart();
            Log.w(TAG, "onVideoRecordingStart!");
        }

        @Override
        public void onVideoRecordingEnd() {
            super.onVideoRecordingEnd();
            Log.w(TAG, "onVideoRecordingEnd!");
        }

        @Override
        public void onExposureCorrectionChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
            super.onExposureCorrectionChanged(newValue, bounds, fingers);
            Log.d(TAG, "Exposure correction:"  + newValue );
            // The previous toast is cancelled so that rapid exposure changes show only the newest
            // value.
            if (toast != null) {
                toast.cancel();
            }
            // The message is the localized exposure label followed by the new correction value.
            String validMessage = LocalSspCameraActivity.this.getText(R.string.content_desc_ev)
                    + " " + newValue;
            toast = Toast.makeText(LocalSspCameraActivity.this, validMessage, Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        public void onZoomChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
            super.onZoomChanged(newValue, bounds, fingers);
            Log.d(TAG, "Zoom:"  + newValue );
        }

    }

    /**
     * Assist tool listener; all callbacks are ignored here
     */
    MonitorSettingsUICtrl.TexureViewListener texureViewListener = new MonitorSettingsUICtrl.TexureViewListener(){

        @Override
        public void setAssistToolStatus(int axix, int[] mAssistToolStatus){

        }

        @Override
        public void setHistStatus(boolean enabled,  int type){

        }

        @Override
        public void setScale(boolean en, float scale){
        }

        @Override
        public void setMirrorState(int state){
        }

        @Override
        public void setLut( boolean deepScene,    String lutpath , float lutAdjustValue){

        }

        @Override
        public void setSspStatus( boolean enable ){

        }
    };

}
