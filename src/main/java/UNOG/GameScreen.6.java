package UNOG;

// Turn flow of the card game: extra move and deck swap prompts, turn order,
// move costs and the playing of cards.
public final class GameScreen extends BaseCanvas implements HudLayout, Layout {
	public static int frameCount;
	public static int animTick2;
	public static int roundCount;
	public static String inputText = "";
	public static int scrollY;
	public static boolean soundOn = true;
	public static int[] menuStates = {0, 2, 4, 5, 6, 13};
	public static int pendingState = -1;
	public static int pendingPlayer = -1;
	public static boolean paused = false;
	public static int menuIndex;
	public static int[] menuTextIds = {115, 111, 104, 94, 77};
	static Widget titleWidget;
	public static final int[] helpTextIds = {134, 137, 140, 143, 68};
	public static final int[] optionTextIds = {68, 65, 69};
	public static final int[] extraTextIds = {415, 416};
	public static final int[] effectSoundIds = {25, 26};
	public static ActorList[] cardDecks = new ActorList[4];
	public static ActorList drawDeck;
	public static ActorList discardDeck;
	public static Actor activeDialog;
	public static Board[] players = new Board[4];
	public static int gameState;
	public static int cursorX;
	public static int chosenMove;
	public static int activePlayerIndex;
	public static boolean clockwise = true;
	public static boolean skipNextTurn = false;
	public static int animationTicks;
	public static String notice;
	public static boolean canAct;
	public static boolean gameOver;
	public static boolean blocked = false;
	public static boolean hasPlayerBlock = false;
	public static boolean allowExtras = true;
	public static int menuTimer;
	public static boolean flipSide;
	static int slotTimer = 0;
	static int lastPlayer = -1;
	static int activeUnitIndex = 0;
	public static int nextState;
	public static int rotationIndex;
	public static int[] playerCardLimits = new int[4];
	public static boolean blockPending;
	public static Widget labelWidget;
	public static int cardTimer = -1;
	static int selectionX = 0;
	static String topMessage = "";
	static String bonusMessage = "";
	public static Widget effects;
	public static Board activePlayer;
	static int[] pendingScores = new int[4];
	public static boolean autoMode;
	public static int[] codes = new int[4];
	public static int[] iconIndex = new int[4];
	public static int inputKey = 0;
	public static Sprite[] sprites;

	public static void updateTurnState()
	{
		switch (menuTimer) {
		case 0: // offer the extra move
			if (!allowExtras) {
				setState(1);
				return;
			}

			if (players[activePlayerIndex].type == 1) {
				boolean chance;
				if (players[previousUnitIndex()].skipMove) {
					// The computer's odds come from its difficulty. It uses hitChance when the
					// previous player set skipMove and escapeChance otherwise.
					chance = randomInt(0, 100) < Board.hitChance[players[activePlayerIndex].difficulty];
				} else {
					chance = randomInt(0, 100) < Board.escapeChance[players[activePlayerIndex].difficulty];
				}
				if (chance) {
					topMessage = getString(495);
					selectionX = 0;
					menuTimer++;
					playSound(0, 2, false);
				} else {
					setState(1);
				}
				return;
			}

			// the player picks yes or no
			gameOver = true;

			if (isKeyPressed(3) || isKeyPressed(4) ||
			        isKeyPressed(10) || isKeyPressed(12) ||
			        inputKey == 3 || inputKey == 4) {
				// Any left or right key toggles between the two answers.
				flipSide = !flipSide;
			}

			if (isKeyPressed(5) || isKeyPressed(11)) {
				gameOver = false;
				if (flipSide) {
					topMessage = getString(495);
					selectionX = 0;
					menuTimer++;
					updateStat(24, 1);
					playSound(0, 2, false);
				} else
					setState(1);
			}
		break;
		case 1: // apply the choice once the message was shown
			// Goes on only when selectionX is 0 or has reached 16.
			if (selectionX < 16 && selectionX != 0) {
				return;
			}

			// skipMove on the previous player decides who pays. The active player then takes the
			// larger kind 14 cost (first = true) and loses the turn. Otherwise the previous player
			// takes the cost and the active player plays on.
			if (players[previousUnitIndex()].skipMove) {
				addMoveCost(discardDeck, true); // set move cost
				players[activePlayerIndex].playAction(movePoints);
				players[activePlayerIndex].pendingDraw = false;
				setPlayerActive(players[activePlayerIndex], false);
				topMessage = getString(498);
				selectionX = 0;
				menuTimer = 2;
				players[activePlayerIndex].actionDone = true;
			} else {
				addMoveCost(discardDeck, false); // set move cost
				players[previousUnitIndex()].playAction(movePoints);
				players[activePlayerIndex].pendingDraw = false;
				players[activePlayerIndex].selectedNow = true;
				players[activePlayerIndex].moveTo(cursorX, chosenMove);
				setPlayerActive(players[activePlayerIndex], false);
				topMessage = getString(497);
				selectionX = 0;
				menuTimer = 2;

				if (players[activePlayerIndex].side == 0) {
					updateStat(22, 1);
					progressEvent(17, -1);
				}
			}

			// Cleared so the cost just paid is not added again on a later addMoveCost.
			resetMoveCost();
		break;
		case 2: // wait until the message was read
			if (selectionX < 16 && selectionX != 0) {
				return;
			}

			selectionX = 0;
			topMessage = "";
			setState(1);
		break;
		}
	}

