/*
 * Runs the game's frame loop on a canvas and provides the drawing, input and timing helpers that
 * each frame uses. run repaints roughly every 66 ms until screenState goes negative; each paint
 * passes through renderFrame, which advances the clocks, stores the frame's Graphics in
 * screenGraphics, calls renderState and then advances the key counters. Key events are folded into
 * 15 slots whose counters live in keyPending and are copied once per frame into keyStates, which
 * the menu and help screens read. All state is held in static fields, so the drawing helpers rely
 * on screenGraphics having been set by renderFrame first.
 */
package PSID;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import jukebox.Jukebox;

public final class GameCanvas extends Canvas implements Runnable  {

    static byte[][] dataBlocks;
    static byte[] dataBuffer;
    static long startTime;
    /**
     * Screen selector: the run loop keeps going only while this is zero or more, and updateTimer
     * sets it to 33 when time runs out.
     */
    static int screenState;
    /**
     * Per-screen step counter; showHelpPages uses it as the page index, with -1 meaning the help
     * sound has not been played yet.
     */
    static int subState;
    /**
     * Set by showNotify and cleared after every frame, so it is true only for the first frame
     * after the canvas is shown again.
     */
    static boolean fullRedraw;
    static boolean resumed;
    static int stateTimer;
    static int[] scratchX;
    static int[] scratchY;
    static byte[] scratchBytes;
    static Sprite2[] actorCache;
    static SpriteSheet[][] sheetGroups;
    static byte[][] levelData;
    static ResourceLoader[] characters;
    static Sprite2[] effects;
    static SpriteSheet[] spriteSheets;
    static Sprite2[] actors;
    static SpriteSheet background;
    static int[] counters;
    static int levelIndex;
    static int nextScreen;
    static int pendingScreen;
    static int gaugeValue;
    static int returnScreen;
    static int itemIndex;
    static int targetX;
    static int targetY;
    static int selectedSlot;
    static boolean needsRefresh;
    static int queuedAction;
    static SpriteSheet textRenderer;
    static Image backdropImage;
    static int[] menuLabels;
    static int[] menuStyles;
    static String[] menuValues;
    static int[] menuConfig;
    static int[] cycleIndices;
    static boolean confirmShown;
    static boolean helpShown;
    static int[] menuScroll;
    static String statusText;
    static short currentTune;
    static int optionLevel;
    static boolean menuAnimating;
    static boolean menuClosed;
    static int scrollStep;
    static int scrollX;
    static int scrollY;
    static int scrollMinX;
    static int scrollMaxX;
    static int scrollMinY;
    static int scrollMaxY;
    static final short[] frameTable;
    static final short[][] frameTables;
    static boolean scripted;
    static byte[] saveData;
    static long autoSaveDeadline;
    static boolean autoFire;
    static short[] eventParams;
    static boolean pointerDown;
    static boolean firstEnabled;
    static int interruptState;
    static boolean secondEnabled;
    static int cursorPos;
    static Graphics screenGraphics;
    private long nextTime;
    static byte[] keyStates;
    static byte[] keyPending;
    static boolean hidden;
    static long nowMillis;
    private boolean started = false;
    /**
     * Counts painted frames; drawMenuEntry uses its low four bits to blink a highlight.
     */
    static long frameCounter;
    static long frameDelta;
    private static long lastPaintTime;
    /**
     * Game clock in milliseconds, built from the gaps between paints; time spent hidden is not
     * counted because showNotify resets lastPaintTime.
     */
    static long currentTime;
    static boolean selectPressed;
    static boolean pointerPressed;
    static int[] cardSlots;
    static int targetWaypoint;
    static int optionCount;
    static int labelOffset;
    public static byte jukeboxValue;
    public static int timeLimit;
    /**
     * Milliseconds left in timed play, counted down by updateTimer and shown by formatTimeLeft.
     */
    public static int timeLeft;
    public static long lastTick;
    public static String openedUrl;
    public static int modeTimed;
    public static int modeStored;

    /**
     * Fills the whole 240x320 area with black, after resetting the clip so that an earlier partial
     * clip cannot limit the fill.
     */
    static void clearScreen ()  {
        screenGraphics.setClip( 0, 0, 240, 320 );
        screenGraphics.setColor( 0 );
        screenGraphics.fillRect( 0, 0, 240, 320 );
    }

    /**
     * Masks each argument to 0..255 before setColor, so for example 300 becomes 44 instead of
     * raising an error.
     */
    private static void fillScreen( int red, int green, int blue )  {
        screenGraphics.setClip( 0, 0, 240, 320 );
        screenGraphics.setColor( red & 0xff, green & 0xff, blue & 0xff );
        screenGraphics.fillRect( 0, 0, 240, 320 );
    }

