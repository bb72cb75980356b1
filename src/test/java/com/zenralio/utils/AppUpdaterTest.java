/*
 * Checks AppUpdater's install and local-update calls under Robolectric. setUp builds a fresh
 * activity, publishes it through UnityPlayer.currentActivity and derives the APK path in that
 * activity's Downloads folder. Each test calls a static AppUpdater method, then inspects the
 * intents recorded on the application or the activity, and whether the activity is finishing.
 * installer holds the checks shared by both install intents, and download copies a fixture file
 * into the Downloads folder under a chosen name.
 */
package com.zenralio.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

	private Activity activity;
	private File apk;

	@Before
	public void setUp() {
		// FileProvider keeps the first dir it saw
		ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("target/sdcard").toAbsolutePath());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// AppUpdater reads its activity from this static field, so it is set before any test calls
		// into AppUpdater.
		UnityPlayer.currentActivity = activity;
		// Only the path is built here; the file exists only in tests that call download.
		apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "com.zenralio.utils.apk");
	}

	private void installer(String action) {
		// Install intents are looked up on the application's shadow, so the test fails if the
		// installer was started from somewhere else.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(action, i.getAction());
		assertEquals("content://com.zenralio.utils.fileProvider/files/Download/com.zenralio.utils.apk", i.getDataString());
		assertEquals("application/vnd.android.package-archive", i.getType());
		// assertEquals on the whole flag word means any extra flag also fails the check.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, i.getFlags());
	}

	// one file a path: Robolectric keeps parsed APKs
	private void download(String from, String name) throws Exception {
		Files.write(new File(apk.getParent(), name).toPath(), Files.readAllBytes(Paths.get(from)));
	}

	@Test
	public void installApkOpensInstallerWhenAllowed() {
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		// The APK was never written in this test, so only the intent's contents are checked, not
		// the file's.
		AppUpdater.InstallApk(apk.getPath());
		installer(Intent.ACTION_VIEW);
		assertTrue(activity.isFinishing());
		// A path outside the Downloads folder is expected to throw rather than start an intent.
		assertThrows(RuntimeException.class, () -> AppUpdater.InstallApk("/x.apk"));
	}

	@Test
	public void installApkAsksPermissionWhenNotAllowed() {
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
		AppUpdater.InstallApk(apk.getPath());
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
		assertEquals("package:com.zenralio.utils", i.getDataString());
		// With installs not allowed, nothing is started on the application, so the installer is
		// never opened.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void installV1OpensPackageInstaller() {
		AppUpdater.Install_v1(apk.getPath());
		installer(Intent.ACTION_INSTALL_PACKAGE);
		assertThrows(RuntimeException.class, () -> AppUpdater.Install_v1("/x.apk"));
	}

	@Test
	public void checkLocalUpdateFindsNewerApk() throws Exception {
		download("target/newer.apk", apk.getName());
		// Both the empty string and the path relative to the external files folder are expected to
		// resolve to the same APK file.
		assertEquals(apk, AppUpdater.checkLocalUpdate(""));
		assertEquals(apk, AppUpdater.checkLocalUpdate("Download/com.zenralio.utils.apk"));
	}

	@Test
	public void checkLocalUpdateIgnoresOlderApkAndNonApk() throws Exception {
		assertNull(AppUpdater.checkLocalUpdate("Download/new.apk"));
		// A missing file yields null and is not created as a side effect.
		assertFalse(new File(apk.getParent(), "new.apk").exists());
		// The resources archive is copied in as old.apk and is expected to count as not newer.
		download("target/resources.ap_", "old.apk");
		assertNull(AppUpdater.checkLocalUpdate("Download/old.apk"));
		download("pom.xml", "none.apk");
		assertNull(AppUpdater.checkLocalUpdate("Download/none.apk"));
	}
}
