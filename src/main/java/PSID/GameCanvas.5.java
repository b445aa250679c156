/*
 * Draws a 240x320 HUD, soft keys, a blinking corner frame, a scrolling banner, a paged message box
 * and guidance cursors, all from shared static state. The dirtyFlags bits pick which HUD regions
 * paintHud repaints, and each region clears its own bits once drawn. enqueueMessage fills an
 * eight-slot ring of wrapped messages, and drawMessageBox shows the head message each frame.
 * drawMessageBox sizes and pages that message through measureText and findLineBreak, which share
 * lineBreaks, maxLineChars, lineCount and selectedLine, so each layout must be measured just
 * before it is used. The finished flag marks a banner or message as active, which keeps
 * isInteractive false, and eventReady is raised when one ends or a cursor is drawn.
 */
package PSID;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member shown is static, so all callers share one HUD, banner and message state whatever
 * instance is used.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Click, stand, left and right frames are consecutive, so drawCursor turns (flag - 103) * 2
     * into the index of a dx,dy pair in cursorOffsets.
     */
    private static final int CURSOR_CLICK    = 103;
    private static final int CURSOR_STAND    = 104;
    private static final int CURSOR_LEFT     = 105;
    private static final int CURSOR_RIGHT    = 106;

    /**
     * Lies outside the 103..106 run; drawCursor maps it to CURSOR_CLICK before indexing
     * cursorOffsets.
     */
    private static final int CURSOR_TARGET   = 110;

    private static final int MENU_SCREEN         = 0;

    /**
     * Ring capacity; one slot always stays empty so that queueHead == hoverState can mean an empty
     * ring, which leaves room for at most seven queued messages.
     */
    private static final int MAX_MESSAGE = 8;

    static byte[] dataBytes;
    static long startTime;
    static int screenState;
    /**
     * The message box uses [0] as the box centre y, [1] as the lineBreaks entry count, [3] as the
     * half height (negative forces a new layout), [5] as the first row shown and [6] as the
     * lineBreaks index ending the page.
     */
    static int[] slotIds;
    static Frame[][] spriteSheets;
    static Actor[] actors;
    static Sprite[] animations;
    static Frame[] sprites2;
    static Sprite[] cachedLayers;
    static Frame background;
    static int[] intParams;
    static int currentScreen;
    static int actionTimer;
    static int menuMode;
    static int menuIndex;
    static int stepCount;
    static int focusSlot;
    static boolean loaded;
    static int phase;
    static Frame textRenderer;
    static int scrollX;
    static int delay;
    static boolean clearBackground;
    static int posX;
    static int posY;
    static int lastSelection;
    static boolean disabled;
    static int itemIndex;
    static int itemCount;
    /**
     * Bit 1 is the scene block, 2 the timer, 4 the level text, and 0x78 the bottom panel and soft
     * keys; paintHud clears each group after drawing it.
     */
    static int dirtyFlags;
    static int lastValue;
    static int cellX;
    static boolean flashActive;
    static int cellY;
    static boolean finished;
    /**
     * Starts at 240 in showBanner and drops by 27 on each drawBanner call; it also places the
     * sliding arrow.
     */
    static int bannerOffset;
    static String bannerText;
    static int bannerLines;
    static int delayTicks;
    static int choiceIndex;
    static String playerName;
    /**
     * Ring of wrapped texts; queueHead is the message on screen and hoverState the next free slot,
     * so equal indexes mean an empty ring.
     */
    static String[] messageQueue;
    static int[] messageSoundIds;
    static int queueHead;
    static int hoverState;
    static boolean dirty;
    static boolean boxStyle;
    /**
     * Filled by measureText with the position of each '\n' or ';' and then the message length, so
     * entry i ends row i.
     */
    static short[] lineBreaks;
    /**
     * Set by measureText to the row count of the tallest ';'-delimited page, not to a character
     * count.
     */
    static int maxLineChars;
    /**
     * Row index of the first row that starts with '+'; it is only valid while lineCount > 0.
     */
    static int selectedLine;
    static int lineCount;
    static int maxTicks;
    static long currentTime;
    static boolean autoFire;
    /**
     * Holds one dx,dy pair per cursor frame from CURSOR_CLICK upward, read by drawCursor.
     */
    static final byte[] cursorOffsets;
    static short[] eventParams;
    static boolean eventReady;
    static int currentScene;
    static boolean showHelp;
    static boolean debugMode;
    static boolean fullScreen;
    static Graphics screenGraphics;
    static byte[] keyStates;
    static long autoSaveDeadline;
    static boolean selectPressed;

    /**
     * Repaints only the regions whose dirtyFlags bits are set, except the centre clock, which is
     * redrawn on every call.
     */
    private static void paintHud(Graphics g) {

        if ( currentScreen == 21 ) {
            return;
        }

        drawFlashFrame( g );

        boolean hpChanged = false;

        g.setClip( 0, 0, 240, 320 );

        // draw time block
        if ( ( dirtyFlags & 2 ) != 0 ) {

            g.setColor( 0x18327B );
            g.fillRect( 0, 0, 120, 19 );

            // draw the timer
            String s = Stage.formatDuration( Stage.elapsedTime / 1000L * 60L, true );

            textRenderer.drawString( g, s, 22, 10, Graphics.VCENTER | Graphics.LEFT, 0 );
            sprites2[9].paintFrame( g, 43, 10, 10, 0, 0, 0 );
        }

        // show scene/level
        if ( ( dirtyFlags & 1 ) != 0 ) {

            g.setColor( 0x18327B );
            g.fillRect( 0, 19, 120, 18 );

            textRenderer.drawString( g, GloftPSID.getString(191 + focusSlot), 22, 26, Graphics.VCENTER | Graphics.LEFT, 0 );
            sprites2[9].paintFrame( g, 42, 10, 28, 0, 0, 0 );
        }

        // The value is clamped to zero so that the level lookups and the bar width never see a
        // negative amount.
        int curReservePoint = actors[0].stats[26];
        if ( curReservePoint < 0 ) {
            curReservePoint = 0;
        }

        if ( ( dirtyFlags & 4 ) != 0 ) {

            g.setColor( 0x18327B );
            g.fillRect( 120, 0, 120, 37 );

            textRenderer.drawString( g, GloftPSID.getString(Actor.getLevelNameId(26, curReservePoint)), 237, 26, Graphics.VCENTER | Graphics.RIGHT, 0 );
            sprites2[9].paintFrame( g, 44, 224, 9, 0, 0, 0 );
        }

        if ( ( dirtyFlags & 7 ) != 0 ) {

            // All three top bits are cleared together, after each block has had its turn, and the
            // border is redrawn whenever any of them was repainted.
            dirtyFlags &= ~7;

            // draw upper border line
            g.setColor( 0x8080FF );
            g.fillRect( 0, 37, 240, 1 );
        }

        String s2 = formatTime();

        // measureString sets Frame.stringWidth and Frame.stringHeight, which the fill below reads,
        // so it must come first; the fill adds a 2 px margin on each side.
        textRenderer.measureString( s2 );

        // draw time background
        g.setColor( 0x18327B );
        g.fillRect( 120 - Frame.stringWidth / 2 - 2, 10 - Frame.stringHeight / 2 - 2, Frame.stringWidth + 4, Frame.stringHeight + 4 );

        textRenderer.drawString( g, s2, 120, 10, Graphics.HCENTER | Graphics.VCENTER, 0 );

        // bottom panel with the level bar
        if ( ( dirtyFlags & 0x78 ) != 0 ) {

            g.setColor( 0x18327B );
            g.fillRect( 0, 279, 240, 41 );

            // draw upper border line
            g.setColor( 0x8080FF );
            g.fillRect( 0, 278, 240, 1 );

            int[] iValues = {0, 0, 0};

            // iValues gets the current level's lower and upper bound and a count of full levels;
            // with {100, 200, 3} and a value of 150 the bar below is 27 + 50*9/100 = 31 px, capped
            // at 76.
            Actor.getLevelRange( 26, curReservePoint, iValues );

            // bar width: 9 pixels per full level plus the part of the current one
            int iPixelHpWidth = Math.min( iValues[2] * 9 + (curReservePoint - iValues[0]) * 9 / (iValues[1] - iValues[0]), 76 );

            // draw shadow
            g.setColor( 0x000000 );
            g.fillRect( 93, 289, 76, 9 );

            // draw panel
            g.setColor( 0x3B8AE1 );
            g.fillRect( 92, 288, 76, 9 );

            g.setColor( 0xFFFFFF );
            g.fillRect( 92, 289, iPixelHpWidth, 7 );

            textRenderer.drawString( g, GloftPSID.getString(201), 91, 288, Graphics.RIGHT | Graphics.TOP, 0 );

            // When the value changed, the marker is drawn at the bar end and hpChanged re-arms bit
            // 8 after the panel bits are cleared, so the panel repaints once more on the next
            // call.
            if ( lastValue != curReservePoint ) {
                cachedLayers[20].paint( g, 92 + iPixelHpWidth, 289, 33 );
                cachedLayers[20].update();

                hpChanged = true;

                lastValue = curReservePoint;
            }

            String label = GloftPSID.getString(202) + formatNumber(curReservePoint);

            textRenderer.drawString( g, label, 168, 306, Graphics.RIGHT | Graphics.TOP, 0 );
        }

        // draw the round gauge
        if ( delay >= 0 &&
                currentScreen != 3 &&
                currentScreen != 4 &&
                currentScreen != 14 &&
                currentScreen != 88 &&
                currentScreen != 67 &&
                currentScreen != 75 ) {

            // clipRect only narrows the current clip, so setClip is reset before each half;
            // otherwise the black half would be intersected with the blue half's rectangle.
            if ( ( dirtyFlags & 0x78 ) == 0 && cachedLayers[21].animation != 35 ) {
                g.setClip( 0, 38, 240, 240 );
            }
            else {
                g.setClip( 0, 0, 240, 320 );
            }

            // Each unit of delay blackens 4 rows from the top; with delay 3 the black part covers
            // rows 273..284 and the blue part rows 285..316.
            int endHeight = 4 * delay;

            // draw the completed part
            g.clipRect( 0, 273 + endHeight, 45, 44 );
            g.setColor( 0x148EE8 );
            g.fillArc( 0, 273, 45, 44, 0, 360 );

            if ( ( dirtyFlags & 0x78 ) == 0 && cachedLayers[21].animation != 35 ) {
                g.setClip( 0, 38, 240, 240 );
            }
            else {
                g.setClip( 0, 0, 240, 320 );
            }

            // draw the remaining part (black)
            g.clipRect( 0, 273, 45, endHeight );
            g.setColor( 0x000000 );
            g.fillArc( 0, 273, 45, 44, 0, 360 );

            if ( ( dirtyFlags & 0x78 ) == 0 && cachedLayers[21].animation != 35 ) {
                g.setClip( 0, 38, 240, 240 );
            }
            else {
                g.setClip( 0, 0, 240, 320 );
            }

            // The gauge animation is painted at its current frame and then advanced, so it steps
            // once per call.
            cachedLayers[21].frames.paintAnimFrame( g, cachedLayers[21].animation, cachedLayers[21].frameIndex, 51, 320, 0, 0, 0 );
            cachedLayers[21].update();

            // restore clip
            g.setClip( 0, 0, 240, 320 );
        }

        // update soft key texts
        if ( ( dirtyFlags & 0x78 ) != 0 || cachedLayers[21].animation == 35 ) {
            // Runs after the panel has been cleared and refilled above, so the soft-key labels are
            // drawn on top of the new background.
            selectSoftKeys();
        }

        // flip speaking/transparent button
        if ( cellX == -127 ) {

            // Bit 0x100 of Actor.flags picks the animated pair; drawMessageBox clears this bit
            // when a boxed message is laid out.
            int flipMode = (Actor.flags & 0x100) == 256 ? 1 : 0;
            Sprite speakButton = cachedLayers[5];
            Sprite transButton = cachedLayers[6];

            if ( ( dirtyFlags & 0x78 ) == 0 && flipMode == 0 && speakButton.animation != 1 ) {

                g.setClip( 0, 38, 240, 240 );
            }
            else {

                g.setClip( 0, 0, 240, 320 );
            }

            // fill empty space
            if ( flipMode != 0 || speakButton.animation == 1 ) {

                g.setColor( 0x18327B );
                g.fillRect( 167, 279, 86, 43 );

                // draw upper border line
                g.setColor( 0x8080FF );
                g.fillRect( 167, 278, 86, 1 );
            }

            if ( flipMode != 0 ) {

                speakButton.setAnimation( 1 );
                speakButton.frames.paintAnimFrame( g, 1, speakButton.frameIndex, 210, 320, 0, 0, 0 );

                transButton.setAnimation( 5 );
                // This deliberately uses speakButton.frameIndex so that both buttons stay on the
                // same frame, and only speakButton is advanced.
                transButton.frames.paintAnimFrame( g, 5, speakButton.frameIndex, 210, 320, 0, 0, 0 );

                speakButton.update();
            }
            else {

                speakButton.setAnimation( 0 );
                speakButton.frames.paintAnimFrame( g, 0, 0, 210, 320, 0, 0, 0 );

                transButton.setAnimation( 4 );
                transButton.frames.paintAnimFrame( g, 4, 0, 210, 320, 0, 0, 0 );
            }

            // restore clip
            g.setClip( 0, 0, 240, 320 );
        }

        // Bits 0x78 are cleared last because the gauge, soft-key and button steps above test them
        // during the same call.
        if ( ( dirtyFlags & 0x78 ) != 0 ) {

            dirtyFlags &= ~0x78;

            if ( hpChanged ) {
                dirtyFlags |= 8;
            }
        }
    }

    /**
     * Inserts separators from the right so that earlier positions stay valid; 1234567 gets ',' at
     * 4 and then at 1, giving "1,234,567". With fullScreen set, values under 10000 keep no
     * separator.
     */
    private static String formatNumber(int iValue) {

        StringBuffer buffer = new StringBuffer();

        buffer.append( iValue );

        // add group delimiters, unless disabled for numbers below 10000
        if ( !fullScreen || iValue >= 10000 ) {

            int idx = buffer.length()-3;

            while (idx > 0) {
                // showHelp takes precedence over debugMode, and ',' is used when neither is set.
                if ( showHelp ) {

                    buffer.insert( idx, '.' );
                }
                else if ( debugMode ) {

                    buffer.insert( idx, ' ' );
                }
                else {

                    buffer.insert( idx, ',' );
                }

                idx -= 3;
            }
        }

        return buffer.toString();
    }

    /**
     * A non-negative string id draws a text key, -1 draws nothing, and other negative codes draw
     * icon frames; -127 draws nothing but is still stored in cellX.
     */
    private static void selectSoftKeys() {

        int left, right;

        left = right = -1;

        // actionTimer overrides the current screen whenever it is not -1.
        switch ( ( actionTimer == -1 ) ? currentScreen : actionTimer ) {

        case MENU_SCREEN:

            left = -127;

            // falls through
        case 17:
        case 18:

            right = 508;
            break;

        case 1:

            left = -127;

            if ( disabled ) {

                right = 508;
            }
            break;

        case 3:
        case 4:
        case 14:
        case 26:
        case 27:
        case 28:
        case 78:
        case 88:

            left = -21;
            break;

        case 30:
        case 31:
        case 90:

            left = -21;
            right = 590;
            break;

        default:
            break;
        }

        drawSoftKeys( left, right );
    }

    /**
     * Despite the parameter names, left is drawn at the right edge and right at the left edge, and
     * drawing always goes to screenGraphics rather than to the caller's Graphics.
     */
    private static void drawSoftKeys( int left, int right ) {

        // save current key
        cellX = left;

        // key drawn at the right edge
        if ( left >= 0 ) {

            textRenderer.drawString( screenGraphics, GloftPSID.getString(left), 225, 309, Graphics.RIGHT | Graphics.TOP, 0 );

            if ( sprites2 != null && sprites2[9] != null ) {

                sprites2[9].paintAnimFrame( screenGraphics, 31, 0, 234, 317, 0, 0, 0 );
            }
        }
        else if ( left != -127 && left < -1 && sprites2 != null && sprites2[3] != null ) {

            // negative codes are icons
            sprites2[3].paintAnimFrame( screenGraphics, -left, 0, 210, 293, 0, 0, 0 );
        }

        // key drawn at the left edge
        if ( right >= 0 ) {

            textRenderer.drawString( screenGraphics, GloftPSID.getString(right), 15, 309, Graphics.LEFT | Graphics.TOP, 0 );

            if ( sprites2 != null && sprites2[9] != null ) {

                sprites2[9].paintAnimFrame( screenGraphics, 31, 0, 8, 317, 0, 0, 0 );
            }
        }
        else if ( right < -1 && sprites2 != null && sprites2[3] != null ) {

            sprites2[3].paintAnimFrame( screenGraphics, -right, 0, -1, 293, 0, 0, 0 );
        }
    }

    /**
     * Turning the flash on restarts a 40-call countdown in cellY, during which drawFlashFrame
     * shows frame 97 before switching to 98.
     */
    public static void setBlinking(boolean flashActive) {

        if (flashActive) {

            cellY = 40;
        }

        GameCanvas.flashActive = flashActive;
    }

    /**
     * Drawn only on screens up to 18; each corner bracket is a 17x3 horizontal bar joined to a
     * 3x14 vertical bar.
     */
    private static void drawFlashFrame(Graphics g) {

        if ( !flashActive || currentScreen > 18 ) {
            return;
        }

        // corner brackets: x, y, width, height
        short[] arrows =
        {
            7,   45, 17, 3,
            7,   48,  3, 14,

            216, 45, 17, 3,
            230, 48,  3, 14,

            7,   268, 17, 3,
            7,   254,  3, 14,

            216, 268, 17, 3,
            230, 254,  3, 14
        };

        g.setClip( 0, 0, 240, 320 );

        g.setColor(0xFF0000);
        for ( int idx = 0; idx < arrows.length; idx += 4 ) {

            g.fillRect( arrows[idx], arrows[idx+1], arrows[idx+2], arrows[idx+3] );
        }

        int frame;
        if ( cellY > 0 ) {

            frame = 97;
            cellY--;
        }
        else {
            frame = 98;
        }

        cachedLayers[18].paint( g, 100, 45, frame );
        cachedLayers[18].update();
    }

    /**
     * Sets finished so that isInteractive stays false while the banner runs; measureText here also
     * rewrites lineBreaks and the other shared layout fields.
     */
    private static void showBanner(String text) {

        finished = true;

        bannerOffset = 240;

        bannerText = Actor.wrapText(text, 173);
        bannerLines = measureText(bannerText);

        // An animation of -1 resets the sliding arrow layer before its first paint.
        cachedLayers[17].animation = -1;

        if ( !disabled && currentScreen == MENU_SCREEN ) {

            actionTimer = 15;
        }
    }

    /**
     * With nothing pressed, the offset drops below -3240 after 129 decrements and the banner ends
     * on the 130th call. Select ends it from the 5th call on, once the offset has fallen from 240
     * to 132.
     */
    public static void drawBanner( Graphics g ) {

        // return if no message is active
        if ( bannerText == null ) {

            return;
        }

        if ( bannerOffset < -3240 || ( selectPressed && bannerOffset <= 132 ) ) {

            finished = false;
            bannerText = null;

            // selectPressed is cleared only when the offset is still at or above -4, which covers
            // an early dismissal by select.
            if ( bannerOffset >= -4 ) {
                selectPressed = false;
            }

            eventReady = true;

        } else {

            // update the text offset
            bannerOffset -= 27;

            g.setClip( 0, 172, 240, 99 );

            // dynamic height based on number of lines
            final int bannerHeight = 19 + bannerLines * 9 + (bannerLines - 1) * 5;
            // For 2 lines the box is 19 + 18 + 5 = 42 px high, Y_OFF is 21 and yStart is 46; at 5
            // lines yStart is 4 and the bottom edge is skipped.
            final int Y_OFF = (5 - bannerLines) * 7;

            final int yStart = 88 - bannerHeight;

            // draw background block
            g.setColor( 0, 40, 104 );
            g.fillRect( 0, 183 + yStart, 240, 88 );

            // draw box border edges
            g.setColor( 0xA06D23 );
            g.fillRect( 0, 183 + yStart, 240, 2 );
            g.fillRect( 0, 183 + yStart, 1, 88 );
            g.fillRect( 239, 183 + yStart, 1, 88 );
            if ( bannerLines < 5 ) {
                g.fillRect( 0, 269, 240, 2 );
            }

            sprites2[0].paintFrame( g, 0, -2, 172 + yStart, 0, 0, 0 );

            // draw the text
            textRenderer.drawPage( g, bannerText, 151, 231 + Y_OFF, Graphics.HCENTER | Graphics.VCENTER, 0 );

            cachedLayers[15].paint( g, 19, 199 + yStart, 0 );
            cachedLayers[15].update();

            // draw arrow only while it is on screen
            int arrowX = bannerOffset + 3105;
            if ( arrowX > -21 && arrowX < 261 ) {

                cachedLayers[17].paint( g, arrowX, 223 + Y_OFF, 91 );
                cachedLayers[17].update();
            }
        }
    }

    /**
     * Drops the message when the ring is full; for example, with queueHead 2 and hoverState 1,
     * next becomes 2 and the call returns. Boxed text wraps at 176 px, plain text at 206 px.
     */
    public static void enqueueMessage( String message, int ycursor, int iconFrame, boolean bOnlyGoldIcon ) {

        int next = hoverState + 1;
        if ( hoverState == MAX_MESSAGE - 1 ) {
            next = 0;
        }

        // if queue is full...
        if ( queueHead == next ) {
            return;
        }

        // lock player movement
        finished = true;

        messageQueue[hoverState] = Actor.wrapText(
                        message, bOnlyGoldIcon ? 176 : 206);
        messageSoundIds[hoverState] = iconFrame;

        // fill fixed variables only when we just activated the box
        if ( hoverState == queueHead ) {

            slotIds[0] = ycursor;
            slotIds[3] = -1;

            delayTicks = 0;

            boxStyle = bOnlyGoldIcon;
        }

        hoverState = next;

        if ( !disabled && currentScreen == MENU_SCREEN ) {

            actionTimer = 15;
        }
    }

    /**
     * Plays sound 9 for item kind 1 and sound 8 otherwise, only for the first message of a group
     * and never in scene 1 after selection 141; the message is always boxed at y 158.
     */
    private static void queueMessageWithSound(String s, int iconIdx) {

        // play a sound only for the first message of the group
        if ( hoverState == queueHead && ( currentScene != 1 || lastSelection != 141 ) ) {

            boolean bChoice = ( Actor.getItemKind(iconIdx) == 1 );

            GloftPSID.playSound( bChoice ? 9 : 8 );
        }

        enqueueMessage(s, 158, iconIdx, true);
    }

    /**
     * Returns true when no message is active or the last one was dismissed during this call, and
     * false while a message stays on screen.
     */
    public static boolean drawMessageBox( Graphics g ) {

        // return if no message is active
        if ( hoverState == queueHead ) {

            return true;
        }

        int icon = 0;

        int textX;
        int textOff;

        if ( !boxStyle ) {

            textX = dirty ? 115 : 12;
            textOff = 8;
        }
        else {

            textX = dirty ? 117 : 29;
            textOff = 12;
        }

        // reformat only if we are adding a new item
        if ( slotIds[3] < 0 ) {

            int maxRows = 0;

            // find the tallest page of the queued messages
            for ( int id = (queueHead == (MAX_MESSAGE-1)) ? 0 : (queueHead + 1); id != hoverState; id = (id == (MAX_MESSAGE-1)) ? 0 : (id + 1) ) {

                measureText(messageQueue[id]);
                if ( maxLineChars > maxRows ) {

                    maxRows = maxLineChars;
                }
            }

            slotIds[1] = measureText(messageQueue[queueHead]);

            if ( maxLineChars > maxRows ) {

                maxRows = maxLineChars;
            }

            // half height of the text area
            slotIds[3] = ( maxRows * 13 - 4 >> 1 ) + textOff;

            // set scroll position
            slotIds[5] = 0;
            slotIds[6] = findLineBreak(messageQueue[queueHead], slotIds[5], Math.min(slotIds[1], maxRows));

            if ( lineCount > 0 ) {

                choiceIndex = 0;
                playerName = "";
            }

            if ( boxStyle ) {

                Actor.flags &= ~0x100;
            }
        }

        if ( messageSoundIds[queueHead] >= 0 ) {

            // calculate icon size
            icon = background.getFrameWidth( messageSoundIds[queueHead] );
        }

        g.setClip( 0, 0, 240, 320 );

        if ( !boxStyle ) {

            // draw dialog border in normal style
            g.setColor( 0xFFFFFF );
            g.fillRect( 0, slotIds[0] - 6 - slotIds[3], 240, 12 + (slotIds[3] << 1) - 1 );

            g.setColor( 0x8DDCF1 );
            g.fillRect( 0, slotIds[0] + slotIds[3], 240, 4 );

            g.setColor( 0x000000 );
            g.drawLine( 0, slotIds[0] - 6 - slotIds[3], 240, slotIds[0] - 6 - slotIds[3] );
            g.drawLine( 0, slotIds[0] - 1 - slotIds[3], 240, slotIds[0] - 1 - slotIds[3] );
            g.drawLine( 0, slotIds[0] + slotIds[3] - 1, 240, slotIds[0] + slotIds[3] - 1 );
            g.drawLine( 0, slotIds[0] + 6 - 2 + slotIds[3], 240, slotIds[0] + 6 - 2 + slotIds[3] );
        }
        else {

            // draw dialog border in boxed style
            int headerH = Math.max( icon + 4 + 6, 16 );
            int y = slotIds[0] - 18 - slotIds[3] - headerH;

            Actor.drawBox( g, 17, y, 206, 18 + (slotIds[3] << 1) + headerH, 0xFFFFFF, 0x000000, 0 );
            g.setColor( 0x18327B );
            g.fillRect( 18, y+1, 204, 16 );

            g.setColor( 0x000000 );
            g.drawLine( 17, y+18-1, 223, y+18-1 );

            textRenderer.drawPage( g, GloftPSID.getString( 548 ), 120, y + 9 - 4, Graphics.TOP | Graphics.HCENTER, 0 );

            int rowY = y + (headerH + 18 - 16 + 4);

            // icon background
            g.setColor( 0x6EDFFC );
            g.fillRect( 23, rowY, 194, 16 );

            int speed = Actor.getItemKind(messageSoundIds[queueHead]);
            if ( speed >= 0 ) {

                String speedText = GloftPSID.getString( 550 ) + " " + GloftPSID.getString( 406 + speed );

                textRenderer.drawPage( g, speedText, 41 + icon, rowY + 8 - 4 + 1, Graphics.TOP | Graphics.LEFT, 1 );
            }
        }

        // draw the icon only if the message has one
        if ( messageSoundIds[queueHead] >= 0 ) {

            int x;
            int y;

            if ( !boxStyle ) {

                x = 3;
                y = 3 - slotIds[3] - icon + slotIds[0];

                g.setColor( 0x3B8AE1 );
                g.fillRect( 0, slotIds[0] - 6 + 1 - slotIds[3], 240, 4 );

                g.fillRect( 4, y, icon, icon );
            }
            else {

                x = 29;
                y = slotIds[0] - slotIds[3] - icon + 4 - 12 + 8;
            }

            drawSprite(background, messageSoundIds[queueHead], x + 1, y);

            g.setColor( 0x000000 );
            g.drawRect( x, y-1, icon + 1, icon + 1 );
        }
        else if ( !boxStyle ) {

            g.setColor( 0x3B8AE1 );
            g.fillRect( 0, slotIds[0] - 6 + 1 - slotIds[3], 240, 4 );
        }

        int textY = textOff + (slotIds[0] - slotIds[3]);
        int selY = textY;

        // draw selector related to player input in the box
        if ( lineCount > 0 && selectedLine >= slotIds[5] && selectedLine < slotIds[6] ) {

            int y = selY + ( selectedLine - slotIds[5] ) * 13;

            // separator line before a choice group that follows an empty row
            if ( selectedLine >= 2 && lineBreaks[selectedLine-1] == lineBreaks[selectedLine - 2] + 1 ) {

                g.setColor( 0x18327B );
                g.drawLine( 30, y - 8, 210, y - 8 );
            }

            // Choices are treated as consecutive rows starting at selectedLine, each 13 px below
            // the previous one.
            selY = y + choiceIndex * 13;

            g.setColor( 0x50B4E0 );
            g.fillRect( textX >> 1, selY - 3, 240 - textX, 15 );
        }

        // draw flashing cursor if the page is completed
        if ( delayTicks <= 0 ) {

            int x;
            int y;

            if ( !boxStyle ) {

                x = 224;
                y = 8;
            }
            else {

                x = 210;
                y = 9;
            }
            cachedLayers[19].paint( g, x, slotIds[0] + slotIds[3] - y, 0 );
            cachedLayers[19].update();
        }

        // delay before allowing user input
        delayTicks--;

        // render text
        textRenderer.drawPage( g, messageQueue[queueHead].substring( slotIds[5] > 0 ? lineBreaks[slotIds[5]-1]+1 : 0, lineBreaks[slotIds[6]]), textX, textY, (dirty ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP, 1 );

        // render selected row again over the selector
        if ( lineCount > 0 && selectedLine >= slotIds[5] && selectedLine < slotIds[6] ) {

            int curLine = selectedLine + choiceIndex;

            // With "Pick;+Yes\n+No", breaks are {4, 9, 13}, selectedLine is 1 and choiceIndex 1
            // picks row 2, giving the substring from 10 to 13, "+No".
            playerName = messageQueue[queueHead].substring( curLine > 0 ? lineBreaks[curLine-1]+1 : 0, lineBreaks[curLine] );
            textRenderer.drawPage( g, playerName, textX, selY, Graphics.TOP | Graphics.LEFT, 0 );
        }

        if ( delayTicks <= -3 ) {

            if ( lineCount > 0 && selectedLine >= slotIds[5] && selectedLine < slotIds[6] ) {

                // check up-key
                if ( keyStates[1] < 0 && choiceIndex > 0 ) {

                    choiceIndex--;

                    delayTicks = 0;

                    dirtyFlags |= 0x78;
                }
                // check down-key
                else if ( keyStates[2] < 0 && choiceIndex < lineCount-1 ) {

                    choiceIndex++;

                    delayTicks = 0;

                    dirtyFlags |= 0x78;
                }
            }

            // if select is pushed and the last page is shown
            if ( selectPressed && slotIds[6] == slotIds[1]-1 ) {

                delayTicks = 0;

                // first: kill current message
                messageQueue[queueHead] = null;

                // show the next message
                queueHead = ( queueHead == (MAX_MESSAGE-1) ? 0 : (queueHead + 1) );

                resetSelectKey();

                dirtyFlags |= 0x78;

                if ( queueHead == hoverState ) {

                    // no message is active anymore
                    finished = false;
                    dirty   = false;

                    eventReady = true;

                    return true;
                }

                slotIds[1] = measureText(messageQueue[queueHead]);

                // set scroll position
                slotIds[5] = 0;
                // The box height in slotIds[3] is not recomputed, so later messages of the group
                // reuse the first layout.
                slotIds[6] = findLineBreak(messageQueue[queueHead], slotIds[5], Math.min(slotIds[1], maxLineChars));

                if ( lineCount > 0 ) {

                    choiceIndex = 0;
                    playerName = "";
                }
            }

            // ...otherwise if there are more pages, scroll
            else if ( selectPressed && slotIds[6] < slotIds[1]-1 ) {

                // The next page starts after the break that ended the current one and is capped by
                // the rows that remain.
                slotIds[5] = slotIds[6] + 1;

                slotIds[6] = findLineBreak(messageQueue[queueHead], slotIds[5], Math.min(slotIds[1]-1 - slotIds[6], maxLineChars));

                delayTicks = 0;

                dirtyFlags |= 0x78;
            }
        }
        return false;
    }

    /**
     * Returns the lineBreaks index ending the page, stopping at the first ';' or after maxChar
     * rows. For breaks {1, 3, 5} of "A\nB;C", start 0 and maxChar 3 stop at 1, so the page is
     * "A\nB".
     */
    private static int findLineBreak(String msg, int start, int maxChar) {

        int idx = start;
        int end = start + maxChar - 1;

        while ( idx < end && msg.charAt(lineBreaks[idx]) != ';' ) {

            idx++;
        }

        return idx;
    }

    /**
     * Returns the number of lineBreaks entries, with the final entry always at the message length.
     * The last page counts one more row than its separators, because its final row has no
     * terminator.
     */
    private static int measureText(String msg) {

        maxLineChars = 0;

        // rows in the current page
        int lineLength = 0;

        int index = 0;

        int msgLen  = msg.length();
        lineCount = 0;

        // check if selectable text at the start of the row
        if ( msgLen > 0 && msg.charAt(0) == '+' ) {

            selectedLine = 0;
            lineCount++;
        }

        // search for '\n' or ';' separators...
        char c;
        for ( int idx = 0; idx < msgLen; idx++ ) {

            c = msg.charAt(idx);

            if ( c == '\n' || c == ';' ) {

                // save the separator position
                lineBreaks[index++] = (short)idx;

                lineLength++;

                // ';' ends a page
                if ( c == ';' ) {

                    if ( lineLength > maxLineChars ) {

                        maxLineChars = lineLength;
                    }

                    lineLength = 0;
                }

                // check if selectable text at the start of the row
                if ( idx < msgLen - 1 && msg.charAt(idx+1) == '+' ) {

                    if ( lineCount == 0 ) {
                        selectedLine = index;
                    }

                    lineCount++;
                }
            }
        }

        lineBreaks[index++] = (short)msgLen;

        if ( lineLength >= maxLineChars ) {

            maxLineChars = lineLength+1;
        }

        return index;
    }

    /**
     * Counts newlines plus one, so "" gives 1 and "a\nb" gives 2.
     */
    private static int countLines(String msg) {

        int count = 0;

        int idx = -1;

        do {

            idx = msg.indexOf('\n', idx + 1);

            count++;

        } while ( idx >= 0 );

        return count;
    }

    public static void drawCursor(Graphics g, int xc, int yc, int flag) {

        // eventReady is set before any early return, which makes drawEdgeMarker skip the rest of
        // the frame once any cursor call has run.
        eventReady = true;

        if ( maxTicks > 0 || !(screenState == 14 || eventParams[3] == focusSlot || eventParams[2] >= 0) ) {
            return;
        }

        if ( !isInteractive()  ) {

            return;
        }

        // Click and target cursors are kept at y 74 or lower on screen so that they stay below the
        // HUD band.
        if ( flag == CURSOR_CLICK || flag == CURSOR_TARGET ) {

            if ( yc < 74 ) {

                yc = 74;
            }
        }

        if ( screenState == 14 ) {

            g.setClip( 0, 0, 240, 320 );
        }

        else {

            g.setClip( 0, 38, 240, 240 );
        }

        // draw cursor
        cachedLayers[14].paint( g, xc, yc, flag );
        cachedLayers[14].update();

        // the target cursor shares the click cursor's offsets
        int cpointer = ( ( flag == CURSOR_TARGET ? CURSOR_CLICK : flag ) - CURSOR_CLICK ) << 1;

        byte dx = cursorOffsets[cpointer];
        byte dy = cursorOffsets[cpointer+1];

        if ( cpointer == 0 ) {
            g.clipRect( xc - 18, yc - 52, 36, 62 );
        }

        cachedLayers[15].paint( g, xc + dx, yc + dy, 0 );
        // The layer is not advanced here while a banner is active, since drawBanner also paints
        // and advances it.
        if ( bannerText == null ) {

            cachedLayers[15].update();
        }

        g.setClip( 0, 0, 240, 320 );
    }

    public static void drawIndicator(Graphics g, int xc, int yc) {

        // The indicator shows only in auto mode or after currentTime has passed autoSaveDeadline.
        if ( !autoFire && !( currentTime > autoSaveDeadline ) ) {

            return;
        }

        cachedLayers[16].paint( g, xc, yc, 0 );
        cachedLayers[16].update();
    }

    private static void drawTargetMarker(Graphics g) {

        if ( eventParams[2] < 0 ) {

            return;
        }

        int[] pos = Stage.getScreenPosition(eventParams[2]);

        // draw only while the target is on screen
        if ( pos != null && pos[0] > 0 && pos[0] < 240 &&
                pos[1] > 74 && pos[1] < 278 ) {

            drawCursor(g, pos[0] + eventParams[7], pos[1] - 16 + eventParams[8], eventParams[2] == Stage.currentTarget ? CURSOR_TARGET : CURSOR_CLICK);
        }
    }

    private static void drawEdgeMarker( Graphics g ) {

        // Skips when a cursor was already drawn, when there is no object, actor or target to point
        // at, or when the hint belongs to another slot and has no target.
        if ( eventReady || ( eventParams[0] < 0 && eventParams[1] < 0 && eventParams[2] < 0 ) || !( eventParams[3] == focusSlot || eventParams[2] >= 0 ) ) {
            return;
        }

        // No hint is needed once the player already has the hinted object, actor or target
        // selected.
        if ( ( eventParams[0] >= 0 && eventParams[0] == Stage.currentObject ) || ( eventParams[1] >= 0 && eventParams[1] == Stage.currentActor ) || ( eventParams[2] >= 0 && eventParams[2] == Stage.currentTarget ) ) {

            return;
        }

        if ( !isInteractive() ) {

            return;
        }

        short xPos = eventParams[5];
        short yPos = eventParams[6];

        int guidingArrow = CURSOR_CLICK;

        // check coordinates relative to camera
        int yCursor;

        if ( yPos < Stage.cameraY ) {

            yCursor = 39;

            guidingArrow = CURSOR_STAND;
        }
        else if ( yPos > Stage.cameraY + 240 ) {

            yCursor = 276;
        }
        else {

            yCursor = yPos - Stage.cameraY + 38;
        }

        int xCursor;

        // x is tested after y, so a side arrow replaces the top arrow; with cameraX 100 and xPos
        // 50, a left arrow is drawn at x 1.
        if ( xPos < Stage.cameraX ) {

            xCursor = 1;
            guidingArrow = CURSOR_LEFT;
        }
        else if ( xPos > Stage.cameraX + 240 ) {

            xCursor = 238;
            guidingArrow = CURSOR_RIGHT;
        }
        else {

            xCursor = xPos - Stage.cameraX + 0;
        }

        if ( guidingArrow != CURSOR_LEFT && guidingArrow != CURSOR_RIGHT ) {

            // keep the cursor away from the side borders
            if ( xCursor < 15 ) {

                xCursor = 15;

            }
            else if ( xCursor > 225 ) {

                xCursor = 225;
            }
        }
        else {

            // keep the side arrows inside the view vertically
            if ( yCursor < 54 ) {

                yCursor = 54;

            }
            else if ( yCursor > 262 ) {

                yCursor = 262;
            }
        }
        drawCursor( g, xCursor, yCursor, guidingArrow );
    }

    /**
     * True only on menu screen 0 or screen 16 in the right mode, or in screenState 14, while the
     * timed condition holds, no banner or message is active, and neither blocking state 18 nor
     * timer 16 applies.
     */
    private static boolean isInteractive() {
        if ( ( ( currentScreen == MENU_SCREEN && menuMode == 0 && actionTimer == -1 ) ||
                ( currentScreen == 16 && menuMode == 16 && !clearBackground ) ||
                screenState == 14 ) &&
            ( autoFire || currentTime > autoSaveDeadline ) &&
            // is any message active?
            !finished && screenState != 18 && actionTimer != 16 ) {

            return true;
        }

        return false;
    }
}
