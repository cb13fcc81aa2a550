/*
 * Delays each read until its bytes would have been recorded, then takes the samples from
 * Robolectric's audio source.
 */
package com.video.polomeeting.stubs;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for a device's microphone, which delivers in real time: a read takes as long as its bytes
 * last at the recorder's rate (960 bytes of 16-bit mono at 8 kHz: 60 ms). The samples still come
 * from Robolectric's audio source (ShadowAudioRecord.setSource), which this shadow takes over.
 */
@Implements(AudioRecord.class)
public class ShadowRealtimeAudioRecord {
	@RealObject
	private AudioRecord record;
	private long due;

	@Implementation
	protected int native_start(int syncEvent, int sessionId) {
		due = System.nanoTime();
		return AudioRecord.SUCCESS;
	}

	@Implementation
	protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
		due += sizeInBytes * 1_000_000_000L / (record.getSampleRate() * record.getChannelCount() * 2);
		long wait = due - System.nanoTime();
		try {
			if (wait > 0)
				Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 0;
		}
		return source().readInByteArray(audioData, offsetInBytes, sizeInBytes, isBlocking);
	}

	@SuppressWarnings("unchecked")
	private ShadowAudioRecord.AudioRecordSource source() {
		try {
			return ((AtomicReference<ShadowAudioRecord.AudioRecordSourceProvider>) PROVIDER.get(null)).get().get(record);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final Field PROVIDER = providerField();

	private static Field providerField() {
		try {
			Field provider = ShadowAudioRecord.class.getDeclaredField("audioRecordSourceProvider");
			provider.setAccessible(true);
			return provider;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}
}
