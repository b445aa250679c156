package UNOG;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends BaseCanvas
implements HudLayout,Layout {
    public static int bonusStage = -9999;
    public static int counter2;
    public static int animTick2;
    public static int stateCode;
    public static boolean paused3;
    public static String stateLabel = "";
    public static int lastMenuItem = -1;
    static Cursor menuCursor;
    static Cursor listCursor;
    public static int dealCount;
    public static int cardCount;
    public static final int[] altFrameIds = new int[]{63, 64};
    public static final int[] frameIds = new int[]{25, 26};
    public static boolean battleStarted;
    public static boolean forceDraw = false;
    public static int selectedOption;
    public static int panelOffset;
    public static int[] panelBounds = new int[4];
    public static int scoreTotal;
    public static ActorList[] cardDecks = new ActorList[4];
    public static ActorList drawDeck;
    public static ActorList discardDeck;
    public static Actor activeDialog;
    public static Image backBuffer = Image.createImage(320, 240);
    public static Graphics backGraphics = null;
    public static Board[] players = new Board[4];
    public static int gameState;
    public static int chosenMove;
    public static int activePlayerIndex;
    public static boolean clockwise = true;
    public static int animationTicks;
    public static Cursor commandBar;
    public static Cursor helpLayer;
    public static boolean canAct;
    public static boolean gameOver;
    public static int difficulty;
    public static boolean hasPlayerBlock = false;
    public static boolean allowExtras = true;
    public static boolean actionPending = false;
    public static boolean flipSide;
    static int lastPlayer = -1;
    static int activeUnitIndex = 0;
    public static boolean pendingWarning;
    public static Cursor labelWidget;
    public static final int[] teamColors = new int[]{808908, 377345, 13044486, 13285120};
    /**
     * A value of -1 means no result countdown is running.
     */
    public static int countdown = -1;
    public static Cursor rightBar;
    public static int phase;
    public static int counter;
    public static Cursor bottomBar;
    public static int cooldown;
    public static boolean pendingLoad;
    public static int menuStep;
    static int selectionX = 0;
    static int bottomMessageTimer = 0;
    static int infoX = 0;
    static int centerMessageTimer = 0;
    static String messageA = "";
    static String bottomMessage = "";
    static String actionName = "";
    static String centerMessage = "";
    static String statusMessage = "";
    static int boxX = 0;
    static int boxY = 0;
    static int centerMessageX = 0;
    static int centerMessageY = 0;
    public static Cursor effects;
    static int cardLeft;
    public static Board activePlayer;
    static Cursor statusBar;
    static int[] pendingScores = new int[4];
    static int[] prevScores = new int[4];
    /**
     * This must stay a permutation of 0 to 3, since it indexes players and the score arrays.
     */
    static int[] playerOrder = new int[]{0, 1, 2, 3};
    public static boolean autoMode;
    public static int levelIndex;
    static int scoreLimit = 250;
    static int maxDeal = 15;
    public static int[] codes = new int[4];
    public static int inputKey = 0;
    public static int lineCount;
    static boolean drawingSprite = false;
    /**
     * Holds up to 10 events, each as {kind, frame}.
     */
    static int[][] eventLog = new int[10][2];
    static int eventCount = 0;
    static int eventIndex = 0;
    public static Sprite[] sprites;

    public static void drainStageA() {
        // This stops once the discard tail has no predecessor. Each moveActor call must take a
        // node out of discardDeck, or the loop never ends.
        while (GameScreen.discardDeck.tail.prev != null) {
            ActorList.moveActor(GameScreen.discardDeck, 0, GameScreen.drawDeck, 0);
        }
    }

    public static void updateMainPhase() {
        // The queued sound is tried once, when no dialog is open. Any exception is dropped so the
        // phase update still runs, and the flag is cleared either way.
        if (GameScreen.pendingLoad && GameScreen.activeDialog == null) {
            try {
                if (!Cursor.isReady(0)) {
                    GameScreen.playSound(0, 8, false);
                }
            }
            catch (Exception exception) {
            }
            GameScreen.pendingLoad = false;
        }
        switch (GameScreen.phase) {
            case 0: {
                // Choice 0 means nothing is chosen yet, so frames 1 to 4 are all drawn. Otherwise
                // frame 0 is drawn with the chosen frame on top.
                if (GameScreen.players[GameScreen.activePlayerIndex].choice == 0) {
                    for (int i = 1; i <= 4; ++i) {
                        GameScreen.sprites[17].draw(BaseCanvas.graphics, i, Layout.CENTER_X, Layout.CENTER_Y, 0);
                    }
                } else {
                    GameScreen.sprites[17].draw(BaseCanvas.graphics, 0, Layout.CENTER_X, Layout.CENTER_Y, 0);
                    GameScreen.sprites[17].draw(BaseCanvas.graphics, 0 + GameScreen.players[GameScreen.activePlayerIndex].choice, Layout.CENTER_X, Layout.CENTER_Y, 0);
                }
                GameScreen.sprites[5].setPalette(3);
                GameScreen.sprites[5].drawText(BaseCanvas.graphics, GameScreen.getString(504).toUpperCase(), Layout.CENTER_X, Layout.CENTER_Y, 3);
                // Counter is post-incremented, so calls with counter 0 to 9 stay in this phase.
                // The 11th call moves on, but only if no action is pending. While one is pending,
                // counter keeps rising.
                if (GameScreen.counter++ < 10 || GameScreen.actionPending) break;
                GameScreen.phase = 1;
                GameScreen.counter = 0;
                break;
            }
            case 1: {
                // Side 0 takes key input. Any other side decides at once.
                if (GameScreen.players[GameScreen.activePlayerIndex].side == 0) {
                    if (GameScreen.players[GameScreen.activePlayerIndex].choice == 0) {
                        for (int i = 1; i <= 4; ++i) {
                            GameScreen.sprites[17].draw(BaseCanvas.graphics, i, Layout.CENTER_X, Layout.CENTER_Y, 0);
                        }
                        GameScreen.bottomBar.setState(5, -1);
                    } else {
                        GameScreen.sprites[17].draw(BaseCanvas.graphics, 0, Layout.CENTER_X, Layout.CENTER_Y, 0);
                        // Choices 1 to 4 map to bar states 6 to 9. State 5 is the no-choice
                        // prompt.
                        GameScreen.bottomBar.setState(6 + GameScreen.players[GameScreen.activePlayerIndex].choice - 1, -1);
                    }
                    GameScreen.bottomBar.advance();
                    GameScreen.bottomBar.tick(BaseCanvas.frameDelta);
                    // An injected inputKey takes precedence over the polled key.
                    int n2 = GameScreen.inputKey != 0 ? GameScreen.inputKey : BaseCanvas.pollKey();
                    // Each key pair maps to one choice: 8/1 to 3, 12/4 to 1, 14/2 to 2, 10/3 to 4.
                    // Every press resets cooldown to 20. The choice is committed only after 20
                    // further calls with no new press, so the player can still change their mind.
                    switch (n2) {
                        case 8: 
                        case 1: {
                            GameScreen.players[GameScreen.activePlayerIndex].choice = 3;
                            GameScreen.cooldown = 20;
                            break;
                        }
                        case 12: 
                        case 4: {
                            GameScreen.players[GameScreen.activePlayerIndex].choice = 1;
                            GameScreen.cooldown = 20;
                            break;
                        }
                        case 14: 
                        case 2: {
                            GameScreen.players[GameScreen.activePlayerIndex].choice = 2;
                            GameScreen.cooldown = 20;
                            break;
                        }
                        case 10: 
                        case 3: {
                            GameScreen.players[GameScreen.activePlayerIndex].choice = 4;
                            GameScreen.cooldown = 20;
                        }
                    }
                    if (GameScreen.players[GameScreen.activePlayerIndex].choice != 0 && GameScreen.cooldown == 0) {
                        GameScreen.chosenMove = GameScreen.players[GameScreen.activePlayerIndex].choice;
                        // The choice is cleared after it is copied, so the next round starts with
                        // nothing chosen.
                        GameScreen.players[GameScreen.activePlayerIndex].choice = 0;
                        GameScreen.phase = 2;
                        GameScreen.counter = 0;
                        // The slot must be set before playAction so the discard tail acts on the
                        // chosen move.
                        GameScreen.discardDeck.tail.slot = GameScreen.chosenMove;
                        GameScreen.discardDeck.tail.playAction(GameScreen.discardDeck.side);
                        GameScreen.bottomBar.setState(-1, -1);
                        break;
                    }
                    if (GameScreen.cooldown > 0) {
                        GameScreen.cooldown--;
                        break;
                    }
                    break;
                }
                if (GameScreen.players[GameScreen.activePlayerIndex].choice > 0) {
                    GameScreen.chosenMove = GameScreen.players[GameScreen.activePlayerIndex].choice;
                } else {
                    // Another side uses its preset choice if it has one. Otherwise it picks
                    // randomly, and the result must still fall in 1 to 4 for the colour lookup
                    // below.
                    GameScreen.chosenMove = BaseCanvas.randomInt(1, 5);
                }
                GameScreen.discardDeck.tail.slot = GameScreen.chosenMove;
                GameScreen.discardDeck.tail.playAction(GameScreen.discardDeck.side);
                GameScreen.phase = 2;
                GameScreen.counter = 0;
                break;
            }
            case 2: {
                // A negative countdown means no result display is running. It is armed to 10 and
                // decremented before the test. That makes 10 display calls plus the one that
                // leaves, and it ends at -1, ready for the next round.
                if (GameScreen.countdown < 0) {
                    GameScreen.countdown = 10;
                }
                // chosenMove must be 1 to 4. It indexes the four teamColors entries at chosenMove
                // - 1, and it also picks string 499 + chosenMove.
                BaseCanvas.graphics.setColor(teamColors[GameScreen.chosenMove - 1]);
                BaseCanvas.graphics.fillRect(Layout.CENTER_X - 100, Layout.CENTER_Y - 20, 200, 40);
                GameScreen.sprites[1].drawText(BaseCanvas.graphics, GameScreen.getString(499), Layout.CENTER_X, Layout.CENTER_Y - 10, 3);
                GameScreen.sprites[1].drawText(BaseCanvas.graphics, GameScreen.getString(499 + GameScreen.chosenMove), Layout.CENTER_X, Layout.CENTER_Y + 10, 3);
                --GameScreen.countdown;
                if (GameScreen.countdown >= 0) break;
                // With canAct set, selection is reset to -1 before state 5. Otherwise play goes to
                // state 1.
                if (GameScreen.canAct) {
                    GameScreen.players[GameScreen.activePlayerIndex].selected = -1;
                    GameScreen.setState(5);
                    break;
                }
                GameScreen.setState(1);
                break;
            }
        }
    }

    public static void handleKeyAction(int n2, int n3) {
        try {
            // A sound is played for keys 10, 11 and 12 only while channel 0 is not ready. Sound
            // errors are ignored.
            if (!Cursor.isReady(0) && (n2 == 12 || n2 == 11 || n2 == 10)) {
                GameScreen.playSound(0, 8, false);
            }
        }
        catch (Exception exception) {
        }
    }

    public static void updateCutscene() {
        if (GameScreen.menuStep == 0) {
            // State -1 means the layer is idle. The intro animation and sound start once, with the
            // sprite chosen by the active side.
            if (GameScreen.helpLayer.getState() == -1) {
                if (GameScreen.activePlayer.side == 0) {
                    GameScreen.helpLayer.setSprite(GameScreen.sprites[39]);
                    GameScreen.helpLayer.setState(0, 1);
                    GameScreen.playSound(0, 11, false);
                } else {
                    GameScreen.helpLayer.setSprite(GameScreen.sprites[40]);
                    GameScreen.helpLayer.setState(1, 1);
                    GameScreen.playSound(0, 12, false);
                }
            }
            // Confirming is accepted only after the intro animation has finished.
            if ((BaseCanvas.isKeyPressed(11) || BaseCanvas.isKeyPressed(5)) && GameScreen.helpLayer.isDone()) {
                GameScreen.menuStep = 1;
                GameScreen.triggerAction(10);
                GameScreen.playSound(0, 13, false);
            }
        } else if (GameScreen.menuStep == 1) {
            // Step 1 repeats on every call while menuStep stays 1.
            GameScreen.battleStarted = true;
            GameScreen.createSpriteAt(20, 2);
        }
    }

    public static void handleSelectRelease() {
        // This only acts in mode 3, and only on key 11 or 5.
        if (GameScreen.getMode() != 3) return;
        if (!BaseCanvas.isKeyPressed(11) && !BaseCanvas.isKeyPressed(5)) return;
        // On the last event, the game state runs only if activePlayer is set. activePlayer is then
        // cleared, so a repeated press does nothing more here.
        if (GameScreen.eventIndex == GameScreen.eventCount - 1) {
            if (GameScreen.activePlayer != null) {
                GameScreen.runGameState();
            }
            GameScreen.activePlayer = null;
            return;
        }
        ++GameScreen.eventIndex;
    }

    public static boolean isIdle() {
        // These tests compare references, not contents. A message counts as cleared only when it
        // is set back to the literal "", as this class does. An empty string built any other way
        // would still count as showing.
        if (centerMessage != "") {
            return false;
        }
        if (labelWidget.getState() >= 0) {
            return false;
        }
        if (rightBar.getState() >= 0) {
            return false;
        }
        if (actionName != "") {
            return false;
        }
        if (bottomMessage != "") {
            return false;
        }
        return true;
    }

    public static void updateAll() {
        GameScreen.discardDeck.refresh();
        GameScreen.drawDeck.refresh();
        int i = 0;
        while (i < 4) {
            GameScreen.players[i].refresh();
            ++i;
        }
        if (GameScreen.gameState == 4) {
            GameScreen.updateMainPhase();
        }
        if (centerMessage != "") {
            if (GameScreen.activePlayerIndex == 0) {
                GameScreen.sprites[5].setPalette(3);
            } else {
                GameScreen.sprites[5].setPalette(0);
            }
            GameScreen.sprites[5].drawText(BaseCanvas.graphics, centerMessage.toUpperCase(), centerMessageX, centerMessageY, 3);
            ++centerMessageTimer;
            // Each timed message is cleared after 15 frames on screen, and its timer is reset with
            // it.
            if (centerMessageTimer == 15) {
                centerMessage = "";
                centerMessageTimer = 0;
            }
        }
        if (GameScreen.labelWidget != null && GameScreen.labelWidget.getState() >= 0) {
            GameScreen.labelWidget.advance();
            GameScreen.labelWidget.tick(BaseCanvas.frameDelta);
            if (GameScreen.labelWidget.isDone()) {
                GameScreen.labelWidget.setState(-1, -1);
            }
        }
        if (actionName != "") {
            GameScreen.sprites[5].setPalette(0);
            GameScreen.sprites[5].drawText(BaseCanvas.graphics, actionName.toUpperCase(), boxX, boxY, 3);
            ++infoX;
            if (infoX == 15) {
                actionName = "";
                infoX = 0;
            }
        }
        if (GameScreen.rightBar.getState() >= 0) {
            GameScreen.rightBar.advance();
            GameScreen.rightBar.tick(BaseCanvas.frameDelta);
            if (GameScreen.rightBar.isDone()) {
                GameScreen.rightBar.setState(-1, -1);
                // The stat and event are recorded only when the bar finishes during a side-0 turn.
                if (GameScreen.players[GameScreen.activePlayerIndex].side == 0) {
                    GameScreen.updateStat(19, 1);
                    GameScreen.progressEvent(16, -1);
                }
            }
        }
        // messageA has no timeout here. selectionX only counts the frames it is shown.
        if (messageA != "") {
            GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[5], messageA.toUpperCase(), Layout.CENTER_X, Layout.CENTER_Y, 3, 3, Layout.SCREEN_WIDTH - 10, 0, 2, 10);
            ++selectionX;
        }
        if (bottomMessage != "") {
            GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[5], bottomMessage.toUpperCase(), Layout.CENTER_X, Layout.CENTER_Y, 3, 0, Layout.SCREEN_WIDTH - 10, 0, 2, 10);
            ++bottomMessageTimer;
            if (bottomMessageTimer == 15) {
                bottomMessage = "";
                bottomMessageTimer = 0;
            }
        }
        // The turn prompts appear only while side 0 is active and no animation ticks remain.
        if (GameScreen.players[GameScreen.activePlayerIndex].side == 0 && GameScreen.animationTicks <= 0) {
            if (GameScreen.canAct && !GameScreen.players[GameScreen.activePlayerIndex].placed) {
                GameScreen.triggerAction(7);
                if (GameScreen.cardDecks[GameScreen.activePlayerIndex].owner.selected == -1) {
                    GameScreen.commandBar.setState(0, -1);
                    GameScreen.commandBar.advance();
                    GameScreen.sprites[25].draw(BaseCanvas.graphics, 0, Layout.INFO_X_LEFT - 28, Layout.THREE_QUARTER_Y - 15, 0);
                } else {
                    GameScreen.commandBar.setState(1, -1);
                    GameScreen.commandBar.advance();
                }
                GameScreen.commandBar.tick(BaseCanvas.frameDelta);
            }
            // The action prompt needs state 1, no open dialog, and none of the four blocking flags
            // on the active board.
            if (GameScreen.gameState == 1 && !GameScreen.players[GameScreen.activePlayerIndex].stunned && !GameScreen.players[GameScreen.activePlayerIndex].frozen && !GameScreen.players[GameScreen.activePlayerIndex].locked && !GameScreen.players[GameScreen.activePlayerIndex].hidden && GameScreen.activeDialog == null) {
                if (GameScreen.players[GameScreen.activePlayerIndex].placed) {
                    GameScreen.triggerAction(6);
                    if (GameScreen.players[GameScreen.activePlayerIndex].selected == -1) {
                        // The frame advances every 5 ticks and wraps at the frame count. Example:
                        // animTick2 = 37 with 4 frames gives 7 % 4 = 3.
                        GameScreen.sprites[27].draw(BaseCanvas.graphics, 0, GameScreen.animTick2 / 5 % GameScreen.sprites[27].frameCount(0), Layout.INFO_X_LEFT, Layout.THREE_QUARTER_Y, 0);
                    } else {
                        GameScreen.sprites[27].draw(BaseCanvas.graphics, 0, Layout.INFO_X_LEFT, Layout.THREE_QUARTER_Y, 0);
                    }
                }
                if (GameScreen.players[GameScreen.activePlayerIndex].selected != -1) {
                    Actor actor = GameScreen.cardDecks[GameScreen.activePlayerIndex].getAt(GameScreen.players[GameScreen.activePlayerIndex].selected);
                    if (actor != null) {
                        GameScreen.sprites[25].draw(BaseCanvas.graphics, 0, actor.posX, actor.posY + 0, 0);
                    }
                }
            }
        }
        // This draws player 0's selection marker during another player's turn. It is skipped in
        // autoMode, when hasPlayerBlock is set, or when nothing is selected.
        if (!(GameScreen.autoMode || GameScreen.activePlayerIndex == 0 || GameScreen.hasPlayerBlock || GameScreen.players[0].selected == -1)) {
            Actor actor = GameScreen.cardDecks[0].getAt(GameScreen.players[0].selected);
            if (actor != null) {
                GameScreen.sprites[25].draw(BaseCanvas.graphics, 0, actor.posX, actor.posY + 0, 0);
            }
        }
        if (GameScreen.gameOver && GameScreen.gameState == 6) {
            if (GameScreen.flipSide) {
                GameScreen.sprites[27].draw(BaseCanvas.graphics, 1, GameScreen.animTick2 / 5 % GameScreen.sprites[27].frameCount(1), Layout.LEFT_QUARTER_X, Layout.THREE_QUARTER_Y, 0);
                GameScreen.sprites[27].draw(BaseCanvas.graphics, 0, Layout.TWO_THIRDS_X, Layout.THREE_QUARTER_Y, 0);
            } else {
                GameScreen.sprites[27].draw(BaseCanvas.graphics, 0, GameScreen.animTick2 / 5 % GameScreen.sprites[27].frameCount(0), Layout.TWO_THIRDS_X, Layout.THREE_QUARTER_Y, 0);
                GameScreen.sprites[27].draw(BaseCanvas.graphics, 2, Layout.LEFT_QUARTER_X, Layout.THREE_QUARTER_Y, 0);
            }
        }
        if (GameScreen.gameState == 7 && GameScreen.lastPlayer == 0 && GameScreen.discardDeck.tail.kind == 7) {
            GameScreen.sprites[12].draw(BaseCanvas.graphics, 5, Layout.CENTER_X, Layout.CENTER_Y, 0);
            GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], GameScreen.getString(413), Layout.CENTER_X, Layout.CENTER_Y, 3, 0, 190, 0, 20, 4);
            int n2 = 0;
            int n3 = 0;
            int n4 = GameScreen.players[GameScreen.activeUnitIndex].figure.sprite.getWidth(0);
            switch (GameScreen.activeUnitIndex) {
                case 1: 
                case 2: {
                    // The pointer sits half a sprite width to the side of the figure and a quarter
                    // width above it. Units 1 and 2 get it on the right, unit 3 on the left, and
                    // unit 0 gets none. Example: x = 100, width 40 gives 120, and y is lowered by
                    // 10.
                    n2 = GameScreen.players[GameScreen.activeUnitIndex].figure.x + (n4 >> 1);
                    n3 = GameScreen.players[GameScreen.activeUnitIndex].figure.y - (n4 >> 2);
                    GameScreen.sprites[25].draw(BaseCanvas.graphics, 0, n2, n3, 1);
                    break;
                }
                case 3: {
                    n2 = GameScreen.players[GameScreen.activeUnitIndex].figure.x - (n4 >> 1);
                    n3 = GameScreen.players[GameScreen.activeUnitIndex].figure.y - (n4 >> 2);
                    GameScreen.sprites[25].draw(BaseCanvas.graphics, 0, n2, n3, 0);
                }
            }
        }
        if (GameScreen.pendingWarning) {
            // Key 16 works whether it is pressed or injected through inputKey. This check comes
            // before the clearing test below, so a press is still applied on the frame the warning
            // ends.
            if (BaseCanvas.isKeyPressed(16) || GameScreen.inputKey == 16) {
                GameScreen.players[GameScreen.previousUnitIndex()].setState(2);
                GameScreen.playSound(0, 2, false);
                bottomMessage = GameScreen.getString(495);
                GameScreen.updateStat(23, 1);
                GameScreen.progressEvent(18, -1);
            }
            // The warning ends when extras are off, or when the previous unit can no longer pick,
            // is done, or already holds two or more choices.
            if (!GameScreen.allowExtras || !GameScreen.players[GameScreen.previousUnitIndex()].canPick || GameScreen.players[GameScreen.previousUnitIndex()].done || GameScreen.players[GameScreen.previousUnitIndex()].choiceCount.size() >= 2) {
                GameScreen.pendingWarning = false;
            }
            GameScreen.sprites[25].draw(BaseCanvas.graphics, 6, Layout.SCREEN_WIDTH / 2, Layout.SCREEN_HEIGHT * 2 / 3, 0);
            GameScreen.sprites[1].setPalette(2);
            GameScreen.sprites[1].drawText(BaseCanvas.graphics, "C", Layout.SCREEN_WIDTH / 2 - 5, Layout.SCREEN_HEIGHT * 2 / 3 + 10, 0);
            GameScreen.sprites[1].setPalette(0);
        }
    }

    public static void renderBackground() {
        BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        // The red fill covers the whole screen. The 320x240 buffer drawn on top hides it only
        // inside that area.
        BaseCanvas.setColor(0xFF0000);
        BaseCanvas.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        // A null backGraphics means the background has not been composed yet. The sprite 44 +
        // scoreTotal is drawn into backBuffer only on that first call. Later changes to scoreTotal
        // are not shown until backGraphics is set back to null.
        if (GameScreen.backGraphics == null) {
            GameScreen.backGraphics = GameScreen.backBuffer.getGraphics();
            GameScreen.sprites[44 + GameScreen.scoreTotal].draw(GameScreen.backGraphics, 0, 0, 0, 0);
        }
        BaseCanvas.graphics.drawImage(GameScreen.backBuffer, 0, 0, 0);
        if (GameScreen.gameState == 1 || GameScreen.gameState == 8) {
            // A state 2 animation plays to its end before the loop falls back to the direction
            // animation set by clockwise.
            if (GameScreen.effects.getState() == 2 && GameScreen.effects.isDone() || GameScreen.effects.getState() != 2) {
                if (GameScreen.clockwise) {
                    GameScreen.effects.setState(0, -1);
                } else {
                    GameScreen.effects.setState(1, -1);
                }
            }
            GameScreen.effects.advance();
            GameScreen.effects.tick(BaseCanvas.frameDelta);
        }
    }

    public static void drawStatusPanel(int n2, int n3) {
        BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        // bonusStage starts at -9999, which matches none of the stages tested here, so the default
        // colour is used.
        if (GameScreen.bonusStage == 13) {
            BaseCanvas.setColor(1073328);
        } else if (GameScreen.bonusStage == 14 && GameScreen.gameState == 9) {
            BaseCanvas.setColor(4745728);
        } else {
            BaseCanvas.setColor(941240);
        }
        BaseCanvas.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        if (GameScreen.sprites[7] != null) {
            if (GameScreen.bonusStage == 14 && GameScreen.gameState == 2 && GameScreen.menuStep == 0) {
                if (GameScreen.helpLayer.getState() == 0) {
                    GameScreen.sprites[7].setPalette(1);
                } else {
                    GameScreen.sprites[7].setPalette(0);
                }
                GameScreen.sprites[7].draw(BaseCanvas.graphics, 0, 0, 0, 0);
            } else {
                GameScreen.sprites[7].setPalette(0);
                GameScreen.sprites[7].draw(BaseCanvas.graphics, 0, 0, 0, 0);
                GameScreen.sprites[8].draw(BaseCanvas.graphics, 6, 120, 0, 0);
            }
            if (n3 >= 0) {
                if (GameScreen.bonusStage == 13 && GameScreen.getMode() == 3) {
                    GameScreen.sprites[12].draw(BaseCanvas.graphics, n3, Layout.CENTER_X, Layout.CENTER_Y, 0);
                } else {
                    GameScreen.sprites[12].draw(BaseCanvas.graphics, n3, Layout.CENTER_X, Layout.CENTER_Y + 16, 0);
                }
                // panelBounds changes only when a frame is given. With n3 < 0, the last bounds
                // stay.
                panelBounds = GameScreen.getFrameRegion(GameScreen.sprites[12], n3);
            }
            if (n2 != -1) {
                String string = GameScreen.getString(n2);
                if (n2 == 179) {
                    // String 179 gets the level shown counting from 1, in place of its X.
                    string = GameScreen.replaceFirstX(string, "" + (GameScreen.levelIndex + 1));
                }
                GameScreen.sprites[2].setText(string);
                // getTextWidth is static and measures the text last passed to setText. The setText
                // call just above must come first.
                if (Sprite.getTextWidth() > Layout.SCREEN_WIDTH - 20) {
                    GameScreen.sprites[2].drawText(BaseCanvas.graphics, string, Layout.CENTER_X, cardLeft >> 1, 3);
                } else {
                    GameScreen.sprites[2].drawText(BaseCanvas.graphics, string, 10, cardLeft >> 1, 6);
                }
                if (GameScreen.bonusStage == 7 && GameScreen.getMode() == 5) {
                    GameScreen.sprites[2].drawText(BaseCanvas.graphics, "" + (GameScreen.levelIndex + 1) + "/" + GameScreen.maxDeal, Layout.SCREEN_WIDTH - 10, cardLeft >> 1, 10);
                }
            }
        }
    }

    public static void drawDialogText() {
        int n2;
        StringBuffer stringBuffer;
        drawingSprite = true;
        // This call also fills panelBounds from frame 15 of sprite 12. It must come before the
        // panelBounds reads below, or they would use the previous panel's bounds.
        GameScreen.drawStatusPanel(61, 15);
        int n3 = 0;
        int n4 = panelBounds[1] + Layout.CENTER_Y;
        int n5 = panelBounds[2];
        int n6 = panelBounds[3];
        int n7 = n5 - 30;
        String string = "";
        if (GameScreen.getGameState() == 1) {
            string = GameScreen.getString(213 + levelIndex);
            stringBuffer = new StringBuffer();
            n2 = 0;
            while (n2 < 4) {
                if (players[n2].side != 2) {
                    stringBuffer.append(players[n2].name);
                    stringBuffer.append("   ");
                }
                ++n2;
            }
            // Names of boards whose side is not 2 are joined with three spaces. trim drops the
            // trailing spaces.
            string = GameScreen.replaceFirstX(string, stringBuffer.toString().trim());
        } else if (GameScreen.getGameState() == 3) {
            string = GameScreen.getString(438);
        } else {
            string = GameScreen.getString(435 + difficulty);
        }
        GameScreen.wrapText(string, n7, GameScreen.sprites[1]);
        Sprite.setClip(-1, -1);
        // Long texts scroll upwards inside the clipped panel area
        if (lineCount >> 1 > 9) {
            // The clip keeps scrolling text 20 px inside the panel's top and bottom edges. The
            // full-screen clip is restored afterwards.
            BaseCanvas.setClip(0, n4 + 20, Layout.SCREEN_WIDTH, n6 - 40);
            --panelOffset;
            n2 = GameScreen.measureLine(GameScreen.sprites[1], 4, lineCount >> 1);
            if (GameScreen.getGameState() == 1 || GameScreen.getGameState() == 2) {
                if (panelOffset + (n2 >> 1) < n4) {
                    panelOffset = n4 + n6 - 20 + (n2 >> 1);
                }
                GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], string, panelBounds[0] + Layout.CENTER_X + 20, panelOffset + 14, 6, 0, n7, 0, 20, 4);
            } else {
                if (panelOffset + n2 < n4) {
                    panelOffset = n4 + n6 - 20;
                }
                GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], string, Layout.CENTER_X, panelOffset, 17, 0, n7, 0, 20, 4);
            }
            BaseCanvas.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        } else if (GameScreen.getGameState() == 1 || GameScreen.getGameState() == 2) {
            if (GameScreen.bonusStage == 13 && GameScreen.getMode() == 3) {
                GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], string, panelBounds[0] + Layout.CENTER_X + 20, n4 + (n6 >> 1) - 2, 6, 0, n7, 0, 20, 4);
            } else {
                GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], string, panelBounds[0] + Layout.CENTER_X + 20, n4 + (n6 >> 1) + 14, 6, 0, n7, 0, 20, 4);
            }
        } else {
            GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], string, Layout.CENTER_X, n4 + (n6 >> 1), 3, 0, n7, 0, 20, 4);
        }
        drawingSprite = false;
    }

    public static void drawBlinkPrompt(int n2, int n3, int n4) {
        // Bit 0x200 of the clock flips every 512 ms, so the prompt shows for 512 ms and hides for
        // 512 ms.
        if ((System.currentTimeMillis() & 0x200) != 0) {
            GameScreen.sprites[1].setPalette(n2);
            // When n3 is below two thirds of SCREEN_WIDTH, the prompt wraps at 128 px. Otherwise
            // it is drawn as one line.
            if (n3 < Layout.SCREEN_WIDTH * 2 / 3) {
                GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], GameScreen.getString(29), Layout.CENTER_X, n3, n4, n2, 128, 0, 20, 4);
            } else {
                GameScreen.sprites[1].drawText(BaseCanvas.graphics, GameScreen.getString(29), Layout.CENTER_X, n3, n4);
            }
            GameScreen.sprites[1].setPalette(0);
        }
    }

    public static int[] getFrameRegion(Sprite sprite, int n2) {
        // A new array is returned on every call, so callers such as panelBounds can keep it.
        int[] nArray = new int[4];
        if (Platform.supportsAltFrames) {
            // Flag 0x400 selects the altFrames table instead of frames.
            if ((sprite.flags & 0x400) == 0) {
                int n3 = 0;
                while (n3 < nArray.length) {
                    // Each frame has four consecutive ints, so frame n2 starts at n2 * 4. For
                    // example, frame 3 reads entries 12 to 15.
                    nArray[n3] = sprite.frames[(n2 << 2) + n3];
                    ++n3;
                }
            } else {
                int n4 = 0;
                while (n4 < nArray.length) {
                    nArray[n4] = sprite.altFrames[(n2 << 2) + n4];
                    ++n4;
                }
            }
        } else {
            sprite.readRegion(nArray, n2, 0, 0, 0);
        }
        return nArray;
    }

    // Replaces the first 'X' in the text with the given value
    public static String replaceFirstX(String string, String string2) {
        // 88 is the character code of 'X'. Only the first occurrence is replaced. Text with no X
        // is returned unchanged.
        int n2 = string.indexOf(88);
        if (n2 < 0) {
            return string;
        }
        String string3 = string.substring(0, n2);
        String string4 = string.substring(n2 + 1);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(string3);
        stringBuffer.append(string2);
        stringBuffer.append(string4);
        return stringBuffer.toString();
    }

    public static void drawResultList() {
        if (GameScreen.menuStep == 1) {
            if (1 == GameScreen.menuStep) return;
            GameScreen.drawStatusPanel(58, 1);
            GameScreen.sprites[1].drawText(BaseCanvas.graphics, GameScreen.getString(59), 145, 40, 3);
            GameScreen.sprites[1].drawText(BaseCanvas.graphics, GameScreen.getString(60), 230, 40, 3);
            int n2 = 77;
            if (!GameScreen.isFlag64() && activePlayer != null) {
                int n3 = 3;
                while (n3 > 0) {
                    if (prevScores[playerOrder[n3]] > prevScores[playerOrder[n3 - 1]]) {
                        int n4 = playerOrder[n3];
                        playerOrder[n3] = playerOrder[n3 - 1];
                        playerOrder[n3 - 1] = n4;
                    }
                    --n3;
                }
            }
            int n5 = 0;
            while (n5 < 4) {
                Board board = players[playerOrder[n5]];
                if (board.side != 2) {
                    if (GameScreen.isFlag64() && pendingScores[playerOrder[n5]] > GameScreen.scoreLimit) {
                        GameScreen.sprites[33].setPalette(4);
                    } else {
                        GameScreen.sprites[33].setPalette(board.colorIndex);
                    }
                    GameScreen.sprites[33].draw(BaseCanvas.graphics, codes[playerOrder[n5]], 94, n2, 0);
                    GameScreen.sprites[33].setPalette(0);
                    GameScreen.sprites[3].setPalette(board.colorIndex);
                    GameScreen.sprites[3].drawText(BaseCanvas.graphics, board.name, 145, n2, 3);
                    GameScreen.sprites[3].setPalette(0);
                    if (GameScreen.isFlag64()) {
                        GameScreen.sprites[3].drawText(BaseCanvas.graphics, GameScreen.formatScore(pendingScores[playerOrder[n5]]), 230, n2, 3);
                    } else if (activePlayer != null && playerOrder[n5] == activePlayerIndex) {
                        GameScreen.sprites[3].drawText(BaseCanvas.graphics, GameScreen.formatScore(prevScores[playerOrder[n5]]), 230, n2, 3);
                        int n6 = playerOrder[n5];
                        prevScores[n6] = prevScores[n6] + 1;
                        if (prevScores[playerOrder[n5]] >= pendingScores[playerOrder[n5]]) {
                            prevScores[playerOrder[n5]] = pendingScores[playerOrder[n5]];
                        }
                    } else {
                        GameScreen.sprites[3].drawText(BaseCanvas.graphics, GameScreen.formatScore(prevScores[playerOrder[n5]]), 230, n2, 3);
                    }
                    n2 += 38;
                }
                ++n5;
            }
            if (activePlayer == null) return;
            if (GameScreen.autoMode) {
                GameScreen.sprites[2].drawText(BaseCanvas.graphics, activePlayer.name + " " + GameScreen.getString(516), Layout.CENTER_X, Layout.SCREEN_HEIGHT, 33);
            } else if (activePlayer.side == 0) {
                GameScreen.sprites[2].drawText(BaseCanvas.graphics, GameScreen.getString(510), Layout.CENTER_X, Layout.SCREEN_HEIGHT, 33);
            } else {
                GameScreen.sprites[2].drawText(BaseCanvas.graphics, GameScreen.getString(509), Layout.CENTER_X, Layout.SCREEN_HEIGHT, 33);
            }
            if (GameScreen.forceDraw) return;
            GameScreen.drawBlinkPrompt(0, Layout.MENU_BOTTOM_Y, 3);
        } else if (GameScreen.helpLayer.getState() >= 0) {
            GameScreen.drawStatusPanel(-1, -1);
            GameScreen.helpLayer.advance();
            GameScreen.helpLayer.tick(BaseCanvas.frameDelta);
            if (!GameScreen.helpLayer.isDone()) return;
            if (GameScreen.helpLayer.getState() == 0) {
                GameScreen.drawParticles(BaseCanvas.graphics);
            }
            GameScreen.drawBlinkPrompt(0, Layout.MENU_BOTTOM_Y, 3);
        }
    }

    public static void drawEventPanel(int n2) {
        int n3 = GameScreen.getMode() - n2;
        GameScreen.drawStatusPanel(181, -1);
        // n3 is the step past the base mode n2, and each call moves it on by at most one step.
        // Steps 0 and 2 wait for statusBar to finish. Step 1 starts state 7 with no wait. Step 3
        // shows the current event.
        switch (n3) {
            case 0: {
                if (!statusBar.isDone()) break;
                statusBar.setState(6, -1);
                statusMessage = GameScreen.getString(507);
                GameScreen.setMode(n2 + 1);
                break;
            }
            case 1: {
                statusBar.setState(7, 1);
                statusMessage = GameScreen.getString(507);
                GameScreen.setMode(n2 + 2);
                break;
            }
            case 2: {
                if (!statusBar.isDone()) break;
                statusBar.setState(8, -1);
                GameScreen.setMode(n2 + 3);
            }
        }
        if (statusBar != null && statusBar.getState() != -1) {
            statusBar.advance();
            statusBar.tick(BaseCanvas.frameDelta);
        }
        if (statusMessage != "") {
            GameScreen.sprites[5].setPalette(0);
            GameScreen.sprites[5].drawText(BaseCanvas.graphics, statusMessage.toUpperCase(), Layout.CENTER_X, Layout.CENTER_Y - 56, 1);
        }
        if (n3 != 3) {
            return;
        }
        int n4;
        GameScreen.panelBounds = GameScreen.getFrameRegion(GameScreen.sprites[12], 12);
        int n5 = panelBounds[1] + Layout.CENTER_Y;
        int n6 = panelBounds[1] + Layout.CENTER_Y + panelBounds[3];
        int n7 = panelBounds[2];
        int n8 = panelBounds[3];
        int n9 = n7 - 10;
        // Each eventLog entry is {kind, frame}. eventIndex must stay below the 10 rows of
        // eventLog.
        int n10 = eventLog[eventIndex][0];
        int n11 = eventLog[eventIndex][1];
        int n12 = 0;
        if (n10 == 0) {
            if (GameScreen.sprites[14] != null) {
                GameScreen.sprites[14].draw(BaseCanvas.graphics, n11, Layout.CENTER_X, Layout.CENTER_Y, 0);
                n12 = GameScreen.sprites[14].getHeight(n11);
            }
        } else if (n10 == 1) {
            // Sprite 50 is loaded on first use only. The create call must sit between loadResource
            // and releaseResource.
            if (GameScreen.sprites[50] == null) {
                BaseCanvas.loadResource("/UNOG/8");
                GameScreen.sprites[50] = GameScreen.createSprite(1, 0, false, false);
                BaseCanvas.releaseResource();
            }
            int n13 = GameScreen.sprites[50].getWidth(n11);
            int n14 = GameScreen.sprites[50].getHeight(n11);
            // This sprite is centred by subtracting half its size. Sprites 14 and 33 are drawn
            // straight at the centre point.
            GameScreen.sprites[50].draw(BaseCanvas.graphics, n11, Layout.CENTER_X - (n13 >> 1), Layout.CENTER_Y - (n14 >> 1), 0);
            n12 = n14;
        } else if (n10 == 2 && GameScreen.sprites[33] != null) {
            GameScreen.sprites[33].draw(BaseCanvas.graphics, n11, Layout.CENTER_X, Layout.CENTER_Y, 0);
            n12 = GameScreen.sprites[33].getHeight(n11);
        }
        GameScreen.sprites[1].setPalette(5);
        // Kind 4 shows only string 418. Every other kind uses string 182 + kind, placed under its
        // image.
        if (n10 == 4) {
            GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], GameScreen.getString(418), Layout.CENTER_X, n5 + (n8 >> 1) + 17, 3, 0, n9, 0, 20, 4);
        } else {
            // Addition binds tighter than >>, so the whole sum is halved. The text sits midway
            // between the panel bottom and the lower edge of the centred image. Example: n6 = 200,
            // CENTER_Y = 120, n12 = 40 gives (200 + 120 + 20) >> 1 = 170.
            n4 = n6 + Layout.CENTER_Y + (n12 >> 1) >> 1;
            GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], GameScreen.getString(182 + n10), Layout.CENTER_X, n4, 3, 0, n9, 0, 20, 4);
        }
        n4 = Layout.SCREEN_HEIGHT;
        GameScreen.drawBlinkPrompt(0, n4, 33);
    }

}
