package com.zenralio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class AppUpdater{

	public static final String TAG = "Unity";
	/**
	 * Selects the install path: with 2, InstallApk uses Install_v2 and SetPolicy may replace the
	 * VM policy, while any other value uses Install_v1.
	 */
	private static final int VERSION = 2;
	/**
	 * Appended to the package name to form the FileProvider authority, so a provider with that
	 * exact authority must be declared or getUriForFile throws.
	 */
	private static final String FILEPROVIDER_EXT = ".fileProvider";

	public static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	public static void Install_v1(String path){
		Activity m_activity = UnityPlayer.currentActivity;
		try {
			Intent i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			i.setDataAndType(getApkUri(path, m_activity), "application/vnd.android.package-archive");
			// NEW_TASK is needed because the intent is started from the application context rather
			// than an activity; the read grant lets the installer open a content URI.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			m_activity.getApplicationContext().startActivity(i);
		} catch (Exception e) {
			Log.i(TAG, "Exception " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	public static void Install_v2(String path){
		Activity m_activity = UnityPlayer.currentActivity;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri apkUri = getApkUri(path, m_activity);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			} else {
				// From Android N on, a missing install permission ends the method here without
				// installing; CanPackageInstall has already opened the settings page, and a later
				// InstallApk call retries.
				if(!CanPackageInstall()) return;
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_activity.getApplicationContext().startActivity(intent);
			// The current activity is closed once the installer has been launched.
			m_activity.finish();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void InstallApk(String path){
		Log.i(TAG, "Trying to install new version from = " + path + " versions is " + VERSION );
		// Runs before either install path, so the policy is already set when the intent carrying
		// the package URI is sent.
		SetPolicy();
		if(VERSION == 2){
			Install_v2(path);
		} else {
			Install_v1(path);
		}
	}

	private static void SetPolicy(){
		if(VERSION == 2 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			// Replaces the VM policy with one built from a fresh builder that has no checks
			// enabled.
			StrictMode.setVmPolicy(builder.build());
		}
	}

	/*  Returns true if this application can install packages.
	 post-Oreo devices require Manifest.permission.REQUEST_INSTALL_PACKAGES. */
	public static boolean CanPackageInstall() {
		final Activity m_activity = UnityPlayer.currentActivity;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			boolean isPermission = m_activity.getPackageManager().canRequestPackageInstalls();
			// When permission is missing, the unknown-sources settings page for this package opens
			// and false is returned at once, without waiting for the user.
			if (!isPermission)
			{
				Uri packageURI = Uri.parse(String.format("package:%s", m_activity.getPackageName()));
				m_activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI));
				Log.w(TAG, "Need to ask install permissions");
			}
			return isPermission;
		} else {
			return true;
		}
	}

	private static Uri getApkUri(String path, Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			File apkFile = new File(path);
			return FileProvider.getUriForFile(activity, activity.getPackageName() + FILEPROVIDER_EXT, apkFile);
		} else {
			return Uri.parse("file://" + path);
		}
	}


	public static File checkLocalUpdate(String localPath) {
		try {
			Context mContext = getActivity();
			File apk;
			if (TextUtils.isEmpty(localPath)) {
				// A null or empty path falls back to Download/<package name>.apk inside the
				// external files directory; any other path is resolved relative to that directory.
				apk = new File(mContext.getExternalFilesDir(null), Environment.DIRECTORY_DOWNLOADS + File.separator + mContext.getPackageName() + ".apk");
			} else {
				apk = new File(mContext.getExternalFilesDir(null), localPath);
			}
			if (apk != null && apk.isFile()) {
				PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
				Log.w(TAG, "apk != null, " + apk.getCanonicalPath());
				if (packageInfo != null) {
					long versionCode = packageInfo.versionCode;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						versionCode = packageInfo.getLongVersionCode();
					}
					// Only a strictly newer archive is returned: with the app at 41, an archive
					// coded 42 is returned and one coded 41 gives null.
					if (versionCode > getAppCode()) {
						return apk;
					}
				}
			} else {
				Log.e(TAG, "apk == null, ");
			}
			return null;
		} catch (Exception e) {
			Log.d(TAG, "checkLocalUpdate:There is no new version downloaded in the local directory");
			return null;
		}
	}

	private static long getAppCode() {
		try {
			Context context = getActivity();
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A failed lookup yields 0, so any archive with a positive version code then counts as
		// newer.
		return 0;
	}
}
