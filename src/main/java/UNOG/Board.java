/*
 * Holds one seat's hand and drives both halves of a turn: markMatching sets each card's visible
 * field to mark it playable or not and places the selection cursor, and chooseAction reads those
 * flags to pick a card for a computer seat. Cards arrive from Game.drawDeck through assignCard,
 * which refresh calls once per card with staggered animation delays, and leave through applyCard
 * onto Game.discardDeck. begin and finish bracket a turn by setting active and re-running
 * markMatching, so visible flags are only current after one of them. Seat 0 gets special handling:
 * cursor setup, per-card playAction calls and biased dealing.
 */
package UNOG;

class Board implements Layout
{
    /**
     * Cards held by this seat, walked through head and next; many ActorList queries here leave
     * their hit index in hand.cursor, which callers return or read right after.
     */
    public ActorList hand;
    public String name;
    /**
     * draw() skips the label entirely when this is 2.
     */
    public int controlType;
    /**
     * Index of this board among Game.players; seat 0 gets the dealing bias in assignCard, cursor
     * setup in refresh and playAction calls in markMatching, and its hand is the one chooseAction
     * reads as the rival.
     */
    public int seat;
    /**
     * Set by begin and cleared by finish; while false, the ordinary matching branch of
     * markMatching marks no card playable.
     */
    public boolean active;
    public boolean finished;
    public boolean locked;
    public boolean blocked;
    /**
     * While pendingSkip or pendingDraw is set, the ordinary branch of markMatching marks nothing,
     * and under Game.isFlag1 only cards of the stacked kind (12 for pendingSkip, 14 for
     * pendingDraw) can be marked; chooseAction clears the flag when it answers with that kind.
     */
    public boolean pendingSkip;
    public boolean extra;
    /**
     * When set, the stacked-kind branch of markMatching marks no card.
     */
    public boolean forced;
    public boolean pendingDraw;
    /**
     * Recomputed by chooseAction: true when the hand holds no card in the slot to match, which
     * lets kind 14 be played without its chance roll.
     */
    public boolean noPlayable;
    public boolean sorted;
    /**
     * Index of the selected card in hand, or -1 for none; previousIndex and nextIndex step from it
     * over cards whose visible is 0.
     */
    public int selection;
    public int spare;
    /**
     * Hand index applyCard removes; it must point at the card passed to applyCard.
     */
    public int targetIndex;
    public int remainingMoves;
    public boolean noneMatched;
    /**
     * Makes markMatching report at least one match even when no card qualifies.
     */
    public boolean forceActive;
    /**
     * Set by begin so the next markMatching places cursor once; markMatching clears it, so later
     * calls keep the current cursor.
     */
    public boolean needRecount;
    /**
     * Slot chooseAction picks when it plays kind 13 or 14; reset to 0 at the start of each call.
     */
    public int choice;
    /**
     * Index into every chance table, so it must be 0, 1 or 2.
     */
    public int level;
    public int spacing;
    public int reserved;
    public int delayTicks;
    public int offsetA;
    public int clipY;
    public Cursor avatar;
    // Turn flags set and read by GameScreen's turn logic.
    public boolean actionDone;
    public boolean ready;
    public boolean showMessage;
    public boolean selectedNow;
    public boolean hasMoved;
    public int savedSelection;
    public int selectedSide;
    public boolean turnStarted;
    public boolean waiting;
    public boolean placed;
    public boolean canPick;
    public boolean stunned;
    public boolean frozen;
    public boolean hidden;
    public boolean busy;
    public boolean paused;
    /** Position of the seat's deal animation, and its step per frame. */
    public int x, y, stepX, stepY;
    // Percent chances, indexed by difficulty level
    static final int[] chanceFromZero;
    static final int[] chanceToZero;
    static final int[] chanceFromHalf;
    static final int[] chanceFromLow;
    static final int[] neighbourTargetChance;
    /**
     * Used in two ways: a roll at or above it is needed to keep neighbour targeting when that
     * neighbour is seat 0, and a roll below it enables the aggressive branch that reads seat 0's
     * hand.
     */
    static final int[] assistHumanChance;
    static final int[] drawFourChance;
    static final int[] bestColorChance;
    static final int[] humanColorChance;
    static final int[] plainWildChance;
    static final int[] smallCardChance;
    // Percent chances, by level, of the computer's answers in GameScreen's turn logic.
    static final int[] hitChance = { 30, 60, 90 };
    static final int[] escapeChance = { 20, 50, 80 };
    static final int[] stealChance = { 10, 30, 50 };
    static final int[] blockChance = { 20, 50, 80 };
    static final int[] dodgeChance = { 60, 40, 20 };
    
