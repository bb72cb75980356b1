// Example, not a test (see README).
package com.zenralio.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), activity.getPackageName() + ".apk");
		// The system property "apk" names the source file, which is copied into Downloads under
		// the package name, where AppUpdater looks for it.
		Files.write(apk.toPath(), Files.readAllBytes(Paths.get(System.getProperty("apk"))));
		// Boolean.getBoolean is false when "granted" is unset, so by default the run takes the
		// permission-request path.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("granted"));
		String call = System.getProperty("call");
		for (Method m : AppUpdater.class.getMethods()) {
			// Every public overload named by "call" runs. Zero-argument ones take nothing; the
			// others get the "arg" property, or the APK path when it is unset.
			if (m.getName().equals(call)) {
				System.out.println(call + " returned " + (m.getParameterCount() == 0 ? m.invoke(null) : m.invoke(null, System.getProperty("arg", apk.getPath()))));
			}
		}
		// Installer and permission intents are recorded on different shadows, so both are drained
		// and null entries are skipped.
		for (Intent i : new Intent[] {shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), shadowOf(activity).getNextStartedActivity()}) {
			if (i != null) {
				System.out.println("started " + i.getAction() + " " + i.getData() + " " + i.getType() + " flags 0x" + Integer.toHexString(i.getFlags()));
			}
		}
		System.out.println("finishing: " + activity.isFinishing());
	}
}