	public static void updateSwapState()
	{
		if (discardDeck.tail == null)
			return;

		if (lastPlayer == -1)
			return;

		int kind = discardDeck.tail.kind;

		switch (slotTimer) {
		case 0:
			if (kind == 7) {
				if (players[lastPlayer].type == 0) { // the player picks whom to swap with
					int chosen = inputKey;
					if (chosen == 0)
						chosen = commandName();

					if (chosen == 3 || chosen == 10) {
						activeUnitIndex = previousIndexBackward(activeUnitIndex);
						// Index 0 is never offered as a swap target, so the cursor steps past it.
						while (activeUnitIndex == 0)
							activeUnitIndex = previousIndexBackward(activeUnitIndex);
						return;
					} else if (chosen == 4 || chosen == 12) {
						activeUnitIndex = nextIndexForward(activeUnitIndex);
						while (activeUnitIndex == 0)
							activeUnitIndex = nextIndexForward(activeUnitIndex);
						return;
					} else if (chosen == 5 || chosen == 11) {

					} else {
						return;
					}

					swapDecks(lastPlayer, activeUnitIndex);
					Actor t = cardDecks[lastPlayer].head;
					while (t != null) {
						t.activate(true, 30, activeUnitIndex, cardDecks[lastPlayer]);
						t = t.next;
					}
					t = cardDecks[activeUnitIndex].head;
					while (t != null) {
						t.activate(true, 30, lastPlayer, cardDecks[activeUnitIndex]);
						t = t.next;
					}

					slotTimer++;
					activeUnitIndex = 0;
					playSound(0, 3, false);
				} else { // the computer takes the smallest deck
					// Starts above any hand size. The strict < keeps the lowest index on ties, and
					// type 2 players are never picked.
					int min = 100;
					for (int i = 0; i < 4; i++) {
						if (i != lastPlayer && players[i].type != 2 && cardDecks[i].size() < min) {
							min = cardDecks[i].size();
							activeUnitIndex = i;
						}
					}

					swapDecks(lastPlayer, activeUnitIndex);
					Actor t = cardDecks[lastPlayer].head;
					while (t != null) {
						t.activate(true, 30, activeUnitIndex, cardDecks[lastPlayer]);
						t = t.next;
					}
					t = cardDecks[activeUnitIndex].head;
					while (t != null) {
						t.activate(true, 30, activePlayerIndex, cardDecks[activeUnitIndex]);
						t = t.next;
					}

					slotTimer++;
					activeUnitIndex = 0;
					playSound(0, 3, false);

				}
			} else if (kind == 0) {
				// every deck moves on by one player
				int[] indexDone = new int[4];
				// The old decks are copied first. Without the copy, later seats would read decks
				// that were already moved. Type 2 players keep their deck.
				ActorList[] oldDecks = new ActorList[4];
				for (int i = 0; i < 4; i++) {
					oldDecks[i] = cardDecks[i];
					if (players[i].type != 2)
						cardDecks[i] = null;
				}

				for (int i = 0; i < 4; i++) {
					if (players[i].type != 2) {
						// Each active seat takes the deck of the seat before it. Clockwise with
						// all four playing, seat 1 gets seat 0's deck.
						cardDecks[i] = oldDecks[previousIndexBackward(i)];
						players[i].deck = cardDecks[i];
						cardDecks[i].owner = players[i];
						cardDecks[i].side = players[i].side;
						// Type 2 seats keep 0 here, so their cards animate with index 0.
						indexDone[i] = previousIndexBackward(i);
					}
				}

				for (int i = 0; i < 4; i++) {
					Actor t = cardDecks[i].head;
					while (t != null) {
						t.activate(true, 30, indexDone[i], cardDecks[i]);
						t = t.next;
					}
				}

				slotTimer++;
			}
		break;
		case 1:
			setState(1);
			// Set back to -1 so this state does nothing until drawUnitMessage records a new player
			// after a kind 7 or kind 0 card.
			lastPlayer = -1;
		break;
		}
	}