    //  Draws the backdrop, the copyright line and a text line with a blinking cursor sprite
    private static void drawSplash( Image image, int textId, int x, int y, int cursor, int cursorY )  {
        // Anchor 3 combines horizontal and vertical centring, so the image is centred on the
        // middle of the 240x320 screen.
        screenGraphics.drawImage( image, 120, 160, 3 );
        screenGraphics.setClip( 0, 0, 240, 320 );
        // Each string is drawn twice, first with palette 1 offset by one pixel down and right,
        // then with palette 0 on top, which gives it a drop shadow.
        textRenderer.drawString( screenGraphics, "\u00a9 2007 SAMPLE GAMES", 121, 306, 17, 1 );
        textRenderer.drawString( screenGraphics, "\u00a9 2007 SAMPLE GAMES", 120, 305, 17, 0 );
        String text = GloftPSID.getString( textId );
        textRenderer.drawString( screenGraphics, text, x + 1, y + 1, 17, 1 );
        textRenderer.drawString( screenGraphics, text, x, y, 17, 0 );
        // Uses the width held in SpriteSheet.textWidth after the text was drawn. The cursor goes
        // 18 pixels left of the text when cursor <= 0, 10 pixels past its right edge at or past
        // the end, and otherwise 6 pixels plus the measured prefix width from the left edge.
        // Example: x = 120 and width 100 at cursor 0 give cursorX = 120 - 50 - 18 = 52.
        int left = x - (SpriteSheet.textWidth >> 1) + 6;
        if( cursor<=0 )  {
            left -= 24 + SpriteSheet.textWidth;
        } else if( cursor>=text.length() )  {
            left += 4;
        } else  {
            textRenderer.measure( text.substring( 0, cursor ) );
        }
        int cursorX = left + SpriteSheet.textWidth;
        // actors[19] is both drawn and updated here, so its animation advances only while this
        // splash is being painted.
        actors[19].drawAt( screenGraphics, cursorX, cursorY, 0 );
        actors[19].update();
    }  //  end - drawSplash( Image, int, int, int, int, int )

    /**
     * Shows one help page per frame and returns true when help should close. Slot 14 or select
     * moves to the next page, and after the fifth page it returns true; slot 13 closes at once.
     */
    private static boolean showHelpPages ()  {
        // Each row is a list of string ids that are joined into one page.
        short[][] pages = { {478, 479, 831}, {595}, {483, 484}, {826, 827, 828}, {829, 830} };
        clearScreen();
        // A subState of -1 marks the first call, so the help sound is started only once; subState
        // is then set to 0 below.
        if( subState==-1 )  {
            GloftPSID.playSound( helpSound(), 1 );
            GloftPSID.commitSound();
        }
        // Treats -1 as page 0, so the first call shows the first page.
        int page = subState>0 ? subState : 0;
        StringBuffer buffer = new StringBuffer( 255 );
        for( int line=0; line<pages[page].length; line++ )  {
            buffer.append( GloftPSID.getString( pages[page][line] ) ).append( "\n\n" );
        }
        // The lines are joined with blank lines, wrapped to 192 pixels and centred on the screen
        // with anchor 3.
        textRenderer.drawString( screenGraphics, ResourceLoader.wrapText( buffer.toString(), 192 ), 120, 160, 3, 0 );
        drawSoftKeys( -21, 590 );
        if( keyStates[14]<0 || selectPressed )  {
            subState++;
            if( subState==pages.length )  {
                return true;
            }
        }
        if( subState==-1 )  {
            subState = 0;
        }
        if( keyStates[13]<0 )  {
            return true;
        }
        return false;
    }  //  end - showHelpPages ()

    /**
     * Allocates the 15 key slots before resetState, then overrides the screen that resetState sets
     * (0) with 3.
     */
    GameCanvas ()  {
        keyStates = new byte[15];
        keyPending = new byte[15];
        resetState();
        screenState = 3;
    }

    /**
     * Puts back the screen and sub-state to 0 and allocates fresh fixed-size buffers for menus,
     * counters and scratch data, dropping the contents of the old ones.
     */
    private static void resetState ()  {
        screenState = 0;
        ResourceLoader.menuSlots = new int[50];
        ResourceLoader.cellValues = new int[168];
        counters = new int[8];
        menuLabels = new int[16];
        menuStyles = new int[16];
        menuValues = new String[16];
        menuConfig = new int[7];
        menuScroll = new int[2];
        scratchX = new int[128];
        scratchY = new int[128];
        scratchBytes = new byte[256];
        subState = 0;
        confirmShown = false;
        Engine.active = false;
        helpShown = false;
    }  //  end - resetState ()

