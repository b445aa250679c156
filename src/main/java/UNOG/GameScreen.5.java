package UNOG;

import javax.microedition.lcdui.Graphics;

/**
 * All game state is held in static fields, so only one game can exist at a time. startGame
 * rebuilds the decks, players and widgets from scratch.
 */
public final class GameScreen extends GameCanvas implements GameConstants, Layout {
	public static int         bonusStage                                        = -9999;
	public static int         nextScreen;
	public static int         animTick2;
	public static boolean     isEnabled                                         = true;
	public static int         tickCount;
	public static int         screenState;
	public static boolean     pauseRequested;
	public static boolean     soundMuted;
	public static boolean     hintVisible;
	public static boolean     dealing;
	public static boolean     skipTurn;
	public static boolean     drawPending;
	public static int         scrollOffset;
	public static boolean     showHints                                         = true;
	public static int         menuItemIds[]                                     = new int[] { 0, 2, 4, 5, 6, 13 };
	public static int         cursorIndex                                       = -1;
	public static int         selectedIndex                                     = -1;
	public static boolean     menuOpen                                          = false;
	static AnimSprite         backgroundSprite;
	public static int[]       statValues                                        = new int[ 12 ];
	public static int         highlightIndex;
	static AnimSprite         cursorSprite;
	public static int         mode;
	public static final int[] mainMenuStrings                                   = { 41, 42, 63, 37, 66, 48, 49, 51, 53 };
	public static final int[] confirmStrings                                    = { 63, 64 };
	public static final int[] optionStrings                                     = { 134, 137, 140, 143, 68 };
	public static final int[] pauseMenuStrings                                  = { 68, 65, 69 };
	public static final int[] endMenuStrings                                    = { 86, 65, 69 };
	public static final int[] yesNoStrings                                      = { 415, 416 };
	public static final int[] levelStrings                                      = { 74, 75, 76 };
	public static final int[] toggleStrings                                     = { 20, 21 };
	public static int         menuSpacing                                       = 80;
	public static int         frameCounter;
	public static String[]    achievementLabels                                 = { "1 -- WIN", "2 -- LOSE", "*--UNLOCK ACHIEVE", "3--UNLOCK OTHER", "7/9ACHIEVEMENTINDEX" };
	public static boolean     cheatUnlocked                                     = false;
	public static boolean     showDebugOverlay                                  = false;
	public static int         achievementIndex                                  = 0;
	public static int[]       savedSeatTypes                                    = { 0, 0, 0, 0 };
	public static boolean     firstFrame                                        = true;
	public static Deck[]      cardDecks                                         = new Deck[ 4 ];
	public static Deck        drawDeck;
	public static Deck        discardDeck;
	public static Actor       activeDialog;
	public static Graphics    backGraphics                                      = null;
	public static Player[]    players                                           = new Player[ 4 ];
	public static AnimSprite  commandBar;
	public static AnimSprite  helpLayer;
	public static String      notice;
	public static int         noticeTimer;
	public static boolean     turnEnded;
	public static boolean     canAct;
	public static boolean     gameOver;
	public static int         difficulty;
	public static boolean     hasPlayerBlock                                    = false;
	public static int[][]     seatPositions                                     = new int[ 4 ][ 2 ];
	public static final int[][] cardLayout                                      = new int[][] { { 0, 2 }, { 8 }, { 9 }, { 10 }, { 11 }, { 12 }, { 3 }, { 4 }, { 5 }, { 6, 7 }, { 13 } };
	public static int         menuTimer;
	static int                slotTimer                                         = 0;
	static int                lastPlayer                                        = -1;
	static int                activeUnitIndex                                   = 0;
	public static int         nextState;
	public static int         playsCard;
	public static int[]       playerCardLimits                                  = new int[ 4 ];
	public static AnimSprite  labelWidget;
	public static int         cardTimer                                         = -1;
	public static AnimSprite  bottomBar;
	public static int         phase;
	public static int         turnStep;
	public static AnimSprite  rightBar;
	public static boolean     turnActive;
	public static int         menuStep;
	static final int[]        colorPalette                                      = { 16777215, 65535, 65280, 16711680, 16776960 };
	static final String[]     rankLabels                                        = { "R", "S", "d", "W", "D" };
	static final String[]     seatLabels                                        = { "S", "W", "N", "E" };
	static int                selectionX                                        = 0;
	static int                bottomMessageTimer                                = 0;
	static int                centerMessageTimer                                = 0;
	static int                infoX                                             = 0;
	static String             messageA                                          = "";
	static String             bottomMessage                                     = "";
	static String             centerMessage                                     = "";
	static String             actionName                                        = "";
	public static AnimSprite  effects;
	public static Player      activePlayer;
	static AnimSprite         statusBar;
	static int[]              pendingScores                                     = new int[ 4 ];
	public static boolean     autoMode;
	public static int         levelIndex;
	static int                scoreLimit                                        = 250;
	static int                attempts;
	public static String      playerNames[]                                     = new String[ 4 ];
	public static int[]       codes                                             = new int[ 4 ];
	public static int[]       iconIndex                                         = new int[ 4 ];
	public static int         inputKey                                          = 0;
	static boolean            drawingSprite                                     = false;
	static boolean            countersDirty                                     = false;
	static byte               colorChoice                                       = 0;
	static int                saveState;
	public static Sprite[]    sprites;


