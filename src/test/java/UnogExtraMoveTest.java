import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The extra-move offer after a draw-four: left/right choose, fire answers. Answering yes when the
 * player before could not have played otherwise makes that player take the four cards.
 */
public class UnogExtraMoveTest {
	@Test
	public void extraMoveOffer() throws Exception {
		UnogDriver.startToMainMenu();
		UnogDriver.quickPlayToTable();
		UnogDriver.waitForHumanTurn();
		int[] previous = new int[1];
		int[] size = new int[1];
		UnogDriver.onGameThread(() -> {
			previous[0] = (Integer) UnogDriver.call(UnogDriver.screen, "previousUnitIndex");
			Object prev = UnogDriver.player(previous[0]);
			size[0] = Emu.getInt(Emu.get(prev, "hand"), "size");
			Emu.set(prev, "noPlayable", false);
			Emu.set(Emu.get(UnogDriver.f("discardDeck"), "tail"), "kind", 14);
			UnogDriver.call(UnogDriver.screen, "setState", 6);
		});
		Emu.sleep(200);
		Emu.key(-4);
		Emu.key(-5);
		assertEquals("S495", UnogDriver.f("messageA"));
		Emu.waitFor(() -> UnogDriver.handSize(previous[0]) == size[0] + 4, 5000);
	}
}
