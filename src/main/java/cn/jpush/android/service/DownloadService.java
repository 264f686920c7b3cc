/*
 * An Android IntentService that takes a serialized download task from each intent, records it in a
 * static queue shared by all instances, and hands the work to a TaskRunner with a ResultCallback.
 * Notifications cover three stages: progress while the download runs, the end status, and the
 * finished file or app. Each is built with Notification.Builder from API 11 onward and with the
 * legacy Notification fields below that. When onCreate finds the resource ids it needs, progress
 * uses a custom RemoteViews layout. onCreate must run before any notification method, because it
 * sets notificationManager and those resource ids.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.RR;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.DownloadRecord;
import cn.jpush.android.helpers.ReportHelper;
import cn.jpush.android.helpers.StorageHelper;
import cn.jpush.android.util.AppHelper;
import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends IntentService {

	NotificationManager notificationManager;
	
	/**
	 * Shared by every instance and created once per process in onCreate; the same Bundle goes to
	 * each TaskRunner.
	 */
	private static Bundle extras;

	private MessageHandler messageHandler;

	/**
	 * Cached legacy notification for SDK below 11, built on the first progress update and reused
	 * by later updates.
	 */
	Notification notification;
	/**
	 * Cached builder for SDK 11 and up, so each progress update only changes the content of one
	 * notification.
	 */
	private Notification.Builder notificationBuilder;

	/**
	 * Holds the entity from the most recent intent and is overwritten by each call to
	 * onHandleIntent.
	 */
	cn.jpush.android.data.Entity task;
	private RemoteViews remoteViews;

	/**
	 * All view and layout ids start at 0. While layoutId is not positive, progress updates use
	 * plain title and text instead of the custom layout.
	 */
	private Integer titleViewId = Integer.valueOf(0);
	private Integer progressBarId = Integer.valueOf(0);
	private Integer iconViewId = Integer.valueOf(0);
	private Integer contentViewId = Integer.valueOf(0);
	private Integer layoutId = Integer.valueOf(0);

	/**
	 * Static queue shared across service instances. onHandleIntent adds each task here unless an
	 * equal entity is already queued.
	 */
	public static ConcurrentLinkedQueue<cn.jpush.android.data.Entity> pendingTasks = new ConcurrentLinkedQueue<>();

	/**
	 * ConcurrentLinkedQueue.size walks the whole queue, so this check costs time in proportion to
	 * its length.
	 */
	public static boolean hasPendingTasks() {

		return pendingTasks.size() > 0;
    	
    }
	
    /**
     * Drains the shared queue. Started tasks go to ServiceInterface.handleTask, and unstarted ones
     * are held aside.
     */
    public static void flushPendingTasks(Context context) {
    	
    	int len = pendingTasks.size();
    	new StringBuilder(lookupStrings[18]).append(len);
    	
    	Logger.debug();
    	
    	ArrayList<cn.jpush.android.data.Entity> unstartedTasks = new ArrayList<>();
    	cn.jpush.android.data.Entity task = pendingTasks.poll();
    	
    	// The loop ends when poll returns null, meaning the queue is empty at that moment.
    	for (; task != null; task = pendingTasks.poll()) {
    	
    		if (task.started) {

    			new StringBuilder(lookupStrings[17]).append(task.messageId);
    			Logger.debug();
    			
    			ServiceInterface.handleTask(context, task);
    		
    		} else {
    		
    			Logger.verbose();
    			unstartedTasks.add(task);
    		
    		}
    		
    	}
    	
    	// Unstarted tasks are put back only after draining, because offering them inside the loop
    	// would let poll return them again and never finish.
    	Iterator<cn.jpush.android.data.Entity> iterator = unstartedTasks.iterator();
    	
    	while (iterator.hasNext()) {
    	
    		task = iterator.next();
    		pendingTasks.offer(task);
    		
    	}
    	
    }

    /**
     * Shows or refreshes the ongoing download notification for one task under notificationId.
     */
    final void updateProgressNotification(cn.jpush.android.data.Entity task, int notificationId, long bytesRead, long totalBytes) {

        // The float division avoids integer truncation: 512 of 2048 bytes gives 0.25 * 100 = 25.
        // With both values 0, as onHandleIntent passes, 0f/0 is NaN, and casting NaN to int yields
        // 0.
        int percent = (int) (((float)bytesRead / totalBytes) * 100);

        if (Build.VERSION.SDK_INT >= 11) {
        	// android 3.0+
        	if (this.notificationBuilder == null) {
        		
    	        // Built once and reused, so icon, timestamp, lights and ongoing state are fixed by
    	        // the first call.
    	        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
    	        builder.setSmallIcon(android.R.drawable.stat_sys_download);
    	        builder.setWhen(System.currentTimeMillis());
    	        builder.setDefaults(Notification.DEFAULT_LIGHTS); 
     	        builder.setOngoing(true);
    	        
    	        Intent i = new Intent();
    	        // The content intent wraps an empty Intent with notificationId as request code.
    	        // FLAG_UPDATE_CURRENT updates any matching pending intent in place instead of
    	        // creating another.
    	        PendingIntent pi = PendingIntent.getActivity(this.getApplicationContext(), notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
    	        builder.setContentIntent(pi);

    	        this.notificationBuilder = builder;
        	
        	} 
    	        
	        String title = task.title;
	        
	        String text = lookupStrings[16];
	        // The percentage is appended only for a known size, so a total of 0 shows the base
	        // text alone.
	        if (totalBytes > 0) {
	        	text += percent + "";
	        } 
    	          
	        // This branch needs a positive layout id from onCreate; layoutId can be null when that
	        // resource lookup returned no value.
	        if (this.layoutId != null && this.layoutId > 0) {
		        
		        // The RemoteViews is created once per service instance, so its title and icon come
		        // from the first task shown and are not reset for later tasks.
		        if (remoteViews == null) {

		        	remoteViews = new RemoteViews(this.getPackageName(), layoutId);
		        	remoteViews.setTextViewText(titleViewId, title);
		        	remoteViews.setImageViewResource(iconViewId, RR.drawable_notification);
		        	
		        }
		        
	            // 要修改的是ProgressBar，所以要调用ProgressBar的相关函数
	            remoteViews.setTextViewText(contentViewId, percent + "");
	            // Max 100 and indeterminate false make the bar fill in step with the computed
	            // percent.
	            remoteViews.setProgressBar(progressBarId, 100, percent, false);  
		        
		        this.notificationBuilder.setContent(remoteViews);
	        	
	        } else {
  
		        Intent i = new Intent();
		        PendingIntent pi = PendingIntent.getActivity(this.getApplicationContext(), notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);	        	
	        	this.notificationBuilder.setContentTitle(title)
		        .setContentText(text)
		        .setContentIntent(pi);

	        }
	        
	        // getNotification is the builder's build method on older API levels.
	        Notification notification = this.notificationBuilder.getNotification();
	        
	    	notificationManager.notify(notificationId, notification);
	    
        } else {
        	
        	// The legacy path mirrors the builder path, with the notification object created once
        	// and then mutated.
        	if (this.notification == null) {
	        	
	        	Notification notification = new Notification();
		        notification.icon = android.R.drawable.stat_sys_download;
		        notification.when = System.currentTimeMillis();
		        notification.flags = Notification.FLAG_ONGOING_EVENT;
		        notification.defaults = Notification.DEFAULT_LIGHTS; 
	            
		        Intent i = new Intent();
		        PendingIntent pi = PendingIntent.getActivity(this.getApplicationContext(), notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);

		        notification.contentIntent = pi;

		        this.notification = notification;
		        
        	}
    		
	        String title = task.title;
	        
	        String text = lookupStrings[16];
	        if (totalBytes > 0) {
	        	text += percent + "";
	        } 
    	          
	        if (this.layoutId != null && this.layoutId > 0) {
		        
		        if (remoteViews == null) {

		        	remoteViews = new RemoteViews(this.getPackageName(), layoutId);
		        	remoteViews.setTextViewText(titleViewId, title);
		        	remoteViews.setImageViewResource(iconViewId, RR.drawable_notification);
		        	
		        }
		        
	            // 要修改的是ProgressBar，所以要调用ProgressBar的相关函数
	            remoteViews.setTextViewText(contentViewId, percent + "");
	            remoteViews.setProgressBar(progressBarId, 100, percent, false);  
		        
		        // With the custom layout, the RemoteViews replaces the whole legacy content view.
		        this.notification.contentView = remoteViews;
	        	
	        } else {
        
		        Intent i = new Intent();
		        PendingIntent pi = PendingIntent.getActivity(this.getApplicationContext(), notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
   
		        // Without a layout, title, text and the fresh pending intent are applied through
		        // NotificationHelper.
		        NotificationHelper.setNotificationContent(this.notification, this, title, text, pi);

	        }
	        
	        if (this.notification != null) 
	        	notificationManager.notify(notificationId, notification);
        	
        }
    }

    Handler progressHandler = new ProgressHandler(this);
    
    /**
     * Posts the notification for a finished task. installable chooses between a direct open or
     * install intent and a request routed to PushReceiver.
     */
    final void notifyTask(cn.jpush.android.data.Entity task, boolean installable) {

        int notificationId = 0;
    	Intent intent = null;
    	boolean requestAction = false;
    	
    	final boolean openable = task.isOpenable();
    	// Non-app tasks, and app tasks the caller marks installable, get an intent from AppHelper.
    	// Other app tasks go through PushReceiver.
    	if (!task.isApp() || installable) {
	    	
	        intent = AppHelper.createIntent(this.getApplicationContext(), task, false);
	    	
    	} else {
	    	
	    	requestAction = true;
	    	
	        intent = new Intent();
	        // The task travels under the same extra key that onHandleIntent reads, so the receiver
	        // gets the full entity.
	        intent.putExtra(lookupStrings[3], task);
	        intent.setClass(this.getApplicationContext(), PushReceiver.class);
	        intent.setAction(lookupStrings[4]);
    		
	    	// actionType is chosen from openability before the notification is built, and the
	    	// entity placed in the intent above carries this field.
	    	if (task.isOpenable())
	    		task.actionType = lookupStrings[5];
	    	else
	    		task.actionType = lookupStrings[6];
	    	
    	}
    	
    	// This uses slot argument 0, while the progress notification in onHandleIntent uses 1, so
    	// the two may get different ids for one task.
    	notificationId = NotificationHelper.allocateNotificationId(task, 0);
    	
    	Notification notification = NotificationHelper.buildNotification(this.getApplicationContext(), 
    			notificationId, intent, task, openable, requestAction);

    	// If no notification could be built, only an error is logged and nothing is shown.
    	if (notification != null)
    		this.notificationManager.notify(notificationId, notification);
    	else
    		Logger.error();
    }

    // Shows the final state of a download; retryable states restart this service when tapped.
    static void showResultNotification(DownloadService service, int notificationId, cn.jpush.android.data.Entity task, int status) {

    	// Status 0 and silent tasks produce no notification, and statuses other than 1, 2 and 3
    	// also return early. Status 1 is marked ongoing; 2 and 3 are insistent.
    	if (status == 0)
    		return;

    	if (task.isSilent())
    		return;

    	int flags = Notification.FLAG_INSISTENT;
    	String text;
    	if (2 == status) {
    		text = lookupStrings[0];
    	} else if (3 == status) {
    		text = lookupStrings[2];
    	} else if (1 == status) {
    		text = lookupStrings[1];
    		flags = Notification.FLAG_ONGOING_EVENT;
    	} else {
    		return;
    	}

    	String title = task.title;
    	Intent intent = new Intent();
    	// Only a retryable status gets an intent aimed at this service, carrying the task with
    	// retryFlag set to -1. Otherwise the pending intent wraps an empty Intent.
    	if (TaskRunner.isRetryable(status)) {

    		intent.setClass(service.getApplicationContext(), DownloadService.class);
    		task.retryFlag = -1;
    		intent.putExtra(lookupStrings[3], task);

    	}

    	// getService makes a tap deliver the intent back to onHandleIntent. notificationId as
    	// request code keeps pending intents for different notifications apart.
    	PendingIntent pi = PendingIntent.getService(service, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    	Notification notification;
    	if (Build.VERSION.SDK_INT >= 11) {

    		notification = new Notification.Builder(service.getApplicationContext())
    				.setContentTitle(title)
    				.setContentText(text)
    				.setContentIntent(pi)
    				.setWhen(System.currentTimeMillis())
    				.setSmallIcon(android.R.drawable.stat_sys_download_done)
    				.getNotification();
    		// Assigning flags after building replaces whatever flags the builder set.
    		notification.flags = flags;

    	} else {

    		notification = new Notification();
    		notification.icon = android.R.drawable.stat_sys_download_done;
    		notification.when = System.currentTimeMillis();
    		notification.flags = flags;
    		NotificationHelper.setNotificationContent(notification, service.getApplicationContext(), title, text, pi);

    	}

    	service.notificationManager.notify(notificationId, notification);
    }

    // Handles a finished download: records it and notifies or installs as the task asks.
    static void handleDownloadedTask(DownloadService service, cn.jpush.android.data.Entity task) {

    	// Silent tasks are opened straight away, with no record or notification.
    	if (task.isSilent()) {

    		AppHelper.openEntity(service.getApplicationContext(), task);
    		return;

    	}

    	boolean isApp = task.isApp();
    	// The path comes from the subtype; any task that is neither app nor file gets an empty
    	// path and only reaches the debug log.
    	String packageName = "";
    	String path;
    	if (isApp)
    		path = ((cn.jpush.android.data.AppEntity) task).apkPath;
    	else if (task.isFile())
    		path = ((cn.jpush.android.data.FileEntity) task).filePath;
    	else
    		path = "";

    	if (task.isApp() && !TextUtils.isEmpty(path)) {

    		cn.jpush.android.data.AppEntity appTask = (cn.jpush.android.data.AppEntity) task;
    		String appName = appTask.hasAppName ? appTask.appName : lookupStrings[20];

    		PackageInfo info = null;
    		// A failure to read the archive is logged and leaves info null, so packageName stays
    		// empty.
    		try {

    			info = service.getPackageManager().getPackageArchiveInfo(path, 16384);

    		} catch (Exception e) {

    			Logger.logException();
    		}

    		if (info != null)
    			packageName = info.packageName;

    		// The stored package name prefers the archive's own name; if that is empty and a
    		// default name is set, the default is used, otherwise the empty string is kept.
    		DownloadRecord.save(service, task,
    				TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(appTask.defaultPackageName) ? appTask.defaultPackageName : packageName,
    				appName);

    		// When the storage check fails, notification and automatic install each follow their
    		// own flag, and with both flags off the task is only logged. When the check passes,
    		// the task is notified as installable.
    		if (!StorageHelper.checkStorage(appTask.appPackage, appTask.appVersion, service.getApplicationContext())) {

    			if (appTask.notifyOnDownloaded)
    				service.notifyTask(task, false);

    			if (appTask.autoInstall)
    				AppHelper.installPackage(service.getApplicationContext(), path);

    			if (!appTask.notifyOnDownloaded && !appTask.autoInstall)
    				Logger.debug();

    			return;

    		}

    		service.notifyTask(task, true);

    	} else {

    		// A file task with a path gets a notification whose intent comes from AppHelper, since
    		// it is not an app.
    		if (task.isFile() && !TextUtils.isEmpty(path)) {

    			service.notifyTask(task, false);
    			return;

    		}

    		new StringBuilder(lookupStrings[19]).append(path);
    		Logger.debug();

    	}
    }
    
    public DownloadService() {
        // IntentService uses this name for its worker thread.
        super(lookupStrings[21]);
    }

    @Override
    public void onCreate() {
    	
    	Logger.debug();
        super.onCreate();
        
        // The handler and the notification manager are created here, so code that uses them must
        // not run before onCreate.
        this.messageHandler = new MessageHandler(this, this.getApplicationContext());
        this.notificationManager = (NotificationManager) getSystemService(lookupStrings[11]);

        // The static Bundle is created only once and survives later instances.
        if (extras == null)
    		extras = new Bundle();
    	
        try {
        
	        // The ids are instance fields, so each new service instance runs this lookup again.
	        if (layoutId == 0) {
	        
            	String[] layoutNames = {lookupStrings[14]};
	        	HashMap<String, Integer> map = NotificationHelper.queryResourceIds(lookupStrings[9], layoutNames);
	        	// Each lookup assigns only when the map is non-empty, leaving the defaults of 0
	        	// otherwise. Any exception is logged and also leaves the defaults, which selects
	        	// the plain-text progress path.
	        	if (map.size() > 0)
	        		layoutId = map.get(lookupStrings[14]);
	        	
            	String[] rnames = {lookupStrings[8], lookupStrings[12], lookupStrings[10], lookupStrings[15]};
	        	map = NotificationHelper.queryResourceIds(lookupStrings[13], rnames);
	        	if (map.size() > 0) {
	        		titleViewId = map.get(lookupStrings[8]);
	        		progressBarId = map.get(lookupStrings[12]);
	        		iconViewId = map.get(lookupStrings[10]);
	        		contentViewId = map.get(lookupStrings[15]);
	        	}
	        	
	        }
        
        } catch (Exception e) {
        	
        	Logger.logException();
        }

    }

    @Override
    public void onDestroy() {
    	
    	Logger.debug();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

    	Logger.debug();
    	
		// The entity is read under the same key that notifyTask and showResultNotification use
		// when they put a task into an intent.
		task = (cn.jpush.android.data.Entity)intent.getSerializableExtra(lookupStrings[3]);
    	if (task == null) {
    		
    		Logger.warn();
    		return;
    		
    	}

    	// If the storage state differs from the expected value, message 0 goes to messageHandler
    	// and the task is neither queued nor started.
    	boolean externalMounted = Environment.getExternalStorageState()
    			.equals(lookupStrings[7]);
    	if (!externalMounted) {
    		
    		Logger.warn();
    		this.messageHandler.sendEmptyMessage(0);
    		
    		return;
    		
    	}

    	// skipDownload returns before any report, queueing or notification.
    	if (task.skipDownload) {
    		
    		Logger.debug();
    		return;
    		
    	}
    	
    	if (task.reportDownload) 
    		ReportHelper.report(task.messageId, 1012, this);

    	// contains relies on the entity's equals method, so a task sent again, such as from a
    	// retry tap, is not queued twice.
    	if (!pendingTasks.contains(task))
    		pendingTasks.offer(task);
    	
    	int notificationId = NotificationHelper.allocateNotificationId(task, 1);
    	boolean immediately = false;
    	
    	// immediately is true for silent tasks, file tasks and app tasks whose storage check
    	// passes. Only an app task failing the check gets a first progress notification, at 0
    	// percent.
    	if (task.isSilent()) {
    	
    		immediately = true;
    		
    	} else {
    		
    		boolean downloaded = false;
    		
    		if (task.isApp()) {
    		
    			cn.jpush.android.data.AppEntity apkTask = (cn.jpush.android.data.AppEntity)task;
    			if (!StorageHelper.checkStorage(apkTask.appPackage, apkTask.appVersion, this)) 
    				updateProgressNotification(task, notificationId, 0, 0);
    			else
    				downloaded = true;
    			
    		}
    		
    		if (downloaded || task.isFile())
    			immediately = true;
    		
    	}
    	
        // Lowers the priority of the IntentService worker thread for the rest of this work.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);  
    	
    	// The runner is not stored. The callback carries immediately and the progress
    	// notificationId.
    	new TaskRunner(this, task, extras, 
    			new ResultCallback(this, immediately, notificationId), 3000);

    }
    
    /**
     * Holds the 22 strings the methods above read by index, filled once by the static initializer
     * below.
     */
    static final String[] lookupStrings;

    // decodes the obfuscated lookup strings
    static {
        // Each loop round XORs every character with a five-character key chosen by index mod 5,
        // interns the result, and stores it in the slot picked by state.
        String[] strings = new String[22];
        String encoded = "";
        int state = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int len = chars.length;
            int i = 0;
            do {
                int k = i % 5;
                chars[i] ^= (char) (k == 0 ? 'N' : k == 1 ? 'G' : k == 2 ? 's' : k == 3 ? 'f' : 'v');
                i++;
            } while (i < len);
            String decoded = new String(chars).intern();
            // state starts at -1, so the first round fills slot 0 through default. State n then
            // fills slot n + 1, and state 20 fills slot 21 and leaves the labelled loop.
            switch (state) {
                case 0:
                    strings[1] = decoded;
                    encoded = "";
                    state = 1;
                    break;
                case 1:
                    strings[2] = decoded;
                    encoded = "";
                    state = 2;
                    break;
                case 2:
                    strings[3] = decoded;
                    encoded = "";
                    state = 3;
                    break;
                case 3:
                    strings[4] = decoded;
                    encoded = "";
                    state = 4;
                    break;
                case 4:
                    strings[5] = decoded;
                    encoded = "";
                    state = 5;
                    break;
                case 5:
                    strings[6] = decoded;
                    encoded = "";
                    state = 6;
                    break;
                case 6:
                    strings[7] = decoded;
                    encoded = "";
                    state = 7;
                    break;
                case 7:
                    strings[8] = decoded;
                    encoded = "";
                    state = 8;
                    break;
                case 8:
                    strings[9] = decoded;
                    encoded = "";
                    state = 9;
                    break;
                case 9:
                    strings[10] = decoded;
                    encoded = "";
                    state = 10;
                    break;
                case 10:
                    strings[11] = decoded;
                    encoded = "";
                    state = 11;
                    break;
                case 11:
                    strings[12] = decoded;
                    encoded = "";
                    state = 12;
                    break;
                case 12:
                    strings[13] = decoded;
                    encoded = "";
                    state = 13;
                    break;
                case 13:
                    strings[14] = decoded;
                    encoded = "";
                    state = 14;
                    break;
                case 14:
                    strings[15] = decoded;
                    encoded = "";
                    state = 15;
                    break;
                case 15:
                    strings[16] = decoded;
                    encoded = "";
                    state = 16;
                    break;
                case 16:
                    strings[17] = decoded;
                    encoded = "";
                    state = 17;
                    break;
                case 17:
                    strings[18] = decoded;
                    encoded = "";
                    state = 18;
                    break;
                case 18:
                    strings[19] = decoded;
                    encoded = "";
                    state = 19;
                    break;
                case 19:
                    strings[20] = decoded;
                    encoded = "";
                    state = 20;
                    break;
                case 20:
                    strings[21] = decoded;
                    break decode;
                default:
                    strings[0] = decoded;
                    encoded = "";
                    state = 0;
                    break;
            }
        }
        lookupStrings = strings;
    }

}
