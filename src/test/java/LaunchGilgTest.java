import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The launcher's game list starts the guitar game, which runs to its menu, pauses and resumes under it. */
public class LaunchGilgTest {
	@Test
	public void launcherStartsTheGuitarGame() throws Exception {
		LauncherTest.launch(1);
		Object game = Emu.current();
		assertEquals("GILG.GameCanvas", game.getClass().getName());
		Emu.waitFor(() -> Emu.getInt(game, "exitCode") == 12, 15000);
		Emu.key(LauncherTest.LSK);
		Emu.waitFor(() -> Emu.getInt(game, "exitCode") == 10, 15000);
		Emu.access().pauseApp();
		assertEquals(true, Emu.get(game, "paused"));
		Emu.access().startApp();
		assertEquals(false, Emu.get(game, "paused"));
		Emu.key('5');
		Emu.waitFor(() -> Emu.getInt(game, "exitCode") == 6, 5000);
	}
}
