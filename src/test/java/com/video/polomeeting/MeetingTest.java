/*
 * End-to-end tests of the meeting flow. Each PoloMeeting instance is a separate client that logs
 * in through its dialogs to the server that MeetingTestBase starts. Clients act one after another
 * on the test thread, and anything that has to cross the server is waited for with until rather
 * than checked at once.
 */
package com.video.polomeeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Login, rooms, users, text, presence, the menu and exit through PoloMeeting, the libpolomeeting stand-in and an in-process MCU stand-in. */
public class MeetingTest extends MeetingTestBase {

	/**
	 * alice joins first, so the first room counts one person. The empty IP, name and password
	 * fields must be replaced by default values, and because the save box is ticked those defaults
	 * must also be stored.
	 */
	@Test
	public void loginWithEmptyFieldsSavesDefaultsAndListsRoomsWithCounts() {
		join("alice");
		PoloMeeting meeting = start();
		AlertDialog login = dialog(LOGIN);
		((EditText) login.findViewById(R.id.ip_edit)).setText("");
		((CheckBox) login.findViewById(R.id.savepw_cb)).setChecked(true);
		AlertDialog rooms = login(login, "", "", ROOMS);
		assertArrayEquals(new CharSequence[] { "一号会议室   1人", "二号会议室   0人" }, shadowOf(rooms).getItems());
		SharedPreferences saved = meeting.preferences;
		assertEquals("192.168.1.4", saved.getString("edit_ip", null));
		assertEquals("android_test", saved.getString("edit_username", null));
		assertTrue(saved.getBoolean("cb_pw", false));
		assertEquals("android_password", saved.getString("edit_password", null));
	}

	/**
	 * The refusals come in this order: no server at all, a name that the running alice already
	 * uses, then a wrong password. Each error's OK must bring the login dialog back for the next
	 * attempt.
	 */
	@Test
	public void refusedLoginsShowTheirErrorAndReopenLogin() throws Exception {
		start();
		mcu.stop();
		AlertDialog again = assertRefused(login("bob", "bob_pw", "提示"), "MCU服务器连接失败");
		startMcu();
		join("alice");
		again = assertRefused(login(again, "alice", "alice_pw", "提示"), "用户名重复");
		assertRefused(login(again, "alice", "wrong", "提示"), "用户密码错误");
	}

	/** Returns the login dialog that the error's OK reopens. */
	private AlertDialog assertRefused(AlertDialog error, String message) {
		assertEquals(message, String.valueOf(shadowOf(error).getMessage()));
		click(error, AlertDialog.BUTTON_POSITIVE);
		return dialog(LOGIN);
	}

	/**
	 * The server keeps each user's selections across logins. After the menu's re-login, a fresh
	 * activity must show bob's row ticked for both video and audio.
	 */
	@Test
	public void usersChosenAtOkAreRememberedTickedAtTheNextLogin() {
		join("bob");
		PoloMeeting alice = start();
		AlertDialog users = enter("alice", "alice_pw");
		assertEquals("请选择音视频(人数：2)", title(users));
		tick(users, 0);
		assertTrue(alice.List_selVideoUsernames.contains("bob") && alice.List_selAudioUsernames.contains("bob"));
		shadowOf(alice).clickMenuItem(0); // log in again: the connection closes
		dialog(LOGIN);

		// This is a new activity, not the old one, so the ticks can only come from what arrives at
		// login.
		start();
		users = enter("alice", "alice_pw");
		ListView list = (ListView) users.findViewById(R.id.listview_main);
		View bob = list.getAdapter().getView(0, null, list);
		assertTrue(((CheckBox) bob.findViewById(R.id.cbCheck)).isChecked());
		assertTrue(((CheckBox) bob.findViewById(R.id.audioCheck)).isChecked());

		// Back on the user dialog and then on the room dialog must lead to the login dialog.
		pressBack(users);
		pressBack(dialog(ROOMS));
		dialog(LOGIN);
	}

