import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The pause menu, opened with the left soft key or by an interruption: resume, options, help and
 * quit to the menu; then the main menu's full version opens MIDLET-FULLVERSION-URL-UNOG and ends.
 */
public class UnogPauseMenuTest {
	@Test
	public void pauseMenuAndFullVersion() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				log.write(b);
				out.write(b);
			}
		}, true));
		UnogDriver.startToMainMenu();
		UnogDriver.quickPlayToTable();
		UnogDriver.waitForHumanTurn();
		Emu.key(-6);
		Emu.waitFor(() -> UnogDriver.stage() == 13, 3000);
		Emu.sleep(300);
		assertEquals(6, UnogDriver.i("cardCount"));
		// resume
		choose(1);
		Emu.waitFor(() -> UnogDriver.stage() == 14, 3000);
		// an interruption opens it too
		Emu.access().pauseApp();
		Emu.access().startApp();
		Emu.waitFor(() -> UnogDriver.stage() == 13, 3000);
		Emu.sleep(300);
		// options, and back to the pause menu
		choose(2);
		Emu.waitFor(() -> UnogDriver.stage() == 11, 3000);
		Emu.key(-7);
		Emu.waitFor(() -> UnogDriver.stage() == 13, 3000);
		Emu.sleep(300);
		// help, and back
		choose(4);
		Emu.waitFor(() -> UnogDriver.stage() == 16, 3000);
		Emu.key(-7);
		Emu.waitFor(() -> UnogDriver.stage() == 13, 3000);
		Emu.sleep(300);
		// quit to the main menu
		choose(3);
		Emu.waitFor(() -> UnogDriver.stage() == 4 && UnogDriver.i("cardIndex") == 1, 8000);
		Emu.key(-5);
		Emu.waitFor(() -> UnogDriver.stage() == 6, 3000);
		Emu.sleep(300);

		// full version: the JAD's URL, then the MIDlet ends
		while (UnogDriver.i("cursorIndex2") > 0) {
			Emu.key(-1);
		}
		// the MIDlet ends on this press, so the key is never released
		Emu.display().keyPressed(-5);
		Emu.waitFor(UnogDriver::ended, 5000);
		assertTrue(log.toString().contains("http://localhost/full/UNOG"));
	}

	private static void choose(int row) throws Exception {
		while (UnogDriver.i("cursorIndex2") < row) {
			Emu.key(-2);
		}
		while (UnogDriver.i("cursorIndex2") > row) {
			Emu.key(-1);
		}
		Emu.key(-5);
	}
}
