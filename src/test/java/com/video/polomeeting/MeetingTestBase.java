/*
 * Shared Robolectric setup. Each test gets a fresh server on the port from the polomeeting.mcu
 * property, and every activity built through start is recorded so that teardown can pause and stop
 * it before the server goes. Waiting is done by polling: until idles the main looper and rechecks
 * a condition for up to ten seconds. dialog waits for a new showing dialog with a given title
 * prefix and remembers it, so the same one is never returned twice.
 */
package com.video.polomeeting;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.video.polomeeting.stubs.McuServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the MCU stand-in at the address that polomeeting.mcu names, and drives PoloMeeting's dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class MeetingTestBase {
	/**
	 * These are title prefixes compared with startsWith, so USERS matches whatever count follows
	 * it.
	 */
	static final String LOGIN = "PoloMeeting视频会议系统", ROOMS = "请选择会议室", USERS = "请选择音视频";
	McuServer mcu;
	final List<ActivityController<PoloMeeting>> started = new ArrayList<ActivityController<PoloMeeting>>();
	/**
	 * This is the dialog last returned by dialog. A later call only accepts a different instance,
	 * so a dialog has to be shown again, not merely stay open, to be found again.
	 */
	private AlertDialog last;

	@Before
	public void startMcu() throws IOException {
		String address = System.getProperty("polomeeting.mcu");
		mcu = new McuServer(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)), Paths.get("stubs/mcu.properties"));
	}

	@After
	public void stopAll() throws IOException {
		// Every started activity is stopped, in start order, before the server closes.
		for (ActivityController<PoloMeeting> controller : started)
			controller.pause().stop();
		mcu.stop();
	}

	PoloMeeting start() {
		ActivityController<PoloMeeting> controller = Robolectric.buildActivity(PoloMeeting.class).setup();
		started.add(controller);
		return controller.get();
	}

	static void until(String what, BooleanSupplier done) {
		// Each pass moves the main looper's clock on by 100 ms and runs what falls due. The
		// ten-second deadline is real time, and a 10 ms sleep between passes gives other threads
		// time to run.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean())
				return;
			// The condition is checked before the deadline, so a condition that turns true on the
			// last pass still succeeds.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next dialog shown whose title starts with title. */
	AlertDialog dialog(final String title) {
		until(title, new BooleanSupplier() {
			public boolean getAsBoolean() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d != last && d.isShowing() && title(d).startsWith(title);
			}
		});
		return last = ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling after the click runs whatever the click posted before the caller looks at the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills the login dialog, presses OK and returns the dialog that answers. */
	AlertDialog login(String name, String password, String answer) {
		return login(dialog(LOGIN), name, password, answer);
	}

	AlertDialog login(AlertDialog login, String name, String password, String answer) {
		((EditText) login.findViewById(R.id.username_edit)).setText(name);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		click(login, AlertDialog.BUTTON_POSITIVE);
		return dialog(answer);
	}

	/** Logs in, chooses the first room and returns the user dialog. */
	AlertDialog enter(String name, String password) {
		shadowOf(login(name, password, ROOMS)).clickOnItem(0);
		return dialog(USERS);
	}

	/** A new client in the first room, past the user dialog with nobody selected. */
	PoloMeeting join(String name) {
		PoloMeeting meeting = start();
		click(enter(name, name + "_pw"), AlertDialog.BUTTON_NEGATIVE);
		return meeting;
	}

	/** Taps the user dialog's rows (each toggles video and audio) and presses OK. */
	static void tick(AlertDialog users, int... rows) {
		// The view argument is null, so only the row, as position and id, reaches the list's
		// item-click listener.
		for (int row : rows)
			((ListView) users.findViewById(R.id.listview_main)).performItemClick(null, row, row);
		click(users, AlertDialog.BUTTON_POSITIVE);
	}

	static void toolbar(PoloMeeting meeting, int item) {
		GridView toolbar = (GridView) meeting.findViewById(R.id.GridView_toolbar);
		// In these tests, item 0 opens the user dialog, 1 the video settings, 2 the split-screen
		// choice, 3 the text dialog and 4 the exit dialog.
		toolbar.performItemClick(null, item, item);
	}

	static String log(PoloMeeting meeting) {
		return ((EditText) meeting.findViewById(R.id.msg)).getText().toString();
	}
}
