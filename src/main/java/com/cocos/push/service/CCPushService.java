/*
 * Runs the push service. It tracks connectivity, keeps a stored list of outgoing packets, starts
 * the connection and the local timer manager, stays in the foreground, and handles numbered
 * commands that arrive as startService intents. Each outgoing packet gets a sequence number from
 * nextSeq and is cached and saved through PushStore before it is queued as task 7. It stays cached
 * until removeCachePackage drops the entry with the matching seq, and sendNextCachePackage resends
 * the head of that list. Work reaches the handler thread through PushTask and CommMethod.execute,
 * and the static appContext and the PushStateHandler flags are shared with the other classes.
 */
package com.cocos.push.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.WindowManager;

import com.analytics.sdk.core.AnalyticsAgent;
import com.analytics.sdk.core.AnalyticsLog;
import com.cocos.push.service.config.AppConfigManager;
import com.cocos.push.service.model.LocalTimer;
import com.cocos.push.service.util.LocalTimerManager;
import com.cocos.push.service.util.NetworkState;
import com.cocos.push.service.util.PushLog;
import com.cocos.push.service.util.PushStore;
import com.cocos.push.service.util.SilentTimeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 推送Service服务入口，处理来自应用侧发起的各种请求。
 *
 * @see android.app.Service
 */
public class CCPushService extends Service {
	/**
	 * Last active network, read in onCreate and in networkReceiver; it is null when no network is
	 * active.
	 */
	private NetworkInfo networkInfo;
	private ConnectivityManager connectivityManager;

	/**
	 * Application context, set at the start of onCreate and read statically by PushStateHandler
	 * and removeCachePackage; it stays null until the service has been created.
	 */
	public volatile static Context appContext = null;
	/**
	 * Last sequence number handed out; onCreate raises it to the highest seq among reloaded cached
	 * packets, so new numbers come after every stored one.
	 */
	private volatile static int seqCounter = 0;
	/**
	 * Outgoing packets in the order they were added, guarded by the CCPushService class lock and
	 * written back to storage after each add or remove.
	 */
	private volatile static ArrayList<PushPacket> cachedPackages = null;

    /**
     * Acts only when NetworkState.update returns true for the current network: it resets the
     * service through CommMethod if that network is available, and calls CommMethod.restart
     * otherwise.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// The broadcast's extras are not read; the current active network is queried fresh
				// on each connectivity broadcast instead.
				connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				networkInfo = connectivityManager.getActiveNetworkInfo();

                if (NetworkState.getInstance().update(networkInfo)) {
					if (networkInfo!= null && networkInfo.isAvailable()) {
						CommMethod.resetService();
					} else {

					CommMethod.restart();
				}
				}
			}
		}
	};

	/**
	 * Synchronized on the class, so concurrent callers each get a distinct, increasing number,
	 * e.g. 1 after a fresh start, or 10 when the reloaded cache held seqs up to 9; past
	 * Integer.MAX_VALUE the int wraps to negative values.
	 */
	public synchronized static int nextSeq() {
		seqCounter++;
		return seqCounter;
	}

    /**
     * 从缓存区获取消息，但不删除缓存消息
     */
	public synchronized static void sendNextCachePackage() {
		if (cachedPackages != null && cachedPackages.size() > 0
				&& PushStateHandler.initialized) {
			PushLog.debug("PushService.sendNextCachePackage cache size="
					+ cachedPackages.size());
			// Only the head is sent, and it stays in the list so it can be sent again until
			// removeCachePackage removes it by seq.
			PushPacket pack = cachedPackages.get(0);
			PushTask t = new PushTask(
					7,
					0, 0, pack);
            CommMethod.execute(t);
		}
	}

	/**
	 * Removes the first cached packet whose seq equals the argument and saves the shortened list;
	 * when no seq matches, both the list and storage are left unchanged.
	 */
	public synchronized static void removeCachePackage(int seq) {
		PushLog.debug("PushService.removeCachePackage() seq="
				+ seq);
		if (cachedPackages != null && cachedPackages.size() > 0) {
			for (int i = 0; i < cachedPackages.size(); i++) {
				PushPacket pack = cachedPackages.get(i);
				PushLog.debug("PushService.removeCachePackage() pack.getSeq()="
						+ pack.getSeq());
				if (pack.getSeq() == seq) {
					cachedPackages.remove(i);
					PushStore.saveCachePackages(appContext, cachedPackages);
					// Stopping right after the remove avoids continuing over indices that have
					// shifted down by one.
					break;
				}
			}
		}
	}