	/**
	 * Sends both key-down and key-up, because a dialog handles Back on the key-up of a press it
	 * has tracked.
	 */
	private static void pressBack(AlertDialog d) {
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * carol must see only the broadcast, bob must see both messages, and alice's own log must hold
	 * the message she sent to bob alone.
	 */
	@Test
	public void textReachesOneUserOrAll() {
		final PoloMeeting bob = join("bob"), carol = join("carol"), alice = join("alice");
		toolbar(alice, 3);
		AlertDialog text = dialog("文字信息");
		send(text, "bob", "你好");
		until("bob's message", contains(bob, "alice", "你好"));
		send(text, "全部", "大家好");
		until("everyone's message", contains(carol, "alice", "大家好"));
		// This is waited for rather than asserted, because bob and carol receive the broadcast
		// independently.
		until("bob's second message", contains(bob, "大家好"));
		assertFalse(log(carol).contains("你好"));
		assertTrue(log(alice).contains("你好"));
	}

	/**
	 * Selects the entry whose text equals to. If none matches, the selection stays as it was and
	 * the message goes to that earlier target.
	 */
	private static void send(AlertDialog text, String to, String message) {
		Spinner spinner = (Spinner) text.findViewById(R.id.Spinner);
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(to))
				spinner.setSelection(i);
		((EditText) text.findViewById(R.id.send_msg)).setText(message);
		text.findViewById(R.id.send_msg_bt).performClick();
	}

	/**
	 * The condition holds once the log contains every part, wherever each part appears.
	 */
	static BooleanSupplier contains(final PoloMeeting meeting, final String... parts) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				for (String part : parts)
					if (!log(meeting).contains(part))
						return false;
				return true;
			}
		};
	}

	/**
	 * With bob selected, his leaving must be logged and must remove him from both of alice's
	 * selection lists, leaving her a single item.
	 */
	@Test
	public void joinAndLeaveShowInOthersAndASelectedLeaverIsUnselected() {
		final PoloMeeting alice = join("alice");
		PoloMeeting bob = join("bob");
		until("bob's join", contains(alice, "bob 已经登陆"));
		toolbar(alice, 0);
		AlertDialog users = dialog(USERS);
		// Row 1 is bob, so ticking row 1 selects him.
		assertEquals("bob", alice.items.get(1).name);
		tick(users, 1);
		assertTrue(alice.List_selVideoUsernames.contains("bob"));

		shadowOf(bob).clickMenuItem(0);
		until("bob's leave", contains(alice, "bob 已经退出"));
		until("bob unselected", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !alice.List_selVideoUsernames.contains("bob") && !alice.List_selAudioUsernames.contains("bob");
			}
		});
		assertEquals(1, alice.items.size());
	}

	/**
	 * The count in the title includes alice herself: 2 with bob in the first room, and 1 once she
	 * is alone in the second room.
	 */
	@Test
	public void menuListsTheUsersAgainAndLogsInAgain() {
		PoloMeeting alice = join("alice");
		PoloMeeting bob = join("bob");
		shadowOf(alice).clickMenuItem(1);
		assertEquals("请选择音视频(人数：2)", title(dialog(USERS)));
		shadowOf(alice).clickMenuItem(0);
		AlertDialog login = dialog(LOGIN);
		until("alice's leave", contains(bob, "alice 已经退出"));
		shadowOf(login(login, "alice", "alice_pw", ROOMS)).clickOnItem(1);
		assertEquals("请选择音视频(人数：1)", title(dialog(USERS)));
	}

	/**
	 * Pausing and stopping must release the wake lock and the microphone. After resuming, a menu
	 * re-login must start playback and take the wake lock again.
	 */
	@Test
	public void aStopEndsTheMeetingAndTheNextLoginStartsAudioAgain() {
		PoloMeeting alice = join("alice");
		AudioRecord mic = ReflectionHelpers.getField(alice.audioBase, "phoneMIC");
		assertTrue(alice.wakeLock.isHeld());
		started.get(0).pause().stop();
		assertFalse(alice.wakeLock.isHeld());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.getState());
		started.get(0).restart().resume();
		shadowOf(alice).clickMenuItem(0);
		click(enter("alice", "alice_pw"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(alice.pcmAudioTrack.isAlive());
		assertTrue(alice.wakeLock.isHeld());
	}

	/**
	 * checkExit throws and checkPermission allows everything else, so reaching fail means
	 * System.exit was never called. The manager is removed in finally so later tests run without
	 * it, and bob must still see alice leave.
	 */
	@Test
	public void exitClosesTheConnectionAndEnds() {
		PoloMeeting alice = join("alice");
		PoloMeeting bob = join("bob");
		toolbar(alice, 4);
		AlertDialog exit = dialog("是否退出PoloMeeting视频会议");
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			click(exit, AlertDialog.BUTTON_POSITIVE);
			fail("System.exit was not called");
		} catch (SecurityException e) {
			// the process would end here
		} finally {
			System.setSecurityManager(null);
		}
		until("alice's leave", contains(bob, "alice 已经退出"));
	}
}
