/*
 * Checks the main-menu link item against a phone that records platform requests. The test starts
 * the game with the operator jad, then swaps a Host in for the emulator so that later
 * platformRequest calls pass through it. In the first round the request goes out and the game
 * returns to the main menu. In the second round Host throws, and the game must show a failure
 * dialog that names the URL.
 */
package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.io.ConnectionNotFoundException;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import unnamed.ChildLayer;
import unnamed.ScreenManager;
import unnamed.TextLabel;

class OperatorLinkTest {
	/** The emulator as the phone, noting each platformRequest and refusing it when asked to. */
	static final class Host implements MicroEmulator {
		final MicroEmulator real = MIDletBridge.getMicroEmulator();
		/**
		 * The list and the flag are shared with the game's calls; the test thread polls them from
		 * waitFor.
		 */
		final List<String> requests = new CopyOnWriteArrayList<>();
		volatile boolean noNetwork;

		@Override
		public boolean platformRequest(String url) {
			// The URL is recorded before any refusal, so a failed request still counts toward the
			// size checks.
			requests.add(url);
			if (noNetwork) {
				// Naming RuntimeException as T lets this checked exception leave platformRequest,
				// which declares no throws clause.
				OperatorLinkTest.<RuntimeException>raise(new ConnectionNotFoundException("no network"));
			}
			return real.platformRequest(url);
		}

		public RecordStoreManager getRecordStoreManager() { return real.getRecordStoreManager(); }
		public Launcher getLauncher() { return real.getLauncher(); }
		public String getAppProperty(String key) { return real.getAppProperty(key); }
		public InputStream getResourceAsStream(String name) { return real.getResourceAsStream(name); }
		public void notifyDestroyed(MIDletContext context) { real.notifyDestroyed(context); }
		public void destroyMIDletContext(MIDletContext context) { real.destroyMIDletContext(context); }
		public int checkPermission(String permission) { return real.checkPermission(permission); }
	}

	/**
	 * The cast to T is erased at run time, so the original exception is thrown unchanged whatever
	 * T is.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void raise(Throwable t) throws T {
		throw (T) t;
	}

	private static void chooseLinkAndAccept() {
		// Five DOWN presses from the top of the main menu reach index 5, the link item; LEFT_SOFT
		// answers yes to the question.
		Phone.choose(5);
		assertTrue(Phone.text(ScreenManager.dialog.track).contains("VISIT THE GAMES SITE?"));
		Phone.press(Phone.LEFT_SOFT);
	}

	@Test
	void linkItemCallsPlatformRequestAndAFailureShowsTheUrl() {
		Phone.startToMainMenu("src/test/resources/operator.jad");
		ChildLayer link = (ChildLayer) MenuScreen.mainMenu.items.elementAt(5);
		assertEquals(7, MenuScreen.mainMenu.items.size());
		assertEquals("MORE GAMES", Phone.field(TextLabel.class, link.childLayer, "text"));
		Host phone = new Host();
		// Installing the Host only now means the request made by the link item is the first one it
		// sees.
		MIDletBridge.setMicroEmulator(phone);

		// Mode 2: the request is made and the game stays on the main menu.
		chooseLinkAndAccept();
		Phone.waitFor("the request", () -> phone.requests.size() == 1);
		assertEquals("http://games.example.com/more", phone.requests.get(0));
		Phone.waitFor("the main menu", () -> ScreenManager.activeScreen == MenuScreen.mainMenu);

		// No network: the message and the URL are shown.
		phone.noNetwork = true;
		chooseLinkAndAccept();
		// The request count and the dialog are checked together, because the dialog alone would
		// not prove that the request was attempted.
		Phone.waitFor("the failure message", () -> phone.requests.size() == 2 && ScreenManager.activeScreen == ScreenManager.dialog
				&& Phone.text(ScreenManager.dialog.track).contains("NO CONNECTION"));
		String shown = Phone.text(ScreenManager.dialog.track);
		// The dialog shows its words in capitals, so the URL is matched in upper case.
		assertTrue(shown.contains("HTTP://GAMES.EXAMPLE.COM/MORE"), shown);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", () -> ScreenManager.activeScreen == MenuScreen.mainMenu);
		assertSame(MenuScreen.mainMenu, ScreenManager.activeScreen);
	}
}