    public Board() {
    }
    
    /**
     * Clearing active before markMatching means the ordinary branch hides every card, so only an
     * exact completed move or a stacked kind can stay visible.
     */
    public void endTurn() {
        this.active = false;
        this.moveTo(GameScreen.cursorX, GameScreen.chosenMove);
        Actor.compact = false;
    }
    
    /**
     * needRecount is set before markMatching so that this call places the cursor.
     */
    public void beginTurn() {
        this.active = true;
        this.needRecount = true;
        this.forceActive = false;
        this.sorted = false;
        this.noneMatched = false;
        this.locked = false;
        this.moveTo(GameScreen.cursorX, GameScreen.chosenMove);
    }
    
    /**
     * Deals cardsCount cards with delay multipliers 0, 1, 2 and so on, so with gameState non-zero
     * their delays are 1, 8, 15 and they arrive one after another.
     */
    public void playAction(final int cardsCount) {
        for (int updateCardsCount = 0; updateCardsCount < cardsCount; ++updateCardsCount) {
            assignCard(this.hand, updateCardsCount);
        }
        this.finished = (this.hand.size() < 2);
        if (cardsCount >= 2) {
            GameScreen.drawPlayerMarker(this.seat, cardsCount);
            // Only a deal of two or more cards gives seat 0 a default selection; a single-card
            // deal leaves cursor at -1.
            if (this.seat == 0 && this.selection == -1) {
                this.selection = 0;
            }
        }
        if (this.seat == 0) {
            GameScreen.progressEvent(21, -1);
        }
    }
    
    public static void assignCard(final ActorList to, final int delayMultiplier) {
        final boolean found = false;
        int sourceIndex = -1;
        // The bias applies only to seat 0 at difficulty 0 in gameState 1 with autoMode off; each
        // later test runs only if no earlier one picked a card, and each hit on drawDeck leaves
        // its index in drawDeck.cursor.
        if (!GameScreen.autoMode && GameScreen.gameState == 1 && to.owner.seat == 0 && GameScreen.difficulty == 0) {
            if (sourceIndex == -1 && BaseCanvas.randomInt(0, 100) < 30 && !to.hasKind(14, 0, found) && !to.hasKind(13, 0, found) && GameScreen.drawDeck.hasKind(14, 0, found)) {
                sourceIndex = GameScreen.drawDeck.cursor;
            }
            if (sourceIndex == -1 && BaseCanvas.randomInt(0, 100) < 30 && !to.hasKind(14, 0, found) && !to.hasKind(13, 0, found) && GameScreen.drawDeck.hasKind(13, 0, found)) {
                sourceIndex = GameScreen.drawDeck.cursor;
            }
            // Half the time, tops up the slot in Game.chosenMove when the hand holds none of it.
            if (sourceIndex == -1 && BaseCanvas.randomInt(0, 100) < 50 && !to.hasSlot(GameScreen.chosenMove, 0, found) && GameScreen.drawDeck.hasSlot(GameScreen.chosenMove, 0, found)) {
                sourceIndex = GameScreen.drawDeck.cursor;
            }
        }
        if (sourceIndex == -1) {
            sourceIndex = BaseCanvas.randomInt(0, GameScreen.drawDeck.size());
        }
        final Actor card = GameScreen.drawDeck.getAt(sourceIndex);
        // containsAt is called for its side effect: it leaves to.cursor at the index where the new
        // card is inserted.
        to.containsAt(card.kind, card.slot);
        final int position = to.cursor;
        ActorList.moveActor(GameScreen.drawDeck, sourceIndex, to, position);
        // Cards dealt in gameState 0 get no stagger delay set here.
        if (GameScreen.gameState != 0) {
            card.delay = 7 * delayMultiplier + 1;
        }
        card.activate(true, 7, GameScreen.drawDeck.side, to);
        GameScreen.activeDialog = card;
        // Once the last card has been taken, drainStageA is called.
        if (GameScreen.drawDeck.head == null) {
            GameScreen.drainStageA();
        }
    }
    
