/*
 * Drives a shared camera controller from a test screen and logs every result. The buttons read the
 * "movfmt" config and set the next choice, walk the DCIM folders to fetch item info, cycle the
 * camera mode, toggle recording and playback, poll getInfo once a second, and toggle the event
 * monitor. Every controller call is asynchronous and reports back through a CameraRequestListener,
 * and nested calls chain inside those callbacks. onResume opens a session and restarts the poll if
 * it was on; onPause stops the poll, cancels pending requests and closes the session. The
 * directory walk stores a video item in playbackItem, which playback then uses to build its file
 * path.
 */
package com.nordevik.eserials.controller;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.nordevik.eserials.R;

import java.util.ArrayList;

/**
 * The activity registers itself as the event listener when monitoring starts, but every event
 * callback below has an empty body, so monitor events are received and dropped.
 */
public class TestEagleCtrollerActivity extends Activity  implements CameraController.CameraEventListener {

	/**
	 * This is assigned in onCreate from the shared instance; every button handler and lifecycle
	 * method calls through it, so it must be set before any of them run.
	 */
	CameraController mCameraController = null;
    private static final String TAG = "TestEagleCtrollerActivity";
	
    private Button mBtnGetAndSetConfig;
    private Button mBtnWalkDir;
    private Button mBtnSwitchMode;
    private Button mBtnStartAndStopPlayback;
    private Button mBtnAweomeTimer;
    private Button mBtnStartAndStopRecording;
    private Button mBtnStartAndStopEventMonitor;
	
    /**
     * Holds the index of the last "movfmt" choice that was set; each get/set advances it by one
     * and wraps to 0. With 3 choices, successive presses set index 1, then 2, then 0.
     */
    private int randomeChoiceIdx = 0;
    /**
     * This is a local guess of the camera state, flipped when a request is issued rather than when
     * it succeeds; it is reset to false whenever the camera had to be switched into rec mode.
     */
    private boolean isRecording = false;
    private boolean isPlaybacking = false;
    private boolean isMonitorOn = false;
    /**
     * mTimerOn is the user's on/off choice for polling; mTimerPaused is set only while the
     * activity is paused, so a late getInfo reply cannot reschedule the poll.
     */
    private boolean mTimerOn = false;
    private boolean mTimerPaused = false;
	
    /**
     * Set by the directory walk to each video item as it is listed, so it ends up as the last
     * video whose folder listing callback ran; it stays null until a walk lists at least one
     * video.
     */
    private CameraMediaItem playbackItem;
    
