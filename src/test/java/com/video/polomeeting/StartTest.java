/*
 * Checks the first screen with no server running. Preferences stored under the name polomeeting
 * before the activity is built must fill the login dialog, and the toolbar must hold five labelled
 * items in a fixed order.
 */
package com.video.polomeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsToolbarAndLoginDialogFilledFromPreferences() {
		// These are written before the activity is built, so they are in place when it creates its
		// login dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences("polomeeting", Context.MODE_PRIVATE).edit()
				.putString("edit_ip", "10.1.2.3").putString("edit_username", "alice")
				.putBoolean("cb_pw", true).putString("edit_password", "secret").commit();
		// setup runs the activity through create, start and resume, so the login dialog is already
		// showing afterwards.
		PoloMeeting activity = Robolectric.buildActivity(PoloMeeting.class).setup().get();

		GridView toolbar = (GridView) activity.findViewById(R.id.GridView_toolbar);
		assertEquals(5, toolbar.getAdapter().getCount());
		String[] labels = { "用户", "视频", "分屏", "文字", "退出" };
		for (int i = 0; i < labels.length; i++) {
			// Each cell is built from the adapter with no view to recycle, and its label is read
			// from item_text.
			TextView label = (TextView) toolbar.getAdapter().getView(i, null, toolbar).findViewById(R.id.item_text);
			assertEquals(labels[i], label.getText().toString());
		}

		// The latest dialog is read directly, with no waiting, and it must be the login dialog
		// shown at startup.
		AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(login.isShowing());
		assertEquals("10.1.2.3", ((EditText) login.findViewById(R.id.ip_edit)).getText().toString());
		assertEquals("alice", ((EditText) login.findViewById(R.id.username_edit)).getText().toString());
		assertEquals("secret", ((EditText) login.findViewById(R.id.password_edit)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.savepw_cb)).isChecked());
	}
}