    // Computer turn: returns the hand index of the card to play, or -1 if none is chosen
    public int hitTest(final int excludeKind, final int excludeSlot) {
        // Despite their names, excludeKind and excludeSlot are the kind and slot a card must
        // match: the final fallbacks play a card of excludeSlot or excludeKind. Each return gives
        // hand.cursor as left by the probe that just succeeded.
        this.choice = 0;
        this.noPlayable = !this.hand.hasSlot(excludeSlot, 0, false);
        // A completed move comes first: the card matching Game.cursorX and Game.chosenMove is
        // located and returned.
        if (GameScreen.isMoveDone()) {
            GameScreen.resetMove();
            this.hand.containsAt(GameScreen.cursorX, GameScreen.chosenMove);
            return this.hand.cursor;
        }
        // Under isFlag1 with a pending skip or draw, the seat answers with kind 12 or 14 and
        // consumes the flag.
        if (GameScreen.isFlag1() && (this.pendingSkip || this.pendingDraw)) {
            if (this.pendingSkip) {
                this.pendingSkip = false;
                this.hand.hasKind(12, 0, true);
            }
            else if (this.pendingDraw) {
                this.pendingDraw = false;
                this.hand.hasKind(14, 0, true);
            }
            return this.hand.cursor;
        }
        // minCount stays at the next seat's hand size, so targetSeat ends on the last of the
        // following three seats holding fewer cards than the next seat; with sizes 5, 3, 4, 6 in
        // forward order it lands on the seat holding 4.
        int targetSeat = GameScreen.nextUnitIndex();
        int n = GameScreen.nextUnitIndex();
        int minCount = GameScreen.players[targetSeat].hand.size();
        for (int i = 0; i < 3; ++i) {
            n = GameScreen.nextIndexForward(n);
            if (GameScreen.players[n].hand.size() < minCount) {
                targetSeat = n;
            }
        }
        // avoidRight and avoidLeft can only be set when the target is an immediate neighbour; when
        // that neighbour is seat 0, a second roll must reach assistHumanChance, which is 100 at
        // level 0 and 0 at levels 1 and 2.
        boolean avoidRight = targetSeat == GameScreen.nextUnitIndex() && BaseCanvas.randomInt(0, 100) < Board.neighbourTargetChance[this.level];
        if (GameScreen.nextUnitIndex() == 0) {
            avoidRight = (BaseCanvas.randomInt(0, 100) >= Board.assistHumanChance[this.level] && avoidRight);
        }
        boolean avoidLeft = targetSeat == GameScreen.previousUnitIndex() && BaseCanvas.randomInt(0, 100) < Board.neighbourTargetChance[this.level];
        if (GameScreen.previousUnitIndex() == 0) {
            avoidLeft = (BaseCanvas.randomInt(0, 100) >= Board.assistHumanChance[this.level] && avoidLeft);
        }
        // myColorCount counts only cards markMatching left visible, allColorCount every card;
        // index 0 is counted, but the loops start at 1 and never pick it.
        final int[] myColorCount = new int[5];
        final int[] allColorCount = new int[5];
        int targetColor = -1;
        int favoredSlot = 1;
        int mostCommonSlot = 1;
        for (Actor cur = this.hand.head; cur != null; cur = cur.next) {
            if (cur.visible > 0) {
                final int[] array = myColorCount;
                final int slot = cur.slot;
                ++array[slot];
            }
            final int[] array2 = allColorCount;
            final int slot2 = cur.slot;
            ++array2[slot2];
        }
        // Ties go to the higher slot because of >=. targetColor becomes the playable slot the
        // whole hand holds most of: with playable slots 2 and 4 and totals of 3 each, it ends at
        // 4.
        for (int j = 1; j < 5; ++j) {
            if (myColorCount[j] >= myColorCount[favoredSlot]) {
                favoredSlot = j;
            }
            if (allColorCount[j] >= allColorCount[mostCommonSlot]) {
                mostCommonSlot = j;
            }
            if (myColorCount[j] > 0 && targetColor == -1) {
                targetColor = j;
            }
            else if (myColorCount[j] > 0 && allColorCount[j] >= allColorCount[targetColor]) {
                targetColor = j;
            }
        }
        // Counts seat 0's cards per slot; rivalTargetColor is the slot, among those this hand can
        // play, that seat 0 holds most of, with ties kept on the lower slot because of >.
        final int[] rivalColorCount = new int[5];
        int rivalMostCommon = 1;
        int rivalTargetColor = -1;
        for (Actor cur2 = GameScreen.players[0].hand.head; cur2 != null; cur2 = cur2.next) {
            final int[] array3 = rivalColorCount;
            final int slot3 = cur2.slot;
            ++array3[slot3];
        }
        for (int k = 1; k < 5; ++k) {
            if (rivalColorCount[k] >= rivalColorCount[rivalMostCommon]) {
                rivalMostCommon = k;
            }
            if (rivalTargetColor == -1) {
                if (myColorCount[k] > 0 && rivalColorCount[k] > 0) {
                    rivalTargetColor = k;
                }
            }
            else if (myColorCount[k] > 0 && rivalColorCount[k] > rivalColorCount[rivalTargetColor]) {
                rivalTargetColor = k;
            }
        }
        // If no card in slots 1 to 4 is playable, both colour targets are dropped, which routes
        // the later logic to the targetColor == -1 path.
        if (myColorCount[favoredSlot] == 0) {
            targetColor = (rivalTargetColor = -1);
        }
        // Aggressive order: a small card in the slot to match when that is seat 0's slot, a card
        // of the kind to match in seat 0's slot (never for kinds 11 and 12), kind 13, then kind 14
        // if the next seat isn't seat 0; the last two set choice to seat 0's slot.
        final boolean aggressive = BaseCanvas.randomInt(0, 100) < Board.assistHumanChance[this.level];
        if (aggressive && rivalTargetColor != -1) {
            if (rivalTargetColor == excludeSlot) {
                if (this.hand.hasSmallKindInSlot(rivalTargetColor, 0, true)) {
                    return this.hand.cursor;
                }
            }
            else if (excludeKind != 12 && excludeKind != 11 && this.hand.containsAt(excludeKind, rivalTargetColor)) {
                return this.hand.cursor;
            }
            if (this.hand.hasKind(13, 0, false)) {
                if (allColorCount[rivalTargetColor] > 0) {
                    this.choice = rivalTargetColor;
                }
                else if (mostCommonSlot != -1) {
                    this.choice = mostCommonSlot;
                }
                else {
                    this.choice = BaseCanvas.randomInt(1, 5);
                }
                return this.hand.cursor;
            }
            if (GameScreen.nextUnitIndex() != 0 && (this.noPlayable || BaseCanvas.randomInt(0, 100) < Board.drawFourChance[this.level]) && this.hand.hasKind(14, 0, false)) {
                if (allColorCount[rivalTargetColor] > 0) {
                    this.choice = rivalTargetColor;
                }
                else if (mostCommonSlot != -1) {
                    this.choice = mostCommonSlot;
                }
                else {
                    this.choice = BaseCanvas.randomInt(1, 5);
                }
                return this.hand.cursor;
            }
        }
        // No playable colour: kind 13 is played on a plainWildChance roll or whenever no 14 is
        // held, otherwise 14; choice follows seat 0's commonest slot only in aggressive mode on a
        // humanColorChance roll, else this hand's commonest slot.
        if (targetColor == -1) {
            if ((BaseCanvas.randomInt(0, 100) < Board.plainWildChance[this.level] || !this.hand.hasKind(14, 0, false)) && this.hand.hasKind(13, 0, false)) {
                if (aggressive && BaseCanvas.randomInt(0, 100) < Board.humanColorChance[this.level] && allColorCount[rivalMostCommon] > 0) {
                    this.choice = rivalMostCommon;
                }
                else if (mostCommonSlot != -1) {
                    this.choice = mostCommonSlot;
                }
                else {
                    this.choice = BaseCanvas.randomInt(1, 5);
                }
                return this.hand.cursor;
            }
            if (this.hand.hasKind(14, 0, false)) {
                if (aggressive && BaseCanvas.randomInt(0, 100) < Board.humanColorChance[this.level] && allColorCount[rivalMostCommon] > 0) {
                    this.choice = rivalMostCommon;
                }
                else if (mostCommonSlot != -1) {
                    this.choice = mostCommonSlot;
                }
                else {
                    this.choice = BaseCanvas.randomInt(1, 5);
                }
                return this.hand.cursor;
            }
        }
        else {
            // Targeting the next seat: kind 14 first, then kinds 12, 11 and 10, each preferring
            // one in targetColor; containsAt may find a hidden card, so visible is rechecked
            // before it is returned.
            if (avoidRight && (this.noPlayable || BaseCanvas.randomInt(0, 100) < Board.drawFourChance[this.level]) && this.hand.hasKind(14, 0, false)) {
                if (BaseCanvas.randomInt(0, 100) < Board.bestColorChance[this.level]) {
                    this.choice = mostCommonSlot;
                }
                else {
                    this.choice = BaseCanvas.randomInt(1, 5);
                }
                return this.hand.cursor;
            }
            if (avoidRight && this.hand.containsAt(12, targetColor) && this.hand.getAt(this.hand.cursor).visible > 0) {
                return this.hand.cursor;
            }
            if (avoidRight && this.hand.hasKind(12, 0, true)) {
                return this.hand.cursor;
            }
            if (avoidRight && this.hand.containsAt(11, targetColor) && this.hand.getAt(this.hand.cursor).visible > 0) {
                return this.hand.cursor;
            }
            if (avoidRight && this.hand.hasKind(11, 0, true)) {
                return this.hand.cursor;
            }
            if (avoidRight && this.hand.containsAt(10, targetColor) && this.hand.getAt(this.hand.cursor).visible > 0) {
                return this.hand.cursor;
            }
            if (avoidRight && this.hand.hasKind(10, 0, true)) {
                return this.hand.cursor;
            }
            // Targeting the previous seat while holding 14: kind 10 is tried, in targetColor
            // first.
            if (avoidLeft && this.hand.hasKind(14, 0, false)) {
                if (this.hand.containsAt(10, targetColor) && this.hand.getAt(this.hand.cursor).visible > 0) {
                    return this.hand.cursor;
                }
                if (this.hand.hasKind(10, 0, true)) {
                    return this.hand.cursor;
                }
            }
            // On a bestColorChance roll, plays into targetColor: a card found by
            // hasSmallKindInSlot when avoidLeft is set or a smallCardChance roll succeeds,
            // otherwise any card of that slot.
            if (BaseCanvas.randomInt(0, 100) < Board.bestColorChance[this.level]) {
                if ((!avoidLeft && BaseCanvas.randomInt(0, 100) >= Board.smallCardChance[this.level]) || !this.hand.hasSmallKindInSlot(targetColor, 0, true)) {
                    if (this.hand.hasSlot(targetColor, 0, true)) {
                        return this.hand.cursor;
                    }
                }
                else {
                    return this.hand.cursor;
                }
            }
            // Fallbacks in order: a small card of the slot to match, any card of that slot, any
            // card of the kind to match, kind 13, kind 14; -1 means none was found.
            if ((avoidLeft || BaseCanvas.randomInt(0, 100) < Board.smallCardChance[this.level]) && this.hand.hasSmallKindInSlot(excludeSlot, 0, true)) {
                return this.hand.cursor;
            }
            if (this.hand.hasSlot(excludeSlot, 0, true)) {
                return this.hand.cursor;
            }
            if (this.hand.hasKind(excludeKind, 0, true)) {
                return this.hand.cursor;
            }
            if (this.hand.hasKind(13, 0, false)) {
                if (BaseCanvas.randomInt(0, 100) < Board.bestColorChance[this.level]) {
                    this.choice = mostCommonSlot;
                }
                else {
                    this.choice = BaseCanvas.randomInt(1, 5);
                }
                return this.hand.cursor;
            }
            if (this.hand.hasKind(14, 0, false)) {
                if (BaseCanvas.randomInt(0, 100) < Board.bestColorChance[this.level]) {
                    this.choice = mostCommonSlot;
                }
                else {
                    this.choice = BaseCanvas.randomInt(1, 5);
                }
                return this.hand.cursor;
            }
        }
        return -1;
    }
    
