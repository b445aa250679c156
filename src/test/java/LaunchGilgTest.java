import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The launcher's game list starts row 1's game on its own screen. */
public class LaunchGilgTest {
	@Test
	public void launcherStartsTheGame() throws Exception {
		LauncherTest.launch(1);
		assertEquals("GILG.GameCanvas", Emu.current().getClass().getName());
	}
}
