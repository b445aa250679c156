/*
 * Starts GloftGILG in the emulator and follows GameCanvas's exitCode through 11, 12, 10 and 6,
 * pressing -6 and then '5', and checks autoRepeat and that levelIndex starts at 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GloftGILG goes boot -> splash -> sound prompt -> title -> main menu. */
public class GilgBootTest {
	@Test
	public void bootsToMainMenu() throws Exception {
		Emu.start("GILG.GloftGILG");
		Class<?> gc = Emu.cls("GILG.GameCanvas");
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == 11, 10000);
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == 12, 10000);
		Emu.key(-6);
		assertEquals(true, Emu.get(gc, "autoRepeat"));
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == 10, 15000);
		Emu.key('5');
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == 6, 5000);
		assertEquals(0, Emu.getInt(gc, "levelIndex"));
	}
}
