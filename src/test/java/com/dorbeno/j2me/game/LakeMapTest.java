package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LakeMapTest {
	@Test
	void pressDragAndReleaseSteerTheBoat() {
		LakeFishingScreen map = Phone.arcadeToMap();
		// The camera follows the boat (320 of the 480-pixel map) from the map's first frame on.
		Phone.waitFor("the map's camera", () -> (int) Phone.get(map, "cameraX") != 0);

		// A finger held left of the boat turns it that way and sails it there.
		int[] start = boat(map);
		int[] screen = onScreen(map);
		Phone.display().pointerPressed(screen[0] - 120, screen[1]);
		Phone.sleep(1200);
		int[] left = boat(map);
		assertTrue(start[0] - left[0] > 20, "sailed left from " + start[0] + " to " + left[0]);
		assertEquals(start[1], left[1], 6);

		// Dragging the finger below the boat turns it down.
		screen = onScreen(map);
		for (int i = 1; i <= 4; i++) {
			Phone.display().pointerDragged(screen[0], screen[1] + 30 * i);
			Phone.frames(2);
		}
		Phone.sleep(1200);
		int[] down = boat(map);
		assertTrue(down[1] - left[1] > 20, "sailed down from " + left[1] + " to " + down[1]);

		// Lifting the finger stops the thrust: the boat drifts to a halt.
		Phone.display().pointerReleased(screen[0], screen[1] + 120);
		int[][] last = { boat(map) };
		Phone.waitFor("the boat to drift to a halt", () -> {
			Phone.sleep(300);
			int[] now = boat(map);
			boolean halted = Math.abs(now[0] - last[0][0]) + Math.abs(now[1] - last[0][1]) == 0;
			last[0] = now;
			return halted;
		});
	}

	/** The boat in map pixels. */
	private static int[] boat(LakeFishingScreen map) {
		return new int[] { (int) Phone.get(map, "boatX") >> 16, (int) Phone.get(map, "boatY") >> 16 };
	}

	/** The boat on the screen: the map scrolls with the camera. */
	private static int[] onScreen(LakeFishingScreen map) {
		int[] boat = boat(map);
		return new int[] { boat[0] - ((int) Phone.get(map, "cameraX") >> 16), boat[1] - ((int) Phone.get(map, "cameraY") >> 16) };
	}
}
