/*
 * A J2ME game canvas that keeps its graphics, actors and level tables in static fields, some
 * mirrored in Engine, Actor, Sprite and GloftPSID, and frees them in two tiers. Sprite arrays and
 * actors are always emptied. Text rendering, backdrop, lookup tables and level progress are
 * cleared only on a full release.
 */
package PSID;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import jukebox.Jukebox;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[] cycleIndices;
    static int[] entryIndexes;
    static boolean musicOn2;
    static int[] slotIds;
    static int[] levelOrder;
    static byte[] dataBuffer;
    static Sprite2[] backgroundSprites;
    static Sprite[] sprites;
    static Sprite[][] spriteSheets;
    static byte[][] frameData;
    static byte[][] levelCounts;
    static Actor[] actors;
    static Sprite2[] activeChannels;
    static Sprite[] sprites2;
    static Sprite2[] cachedLayers;
    static Sprite background;
    static int[] bonusTable;
    static int lastCellType;
    static int activeSlot;
    static Sprite textRenderer;
    static Image backdropImage;
    static int[] itemX;
    static int[] itemY;
    static String[] labels;
    static int[] menuLayout;
    static int[] heights;
    static short lastActorIndex;
    static int elapsed;
    static byte[] cellState;
    static byte[] cellFlags;
    static Sprite2[] effectLayers;
    public static int baseLevel;
    public static int level;
    public static long lastTimerSample;
    public static String openedUrl;

    /**
     * Stops playback through the Jukebox library.
     */
    private static void stopMusic() {
        Jukebox.stop();
    }

    /**
     * Calls release on each non-null entry and nulls every slot, so the caller's array stays
     * allocated but empty; a null array is skipped.
     */
    private static void releaseSprites(Sprite[] sprites) {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                }
                sprites[i] = null;
            }
        }
    }

    // Frees loaded sprites and actors; with releaseAll also drops the cached level and menu data.
    private void releaseResources(boolean releaseAll) {
        releaseSprites(sprites2);
        // Sprite.sheets entries are only dereferenced, never released, unlike the other sprite
        // arrays here.
        if (Sprite.sheets != null) {
            for (int i = 0; i < Sprite.sheets.length; i++) {
                Sprite.sheets[i] = null;
            }
        }
        Sprite.sheets = null;
        releaseSprites(sprites);
        // Each inner sheet is emptied before the outer array is dropped; nothing happens when no
        // sheets were loaded.
        if (spriteSheets != null) {
            for (int i = 0; i < spriteSheets.length; i++) {
                releaseSprites(spriteSheets[i]);
            }
            spriteSheets = (Sprite[][]) null;
        }
        // Engine's sprite array is emptied in place but kept, while its actor list is discarded
        // outright.
        releaseSprites(Engine.sprites);
        Engine.actors = null;
        // The background is released only if loaded, but its reference is cleared either way.
        if (background != null) {
            background.release();
        }
        background = null;
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
        }
        actors = null;
        // Without releaseAll, the text renderer, backdrop image, menu layout, cell tables and
        // current level all survive.
        if (releaseAll) {
            backdropImage = null;
            if (textRenderer != null) {
                textRenderer.release();
            }
            textRenderer = null;
            Engine.activeChannels = null;
            backgroundSprites = null;
            activeChannels = null;
            cachedLayers = null;
            Engine.entryIndexes = null;
            Engine.lastActorIndex = null;
            frameData = (byte[][]) null;
            levelCounts = (byte[][]) null;
            cellState = null;
            cellFlags = null;
            // The full release also clears static fields owned by GloftPSID, Sprite, Actor and
            // Engine, not just this class's own.
            GloftPSID.sharedCycleIndices = null;
            // Progress falls back to the starting level; for example, baseLevel 3 with level 7
            // leaves level at 3.
            level = baseLevel;
            lastTimerSample = 0L;
            openedUrl = null;
            entryIndexes = null;
            Sprite.buffer = null;
            Sprite.cache = null;
            GloftPSID.sharedLabels = null;
            GloftPSID.sharedLastCellType = null;
            Actor.itemX = null;
            Actor.itemY = null;
            bonusTable = null;
            itemX = null;
            itemY = null;
            labels = null;
            menuLayout = null;
            heights = null;
            slotIds = null;
            levelOrder = null;
            dataBuffer = null;
            Engine.textRenderer = null;
            Actor.activeChannels = null;
            Actor.cachedLayers = null;
            effectLayers = null;
        }
    }
}