	/**
	 * After the swap, each deck's owner and side follow its new holder, so drawing and input use
	 * the right player.
	 */
	static void swapDecks(int i1, int i2)
	{
		// swap the decks of two players
		ActorList temp = cardDecks[i1];
		cardDecks[i1] = cardDecks[i2];
		players[i1].deck = cardDecks[i1];
		cardDecks[i1].owner = players[i1];
		cardDecks[i1].side = cardDecks[i1].owner.side;
		cardDecks[i2] = temp;
		players[i2].deck = cardDecks[i2];
		cardDecks[i2].owner = players[i2];
		cardDecks[i2].side = cardDecks[i2].owner.side;	
	}

	public static void updateCountdown()
	{
		if (isKeyPressed(5) || isKeyPressed(11))
		{
			players[activePlayerIndex].selection = 0;
			players[activePlayerIndex].resetChoice();
			canAct = false;
			setState(1);
		}

		cardTimer--;

		// Runs out after cardTimer calls and then marks the player ready. A confirm key ends the
		// countdown early without that.
		if (cardTimer == 0) {
			players[activePlayerIndex].ready = true;
			canAct = false;
			setState(1);
		}
	}

	public static boolean checkTurnEnd()
	{
		// Returning true means the turn is still running, either while the dialog moves or the
		// turn is not ready.
		if (activeDialog != null && activeDialog.moving)
			return true;

		if (!isTurnReady())
			return true;

		if (players[activePlayerIndex].actionDone) {
			players[activePlayerIndex].actionDone = false;

			// In autoMode, when the next player is human and no turn is skipped, state 8 comes
			// before the turn advances.
			if (!skipNextTurn && autoMode && players[nextUnitIndex()].type == 0 && activePlayer == null) {
				setState(8);
			} else {
				advanceTurn();
				setState(nextState);
			}
			return true;
		}

		return false;
	}

	public static void advanceTurn()
	{
		// start the next turn
		nextState = gameState;
		animationTicks = 10;

		// A ready active player with extras on gets the longer 30-tick pause instead of 10.
		if (allowExtras && players[activePlayerIndex].ready)
			animationTicks = 30;

		// The same player ends and begins a fresh turn. nextState stays at gameState and the flag
		// is used up.
		if (skipNextTurn) {
			players[activePlayerIndex].endTurn();
			players[activePlayerIndex].beginTurn();
			skipNextTurn = false;
			return;
		}

		players[activePlayerIndex].endTurn();
		if (isMoveDone()) {
			activePlayerIndex = getHoverCard();
			if (activePlayerIndex == 0) {
				enterPlayer(50, players[0]);
			}
		}
		else
			activePlayerIndex = nextUnitIndex();

		players[activePlayerIndex].beginTurn();
		if (players[activePlayerIndex].pendingDraw &&
				(activePlayerIndex != 0 || !checkPanelHit(players[activePlayerIndex].deck, 14))) {
			nextState = 6;
		} else {
			nextState = 1;
		}

		// set cursor display
		for (int i = 0; i < 4; i++) {
			if (i == activePlayerIndex)
				players[i].cursor.setPos(codes[i], 1);
			else
				players[i].cursor.setPos(codes[i], -1);
		}

		// Sides are given relative to the active human. With active player 2, players 2, 3, 0, 1
		// get sides 0, 1, 2, 3, so that human is drawn on side 0.
		if (autoMode && players[activePlayerIndex].type == 0) {
			for (int i = 0; i < 4; i++) {
				players[(activePlayerIndex+i)%4].side = i;
				players[(activePlayerIndex+i)%4].deck.side = players[(activePlayerIndex+i)%4].side;
				players[(activePlayerIndex+i)%4].deck.applySide();
			}
		}
	}

