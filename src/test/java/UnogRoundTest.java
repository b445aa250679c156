import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quick play: the deal, the hint pages, the demo timer, and the player's moves: a card that doesn't
 * match is refused, a matching card is played, up draws a card, a wild card asks for a colour, and
 * the demo ends when its time runs out.
 */
public class UnogRoundTest {
	@Test
	public void playAGameOfQuickPlay() throws Exception {
		UnogDriver.startToMainMenu();
		UnogDriver.quickPlayToTable();
		for (int seat = 0; seat < 4; seat++) {
			assertEquals(7, UnogDriver.handSize(seat));
		}
		// the 90 s demo timer runs during the round
		assertEquals(90, UnogDriver.i("pendingRoute"));
		int ms = UnogDriver.i("elapsedMs");
		Emu.sleep(500);
		assertTrue(UnogDriver.i("elapsedMs") > ms);

		UnogDriver.waitForHumanTurn();
		int kind = UnogDriver.i("cursorX");
		int colour = UnogDriver.i("chosenMove");
		int otherKind = (kind + 1) % 10;
		int otherColour = colour % 4 + 1;
		UnogDriver.setHumanHand(new int[] { otherKind, otherKind, otherKind }, new int[] { otherColour, colour, otherColour });
		// a card of another number and colour is refused
		UnogDriver.playCard(0);
		assertEquals(3, UnogDriver.handSize(0));
		assertEquals(0, UnogDriver.i("activePlayerIndex"));
		// the card of the same colour is played onto the discard pile
		UnogDriver.play(1);
		Object top = Emu.get(UnogDriver.f("discardDeck"), "tail");
		assertEquals(otherKind, Emu.getInt(top, "kind"));
		assertEquals(colour, Emu.getInt(top, "slot"));

		// up, then fire, draws a card
		UnogDriver.waitForHumanTurn();
		kind = UnogDriver.i("cursorX");
		colour = UnogDriver.i("chosenMove");
		UnogDriver.setHumanHand(new int[] { (kind + 1) % 10, (kind + 1) % 10 }, new int[] { colour % 4 + 1, colour % 4 + 1 });
		int drawnKind = (kind + 2) % 10;
		int drawnColour = colour % 4 + 1;
		UnogDriver.onGameThread(() -> {
			for (Object c = Emu.get(UnogDriver.f("drawDeck"), "head"); c != null; c = Emu.get(c, "next")) {
				Emu.set(c, "kind", drawnKind);
				Emu.set(c, "slot", drawnColour);
			}
		});
		Emu.key(-1);
		Emu.key(-5);
		Emu.waitFor(() -> UnogDriver.handSize(0) == 3, 3000);
		// the drawn card doesn't match, so the turn passes
		Emu.waitFor(() -> UnogDriver.i("activePlayerIndex") != 0, 3000);

		// a wild card asks for a colour: right picks colour 1
		UnogDriver.waitForHumanTurn();
		kind = UnogDriver.i("cursorX");
		colour = UnogDriver.i("chosenMove");
		UnogDriver.setHumanHand(new int[] { 13, (kind + 1) % 10, (kind + 1) % 10 }, new int[] { 0, colour % 4 + 1, colour % 4 + 1 });
		UnogDriver.play(0);
		UnogDriver.waitClosingHints(() -> UnogDriver.i("gameState") == 4 && UnogDriver.i("phase") == 1, 3000);
		int wanted = colour == 1 ? 2 : 1;
		Emu.key(wanted == 1 ? -4 : -2);
		Emu.waitFor(() -> UnogDriver.i("chosenMove") == wanted, 5000);
		assertEquals(wanted, Emu.getInt(Emu.get(UnogDriver.f("discardDeck"), "tail"), "slot"));

		// when the 90 s run out, the demo-over screen follows
		UnogDriver.onGameThread(() -> Emu.set(UnogDriver.screen, "elapsedMs", 89900));
		UnogDriver.waitClosingHints(() -> UnogDriver.stage() == 20, 3000);
		assertTrue((Boolean) UnogDriver.f("battleStarted"));
	}
}
