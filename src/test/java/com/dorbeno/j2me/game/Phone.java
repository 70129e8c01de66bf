package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import com.dorbeno.j2me.lib.sys.Application;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import unnamed.FlowContainer;
import unnamed.GameScreen;
import unnamed.Screen;
import unnamed.ScreenManager;

/**
 * Runs the game the way the phone does: GameApp as the MIDlet of MicroEmulator's Headless host
 * (360x640 screen, record stores in memory), with keys and pointer events sent to its canvas.
 * Each test class runs in a JVM of its own, so each starts the game once.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private Phone() {
	}

	static void start(String jad) {
		Headless.main(new String[] { "--resizableDevice", "360", "640", "--rms", "memory", "--appclassloader", "system",
				GameApp.class.getName(), "--propertiesjad", jad });
		waitFor("the title", () -> Application.running && ScreenManager.activeScreen == null && MenuScreen.instance.msg != null);
	}

	/** Starts the game and answers the title and the sound prompt, up to the main menu. */
	static void startToMainMenu(String jad) {
		start(jad);
		press(FIRE);
		waitFor("the sound prompt", () -> ScreenManager.activeScreen == ScreenManager.dialog);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> ScreenManager.activeScreen == MenuScreen.mainMenu);
		settle();
	}

	/** The emulator's display, which hands key and pointer events to the current canvas. */
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key) {
		display().keyPressed(key);
		frames(3);
		frame();
		// A key that quits the game ends the MIDlet before it is released.
		if (display() != null) {
			display().keyReleased(key);
		}
		frames(3);
		frame();
	}

	static void tap(int x, int y) {
		display().pointerPressed(x, y);
		frames(3);
		frame();
		display().pointerReleased(x, y);
		frames(3);
		frame();
	}

	/**
	 * Waits until the game has run a frame after the events sent so far (a loaded machine can
	 * stall the emulator's event thread for longer than the sleeps above).
	 */
	static void frame() {
		// The game's frame is a callSerially task that queues itself again, so after two round trips
		// through the same queue at least one frame has run after the events before them.
		for (int i = 0; i < 2; i++) {
			DisplayAccess access = display();
			if (Application.instance == null || access == null) {
				return;
			}
			java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
			access.getDisplay().callSerially(done::countDown);
			// No frames come once the MIDlet has ended.
			waitFor("a frame", () -> done.getCount() == 0 || Application.instance == null);
		}
	}

	static void frames(int n) {
		sleep(n * 40);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			sleep(20);
		}
	}

	/**
	 * Lets the game run a few frames (so a key sent before is acted on), then waits until no
	 * screen slides in or out: the screen manager ignores keys while one does.
	 */
	static void settle() {
		int painted = (int) get(GameScreen.class, "frameCount");
		waitFor("a few frames", () -> (int) get(GameScreen.class, "frameCount") >= painted + 3);
		waitFor("the screen to settle", () -> !ScreenManager.transitioning && ScreenManager.state == 1);
	}
	/** Moves down the current menu {@code downs} times, selects with FIRE and waits for the next screen. */
	static void choose(int downs) {
		settle();
		for (int i = 0; i < downs; i++) {
			press(DOWN);
		}
		Screen before = ScreenManager.activeScreen;
		press(FIRE);
		waitFor("the next screen", () -> ScreenManager.activeScreen != before);
		settle();
	}

	/** The words of a text screen as it shows them. */
	static String text(FlowContainer flow) {
		StringBuilder out = new StringBuilder();
		for (Object word : (Vector<?>) field(FlowContainer.class, flow, "items")) {
			out.append(field(word.getClass(), word, "text"));
		}
		return out.toString();
	}

	/** Reads a field of the game that it keeps private, declared in type (owner null for a static one). */
	static Object field(Class<?> type, Object owner, String name) {
		try {
			return declared(type, name).get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The one record of a record store, as the game wrote it. */
	static java.io.DataInputStream record(String name) throws Exception {
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
		try {
			return new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
		} finally {
			store.closeRecordStore();
		}
	}

	/** Sets the boat on the lake map onto an open fishing spot, as sailing there would, and waits for the spot. */
	static void moveBoatToSpot() throws Exception {
		LakeFishingScreen lake = MenuScreen.instance.lakeScreen;
		int[][] spots = (int[][]) field(lake.getClass(), lake, "targetPoints");
		int[] types = (int[]) field(lake.getClass(), lake, "targetTypes");
		boolean[] closed = (boolean[]) field(lake.getClass(), null, "layerVisible");
		for (int i = 0; i < spots.length; i++) {
			if (!closed[types[i]]) {
				set(lake, "boatX", spots[i][0] << 16);
				set(lake, "boatY", spots[i][1] << 16);
				break;
			}
		}
		waitFor("a fishing spot in reach", () -> LakeFishingScreen.selectedIndex != -1);
	}

	/** Reads a field by name: owner is the object, or its class for a static field. */
	static Object get(Object owner, String name) {
		return owner instanceof Class ? field((Class<?>) owner, null, name) : field(owner.getClass(), owner, name);
	}

	static void set(Object owner, String name, Object value) {
		try {
			declared(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name).set(owner instanceof Class ? null : owner, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The career screen's step: 0, 1 intros, 2 day start, 3 day results, 6 podium, 7 out, 8 career end. */
	static int careerState() {
		return (Integer) get(CompetitionScreen.class, "state");
	}

	/** Left soft key on the career screen, then waits for its next step. */
	static void careerNext(int state) {
		settle();
		press(LEFT_SOFT);
		waitFor("career step " + state, () -> careerState() == state && ScreenManager.activeScreen == MenuScreen.instance.gameScreen);
		frame();
	}

	/** From the main menu: Play > Career (no save yet), the stage and day intros, the lake map. */
	static void careerToMap() {
		settle();
		press(FIRE);
		waitFor("the play menu", () -> ScreenManager.activeScreen instanceof unnamed.MenuPanel && ScreenManager.activeScreen != MenuScreen.mainMenu);
		settle();
		press(DOWN);
		press(FIRE);
		waitFor("the stage intro", () -> ScreenManager.activeScreen == MenuScreen.instance.gameScreen && careerState() == 0);
		settle();
		careerNext(1);
		careerNext(2);
		press(LEFT_SOFT);
		waitFor("the lake map", () -> ScreenManager.activeScreen == MenuScreen.instance.lakeScreen);
	}

	/** On the lake map: the player's catch of the day is seeded, the day clock runs out, the day results show. */
	static void endDayOnMap(int... catches) {
		System.arraycopy(catches, 0, FishManager.catchHistory[0], 0, catches.length);
		waitFor("the day results", () -> {
			if (ScreenManager.activeScreen == MenuScreen.instance.lakeScreen) {
				GameLogic.gameTimeMs = Math.min(GameLogic.gameTimeMs, 1);
			}
			return ScreenManager.activeScreen == MenuScreen.instance.gameScreen && careerState() == 3;
		});
		frame();
	}

	/** In the shop: the opening info (if still up), the leave question (yes), the closing tip; the lake map follows. */
	static void leaveShop() {
		FishingShop shop = MenuScreen.instance.shopScreen;
		if (ScreenManager.activeScreen != shop || (Integer) get(shop, "panelState") != 2) {
			waitFor("the shop's opening info", () -> ScreenManager.activeScreen == shop && (Integer) get(shop, "camState") == 2);
			press(LEFT_SOFT);
		}
		waitFor("the shop panel", () -> (Integer) get(shop, "panelState") == 2);
		press(RIGHT_SOFT);
		waitFor("the leave question", () -> get(shop, "dialog") != null);
		press(LEFT_SOFT);
		waitFor("the closing tip", () -> (Integer) get(shop, "panelState") == 5 && (Integer) get(shop, "camState") == 2);
		press(LEFT_SOFT);
		waitFor("the lake map", () -> ScreenManager.activeScreen == MenuScreen.instance.lakeScreen);
	}

	/** waitFor with a longer limit, for what runs at the game's own pace (the final weigh-in). */
	static void waitFor(String what, long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			sleep(20);
		}
	}

	/** In the aim state: holding LEFT moves the boat left. */
	static void steerLeft() {
		display().keyPressed(LEFT);
		sleep(300);
		int boatX = GameLogic.boatPosition[0];
		sleep(300);
		assertTrue(GameLogic.boatPosition[0] < boatX, "the boat moves left while LEFT is held");
		display().keyReleased(LEFT);
	}

	/** From the main menu: Play > Arcade, up to the lake map. */
	static LakeFishingScreen arcadeToMap() {
		startToMainMenu("game.jad");
		press(FIRE);
		settle();
		press(FIRE);
		LakeFishingScreen map = MenuScreen.instance.lakeScreen;
		waitFor("the lake map", () -> ScreenManager.activeScreen == map);
		return map;
	}
}
