package UNOG;

/**
 * Each run method is a screen: phase 0 sets up, 1 reads keys and updates, 2 paints, and 3, where
 * present, releases resources. State is shared through static fields.
 */
public final class GameScreen extends BaseCanvas implements HudLayout, Layout {
 public static int counter2;

 public static boolean running = true;

 public static int auxCounter;

 public static int cursorY2;

 public static int cursorX3;

 public static boolean bossReady;

 public static boolean hasItem;

 public static boolean paused3;

 public static boolean isWaiting;

 static Cursor cursorSprite;

 public static int[] cardCounts = new int[12];

 public static int[] cardValues = new int[30];

 public static int cursorIndex2;

 public static int cellCost;

 public static final int[] coinSprites = {68, 65, 69};

 public static final int[] blockedCards = {41, 87, 48, 89, 49, 53};

 public static final int[] reverseCodes = {24, 394, 395};

 public static final int[] pairCodes = {24, 394};

 public static final int[] squadIds = {397, 398, 399, 400};

 static int cursorSub = 1;

 public static boolean battleStarted;

 public static boolean needsRefresh = false;

 public static int commandCode;

 public static String commandName;

 public static int selectedOption;

 public static int[] panelBounds = new int[4];

 public static boolean needsRedraw = true;

 public static int scoreTotal;

 public static int textYOffset = 45;

 static int pageIndex = 1;

 static int pageCount = 0;

 static String[] labels;

 public static int scrollIndex;

 static Cursor countPanel;

 static Cursor detailCursor;

 public static boolean hasPlayerBlock = false;

 public static boolean allowExtras = true;

 static int cardLeft;

 public static int inputKey = 0;

 public static int rowIndex;
 public static int rowOffset;

 public static int lineCount;

 static int[] lineBreaks = new int[200];

 static boolean drawingSprite = false;

 static byte colorChoice = 0;

 static byte itemCount;

 static String[] itemNames = new String[3];

 static int[] itemIconIds = new int[3];

 static int[] itemTypes = new int[3];

 static int[] itemCounts = new int[3];

 static int[] itemSubtypes = new int[3];

 static int[] itemRarities = new int[3];

 public static Sprite[] sprites;

 static Cursor pointerBottom;

 static Cursor pointerTop;

 static Cursor cursor;

 public static String displayText;

 public static int gameSpeed;

 public static long phaseStartMs;

 public static boolean menuActive = false;

