/*
 * Drives ServicePetShop with Robolectric's looper clock. Tips are count#info entries joined by
 * '|', and after ten simulated seconds the tests read the list stored under "tipInfo" in the
 * "sanguoqy02" preferences. They cover an expired tip with its alert and the intent that brings
 * the app back, and the countdown ending. They also check that repeated starts keep a single
 * countdown and that BringToFrontReceiver reopens the top activity.
 */
package com.org.sanguoqy02.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.org.sanguoqy02.MainActivity;
import com.org.sanguoqyz02.jinyong.R;
import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServicePetShopTest {
	private MainActivity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		prefs = activity.getSharedPreferences("sanguoqy02", Context.MODE_PRIVATE);
	}

	@Test
	public void expiredTipShowsAlertWhoseOkBringsTheAppBack() {
		MainActivity.startPetShopService("25#A|5#B|30#C");
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(ServicePetShop.class.getName(), started.getComponent().getClassName());
		// The recorded intent is handed to a service instance built here, since startService under
		// Robolectric only records the request.
		Robolectric.buildService(ServicePetShop.class, started).create().startCommand(0, 1);
		tenSeconds();
		// B, with count 5, is the entry expected to be gone after ten seconds, and its info
		// becomes the alert's message.
		assertEquals("15#A|30#C", prefs.getString("tipInfo", null));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
		assertEquals("B", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent front = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
		// The flags are compared as an exact value, so any extra flag fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, front.getFlags());
	}

	@Test
	public void endsWhenAllRunOutOrACountIsNotANumber() {
		ServiceController<ServicePetShop> service = Robolectric.buildService(ServicePetShop.class).create();
		// With only 5#A, the stored key is expected to be removed, and assertNoFurtherRun then
		// shows that nothing is still scheduled.
		service.withIntent(new Intent().putExtra("tipInfo", "5#A")).startCommand(0, 1);
		tenSeconds();
		assertFalse(prefs.contains("tipInfo"));
		assertNoFurtherRun();

		// A count that is not a number is expected to leave the list as given and to end the
		// countdown as well.
		service.withIntent(new Intent().putExtra("tipInfo", "x#A|25#B")).startCommand(0, 2);
		tenSeconds();
		assertEquals("x#A|25#B", prefs.getString("tipInfo", null));
		assertNoFurtherRun();
	}

	@Test
	public void stickyRestartWithoutActivityAndSecondStartKeepOneCountdown() {
		// Clearing mActivity makes the service run with no activity alive, as after a sticky
		// restart.
		MainActivity.mActivity = null;
		ServiceController<ServicePetShop> service = Robolectric.buildService(ServicePetShop.class).create();
		service.withIntent(new Intent().putExtra("tipInfo", "25#A")).startCommand(0, 1);
		service.withIntent(new Intent().putExtra("tipInfo", "25#A")).startCommand(0, 2);
		tenSeconds();
		// After two starts the list holds 15#A, the same result a single start of 25#A gives in
		// the first test.
		assertEquals("15#A", prefs.getString("tipInfo", null));
	}

	@Test
	public void receiverReopensTopActivityOfThisPackagesTask() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The faked running task has this app's package with UnityPlayerActivity on top, and the
		// receiver is expected to start that class.
		task.topActivity = new ComponentName(activity.getPackageName(), UnityPlayerActivity.class.getName());
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(task));
		activity.sendBroadcast(new Intent(BringToFrontReceiver.ACTION_BRING_TO_FRONT));
		shadowOf(Looper.getMainLooper()).idle();
		Intent front = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), front.getComponent().getClassName());
	}

	private static void tenSeconds() {
		// Advances the main looper's clock by ten seconds, running everything due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	/** A run still scheduled would count down a list stored now. */
	private void assertNoFurtherRun() {
		// Stores a fresh list; a countdown still scheduled would change it during the next ten
		// seconds.
		prefs.edit().putString("tipInfo", "25#Z").commit();
		tenSeconds();
		assertEquals("25#Z", prefs.getString("tipInfo", null));
	}
}
