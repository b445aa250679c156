import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The launcher's game list starts row 2's game on its own screen. */
public class LaunchUnogTest {
	@Test
	public void launcherStartsTheGame() throws Exception {
		LauncherTest.launch(2);
		assertEquals("UNOG.GameScreen", Emu.current().getClass().getName());
	}
}
