package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;
import com.dorbeno.j2me.lib.sys.Application;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import unnamed.GameScreen;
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
		settle();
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

	/**
	 * Lets the game run a few frames (so a key sent before is acted on), then waits until no
	 * screen slides in or out: the screen manager ignores keys while one does.
	 */
	static void settle() {
		int painted = (int) get(GameScreen.class, "frameCount");
		waitFor("a few frames", () -> (int) get(GameScreen.class, "frameCount") >= painted + 3);
		waitFor("the screen to settle", () -> !ScreenManager.transitioning && ScreenManager.state == 1);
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
}
