/*
 * Runs a puzzle in which seven pieces that can be turned and mirrored are moved on a zoomable grid
 * until they cover a level outline. It also runs the main menu, the level picker, the options, the
 * loading screens and the saved progress. A load state machine does the building:
 * setScreenInternal starts it, update calls loadStep once per frame, and finishLoading then goes
 * on to layoutGrid or enterLevel. Each frame, update also animates the timers, handles held keys
 * and runs the time-sliced settlePieces pass, while render draws whatever screenState selects.
 * Nearly all state is static and shared, and levelShapeReady, loadedLevel and paletteApplied act
 * as cache keys that every settings change clears. Settings, solved levels and piece positions go
 * into one record through saveState, and restoreState reads them back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameScreen2 {
    /**
     * Lowest and highest pixels per grid cell that the zoom option cycles through. resetState
     * derives both from the screen size, and restoreState rebuilds maxZoom from the stored minZoom
     * alone.
     */
    public static int minZoom;
    public static int maxZoom;
    /**
     * Camera position in grid cells, not pixels. Render and the hit tests multiply it by zoom, so
     * scrollX 10 at zoom 4 starts the view at world pixel 40.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Display flags that applyDifficulty sets from difficulty. plainBackground also decides
     * whether play skips the tiled background, and filledSilhouette chooses between the rendered
     * level image and its outline.
     */
    public static boolean highDetail;
    public static boolean baseDetail;
    public static boolean plainBackground;
    public static boolean filledSilhouette;
    /**
     * Row of palettes and of tileData used for play. Changing it clears paletteApplied, so the
     * next level load applies the new palette before building the level.
     */
    public static int paletteIndex;
    // each row holds 27 colour components, read as RGB triples
    public static final int[][] palettes = {{223, 223, 223, 193, 193, 193, 150, 150, 150, 142, 131, 119, 92, 86, 75, 98, 92,
            81, 110, 104, 92, 80, 80, 0, 98, 92, 81},
            {133, 187, 135, 83, 162, 86, 46, 128, 49, 222, 134, 181, 157, 103, 132, 151, 90, 123, 155, 94, 126, 20, 90,
            20, 151, 90, 123},
            {174, 153, 133, 151, 129, 107, 117, 97, 75, 124, 169, 124, 100, 127, 100, 83, 113, 83, 87, 118, 87, 90, 70,
            50, 83, 113, 83},
            {239, 199, 112, 232, 158, 0, 178, 121, 0, 229, 230, 175, 165, 165, 133, 152, 153, 112, 160, 161, 123, 100,
            60, 0, 152, 153, 112},
            {107, 192, 246, 0, 118, 193, 0, 100, 163, 140, 175, 183, 111, 134, 138, 90, 114, 120, 98, 123, 128, 0, 60,
            100, 90, 114, 120}};
    /**
     * One 16x16 tile per palette row, indexed the same way as palettes. loadAssets fills entry i
     * from blob i + 1, and buildBackgroundTile copies 256 bytes from the current entry.
     */
    public static byte[][] tileData = new byte[GameScreen.palettes.length][];
    /**
     * Colour components copied from the current palette row by applyPalette. The background triple
     * is passed to setBackground each time play, a level load or a return to the menu starts.
     */
    public static int lightRed;
    public static int lightGreen;
    public static int lightBlue;
    public static int midRed;
    public static int midGreen;
    public static int midBlue;
    public static int darkRed;
    public static int darkGreen;
    public static int darkBlue;
    public static int backgroundRed;
    public static int backgroundGreen;
    public static int backgroundBlue;
    /**
     * The three tile colours, taken from entries 12 to 20 of the palette row. buildBackgroundTile
     * reads those same entries directly from palettes.
     */
    public static int[] tileReds = new int[3];
    public static int[] tileGreens = new int[3];
    public static int[] tileBlues = new int[3];
    public static int accentRed;
    public static int accentGreen;
    public static int accentBlue;
    public static int outlineRed;
    public static int outlineGreen;
    public static int outlineBlue;
    /**
     * Pulsing colour for the selected menu cell and the selected level thumbnail. While glowActive
     * is set, update moves it in steps of 48 between 31 and 223.
     */
    public static int glowRed;
    public static int glowGreen;
    public static int glowBlue;
    /**
     * These move in the opposite direction to glowRed. update reverses direction only when glowDim
     * lands exactly on 223 or 31, so the start values in resetGlow have to stay on that 48-step
     * grid.
     */
    public static int glowDim;
    public static int glowDimAlt;
    /**
     * Next piece for the settle pass. It carries over between calls, so a pass cut off after 50 ms
     * resumes where it stopped, and it returns to 0 after each full pass.
     */
    public static int settleIndex;
    /**
     * Touch mode in which a tap moves the selected piece to the tapped cell, instead of scrolling
     * or picking a piece. It is stored in the record only on touch devices.
     */
    public static boolean placeMode;
    /**
     * Set from hasPointerEvents at the first start-up step, before restoreState runs. saveState
     * and restoreState both branch on it, so a record reads back with the same field layout only
     * when pointer support is the same.
     */
    public boolean touchEnabled;
    /**
     * On a solved level, false shows the badge and true shows the four-icon menu. A fire press or
     * a tap on the badge sets it.
     */
    public static boolean solvedMenuOpen;
    public static boolean levelSolved;
    public static boolean pauseMenuOpen;
    /**
     * Set by resetGlow. While it is true, update animates the glow, and on the play screen it
     * skips handleInput and settlePieces, so an open menu or a solved level freezes the board.
     */
    public static boolean glowActive;
    public static boolean glowRising;
    /**
     * Highlighted icon, 0 to 3, in the pause menu or the solved menu. resetGlow sets it back to 0.
     */
    public static int gameMenuSelection;
    public static int mainMenuSelection;
    /**
     * Set while pointerPressed runs, so a press that arrives before the previous one is handled is
     * dropped.
     */
    public static boolean handlingPointer = false;
    /**
     * True once a level has been entered. It makes saveState write the camera and piece positions,
     * and it makes enterLevel keep the restored positions instead of laying the pieces out again.
     */
    public static boolean hasSavedGame;
    /**
     * Together with loadedLevel, this caches the built level and the piece renders.
     * setScreenInternal skips loading when both match the requested level, and every change of
     * zoom, palette, difficulty or back buffer sets them to false and -1.
     */
    public static boolean levelShapeReady;
    public static int loadedLevel;
    /**
     * Set by loadState. The last start-up step restores the record when this is set and writes a
     * first record otherwise.
     */
    public static boolean hasRecord;
    /**
     * Level-picker layout in pixels and cells, set by layoutGrid. Each cell is 24 px square.
     */
    public static int gridX;
    public static int gridY;
    public static int gridCols;
    public static int gridRows;
    /**
     * Level thumbnails per page. Each page also gives four cells to the previous-page, next-page,
     * random and back icons.
     */
    public static int levelsPerPage;
    public static int gridPage;
    public static int lastGridPage;
    /**
     * Cell on the current page, from 0 to levelsPerPage + 3. Cells 0 to 3 are the icons, and cell
     * 4 upward maps to level gridPage * levelsPerPage + gridSelection - 4.
     */
    public static int gridSelection;
    /**
     * Screen that the back icon returns to: 1 for the main menu, 5 to resume play.
     */
    public static int gridReturnState;
    public static int difficulty;
    public static int optionsX;
    public static int optionsY;
    /**
     * Option row from 0 to 5: zoom, difficulty, palette, back buffer, sound and back.
     */
    public static int optionSelection;
    public static boolean soundOn;
    /**
     * First option row on screen. Up to optionsVisible rows fit, and there are at most 6.
     */
    public static int optionsScroll;
    public static int optionsVisible;
    /**
     * True below 96 px of height. Such screens skip the frame, the bar images and pointer input.
     */
    public static boolean compactScreen;
    /**
     * Width of the border frame, 0 or 9 px. It also serves as the clip margin for the background
     * and for text.
     */
    public static int frameInset;
    /**
     * True when a bordered screen is wider than 128 px, which adds a second pair of bars beside
     * the title.
     */
    public static boolean wideScreen;
    public static int leftBarX;
    public static int leftBarY;
    public static int leftWideBarX;
    public static int leftWideBarY;
    public static int rightBarX;
    public static int rightBarY;
    public static int rightWideBarX;
    public static int rightWideBarY;
    public static int titleX;
    public static int titleY;
    public static int progressX;
    public static int progressY;
    public static int progressWidth;
    /**
     * Shift of the tiled background, from 0 to -15 px. updateOffsets keeps it in step with the
     * camera.
     */
    public static int backgroundOffsetX;
    public static int backgroundOffsetY;
    /**
     * The tileData entry for the palette applied last. buildBackgroundTile reads it.
     */
    public static byte[] currentTile;
    /**
     * The two fonts share one glyph table but draw from different images. highlightFont marks the
     * value of the selected option and draws the low-memory message.
     */
    public static BitmapFont font;
    public static BitmapFont highlightFont;
    /**
     * Images loaded through AssetStore, most of them during start-up steps 1 to 6. The border and
     * corner images exist only on bordered screens, and the touch controls only when touchEnabled.
     */
    public static Image solvedBadge;
    public static Image solvedSparkles;
    public static Image selectionMarker;
    public static Image touchMarker;
    public static Image borderLeft;
    public static Image borderRight;
    public static Image borderTop;
    public static Image borderBottom;
    public static Image cornerTopLeft;
    public static Image cornerTopRight;
    public static Image cornerBottomLeft;
    public static Image cornerBottomRight;
    public static Image rightBar;
    public static Image rightWideBar;
    public static Image leftBar;
    public static Image leftWideBar;
    public static Image menuFooter;
    public static Image cellFrame;
    public static Image backgroundTile;
    public static Image menuTile;
    public static Image barMiddle;
    public static Image titleLeft;
    public static Image titleRight;
    public static Image scrollUpIcon;
    public static Image scrollDownIcon;
    public static Image zoomIcon;
    public static Image placeOnIcon;
    public static Image placeOffIcon;
    public static Image rotateBackIcon;
    public static Image rotateForwardIcon;
    public static Image mirrorIcon;
    public static Image nextPageIcon;
    public static Image backIcon;
    public static Image playIcon;
    public static Image levelsIcon;
    public static Image optionsIcon;
    public static Image randomIcon;
    public static Image restartIcon;
    public static Image prevPageIcon;
    public static Image detailIcon;
    public static Image bufferIcon;
    public static Image paletteIcon;
    public static Image menuIcon;
    public static Image logo;
    public static Image soundIcon;
    /**
     * Effects 0, 1 and 2 play on exit, on solving a level and on switching pieces. createPlayers
     * makes all three plus music, and turning sound off closes them.
     */
    public static Player[] soundEffects = new Player[3];
    public static Player music;
    /**
     * Starts the music again each time it reaches its end, so with a loop count of 1 it still
     * plays over and over. A failure to restart is ignored.
     */
    public PlayerListener musicListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {
            try {
                if (event == PlayerListener.END_OF_MEDIA) {
                    GameScreen.music.start();
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    };
    /**
     * Sparkle animation over the solved badge, stepping 0, 1, 2, 3 and back. 0 draws nothing, and
     * 1 to 3 each pick a 13-pixel-wide slice of solvedSparkles.
     */
    public static int sparkleFrame;
    public static int sparkleStep;
    /**
     * How far the two title halves have slid apart, from 0 to titleSlideMax. It closes to 0 on the
     * main menu and opens on the other screens, and the halves are drawn only while it is below
     * the maximum.
     */
    public static int titleSlide = 0;
    public static int titleSlideMax = 22;
    public static int titleSlideDistance;
    /**
     * Bounces between 0 and 2, one step per pulseTimer tick.
     */
    public static int pulseFrame = 0;
    public static int pulseStep = 1;
    /**
     * These timers pace key repeat, the glow, the title slide, the pulse and the sparkles. update
     * and handleInput poll each of them with takeTicks.
     */
    public static IntervalTimer inputTimer = new IntervalTimer(55);
    public static IntervalTimer glowTimer = new IntervalTimer(50);
    public static IntervalTimer slideTimer = new IntervalTimer(80);
    public static IntervalTimer pulseTimer = new IntervalTimer(75);
    public static IntervalTimer sparkleTimer = new IntervalTimer(350);
    /**
     * Pixels per grid cell. Piece positions, levelX and levelY are kept as multiples of it, and
     * setZoom rescales them when it changes.
     */
    public static int zoom;
    /**
     * Five orientation sets, built in start-up steps 7 to 11. The seven pieces share them: pieces
     * 1 and 2 both use set 1, and pieces 5 and 6 both use set 4.
     */
    public static PieceRotations[] rotations = new PieceRotations[5];
    public static PlacedPiece[] pieces = new PlacedPiece[7];
    public static int selectedPiece;
    /**
     * False after a palette or difficulty change. The next level load then calls applyPalette
     * before it builds the level shape.
     */
    public static boolean paletteApplied;
    public static int currentLevel;
    /**
     * The current level, built from its outline and seed point. Its pixels are the reference for
     * the collision and solved checks, and setBackBuffer or a change of level drops it.
     */
    public static PieceShape levelShape;
    /**
     * World pixel of the level's top-left corner, a multiple of zoom. A fresh layout centres it on
     * the screen.
     */
    public static int levelX;
    public static int levelY;
    /**
     * Set when the game is being left. update closes the app once the clock passes exitTime, and
     * until then onIdle does not save.
     */
    public static boolean exiting;
    public static long exitTime;
    // a point inside each level outline
    public static byte[] levelSeedX = {2, 6, 10, 3, 7, 10, 8, 6, 2, 2, 3, 8, 10, 6, 2, 3, 12, 6, 8, 12, 12, 12, 1, 8, 6, 6, 1,
            3, 12, 6, 4, 8, 12, 12, 8, 8, 1, 10, 6, 6, 7, 3, 12, 8, 4, 4, 10, 10, 6, 2, 1, 10, 1, 8, 7, 2, 5, 1, 3, 6,
            7, 10, 1, 1, 6, 8, 6, 12, 6, 9, 12, 10, 8, 4, 8, 6, 1, 6, 1, 12, 12, 6, 3, 9, 8, 6, 6, 1, 1, 12, 6, 1, 6, 6,
            12, 8, 6, 4, 8, 10, 6, 3, 3, 6, 6, 12, 6, 8, 1, 8, 4, 6, 6, 8, 12, 6, 8};
    /**
     * Paired with levelSeedX by level index.
     */
    public static byte[] levelSeedY = {8, 9, 8, 6, 3, 3, 8, 6, 2, 2, 3, 10, 8, 9, 12, 3, 6, 6, 4, 12, 4, 6, 1, 8, 9, 6, 1, 13,
            4, 5, 10, 8, 4, 4, 8, 8, 3, 7, 11, 6, 6, 7, 4, 4, 8, 4, 4, 10, 2, 12, 1, 1, 6, 8, 1, 18, 1, 4, 6, 8, 5, 4,
            1, 7, 6, 8, 6, 6, 2, 3, 8, 6, 6, 10, 10, 6, 1, 6, 5, 2, 9, 10, 9, 12, 8, 2, 6, 1, 10, 2, 6, 9, 6, 12, 8, 4,
            6, 4, 8, 4, 6, 15, 3, 2, 7, 7, 7, 8, 18, 6, 4, 7, 7, 7, 6, 7, 6};
    /**
     * Outline vertex x values for each level, in grid cells. levelYs holds the matching y values
     * in the same count. Outlines are drawn at scale 1 as thumbnails and at zoom during play.
     */
    public static byte[][] levelXs = {{0, 5, 5, 8, 11, 11, 16, 16, 12, 8, 4, 0},
            {0, 6, 12, 8, 8, 10, 10, 12, 0, 2, 2, 4, 4}, {0, 4, 4, 8, 12, 16, 16, 20, 20, 14, 10, 6, 0},
            {4, 4, 12, 12, 16, 16, 12, 4, 0, 0}, {0, 4, 4, 8, 8, 12, 12, 16, 16, 20, 12, 12, 8, 8},
            {0, 4, 10, 16, 20, 16, 16, 12, 12, 8, 8, 4, 4}, {0, 16, 12, 12, 10, 10, 14, 10, 6, 2, 6, 6, 4, 4},
            {0, 4, 8, 12, 12, 20, 20, 0}, {0, 24, 24, 8, 8, 0}, {0, 6, 6, 18, 12, 0},
            {0, 3, 6, 14, 18, 22, 18, 24, 0, 3}, {0, 12, 12, 4, 8, 12, 24, 4}, {0, 12, 12, 20, 20, 8, 8, 0},
            {0, 3, 6, 9, 12, 12, 9, 9, 12, 0, 3, 3, 0}, {0, 14, 14, 10, 16, 22, 18, 18, 12, 0},
            {0, 3, 3, 7, 7, 1, 1, 9, 9, 6, 4, 13, 7, 3, 0}, {0, 10, 10, 14, 14, 24, 16, 16, 12, 8, 8},
            {0, 2, 6, 10, 12, 12, 10, 10, 2, 2, 0}, {0, 6, 4, 8, 12, 10, 16, 10, 6},
            {0, 6, 8, 16, 18, 24, 14, 14, 10, 10}, {0, 24, 16, 8}, {0, 12, 24}, {0, 16, 16, 8, 0},
            {0, 4, 4, 6, 6, 10, 10, 12, 12, 16}, {0, 3, 3, 6, 9, 9, 12, 12, 10, 2, 0}, {0, 12, 12, 0},
            {0, 8, 6, 6, 8, 8, 7, 10, 13, 12, 12, 9, 3, 0}, {0, 8, 6, 8, 8, 7, 10, 13, 12, 12, 0}, {0, 8, 24, 16},
            {0, 4, 2, 8, 8, 12, 12, 18, 16, 20, 16, 14, 10, 6, 4}, {0, 4, 8, 8, 6, 6, 2, 2, 0},
            {0, 2, 2, 4, 8, 12, 14, 14, 16, 8}, {0, 6, 8, 16, 18, 24, 18, 18, 6, 6}, {0, 8, 8, 16, 16},
            {0, 4, 8, 12, 16, 12, 12, 4, 4}, {0, 8, 16, 12, 10, 10, 6, 6, 4}, {0, 11, 22, 22, 20, 11, 2, 0},
            {0, 8, 8, 7, 10, 13, 12, 12, 20}, {0, 6, 12, 10, 10, 6, 2, 2}, {0, 6, 12, 9, 9, 12, 8, 8, 4, 4, 0, 3, 3},
            {0, 6, 12, 12, 0}, {0, 3, 9, 11, 11, 10, 13, 16, 15, 15, 3, 0}, {0, 4, 8, 20, 20, 16, 12, 0},
            {0, 4, 4, 5, 8, 11, 12, 12, 16, 8}, {0, 4, 0, 8, 8, 4, 8, 8, 4, 0}, {0, 4, 8, 12, 12, 0},
            {0, 8, 4, 16, 12, 20}, {0, 1, 4, 7, 8, 8, 0}, {0, 6, 9, 13, 17, 13, 21, 13, 9, 9, 1, 6},
            {0, 6, 10, 13, 10, 10, 6, 6, 8, 12, 12, 8, 4, 0}, {0, 12, 8, 4, 4, 8, 4, 4, 0}, {0, 6, 6, 12, 12, 6},
            {0, 6, 6, 10, 14, 6, 12, 9, 6, 6, 0}, {0, 6, 6, 14, 14, 18, 18, 12, 6},
            {0, 4, 8, 14, 8, 16, 12, 0, 8, 8, 4, 8, 4}, {0, 4, 4, 8, 8, 5, 8, 8, 2, 8, 14, 8, 14, 8, 4, 0},
            {0, 8, 3, 9, 15, 6, 0, 3, 6, 9, 6, 0}, {0, 6, 9, 14, 14, 16, 14, 14, 10, 10, 6, 3, 0},
            {0, 6, 10, 13, 13, 7, 1, 7, 10, 10, 7, 6, 6, 10, 6}, {0, 12, 10, 10, 12, 0, 2, 2}, {0, 7, 14, 14, 0},
            {0, 4, 8, 12, 16, 20, 20, 0}, {0, 12, 12, 6, 8, 8, 4, 4, 6, 0}, {0, 4, 4, 8, 8, 12, 12, 16, 16, 24, 0},
            {0, 12, 9, 12, 9, 9, 12, 0, 3, 3, 0, 3}, {0, 4, 4, 12, 12, 16, 16, 0}, {0, 2, 6, 10, 12, 12, 9, 6, 3, 0},
            {0, 8, 9, 12, 15, 16, 24, 16, 8}, {0, 4, 8, 8, 9, 12, 10, 10, 2, 2, 0, 3, 4, 4},
            {0, 9, 18, 15, 13, 9, 5, 3}, {0, 6, 6, 12, 18, 18, 24, 18, 6}, {0, 6, 10, 14, 20, 14, 10, 6},
            {0, 3, 2, 5, 2, 5, 8, 20, 13, 16}, {0, 4, 8, 6, 6, 8, 8, 0, 0, 2, 2},
            {0, 4, 5, 8, 11, 12, 16, 12, 12, 14, 2, 4, 4}, {0, 12, 9, 12, 9, 12, 8, 4, 0, 3, 0, 3},
            {0, 18, 12, 6, 6, 0}, {0, 3, 3, 6, 9, 9, 12, 12, 9, 12, 0, 3, 0},
            {0, 4, 4, 12, 20, 20, 24, 24, 16, 12, 8, 0}, {0, 24, 18, 14, 18, 6, 10, 6},
            {0, 6, 9, 9, 12, 15, 15, 18, 24, 16, 12, 8}, {0, 6, 12, 12, 9, 10, 2, 3, 0},
            {0, 3, 3, 9, 9, 15, 9, 15, 12, 0}, {0, 6, 6, 9, 12, 12, 18, 9}, {0, 6, 8, 10, 16, 16, 0},
            {0, 4, 4, 8, 8, 12, 12, 8, 8, 0, 0, 4, 4}, {0, 12, 8, 8, 12, 9, 9, 12, 0, 3, 3, 0, 4, 4},
            {0, 6, 3, 6, 12, 15, 9, 6, 6, 0}, {0, 6, 6, 10, 10, 14, 18, 14, 14, 6, 0}, {0, 6, 6, 14, 21, 18},
            {0, 6, 12, 9, 12, 9, 12, 0, 3, 0, 3}, {0, 4, 2, 8, 14, 12, 20, 20, 0}, {0, 6, 12, 10, 10, 2, 2},
            {0, 6, 9, 9, 12, 12, 0}, {0, 10, 10, 8, 12, 16, 14, 14, 24, 18, 6}, {0, 4, 12, 16, 16, 12, 12, 4, 4, 0},
            {0, 3, 3, 6, 9, 9, 12, 9, 6, 3}, {0, 8, 8, 6, 6, 8, 8, 4, 0, 0, 2, 2, 0}, {0, 4, 4, 8, 12, 12, 16, 16, 0},
            {0, 4, 16, 20, 16, 4}, {0, 2, 2, 4, 4, 8, 8, 10, 10, 12, 6}, {0, 3, 11, 3, 7, 15, 15, 9, 3},
            {0, 3, 6, 5, 5, 6, 6, 8, 8, 12, 12, 0, 0, 1, 1}, {0, 4, 8, 14, 14, 8, 8, 4, 0},
            {0, 2, 2, 10, 10, 12, 8, 12, 8, 4, 0, 4}, {0, 12, 18, 18}, {0, 2, 2, 6, 10, 10, 12},
            {0, 16, 12, 12, 10, 10, 14, 2, 6, 6, 4, 4}, {0, 4, 4, 8, 8, 6, 10, 14, 12, 12, 8, 8, 0},
            {0, 4, 4, 2, 8, 14, 12, 12, 16}, {0, 4, 8, 6, 6, 14, 14, 2, 2}, {0, 3, 3, 6, 9, 9, 12, 12, 9, 6, 3, 0},
            {0, 4, 4, 3, 6, 9, 8, 8, 16}, {0, 4, 5, 8, 11, 12, 16, 16, 0}, {0, 8, 9, 12, 15, 16, 24},
            {0, 6, 12, 10, 10, 12, 6, 0, 2, 2}, {0, 4, 5, 8, 11, 12, 16, 14, 14, 8, 2, 2}};
    public static byte[][] levelYs = {{4, 9, 3, 0, 3, 9, 4, 12, 12, 16, 12, 12},
            {6, 0, 6, 6, 10, 10, 18, 20, 20, 18, 10, 10, 6}, {0, 4, 0, 4, 4, 0, 4, 0, 8, 8, 12, 8, 8},
            {0, 4, 4, 0, 4, 8, 12, 12, 8, 4}, {12, 8, 0, 0, 4, 4, 0, 0, 8, 12, 12, 8, 8, 12},
            {6, 6, 0, 6, 6, 10, 14, 10, 14, 14, 10, 14, 10}, {0, 0, 4, 8, 8, 12, 12, 16, 16, 12, 12, 8, 8, 4},
            {4, 4, 0, 4, 0, 0, 8, 8}, {0, 0, 4, 4, 8, 8}, {0, 0, 12, 24, 24, 12}, {4, 1, 4, 4, 0, 0, 4, 10, 10, 7},
            {8, 8, 4, 4, 0, 0, 12, 12}, {0, 0, 12, 12, 16, 16, 4, 4}, {0, 3, 0, 3, 0, 6, 9, 15, 18, 18, 15, 9, 6},
            {10, 10, 6, 6, 0, 6, 6, 10, 16, 16}, {11, 14, 16, 16, 14, 8, 0, 0, 6, 3, 5, 14, 20, 20, 17},
            {4, 4, 0, 0, 4, 4, 12, 8, 12, 8, 12}, {4, 4, 0, 4, 4, 8, 8, 16, 16, 8, 8}, {10, 4, 4, 0, 4, 4, 10, 16, 16},
            {6, 0, 2, 2, 0, 6, 6, 18, 18, 6}, {0, 0, 8, 8}, {12, 0, 12}, {0, 0, 12, 4, 12},
            {16, 12, 4, 4, 0, 0, 4, 4, 12, 16}, {6, 9, 3, 0, 3, 9, 6, 18, 16, 16, 18}, {0, 0, 12, 12},
            {0, 0, 2, 14, 14, 10, 10, 7, 10, 10, 14, 17, 17, 14}, {11, 11, 13, 15, 3, 3, 0, 3, 3, 19, 19}, {8, 0, 0, 8},
            {8, 8, 6, 0, 8, 8, 0, 6, 8, 8, 12, 12, 16, 12, 12}, {4, 0, 4, 16, 16, 20, 20, 16, 16},
            {8, 8, 4, 4, 0, 4, 4, 8, 8, 16}, {6, 0, 2, 2, 0, 6, 6, 10, 10, 6}, {12, 4, 0, 0, 12},
            {4, 4, 0, 4, 4, 8, 16, 16, 8}, {8, 0, 8, 12, 12, 16, 16, 12, 12}, {0, 11, 0, 8, 8, 17, 8, 8},
            {15, 7, 3, 3, 0, 3, 3, 7, 15}, {6, 0, 6, 8, 16, 20, 16, 8}, {6, 0, 6, 9, 15, 18, 18, 22, 22, 18, 18, 15, 9},
            {6, 0, 6, 14, 14}, {4, 1, 7, 7, 3, 3, 0, 3, 3, 13, 13, 10}, {0, 4, 0, 0, 8, 4, 8, 8},
            {10, 10, 2, 3, 0, 3, 2, 10, 10, 18}, {8, 4, 0, 0, 4, 8, 8, 20, 20, 16}, {4, 0, 0, 4, 12, 12},
            {12, 4, 0, 0, 4, 12}, {2, 3, 0, 3, 2, 18, 18}, {1, 1, 4, 0, 0, 4, 12, 12, 8, 12, 12, 7},
            {6, 0, 0, 3, 6, 4, 4, 12, 14, 10, 14, 18, 18, 14}, {0, 0, 4, 4, 8, 8, 12, 24, 24}, {18, 18, 0, 0, 18, 24},
            {0, 0, 4, 0, 0, 8, 14, 17, 14, 12, 18}, {16, 10, 0, 8, 4, 0, 16, 10, 16},
            {4, 0, 0, 6, 12, 12, 16, 16, 8, 4, 4, 8, 8}, {16, 16, 20, 20, 15, 12, 9, 6, 6, 0, 6, 12, 18, 24, 24, 20},
            {0, 0, 5, 5, 11, 20, 14, 11, 14, 11, 8, 8}, {2, 2, 5, 0, 12, 14, 16, 24, 24, 8, 8, 5, 8},
            {6, 0, 0, 3, 15, 21, 15, 15, 12, 6, 3, 4, 8, 12, 12}, {0, 0, 2, 14, 16, 16, 14, 2}, {7, 0, 7, 11, 11},
            {0, 4, 0, 0, 4, 0, 8, 8}, {0, 0, 16, 10, 8, 4, 4, 8, 10, 16}, {0, 4, 0, 4, 0, 4, 0, 4, 0, 8, 8},
            {0, 0, 3, 6, 9, 15, 18, 18, 15, 9, 6, 3}, {8, 8, 0, 0, 8, 8, 12, 12}, {4, 4, 0, 4, 4, 16, 13, 16, 13, 16},
            {2, 2, 3, 0, 3, 2, 2, 10, 10}, {4, 0, 0, 8, 8, 11, 11, 19, 19, 11, 11, 8, 8, 4},
            {9, 0, 9, 12, 12, 16, 12, 12}, {6, 6, 0, 6, 0, 6, 6, 12, 12}, {6, 0, 4, 0, 6, 12, 8, 12},
            {13, 10, 9, 6, 3, 0, 3, 3, 10, 13}, {4, 0, 4, 4, 8, 8, 20, 20, 8, 8, 4},
            {2, 2, 3, 0, 3, 2, 2, 6, 14, 16, 16, 14, 6}, {0, 0, 3, 6, 9, 12, 16, 16, 12, 9, 6, 3}, {0, 0, 6, 6, 12, 18},
            {6, 9, 3, 0, 3, 9, 6, 12, 15, 18, 18, 15, 12}, {0, 4, 0, 8, 0, 4, 0, 8, 8, 12, 8, 8},
            {0, 0, 6, 6, 10, 10, 6, 6}, {12, 6, 9, 3, 0, 3, 9, 6, 12, 12, 16, 12}, {0, 6, 0, 12, 15, 16, 16, 15, 12},
            {3, 0, 6, 0, 6, 6, 12, 12, 15, 15}, {6, 0, 6, 3, 6, 0, 6, 15}, {0, 6, 4, 6, 0, 12, 12},
            {4, 4, 0, 0, 4, 4, 8, 8, 16, 24, 16, 12, 8}, {0, 0, 4, 8, 8, 11, 17, 20, 20, 17, 11, 8, 8, 4},
            {0, 0, 3, 6, 6, 9, 9, 12, 24, 18}, {8, 8, 12, 12, 4, 0, 0, 4, 12, 20, 14}, {10, 4, 0, 0, 7, 10},
            {6, 0, 6, 9, 12, 15, 18, 18, 15, 12, 9}, {8, 8, 6, 0, 6, 8, 8, 12, 12}, {6, 0, 6, 6, 18, 18, 6},
            {15, 9, 12, 0, 3, 21, 21}, {8, 8, 4, 4, 0, 4, 4, 8, 8, 14, 14}, {4, 0, 0, 4, 8, 4, 12, 12, 4, 8},
            {21, 18, 0, 3, 0, 18, 21, 24, 21, 24}, {0, 0, 4, 4, 8, 8, 16, 20, 16, 8, 8, 4, 4},
            {4, 8, 4, 0, 4, 8, 4, 12, 12}, {4, 0, 0, 4, 8, 8}, {14, 12, 4, 4, 0, 0, 4, 4, 12, 14, 20},
            {15, 12, 12, 4, 0, 8, 12, 18, 18}, {3, 0, 3, 3, 7, 7, 13, 15, 11, 11, 19, 19, 7, 7, 3},
            {4, 0, 0, 6, 24, 18, 4, 4, 8}, {8, 8, 0, 0, 8, 8, 12, 12, 16, 16, 12, 12}, {12, 0, 0, 12},
            {18, 16, 4, 0, 4, 16, 18}, {0, 0, 4, 8, 8, 12, 16, 16, 12, 8, 8, 4},
            {12, 12, 8, 8, 4, 4, 0, 4, 4, 12, 12, 20, 20}, {16, 12, 8, 6, 0, 6, 8, 12, 16},
            {4, 0, 4, 4, 8, 8, 16, 16, 4}, {12, 15, 3, 0, 3, 15, 12, 18, 21, 18, 21, 18},
            {23, 19, 3, 3, 0, 3, 3, 15, 23}, {2, 2, 3, 0, 3, 2, 2, 10, 10}, {10, 2, 3, 0, 3, 2, 10},
            {6, 0, 6, 6, 14, 14, 20, 14, 14, 6}, {2, 2, 3, 0, 3, 2, 2, 4, 16, 10, 16, 4}};
    /**
     * Largest x and y of each outline, computed by buildExtents and used to centre the thumbnails.
     */
    public static byte[] levelWidths;
    public static byte[] levelHeights;
    public static boolean[] solvedLevels;
    /**
     * Text entries read from the text resource in loadAssets. Entry 0 starts empty, each separator
     * pair starts the next entry, and callers read them by fixed indexes.
     */
    public static String[] strings = new String[48];
    /**
     * 0 when idle, 1 while loadStep runs one step per frame, 3 once all steps are done and 4 after
     * a step has thrown. update checks these values in that order.
     */
    public static int loadingPhase;
    public static int loadStepIndex;
    public static int loadStepCount;
    /**
     * What the load builds: 0 for start-up, 1 for a level. loadArgument carries the level number
     * in its low byte and a restart request in bit 8.
     */
    public static int loadTarget;
    public static int loadArgument;
    public static String loadingText;

    /**
     * Keeps the camera within one screen of the level on each side, working in cell units. With
     * levelX 40, screenWidth 176 and zoom 4, scrollX cannot go below (40 - 176) / 4, which integer
     * division truncates to -34.
     */
    public static final void clampCamera() {
        if (scrollX < (levelX - screenWidth) / zoom) {
            scrollX = (levelX - screenWidth) / zoom;
        }
        if (scrollX > (levelX + screenWidth + levelShape.pixelWidth) / zoom) {
            scrollX = (levelX + screenWidth + levelShape.pixelWidth) / zoom;
        }
        if (scrollY < (levelY - screenHeight) / zoom) {
            scrollY = (levelY - screenHeight) / zoom;
        }
        if (scrollY > (levelY + screenHeight + levelShape.pixelHeight) / zoom) {
            scrollY = (levelY + screenHeight + levelShape.pixelHeight) / zoom;
        }
    }

    /**
     * Changes the number of pixels per cell. When a game is in progress, it rebuilds each piece
     * position at the new zoom from the piece's cell and clears the level cache, so the next load
     * renders everything again. Without a saved game only the value changes.
     */
    public final void setZoom(int newZoom) {
        int oldZoom = zoom;
        zoom = newZoom;
        if (hasSavedGame && oldZoom != zoom) {
            levelShapeReady = false;
            loadedLevel = -1;
            for (int i = 0; i != 7; i++) {
                PlacedPiece piece = pieces[i];
                PieceShape shape = piece.shapes.orientations[piece.mirrored ? 8 + piece.rotation : piece.rotation];
                // This turns the piece's top-left pixel, at the old zoom, into a cell index. The
                // centre point minus half the size at the old zoom gives that corner. The size is
                // worked out, since pieces that share a shape rescale it once already.
                int cellX = (piece.posX + piece.offsetX - ((shape.cellCols - 1) * oldZoom + 1 >> 1)) / oldZoom;
                int cellY = (piece.posY + piece.offsetY - ((shape.cellRows - 1) * oldZoom + 1 >> 1)) / oldZoom;
                shape.pixelWidth = (shape.cellCols - 1) * zoom + 1;
                shape.pixelHeight = (shape.cellRows - 1) * zoom + 1;
                // Turns the cell back into pixels: the top-left cell times zoom, plus half the new
                // size, gives the centre. Example: at old zoom 4, with cellCols 4 and centre 46,
                // the corner is 46 - 6 = 40, which is cell 10. At zoom 5 the width is 16 and the
                // centre is 50 + 8 = 58.
                piece.posX = cellX * zoom + (shape.pixelWidth >> 1);
                piece.posY = cellY * zoom + (shape.pixelHeight >> 1);
                // Splits the centre so that posX is a multiple of zoom and offsetX makes up the
                // rest: 58 % 5 - 5 = -2, so posX becomes 60, and 60 + -2 is still 58. An exact
                // multiple gives -zoom, which is turned into 0. For non-negative centres, offsetX
                // ends up between -(zoom - 1) and 0.
                piece.offsetX = piece.posX % zoom - zoom;
                piece.offsetY = piece.posY % zoom - zoom;
                if (piece.offsetX == -zoom) {
                    piece.offsetX = 0;
                }
                if (piece.offsetY == -zoom) {
                    piece.offsetY = 0;
                }
                if (piece.offsetX != 0) {
                    piece.posX -= piece.offsetX;
                }
                if (piece.offsetY != 0) {
                    piece.posY -= piece.offsetY;
                }
            }
            // levelX was a multiple of the old zoom, so scaling it by new over old keeps it on the
            // new grid. For example, 40 at zoom 4 becomes 50 at zoom 5.
            levelX = zoom * levelX / oldZoom;
            levelY = zoom * levelY / oldZoom;
        }
    }

    /**
     * Writes the settings, the solved list and, when a game is in progress, the camera and every
     * piece into record 1. restoreState must read the fields in exactly this order. Any failure is
     * swallowed and the previous record stays.
     */
    public final void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte((byte) difficulty);
            out.writeByte((byte) currentLevel);
            out.writeByte((byte) zoom);
            out.writeByte((byte) minZoom);
            out.writeByte((byte) paletteIndex);
            // Only whether the back buffer exists is stored, not the image.
            out.writeBoolean(backBuffer != null);
            out.writeBoolean(soundOn);
            // Solved flags are written last to first. restoreState loops the same way, so the
            // order matches.
            for (int i = solvedLevels.length - 1; i != -1; i--) {
                out.writeBoolean(solvedLevels[i]);
            }
            out.writeBoolean(hasSavedGame);
            if (hasSavedGame) {
                out.writeInt(levelX);
                out.writeInt(levelY);
                out.writeInt(scrollX);
                out.writeInt(scrollY);
                out.writeByte((byte) selectedPiece);
                // placeMode is stored only on touch devices, so the layout of everything after it
                // depends on touchEnabled.
                if (touchEnabled) {
                    out.writeBoolean(placeMode);
                }
                for (int i = 0; i != 7; i++) {
                    out.writeInt(pieces[i].posX);
                    out.writeInt(pieces[i].offsetX);
                    out.writeInt(pieces[i].posY);
                    out.writeInt(pieces[i].offsetY);
                    out.writeByte(pieces[i].rotation);
                    out.writeBoolean(pieces[i].mirrored);
                }
            }
            byte[] data = bytes.toByteArray();
            // Once a record exists, record 1 is overwritten. In an empty store, addRecord creates
            // the first record, which MIDP numbers 1, and that is the id restoreState reads.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads back the record from saveState and applies it, calling applyDifficulty and
     * setBackBuffer as those values arrive. The pieces must already exist, which holds because
     * start-up step 15 runs after steps 12 to 14. Any failure, such as a missing or short record,
     * falls through to defaults.
     */
    public final void restoreState() {
        try {
            byte[] record = recordStore.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            difficulty = in.readByte();
            applyDifficulty();
            // Masked so that level numbers 128 to 255 come back positive from the signed byte.
            currentLevel = in.readByte() & 0xff;
            zoom = in.readByte();
            // Only minZoom is stored, and the upper bound is rebuilt as three steps above it.
            maxZoom = (minZoom = in.readByte()) + 3;
            paletteIndex = in.readByte();
            // The palette is applied at the next level load, not here.
            paletteApplied = false;
            // If the buffer does not fit in memory, this can switch to the low-memory screen.
            setBackBuffer(in.readBoolean());
            soundOn = in.readBoolean();
            for (int i = solvedLevels.length - 1; i != -1; i--) {
                solvedLevels[i] = in.readBoolean();
            }
            if (hasSavedGame = in.readBoolean()) {
                levelX = in.readInt();
                levelY = in.readInt();
                scrollX = in.readInt();
                scrollY = in.readInt();
                selectedPiece = in.readByte();
                if (touchEnabled) {
                    placeMode = in.readBoolean();
                }
                for (int i = 0; i != 7; i++) {
                    pieces[i].posX = in.readInt();
                    pieces[i].offsetX = in.readInt();
                    pieces[i].posY = in.readInt();
                    pieces[i].offsetY = in.readInt();
                    pieces[i].rotation = in.readByte();
                    pieces[i].mirrored = in.readBoolean();
                }
            }
            System.gc();
            return;
        } catch (Exception e) {
            // A damaged record is replaced by defaults, which are saved at once so the next start
            // reads a valid record.
            resetState();
            saveState();
            return;
        }
    }

    /**
     * Converts the camera into a background shift between 0 and -15 px. The tile pattern repeats
     * every 16 px, so only the low four bits of the pixel scroll matter: scrollX 5 at zoom 4 is 20
     * px, 20 & 15 = 4, and the offset is -4. The mask also gives 0 to 15 for negative scroll; for
     * example -12 & 15 = 4.
     */
    public static final void updateOffsets() {
        backgroundOffsetX = -(scrollX * zoom & 0xf);
        backgroundOffsetY = -(scrollY * zoom & 0xf);
    }

    /**
     * Copies one palette into the named colour fields. Each group of three entries is
     * an RGB triple, in the order light, mid, dark, background, three tile colours, accent and
     * outline. After this the level shape must be rebuilt, so it is marked stale.
     */
    public final void applyPalette(int index) {
        // The tile has to be chosen before buildBackgroundTile runs at the end, since that method
        // reads currentTile.
        currentTile = tileData[index];
        int[] colors;
        lightRed = (colors = palettes[index])[0];
        lightGreen = colors[1];
        lightBlue = colors[2];
        midRed = colors[3];
        midGreen = colors[4];
        midBlue = colors[5];
        darkRed = colors[6];
        darkGreen = colors[7];
        darkBlue = colors[8];
        backgroundRed = colors[9];
        backgroundGreen = colors[10];
        backgroundBlue = colors[11];
        tileReds[0] = colors[12];
        tileGreens[0] = colors[13];
        tileBlues[0] = colors[14];
        tileReds[1] = colors[15];
        tileGreens[1] = colors[16];
        tileBlues[1] = colors[17];
        tileReds[2] = colors[18];
        tileGreens[2] = colors[19];
        tileBlues[2] = colors[20];
        accentRed = colors[21];
        accentGreen = colors[22];
        accentBlue = colors[23];
        outlineRed = colors[24];
        outlineGreen = colors[25];
        outlineBlue = colors[26];
        // New colours change the rendered level and pieces, so the cache keys are cleared.
        levelShapeReady = false;
        loadedLevel = -1;
        paletteApplied = true;
        // The background tile is used only when the background is drawn, so a plain background
        // skips building it.
        if (!plainBackground) {
            buildBackgroundTile();
        }
    }

    /**
     * Rebuilds backgroundTile as a 32x32 image from currentTile and the palette row at
     * paletteIndex. It releases the old image and runs the collector before allocating the new
     * buffers. currentTile must already be set, as applyPalette does.
     */
    public static final void buildBackgroundTile() {
        backgroundTile = null;
        System.gc();
        byte[] palette = new byte[9];
        byte[] pixels = new byte[1024];
        // Entries 12 to 20 hold the three tile colours, each brightened by 10/7 with integer
        // division, so 92 becomes 131.
        for (int i = 8; i != -1; i--) {
            palette[i] = (byte) (palettes[paletteIndex][i + 12] * 10 / 7);
        }
        // the 16x16 tile is copied into each quadrant of a 32x32 image
        int target = 0;
        int source = 0;
        for (int row = 0; row != 16; row++) {
            for (int col = 0; col != 16; col++) {
                pixels[target] = currentTile[source];
                source++;
                target++;
            }
            target += 16;
        }
        target = 16;
        source = 0;
        for (int row = 0; row != 16; row++) {
            for (int col = 0; col != 16; col++) {
                pixels[target] = currentTile[source];
                source++;
                target++;
            }
            target += 16;
        }
        target = 512;
        source = 0;
        for (int row = 0; row != 16; row++) {
            for (int col = 0; col != 16; col++) {
                pixels[target] = currentTile[source];
                source++;
                target++;
            }
            target += 16;
        }
        target = 528;
        source = 0;
        for (int row = 0; row != 16; row++) {
            for (int col = 0; col != 16; col++) {
                pixels[target] = currentTile[source];
                source++;
                target++;
            }
            target += 16;
        }
        backgroundTile = PngEncoder.encode(32, 32, 3, pixels, palette, -1, 0, 0);
    }

    /**
     * Restores default settings: top difficulty, the first level and palette, no saved game, sound
     * on, no back buffer and every level unsolved. It does not write the record itself.
     */
    public final void resetState() {
        hasRecord = false;
        difficulty = 3;
        applyDifficulty();
        currentLevel = 0;
        selectedPiece = 0;
        hasSavedGame = false;
        // Zoom starts at the shorter screen side divided by 30, kept between 2 and 8. A 176x208
        // screen gives 5, with a range of 4 to 7. At 60 px the zoom is 2; minZoom would drop to 1,
        // so the range becomes 2 to 4.
        zoom = (screenWidth < screenHeight ? screenWidth : screenHeight) / 30;
        if (zoom > 8) {
            zoom = 8;
        }
        if (zoom < 2) {
            zoom = 2;
        }
        maxZoom = zoom + 2;
        minZoom = zoom - 1;
        if (minZoom < 2) {
            minZoom = 2;
            maxZoom = 4;
        }
        paletteIndex = 0;
        paletteApplied = false;
        backBuffer = null;
        // One flag per level, and every one starts unsolved.
        solvedLevels = new boolean[levelSeedX.length];
        for (int i = solvedLevels.length - 1; i != -1; i--) {
            solvedLevels[i] = false;
        }
        soundOn = true;
    }

    /**
     * Marks that a stored record exists, so the start-up load restores it instead of saving
     * defaults. Only the solved list is allocated here, and restoreState fills it.
     */
    public final void loadState() throws Exception {
        solvedLevels = new boolean[levelSeedX.length];
        hasRecord = true;
        screenState = 0;
    }

    /**
     * Sets the defaults for a run with no record to restore.
     */
    public final void initState() throws Exception {
        resetState();
    }

    /**
     * Draws one frame. The background comes first, then the content for the current screen value
     * in screenState, then the frame border and the sliding title.
     */
    public final void render(Graphics graphics) {
        // When clearEachFrame is set, the tiled background is skipped. The tile area is 16 px
        // larger than the screen, so the shift from updateOffsets, at most 15 px, does not uncover
        // an edge.
        if (!clearEachFrame) {
            Image tile;
            // The palette's background tile is used only during play. Every other screen uses the tile
            // that was saved at start-up.
            if (loadingPhase == 0 && screenState == 5) {
                tile = backgroundTile;
            } else {
                tile = menuTile;
            }
            GfxUtil.tileInClip(graphics, tile, backgroundOffsetX, backgroundOffsetY, screenWidth + 16, screenHeight + 16,
                    frameInset, frameInset, screenWidth - (frameInset << 1), screenHeight - (frameInset << 1));
        }
        // Loading screen: the closed title, a bordered bar whose filled part grows with the step
        // count, and the loading text. With progressWidth 132 at step 8 of 16, the filled width is
        // 66.
        if (loadingPhase != 0) {
            graphics.drawImage(titleLeft, titleX, titleY, 0);
            graphics.drawImage(titleRight, titleX + 20, titleY, 0);
            int filled = progressWidth * loadStepIndex / loadStepCount;
            graphics.setColor(0);
            graphics.fillRect(progressX - 2, progressY - 3, progressWidth + 3, 1);
            graphics.fillRect(progressX - 2, progressY + 8, progressWidth + 3, 1);
            graphics.fillRect(progressX - 2, progressY - 2, 1, 10);
            graphics.fillRect(progressX + progressWidth, progressY - 2, 1, 10);
            graphics.setColor(164, 192, 164);
            graphics.fillRect(progressX - 1, progressY - 2, filled + 1, 1);
            graphics.fillRect(progressX - 1, progressY - 1, 1, 9);
            graphics.setColor(124, 150, 124);
            graphics.fillRect(progressX, progressY - 1, filled, 1);
            graphics.setColor(96, 128, 96);
            graphics.fillRect(progressX, progressY + 7, filled, 1);
            // The unfilled rest of the bar is a grey gradient, with rows going from 96 to 168 in
            // steps of 8.
            for (int i = 0; i != 10; i++) {
                graphics.setColor(96 + i * 8, 96 + i * 8, 96 + i * 8);
                graphics.fillRect(progressX + filled + 1, progressY - 2 + i, progressWidth - filled - 1, 1);
            }
            GfxUtil.tileInRect(graphics, barMiddle, progressX, progressY, filled, 7);
            font.drawText(graphics, loadingText, screenWidth - font.measure(loadingText) >> 1, progressY + 16, frameInset,
                    frameInset, screenWidth - (frameInset << 1), screenHeight - (frameInset << 1));
        } else if (screenState == -3) {
            // lineY starts at the position of the last of five lines when the block, with each
            // line lineHeight + 1 tall, is centred.
            int lineY = (screenHeight - (highlightFont.lineHeight + 1) * 5 >> 1) + (highlightFont.lineHeight + 1) * 4;
            for (int line = 5; line != 0; line--) {
                highlightFont.drawText(graphics, strings[28 + line], frameInset + 1, lineY, 0, 0, screenWidth,
                        screenHeight);
                lineY -= highlightFont.lineHeight + 1;
            }
        } else if (screenState == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int iconY;
            int textY;
            if (compactScreen) {
                iconY = titleY + 21;
                textY = titleY + 45;
                if (screenHeight < 60) {
                    iconY--;
                }
                graphics.drawImage(logo, screenWidth >> 1, screenHeight - (screenHeight < 60 ? 0 : 1),
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                iconY = titleY + 32;
                textY = titleY + 60;
                graphics.drawImage(logo, screenWidth >> 1, screenHeight - 20, Graphics.BOTTOM | Graphics.HCENTER);
            }
            for (int i = 0; i != 4; i++) {
                // Icons sit from (screenWidth - 96) / 2 in 24 px steps. pointerPressed uses the
                // same formula for its hit test.
                int cellX = (screenWidth - 96 >> 1) + 24 * i;
                Image image;
                if (i == 0) {
                    image = playIcon;
                } else if (i == 1) {
                    image = levelsIcon;
                } else if (i == 2) {
                    image = optionsIcon;
                } else {
                    image = backIcon;
                }
                drawCell(graphics, image, cellX, iconY, mainMenuSelection == i, false);
            }
            // The label for the selected icon, one of strings 23 to 26, is drawn only when the
            // screen is taller than 64 px.
            if (screenHeight > 64) {
                font.drawText(graphics, strings[23 + mainMenuSelection],
                        screenWidth - font.measure(strings[23 + mainMenuSelection]) >> 1, textY, frameInset, frameInset,
                        screenWidth - (frameInset << 1), screenHeight - (frameInset << 1));
            }
        } else if (screenState == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int firstCell;
            int firstLevel = (firstCell = gridPage * levelsPerPage - 4) + 4;
            int end;
            // On the last page the loop stops at the last level, and the cells after it stay
            // empty.
            if (gridPage * levelsPerPage + levelsPerPage > levelSeedX.length) {
                end = levelSeedX.length;
            } else {
                end = firstCell + levelsPerPage + 4;
            }
            // The loop walks backward from the bottom-right, lowering cell by one for each grid
            // position.
            int cell = firstCell + levelsPerPage + 3;
            for (int row = gridRows - 1; row != -1; row--) {
                for (int col = gridCols - 1; col != -1; col--) {
                    if (cell < end) {
                        if (cell >= firstLevel) {
                            // The glow colour marks the selected cell, green marks a solved level
                            // and yellow marks an unsolved one.
                            if (cell == gridPage * levelsPerPage + gridSelection - 4) {
                                graphics.setColor(glowRed, glowGreen, glowBlue);
                            } else if (solvedLevels[cell]) {
                                graphics.setColor(64, 255, 96);
                            } else {
                                graphics.setColor(255, 220, 100);
                            }
                            // Each thumbnail is centred in its 24 px cell using the outline's
                            // extent from buildExtents.
                            PolygonDrawer.drawPolygon(graphics, 1, levelXs[cell], levelYs[cell],
                                    (24 - levelWidths[cell] >> 1) + gridX + col * 24,
                                    (24 - levelHeights[cell] >> 1) + gridY + row * 24);
                        } else {
                            Image image;
                            if (cell == firstCell) {
                                image = prevPageIcon;
                            } else if (cell == firstCell + 1) {
                                image = nextPageIcon;
                            } else if (cell == firstCell + 2) {
                                image = randomIcon;
                            } else {
                                image = backIcon;
                            }
                            drawCell(graphics, image, gridX + col * 24, gridY + row * 24,
                                    cell == gridPage * levelsPerPage + gridSelection - 4, false);
                        }
                    }
                    cell--;
                }
            }
        } else if (screenState == 3) {
            // On touch screens, when not all six options fit, scroll icons appear at the
            // bottom-right. Each one is highlighted while a move in its direction is possible.
            if (touchEnabled && optionsVisible != 6) {
                drawCell(graphics, scrollUpIcon, screenWidth - 48, screenHeight - 24, optionsScroll != 0, false);
                drawCell(graphics, scrollDownIcon, screenWidth - 24, screenHeight - 24,
                        optionsScroll + optionsVisible != 6, false);
            }
            for (int i = optionsVisible - 1; i != -1; i--) {
                drawOption(graphics, i + optionsScroll, optionsX, optionsY + i * 24);
            }
        } else if (screenState == 5) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (filledSilhouette) {
                graphics.drawImage(levelShape.image, levelX - scrollX * zoom, levelY - scrollY * zoom,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(outlineRed, outlineGreen, outlineBlue);
                PolygonDrawer.drawPolygon(graphics, zoom, levelShape.cellXs, levelShape.cellYs,
                        levelX - scrollX * zoom, levelY - scrollY * zoom);
            }
            Image marker;
            if (touchEnabled && !placeMode) {
                marker = touchMarker;
            } else {
                marker = selectionMarker;
            }
            // Other pieces are drawn first and the selected one last, so it sits on top and is the
            // only one with the marker. On touch devices outside place mode, the marker is
            // touchMarker.
            for (int i = 6; i != -1; i--) {
                if (i != selectedPiece) {
                    pieces[i].paint(graphics, null);
                }
            }
            pieces[selectedPiece].paint(graphics, marker);
            // The touch controls form a row 16 px in from the bottom-right: place mode, rotate
            // forward, rotate back, mirror and menu. pointerPressed tests the same x bands.
            if (touchEnabled && !levelSolved && !pauseMenuOpen) {
                drawCell(graphics, rotateForwardIcon, screenWidth - 48 - 16, screenHeight - 24 - 16, false, true);
                drawCell(graphics, rotateBackIcon, screenWidth - 72 - 16, screenHeight - 24 - 16, false, true);
                drawCell(graphics, mirrorIcon, screenWidth - 96 - 16, screenHeight - 24 - 16, false, true);
                drawCell(graphics, menuIcon, screenWidth - 120 - 16, screenHeight - 24 - 16, false, true);
                Image image;
                if (placeMode) {
                    image = placeOnIcon;
                } else {
                    image = placeOffIcon;
                }
                drawCell(graphics, image, screenWidth - 24 - 16, screenHeight - 24 - 16, false, true);
            }
            // The solved and pause menus share four centred icons. The second icon is random on a
            // solved level and restart when paused.
            if (levelSolved && solvedMenuOpen || pauseMenuOpen) {
                int iconY = screenHeight >> 1;
                for (int i = 0; i != 4; i++) {
                    int cellX = (screenWidth - 96 >> 1) + 24 * i;
                    Image image;
                    if (levelSolved) {
                        if (i == 0) {
                            image = playIcon;
                        } else if (i == 1) {
                            image = randomIcon;
                        } else if (i == 2) {
                            image = levelsIcon;
                        } else {
                            image = backIcon;
                        }
                    } else if (i == 0) {
                        image = playIcon;
                    } else if (i == 1) {
                        image = restartIcon;
                    } else if (i == 2) {
                        image = levelsIcon;
                    } else {
                        image = backIcon;
                    }
                    drawCell(graphics, image, cellX, iconY, i == gameMenuSelection, false);
                }
            } else if (levelSolved) {
                int badgeX = screenWidth - 32 >> 1;
                int badgeY = screenHeight - 32 >> 1;
                graphics.drawImage(solvedBadge, badgeX, badgeY, 0);
                if (sparkleFrame != 0) {
                    GfxUtil.drawClipped(graphics, solvedSparkles, 13 * (sparkleFrame - 1), 0, 13, 10, badgeX + 10,
                            badgeY + 12, 0, 0, screenWidth, screenHeight);
                }
            }
        } else if (screenState == 7) {
            int lineY = screenHeight - 48 >> 1;
            font.drawText(graphics, strings[27], screenWidth - font.measure(strings[27]) >> 1, lineY, 0, 0, screenWidth,
                    screenHeight);
            lineY += 10;
            font.drawText(graphics, strings[28], screenWidth - font.measure(strings[28]) >> 1, lineY, 0, 0, screenWidth,
                    screenHeight);
            lineY += 10;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(logo, screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += 20;
            font.drawText(graphics, strings[34], screenWidth - font.measure(strings[34]) >> 1, lineY, 0, 0, screenWidth,
                    screenHeight);
        }
        // Bordered screens get the edge strips between the 15 px corners, the corners themselves,
        // the bars that slide with the title, and the footer under the main menu.
        if (!compactScreen) {
            GfxUtil.tileInClip(graphics, borderLeft, 0, 15, 9, screenHeight - 30, 0, 0, screenWidth, screenHeight);
            GfxUtil.tileInClip(graphics, borderRight, screenWidth - 9, 15, 9, screenHeight - 30, 0, 0, screenWidth,
                    screenHeight);
            GfxUtil.tileInClip(graphics, borderTop, 9, 0, screenWidth - 18, 9, 0, 0, screenWidth, screenHeight);
            GfxUtil.tileInClip(graphics, borderBottom, 9, screenHeight - 9, screenWidth - 18, 9, 0, 0, screenWidth,
                    screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(cornerTopLeft, 0, 0, 0);
            graphics.drawImage(cornerTopRight, screenWidth - 15, 0, 0);
            graphics.drawImage(cornerBottomLeft, 0, screenHeight - 15, 0);
            graphics.drawImage(cornerBottomRight, screenWidth - 15, screenHeight - 15, 0);
            if (titleSlide != titleSlideMax && loadingPhase == 0) {
                // The shift grows with titleSlide. With titleSlideDistance 106 and the maximum of
                // 22, titleSlide 11 moves each half 53 px outward.
                int shift = titleSlide * titleSlideDistance / titleSlideMax;
                graphics.drawImage(titleLeft, titleX - shift, titleY, 0);
                graphics.drawImage(titleRight, titleX + 20 + shift, titleY, 0);
                graphics.drawImage(leftBar, leftBarX - shift, leftBarY, 0);
                graphics.drawImage(rightBar, rightBarX + shift, rightBarY, 0);
                if (wideScreen) {
                    graphics.drawImage(leftWideBar, leftWideBarX - shift, leftWideBarY, 0);
                    graphics.drawImage(rightWideBar, rightWideBarX + shift, rightWideBarY, 0);
                }
            }
            if (screenState == 1) {
                graphics.drawImage(menuFooter, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // The halves are drawn again with a full-screen clip, so they also appear on compact
        // screens and lie above everything drawn before.
        if (titleSlide != titleSlideMax && loadingPhase == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int shift = titleSlide * titleSlideDistance / titleSlideMax;
            graphics.drawImage(titleLeft, titleX - shift, titleY, 0);
            graphics.drawImage(titleRight, titleX + 20 + shift, titleY, 0);
        }
    }

    /**
     * Maps difficulty 0..3 onto the display flags. Only 3 draws the textured background, and only
     * 0 shows the level as an outline. Any change forces the level shape to be rebuilt, and the
     * palette to be applied again, which builds the textured tile when it is needed.
     */
    public static final void applyDifficulty() {
        if (difficulty == 3) {
            plainBackground = false;
            filledSilhouette = true;
            baseDetail = true;
            highDetail = true;
        } else if (difficulty == 2) {
            plainBackground = true;
            filledSilhouette = true;
            baseDetail = true;
            highDetail = true;
        } else if (difficulty == 1) {
            plainBackground = true;
            filledSilhouette = true;
            baseDetail = true;
            highDetail = false;
        } else {
            plainBackground = true;
            filledSilhouette = false;
            baseDetail = true;
            highDetail = false;
        }
        levelShapeReady = false;
        loadedLevel = -1;
        paletteApplied = false;
    }

    /**
     * Runs once per frame. It advances loading, animates the glow, routes input by screen, closes
     * the app after the exit delay, and steps the title slide, pulse and sparkle counters.
     */
    public final void update() {
        // The phases are tested one after another, so a load that reaches phase 3 or 4 inside
        // loadStep is finished in the same call.
        if (loadingPhase == 1) {
            loadStep();
        }
        if (loadingPhase == 3) {
            finishLoading();
        }
        if (loadingPhase == 4) {
            updateLoading();
        }
        // glowRed goes 31, 79, 127, 175, 223 while glowDim falls from 223 to 31, and then both
        // reverse. Only those exact end values change the direction.
        if (glowActive && glowTimer.takeTicks() > 0) {
            if (glowRising) {
                glowDim += 48;
                glowDimAlt += 48;
                glowRed -= 48;
                glowGreen -= 48;
                glowBlue -= 48;
                if (glowDim == 223) {
                    glowRising = false;
                }
            } else {
                glowDim -= 48;
                glowDimAlt -= 48;
                glowRed += 48;
                glowGreen += 48;
                glowBlue += 48;
                if (glowDim == 31) {
                    glowRising = true;
                }
            }
        }
        if (screenState == 5) {
            // While glowActive is set, the board is frozen: nothing moves, nothing settles, and so
            // no new solved check runs.
            if (!glowActive) {
                handleInput();
                settlePieces();
            }
        } else if (screenState > 1 && screenState < 5) {
            handleInput();
        } else if (screenState == 7 && System.currentTimeMillis() > GameScreen.exitTime) {
            midlet.notifyDestroyed();
        }
        // The slide ticks are taken once, and both the opening and the closing checks share them.
        int slideTicks = slideTimer.takeTicks();
        // Away from the main menu the title opens up to titleSlideMax, where it stops being drawn.
        // On the main menu it closes back to 0.
        if (screenState != 1 && titleSlide != titleSlideMax && slideTicks > 0) {
            titleSlide += slideTicks;
            if (titleSlide > titleSlideMax) {
                titleSlide = titleSlideMax;
            }
        }
        if (screenState == 1 && titleSlide != 0 && slideTicks > 0) {
            titleSlide -= slideTicks;
            if (titleSlide < 0) {
                titleSlide = 0;
            }
        }
        if (pulseTimer.takeTicks() > 0) {
            pulseFrame += pulseStep;
            if (pulseFrame >= 2) {
                pulseFrame = 2;
                pulseStep = -1;
            }
            if (pulseFrame <= 0) {
                pulseFrame = 0;
                pulseStep = 1;
            }
        }
        // The sparkles step 0, 1, 2, 3, 2, 1, 0, and onLevelSolved restarts them at 0.
        if (sparkleTimer.takeTicks() > 0) {
            sparkleFrame += sparkleStep;
            if (sparkleFrame >= 3) {
                sparkleFrame = 3;
                sparkleStep = -1;
            }
            if (sparkleFrame <= 0) {
                sparkleFrame = 0;
                sparkleStep = 1;
            }
        }
    }

    /**
     * Acts on the held keys once per inputTimer tick, so holding a key repeats it. keyHeld covers
     * up, down, left, right and fire, and digitHeld covers the keypad, so 2, 8, 4, 6 and 5 do the
     * same jobs. In the menus only the first matching key acts.
     */
    public final void handleInput() {
        if (inputTimer.takeTicks() > 0) {
            // A held fire key pushes the next tick 250 ms later, so select does not repeat at the
            // movement rate.
            if (keyHeld[4] || digitHeld[5]) {
                inputTimer.startTime += 250L;
            }
            if (screenState == 2) {
                if (!keyHeld[0] && !digitHeld[2]) {
                    if (!keyHeld[1] && !digitHeld[8]) {
                        if (!keyHeld[2] && !digitHeld[4]) {
                            if (!keyHeld[3] && !digitHeld[6]) {
                                if (keyHeld[4] || digitHeld[5]) {
                                    activateGridCell();
                                    return;
                                }
                            } else {
                                // Right wraps past the last cell of the page to 0. On the last
                                // page, a cell beyond the final level also wraps to 0, because
                                // gridPage * levelsPerPage + gridSelection - 4 must stay below
                                // levelSeedX.length.
                                gridSelection++;
                                if (gridSelection == levelsPerPage + 4) {
                                    gridSelection = 0;
                                }
                                if (gridPage == lastGridPage
                                        && gridSelection + gridPage * levelsPerPage - 3 > levelSeedX.length) {
                                    gridSelection = 0;
                                    return;
                                }
                            }
                        } else {
                            // Left wraps from 0 to the last cell of the page. On the last page it
                            // lands on the final level instead, the cell whose level index is
                            // levelSeedX.length - 1.
                            gridSelection--;
                            if (gridSelection == -1) {
                                gridSelection = levelsPerPage + 3;
                            }
                            if (gridPage == lastGridPage
                                    && gridSelection + gridPage * levelsPerPage - 3 > levelSeedX.length) {
                                gridSelection = levelSeedX.length - gridPage * levelsPerPage + 3;
                                return;
                            }
                        }
                    } else {
                        // Down adds one row and, when that passes the end, wraps into the top rows
                        // by subtracting the cells per page. With 25 cells, cell 22 goes to 27 and
                        // then to 2.
                        gridSelection += gridCols;
                        if (gridSelection > levelsPerPage + 3) {
                            gridSelection -= levelsPerPage + 4;
                        }
                        if (gridPage == lastGridPage
                                && gridSelection + gridPage * levelsPerPage - 3 > levelSeedX.length) {
                            gridSelection = levelSeedX.length - gridPage * levelsPerPage + 3;
                            return;
                        }
                    }
                } else {
                    // Up adds the cells per page when it goes below 0. Landing past the final
                    // level on the last page moves to cell 0.
                    gridSelection -= gridCols;
                    if (gridSelection < 0) {
                        gridSelection += levelsPerPage + 4;
                    }
                    if (gridPage == lastGridPage && gridSelection + gridPage * levelsPerPage - 3 > levelSeedX.length) {
                        gridSelection = 0;
                        return;
                    }
                }
            } else if (screenState == 3) {
                if (!keyHeld[0] && !digitHeld[2]) {
                    if (!keyHeld[1] && !digitHeld[8]) {
                        if (!keyHeld[2] && !digitHeld[4]) {
                            if (!keyHeld[3] && !digitHeld[6]) {
                                if (keyHeld[4] || digitHeld[5]) {
                                    activateOption();
                                    return;
                                }
                            } else {
                                if (optionSelection == 0) {
                                    // Zoom wraps from maxZoom back to minZoom.
                                    if (zoom < maxZoom) {
                                        setZoom(zoom + 1);
                                        return;
                                    }
                                    setZoom(minZoom);
                                    return;
                                }
                                if (optionSelection == 1) {
                                    if (difficulty != 3) {
                                        difficulty++;
                                    } else {
                                        difficulty = 0;
                                    }
                                    applyDifficulty();
                                    return;
                                }
                                if (optionSelection == 2) {
                                    if (paletteIndex == palettes.length - 1) {
                                        paletteIndex = 0;
                                    } else {
                                        paletteIndex++;
                                    }
                                    paletteApplied = false;
                                    levelShapeReady = false;
                                    loadedLevel = -1;
                                    return;
                                }
                                if (optionSelection == 3) {
                                    setBackBuffer(backBuffer == null);
                                    return;
                                }
                                if (optionSelection == 4) {
                                    soundOn = !soundOn;
                                    if (soundOn) {
                                        try {
                                            // Each step runs only if the one before it succeeded.
                                            // A failure leaves soundOn false, so the option shows
                                            // as off.
                                            soundOn = createPlayers();
                                            if (soundOn) {
                                                soundOn = prefetchPlayers();
                                                if (soundOn) {
                                                    music.start();
                                                }
                                            }
                                        } catch (Exception e) {}
                                        inputTimer.restart();
                                        return;
                                    }
                                    // Turning sound off closes every player, and createPlayers
                                    // makes new ones when sound is turned on again.
                                    music.close();
                                    int i = 3;
                                    while (i != 0) {
                                        soundEffects[--i].close();
                                    }
                                    return;
                                }
                            }
                        } else {
                            if (optionSelection == 0) {
                                if (zoom > minZoom) {
                                    setZoom(zoom - 1);
                                    return;
                                }
                                setZoom(maxZoom);
                                return;
                            }
                            if (optionSelection == 1) {
                                if (difficulty != 0) {
                                    difficulty--;
                                } else {
                                    difficulty = 3;
                                }
                                applyDifficulty();
                                return;
                            }
                            if (optionSelection == 2) {
                                if (paletteIndex == palettes.length - 1) {
                                    paletteIndex = 0;
                                } else {
                                    paletteIndex++;
                                }
                                paletteApplied = false;
                                levelShapeReady = false;
                                loadedLevel = -1;
                                return;
                            }
                            if (optionSelection == 3) {
                                setBackBuffer(backBuffer == null);
                                return;
                            }
                            if (optionSelection == 4) {
                                soundOn = !soundOn;
                                if (soundOn) {
                                    try {
                                        soundOn = createPlayers();
                                        if (soundOn) {
                                            soundOn = prefetchPlayers();
                                            if (soundOn) {
                                                music.start();
                                            }
                                        }
                                    } catch (Exception e) {
                                        System.out.println(e);
                                    }
                                    inputTimer.restart();
                                    return;
                                }
                                music.close();
                                int i = 3;
                                while (i != 0) {
                                    soundEffects[--i].close();
                                }
                                return;
                            }
                        }
                    } else {
                        // Down moves to the next row, wrapping 5 to 0, and scrolls so that row is
                        // visible. With 4 rows visible, row 4 sets optionsScroll to 1, and
                        // wrapping to 0 sets it back to 0.
                        optionSelection++;
                        if (optionSelection == 6) {
                            optionSelection = 0;
                        }
                        if (optionSelection < optionsScroll) {
                            optionsScroll = optionSelection;
                        }
                        if (optionSelection >= optionsScroll + optionsVisible) {
                            optionsScroll = optionSelection - optionsVisible + 1;
                            return;
                        }
                    }
                } else {
                    // Up wraps 0 to 5 and scrolls the same way as down.
                    optionSelection--;
                    if (optionSelection == -1) {
                        optionSelection = 5;
                    }
                    if (optionSelection < optionsScroll) {
                        optionsScroll = optionSelection;
                    }
                    if (optionSelection >= optionsScroll + optionsVisible) {
                        optionsScroll = optionSelection - optionsVisible + 1;
                        return;
                    }
                }
            } else if (screenState == 5 && !levelSolved && !pauseMenuOpen && selectedPiece >= 0) {
                // 0 opens the pause menu, and resetGlow freezes the board.
                if (digitHeld[0]) {
                    resetGlow();
                    pauseMenuOpen = true;
                }
                // 3 and 1 turn the piece forward and back through rotations 0 to 7, then refresh
                // its offsets and the view.
                if (digitHeld[3]) {
                    pieces[selectedPiece].rotation++;
                    if (pieces[selectedPiece].rotation == 8) {
                        pieces[selectedPiece].rotation = 0;
                    }
                    pieces[selectedPiece].updateOffsets();
                    pieces[selectedPiece].recenterView();
                }
                if (digitHeld[1]) {
                    pieces[selectedPiece].rotation--;
                    if (pieces[selectedPiece].rotation == -1) {
                        pieces[selectedPiece].rotation = 7;
                    }
                    pieces[selectedPiece].updateOffsets();
                    pieces[selectedPiece].recenterView();
                }
                // 9 and 7 cycle the selection with wrap-round, snap the newly selected piece to
                // the grid and play effect 2.
                if (digitHeld[9]) {
                    selectedPiece++;
                    if (selectedPiece == 7) {
                        selectedPiece = 0;
                    }
                    pieces[selectedPiece].snapToGrid();
                    playSound(2, 1, 0L);
                }
                if (digitHeld[7]) {
                    selectedPiece--;
                    if (selectedPiece == -1) {
                        selectedPiece = 6;
                    }
                    pieces[selectedPiece].snapToGrid();
                    playSound(2, 1, 0L);
                }
                // Each direction moves the piece by one cell, which is zoom pixels, so posX stays
                // a multiple of zoom.
                if (!keyHeld[0] && !digitHeld[2]) {
                    if (keyHeld[1] || digitHeld[8]) {
                        pieces[selectedPiece].posY += zoom;
                        pieces[selectedPiece].recenterView();
                    }
                } else {
                    pieces[selectedPiece].posY -= zoom;
                    pieces[selectedPiece].recenterView();
                }
                if (!keyHeld[2] && !digitHeld[4]) {
                    if (keyHeld[3] || digitHeld[6]) {
                        pieces[selectedPiece].posX += zoom;
                        pieces[selectedPiece].recenterView();
                    }
                } else {
                    pieces[selectedPiece].posX -= zoom;
                    pieces[selectedPiece].recenterView();
                }
                // Fire mirrors the piece. The mirrored orientations are read at 8 + rotation, and
                // rotation becomes (8 - rotation) & 7, so 3 turns into 5 and 0 stays 0.
                if (keyHeld[4] || digitHeld[5]) {
                    pieces[selectedPiece].mirrored = !pieces[selectedPiece].mirrored;
                    pieces[selectedPiece].rotation = 8 - pieces[selectedPiece].rotation & 7;
                    pieces[selectedPiece].recenterView();
                }
            }
        }
    }

    /**
     * Handles a tap on bordered screens outside loading; compact screens and loading screens
     * ignore the pointer. It is synchronized with settlePieces, so a tap cannot move a piece
     * during a settle pass. In the menus, the first tap on an icon selects it and a second tap on
     * the same icon runs it.
     */
    public final synchronized void pointerPressed(int x, int y) {
        if (loadingPhase == 0 && !compactScreen) {
            if (!handlingPointer) {
                handlingPointer = true;
                // titleY + 32 is the main-menu row position that render uses on bordered screens,
                // the only screens that get here.
                if (screenState == 1) {
                    int iconY = titleY + 32;
                    for (int i = 0; i != 4; i++) {
                        int cellX = (screenWidth - 96 >> 1) + 24 * i;
                        if (x >= cellX && x < cellX + 24 && y >= iconY && y < iconY + 24) {
                            if (i == mainMenuSelection) {
                                if (i == 0) {
                                    startLevel(currentLevel, false);
                                } else if (i == 1) {
                                    enterGrid();
                                    gridReturnState = 1;
                                    gridSelection = 1;
                                } else if (i == 2) {
                                    screenState = 3;
                                    optionSelection = 0;
                                    optionsScroll = 0;
                                } else {
                                    // Exit plays effect 0 and waits a second, saves, then lets
                                    // update close the app four seconds later.
                                    if (soundOn) {
                                        playSound(0, 1, 1000L);
                                    }
                                    screenState = 7;
                                    saveState();
                                    exiting = true;
                                    exitTime = System.currentTimeMillis() + 4000L;
                                }
                            }
                            mainMenuSelection = i;
                            break;
                        }
                    }
                } else if (screenState == 2) {
                    if (x >= gridX && x < gridX + 24 * gridCols && y >= gridY && y < gridY + 24 * gridRows) {
                        int cell = (x - gridX) / 24 + (y - gridY) / 24 * gridCols;
                        int lastCell = levelsPerPage + 3;
                        if (gridPage == lastGridPage) {
                            lastCell = levelSeedX.length - gridPage * levelsPerPage + 3;
                        }
                        if (cell <= lastCell) {
                            if (cell == gridSelection) {
                                activateGridCell();
                            } else {
                                gridSelection = cell;
                            }
                        }
                    }
                } else if (screenState == 3) {
                    if (optionsVisible != 6 && y > screenHeight - 24) {
                        if (x > screenWidth - 24) {
                            if (optionsScroll + optionsVisible != 6) {
                                optionsScroll++;
                            }
                        } else if (x > screenWidth - 48 && optionsScroll != 0) {
                            optionsScroll--;
                        }
                    }
                    int option;
                    // A tap on a visible option row selects and changes that option at once,
                    // unlike the icon menus.
                    if (x >= optionsX && x < optionsX + 96 && (option = (y - optionsY) / 24 + optionsScroll) < 6) {
                        optionSelection = option;
                        activateOption();
                    }
                } else if (screenState == 5) {
                    if (levelSolved && solvedMenuOpen || pauseMenuOpen) {
                        int iconY = screenHeight >> 1;
                        for (int i = 0; i != 4; i++) {
                            int cellX = (screenWidth - 96 >> 1) + 24 * i;
                            if (x >= cellX && x < cellX + 24 && y >= iconY && y < iconY + 24) {
                                if (i == gameMenuSelection) {
                                    if (levelSolved) {
                                        if (i == 0) {
                                            // Next level: currentLevel is raised first, and
                                            // startLevel wraps it past the last level.
                                            startLevel(++currentLevel, true);
                                            break;
                                        }
                                        if (i == 1) {
                                            int level;
                                            // Draws random levels until one differs from the
                                            // current level.
                                            while ((level = GfxUtil.randomInRange(0, levelSeedX.length)) == currentLevel) {}
                                            startLevel(level, true);
                                            break;
                                        }
                                        if (i == 2) {
                                            enterGrid();
                                            gridReturnState = 5;
                                            gridSelection = 1;
                                            break;
                                        }
                                        // Leaving for the main menu restores the palette
                                        // background colour and clears the solved state.
                                        setBackground(backgroundRed, backgroundGreen, backgroundBlue);
                                        enterMenu();
                                        levelSolved = false;
                                        break;
                                    }
                                    if (i == 0) {
                                        pauseMenuOpen = false;
                                        glowActive = false;
                                        break;
                                    }
                                    if (i == 1) {
                                        // Restart lays the pieces out again around the level.
                                        placePieces();
                                        pauseMenuOpen = false;
                                        glowActive = false;
                                        break;
                                    }
                                    if (i == 2) {
                                        enterGrid();
                                        gridReturnState = 5;
                                        gridSelection = 1;
                                        break;
                                    }
                                    enterMenu();
                                    break;
                                }
                                gameMenuSelection = i;
                                break;
                            }
                        }
                    } else if (levelSolved) {
                        int badgeX = screenWidth - 32 >> 1;
                        int badgeY = screenHeight - 32 >> 1;
                        if (x >= badgeX && x < badgeX + 32 && y >= badgeY && y < badgeY + 32) {
                            solvedMenuOpen = true;
                            gameMenuSelection = 0;
                        }
                    } else if (x > screenWidth - 120 - 16 && y > screenHeight - 24 - 16 && y < screenHeight - 16) {
                        if (x > screenWidth - 24 - 16) {
                            placeMode = !placeMode;
                        } else if (x > screenWidth - 48 - 16) {
                            pieces[selectedPiece].rotation++;
                            if (pieces[selectedPiece].rotation == 8) {
                                pieces[selectedPiece].rotation = 0;
                            }
                            pieces[selectedPiece].updateOffsets();
                        } else if (x > screenWidth - 72 - 16) {
                            pieces[selectedPiece].rotation--;
                            if (pieces[selectedPiece].rotation == -1) {
                                pieces[selectedPiece].rotation = 7;
                            }
                            pieces[selectedPiece].updateOffsets();
                        } else if (x > screenWidth - 96 - 16) {
                            pieces[selectedPiece].mirrored = !pieces[selectedPiece].mirrored;
                            pieces[selectedPiece].rotation = 8 - pieces[selectedPiece].rotation & 7;
                            pieces[selectedPiece].recenterView();
                        } else {
                            resetGlow();
                            pauseMenuOpen = true;
                        }
                    } else if (placeMode) {
                        // snap the selected piece to the touched cell
                        PlacedPiece piece = pieces[selectedPiece];
                        PieceShape shape = piece.shapes.orientations[piece.mirrored ? piece.rotation + 8 : piece.rotation];
                        // The tap is rounded to the nearer cell edge: at zoom 4 a tap at x 31
                        // leaves remainder 3, which is above the half of 2, so it moves on one
                        // cell. Adding half the shape size puts the piece's top-left on that cell,
                        // and subtracting offsetX keeps posX + offsetX as the centre.
                        int remainderX = x % zoom;
                        int half = zoom >> 1;
                        piece.posX = scrollX * zoom + x - remainderX + (shape.pixelWidth >> 1) - piece.offsetX;
                        if (remainderX > half) {
                            piece.posX += zoom;
                        }
                        int remainderY = y % zoom;
                        piece.posY = scrollY * zoom + y - remainderY + (shape.pixelHeight >> 1) - piece.offsetY;
                        if (remainderY > half) {
                            piece.posY += zoom;
                        }
                        piece.snapToGrid();
                    } else if (hitPiece(x, y) == -1) {
                        scrollX += (x - (screenWidth >> 1)) / zoom;
                        scrollY += (y - (screenHeight >> 1)) / zoom;
                        clampCamera();
                        updateOffsets();
                    } else {
                        // hitPiece has already set selectedPiece to the piece under the tap.
                        playSound(2, 1, 0L);
                        pieces[selectedPiece].snapToGrid();
                    }
                }
                handlingPointer = false;
                return;
            }
            return;
        }
    }

    /**
     * Reads the shape's pixel under point (x, y) when the shape's top-left is at (left, top), and
     * returns -1 outside its box. The pixel array is stored once and each variant reads it
     * differently. Even variants keep width as the row stride and flip x, y or both; odd variants
     * swap the axes and use height as the stride. For variant 2, local point (0, 0) reads the last
     * stored pixel.
     */
    public final int pixelAt(int x, int y, PieceShape shape, int left, int top) {
        int width = shape.pixelWidth;
        int height = shape.pixelHeight;
        int orientation = shape.variant;
        if (x >= left && x < left + width && y >= top && y < top + height) {
            int localX = x - left;
            int localY = y - top;
            int index;
            if (orientation == 0) {
                index = localX + localY * width;
            } else if (orientation == 2) {
                index = width - 1 - localX + (height - 1 - localY) * width;
            } else if (orientation == 4) {
                index = width - 1 - localX + localY * width;
            } else if (orientation == 6) {
                index = localX + (height - 1 - localY) * width;
            } else if (orientation == 3) {
                index = height - 1 - localY + localX * height;
            } else if (orientation == 1) {
                index = localY + (width - 1 - localX) * height;
            } else if (orientation == 5) {
                index = localY + localX * height;
            } else {
                index = height - 1 - localY + (width - 1 - localX) * height;
            }
            return shape.pixels[index];
        }
        return -1;
    }

    /**
     * Looks for a piece under a screen point, starting with the piece after the selected one and
     * wrapping round, so repeated taps on stacked pieces cycle through them. It leaves
     * selectedPiece on the first piece whose pixel there is positive and returns that index. The
     * search stops on reaching the starting piece without testing it, so if no other piece is hit,
     * selectedPiece is unchanged and -1 is returned.
     */
    public final int hitPiece(int x, int y) {
        int start = selectedPiece;
        selectedPiece++;
        if (selectedPiece == 7) {
            selectedPiece = 0;
        }
        // Screen to world pixels: the camera in cells times zoom is added to the point.
        int worldX = x + scrollX * zoom;
        int worldY = y + scrollY * zoom;
        while (selectedPiece != start) {
            PlacedPiece piece = pieces[selectedPiece];
            PieceShape shape = piece.shapes.orientations[piece.mirrored ? piece.rotation + 8 : piece.rotation];
            // A piece's top-left is its centre, posX + offsetX, minus half its current size.
            if (pixelAt(worldX, worldY, shape, piece.posX + piece.offsetX - (shape.pixelWidth >> 1),
                    piece.posY + piece.offsetY - (shape.pixelHeight >> 1)) > 0) {
                break;
            }
            selectedPiece++;
            if (selectedPiece == 7) {
                selectedPiece = 0;
            }
        }
        if (start == selectedPiece) {
            return -1;
        }
        return selectedPiece;
    }

    /**
     * Changes the selected option by one step, as a right press does, or returns to the main menu
     * for row 5. Difficulty and palette only clear the caches; the real work happens at the next
     * level load.
     */
    public final void activateOption() {
        if (optionSelection == 0) {
            if (zoom < maxZoom) {
                setZoom(zoom + 1);
                return;
            }
            setZoom(minZoom);
            return;
        }
        if (optionSelection == 1) {
            if (difficulty != 3) {
                difficulty++;
            } else {
                difficulty = 0;
            }
            applyDifficulty();
            levelShapeReady = false;
            return;
        }
        if (optionSelection == 2) {
            if (paletteIndex == palettes.length - 1) {
                paletteIndex = 0;
            } else {
                paletteIndex++;
            }
            paletteApplied = false;
            levelShapeReady = false;
            loadedLevel = -1;
            return;
        }
        if (optionSelection == 3) {
            setBackBuffer(backBuffer == null);
            return;
        }
        if (optionSelection == 4) {
            // Sound follows the same create, prefetch and start chain as the key handler.
            soundOn = !soundOn;
            if (soundOn) {
                try {
                    soundOn = createPlayers();
                    if (soundOn) {
                        soundOn = prefetchPlayers();
                        if (soundOn) {
                            music.start();
                        }
                    }
                } catch (Exception e) {}
                inputTimer.restart();
                return;
            }
            music.close();
            int i = 3;
            while (i != 0) {
                soundEffects[--i].close();
            }
            return;
        }
        enterMenu();
    }

    /**
     * Creates the music player from the MIDI resource and the effect players from 0.wav, 1.wav and
     * 2.wav, building index 2 first. Any failure returns false.
     */
    public final boolean createPlayers() {
        try {
            music = Manager.createPlayer(getClass().getResourceAsStream("/menu.mid"), "audio/midi");
            music.setLoopCount(1);
            music.addPlayerListener(musicListener);
            int i = 3;
            while (i != 0) {
                i--;
                soundEffects[i] = Manager.createPlayer(getClass().getResourceAsStream("/" + i + ".wav"), "audio/x-wav");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Prefetches all four players after running the collector. If any prefetch fails, it closes
     * all four, so a false result means sound cannot be used.
     */
    public final boolean prefetchPlayers() {
        try {
            System.gc();
            music.prefetch();
            int i = 3;
            while (i != 0) {
                i--;
                soundEffects[i].prefetch();
            }
            return true;
        } catch (Exception e) {
            music.close();
            int i = 3;
            while (i != 0) {
                soundEffects[--i].close();
            }
            System.gc();
            return false;
        }
    }

    /**
     * Starts effect sound (0 to 2) with the given loop count. A nonzero wait sleeps the calling
     * thread for that many milliseconds, so the exit and solved sounds block for 1 and 1.5
     * seconds. Errors are ignored, including starting a player that was closed when sound was
     * turned off.
     */
    public final void playSound(int sound, int loops, long wait) {
        try {
            soundEffects[sound].setLoopCount(loops);
            soundEffects[sound].start();
            if (wait != 0L) {
                Thread.sleep(wait);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Compares free heap with 4 bytes per pixel plus a 2048-byte margin. A 176x208 image needs
     * more than 148480 bytes free.
     */
    public static final boolean hasMemoryFor(int width, int height) {
        if (Runtime.getRuntime().freeMemory() > width * height * 4 + 2048) {
            return true;
        }
        return false;
    }

    /**
     * Turning the back buffer on first releases the level shape and all piece images to free
     * memory. If the buffer still does not fit, the low-memory message is shown instead (screenState -3).
     */
    public final void setBackBuffer(boolean enabled) {
        // The cached renders are dropped first, so the memory check below sees the freed space.
        // They are rebuilt at the next level load because loadedLevel is -1.
        if (enabled && backBuffer == null) {
            loadedLevel = -1;
            levelShapeReady = false;
            levelShape = null;
            int i = rotations.length;
            while (i != 0) {
                rotations[--i].resetRenders();
            }
            System.gc();
            if (hasMemoryFor(screenWidth, screenHeight)) {
                backGraphics = (backBuffer = Image.createImage(screenWidth, screenHeight)).getGraphics();
                return;
            }
            // The buffer stays off, and any key on that screen leads to the options screen through
            // onKeyDown.
            screenState = -3;
            return;
        }
        if (!enabled && backBuffer != null) {
            backBuffer = null;
            backGraphics = null;
            System.gc();
        }
    }

    /**
     * Runs the selected grid cell. Cells 0 and 1 turn the page with wrap-round, 2 starts a random
     * level, 3 goes back, and the rest start the level they show. Back returns to the main menu
     * or, when the grid was opened from play, resumes the level as it was.
     */
    public final void activateGridCell() {
        if (gridSelection == 0) {
            gridPage--;
            if (gridPage == -1) {
                gridPage = lastGridPage;
                return;
            }
        } else if (gridSelection == 1) {
            gridPage++;
            if (gridPage == lastGridPage + 1) {
                gridPage = 0;
                return;
            }
        } else {
            if (gridSelection == 2) {
                startLevel(GfxUtil.randomInRange(0, levelSeedX.length - 1), true);
                return;
            }
            if (gridSelection == 3) {
                if (gridReturnState == 1) {
                    enterMenu();
                    return;
                }
                if (gridReturnState == 5) {
                    startPlay();
                    return;
                }
            } else {
                // Cell 4 on page p is level p * levelsPerPage.
                startLevel(gridPage * levelsPerPage + gridSelection - 4, true);
            }
        }
    }

    /**
     * Acts on the current keys at once, then sets up repeating. The timer start is moved back one
     * interval so that handleInput finds a tick due, then forward by 250 ms plus one interval,
     * which delays the first repeat.
     */
    public final void repeatInput(int interval) {
        inputTimer.start(interval);
        inputTimer.startTime -= inputTimer.interval;
        handleInput();
        inputTimer.startTime += 250 + inputTimer.interval;
    }

    /**
     * Handles each key press when it happens, while handleInput covers held keys. On the
     * low-memory message any key opens the options. Main-menu and in-game menu moves happen once
     * per press here, while the grid, the options and normal play pass the press to repeatInput,
     * which acts at once and then repeats.
     */
    public final void onKeyDown(int keyCode) {
        if (loadingPhase != 0) {
            return;
        }
        if (screenState == -3) {
            resetGlow();
            screenState = 3;
            optionSelection = 0;
            optionsScroll = 0;
            return;
        }
        if (screenState == 1) {
            if (!keyHeld[2] && !digitHeld[4]) {
                if (!keyHeld[3] && !digitHeld[6]) {
                    if (keyHeld[4] || digitHeld[5]) {
                        if (mainMenuSelection == 0) {
                            startLevel(currentLevel, false);
                            return;
                        }
                        if (mainMenuSelection == 1) {
                            // repeatInput runs while the main menu is still the current screen, so
                            // handleInput only primes the timer, and the held select waits before
                            // it can act on the next screen.
                            repeatInput(200);
                            enterGrid();
                            gridReturnState = 1;
                            gridSelection = 1;
                            return;
                        }
                        if (mainMenuSelection == 2) {
                            repeatInput(200);
                            screenState = 3;
                            optionSelection = 0;
                            optionsScroll = 0;
                            return;
                        }
                        if (mainMenuSelection == 3) {
                            // The music is stopped first, then the exit sound plays and blocks for
                            // a second.
                            if (soundOn) {
                                try {
                                    music.stop();
                                    music.deallocate();
                                } catch (Exception e) {}
                                playSound(0, 1, 1000L);
                            }
                            screenState = 7;
                            saveState();
                            exiting = true;
                            exitTime = System.currentTimeMillis() + 4000L;
                            return;
                        }
                    }
                } else {
                    // Left and right move the main-menu selection with wrap-round between 0 and 3.
                    mainMenuSelection++;
                    if (mainMenuSelection == 4) {
                        mainMenuSelection = 0;
                        return;
                    }
                }
            } else {
                mainMenuSelection--;
                if (mainMenuSelection == -1) {
                    mainMenuSelection = 3;
                    return;
                }
            }
        } else {
            if (screenState == 2) {
                repeatInput(200);
                return;
            }
            if (screenState == 3) {
                repeatInput(200);
                return;
            }
            if (screenState == 4) {
                repeatInput(200);
                return;
            }
            if (screenState == 5) {
                // The star key skips to the next level.
                if (keyCode == KEY_STAR) {
                    startLevel(currentLevel + 1, false);
                }
                // During normal play the press goes to repeatInput with the short interval 40, so
                // movement repeats quickly. With a menu open, only left, right and fire act.
                if (!levelSolved && !pauseMenuOpen) {
                    repeatInput(40);
                } else if (!keyHeld[2] && !digitHeld[4]) {
                    if (!keyHeld[3] && !digitHeld[6]) {
                        if (keyHeld[4] || digitHeld[5]) {
                            if (levelSolved) {
                                if (solvedMenuOpen) {
                                    if (gameMenuSelection == 0) {
                                        startLevel(++currentLevel, true);
                                        return;
                                    }
                                    if (gameMenuSelection == 1) {
                                        int level;
                                        while ((level = GfxUtil.randomInRange(0, levelSeedX.length)) == currentLevel) {}
                                        startLevel(level, true);
                                        return;
                                    }
                                    if (gameMenuSelection == 2) {
                                        repeatInput(200);
                                        enterGrid();
                                        gridReturnState = 5;
                                        gridSelection = 1;
                                        return;
                                    }
                                    // Leaving a solved level for the main menu restores the
                                    // background colour and clears the solved state.
                                    setBackground(backgroundRed, backgroundGreen, backgroundBlue);
                                    enterMenu();
                                    levelSolved = false;
                                    return;
                                }
                                // On a solved level, the first fire press opens the menu and a
                                // later press runs the chosen icon.
                                solvedMenuOpen = true;
                                gameMenuSelection = 0;
                                return;
                            }
                            if (gameMenuSelection == 0) {
                                pauseMenuOpen = false;
                                glowActive = false;
                                return;
                            }
                            if (gameMenuSelection == 1) {
                                placePieces();
                                pauseMenuOpen = false;
                                glowActive = false;
                                return;
                            }
                            if (gameMenuSelection == 2) {
                                repeatInput(200);
                                enterGrid();
                                gridReturnState = 5;
                                gridSelection = 1;
                                return;
                            }
                            enterMenu();
                            return;
                        }
                    } else {
                        gameMenuSelection++;
                        if (gameMenuSelection == 4) {
                            gameMenuSelection = 0;
                            return;
                        }
                    }
                } else {
                    gameMenuSelection--;
                    if (gameMenuSelection == -1) {
                        gameMenuSelection = 3;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Releasing a key restarts the input timer on the screens that repeat keys, so the next press
     * starts a new cycle.
     */
    public final void onKeyUp(int keyCode) {
        if (loadingPhase != 0) {
            return;
        }
        if (screenState == 5) {
            if (!levelSolved) {
                inputTimer.restart();
                return;
            }
        } else if (screenState > 1 && screenState < 5) {
            inputTimer.restart();
        }
    }

    /**
     * Forgets held keys and pauses the repeat timer while the screen is hidden. onShow restarts
     * it.
     */
    public final void onHide() {
        clearKeys();
        inputTimer.pause();
    }

    public final void onShow() {
        inputTimer.restart();
    }

    /**
     * Saves progress when called, except while exiting, because the exit path has already saved.
     */
    public final void onIdle() {
        if (!exiting) {
            saveState();
        }
    }

    /**
     * Sets up what every screen needs before the first load: the screen class, the palette tiles,
     * the menu background, the text table, layout positions, the frame images, the fonts and the
     * players. It ends by setting loadingPhase to 0, which setScreenInternal requires. An
     * exception anywhere returns at once and leaves the later steps undone.
     */
    public final void loadAssets() {
        compactScreen = screenHeight < 96;
        AssetStore.load();
        byte[] text = new byte[4096];
        int line = 0;
        int separators = 0;
        int index = palettes.length;
        while (index != 0) {
            index--;
            // Blob 0 holds the glyph table, so palette i's tile is blob i + 1.
            tileData[index] = AssetStore.unpackBlob(index + 1);
        }
        try {
            barMiddle = AssetStore.createImage(25);
            titleLeft = AssetStore.createImage(20);
            titleRight = AssetStore.createImage(21);
            InputStream stream;
            // Reads at most 4096 bytes of text in a single read call.
            int read = (stream = Runtime.getRuntime().getClass().getResourceAsStream("/t")).read(text, 0, 4096);
            stream.close();
            paletteIndex = 0;
            // Forced off so that applyPalette builds the textured tile here.
            plainBackground = false;
            // The first palette's textured tile is built once and kept as the background for the
            // menus. backgroundTile is cleared, so it is rebuilt for the palette chosen for play.
            applyPalette(paletteIndex);
            // menuTile keeps this first tile for every screen except play.
            menuTile = backgroundTile;
            paletteApplied = false;
            backgroundTile = null;
            GameScreen.strings[0] = "";
            // entries are separated by pairs of control bytes
            for (int i = 0; i != read; i++) {
                byte character;
                // Bytes are widened straight to char. Every second byte below 32 starts a new
                // entry, so more than 47 entries would run past the 48-slot array and end
                // loadAssets early.
                if ((character = text[i]) < 32) {
                    if (++separators == 2) {
                        separators = 0;
                        line++;
                        GameScreen.strings[line] = "";
                    }
                } else {
                    GameScreen.strings[line] = GameScreen.strings[line] + (char) character;
                }
            }
            // The title halves start at titleX and titleX + 20 and slide apart by up to half the
            // width plus 18, and the progress bar spans three quarters of the width, centred. At
            // width 176 these give titleX 53, progressWidth 132 and progressX 22.
            titleSlideDistance = screenWidth + 36 >> 1;
            titleX = screenWidth - 70 >> 1;
            progressWidth = screenWidth * 3 / 4;
            progressX = screenWidth - progressWidth >> 1;
            logo = AssetStore.createImage(44);
            // Compact screens have no frame, so the inset is 0 and the title sits near the top;
            // below 65 px it touches the top edge.
            if (compactScreen) {
                frameInset = 0;
                titleY = 2;
                progressY = 26;
                if (screenHeight < 65) {
                    titleY = 0;
                }
            } else {
                cornerTopLeft = AssetStore.createImage(11);
                cornerTopRight = AssetStore.createImage(12);
                cornerBottomLeft = AssetStore.createImage(7);
                cornerBottomRight = AssetStore.createImage(8);
                borderLeft = AssetStore.createImage(4);
                borderRight = AssetStore.createImage(5);
                borderTop = AssetStore.createImage(6);
                borderBottom = AssetStore.createImage(3);
                // The inset matches the 9 px border strips. The bars sit 8 px above the title, 29
                // px left of titleX and 39 px right of it.
                frameInset = 9;
                titleY = 17;
                progressY = screenHeight - 12 >> 1;
                leftBarX = titleX - 29;
                leftBarY = titleY - 8;
                rightBarX = titleX + 39;
                rightBarY = titleY - 8;
                if (screenWidth > 128) {
                    wideScreen = true;
                    rightWideBarX = rightBarX + 60;
                    rightWideBarY = rightBarY + 11;
                    leftWideBarX = leftBarX - 19;
                    leftWideBarY = leftBarY + 11;
                } else {
                    wideScreen = false;
                }
            }
            backgroundOffsetX = 0;
            backgroundOffsetY = 0;
            levelShapeReady = false;
            loadedLevel = -1;
            // Must be 0 here, or the constructor's setScreenInternal call is ignored.
            loadingPhase = 0;
            exiting = false;
            // Both fonts read the same glyph table, blob 0.
            byte[] glyphData = AssetStore.unpackBlob(0);
            font = new BitmapFont(AssetStore.createImage(15), glyphData);
            highlightFont = new BitmapFont(AssetStore.createImage(16), glyphData);
            // The players are created now but prefetched and started only at the last start-up
            // step.
            createPlayers();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads the shared assets, then starts the start-up load. Both branches start the same load,
     * and only the path without a record also starts the glow.
     */
    public GameScreen(WMidlet midlet, int width, int height, String title) {
        super(midlet, width, height, title);
        loadAssets();
        if (hasRecord) {
            setScreenInternal(0, 0);
            return;
        }
        setScreenInternal(0, 0);
        resetGlow();
    }

    /**
     * Draws one option row: the icon cell, the label, and the current value from strings chosen by
     * the setting. Values are offsets from a base: zoom shows strings[7 + zoom - minZoom], so zoom
     * 6 with minZoom 4 shows strings[9]. Back buffer and sound share strings 4 and 5 for off and
     * on. The back row has no label, and its value is raised 2 px.
     */
    public final void drawOption(Graphics graphics, int option, int x, int y) {
        String label = null;
        Image icon;
        String value;
        if (option == 0) {
            icon = GameScreen.zoomIcon;
            label = strings[6];
            value = strings[7 + zoom - minZoom];
        } else if (option == 1) {
            icon = detailIcon;
            label = strings[11];
            value = strings[12 + difficulty];
        } else if (option == 2) {
            icon = paletteIcon;
            label = strings[16];
            value = strings[17 + paletteIndex];
        } else if (option == 3) {
            icon = bufferIcon;
            label = strings[3];
            value = strings[backBuffer == null ? 4 : 5];
        } else if (option == 4) {
            icon = soundIcon;
            label = strings[35];
            value = strings[soundOn ? 5 : 4];
        } else {
            icon = backIcon;
            value = strings[22];
        }
        drawCell(graphics, icon, x, y, option == optionSelection, false);
        int valueShift = 0;
        if (option == 5) {
            valueShift = -2;
        }
        if (label != null) {
            font.drawText(graphics, label, 5 + x + 24, y + 3, 0, 0, screenWidth, screenHeight);
        }
        if (value != null) {
            BitmapFont valueFont;
            // The value of the selected row is drawn in the highlight font.
            if (option == optionSelection) {
                valueFont = GameScreen.highlightFont;
            } else {
                valueFont = font;
            }
            valueFont.drawText(graphics, value, 5 + x + 24, y + 10 + valueShift, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Fits the level grid and the options list to the screen, then enters the main menu. Both use
     * 24 px cells, a 20 px margin on bordered screens, at most 5 by 5 cells and at most 6 option
     * rows. A 176x208 screen gets 5x5 cells, 21 levels per page and all 6 options; 128x128 gets
     * 4x4 cells, 12 levels per page and 4 options.
     */
    public final void layoutGrid() {
        int margin;
        if (compactScreen) {
            margin = 0;
        } else {
            margin = 20;
        }
        gridCols = (screenWidth - margin) / 24;
        if (gridCols > 5) {
            gridCols = 5;
        }
        gridRows = (screenHeight - margin) / 24;
        if (gridRows > 5) {
            gridRows = 5;
        }
        // The grid and the option column are both centred in whatever space the whole cells leave.
        gridX = screenWidth - gridCols * 24 >> 1;
        gridY = screenHeight - gridRows * 24 >> 1;
        gridPage = 0;
        // lastGridPage is the zero-based page that holds the final level.
        lastGridPage = (levelSeedX.length - 1) / (levelsPerPage = gridCols * gridRows - 4);
        optionsVisible = (screenHeight - margin) / 24;
        if (optionsVisible > 6) {
            optionsVisible = 6;
        }
        optionsX = screenWidth - 96 >> 1;
        optionsY = screenHeight - 24 * optionsVisible >> 1;
        enterMenu();
    }

    /**
     * Resumes play from the grid without reloading. The level, pieces and camera stay as they
     * were, and the music stops.
     */
    public final void startPlay() {
        setBackground(backgroundRed, backgroundGreen, backgroundBlue);
        screenState = 5;
        // A plain background makes render skip the tiled background during play.
        clearEachFrame = plainBackground;
        resetGlow();
        if (soundOn) {
            try {
                music.stop();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Opens the level picker with the tiled menu background.
     */
    public final void enterGrid() {
        resetGlow();
        screenState = 2;
        clearEachFrame = false;
    }

    /**
     * Returns to the main menu with the first icon selected, and restarts the music when sound is
     * on.
     */
    public final void enterMenu() {
        resetGlow();
        mainMenuSelection = 0;
        screenState = 1;
        clearEachFrame = false;
        if (soundOn) {
            try {
                music.start();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Runs collision passes over the seven pieces for about 50 ms per call, resuming from
     * settleIndex. A pass checks each pair once, piece i against every later piece, and each piece
     * against the level pixels. When a full pass ends, each piece's collisionFlags becomes its
     * status and is cleared. If no flag was set, the board is settled and isSolved decides whether
     * the level is done; otherwise another pass starts in the same call.
     */
    public final synchronized void settlePieces() {
        long start = System.currentTimeMillis();
        boolean timedOut = false;
        while (!timedOut) {
            for (int i = settleIndex; i != 7; i++) {
                for (int j = i + 1; j != 7; j++) {
                    pieces[i].checkCollisionWith(pieces[j]);
                }
                pieces[i].testCollision(levelShape.pixels, levelX, levelY, levelShape.pixelWidth);
                settleIndex++;
                // spread the work over several frames
                if (System.currentTimeMillis() - start > 50L) {
                    timedOut = true;
                    break;
                }
            }
            // An interrupted pass returns without the summary, so status keeps the result of the
            // last complete pass.
            if (timedOut) {
                return;
            }
            boolean settled = true;
            for (int i = 0; i != 7; i++) {
                if ((pieces[i].status = pieces[i].collisionFlags) != 0) {
                    settled = false;
                }
                pieces[i].collisionFlags = 0;
            }
            settleIndex = 0;
            if (settled) {
                if (isSolved()) {
                    onLevelSolved();
                    return;
                }
                return;
            }
        }
    }

    /**
     * Checks every cell of the level, from the bottom-right back to the top-left. A cell whose
     * level pixel is positive fails if any piece covers the matching world point, and any other
     * cell fails if no piece covers it. So the level counts as solved only when the pieces cover
     * exactly the cells that lack a positive level pixel.
     */
    public final boolean isSolved() {
        // worldX and worldY track the world pixel of the cell being checked. The level pixel is
        // read at its local position, col * zoom and row * zoom, with the shape placed at the
        // origin.
        int worldY = levelY + (levelShape.cellRows - 1) * zoom;
        int row = levelShape.cellRows;
        while (--row != -1) {
            int worldX = levelX + (levelShape.cellCols - 1) * zoom;
            int col = levelShape.cellCols;
            while (--col != -1) {
                if (pixelAt(col * zoom, row * zoom, levelShape, 0, 0) > 0) {
                    boolean covered = false;
                    int i = pieces.length;
                    while (--i != -1) {
                        PlacedPiece piece = pieces[i];
                        PieceShape shape = piece.shapes.orientations[piece.mirrored ? piece.rotation + 8 : piece.rotation];
                        if (pixelAt(worldX, worldY, shape, piece.posX + piece.offsetX - (shape.pixelWidth >> 1),
                                piece.posY + piece.offsetY - (shape.pixelHeight >> 1)) > 0) {
                            covered = true;
                            break;
                        }
                    }
                    if (covered) {
                        return false;
                    }
                } else {
                    boolean covered = false;
                    int i = pieces.length;
                    while (--i != -1) {
                        PlacedPiece piece = pieces[i];
                        PieceShape shape = piece.shapes.orientations[piece.mirrored ? piece.rotation + 8 : piece.rotation];
                        if (pixelAt(worldX, worldY, shape, piece.posX + piece.offsetX - (shape.pixelWidth >> 1),
                                piece.posY + piece.offsetY - (shape.pixelHeight >> 1)) > 0) {
                            covered = true;
                            break;
                        }
                    }
                    if (!covered) {
                        return false;
                    }
                }
                worldX -= zoom;
            }
            worldY -= zoom;
        }
        return true;
    }

    /**
     * Starts the glow from its darkest colour and sets glowActive, which freezes the board while a
     * menu shows. It also puts the menu selection back on the first icon.
     */
    public final void resetGlow() {
        glowRed = 31;
        glowGreen = 31;
        glowBlue = 31;
        glowDim = 223;
        glowDimAlt = 223;
        glowRising = false;
        glowTimer.restart();
        gameMenuSelection = 0;
        glowActive = true;
    }

    /**
     * Marks the level solved and shows the badge with sparkles, after the solved sound has blocked
     * for 1.5 s. resetGlow then sets glowActive, so the board stops settling and this runs once
     * per solve.
     */
    public final void onLevelSolved() {
        if (soundOn) {
            playSound(1, 1, 1500L);
        }
        solvedLevels[currentLevel] = true;
        levelSolved = true;
        solvedMenuOpen = false;
        sparkleFrame = 0;
        sparkleStep = 1;
        sparkleTimer.restart();
        resetGlow();
    }

    /**
     * Lays all seven pieces out around the level at fixed starting places. The places are given in
     * cells relative to the level's top-left, so piece 0 at (-6, -3) with zoom 4 and levelX 40
     * starts at x 16. Pieces 3 and 6 are moved past the right edge by the level width rounded down
     * to whole cells. The centre is then split into posX and offsetX as in setZoom, and the camera
     * centres on the selected piece.
     */
    public final void placePieces() {
        pieces[0].posX = -6;
        pieces[0].posY = -3;
        pieces[0].rotation = 1;
        pieces[1].posX = -6;
        pieces[1].posY = 0;
        pieces[1].rotation = 3;
        pieces[2].posX = -3;
        pieces[2].posY = -3;
        pieces[2].rotation = 5;
        pieces[3].posX = 0;
        pieces[3].posY = 0;
        pieces[3].rotation = 2;
        pieces[4].posX = 0;
        pieces[4].posY = -3;
        pieces[4].rotation = 0;
        pieces[5].posX = -6;
        pieces[5].posY = 0;
        pieces[5].rotation = 7;
        pieces[6].posX = 0;
        pieces[6].posY = 0;
        pieces[6].rotation = 3;
        for (int i = 0; i != 7; i++) {
            PlacedPiece piece;
            (piece = pieces[i]).mirrored = false;
            piece.posX *= zoom;
            piece.posY *= zoom;
            piece.posX += levelX;
            if (i == 3 || i == 6) {
                piece.posX += levelShape.pixelWidth / zoom * zoom;
            }
            piece.posY += levelY;
            // Half the size of the unmirrored orientation is used, because mirrored was just
            // cleared.
            piece.posX += piece.shapes.orientations[piece.rotation].pixelWidth >> 1;
            piece.posY += piece.shapes.orientations[piece.rotation].pixelHeight >> 1;
            piece.offsetX = piece.posX % zoom - zoom;
            piece.offsetY = piece.posY % zoom - zoom;
            if (piece.offsetX == -zoom) {
                piece.offsetX = 0;
            }
            if (piece.offsetY == -zoom) {
                piece.offsetY = 0;
            }
            if (piece.offsetX != 0) {
                piece.posX -= piece.offsetX;
            }
            if (piece.offsetY != 0) {
                piece.posY -= piece.offsetY;
            }
            pieces[i].collisionFlags = 2;
        }
        // The camera is placed so the selected piece's centre is in the middle of the screen, in
        // whole cells.
        scrollX = (pieces[selectedPiece].posX - (screenWidth >> 1)) / zoom;
        scrollY = (pieces[selectedPiece].posY - (screenHeight >> 1)) / zoom;
    }

    /**
     * Starts loading a level, with state -1 covering the gap until the load finishes. The level
     * number wraps by the level count, so the level after the last is level 0. restart sets bit 8
     * of the load argument, which enterLevel reads to lay the pieces out again. Because the level
     * number sits in the low byte, only levels below 256 can be addressed.
     */
    public final void startLevel(int level, boolean restart) {
        screenState = -1;
        setBackground(backgroundRed, backgroundGreen, backgroundBlue);
        levelSolved = false;
        pauseMenuOpen = false;
        glowActive = false;
        currentLevel = level % levelSeedX.length;
        // bit 8 asks for the pieces to be laid out again
        setScreenInternal(1, restart ? currentLevel + 256 : currentLevel);
    }

    /**
     * Finishes a level load and switches to play. Pieces are laid out fresh on a restart or when
     * no game was saved, and restored positions stay otherwise. Either way the camera centres on
     * the selected piece, and hasSavedGame becomes true so later saves store the positions.
     */
    public final void enterLevel() {
        levelShapeReady = true;
        screenState = 5;
        if ((loadArgument & 0x100) != 0 || !hasSavedGame) {
            selectedPiece = 0;
            placePieces();
        }
        scrollX = (pieces[selectedPiece].posX - (screenWidth >> 1)) / zoom;
        scrollY = (pieces[selectedPiece].posY - (screenHeight >> 1)) / zoom;
        hasSavedGame = true;
        setBackground(backgroundRed, backgroundGreen, backgroundBlue);
        inputTimer.restart();
        clearEachFrame = plainBackground;
        // Only the tiled background needs the offsets.
        if (!plainBackground) {
            updateOffsets();
        }
        if (soundOn) {
            try {
                music.stop();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Finds the largest x and y of each outline, which give its size in cells for centring
     * thumbnails. An outline reaching x 16 and y 12 gets width 16 and height 12, so it is drawn 4
     * px in from the left of its 24 px cell and 6 px down. Outlines start at 0, so the maximum is
     * the full extent.
     */
    public final void buildExtents() {
        int count;
        levelWidths = new byte[count = levelSeedX.length];
        levelHeights = new byte[count];
        for (int i = count - 1; i != -1; i--) {
            byte maxX = 0;
            byte maxY = 0;
            for (int j = levelXs[i].length - 1; j != -1; j--) {
                if (levelXs[i][j] > maxX) {
                    maxX = levelXs[i][j];
                }
                if (levelYs[i][j] > maxY) {
                    maxY = levelYs[i][j];
                }
            }
            levelWidths[i] = maxX;
            levelHeights[i] = maxY;
        }
    }

    /**
     * Draws a 24 px menu cell at (x, y): the frame image, a filled rectangle behind the icon in
     * black or the glow colour, then the icon centred. Unless singleFrame is set, an icon image
     * holds two frames side by side, plain then selected. A 32 px wide icon therefore gives 16 px
     * per frame and is placed 5 px in.
     */
    public final void drawCell(Graphics graphics, Image image, int x, int y, boolean selected, boolean singleFrame) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int width = image.getWidth();
        if (!singleFrame) {
            width >>= 1;
        }
        int height = image.getHeight();
        int imageX = x + (24 - width >> 1) + 1;
        int imageY = y + (24 - height >> 1) + 1;
        // The frame image also has a plain and a selected part, picked by the source x.
        GfxUtil.drawClipped(graphics, cellFrame, selected ? 21 : 0, 0, 22, 22, x + 1, y + 1, 0, 0, screenWidth,
                screenHeight);
        if (selected) {
            graphics.setColor(glowRed, glowGreen, glowBlue);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(imageX, imageY, width, height);
        GfxUtil.drawClipped(graphics, image, selected ? width : 0, 0, width, height, imageX, imageY, 0, 0, screenWidth,
                screenHeight);
    }

    /**
     * Handles phase 4, a failed load step. For the start-up load it discards a stored record by
     * resetting to defaults and then finishes as usual.
     */
    public final void updateLoading() {
        if (loadTarget == 0) {
            if (hasRecord) {
                resetState();
            }
            finishLoading();
        }
    }

    /**
     * Ends a load by setting the phase back to 0 and the background colour. A start-up load then
     * goes through layoutGrid to the main menu, and a level load goes to enterLevel.
     */
    public final void finishLoading() {
        clearEachFrame = false;
        loadingPhase = 0;
        setBackground(backgroundRed, backgroundGreen, backgroundBlue);
        if (loadTarget == 0) {
            layoutGrid();
            return;
        }
        if (loadTarget == 1) {
            enterLevel();
        }
    }

    /**
     * Begins a load unless one is already running. Start-up takes 16 steps. A level takes 2, plus
     * one per orientation set when the renders must be rebuilt, so a fresh level takes 7. If the
     * level is already built and loaded, the load finishes at once.
     */
    public final void setScreenInternal(int target, int argument) {
        if (loadingPhase != 0) {
            return;
        }
        clearEachFrame = false;
        loadingPhase = 1;
        GameScreen.loadTarget = target;
        GameScreen.loadArgument = argument;
        loadStepIndex = 0;
        loadingText = strings[0];
        if (GameScreen.loadTarget == 0) {
            loadStepCount = 16;
            return;
        }
        if (GameScreen.loadTarget == 1) {
            loadStepCount = 2;
            if (!levelShapeReady) {
                loadStepCount += rotations.length;
            }
            loadingText = strings[1];
            if (levelShapeReady && (GameScreen.loadArgument & 0xff) == loadedLevel) {
                finishLoading();
                return;
            }
            // A different level drops the old shape, and stale renders are cleared before
            // collecting, so the new ones have room.
            if ((GameScreen.loadArgument & 0xff) != loadedLevel && levelShape != null) {
                levelShape = null;
            }
            if (!levelShapeReady) {
                int i = rotations.length;
                while (i != 0) {
                    rotations[--i].resetRenders();
                }
            }
            System.gc();
        }
    }

    /**
     * Runs one step of the current load per call and moves to phase 3 after the last step. Any
     * exception switches to phase 4.
     */
    public final void loadStep() {
        try {
            if (loadStepIndex != loadStepCount) {
                if (loadTarget == 0) {
                    if (loadStepIndex == 0) {
                        // Touch support has to be known first, because step 1 and the stored
                        // record both depend on it.
                        touchEnabled = hasPointerEvents();
                    } else if (touchEnabled && loadStepIndex == 1) {
                        placeOnIcon = AssetStore.createImage(41);
                        rotateBackIcon = AssetStore.createImage(29);
                        rotateForwardIcon = AssetStore.createImage(31);
                        scrollDownIcon = AssetStore.createImage(14);
                        scrollUpIcon = AssetStore.createImage(42);
                        placeOffIcon = AssetStore.createImage(23);
                        mirrorIcon = AssetStore.createImage(34);
                        menuIcon = AssetStore.createImage(22);
                        touchMarker = AssetStore.createImage(18);
                    } else if (loadStepIndex == 2) {
                        nextPageIcon = AssetStore.createImage(28);
                        backIcon = AssetStore.createImage(2);
                        zoomIcon = AssetStore.createImage(35);
                        selectionMarker = AssetStore.createImage(17);
                    } else if (loadStepIndex == 3) {
                        playIcon = AssetStore.createImage(27);
                        prevPageIcon = AssetStore.createImage(19);
                        menuFooter = AssetStore.createImage(26);
                        if (wideScreen) {
                            leftWideBar = AssetStore.createImage(37);
                            rightWideBar = AssetStore.createImage(39);
                        }
                    } else if (loadStepIndex == 4) {
                        randomIcon = AssetStore.createImage(30);
                        restartIcon = AssetStore.createImage(32);
                        leftBar = AssetStore.createImage(36);
                        rightBar = AssetStore.createImage(38);
                        solvedBadge = AssetStore.createImage(9);
                    } else if (loadStepIndex == 5) {
                        optionsIcon = AssetStore.createImage(33);
                        levelsIcon = AssetStore.createImage(24);
                        bufferIcon = AssetStore.createImage(1);
                        solvedSparkles = AssetStore.createImage(10);
                    } else if (loadStepIndex == 6) {
                        cellFrame = AssetStore.createImage(0);
                        paletteIcon = AssetStore.createImage(40);
                        detailIcon = AssetStore.createImage(13);
                        soundIcon = AssetStore.createImage(43);
                    } else if (loadStepIndex == 7) {
                        // Steps 7 to 11 each build one orientation set from two outlines. Steps 12
                        // to 14 then make the seven pieces, two pairs of which share a set.
                        rotations[0] = new PieceRotations(this, new byte[]{0, 4, 4, 0}, new byte[]{0, 0, 4, 4}, (byte) 3,
                                (byte) 3, new byte[]{3, 6, 3, 0}, new byte[]{0, 3, 6, 3}, (byte) 3, (byte) 3);
                    } else if (loadStepIndex == 8) {
                        rotations[1] = new PieceRotations(this, new byte[]{0, 4, 0}, new byte[]{0, 0, 4}, (byte) 1,
                                (byte) 1, new byte[]{3, 6, 0}, new byte[]{0, 3, 3}, (byte) 3, (byte) 2);
                    } else if (loadStepIndex == 9) {
                        rotations[2] = new PieceRotations(this, new byte[]{0, 6, 0}, new byte[]{0, 0, 6}, (byte) 2,
                                (byte) 2, new byte[]{4, 8, 0}, new byte[]{0, 4, 4}, (byte) 4, (byte) 3);
                    } else if (loadStepIndex == 10) {
                        rotations[3] = new PieceRotations(this, new byte[]{0, 3, 9, 6}, new byte[]{3, 0, 0, 3},
                                (byte) 7, (byte) 1, new byte[]{0, 4, 8, 4}, new byte[]{0, 0, 4, 4}, (byte) 3, (byte) 2);
                    } else if (loadStepIndex == 11) {
                        rotations[4] = new PieceRotations(this, new byte[]{0, 8, 0}, new byte[]{0, 0, 8}, (byte) 2,
                                (byte) 4, new byte[]{6, 12, 0}, new byte[]{0, 6, 6}, (byte) 5, (byte) 5);
                    } else if (loadStepIndex == 12) {
                        pieces[0] = new PlacedPiece(this, rotations[0]);
                        pieces[1] = new PlacedPiece(this, rotations[1]);
                        pieces[2] = new PlacedPiece(this, rotations[1]);
                    } else if (loadStepIndex == 13) {
                        pieces[3] = new PlacedPiece(this, rotations[2]);
                        pieces[4] = new PlacedPiece(this, rotations[3]);
                        pieces[5] = new PlacedPiece(this, rotations[4]);
                    } else if (loadStepIndex == 14) {
                        pieces[6] = new PlacedPiece(this, rotations[4]);
                    } else if (loadStepIndex == 15) {
                        // Last start-up step: extents for the grid, then the record is restored or
                        // a first one is saved. AssetStore is cleared only after every createImage
                        // call made during loading.
                        buildExtents();
                        if (hasRecord) {
                            restoreState();
                        } else {
                            saveState();
                        }
                        AssetStore.clear();
                        // The sound setting from the record decides whether the players are
                        // prefetched and the music started, or all of them closed.
                        if (soundOn) {
                            prefetchPlayers();
                            music.start();
                        } else {
                            music.close();
                            int i = 3;
                            while (i != 0) {
                                soundEffects[--i].close();
                            }
                        }
                    }
                } else if (loadTarget == 1) {
                    // Step 0 builds the level shape, applying the palette first when it changed.
                    // The step is skipped when this level is already loaded.
                    if (loadStepIndex == 0 && (loadArgument & 0xff) != loadedLevel) {
                        if (!paletteApplied) {
                            applyPalette(paletteIndex);
                        }
                        levelShape = new PieceShape(this, levelXs[loadArgument & 0xff], levelYs[loadArgument & 0xff],
                                levelSeedX[loadArgument & 0xff], levelSeedY[loadArgument & 0xff], 0, false);
                    } else if (loadStepIndex == 1 && (loadArgument & 0xff) != loadedLevel) {
                        // A fresh layout centres the level on whole cells: at width 176 with 17
                        // cells at zoom 4, (176 - 64 - 1) >> 1 = 55, rounded down to 52.
                        if ((loadArgument & 0x100) != 0 || !hasSavedGame) {
                            levelX = (screenWidth - (levelShape.cellCols - 1) * zoom - 1 >> 1) / zoom * zoom;
                            levelY = (screenHeight - (levelShape.cellRows - 1) * zoom - 1 >> 1) / zoom * zoom;
                        }
                        // If there is not enough memory for the level image, the load ends and the
                        // low-memory message is shown.
                        if (hasMemoryFor((levelShape.cellCols - 1) * zoom + 1, (levelShape.cellRows - 1) * zoom + 1)) {
                            levelShape.render(zoom, true);
                            loadedLevel = loadArgument & 0xff;
                        } else {
                            loadingPhase = 0;
                            screenState = -3;
                        }
                    } else if (loadStepIndex > 1) {
                        // Each later step renders one orientation set at the current zoom.
                        loadingText = strings[2];
                        rotations[loadStepIndex - 2].renderAll(zoom);
                    }
                }
                loadStepIndex++;
            } else {
                loadingPhase = 3;
            }
            return;
        } catch (Exception e) {
            loadingPhase = 4;
            return;
        }
    }
}
