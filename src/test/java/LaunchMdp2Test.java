import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The launcher's game list starts the pool game, which plays, pauses and resumes under it. */
public class LaunchMdp2Test {
	@Test
	public void launcherStartsThePoolGame() throws Exception {
		LauncherTest.launch(0);
		Object game = Emu.current();
		assertEquals("MDP2.GameCanvas", game.getClass().getName());
		int aim = Emu.getInt(game, "aimAngle");
		Emu.key(LauncherTest.RIGHT);
		assertNotEquals(aim, Emu.getInt(game, "aimAngle"));
		Emu.access().pauseApp();
		assertNull(Emu.get(game, "thread"));
		Emu.access().startApp();
		assertNotNull(Emu.get(game, "thread"));
	}
}
