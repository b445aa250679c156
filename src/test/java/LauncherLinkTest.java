import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The launcher's 'more games' row opens the operator's link from the JAD, then the launcher ends. */
public class LauncherLinkTest {
	@Test
	public void moreGamesOpensTheOperatorLink() throws Exception {
		Object menu = LauncherTest.toGameList();
		Emu.keys(LauncherTest.UP, LauncherTest.FIRE);
		LauncherTest.awaitState(menu, 21, 3000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Emu.key(LauncherTest.FIRE);
			Emu.waitFor(() -> (Boolean) Emu.get(menu.getClass(), "quitting"), 3000);
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString(), out.toString().contains("platformRequest = http://localhost/games"));
	}
}