	public void handleEvent( int eventType ) throws Exception {
		if ( eventType == 0 ) {
			// Event 0 resets the screen to state 8 and forces a first-frame redraw. Event 3 only
			// drops the back buffer.
			GameScreen.backGraphics = null;
			disableFlag();
			setPendingMenus( -1, -2, false );
			screenState = 8;
			GameScreen.firstFrame = true;
		}

		if ( eventType == 3 ) GameScreen.backGraphics = null;

		// The else below binds to this inner if, not to the eventType test. With eventType 1,
		// input is polled only while no help overlay is pending. With any other eventType and
		// actionPending false or a dialog open, updateInput still runs.
		if ( eventType == 1 ) if ( actionPending && activeDialog == null ) {
			// The post-increment compares the old page. For cardLayout[0] = {0, 2}, the first
			// press moves to page 1 and the second clears actionPending, leaving cardIndex2 at 2.
			// It must be reset before actionPending is set again, or drawCardSelection indexes
			// past the end.
			if ( GameCanvas.isKeyPressed( 11 ) || GameCanvas.isKeyPressed( 5 ) ) if ( cardIndex2++ >= cardLayout[ GameScreen.lastAction ].length - 1 ) GameScreen.actionPending = false;
		} else {
			updateInput();
			int key = inputKey == 0 ? GameCanvas.getPressedKey()
				:	inputKey;
			// A nonzero inputKey overrides the polled key. Key 18 leads to state 13 except from
			// states 2 and 9.
			if ( key == 18 ) if ( gameState != 2 && gameState != 9 ) setNextState( 13 );
		}

		if ( eventType == 2 ) {
			// The help overlay draws over the current scene and returns early, so
			// drawTimeRemaining is skipped while it is shown.
			if ( actionPending && activeDialog == null ) {
				if ( gameState == 2 ) GameScreen.drawStatusPanel( 58, -1 );
				else {
					renderBackground();
					drawDeck.refresh();
					for ( int i = 0; i < 4; i++ )
						players[ i ].draw();
				}

				drawCardSelection();
				return;
			}

			switch ( gameState ) {
				case 0:
				case 1:
				case 4:
				case 5:
				case 6:
				case 7:
					renderBackground();
					updateAll();
					if ( gameState == 0 ) {
						int found = 0;
						for ( int k = 0; k < 4; k++ )
							if ( pendingScores[ k ] > 0 ) {
								found = 1;
								break;
							}

						// The else below belongs to the inner notice test. It runs only when some
						// score is pending and the notice has already expired.
						if ( found != 0 ) if ( notice != null ) {
							GameScreen.noticeTimer++;
							sprites[ 5 ].setPalette( 0 );
							sprites[ 5 ].drawString( graphics, notice, Layout.CENTER_X, Layout.CENTER_Y, 3 );

							// noticeTimer is incremented before this test, so the notice is drawn
							// for 16 frames and then cleared.
							if ( noticeTimer > 15 ) {
								notice = null;
								noticeTimer = 0;
							}
						} else {
							for ( int k = 0; k < 4; k++ )
								drawDamageNumber( pendingScores[ k ], players[ k ] );

							// The prompt blinks only once every hand has reached its deal limit: 7
							// cards, or 0 for controlType 2 seats.
							if ( ( players[ 0 ].hand.size() == playerCardLimits[ 0 ] ) && ( players[ 1 ].hand.size() == playerCardLimits[ 1 ] ) && ( players[ 2 ].hand.size() == playerCardLimits[ 2 ] ) && ( players[ 3 ].hand.size() == playerCardLimits[ 3 ] ) ) drawBlinkPrompt( 2, Layout.CENTER_Y, 3 );
						}
					}

					// debug overlay: lists the cheat keys and every seat's hand
					if ( showDebugOverlay ) {
						int k = 15;
						int l = 5;
						GameCanvas.setClip( 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT );
						graphics.setColor( 0 );
						graphics.fillRect( 0, 0, Layout.CENTER_X, 160 );
						int idx;
						// Rows are 15 px apart from y = 5. Hand cards are 10 px apart from x = 25.
						// Values 10..14 print as rankLabels[value - 10], and colorPalette is
						// indexed by card color 0..4.
						for ( idx = 0; idx < achievementLabels.length; ++idx, l += k ) {
							graphics.setColor( 65_535 );
							graphics.drawString( achievementLabels[ idx ], 2, l, 0 );
						}

						graphics.drawString( new StringBuffer().append( "AchievementIndex=" ).append( achievementIndex ).toString(), 2, l, 0 );
						l += k;
						for ( idx = 0; idx < 4; ++idx, l += k ) {
							graphics.setColor( 16_777_215 );
							graphics.drawString( new StringBuffer().append( seatLabels[ players[ idx ].seat ] ).append( " -- " ).toString(), 5, l, 0 );
							// Hands of controlType 2 seats are not listed.
							if ( players[ idx ].controlType != 2 ) for ( int card = 0; card < players[ idx ].hand.size(); ++card ) {
								int color = players[ idx ].hand.getCard( card ).color;
								int value = players[ idx ].hand.getCard( card ).value;
								graphics.setColor( colorPalette[ color ] );
								if ( value < 10 ) graphics.drawString( new StringBuffer().append( value ).append( "  " ).toString(), 25 + card * 10, l, 0 );
								else graphics.drawString( new StringBuffer().append( rankLabels[ value - 10 ] ).append( " " ).toString(), 25 + card * 10, l, 0 );
							}
						}

						if ( GameCanvas.isKeyPressed( 7 ) ) {
							activePlayer = players[ 0 ];
							setState( 1 );
						} else if ( GameCanvas.isKeyPressed( 8 ) ) {
							// This loop ends only if some seat that randomInt(1, 3) can return has
							// a controlType other than 2.
							do {
								activePlayerIndex = GameCanvas.randomInt( 1, 3 );
							} while ( players[ activePlayerIndex ].controlType == 2 );
							activePlayer = players[ activePlayerIndex ];
							setState( 1 );
						} else if ( GameCanvas.isKeyPressed( 9 ) ) {
							// Both the key 9 and key 16 branches make their changes between
							// manageRecord(1, …) and manageRecord(0, …) using the same
							// colorChoice.
							manageRecord( 1, colorChoice, true );
							setSaveState( 3 );
							for ( idx = 0; idx < 6; ++idx )
								if ( GameScreen.isStageUndone( idx ) ) setStageDone( idx );

							for ( idx = 0; idx < 16; ++idx )
								if ( GameScreen.isUnlockClear( idx ) ) setUnlockBit( idx );

							GameScreen.setDisabledBit( 2 );
							manageRecord( 0, colorChoice, true );
						} else if ( GameCanvas.isKeyPressed( 13 ) ) {
							// achievementIndex is kept within 0..29.
							if ( achievementIndex > 0 ) --achievementIndex;
						} else if ( GameCanvas.isKeyPressed( 15 ) ) {
							if ( achievementIndex < 29 ) ++achievementIndex;
						} else if ( GameCanvas.isKeyPressed( 16 ) || inputKey == 16 ) {
							manageRecord( 1, colorChoice, true );
							resetNoticeQueue();
							unlockItem( achievementIndex );
							manageRecord( 0, colorChoice, true );
							resetNoticeQueue();
						}
					}
					break;
				case 2:
					drawResultList();
					break;

				case 8:
					drawTrickView();
					break;

				case 9:
					drawEventPanel( 0 );
			}

			drawTimeRemaining( graphics );
		}
	}