	/**
	 * Returns null, so binding yields no interface; requests arrive only as intents in
	 * onStartCommand.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Order of setup: context and analytics, connectivity tracking, cache and seq counter, an
	 * initial connect task when a network exists, local timers, the foreground notification and
	 * finally the repeating alarm.
	 */
	@Override
	public void onCreate() {
		PackageManager pk_manager = null;
		Notification notify = null;
		AlarmManager alarmManager = null;
		PendingIntent pendingIntent = null;
		PushLog.debug("201407101449_7891");
		PushLog.info("cocos push service onCreate!");
		PushLog.setDebug(true);

		// Must come first, because tasks on the handler thread and the static cache methods read
		// CCPushService.appContext.
		appContext = getApplicationContext();
        AnalyticsLog.setDebug(false);
        AnalyticsAgent.init(getApplicationContext(), "APP_ID_PLACEHOLDER", "");
        AnalyticsAgent.getInstance().onEvent("cc_push_service_oncreate", true);

		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		networkInfo = connectivityManager.getActiveNetworkInfo();
        // Seeds NetworkState with the current network so the connect check below has a value
        // before any broadcast arrives.
        NetworkState.getInstance().update(networkInfo);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, intentFilter);

		PushLog.debug("load cache package");
		// Reloads packets left from an earlier run; the loop then sets seqCounter to the largest
		// stored seq, e.g. cached seqs 3, 9 and 5 leave it at 9, so nextSeq returns 10.
		cachedPackages = PushStore.loadCachePackages(this);
		// The do/while(false) only gives a block that break can leave when the cache is null or
		// empty.
		do {
			if (cachedPackages == null || cachedPackages.size() <= 0)
				break;
			for (int i = 0; i < cachedPackages.size(); i++) {
				PushPacket pack = cachedPackages.get(i);
				if (seqCounter < pack.getSeq())
					seqCounter = pack.getSeq();
			}
		} while (false);

		// Task 0 is the init step in PushStateHandler, which picks a server address and connects;
		// with no network type it is skipped, leaving networkReceiver to react to a later
		// connectivity broadcast.
		if (NetworkState.getInstance().getNetworkType() != "none") {
			PushLog.debug("start connect");
			PushTask t = new PushTask(0);
            CommMethod.execute(t);
		}

        LocalTimerManager.getInstance(getApplicationContext()).start();

		String packageName = this.getPackageName();
    	/* 设置service在前台运行
    	 */
    	int iconId = 0;
        // Uses the host app's icon for the notification; if the lookup throws, the icon id falls
        // back to 0.
        try {
    		pk_manager = getPackageManager();
    		iconId = pk_manager.getApplicationInfo(
    				packageName, PackageManager.GET_META_DATA).icon;
    	} catch (Exception e1) {
    		PushLog.error("set for ground failed");
    		iconId = 0;
    	}
    	notify = new Notification(iconId, "wf update service is running", System.currentTimeMillis());
        Intent notificationIntent = CommMethod.createServiceIntent(getApplicationContext());
        // Tapping the foreground notification starts this service again through the intent from
        // CommMethod.createServiceIntent.
        pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
    	notify.setLatestEventInfo(this, "WF Update Service", "wf update service is running！", pendingIntent);
    	// Notification id 1 keeps the service in the foreground, so the system is less likely to
    	// kill it.
    	startForeground(1, notify);
    	PushLog.debug("set forground");

		// Cancelling first replaces any alarm made earlier with the same PendingIntent; the
		// AUTOCHECK broadcast then repeats every 10000 ms, and trigger time 0 is already past, so
		// the first one fires at once.
		Intent implicitIntent = new Intent("com.cocos.push.service.action.AUTOCHECK");
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		pendingIntent = PendingIntent.getBroadcast(CCPushService.this,
				0, implicitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0,
				10000, pendingIntent);