    /**
     * card must be the Actor at hand index slotIndex: activate animates card, while moveActor
     * moves whatever sits at slotIndex onto the end of the discard deck.
     */
    public void setCard(final Actor card) {
        card.activate(true, 8, this.hand.side, GameScreen.discardDeck);
        ActorList.moveActor(this.hand, this.targetIndex, GameScreen.discardDeck, GameScreen.discardDeck.size());
        GameScreen.activeDialog = card;
        GameScreen.playSound(0, 0, false);
    }
    
    /**
     * The first rule that applies decides each card: an exact kind-and-slot match under
     * Game.isMoveDone; same kind only while a skip or draw is stacked under isFlag1; otherwise
     * same kind, same slot, or kind 13 or 14, but only while active, not blocked and nothing is
     * pending.
     */
    public void moveTo(final int chosenKind, final int chosenSlot) {
        this.remainingMoves = 0;
        this.noneMatched = true;
        Actor cur = this.hand.head;
        while (cur != null) {
            if (GameScreen.isMoveDone()) {
                if (chosenKind == cur.kind && cur.slot == chosenSlot) {
                    ++this.remainingMoves;
                    cur.visible = 1;
                    this.noneMatched = false;
                }
                else {
                    cur.visible = 0;
                }
            }
            else if (GameScreen.isFlag1() && ((chosenKind == 14 && this.pendingDraw) || (chosenKind == 12 && this.pendingSkip))) {
                if (chosenKind == cur.kind && !this.forced) {
                    ++this.remainingMoves;
                    cur.visible = 1;
                    this.noneMatched = false;
                }
                else {
                    cur.visible = 0;
                }
            }
            else if ((cur.kind == chosenKind || cur.slot == chosenSlot || cur.kind == 13 || cur.kind == 14) && !this.blocked && !this.pendingSkip && !this.pendingDraw && this.active) {
                // Without Game.allowExtras, kind 14 is hidden while the hand holds a card of
                // chosenSlot; it isn't counted, yet below it still clears noneMatched unless
                // confirmPending is set.
                if (cur.kind == 14 && !GameScreen.allowExtras && this.hand.hasSlot(chosenSlot, 0, false)) {
                    cur.visible = 0;
                }
                else {
                    ++this.remainingMoves;
                    cur.visible = 1;
                }
                // Under confirmPending only a matching card of a kind other than 13 or 14 clears
                // noneMatched, so a hand whose only matches are 13 or 14 still reports none.
                if (GameScreen.confirmPending) {
                    if (cur.kind != 14 && cur.kind != 13) {
                        this.noneMatched = false;
                    }
                }
                else {
                    this.noneMatched = false;
                }
            }
            else {
                cur.visible = 0;
            }
            if (this.seat == 0) {
                cur.playAction(0);
            }
            cur = cur.next;
        }
        if (this.forceActive) {
            this.noneMatched = false;
        }
        // With hasPlayerBlock, cursor moves to the first visible card below kind 13: for kinds 13
        // (visible), 5 (hidden), 7 (visible) that is index 2. If that card is the head, or none
        // qualifies, cursor stays (at least 0) unless the head is kind 13 or above, which sets 0.
        // Otherwise an unset cursor starts mid-hand, 3 for seven cards.
        if (this.needRecount) {
            if (this.noneMatched) {
                this.selection = -1;
            }
            else if (GameScreen.hasPlayerBlock) {
                if (this.selection < 0) {
                    this.selection = 0;
                }
                int i = 0;
                Actor card = this.hand.head;
                while (card != null && (card.visible == 0 || card.kind >= 13)) {
                    ++i;
                    card = card.next;
                }
                if (i <= 0 || i >= this.hand.size()) {
                    if (this.hand.head.kind >= 13) {
                        this.selection = 0;
                    }
                }
                else {
                    this.selection = i;
                }
            }
            else if (this.selection == -1) {
                this.selection = this.hand.size() / 2;
            }
            this.needRecount = false;
        }
    }
    