	public static boolean isAnimating()
	{
		return false;
	}

	public static boolean tickTurnTimer()
	{
		if (animationTicks > 0) {
			// Cuts the remaining wait to one tick so the turn goes on next frame.
			if (players[activePlayerIndex].type == 0 && !players[previousUnitIndex()].ready) {
				if (animationTicks > 1)
					animationTicks = 1;
			}
			if ((players[activePlayerIndex].pendingPlay || players[activePlayerIndex].showMessage) &&
					  !players[previousUnitIndex()].ready) {
				if (animationTicks > 1)
					animationTicks = 1;
			}
			// The steal roll is made only when the countdown passes exactly 5, so at most once per
			// wait.
			if (allowExtras && !autoMode && animationTicks == 5 && players[previousUnitIndex()].ready && !players[previousUnitIndex()].finished) {
				if (players[previousUnitIndex()].deck.size() < 2) {
					if (randomInt(0,100) < Board.stealChance[players[activePlayerIndex].difficulty]) {
						players[previousUnitIndex()].playAction(2);
						playSound(0, 2, false);
						bonusMessage = getString(495);
					}
				}
			}

			if (allowExtras && !autoMode && players[previousUnitIndex()].type != 0 && players[previousUnitIndex()].ready) {
				if (!players[previousUnitIndex()].finished) {
					if (players[previousUnitIndex()].deck.size() < 2) {
						blockPending = true;
					}
				}
			}
			animationTicks--;
			return true;
		}
		else {
			if (blockPending) {
				blockPending = false;
			}
			return false;
		}
	}

	public static void placeRandomTile()
	{
		// deal one card per call until every hand is full, then turn up the first card
		boolean run = false;
		if (animTick2 % 1 == 0) {
			run = true;
		}

		// Deals round-robin, one card per call, and skips seats whose hand is already at its
		// limit.
		if (run && players[rotationIndex].deck.size() < playerCardLimits[rotationIndex]) {
			players[rotationIndex].playAction(1);
			rotationIndex++;
			rotationIndex %= 4;
		} else if (players[rotationIndex].deck.size() >= playerCardLimits[rotationIndex])
		{
			rotationIndex++;
			rotationIndex %= 4;
		}

		if (players[0].deck.size() != playerCardLimits[0] || players[1].deck.size() != playerCardLimits[1]||
				players[2].deck.size() != playerCardLimits[2] || players[3].deck.size() != playerCardLimits[3])
			return;


		{
			boolean chk = false;
			for (int i = 0; i < 4; i++) {
				if (pendingScores[i] > 0) {
					chk = true;
					break;
				}
			}

			// With scores pending, the first card waits for a confirm key and for notice to be
			// null.
			if (chk && (!isKeyPressed(11) && !isKeyPressed(5) || notice != null)) {
				return;
			}
		}

		int random = -1;
		Actor card = null;
		// Draws again until the card's kind is below 10, so the first card turned up is always a
		// number card.
		do {
			random = randomInt(0, drawDeck.size());
			// The modulo keeps the index below drawDeck.size().
			random %= drawDeck.size();
			card = drawDeck.getAt(random);
		} while (card.kind >= 10);

		cursorX = card.kind;
		chosenMove = card.slot;

		card.visible = 1;

		ActorList.moveActor(drawDeck, random, discardDeck, discardDeck.size());
		card.placed = true;
		Actor.slots[5] = card;

		players[activePlayerIndex].beginTurn();

		triggerAction(0);
		setState(1);

		players[activePlayerIndex].moveTo(cursorX, chosenMove);
	}