    /**
     * Marks the canvas hidden, which pauses the run loop and makes renderFrame do nothing.
     */
    public final void hideNotify ()  {
        GameCanvas.hidden = true;
        // subState is reset so the current screen starts over, except for the listed screens and
        // pending screens, which keep their progress.
        if( GameCanvas.screenState!=17 && GameCanvas.screenState!=18 && GameCanvas.screenState!=14 && GameCanvas.screenState!=22 && nextScreen!=90 && nextScreen!=88 )  {
            GameCanvas.subState = 0;
        }
        if( nextScreen==35 && ResourceLoader.pendingData!=null )  {
            ResourceLoader.pendingData = null;
        }
        // Clears every key so that a key held while the canvas went hidden does not stay pressed
        // after it returns.
        clearKeyStates();
        GloftPSID.onHide();
    }

    public final void showNotify ()  {
        GameCanvas.fullRedraw = true;
        GameCanvas.hidden = false;
        GameCanvas.resumed = true;
        // Restarting the paint clock keeps the hidden time out of frameDelta and currentTime.
        lastPaintTime = System.currentTimeMillis();
        if( nextScreen==22  && Engine.level >= 24 )  {
            GameCanvas.fullRedraw = false;
        }
        // For most pending screens this sets slot 14 to -1, so renderState sees a one-frame
        // slot-14 press on the first frame after resuming.
        if( nextScreen!=74 && nextScreen!=81 && nextScreen!=83 && nextScreen!=73 && nextScreen!= 90 && nextScreen!=35 && GameCanvas.interruptState>=0 && nextScreen!=90 )  {
            GameCanvas.keyStates[14] = -1;
        }
        if( !GameCanvas.scripted && GameCanvas.interruptState>=0 )  {
            GloftPSID.onShow();
        }
    }  //  end - showNotify ()

    /**
     * Frame loop. It sets full-screen mode, then repaints synchronously and sleeps for the rest of
     * each frame until screenState goes negative. After that it releases resources and ends the
     * application.
     */
    public final void run ()  {
        GameCanvas.jukeboxValue = jukeboxValueFor( GameCanvas.modeTimed );
        this.setCommandListener(null);
        this.setFullScreenMode(true);
        this.started = true;
        while( GameCanvas.screenState>=0 )  {
            // While hidden it only polls every 33 ms without painting or counting time.
            if( GameCanvas.hidden )  {
                try  {
                    Thread.sleep(33L);
                } catch( Exception e ){}
                continue;
            }  //  end - if( GameCanvas.hidden )
            if( GameCanvas.openedUrl!=null )  {
                showBanner();
                GameCanvas.openedUrl = null;
            }
            nextTime = System.currentTimeMillis();
            if( !GameCanvas.hidden )  {
                this.repaint();
                // serviceRepaints blocks until paint has finished, so the time measured below
                // includes the whole frame.
                this.serviceRepaints();
            }
            //  Aim for about 66 ms per frame
            long delay = 66L - (System.currentTimeMillis() - nextTime);
            // Example: a 20 ms frame sleeps 46 ms. A 70 ms frame gives -4, which is raised to 10
            // ms so the thread still yields. A value over 500, possible if the clock jumps back,
            // is also cut to 10 ms.
            if( delay < 10L || delay > 500L )  {
                delay = 10L;
            }
            try  {
                Thread.sleep( delay );
            } catch( Exception ex ){}
        }  //  end - while( GameCanvas.screenState>=0 )
        releaseResources( true );
        GloftPSID.midlet.destroyApp( true );
    }  //  end - run ()

    public final void paint( Graphics graphics )  {
        renderFrame( graphics );
    }

    /**
     * Does nothing before run has started the loop or while hidden. Otherwise it updates
     * frameDelta, currentTime and frameCounter, draws the frame, and then steps the keys and
     * clears the flags that last for one frame.
     */
    private void renderFrame( Graphics graphics )  {
        if( !this.started )  {
            return;
        }
        if( GameCanvas.hidden )  {
            return;
        }
        nowMillis = System.currentTimeMillis();
        frameDelta = nowMillis - lastPaintTime;
        lastPaintTime = nowMillis;
        currentTime += frameDelta;
        frameCounter++;
        // Any exception from the frame is printed and swallowed, so the key update and flag reset
        // below still happen and the loop keeps going.
        try  {
            screenGraphics = graphics;
            renderState();
        }  //  end - try
        catch( Exception ex )  {
            ex.printStackTrace();
        }
        updateKeyStates();
        GameCanvas.fullRedraw = false;
        GameCanvas.resumed = false;
        GameCanvas.pointerDown = false;
    }

    /**
     * Folds a key code into its slot. A slot whose counter is already positive counts as still
     * held and is ignored; a released but unread slot (negative) is restarted at 1.
     */
    protected final void keyPressed( int key )  {
        int index = keyToAction( key );
        if( keyPending[index]>0 )  {
            return;
        }
        if( keyPending[index]<0 )  {
            keyPending[index] = 0;
        }
        // Counters stop at 126 so that the byte never overflows when it is later negated or
        // incremented.
        if( keyPending[index]<126 )  {
            keyPending[index]++;
        }
        updateKeyStates();
    }

