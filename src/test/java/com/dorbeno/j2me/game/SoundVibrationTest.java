package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import unnamed.ScreenManager;
import unnamed.SoundManager;

class SoundVibrationTest {
	private static void music(int track) {
		Phone.waitFor("track " + track, () -> SoundManager.currentIndex == track);
	}

	/** The strike, the event that vibrates in the fishing scene, run on the game's thread. */
	private static void strike() {
		Phone.display().getDisplay().callSerially(() -> GameApp.gameScene.onStateChanged(6));
		Phone.frame();
	}

	@Test
	void aTrackPerScreenAndVibrationOnlyWhenOn() throws Exception {
		List<Integer> vibrations = new CopyOnWriteArrayList<>();
		Phone.start("game.jad");
		Device real = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						vibrations.add((Integer) args[0]);
					}
					try {
						return method.invoke(real, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the sound prompt", () -> ScreenManager.activeScreen == ScreenManager.dialog);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", () -> ScreenManager.activeScreen == MenuScreen.mainMenu);
		music(0);

		// Play > Arcade: the lake map sails to track 5, the fishing scene plays track 6.
		Phone.choose(0);
		Phone.choose(0);
		Phone.waitFor("the lake map", () -> ScreenManager.activeScreen == MenuScreen.instance.lakeScreen);
		music(5);
		Phone.moveBoatToSpot();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the fishing scene", () -> ScreenManager.activeScreen == GameApp.gameScene);
		for (int i = 0; i < 10 && GameLogic.gameState.state != 1; i++) {
			Phone.press(Phone.FIRE);
		}
		music(6);

		// Vibration on (the default): the strike vibrates.
		assertTrue(MenuScreen.vibrationOn);
		strike();
		assertEquals(List.of(500), vibrations);

		// Pause > Options > Vibration off: the toggle and the strike keep still.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse(MenuScreen.vibrationOn);
		strike();
		assertEquals(List.of(500), vibrations);
		// On again: the toggle vibrates briefly.
		Phone.press(Phone.FIRE);
		assertTrue(MenuScreen.vibrationOn);
		assertEquals(List.of(500, 100), vibrations);
	}
}