	public static void drawDamageNumber(int score, Board forP)
	{
		if (forP.type == 2)
			return;
		final int w = sprites[53].glyphWidth(0);
		final int h = sprites[53].glyphHeight(0);
		final int xa = 0;
		int n = score;
		int zeroX = 0;
		int cw = 0;
		// The total width is the sum of the glyph widths of each digit. For 305 that is the widths
		// of 5, 0 and 3.
		while (n != 0) {
			cw += sprites[53].glyphWidth(n % 10) + xa;
			n /= 10;
		}

		// The digit loop does not run for 0, so the single 0 glyph is measured and drawn on its
		// own.
		if (score == 0) {
			cw = sprites[53].glyphWidth(0);
		}

		int cx = 0;
		int cy = 0;
		if (forP.side == 0) {
			cx = CENTER_X + (cw / 2);
			cy = SCREEN_HEIGHT / 2 + (h * 2);
		} else if (forP.side == 2) {
			cx = CENTER_X + (cw / 2);
			cy = SCREEN_HEIGHT / 2 - (h * 3);
		} else if (forP.side == 3) {
			cx = SCREEN_WIDTH - (w / 4);
			cy = CENTER_Y - (h / 2);
		} else {
			cx = (w/4) + cw;
			cy = CENTER_Y - (h / 2);
		}

		sprites[53].setFrame(forP.frame);
		if (score == 0) {
			zeroX = cx - (sprites[53].glyphWidth(0) + xa);
			sprites[53].draw(paintTarget, 0, zeroX, cy, 0);
			return;
		}
		// digits are drawn from right to left
		while (score != 0) {
			// cx starts at the right edge, and each digit moves it left by its own width before
			// drawing.
			cx -= sprites[53].glyphWidth(score % 10) + xa;
			sprites[53].draw(paintTarget, score % 10, cx, cy, 0);
			score /= 10;
		}
	}

	public static void refreshUnitPosition()
	{
		players[activePlayerIndex].moveTo(cursorX, chosenMove);
		if (activePlayerIndex == 0) {
		}

		drawUnitMessage(players[activePlayerIndex], activePlayerIndex);
	}

	static String centerMessage = "";
	public static void drawUnitMessage(Board forP, int p)
	{
		if (forP.showMessage) {
			if (centerMessage == "") {
				final int linex = 20, liney = 0;
				centerMessage = getString(508);

				if (forP.side == 0)
					setClipPos(CENTER_X, (SCREEN_HEIGHT * 3 / 4) - liney);
				else if (forP.side == 1)
					setClipPos(SCREEN_WIDTH / 4 + linex, CENTER_Y);
				else if (forP.side == 2)
					setClipPos(CENTER_X, SCREEN_HEIGHT / 4 + liney);
				else if (forP.side == 3)
					setClipPos(SCREEN_WIDTH * 3 / 4 - linex, CENTER_Y);
			}

			// A player flagged by a kind 11 card ends the turn at once without playing.
			forP.actionDone = true;
			forP.showMessage = false;
			playSound(0, 6, false);
			return;
		}

		if (forP.pendingPlay && !forP.locked) {
			if (!checkPanelHit(forP.deck, 12) || forP.forced) {
				forP.playAction(movePoints);
				resetMoveCost();
				setPlayerActive(forP, false);
				forP.actionDone = true;
				forP.pendingPlay = false;
				return;
			}
			if (activePlayerIndex == 0) {
				forP.moveTo(12, -1);
				enterPlayer(50, forP);
			}
		}

		if (forP.pendingDraw && !forP.locked) {
			addMoveCost(discardDeck, false);
			// The computer takes the stacked cost unless it holds a card of chosenMove's slot and
			// its roll is below blockChance.
			if (!checkPanelHit(forP.deck, 14) || forP.forced || (activePlayerIndex != 0 && (!forP.deck.hasSlot(chosenMove, 0, false) || randomInt(0,100) >= Board.blockChance[forP.difficulty]))) {
				forP.playAction(movePoints);
				resetMoveCost();
				setPlayerActive(forP, false);
				forP.actionDone = true;
				forP.pendingDraw = false;
				return;
			}
			if (activePlayerIndex == 0) {
				forP.moveTo(14, -1);
				enterPlayer(50, forP);
			}
		}

		if (moveUnit(forP)) {
			// An emptied hand leaves actionDone unset and records the player in activePlayer.
			// checkTurnEnd then no longer offers state 8.
			if (forP.deck.size() == 0) {
				activePlayer = forP;
				return;
			}
			forP.actionDone = true;
			forP.selecting = false;

			if (!isMoveDone() && isFlag2() && activeDialog != null && (activeDialog.kind == 7 || activeDialog.kind == 0)) {
				// Recording the player starts updateSwapState on its next call.
				lastPlayer = activePlayerIndex;
				if (activePlayerIndex != 0)
					progressEvent(26, -1);
			}
		}
	}