    /**
     * Negating a positive counter marks the key as released; updateKeyStates reports that negative
     * value for one frame and then clears it.
     */
    protected final void keyReleased( int key )  {
        int index = keyToAction( key );
        if( keyPending[index]>0 )  {
            keyPending[index] *= -1;
        }
    }

    //  Maps a key code to one of the 15 key slots
    private int keyToAction( int key )  {
        // pointerPressed is set true only when the slot comes from a directional or fire game
        // action below.
        pointerPressed = false;
        // Key codes -6 and -7 map to slots 14 and 13, which are the two slots showHelpPages and
        // showNotify test.
        if( key==-6 )  {
            return 14;
        }
        if( key==-7 )  {
            return 13;
        }
        // 53 is the MIDP code for key 5, which maps to the select slot. It is checked before
        // Math.abs, so only the positive code matches.
        if( key==53 )  {
            return 5;
        }
        int backup = key;
        // The remaining comparisons use the absolute value, so a negative code such as -35 also
        // maps to slot 12. 35 and 42 are the MIDP codes for # and *, and 48 to 57 are digits 0 to
        // 9.
        int keyInt = Math.abs( key );
        if( keyInt==35 )  {
            return 12;
        }
        if( keyInt==42 )  {
            return 11;
        }
        if( keyInt==48 )  {
            return 6;
        }
        if( keyInt==49 )  {
            return 7;
        }
        if( keyInt==50 )  {
            return 1;
        }
        if( keyInt==51 )  {
            return 8;
        }
        if( keyInt==52 )  {
            return 3;
        }
        if( keyInt==54 )  {
            return 4;
        }
        if( keyInt==55 )  {
            return 9;
        }
        if( keyInt==56 )  {
            return 2;
        }
        if( keyInt==57 )  {
            return 10;
        }
        try  {
            // MIDP game actions 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and FIRE. They map to
            // slots 1, 3, 4, 2 and 5, so they match keys 2, 4, 6, 8 and 5.
            int gameAction = this.getGameAction( backup );
            if( gameAction==1 )  {
                pointerPressed = true;
                return 1;
            }
            if( gameAction==2 )  {
                pointerPressed = true;
                return 3;
            }
            if( gameAction==5 )  {
                pointerPressed = true;
                return 4;
            }
            if( gameAction==6 )  {
                pointerPressed = true;
                return 2;
            }
            if( gameAction!=8 )  {
                return 0;
            }
            pointerPressed = true;
        } catch( Exception ex )  {
            return 0;
        }
        return 5;
    }  //  end - keyToAction()

    static void resetSelectKey () {
        GameCanvas.selectPressed = false;
        keyPending[5] = 0;
    }

    /**
     * Runs once per frame and also right after each key press. It copies each counter into
     * keyStates, clears released (negative) slots, and counts held slots up to 126.
     */
    private static void updateKeyStates ()  {
        GameCanvas.selectPressed = false;
        // Select counts as pressed only at counter 1 (just pressed) or -1 (released after a single
        // count), so holding it does not repeat.
        if( keyPending[5]==1 || keyPending[5]==-1 )  {
            GameCanvas.selectPressed = true;
        }
        for( int i=0; i<15; i++ )  {
            keyStates[i] = keyPending[i];
            if( keyPending[i]!=0 )  {
                if( keyPending[i]<0 )  {
                    keyPending[i] = 0;
                    continue;
                }
                if( keyPending[i]<126 )  {
                    byte by = keyPending[i];
                    keyPending[i] = (byte) (by + 1);
                    // Slots 13 and 14 are negated after counting up. A press therefore reads as
                    // positive once, then as negative for one frame, and then clears. Example: a
                    // press gives pending 1, keyStates 1 and pending -2, then keyStates -2 and
                    // pending 0. This is why callers test keyStates[13] and [14] for < 0.
                    if( i >= 13 )  {
                        keyPending[i] = (byte) ((by + 1) * -1);
                    }
                }
            }  //  end - if( keyPending[i]!=0 )
        }  //  end - for( int i=0; i<15; i++ )
    }  //  end - updateKeyStates ()

    private static void clearKeyStates ()  {
        for( int i=0; i<15; i++ )  {
            keyStates[i] = 0;
            keyPending[i] = 0;
        }
    }