    /**
     * The poll reposts itself 1000 ms after the getInfo reply arrives, not after the request is
     * sent. So at most one request is in flight, and the real period is one second plus the round
     * trip.
     */
    private Runnable mTimerRunnable = new Runnable(){

		@Override
		public void run() {
			mCameraController.getInfo(new CameraController.CameraRequestListener(){

				@Override
				public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
					if(errorCode != 0 || httpCode != 200 || userData == null)
						Log.d(TAG,"error:" + errorCode + " statusCode:" + httpCode + " data:" + userData);
					// Both flags are checked at reply time, so turning the timer off or pausing
					// while a request is in flight stops the chain here.
					if(mTimerOn && !mTimerPaused)
						mBtnAweomeTimer.postDelayed(mTimerRunnable,1000);
				}
				
			});
		}
    	
    };
    
    /**
     * Each run fires the three operations back to back without waiting for any of their replies,
     * then schedules itself again 60000 ms later on the config button's handler.
     */
    private Runnable mSuperCommandRunable = new Runnable(){

		@Override
		public void run() {
			camera_get_and_set_config();
	        camera_start_and_stop_playback();
	        camera_walk_through_the_whole_dir();
			mBtnGetAndSetConfig.postDelayed(mSuperCommandRunable,60000);
		}
    	
    };
    
    /**
     * Inflates the layout and wires each button. It must run before onResume or onPause, because
     * both touch mBtnAweomeTimer.
     */
    private void setupUi(){
    	setContentView(R.layout.activity_test_eagle_controller);
    	
    	mBtnGetAndSetConfig = (Button)findViewById(R.id.camera_get_set_config);
    	mBtnWalkDir = (Button)findViewById(R.id.camera_ctrl_walk_dir);
    	mBtnSwitchMode = (Button)findViewById(R.id.camera_swich_mode);
    	mBtnStartAndStopPlayback = (Button)findViewById(R.id.camera_playbacking);
    	mBtnAweomeTimer = (Button)findViewById(R.id.awesome_timer);
    	mBtnStartAndStopRecording = (Button)findViewById(R.id.camera_recording);
    	mBtnStartAndStopEventMonitor = (Button)findViewById(R.id.camera_event_monitor);
    	
    	mBtnGetAndSetConfig.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				camera_get_and_set_config();
			}
    		
    	});
    	
    	mBtnWalkDir.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				camera_walk_through_the_whole_dir();
			}
    		
    	});
    	
    	mBtnSwitchMode.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				camera_switch_mode();
			}
    		
    	});
    	
    	mBtnStartAndStopPlayback.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				camera_start_and_stop_playback();
			}
    		
    	});
    	
    	mBtnAweomeTimer.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Stopping only removes a queued post; a request already in flight is stopped by
				// the mTimerOn check in its reply, since the flag is flipped below before that
				// reply arrives.
				if(mTimerOn){
					mBtnAweomeTimer.removeCallbacks(mTimerRunnable);
				}else{
					Log.d(TAG,"UI>> Start Timer");
					mBtnAweomeTimer.post(mTimerRunnable);
				}
				mTimerOn = !mTimerOn;
			}
    		
    	});
    	
    	mBtnStartAndStopRecording.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				camera_start_and_stop_recording();
			}
    		
    	});
    	
    	mBtnStartAndStopEventMonitor.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The flag flips without waiting for any result. The listener is registered after
				// the monitor starts and is never unregistered here.
				if(isMonitorOn){
					mCameraController.stopEventMonitor();
				}else{
					mCameraController.startEventMonitor();
					mCameraController.setmEventListener(TestEagleCtrollerActivity.this);
				}
				isMonitorOn = !isMonitorOn;
			}
    		
    	});
    	
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The controller is fetched before setupUi so the handlers and lifecycle methods have a
		// non-null controller.
		mCameraController = CameraController.getSharedCameraController();
		
		setupUi();
    }

	@Override
	protected void onPause() {
		super.onPause();

		// The paused flag is set before the pending post is removed, so a getInfo reply that
		// arrives after this point sees it and does not repost.
		mTimerPaused = true;
		mBtnAweomeTimer.removeCallbacks(mTimerRunnable);

		// Outstanding requests are cancelled before the session is closed. The close result is
		// only logged.
		mCameraController.cancelAllRequest();
		mCameraController.closeSession(new CameraController.CameraRequestListener(){

			@Override
			public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
				if(errorCode == 0 && httpCode == 200)
					Log.d(TAG,"CloseSession OK");
				else
					Log.d(TAG,"CloseSession Failed");
			}
			
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
        
		// The session is reopened on every resume to pair with the close in onPause; open failures
		// are only logged, and the poll restarts regardless.
		mCameraController.openSession(new CameraController.CameraRequestListener(){

			@Override
			public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
				if(errorCode == 0 && httpCode == 200)
					Log.d(TAG,"OpenSession OK");
				else
					Log.d(TAG,"OpenSession Failed");
			}
			
		});

		mTimerPaused = false;
		// Any queued copy is removed before posting, so at most one poll is scheduled even if one
		// was left pending.
		if(mTimerOn){
			mBtnAweomeTimer.removeCallbacks(mTimerRunnable);
			mBtnAweomeTimer.post(mTimerRunnable);
		}
	}

    /**
     * This fans out with no waiting: listDcim gives folder names, then each folder gets one
     * listFolder call for videos (type 1) and one for photos (type 2), and each listed name gets
     * its own getMediaItemInfo call that fills mInfo on a new CameraMediaItem. Replies can arrive
     * in any order.
     */
    private void camera_walk_through_the_whole_dir() {
		mCameraController.listDcim(new CameraController.CameraRequestListener(){

			@Override
			public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
				if(errorCode != 0 || httpCode != 200 || userData == null){
					Log.d(TAG,"listDcim failed!!!");
					return;
				}
				
				// The cast assumes the controller returns an ArrayList of folder-name strings; any
				// other type throws here inside the callback.
				ArrayList<String> folders = (ArrayList<String>)userData;
				for(final String fOneFolder : folders){
					//list video
					mCameraController.listFolder(fOneFolder, 1, new CameraController.CameraRequestListener(){

						@Override
						public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
							if(errorCode != 0 || httpCode != 200 || userData == null){
								Log.d(TAG,"list folder video failed!!!");
								return;
							}
							
							ArrayList<String> items = (ArrayList<String>)userData;
							//get item info now
							for(String itemName : items){
								final CameraMediaItem fItem = new CameraMediaItem();
								fItem.mFileName = itemName;
								fItem.mFolder = fOneFolder;
								fItem.isVideo = true;
								// This is assigned before the info request for the item returns,
								// so playback may use an item whose mInfo is still null; playback
								// only reads mFolder and mFileName.
								playbackItem = fItem;
								mCameraController.getMediaItemInfo(fItem, new CameraController.CameraRequestListener(){

									@Override
									public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
										if(errorCode != 0 || httpCode != 200 || userData == null){
											Log.d(TAG,"getItemInfo failed!!! fItem:" + fItem.mFileName);
											return;
										}
										fItem.mInfo = (CameraMediaInfo)userData;
										Log.d(TAG,"mediaItem:" + fItem.mFileName);
									}
									
								});
							}
						}
						
					});
					
					//list photo
					mCameraController.listFolder(fOneFolder, 2, new CameraController.CameraRequestListener(){

						@Override
						public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
							if(errorCode != 0 || httpCode != 200 || userData == null){
								Log.d(TAG,"list folder video failed!!!");
								return;
							}
							
							ArrayList<String> items = (ArrayList<String>)userData;
							for(String itemName : items){
								final CameraMediaItem fItem = new CameraMediaItem();
								fItem.mFileName = itemName;
								fItem.mFolder = fOneFolder;
								fItem.isVideo = false;
								mCameraController.getMediaItemInfo(fItem, new CameraController.CameraRequestListener(){

									@Override
									public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
										if(errorCode != 0 || httpCode != 200 || userData == null){
											Log.d(TAG,"getItemInfo failed!!! fItem:" + fItem.mFileName);
											return;
										}
										fItem.mInfo = (CameraMediaInfo)userData;
										Log.d(TAG,"mediaItem:" + fItem.mFileName);
									}
									
								});
							}
						}
						
					});
				}
			}
			
		});
    }
    
    /**
     * The mode moves one step per press in the cycle pb → cap → rec → pb, chosen by substring
     * match in that order. For example, "cap" leads to toRecMode, and a mode string containing
     * none of the three does nothing.
     */
    private void camera_switch_mode() {
    	mCameraController.getMode(new CameraController.CameraRequestListener(){

			@Override
			public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
				if(errorCode != 0 || httpCode != 200 || userData == null){
					Log.d(TAG,"get mode failed!!!");
					return;
				}
				
				String mode = (String)userData;
				Log.d(TAG,"get mode:" + mode);
				if(mode.contains("pb")){
					mCameraController.toCaptureMode(new CameraController.CameraRequestListener(){

						@Override
						public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
							if(errorCode != 0 || httpCode != 200 || userData == null){
								Log.d(TAG,"switch to capture mode failed!!!");
								return;
							}
							Log.d(TAG,"switch to capture mode OK!!!");
						}
						
					});
				}else if(mode.contains("cap")){
					mCameraController.toRecMode(new CameraController.CameraRequestListener(){

						@Override
						public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
							if(errorCode != 0 || httpCode != 200 || userData == null){
								Log.d(TAG,"switch to record mode failed!!!");
								return;
							}
							Log.d(TAG,"switch to record mode OK!!!");
						}
						
					});
				}else if(mode.contains("rec")){
					mCameraController.toPlayBackMode(new CameraController.CameraRequestListener(){

						@Override
						public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
							if(errorCode != 0 || httpCode != 200 || userData == null){
								Log.d(TAG,"switch to playback mode failed!!!");
								return;
							}
							Log.d(TAG,"switch to recplaybackord mode OK!!!");
						}
						
					});
				}
			}
			
    	});
    }
    
    /**
     * Reads the "movfmt" config, then writes back the next entry of its choice list, so each press
     * moves the setting one step through the list.
     */
    private void camera_get_and_set_config(){
        mCameraController.getConfig("movfmt",new CameraController.CameraRequestListener(){

			@Override
			public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
				if(errorCode != 0 || httpCode != 200 || userData == null){
					Log.d(TAG, "getConfig failed!!!");
					return;
				}
				Log.d(TAG, "getConfig:" + userData.toString());
				final CameraConfig config = (CameraConfig)userData;
				randomeChoiceIdx ++;
				// The wrap compares against the current choice count, so if the list has shrunk
				// since the last press, the index restarts at 0 rather than going out of range.
				if(randomeChoiceIdx >= config.mChoices.size())
					randomeChoiceIdx = 0;
				final int index = randomeChoiceIdx;
				mCameraController.setConfig("movfmt",config.mChoices.get(index),new CameraController.CameraRequestListener(){

					@Override
					public void OnRequestFinish(int errorCode, int httpCode,
							Object userData) {
						if(errorCode != 0 || httpCode != 200 || userData == null){
							Log.d(TAG,"setConfig failed!!!");
							return;
						}
						Log.d(TAG,"setConfig ok");
					}
        			
        		});
			}
        	
        });
    }
    
	/**
	 * Recording can only be toggled in rec mode, so the mode is read first; when the camera is
	 * elsewhere it is switched, and the toggle runs only after the switch succeeds.
	 */
	private void camera_start_and_stop_recording(){
        //first check mode
        mCameraController.getMode(new CameraController.CameraRequestListener(){

			@Override
			public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
				if(errorCode != 0 || httpCode != 200 || userData == null){
					Log.d(TAG,"get mode failed!!!");
					return;
				}
				
				String mode = (String)userData;
				Log.d(TAG,"get mode:" + mode);
				if(mode.contains("rec")){
					do_start_and_stop_recording();
				}else{
					// After a mode switch nothing is assumed to be recording, so the toggle that
					// follows issues startRecord.
					isRecording = false;
					mCameraController.toRecMode(new CameraController.CameraRequestListener(){

						@Override
						public void OnRequestFinish(int errorCode, int httpCode,
								Object userData) {
							if(errorCode != 0 || httpCode != 200 || userData == null){
								Log.d(TAG,"switch to record mode failed!!!");
								return;
							}
							Log.d(TAG,"switch to record mode OK!!!");
							do_start_and_stop_recording();
						}
						
					});
				}
			}
        	
        });
    }
    
    /**
     * The flag flips as soon as the request is sent. If the camera rejects it, the flag and the
     * camera disagree, and the next press sends the opposite request.
     */
    private void do_start_and_stop_recording(){
        if(isRecording){
        	mCameraController.stopRecord(new CameraController.CameraRequestListener(){

				@Override
				public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
					if(errorCode != 0 || httpCode != 200 || userData == null){
						Log.d(TAG,"stop recording failed!!!");
						return;
					}
					Log.d(TAG,"stop recording OK!!!");
				}
        		
        	});
        }else{
        	mCameraController.startRecord(new CameraController.CameraRequestListener(){

				@Override
				public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
					if(errorCode != 0 || httpCode != 200 || userData == null){
						Log.d(TAG,"start recording failed!!!");
						return;
					}
					Log.d(TAG,"start recording OK!!!");
				}
        		
        	});
        }
        isRecording = !isRecording;
    }
    
    /**
     * Same pattern as recording: playback can only be toggled in "pb" mode, so the mode is checked
     * and switched first if needed.
     */
    private void camera_start_and_stop_playback(){
        //first check mode
        mCameraController.getMode(new CameraController.CameraRequestListener(){

			@Override
			public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
				if(errorCode != 0 || httpCode != 200 || userData == null){
					Log.d(TAG,"get mode failed!!!");
					return;
				}
				
				String mode = (String)userData;
				Log.d(TAG,"get mode:" + mode);
				if(mode.contains("pb")){
					//do start and stop playback
					do_start_and_stop_playback();
				}else{
					isPlaybacking = false;
					mCameraController.toPlayBackMode(new CameraController.CameraRequestListener(){

						@Override
						public void OnRequestFinish(int errorCode, int httpCode,
								Object userData) {
							if(errorCode != 0 || httpCode != 200 || userData == null){
								Log.d(TAG,"switch to record mode failed!!!");
								return;
							}
							Log.d(TAG,"switch to record mode OK!!!");
							do_start_and_stop_playback();
						}
						
					});
				}
			}
        	
        });
    }
    
    /**
     * With no item known yet, this starts a directory walk and returns before the flag flip, so
     * isPlaybacking stays false and a later press can start playback once the walk has set
     * playbackItem.
     */
    private void do_start_and_stop_playback(){
        if(isPlaybacking){
        	mCameraController.stopPlayback("bg", new CameraController.CameraRequestListener(){

				@Override
				public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
					if(errorCode != 0 || httpCode != 200 || userData == null){
						Log.d(TAG,"stop playback failed!!!");
						return;
					}
					Log.d(TAG,"stop playback OK!!!");
				}
        		
        	});
        }else{
        	if(playbackItem == null){ //no item yet, walk the dir to pick one
        		camera_walk_through_the_whole_dir();
        		return;
        	}
        	
        	// For folder "F" and file "X", this gives "/DCIM/F/X", the path under the DCIM root
        	// that listDcim enumerated.
        	String path = "/DCIM/" + playbackItem.mFolder + "/" + playbackItem.mFileName;
        	mCameraController.startPlaybackFile(path,"fw","1x",0,new CameraController.CameraRequestListener(){

				@Override
				public void OnRequestFinish(int errorCode, int httpCode, Object userData) {
					if(errorCode != 0 || httpCode != 200 || userData == null){
						Log.d(TAG,"start playback failed!!!");
						return;
					}
					Log.d(TAG,"start playback OK!!!");
				}
        		
        	});
        }
        isPlaybacking = !isPlaybacking;
    }
	
	
	/******Callback for EagleController's Event Monitor******/

	@Override
	public void localSessionXXXXX() {
		
	}

	@Override
	public void localEventMonitorStoped() {
		
	}

	/**
	 * Empty, so mode changes reported by the monitor do not touch isRecording or isPlaybacking;
	 * only this activity's own toggles change them.
	 */
	@Override
	public void asyncModeUpdate(String changedMode) {
	}

	@Override
	public void asyncUpdateRecordDuration(int duration) {
	}

	@Override
	public void asyncUpdateRecordRemaining(int duration) {
	}

	@Override
	public void asyncUpdateStillRemaining(int num) {
	}

	@Override
	public void asyncUpdatePlaybackDuration(int duration) {
	}

	@Override
	public void asyncNewFileCreated(String filename) {
	}

	@Override
	public void asyncPcUsbConnected() {
	}

	@Override
	public void asyncCardEjected() {
	}

	@Override
	public void asyncCardMounted() {
	}

	@Override
	public void asyncEnterMagnify() {
	}

	@Override
	public void asyncExitMagnify() {
	}

	@Override
	public void asyncStillStreamingReady() {
	}

	@Override
	public void asyncTimelapseStarted() {
	}

	@Override
	public void asyncTimelapseStoped() {
	}

	@Override
	public void asyncUsbCable() {
	}

	@Override
	public void asyncHdmiEvent() {
	}

	@Override
	public void asyncRecordStarted() {
	}

	/**
	 * Empty, so a recording that stops on the camera side leaves isRecording true, and the next
	 * press, if still in rec mode, sends stopRecord.
	 */
	@Override
	public void asyncRecordStoped(int reason) {
	}

	@Override
	public void asyncTemparetureChanged(int level) {
	}

	@Override
	public void asyncLiveIsoUpdate(String iso) {
	}

	@Override
	public void asyncLiveFnoUpdate(String fno) {
	}

	@Override
	public void asyncLiveEvUpdate(String ev) {
	}

	@Override
	public void asyncFpsUpdate(String fps) {
	}

	@Override
	public void asyncResolutionUpdate(String res) {
	}

	/**
	 * Empty, so config changes made on the camera do not move randomeChoiceIdx; the next get/set
	 * still advances from the local index.
	 */
	@Override
	public void asyncConfigChanged(int key, int idx) {
	}

	@Override
	public void asyncUpdateBatteryLevel(int level) {
	}

	@Override
	public void asyncEventRecordEos(int reason) {
	}

	@Override
	public void asyncConfigKeyUpdate(String key, String value) {
	}

	@Override
	public void asyncUpdateAfArea() {
	}

	@Override
	public void asyncModeChanged(int to) {
	}

	@Override
	public void asyncUpdatePhotoTimelapseDuration(int millisec) {
	}

	@Override
	public void asyncUpdateAfResult(boolean focused, long duration) {
	}

	@Override
	public void asyncUpdateAfDone(String afcafstate) {
	}

	@Override
	public void asyncPrefChanged(int type) {
	}

	@Override
	public void asyncShutterUpdate(String shutter) {
	}

	@Override
	public void asyncVfrUpdate(String vfr) {
	}

	/**
	 * The last of the empty event callbacks; none of them reads its arguments or changes any field
	 * of this activity.
	 */
	@Override
	public void asyncMwbUpdate(String mwb) {
	}
	
}