    /**
     * Lays out the hand except in gameState 8, then draws the label: unitMenu.x and unitMenu.y
     * plus half the font's measure(0) plus 2 are the two position arguments to drawString;
     * sprites[3]'s clip is restored to 0 afterwards.
     */
    public void draw() {
        if (GameScreen.gameState != 8) {
            this.hand.layout();
        }
        if (this.controlType == 2) {
            return;
        }
        final int width = this.avatar.sprite.measure(0);
        final int labelTop = this.avatar.x;
        this.avatar.sprite.setPalette(this.clipY);
        this.avatar.update();
        this.avatar.paint(BaseCanvas.graphics);
        GameScreen.sprites[3].setPalette(this.clipY);
        final int labelCenterX = this.avatar.y + (width >> 1) + 2;
        GameScreen.sprites[3].drawString(BaseCanvas.graphics, this.name, labelTop, labelCenterX, 17);
        GameScreen.sprites[3].setPalette(0);
    }
    
    /** 1 for the seat with the highest score; seats that score the same share a rank. */
    public int getRank() {
        int rank = 1;
        for (int i = 0; i < GameScreen.players.length; i++) {
            if (GameScreen.players[i] != null && GameScreen.players[i].controlType != 2
                    && GameScreen.pendingScores[i] > GameScreen.pendingScores[this.seat]) {
                rank++;
            }
        }
        return rank;
    }
    
