import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Practice play on GloftGILG: the path to the song, the frets, the hit rules, star power, pause, the demo timer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GilgPlayTest {
	static Class<?> gc;
	static Object canvas;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Emu.start("GILG.GloftGILG");
		gc = Emu.cls("GILG.GameCanvas");
		canvas = Emu.get(gc, "instance");
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == 12, 20000);
		Emu.key(-6);
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == 10, 20000);
		Emu.key('5');
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == 6, 5000);
	}

	/** An int field of the canvas, static or not. */
	static int i(String f) throws Exception {
		try {
			return Emu.getInt(gc, f);
		} catch (NullPointerException instanceField) {
			return Emu.getInt(canvas, f);
		}
	}

	static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = gc.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(canvas, args);
	}

	static void confirmOn(int row) throws Exception {
		Emu.waitFor(() -> i("levelIndex") == row, 3000);
		Emu.key(-6);
	}

	/** Play, difficulty, guitarist, training song, venue (the others blocked), load, 'press 5', play. */
	static void playFromMainMenu() throws Exception {
		Emu.waitFor(() -> i("exitCode") == 6 && i("levelIndex") == 0, 10000);
		while (i("cursorOffset") != 1) {
			Emu.key(-2);
		}
		Emu.key(-6);
		confirmOn(8);
		confirmOn(1);
		confirmOn(7);
		Emu.waitFor(() -> i("levelIndex") == 9, 3000);
		Emu.key(-2);
		assertEquals(1, i("cursorOffset"));
		Emu.key(-6);
		Emu.sleep(400);
		assertEquals("a blocked venue does not open", 6, i("exitCode"));
		Emu.key(-1);
		Emu.key(-6);
		Emu.waitFor(() -> i("exitCode") == 7, 5000);
		Emu.waitFor(() -> i("cursorDirection") >= 52, 20000);
		assertEquals(7, i("exitCode"));
		Emu.key('5');
		Emu.waitFor(() -> i("exitCode") == 8, 3000);
		if (i("groundLevel") == 1) {
			Emu.key(-7);
		}
		Emu.waitFor(() -> i("gameState") == 2, 15000);
	}

	@Test
	public void a_practicePathReachesTheSong() throws Exception {
		playFromMainMenu();
		assertEquals(0, i("difficulty"));
		assertEquals(0, i("difficulty4"));
		assertEquals(0, i("difficultyLevel"));
	}

	static void fret(char key, int fret) throws Exception {
		Emu.set(canvas, "missFret", 0);
		Emu.key(key);
		Emu.waitFor(() -> i("missFret") == fret + 1, 2000);
	}

	@Test
	public void b_fiveFretsInBothLayouts() throws Exception {
		Emu.waitFor(() -> ((Long) Emu.get(gc, "cashAmount")) > 4500, 15000);
		Emu.set(gc, "difficulty2", 0);
		fret('1', 0);
		fret('4', 1);
		fret('5', 2);
		fret('6', 3);
		fret('3', 4);
		Emu.set(gc, "difficulty2", 1);
		fret('7', 0);
		fret('1', 1);
		fret('5', 2);
		fret('3', 3);
		fret('9', 4);
		Emu.set(gc, "difficulty2", 0);
		refillMeter();
	}

	/** Undoes the misses above, so the rock meter does not fail the song in the tests after. */
	static void refillMeter() throws Exception {
		Emu.set(gc, "highlight", 10);
		Emu.set(gc, "missStreak", 0);
		Emu.set(canvas, "bestTime", -1L);
	}

	static final Class<?>[] NONE = {};
	static final Class<?>[] INT = { int.class };

	/** Cue of lane 1 for the note at 1000 ms with the song clock at the given time. */
	static int cueAt(long clock) throws Exception {
		Emu.set(gc, "cashAmount", clock);
		Emu.set(canvas, "animTicks", 0);
		call("updateSong", NONE);
		return ((byte[]) Emu.get(canvas, "laneCueA"))[1];
	}

	/** A press of the keys in the mask on a fret not yet scored, checked as the song's update checks it. */
	static void pressFret(int fret, int keys) throws Exception {
		((byte[]) Emu.get(canvas, "hitState"))[fret] = 0;
		Emu.set(gc, "keysPressed", keys);
		call("checkFret", INT, fret);
	}

	@Test
	public void c_hitWindowsAndScoring() throws Exception {
		Emu.set(gc, "paused", true);
		Emu.sleep(600);
		Emu.set(gc, "deltaMs", 0L);
		// window W = 200 ms: on time within W/2, early up to W, late down to W + W/3
		assertEquals(1, cueAt(1000));
		assertEquals(1, cueAt(1090));
		assertEquals(2, cueAt(850));
		assertEquals(3, cueAt(1150));
		assertEquals(0, cueAt(700));
		assertEquals(0, cueAt(1300));

		// a hit on time scores 20 x multiplier / 10 on the first difficulty, and raises the streak
		cueAt(1000);
		int score = i("score");
		int hits = i("notesHit");
		int progress = i("meterProgress");
		pressFret(1, 4112);
		assertEquals(score + 2, i("score"));
		assertEquals(1, i("streak"));
		assertEquals(hits + 1, i("notesHit"));
		assertEquals(progress + 1, i("meterProgress"));

		// a press with no note in its window is a miss: the streak ends and the meter loses ground
		cueAt(700);
		pressFret(2, 17444);
		assertEquals(0, i("streak"));
		assertEquals(3, i("missFret"));
		assertEquals(progress, i("meterProgress"));
		assertEquals(score + 2, i("score"));

		// a hold note (3000 ms, 600 ms long, lane 3) scores while its fret stays held
		cueAt(3000);
		pressFret(3, 8256);
		Emu.set(gc, "keysPressed", 0);
		Emu.set(gc, "keysHeld", 8256);
		cueAt(3300);
		int held = i("score");
		call("updateHold", INT, 3);
		assertTrue(i("score") > held);
		cueAt(3400);
		held = i("score");
		Emu.set(gc, "keysHeld", 0);
		call("updateHold", INT, 3);
		assertEquals(held, i("score"));
	}

	/** A frame drawn while the run loop is held. */
	static void frame() throws Exception {
		gc.getMethod("repaint").invoke(canvas);
		gc.getMethod("serviceRepaints").invoke(canvas);
	}

	/** A hit reaches a streak of 8, then of 16; a frame is drawn, with the song's clock held, before the next hit. */
	@Test
	public void ca_streakRaisesTheMultiplier() throws Exception {
		for (int k = 2; k <= 3; k++) {
			Emu.set(canvas, "streak", 8 * (k - 1) - 1);
			cueAt(1000);
			pressFret(1, 4112);
			frame();
			assertEquals(k, i("comboCount2"));
			int score = i("score");
			pressFret(1, 4112);
			assertEquals(score + 2 * k, i("score"));
		}
		cueAt(700);
		pressFret(2, 17444);
		frame();
		assertEquals(1, i("comboCount2"));
		Emu.set(gc, "keysPressed", 0);
		Emu.set(gc, "cashAmount", 6000L);
		refillMeter();
		call("showNotify", NONE);
	}

	@Test
	public void d_starPowerStartsWithZeroWhenFull() throws Exception {
		Emu.waitFor(() -> i("gameState") == 2, 5000);
		Emu.key('0');
		assertEquals(false, Emu.get(gc, "dirty2"));
		Emu.set(gc, "bonusTimer", 6000);
		Emu.key('0');
		Emu.waitFor(() -> (Boolean) Emu.get(gc, "dirty2"), 2000);
		assertEquals(4, i("starMultiplier"));
	}

	@Test
	public void e_pauseMenu() throws Exception {
		Emu.key(-6);
		Emu.waitFor(() -> i("gameState") == 3, 2000);
		Emu.key(-2);
		Emu.key(-6);
		Emu.waitFor(() -> i("nextState") == 1, 2000);
		// The placeholder entries are labels of one length; entry 104 runs on into 105's, so its
		// page looks unlike entry 103's.
		short[] ends = ((short[][]) Emu.get(gc, "stringOffsets"))[0];
		short end104 = ends[104];
		ends[104] = ends[105];
		Emu.sleep(500);
		String page = helpText();
		Emu.key(-4);
		Emu.waitFor(() -> i("entryIndex") == 1, 2000);
		Emu.sleep(500);
		assertTrue("right shows the next help page", !page.equals(helpText()));
		ends[104] = end104;
		Emu.key(-7);
		Emu.waitFor(() -> i("nextState") == 0, 2000);
		Emu.key(-2);
		Emu.key(-6);
		Emu.waitFor(() -> i("nextState") == 5, 2000);
		Emu.key(-7);
		Emu.waitFor(() -> i("nextState") == 0, 2000);
		Emu.keys(-1, -1);
		assertEquals(0, i("cursorDelay"));
		Emu.key(-6);
		Emu.waitFor(() -> i("gameState") == 2, 2000);
	}

	/** The help page's text band, where drawHelpScreen centres the entry at y 120, as a string of pixels. */
	static String helpText() throws Exception {
		return java.util.Arrays.toString(Emu.screen().getRGB(40, 104, 240, 40, null, 0, 240));
	}

	@Test
	public void f_menuFromPauseThenASecondSong() throws Exception {
		Emu.key(-6);
		Emu.waitFor(() -> i("gameState") == 3, 2000);
		Emu.keys(-2, -2, -2);
		assertEquals(4, i("cursorDelay"));
		Emu.key(-6);
		Emu.waitFor(() -> i("animStep") == 2, 2000);
		Emu.keys(-2, -6);
		playFromMainMenu();
	}

	@Test
	public void g_demoTimerLeadsToUpsell() throws Exception {
		Emu.set(Emu.get(canvas, "timer"), "remaining", 300L);
		Emu.waitFor(() -> i("exitCode") == 100, 5000);
		Emu.key(-7);
		Emu.waitFor(() -> i("exitCode") == -1, 3000);
	}
}
