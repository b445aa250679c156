import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The launcher's game list starts the card game, which runs to its menu, pauses and resumes under it. */
public class LaunchUnogTest {
	@Test
	public void launcherStartsTheCardGame() throws Exception {
		LauncherTest.launch(2);
		Object game = Emu.current();
		assertEquals("UNOG.GameScreen", game.getClass().getName());
		Emu.waitFor(() -> Emu.getInt(game, "bonusStage") == 3 && (Boolean) Emu.get(game, "forceDraw"), 30000);
		Emu.keys(LauncherTest.FIRE, LauncherTest.FIRE);
		Emu.waitFor(() -> Emu.getInt(game, "bonusStage") == 6, 3000);
		Emu.access().pauseApp();
		assertNull(Emu.get(game, "thread"));
		Emu.access().startApp();
		assertNotNull(Emu.get(game, "thread"));
		Emu.key(LauncherTest.DOWN);
		Emu.waitFor(() -> Emu.getInt(game, "cursorIndex2") == 1, 3000);
	}
}