 public void runShopScreen(int phase) throws Exception {
  if (phase == 0) {
   menuActive = true;

   if (cursor == null) {
    cursor = new Cursor();
    cursor.setSprite(sprites[16]);

   }
   cursor.setAnimation(0, -1);

  }

  if (phase == 1) {

   // A pending choice answer is consumed here, and no key is read in the same frame.
   if (needsRefresh) {
    needsRefresh = false;
    phaseStartMs = 0L;
    gameSpeed = 1;

    // Answer to the choice opened with code 80 in mode 5. On option 1, manageRecord(2) runs on the
    // highlighted slot. If that leaves no slots, a new game starts; otherwise the list is reloaded
    // and the cursor reset to 0 so it stays below itemCount.
    if (commandCode == 80 && selectedOption == 1) {

     manageRecord(2, cursorIndex2, true);

     if (itemCount == 0) {

      setNextState(9);
      resetNewGame(itemCount);

     } else {

      loadSlots();

      cursorIndex2 = 0;

     }

    }

   } else {
    // A nonzero inputKey takes precedence over pollKey for this frame.
    int keyCode = inputKey;

    if (keyCode == 0) {
     keyCode = pollKey();
    }

    switch (getMode()) {
    case 0:

     // With needsRedraw the list also carries 395; without it only 24 and 394 are offered.
     if (needsRedraw) {
      setCards(1, reverseCodes, 5);
     } else {
      setCards(1, pairCodes, 4);
     }

     setPendingMenus(16, 14, true);

     setMode(1);
     break;

    case 1:

     moveSelection();

     if (keyCode == 18 || keyCode == 5 || keyCode == 11) {

      // the low 28 bits of a menu entry hold its item id
      if ((cardValues[cursorIndex2] & 0xfffffff) == 24) {

       if (isSoundAllowed()) {
        stopSound(0);
        setSoundAllowed(false);
       } else {
        setSoundAllowed(true);

        // needsRedraw also picks the restart volume, 10 or 5.
        if (needsRedraw) {

         playSound(0, 10, false);

        } else {

         playSound(0, 5, false);

        }

       }

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 394) {

       hasPlayerBlock = !hasPlayerBlock;

       manageRecord(0, colorChoice, false);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 395) {

       allowExtras = !allowExtras;

       manageRecord(0, colorChoice, false);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 396) {

       setMode(2);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 401) {

       setNextState(12);

      }

     } else if (keyCode == 19) {

      if (needsRedraw) {

       setNextState(6);

      } else {

       setNextState(13);

      }

      manageRecord(0, colorChoice, true);
     }

     break;

    case 2:

     setCards(2, squadIds, 5);

     setPendingMenus(16, 14, true);

     setMode(3);
     break;

    case 3:

     moveSelection();

     if ((cardValues[cursorIndex2] & 0xfffffff) == 400) {
      // Entry 400 only acts below three slots, so with all three used the right-hand menu entry is
      // hidden.
      if (itemCount == 3) {
       setPendingMenus(16, -1, true);
      } else {
       setPendingMenus(16, 14, true);
      }
     } else {
      setPendingMenus(16, 14, true);
     }

     if (keyCode == 18 || keyCode == 5 || keyCode == 11) {

      if ((cardValues[cursorIndex2] & 0xfffffff) == 397) {

       setMode(4);

       // Mode 5 picks its action from this stored position, not from the item id, so 397, 398 and
       // 399 must stay at positions 0, 1 and 2 of the menu built from squadIds.
       cardCounts[2] = cursorIndex2;

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 398) {

       setMode(4);

       cardCounts[2] = cursorIndex2;

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 399) {

       setMode(4);

       cardCounts[2] = cursorIndex2;

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 400) {

       if (itemCount < 3) {

        setNextState(9);

        cardCounts[2] = cursorIndex2;

        resetNewGame(itemCount);

       }

      }

     } else if (keyCode == 19) {

      setMode(0);

     }

     break;

    case 4:

     setCardsFromNew(-1, 0, 3, 3);

     setPendingMenus(16, 14, true);

     setMode(5);

     loadSlots();
     break;

    case 5:

     if (keyCode == 1 || keyCode == 8) {

      if (cursorIndex2 > 0) {
       cursorIndex2--;
      }

     } else if (keyCode == 2 || keyCode == 14) {

      // With itemCount 0 the cursor stays at 0, since 0 < -1 fails.
      if (cursorIndex2 < itemCount - 1) {
       cursorIndex2++;
      }

     } else if (keyCode == 18 || keyCode == 5 || keyCode == 11) {

      // Branches on the position saved in mode 3: 0 switches the active slot, 1 loads the
      // highlighted slot and enters state 9, 2 opens the choice with code 80 that the needsRefresh
      // branch answers.
      if (cardCounts[2] == 0) {

       manageRecord(1, cursorIndex2, false);

       // Slot indices stay below 3, so the byte cast keeps them intact.
       colorChoice = ((byte) cursorIndex2);

       manageRecord(0, colorChoice, true);

       setMode(2);

       setCards(2, squadIds, 5);

      } else if (cardCounts[2] == 1) {

       manageRecord(1, cursorIndex2, false);

       setNextState(9);

      } else if (cardCounts[2] == 2) {

       cellCost = 2;

       startChoice(80, 0, true);

      }

     } else if (keyCode == 19) {

      setMode(2);

      setCards(2, squadIds, 5);

      // Back passes the active slot, colorChoice, to manageRecord(1) rather than the highlighted
      // one.
      manageRecord(1, colorChoice, false);

     }

     break;
    }

   }

   handleTimer(true);

  }

  if (phase == 2) {

   if (getMode() == 5) {
    drawStatusPanel(6, 16);
    int x = Layout.CENTER_X + panelBounds[0];
    int right = x + panelBounds[2];
    int y = Layout.CENTER_Y + panelBounds[1];
    int h = panelBounds[3];
    int horzInnerMargin = 46;
    int vertInnerMargin = 36;
    int verGap = 50;
    int horzGap = 50;
    int listY = y;
    // Row i is highlighted at listY + 50 * i. A panel 160 high puts row 0 at y + 30, while icons
    // start at y + 36.
    listY += (h >> 1) - horzGap;
    for (int i = 0; i < itemCount; i++) {
     if (i == cursorIndex2) {
      sprites[12].drawFrame(screenGraphics, 17, Layout.CENTER_X, listY + horzGap * i, 0);
     }
     int iconY = y + vertInnerMargin + verGap * i;
     int iconX = x + horzInnerMargin;
     sprites[33].setPalette(itemTypes[i]);
     sprites[33].drawFrame(screenGraphics, itemIconIds[i], iconX, iconY, 0);
     int ch = sprites[33].frameHeight(itemIconIds[i]);
     sprites[3].setPalette(itemTypes[i]);
     sprites[3].drawString(screenGraphics, itemNames[i].trim(), iconX, iconY + ch, 33);
     // Only rarity 2 and up shows a subtype name, string 74 plus itemSubtypes.
     if (itemRarities[i] >= 2) {
      sprites[1].drawString(screenGraphics, getString(74 + itemSubtypes[i]), iconX + 100, iconY - 2, 3);
     }
     sprites[1].setPalette(4);
     sprites[1].drawString(screenGraphics, "" + itemCounts[i], iconX + 100, iconY + 21, 3);
     sprites[1].setPalette(0);
     if (i == colorChoice) {
      // The cursor at x 60 marks the active slot, colorChoice. It is centred on the row using the
      // sprite 16 frame height, then moved 10 pixels down.
      cursor.setPosition(60, listY + i * horzGap - (sprites[16].imageHeight(0) >> 1) + 10);
      cursor.update(frameTime);
      cursor.paint();
     }
    }

   } else {

    if (getMode() >= 2) {
     cursor.setAnimation(0, -1);
     drawCardList(screenGraphics, HudLayout.PANEL_SPAN + (HudLayout.PANEL_Y >> 1), 6);
    } else {
     cursor.setAnimation(0, -1);
     drawCardList(screenGraphics, HudLayout.PANEL_SPAN + (HudLayout.PANEL_Y >> 1), 3);
    }

   }
  }

 }