		super.onCreate();
	}

	/**
	 * Dispatches on the "command" extra: 0 registers an app, 1 queues an outgoing packet, 3
	 * handles a notification tap, 4 adds a local timer, 5 cancels timers and 6 sets silent time;
	 * any other value does nothing. START_STICKY is returned in every case, so the system may
	 * recreate the service later with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent; appContext is already set because onCreate runs
		// before this method.
		if (intent == null) {
			PushLog.debug("push service onStartCommand. intent==null, FilesDir="
					+ appContext.getFilesDir());
			return Service.START_STICKY;
		}
		// Each command sets the debug flag from its own intent, so an intent without the extra
		// turns off the debug logging that onCreate enabled.
		PushLog.setDebug(intent.getBooleanExtra("debug", false));

		int command = intent.getIntExtra("command", -1);
		PushLog.debug("command==" + command);

		switch (command) {
		case 0: {
			String appPackage = intent.getStringExtra("apppackage");
			int sdkVer = intent.getIntExtra("pushversion", 0);

            // If the calling app reports a push version above this service's 17003, an UPDATE
            // broadcast with is_push_version_new goes to that app and registration is skipped.
            // Example: pushversion 17010 broadcasts and breaks; 17003 or lower falls through to
            // the refresh.
            if (appPackage != null && appPackage.length() != 0) {
                PushLog.debug("CCPushService.onStartCommand sdkVer in app=" + sdkVer + ", sdkVer in service=17003");

                if (sdkVer >= 0 && sdkVer > 17003) {
                    Intent updateServiceIntent = new Intent();
                    updateServiceIntent.setAction("com.cocos.push.service.action.UPDATE");
                    updateServiceIntent.setPackage(appPackage);
                    updateServiceIntent.putExtra("is_push_version_new", true);

                    sendBroadcast(updateServiceIntent);
                    break;
                }
            }
			// Registration is sent right away only when the link is both connected and
			// initialized; otherwise only the config is refreshed.
			AppConfigManager.getInstance(appContext).refresh();

			if (PushStateHandler.connected && PushStateHandler.initialized) {
				CommMethod.sendRegister(appContext);
			}
			break;
		}
		// Outgoing packet: its seq is replaced by nextSeq, it is appended to the cache and saved,
		// then queued as task 7 if initialized; otherwise it only waits in the cache, from where
		// sendNextCachePackage can send it.
		case 1: {
			Bundle b = intent.getExtras();
            PushPacket pack = null;
			if (null != b) {
				pack = (PushPacket) b.get("package");
				if (pack != null) {
					pack.setSeq(nextSeq());

					// Same lock as the synchronized static methods, so this add cannot interleave
					// with removeCachePackage or sendNextCachePackage.
					synchronized (CCPushService.class) {
						if (cachedPackages == null)
							cachedPackages = new ArrayList<PushPacket>();
						cachedPackages.add(pack);
						PushStore.saveCachePackages(this, cachedPackages);
					}

					if (PushStateHandler.initialized) {
						PushTask t = new PushTask(
								7,
								0, 0, pack);
                        CommMethod.execute(t);
					}
				}
			}
			break;
		}
		// Notification tap: cancels the notification, then either opens a URL or starts the app's
		// launcher activity. Local timer taps never carry a URL, so they always launch the app
		// with customParam.
		case 3: {
            int notificationId;
            boolean isLocalTimer;
            isLocalTimer = intent.getBooleanExtra("isLocalTimer", false);
            notificationId = intent.getIntExtra("notificationId", 0);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
            PushLog.debug("CCPushService.onStartCommand COMMAND_NOTIFICATION_ONCLICK. cancel notification "
                    + notificationId);

            final String customParam;
            final String openUrl;
            final boolean needConfirm;

            if (isLocalTimer) {
                customParam = intent.getStringExtra("customParam");
                openUrl = null;
                needConfirm = true;
            } else {
                openUrl = intent.getStringExtra("notifyOnClickOpenUrl");
                needConfirm = intent.getBooleanExtra("notifyOnClickConfirm", true);
                customParam = null;
            }

            try {
                final String pkg = intent.getStringExtra("package");
                PushLog.debug("CCPushService pkg=" + pkg);
                final Intent launcherIntent;
                if (!TextUtils.isEmpty(openUrl)) {
                    String receivedUrl = openUrl.trim();
                    if (receivedUrl.indexOf("http://") != 0 && receivedUrl.indexOf("https://") != 0) {
                        receivedUrl = "http://" + receivedUrl;
                    }

                    // If building or showing the confirm dialog throws, e.g. when a string
                    // resource named here is missing from the host package, the catch opens the
                    // URL without asking.
                    if (needConfirm) {
                        try {
                            final String targetUrl = receivedUrl;
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getResources().getString(getResources().getIdentifier("cc_permit_open_url", "string", getPackageName())));
                            builder.setPositiveButton(
                                    getResources().getString(getResources().getIdentifier("cc_permit", "string", getPackageName())),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                            builder.setNegativeButton(
                                    getResources().getString(getResources().getIdentifier("cc_refuse", "string", getPackageName())),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alertDialog = builder.create();
                            // A service has no activity window, so the dialog is given the system
                            // alert window type to be shown at all.
                            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            alertDialog.show();
                        } catch (Exception e) {
                            PushLog.error("service open dialog exception. " + e.toString());
                            try {
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(receivedUrl));
                                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(viewIntent);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            e.printStackTrace();
                            break;
                        }
                    } else {
                        try {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(receivedUrl));
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(viewIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                } else {
                    // No URL: starts the activity that CommMethod.getLauncherActivity returns for
                    // the package, passing customParam, which is null for server notifications.
                    launcherIntent = new Intent(Intent.ACTION_MAIN);
                    launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launcherIntent.putExtra("customParam", customParam);
                    launcherIntent.setComponent(new ComponentName(pkg, CommMethod
                            .getLauncherActivity(appContext, pkg)));
                    startActivity(launcherIntent);
                    // The click event with appId and msgId is reported only for server
                    // notifications, never for local timers.
                    if (!isLocalTimer) {
                        String appId = intent.getStringExtra("appId");
                        String msgId = intent.getStringExtra("msgId");
                        Map<String, Object> extraMap = new HashMap<String, Object>();
                        extraMap.put("appId", appId);
                        extraMap.put("msgId", msgId);
                        CommMethod.reportEvent("cc_push_notification_onclick", extraMap, true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } break;
        // Builds a local timer from the extras and hands it to LocalTimerManager; a missing time
        // extra becomes 0.
        case 4: {
            LocalTimer pt = new LocalTimer();
            pt.setPackage(intent.getStringExtra("package"));
            pt.setTimeoutAvailable(intent.getBooleanExtra("timeoutAvailable", false));
            pt.setTime(intent.getLongExtra("time", 0L));
            pt.setCustomParam(intent.getStringExtra("customParam"));
            pt.setNotifyTitle(intent.getStringExtra("notifyTitle"));
            pt.setNotifyText(intent.getStringExtra("notifyText"));
            LocalTimerManager.getInstance(getApplicationContext()).addTimer(pt);
            break;
        }
        // localTimerCancelType 1 cancels the single timer described by the extras, and 2 calls
        // cancelTimers with only the package name. Any other value, or a missing package extra,
        // does nothing.
        case 5:{
            int operateType = 0;
            if (intent.hasExtra("localTimerCancelType")) {
                operateType = intent.getIntExtra("localTimerCancelType", 0);
            }
            if (intent.hasExtra("package")) {
                String packageName = intent.getStringExtra("package");
                if (operateType == 1) {
                    LocalTimer pt = new LocalTimer();
                    pt.setPackage(packageName);
                    pt.setTime(intent.getLongExtra("time", 0L));
                    pt.setCustomParam(intent.getStringExtra("customParam"));
                    pt.setNotifyTitle(intent.getStringExtra("notifyTitle"));
                    pt.setNotifyText(intent.getStringExtra("notifyText"));
                    LocalTimerManager.getInstance(getApplicationContext()).cancelTimer(pt);
                } else if (operateType == 2) {
                    LocalTimerManager.getInstance(getApplicationContext()).cancelTimers(packageName);
                }
            }
            break;
        }

        // silentTimeOperateType 1 sets silent time from the first four ints of the silentTime
        // array, and 2 clears it. The result broadcast is sent for any value, including -1 when
        // the extra is missing.
        case 6: {
            int operateType = intent.getIntExtra("silentTimeOperateType", -1);
            String packageName = intent.getStringExtra("package");
            if (operateType == 1) {
                int[] silentTimes = intent.getIntArrayExtra("silentTime");
                SilentTimeManager.getInstance(getApplicationContext()).setSilentTime(packageName, silentTimes[0],
                        silentTimes[1], silentTimes[2], silentTimes[3]);
            } else if (operateType == 2) {
                SilentTimeManager.getInstance(getApplicationContext()).clearSilentTime(packageName);
            }
            CommMethod.sendSilentBroadcast(appContext, "com.cocos.push.service.action.RECEIVE", 1, 0,
                    1008, null, packageName, operateType);
            break;
        }
		}

		return Service.START_STICKY;
	}

	/**
	 * Drops queued handler messages with what 0 through 7, so pending connect, receive and send
	 * work does not run after the drop. It then clears all three flags, so sendPacket returns
	 * false until they are set again.
	 */
	public static void onSocketDisconnect() {
		PushLog.debug("CCPushService :push service.onSocketDisConnect.");

		Handler handler = PushHandlerHolder.getHandler();

		for (int i = 0; i <= 7; i++) {
			handler.removeMessages(i);
		}

		PushStateHandler.registerAllowed = false;
		PushStateHandler.initialized = false;
		PushStateHandler.connected = false;
	}
	
	/**
	 * Asks CommMethod to restart, unregisters the receiver and stops the handler thread, then
	 * kills this process. Static state such as the cache list and the flags is therefore rebuilt
	 * on the next onCreate.
	 */
	@Override
	public void onDestroy() {
		PushLog.info("cocos push service onDestroy");
        CommMethod.restart();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so the call is wrapped.
			unregisterReceiver(networkReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		PushHandlerHolder.quitWorkerThread();
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}
}