    /**
     * Draws one menu item. The branches below pick a string id, a literal string or an icon frame,
     * or draw the item themselves; the shared code at the end draws whichever was chosen.
     */
    static void drawMenuEntry( Graphics graphics, int item, int centerFlag, int rightFlag, int x, int y )  {
        int iconFrame = -1;
        int textId = -1;
        String str = null;
        int menuState = GameCanvas.actors[7].state;
        int palette = 0;
        int anchor;
        // A flag of 255 chooses the anchor. 17, 24 and 20 are the MIDP Graphics combinations of
        // top with horizontal centre, right or left.
        if( centerFlag==255 )  {
            anchor = 17;
        } else if( rightFlag==255 )  {
            anchor = 24;
        } else  {
            anchor = 20;
        }
        graphics.setClip( 0, 0, 240, 320 );
        if( menuState==27 && item==1 )  {
            iconFrame = 39;
        } else if( menuState==29 && item==2 )  {
            iconFrame = 40;
        } else if( menuState==26 && item==2 )  {
            iconFrame = ResourceLoader.iconIndex & 0xFF;
        } else  {
            switch( GameCanvas.screenState )  {
            case 15:  {
                ResourceLoader character = GameCanvas.characters[0];
                switch( nextScreen )  {
                case 27:  {
                    // Items 20 to 23, 24 to 27 and 33 to 36 are groups of four rows offset by
                    // cardSlots[0]. Example: cardSlots[0] = 2 and item 21 give slot 3 in
                    // cycleIndices.
                    int slot = item + GameCanvas.cardSlots[0];
                    if( item >= 20 && item<=23 )  {
                        slot -= 20;
                        textId = 203 + cycleIndices[slot];
                        break;
                    }
                    if( item >= 24 && item<=27 )  {
                        slot -= 24;
                        Engine.drawIcon( graphics, GameCanvas.cycleIndices[slot], x, y, 64695 );
                        break;
                    }
                    if( item >= 33 && item<=36 )  {
                        slot -= 33;
                        palette = 1;
                        // Stat 26 goes through formatNumber, while every other stat in this group
                        // is shown as a plain integer.
                        if( GameCanvas.cycleIndices[slot]==26 )  {
                            str = formatNumber( character.stats[26] );
                            break;
                        }
                        str = Integer.toString( character.stats[ GameCanvas.cycleIndices[slot] ] );
                        break;
                    }

                    switch (item) {
                        case 19:
                            str = GameCanvas.statusText;
                            break;
                        case 28:
                            iconFrame = 84 + character.stats[0];
                            break;
                        case 29:
                            iconFrame = 79;
                            break;
                        case 30:
                            iconFrame = 92;
                            break;
                        case 31:
                            iconFrame = 62;
                            break;
                        case 32:
                            iconFrame = 95;
                            break;
                        case 37:
                            palette = 1;
                            str = Engine.formatName( character.stats[27] );
                            break;
                        case 38:
                            textId = 576;
                            break;
                        case 39:
                            str = Integer.toString( character.stats[31] );
                            break;
                        case 40:
                            str = Integer.toString( character.stats[32] );
                            break;
                        case 41:
                            str = Integer.toString( character.stats[33] );
                            break;
                        case 42:
                            // Copies the character's flag 15 into the cached actor's owner sheet
                            // before drawing, so the portrait's dimming follows that flag.
                            GameCanvas.actorCache[0].owner.dimmed = character.flags[15];
                            GameCanvas.actorCache[0].owner.draw( graphics, 0, 0, x, y, 0, 0, 0 );
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 28:
                    if( menuState==20 )  {
                        palette = 1;
                        switch( item )  {
                        case 8:
                            palette = 0;
                            textId = 514;
                            break;
                        case 9:
                            textId = 563;
                            break;
                        case 10:
                            textId = 515;
                            break;
                        default:
                            break;
                        }

                    } else  {
                        ResourceLoader member = GameCanvas.characters[ ResourceLoader.menuSlots[ GameCanvas.cardSlots[0] ] ];
                        switch( item )  {
                        case 3:
                            iconFrame = 84 + member.stats[0];
                            break;
                        case 4:
                            if( menuState==21 )  {
                                palette = 1;
                            }
                            textId = member.stats[1];
                            break;
                        case 5:
                            ResourceLoader.drawActor( graphics, member, x - 12, y );
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                case 26:
                    if( menuState==13 )  {
                        switch( item )  {
                        case 12:
                            textId = 549;
                            break;
                        case 13:  {
                            palette = 1;
                            int cardName = ResourceLoader.cardName( ResourceLoader.selectedIndex );
                            // A negative card name leaves the row as an empty string rather than
                            // skipping it, so the shared code still draws it and resets the clip.
                            if( cardName < 0 )  {
                                str = "";
                            } else  {
                                str = GloftPSID.getString( 550 ) + " " + GloftPSID.getString( 406 + cardName );
                            }
                            break;
                        }
                        case 14:
                            palette = 1;
                            str = ResourceLoader.wrapText( ResourceLoader.selectedText, 204 );
                            break;
                        case 15:
                            if( ResourceLoader.selectedIndex>=0 )  {
                                // The measured size is used as a square: the frame is drawn
                                // centred on (x, y), with a one-pixel black border around the
                                // sprite.
                                int size = GameCanvas.background.measureText( ResourceLoader.selectedIndex );
                                int left = x - (size >> 1);
                                int top = y - (size >> 1);
                                graphics.setColor( 0 );
                                graphics.drawRect( left, top, size + 1, size + 1 );
                                drawSprite( GameCanvas.background, ResourceLoader.selectedIndex, left + 1, top + 1 );
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                default:
                    break;
                }
                break;
            }
            case 14:
                switch( item )  {
                case 0:
                    clearScreen();
                    graphics.drawImage( GameCanvas.backdropImage, 0, 160, 6 );
                    break;
                case 1:
                case 2:
                case 6:
                case 7:
                case 9:
                case 11:
                    break;
                default:  {
                    int frame = 22;
                    // Items other than 0 and the skipped ones are owner indicators, with owner =
                    // item - 3.
                    int owner = item - 3;
                    int readyCount = 0;
                    // Counts this owner's cards (indices 9 down to 0) that are flagged active and
                    // ready in the ResourceLoader card arrays.
                    for( int card = 9; card>=0; card-- )  {
                        if( ResourceLoader.cardOwners[card]==owner && ResourceLoader.cardActive[card]==1 && ResourceLoader.cardReady[card]==1 )  {
                            readyCount++;
                        }
                    }
                    // The current owner (subState) gets frame 23. An owner with no ready cards
                    // gets frame 96, which is drawn from sheet 3. Any other owner gets frame 22.
                    if( GameCanvas.subState==owner )  {
                        frame = 23;
                    } else if( readyCount==0 )  {
                        frame = 96;
                    }
                    if( frame==96 )  {
                        GameCanvas.spriteSheets[3].draw( graphics, 96, 0, x, y, 0, 0, 0 );
                    } else  {
                        GameCanvas.spriteSheets[2].draw( graphics, frame, 0, x, y, 0, 0, 0 );
                    }
                    // A marker appears when the card in eventParams[3] belongs to this owner and
                    // either autoFire is on or autoSaveDeadline is still ahead of currentTime.
                    if( GameCanvas.eventParams[3]>=0 && ResourceLoader.cardOwners[ GameCanvas.eventParams[3] ]==owner && (GameCanvas.autoFire || GameCanvas.autoSaveDeadline > currentTime) )  {
                        drawMarker( graphics, x, y - 8, frame==23 ? 110 : 103 );
                    } else if( frame==23 )  {
                        int[] bounds = { 0, 0, 0, 0 };
                        // The bounds are asked for with coordinates shifted left by 8. actors[2]
                        // is then placed at (bounds[0] + bounds[2]) >> 1, since + binds tighter
                        // than >>, and it moves to state 3 once its state-2 animation is done.
                        GameCanvas.spriteSheets[2].drawTo( bounds, frame, 0, x<<8, y<<8, 0, 0, 0 );
                        Sprite2 sprite2 = GameCanvas.actors[2];
                        sprite2.x = bounds[0] + bounds[2]>>1;
                        sprite2.y = bounds[1];
                        sprite2.draw( graphics );
                        sprite2.update();
                        if( sprite2.state==2 && sprite2.isDone() )  {
                            sprite2.setState( 3 );
                        }
                    }
                    //  Blink the highlight of the selected card's owner
                    if( owner==ResourceLoader.cardOwners[ GameCanvas.selectedSlot ] && (GameCanvas.frameCounter & 15L) < 11L )  {
                        GameCanvas.spriteSheets[2].draw( graphics, 26, 0, x, y, 0, 0, 0 );
                    }
                    if( owner==0 )  {
                        GameCanvas.spriteSheets[2].draw( graphics, 25, 0, x, y, 0, 0, 0 );
                    }
                    break;
                }
                }
                break;
            default:
                break;
            }
        }
        // A string id, when one was set, takes precedence over any literal string chosen above.
        if( textId>=0 )  {
            str = GloftPSID.getString( textId );
        }
        if( str!=null )  {
            GameCanvas.textRenderer.drawString( graphics, str, x, y, anchor, palette );
            graphics.setClip( 0, 0, 240, 320 );
        }
        if( iconFrame>=0 )  {
            GameCanvas.spriteSheets[3].draw( graphics, iconFrame, 0, x, y, 0, 0, 0 );
        }
    }  //  end - drawMenuEntry( Graphics, int, int, int, int, int )

    //  Moves the camera towards the current target waypoint, or picks a new one
    private static void updateCamera( ResourceLoader character )  {
        if( pendingScreen==5 )  {
            return;
        }
        int[] screenPos = new int[2];
        Engine.project( character.position[0], character.position[1], screenPos );
        short[] waypoint = null;
        if( screenState!=18 && nextScreen==1 )  {
            int dx = targetX - Engine.cameraX;
            int dy = targetY - Engine.cameraY;
            int distance;
            // The pan moves 22 units per call, with the direction in 8.8 fixed point. Example: dx
            // = 66, dy = 88 give a distance of 110, a direction of (153, 204) and a step of (13,
            // 17). Distances under 22 snap straight to the target, so the divisions never see
            // zero.
            if( (distance = GloftPSID.sqrt( (long) (dx * dx + dy * dy) )) >= 22 )  {
                int dirX = (dx << 8) / distance;
                int dirY = (dy << 8) / distance;
                int stepX = dirX * 22;
                int stepY = dirY * 22;
                Engine.cameraX += stepX >> 8;
                Engine.cameraY += stepY >> 8;
                return;
            }
            Engine.cameraX = targetX;
            Engine.cameraY = targetY;
            // When the pan is done, scripted play moves to screen 16. Otherwise it goes back to
            // the screen saved when the pan began (0 if none) and fires event 10 with that
            // waypoint's second value.
            if( scripted )  {
                pendingScreen = 16;
            } else  {
                if( returnScreen==-1 )  {
                    pendingScreen = 0;
                } else  {
                    pendingScreen = returnScreen;
                }
                if( targetWaypoint>=0 )  {
                    triggerEvent( 10, Engine.waypoints[targetWaypoint][1] );
                }
            }
            returnScreen = -1;
        } else if( nextScreen!=22 )  {
            int hit = Engine.hitTest( screenPos );
            targetWaypoint = -1;
            if( Engine.forceFocus || Engine.forcedIndex>=0 || hit!=-1 )  {
                targetWaypoint = Engine.forcedIndex>=0 ? Engine.forcedIndex : Engine.nearestPoint( screenPos );
                // A new pan starts only when the chosen waypoint's target (entries 2 and 3)
                // differs from the current target. The current nextScreen is saved in returnScreen
                // so it can be restored once the camera arrives.
                if( targetWaypoint!=-1 && ((waypoint = Engine.waypoints[targetWaypoint])[2]!=targetX || waypoint[3]!=targetY) )  {
                    targetX = waypoint[2];
                    targetY = waypoint[3];
                    returnScreen = nextScreen;
                    pendingScreen = 1;
                }
                // Forced focus jumps the camera straight to the waypoint instead of panning, or
                // sets the target to (-1, -1) when no waypoint was read. On screen 0 it also
                // resets the engine.
                if( Engine.forceFocus )  {
                    Engine.scrollOffset = -10000;
                    if( waypoint!=null )  {
                        targetX = waypoint[2];
                        targetY = waypoint[3];
                        Engine.cameraX = targetX;
                        Engine.cameraY = targetY;
                    } else  {
                        targetX = -1;
                        targetY = -1;
                    }
                    if( nextScreen==0 )  {
                        Engine.reset( true, true );
                    }
                }
            }
        }
    }  //  end - updateCamera( ResourceLoader )

    /**
     * Options screen: phase 1 builds the menu rows from consecutive string ids after firstLabel.
     * Later calls handle select and redraw; the method returns true when the last row (index
     * optionCount) is chosen.
     */
    private static boolean optionsMenu( int firstLabel, int phase )  {
        screenGraphics.setClip( 0, 0, 240, 320 );
        if( phase==1 )  {
            setupMenu( optionCount, 0, true );
            menuConfig[2] = firstLabel;
            menuConfig[3] = firstLabel + 1;
            for( int row = optionCount - 1; row>=0; row-- )  {
                menuLabels[row] = firstLabel + row + 2;
            }
            // Row 3 takes its label from the values block at labelOffset, not from the run of
            // consecutive ids.
            menuLabels[3] = firstLabel + labelOffset + 5;
            menuConfig[5] = -1;
            menuAnimating = false;
            // During setup nothing is drawn unless the screen is 5.
            if( screenState!=5 )  {
                return false;
            }
        }
        int selected = menuConfig[0];
        if( phase!=1 && selectPressed )  {
            if( selected==0 )  {
                GloftPSID.soundEnabled = !GloftPSID.soundEnabled;
                if( GloftPSID.soundEnabled )  {
                    // Turning sound on plays sound 16 looping (-1) when firstLabel is 16, and
                    // track 3 otherwise.
                    if( firstLabel==16 )  {
                        GloftPSID.playSound( 16, -1 );
                    } else  {
                        GloftPSID.playTrack( 3 );
                    }
                } else  {
                    GloftPSID.stopSound();
                }
            } else if( selected==optionCount )  {
                // Leaving restarts track 2 only if nothing is already playing.
                if( !GloftPSID.isPlaying() )  {
                    GloftPSID.playTrack( 2 );
                }
                return true;
            }
        }
        // Each row value is chosen from the block at firstLabel + labelOffset: an on/off pair for
        // sound and autoFire, and an indexed entry for optionLevel.
        menuValues[0] = ": " + GloftPSID.getString( GloftPSID.soundEnabled ? firstLabel + labelOffset : firstLabel + labelOffset + 1 );
        menuValues[1] = ": " + GloftPSID.getString( autoFire ? firstLabel + labelOffset : firstLabel + labelOffset + 1 );
        menuValues[2] = ": " + GloftPSID.getString( firstLabel + labelOffset + 2 + optionLevel );
        boolean onSplash = screenState==19 || screenState==5;
        if( onSplash )  {
            // Outside setup and full redraws, only the 24-pixel band from y = 270 holding the
            // splash text and cursor is repainted.
            if( phase!=1 && !fullRedraw )  {
                screenGraphics.setClip( 0, 270, 240, 24 );
            }
            drawSplash( backdropImage, 27, 120, 280, cursorPos, 276 );
            screenGraphics.setClip( 0, 0, 240, 320 );
        }
        menuStyles[1] = 117;
        menuStyles[2] = 117;
        updateMenu( false );
        drawMenu( screenGraphics, false, false, !onSplash );
        return false;
    }  //  end - optionsMenu( int, int )

    /**
     * Two-row mode menu. Choosing an enabled row sets selectedSlot (row 0 gives 4, row 1 gives 3)
     * and applies the mode; choosing row 1 returns true even when that row is disabled.
     */
    private static boolean modeMenu( int firstLabel, int phase )  {
        screenGraphics.setClip( 0, 0, 240, 320 );
        if( phase==1 )  {
            setupMenu( 1, 0, true );
            menuConfig[2] = 8;
            menuConfig[3] = 17;
            // The loop body runs once, for row 0; the second assignment leaves row 0's label at
            // firstLabel - 1.
            for( int row = 0; row>=0; row-- )  {
                menuLabels[0] = 22;
                menuLabels[0] = firstLabel + 0 - 1;
            }
            menuLabels[1] = 26;
            menuConfig[5] = -1;
            if( screenState!=5 )  {
                return false;
            }
        }
        int selected = menuConfig[0];
        boolean apply = false;
        if( phase!=1 && selectPressed )  {
            if( selected==0 && firstEnabled )  {
                selectedSlot = 4;
                if( firstEnabled )  {
                    apply = true;
                }
            } else if( selected==1 && secondEnabled )  {
                selectedSlot = 3;
                if( secondEnabled )  {
                    apply = true;
                }
            }
            if( apply )  {
                Engine.refresh = true;
                applyMode();
            }
            if( selected==1 )  {
                return true;
            }
        }
        if( screenState==19 || screenState==5 )  {
            if( phase!=1 && !fullRedraw )  {
                screenGraphics.setClip( 0, 270, 240, 24 );
            }
            drawSplash( backdropImage, 27, 120, 280, cursorPos, 276 );
            screenGraphics.setClip( 0, 0, 240, 320 );
        }
        updateMenu( false );
        // Disabled rows are drawn with style 117, the same style optionsMenu gives to its value
        // rows.
        menuStyles[0] = firstEnabled ? menuStyles[0] : 117;
        menuStyles[1] = secondEnabled ? menuStyles[1] : 117;
        drawMenu( screenGraphics, false, false, false );
        return false;
    }  //  end - modeMenu( int, int )

    //  Counts the remaining time down; state 33 is entered once it runs out
    private static void updateTimer ()  {
        int elapsed = (int) (System.currentTimeMillis() - lastTick);
        lastTick = System.currentTimeMillis();
        // Gaps that are negative or over 500 ms, such as clock changes or long stalls, count as
        // zero, so time is not lost in one jump.
        if( elapsed < 0 || elapsed > 500 )  {
            elapsed = 0;
        }
        // The first nonzero tick while timeLeft still equals timeLimit is taken as the start of
        // the countdown.
        if( elapsed!=0 && timeLeft==timeLimit )  {
            startJukebox( modeTimed );
        }
        timeLeft -= elapsed;
        if( timeLeft < 0 )  {
            screenState = 33;
        }
    }

    /**
     * Formats timeLeft as minutes and two-digit seconds. Example: 65000 ms gives "1:05", and
     * 600000 gives "10:00".
     */
    private static String formatTimeLeft ()  {
        String minutes = "" + timeLeft / 1000 / 60;
        String prefix = minutes + ":";
        int seconds = timeLeft / 1000 % 60;
        return prefix + (seconds < 10 ? "0" + seconds : "" + seconds);
    }

    /**
     * Checks modeStored before modeTimed, so if the two were equal the stored value would be
     * returned. Any other mode gives -1.
     */
    private static byte jukeboxValueFor( int mode )  {
        if( mode==modeStored )  {
            return Jukebox.storedValue;
        }
        if( mode==modeTimed )  {
            return (byte) Jukebox.readValue();
        }
        return -1;
    }

    /**
     * Only modeTimed starts the jukebox; updateTimer passes that mode on the first counted tick.
     */
    private static void startJukebox( int mode )  {
        if( mode==modeTimed )  {
            Jukebox.start();
        }
    }

}  //  end - public final class GameCanvas extends Canvas implements Runnable
