import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The launcher's game list starts row 0's game on its own screen. */
public class LaunchMdp2Test {
	@Test
	public void launcherStartsTheGame() throws Exception {
		LauncherTest.launch(0);
		assertEquals("MDP2.GameCanvas", Emu.current().getClass().getName());
	}
}
