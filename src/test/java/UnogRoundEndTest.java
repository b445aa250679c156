import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The last card: the player calls it in time, a computer's missed call is caught with '*', and
 * playing the last card ends the round, after which the demo-over screen follows.
 */
public class UnogRoundEndTest {
	@Test
	public void lastCardCallCatchAndRoundEnd() throws Exception {
		UnogDriver.startToMainMenu();
		UnogDriver.quickPlayToTable();

		// two cards of the top colour: playing one asks for the call, and fire calls it
		UnogDriver.waitForHumanTurn();
		int kind = UnogDriver.i("cursorX");
		int colour = UnogDriver.i("chosenMove");
		UnogDriver.setHumanHand(new int[] { (kind + 1) % 10, (kind + 2) % 10 }, new int[] { colour, colour });
		UnogDriver.play(0);
		Emu.waitFor(() -> {
				if (UnogDriver.i("gameState") == 5 || (Boolean) UnogDriver.f("actionPending")) {
				Emu.key(-5);
			}
			return (Boolean) Emu.get(UnogDriver.player(0), "finished");
		}, 3000);

		// the seat before the player went down to one card without calling: '*' catches it
		UnogDriver.waitForHumanTurn();
		int[] previous = new int[1];
		UnogDriver.onGameThread(() -> {
			previous[0] = (Integer) UnogDriver.call(UnogDriver.screen, "previousUnitIndex");
			Object prev = UnogDriver.player(previous[0]);
			Object hand = Emu.get(prev, "hand");
			while (Emu.getInt(hand, "size") > 1) {
				UnogDriver.call(Emu.cls("UNOG.ActorList"), "moveActor", hand, 0, UnogDriver.f("drawDeck"), 0);
			}
			Emu.set(prev, "ready", true);
			Emu.set(prev, "finished", false);
			Emu.set(UnogDriver.screen, "animationTicks", 60);
		});
		// the warning shows while the turn's timer runs; '*' before it does nothing
		Emu.waitFor(() -> {
			Emu.key('*');
			return UnogDriver.handSize(previous[0]) != 1;
		}, 3000);
		assertEquals(3, UnogDriver.handSize(previous[0]));
		assertEquals("S495", UnogDriver.f("bottomMessage"));

		// the last card ends the round; the demo-over screen follows
		UnogDriver.waitForHumanTurn();
		kind = UnogDriver.i("cursorX");
		colour = UnogDriver.i("chosenMove");
		UnogDriver.setHumanHand(new int[] { (kind + 1) % 10 }, new int[] { colour });
		UnogDriver.play(0);
		UnogDriver.waitClosingHints(() -> UnogDriver.i("gameState") == 2, 3000);
		// the winner scores the cards left in the other hands
		assertTrue(((int[]) UnogDriver.f("pendingScores"))[0] > 0);
		Emu.waitFor(() -> {
			Emu.key(-5);
			return UnogDriver.stage() == 4;
		}, 10000);
		Emu.waitFor(() -> {
			Emu.key(-5);
			return UnogDriver.stage() == 20;
		}, 10000);
		assertTrue((Boolean) UnogDriver.f("battleStarted"));
	}
}
