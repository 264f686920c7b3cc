/*
 * Buffers one activity's events until a bound AntCoreService reports IsReady(), then forwards them
 * in arrival order. bindService starts and binds the service and sets mIsBinding; the
 * ServiceConnection callbacks then store the service and switch to mIsBound. While binding, or
 * while bound but not ready, each handleEvent or handleTimeEvent call appends its argument to one
 * of three queues. The next call of that kind made once the service is ready delivers the queue,
 * then the new event, then clears the queue. unbindService flushes and releases the binding, and
 * forceWrite goes straight to the stored service.
 */
package com.iv.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AntActivityCache {
    private static final String TAG = "AntActivityCache";
    private static final boolean DEBUG_ON = AntConfig.DebugLog;

    public String mActivityName;
    /**
     * mIsBinding covers the gap between a successful bindService call and onServiceConnected; no
     * shown transition leaves both flags true, and with both false events are dropped with only a
     * warning.
     */
    public boolean mIsBound = false;
    public boolean mIsBinding = false;
    public ServiceConnection mServiceConnection;
    /**
     * Set in onServiceConnected and not cleared afterwards; the event handlers and unbindService
     * use it only behind an mIsBound check.
     */
    public AntCoreService mAntCoreService;

    /**
     * Events queued while binding or while the service is not ready, one list per event kind; each
     * list is emptied only when a later call of the same kind finds the service ready.
     */
    private ArrayList<JSONObject> mPaddingJEvent;
    private ArrayList<String> mPaddingStrEvent;

    public final class TimeEventEntry {
        public String eventId;
        public boolean begin;
        /**
         * Wall-clock milliseconds taken when handleTimeEvent was called, so a queued entry keeps
         * the time of the original call rather than the time it is flushed.
         */
        public long uptime;

        @Override
        public String toString() {
            return "eventId:" + eventId + " begin:" + begin + " uptime:" + uptime;
        }
    }

    private ArrayList<TimeEventEntry> mPaddingTimeEvent;

    public AntActivityCache(String activityName) {
        mActivityName = activityName;
        mPaddingJEvent = new ArrayList<JSONObject>();
        mPaddingStrEvent = new ArrayList<String>();
        mPaddingTimeEvent = new ArrayList<TimeEventEntry>();

        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                AntCoreService.LocalBinder binder = (AntCoreService.LocalBinder)service;
                mAntCoreService = binder.getService();
                mIsBound = true;
                mIsBinding = false;
                if (DEBUG_ON) {
                    Log.d(TAG, mActivityName + " onServiceConnected");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mIsBound = false;
                mIsBinding = false;
                if (DEBUG_ON) {
                    Log.d(TAG, mActivityName + " onServiceDisconnected");
                }
            }
        };
    };

    public void bindService(Context context) {
        if (mIsBound || mIsBinding) {
            if (DEBUG_ON) {
                Log.w(TAG, mActivityName + " already bound, skip binding again!");
            }
            return;
        }
        Intent intent = new Intent(context, AntCoreService.class);
        if (DEBUG_ON) {
            Log.d(TAG, mActivityName + " startService() call");
        }
        // Starting the service before binding keeps it running as a started service after
        // unbindService releases the binding.
        context.startService(intent);
        if (DEBUG_ON) {
            Log.d(TAG, mActivityName + " bindService() call");
        }
        if (!context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            if (DEBUG_ON) {
                Log.e(TAG, mActivityName + " Failed to bind service !");
            }
            // Both flags now stay false, so later events are dropped with a warning until
            // bindService is called again.
            mIsBinding = false;
        } else {
            mIsBinding = true;
        }
    }

    /**
     * Pending JSON and string events are flushed before mIsBound is cleared, because the handlers
     * only deliver while it is true. Queued time events are not flushed here. A call made while
     * still binding cancels the pending bind.
     */
    public void unbindService(Context context) {
        if (mIsBound) {
            handleEvent((JSONObject)null);  // to flush all data
            handleEvent((String)null);
            mIsBound = false;
            mAntCoreService.beforeUnbind(mActivityName);
            if (DEBUG_ON) {
                Log.d(TAG, mActivityName + " unbindService() call");
            }
            context.unbindService(mServiceConnection);
        } else if (mIsBinding) {
            if (DEBUG_ON) {
                Log.e(TAG, mActivityName + " shit!!! UnbindService mIsBinding=" + mIsBinding);
            }
            mIsBinding = false;
            context.unbindService(mServiceConnection);
        } else {
            Log.v(TAG, mActivityName + " not bound, not need to unbindService");
        }
    }

    /**
     * Four cases: while binding the id is queued; when bound and ready, queued ids go out first in
     * order, then this one; when bound but not ready it is queued; when neither flag is set it is
     * dropped. A null id is handled like any other, which is how unbindService flushes.
     */
    public void handleEvent(String eventId) {
        if (mIsBinding) {
            mPaddingStrEvent.add(eventId);
            return;
        }
        if (mIsBound) {
            if (mAntCoreService.IsReady()) {
                for (ListIterator<String> iter = mPaddingStrEvent.listIterator(); iter.hasNext(); ) {
                    if (DEBUG_ON) {
                        Log.d(TAG, mActivityName + " flushing the padding string event!");
                    }
                    mAntCoreService.handleEvent(iter.next());
                }
                mAntCoreService.handleEvent(eventId);
                // Clearing inside the loop would break the iterator, so the list is emptied only
                // after all queued ids and the new one have been delivered.
                mPaddingStrEvent.clear();
            } else {
                mPaddingStrEvent.add(eventId);
            }
            return;
        }
        if (DEBUG_ON) {
            Log.w(TAG, mActivityName + " onEvent service not bound!");
        }
    }

    /**
     * Same four-way routing as handleEvent(String), but the timestamp is captured before routing.
     * No other method flushes this queue, so entries wait until a later time event finds the
     * service ready.
     */
    public void handleTimeEvent(String eventId, boolean begin) {
        TimeEventEntry entry = new TimeEventEntry();
        entry.eventId = eventId;
        entry.begin = begin;
        entry.uptime = System.currentTimeMillis();

        if (mIsBinding) {
            mPaddingTimeEvent.add(entry);
            return;
        }
        if (mIsBound) {
            if (mAntCoreService.IsReady()) {
                for (ListIterator<TimeEventEntry> iter = mPaddingTimeEvent.listIterator(); iter.hasNext(); ) {
                    if (DEBUG_ON) {
                        Log.d(TAG, mActivityName + " flushing the padding time event!");
                    }
                    mAntCoreService.handleTimeEvent(iter.next());
                }
                mAntCoreService.handleTimeEvent(entry);
                mPaddingTimeEvent.clear();
            } else {
                mPaddingTimeEvent.add(entry);
            }
            return;
        }
        if (DEBUG_ON) {
            Log.w(TAG, mActivityName + " onEvent service not bound!");
        }
    }

    // cache the event until the service is ready
    public void handleEvent(JSONObject jEvent) {
        // The Now attribute is written into the caller's own object as Date.toGMTString(),
        // replacing any earlier value; a null event skips the stamp and is then queued or
        // forwarded like any other, which unbindService and AntAgent use to flush the queue.
        if (null != jEvent) {
            Date now = new Date(System.currentTimeMillis());
            try {
                jEvent.put(AntAgent.EVENT_ATTRI_NOW, now.toGMTString());
            } catch (JSONException ex) {
                if (DEBUG_ON) {
                    ex.printStackTrace();
                }
            }
        }

        if (mIsBinding) {
            mPaddingJEvent.add(jEvent);
            return;
        }
        if (mIsBound) {
            if (mAntCoreService.IsReady()) {
                for (ListIterator<JSONObject> iter = mPaddingJEvent.listIterator(); iter.hasNext(); ) {
                    if (DEBUG_ON) {
                        Log.d(TAG, mActivityName + " flushing the padding json event!");
                    }
                    mAntCoreService.handleEvent(iter.next());
                }
                mAntCoreService.handleEvent(jEvent);
                mPaddingJEvent.clear();
            } else {
                mPaddingJEvent.add(jEvent);
            }
        } else {
            if (DEBUG_ON) {
                Log.w(TAG, mActivityName + " onEvent service not bound!");
            }
        }
    }

    /**
     * Bypasses the queue and the binding flags and hands the event directly to the stored service.
     */
    public boolean forceWrite(JSONObject jEvent) {
        return mAntCoreService.forceWrite(jEvent);
    }
}
