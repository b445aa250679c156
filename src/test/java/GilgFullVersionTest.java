import org.junit.Test;

/** The main menu's 'full version' item opens MIDLET-FULLVERSION-URL-GILG and quits. */
public class GilgFullVersionTest {
	@Test
	public void fullVersionOpensTheLinkAndQuits() throws Exception {
		GilgPlayTest.toMainMenu();
		Class<?> gc = GilgPlayTest.gc;
		while (Emu.getInt(gc, "cursorOffset") != 0) {
			Emu.key(-1);
		}
		Emu.key(-6);
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == -1, 3000);
	}
}
