package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;
import com.dorbeno.j2me.lib.sys.Application;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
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
		waitFor("the title", () -> Application.running && ScreenManager.currentScreen2 == null && MenuScreen.instance2.msg != null);
	}

	/** Starts the game and answers the title and the sound prompt, up to the main menu. */
	static void startToMainMenu(String jad) {
		start(jad);
		press(FIRE);
		waitFor("the sound prompt", () -> ScreenManager.currentScreen2 == ScreenManager.dialog);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> ScreenManager.currentScreen2 == MenuScreen.mainMenu);
	}

	/** The emulator's display, which hands key and pointer events to the current canvas. */
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key) {
		display().keyPressed(key);
		frames(3);
		display().keyReleased(key);
		frames(3);
	}

	static void tap(int x, int y) {
		display().pointerPressed(x, y);
		frames(3);
		display().pointerReleased(x, y);
		frames(3);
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

	/** Waits until no screen slides in or out: the screen manager ignores keys while one does. */
	static void settle() {
		waitFor("the screen to settle", () -> !ScreenManager.transitioning && ScreenManager.state == 1);
		frames(2);
	}

	/** Reads a field by name: owner is the object, or its class for a static field. */
	static Object get(Object owner, String name) {
		try {
			return field(owner, name).get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner instanceof Class ? null : owner, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static java.lang.reflect.Field field(Object owner, String name) throws NoSuchFieldException {
		java.lang.reflect.Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Waits until the game has finished the frame it is in: a runnable queued behind it has run. */
	static void sync() {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
		try {
			assertTrue(done.await(15, java.util.concurrent.TimeUnit.SECONDS), "timed out waiting for a frame");
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The career screen's step: 0, 1 intros, 2 day start, 3 day results, 6 podium, 7 out, 8 career end. */
	static int careerState() {
		return (Integer) get(CompetitionScreen.class, "state");
	}

	/** Left soft key on the career screen, then waits for its next step. */
	static void careerNext(int state) {
		settle();
		press(LEFT_SOFT);
		waitFor("career step " + state, () -> careerState() == state && ScreenManager.currentScreen2 == MenuScreen.instance2.gameScreen);
		sync();
	}

	/** From the main menu: Play > Career (no save yet), the stage and day intros, the lake map. */
	static void careerToMap() {
		settle();
		press(FIRE);
		waitFor("the play menu", () -> ScreenManager.currentScreen2 instanceof unnamed.MenuPanel && ScreenManager.currentScreen2 != MenuScreen.mainMenu);
		settle();
		press(DOWN);
		press(FIRE);
		waitFor("the stage intro", () -> ScreenManager.currentScreen2 == MenuScreen.instance2.gameScreen && careerState() == 0);
		settle();
		careerNext(1);
		careerNext(2);
		press(LEFT_SOFT);
		waitFor("the lake map", () -> ScreenManager.currentScreen2 == MenuScreen.instance2.splashScreen);
	}

	/** On the lake map: the player's catch of the day is seeded, the day clock runs out, the day results show. */
	static void endDayOnMap(int... catches) {
		System.arraycopy(catches, 0, FishManager.catchHistory[0], 0, catches.length);
		waitFor("the day results", () -> {
			if (ScreenManager.currentScreen2 == MenuScreen.instance2.splashScreen) {
				GameLogic.gameTimeMs = Math.min(GameLogic.gameTimeMs, 1);
			}
			return ScreenManager.currentScreen2 == MenuScreen.instance2.gameScreen && careerState() == 3;
		});
		sync();
	}

	/** In the shop: the opening info (if still up), the leave question (yes), the closing tip; the lake map follows. */
	static void leaveShop() {
		FishingShop shop = MenuScreen.instance2.loadingScreen;
		if (ScreenManager.currentScreen2 != shop || (Integer) get(shop, "panelState") != 2) {
			waitFor("the shop's opening info", () -> ScreenManager.currentScreen2 == shop && (Integer) get(shop, "camState") == 2);
			press(LEFT_SOFT);
		}
		waitFor("the shop panel", () -> (Integer) get(shop, "panelState") == 2);
		press(RIGHT_SOFT);
		waitFor("the leave question", () -> get(shop, "dialog") != null);
		press(LEFT_SOFT);
		waitFor("the closing tip", () -> (Integer) get(shop, "panelState") == 5 && (Integer) get(shop, "camState") == 2);
		press(LEFT_SOFT);
		waitFor("the lake map", () -> ScreenManager.currentScreen2 == MenuScreen.instance2.splashScreen);
	}

	/** waitFor with a longer limit, for what runs at the game's own pace (the final weigh-in). */
	static void waitFor(String what, long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			sleep(20);
		}
	}
}