	public static String statusText = "";

	public static void createDecks() {
		if( drawDeck == null ) drawDeck = new Deck();

		if( discardDeck == null ) discardDeck = new Deck();

		// Hands are always recreated. The draw and discard decks are recreated only after
		// resetGame has nulled them.
		for( int i = 0; i < 4; i++ )
			cardDecks[ i ] = new Deck();

		drawDeck.location = 4;
		discardDeck.location = 5;

		// This builds 108 cards: 8 cards with values 13 and 14 in color 0, then for each color
		// 1..4 one 0 and two each of 1..12 (4 × 25 = 100).
		for( int i = 0; i < 4; i++ ) {
			drawDeck.addCard( 13, 0 );
			drawDeck.addCard( 14, 0 );
		}

		for( int j = 1; j < 5; j++ ) {
			drawDeck.addCard( 0, j );

			for( int k = 1; k <= 12; k++ ) {
				drawDeck.addCard( k, j );
				drawDeck.addCard( k, j );
			}
		}

		drawDeck.shuffle();
	}


	public static void createPlayers() {
		for( int i = 0; i < 4; i++ ) {
			players[ i ] = new Player();
			players[ i ].hand = cardDecks[ i ];
			cardDecks[ i ].owner = players[ i ];
			players[ i ].seat = 0 + i;
			players[ i ].hand.location = players[ i ].seat;
			players[ i ].skill = difficulty;
			players[ i ].pendingAction = -1;
			// Seat 0 is always controlType 0 unless autoMode copies savedSeatTypes. In the flag-64
			// mode, seats whose pendingScores exceed scoreLimit (250 by default) are given type 2.
			if( autoMode )
				players[ i ].controlType = savedSeatTypes[ i ];
			else if( isFlag64() ) {
				if( i == 0 )
					players[ i ].controlType = 0;
				else if( pendingScores[ i ] > scoreLimit )
					players[ i ].controlType = 2;
				else
					players[ i ].controlType = 1;
			} else if( isFlag8() ) {
				if( i == 0 )
					players[ i ].controlType = 0;
				else if( i == 2 )
					players[ i ].controlType = 1;
				else
					players[ i ].controlType = 2;
			} else if( isFlag16() ) {
				if( i == 0 )
					players[ i ].controlType = 0;
				else if( i == 1 )
					players[ i ].controlType = 2;
				else
					players[ i ].controlType = 1;
			} else {
				if( i == 0 )
					players[ i ].controlType = 0;
				else
					players[ i ].controlType = 1;
			}

			players[ i ].name = playerNames[ i ];
			players[ i ].icon = iconIndex[ i ];
			// The avatar is created only once per Player object. Its animation and position are
			// reapplied on every call.
			if( players[ i ].avatar == null ) {
				players[ i ].avatar = new AnimSprite();
				players[ i ].avatar.setSprite( sprites[ 33 ] );
			}

			players[ i ].avatar.setAnimation( codes[ i ], -1 );
			players[ i ].avatar.setPosition( seatPositions[ players[ i ].seat ][ 0 ], seatPositions[ players[ i ].seat ][ 1 ] );
		}
	}