	public static void drawPlayerMarker(int i, int points)
	{
		int height = points;
		int off = height / 2;

		if (labelWidget.getState() < 0) {
			labelWidget.sprite.setFrame(iconIndex[i]);
			labelWidget.setPos(off, 1);
			if (i == 0)
				labelWidget.setLocation(CENTER_X, SCREEN_HEIGHT - (Actor.height >> 1));
			else if (i == 1)
				labelWidget.setLocation(Actor.height >> 1, CENTER_Y);
			else if (i == 2)
				labelWidget.setLocation(CENTER_X, Actor.height >> 1);
			else if (i == 3)
				labelWidget.setLocation(SCREEN_WIDTH - (Actor.height >> 1), CENTER_Y);
		}
	}

	// key input for the human player, card choice for the computer
	public static boolean moveUnit(final Board forP)
	{
		if (forP.type == 0) {
			canAct = false;
			// canAct is true only with exactly two cards, moves left and the player not finished.
			if (forP.deck.size() == 2 && forP.remainingMoves > 0 && !forP.finished)
				canAct = true;

			int chosen = inputKey;
			if (chosen == 0)
				chosen = commandName();

			// Selection -1 means no card in hand is chosen. Confirming in that state draws a card.
			// savedSelection lets the cursor come back to the card it left.
			if (forP.selecting && forP.selection != -1 && (chosen == 1 || chosen == 8)) {
				// store it
				forP.savedSelection = forP.selection;
				forP.selection = -1;
			} else if (forP.selecting && forP.selection == -1 && (chosen == 2 || chosen == 14)) {
				forP.selection = forP.savedSelection;
			} else if (chosen == 3 || chosen == 10) {
				if (forP.selection == 0 && (forP.selecting || canAct)) {
					forP.selection--;
					Actor.selectionChanged = true;
				} else if (hasPlayerBlock) {
					if (forP.previousTarget() != -1) {
						forP.selection = forP.previousTarget();
						Actor.selectionChanged = true;
					}
				} else if (forP.selection > 0) {
					forP.selection--;
					Actor.selectionChanged = true;
				}
			}
			else if (chosen == 4 || chosen == 12) {
				if (hasPlayerBlock && !canAct) {
					if (forP.nextTarget() != -1) {
						forP.selection = forP.nextTarget();
						Actor.selectionChanged = true;
					}
				} else if (forP.selection < forP.deck.size() - 1) {
					forP.selection++;
					Actor.selectionChanged = true;
				}
			} else if (forP.selection == -1 && forP.selecting && (chosen == 5 || chosen == 11)) {
				// draw a card
				forP.playAction(1);
				if (blocked) {
					canAct = false;
					return true;
				}

				forP.selectedNow = true;
				forP.hasMoved = true;
				forP.moveTo(cursorX, chosenMove);
				canAct = false;
				if (forP.deck.size() == 2 && forP.remainingMoves > 0 && !forP.finished) {
					canAct = true;
				}

				// Returning false while moves remain keeps the same player's turn open.
				if (forP.remainingMoves > 0)
					return false;
				return true;
			} else if (forP.selection != -1 && (chosen == 5 || chosen == 11)) {
				// play the selected card
				if (forP.deck.getAt(forP.selection).visible > 0 && !forP.deck.getAt(forP.selection).moving) {
					if (isMoveDone())
						showBanner(0);
					exitPlayer(forP);
					forP.pendingDraw = false;
					resetMove();
					forP.targetIndex = forP.selection;

					applyTile(forP, forP.deck.getAt(forP.targetIndex));

					forP.targetIndex = -1;

					// When canAct is set the game moves to state 5 with the hand cursor cleared.
					// Otherwise the cursor steps back so it stays within the smaller hand.
					if (canAct && gameState != 4) {
						forP.selection = -1;
						setState(5);
					} else {
						if (forP.selection > 0)
							forP.selection--;
					}
					return true;
				}
				playSound(0, 4, false);
			} else if (canAct && (chosen == 1 || chosen == 8)) {
				forP.selection = -1;
			} else if (canAct && forP.selection == -1 && (chosen == 14 || chosen == 2)) {
				forP.selection = 0;
			} else if (canAct && forP.selection == -1 && (chosen == 5 || chosen == 11)) {
				canAct = false;
				forP.selection = 0;
				forP.resetChoice();
			}

			if (forP.locked)
				handleLocked(forP);
		} else {
			if (forP.targetIndex == -1)
				forP.targetIndex = forP.hitTest(cursorX, chosenMove);

			if (forP.targetIndex >= 0) {
				if (forP.deck.getAt(forP.targetIndex).moving)
					return false;

				applyTile(forP, forP.deck.getAt(forP.targetIndex));
				forP.targetIndex = -1;
				// With one card left, a roll at or above dodgeChance marks the computer ready.
				// Outside autoMode this also triggers action 8. Otherwise its choice is reset.
				if (forP.deck.size() == 1 && !forP.finished) {
					if (randomInt(0,100) >= Board.dodgeChance[forP.difficulty] && !autoMode) {
						forP.ready = true;
						triggerAction(8);
					} else
						forP.resetChoice();
				}
				return true;
			} else {
				// no card fits, draw one
				forP.playAction(1);

				if (blocked)
					return true;

				forP.moveTo(cursorX, chosenMove);

				if (forP.remainingMoves > 0)
					return false;
				return true;
			}
		}

		return false;
	}

