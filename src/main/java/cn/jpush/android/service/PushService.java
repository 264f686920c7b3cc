/*
 * Runs the Android background service that keeps a push connection alive and carries requests from
 * the app over it. onCreate builds the handler, the worker thread and a repeating wake-up alarm.
 * onStartCommand then routes each incoming intent action to connect, send, configure or
 * notification work. A connection attempt runs on a fresh single-thread executor, and the static
 * callbacks update the shared connected flag, retry count and failure count as connects,
 * disconnects, heartbeat replies and timeouts arrive. Timing rests on delayed handler messages
 * (1004, 1005, 1011, 1022) that these methods post and cancel. Outgoing requests need
 * messageThread to exist; without it the service posts 1003 instead.
 */
package cn.jpush.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import cn.jpush.android.a_2;
import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.helpers.ConnectingHelper;
import cn.jpush.android.util.ac;
import cn.jpush.android.util.af;
import cn.jpush.android.util.ah;
import cn.jpush.android.util.an;
import cn.jpush.android.util.u;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {

	/**
	 * Table of 76 strings built in the static block. Entries serve as the log tag (index 0),
	 * intent action names, extras keys and the system service name passed to getSystemService.
	 */
	static final String[] strings;
	/**
	 * Built in the static block and passed to helpers.i.a when a heartbeat reply arrives.
	 */
	public static String clientKey;
	/**
	 * Set in onCreate to the id of the thread running onCreate.
	 */
	public static long mainThreadId;
	/**
	 * Starts false in the static block; passed with flagD to helpers.i.a on a heartbeat reply.
	 */
	public static boolean flagC;
	public static boolean flagD;

	/**
	 * Cleared in onCreate when b.o returns false. While false, onStartCommand handles no intent
	 * and only posts 1003 after 100 ms.
	 */
	private boolean enabled = true;
	/**
	 * Set true by onConnected and false by onDisconnected. When k.a is non-zero and this is false,
	 * isSessionActive holds, which blocks new connects and defers timeouts.
	 */
	boolean connected = false;
	/**
	 * Exponent of the reconnect back-off. Reset by onConnected and raised by each onDisconnected
	 * that gets past its early return. From 5 upward, a reconnect is scheduled only when b.f
	 * reports state 1.
	 */
	int retryCount = 0;
	/**
	 * Count of heartbeat timeouts since the last reply, connect or disconnect; at 2 or more
	 * hasFailedTooOften is true.
	 */
	int failureCount = 0;
	/**
	 * Time of the last heartbeat reply whose connection matched k.a. sendHeartbeat uses it to
	 * throttle sends to one per 30 s.
	 */
	long lastConnectTime = 0;
	/**
	 * Replaced on every startConnection, which first shuts the previous one down.
	 */
	ExecutorService executor;
	/**
	 * Task most recently submitted by startConnection. Its a() is called on connect failure, on a
	 * reconnect after a timeout, and in onDestroy.
	 */
	k connectTask;
	n messageThread;
	m handler;
	private cn.jpush.android.c binder = null;

	/**
	 * Starts a new attempt only when neither guard holds: not while isSessionActive, and not while
	 * connected with at most one failure. Queued 1011 and 1005 messages are removed first so none
	 * from before outlives the new attempt.
	 */
	final void connectIfNeeded() {
		ac.a(PushService.strings[0], PushService.strings[75]);
		if (isSessionActive()) {
			ac.b(PushService.strings[0], PushService.strings[74]);
			return;
		}
		if (connected && !hasFailedTooOften()) {
			ac.b(PushService.strings[0], PushService.strings[73]);
			return;
		}
		this.handler.removeMessages(1011);
		this.handler.removeMessages(1005);
		startConnection();
	}

	/**
	 * Runs l on a new thread with the given value; the shown callers pass 0 from onCreate and 3600
	 * after a heartbeat reply, both only when e.m is true.
	 */
	private void scheduleConnect(final long retryCount) {
		ac.b();
		final Thread connectionThread;
		connectionThread = new Thread(new l(this, retryCount));
		connectionThread.start();
	}

	/**
	 * Clears both counters, so the next back-off starts again at 2^0 * 3000 = 3000 ms. Then it
	 * broadcasts a.a and posts 1005 to run 15 s later.
	 */
	static void onConnected(final PushService service, final long connection) {
		ac.b(PushService.strings[0], new StringBuilder(PushService.strings[1]).append(connection).toString());
		service.connected = true;
		service.retryCount = 0;
		service.failureCount = 0;
		ConnectingHelper.sendConnectionChanged(service.getApplicationContext(), a.a);
		service.handler.sendEmptyMessageDelayed(1005, 15000L);
		if (service.messageThread != null) {
			service.messageThread.a();
		}
	}

	static void logConnectionEvent(final PushService service, final long connection, final int code) {
		ac.b(PushService.strings[0], new StringBuilder(PushService.strings[71]).append(connection)
				.append(PushService.strings[70]).append(code).toString());
	}

	static void stopExecutor(final PushService service, final ExecutorService executorService) {
		shutdownExecutor(executorService);
	}

	// Sends a heartbeat at most every 30 seconds unless forced, and arms the reply timeout
	static void sendHeartbeat(final PushService service, final boolean force) {
		// With lastConnectTime still 0 the time check passes at once. After a reply at time T, a
		// non-forced call at T+20 s is skipped and one at T+30 s goes through.
		if (force || System.currentTimeMillis() - service.lastConnectTime >= 30000L) {
			ac.b(PushService.strings[0], PushService.strings[5]);
			service.handler.removeMessages(1005);
			// Sends only when k.b is false and the service is connected; otherwise control reaches
			// the final log with nothing sent and no timeout armed.
			if (!k.b.get() && service.connected) {
				final Long id = a_2.n();
				final int number = a_2.l();
				final long value = a_2.x();
				final short imLoginFlag = ConnectingHelper.getIMLoginFlag();
				new StringBuilder(PushService.strings[7]).append(value).append(PushService.strings[6]).append(imLoginFlag);
				ac.b();
				PushProtocol.HbJPush(k.a.get(), id, number, value, imLoginFlag);
				// Arms 1022 for 10 s ahead only if none is pending, so a repeat send keeps the
				// earlier deadline. onHeartbeatReply removes it when a matching reply arrives.
				if (!service.handler.hasMessages(1022)) {
					service.handler.sendEmptyMessageDelayed(1022, 10000L);
				}
				return;
			}
		}
		ac.a();
	}
	
	/**
	 * Reached from the strings[49] action. Any exception in the logging part is swallowed. The
	 * finally block always broadcasts a.b, calls a() on connectTask (or logs if it is null), calls
	 * b() on messageThread and stops the service.
	 */
	private void handleConnectFailure(final String s, final String s2) {
		try {
			final StringBuilder sb = new StringBuilder(PushService.strings[65]);
			sb.append(s2);
			ac.b();
			if (an.a(s) || an.a(s2)) {
				String.format(PushService.strings[64], s, s2);
				ac.e();
			}
		}
		catch (Exception ex) {}
		finally {
			if (this.handler.hasMessages(1005)) {
				ac.a();
				this.handler.removeMessages(1005);
			}
			ConnectingHelper.sendConnectionChanged(this.getApplicationContext(), a.b);
			if (this.connectTask == null) {
				ac.d();
			} else {
				this.connectTask.a();
			}
			if (this.messageThread != null) {
				this.messageThread.b();
			}
			this.stopSelf();
		}
	}
	
	 /**
	  * Two-stage stop. shutdown lets a running task finish; after 100 ms shutdownNow interrupts it
	  * and waits another 100 ms, so a call blocks for at most about 200 ms. A null executor
	  * returns at once.
	  */
	 private static void shutdownExecutor(final ExecutorService executorService) {
         ac.a();
         if (executorService == null) {
             return;
         }
         executorService.shutdown();
         try {
             if (!executorService.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
                 executorService.shutdownNow();
                 if (!executorService.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
                     ac.a();
                 }
             }
         }
         catch (InterruptedException ex) {
             // If the waiting thread is interrupted, the executor is still forced down and the
             // interrupt flag is set again so the caller can see it.
             executorService.shutdownNow();
             ac.a();
             Thread.currentThread().interrupt();
         }
         ac.a();
     }
	
	/**
	 * Synchronized so two callers cannot interleave the replace-executor steps. When b.b fails it
	 * returns without touching the current executor or task. Otherwise it shuts down any live
	 * executor, creates a new single-thread one and runs a new k on it with the handler.
	 */
	private synchronized void startConnection() {
        ac.b(PushService.strings[0], new StringBuilder(PushService.strings[2]).append(Process.myPid()).toString());
        if (!cn.jpush.android.util.b.b(this.getApplicationContext())) {
            ac.c(PushService.strings[0], PushService.strings[3]);
            return;
        }
        if (this.executor != null && !this.executor.isShutdown()) {
            ac.b();
            shutdownExecutor(this.executor);
        }
        this.executor = Executors.newSingleThreadExecutor();
        this.connectTask = new k(this.getApplicationContext(), this.handler, false);
        this.executor.execute(this.connectTask);
    }

	/**
	 * When k.a is 0 and a_2.c is positive it returns at once, leaving connected, both counters and
	 * the executor untouched.
	 */
	static void onDisconnected(final PushService service, final long connection) {
		ac.b(PushService.strings[0], new StringBuilder(PushService.strings[72]).append(connection).toString());
		final boolean flagSet = a_2.c(service.getApplicationContext()) > 0;
		if (k.a.get() == 0L && flagSet) {
			ac.b();
			return;
		}
		if (service.messageThread != null) {
			service.messageThread.b();
		}
		service.connected = false;
		service.failureCount = 0;
		ConnectingHelper.sendConnectionChanged(service.getApplicationContext(), a.b);
		// The executor is shut down before a reconnect is scheduled, so the old attempt is stopped
		// when a new one starts.
		shutdownExecutor(service.executor);
		if (cn.jpush.android.util.b.b(service.getApplicationContext())) {
			service.scheduleReconnect();
		}
		// Incremented after scheduleReconnect, so the delay uses the old count: the first
		// disconnect waits 3000 ms, the next 6000 ms, then 12000 ms.
		service.retryCount++;
	}

	  final void scheduleReconnect() {
	        ac.b(PushService.strings[0], new StringBuilder(PushService.strings[15]).append(this.retryCount).toString());
	        // b.f state 1 lets retries continue past the fifth.
	        final int state = cn.jpush.android.util.b.f(this.getApplicationContext());
	        // Exponential back-off, capped at half of the alarm interval
	        int delay = (int) (Math.pow(2.0, this.retryCount) * 3.0 * 1000.0);
	        // Example: with retryCount 3 the raw delay is 8 * 3000 = 24000 ms. If a_2.q() returned
	        // 30, the cap would be 15000 ms and that would be used. For very large counts the
	        // double-to-int cast saturates at Integer.MAX_VALUE, so the cap still applies.
	        final int maxDelay = a_2.q() * 1000 / 2;
	        if (delay > maxDelay) {
	            delay = maxDelay;
	        }
	        if (this.retryCount < 5 || state == 1) {
	            // An already pending 1011 is left as is, so repeated calls never stack retries or
	            // shorten the wait.
	            if (!this.handler.hasMessages(1011)) {
	                ac.b(PushService.strings[0], new StringBuilder(PushService.strings[16]).append(delay).toString());
	                this.handler.sendEmptyMessageDelayed(1011, (long)delay);
	                return;
	            }
	            ac.b();
	        }
	        else {
	            ac.b();
	        }
	    }

	/**
	 * Replies whose connection differs from the current k.a value are ignored entirely.
	 */
	static void onHeartbeatReply(final PushService service, final long connection) {
		ac.b(PushService.strings[0], new StringBuilder(PushService.strings[17]).append(connection).toString());
		if (connection != k.a.get()) {
			ac.b();
			return;
		}
		if (service.handler.hasMessages(1022)) {
			service.handler.removeMessages(1022);
		}
		// Recording the time here resets the 30 s throttle in sendHeartbeat, and clearing
		// failureCount restarts the timeout count in onHeartbeatTimeout.
		service.lastConnectTime = System.currentTimeMillis();
		service.failureCount = 0;
		h.a(service.getApplicationContext()).d(service.getApplicationContext());
		// Each follow-up below runs only when its own a_2 check passes; several can run on one
		// reply.
		if (a_2.a()) {
			cn.jpush.android.util.o.b(service.getApplicationContext());
		}
		if (a_2.f()) {
			u.a(service.getApplicationContext());
		}
		if (a_2.j(service.getApplicationContext()) && a_2.b()) {
			cn.jpush.android.helpers.i.a(service.getApplicationContext(), true, clientKey, flagD, flagC);
		}
		if (a_2.d()) {
			cn.jpush.android.helpers.i.a(service.getApplicationContext(), (String) null);
		}
		if (a_2.o(service.getApplicationContext())) {
			af.a(service.getApplicationContext());
		}
		if (cn.jpush.android.e.m) {
			service.scheduleConnect(3600L);
		}
	}

	/**
	 * failureCount rises before any check. If isSessionActive holds, 1005 is re-posted in 10 s. If
	 * the service is not connected, or this is the second or later failure, the current task's a()
	 * is called and a back-off reconnect is scheduled. Otherwise 1005 is re-posted in 5 s.
	 * Example: a connected service with no earlier failure reaches count 1 and retries in 5 s; a
	 * second timeout without a reply makes count 2 and triggers the reconnect.
	 */
	static void onHeartbeatTimeout(final PushService service) {
		service.failureCount++;
		ac.b(PushService.strings[0], new StringBuilder(PushService.strings[68]).append(service.failureCount).toString());
		ac.a(PushService.strings[0], PushService.strings[66]);
		if (service.isSessionActive()) {
			ac.b(PushService.strings[0], PushService.strings[67]);
			service.handler.sendEmptyMessageDelayed(1005, 10000L);
			return;
		}
		if (!service.connected || service.hasFailedTooOften()) {
			if (service.connectTask != null) {
				service.connectTask.a();
			}
			service.scheduleReconnect();
			return;
		}
		ac.b(PushService.strings[0], PushService.strings[69]);
		service.handler.sendEmptyMessageDelayed(1005, 5000L);
	}

	 final boolean hasFailedTooOften() {
	        return this.failureCount > 1;
	    }
	 
	// A connection handle exists but the service has not been marked connected yet.
	final boolean isSessionActive() {
		return k.a.get() != 0L && !this.connected;
	}

	/**
	 * Returns the binder made in onCreate.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		ac.b();
		return this.binder;
	}

	@Override
	public void onCreate() {
		ac.c();
		new StringBuilder(PushService.strings[9]).append(Thread.currentThread().getId());
		ac.a();
		// e.l stays true until onDestroy clears it.
		cn.jpush.android.e.l = true;
		this.binder = new cn.jpush.android.helpers.d(this);
		mainThreadId = Thread.currentThread().getId();
		ServiceInterface.b(this.getApplicationContext(), true);
		
		super.onCreate();
		
		// The handler is created before the enable check, so onStartCommand can post 1003 even
		// when the service is disabled.
		this.handler = new m(this);
		ac.b(PushService.strings[0], PushService.strings[12]);
		if (cn.jpush.android.e.a(this.getApplicationContext())) {
			this.enabled = cn.jpush.android.util.b.o(this.getApplicationContext());
			if (!this.enabled) {
				ac.d(PushService.strings[0], PushService.strings[10]);
			} else {
				// messageThread exists only on this path; when e.a fails or the service is
				// disabled it stays null and send requests post 1003 instead.
				this.messageThread = new n(this.getApplicationContext(), this.handler);
				final Context applicationContext = this.getApplicationContext();
				final String stored = a_2.C();
				// The stored value counts only when it is non-empty, differs from strings[13] and
				// differs from e.f ignoring case; then a_2.z and ah.a run.
				if (!an.a(stored) && !PushService.strings[13].equals(stored)
						&& !cn.jpush.android.e.f.equalsIgnoreCase(stored)) {
					ac.b(PushService.strings[11], PushService.strings[14]);
					a_2.z();
					ah.a(applicationContext);
				}
				cn.jpush.android.util.b.s(this.getApplicationContext());
			}
		}
		ac.a();
		
		// The alarm first fires one a_2.q() interval after now and then repeats at roughly that
		// interval. RTC_WAKEUP lets it wake the device to deliver the broadcast to AlarmReceiver.
		long alarmBase = a_2.q() * 1000L;
		long triggerAt = System.currentTimeMillis() + alarmBase;
		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		PendingIntent alarmPending = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		AlarmManager alarm = (AlarmManager) this.getSystemService(PushService.strings[8]);
		alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAt, alarmBase, alarmPending);

		if(cn.jpush.android.e.m) {
			this.scheduleConnect(0L);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		new StringBuilder(PushService.strings[4]).append(Process.myPid());
		ac.b();
		cn.jpush.android.e.l = false;
		
		if (this.handler != null) {
			// Clearing every queued message first keeps delayed retries, timeouts and heartbeats
			// from running after destroy.
			this.handler.removeCallbacksAndMessages((Object) null);
		}
		cn.jpush.android.util.b.p(this.getApplicationContext());
		if (this.messageThread != null) {
			// quitSafely (API 18 and up) lets messages already due finish; quit drops everything
			// still queued.
			if (Build.VERSION.SDK_INT >= 18) {
				this.messageThread.quitSafely();
			} else {
				this.messageThread.quit();
			}
		}
		// The task's a() is called only while k.a is non-zero.
		if (this.connectTask != null && k.a.get() != 0L) {
			this.connectTask.a();
		}
		if (this.executor != null && !this.executor.isShutdown()) {
			shutdownExecutor(this.executor);
		}
	}

	/**
	 * Every path returns 1, which is START_STICKY, so Android may restart the service with a null
	 * intent; the null check below covers that case.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		ac.b(PushService.strings[0], new StringBuilder(PushService.strings[63]).append(intent).append(PushService.strings[46]).append(cn.jpush.android.e.c).append(PushService.strings[26]).append(k.a.get()).toString());
		if (!this.enabled) {
			ac.b(PushService.strings[0], PushService.strings[27]);
			this.handler.sendEmptyMessageDelayed(1003, 100L);
			return 1;
		}
		Bundle extras;
		String action;
		if (intent != null) {
			action = intent.getAction();
			extras = intent.getExtras();
		} else {
			extras = null;
			action = null;
		}
		if (extras != null) {
			new StringBuilder(PushService.strings[25]).append(extras.toString());
			ac.a();
		}
		// Only intents with both an action and extras are dispatched; all others just return.
		if (action != null && extras != null) {
			ac.b(PushService.strings[0], new StringBuilder(PushService.strings[19]).append(action).toString());
			if (PushService.strings[36].equals(action)) {
				final String content = extras.getString(PushService.strings[33]);
				final int type = extras.getInt(PushService.strings[42]);

				// A message is built only when content is present and type is non-zero. Types 3
				// and 4 get a 300000 ms timeout and all others 60000 ms. Type 1 also rechecks
				// ServiceInterface.d and, when it passes, resets a_2 state and starts a new
				// connection before queuing.
				if (content != null && type != 0) {
					final cn.jpush.b.a.a.c message = cn.jpush.b.a.b.q.a(content, type)
							.a(cn.jpush.android.e.f);
					final int timeout = (type == 3 || type == 4) ? 300000 : 60000;
					if (type == 1) {
						if (ServiceInterface.d(this.getApplicationContext())) {
							a_2.a(this.getApplicationContext(), true);
							a_2.b(this.getApplicationContext(), 0);
							ServiceInterface.b(this.getApplicationContext(), true);
							this.startConnection();
						} else {
							a_2.a(this.getApplicationContext(), false);
						}
					}
					if (this.messageThread == null) {
						ac.e(PushService.strings[0], PushService.strings[39]);
						this.handler.sendEmptyMessageDelayed(1003, 100L);
					} else {
						this.messageThread.a(message, timeout);
					}
				} else {
					ac.e(PushService.strings[0], PushService.strings[58]);
				}
			} else {
				// Actions strings[53] and strings[55] skip this chain and are handled in the block
				// further down.
				if (!PushService.strings[53].equals(action) && !PushService.strings[55].equals(action)) {
					// Stores 0 through a_2.b and connects only when k.a is 0; otherwise it only
					// logs.
					if (PushService.strings[48].equals(action)) {
						a_2.b(this.getApplicationContext(), 0);
						if (k.a.get() == 0L) {
							this.startConnection();
						} else {
							ac.b();
						}
						return 1;
					}
					if (PushService.strings[49].equals(action)) {
						a_2.b(this.getApplicationContext(), 1);
						// Stores 1 through a_2.b, then handleConnectFailure stops the service.
						this.handleConnectFailure(extras.getString(PushService.strings[18]), cn.jpush.android.e.f);
						return 1;
					}
					if (PushService.strings[30].equals(action)) {
						extras.getString(PushService.strings[34]);
						return 1;
					}
					if (PushService.strings[40].equals(action)) {
						if (extras.getInt(PushService.strings[28], -1) == -1) {
							return 1;
						}
						ac.b();
						return 1;
					}
					StringBuilder sb;
					if (PushService.strings[38].equals(action)) {
						// A connection is started when k.a is 0 before the request is queued, so
						// the request waits on messageThread rather than being dropped.
						if (k.a.get() == 0L) {
							this.startConnection();
						}
						final String firstField = extras.getString(PushService.strings[35]);
						final String secondField = extras.getString(PushService.strings[29]);
						final long id = extras.getLong(PushService.strings[60], 0L);
						// Only the fields present go into the JSON; with both absent nothing is
						// sent. The request gets a 20000 ms timeout.
						if (firstField == null && secondField == null) {
							return 1;
						}
						final JSONObject jsonObject = new JSONObject();
						try {
							if (firstField != null) {
								jsonObject.put(PushService.strings[35], (Object)firstField);
							}
							if (secondField != null) {
								jsonObject.put(PushService.strings[29], (Object)secondField);
							}
							final String json = jsonObject.toString();
							final cn.jpush.b.a.a.m request = new cn.jpush.b.a.a.m(id, cn.jpush.android.e.f, json);
							if (this.messageThread == null) {
								ac.e(PushService.strings[0], PushService.strings[39]);
								this.handler.sendEmptyMessageDelayed(1003, 100L);
							} else {
								this.messageThread.a(request, 20000);
							}
							return 1;
						}
						catch (JSONException e) {
							sb = new StringBuilder(PushService.strings[21]);
							action = e.getMessage();
						}
						sb.append(action);
						ac.d();
						return 1;
					} else {
						// strings[47] falls through to the connect code after the chain;
						// strings[52] and strings[24] return with no effect; any other unknown
						// action is logged.
						if (!PushService.strings[47].equals(action)) {
							if (!PushService.strings[52].equals(action) && !PushService.strings[24].equals(action)) {
								if (PushService.strings[56].equals(action)) {
									final int command = extras.getInt(PushService.strings[57]);
									new StringBuilder(PushService.strings[45]).append(command);
									ac.a();
									// Commands not listed here are ignored.
									switch (command) {
									case 3: {
										final String value = extras.getString(PushService.strings[62]);
										a_2.b(this.getApplicationContext(), value);
										break;
									}
									case 4: {
										final String value = extras.getString(PushService.strings[59]);
										a_2.a(this.getApplicationContext(), value);
										break;
									}
									case 5: {
										final boolean flag = extras.getBoolean(PushService.strings[31]);
										a_2.a(this.getApplicationContext(), flag);
										break;
									}
									case 6: {
										final JPushLocalNotification notification = (JPushLocalNotification)extras.getSerializable(PushService.strings[23]);
										h.a(this.getApplicationContext()).a(this.getApplicationContext(), notification);
										break;
									}
									case 7: {
										final long notificationId = extras.getLong(PushService.strings[50]);
										h.a(this.getApplicationContext()).a(this.getApplicationContext(), notificationId);
										break;
									}
									case 8: {
										h.a(this.getApplicationContext()).b(this.getApplicationContext());
										break;
									}
									case 9: {
										final int number = extras.getInt(PushService.strings[51]);
										// The number is recorded only if helpers.b doesn't already
										// hold it. Once helpers.b's count exceeds the limit from
										// a_2.b, its result, when non-zero, is passed to api.m.b.
										if (!cn.jpush.android.helpers.b.b(number)) {
											cn.jpush.android.helpers.b.a(number);
										}
										if (cn.jpush.android.helpers.b.b() > a_2.b(this.getApplicationContext())) {
											final int result = cn.jpush.android.helpers.b.a();
											if (result != 0) {
												cn.jpush.android.api.m.b(this.getApplicationContext(), result);
											}
										}
										break;
									}
									case 10: {
										cn.jpush.android.api.m.a(this.getApplicationContext());
										break;
									}
									case 2: {
										final int maxCount = extras.getInt(PushService.strings[32]);
										final int current = cn.jpush.android.helpers.b.b();
										// Example: a new maximum of 5 with 8 currently held gives
										// an excess of 3, passed to api.m.a before 5 is stored.
										if (maxCount < current) {
											final int excess;
											new StringBuilder(PushService.strings[22]).append(excess = current - maxCount);
											ac.a();
											cn.jpush.android.api.m.a(this.getApplicationContext(), excess);
										}
										a_2.a(this.getApplicationContext(), maxCount);
										break;
									}
									case 1: {
										final String first = extras.getString(PushService.strings[41]);
										final String second = extras.getString(PushService.strings[43]);
										a_2.a(this.getApplicationContext(), first, second);
										break;
									}
									case 11: {
										final String value = extras.getString(PushService.strings[37]);
										cn.jpush.android.helpers.i.a(this.getApplicationContext(), value);
										break;
									}
									}
									return 1;
								}
								sb = new StringBuilder(PushService.strings[44]);
								sb.append(action);
								ac.d();
								return 1;
							}
							return 1;
						}
					}
					a_2.b(this.getApplicationContext(), 0);
					if (k.a.get() == 0L) {
						this.startConnection();
						return 1;
					}
					ac.b();
					return 1;
				}
				// b.k runs before and b.b after the handling of both actions.
				cn.jpush.android.util.b.k(this);
				if (PushService.strings[53].equals(action)) {
					if (k.a.get() != 0L) {
						final int i = extras.getInt(PushService.strings[54], 0);
						// With a non-empty strings[61] value and a delay i, 1005 is swapped for
						// 1004 after i ms. With i of 0, 1005 fires now unless a 1004 is already
						// pending. With an empty value, 1005 is sent at once.
						if (!an.a(extras.getString(PushService.strings[61]))) {
							if (i != 0) {
								this.handler.removeMessages(1005);
								this.handler.removeMessages(1004);
								this.handler.sendEmptyMessageDelayed(1004, (long)i);
							} else {
								this.handler.removeMessages(1005);
								if (!this.handler.hasMessages(1004)) {
									this.handler.sendEmptyMessage(1005);
								}
							}
						} else {
							this.handler.sendEmptyMessage(1005);
						}
					} else {
						this.connectIfNeeded();
					}
				} else {
					final String name = extras.getString(PushService.strings[20]);
					if (an.a(name)) {
						ac.b();
					} else if (name.equals(a.a.name())) {
						ac.b();
						if (k.a.get() == 0L) {
							this.connectIfNeeded();
						} else {
							this.handler.sendEmptyMessage(1006);
						}
					} else {
						name.equals(a.b.name());
						ac.b();
					}
				}
				cn.jpush.android.util.b.b();
			}
		}
		return 1;
	}
	

	@Override
	public boolean onUnbind(Intent intent) {
		ac.e();
		return super.onUnbind(intent);
	}

	static {
		// Each of the 76 entries runs through the XOR loop below, and the result is interned so
		// equal entries share one instance.
		final String[] decoded = new String[76];
		for (int entry = 0; entry < decoded.length; entry++) {
			final char[] chars = "".toCharArray();
			int index = 0;
			// Each character is XORed with a five-value repeating key
			do {
				final int key;
				switch (index % 5) {
				case 0:
					key = 16;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 91;
					break;
				case 3:
					key = 52;
					break;
				default:
					key = 70;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			decoded[entry] = new String(chars).intern();
		}
		strings = decoded;

		// clientKey goes through the same XOR key cycle as the table entries.
		final char[] keyChars = "".toCharArray();
		int position = 0;
		do {
			final int key;
			switch (position % 5) {
			case 0:
				key = 16;
				break;
			case 1:
				key = 104;
				break;
			case 2:
				key = 91;
				break;
			case 3:
				key = 52;
				break;
			default:
				key = 70;
				break;
			}
			keyChars[position] = (char) (keyChars[position] ^ key);
			position++;
		} while (position < keyChars.length);
		clientKey = new String(keyChars).intern();
		// Both flags start false.
		flagC = false;
		flagD = false;
	}
}