	public static void setDifficulty( int level ) {
		difficulty = level;
	}


	public static void startGame() {
		resetGame();

		if( GameScreen.getGameState() == 1 ) {
			if( ( levelIndex == 0 ) && ( attempts == 0 ) ) if( GameScreen.saveState != 3 ) {
				initLevelSlots();
				setSaveState( 3 );
				manageRecord( 0, colorChoice, true );
			}
		}

		clockwise = true;

		layoutButtons();
		// createPlayers takes its hands from cardDecks, and layoutButtons fills seatPositions used
		// for avatars, so both must run before it.
		createDecks();
		createPlayers();

		playsCard = 0;

		resetMove();
		resetMoveCost();

		int activeCount = 0;

		// Seats of controlType 2 are dealt no cards and are not counted. When exactly two seats
		// remain, menu 8 is queued.
		for( int p = 0; p < 4; p++ )
			if( players[ p ].controlType == 2 )
				playerCardLimits[ p ] = 0;
			else {
				playerCardLimits[ p ] = 7;
				activeCount++;
			}

		if( activeCount == 2 )
			setPendingMenu( 8, false );

		cursorX = cursorY2 = 0;

		if( labelWidget == null ) labelWidget = new AnimSprite();
		labelWidget.setSprite( sprites[ 20 ] );

		if( rightBar == null ) rightBar = new AnimSprite();
		rightBar.setSprite( sprites[ 17 ] );
		rightBar.setPosition( Layout.CENTER_X, Layout.CENTER_Y );

		if( bottomBar == null ) bottomBar = new AnimSprite();
		bottomBar.setSprite( sprites[ 34 ] );
		bottomBar.setPosition( Layout.CENTER_X, Layout.CENTER_Y );

		if( commandBar == null ) commandBar = new AnimSprite();
		commandBar.setSprite( sprites[ 38 ] );
		commandBar.setPosition( Layout.QUARTER_X, Layout.THREE_QUARTER_Y );

		setScrollPos( Layout.CENTER_X, Layout.CENTER_Y );
		setCursorPos( Layout.CENTER_X, Layout.CENTER_Y );

		if( helpLayer == null ) helpLayer = new AnimSprite();
		helpLayer.setSprite( sprites[ 39 ] );
		helpLayer.setPosition( Layout.CENTER_X, Layout.CENTER_Y );

		notice = GameScreen.getString( 517 ).toUpperCase();

		if( effects == null ) effects = new AnimSprite();
		effects.setSprite( sprites[ 21 ] );
		effects.setPosition( Layout.CENTER_X, Layout.CENTER_Y );
		effects.setAnimation( -1, -1 );

		gameState = 0;
		activePlayerIndex = 0;

		// Only autoMode can give seat 0 controlType 2, because every other branch in createPlayers
		// forces seat 0 to 0. The table is then rotated and the turn advanced without local play.
		if( players[ 0 ].controlType == 2 ) {
			for( int i = 0; i < 4; i++ ) {
				players[ ( nextUnitIndex() + i ) % 4 ].avatar.x = seatPositions[ 0 + i ][ 0 ];
				players[ ( nextUnitIndex() + i ) % 4 ].avatar.y = seatPositions[ 0 + i ][ 1 ];
			}

			advanceTurn();
		}

		turnEnded  = false;
		canAct     = false;
		gameOver   = false;
	}


