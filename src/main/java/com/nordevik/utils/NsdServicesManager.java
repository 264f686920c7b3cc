/*
 * Wraps Android's NsdManager in a single shared instance that discovers "_eagle._tcp" DNS-SD
 * services and resolves them to host and port. The constructor starts a thread that fetches the
 * NsdManager system service into a static field; until that thread has run, discovery,
 * stopDiscovery and both resolve methods return without doing anything. NSD callbacks arrive on
 * system threads and are reposted through mHandler to the looper of the thread that created the
 * instance, so the one registered OnNsdServicesChangeListener hears about start, stop, found, lost
 * and resolve events there. Each service found is resolved at once, and its result also reaches
 * that listener.
 */
package com.nordevik.utils;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class NsdServicesManager {

    private Context mContext;
    /**
     * Null until NsdManagerRunnable has run on its own thread. Every public operation checks it
     * and silently skips when it is still null.
     */
    private static NsdManager mManager;

    /**
     * The single shared instance, created by the first getInstance call that passes a non-null
     * context.
     */
    private static NsdServicesManager mServicesManager;
    private OnNsdServicesChangeListener mListener;

    private Handler mHandler = new Handler(Looper.myLooper());

    public final static String TYPE_SERVICES = "_eagle._tcp";

    private NsdManagerRunnable mNsdManagerRunnable;

    private static final String TAG = NsdServicesManager.class.getName();

    private NsdServicesManager(Context context) {
        // The instance outlives the screen that made it, so it keeps the application context and
        // posts its callbacks to mHandler, not to that Activity.
        mContext = context.getApplicationContext();
        Log.i(TAG, "NsdServicesManager: new Instance start:" + System.currentTimeMillis());
        mNsdManagerRunnable = new NsdManagerRunnable(mContext);
        new Thread(mNsdManagerRunnable).start();
        Log.i(TAG, "NsdServicesManager: new Instance  stop:" + System.currentTimeMillis());
    }

    /**
     * Returns null when no instance exists yet and context is null. Once an instance exists, the
     * context of later calls is ignored: a first call with one Activity and a second with another
     * both get the instance built from the first.
     */
    public static NsdServicesManager getInstance(Context context) {
        if (mServicesManager == null) {
            if (context != null) {
                mServicesManager = new NsdServicesManager(context);
            }
        }

        return mServicesManager;
    }

    public void setServicesListener(OnNsdServicesChangeListener listener) {
        mListener = listener;
    }

    /**
     * True while no discovery request is outstanding. It starts true, discovery() clears it, and
     * stopDiscovery() or a failed start sets it again, so start and stop calls stay paired.
     */
    private boolean mDiscoveryStop = true;

    /**
     * 启动扫描
     */
    public void discovery() {
        // A second call while discovery runs is ignored, because NsdManager rejects a discovery
        // listener that is already registered.
        if (!mDiscoveryStop || mManager == null) {
            return;
        }
        mDiscoveryStop = false;
        // All discovery sessions share the one nsDiscoveryListener field, and their outcome
        // arrives only through its callbacks.
        mManager.discoverServices(TYPE_SERVICES, NsdManager.PROTOCOL_DNS_SD, nsDiscoveryListener);
    }

    /**
     * 停止扫描
     */
    public void stopDiscovery() {
        if (mDiscoveryStop || mManager == null) {
            return;
        }
        // The flag is set before the outcome is known. If stopping then fails, the flag stays
        // true, and onStop(false) is the only sign of the failure.
        mDiscoveryStop = true;
        mManager.stopServiceDiscovery(nsDiscoveryListener);
    }

    /**
     * 解析服务
     */
    public void resolve(final NsdServiceInfo serviceInfo) {
        if (serviceInfo == null || mManager == null) {
            return;
        }

        // The outcome goes to the shared mListener with a success flag. onServiceFound calls this
        // method for every service it reports.
        mManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(final NsdServiceInfo nsdServiceInfo, final int i) {
                Log.i(TAG, "->result->[onServiceResolved] NsdServiceInfo: " + nsdServiceInfo.toString() + ">>i:" + i);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onResolve(false, nsdServiceInfo);
                        }
                    }
                });
            }

            @Override
            public void onServiceResolved(final NsdServiceInfo nsdServiceInfo) {

                Log.i(TAG, "->result->[onServiceResolved] NsdServiceInfo: " + nsdServiceInfo.toString());

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onResolve(true, nsdServiceInfo);
                        }
                    }
                });

            }
        });
    }

    /**
     * 扫描监听
     */
    private NsdManager.DiscoveryListener nsDiscoveryListener = new NsdManager.DiscoveryListener() {

        @Override
        public void onStartDiscoveryFailed(final String serviceType, final int errorCode) {
            Log.i(TAG,"->result->[onStartDiscoveryFailed] serviceType: " + serviceType + ">>errorCode:" + errorCode);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Resetting the flag here lets a later discovery() call try again after the
                    // start failed.
                    mDiscoveryStop = true;
                    if (mListener != null) {
                        mListener.onStart(false);
                    }
                }
            });
        }

        @Override
        public void onStopDiscoveryFailed(final String serviceType, final int errorCode) {
            Log.i(TAG,"->result->[onStopDiscoveryFailed] serviceType: " + serviceType + ">>errorCode:" + errorCode);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onStop(false);
                    }
                }
            });
        }

        @Override
        public void onDiscoveryStarted(final String serviceType) {
            Log.i(TAG,"->result->[onDiscoveryStarted] serviceType: " + serviceType);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onStart(true);
                    }
                }
            });
        }

        @Override
        public void onDiscoveryStopped(final String serviceType) {
            Log.i(TAG,"->result->[onDiscoveryStopped] serviceType: " + serviceType);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onStop(true);
                    }
                }
            });
        }

        @Override
        public void onServiceFound(final NsdServiceInfo serviceInfo) {
            Log.i(TAG,"->result->[onServiceFound] NsdServiceInfo: " + serviceInfo.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A service is resolved only when a listener is set. Its resolve result is
                    // posted later than this runnable, so onDiscovery is always delivered before
                    // onResolve for that service.
                    if (mListener != null) {
                        resolve(serviceInfo);
                        mListener.onDiscovery(serviceInfo);
                    }
                }
            });
        }

        @Override
        public void onServiceLost(final NsdServiceInfo serviceInfo) {
            Log.i(TAG,"->result->[onServiceLost] NsdServiceInfo: " + serviceInfo.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onLost(serviceInfo);
                    }
                }
            });
        }
    };

    /**
     * Same resolve request as above, but the result goes to the given listener instead of
     * mListener. With a null listener the result is dropped.
     */
    public void resolve(final NsdServiceInfo serviceInfo, final OnResolveListener listener) {
        if (serviceInfo == null || mManager == null) {
            return;
        }

        mManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(final NsdServiceInfo nsdServiceInfo, final int i) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onResolve(false, nsdServiceInfo);
                        }
                    }
                });
            }

            @Override
            public void onServiceResolved(final NsdServiceInfo nsdServiceInfo) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onResolve(true, nsdServiceInfo);
                        }
                    }
                });

            }
        });
    }

    /**
     * Runs on the thread started by the constructor. Its only job is to store the NSD system
     * service in the static mManager.
     */
    private class NsdManagerRunnable implements Runnable {
        Context context;

        public NsdManagerRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            mManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        }
    }

    /**
     * Every method is called on mHandler's thread, and only while this listener is registered
     * through setServicesListener.
     */
    public interface OnNsdServicesChangeListener {
        void onStart(boolean success);

        void onStop(boolean success);

        void onDiscovery(NsdServiceInfo serviceInfo);

        void onLost(NsdServiceInfo serviceInfo);

        /**
         * b is true when the service was resolved and false when NsdManager reported a resolve
         * failure.
         */
        void onResolve(boolean b, NsdServiceInfo nsdServiceInfo);
    }

    /**
     * Receives the result of one resolve(serviceInfo, listener) call on mHandler's thread.
     */
    public interface OnResolveListener{
        void onResolve(boolean b, NsdServiceInfo nsdServiceInfo);
    }
}