 public void runSquadScreen(int phase) throws Exception {
  if (phase == 0) {
   // Stages are split into pages of six: scoreTotal 8 gives rowIndex 2 on the page at rowOffset 6.
   rowIndex = scoreTotal % 6;
   if (scoreTotal >= 6) {
    rowOffset = 6;
   } else {
    rowOffset = 0;
   }

   setPendingMenus(16, 14, true);

   openArchive("/UNOG/8");

   running = false;

   sprites[50] = createSprite(1, 0, false, false);
   sprites[50].loadFrames(0, 0, -1, -1);
   sprites[50].finishLoad();

   running = true;

   closeArchive();

   if (countPanel == null) {
    countPanel = new Cursor();
    countPanel.setSprite(sprites[12]);
    countPanel.setAnimation(10, -1);

   }
   if (detailCursor == null) {
    detailCursor = new Cursor();
    detailCursor.setSprite(sprites[12]);
    detailCursor.setAnimation(11, -1);

   }

  }

  if (phase == 3) {

   // Drops the grid sprite and both arrow cursors; phase 0 recreates the ones that are null.
   sprites[50] = null;
   countPanel = null;
   detailCursor = null;

  }

  if (phase == 1) {
   int keyCode = inputKey;

   if (keyCode == 0) {
    keyCode = pollKey();
   }

   // Cells form a 3 by 2 grid, rowIndex 0 to 5. A move onto a stage for which isStageUndone holds
   // is reverted, so the cursor only rests on other stages.
   if (keyCode == 1 || keyCode == 8) {

    if (rowIndex >= 3) {
     rowIndex -= 3;
    }

    if (isStageUndone(rowIndex + rowOffset)) {
     rowIndex += 3;
    }

   } else if (keyCode == 2 || keyCode == 14) {

    if (rowIndex < 3) {
     rowIndex += 3;
    }

    if (isStageUndone(rowIndex + rowOffset)) {
     rowIndex -= 3;
    }

   } else if (keyCode == 3 || keyCode == 10) {

    if (rowIndex > 0) {
     rowIndex--;
    }

    if (isStageUndone(rowIndex + rowOffset)) {
     rowIndex++;
    }

   } else if (keyCode == 4 || keyCode == 12) {

    if (rowIndex < 5) {
     rowIndex++;
    }

    if (isStageUndone(rowIndex + rowOffset)) {

     if (rowIndex == 0) {
      rowOffset = 0;
      rowIndex = 5;
     } else {
      rowIndex--;
     }

    }

   } else if (keyCode == 18 || keyCode == 5 || keyCode == 11) {

    // scoreTotal keeps the absolute stage, page offset included, which phase 0 splits back into
    // rowIndex and rowOffset.
    scoreTotal = (rowIndex + rowOffset);

    setNextState(11);

    progressEvent(19, scoreTotal);

   } else if (keyCode == 19) {

    setNextState(11);

   }

   int count = 0;

   // While counter2 is 11 the preview follows the committed scoreTotal; otherwise it follows the
   // cursor.
   int idx = (counter2 == 11 ? scoreTotal : (rowIndex + rowOffset));

   // keep only the preview image of the selected stage loaded
   if (sprites[44 + idx] == null) {
    for (int i = 0; i < 6; i++) {
     if (sprites[44 + i] != null && i != idx) {
      sprites[44 + i] = null;
     }
    }

    openArchive("/UNOG/8");

    running = false;

    // rowIndex / 3 selects the archive entry, and rowIndex % 3 selects the frame set and palette:
    // rowIndex 4 loads entry 1 with set 1 and palette 1.
    sprites[44 + rowIndex] = createSprite(0 + rowIndex / 3, 0, false, false);
    sprites[44 + rowIndex].loadFrames(rowIndex % 3, 0, -1, -1);
    sprites[44 + rowIndex].setPalette(rowIndex % 3);
    sprites[44 + rowIndex].finishLoad();

    running = true;

    closeArchive();

   }

   handleTimer(true);

  }

  if (phase == 2) {

   if (sprites[44 + rowIndex + rowOffset] != null) {
    sprites[44 + rowIndex + rowOffset].drawFrame(screenGraphics, 0, 0, 0, 0);
   }

   sprites[8].drawFrame(screenGraphics, 6, 120, 0, 0);

   // Maps grid position to the stage title string: position 2 uses string 189 + 9 + rowOffset.
   int[] names = {1, 4, 9, 6, 3, 2};
   sprites[2].drawString(screenGraphics, getString(189 + names[rowIndex] + rowOffset), 10, cardLeft >> 1, 6);

   int w = sprites[50].frameWidth(0);
   int h = sprites[50].frameHeight(0);
   int s = 10;
   int cols = 3;
   int rows = 2;
   // Three cells plus two gaps. Frames 60 wide give 3 * 60 + 20 = 200, which startX then centres.
   int totalWidth = cols * w + (s << 1);
   int totalHeight = rows * h + s * (rows - 1);
   int startX = (Layout.SCREEN_WIDTH - totalWidth) >> 1;
   int startY = (Layout.SCREEN_HEIGHT - totalHeight) >> 1;
   for (int i = 0; i < 6; i++) {
    int seq = rowOffset + i;
    int sx = startX + (i % cols) * (w + s);
    int sy = startY + (i / cols) * (h + s);
    // Frame 9 stands in for undone stages, frame seq otherwise. Frame 10 is overlaid on the
    // selected cell.
    if (isStageUndone(seq)) {
     sprites[50].drawFrame(screenGraphics, 9, sx, sy, 0);
    } else {
     sprites[50].drawFrame(screenGraphics, 0 + seq, sx, sy, 0);
    }

    if (i == rowIndex) {
     sprites[50].drawFrame(screenGraphics, 10, sx, sy, 0);

    }

   }

  }

 }