	public static void initWinLayer() {
		if( statusBar == null ) statusBar = new AnimSprite();
		statusBar.setSprite( sprites[ 12 ] );
		statusBar.setPosition( Layout.CENTER_X, Layout.CENTER_Y );
		statusBar.setAnimation( 5, 1 );
	}


	/**
	 * This drops decks, players and actor slots. Nothing that draws players may run between this
	 * call and createPlayers.
	 */
	public static void resetGame() {
		int i;

		drawDeck = null;
		discardDeck = null;

		for( i = 0; i < 4; i++ ) {
			cardDecks[ i ] = null;
			players[ i ] = null;
		}

		for( i = 0; i < Actor.slots.length; i++ )
			Actor.slots[ i ] = null;

		activeDialog = null;
		lastPlayer = -1;
		labelWidget = effects = bottomBar = commandBar = rightBar = helpLayer = null;
		clearBackdrop();
		messageA = bottomMessage = centerMessage = actionName = "";
		bottomMessageTimer = 0;
		centerMessageTimer = 0;
		selectionX = infoX = 0;
		activePlayer = null;
	}


	public static void updateInput() {
		// The hand cursor can be browsed only while another seat is active. It stays within
		// 0..hand.size() - 1, and any move sets Actor.compact.
		if( ( ( GameScreen.gameState == 1 ) || ( GameScreen.gameState == 4 ) || ( GameScreen.gameState == 6 ) ) && !GameScreen.autoMode && ( GameScreen.activePlayerIndex != 0 ) && !GameScreen.hasPlayerBlock ) {
			if( ( GameCanvas.isKeyPressed( 3 ) || GameCanvas.isKeyPressed( 10 ) || ( GameScreen.inputKey == 3 ) ) && ( GameScreen.players[ 0 ].cursor > 0 ) ) {
				GameScreen.players[ 0 ].cursor--;
				Actor.compact = true;
			} else if( ( GameCanvas.isKeyPressed( 4 ) || GameCanvas.isKeyPressed( 12 ) || ( GameScreen.inputKey == 4 ) ) && ( GameScreen.players[ 0 ].cursor < GameScreen.players[ 0 ].hand.size() - 1 ) ) {
				GameScreen.players[ 0 ].cursor++;
				Actor.compact = true;
			}
		}

		switch( GameScreen.gameState ) {
			case 0:
				GameScreen.placeRandomTile();
				break;

			case 1:
				// These three checks return early in this order, so a playing card, a running
				// animation or the turn timer each hold the state for this frame. Such a return
				// also skips the overlay toggle at the end.
				if( GameScreen.tryPlayCard() ) return;

				if( GameScreen.isAnimating() ) return;

				if( GameScreen.tickTurnTimer() ) return;

				// A non-null activePlayer moves play to state 2, counting stat 20 for a local seat
				// and stat 21 otherwise. The paused flag is raised at most once per dirty mark.
				if( GameScreen.activePlayer != null ) {
					if( GameScreen.activePlayer.controlType == 0 ) {
						updateStat( 20, 1 );
						progressEvent( 0, -1 );
						progressEvent( 1, -1 );
						progressEvent( 2, -1 );
						progressEvent( 24, -1 );
					} else {
						updateStat( 21, 1 );

						resetCounter( 1 );
						resetCounter( 2 );
					}

					progressEvent( 5, -1 );
					progressEvent( 3, -1 );

					resetCounter( 6 );
					resetCounter( 7 );
					resetCounter( 8 );
					resetCounter( 9 );
					resetCounter( 21 );
					resetCounter( 22 );
					if( GameScreen.countersDirty ) {
						GameScreen.setPaused( true );
						GameScreen.countersDirty = false;
					}

					GameScreen.setState( 2 );
					GameScreen.setPendingMenus( -1, -1, false );
					return;
				} else {
					if( GameScreen.activePlayer == null ) GameScreen.refreshUnitPosition();

					if( GameScreen.countersDirty ) {
						GameScreen.setPaused( true );
						GameScreen.countersDirty = false;
					}
				}
				break;

			case 2:
				GameScreen.updateMainPhase();
				break;

			case 5:
				GameScreen.updateCountdown();
				break;

			case 6:
				GameScreen.updateTurnState();
				break;

			case 7:
				GameScreen.updateSwapState();
				break;

			case 8:
				GameScreen.updateDealAnimation();
				break;

			case 9:
				GameScreen.handleSelectRelease();
		}

		if( cheatUnlocked && GameCanvas.isKeyPressed( 17 ) ) showDebugOverlay = !showDebugOverlay;
	}


