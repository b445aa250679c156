/*
 * Runs the character creation and edit screen, plus a few buffer helpers, with all state held in
 * static fields. Each drawLevel call draws one frame and handles that frame's keys. The first
 * call, while cancelPending is false, builds the cached layers and the per-row limits. Later calls
 * reuse them. cellColors holds the chosen value for rows 0 to 5, limits holds row sizes and scroll
 * offsets, and nextState is the focused row, or 999 during multi-tap name entry, whose cursor
 * state lives in cardSlots. Confirmations go through drawOptionsMenu while Actor.dialogText is
 * set. Leaving the screen sets screenState and clears cancelPending, so the next entry rebuilds
 * everything.
 */
package PSID;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	static byte[][] tableData;
	static byte[] cycleIndices;
	static byte[] colorTable = new byte[ 43 ];
	static int[] entryIndexes;
	static int[] backupCounts;
	static final int[] defaultCounts;
	static long savedTime;
	/**
	 * Screen id written when this screen exits: 7 on teardown, 3 after the engine is started.
	 */
	static int screenState;
	/**
	 * Focused row index 0 to 5 on the selection screen, or 999 while the name is being typed.
	 */
	static int nextState;
	static boolean paused;
	static boolean musicOn2;
	static int[] stateValues;
	static byte[] rawData;
	static Sprite2[] backgroundSprites;
	static Sprite[] characterSprites;
	static Sprite[][] sprites;
	static byte[][] animInfo;
	static Actor[] actors;
	static Sprite2[] effectSprites;
	static Sprite[] sprites2;
	static Sprite2[] cachedLayers;
	static int currentScreen;
	static int stateTimer;
	static int stateStep;
	static int selection;
	static int subState;
	static int focusSlot;
	static boolean busy;
	static int colorPhase;
	static Sprite textRenderer;
	static boolean newGameRequested;
	static Image backdropImage;
	static boolean confirmFlag;
	static String statusText;
	/**
	 * Copy of the name text without the blinking '?' mark, so the mark never stays in the stored
	 * name.
	 */
	static String pendingLevelName;
	static int lastCharSet;
	/**
	 * True once drawLevel's one-time setup has run; each exit path resets it to false so the setup
	 * runs again.
	 */
	static boolean cancelPending;
	static int delay;
	static int viewX;
	static final int[] palette;
	static byte[] cellState;
	static byte[] cellFlags;
	static int cursorIndex;
	static int lastCursor;
	/**
	 * Chosen value per row, indexed by row number 0 to 5; each is copied into kevin.attributes at
	 * the end of an input frame.
	 */
	static int[] cellColors;
	/**
	 * Slots 0 to 5 hold the value count per row, 6 to 8 the scroll start for rows 1, 3 and 5, 9
	 * and 10 the arrow bob offset and its direction, and 11 whether name entry has wiped the
	 * default name.
	 */
	static int[] limits;
	static final int[] rowY;
	/**
	 * While set, drawLevel draws only the information panel and waits for select.
	 */
	static boolean showHud;
	static final byte[] charMap;
	static final short[] codeTable;
	static final byte[] defaultProfile;
	static final byte[][] layoutTable;
	static final short[][] labelIds;
	static int levelMode;
	static int dirtyFlags;
	static int delayTicks;
	static int pendingMode;
	static Graphics screenGraphics;
	static byte[] keyStates;
	static long frameCounter;
	static long accumulatedTime;
	static boolean selectPressed;
	static boolean gameActionPressed;
	/**
	 * In name entry, slot 2 is the cursor position, 3 the letter index inside the key's group, 4
	 * the time since the last key, and 5 the last key group, or -1 if no letter is pending.
	 */
	static int[] cardSlots;

	// Reads a big-endian long starting at the given offset
	static long readLong ( byte[] data, int offset )
	{
		// Each byte is masked with 0xff so its sign does not spread into the higher bits; offset +
		// 7 must be inside the array.
		return (long) (data[ offset + 0 ] & 0xff) << 56 | (long) (data[ offset + 1 ] & 0xff) << 48 | (long) (data[ offset + 2 ] & 0xff) << 40 | (long) (data[ offset + 3 ] & 0xff) << 32
				| (long) (data[ offset + 4 ] & 0xff) << 24 | (long) (data[ offset + 5 ] & 0xff) << 16 | (long) (data[ offset + 6 ] & 0xff) << 8 | data[ offset + 7 ] & 0xff;
	}

	private static boolean initBuffers ( boolean first, boolean second, boolean third )
	{
		// The three flags are ignored; the result is whatever allocateBuffers returns, which is
		// always false.
		return (GameCanvas.allocateBuffers());
	}

	/**
	 * Allocates each buffer only while it is null, so repeated calls keep the existing contents.
	 */
	static boolean allocateBuffers()
    {
		if (GameCanvas.cellState == null) GameCanvas.cellState = new byte[ 5391 ];
		if (GameCanvas.cellFlags == null) GameCanvas.cellFlags = new byte[ 5391 ];
		
		if (GameCanvas.entryIndexes == null) GameCanvas.entryIndexes = new int[ 7 ];
		
		return (false);
    }

	private static void clearCellFlags ( )
    {
		// Marks every cellState entry with -1; does nothing if the buffer has not been allocated
		// yet.
		if (GameCanvas.cellState != null) for (int i = 0; i < GameCanvas.cellState.length; i++) GameCanvas.cellState[ i ] = -1;
    }

	/**
	 * Draws a titled menu of nbOptions strings, starting at firstOptionStrIndex, with an optional
	 * wrapped help text taken from Actor.dialogText. It also moves cursorIndex on the two
	 * navigation keys and clears dialogText on select, which is how callers close the menu.
	 */
	private static void drawOptionsMenu ( Graphics g, int menuTitleStrIndex, int firstOptionStrIndex, int nbOptions )
    {
		final int menuX = 7, menuWidth = 226, menuOptionHeight = 18;
		String helpStr = null;
		int helpStrHeight = 0;
		
		if (Actor.dialogText != null) helpStr = Actor.wrapText( Actor.dialogText, 202 );
		// One blank line plus the wrapped lines, 13 pixels each; two help lines give 39 pixels.
		if (helpStr != null) helpStrHeight = (1 + countLines( helpStr )) * 13;
		
		// Title bar plus padding take 40 pixels. Example: 2 options and no help give 40 + 36 = 76.
		final int menuHeight = 40 + helpStrHeight + nbOptions * menuOptionHeight;
		// The shift binds looser than the minus, so this is 38 + (240 - height) / 2. For a height
		// of 76 that is 38 + 82 = 120.
		final int menuY = 38 + (240 - menuHeight >> 1);
		int y;
		int optionWidth = 0;
		
		// Separator sits just under the title bar and the help text.
		final int lineY = menuY + menuOptionHeight + helpStrHeight - 2;
		
		Actor.drawBox( g, menuX, menuY, menuWidth, menuHeight, 4231117, 0, 0 );
		g.setColor( 1585787 );
		g.fillRect( menuX + 1, menuY + 1, menuWidth - 2, menuOptionHeight );
		
		g.setColor( 3172793 );
		g.drawLine(menuX + 16, lineY, menuX + menuWidth - 16, lineY);
		
		// Restores the cursor saved by the caller in lastCursor, so reopening the menu keeps the
		// previous choice.
		if (GameCanvas.musicOn2 && GameCanvas.lastCursor >= 0) GameCanvas.cursorIndex = GameCanvas.lastCursor;
		
		GameCanvas.textRenderer.drawString( g, GloftPSID.getString( menuTitleStrIndex ), 240 / 2, menuY + 2 + 9 - 4, 17, 0 );
		
		y = menuY + menuOptionHeight + 9;
		
		if (helpStr != null)
		{
			GameCanvas.textRenderer.drawText( g, helpStr, 240 / 2, y, 17, 0 );
			y += helpStrHeight;
		}
		
		final int selectedOptionY = y + GameCanvas.cursorIndex * menuOptionHeight;
		
		// colorPhase >> 2 changes once every 4 increments, and & 7 keeps it inside the first 8
		// palette entries, so the highlight cycles colors.
		g.setColor( GameCanvas.palette[ GameCanvas.colorPhase >> 2 & 7 ] );
		g.fillRect( menuX + 1, selectedOptionY, menuWidth - 2, menuOptionHeight );
		
		y += 4;
		for (int i = 0; i < nbOptions; i++, y += menuOptionHeight)
		{
			GameCanvas.textRenderer.drawText( g, GloftPSID.getString( firstOptionStrIndex + i ), 240 / 2, y, 17, 0 );
			// Sprite.textWidth is set by the drawText call just above; the widest option sets the
			// cursor position.
			optionWidth = Sprite.textWidth > optionWidth ? Sprite.textWidth : optionWidth;
		}
		
		GameCanvas.cachedLayers[ 17 ].setAnim( 17 );
		// Positions are 8.8 fixed point. The shift binds last, so this is (90 - width / 2) << 8.
		GameCanvas.cachedLayers[ 17 ].posX = 90 - (optionWidth >> 1) << 8;
		GameCanvas.cachedLayers[ 17 ].posY = selectedOptionY - 5 << 8;
		GameCanvas.cachedLayers[ 17 ].paint( g );
		
		// Layer 19 is held back until delayTicks counts down to zero; cursor moves reset the count
		// so it shows at once.
		if (GameCanvas.delayTicks <= 0)
		{
			GameCanvas.cachedLayers[ 19 ].paintAt( g, 214, y - 8, 0 );
			GameCanvas.cachedLayers[ 19 ].update();
		}
		else GameCanvas.delayTicks--;
		
		// Returning right after a move means a select in the same frame does not close the menu.
		if (GameCanvas.keyStates[ 1 ] < 0 && GameCanvas.cursorIndex > 0)
		{
			GameCanvas.cursorIndex--;
			GameCanvas.delayTicks = 0;
			return;
		}
		
		if (GameCanvas.keyStates[ 2 ] < 0 && GameCanvas.cursorIndex < nbOptions - 1)
		{
			GameCanvas.cursorIndex++;
			GameCanvas.delayTicks = 0;
			return;
		}
		
		// Select is ignored for closing while screenState is 5.
		if (GameCanvas.selectPressed && 5 != GameCanvas.screenState) Actor.dialogText = null;
    }

	/**
	 * Draws and drives the creation screen: level 0 builds a new character with the name entry,
	 * any other level edits the existing one, limited to rows 2 to 5.
	 */
	private void drawLevel ( int level )
    {
		GameCanvas.levelMode = level;
		final Actor kevin = GameCanvas.actors[ 0 ];
		final Sprite2 sprite = GameCanvas.backgroundSprites[ 0 ];
		// Character sheets sit at animation 8 + 2 * character, so sprSheetIX is simply
		// attributes[0], 0 or 1.
		int animID = 8 + kevin.attributes[ 0 ] * 2;
		int sprSheetIX = (animID - 8) / 2;
		
		if (!GameCanvas.cancelPending)
		{
			GameCanvas.limits = new int[ 12 ];
			
			GameCanvas.cachedLayers[ 23 ] = new Sprite2( GameCanvas.sprites2[ 10 ], 0, 0, null );
			GameCanvas.cachedLayers[ 24 ] = new Sprite2( GameCanvas.sprites2[ 10 ], 0, 0, null );
			
			GameCanvas.cachedLayers[ 25 ] = new Sprite2( GameCanvas.sprites2[ 1 ], 0, 0, null );
			GameCanvas.cachedLayers[ 26 ] = new Sprite2( GameCanvas.sprites2[ 1 ], 0, 0, null );
			GameCanvas.cachedLayers[ 25 ].setAnim( 0 );
			GameCanvas.cachedLayers[ 26 ].setAnim( 1 );
			
			// Clears both characters' animation timers before the animation restart below.
			Actor.animTimers[ 0 ] = Actor.animTimers[ 1 ] = 0;
			
			if (level != 0)
			{
				// Editing starts from the character's current attributes; rows 1 and 3 store
				// positions found by searching charMap and codeTable.
				GameCanvas.cellColors[ 0 ] = kevin.attributes[ 0 ];
				for (int i = 0; i < GameCanvas.charMap.length; i++) if (GameCanvas.charMap[ i ] == kevin.attributes[ 3 ])
				{
					GameCanvas.cellColors[ 1 ] = i;
					break;
				}
				GameCanvas.cellColors[ 2 ] = kevin.attributes[ 6 ];
				// codeTable holds 23 entries of 3 shorts; only the first short of each entry is
				// matched.
				for (int i = 0; i < 23; i++) if (GameCanvas.codeTable[ i * 3 ] == kevin.attributes[ 7 ])
				{
					GameCanvas.cellColors[ 3 ] = i;
					break;
				}
				GameCanvas.cellColors[ 4 ] = kevin.attributes[ 4 ];
				GameCanvas.cellColors[ 5 ] = kevin.attributes[ 5 ];
				
				// Scrolls the 9-wide window so the current value is its last visible cell.
				// Example: value 12 gives start 4, window 4 to 12.
				if (GameCanvas.cellColors[ 3 ] >= 9) GameCanvas.limits[ 7 ] = GameCanvas.cellColors[ 3 ] - 9 + 1;
				if (GameCanvas.cellColors[ 5 ] >= 9) GameCanvas.limits[ 8 ] = GameCanvas.cellColors[ 5 ] - 9 + 1;
			}
			else
			{
				this.loadCardState( kevin );
				
				// Fills colorTable from defaultProfile only while its first byte is still 0.
				if (GameCanvas.levelMode == 0 && GameCanvas.colorTable[ 0 ] == 0) System.arraycopy( GameCanvas.defaultProfile, 0, GameCanvas.colorTable, 0, 43 );
			}
			
			kevin.setAnimation( 8 + kevin.attributes[ 0 ] * 2, 0, true );
			Actor.animTimers[ 0 ] = Actor.animTimers[ 1 ] = 0;
			
			// Level 0 starts on row 0; editing starts on row 2, because rows 0 and 1 cannot be
			// changed there.
			GameCanvas.nextState = level == 0 ? 0 : 2;
			GameCanvas.paused = true;
			
			GloftPSID.playSound( 12, -1 );
			
			GameCanvas.cachedLayers[ 23 ].setAnim( 0 );
			GameCanvas.cachedLayers[ 24 ].setAnim( 9 );
			
			int paragraphID = -1;
			
			if (GameCanvas.nextState == 3 || GameCanvas.nextState == 6) paragraphID = 5;
			if (GameCanvas.nextState == 4 || GameCanvas.nextState == 7) paragraphID = 2;
			if (GameCanvas.nextState == 5 || GameCanvas.nextState == 8) paragraphID = 4;
			
			if (paragraphID != -1)
			{
				final int nbEntries = 1 + GameCanvas.sprites[ sprSheetIX ][ 5 ].moduleCount / GameCanvas.animInfo[ sprSheetIX ][ 5 ];
				GameCanvas.cardSlots[ 0 ] = nbEntries;
				GameCanvas.cardSlots[ 1 ] = paragraphID;
			}
			
			// Row 0 has two values, the two characters. The other row sizes come from the current
			// character's sheet data.
			GameCanvas.limits[ 0 ] = 2;
			GameCanvas.limits[ 1 ] = 8 + 1;
			GameCanvas.limits[ 2 ] = GameCanvas.tableData[ sprSheetIX ].length / 3;
			GameCanvas.limits[ 3 ] = 23;
			GameCanvas.limits[ 4 ] = GameCanvas.sprites[ sprSheetIX ][ 5 ].moduleCount / GameCanvas.animInfo[ sprSheetIX ][ 5 ] - 1;
			GameCanvas.limits[ 5 ] = GameCanvas.sprites[ sprSheetIX ][ 5 ].paletteCount;
			
			// Arrow bob starts moving upward by 1 per frame.
			GameCanvas.limits[ 10 ] = 1;
			
			this.drawMenuScreen( level );
			
			GameCanvas.cancelPending = true;
		}
		
		// backdropImage holds the static rows, drawn by drawMenuScreen and redrawn by drawSlotRows
		// when a scroll window moves.
		GameCanvas.screenGraphics.drawImage( GameCanvas.backdropImage, 0, 0, 0 );
		
		if (level == 0 && GameCanvas.nextState != 999)
		{
			// Value marker x is 83 + 16 * (value - scroll start). Example: value 2 with start 0
			// gives 115.
			GameCanvas.sprites2[ 10 ].paintFrame( GameCanvas.screenGraphics, 10, 80 + 3 + 16 * (GameCanvas.cellColors[ 1 ] - GameCanvas.limits[ 6 + 0 ]), GameCanvas.rowY[ 1 ], 0, 0, 0 );
			GameCanvas.sprites2[ 10 ].paintFrame( GameCanvas.screenGraphics, 15, kevin.attributes[ 0 ] == 1 ? 80 + 3 + 22 : 80 + 3 - 9, 38 + 11, 0, 0, 0 );
			sprite.posX = 188 << 8;
		}
		else sprite.posX = 120 << 8;
		
		if (GameCanvas.nextState == 999) sprite.posY = 139 << 8;
		else sprite.posY = 104 << 8;
		
		sprite.source.currentPalette = kevin.paletteIndices[ 15 ];
		kevin.setPalette( sprite.source.palettes[ kevin.attributes[ 3 ] ] );
		sprite.paint( GameCanvas.screenGraphics );
		
		sprite.update();
		// cycleIndices[0] is a counter and the following entries are animation ids. With a length
		// of 4 the counter cycles 0, 1, 2 and picks entries 1 to 3 in turn.
		if (sprite.isAnimEnded())
		{
			GameCanvas.cycleIndices[ 0 ]++;
			GameCanvas.cycleIndices[ 0 ] %= GameCanvas.cycleIndices.length - 1;
			sprite.setAnim( GameCanvas.cycleIndices[ GameCanvas.cycleIndices[ 0 ] + 1 ] );
		}
		
		if (GameCanvas.nextState == 999)
		{
			// In name entry, layers 25 and 26 follow the character's position.
			GameCanvas.cachedLayers[ 25 ].posX = GameCanvas.cachedLayers[ 26 ].posX = sprite.posX;
			GameCanvas.cachedLayers[ 25 ].posY = GameCanvas.cachedLayers[ 26 ].posY = sprite.posY;
			
			GameCanvas.cachedLayers[ 25 ].paint( GameCanvas.screenGraphics );
			GameCanvas.cachedLayers[ 25 ].update();
			
			GameCanvas.cachedLayers[ 26 ].paint( GameCanvas.screenGraphics );
			GameCanvas.cachedLayers[ 26 ].update();
			
			GameCanvas.textRenderer.drawString( GameCanvas.screenGraphics, GameCanvas.statusText, 240 / 2, GameCanvas.rowY[ 3 ] + 38, 3, 0 );
		}
		else
		{
			GameCanvas.sprites2[ 10 ].paintFrame( GameCanvas.screenGraphics, 10, 80 + 3 + 16 * (GameCanvas.cellColors[ 3 ] - GameCanvas.limits[ 6 + 1 ]), GameCanvas.rowY[ 3 ], 0, 0, 0 );
			GameCanvas.sprites2[ 10 ].paintFrame( GameCanvas.screenGraphics, 10, 80 + 3 + 16 * (GameCanvas.cellColors[ 5 ] - GameCanvas.limits[ 6 + 2 ]), GameCanvas.rowY[ 5 ], 0, 0, 0 );
			
			if (Actor.dialogText == null)
			{
				// Row cursor is drawn only while no confirmation menu is open.
				GameCanvas.cachedLayers[ 23 ].paintAt( GameCanvas.screenGraphics, 31, GameCanvas.rowY[ GameCanvas.nextState ], 0 );
				GameCanvas.cachedLayers[ 23 ].update();
				
				// Rows 2 and 4 show layer 24 beside their label; odd rows show a scrolling strip
				// with bobbing end arrows.
				if (GameCanvas.nextState == 2 || GameCanvas.nextState == 4)
				{
					GameCanvas.cachedLayers[ 24 ].paintAt( GameCanvas.screenGraphics, 240 / 2 + 25, GameCanvas.rowY[ GameCanvas.nextState ], 9 );
					GameCanvas.cachedLayers[ 24 ].update();
				}
				else if (GameCanvas.nextState == 1 || GameCanvas.nextState == 3 || GameCanvas.nextState == 5)
				{
					GameCanvas.sprites2[ 10 ].paintFrame( GameCanvas.screenGraphics, 9, 80 + 3 + 16 * (GameCanvas.cellColors[ GameCanvas.nextState ] - GameCanvas.limits[ 6 + (GameCanvas.nextState >> 1) ]), GameCanvas.rowY[ GameCanvas.nextState ], 0, 0, 0 );
					GameCanvas.sprites2[ 10 ].paintFrame( GameCanvas.screenGraphics, 18, 80 + 3 - GameCanvas.limits[ 9 ], GameCanvas.rowY[ GameCanvas.nextState ], 0, 0, 0 );
					// Right arrow sits just past the last visible cell (3 cells for row 1, 9
					// otherwise), pushed out by the bob offset.
					GameCanvas.sprites2[ 10 ].paintFrame( GameCanvas.screenGraphics, 19, 80 + 3 + 16 * (GameCanvas.nextState == 1 ? 3 : 9) + GameCanvas.limits[ 9 ], GameCanvas.rowY[ GameCanvas.nextState ], 0, 0, 0 );
					
					GameCanvas.limits[ 9 ] += GameCanvas.limits[ 10 ];
					
					// Bob offset ping-pongs between 0 and 3: direction flips to -1 at 3 and back
					// to +1 at 0.
					if (GameCanvas.limits[ 9 ] >= 3) GameCanvas.limits[ 10 ] = -1;
					if (GameCanvas.limits[ 9 ] <= 0) GameCanvas.limits[ 10 ] = 1;
				}
				else GameCanvas.sprites2[ 10 ].paintFrame( GameCanvas.screenGraphics, 7, kevin.attributes[ 0 ] == 1 ? 80 + 3 + 22 : 80 + 3 - 9, 38 + 11, 0, 0, 0 );
				
				// Frame 117 of sprites2[3] is drawn 40 pixels above the character whenever
				// Actor.findItem rejects the current row 2 and row 0 pair.
				if (Actor.findItem( GameCanvas.cellColors[ 2 ], GameCanvas.cellColors[ 0 ] ) == -1) GameCanvas.sprites2[ 3 ].paintAnimFrame( GameCanvas.screenGraphics, 117, 0, sprite.posX >> 8, (sprite.posY >> 8) - 40, 0, 0, 0 );
			}
			
			if (level == 0)
			{
				GameCanvas.textRenderer.measureString( GloftPSID.getString( 203 ) );
				GameCanvas.textRenderer.drawString( GameCanvas.screenGraphics, GloftPSID.getString( 203 ), 31, GameCanvas.rowY[ 0 ], 3, 0 );
				GameCanvas.textRenderer.drawString( GameCanvas.screenGraphics, GloftPSID.getString( 206 ), 31, GameCanvas.rowY[ 1 ], 3, 0 );
			}
			
			GameCanvas.textRenderer.drawString( GameCanvas.screenGraphics, GloftPSID.getString( 521 ), 31, GameCanvas.rowY[ 2 ], 3, 0 );
			GameCanvas.textRenderer.drawString( GameCanvas.screenGraphics, GloftPSID.getString( 522 ), 31, GameCanvas.rowY[ 3 ], 3, 0 );
			
			GameCanvas.textRenderer.drawString( GameCanvas.screenGraphics, GloftPSID.getString( 521 ), 31, GameCanvas.rowY[ 4 ], 3, 0 );
			GameCanvas.textRenderer.drawString( GameCanvas.screenGraphics, GloftPSID.getString( 522 ), 31, GameCanvas.rowY[ 5 ], 3, 0 );
			
			GameCanvas.textRenderer.drawString( GameCanvas.screenGraphics, GloftPSID.getString( GameCanvas.labelIds[ kevin.attributes[ 0 ] ][ GameCanvas.cellColors[ 2 ] ] ), 240 / 2 + 25, GameCanvas.rowY[ 2 ], 3, 0 );
			
			// Row 4 value shows as a letter. Example: value 2 shows 'C'.
			GameCanvas.textRenderer.drawString( GameCanvas.screenGraphics, GloftPSID.getString( 523 ) + " " + (char) ('A' + GameCanvas.cellColors[ 4 ]), 240 / 2 + 25, GameCanvas.rowY[ 4 ], 3, 0 );
		}
		
		// The panel covers the middle band and returns early, so no other key handling runs while
		// it is shown.
		if (GameCanvas.showHud)
		{
			GameCanvas.screenGraphics.setColor( 16777215 );
			GameCanvas.screenGraphics.fillRect( 0, 117 - 1, 240, 87 );
			
			GameCanvas.screenGraphics.setColor( 3902177 );
			GameCanvas.screenGraphics.fillRect( 0, 117, 240, 4 );
			GameCanvas.screenGraphics.setColor( 9297137 );
			GameCanvas.screenGraphics.fillRect( 0, 198, 240, 4 );
			GameCanvas.screenGraphics.setColor( 0 );
			GameCanvas.screenGraphics.drawLine( 0, 117 - 1, 240, 117 - 1 );
			GameCanvas.screenGraphics.drawLine( 0, 122 - 1, 240, 122 - 1 );
			GameCanvas.screenGraphics.drawLine( 0, 197, 240, 197 );
			GameCanvas.screenGraphics.drawLine( 0, 202, 240, 202 );
			
			GameCanvas.textRenderer.drawText( GameCanvas.screenGraphics, Actor.wrapText( GloftPSID.getString( 490 ), 206 ), 240 / 2, 320 / 2, 3, 1 );
			
			GameCanvas.cachedLayers[ 19 ].paintAt( GameCanvas.screenGraphics, 240 / 2 + 104, 190, 0 );
			GameCanvas.cachedLayers[ 19 ].update();
			
			if (GameCanvas.selectPressed)
			{
				GameCanvas.showHud = false;
				GameCanvas.nextState = 2;
				// Select drops the panel, moves focus back to row 2 and resets that row's value to
				// 0.
				GameCanvas.cellColors[ 2 ] = 0;
			}
			
			return;
		}
		
		if (Actor.dialogText != null)
		{
			GameCanvas.colorPhase++;
			// Confirmation menu with two options; option 1 backs out.
			GameCanvas.drawOptionsMenu( GameCanvas.screenGraphics, 528, 246, 2 );
			GameCanvas.lastCursor = GameCanvas.cursorIndex;
			if (GameCanvas.selectPressed)
			{
				if (GameCanvas.cursorIndex == 1 || level == 0 && GameCanvas.nextState != 999) GloftPSID.playSound( 12, -1 );
				
				if (GameCanvas.cursorIndex == 1)
				{
					Actor.dialogText = null;
					// Backing out keeps name entry active, or returns focus to row 0 for level 0
					// and row 2 for editing.
					GameCanvas.nextState = GameCanvas.nextState == 999 ? GameCanvas.nextState : level << 1;
					return;
				}
				else if (level == 0)
				{
					// Confirming a typed name tears the screen down, clears layers and sets up the
					// new game's counters.
					if (GameCanvas.nextState == 999)
					{
						GloftPSID.stopSound();
						GameCanvas.backdropImage = null;
						GameCanvas.cancelPending = false;
						Actor.freeResources( true );
						
						GameCanvas.screenState = 7;
						
						Actor.showMessage( "", -1, true );
						Actor.flags &= ~0x100;
						GameCanvas.resetSlots( 4 );
						GameCanvas.setEventStatus( 4 );
						GameCanvas.newGameRequested = false;
						GameCanvas.delay = -1;
						System.currentTimeMillis();
						GameCanvas.entryIndexes = new int[ 7 ];
						GameCanvas.entryIndexes[ 0 ] = 2;
						GameCanvas.entryIndexes[ 1 ] = 2;

						if (GameCanvas.backupCounts == null) {
							// backupCounts is allocated once and then refilled from defaultCounts
							// on each new game.
							GameCanvas.backupCounts = new int[ GameCanvas.defaultCounts.length ];
						}
						System.arraycopy(GameCanvas.defaultCounts, 0,  GameCanvas.backupCounts, 0, GameCanvas.defaultCounts.length );
						
						return;
					}
					else
					{
						// confirmFlag is set by the shortcut key on the selection screen; it
						// starts the engine directly and skips name entry.
						if (GameCanvas.confirmFlag)
						{
							Actor.dialogText = null;
							GloftPSID.stopSound();

							Engine.initStep = 0;
							Engine.init(GameCanvas.screenGraphics, GameCanvas.focusSlot);
							Engine.start();
							GameCanvas.currentScreen = -1;
							GameCanvas.screenState = 3;
							GameCanvas.nextState = 0;
							return;
						}
						else
						{
							// Switch to name entry with the character's default name
							GameCanvas.nextState = 999;
							GameCanvas.cardSlots[ 2 ] = 0;
							GameCanvas.cardSlots[ 3 ] = -1;
							GameCanvas.cardSlots[ 4 ] = -1;
							GameCanvas.cardSlots[ 5 ] = -1;
							
							if (kevin.attributes[ 0 ] == 0) GameCanvas.statusText = "KEVIN-----";
							else GameCanvas.statusText = "CINDY-----";
							
							// Cursor starts after the five letters of the default name.
							GameCanvas.cardSlots[ 2 ] = 5;
							
							GameCanvas.pendingLevelName = null;
							
							GameCanvas.clearKeyStates();
							this.drawMenuScreen( 999 );
							return;
						}
					}
				}
				else
				{
					GloftPSID.stopSound();
					GameCanvas.backdropImage = null;
					GameCanvas.cancelPending = false;
					Actor.freeResources( true );
					
					// Dropping layers 23 to 26 forces drawLevel's setup to build them again on the
					// next entry.
					GameCanvas.cachedLayers[ 23 ] = null;
					GameCanvas.cachedLayers[ 24 ] = null;
					GameCanvas.cachedLayers[ 25 ] = null;
					GameCanvas.cachedLayers[ 26 ] = null;
					GameCanvas.screenState = 7;
					GameCanvas.currentScreen = 0;
					sprite.setAnim( 0 );
					GameCanvas.paused = true;
					// Sets the lowest seven bits of dirtyFlags.
					GameCanvas.dirtyFlags |= 0x7F;
					return;
				}
			}
		}
		else
		{
			if (GameCanvas.nextState == 999)
			{
				// The first frame saves the text; later frames restore it, which wipes the '?'
				// mark drawn by the previous frame.
				if (GameCanvas.pendingLevelName == null) GameCanvas.pendingLevelName = GameCanvas.statusText;
				else GameCanvas.statusText = GameCanvas.pendingLevelName;
				
				// Multi-tap letter groups, one per key
				final char[][] charSet =
				{
					{
						'A', 'B', 'C'
					},
					{
						'D', 'E', 'F'
					},
					{
						'G', 'H', 'I'
					},
					{
						'J', 'K', 'L'
					},
					{
						'M', 'N', 'O'
					},
					{
						'P', 'Q', 'R', 'S'
					},
					{
						'T', 'U', 'V'
					},
					{
						'W', 'X', 'Y', 'Z'
					},
					{
						' '
					}
				};
				// Group index for the key pressed this frame, or -1. If several keys match, the
				// last test wins.
				int index = -1;
				
				// Keys are read only while the cursor is inside the 10 characters.
				if (GameCanvas.cardSlots[ 2 ] <= 9)
				{
					if (!GameCanvas.gameActionPressed)
					{
						if (GameCanvas.keyStates[ 1 ] < 0) index = 0;
						if (GameCanvas.keyStates[ 8 ] < 0) index = 1;
						if (GameCanvas.keyStates[ 3 ] < 0) index = 2;
						if (GameCanvas.selectPressed) index = 3;
						if (GameCanvas.keyStates[ 4 ] < 0) index = 4;
						if (GameCanvas.keyStates[ 9 ] < 0) index = 5;
						if (GameCanvas.keyStates[ 2 ] < 0) index = 6;
						if (GameCanvas.keyStates[ 10 ] < 0) index = 7;
						if (GameCanvas.keyStates[ 6 ] < 0) index = 8;
					}
					
					// Without a key, elapsed time builds up toward the 1000 commit threshold.
					if (index == -1) GameCanvas.cardSlots[ 4 ] += GameCanvas.accumulatedTime;
					else
					{
						// The first letter typed wipes the default name and moves the cursor back
						// to 0.
						if (GameCanvas.limits[ 11 ] == 0)
						{
							GameCanvas.cardSlots[ 2 ] = 0;
							GameCanvas.limits[ 11 ] = 1;
							GameCanvas.statusText = "----------";
						}
						
						// Pressing the same key again steps through its group. Example: group 1
						// pressed twice gives 'E'; a third press wraps back to 'D'.
						if (GameCanvas.cardSlots[ 5 ] == index)
						{
							GameCanvas.cardSlots[ 3 ]++;
							GameCanvas.cardSlots[ 3 ] %= charSet[ index ].length;
						}
						else
						{
							// A different key commits any pending letter by moving the cursor on.
							if (GameCanvas.cardSlots[ 5 ] >= 0) GameCanvas.cardSlots[ 2 ]++;
							GameCanvas.cardSlots[ 3 ] = 0;
						}
						
						GameCanvas.cardSlots[ 5 ] = index;
						GameCanvas.cardSlots[ 4 ] = 0;
					}
				}
				
				if (GameCanvas.cardSlots[ 2 ] <= 9 && GameCanvas.cardSlots[ 5 ] >= 0)
				{
					// Writes the pending letter at the cursor; statusText always has 10 characters
					// here, so the substring bounds hold.
					GameCanvas.statusText = GameCanvas.statusText.substring( 0, GameCanvas.cardSlots[ 2 ] ) + charSet[ GameCanvas.cardSlots[ 5 ] ][ GameCanvas.cardSlots[ 3 ] ] + GameCanvas.statusText.substring( GameCanvas.cardSlots[ 2 ] + 1, GameCanvas.statusText.length() );
					
					// With no new press for more than 1000 units, the letter is committed and the
					// cursor advances.
					if (GameCanvas.cardSlots[ 4 ] > 1000)
					{
						GameCanvas.cardSlots[ 2 ]++;
						GameCanvas.cardSlots[ 4 ] = 0;
						GameCanvas.cardSlots[ 5 ] = -1;
					}
				}
				
				// The '?' cursor mark shows only in the first two frames of every four, and only
				// when no letter is pending and the cursor is inside the name.
				if ((!(GameCanvas.frameCounter % 4 < 2) || GameCanvas.cardSlots[ 5 ] >= 0 || GameCanvas.cardSlots[ 2 ] > 9))
				{
					GameCanvas.pendingLevelName = GameCanvas.statusText;
				}
				else GameCanvas.statusText = GameCanvas.statusText.substring( 0, GameCanvas.cardSlots[ 2 ] ) + "?" + GameCanvas.statusText.substring( GameCanvas.cardSlots[ 2 ] + 1, GameCanvas.statusText.length() );
				
				if (GameCanvas.keyStates[ 13 ] < 0)
				{
					if (GameCanvas.cardSlots[ 2 ] > 0)
					{
						// At position 10 the name is full, so only the last character is cleared.
						if (GameCanvas.cardSlots[ 2 ] == 10)
						{
							GameCanvas.cardSlots[ 2 ]--;
							GameCanvas.statusText = GameCanvas.statusText.substring( 0, GameCanvas.statusText.length() - 1 ) + "-";
						}
						else GameCanvas.statusText = GameCanvas.statusText.substring( 0, --GameCanvas.cardSlots[ 2 ] ) + "--" + GameCanvas.statusText.substring( GameCanvas.cardSlots[ 2 ] + 2, GameCanvas.statusText.length() );
						
						GameCanvas.cardSlots[ 4 ] = 0;
						GameCanvas.cardSlots[ 5 ] = -1;
						GameCanvas.pendingLevelName = GameCanvas.statusText;
						
					}
				}
				else if (GameCanvas.keyStates[ 14 ] < 0 || GameCanvas.selectPressed && GameCanvas.gameActionPressed)
				{
					int startIX = GameCanvas.statusText.indexOf( '?' );
					// indexOf returns -1 when the text has no '?', so the code cuts at the first
					// '-' instead. startIX now holds a character, not a position.
					if (startIX >= 0) startIX = '?';
					else startIX = '-';
					int endIX = GameCanvas.statusText.indexOf( startIX );
					
					if (endIX >= 0) GameCanvas.statusText = GameCanvas.statusText.substring( 0, endIX );
					// An empty name falls back to the default string for the current character.
					if (GameCanvas.statusText.length() == 0)
					{
						if (kevin.attributes[ 0 ] == 1) GameCanvas.statusText = GloftPSID.getString( 378 );
						else GameCanvas.statusText = GloftPSID.getString( 363 );
					}
					
					GameCanvas.lastCursor = 0;
					// Opens the confirmation with option 0 preselected.
					Actor.openDialog( 556 );
					
					GameCanvas.clearKeyStates();
				}
				
				if (GameCanvas.cardSlots[ 2 ] > 0) drawSoftKeys( 599, -1 );
			}
			else
			{
				if (GameCanvas.keyStates[ 4 ] == 1)
				{
					Sprite.resetTimer();
					do
					{
						GameCanvas.cellColors[ GameCanvas.nextState ]++;
						// Wraps to 0. Odd rows also reset their scroll start to 0 and redraw the
						// backdrop.
						if (GameCanvas.cellColors[ GameCanvas.nextState ] >= GameCanvas.limits[ GameCanvas.nextState ])
						{
							GameCanvas.cellColors[ GameCanvas.nextState ] = 0;
							
							if ((GameCanvas.nextState & 1) == 1)
							{
								GameCanvas.limits[ 6 + GameCanvas.nextState / 2 ] = 0;
								this.drawSlotRows(GameCanvas.backdropImage.getGraphics(), level );
							}
						}
						
						// Scrolls forward once the value passes the window's end. Example: row 3
						// at start 0 moving to 9 sets the start to 1, window 1 to 9.
						if ((GameCanvas.nextState & 1) == 1 && GameCanvas.cellColors[ GameCanvas.nextState ] >= GameCanvas.limits[ 6 + GameCanvas.nextState / 2 ] + (GameCanvas.nextState == 1 ? 3 : 9))
						{
							GameCanvas.limits[ 6 + GameCanvas.nextState / 2 ]++;
							this.drawSlotRows(GameCanvas.backdropImage.getGraphics(), level );
						}
					}
					while (level == 0 && GameCanvas.nextState == 2 && Actor.findItem( GameCanvas.cellColors[ 2 ], GameCanvas.cellColors[ 0 ] ) == -1);
				}
				else if (GameCanvas.keyStates[ 3 ] == 1)
				{
					Sprite.resetTimer();
					do
					{
						GameCanvas.cellColors[ GameCanvas.nextState ]--;
						if (GameCanvas.cellColors[ GameCanvas.nextState ] < 0)
						{
							GameCanvas.cellColors[ GameCanvas.nextState ] = GameCanvas.limits[ GameCanvas.nextState ] - 1;
							
							if ((GameCanvas.nextState & 1) == 1)
							{
								// Wrapping to the last value shows the last window. Example: with
								// 23 values, row 3 goes to 22 with start 14.
								GameCanvas.limits[ 6 + GameCanvas.nextState / 2 ] = GameCanvas.limits[ GameCanvas.nextState ] - (GameCanvas.nextState == 1 ? 3 : 9);
								this.drawSlotRows(GameCanvas.backdropImage.getGraphics(), level );
							}
						}
						
						if ((GameCanvas.nextState & 1) == 1 && GameCanvas.cellColors[ GameCanvas.nextState ] < GameCanvas.limits[ 6 + GameCanvas.nextState / 2 ])
						{
							GameCanvas.limits[ 6 + GameCanvas.nextState / 2 ]--;
							this.drawSlotRows(GameCanvas.backdropImage.getGraphics(), level );
						}
					}
					while (level == 0 && GameCanvas.nextState == 2 && Actor.findItem( GameCanvas.cellColors[ 2 ], GameCanvas.cellColors[ 0 ] ) == -1);
				}
				else if (GameCanvas.keyStates[ 1 ] == 1)
				{
					GameCanvas.nextState--;
					// Focus wraps to row 5. While editing, rows 0 and 1 are skipped.
					if (GameCanvas.nextState < 0 || level != 0 && GameCanvas.nextState < 2) GameCanvas.nextState = 5;
				}
				else if (GameCanvas.keyStates[ 2 ] == 1 || GameCanvas.selectPressed && GameCanvas.nextState < 5)
				{
					GameCanvas.nextState++;
					if (GameCanvas.nextState >= 6)
					{
						if (level != 0) GameCanvas.nextState = 2;
						else GameCanvas.nextState = 0;
					}
				}
				else if (GameCanvas.keyStates[ 14 ] >= 0 && !GameCanvas.selectPressed)
				{
					// In level 0 this key opens the confirmation with option 1 preselected and
					// confirmFlag set, for the direct engine start.
					if (GameCanvas.keyStates[ 13 ] < 0 && GameCanvas.levelMode == 0)
					{
						GameCanvas.confirmFlag = true;
						GameCanvas.lastCursor = 1;
						Actor.openDialog( 556 );
					}
				}
				else
				{
					// Final confirmation: if the row 0 and row 2 pair is rejected, the information
					// panel is shown instead of the dialog.
					if (Actor.findItem( GameCanvas.cellColors[ 2 ], GameCanvas.cellColors[ 0 ] ) == -1)
					{
						GameCanvas.showHud = true;
						return;
					}
					else
					{
						GameCanvas.lastCursor = 1;
						Actor.openDialog( 556 );
						
						GameCanvas.confirmFlag = false;
					}
				}
				
				boolean somethingChanged = false;
				
				if (kevin.attributes[ 0 ] != GameCanvas.cellColors[ 0 ])
				{
					// Switching the character reloads its card state, switches to its sheet and
					// redraws the rows.
					GameCanvas.lastCharSet = kevin.attributes[ 0 ] = GameCanvas.cellColors[ 0 ];
					this.loadCardState( kevin );
					animID = 8 + kevin.attributes[ 0 ] * 2;
					sprSheetIX = (animID - 8) / 2;
					sprite.source = GameCanvas.characterSprites[ sprSheetIX ];
					somethingChanged = true;
					this.drawSlotRows(GameCanvas.backdropImage.getGraphics(), level );
				}
				
				if (kevin.attributes[ 3 ] != GameCanvas.charMap[ GameCanvas.cellColors[ 1 ] ])
				{
					kevin.attributes[ 3 ] = GameCanvas.charMap[ GameCanvas.cellColors[ 1 ] ];
					somethingChanged = true;
				}
				
				if (kevin.attributes[ 6 ] != GameCanvas.cellColors[ 2 ])
				{
					kevin.attributes[ 6 ] = GameCanvas.cellColors[ 2 ];
					// A new row 2 value resets row 3 from layoutTable for the current character.
					GameCanvas.cellColors[ 3 ] = GameCanvas.layoutTable[ kevin.attributes[ 0 ] == 0 ? 0 : 1 ][ GameCanvas.cellColors[ 2 ] ];
					this.updateCardSlots( kevin );
					
					// Keeps the new row 3 value inside its 9-wide window. Example: 15 with start 0
					// gives start 7; 2 with start 5 gives -6, clamped to 0.
					if (GameCanvas.cellColors[ 3 ] > GameCanvas.limits[ 6 + 1 ] + 9 - 1 || GameCanvas.cellColors[ 3 ] < GameCanvas.limits[ 6 + 1 ])
					{
						GameCanvas.limits[ 6 + 1 ] = GameCanvas.cellColors[ 3 ] - 9 + 1;
						if (GameCanvas.limits[ 6 + 1 ] < 0) GameCanvas.limits[ 6 + 1 ] = 0;
						
						GameCanvas.backdropImage.getGraphics().setClip( 0, 0, 240, 320 );
						this.drawSlotRows(GameCanvas.backdropImage.getGraphics(), level );
					}
					somethingChanged = true;
				}
				
				if (kevin.attributes[ 7 ] != GameCanvas.codeTable[ GameCanvas.cellColors[ 3 ] * 3 ])
				{
					this.updateCardSlots( kevin );
					somethingChanged = true;
				}
				
				if (kevin.attributes[ 4 ] != GameCanvas.cellColors[ 4 ])
				{
					kevin.attributes[ 4 ] = (GameCanvas.cellColors[ 4 ]);
					somethingChanged = true;
				}
				
				if (kevin.attributes[ 5 ] != GameCanvas.cellColors[ 5 ])
				{
					kevin.attributes[ 5 ] = (GameCanvas.cellColors[ 5 ]);
					somethingChanged = true;
				}
				
				if (somethingChanged)
				{
					// Drops every cached image in sprites before the animation is set again.
					for (int i = 0; i < GameCanvas.sprites.length; i++) for (int j = 0; j < GameCanvas.sprites[ i ].length; j++)
						if (GameCanvas.sprites[ i ][ j ] != null) GameCanvas.sprites[ i ][ j ].imageCache = null;
						
					kevin.setAnimation( animID, 0, true );
					Actor.animTimers[ GameCanvas.lastCharSet ] = 0;
					final int newAnimID = 8 + kevin.attributes[ 0 ] * 2;
					final int newSheetIX = (newAnimID - 8) / 2;
					// Row sizes 2 to 5 are recomputed from the current character's sheet.
					GameCanvas.limits[ 2 ] = GameCanvas.tableData[ newSheetIX ].length / 3;
					GameCanvas.limits[ 3 ] = 23;
					GameCanvas.limits[ 4 ] = GameCanvas.sprites[ newSheetIX ][ 5 ].moduleCount / GameCanvas.animInfo[ newSheetIX ][ 5 ] - 1;
					GameCanvas.limits[ 5 ] = GameCanvas.sprites[ newSheetIX ][ 5 ].paletteCount;
				}
			}
			
			if (GameCanvas.levelMode == 0 && GameCanvas.nextState != 999) drawSoftKeys( 0, -1 );
			
			// Frame 21 when focus is on row 5, otherwise frame 20, drawn at the bottom edge (y
			// 320).
			GameCanvas.sprites2[ 10 ].paintFrame( GameCanvas.screenGraphics, GameCanvas.nextState == 5 ? 21 : 20, 20, 320, 0, 0, 0 );
		}
	}
}
