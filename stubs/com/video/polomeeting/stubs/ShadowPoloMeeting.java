/*
 * Answers PoloMeeting's native methods over one TCP connection, using McuServer's framing in both
 * directions. interfaceSetEnv connects, sends the login and starts a reader thread, and that
 * thread's dispatch makes every callback into PoloMeeting. Frames that arrive for a tile
 * registered by deliverVideoSetting are converted to RGB_565 before Graw is called. Incoming audio
 * waits in a queue per user until getAudioMixBuffer takes one frame from each queue into the
 * buffer set by deliverAudioSetting. Commands are dropped while there is no connection, and a
 * connection that ends other than through closeFromJNI leads to NetError.
 */
package com.video.polomeeting.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import com.video.polomeeting.PoloMeeting;

/**
 * Stand-in for libpolomeeting, PoloMeeting's native library (the MCU client, a video codec and an
 * audio mixer), which can't be had here: PoloMeeting's native methods, over TCP to the MCU
 * stand-in (McuServer), and, from its own reader thread, the calls back into PoloMeeting that the
 * native thread makes. Video travels raw (NV21) and is converted to the tiles' RGB_565 buffers.
 * The system property polomeeting.mcu (host:port) points it at the MCU, whatever address the login
 * dialog gave.
 */
@Implements(PoloMeeting.class)
public class ShadowPoloMeeting extends ShadowActivity {
	@RealObject
	private PoloMeeting meeting;
	private Socket socket;
	private DataOutputStream out;
	private int captureWidth, captureHeight;
	private volatile int fpStyle;
	private final Map<String, Tile> tiles = new HashMap<String, Tile>();
	private final Map<String, ArrayDeque<byte[]>> audioIn = new LinkedHashMap<String, ArrayDeque<byte[]>>();
	private byte[] audioBuffer;

	/** The RGB_565 buffer of the tile that shows one user. */
	private static class Tile {
		byte[] pixels;
		int width, height, slot;
	}

	@Implementation
	protected void interfaceSetEnv(String ip, int port, String username, String password) {
		closeFromJNI();
		String address = System.getProperty("polomeeting.mcu", ip + ":" + port);
		int colon = address.lastIndexOf(':');
		try {
			final Socket s = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
			synchronized (this) {
				socket = s;
				out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			}
			send("login", null, username, password);
			new Thread(new Runnable() {
				public void run() {
					receive(s);
				}
			}, "libpolomeeting").start();
		} catch (IOException e) {
			meeting.SendPassWord(2);
		}
	}