	public static int  gameState;

	public static int  activePlayerIndex, cursorY2, cursorX;

	public static boolean clockwise = true;


	public static void setState( int state ) {
		if ( state == 4 ) {
			GameScreen.turnStep = 0;
			if ( players[ activePlayerIndex ].controlType == 0 ) GameScreen.phase = 0;
			else GameScreen.phase = 1;
			GameScreen.turnActive = true;
		} else if ( state == 5 ) GameScreen.cardTimer = 50;
		else if ( state == 6 ) GameScreen.menuTimer = 0;
		else if ( state == 7 ) {
			GameScreen.slotTimer = 0;
			// lastPlayer must already hold a seat 0..3 here; resetGame leaves it at -1.
			if ( players[ lastPlayer ].controlType == 0 ) GameScreen.activeUnitIndex = selectUnitIndex( 0 );
		} else if ( state == 8 ) GameScreen.animPhase = GameScreen.animTick = 0;
		else if ( state == 2 ) {
			GameScreen.tallyScores();
			// The level is passed 1-based.
			progressEvent( 27, GameScreen.levelIndex+1 );
			GameScreen.setPaused( false );
			GameScreen.manageRecord( 0, GameScreen.colorChoice, true);
			GameScreen.menuStep = 0;
		} else if ( state == 9 ) {
			GameScreen.setMode( 0 );
			GameScreen.initWinLayer();
		}

		// Per-state setup above runs before gameState changes, so each branch still sees the
		// previous state. animTick2 restarts on every transition.
		GameScreen.gameState = state;
		animTick2 = 0;
	}