 public void runMainScreen(int phase) throws Exception {
  if (phase == 0) {

   enableFlag();

   setCards(4, blockedCards, 5);

   setPendingMenus(16, 14, true);

   menuActive = true;

   pointerTop.setAnimation(2, 1);

   pointerBottom.setAnimation(0, 1);

   resetCounters();

   Cursor.startGroup(0);

  }

  if (phase == 1) {

   if (needsRefresh) {
    needsRefresh = false;
    phaseStartMs = 0L;
    gameSpeed = 1;

    // Answers to pending choices. 31 is opened by entry 88, and option 1 moves to state 14 and
    // starts the game.
    if (commandCode == 462 && selectedOption == 1) {

     createSpriteAt(6, 2);

     manageRecord(0, colorChoice, true);

    } else if (commandCode == 463 && selectedOption == 1) {

     manageRecord(0, colorChoice, true);

     battleStarted = true;

     setNextState(20);

    } else if (commandCode == 31 && selectedOption == 1) {

     setNextState(14);

     startGame();

    }

   } else {
    int keyCode = inputKey;

    if (keyCode == 0) {
     keyCode = pollKey();
    }

    switch (getMode()) {
    case 0:

     setCards(4, blockedCards, 5);

     setPendingMenus(16, 14, true);

     setMode(1);
     break;

    case 1:

     moveSelection();

     if (keyCode == 18 || keyCode == 5 || keyCode == 11) {

      if ((cardValues[cursorIndex2] & 0xfffffff) == 41) {

       openFullVersion();

      }

      if ((cardValues[cursorIndex2] & 0xfffffff) == 87) {

       setNextState(14);

       Cursor.stopGroup(0);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 422) {

       setMode(2);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 88) {

       cellCost = 2;

       startChoice(31, 0, true);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 89) {

       createSpriteAt(6, 2);

       manageRecord(0, colorChoice, true);

       resetCounters();

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 90) {

       setMode(4);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 49) {

       // Clearing needsRedraw marks entry from this menu. Screens that test it then return to
       // state 13 instead of 6 and build the shorter option list.
       setNextState(16);

       needsRedraw = false;

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 48) {

       setNextState(11);

       needsRedraw = false;

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 53) {

       manageRecord(0, colorChoice, true);

       battleStarted = true;

       setNextState(20);

      }

      // The cursor position is remembered for the next visit. After 87 or 88, which leave the
      // menu, it is reset so the menu reopens at the first entry.
      if ((cardValues[cursorIndex2] & 0xfffffff) != 87
       && (cardValues[cursorIndex2] & 0xfffffff) != 88) {
       cardCounts[4] = cursorIndex2;
      } else {
       cardCounts[4] = 0;
      }

     } else if (keyCode == 19) {
      // Key 19 does what entry 87 does: it goes to state 14, stops cursor group 0 and forgets the
      // remembered position.
      setNextState(14);
      Cursor.stopGroup(0);
      cardCounts[4] = 0;
     }

     handleTimer(true);

     break;

    case 2:

     // Mode 3 shows dialog text with no right-hand menu. Only key 19 acts there, returning to mode
     // 0, which rebuilds the list.
     setPendingMenus(16, -1, true);

     setMode(3);
     break;

    case 3:

     if (keyCode == 19) {
      setMode(0);
     }
     break;
    }

   }

  }

  if (phase == 2) {

   if (menuActive || isEngineReady()) {
    if (getMode() == 3) {
     drawDialogText();
    } else {
     drawCardList(screenGraphics, HudLayout.PANEL_SPAN + (HudLayout.PANEL_Y >> 1), 84);
    }

   }

   drawTimeRemaining(screenGraphics);

  }

 }


