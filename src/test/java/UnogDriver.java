import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

/** Steps through GloftUNOG as a player would, for the UNOG tests; reads the game through Emu. */
final class UnogDriver {
	static Class<?> screen;

	private UnogDriver() {
	}

	static int stage() throws Exception {
		return Emu.getInt(screen, "bonusStage");
	}

	static int i(String field) throws Exception {
		return Emu.getInt(screen, field);
	}

	static Object f(String field) throws Exception {
		return Emu.get(screen, field);
	}

	/** True once GloftUNOG has ended (the emulator then runs its launcher, or nothing). */
	static boolean ended() {
		Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
		return midlet == null || !midlet.getClass().getName().equals("UNOG.GloftUNOG");
	}

	/** Starts GloftUNOG, answers the sound question with 'no' and waits for the main menu. */
	static void startToMainMenu() throws Exception {
		Emu.start("UNOG.GloftUNOG");
		screen = Emu.cls("UNOG.GameScreen");
		// a key is taken once the event queue has passed it and the frame that read it has ended
		Class<?> base = Emu.cls("UNOG.BaseCanvas");
		Emu.keyTaken = () -> {
			if (ended()) {
				return true;
			}
			onGameThread(() -> {
			});
			return Emu.getInt(base, "keysPending") == 0 && Emu.getInt(base, "keysThisFrame") == 0;
		};
		Emu.waitFor(() -> stage() == 3 && (Boolean) f("forceDraw"), 60000);
		Emu.key(-5);
		Emu.waitFor(() -> !(Boolean) f("forceDraw"), 3000);
		Emu.key(-5);
		Emu.waitFor(() -> stage() == 6, 3000);
		Emu.sleep(300);
	}

	/** From the main menu: the item on row, then fire. */
	static void chooseMainMenuRow(int row) throws Exception {
		while (i("cursorIndex2") < row) {
			Emu.key(-2);
		}
		Emu.key(-5);
	}

	/** From the main menu to the table of a quick play, with the first hint pages closed. */
	static void quickPlayToTable() throws Exception {
		chooseMainMenuRow(1);
		Emu.waitFor(() -> stage() == 4 && i("cardIndex") == 1, 8000);
		Emu.key(-5);
		Emu.waitFor(() -> Emu.getInt(screen, "cardIndex") == 2, 3000);
		Emu.key(-5);
		Emu.waitFor(() -> stage() == 14, 3000);
		Emu.waitFor(() -> i("gameState") == 1 && (Boolean) f("actionPending"), 10000);
		while ((Boolean) f("actionPending")) {
			Emu.key(-5);
		}
	}

	static Object player(int seat) throws Exception {
		return ((Object[]) f("players"))[seat];
	}

	static Object hand(int seat) throws Exception {
		return Emu.get(player(seat), "hand");
	}

	static int handSize(int seat) throws Exception {
		return Emu.getInt(hand(seat), "size");
	}

	/** The card at index of a hand (Actor). */
	static Object card(Object hand, int index) throws Exception {
		return call(hand, "getAt", index);
	}

	static Object call(Object target, String method, Object... args) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (java.lang.reflect.Method m : c.getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				// through a method handle: Method.invoke breaks under the MIDlet class loader
				m.setAccessible(true);
				MethodHandle h = MethodHandles.lookup().unreflect(m);
				if (!(target instanceof Class)) {
					h = h.bindTo(target);
				}
				try {
					return h.invokeWithArguments(args);
				} catch (Throwable t) {
					throw new Exception(t);
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs the step between two frames of the game, on its event thread. */
	static void onGameThread(Step step) throws Exception {
		Display display = (Display) Emu.get(Emu.cls("UNOG.BaseCanvas"), "display");
		CountDownLatch done = new CountDownLatch(1);
		Exception[] failure = new Exception[1];
		display.callSerially(() -> {
			try {
				step.run();
			} catch (Exception e) {
				failure[0] = e;
			}
			done.countDown();
		});
		if (!done.await(5, TimeUnit.SECONDS)) {
			throw new AssertionError("the game thread did not run the step");
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/** Waits for the condition, closing the hint pages that open meanwhile. */
	static void waitClosingHints(Emu.Condition c, long ms) throws Exception {
		Emu.waitFor(() -> {
			if ((Boolean) f("actionPending")) {
				Emu.key(-5);
				return false;
			}
			return c.holds();
		}, ms);
	}

	/** Waits for the player's own free turn: no hint or message shown, and no skip or draw card played on the player. */
	static void waitForHumanTurn() throws Exception {
		waitClosingHints(() -> {
			if (i("gameState") == 6 && i("activePlayerIndex") == 0) {
				// the extra-move offer after a draw-four: fire answers no
				Emu.key(-5);
			}
			return stage() == 14 && i("gameState") == 1 && i("activePlayerIndex") == 0 && i("animationTicks") <= 0
					&& (Boolean) Emu.get(player(0), "active") && !(Boolean) Emu.get(player(0), "actionDone")
					&& !(Boolean) Emu.get(player(0), "pendingSkip") && !(Boolean) Emu.get(player(0), "pendingDraw")
					&& !(Boolean) Emu.get(player(0), "showMessage") && (Boolean) call(screen, "isTurnReady");
		}, 60000);
	}

	/** Sets the player's hand to cards of the given kinds and colours (slots), taking them from the draw pile. */
	static void setHumanHand(int[] kinds, int[] slots) throws Exception {
		onGameThread(() -> {
			Object hand = hand(0);
			Object draw = f("drawDeck");
			Class<?> list = Emu.cls("UNOG.ActorList");
			while (Emu.getInt(hand, "size") > kinds.length) {
				call(list, "moveActor", hand, 0, draw, 0);
			}
			while (Emu.getInt(hand, "size") < kinds.length) {
				call(list, "moveActor", draw, 0, hand, 0);
			}
			for (int k = 0; k < kinds.length; k++) {
				Emu.set(card(hand, k), "kind", kinds[k]);
				Emu.set(card(hand, k), "slot", slots[k]);
			}
			Object p0 = player(0);
			call(p0, "moveTo", i("cursorX"), i("chosenMove"));
			Emu.set(p0, "selection", 0);
		});
	}

	/** Plays the card at index, pressing fire again if a press is lost, until the hand shrinks. */
	static void play(int index) throws Exception {
		int size = handSize(0);
		playCard(index);
		waitClosingHints(() -> {
			if (handSize(0) < size) {
				return true;
			}
			if (i("gameState") == 1 && i("activePlayerIndex") == 0) {
				Emu.key(-5);
			}
			return handSize(0) < size;
		}, 3000);
	}

	/** Moves the hand cursor to index and presses fire. */
	static void playCard(int index) throws Exception {
		while (Emu.getInt(player(0), "selection") < index) {
			Emu.key(-4);
		}
		while (Emu.getInt(player(0), "selection") > index) {
			Emu.key(-3);
		}
		// a card still flying to its place can't be played yet
		Emu.waitFor(() -> !(Boolean) Emu.get(card(hand(0), index), "moving"), 3000);
		Emu.key(-5);
	}
}