	public static void layoutButtons() {
		int cardWidth = sprites[ 33 ].getFrameWidth( 0 ), cardHeight = sprites[ 33 ].getFrameHeight( 0 ), span = 184;

		seatPositions[ 0 ][ 0 ] = Layout.SCREEN_WIDTH - GameScreen.measureText( sprites[ 3 ], "WWWWWW", 0, 4 );

		Sprite.resetOrigin( -1, -1 );

		// yourself
		seatPositions[ 0 ][ 1 ] = GameCanvas.getCanvasHeight() - cardHeight;

		// left
		seatPositions[ 1 ][ 0 ] = cardWidth;
		// Addition binds tighter than >>, so this is (height + span) / 2. For a 320 px canvas that
		// is 252, minus one card height.
		seatPositions[ 1 ][ 1 ] = ( GameCanvas.getCanvasHeight() + span >> 1 ) - cardHeight;

		// top
		seatPositions[ 2 ][ 0 ] = GameCanvas.getCanvasWidth() - span >> 1;
		seatPositions[ 2 ][ 1 ] = cardHeight;

		// right
		seatPositions[ 3 ][ 0 ] = GameCanvas.getCanvasWidth() - cardWidth;
		seatPositions[ 3 ][ 1 ] = ( GameCanvas.getCanvasHeight() - span >> 1 ) - 5;
	}


	public static int animPhase;
	public static int animTick;

	public static void updateDealAnimation() {
		switch( animPhase ) {
			case 0:
				// On tick 0 seat slot i is assigned to player (nextUnitIndex() + i) % 4, so the
				// table is rotated to start from that player. Each step is the distance divided by
				// 20, using integer division.
				if( animTick == 0 ) {
					for( int i = 0; i < 4; i++ ) {
						players[ ( nextUnitIndex() + i ) % 4 ].x = seatPositions[ 0 + i ][ 0 ];
						players[ ( nextUnitIndex() + i ) % 4 ].y = seatPositions[ 0 + i ][ 1 ];
						players[ ( nextUnitIndex() + i ) % 4 ].stepX = ( players[ ( nextUnitIndex() + i ) % 4 ].x - players[ ( nextUnitIndex() + i ) % 4 ].avatar.x ) / 20;
						players[ ( nextUnitIndex() + i ) % 4 ].stepY = ( players[ ( nextUnitIndex() + i ) % 4 ].y - players[ ( nextUnitIndex() + i ) % 4 ].avatar.y ) / 20;
					}
				} else if( animTick < 20 ) {
					for( int i = 0; i < 4; i++ ) {
						players[ i ].avatar.x += players[ i ].stepX;
						players[ i ].avatar.y += players[ i ].stepY;
					}
				} else if( animTick >= 20 ) {
					for( int i = 0; i < 4; i++ ) {
						players[ i ].avatar.x = players[ i ].x;
						players[ i ].avatar.y = players[ i ].y;
					}

					animPhase++;
				}
				break;

			case 1:
				advanceTurn();
				animPhase++;
				break;

			case 2:
				if( GameCanvas.isKeyPressed( 11 ) || GameCanvas.isKeyPressed( 5 ) ) GameScreen.setState( GameScreen.nextState );
				break;
		}

		// animTick keeps counting through phases 1 and 2. Only setState(8) resets it and
		// animPhase.
		animTick++;
	}

	public static void drawTrickView() {
		renderBackground();

		discardDeck.refresh();
		drawDeck.refresh();

		for( int i = 0; i < 4; i++ )
			players[ i ].draw();

		if( animPhase == 2 ) {
			graphics.setColor( 15_387_952 );
			// The 50 px band is filled, then a 48 px black fill leaves a 1 px border at top and
			// bottom.
			graphics.fillRect( 0, Layout.MID_Y, Layout.SCREEN_WIDTH, 50 );

			graphics.setColor( 0 );
			graphics.fillRect( 0, Layout.MID_Y + 1, Layout.SCREEN_WIDTH, 48 );

			String message = replaceFirstX( GameScreen.getString( 245 ), players[ activePlayerIndex ].name );

			sprites[ 1 ].drawString( graphics, message, Layout.CENTER_X, Layout.CENTER_Y + 16, 3 );
			sprites[ 1 ].drawString( graphics, GameScreen.getString( 247 ), Layout.CENTER_X, Layout.CENTER_Y + 37, 3 );
		}
	}

	public static int     cardIndex2 = 0;
	public static int     lastAction = 0;
	public static boolean actionPending = false;

