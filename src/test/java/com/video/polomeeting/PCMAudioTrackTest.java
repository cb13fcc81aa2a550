/*
 * Delay(60) must return true for the first frame. It must wait at least 50 ms and return false for
 * one that comes too soon, and return true again after a 200 ms gap.
 */
package com.video.polomeeting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PCMAudioTrackTest {

	@Test
	public void delaySkipsTheFirstAndLateFramesAndWaitsForEarlyOnes() throws InterruptedException {
		PCMAudioTrack track = new PCMAudioTrack();
		assertTrue(track.Delay(60));
		long start = System.nanoTime();
		assertFalse(track.Delay(60));
		assertTrue((System.nanoTime() - start) / 1_000_000 >= 50);
		Thread.sleep(200);
		assertTrue(track.Delay(60));
	}
}
