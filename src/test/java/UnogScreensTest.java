import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's other screens: help (21 pages), about, the locked modes, and exit. */
public class UnogScreensTest {
	@Test
	public void helpAboutLockedModesAndExit() throws Exception {
		UnogDriver.startToMainMenu();
		// help: left/right turn the 21 pages
		UnogDriver.chooseMainMenuRow(6);
		Emu.waitFor(() -> UnogDriver.stage() == 16, 3000);
		Emu.sleep(300);
		Emu.keys(-4, -4, -3);
		assertEquals(1, UnogDriver.i("scrollIndex"));
		// the page's text is wrapped into lines
		assertTrue(UnogDriver.i("lineCount") > 0);
		for (int k = 0; k < 22; k++) {
			Emu.key(-4);
		}
		assertEquals(20, UnogDriver.i("scrollIndex"));
		Emu.key(-7);
		Emu.waitFor(() -> UnogDriver.stage() == 6, 3000);
		Emu.sleep(300);

		// about
		UnogDriver.chooseMainMenuRow(7);
		Emu.waitFor(() -> UnogDriver.stage() == 15, 3000);
		Emu.key(-7);
		Emu.waitFor(() -> UnogDriver.stage() == 6, 3000);
		Emu.sleep(300);

		// the three locked modes show the locked screen, and back leads to the menu
		for (int row = 2; row <= 4; row++) {
			while (UnogDriver.i("cursorIndex2") != row) {
				Emu.key(UnogDriver.i("cursorIndex2") < row ? -2 : -1);
			}
			Emu.key(-5);
			Emu.waitFor(() -> UnogDriver.stage() == 20, 3000);
			assertFalse((Boolean) UnogDriver.f("battleStarted"));
			Emu.key(-7);
			Emu.waitFor(() -> UnogDriver.stage() == 6, 3000);
			Emu.sleep(300);
		}

		// exit: yes, then the right soft key quits
		UnogDriver.chooseMainMenuRow(8);
		Emu.waitFor(() -> (Boolean) UnogDriver.f("forceDraw") && UnogDriver.i("commandCode") == 30, 3000);
		Emu.key(-2);
		Emu.key(-5);
		Emu.waitFor(() -> UnogDriver.stage() == 20, 3000);
		Emu.sleep(1000);
		// the MIDlet may end before the key is released
		Emu.display().keyPressed(-7);
		Emu.sleep(180);
		if (!UnogDriver.ended()) {
			Emu.display().keyReleased(-7);
		}
		Emu.waitFor(UnogDriver::ended, 5000);
	}
}