	public static void applyTile(Board forP, Actor cardTile)
	{
		switch (cardTile.kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				cursorX = cardTile.kind;
				chosenMove = cardTile.slot;
				forP.setCard(cardTile);

				if (forP.deck.size() != 0) {
					tryPlayCard(activePlayerIndex);
				}

				if (forP.side == 0)
					updateStat((cardTile.slot - 1) * 4, 1);

				resetCounter(25);
			break;
			case 10: // reverses the turn order
				cursorX = cardTile.kind;
				chosenMove = cardTile.slot;

				forP.setCard(cardTile);
				// The direction flips only if tryPlayCard returns false and cards remain.
				if (!tryPlayCard(activePlayerIndex) && forP.deck.size() != 0) {
					clockwise = !clockwise;
					if (isFlag8())
						skipNextTurn = true;
					effects.setPos(2, 1);
				}
				if (forP.side == 0) {
					updateStat(1 + (cardTile.slot - 1) * 4, 1);
					progressEvent(6, -1);
					progressEvent(25, -1);
				}

				triggerAction(2);
			break;
			case 11: // the next player loses the turn
				cursorX = cardTile.kind;
				chosenMove = cardTile.slot;

				forP.setCard(cardTile);
				if (!tryPlayCard(activePlayerIndex) && forP.deck.size() != 0) {
					// The next player is flagged, and drawUnitMessage later ends that turn.
					players[nextUnitIndex()].showMessage = true;
				}

				if (forP.side == 0) {
					updateStat(2 + (cardTile.slot - 1) * 4, 1);
					progressEvent(8, -1);
				}

				triggerAction(3);
				resetCounter(25);
			break;
			case 12:
				cursorX = cardTile.kind;
				chosenMove = cardTile.slot;

				forP.setCard(cardTile);
				players[activePlayerIndex].pendingPlay = false;
				// Same as for kind 14, but the last card adds only 2.
				if (forP.deck.size() == 0) {
					players[nextUnitIndex()].playAction(movePoints+2);
				} else {
					if (tryPlayCard(activePlayerIndex)) {
						if (isFlag1()) {
							addMoveCost(discardDeck, false);
						}
					} else {
						players[nextUnitIndex()].pendingPlay = true;
						addMoveCost(discardDeck, false);
					}

				}

				if (forP.side == 0) {
					updateStat(3 + (cardTile.slot - 1) * 4, 1);
					progressEvent(7, -1);
				}

				triggerAction(1);
				resetCounter(25);
			break;
			case 13:
				cursorX = cardTile.kind;
				chosenMove = cardTile.slot;

				forP.setCard(cardTile);

				if (!tryPlayCard(activePlayerIndex) && forP.deck.size() != 0) {
					setState(4);
				}

				if (forP.side == 0) {
					updateStat(16, 1);
					progressEvent(9, -1);
				}

				triggerAction(4);
				resetCounter(25);
			break;
			case 14:
				// the last card with a slot decides whether the player could have played another card
				Actor removed;
				for (removed = discardDeck.tail; removed != null && removed.slot <= 0;)
					removed = removed.prev;
				forP.skipMove = !forP.deck.hasSlot(removed.slot, 0, false);

				cursorX = cardTile.kind;
				chosenMove = cardTile.slot;

				forP.setCard(cardTile);

				// Playing the last card hands the whole cost to the next player at once: the
				// pending movePoints plus 4.
				if (forP.deck.size() == 0) {
					players[nextUnitIndex()].playAction(movePoints+4);
				} else {
					if (tryPlayCard(activePlayerIndex)) {
						if (isFlag1()) {
							addMoveCost(discardDeck, false);
						}
					} else {
						setState(4);
						players[nextUnitIndex()].pendingDraw = true;
						players[nextUnitIndex()].moveTo(14, -1);
					}
				}

				if (forP.side == 0) {
					updateStat(17, 1);
					progressEvent(9, -1);
				} else
					triggerAction(9);

				triggerAction(5);
				resetCounter(25);
			break;
			default:
			break;
		}
	}

