import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GloftUNOG goes from the splash to the sound question to the main menu, where up/down move. */
public class UnogStartTest {
	@Test
	public void splashSoundQuestionMainMenu() throws Exception {
		Emu.start("UNOG.GloftUNOG");
		Class<?> screen = Emu.cls("UNOG.GameScreen");
		// splash (stage 2), then the sound question (stage 3)
		Emu.waitFor(() -> Emu.getInt(screen, "bonusStage") == 3 && (Boolean) Emu.get(screen, "forceDraw"), 30000);
		Emu.key(-2);
		assertEquals(1, Emu.getInt(screen, "selectedOption"));
		Emu.key(-5);
		Emu.waitFor(() -> !(Boolean) Emu.get(screen, "forceDraw"), 3000);
		assertEquals(true, Emu.get(screen, "soundAllowed"));
		Emu.key(-5);
		// the main menu (stage 6)
		Emu.waitFor(() -> Emu.getInt(screen, "bonusStage") == 6, 3000);
		Emu.sleep(300);
		assertEquals(0, Emu.getInt(screen, "cursorIndex2"));
		Emu.key(-2);
		Emu.key(-2);
		assertEquals(2, Emu.getInt(screen, "cursorIndex2"));
		Emu.key(-1);
		assertEquals(1, Emu.getInt(screen, "cursorIndex2"));
	}
}