	@Implementation
	protected void closeFromJNI() {
		Socket s;
		synchronized (this) {
			s = socket;
			socket = null;
			out = null;
		}
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
			// closed already
		}
	}

	@Implementation
	protected void sendSelRoomID(int roomID) {
		send("room", null, roomID);
	}

	@Implementation
	protected void selectPlayer(String playerName, int isVideo) {
		send("select", null, playerName, isVideo);
	}

	@Implementation
	protected void unSelectPlayer(String playerName, int isVideo) {
		send("unselect", null, playerName, isVideo);
	}

	@Implementation
	protected void sendMsgData(String toName, String msg, int msg_length, String fromName, int roomID) {
		send("msg", null, toName, msg, fromName);
	}

	@Implementation
	protected void sendInvalideSF() {
		meeting.InvalideSF();
	}

	@Implementation
	protected void deliverVideoCaptureSetting(int width, int height, int frameRate, int quality) {
		captureWidth = width;
		captureHeight = height;
	}

	@Implementation
	protected void videoSetting(int width, int height, int frameRate, int quality) {
		deliverVideoCaptureSetting(width, height, frameRate, quality);
	}

	@Implementation
	protected void sendVideo(byte[] videoData) {
		send("video", videoData, captureWidth, captureHeight);
	}

	@Implementation
	protected void deliverVideoFP(int videoFPStyle) {
		fpStyle = videoFPStyle;
	}

	@Implementation
	protected void deliverVideoSetting(byte[] pixels, int width, int height, String playerName, int subScreenID) {
		Tile tile = new Tile();
		tile.pixels = pixels;
		tile.width = width;
		tile.height = height;
		tile.slot = subScreenID;
		synchronized (tiles) {
			tiles.put(playerName, tile);
		}
	}

	@Implementation
	protected void sendAudio(byte[] audioData) {
		send("audio", audioData);
	}

	@Implementation
	protected void deliverAudioSetting(byte[] audioData) {
		audioBuffer = audioData;
	}

	/** Mixes one waiting frame of each user into the playback buffer: 16-bit samples added and clipped. */
	@Implementation
	protected void getAudioMixBuffer() {
		int[] mix = new int[audioBuffer.length / 2];
		synchronized (audioIn) {
			for (ArrayDeque<byte[]> frames : audioIn.values()) {
				byte[] frame = frames.poll();
				for (int i = 0; frame != null && i < mix.length && 2 * i + 1 < frame.length; i++)
					mix[i] += (short) ((frame[2 * i] & 0xff) | (frame[2 * i + 1] << 8));
			}
		}
		for (int i = 0; i < mix.length; i++) {
			int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
			audioBuffer[2 * i] = (byte) sample;
			audioBuffer[2 * i + 1] = (byte) (sample >> 8);
		}
	}

	private void send(String command, byte[] data, Object... args) {
		DataOutputStream o;
		synchronized (this) {
			o = out;
		}
		try {
			if (o != null)
				McuServer.write(o, command, data, args);
		} catch (IOException e) {
			// the reader sees the connection end
		}
	}

	private void receive(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true)
				dispatch(McuServer.read(in));
		} catch (IOException e) {
			boolean lost;
			synchronized (this) {
				lost = socket == s; // not ended by closeFromJNI or a refusal
			}
			if (lost) {
				closeFromJNI();
				meeting.NetError();
			}
		}
	}

	private void dispatch(McuServer.Message m) {
		String[] a = m.args;
		if (m.command.equals("SendPassWord")) {
			closeFromJNI();
			meeting.SendPassWord(m.integer(0));
		} else if (m.command.equals("GetRoomData")) {
			meeting.GetRoomData(m.integer(0), m.integer(1), m.integer(2), a[3], a[4], a[5]);
		} else if (m.command.equals("SelLoginPlayerData")) {
			meeting.SelLoginPlayerData(m.integer(0), m.integer(1), a[2]);
		} else if (m.command.equals("GetPlayerData")) {
			meeting.GetPlayerData(m.integer(0), a[1]);
		} else if (m.command.equals("ReceivePlayerData")) {
			meeting.ReceivePlayerData(m.integer(0), a[1]);
		} else if (m.command.equals("SelPlayerData")) {
			meeting.SelPlayerData(m.integer(0), m.integer(1), a[2]);
		} else if (m.command.equals("ReceiveRemoteMSG")) {
			meeting.ReceiveRemoteMSG(a[0], a[1]);
		} else if (m.command.equals("audio")) {
			synchronized (audioIn) {
				if (!audioIn.containsKey(a[0]))
					audioIn.put(a[0], new ArrayDeque<byte[]>());
				audioIn.get(a[0]).add(m.data);
			}
		} else if (m.command.equals("video")) {
			Tile tile;
			synchronized (tiles) {
				tile = tiles.get(a[0]);
			}
			if (tile != null && toRgb565(m.data, m.integer(1), m.integer(2), tile))
				meeting.Graw(fpStyle, tile.slot);
		}
	}

	/** Converts an NV21 frame to RGB_565, scaled to the tile, low byte first as Bitmap.copyPixelsFromBuffer reads it. */
	private static boolean toRgb565(byte[] nv21, int width, int height, Tile tile) {
		if (width <= 0 || height <= 0 || nv21.length < width * height * 3 / 2)
			return false;
		for (int y = 0; y < tile.height; y++)
			for (int x = 0; x < tile.width; x++) {
				int sx = x * width / tile.width, sy = y * height / tile.height;
				int luma = nv21[sy * width + sx] & 0xff;
				int chroma = width * height + (sy / 2) * width + (sx & ~1);
				int v = (nv21[chroma] & 0xff) - 128, u = (nv21[chroma + 1] & 0xff) - 128;
				int r = clamp(luma + 1.402f * v), g = clamp(luma - 0.344f * u - 0.714f * v), b = clamp(luma + 1.772f * u);
				int pixel = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
				int i = 2 * (y * tile.width + x);
				tile.pixels[i] = (byte) pixel;
				tile.pixels[i + 1] = (byte) (pixel >> 8);
			}
		return true;
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