	public static void drawBannerText( int entryId, int x, int y, int top, int width, int height ) {
		// drawingSprite is true only for the duration of this call.
		GameScreen.drawingSprite = true;
		int lineHeight = 0;

		// Entry 13 is the only tabular layout, reached through cardLayout[10]. Element [1] is the
		// row count, and elements [2 + idx] are value string ids, with a negative id meaning no
		// value. Labels come from strings 295 + idx, and rows are 15 px apart.
		if ( entryId == 13 ) {
			int right = x + width;
			int rowCount = bannerLayouts[ entryId ][ 1 ];
			int startY = top + 10;
			// When bonusStage is 14, the table starts 15 px lower.
			if ( bonusStage == 14 ) startY = top + 25;

			int xLeft = x + 20;
			int xRight = right - 20;

			for ( int idx = 0; idx < rowCount; idx++ ) {
				int valueId = bannerLayouts[ entryId ][ 2+idx ];
				drawWrappedText( graphics, sprites[ 1 ], getString( 295+idx ), xLeft, startY, 20, 0, width-40, 0, 20, 4 );
				if ( valueId >= 0 ) {
					sprites[ 1 ].setPalette( 4 );
					sprites[ 1 ].drawString( graphics, getString( valueId ), xRight, startY, 24 );
				}

				startY += 15;
			}
		} else {
			// Other entries hold a frame index at [1] (negative for none), a title id at [2] and a
			// body id at [3].
			int frameIndex = bannerLayouts[ entryId ][ 1 ];
			int titleId = bannerLayouts[ entryId ][ 2 ];
			int bodyId = bannerLayouts[ entryId ][ 3 ];
			int textY = top;

			if ( frameIndex >= 0 ) {
				lineHeight = sprites[ 1 ].getLineHeight();
				int frameWidth = sprites[ 6 ].getFrameWidth( frameIndex );
				int frameHeight = sprites[ 6 ].getFrameHeight( frameIndex );
				textY = ( top + 8 ) - 7;
				// With a frame, the title sits frameHeight + 4 below top. For a 40 px frame that
				// is top + 44.
				textY += frameHeight + 8 - 5;
				sprites[ 6 ].drawFrame( graphics, frameIndex, Layout.CENTER_X - ( frameWidth >> 1 ), top + 8 - 7, 0 );
				sprites[ 1 ].setPalette( 4 );
				sprites[ 1 ].drawString( graphics, getString( titleId ), Layout.CENTER_X, textY, 17 );
			} else if ( titleId >= 0 ) {
				lineHeight = sprites[ 1 ].getLineHeight();
				textY = top + 8;
				sprites[ 1 ].setPalette( 4 );
				sprites[ 1 ].drawString( graphics, getString( titleId ), Layout.CENTER_X, textY, 17 );
			}

			// The body is centered between the title line and the banner bottom. With no frame and
			// no title, lineHeight stays 0 and textY stays at top.
			int bodyY = ( textY + y + height + lineHeight ) >> 1;
			sprites[ 1 ].setPalette( 0 );
			drawWrappedText( graphics, sprites[ 1 ], getString( bodyId ), Layout.CENTER_X, bodyY, 3, 0, width-20, 0, 20, 4 );
		}

		GameScreen.drawingSprite = false;
	}

	public static void drawCardSelection() {
		int[] region = GameScreen.getFrameRegion( sprites[ 12 ], 82 );

		int left = Layout.CENTER_X + region[ 0 ];
		int top = Layout.CENTER_Y + region[ 1 ];
		int bottom = top + region[ 3 ];
		int width = region[ 2 ];
		int height = region[ 3 ];

		sprites[ 1 ].getLineHeight();

		// Only page 0 of action 10 shifts the frame 20 px down. The text still uses the unshifted
		// region.
		if ( lastAction == 10 && cardIndex2 == 0 ) sprites[ 12 ].drawFrame( graphics, 82, Layout.CENTER_X, Layout.CENTER_Y + 20, 0 );
		else sprites[ 12 ].drawFrame( graphics, 82, Layout.CENTER_X, Layout.CENTER_Y, 0 );

		drawBannerText( cardLayout[ lastAction ][ cardIndex2 ], left, top, top, width, height );
		drawBlinkPrompt( 0, Layout.MENU_BOTTOM_Y, 3 );
	}
}
