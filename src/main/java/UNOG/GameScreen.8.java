package UNOG;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements HudLayout, Layout {
    public static int frameTick;
    public static boolean paused;
    public static boolean soundEnabled = true;
    public static int menuSelection;
    public static boolean dataLoaded;
    public static String messageText = "";
    public static int messageTimer;
    public static boolean vibrationEnabled = true;
    public static int pendingState = -1;
    public static boolean redrawRequested = false;
    public static int[] cardCounts = new int[12];
    public static int[] levelRecords;
    public static int[] unlockFlags = new int[30];
    public static int selectedIndex;
    public static int activeProfile;
    public static int stageNumber;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int listTop;
    public static int[] titleFrames = {115, 111, 104, 94, 77};
    static Cursor menuCursor;
    static Cursor itemCursor;
    public static int itemCount;
    public static final int[] hudFrames = {41, 42, 63, 37, 66, 48, 49, 51, 53};
    public static final int[] arrowFrames = {63, 64};
    public static final int[] buttonFrames = {134, 137, 140, 143, 68};
    public static final int[] panelFrames = {68, 65, 69};
    public static final int[] dialogFrames = {86, 65, 69};
    public static final int[] logoFrames = {415, 416};
    public static final int[] digitFrames = {74, 75, 76};
    public static final int[] markerFrames = {25, 26};
    public static final int[] badgeFrames = {20, 21};
    public static String statusText;
    public static int statusTimer;
    public static int[] panelBounds = new int[4];
    public static ActorList[] playerDecks = new ActorList[4];
    public static ActorList discardDeck;
    public static Board[] playerBoards = new Board[4];
    public static int cursorX;
    public static int chosenMove;
    public static int currentPlayer;
    public static boolean clockwise = true;
    public static boolean useBasicMove = false;
    public static int secondAnim;
    public static boolean confirmPending = false;
    public static boolean messagePending = false;
    static int lastPlayer = -1;
    public static boolean playerWon;
    static String bannerText = "";
    static int borderX = 0;
    static int borderY = 0;
    static int animX = 0;
    static int animY = 0;
    static int boxX = 0;
    static int boxY = 0;
    static int clipX = 0;
    static int clipY = 0;
    public static Cursor effects;
    static int[] scores = new int[4];
    static int[] shownScores = new int[4];
    static int[] playerOrder = {0, 1, 2, 3};
    public static int gameState2;
    public static int levelIndex;
    static int SCORE_GOAL = 250;
    static int flags;
    static int columnCounter = 0;
    public static boolean moveDone = false;
    public static int selectedCard = -1;
    public static int hoverCard = -1;
    static int levelCount = 15;
    static int maxRetries = 5;
    static int retryCount;
    /**
     * Each entry is a flags mask passed to prepareCard, one per level. For example, 18 is 16|2, so
     * that level turns on isFlag16 and isFlag2. levelCount must not exceed this length.
     */
    public static int[] difficultyTable = {8, 8, 16, 16, 17, 18, 20, 32, 33, 34, 36, 35, 38, 37, 39};
    static int inputPhase = -1;
    public static String[] playerNames = new String[4];
    public static int[] codes = new int[4];
    public static int[] choiceCodes = new int[4];
    public static int codePositionCursor;
    public static Cursor textCursor;
    public static Cursor mainMenuBtn;
    public static boolean wrongCode;
    public static String inputText = "";
    public static int maxInputLength = 6;
    public static int keyCode = 0;
    static byte recordSlot = 0;
    static byte utility;
    public static boolean exitRequested = false;
    public static Sprite[] sprites;
    public static int gameSpeed;

    public static void tallyScores() {
        shownScores[currentPlayer] = scores[currentPlayer];

        // This is captured before the loop so that event 22 reports only what player 0 gained in
        // this tally.
        int oldP = scores[0];
        for (int i = 0; i < 4; i++) {
            if (i != currentPlayer) {
                for (Actor card = playerDecks[i].head; card != null; card = card.next) {
                    // With flag 64 each opponent is charged its own remaining cards; otherwise
                    // they all go to currentPlayer. Example: cards of kinds 3, 11 and 14 are worth
                    // 3+20+50 = 73.
                    if (isFlag64()) {
                        scores[i] += cardScore(card.kind);
                    } else {
                        scores[currentPlayer] += cardScore(card.kind);
                    }
                }
                shownScores[i] = scores[i];
            }
        }
        progressEvent(22, scores[0] - oldP);
        progressEvent(23, scores[0]);
    }
    /**
     * Every opponent starts from player 0's score.
     */
    public static void resetScores() { for(int i=1; i<4; i++) scores[i] = scores[0]; }

    public static void clearScores() {
        for(int i=0; i<4; i++) {
            scores[i] = 0;
            playerOrder[i] = i;
        }
    }

    public static void runGameState() {
        // A paused tick also skips the record save at the end.
        if (paused) return;

        switch (gameState2) {
            case 0:
                if (anyPlayerReachedTarget()) {
                    messageBox(6, 2);
                } else {
                    startGame();
                    setPendingMenus(-1, -2, false);
                }

                break;

            case 1:
                if (isRoundWon()) {
                    levelIndex++;
                    retryCount = 0;

                    if (levelIndex >= levelCount) {
                        messageBox(6, 2);
                        // Stay on the last level
                        levelIndex--;
                        retryCount = 0;
                        resetScores();
                    } else {
                        resetScores();
                        enterScreen(14, 7, 1, difficultyTable[levelIndex], false);
                        initLevelSlots();
                        gameSpeed = -1;
                        handleTimer(true);
                    }
                } else {
                    // The counter goes up before the test, so with maxRetries 5 the fifth loss in
                    // a row on one level ends the run.
                    retryCount++;

                    if (retryCount >= maxRetries) {
                        messageBox(6, 2);
                        retryCount = 0;
                        resetScores();
                    } else {
                        // Replay the same level
                        prepareCard(difficultyTable[levelIndex], true);
                        startGame();
                        setPendingMenus(-1, -2, false);
                    }
                }

                // This runs after every round in this state, won or lost.
                newRoundReset(18, scores[0]);
                break;

            case 2:
                if (isFlag64()) {
                    // With flag 64 the game ends when board 0, or all three other boards, have
                    // controlType 2; the score goal is not checked.
                    if (playerBoards[0].controlType == 2) {
                        messageBox(6, 2);
                    } else if (playerBoards[1].controlType == 2 && playerBoards[2].controlType == 2 && playerBoards[3].controlType == 2) {
                        messageBox(6, 2);
                    } else {
                        startGame();
                        setPendingMenus(-1, -2, false);
                    }
                } else {
                    if (anyPlayerReachedTarget()) {
                        messageBox(6, 2);
                    } else {
                        startGame();
                        setPendingMenus(-1, -2, false);
                    }
                }
                break;

            case 3:
                messageBox(6, 2);
                break;
        }

        manageRecord(0, recordSlot, true);
    }

    public static boolean anyPlayerReachedTarget() {
        boolean victory = false;
        for (int i = 0; i < 4; i++) {
            // Players are checked in index order, so on a tie the lowest index decides. playerWon
            // is true only when that board has controlType 0.
            if (scores[i] >= SCORE_GOAL) {
                playerWon = playerBoards[i].controlType == 0;
                victory = true;
                break;
            }
        }
        return victory;
    }

    public static void setScoreTarget(int target) {
        SCORE_GOAL = target;
    }

    // The player must score strictly higher than every opponent
 public static boolean isRoundWon() {
    if (getGameState() != 1) return false;
    boolean playerWon = true;
    for (int i = 1; i < 4; i++) {
            // Equal scores count as a loss.
            if (scores[i] >= scores[0]) {
            playerWon = false;
            break;
        }
    }
    return playerWon;
}

    public static void setGameState(int state) {
        gameState2 = state;
        // Leaving state 1 always restarts the level sequence.
        if (gameState2 != 1) {
             levelIndex = 0;
        }
        if (gameState2 != 2) {
            confirmPending = false;
            messagePending = false;
        }
        // This runs after the levelIndex reset above, so scores are kept only when staying in
        // state 1 past the first level. Entering state 1 at level 0 starts from zero.
        if (gameState2 != 1 || levelIndex == 0) {
             clearScores();
        }
    }
    public static int getGameState() { return gameState2; }
    public static void prepareCard(int flag, boolean clear) {
        if (clear) clearFlags();
        flags |= flag;
    }
    public static void clearFlags() { flags = 0; }
    public static boolean isFlag1() { return (flags & 1) != 0; }
    public static boolean canMatch(ActorList deck, int kind) {
        return isFlag1() && deck.matches(kind, 0, true);
    }
    public static boolean isFlag2() { return (flags & 2) != 0; }
    public static boolean isFlag4() { return (flags & 4) != 0; }
    public static boolean isFlag8() { return (flags & 8) != 0; }
    public static boolean isFlag16() { return (flags & 16) != 0; }
    public static boolean isFlag32() { return (flags & 32) != 0; }
    public static boolean isFlag64() { return (flags & 64) != 0; }
    public static void openColumn(int p, Board b) {
        columnCounter = p; b.selecting = true; b.selectedSide = 0;
        ActorList list = b.hand;
        b.setTarget(cursorX, chosenMove);
        for(int i=0; i<list.size(); i++) {
            Actor a = list.getAt(i);
        if (isMoveDone()) {
                // After a move, a card must match the discard top in both kind and slot; before
                // it, kind alone is enough. selectedSide ends as the side of the last matching
                // card.
                if(a.kind == discardDeck.tail.kind && a.slot == discardDeck.tail.slot) {
                    // The overlay is created only once, so calling this again keeps the existing
                    // overlays.
                    if(a.overlay == null) { a.overlay = new Cursor(); a.overlay.setSprite(sprites[41]); a.overlay.setFrame(0, -1); }
                    b.selectedSide = a.side;
                }
            } else {
            if(a.kind == discardDeck.tail.kind) {
                     if(a.overlay == null) { a.overlay = new Cursor(); a.overlay.setSprite(sprites[41]); a.overlay.setFrame(0, -1); }
                     b.selectedSide = a.side;
                 }
            }
        }
    }

    public static void closeColumn(Board b) {
        columnCounter = 0; b.selecting = false;
        ActorList list = b.hand;
        for(int i=0; i<list.size(); i++) {
            Actor a = list.getAt(i);
            if(a.overlay != null) { a.overlay = null; }
        }
    }

    public static void setPlayerActive(Board b, boolean active) {
        b.active = active;
    }

    public static void advanceTurn(Board b) {
        // Nothing resolves until columnCounter, set by openColumn, counts down to zero.
        columnCounter--; if(columnCounter <= 0) {
            if (isMoveDone()) {
            if (discardDeck.tail.kind <= 9) {
                // Cards 0 and 7 pass the turn to the chosen player when flag 2 is set
                if ((discardDeck.tail.kind == 7 || discardDeck.tail.kind == 0) && isFlag2()) {
                     secondAnim = 10; playerBoards[currentPlayer].endTurn(); currentPlayer = getSelectedCard(); playerBoards[currentPlayer].beginTurn(); lastPlayer = currentPlayer; if(currentPlayer!=0) progressEvent(26, -1); setState(7); playerBoards[currentPlayer].turnStarted = true; playerBoards[currentPlayer].waiting = false;
                 } else {
                     secondAnim = 10; playerBoards[currentPlayer].endTurn(); currentPlayer = nextIndexForward(getSelectedCard()); playerBoards[currentPlayer].beginTurn();
                 }
            }
            else if (discardDeck.tail.kind == 11) {
                 secondAnim = 10; playerBoards[currentPlayer].endTurn(); currentPlayer = nextIndexForward(getSelectedCard()); playerBoards[currentPlayer].beginTurn(); playerBoards[currentPlayer].skipped = true;
            }
            else if (discardDeck.tail.kind == 10) {
                 // The direction flips before the next player is chosen below. With flag 8 the
                 // turn is not passed here; useBasicMove is set instead.
                 clockwise = !clockwise;
                 secondAnim = 10;
                 if (isFlag8()) {
                     useBasicMove = true;
                 } else {
                     playerBoards[currentPlayer].endTurn(); currentPlayer = nextIndexForward(getSelectedCard()); playerBoards[currentPlayer].beginTurn();
                 }
                 effects.setFrame(2, 1);
            }
            else if (discardDeck.tail.kind == 12) {
                 secondAnim = 10; playerBoards[currentPlayer].endTurn(); currentPlayer = nextIndexForward(getSelectedCard()); playerBoards[currentPlayer].beginTurn(); playerBoards[currentPlayer].mustDrawTwo = true;
                 // With flag 1 the draw-two is not applied to the deck here.
                 if (!isFlag1()) applyDeckEffect(discardDeck, false);
            }
            else if (discardDeck.tail.kind == 13) {
                 playerBoards[currentPlayer].endTurn(); currentPlayer = getSelectedCard(); playerBoards[currentPlayer].beginTurn();
            setState(4);
                 playerBoards[currentPlayer].turnStarted = true; playerBoards[currentPlayer].waiting = false;
            }
            else if (discardDeck.tail.kind == 14) {
                 playerBoards[currentPlayer].endTurn(); currentPlayer = getSelectedCard(); playerBoards[currentPlayer].beginTurn();
                 // The draw-four goes to the player after the chosen one, found after
                 // currentPlayer has changed.
                 setState(4); playerBoards[nextIndexForward(currentPlayer)].mustDrawFour = true;
                 playerBoards[nextIndexForward(currentPlayer)].setTarget(14, -1); playerBoards[currentPlayer].turnStarted = true; playerBoards[currentPlayer].waiting = false;
                 if (isFlag1()) { addMoveCost(4); setPlayerActive(b, true); }
            }
            closeColumn(b);
            clearMoveState();
            } else {
            // Without a finished move only kind 14 has an effect; either way the board is handed
            // back active.
            if (discardDeck.tail.kind == 14) {
                secondAnim = 10; setState(6);
                addMoveCost(4);
            }
            closeColumn(b);
            setPlayerActive(b, true);
            }
        }
    }

    // Looks for the hand under the cursor, starting after the given player
    public static boolean resolvePlay(int player) {
        // Other hands are searched first, in forward order from player; player's own hand is tried
        // last.
        if (!isFlag4()) return false;

        // selectedCard holds the index of the player who played, and advanceTurn reads it to pick
        // who moves next.
        setSelectedCard(player);
        int target;
        for (target = nextIndexForward(player); target != player; target = nextIndexForward(target)) {
            if (playerDecks[target].contains(cursorX, chosenMove)) {
                setHoverCard(target);
                moveDone = true;
                if (target != 0) showBanner(target);
                return true;
            }
        }
        if (playerDecks[player].contains(cursorX, chosenMove)) {
            setHoverCard(player);
            moveDone = true;
            // After the loop target equals player, so this tests the same thing as player != 0,
            // and player 0 never gets a banner.
            if (target != 0) showBanner(player);
            return true;
        }
        return false;
    }
    public static boolean isMoveDone() { return moveDone; }
    public static void clearMoveState() { moveDone = false; setSelectedCard(-1); setHoverCard(-1); }
    public static void showBanner(int p) {
        bannerText = getString(505);
        // The box is placed by seat: 0 bottom, 1 left, 2 top, 3 right. Other values leave the box
        // where it was.
        if(p==0) setBoxPos(CENTER_X, SCREEN_HEIGHT*3/4);
        else if(p==1) setBoxPos(SCREEN_WIDTH/3, CENTER_Y);
        else if(p==2) setBoxPos(CENTER_X, SCREEN_HEIGHT/4);
        else if(p==3) setBoxPos(SCREEN_WIDTH*2/3, CENTER_Y);
    }

public static void setSelectedCard(int c) { selectedCard = c; }
    public static int getSelectedCard() { return selectedCard; }
    public static void setHoverCard(int c) { hoverCard = c; }
    public static int getHoverCard() { return hoverCard; }
/**
 * Kinds 0-9 score their face value, 10-12 score 20, 13-14 score 50, and anything else scores 0.
 */
public static int cardScore(int kind) {
    int score = 0;
    if(kind <= 9) score = kind;
    else if(kind <= 12) score = 20;
    else if(kind <= 14) score = 50;
    return score;
}

    public static String formatScore(int score) {
        String tt = score+"";
        if(score>=1000) {
            StringBuffer s = new StringBuffer();
            s.append(score/1000); s.append(",");
            int r = score%1000;
            // The lower three digits are padded: 12345 gives "12,345" and 1005 gives "1,005".
            // Below 1000 the plain number is returned.
            s.append(r/100); r = r%100; s.append(r/10); s.append(r%10);
            tt = s.toString();
        }
        return tt;
    }
static void setBorderPos(int x, int y) { borderX = x; borderY = y; }
static void setAnimPos(int x, int y) { animX = x; animY = y; }
static void setBoxPos(int x, int y) { boxX = x; boxY = y; }
static void setClipPos(int x, int y) { clipX = x; clipY = y; }

    // Keyboard input for name entry
    public static String takeInputText() {
        String temp = inputText;
        // Key 17 deletes the last character
        if(keyCode==17 && temp.length()>0) {
            String ret = temp.substring(0, temp.length()-1);
            keyCode = 0;
            return ret.trim();
        }
        if (temp.length()>=maxInputLength) {
        keyCode=0;
        }
        // key is read after the length check, so at maxInputLength it is 0 here. It then becomes a
        // space that trim() drops, so the text cannot grow past the limit. A frame with no key (0)
        // adds nothing for the same reason.
        int key = keyCode;
        // Anything but a letter or digit becomes a space, which trim() drops
        if ((key<65 || key>90) && (key<97 || key>122) && (key<48 || key>57)) {
        key=32;
        }
        // Lowercase letters are accepted and uppercased here.
        String ret = (temp + ((char)key)).toUpperCase();
        keyCode = 0;
        return ret.trim();
    }

    static void drawNameLine(Sprite sp, String name) {
        sp.drawString(screenGraphics, name, CENTER_X, 55, Graphics.BOTTOM|Graphics.HCENTER);
        // The cursor sits half a character right of centre, at the same y of 55 as the name.
        drawCursorLine(CENTER_X - Sprite.charWidth()/2+Sprite.charWidth(), 55);
    }

    public void runStage(int code) throws Exception {
        if (code == 0) {
            exitRequested = false;

            // Each sprite is loaded only if absent, so re-entering the stage does not reload it;
            // code 3 drops sprites 11 and 13 again.
            if(sprites[33] == null) { openResource("/UNOG/4"); sprites[33] = createSprite(12, 0, false, false); closeResource(); }
            if(sprites[11] == null) { openResource("/UNOG/7"); sprites[11] = createSprite(6, 0, false, false); closeResource(); }
            if(sprites[13] == null) { openResource("/UNOG/7"); if(sprites[13] == null) sprites[13] = createSprite(9, 0, false, false); closeResource(); }

            if(textCursor == null) { textCursor = new Cursor(); textCursor.setSprite(sprites[11]); textCursor.setPosition(0, 0); }
            if(mainMenuBtn == null) { mainMenuBtn = new Cursor(); mainMenuBtn.setSprite(sprites[13]); mainMenuBtn.setFrame(5, -1); }

        resetScreen();
            if(utility==0) setPendingMenus(-1, 14, true); else setPendingMenus(16, 14, true);

            codePositionCursor = 0; inputPhase = 0; inputText="";
        }
        if(code == 3) { sprites[13] = null; sprites[11] = null; textCursor = null; mainMenuBtn = null; manageRecord(1, recordSlot, false); }

        if (code == 1) {
             // The key is copied before takeInputText() zeroes keyCode, so the confirm and back
             // checks below still see it. Keys that come only from readKey() never reach the text,
             // since takeInputText() reads keyCode.
             int key = keyCode; if(key==0) key = readKey();
             // Phase 0 takes the name, phase 1 a cell on the 4x4 grid, and phase 2 one of four
             // choices; back (19) steps one phase down. In phase 1, a move that lands on an
             // isUnlockClear cell keeps going the same way to the next cell that is not. If there
             // is none, the cursor stays where it was. Left and right wrap between rows.
             if(inputPhase == 0) {
                 inputText = takeInputText(); inputText.toUpperCase();
                 if(key == 18 && inputText.trim().length()>0) {
                     playerNames[0] = inputText.trim();
                     inputPhase++; setPendingMenus(16, 14, true);
                 }
                 if(utility != 0) {
                     if(key == 19) { setNextState(11); manageRecord(1, recordSlot, false); }
                 }


                    } else if(inputPhase == 1) {
                        // Move on the 4x4 grid, skipping cells that are taken
                        if(key==1||key==8) { if(codePositionCursor>=4) { codePositionCursor-=4; if(isUnlockClear(codePositionCursor)) { int cand=-1; for(int i=codePositionCursor-4;i>=0;i-=4) if(!isUnlockClear(i)) {cand=i;break;} if(cand!=-1) codePositionCursor=cand; else codePositionCursor+=4; } } }
                        else if(key==2||key==14) { if(codePositionCursor<=11) { codePositionCursor+=4; if(isUnlockClear(codePositionCursor)) { int cand=-1; for(int i=codePositionCursor+4;i<=15;i+=4) if(!isUnlockClear(i)) {cand=i;break;} if(cand!=-1) codePositionCursor=cand; else codePositionCursor-=4; } } }
                        else if(key==3||key==10) { if(codePositionCursor>0) { codePositionCursor--; if(isUnlockClear(codePositionCursor)) { int cand=-1; for(int i=codePositionCursor-1;i>=0;i--) if(!isUnlockClear(i)) {cand=i;break;} if(cand!=-1) codePositionCursor=cand; else codePositionCursor++; } } }
                        else if(key==4||key==12) { if(codePositionCursor<15) { codePositionCursor++; if(isUnlockClear(codePositionCursor)) { int cand=-1; for(int i=codePositionCursor+1;i<=15;i++) if(!isUnlockClear(i)) {cand=i;break;} if(cand!=-1) codePositionCursor=cand; else codePositionCursor--; } } }
                        else if(key==18||key==5||key==11) {
                playSound(0, 5, false);
                setSlotIfSet(codes, codePositionCursor);
                        inputPhase++; wrongCode=false; setPendingMenus(16, -1, true);
                        } else if(key==19) { inputPhase--; resetTextBuffer(); if(utility==0) setPendingMenus(-1, 14, true); else setPendingMenus(16, 14, true); }
                 } else {
                     // Direction keys pick one of four choices (up 2, down 0, left 1, right 3) and
                     // set wrongCode. Confirm is accepted only after one of them, since wrongCode
                     // is cleared on entering this phase.
                     if(key==1||key==8) { wrongCode=true; codePositionCursor=2; setPendingMenus(16, 14, true); }
                     else if(key==2||key==14) { wrongCode=true; codePositionCursor=0; setPendingMenus(16, 14, true); }
                     else if(key==3||key==10) { wrongCode=true; codePositionCursor=1; setPendingMenus(16, 14, true); }
                     else if(key==4||key==12) { wrongCode=true; codePositionCursor=3; setPendingMenus(16, 14, true); }
                     else if(wrongCode && (key==18||key==5||key==11)) {
                setSlotIfSet(choiceCodes, codePositionCursor);
                         // The first pass (utility 0) saves to slot 0. Later passes either resave
                         // the active profile (cardCounts[2] is 1) or open the next slot
                         // (cardCounts[2] is 3). For example, utility 1 becomes 2, so recordSlot
                         // is 1.
                         if(utility==0) {
                             utility++; recordSlot=0; manageRecord(0, recordSlot, true);
                             if (cardCounts[2]==2) setNextState(11);
                             else setNextState(6);
                         } else {
                             if (cardCounts[2]==1) { recordSlot=(byte)activeProfile; manageRecord(0, recordSlot, true); }
                             else if (cardCounts[2]==3) { utility++; recordSlot=(byte)(utility-1); manageRecord(0, recordSlot, true); }
                             setNextState(11);
                         }
                         playSound(0, 5, false);
                     } else if(key==19) { inputPhase--; codePositionCursor=0; setPendingMenus(16, 14, true); }
                 }
        handleTimer(true);
        }
        if (code == 2) {
            if(inputPhase == 0) {
                drawStatusPanel(54+inputPhase, 2);
                drawWrappedText(screenGraphics, sprites[1], "INPUT YOUR USER NAME.\nUSE A-Z.\nBACK TO DELETE.", CENTER_X, CENTER_Y, 3, 0, panelBounds[2] - 10, 0, 3, 4);
                sprites[13].drawFrame(screenGraphics, 4, CENTER_X, CENTER_Y, 0);
                drawNameLine(sprites[2], inputText);
                screenGraphics.setColor(0xff0000);
            } else if (inputPhase == 1) {
                drawStatusPanel(54+inputPhase, 3);
                int rows = 4; int width = panelBounds[2], height = panelBounds[3]; int cx = panelBounds[0] + CENTER_X;int cy = panelBounds[1] + CENTER_Y;
                // Four 44-pixel cells take 176 pixels, and the rest is split into five equal gaps.
                // Example: width 226 gives a gap of 10 and a cell-to-cell step of 54.
                int tile_w = (width - 176) / 5; int tile_h = (height - 44 * rows) / (rows+1);
                // The +22 moves to a cell centre, half of 44.
                int startX = cx + tile_w + 22;int startY = cy + tile_h + 22+15;
                // Grid of 4 rows of 4 choices drawn from sprites[11]
                int spacing_x = tile_w+44;
                int spacing_y = tile_h+44;
                for (int i=0;i<16;i++) {
                    if (codePositionCursor==i) {
                        textCursor.setFrame(0+codePositionCursor, -1);
                        textCursor.setPosition(startX + i % 4 * spacing_x, startY + i / 4 * spacing_y);
                        textCursor.update(); textCursor.paint(drawContext);
                    } else {
                        // Unselected cells that are isUnlockClear show frame 16; the others show
                        // their own index as the frame.
                        if (isUnlockClear(i)) {
                            if (sprites[11]!=null) sprites[11].drawFrame(screenGraphics, 16, startX + i % 4 * spacing_x, startY + i / 4 * spacing_y, 0);
                        } else {
                            if (sprites[11]!=null) sprites[11].drawFrame(screenGraphics, i, startX + i % 4 * spacing_x, startY + i / 4 * spacing_y, 0);
                        }
                    }
                }
        } else {
                drawStatusPanel(54+inputPhase, 3);
                if (wrongCode) {
                     sprites[13].drawFrame(screenGraphics, 5, CENTER_X, 140, 0);
                     sprites[13].drawFrame(screenGraphics, 11+codePositionCursor, CENTER_X, 140, 0);
            } else {
                     for(int i=0;i<4;i++) sprites[13].drawFrame(screenGraphics, 11+i, CENTER_X, 140, 0);
                     mainMenuBtn.setPosition(CENTER_X, 140); mainMenuBtn.update(); mainMenuBtn.paint(drawContext);
                 }
                 sprites[11].drawFrame(screenGraphics, codes[0]+85, CENTER_X, 140, 0);
                drawWrappedText(screenGraphics, sprites[1], getString(57), CENTER_X, 60, 3, 0, panelBounds[2] - 10, 0, 20, 4);
            }
        }
    }
}
