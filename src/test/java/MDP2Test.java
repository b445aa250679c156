import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pool game on its own MIDlet: the racked table, then shots played through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MDP2Test {
	static Class<?> game;

	@BeforeClass
	public static void start() throws Exception {
		Emu.start("MDP2.GloftMDP2");
		game = Emu.cls("MDP2.GameCanvas");
	}

	static Object ball(int id) throws Exception {
		return Array.get(Emu.get(game, "balls"), id);
	}

	static int mode() throws Exception {
		return Emu.getInt(game, "currentMode");
	}

	/** Fire at a finished game racks a new one. */
	static void newRack() throws Exception {
		Emu.set(game, "currentMode", 4);
		Emu.key(-5);
		assertEquals(0, mode());
	}

	static void place(int id, int x, int y) throws Exception {
		Emu.set(ball(id), "posX", x << 14);
		Emu.set(ball(id), "posY", -y << 14);
	}

	/** The cue ball and one ball in line below the top-right pocket, the rest out of the way. */
	static void setUp(int id, boolean cueInLine) throws Exception {
		newRack();
		synchronized (game) {
			for (int i = 1, k = 0; i < 16; i++) {
				if (i != id) {
					place(i, 20 + 8 * (k % 7), 165 + 8 * (k++ / 7));
				}
			}
			place(id, 100, 60);
			place(0, cueInLine ? 100 : 60, 90);
		}
	}

	/** Fire starts the power meter, fire again strikes. */
	static void shoot() throws Exception {
		Emu.key(-5);
		Emu.waitFor(() -> Emu.getInt(game, "power") > 8000, 3000);
		Emu.key(-5);
	}

	@Test
	public void a_startsRacked() throws Exception {
		Emu.waitFor(() -> Emu.get(game, "balls") != null, 5000);
		int[] colors = (int[]) Emu.get(Emu.cls("MDP2.Palettes"), "colorsPrimary");
		Emu.waitFor(() -> {
			for (int i = 0; i < 16; i++) {
				Object b = ball(i);
				int x = Emu.getInt(b, "posX"), y = Emu.getInt(b, "posY");
				assertFalse(Emu.get(b, "chasing").equals(true));
				assertTrue("ball " + i + " on the cloth", x > 14 << 14 && x < 101 << 14 && y < -15 << 14 && y > -186 << 14);
				// the rack is above the table's middle, the cue ball below it
				assertEquals(i == 0, y < -101 << 14);
				int sx = Emu.getInt(game, "BTL_CX") + (x >> 14) - 2, sy = Emu.getInt(game, "BTL_CY") - (y >> 14);
				assertEquals("ball " + i + " drawn", colors[i], Emu.screen().getRGB(sx, sy) & 0xffffff);
			}
			return true;
		}, 5000);
	}

	@Test
	public void b_shotPocketsAimedBall() throws Exception {
		setUp(1, true);
		// the cue turns left and back, aiming straight up the rail at the top-right pocket
		Emu.keys(-3, -3);
		assertNotEquals(0, ((int[]) Emu.get(game, "aimPoint"))[0]);
		Emu.keys('6', '6');
		assertEquals(0, ((int[]) Emu.get(game, "aimPoint"))[0]);
		shoot();
		Emu.waitFor(() -> mode() == 0 && Emu.get(ball(1), "chasing").equals(true), 10000);
		Object pocket = Emu.get(ball(1), "target");
		assertEquals(104 << 14, Emu.getInt(pocket, "posX"));
		assertEquals(-12 << 14, Emu.getInt(pocket, "posY"));
		assertTrue(Emu.getInt(ball(0), "posY") > -90 << 14);
		// a ball pocketed on the break keeps the turn and leaves the table open
		assertEquals(0, Emu.getInt(game, "activePlayer"));
		assertEquals(-1, ((int[]) Emu.get(game, "answerCounts"))[0]);
	}

	@Test
	public void c_cueBallFoulRespotsAndPassesTurn() throws Exception {
		setUp(1, false);
		place(0, 100, 40);
		shoot();
		Emu.waitFor(() -> mode() == 0 && Emu.get(game, "aimLocked").equals(true) && Emu.getInt(game, "activePlayer") == 1, 10000);
		assertFalse(Emu.get(ball(0), "chasing").equals(true));
		assertEquals(Emu.getInt(game, "SPOT_X"), Emu.getInt(ball(0), "posX"));
		assertEquals(Emu.getInt(game, "HEAD_Y"), Emu.getInt(ball(0), "posY"));
	}

	/** Player 2, to shoot, holds the solids and has pocketed them all. */
	static void solidsPocketedByPlayer2() throws Exception {
		Emu.set(game, "breakShot", false);
		Emu.set(game, "activePlayer", 1);
		Emu.set(game, "answerCounts", new int[] { 1, 0 });
		for (int i = 1; i < 8; i++) {
			Emu.set(ball(i), "chasing", true);
			Emu.set(ball(i), "done", true);
		}
	}

	@Test
	public void d_eightAfterGroupWins() throws Exception {
		setUp(8, true);
		synchronized (game) {
			solidsPocketedByPlayer2();
		}
		shoot();
		Emu.waitFor(() -> mode() == 4, 10000);
		assertEquals(1, Emu.getInt(game, "activePlayer"));
		// fire racks a new game
		Emu.key(-5);
		assertEquals(0, mode());
		assertFalse(Emu.get(ball(8), "chasing").equals(true));
	}

	@Test
	public void e_pauseStopsAndResumeGoesOn() throws Exception {
		newRack();
		shoot();
		Emu.waitFor(() -> mode() == 3 && Emu.getInt(ball(0), "speed") > 0, 5000);
		Emu.access().pauseApp();
		long at = positions();
		Emu.sleep(400);
		assertEquals(at, positions());
		Emu.access().startApp();
		Emu.waitFor(() -> positions() != at, 3000);
		Emu.waitFor(() -> mode() == 0, 15000);
	}

	@Test
	public void f_scratchOnEightLoses() throws Exception {
		setUp(8, false);
		synchronized (game) {
			solidsPocketedByPlayer2();
			// a half-ball cut: the 8 runs to the top-left pocket, the cue ball to the top-right one
			place(8, 52, 54);
			place(0, 57, 90);
		}
		shoot();
		Emu.waitFor(() -> mode() == 4, 10000);
		assertTrue(Emu.get(ball(0), "chasing").equals(true));
		assertEquals(0, Emu.getInt(game, "activePlayer"));
	}

	@Test
	public void g_demoTimeEndStopsPlay() throws Exception {
		newRack();
		// time spent paused is not counted (the timer may still take off the last second before the pause)
		Emu.access().pauseApp();
		Object timer = Emu.get(game, "timer");
		synchronized (Emu.get(timer, "lock")) {
			Emu.set(timer, "remainingMs", 2000L);
		}
		Emu.sleep(2500);
		Emu.access().startApp();
		Emu.sleep(100);
		assertNotEquals(5, mode());
		Emu.waitFor(() -> mode() == 5, 5000);
		Emu.key(-5);
		Emu.sleep(200);
		assertEquals(5, mode());
		assertEquals(0, Emu.getInt(game, "power"));
	}

	static long positions() throws Exception {
		long sum = 0;
		for (int i = 0; i < 16; i++) {
			sum = sum * 31 + Emu.getInt(ball(i), "posX") * 7L + Emu.getInt(ball(i), "posY");
		}
		return sum;
	}
}