 public void runResultPages(int phase) throws Exception {
  if (phase == 0) {

   displayText = getString(132);
   // getAppProperty returns null when the descriptor has no MIDlet-Version, so a fixed version
   // string is used instead.
   String version = midlet.getAppProperty("MIDlet-Version");
   if (version == null) {
    version = "1.0.0";
   }
   displayText = formatPattern(displayText, version);

   setPendingMenus(16, -1, true);

   sprites[1].prepareText(displayText);
   wrapText(displayText, Layout.SCREEN_WIDTH, sprites[1]);

   // Only one page is built, and each page covers ten entries of lineBreaks.
   pageCount = 1;

   labels = new String[pageCount];

   for (int i = 0; i < pageCount; i++) {
    int startIndex;
    int endIndex;

    // A -1 in the page's first break entry means the text starts at offset 0.
    startIndex = (lineBreaks[i * 10] == -1 ? 0 : lineBreaks[i * 10]);

    // When the page reaches past lineCount >> 1, the end comes from that last entry: lineCount 14
    // gives index 7 for the first page.
    endIndex = ((i + 1) * 10 > (lineCount >> 1) ? lineBreaks[lineCount >> 1] : lineBreaks[(i + 1) * 10]);

    // walk back to the last recorded line break
    int n = lineCount >> 1;
    while (endIndex == 0) {
     endIndex = lineBreaks[n];
     n--;
    }

    labels[i] = displayText.substring(startIndex, endIndex);

   }

   if (countPanel == null) {
    countPanel = new Cursor();
    countPanel.setSprite(sprites[12]);
    countPanel.setAnimation(10, -1);

   }

   if (detailCursor == null) {
    detailCursor = new Cursor();
    detailCursor.setSprite(sprites[12]);
    detailCursor.setAnimation(11, -1);

   }

   pageIndex = 1;

   Sprite.resetState(-1, -1);
  }

  if (phase == 1) {

   int keyCode = inputKey;
   if (keyCode == 0) {
    keyCode = pollKey();
   }

   if (keyCode == 19) {

    setNextState(6);

   } else if (keyCode == 4 || keyCode == 12) {
    if (pageIndex < pageCount) {
     pageIndex++;
    }
   } else if (keyCode == 3 || keyCode == 10) {
    if (pageIndex > 1) {
     pageIndex--;
    }
   }

  }

  if (phase == 2) {

   drawStatusPanel(5, -1);
   setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
   sprites[1].setPalette(0);

   drawingSprite = true;

   // pageIndex counts from 1, while labels is indexed from 0.
   drawWrappedText(screenGraphics, sprites[1], labels[pageIndex - 1], (viewWidth() >> 1), textYOffset, 17, 0, Layout.SCREEN_WIDTH, 0, 150, 4);

   StringBuffer sb = new StringBuffer();
   sb.append(pageIndex);
   sb.append('/');
   sb.append(pageCount);

   sprites[1].drawString(screenGraphics, sb.toString(), Layout.SCREEN_WIDTH - 10, 5, 17);

   drawingSprite = false;

   // Left arrow only after the first page, right arrow only before the last.
   if (pageIndex != 1) {
    countPanel.setPosition(10, Layout.CENTER_Y);
    countPanel.paint();
    countPanel.update(frameTime);
   }
   if (pageIndex != pageCount) {
    detailCursor.setPosition(118, Layout.CENTER_Y);
    detailCursor.paint();
    detailCursor.update(frameTime);
   }

  }

 }

