/*
 * Static helpers and a per-process scheduler for a push client: device and app identity gathering,
 * JSON packing and parsing of numbered protocol messages, dispatch of server replies, broadcasts
 * to target apps, and file, compression, hashing and HTTP utilities. Incoming packets go through
 * handlePackage, which parses them with parsePackage and, by message id, updates the shared
 * PushStateHandler flags, saves strategy and app data in PushStore, sends follow-up packets or
 * broadcasts, and schedules states. Periodic work is a list of PushSettings keyed by state number:
 * startTask adds one and posts handler message state + 100, handleCommand runs the state's action,
 * and stopTask posts it again. Network sends go through a single-thread executor, so queued
 * PushTask objects run one at a time in submission order.
 */
package com.cocos.push.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.analytics.sdk.core.ContextHolder;
import com.analytics.sdk.core.EventTracker;
import com.analytics.sdk.core.LogUtil;
import com.cocos.push.service.model.AccountInfo;
import com.cocos.push.service.model.AliasResponse;
import com.cocos.push.service.model.AppEntry;
import com.cocos.push.service.model.AppInfo;
import com.cocos.push.service.model.AppStateResponse;
import com.cocos.push.service.model.DeviceInfo;
import com.cocos.push.service.model.FeedbackMessage;
import com.cocos.push.service.model.HeartbeatResponse;
import com.cocos.push.service.model.HttpResult;
import com.cocos.push.service.model.InitResponse;
import com.cocos.push.service.model.PushMessage;
import com.cocos.push.service.model.RegisterInfo;
import com.cocos.push.service.model.ReportResponse;
import com.cocos.push.service.model.SetTagsRequest;
import com.cocos.push.service.model.SetTagsResponse;
import com.cocos.push.service.model.Strategy;
import com.cocos.push.service.util.DeviceInfoProvider;
import com.cocos.push.service.util.PushLog;
import com.cocos.push.service.util.NetworkState;
import com.cocos.push.service.util.NotifyIconManager;
import com.cocos.push.service.util.PushStore;
import com.cocos.push.service.util.SessionTracker;
import com.cocos.push.service.util.SilentTimeManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommMethod {
	/**
	 * Singleton built on the first getInstance call; the Context passed then is kept for the life
	 * of the process and later contexts are ignored.
	 */
	private static CommMethod instance;
	private Context appContext;
	/**
	 * Scheduled states; startTask removes any entry with the same state before adding, so each
	 * state normally appears once. Guarded by this instance's lock in startTask, stopTask and
	 * cancelAllTasks.
	 */
	private ArrayList<PushSettings> settingsList = new ArrayList<PushSettings>();
	/**
	 * Created lazily and never shut down here; being single-threaded it makes packet sends and
	 * other queued work strictly sequential.
	 */
	private static ExecutorService executor;

	/**
	 * Synchronized so two threads racing on the first call cannot each create an executor.
	 */
	public synchronized static ExecutorService getExecutor() {
		if (CommMethod.executor == null) {
			CommMethod.executor = Executors.newSingleThreadExecutor();
		}
		return CommMethod.executor;
	}

	public static void execute(Runnable r) {
		getExecutor().execute(r);
	}

	private CommMethod(Context context) {
		appContext = context;
	}

	/**
	 * Synchronized lazy creation; later calls return the same object regardless of their context
	 * argument.
	 */
	public static synchronized CommMethod getInstance(Context context) {
		if (CommMethod.instance == null) {
			CommMethod.instance = new CommMethod(context);
		}

		return CommMethod.instance;
	}

	/**
	 * Private preferences file holding the app id and channel that getAppId and getChannel read
	 * back.
	 */
	public static SharedPreferences getConfigPrefs(Context context) {
		return context.getSharedPreferences("CCPushConfig",
				Context.MODE_PRIVATE);
	}

	/**
	 * Same teardown as restart, then state 1 (heartbeat) is scheduled again, which reconnects
	 * through handleCommand when the connection is gone.
	 */
	public static void resetService() {
		PushConnection.stopTransport();
		shutdownService();
		scheduleTask(1);
	}

	/**
	 * Stops the transport and clears every scheduled state without scheduling anything new.
	 */
	public static void restart() {
		PushConnection.stopTransport();
		shutdownService();
	}

	/**
	 * Marks the socket down first, then removes all pending state messages and empties the
	 * settings list.
	 */
	private static void shutdownService() {
		CCPushService.onSocketDisconnect();
		CommMethod.getInstance(CCPushService.appContext).cancelAllTasks();
	}

	/**
	 * Builds each missing parent before the directory itself by recursing on the part before the
	 * last slash. Example: "/x/y/" trims to "/x/y"; if that is absent it calls makeDirs("/x") and
	 * then mkdir("/x/y"). Returns true when the directory already exists.
	 */
	public static boolean makeDirs(String path) {
		// Trailing slashes are trimmed but a lone "/" is kept, so the root is checked as is.
		while (path.endsWith("/") && path.length() > 1) {
			path = path.substring(0, path.length() - 1);
		}

		if (!checkPath(path, true)) {
			int temp = path.lastIndexOf("/");
			// A relative name with no slash that does not yet exist cannot be created here and
			// reports failure.
			if (temp == -1) {
				LogUtil.warn("failed to make dir 1 " + path);
				return false;
			} else {
				String p1 = path.substring(0, temp);
				if (!makeDirs(p1)) {
					LogUtil.warn("failed to make dir 2 " + p1);
					return false;
				}
				File file = new File(path);
				boolean res = file.mkdir();
				if (res == false) {
					LogUtil.warn("failed to make dir 3 " + path);
				}
				return res;
			}
		} else {
			return true;
		}
	}

	public static boolean isSdcardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns false for a missing path; otherwise true only when the kind (directory or not)
	 * matches isDir.
	 */
	public static boolean checkPath(String path, boolean isDir) {
		File file = new File(path);
		if (file.exists() == false) {
			return false;
		}

		if (isDir) {
			return file.isDirectory() == true;
		}

		return file.isDirectory() == false;
	}

	/**
	 * Returns true without touching the disk when a non-directory already exists at path;
	 * otherwise creates the parent directories and then an empty file.
	 */
	public static boolean createFile(String path) throws IOException {
		boolean status = true;

		if (!checkPath(path, false)) {
			int temp = path.lastIndexOf("/");
			if (temp == -1) {
				LogUtil.warn("faild make file 1");
				return false;
			}

			String p = path.substring(0, temp);
			if (!makeDirs(p)) {
				LogUtil.warn("faild make file 2 " + p);
				return false;
			}

			File file = new File(path);
			// createNewFile returns false if something appeared in between, which is passed back
			// as the result.
			if (!file.exists() || !file.isFile()) {
				LogUtil.warn("make new file " + path);
				status = file.createNewFile();
			}
		}

		return status;
	}

	/**
	 * Writes only to an existing file or one createFile just made; an existing directory at path
	 * gives false.
	 */
	public static synchronized boolean writeFile(String path, byte[] bytes)
			throws IOException {
		boolean status = true;
		if (checkPath(path, false) || createFile(path)) {
			File file = new File(path);
			status = writeBytesToFile(file, bytes);
		} else {
			status = false;
		}

		return status;
	}

	/**
	 * Requires the file to exist already and bytes to be non-null, else returns false. The stream
	 * opens with append false, so previous content is replaced.
	 */
	public static synchronized boolean writeBytesToFile(File fp, byte[] bytes)
			throws IOException {
		if (fp == null || fp.exists() == false || fp.isFile() == false) {
			return false;
		}

		if (bytes == null) {
			return false;
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		FileOutputStream fos = new FileOutputStream(fp, false);

		// The whole payload is copied through a same-sized buffer in one read, since a
		// ByteArrayInputStream holds it all in memory.
		byte[] data = new byte[bytes.length];
		bis.read(data, 0, data.length);
		try {
			fos.write(data, 0, bytes.length);
			fos.flush();
		} finally {
			fos.close();
		}

		return true;
	}

	public static synchronized byte[] readFileBytes(String path) throws IOException {
		return readFileBytes(new File(path));
	}

	/**
	 * Reads the whole file in 1000-byte chunks until read returns -1; a missing file raises
	 * FileNotFoundException from the stream constructor.
	 */
	public static synchronized byte[] readFileBytes(File fp) throws IOException {
		if (fp == null) {
			throw new NullPointerException(
					"failed to read file with null fp pointer");
		}

		FileInputStream fis = new FileInputStream(fp);
		byte[] tmpData = new byte[1000];
		BufferedInputStream bis = new BufferedInputStream(fis, 1000);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			while (true) {
				int len = bis.read(tmpData, 0, 1000);
				if (len < 0) {
					break;
				}

				bos.write(tmpData, 0, len);
			}
		} finally {
			bis.close();
		}

		return bos.toByteArray();
	}

	/**
	 * Depth-first walk that adds absolute paths of non-directories only; a directory whose listing
	 * fails (null) is skipped silently.
	 */
	public static void collectFiles(File file, List<String> fileList) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; ++i) {
					collectFiles(files[i], fileList);
				}
			}
		} else {
			fileList.add(file.getAbsolutePath());
		}
	}

	/**
	 * Refuses a directory that still has entries and returns false; files and empty directories
	 * are removed by File.delete.
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		if (file.isDirectory() && file.list().length > 0) {
			return false;
		}

		return file.delete();
	}

	@SuppressLint("NewApi")
	public static String getDeviceId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId != null && !"".equals(androidId)) {
			return androidId;
		}

		// Device ID
		TelephonyManager telephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyMgr != null) {
			androidId = telephonyMgr.getDeviceId();
		}

		if (androidId != null && "".equals(androidId) == false) {
			return androidId;
		}

		// Mac address
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		androidId = wifiInfo.getMacAddress();
		
		if (androidId != null && !"".equals(androidId)) {
			return androidId;
		}


		// Build.SERIAL
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			androidId = Build.SERIAL;
		} else {
			// The generated id is "EMULATOR" plus 32 characters, 40 characters in all.
			StringBuffer deviceId = new StringBuffer();
			deviceId.append("EMULATOR");

			SharedPreferences prefer = context.getSharedPreferences("Joy",
					Context.MODE_PRIVATE);
			androidId = prefer.getString("ckid", null);
			if (androidId == null || androidId.equals("")) {

				// Generate a random ckid and keep it
				for (int i = 0; i < 32; ++i) {
					// (int)(Math.random() * 100) lies in 0..99 and % 30 maps it to 0..29, so only
					// the first 30 characters of the pool are ever picked; for example 0.57 gives
					// 57 % 30 = 27.
					deviceId.append("1234567890abcdefghijklmnopqrstuvw".charAt(
							(int) (Math.random() * 100) % 30));
				}
				androidId = deviceId.toString();
				SharedPreferences.Editor ed = prefer.edit();
				ed.putString("ckid", androidId);
				ed.commit();
			}
		}
		return androidId;
	}

	/**
	 * Delegates to DeviceInfoProvider; used as the dvid field of the register message.
	 */
	public static String getCocosCid(Context context) {
		return DeviceInfoProvider.getInstance().getInfo(context);
	}
	
	/**
	 * Reads a value from the app's manifest meta-data; String.valueOf turns a numeric meta-data
	 * value into text, and a missing key or lookup failure gives "".
	 */
	public static String getCocosCid2(Context context) {
		String id = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
            	Object objId = appInfo.metaData.get("cocos_cid");
            	if (objId != null) {
            		id = String.valueOf(objId);
            	}
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return id;
	}
	
	/**
	 * Same manifest meta-data lookup as getCocosCid2 with a different key; "" when absent or on
	 * failure.
	 */
	public static String getCocosAid(Context context) {
		String id = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
            	Object objId = appInfo.metaData.get("cocos_aid");
            	if (objId != null) {
            		id = String.valueOf(objId);
            	}
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return id;
	}

	/**
	 * An empty name returns false without asking the package manager; NameNotFoundException is the
	 * expected not-installed case and is swallowed.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean ret = false;
		if (!TextUtils.isEmpty(packageName)) {
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
				if (null != packageInfo) {
					ret = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Checks only the package of the top activity of the single most recent task; any failure,
	 * including an empty task list, gives false.
	 */
	public static boolean isAppForeground(Context context, String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			try {
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
				ComponentName topActivity = runningTaskInfos.get(0).topActivity;
				if (packageName.equals(topActivity.getPackageName())) {
					return true;
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * The ver field is the fixed string "1.0.2" regardless of the app's own version.
	 */
	public static RegisterInfo buildRegisterInfo(
			Context context) {
		RegisterInfo info = new RegisterInfo();
		info.setCkid(getDeviceId(context));
		info.setDvid(getCocosCid(context));
		info.setVer("1.0.2");
		return info;
	}

	/**
	 * The device report (2002): this device's fields and the apps registered with the service.
	 */
	public static DeviceInfo buildDeviceInfo(Context context) {
		RegisterInfo registerInfo = buildRegisterInfo(context);
		DeviceInfo info = new DeviceInfo();
		info.setCkid(registerInfo.getCkid());
		info.setDvid(registerInfo.getDvid());
		info.setVer(registerInfo.getVer());
		info.setOsVersion(getOsVersion());
		info.setDeviceType(getModel());
		info.setDeviceTypeName(Build.DEVICE);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		info.setScreenRes(metrics.widthPixels + "x" + metrics.heightPixels);
		info.setCountryCode(getCountryCode(context));
		info.setLanguage(getLanguage(context));
		info.setMacAddress(getMacAddress(context));
		info.setImei(getImei(context));
		info.setImsi(getImsi(context));
		info.setBrand(getManufacturer());
		info.setSim(getOperatorId(context));
		info.setNet(NetworkState.getInstance().getNetworkType());
		info.setAppList(PushStore.getAppList(context));
		return info;
	}

	/**
	 * Filled from the CCPushConfig preferences and the package manager; the action field is left
	 * unset here.
	 */
	public static AppInfo buildAppInfo(Context context) {
		AppInfo info = new AppInfo();
		// 游戏 ID
		info.setAppId(getAppId(context));
		// 获取包名
		info.setPkg(getPackageName(context));
		// 游戏版本
		info.setGameVer(CommMethod.getVersionName(context));
		// 渠道名
		info.setChannel(getChannel(context));
		return info;
	}

	/**
	 * Only app id and package are set; the alias is added by the caller and packToJson sends ""
	 * when it is null.
	 */
	public static AccountInfo buildAccountInfo(Context context) {
		AccountInfo info = new AccountInfo();
		// 游戏 ID
		info.setAppId(getAppId(context));
		// 获取包名
		info.setPkg(getPackageName(context));
		return info;
	}

	/**
	 * Serializes the request object for msgId into the JSON body; the object must be the type each
	 * case casts to, or the ClassCastException is caught and null is returned. A msgId with no
	 * case yields "{}".
	 */
	public static String packToJson(int msgId, Object object) {
		JSONObject jBody = new JSONObject();
		try {
			switch (msgId) {
			case 2002: {
				DeviceInfo info = (DeviceInfo) object;
				jBody.put("ckid", info.getCkid());
				jBody.put("dvid", info.getDvid());
				jBody.put("ver", info.getVer());
				jBody.put("osv", info.getOsVersion());
				jBody.put("dt", info.getDeviceType());
				jBody.put("dtn", info.getDeviceTypeName());
				jBody.put("sr", info.getScreenRes());
				jBody.put("cc", info.getCountryCode());
				jBody.put("lang", info.getLanguage());
				jBody.put("mac", info.getMacAddress());
				jBody.put("imei", info.getImei());
				jBody.put("imsi", info.getImsi());
				jBody.put("brand", info.getBrand());
				jBody.put("sim", info.getSim());
				jBody.put("net", info.getNet());

				// Apps registered on this device, each packed as appid, gamever, channel and pkg.
				List<AppEntry> appList = info.getAppList();
				if (appList != null && appList.size() > 0) {
					JSONArray aAppList = new JSONArray();
					for (int i = 0; i < appList.size(); ++i) {
						AppEntry entry = appList.get(i);
						JSONObject jEntry = new JSONObject();

						jEntry.put("appid", entry.getAppId());
						jEntry.put("gamever", entry.getGameVer());
						jEntry.put("channel", entry.getChannel());
						jEntry.put("pkg", entry.getPkg());
						aAppList.put(jEntry);
					}

					jBody.put("applist", aAppList);
				} else {
					// org.json's put with a null value removes the key, so an empty list leaves
					// "applist" out of the body entirely.
					jBody.put("applist", null);
				}
			}
				break;
			case 1001: {
				RegisterInfo info = (RegisterInfo) object;
				jBody.put("ckid", info.getCkid());
				jBody.put("dvid", info.getDvid());
				jBody.put("ver", info.getVer());
			}
				break;
			case 1003: {
				AppInfo info = (AppInfo) object;
				jBody.put("appid", info.getAppId());
				jBody.put("pkg", info.getPkg());
				jBody.put("gamever", info.getGameVer());
				jBody.put("channel", info.getChannel());
				jBody.put("action", info.getAction());
			}
				break;
			case 1006: {
				FeedbackMessage msg = (FeedbackMessage) object;
				jBody.put("ret_code", msg.getRetCode());
				jBody.put("ret_msg", msg.getRetMsg());
				// The reply echoes the server's appid, context and message id so the server can
				// match it to the push it sent; the id is nested under "msg".
				jBody.put("appid", msg.getAppId());
				jBody.put("context", msg.getContext());
				JSONObject jMsg = new JSONObject();
				jMsg.put("msgid", msg.getMsgId());
				jBody.put("msg", jMsg);
			}
				break;
			case 1004: {
				SetTagsRequest tagsReq = (SetTagsRequest) object;
				jBody.put("appid", tagsReq.getAppId());
				jBody.put("cmd", tagsReq.getCmd());
				jBody.put("pkg", tagsReq.getPkg());

				List<String> tags = tagsReq.getTags();
				if (tags != null && tags.size() > 0) {
					JSONArray jTags = new JSONArray();
					for (String tag : tags) {
						jTags.put(tag);
					}

					jBody.put("tags", jTags);
				} else {
					// As with applist, putting null drops "tags" from the body when the list is
					// null or empty.
					jBody.put("tags", null);
				}
			}
				break;
			case 1005: {
				AccountInfo aliasReq = (AccountInfo) object;
				jBody.put("appid", aliasReq.getAppId());
				jBody.put("pkg", aliasReq.getPkg());
				String alias = aliasReq.getAlias();
				// A null alias is sent as "", which keeps the key present in the body.
				if (alias == null) {
					alias = "";
				}
				jBody.put("alias", alias);
			}
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return jBody.toString();
	}

	/**
	 * Builds the typed response for msgId from a JSON body; missing fields fall back to -1 for
	 * ret_code and "" or 0 elsewhere. Malformed JSON, a failing getter or an unhandled msgId all
	 * return null.
	 */
	public static Object parsePackage(int msgId, String jsonBodyStr) {
		try {
			JSONObject jBody = new JSONObject(jsonBodyStr);
			switch (msgId) {
			case 1001: {
				InitResponse data = new InitResponse();
				// The inner catch returns whatever fields were set before the failure, so an init
				// reply with a bad strategy still carries its ret_code.
				try {
					data.setRetCode(jBody.has("ret_code") ? jBody
							.getInt("ret_code") : -1);
					if (jBody.has("strategy")) {
						JSONObject job = jBody.getJSONObject("strategy");
						data.setInterval(job.has("interval") ? job.getInt("interval")
								: 0);
						data.setTimeout(job.has("timeout") ? job.getInt("timeout") : 0);
						data.setRetrys(job.has("retrys") ? job.getInt("retrys") : 0);
					}
					return data;
				} catch (Exception ex) {
					ex.printStackTrace();
					return data;
				}
			}
			case 1002: {
				HeartbeatResponse data = new HeartbeatResponse();

				int retCode = jBody.has("ret_code") ? jBody.getInt("ret_code")
						: -1;

				// Strategy values absent from the reply default to 0 here and are then saved as
				// the new strategy by handlePackage.
				if (jBody.has("strategy")) {
					JSONObject job = jBody.getJSONObject("strategy");
					data.setInterval(job.has("interval") ? job
							.getInt("interval") : 0);
					data.setTimeout(job.has("timeout") ? job.getInt("timeout")
							: 0);
					data.setRetrys(job.has("retrys") ? job.getInt("retrys")
							: 0);
				}
				return data;
			}
			case 1003: {
				AppStateResponse data = new AppStateResponse();
				data.setRetCode(jBody.has("ret_code") ? jBody.getInt("ret_code")
						: -1);
				data.setAppId(jBody.has("appid") ? jBody.getString("appid") : "");
				data.setPkg(jBody.has("pkg") ? jBody.getString("pkg") : "");
				data.setAction(jBody.has("action") ? jBody.getString("action")
						: "");
				return data;
			}
			case 2002: {
				ReportResponse data = new ReportResponse();
				// The report reply's ret_code and ret_msg are read but not stored; the returned
				// object is always empty.
				if (jBody.has("ret_code") && jBody.has("ret_msg")) {
					int retCode = jBody.getInt("ret_code");
					String retMsg = jBody.getString("ret_msg");
				}
				return data;
			}
			case 1006: {
				// Push body: appid, context and pkg at top level, the id and texts under "msg",
				// and display options in "options".
				PushMessage data = new PushMessage();
				data.setAppId(jBody.has("appid") ? jBody.getString("appid") : "");
				data.setContext(jBody.has("context") ? jBody.getString("context") : "");
				data.setPkg(jBody.has("pkg") ? jBody.getString("pkg") : "");

				if (jBody.has("msg")) {
					JSONObject jMsg = jBody.getJSONObject("msg");
					data.setMsgId(jMsg.has("msgid") ? jMsg.getString("msgid") : "");

					if (jMsg.has("content")) {
						JSONObject jContent = jMsg.getJSONObject("content");
						data.setTitle(jContent.has("title") ? jContent.getString("title") : "");
						data.setContent(jContent.has("msg") ? jContent.getString("msg") : "");
						data.setAppMsg(jContent.has("appmsg") ? jContent.getString("appmsg") : "");
					}
					// Defaults before options are applied: system alert style and a removable
					// notification.
					data.setCustomAlert(false);
					data.setAlertDelete(true);

					if (jBody.has("options")) {
						// options is read as text and parsed again as its own JSON object.
						String optionsStr = jBody.getString("options");
						JSONObject jOptions = new JSONObject(optionsStr);
						// A debug entry makes the other options ignored; the message is marked
						// debug only when flag equals "silent", and handlePackage then drops it
						// after acknowledging it.
						if (jOptions.has("debug")) {
							JSONObject jDebug = jOptions.getJSONObject("debug");
							if (jDebug.has("flag")) {
								data.setDebug("silent".equals(jDebug.getString("flag")));
							}
						} else {
							if (jOptions.has("icon")) {
								String iconUrl = jOptions.getString("icon");
								if (!TextUtils.isEmpty(iconUrl)) {
									data.setIconUrl(iconUrl);
								} else {
									PushLog.error(String.valueOf(data.getMsgId()) + ", notifitation push has icon, but icon is empty.");
								}
							}						
							
							if (jOptions.has("on_click")) {
								JSONObject jOnClick = jOptions.getJSONObject("on_click");
								if (jOnClick.has("open_url")) {
									JSONObject jOpenUrl = jOnClick.getJSONObject("open_url");
									if (jOpenUrl.has("url")) {
										data.setOpenUrl(jOpenUrl.getString("url"));
									}
									if (jOpenUrl.has("confirm")) {
										// Confirmation is on only for the exact value "yes".
										data.setOnClickConfirm("yes".equals(jOpenUrl.getString("confirm")));
									}
								}
							}
							// Any alert object switches to custom alert; sound and vibrate default
							// to on when their keys are missing, and only "yes" turns them on when
							// present.
							if (jOptions.has("alert")) {
								data.setCustomAlert(true);
								JSONObject jAlert = jOptions.getJSONObject("alert");
								if (jAlert.has("sound")) {
									data.setAlertSound("yes".equals(jAlert.getString("sound")));
								} else {
									data.setAlertSound(true);
								}
								if (jAlert.has("vibrate")) {
									data.setAlertVibrate("yes".equals(jAlert.getString("vibrate")));
								} else {
									data.setAlertVibrate(true);
								}
								if (jAlert.has("delete")) {
									// Unlike sound and vibrate, delete stays on for any value
									// except the exact string "no".
									data.setAlertDelete(!"no".equals(jAlert.getString("delete")));
								} else {
									data.setAlertDelete(true);
								}
							}
						}
					}
				}

				return data;
			}
			case 1004: {
				SetTagsResponse data = new SetTagsResponse();
				int retCode = jBody.has("ret_code") ? jBody.getInt("ret_code") : -1;
				data.setRetCode(retCode);
				data.setCmd(jBody.has("cmd") ? jBody.getString("cmd") : "");
				data.setPkg(jBody.has("pkg") ? jBody.getString("pkg") : "");
				
				// An absent or empty array is stored as null, not as an empty list; the same holds
				// for failed_tags.
				if (jBody.has("succeed_tags")) {	
					JSONArray jTags = jBody.getJSONArray("succeed_tags");
					if (jTags != null && jTags.length() > 0) {
						ArrayList<String> tags = new ArrayList<String>();
						for (int i = 0; i < jTags.length(); ++i) {
							tags.add(jTags.getString(i));
						}

						data.setSucceedTags(tags);
					} else {
						data.setSucceedTags(null);
					}
				} else {
					data.setSucceedTags(null);
				}
				if (jBody.has("failed_tags")) {	
					JSONArray jFailedTags = jBody.getJSONArray("failed_tags");
					if (jFailedTags != null && jFailedTags.length() > 0) {
						ArrayList<String> failedTags = new ArrayList<String>();
						for (int i = 0; i < jFailedTags.length(); ++i) {
							failedTags.add(jFailedTags.getString(i));
						}

						data.setFailedTags(failedTags);
					} else {
						data.setFailedTags(null);
					}
				} else {
					data.setFailedTags(null);
				}
				return data;
			}
			case 1005: {
				AliasResponse data = new AliasResponse();
				int retCode = jBody.has("ret_code") ? jBody.getInt("ret_code") : -1;
				data.setRetCode(retCode);
				data.setAlias(jBody.has("alias") ? jBody.getString("alias") : "");
				data.setPkg(jBody.has("pkg") ? jBody.getString("pkg") : "");
				return data;
			}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Dispatches one incoming packet by message id. Replies to queued client requests (1003 for
	 * non-register actions, 1004, 1005) are forwarded to the owning app and then removed from the
	 * cache queue so the next cached request is sent. Server pushes (1006) are acknowledged,
	 * de-duplicated and shown or forwarded.
	 */
	public static void handlePackage(PushPacket pack) {
		if (pack == null) {
			PushLog.error("CCPackageHandler.handle() pack==null");
			return;
		}

		switch (pack.getMsgId()) {
		case 1001: {
			PushLog.debug("message init");
			InitResponse ir = (InitResponse) parsePackage(
					1001, pack.getData());
			// A missing reply or non-zero ret_code schedules state 4, which retries via
			// handleCommand, and nothing else changes.
			if (ir == null || ir.getRetCode() != 0) {
				PushLog.info("Cocos Push SDK init failed!");
				// 循环初始化
				CommMethod.scheduleTask(4);
				return;
			}

			// 初始化成功
			PushStateHandler.registerAllowed = true;
			if (PushStateHandler.serverQueue != null) {
				PushStateHandler.serverQueue.clear();
			}
			PushStateHandler.connectRound = 0;

			SessionTracker.refresh(CCPushService.appContext);

			Strategy strategy = new Strategy();
			strategy.setInterval(ir.getInterval());
			strategy.setTimeout(ir.getTimeout());
			strategy.setRetrys(ir.getRetrys());

			// The strategy from the init reply replaces the stored one; absent fields were parsed
			// as 0.
			PushStore.saveStrategy(CCPushService.appContext, strategy);

			// 发送注册消息
			CommMethod.sendRegister(CCPushService.appContext);
			// State 2 sends the device report and then schedules the heartbeat, so heartbeats
			// begin only after a successful init.
			CommMethod.scheduleTask(2);
		}
			break;
		case 1002: {
			PushLog.debug("message heart beat");
			HeartbeatResponse hr = (HeartbeatResponse) parsePackage(
					1002,
					pack.getData());
			if (hr != null) {
				SessionTracker.refresh(CCPushService.appContext);

				Strategy strategy = new Strategy();
				strategy.setInterval(hr.getInterval());
				strategy.setTimeout(hr.getTimeout());
				strategy.setRetrys(hr.getRetrys());

				PushStore.saveStrategy(CCPushService.appContext, strategy);
			}
		}
			break;
		case 1003: {
			PushLog.debug("message set app state");
			AppStateResponse ret = (AppStateResponse) parsePackage(
					1003,
					pack.getData());

			if (ret != null) {
				// A register reply saves the app info for the replied package and records that
				// package; if app info is then found, registration continues with another
				// sendRegister, otherwise initialization is marked complete and the cache queue is
				// resumed.
				if ("register".equals(ret.getAction())) {
					if (ret.getRetCode() == 0) {
						AppInfo appInfo = PushStore.getAppInfo(
								CCPushService.appContext, ret.getPkg());
						PushStore.saveAppInfo(CCPushService.appContext, appInfo);
						PushStore.savePackageName(CCPushService.appContext, ret.getPkg());
						boolean bChanged = false;
						if (PushStore.getAppInfo(CCPushService.appContext) != null) {
							bChanged = true;
							sendRegister(CCPushService.appContext);
						}
						if (bChanged == false) {
							PushLog.info("Cocos Push SDK init Success!");
							PushStateHandler.initialized = true;
							CCPushService.sendNextCachePackage();
						}
					} else {
						// A failed register is retried only when stored app info exists; otherwise
						// nothing more happens for this reply.
						if (PushStore.getAppInfo(CCPushService.appContext) != null) {
							sendRegister(CCPushService.appContext);
						}
					}
				} else {
					// Any other action is forwarded to the app named in the reply, as an explicit
					// broadcast, with the raw body.
					sendBroadcast(
							CCPushService.appContext,
							"com.cocos.push.service.action.RECEIVE",
							2,
							0,
							pack.getMsgId(),
							pack.getData(), ret.getPkg());

					CCPushService.removeCachePackage(pack.getSeq());
					CCPushService.sendNextCachePackage();
				}
			}

		}
			break;
		case 1004: {
			PushLog.debug("message set tags");
			SetTagsResponse ret = (SetTagsResponse) parsePackage(
					1004,
					pack.getData());
			if (ret != null) {
				sendBroadcast(CCPushService.appContext,
						"com.cocos.push.service.action.RECEIVE",
						2, 0, pack.getMsgId(),
						pack.getData(), ret.getPkg());
			}
			
			// The cached request is removed even when the reply failed to parse, so a bad reply
			// does not block the queue.
			CCPushService.removeCachePackage(pack.getSeq());
			CCPushService.sendNextCachePackage();
		}
			break;
		case 1005: {
			PushLog.debug("message set account");
			AliasResponse ret = (AliasResponse) parsePackage(
					1005,
					pack.getData());
			if (ret != null) {
				sendBroadcast(CCPushService.appContext,
						"com.cocos.push.service.action.RECEIVE",
						2, 0, pack.getMsgId(),
						pack.getData(), ret.getPkg());
			}
			
			CCPushService.removeCachePackage(pack.getSeq());
			CCPushService.sendNextCachePackage();
		}
			break;
		case 1006: {
			PushLog.debug("message push");
			final PushMessage ret = (PushMessage) parsePackage(
					1006,
					pack.getData());
			if (ret == null) {
				PushLog.error("receive push msg. ret=null");
				return;
			}
			
			// 收到 PUSH 消息, 发送 FEEDBACK 到后台
			int sequenceId = pack.getSeq();
			PushLog.debug("send feedback push msg request.");
			// The acknowledgment is sent only while connected and registered; otherwise the push
			// is still processed below without it.
			if (PushStateHandler.connected && PushStateHandler.registerAllowed) {
				FeedbackMessage info = new FeedbackMessage();
				info.setAppId(ret.getAppId());
				info.setContext(ret.getContext());
				info.setMsgId(ret.getMsgId());
				info.setRetCode(0);
				info.setRetMsg("success.");
				PushPacket feedbackPack = new PushPacket(
						1006,
						CommMethod
								.packToJson(1006, info));
				feedbackPack.setSeq(sequenceId);
				CommMethod.execute(new PushTask(
						7, 0, 0, feedbackPack));
			}

			Map<String, Object> mapValues = new HashMap<String,Object>();
			mapValues.put("appId", ret.getAppId());
			mapValues.put("msgId", ret.getMsgId());

			CommMethod.reportEvent("cc_push_receive_push", mapValues, true);

			// The id set lives in a static field for the process lifetime, so a repeat is caught
			// only until the process ends. The check comes after the feedback, so repeats are
			// still acknowledged.
			if (PushStore.receivedMsgIds == null) {
				PushStore.receivedMsgIds = new HashSet<String>();
			}
			if (PushStore.receivedMsgIds.contains(ret.getMsgId())) {
				CommMethod.reportEvent("cc_push_repeated_msgid", mapValues, true);
				return;
			}
			PushStore.receivedMsgIds.add(ret.getMsgId());
			
			// Debug pushes stop here after being acknowledged and recorded, and are never shown.
			if (ret.getDebug()) {
				CommMethod.reportEvent("cc_push_receive_debug_push", mapValues, true);
				return;
			}

			if (TextUtils.isEmpty(ret.getPkg())) {			
				CommMethod.reportEvent("cc_push_parse_body_exception", mapValues, true);
				return;
			}

			// is app installed
			if (!isPackageInstalled(CCPushService.appContext, ret.getPkg())) {
				PushLog.debug("receive push. Target app is not found.");		
				CommMethod.reportEvent("cc_push_pkg_not_exist", mapValues, true);				
				return;
			}

			// An app message takes priority over notification text: it is broadcast to the target
			// app and no notification is shown.
			if (!TextUtils.isEmpty(ret.getAppMsg())) {
				sendBroadcast(CCPushService.appContext,
						"com.cocos.push.service.action.MESSAGE",
						2, 0, pack.getMsgId(),
						pack.getData(), ret.getPkg());

				CommMethod.reportEvent("cc_push_message_broadcast", mapValues, true);	
				return;
			}

			// When the target app is on top nothing is shown, and no sound or vibration occurs.
			if (!TextUtils.isEmpty(ret.getContent())) {
				// 程序在后台，就展示出消息(通知栏提示)。否则，不启动（不响铃，不震动）
				boolean isRunning = isAppForeground(CCPushService.appContext, ret.getPkg());
				if (isRunning) {
					mapValues.put("reason", "foreground");
					PushLog.debug("receive notification push msg. Target app is Running. msg=" + ret.getContent());		
					CommMethod.reportEvent("cc_push_not_show_notification", mapValues, true);	
					return;
				} 

				CommMethod.reportEvent("cc_push_show_notification", mapValues, true);	
				// An empty title falls back to the target app's label, or "" if that cannot be
				// read.
				if (TextUtils.isEmpty(ret.getTitle())) {
					ret.setTitle(CommMethod.getAppLabel(CCPushService.appContext, ret.getPkg()));
				}
				
				if (!TextUtils.isEmpty(ret.getIconUrl())) {
					// With an icon URL the notification waits for the icon download; on failure it
					// is only logged and no notification is sent.
					NotifyIconManager.getInstance(CCPushService.appContext).loadIcon(ret.getIconUrl(), 
							new NotifyIconManager.IconCallback() {
								
								@Override
								public void onFinish(boolean success) {
									if (success) {
										sendNotification(
												CCPushService.appContext,
												"com.cocos.push.service.action.notification.SHOW",
												ret);
									} else {
										PushLog.debug("CCPackageHandler CCNotifyIconManager.getIconAndSaveToCache OnFinish ret="+success);
									}
								}
							});
				} else {
					sendNotification(
							CCPushService.appContext,
							"com.cocos.push.service.action.notification.SHOW",
							ret);
				}		
				return;
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Queues PushTask(8) only when the network type is not "none".
	 */
	public static void getOnlineStatus() {
		if (NetworkState.getInstance().getNetworkType() != "none") {
			CommMethod
					.execute(new PushTask(8));
		}
	}

	/**
	 * The broadcast is limited to packageName via setPackage, so only that app's receivers get the
	 * extras.
	 */
	public static void sendBroadcast(Context context, String act,
			int sendFlag, int retCode, int msgId, String data,
			String packageName) {
		Intent intent = new Intent();
		intent.setAction(act);
		intent.putExtra("send_flag", sendFlag);
		intent.putExtra("error_code", retCode);
		intent.putExtra("msg_id", msgId);
		intent.putExtra("package_body", data);
		intent.setPackage(packageName);
		context.sendBroadcast(intent);
	}

	/**
	 * Sends the notification request to the target app only; the receiving app builds the visible
	 * notification from these extras.
	 */
	public static void sendNotification(Context context, String act,
			PushMessage data) {
		Intent intent = new Intent();
		intent.setAction(act);
		

		intent.putExtra("is_local_timer", false); // 表示是服务端推送的通知
		intent.setPackage(data.getPkg());
		intent.putExtra("notify_title", data.getTitle());
		intent.putExtra("notify_text", data.getContent());
		intent.putExtra("package", data.getPkg());
		intent.putExtra("notify_Appid", data.getAppId());
		intent.putExtra("notify_Msgid", data.getMsgId());
		intent.putExtra("notify_on_click_open_url", data.getOpenUrl());
		intent.putExtra("notify_on_click_confirm", data.getOnClickConfirm());
		
		// Forced silence for this package overrides the push's alert settings: custom alert on
		// with sound and vibrate off. The delete flag still comes from the push.
		if (SilentTimeManager.getInstance(context).isForceSilent(data.getPkg())) {
			intent.putExtra("notify_custom_alert", true);
			intent.putExtra("notify_alert_sound", false);
			intent.putExtra("notify_alert_vibrate", false);
		} else {
			intent.putExtra("notify_custom_alert", data.getCustomAlert());
			intent.putExtra("notify_alert_sound", data.getAlertSound());
			intent.putExtra("notify_alert_vibrate", data.getAlertVibrate());
		}
		intent.putExtra("notify_alert_delete", data.getAlertDelete());
		if (!TextUtils.isEmpty(data.getIconUrl())) {
			intent.putExtra("notifyCustomIconUrl", data.getIconUrl());
		}

		context.sendBroadcast(intent);
	}
	
	/**
	 * send_flag and msg_id are fixed at 1 and 1008 whatever the sendFlag and msgId arguments are;
	 * the silent-time operation type travels as an extra.
	 */
	public static void sendSilentBroadcast(Context context,
			String broadcastAction, int sendFlag, int retCode, int msgId, String data,
			String packageName, int pushSilentOperateType) 
	{
		Intent intent = new Intent();

		intent.setAction(broadcastAction);
		intent.putExtra("send_flag", 1);
		intent.putExtra("error_code", retCode);
		intent.putExtra("msg_id", 1008);
		intent.putExtra("package_body", data);
		intent.putExtra("silentTimeOperateType", pushSilentOperateType);

		intent.setPackage(packageName);
		context.sendBroadcast(intent);
	}

	

	/**
	 * The handler message code is state + 100, for example state 2 gives 102. Pending messages
	 * with that code are removed first, so each state has at most one pending message.
	 */
	private static void scheduleMessage(int state, long delayMillis) {
		PushHandlerHolder.getHandler().removeMessages(state + 100);
		PushHandlerHolder.getHandler().sendEmptyMessageDelayed(state + 100,
				delayMillis);
	}

	/**
	 * Uses the singleton built on CCPushService.appContext, so the service context must be set
	 * before any state is scheduled.
	 */
	public static void scheduleTask(int state) {
		CommMethod.getInstance(CCPushService.appContext).startTask(state);
	}

	/**
	 * Replaces any entry for the same state with a freshly built one that inherits the old entry's
	 * type, then posts the state's handler message after getTimeMillis milliseconds. A state of -1
	 * or one createTask does not know (outside 0..4) adds nothing.
	 */
	public synchronized void startTask(int state) {
		if (state == -1)
			return;

		int type = 0;

		if (settingsList != null) {
			for (final PushSettings connSettings : settingsList) {
				if (connSettings.getState() == state) {
					type = connSettings.getType();
					// Removing inside the for-each is followed at once by break, so the iterator
					// is not advanced after the change.
					settingsList.remove(connSettings);
					break;
				}
			}
		}

		PushSettings settings = createTask(state, type);
		if (settings != null && settingsList != null) {
			if (!settingsList.contains(settings)) {
				try {
					settingsList.add(settings);
					long when = settings.getTimeMillis();
					// A delay of 0 or less adds the entry without posting a message, so it does
					// not fire until something else posts it.
					if (when > 0) {
						scheduleMessage(settings.getState(), when);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Maps state numbers to settings classes: 0 init, 1 heartbeat, 2 report, 3 register, 4 retry;
	 * any other state gives null.
	 */
	public PushSettings createTask(int state, int type) {
		PushSettings settings = null;
		switch (state) {
		case 0:
			settings = new InitSettings(this, appContext, type);
			break;
		case 1:
			settings = new HeartbeatSettings(this, appContext, type);
			break;
		case 2:
			settings = new ReportSettings(this, appContext, type);
			break;
		case 3:
			settings = new RegisterSettings(this, appContext, type);
			break;
		case 4:
			settings = new RetrySettings(this, appContext, type);
			break;
		}

		return settings;
	}

	/**
	 * Finds the first entry with this state and, when it is enabled with a positive delay, posts
	 * its message again; the entry stays in the list, so this is what makes a state repeat.
	 */
	public synchronized void stopTask(int state) {
		if (state == -1)
			return;

		PushSettings settings = null;
		for (Iterator<PushSettings> it = settingsList.iterator(); it.hasNext();) {
			settings = it.next();
			if (settings.getState() == state)
				break;
			settings = null;
		}
		if (settings != null) {
			if (settings.isEnabled()) {
				long when = settings.getTimeMillis();
				if (when > 0) {
					scheduleMessage(settings.getState(), when);
				}
			}
		}
	}

	/**
	 * Removes pending handler messages for every listed state before clearing the list, so no
	 * stale state fires afterwards.
	 */
	public synchronized void cancelAllTasks() {
		if (settingsList == null)
			return;

		for (final PushSettings connSettings : settingsList) {
			if (connSettings != null) {
				int state = connSettings.getState();
				PushHandlerHolder.getHandler().removeMessages(state + 100);
			}
		}

		settingsList.clear();
	}

	/**
	 * Runs the command of a scheduled state (message state + 100), then re-posts the state with
	 * stopTask when it repeats. Heartbeat (1) and retry (4) connect again when the connection is
	 * gone; report (2) sends the device report and starts the heartbeats; register (3) sends the
	 * register again; init (0) and retry (4) send the init.
	 */
	public void handleCommand(int state) {
		// When disconnected, heartbeat and retry hand off to PushTask(0) and return before
		// stopTask, so they are not re-posted from here.
		if ((state == 1 || state == 4) && !PushStateHandler.connected) {
			execute(new PushTask(0));
			return;
		}
		switch (state) {
		case 1:
			// A heartbeat carries no body; the reply (1002) refreshes the session and the stored
			// strategy.
			PushConnection.sendPacket(new PushPacket(1002, null));
			break;
		case 2:
			PushConnection.sendPacket(new PushPacket(2002, packToJson(2002, buildDeviceInfo(appContext))));
			scheduleTask(1);
			break;
		case 3:
			sendRegister(appContext);
			break;
		// States 0 and 4 while connected, and any other state, reach getOnlineStatus, which queues
		// PushTask(8) when a network is present.
		default:
			getOnlineStatus();
			break;
		}
		// Re-posts the state if its settings are enabled with a positive delay; report (2) also
		// starts the heartbeat through scheduleTask(1) above.
		stopTask(state);
	}

	/**
	 * Passes an empty second argument and true as the last argument to the tracker for every
	 * event, whatever bRealtime is.
	 */
	public static void reportEvent(String eventName, Map<String, Object> mapValues, boolean bRealtime) {
		
		EventTracker.getInstance().onEvent(eventName, "", mapValues, true);
	}

	/**
	 * Keys and String values are URL-encoded as UTF-8 (for example "a b" becomes "a+b"); other
	 * values are stored unchanged. A key whose put fails is logged and left out.
	 */
	public static synchronized JSONObject mapToJsonObj(Map<String, Object> mapValues) {
		JSONObject jObj = new JSONObject();
		for (Map.Entry<String, Object> entry : mapValues.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			try {
				if (value instanceof String) {
					jObj.put(URLEncoder.encode(key, "UTF-8"), URLEncoder.encode((String) value, "UTF-8"));
				} else {
					jObj.put(URLEncoder.encode(key, "UTF-8"), value);
				}
			} catch (Exception ex) {
				LogUtil.error("mapToJsonObj error, " + ex.getMessage());
			}
		}
		return jObj;
	}

	/**
	 * Sends the app register request (1003) only when a network, a connection and registerAllowed
	 * are all present; otherwise state 3 is scheduled to try again. Stored app info without the
	 * "register" action means nothing is pending, so initialization is marked done and queued
	 * requests resume.
	 */
	public static void sendRegister(Context context) {
		PushLog.debug("send app register request.");
		if (NetworkState.getInstance().getNetworkType() != "none" && 
				PushStateHandler.connected && PushStateHandler.registerAllowed) {			
			AppInfo appInfo = PushStore.getAppInfo(context);
			if (appInfo != null && "register".equals(appInfo.getAction())) {
				PushPacket pack = new PushPacket(
						1003,
						CommMethod
								.packToJson(1003, appInfo));
				CommMethod.execute(new PushTask(
						7, 0, 0, pack));
			} else {
				PushLog.info("cocos push init succeed!");
				PushStateHandler.initialized = true;
				CCPushService.sendNextCachePackage();
			}
		} else {
			CommMethod.scheduleTask(3);
		}
	}

	/**
	 * Encodes the text as UTF-8 before deflating it.
	 */
	public static byte[] compress(String str) throws UnsupportedEncodingException {
		byte[] data = str.getBytes("UTF-8");
		return compress(data, 0, data.length, Deflater.BEST_COMPRESSION);
	 }
	
	/**
	 * Deflates the range into 1024-byte chunks until the deflater reports finished; end() in
	 * finally frees the native zlib memory even if deflating throws.
	 */
	public static byte[] compress(byte[] data, int offset, int len, int compressionLevel) {
	        Deflater compresser = new Deflater();
	        ByteArrayOutputStream stream = new ByteArrayOutputStream(len);
	        try {
	            compresser.setLevel(Deflater.BEST_COMPRESSION);
	            compresser.setInput(data, offset, len);
	            compresser.finish();
	            final byte[] buf = new byte[1024];
	            while (!compresser.finished()) {
	                final int count = compresser.deflate(buf);
	                stream.write(buf, 0, count);
	            }
	            return stream.toByteArray();
	        } finally {
	            compresser.end();
	        }    }

	/**
	 * Inflates until the stream ends; if input runs out before the end (inflate returns 0 and
	 * needsInput) the loop stops and the bytes so far are returned. Errors are printed and partial
	 * output is returned; empty input gives "".
	 */
	public static String decompress(byte[] compressedData) throws DataFormatException, UnsupportedEncodingException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(compressedData.length);
		try {
			if (compressedData.length > 0) {
				Inflater decompresser = new Inflater();
				try {
					decompresser.setInput(compressedData);
					byte[] buf = new byte[1024];  
					while (!decompresser.finished()) {  
						int i = decompresser.inflate(buf);  
						if (i == 0 && decompresser.needsInput()) {
							break;
						}
						bos.write(buf, 0, i);
					}  					
				} finally {
					decompresser.end();
				}								
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new String(bos.toByteArray(), "UTF-8");
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 digest, or "" if hashing fails. Each char is
	 * narrowed to its low 8 bits before hashing, so the result equals the MD5 of the UTF-8 bytes
	 * only for characters below 128.
	 */
	public static String md5(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		try {
		MessageDigest md5 = MessageDigest.getInstance("MD5"); // 创建一个提供信息摘要算法的对象，初始化为md5算法对象
		char cSource[] = s.toCharArray();
			byte[] bSource = new byte[cSource.length];
			for (int i = 0; i < cSource.length; i++) {
				bSource[i] = (byte) cSource[i];// 将字符逐个转换为字节
			}
			byte[] btDest = md5.digest(bSource);// 计算出摘要
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < btDest.length; i++) {
				int bt = btDest[i] & 0xff;
				// Pads single-digit bytes so each byte gives two hex characters; for example 0x0a
				// becomes "0a", not "a".
				if (bt < 0x10) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(bt));
			}
			return sb.toString();
		} catch (Exception e) {
			LogUtil.warn("md5 exception " + e.getMessage());
			return "";
		}
	}

	public static SetTagsRequest buildTagsRequest(Context context) {
		SetTagsRequest info = new SetTagsRequest();
		// 游戏 ID
		info.setAppId(getAppId(context));
		// 获取包名
		info.setPkg(getPackageName(context));
		return info;
	}
	
	/**
	 * A tag must be non-empty, at most 40 UTF-8 bytes and made only of ASCII letters, digits,
	 * underscore and the two listed Unicode ranges. Characters in those ranges take three UTF-8
	 * bytes each, so 13 of them (39 bytes) pass and 14 (42 bytes) fail.
	 */
	public static boolean isValidTag(String tag) {
		if (TextUtils.isEmpty(tag)) {
			return false;
		}
		int length = 0;
		try {
			byte[] byte_str = tag.getBytes("UTF-8");
			length = byte_str.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
		}
		if (length > 40) {
			return false;
		}
		
		Pattern p = Pattern.compile("^[a-zA-Z_0-9\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$");
		Matcher m = p.matcher(tag); 
		return m.matches();
	}
	
	/**
	 * Same character rule as isValidTag with a 32-byte limit; for example 10 characters from the
	 * listed ranges use 30 bytes and pass, 11 use 33 and fail.
	 */
	public static boolean isValidAlias(String alias) {
		if (TextUtils.isEmpty(alias)) {
			return false;
		}
		int length = 0;
		try {
			byte[] byte_str = alias.getBytes("UTF-8");
			length = byte_str.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
		}
		if (length > 32) {
			return false;
		}
		
		Pattern p = Pattern.compile("^[a-zA-Z_0-9\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$");
		Matcher m = p.matcher(alias); 
		return m.matches();
	}
	
	/**
	 * True only when expireTime (epoch milliseconds) is in the future, content is non-empty, and
	 * both title and content are at most 100 UTF-8 bytes. A null title throws inside the try and
	 * yields false.
	 */
	public static boolean isValidMessage(long expireTime, String title, String content) {
		try {
			if (expireTime > new Date().getTime() && !TextUtils.isEmpty(content)) {
				int titleLength = 0;	
				try {
					titleLength = title.getBytes("utf-8").length;
				} catch (UnsupportedEncodingException e) {
					titleLength = title.length();
					e.printStackTrace();	
				}
				int contentLength = 0;	
				try {
					contentLength = content.getBytes("utf-8").length;
				} catch (UnsupportedEncodingException e) {
					contentLength = content.length();
					e.printStackTrace();	
				}
				return contentLength <= 100 && titleLength <= 100;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	
	/**
	 * 获取渠道号
	 */
	public static String getChannel(Context context) {
		String channel = "";
		try {
			// Read from the CCPushConfig preferences; "" when unset.
			channel = getConfigPrefs(context).getString("channel", "");
		} catch (Exception ex) {
			PushLog.debug("CCCommMethod.getChannel null");
		}
		return channel;
	}

	/**
	 * 获取 应用 ID
	 */
	public static String getAppId(Context context) {
		String appId = "";
		try {
			// Read from the CCPushConfig preferences; "" when unset.
			appId = getConfigPrefs(context).getString("appId", "");
		} catch (Exception ex) {
			PushLog.debug("CCCommMethod.getAppId null");
		}

		return appId;
	}

	/**
	 * 获取VersionName
	 */
	public static String getVersionName(Context context) {
		String retStr = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			// versionName of the running package; "" if the lookup fails, and it can also be null
			// when the manifest declares none.
			retStr = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retStr;
	}

	

	/**
	 * 获取 os 版本
	 */
	public static String getOsVersion() {
		String retStr = "";
		try {
			retStr = Build.VERSION.RELEASE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retStr;
	}

	/**
	 * 获取型号
	 */
	public static String getModel() {
		String retStr = "";
		try {
			retStr = Build.MODEL;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retStr;
	}

	/**
	 * 获取手机存储路径
	 */
	public static String getStoragePath() {
		// External storage root when it is mounted, otherwise the files directory of
		// ContextHolder's context; both end with "/".
		String retStr = "";
		boolean isMounted = isSdcardMounted();
		if (isMounted) {
			if (CommMethod.isSdcardMounted()) {
				File file = Environment.getExternalStorageDirectory();
				retStr = file.getAbsolutePath() + "/";
			}
		} else {
			File file = ContextHolder.getContext().getFilesDir();
			retStr = file.getAbsolutePath() + "/";
		}
		return retStr;
	}

	/**
	 * 国家代码
	 */
	public static String getCountryCode(Context context) {
		String retStr = "";
		try {
			Configuration cfg = context.getResources().getConfiguration();

			Locale local = cfg.locale;
			retStr = local.getCountry();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retStr;
	}

	/**
	 * 当前使用语言
	 */
	public static String getLanguage(Context context) {
		String retStr = "";
		try {
			Configuration cfg = context.getResources().getConfiguration();

			Locale local = cfg.locale;
			retStr = local.getLanguage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retStr;
	}

	/**
	 * Mac Address
	 */
	public static String getMacAddress(Context context) {
		String retStr = "";
		try {
			// Without ACCESS_WIFI_STATE the result stays "".
			if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
				WifiManager mWifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = mWifiManager.getConnectionInfo();
				if (info != null) {
					retStr = info.getMacAddress();
				} else {
					retStr = "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (retStr == null) {
			retStr = "";
		}
		// Colons are removed, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
		return retStr.replaceAll(":", "");
	}

	/**
	 * 获取IMEI(2g/3g网络中有效)
	 */
	public static String getImei(Context context) {
		// Can return null when the telephony manager is absent or reports no device id; a thrown
		// exception leaves "".
		String retStr = "";

		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			if (tm != null) {
				retStr = tm.getDeviceId();
			} else {
				retStr = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return retStr;
	}

	/**
	 * 获取IMSI(2g/3g网络中才有)
	 */
	public static String getImsi(Context context) {
		// Returns null when the subscriber id is unavailable; "" when there is no telephony
		// manager or a call throws.
		String retStr = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			if (tm != null) {
				retStr = tm.getSubscriberId();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return retStr;
	}

	/**
	 * 制造设备供应商
	 */
	public static String getManufacturer() {
		String retStr = "";
		try {
			retStr = Build.MANUFACTURER;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retStr;
	}

	/**
	 * 获取运营商 ID
	 */
	public static String getOperatorId(Context context) {
		// Maps IMSI prefixes to "1", "2" or "3" as the branches below list; no IMSI or any other
		// prefix gives "".
		String retStr = "";
		try {
			TelephonyManager teleManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = null;
			if (teleManager != null) {
				imsi = teleManager.getSubscriberId();
			}
			if (imsi != null) {
				if (imsi.startsWith("46002") || imsi.startsWith("46000")
						|| imsi.startsWith("46007")) {
					// 移动
					return "1";
				} else if (imsi.startsWith("46001")) {
					// 联通
					return "2";
				} else if (imsi.startsWith("46003")) {
					// 电信
					return "3";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retStr;
	}

	/**
	 * 获取包名
	 */
	public static String getPackageName(Context context) {
		String packageName = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			packageName = info.packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageName;
	}

	/**
	 * Targets the package that is already running the push service class, falling back to the
	 * caller's own package when none is found.
	 */
	public static Intent createServiceIntent(Context context) {  
        Intent service = new Intent("cocos.push.service");  
        String remotePkg = getServicePackage(context, "com.cocos.push.service.CCPushService");  
        PushLog.debug("CommMethod.createIntent getServiceRunning pkg="+remotePkg);
        String pkgName = remotePkg == null ? context.getPackageName() : remotePkg;  
        PushLog.debug("CommMethod.createIntent pkg="+pkgName);
        service.setPackage(pkgName);  
        return service;  
    } 
	
	/**
	 * Scans at most 1000 running services and returns the package of the first whose class name
	 * equals className, or null.
	 */
	public static String getServicePackage(Context context, String className) {  
        String pkgName = null;  
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(1000);  
        for (int i = 0; i < serviceList.size(); i++) {  
            if (serviceList.get(i).service.getClassName().equals(className)) {  
                pkgName = serviceList.get(i).service.getPackageName();  
                break;  
            }  
        }  
        return pkgName;  
    } 
	
	/**
	 * Stops a running service whose class name matches the one checked below by sending the action
	 * intent; the result is true whenever the scan completes, whether or not such a service was
	 * found.
	 */
	public static boolean stopOldService(Context context) {
		
		boolean ret = false;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
	        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);  
	        for (int i = 0; i < serviceList.size(); i++) {  
	            ComponentName serviceInfo = serviceList.get(i).service;
	            if (serviceInfo.getClassName().equals("com.coco.push.service.CCPushService")) {  
	            	Intent service = new Intent("coco.push.service");  
	 		       	context.stopService(service);
	 		       	PushLog.debug("CCCommMethod.stopOldPushService() old push is running");
	                break;  
	            }  
	        }  
	        ret = true;
		} catch(Exception e) {
			
		}
		PushLog.debug("CCCommMethod.stopOldPushService() stopService ret="+ret);
		return ret;
	}

	/**
	 * null for an empty name, an unknown package, or an icon with no positive intrinsic size.
	 */
	public static Bitmap getAppIcon(Context context, String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			PackageManager pm;
			try {
				pm = context.getApplicationContext().getPackageManager();
				Drawable dr = pm.getApplicationIcon(packageName);
				return drawableToBitmap(dr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/** 
     * Drawable转换成Bitmap 
     * @param drawable Drawable对象 
     * @return Drawable Bitmap格式 
     */  
    private static Bitmap drawableToBitmap(Drawable drawable) { 
    	Bitmap bitmap = null;
    	try {
    		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
	    		bitmap = Bitmap.createBitmap(  
	            		drawable.getIntrinsicWidth(),  
	            		drawable.getIntrinsicHeight(),  
	            		drawable.getOpacity() != android.graphics.PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888  
	            		: Bitmap.Config.RGB_565);  
	            Canvas canvas = new Canvas(bitmap);  
	            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());  
	            drawable.draw(canvas);
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
        return bitmap;  
    } 

	/**
	 * The label is cast to String, so a styled CharSequence label makes the cast fail and "" is
	 * returned, as for an empty name or unknown package.
	 */
	public static String getAppLabel(Context context, String packageName) {

		String label = "";
		
		if (!TextUtils.isEmpty(packageName)) {
			PackageManager pm;
			try {
				pm = context.getApplicationContext().getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				return (String) pm.getApplicationLabel(info);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return label;
	}

	/**
	 * Returns the class name of the first launcher activity the package manager resolves; an
	 * uninstalled package or no launcher activity (next on an empty iterator throws) gives "".
	 */
	public static String getLauncherActivity(Context context, String packageName) {
		String activityName = "";

		try {
			PackageManager pManager = context.getPackageManager();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			Intent intentToResolve = new Intent(Intent.ACTION_MAIN, null);
			intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
			intentToResolve.setPackage(pInfo.packageName);

			List<ResolveInfo> ris = pManager.queryIntentActivities(intentToResolve, 0);
			Iterator<ResolveInfo> it = ris.iterator();

			ResolveInfo ri = it.next();
			if (ri != null) {
				activityName = ri.activityInfo.name;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return activityName;

	}

	/**
	 * Posts body with a "text/xml" content type and 30-second connect and read timeouts. The
	 * result is successful, with the response text, only for status 200; other statuses and
	 * exceptions leave it unsuccessful with no content.
	 */
	public static HttpResult httpPost(String url, String body) {
		HttpResult result = new HttpResult();
		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			HttpConnectionParams.setSoTimeout(params, 30000);
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpPost post = new HttpPost(url);
			post.addHeader("Content-Type", "text/xml");
			post.setEntity(new StringEntity(body));
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				result.setContent(EntityUtils.toString(response.getEntity()));
				result.setSuccess(true);
			}
		} catch (UnknownHostException e) {
			// network problems leave the result unsuccessful
		} catch (SocketTimeoutException e) {
			// network problems leave the result unsuccessful
		} catch (ConnectTimeoutException e) {
			// network problems leave the result unsuccessful
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				try {
					// A new client is built per call, so its connection manager is shut down every
					// time to release its sockets.
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Same handling as httpPost, with 40-second connect and read timeouts and no request body.
	 */
	public static HttpResult httpGet(String url) {
		HttpResult result = new HttpResult();
		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpParams params = client.getParams();
			HttpConnectionParams.setSoTimeout(params, 40000);
			HttpConnectionParams.setConnectionTimeout(params, 40000);
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				result.setContent(EntityUtils.toString(response.getEntity()));
				result.setSuccess(true);
			}
		} catch (UnknownHostException e) {
			// network problems leave the result unsuccessful
		} catch (SocketTimeoutException e) {
			// network problems leave the result unsuccessful
		} catch (ConnectTimeoutException e) {
			// network problems leave the result unsuccessful
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				try {
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
