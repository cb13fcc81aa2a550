/*
 * Robolectric tests that play the part of camera and microphone themselves. A frame or sample fed
 * into one client's shadow device is polled for until another client's surface or audio buffer
 * shows it. colorAt sorts a pixel of the receiver's drawn bitmap into a few colour classes, and
 * every check goes through it.
 */
package com.video.polomeeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.widget.Spinner;

import com.video.polomeeting.stubs.ShadowDisplaySurfaceView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Video, audio, video settings and split screen, with the test doing the device's part. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends MeetingTestBase {
	/**
	 * These are the colour classes that colorAt returns. Any other pixel comes back as its raw
	 * value, so an in-between colour matches none of them.
	 */
	static final int RED = Color.RED, BLUE = Color.BLUE, BLACK = Color.BLACK;

	@Before
	public void addFrontCamera() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	/**
	 * The shadows keep camera info and the audio source provider in static state, so without this
	 * clearing each test would inherit the previous test's cameras and microphone.
	 */
	@After
	public void clearDevices() {
		ShadowCamera.clearCameraInfo();
		ShadowAudioRecord.clearSource();
	}

	static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** Bob, in the room with those already there, ticks the rows given and presses OK. */
	PoloMeeting bobSelects(int... rows) {
		PoloMeeting bob = start();
		tick(enter("bob", "bob_pw"), rows);
		return bob;
	}

	/** A camera frame of one colour (NV21, the camera's preview size) from the sender, until the receiver shows it. */
	void show(final PoloMeeting sender, int color, final PoloMeeting receiver, final float x, final float y) {
		// The sender's private mCamera field is read by reflection, so renaming that field in
		// PoloMeeting breaks this helper.
		Camera camera = ReflectionHelpers.getField(sender, "mCamera");
		final Camera.Size size = camera.getParameters().getPreviewSize();
		// The Y plane is width*height bytes and chroma adds half as much again. A 176x144 preview
		// gives 25344 + 12672 = 38016 bytes.
		final byte[] frame = new byte[size.width * size.height * 3 / 2];
		boolean red = color == RED;
		Arrays.fill(frame, 0, size.width * size.height, (byte) (red ? 81 : 41));
		// Each step writes one V/U pair, starting at the first byte after the Y plane.
		for (int i = size.width * size.height; i < frame.length; i += 2) {
			frame[i] = (byte) (red ? 240 : 110); // V
			frame[i + 1] = (byte) (red ? 90 : 240); // U
		}
		final ShadowCamera device = shadowOf(camera);
		// The frame is sent again on every poll, not once, so a frame that arrives before the
		// receiver can draw it doesn't end the wait. The wait fails after until's timeout if the
		// pixel never matches.
		until("colour at " + x + "," + y, new BooleanSupplier() {
			public boolean getAsBoolean() {
				device.invokePreviewCallback(frame);
				return colorAt(receiver, x, y) == color;
			}
		});
	}

	/** RED, BLUE or BLACK, whichever the surface's pixel at that fraction of its size is near. */
	static int colorAt(PoloMeeting meeting, float x, float y) {
		ShadowDisplaySurfaceView surface = Shadow.extract(meeting.findViewById(R.id.surfaceview));
		Bitmap picture = surface.getBitmap();
		// x and y are fractions of the bitmap size: on a 640x480 bitmap, (0.25, 0.75) reads pixel
		// (160, 360). A fraction of 1.0 would index one past the edge.
		int pixel = picture.getPixel((int) (x * picture.getWidth()), (int) (y * picture.getHeight()));
		// The thresholds are loose so that small channel shifts still classify. For example, (230,
		// 20, 40) has red above 200 and blue below 60, so it counts as RED.
		if (Color.red(pixel) > 200 && Color.blue(pixel) < 60)
			return RED;
		if (Color.blue(pixel) > 200 && Color.red(pixel) < 60)
			return BLUE;
		// Near-black means the three channels sum to less than 30. Anything else is returned raw
		// and so equals none of the three constants.
		return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 30 ? BLACK : pixel;
	}

	void showsBlack(final PoloMeeting meeting, final float x, final float y) {
		until("black", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return colorAt(meeting, x, y) == BLACK;
			}
		});
	}

	/**
	 * Sending two colours in turn proves that frames keep arriving, not just one. Once bob has two
	 * users selected, the test expects quadrants: the first user top-left, the second top-right
	 * and the bottom half black.
	 */
	@Test
	public void framesOfSelectedUsersShowWholeOrInTheirQuadrant() {
		PoloMeeting alice = join("alice"), carol = join("carol");
		PoloMeeting bob = bobSelects(0);
		show(alice, RED, bob, 0.9f, 0.9f);
		show(alice, BLUE, bob, 0.9f, 0.9f);

		toolbar(bob, 0);
		tick(dialog(USERS), 1);
		// Waiting for black first shows that the full-screen picture was cleared, so the red that
		// follows can't be left over from it.
		showsBlack(bob, 0.25f, 0.25f);
		show(alice, RED, bob, 0.25f, 0.25f);
		show(carol, BLUE, bob, 0.75f, 0.25f);
		assertEquals(RED, colorAt(bob, 0.25f, 0.25f));
		assertEquals(BLACK, colorAt(bob, 0.75f, 0.75f));
		assertEquals(BLACK, colorAt(bob, 0.25f, 0.75f));
	}

	@Test
	public void microphoneFramesOfSelectedUsersArePlayedMixed() {
		// The provider picks the sample when asked for a record's source, by comparing the record
		// with each sender's phoneMIC field. senders[0] gets 20000, senders[1] gets 30000, and a
		// record that matches no sender yet gets 0.
		final PoloMeeting[] senders = new PoloMeeting[2];
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
				short sample = 0;
				for (int i = 0; i < senders.length; i++)
					if (senders[i] != null && senders[i].audioBase != null
							&& ReflectionHelpers.getField(senders[i].audioBase, "phoneMIC") == record)
						sample = (short) (i == 0 ? 20000 : 30000);
				final short value = sample;
				return new ShadowAudioRecord.AudioRecordSource() {
					public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
						// Writes the value little-endian into every complete byte pair of the
						// requested range. 20000 is 0x4E20, so each pair is 0x20 then 0x4E. An odd
						// trailing byte is left as it was.
						for (int i = offset; i + 1 < offset + size; i += 2) {
							data[i] = (byte) value;
							data[i + 1] = (byte) (value >> 8);
						}
						return size;
					}
				};
			}
		});
		senders[0] = join("alice");
		senders[1] = join("carol");
		PoloMeeting bob = bobSelects(0);
		// With only row 0 selected, every played sample must equal that one sender's 20000,
		// unchanged.
		plays(bob, 20000);
		toolbar(bob, 0);
		tick(dialog(USERS), 1);
		plays(bob, Short.MAX_VALUE); // 20000 + 30000, clipped
	}

	static void plays(final PoloMeeting meeting, final int sample) {
		until("playback of " + sample, new BooleanSupplier() {
			public boolean getAsBoolean() {
				byte[] played = meeting.mAudioBuffer;
				// Each pair is decoded as a little-endian short, and the wait ends only when all
				// of them equal the target. For example, the bytes 0xFF, 0x7F decode to 0x7FFF =
				// 32767.
				for (int i = 0; i < played.length; i += 2)
					if ((short) ((played[i] & 0xff) | (played[i + 1] << 8)) != sample)
						return false;
				return true;
			}
		});
	}

	/**
	 * The sel_ preference strings are spinner indices. The dialog must show them when it opens,
	 * and OK must release the old camera, open the chosen id, store the new indices and apply the
	 * new size and rate.
	 */
	@Test
	public void videoSettingsAreRestoredSavedAndApplied() {
		// Camera 0 now faces back and camera 1 faces front, so the test can tell when alice's
		// client is switched to camera 0.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		PoloMeeting alice = join("alice");
		Camera front = ReflectionHelpers.getField(alice, "mCamera");
		PoloMeeting bob = bobSelects(0);
		// These are written only after alice is running, so matching spinner positions show that
		// the dialog reads the preferences each time it opens.
		alice.preferences.edit().putString("sel_videoID", "1").putString("sel_videoFBL", "3")
				.putString("sel_videoFPS", "2").putString("sel_videoQuality", "1").commit();
		toolbar(alice, 1);
		AlertDialog settings = dialog("本地视频设置");
		int[] ids = { R.id.videoID_spinner, R.id.videoFBLspinner, R.id.videofps_spinner, R.id.videoQuality_spinner };
		int[] restored = new int[4];
		for (int i = 0; i < 4; i++)
			restored[i] = ((Spinner) settings.findViewById(ids[i])).getSelectedItemPosition();
		assertArrayEquals(new int[] { 1, 3, 2, 1 }, restored);

		((Spinner) settings.findViewById(R.id.videoFBLspinner)).setSelection(2); // 176*144
		((Spinner) settings.findViewById(R.id.videofps_spinner)).setSelection(3); // 4
		click(settings, AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(front).isReleased());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId()); // the back camera, chosen
		assertEquals("2", alice.preferences.getString("sel_videoFBL", null));
		assertEquals("3", alice.preferences.getString("sel_videoFPS", null));
		Camera.Parameters camera = ((Camera) ReflectionHelpers.getField(alice, "mCamera")).getParameters();
		assertEquals(176, camera.getPreviewSize().width);
		assertEquals(144, camera.getPreviewSize().height);
		assertEquals(4, camera.getPreviewFrameRate());
		show(alice, RED, bob, 0.5f, 0.5f); // drawn only when the native side sends the new size
	}

	/**
	 * Stopping the server must bring up the login dialog with its network-lost message. The server
	 * is restarted on the same port before OK, so the new login reaches it, and then video is
	 * checked in both directions.
	 */
	@Test
	public void afterTheNetworkIsLostLoggingInAgainBringsBackTheScreen() throws Exception {
		PoloMeeting alice = join("alice");
		mcu.stop();
		AlertDialog error = dialog(LOGIN);
		assertEquals("网络已经断开,请重新打开PoloMeeting", String.valueOf(shadowOf(error).getMessage()));
		startMcu();
		click(error, AlertDialog.BUTTON_POSITIVE);
		click(enter("alice", "alice_pw"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(log(alice).startsWith("欢迎登陆"));
		PoloMeeting bob = bobSelects(0);
		show(alice, RED, bob, 0.5f, 0.5f);
		toolbar(alice, 0);
		tick(dialog(USERS), 1);
		show(bob, BLUE, alice, 0.5f, 0.5f);
	}

	/**
	 * Toolbar item 2 opens the split-screen choice. Choice 1 must move the single picture into the
	 * top-left cell and leave the bottom-right black, and choice 0 must bring back one full-screen
	 * picture.
	 */
	@Test
	public void splitScreenChoiceReachesTheNativeSide() {
		PoloMeeting alice = join("alice");
		PoloMeeting bob = bobSelects(0);
		show(alice, RED, bob, 0.9f, 0.9f);
		toolbar(bob, 2);
		shadowOf(dialog("请选择视频分屏数")).clickOnItem(1); // 四分屏
		showsBlack(bob, 0.9f, 0.9f);
		show(alice, BLUE, bob, 0.25f, 0.25f);
		assertEquals(BLACK, colorAt(bob, 0.9f, 0.9f));
		toolbar(bob, 2);
		shadowOf(dialog("请选择视频分屏数")).clickOnItem(0); // 一分屏
		show(alice, RED, bob, 0.9f, 0.9f);
	}

	/**
	 * The rotation depends on the facing of the camera found at start, so each call follows a
	 * start with a single camera of that facing. The source's Y plane is the rows 0 1 / 2 3 / 4 5
	 * / 6 7, followed by the pairs (8,9) and (10,11).
	 */
	@Test
	public void rotateTransposesBackFramesAndTurnsFrontFramesFurther() {
		byte[] src = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 }; // 2 wide, 4 tall: Y, then VU pairs
		byte[] des = new byte[12];
		start(); // a front camera
		PoloMeeting.rotateYUV240SP(src, des, 2, 4);
		// With the front camera, Y comes out as 7 5 3 1 / 6 4 2 0, the transpose turned half a
		// turn. The two chroma pairs swap places but each keeps its own byte order.
		assertArrayEquals(new byte[] { 7, 5, 3, 1, 6, 4, 2, 0, 10, 11, 8, 9 }, des);
		// This leaves only the back camera for the next start.
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		start();
		PoloMeeting.rotateYUV240SP(src, des, 2, 4);
		// With the back camera, Y is the plain transpose 0 2 4 6 / 1 3 5 7, and the chroma pairs
		// stay where they were.
		assertArrayEquals(new byte[] { 0, 2, 4, 6, 1, 3, 5, 7, 8, 9, 10, 11 }, des);
	}
}