 public void runSkillGrid(int phase) throws Exception {
  if (phase == 0) {

   setPendingMenus(16, -1, true);

   if (countPanel == null) {
    countPanel = new Cursor();
    countPanel.setSprite(sprites[12]);
    countPanel.setAnimation(10, -1);

   }

   if (detailCursor == null) {
    detailCursor = new Cursor();
    detailCursor.setSprite(sprites[12]);
    detailCursor.setAnimation(11, -1);

   }

   scrollIndex = 0;

  }

  if (phase == 3) {

   countPanel = null;
   detailCursor = null;

  }

  if (phase == 1) {

   int keyCode = inputKey;
   if (keyCode == 0) {
    keyCode = pollKey();
   }

   if (keyCode == 3 || keyCode == 10) {

    if (scrollIndex > 0) {
     scrollIndex--;
    }

   } else if (keyCode == 4 || keyCode == 12) {

    // scrollIndex runs 0 to 20, matching the 21 in the page counter. Both must change together
    // with the row count of skillPages.
    if (scrollIndex < 20) {
     scrollIndex++;
    }

   } else if (keyCode == 19) {

    if (needsRedraw) {

     setNextState(6);

    } else {
     setNextState(13);
    }

   }

   handleTimer(true);

  }

  if (phase == 2) {

   drawStatusPanel(4, 19);
   int panelLeft = Layout.CENTER_X + panelBounds[0];
   int panelRight = panelLeft + panelBounds[2];
   int contentStartY = Layout.CENTER_Y + panelBounds[1] + 16;
   // The header sits 33 pixels below the panel top; bodyY, at contentStartY + 34, puts the body 50
   // below it.
   int headerY = Layout.CENTER_Y + panelBounds[1] + 17 + 16;
   int bodyY = contentStartY + 34;
   int contentWidth = panelBounds[2];
   int panelHeight = panelBounds[3];
   int titleId = skillPages[scrollIndex][0];

   sprites[1].setPalette(2);
   sprites[1].drawString(screenGraphics, getString(titleId), Layout.CENTER_X, headerY, 3);

   sprites[1].setPalette(0);
   drawBannerText(scrollIndex, panelLeft, contentStartY, bodyY, contentWidth, panelHeight);

   StringBuffer sb = new StringBuffer();
   sb.append(scrollIndex + 1);
   sb.append('/');
   sb.append(21);

   sprites[1].setPalette(2);
   sprites[1].drawString(screenGraphics, sb.toString(), Layout.CENTER_X + 104, headerY, 3);
   sprites[1].setPalette(0);

   if (scrollIndex != 0) {
    countPanel.setPosition(0, Layout.CENTER_Y);
    countPanel.paint();
    countPanel.update(frameTime);
   }
   if (scrollIndex != 20) {
    detailCursor.setPosition(Layout.SCREEN_WIDTH, Layout.CENTER_Y);
    detailCursor.paint();
    detailCursor.update(frameTime);
   }

  }

 }
}