    public void resetChoice() {
        // Records this seat in Game.finishedSeat, sets roundState entry 0 to 1 and marks the board
        // finished.
        GameScreen.round.set(0, 1);
        GameScreen.finishedSeat = this.seat;
        this.finished = true;
        GameScreen.playSound(0, 9, false);
    }
    
    /**
     * Returns the index of the nearest visible card before cursor, or -1: for cursor 2 with cards
     * 0 and 1 hidden, i steps 1, 0, -1 and -1 comes back.
     */
    public int previousTarget() {
        int i = this.selection;
        if (this.selection <= 0) {
            return -1;
        }
        --i;
        for (Actor backCard = this.hand.getAt(this.selection).prev; backCard != null && backCard.visible == 0; backCard = backCard.prev) {
            --i;
        }
        return i;
    }
    
    /**
     * Mirror of previousIndex; returns -1 when cursor is last or every later card is hidden, and
     * cursor must be a valid index when it is called.
     */
    public int nextTarget() {
        int i = this.selection;
        Actor forwardCard = this.hand.getAt(this.selection);
        if (forwardCard.next == null) {
            return -1;
        }
        ++i;
        for (forwardCard = forwardCard.next; forwardCard != null && forwardCard.visible == 0; forwardCard = forwardCard.next) {
            ++i;
        }
        if (i >= this.hand.size()) {
            return -1;
        }
        return i;
    }
    
    static {
        // Three entries per table, one per level from 0 to 2; each is a percent threshold compared
        // with an Engine.random(0, 100) roll.
        chanceFromZero = new int[] { 0, 40, 100 };
        chanceToZero = new int[] { 50, 30, 0 };
        chanceFromHalf = new int[] { 50, 80, 100 };
        chanceFromLow = new int[] { 20, 70, 100 };
        neighbourTargetChance = new int[] { 0, 40, 100 };
        assistHumanChance = new int[] { 100, 0, 0 };
        drawFourChance = new int[] { 60, 50, 30 };
        bestColorChance = new int[] { 0, 70, 100 };
        humanColorChance = new int[] { 90, 0, 0 };
        plainWildChance = new int[] { 60, 30, 10 };
        smallCardChance = new int[] { 100, 70, 30 };
    }
}
