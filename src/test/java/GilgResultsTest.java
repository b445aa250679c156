/*
 * Plays a practice song from the main menu, waits through the result phases (gameState 4, counter
 * 4 then 6, exitCode 100), checks the score stored in the GLEGENDS save, then presses the left
 * soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** After a practice song: the result phases, saveResults, then the upsell's 'get it'. */
public class GilgResultsTest {
	@Test
	public void songEndShowsResultsSavesAndOffersFullVersion() throws Exception {
		GilgPlayTest.toMainMenu();
		Class<?> gc = GilgPlayTest.gc;
		GilgPlayTest.playFromMainMenu();
		Emu.set(gc, "cashAmount", 196000L);
		Emu.waitFor(() -> Emu.getInt(gc, "gameState") == 4, 3000);
		Emu.waitFor(() -> Emu.getInt(gc, "counter") == 4, 10000);
		Emu.waitFor(() -> Emu.getInt(gc, "counter") == 6, 15000);
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == 100, 10000);
		assertEquals(5, Emu.getInt(gc, "gameState"));
		int score = GilgPlayTest.i("score");
		java.lang.reflect.Method load = gc.getDeclaredMethod("loadSave", String.class);
		load.setAccessible(true);
		byte[] save = (byte[]) load.invoke(GilgPlayTest.canvas, "GLEGENDS");
		// The score's four bytes start at 14 + 45 + 45 * 4 = 239 in the save.
		int at = 14 + 45 + 45 * 4;
		// Read little-endian: each lower byte is masked to 0..255, and the top byte is left
		// signed.
		assertEquals(score, (save[at] & 0xff) | (save[at + 1] & 0xff) << 8 | (save[at + 2] & 0xff) << 16 | save[at + 3] << 24);
		Emu.key(-6);
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == -1, 3000);
	}
}