	public static int movePoints = 0;
	/**
	 * Adds to movePoints instead of replacing it, so stacked draw cards add up. Two kind 12 cards
	 * in a row give 2 + 2 = 4. A kind 14 card adds 6 when first is true and 4 otherwise. An empty
	 * pile or any other top card resets the total to 0.
	 */
	public static void addMoveCost(ActorList actorList, boolean first)
	{
		if (actorList.tail == null) {
			resetMoveCost();
			return;
		}

		// only the draw cards carry a cost
		if (actorList.tail.kind != 12 && actorList.tail.kind != 14) {
			resetMoveCost();
			return;
		} else {
			if (actorList.tail.kind == 12) {
				movePoints += 2;
			} else {
				if (first) {
					movePoints += 6;
				} else {
					movePoints += 4;
				}
			}
		}
	}

	public static void reduceMoveCost(int since)
	{
		movePoints -= since;
	}

	public static void resetMoveCost()
	{
		movePoints = 0;
	}

	public static int nextUnitIndex()
	{
		return nextIndexForward(activePlayerIndex);
	}

	/**
	 * Steps one seat in the current direction and skips every player of type 2. Clockwise from 3
	 * gives 0; counter-clockwise from 0 gives (0 + 3) % 4 = 3.
	 */
	public static int nextIndexForward(int o)
	{
		int i = 0;
		if (clockwise)
			i = (o + 1) % 4;
		else
			i = (o + 4 - 1) % 4;
		if (players[i].type == 2)
			return nextIndexForward(i);
		return i;
	}

	public static int previousUnitIndex()
	{
		return previousIndexBackward(activePlayerIndex);
	}

	/**
	 * Mirror of nextIndexForward: the seat that played before o in the current direction, again
	 * skipping type 2 players.
	 */
	public static int previousIndexBackward(int o)
	{
		int i = 0;
		if (!clockwise)
			i = (o + 1) % 4;
		else
			i = (o + 4 - 1) % 4;
		if (players[i].type == 2)
			return previousIndexBackward(i);
		return i;
	}

}
