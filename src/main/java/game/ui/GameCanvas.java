/*
 * Runs a MIDP game on one full-screen Canvas. The constructor reads a packed header resource,
 * sizes the image, sprite, tile and layer tables from it, and starts a thread. That thread's run
 * method plays the intro, loads layers and data sets, turns item names into codes, and then paces
 * a 50 ms main loop. Key events feed lastKey and its repeat counters; each modal loop polls them
 * with pollKey, updates shared fields and calls flushScreen, and paint draws from those same
 * fields. Images load lazily by reference count in updateImages, and data set records are read and
 * written field by field through accessValue.
 */
package game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Implements Runnable so the constructor can start the game thread. Everything from the intro to
 * shutdown runs inside run, while the platform calls paint, keyPressed and keyReleased on its own
 * event thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Bit flags tested by the menus: bit 2 gates option 1 on page 7, and bits 4 and 5 gate the
     * unlock dialogs for skill slots 1 and 3.
     */
    public static int unlockFlags = 0;
    /**
     * Four resources, each located by offsets in resHeaders: header and tables from mainResPath,
     * image bytes from imageResPath, UI layers from uiResPath and data sets from dataSetsResPath.
     */
    private String mainResPath = "/res.png";
    private String imageResPath = "/resimg.png";
    private String uiResPath = "/resUI.bin";
    private String dataSetsResPath = "/resDataSets.bin";
    /**
     * Decoded images by id. An entry is null until updateImages finds its reference count positive
     * and reads it. It is cleared again when the count falls to zero or below at the next sweep.
     */
    private Image[] images;
    private boolean fadeEnabled = true;
    /**
     * One signed byte per image, counting how many loaded layers and maps list it; updateImages
     * adds or removes one per listing.
     */
    private byte[] imageRefCounts;
    /**
     * Arrays read first from the header. The code uses [1] as byte offsets of data sets and [3] as
     * byte offsets of images, with [3][0] also the skip to the first image. It uses [4] as byte
     * offsets of UI layers and the length of [5] as the number of maps.
     */
    private int[][] resHeaders;
    /**
     * Two packed ints per sprite. The first holds the image id and source x and y, the second the
     * transform, width and height; drawSprite and computeSpriteSize decode them.
     */
    private int[] spriteFrames;
    /**
     * Per-tile values handed out by getTileValue.
     */
    private int[] mapValues;
    /**
     * One Vector per UI layer id, filled on first use when a tile part refers to that layer in
     * drawTileRow.
     */
    private Vector[] spriteCaches;
    /**
     * Indexed by a layer-reference part: the high byte of an entry is a layer id and the low byte
     * a frame index in that layer.
     */
    private short[] tileSpriteIds;
    /**
     * Each frame is a list of packed parts. A part is either a sprite with an offset, a reference
     * to another layer's frame, or, in the last slot, the tile kind marker read by getTileKind.
     */
    private int[][] tileFrames;
    /**
     * Read per layer in the constructor: tileLayers[i] holds the short arrays of the layer whose
     * id is layerIds[i].
     */
    protected short[][][] tileLayers;
    protected int[] layerIds;
    /**
     * Text table from the header. Entries often hold several lines separated by newlines, picked
     * apart with splitLines, skipLines and wrapMarkup.
     */
    protected String[] strings;
    protected int[] intTable;
    /**
     * Wrapped lines of a randomly chosen hint drawn under the progress bar. updateImages sets it
     * and setProgress(-1) clears it.
     */
    private String[] loadingTip = null;
    /**
     * Default size, overwritten by the extended header values and then by the real canvas size in
     * layoutPanels.
     */
    static short screenWidth = 128;
    static short screenHeight = 128;
    /**
     * Pairs of device code and game code from the header. keyPressed replaces a code with the
     * partner of the first even slot that matches it.
     */
    private byte[] keyMap = null;
    private Thread gameThread;
    /**
     * Key currently held as recorded by keyPressed, 0 when none. pollKey reports it and resetInput
     * clears it.
     */
    public int lastKey = 0;
    /** The key DialogCanvas last polled. */
    int key = 0;
    /**
     * Set to -1 after a press from idle. pollKey then sets it to 4, so the next four polls report
     * -1000 instead of the key. A value of 0 reports the key on every poll.
     */
    private byte keyRepeatTicks = 0;
    /**
     * Countdown after a release. While it is positive, a new press is reported on every poll
     * without the initial repeat delay.
     */
    private byte keyReleaseTicks = 0;
    /**
     * Set to -1 by keyReleased; the next pollKey then drops the held key and starts the release
     * window.
     */
    private int keyReleaseMark = 0;
    /**
     * Tick counter reused by several loops: intro frame countdown, splash frame counter, blink
     * timer of the message box, and pass counter of the main loop.
     */
    private int frameTick = 0;
    /**
     * Cursor shared by many screens: menu page entry, bag slot, text scroll row and crafting list
     * row. -1 means no cursor, and paint reads it for whatever screen is shown.
     */
    private int selectedIndex;
    /**
     * Cursor over the labels of runMenu; -1 after cancelling.
     */
    int menuCursor;
    /**
     * Current frame of the intro animation drawn from titlePanels.
     */
    private int scrollOffset = 0;
    private String[] infoLines;
    /**
     * -1 while no popup is open. The popup loops set it to 0, and paint then draws popupLines from
     * index popupFirst with the popupCursor row in red.
     */
    private int popupCursor = -1;
    private int popupCount = -1;
    private int popupFirst = 0;
    private String[] popupLines;
    /**
     * Line count of an over-long message in runOptionBox or of the help and about text in
     * runTransition; 0 when a message fits.
     */
    private int pageCount;
    /**
     * Loading progress in percent. Positive values make paint draw the loading overlay, and -1
     * removes it.
     */
    private byte fadeLevel;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Small system font height plus 2 pixels; all row spacing is derived from it.
     */
    protected byte lineHeight = (byte)(this.font.getHeight() + 2);
    /**
     * Values set here: 0 at start, 6 for the sound prompt, 1 for the splash, 2 after it, 100 for
     * the title menu, 3 and 4 for help and about, and 101 in game. updateImages shows loading tips
     * only for values above 2.
     */
    private byte screenState;
    private byte prevScreenState;
    /**
     * UI layer 2. Frame 1 is the box border set used by drawBox; frame 2 holds the arrows and
     * soft-key label parts.
     */
    private Vector boxIcons = new Vector();
    /**
     * Layer 0 during the intro, replaced by layer 1 for the title menu, and released when a game
     * starts or is restored.
     */
    public Vector titlePanels = new Vector();
    /**
     * Layer 3. Part 0 of frame 0 is the progress bar frame and part 1 its fill, which paint clips
     * to the percentage.
     */
    private Vector fadeIcons = new Vector();
    /**
     * Layer 4, loaded when a game starts; most in-game panels draw from its frames.
     */
    protected Vector iconSprites = new Vector();
    /**
     * Layer 5, loaded together with iconSprites when a game starts or is restored.
     */
    protected Vector panelSprites = new Vector();
    /**
     * Layer 14, loaded only for the splash and released after its last frame.
     */
    private Vector splashSprites = new Vector();
    private boolean splashRunning = false;
    /**
     * Layers 6 to 13 by index, created in run only when repaintEnabled is true.
     */
    protected Vector[] pageLists = new Vector[8];
    /**
     * When false, run skips creating and loading pageLists.
     */
    protected boolean repaintEnabled = true;
    protected Vector spriteQueue = new Vector();
    /**
     * Created at the end of loading in run. It is null before that, which keyPressed and
     * showNotify check.
     */
    protected GameMap gameState;
    /**
     * Set when exit is confirmed; the main loop in run stops on it.
     */
    private boolean exitRequested = false;
    /**
     * True between hideNotify and showNotify; the main loop only sleeps while it is set.
     */
    private boolean hidden = false;
    private boolean allowCancel = true;
    /**
     * Non-null while runMenu is active; paint draws the menu over the game only then.
     */
    private String[] menuLabels = null;
    /**
     * Data sets filled in run, each laid out by loadDataSet as names, descriptors, then a string
     * array and an int array per record.
     */
    Vector playerList;
    Vector enemyList;
    Vector constantList;
    Vector skillList;
    Vector lootList;
    private Vector questList;
    Vector stockList;
    /**
     * Maps an item name to its Integer item code. run fills it and then uses it to resolve names
     * in lootList, EquipTable and stockList.
     */
    private Hashtable labelIndex;
    /**
     * Toggled by KEY_NUM0 and forced on by hideNotify. While set, paint shows only the pause
     * screen and pollKey passes only KEY_NUM0.
     */
    private boolean paused;
    /**
     * inAbout and inHelp make paint show the about or help text, and inSoundMenu the sound screen,
     * ahead of any screenState.
     */
    private boolean inAbout;
    private boolean inHelp;
    private boolean inSoundMenu;
    /**
     * drawCounts[0] counts plain image draws and drawCounts[1] transformed region draws.
     */
    private static int[] drawCounts = new int[2];
    /**
     * Column names of the data set read last. The field is static and replaced by every
     * loadDataSet, but each data set Vector keeps its own reference as element 0.
     */
    private static String[] columnNames;
    private int[] columnDescriptors;
    /**
     * Sizes of the data set read last: strings and ints per record, column count and record count.
     */
    private short stringsPerRecord;
    private short intsPerRecord;
    private short columnCount;
    private short recordCount;
    /**
     * Character that opens and closes a colour span in text. After an opening marker, the next
     * character is the palette code.
     */
    private char colorMarker;
    String colorMarkerStr;
    private Vector wrapBuffer;
    /**
     * Colour codes '0' to '9' select entries 0 to 9, and letters from 'a' select entries from 9
     * onward. The bag and stock cursors also index this table with an item value.
     */
    private int[] colorPalette;
    /**
     * Direction flags for moveCursorWrap: FLAG_H allows left and right, FLAG_V up and down, and
     * FLAG_WRAP jumps across an edge instead of stopping. The three combinations below name the
     * cursor styles.
     */
    private static int FLAG_H = 1;
    private static int FLAG_V = 2;
    private static int FLAG_WRAP = 4;
    private static int wrapAcross = GameCanvas.FLAG_H | GameCanvas.FLAG_WRAP;
    private static int wrapDown = GameCanvas.FLAG_V | GameCanvas.FLAG_WRAP;
    private static int wrapGrid = GameCanvas.FLAG_H | GameCanvas.FLAG_V | GameCanvas.FLAG_WRAP;
    /**
     * itemIndexMap maps a row of the crafting list to its EquipTable record index, and
     * itemMapCount counts the rows; the array has room for 20.
     */
    private int itemMapCount;
    private int[] itemIndexMap;
    /**
     * In the shop, menuIndex is the cursor over the shop grid and subIndex the cursor over the bag
     * grid, with one of them -1; runItemMenu also uses menuIndex.
     */
    private int menuIndex;
    private int subIndex;
    /**
     * Shop grid size, recomputed by drawShop on every paint and used by runShopMenu for cursor
     * moves.
     */
    private int gridCols;
    private int gridRows;
    /**
     * Non-null while an option box is on screen; paint draws the box whenever it is set.
     */
    private static String[] wrapLines = null;
    /**
     * Option lines of the open option box, drawn below its text; null when the box has none.
     */
    private static String[] optionLines = null;
    /**
     * Size of the open option box, computed by runOptionBox.
     */
    private static short boxWidth;
    private static short boxHeight;
    /**
     * Current top of the option box while it slides in and after it settles.
     */
    private short boxY;
    /**
     * Style bits given to runOptionBox: 1 accepts on confirm, 2 cancels, 4 dismisses on either
     * key, and 8 forces a full redraw on close. With none of 1, 2 or 4 set, either key dismisses.
     */
    private byte boxStyle;
    private byte optionCursor;
    /**
     * Frame list drawn left of the message text, or null for no portrait.
     */
    private short[] portrait;
    /**
     * -1 when off. Values 0 to 3 choose the edge the black stripes in paint start from: 0 left, 1
     * top, 2 right, 3 bottom.
     */
    private byte shakeDir;
    /**
     * Width in pixels of each black stripe while shakeDir is set.
     */
    private byte shakeStep;
    /**
     * Part of boxIcons frame 2 drawn as the left soft-key label, -1 for none. paint picks both
     * sides per screen.
     */
    private int layoutLeft;
    private int layoutRight;
    /**
     * When true, pollKey still reports keys while paused.
     */
    boolean keepInput;
    private int padA;
    /**
     * tableColumn is the slotTable column that holds the gap between list and info panels, and
     * tableDivisor the divisor for the column 0 shares.
     */
    private int tableColumn;
    private int tableDivisor;
    /**
     * Per menu page: [0] is the list panel's share of the height in twelfths and [2] the gap in
     * pixels. layoutShopRow reads it.
     */
    private short[][] slotTable;
    /**
     * Menu box and the page column at its left, each as x, y, width and height.
     */
    private short[] boxRect;
    private short[] frameRect;
    /**
     * Geometry of the seven page rows inside frameRect, set by layoutShopPanels and used by
     * drawFrameBorder.
     */
    private short frameMargin;
    private short rowGap;
    private short contentX;
    private short contentTextX;
    private short contentY;
    private short contentTextY;
    private short rowHeight;
    private short rowCount;
    /**
     * Panels as x, y, width and height: listPanel above infoPanel, split by layoutShopRow.
     */
    private short[] topPanel;
    private short[] listPanel;
    private short[] infoPanel;
    private short[] sidePanel;
    /**
     * Bag grid geometry set by layoutGrid: grid origin, cell size and the offsets of icons, tags,
     * marks, money sprite and digits.
     */
    private int gridX;
    private int gridY;
    private int cellW;
    private int cellH;
    private int iconX;
    private int iconY;
    private int tagX;
    private int tagY;
    private int markX;
    private int markY;
    private int moneyY;
    private int moneyX;
    private int numberX;
    private int numberY;
    private int digitCount;
    private int digitWidth;
    private int bagCols;
    private int bagRows;
    /**
     * Stock grid geometry, set by drawRowsGrid on every paint of page 3.
     */
    private int stockGridX;
    private int stockGridY;
    private int stockIconX;
    private int stockIconY;
    private int stockMoneyY;
    private int stockMoneyX;
    private int stockNumberX;
    private int stockNumberY;
    private int stockCols;
    private int stockRows;
    /**
     * 360 entries, one per degree, read from /sin.bin in the static initializer; entries stay 0 if
     * reading fails.
     */
    private static int[] sinTable = new int[360];
    /**
     * Players are static, so at most one track and one of each hit sound exist at a time.
     */
    private static Player menuMusic;
    private static Player hitSound1;
    private static Player hitSound2;
    /**
     * Sound switch read by all sound methods; the static initializer sets it false.
     */
    private static boolean soundOn;

    /**
     * Most fields get fixed starting values first. The try block then reads the header, and any
     * exception there is swallowed, so the game thread starts only when the whole header was read.
     */
    public GameCanvas() {
        this.playerList = new Vector();
        this.enemyList = new Vector();
        this.constantList = new Vector();
        this.skillList = new Vector();
        this.lootList = new Vector();
        this.questList = new Vector();
        this.stockList = new Vector();
        this.labelIndex = new Hashtable();
        this.paused = false;
        this.inAbout = false;
        this.inHelp = false;
        this.inSoundMenu = false;
        // wrapMarkup closes open spans with a literal "$", so this marker and colorMarkerStr have
        // to stay '$'.
        this.colorMarker = '$';
        this.colorMarkerStr = "$";
        this.wrapBuffer = null;
        this.colorPalette = new int[] { -1, 3537664, 7191807, 15584768, 14834400, 16711680, 15859696, 16773264, 16125696, 15793920, 1045248, 15732480, 16711680, 1044480, 986880, 1048560, 15793935, 16715760, 1048560, 1044720, 3840, 15728640, 16711920, 65535 };
        this.itemMapCount = 0;
        // Room for 20 crafting list rows.
        this.itemIndexMap = new int[20];
        this.menuIndex = -1;
        this.subIndex = -1;
        this.gridCols = 0;
        this.gridRows = 0;
        this.portrait = null;
        this.shakeDir = -1;
        // Default soft keys: part 6 on the left and part 5 on the right of boxIcons frame 2.
        this.layoutLeft = 6;
        this.layoutRight = 5;
        this.padA = 0;
        this.tableColumn = 2;
        this.tableDivisor = 12;
        (this.slotTable = new short[7][])[0] = new short[] { 6, 6, 5 };
        // Row n is for menu page n. For example, row 1 {8, 4, 5} gives the list 8/12 of the height
        // left after a 5-pixel gap. Row 6 ends up {12, 0, 0}: a full-height list and an info panel
        // of height 0, which drawFilledBox skips.
        this.slotTable[1] = new short[] { 8, 4, 5 };
        this.slotTable[2] = new short[] { 6, 6, 5 };
        this.slotTable[3] = new short[] { 9, 3, 5 };
        this.slotTable[4] = new short[] { 5, 7, 5 };
        this.slotTable[5] = new short[] { 4, 8, 5 };
        (this.slotTable[6] = new short[3])[0] = 12;
        this.boxRect = new short[4];
        this.frameRect = new short[4];
        this.frameMargin = 3;
        this.rowGap = 2;
        this.contentX = 0;
        this.contentTextX = 0;
        this.contentY = 0;
        this.contentTextY = 0;
        this.rowHeight = 0;
        // Seven rows in the page column, one per menu page.
        this.rowCount = 7;
        this.topPanel = new short[4];
        this.listPanel = new short[4];
        this.infoPanel = new short[4];
        this.sidePanel = new short[4];
        this.gridX = 0;
        this.gridY = 0;
        this.cellW = 0;
        this.cellH = 0;
        this.iconX = 0;
        this.iconY = 0;
        this.tagX = 0;
        this.tagY = 0;
        this.markX = 0;
        this.markY = 0;
        this.moneyY = 0;
        this.moneyX = 0;
        this.numberX = 0;
        this.numberY = 0;
        this.digitCount = 0;
        this.digitWidth = 0;
        this.bagCols = 0;
        this.bagRows = 0;
        this.stockGridX = 0;
        this.stockGridY = 0;
        this.stockIconX = 0;
        this.stockIconY = 0;
        this.stockMoneyY = 0;
        this.stockMoneyX = 0;
        this.stockNumberX = 0;
        this.stockNumberY = 0;
        this.stockCols = 0;
        this.stockRows = 0;
        try {
            // getResourceAsStream returns null for a missing resource; the first read then fails
            // and construction ends in the catch below.
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.mainResPath);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            // The top byte of this first int is the number of header arrays that follow.
            final int n = dataInputStream.readInt();
            // bit 23 marks an extended header carrying screen size and key remapping
            final boolean b = (n >> 23 & 0x1) != 0x0;
            // Each header array carries a short length prefix. For example, a first int of
            // 0x06800000 means six arrays and an extended header.
            this.resHeaders = new int[n >> 24][];
            for (int i = 0; i < this.resHeaders.length; ++i) {
                this.resHeaders[i] = (int[])this.readArray(dataInputStream, 0, 1);
            }
            // One image slot per offset in resHeaders[3]; every image starts unloaded with a count
            // of zero.
            this.images = new Image[this.resHeaders[3].length];
            this.imageRefCounts = new byte[this.images.length];
            // One empty cache per UI layer offset in resHeaders[4].
            this.spriteCaches = new Vector[this.resHeaders[4].length];
            for (int j = 0; j < this.spriteCaches.length; ++j) {
                this.spriteCaches[j] = new Vector();
            }
            for (int k = 0; k < this.imageRefCounts.length; ++k) {
                this.imageRefCounts[k] = 0;
            }
            // A leading UTF string is read and discarded.
            dataInputStream.readUTF();
            this.strings = (String[])this.readArray(dataInputStream, 0, 0);
            this.intTable = (int[])this.readArray(dataInputStream, 0, 1);
            this.mapValues = (int[])this.readArray(dataInputStream, 0, 1);
            this.tileSpriteIds = (short[])this.readArray(dataInputStream, 0, 2);
            // Sprite count as a short, where values of 0 or below gain 256. A stored -56 means 200
            // sprites and 400 ints, and 0 means 256 sprites. The fixed length makes readArray read
            // exactly that many ints without a prefix.
            final short short1 = dataInputStream.readShort();
            this.spriteFrames = new int[((short1 > 0) ? short1 : (short1 + 256)) << 1];
            this.spriteFrames = (int[])this.readArray(dataInputStream, this.spriteFrames.length, 1);
            // Tile frames: a short count, then one prefixed int array per frame.
            final short short2 = dataInputStream.readShort();
            this.tileFrames = new int[short2][];
            for (int l = 0; l < short2; ++l) {
                this.tileFrames[l] = (int[])this.readArray(dataInputStream, 0, 1);
            }
            // A byte count of layers follows; each layer has an int id, a byte count of short
            // arrays and the arrays themselves.
            final byte byte1 = dataInputStream.readByte();
            this.layerIds = new int[byte1];
            this.tileLayers = new short[byte1][][];
            for (int n2 = 0; n2 < byte1; ++n2) {
                this.layerIds[n2] = dataInputStream.readInt();
                final byte byte2 = dataInputStream.readByte();
                this.tileLayers[n2] = new short[byte2][];
                for (int n3 = 0; n3 < byte2; ++n3) {
                    this.tileLayers[n2][n3] = (short[])this.readArray(dataInputStream, 0, 2);
                }
            }
            if (b) {
                // One byte is skipped, then come the screen size and a byte count of key pairs.
                // byte3 pairs take byte3 * 2 bytes.
                dataInputStream.readByte();
                GameCanvas.screenWidth = dataInputStream.readShort();
                GameCanvas.screenHeight = dataInputStream.readShort();
                final byte byte3 = dataInputStream.readByte();
                if (byte3 > 0) {
                    this.keyMap = (byte[])this.readArray(dataInputStream, byte3 << 1, 3);
                }
            }
            dataInputStream.close();
            // layoutPanels reads the canvas size, so it runs after setFullScreenMode, which
            // changes that size.
            this.setFullScreenMode(true);
            this.layoutPanels();
            // Both layers are loaded with their images at once (mode 3): run draws titlePanels
            // immediately, and setProgress draws fadeIcons during loading.
            this.loadLayer(0, this.titlePanels, true);
            this.loadLayer(3, this.fadeIcons, true);
            (this.gameThread = new Thread(this)).start();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Called first in every paint, so screenWidth and screenHeight follow the current canvas size.
     * sidePanel is sized from the line height: 5 pixels plus two lines.
     */
    private void layoutPanels() {
        GameCanvas.screenWidth = (short)this.getWidth();
        GameCanvas.screenHeight = (short)this.getHeight();
        this.sidePanel[3] = (short)(5 + 2 * this.lineHeight);
        this.sidePanel[0] = 0;
        this.sidePanel[1] = (short)(GameCanvas.screenWidth - this.sidePanel[3]);
        this.sidePanel[2] = GameCanvas.screenWidth;
    }
    
    /**
     * Empties the map's lists and removes its image references without a sweep (mode 0). The
     * images are freed at the next sweeping updateImages, and the nulls give a following loadMap a
     * clean map.
     */
    final void releaseMap(final GameMap gameMap) {
        gameMap.visibleSprites.removeAllElements();
        gameMap.actors.removeAllElements();
        gameMap.monsters.removeAllElements();
        gameMap.drops.removeAllElements();
        this.updateImages(gameMap.position, 0, false);
        gameMap.position = null;
        gameMap.mapParams = null;
        gameMap.layerMasks = null;
        gameMap.tileIds = null;
        gameMap.scriptMessages = null;
        GameMap.scriptCodes = null;
        gameMap.mapGrid = null;
    }
    
    /**
     * Reads /resmap<n>.bin when n indexes resHeaders[5]. Returns true whenever n is in range, even
     * if reading stopped early, since both catch blocks only end the read. Returns false
     * otherwise, after the old map was already released.
     */
    final boolean loadMap(final int n, final GameMap gameMap, final boolean b) {
        this.releaseMap(gameMap);
        if (this.resHeaders[5] != null && n >= 0 && n < this.resHeaders[5].length) {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/resmap" + n + ".bin");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            try {
                try {
                    dataInputStream.readUTF();
                    // The map's image ids, referenced and loaded by the updateImages call after
                    // the stream is closed.
                    gameMap.position = (short[])this.readArray(dataInputStream, 0, 2);
                    final String[] scriptMessages = (String[])this.readArray(dataInputStream, 0, 0);
                    final int[] scriptCodes = (int[])this.readArray(dataInputStream, 0, 1);
                    // Exactly 12 parameter bytes follow, then 5 layer mask ints without a length
                    // prefix.
                    gameMap.mapParams = new byte[12];
                    dataInputStream.read(gameMap.mapParams);
                    gameMap.layerMasks = (int[])this.readArray(dataInputStream, 5, 1);
                    final short short1 = dataInputStream.readShort();
                    if (short1 > 0) {
                        // short1 pairs of shorts with no prefix.
                        gameMap.tileIds = (short[])this.readArray(dataInputStream, short1 << 1, 2);
                    }
                    // Two byte lists, each with its own short length.
                    for (int i = 0; i < 2; ++i) {
                        final short short2 = dataInputStream.readShort();
                        gameMap.tileIdLists[i] = new byte[short2];
                        dataInputStream.read(gameMap.tileIdLists[i]);
                    }
                    final short short3 = dataInputStream.readShort();
                    // Slot 0 of scriptMessages and scriptCodes takes the arrays read first; the short3
                    // pairs that follow fill slots 1 to short3.
                    gameMap.scriptMessages = new String[short3 + 1][];
                    GameMap.scriptCodes = new int[short3 + 1][];
                    gameMap.scriptMessages[0] = scriptMessages;
                    GameMap.scriptCodes[0] = scriptCodes;
                    for (int j = 0; j < short3; ++j) {
                        gameMap.scriptMessages[j + 1] = (String[])this.readArray(dataInputStream, 0, 0);
                        GameMap.scriptCodes[j + 1] = (int[])this.readArray(dataInputStream, 0, 1);
                    }
                    // Grid size: byte1 columns and n2 rows, each row read as byte1 ints without a
                    // prefix. A column count of 0 would make readArray read a length prefix
                    // instead.
                    final byte byte1 = dataInputStream.readByte();
                    final byte n2 = dataInputStream.readByte();
                    gameMap.mapGrid = new int[n2][];
                    for (int k = 0; k < n2; ++k) {
                        gameMap.mapGrid[k] = (int[])this.readArray(dataInputStream, byte1, 1);
                    }
                    // Map size in pixels from the grid size and four parameter bytes. For example,
                    // 10 columns and 8 rows with mapParams[6] = 16 and mapParams[9] = 0 give a
                    // width of 160.
                    gameMap.viewState[8] = (short)(byte1 * gameMap.mapParams[6] + n2 * gameMap.mapParams[9]);
                    gameMap.viewState[9] = (short)(n2 * gameMap.mapParams[8] + byte1 * gameMap.mapParams[7]);
                    gameMap.viewState[10] = byte1;
                    gameMap.viewState[11] = n2;
                    // The view starts centred on the screen.
                    gameMap.viewState[12] = (short)(GameCanvas.screenWidth >> 1);
                    gameMap.viewState[13] = (short)(GameCanvas.screenHeight >> 1);
                }
                catch (Exception ex) {}
                dataInputStream.close();
                // Runs even if reading failed, so whatever position array was read gets counted
                // and loaded, with the loading tip shown because b is true.
                this.updateImages(gameMap.position, 3, true);
            }
            catch (Exception ex2) {}
            return true;
        }
        return false;
    }
    
    /**
     * An item code keeps its kind in bits 12 and up and a 1-based index in the low 12 bits; 0
     * gives null. For example, 0x1003 returns the element RecordSet.records[2] itself, and 0x0005
     * a new Monster with index 4. Kinds 3 and above also give null.
     */
    static Item createItem(final int n) {
        Item item = null;
        if (n != 0) {
            switch (n >> 12) {
                case 0: {
                    ((Monster)(item = new Monster())).setIndex((n & 0xFFF) - 1);
                    break;
                }
                case 1: {
                    item = RecordSet.records[(n & 0xFFF) - 1];
                    break;
                }
                case 2: {
                    item = EquipTable.records[(n & 0xFFF) - 1];
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return item;
    }
    
    /**
     * Reads one typed array: 0 String, 1 int, 2 short, 3 byte, 4 Item, 5 boolean. A positive i is
     * a known length; otherwise a short length prefix is read, and a length of 0 or below returns
     * null. Unknown types return null after the length is consumed. Stream errors propagate
     * unchecked through sneakyThrow.
     */
    protected final Object readArray(final DataInputStream in, int i, final int n) {
        try {
            if (i <= 0) {
                i = in.readShort();
            }
            if (i <= 0) {
                return null;
            }
            switch (n) {
                case 0: {
                    final String[] array = new String[i];
                    for (int j = 0; j < i; ++j) {
                        array[j] = in.readUTF();
                    }
                    return array;
                }
                case 1: {
                    final int[] array2 = new int[i];
                    for (int k = 0; k < i; ++k) {
                        array2[k] = in.readInt();
                    }
                    return array2;
                }
                case 2: {
                    final short[] array3 = new short[i];
                    for (int l = 0; l < i; ++l) {
                        array3[l] = in.readShort();
                    }
                    return array3;
                }
                case 3: {
                    final byte[] b = new byte[i];
                    in.read(b);
                    return b;
                }
                case 4: {
                    // Each item is an int code, 0 for an empty slot with nothing after it.
                    // Otherwise createItem builds the item, then a prefixed short array of values
                    // and a prefixed string array of labels follow.
                    final Item[] array4 = new Item[i];
                    for (int n2 = 0; n2 < array4.length; ++n2) {
                        final int int1;
                        if ((int1 = in.readInt()) != 0) {
                            array4[n2] = createItem(int1);
                            array4[n2].setValues((short[])this.readArray(in, 0, 2));
                            array4[n2].setLabels((String[])this.readArray(in, 0, 0));
                        }
                    }
                    return array4;
                }
                case 5: {
                    final boolean[] array5 = new boolean[i];
                    for (int n3 = 0; n3 < i; ++n3) {
                        array5[n3] = in.readBoolean();
                    }
                    return array5;
                }
                default: {
                    return null;
                }
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Writes the prefixed form that readArray reads when called with length 0: a short length and
     * then the elements. null writes a length of 0, which reads back as null; an empty array also
     * writes 0 and so reads back as null.
     */
    protected final void writeArray(final DataOutputStream dataOutputStream, final Object o, final int n) {
        try {
            if (o == null) {
                dataOutputStream.writeShort(0);
                return;
            }
            switch (n) {
                case 0: {
                    final String[] array = (String[])o;
                    dataOutputStream.writeShort(array.length);
                    for (int i = 0; i < array.length; ++i) {
                        dataOutputStream.writeUTF(array[i]);
                    }
                    return;
                }
                case 1: {
                    final int[] array2 = (int[])o;
                    dataOutputStream.writeShort(array2.length);
                    for (int j = 0; j < array2.length; ++j) {
                        dataOutputStream.writeInt(array2[j]);
                    }
                    return;
                }
                case 2: {
                    final short[] array3 = (short[])o;
                    dataOutputStream.writeShort(array3.length);
                    for (int k = 0; k < array3.length; ++k) {
                        dataOutputStream.writeShort(array3[k]);
                    }
                    return;
                }
                case 3: {
                    final byte[] array4 = (byte[])o;
                    dataOutputStream.writeShort(array4.length);
                    dataOutputStream.write(array4);
                    return;
                }
                // Empty slots write code 0 only; others write getCode, then values and labels,
                // matching readArray type 4.
                case 4: {
                    final Item[] array5 = (Item[])o;
                    dataOutputStream.writeShort(array5.length);
                    for (int l = 0; l < array5.length; ++l) {
                        if (array5[l] == null) {
                            dataOutputStream.writeInt(0);
                        }
                        else {
                            dataOutputStream.writeInt(array5[l].getCode());
                            this.writeArray(dataOutputStream, array5[l].getValues(), 2);
                            this.writeArray(dataOutputStream, array5[l].getLabels(), 0);
                        }
                    }
                    return;
                }
                case 5: {
                    final boolean[] array6 = (boolean[])o;
                    dataOutputStream.writeShort(array6.length);
                    for (int n2 = 0; n2 < array6.length; ++n2) {
                        dataOutputStream.writeBoolean(array6[n2]);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * True when column n's descriptor has a zero low byte, the mark accessValue uses for string
     * columns. False when n is past the descriptor array.
     */
    static boolean isFlagClear(final Vector vector, final int n) {
        final int[] array = (int[])vector.elementAt(1);
        if (n >= array.length) {
            return false;
        }
        if ((array[n] & 0xFF) == 0x0) {
            return true;
        }
        return false;
    }
    
    // Reads or writes one field of a record; the descriptor packs type, slot, bit offset and bit width
    static int accessValue(final Vector vector, final int n, final int n2, final int n3, final String[] array, final boolean b) {
        // Record n's strings are vector element 2n+2 and its ints element 2n+3, so record 0 uses
        // elements 2 and 3. A record past the end returns 0 without any access.
        final int n4 = (n << 1) + 2;
        if (n4 + 1 >= vector.size()) {
            return 0;
        }
        final int[] array2 = (int[])vector.elementAt(1);
        if (n2 >= array2.length) {
            return 0;
        }
        // Descriptor layout: type in the low byte (0 for string), slot index in the next byte,
        // then the bit offset, and the bit width in the top byte. For example, 0x08100301 is an
        // int column in slot 3 covering bits 16 to 23.
        final int n5 = array2[n2];
        final int n6 = n5 >> 8 & 0xFF;
        final int n7 = n5 >> 16 & 0xFF;
        final int n8 = n5 >>> 24;
        if ((n5 & 0xFF) == 0x0) {
            // String columns go through array[0]: written from it when b is true, read into it
            // otherwise; the return value is then 0.
            if (array != null) {
                if (b) {
                    ((String[])vector.elementAt(n4))[n6] = array[0];
                }
                else {
                    array[0] = ((String[])vector.elementAt(n4))[n6];
                }
            }
        }
        else {
            final int[] array3 = (int[])vector.elementAt(n4 + 1);
            if (!b) {
                // Widths 8 and 16 come back sign-extended through the byte and short casts, and
                // other widths under 32 unsigned. With the example descriptor and a slot value of
                // 0x00FF0000, the shift gives 0xFF and the byte cast returns -1. A width of 32 or
                // more returns the shifted int as it is.
                int n9 = array3[n6] >> n7;
                if (n8 == 8) {
                    n9 = ((byte)n9 & (byte)((1 << n8) - 1));
                }
                else if (n8 == 16) {
                    n9 = ((short)n9 & (short)((1 << n8) - 1));
                }
                else if (n8 < 32) {
                    n9 &= (1 << n8) - 1;
                }
                return n9;
            }
            // A width of 32 or more replaces the whole int. Otherwise the field's bits are cleared
            // and the low bits of n3 put in, so writing 300 into an 8-bit field stores 300 & 0xFF
            // = 44.
            if (n8 >= 32) {
                array3[n6] = n3;
            }
            else {
                final int n10 = (1 << n8) - 1;
                final int n11 = n3 & n10;
                array3[n6] &= ~(n10 << n7);
                array3[n6] |= n11 << n7;
            }
        }
        // Writes and string accesses return 0.
        return 0;
    }
    
    /**
     * Bit 0 of n adds one reference per listed image id; without it, one is removed. Ids outside
     * the image table are ignored. Bit 1 then sweeps the table. So mode 0 releases, 1 only
     * references, and 3 references and loads.
     */
    private void updateImages(final short[] array, final int n, final boolean b) {
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                final short s;
                if ((s = array[i]) >= 0 && s < this.images.length) {
                    if ((n & 0x1) != 0x0) {
                        ++this.imageRefCounts[s];
                    }
                    else {
                        --this.imageRefCounts[s];
                    }
                }
            }
        }
        // Sweep: images with no references are dropped and missing referenced ones are counted for
        // reading.
        if ((n & 0x2) != 0x0) {
            int n6 = 0;
            for (int j = 0; j < this.imageRefCounts.length; ++j) {
                if (this.imageRefCounts[j] <= 0) {
                    this.images[j] = null;
                }
                else if (this.images[j] == null) {
                    ++n6;
                }
            }
            // Garbage collection is requested between dropping images and decoding new ones.
            System.gc();
            if (n6 > 0) {
                // With a screen above 2 and b set, a random line of strings[25] becomes the
                // loading tip and progress starts at 5 percent.
                if (this.screenState > 2 && b) {
                    this.loadingTip = this.wrapText(skipLines(this.strings[25], this.gameState.randomInt(splitLines(this.getDataString(25, -1)).length)), GameCanvas.screenWidth - 20);
                    this.setProgress(5);
                }
                int n7 = 0;
                try {
                    final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.imageResPath);
                    final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
                    // The image resource is read forward only: skip to the first image at
                    // resHeaders[3][0], then for each id either read a short length and that many
                    // bytes or skip the gap to the next offset. This stays aligned only while each
                    // image's 2-byte prefix plus its data fill exactly the gap to the next offset.
                    dataInputStream.skipBytes(this.resHeaders[3][0]);
                    for (int k = 0; k < this.imageRefCounts.length; ++k) {
                        if (this.imageRefCounts[k] > 0 && this.images[k] == null) {
                            final short short2;
                            final byte[] b2 = new byte[short2 = dataInputStream.readShort()];
                            dataInputStream.read(b2);
                            this.images[k] = Image.createImage(b2, 0, short2);
                            ++n7;
                            if (this.screenState > 2 && b) {
                                // Progress runs from 5 to 100; with 4 images to load, the second
                                // brings it to 5 + 2 * 95 / 4 = 52.
                                this.setProgress(5 + n7 * 95 / n6);
                            }
                        }
                        else if (k + 1 < this.imageRefCounts.length) {
                            dataInputStream.skipBytes(this.resHeaders[3][k + 1] - this.resHeaders[3][k]);
                        }
                    }
                    // setProgress(-1) hides the overlay and clears the tip, unless fadeLevel is
                    // already -1.
                    if (this.fadeLevel >= 0) {
                        this.setProgress(-1);
                    }
                    dataInputStream.close();
                }
                catch (Exception ex2) {}
            }
        }
    }
    
    /**
     * Element 0 of a layer vector is its image id list. Its references are removed without a
     * sweep, so the images stay until the next sweeping updateImages.
     */
    final void releaseLayer(final Vector vector) {
        if (vector.size() > 0) {
            this.updateImages((short[])vector.elementAt(0), 0, false);
        }
        vector.removeAllElements();
    }
    
    /**
     * A layer vector holds two short arrays: element 0 lists the image ids it uses, element 1 its
     * frames as indices into tileFrames. The old content is released first. With b the images are
     * loaded now (mode 3); otherwise they are only referenced (mode 1) and read at a later sweep.
     * Always returns true. After a read error the vector may hold fewer than two elements, which
     * the draw methods treat as empty.
     */
    final boolean loadLayer(final int n, final Vector vector, final boolean b) {
        this.releaseLayer(vector);
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.uiResPath);
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        short[] array = null;
        try {
            try {
                // The offset in resHeaders[4][n] counts bytes from the start of the UI resource.
                dataInputStream.skip(this.resHeaders[4][n]);
                array = (short[])this.readArray(dataInputStream, 0, 2);
                final short[] objects = (short[])this.readArray(dataInputStream, 0, 2);
                vector.addElement(array);
                vector.addElement(objects);
            }
            catch (Exception ex) {
                System.out.println(ex.toString());
            }
            dataInputStream.close();
            this.updateImages(array, b ? 3 : 1, false);
        }
        catch (Exception ex2) {}
        return true;
    }
    
    /**
     * Fills vector with the column names, the column descriptors, then a String array and an int
     * array per record. Record r thus sits at elements 2r+2 and 2r+3, and the record count is
     * (size - 2) / 2. Returns true even after a read error, keeping the records read so far.
     */
    private boolean loadDataSet(final int n, final Vector vector) {
        vector.removeAllElements();
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.dataSetsResPath);
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            try {
                // The header gives the column and record counts; the strings and ints per record
                // follow the column arrays.
                dataInputStream.skip(this.resHeaders[1][n]);
                this.columnCount = dataInputStream.readShort();
                this.recordCount = dataInputStream.readShort();
                // columnNames is static and replaced on every call; each vector keeps its own
                // reference.
                GameCanvas.columnNames = (String[])this.readArray(dataInputStream, this.columnCount, 0);
                this.columnDescriptors = (int[])this.readArray(dataInputStream, this.columnCount, 1);
                vector.addElement(GameCanvas.columnNames);
                vector.addElement(this.columnDescriptors);
                this.stringsPerRecord = dataInputStream.readShort();
                this.intsPerRecord = dataInputStream.readShort();
                for (int i = 0; i < this.recordCount; ++i) {
                    final String[] array = new String[this.stringsPerRecord];
                    for (int j = 0; j < this.stringsPerRecord; ++j) {
                        array[j] = dataInputStream.readUTF();
                    }
                    vector.addElement(array);
                    final int[] array2 = new int[this.intsPerRecord];
                    for (int k = 0; k < this.intsPerRecord; ++k) {
                        array2[k] = dataInputStream.readInt();
                    }
                    vector.addElement(array2);
                }
            }
            catch (Exception ex) {}
            dataInputStream.close();
        }
        catch (Exception ex2) {}
        return true;
    }
    
    /**
     * Draws frame n3 of a frame list at (n, n2). n4 selects one part, or all parts when negative.
     * array2 is an optional clip rectangle passed to drawSprite; layer references are drawn
     * without it.
     */
    final void drawTileRow(final Graphics graphics, final short[] array, final int n, final int n2, final int n3, final int n4, final short[] array2) {
        final int n5;
        // n3 wraps by the list length. A negative remainder, as -1 % 5 = -1 gives, draws nothing.
        if ((n5 = n3 % array.length) < 0) {
            return;
        }
        final int[] array3 = { array[n5] };
        final int[] array5 = this.tileFrames[array3[0]];
        for (int i = 0; i < array5.length; ++i) {
            if (n4 < 0 || i == n4) {
                // a set sign bit refers to a frame of another UI layer instead of a sprite
                if (array5[i] >> 31 != 0) {
                    // Only parts whose top two bits are both set are drawn as references. Other
                    // negative parts (top bits 10, the tile kind marker of getTileKind) are
                    // skipped.
                    if (array5[i] >> 30 == -1) {
                        // Reference layout: bits 20 to 29 index tileSpriteIds, bits 10 to 19 hold
                        // x + 512 and bits 0 to 9 hold y + 512. The referenced layer is loaded
                        // with its images on first use and drawn recursively.
                        final int n6 = array5[i] >> 20 & 0x3FF;
                        final int n7 = (array5[i] >> 10 & 0x3FF) - 512;
                        final int n8 = (array5[i] & 0x3FF) - 512;
                        final int n9 = this.tileSpriteIds[n6] >> 8 & 0xFF;
                        final int n10 = this.tileSpriteIds[n6] & 0xFF;
                        if (this.spriteCaches[n9].size() <= 0) {
                            this.loadLayer(n9, this.spriteCaches[n9], true);
                        }
                        this.drawLayer(graphics, this.spriteCaches[n9], n + n7, n2 + n8, n10, -1);
                    }
                }
                else {
                    // Sprite part layout: bits 20 to 30 hold the sprite index, bits 10 to 19 x +
                    // 512 and bits 0 to 9 y + 512, so offsets run from -512 to 511. For example,
                    // 0x00584DF4 is sprite 5 at dx 19, dy -12.
                    this.drawSprite(graphics, array5[i] >> 20 & 0x7FF, n + ((array5[i] >> 10 & 0x3FF) - 512), n2 + ((array5[i] & 0x3FF) - 512), array2, 0);
                }
            }
        }
    }
    
    /**
     * Draws frame n3 of the layer's frame list (element 1), either every part or only part n4.
     */
    final void drawLayer(final Graphics graphics, final Vector vector, final int n, final int n2, final int n3, final int n4) {
        this.drawLayerClipped(graphics, vector, n, n2, n3, n4, null);
    }
    
    final void drawLayerClipped(final Graphics graphics, final Vector vector, final int n, final int n2, final int n3, final int n4, final short[] array) {
        if (vector.size() < 2) {
            return;
        }
        this.drawTileRow(graphics, (short[])vector.elementAt(1), n, n2, n3, n4, array);
    }
    
    /**
     * Draws sprite n centred on (n2, n3), optionally clipped to array, which is given as left,
     * top, right and bottom. Nothing is drawn while the sprite's image is unloaded.
     */
    final void drawSprite(final Graphics graphics, final int n, final int n2, final int n3, final short[] array, final int n4) {
        // The first int holds the image id in the top byte, source x + 2048 in bits 12 to 23 and
        // source y + 2048 in bits 0 to 11. The second holds the transform in the top byte, the
        // width in bits 12 to 23 and the height in bits 0 to 11.
        final int n5 = n << 1;
        final Image image = this.images[this.spriteFrames[n5] >>> 24];
        int n6 = (this.spriteFrames[n5] >> 12 & 0xFFF) - 2048;
        int n7 = (this.spriteFrames[n5] & 0xFFF) - 2048;
        final int n8 = this.spriteFrames[n5 + 1] >>> 24;
        int n9 = this.spriteFrames[n5 + 1] >> 12 & 0xFFF;
        int n10 = this.spriteFrames[n5 + 1] & 0xFFF;
        if (image == null) {
            return;
        }
        // The top-left corner puts the sprite's centre on (n2, n3): a 20 by 10 sprite at (50, 40)
        // starts at (40, 35).
        int n11 = n2 - (n9 >> 1);
        int n12 = n3 - (n10 >> 1);
        int n11a = n11;
        int n12a = n12;
        int n13 = n9 + n11a;
        int n14 = n10 + n12a;
        // The destination box is cut to the clip rectangle. An empty result, or one whose right or
        // bottom edge is at or before 0, draws nothing.
        if (array != null) {
            if (n11a < array[0]) {
                n11a = array[0];
            }
            if (n12a < array[1]) {
                n12a = array[1];
            }
            if (n13 > array[2]) {
                n13 = array[2];
            }
            if (n14 > array[3]) {
                n14 = array[3];
            }
        }
        if (n13 > n11a && n14 > n12a) {
            if (n13 > 0 && n14 > 0) {
                // Negative source coordinates are trimmed: the region shrinks and the destination
                // moves by the same amount, so visible pixels keep their place. The region is also
                // cut at the image's right and bottom edges.
                if (n6 < 0) {
                    n9 += n6;
                    n11 -= n6;
                    n6 = 0;
                }
                if (n7 < 0) {
                    n10 += n7;
                    n12 -= n7;
                    n7 = 0;
                }
                if (n6 + n9 > image.getWidth()) {
                    n9 = image.getWidth() - n6;
                }
                if (n7 + n10 > image.getHeight()) {
                    n10 = image.getHeight() - n7;
                }
                // For the quarter turns 1 and 3 of a non-square region, the clip is the rotated
                // box: width and height swapped and centred on the same point.
                if (n8 == 3 && n9 != n10) {
                    graphics.setClip(n11a + (n9 - n10) / 2, n12a + (n10 - n9) / 2, n10, n9);
                }
                else if (n8 == 1 && n9 != n10) {
                    graphics.setClip(n11a + (n9 - n10) / 2, n12a + (n10 - n9) / 2, n10, n9);
                }
                else {
                    graphics.setClip(n11a, n12a, n13 - n11a, n14 - n12a);
                }
                // Transform codes: 0 is a plain drawImage, 1 TRANS_ROT270, 2 TRANS_ROT180, 3
                // TRANS_ROT90, 4 TRANS_MIRROR and 5 TRANS_MIRROR_ROT180. Any other code draws
                // nothing.
                switch (n8) {
                    case 0: {
                        ++GameCanvas.drawCounts[0];
                        graphics.drawImage(image, n11 - n6, n12 - n7, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 1: {
                        ++GameCanvas.drawCounts[1];
                        graphics.drawRegion(image, n6, n7, n9, n10, Sprite.TRANS_ROT270, n11 + (n9 - n10) / 2, n12 + (n10 - n9) / 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 2: {
                        ++GameCanvas.drawCounts[1];
                        graphics.drawRegion(image, n6, n7, n9, n10, Sprite.TRANS_ROT180, n11, n12, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 3: {
                        ++GameCanvas.drawCounts[1];
                        graphics.drawRegion(image, n6, n7, n9, n10, Sprite.TRANS_ROT90, n11 + (n9 - n10) / 2, n12 + (n10 - n9) / 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 4: {
                        ++GameCanvas.drawCounts[1];
                        graphics.drawRegion(image, n6, n7, n9, n10, Sprite.TRANS_MIRROR, n11, n12, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 5: {
                        ++GameCanvas.drawCounts[1];
                        graphics.drawRegion(image, n6, n7, n9, n10, Sprite.TRANS_MIRROR_ROT180, n11, n12, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The clip is reset to the full screen, so a clip set before this call does not
                // survive it.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
    }
    
    /**
     * Writes into array the bounding box of frame n3 of the layer when its parts are placed around
     * (n, n2); n4 selects one part or all. Draws nothing.
     */
    final void drawVectorSprite(final int n, final int n2, final Vector vector, final int n3, final short[] array, final int n4) {
        if (vector.size() < 2) {
            return;
        }
        final short[] array2 = (short[])vector.elementAt(1);
        this.unionFrameBounds(n, n2, array2[n3 % array2.length], array, n4);
    }
    
    /**
     * Puts 0, 0 and the width and height of part 0 of frame 2 of the layer into array.
     */
    private void drawVectorFrame(final Vector vector, final int n, final short[] array, final int n2) {
        if (vector.size() < 2) {
            return;
        }
        try {
            final short[] array2 = (short[])vector.elementAt(1);
            this.unionFrameBoundsAt(array2[2 % array2.length], array, 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Width of part n2 of frame n (n wraps by the frame count), with width and height swapped for
     * the quarter turns. Returns 0 when the layer is empty or no part matches.
     */
    final short getSpriteWidth(final Vector vector, final int n, final int n2) {
        if (vector.size() < 2) {
            return 0;
        }
        final short[] array = (short[])vector.elementAt(1);
        final int n3 = n % array.length;
        final short[] array2 = new short[4];
        this.unionFrameBoundsAt(array[n3], array2, n2);
        return array2[2];
    }
    
    /**
     * Height counterpart of getSpriteWidth, with the same wrapping and zero cases.
     */
    final short getSpriteHeight(final Vector vector, final int n, final int n2) {
        if (vector.size() < 2) {
            return 0;
        }
        final short[] array = (short[])vector.elementAt(1);
        final int n3 = n % array.length;
        final short[] array2 = new short[4];
        this.unionFrameBoundsAt(array[n3], array2, n2);
        return array2[3];
    }
    
    /**
     * Box of sprite n3 centred on (n, n2) as left, top, right and bottom; transforms 1 and 3 swap
     * width and height. For example, a 20 by 10 sprite with transform 1 at (50, 40) gives 45, 30,
     * 55, 50.
     */
    private void computeSpriteBounds(final int n, final int n2, final int n3, final short[] array) {
        final int n4 = n3 << 1;
        int n5 = this.spriteFrames[n4 + 1] >> 12 & 0xFFF;
        int n6 = this.spriteFrames[n4 + 1] & 0xFFF;
        final int n7;
        if ((n7 = this.spriteFrames[n4 + 1] >>> 24) == 1 || n7 == 3) {
            final int n8 = n5;
            n5 = n6;
            n6 = n8;
        }
        array[0] = (short)(n - (n5 >> 1));
        array[1] = (short)(n2 - (n6 >> 1));
        array[2] = (short)(array[0] + n5);
        array[3] = (short)(array[1] + n6);
    }
    
    /**
     * Same size rule as computeSpriteBounds, placed at the origin.
     */
    private void computeSpriteSize(final int n, final short[] array) {
        final int n2 = n << 1;
        int n3 = this.spriteFrames[n2 + 1] >> 12 & 0xFFF;
        int n4 = this.spriteFrames[n2 + 1] & 0xFFF;
        final int n5;
        if ((n5 = this.spriteFrames[n2 + 1] >>> 24) == 1 || n5 == 3) {
            final int n6 = n3;
            n3 = n4;
            n4 = n6;
        }
        array[0] = 0;
        array[1] = 0;
        array[2] = (short)n3;
        array[3] = (short)n4;
    }
    
    /**
     * Union of the boxes of the frame's sprite parts placed around (n, n2); negative parts (layer
     * references and markers) are left out. The sign bit of n3 is masked off first. array is
     * written only when at least one part matches, so a fresh array stays all zero otherwise.
     */
    final void unionFrameBounds(final int n, final int n2, final int n3, final short[] array, final int n4) {
        final short[] array2 = new short[4];
        boolean b = false;
        final int[] array6;
        if ((array6 = this.tileFrames[n3 & Integer.MAX_VALUE]).length <= 0) {
            return;
        }
        for (int n5 = 0; n5 < array6.length; ++n5) {
            if ((n4 < 0 || n5 == n4) && array6[n5] >= 0) {
                final int n6 = array6[n5] >> 20 & 0x7FF;
                final int n7 = (array6[n5] >> 10 & 0x3FF) - 512;
                final int n8 = (array6[n5] & 0x3FF) - 512;
                if (!b) {
                    this.computeSpriteBounds(n + n7, n2 + n8, n6, array);
                    b = true;
                }
                else {
                    this.computeSpriteBounds(n + n7, n2 + n8, n6, array2);
                    if (array[0] > array2[0]) {
                        array[0] = array2[0];
                    }
                    if (array[1] > array2[1]) {
                        array[1] = array2[1];
                    }
                    if (array[2] < array2[2]) {
                        array[2] = array2[2];
                    }
                    if (array[3] < array2[3]) {
                        array[3] = array2[3];
                    }
                }
            }
        }
    }
    
    /**
     * Same union with every part placed at the origin, so the result is 0, 0, the widest width and
     * the tallest height of the matching parts.
     */
    private void unionFrameBoundsAt(final int n, final short[] array, final int n2) {
        final short[] array2 = new short[4];
        boolean b = false;
        final int[] array6;
        if ((array6 = this.tileFrames[n & Integer.MAX_VALUE]).length <= 0) {
            return;
        }
        for (int n3 = 0; n3 < array6.length; ++n3) {
            if ((n2 < 0 || n3 == n2) && array6[n3] >= 0) {
                final int n5 = array6[n3] >> 20 & 0x7FF;
                if (!b) {
                    this.computeSpriteSize(n5, array);
                    b = true;
                }
                else {
                    this.computeSpriteSize(n5, array2);
                    if (array[0] > array2[0]) {
                        array[0] = array2[0];
                    }
                    if (array[1] > array2[1]) {
                        array[1] = array2[1];
                    }
                    if (array[2] < array2[2]) {
                        array[2] = array2[2];
                    }
                    if (array[3] < array2[3]) {
                        array[3] = array2[3];
                    }
                }
            }
        }
    }
    
    /**
     * Writes the intersection of two rectangles given as left, top, right, bottom into array2 and
     * tells whether it is non-empty. When the horizontal overlap is empty it returns at once, and
     * array2's top and bottom keep their old values.
     */
    static boolean intersectRect(final short[] array, final short[] array2) {
        array2[0] = (short)Math.max(array[0], array2[0]);
        array2[2] = (short)Math.min(array[2], array2[2]);
        if (array2[2] <= array2[0]) {
            return false;
        }
        array2[1] = (short)Math.max(array[1], array2[1]);
        array2[3] = (short)Math.min(array[3], array2[3]);
        return array2[3] > array2[1];
    }
    
    /**
     * Replaces %0 to %9 with the matching entry of array, dropping placeholders with no entry or a
     * null one. A '%' before any other character keeps just that character, so "%%" gives "%". For
     * example, "Hit %0 for %1" with {"Cat", "5"} gives "Hit Cat for 5".
     */
    static String formatPlaceholders(final String str, final String[] array) {
        String string = "";
        for (int i = 0; i < str.length(); ++i) {
            final char char1;
            if ((char1 = str.charAt(i)) != '%') {
                string = new StringBuffer(String.valueOf(string)).append(char1).toString();
            }
            else {
                final char char2;
                if ((char2 = str.charAt(++i)) >= '0' && char2 <= '9') {
                    final int n;
                    if ((n = char2 - '0') < array.length && array[n] != null) {
                        string = new StringBuffer(String.valueOf(string)).append(array[n]).toString();
                    }
                }
                else {
                    string = new StringBuffer(String.valueOf(string)).append(char2).toString();
                }
            }
        }
        return string;
    }
    
    /**
     * Requests a repaint and waits for it, so paint has run with the current fields before the
     * caller goes on.
     */
    final void flushScreen() {
        this.repaint();
        this.serviceRepaints();
    }
    
    static void sleepMs(final int n) {
        try {
            Thread.sleep(n);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Entry n of the text table, or null outside it.
     */
    final String getDataString(final int n, final int n2) {
        return (n < 0 || n >= this.strings.length) ? null : this.strings[n];
    }
    
    /**
     * Returns line n (counting from 0) of newline-separated text, or "" when there are fewer
     * lines. For example, "a\nb\nc" with n = 1 gives "b".
     */
    static String skipLines(String substring, int n) {
        while (substring.length() > 0) {
            String substr1;
            int indexOf;
            if ((indexOf = substring.indexOf(10)) < 0) {
                substr1 = substring;
                substring = "";
            }
            else {
                substr1 = substring.substring(0, indexOf);
                substring = substring.substring(indexOf + 1);
            }
            if (n <= 0) {
                return substr1;
            }
            --n;
        }
        return "";
    }
    
    /**
     * Width of the widest line, with colour markup removed first when b is set; array2, if given,
     * receives each line's width. A null array gives 0, and a non-null one must hold at least one
     * line.
     */
    private int measureLines(final String[] array, final int[] array2, final boolean b) {
        if (array == null) {
            return 0;
        }
        int stringWidth = this.font.stringWidth(b ? this.stripMarkup(array[0]) : array[0]);
        if (array2 != null) {
            array2[0] = stringWidth;
        }
        for (int i = 1; i < array.length; ++i) {
            final int stringWidth2 = this.font.stringWidth(b ? this.stripMarkup(array[i]) : array[i]);
            if (array2 != null) {
                array2[i] = stringWidth2;
            }
            if (stringWidth < stringWidth2) {
                stringWidth = stringWidth2;
            }
        }
        return stringWidth;
    }
    
    /**
     * Splits on newlines. Splitting stops at a newline in first position, which stays in the last
     * piece: "a\n\nb" gives "a" and "\nb". Text without newlines gives one entry.
     */
    static String[] splitLines(String substring) {
        final Vector vector = new Vector();
        for (int n = 0; (n = substring.indexOf(10)) > 0; substring = substring.substring(n + 1)) {
            vector.addElement(substring.substring(0, n));
        }
        vector.addElement(substring);
        final String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = (String)vector.elementAt(i);
        }
        vector.removeAllElements();
        return array;
    }
    
    /**
     * Greedy wrap to n pixels, character by character: a character that would overflow starts a
     * new line, and '\n' ends one. A trailing empty line is dropped, so "" gives an empty array.
     */
    private String[] wrapText(final String str, final int n) {
        final Vector vector = new Vector();
        final int length = str.length();
        String str2 = "";
        for (int i = 0; i < length; ++i) {
            final char char1;
            if ((char1 = str.charAt(i)) == '\n') {
                vector.addElement(str2);
                str2 = "";
            }
            else {
                final String candidate = new StringBuffer(String.valueOf(str2)).append(char1).toString();
                if (this.font.stringWidth(candidate) > n) {
                    vector.addElement(str2);
                    str2 = new StringBuffer().append(char1).toString();
                }
                else {
                    str2 = candidate;
                }
            }
        }
        if (str2.length() > 0) {
            vector.addElement(str2);
        }
        final String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = (String)vector.elementAt(i);
        }
        vector.removeAllElements();
        return array;
    }
    
    /**
     * Each line sits one font height below the previous one, in the current colour, with colour
     * markup applied.
     */
    public final void drawLines(final Graphics graphics, final String[] array, final int n, final int n2) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; ++i) {
            this.drawColoredText(graphics, array[i], n, n2 + i * this.font.getHeight(), 0, graphics.getColor());
        }
    }
    
    /**
     * Anchor bits in n3: high nibble 16 moves the text up half a line and 32 a full line; low
     * nibble 1 centres on n and 2 right-aligns. In n4, bit 8 adds randomly jittered red and orange
     * copies around and above the text. The low bits add a shadow in color2 (1), a shadow in color
     * under text in color2 (2), or an outline in color2 (3). The text is drawn last in color,
     * except in case 2.
     */
    public final void drawText(final Graphics graphics, int n, int n2, final String str, final int n3, final int n4, final int color, final int color2) {
        if (str == null) {
            return;
        }
        switch (n3 & 0xF0) {
            case 16: {
                n2 -= this.lineHeight >> 1;
                break;
            }
            case 32: {
                n2 -= this.lineHeight;
                break;
            }
            default: {
                break;
            }
        }
        final Font font = this.font;
        graphics.setFont(font);
        switch (n3 & 0xF) {
            case 1: {
                n -= font.stringWidth(str) >> 1;
                break;
            }
            case 2: {
                n -= font.stringWidth(str);
                break;
            }
            default: {
                break;
            }
        }
        if ((n4 & 0x8) == 0x8) {
            for (int i = 0; i < 4; ++i) {
                graphics.setColor(255, this.gameState.randomInt(8) * 15, 0);
                graphics.drawString(str, n - 2 + this.gameState.randomInt(5), n2 - this.gameState.randomInt(8) - 4, Graphics.TOP | Graphics.LEFT);
            }
            for (int j = 0; j < 4; ++j) {
                graphics.setColor(255, (this.gameState.randomInt(8) + 4) * 15, 0);
                graphics.drawString(str, n - 2 + this.gameState.randomInt(5), n2 - this.gameState.randomInt(6) - 2, Graphics.TOP | Graphics.LEFT);
            }
            for (int k = 0; k < 5 + this.gameState.randomInt(5); ++k) {
                graphics.setColor(255, (this.gameState.randomInt(8) + 8) * 15, 0);
                graphics.drawString(str, n - 2 + this.gameState.randomInt(5), n2 + 2 - this.gameState.randomInt(6), Graphics.TOP | Graphics.LEFT);
            }
        }
        switch (n4 & 0x7) {
            case 1: {
                graphics.setColor(color2);
                graphics.drawString(str, n + 1, n2 + 1, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 2: {
                graphics.setColor(color);
                graphics.drawString(str, n + 1, n2 + 1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(color2);
                graphics.drawString(str, n, n2, Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 3: {
                graphics.setColor(color2);
                graphics.drawString(str, n - 1, n2 - 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(str, n + 1, n2 - 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(str, n + 1, n2 + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(str, n - 1, n2 + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(str, n, n2 - 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(str, n, n2 + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(str, n - 1, n2, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(str, n + 1, n2, Graphics.TOP | Graphics.LEFT);
                break;
            }
            default: {
                break;
            }
        }
        graphics.setColor(color);
        graphics.drawString(str, n, n2, Graphics.TOP | Graphics.LEFT);
    }
    
    // Draws text where a marker character followed by a palette code toggles a colour span
    private void drawColoredText(final Graphics graphics, final String str, final int n, final int n2, final int n3, final int n4) {
        // Outside a span each character uses n4; inside, the colour picked by the opening code
        // stays. A closing marker takes no code, so "a$3bc$d" draws a and d in n4 and bc in
        // palette colour 3. A marker as the last character ends drawing. Characters advance by the
        // font's width of each character.
        boolean b = false;
        int n5 = 0;
        if (str == null) {
            return;
        }
        for (int i = 0; i < str.length(); ++i) {
            final char char1;
            if ((char1 = str.charAt(i)) == this.colorMarker) {
                if (b = !b) {
                    if (++i >= str.length()) {
                        return;
                    }
                    final char char2;
                    if ((char2 = str.charAt(i)) >= '0' && char2 <= '9') {
                        graphics.setColor(this.colorPalette[char2 - 48]);
                    }
                    else if (char2 >= 'a' && char2 <= 'z') {
                        graphics.setColor(this.colorPalette[char2 - 97 + 9]);
                    }
                }
            }
            else {
                if (!b) {
                    graphics.setColor(n4);
                }
                graphics.drawChar(char1, n + n5, n2, 0);
                n5 += graphics.getFont().charWidth(char1);
            }
        }
    }
    
    /**
     * Wraps text to n pixels while keeping colour spans. Only visible characters count toward the
     * width. A span cut by the wrap is closed with "$" and reopened on the next line, and '|' or
     * '\n' force a break and end the open span. For example, with 6-pixel characters and n = 30,
     * "abcdefgh" gives "abcde" and "fgh".
     */
    public final String[] wrapMarkup(final String s, final char c, final int n) {
        int n2 = 0;
        int start = 0;
        int n3 = 0;
        final int length = s.length();
        boolean b2 = false;
        String string = "";
        String substring = "";
        if (this.wrapBuffer == null) {
            this.wrapBuffer = new Vector();
        }
        this.wrapBuffer.removeAllElements();
        while (true) {
            if (n2 >= length) {
                this.wrapBuffer.addElement(new StringBuffer(String.valueOf(string)).append(s.substring(start, n2)).append(b2 ? "$" : "").toString());
                final int length2;
                final String[] array = new String[length2 = this.wrapBuffer.size()];
                for (int i = 0; i < length2; ++i) {
                    array[i] = (String)this.wrapBuffer.elementAt(i);
                }
                this.wrapBuffer.removeAllElements();
                // The buffer is dropped after each call, and the next call makes a new one.
                this.wrapBuffer = null;
                System.gc();
                return array;
            }
            final char char1;
            if ((char1 = s.charAt(n2)) == this.colorMarker) {
                b2 = !b2;
                ++n2;
                if (b2) {
                    // The marker and its code are kept so a span cut by a wrap can be reopened.
                    substring = s.substring(n2 - 1, n2 - 1 + 2);
                    ++n2;
                    continue;
                }
                substring = "";
                continue;
            }
            n3 += this.font.charWidth(char1);
            if (char1 != '|' && char1 != '\n') {
                if (n3 > n) {
                    this.wrapBuffer.addElement(new StringBuffer(String.valueOf(string)).append(s.substring(start, n2)).append(b2 ? "$" : "").toString());
                    // a colour span that crosses the wrap is reopened on the next line
                    string = b2 ? substring : "";
                    n3 = this.font.charWidth(char1);
                    start = n2++;
                    continue;
                }
                ++n2;
                continue;
            }
            // Forced break: the break character itself is dropped, and the next line starts
            // outside any span.
            this.wrapBuffer.addElement(new StringBuffer(String.valueOf(string)).append(s.substring(start, n2)).append(b2 ? "$" : "").toString());
            b2 = false;
            string = "";
            n3 = 0;
            ++n2;
            start = n2;
        }
    }
    
    /**
     * Removes each marker, plus the code character after an opening one; null gives "".
     */
    public final String stripMarkup(final String str) {
        if (str == null) {
            return "";
        }
        final StringBuffer sb = new StringBuffer();
        boolean b = false;
        for (int i = 0; i < str.length(); ++i) {
            final char char1;
            if ((char1 = str.charAt(i)) == this.colorMarker) {
                if (b = !b) {
                    ++i;
                }
            }
            else {
                sb.append(char1);
            }
        }
        return sb.toString();
    }
    
    /**
     * Draws the box frame 4 pixels outside the text area, the optional portrait frame at
     * the left, and the text from line n5 on. The text is centred in the space to the right of the
     * portrait, using the widest line without markup.
     */
    private void drawMessageBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final String[] array, final int n5, final short[] array2) {
        this.drawBox(graphics, n - 4, n2 - 4, n3 + 8, n4 + 8, this.boxIcons, 1);
        int n6 = 0;
        if (array2 != null) {
            final short[] array3 = new short[4];
            this.unionFrameBounds(0, 0, array2[0], array3, -1);
            this.drawTileRow(graphics, array2, n - array3[0], n2 - array3[1], this.frameTick, -1, null);
            n6 = 0 + (array3[2] - array3[0]);
        }
        // n7 centres the widest line in the space right of the portrait, less 8 pixels.
        final int n7 = n6 + (n3 - n6 - this.measureLines(array, new int[array.length], true) - 8) / 2;
        graphics.setClip(n, n2, n3, n4);
        int n8 = n2 + 1;
        // Visible lines are those that fit the height, one fewer when wrapLines is set and the box
        // style has any of bits 1, 2 or 4.
        int n9 = n4 / this.lineHeight;
        if (GameCanvas.wrapLines != null && (this.boxStyle & 0x7) != 0x0) {
            --n9;
        }
        int n10;
        for (int i = 0; i < n9 && (n10 = i + n5) < array.length; ++i) {
            this.drawColoredText(graphics, array[n10], n7 + n + 1, n8, 0, 0);
            n8 += this.lineHeight;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Up arrow while scrolled past the first line, down arrow while more lines follow. Both
        // bob by one pixel every four ticks of counters[0].
        if (this.selectedIndex > 0) {
            this.drawLayer(graphics, this.boxIcons, n + n3 - this.getSpriteWidth(this.boxIcons, 2, 0), n2 + 1 + ((this.gameState.counters[0] % 8 / 4 == 0) ? 0 : 1), 2, 0);
        }
        if (this.selectedIndex + 1 < this.pageCount) {
            this.drawLayer(graphics, this.boxIcons, n + n3 - this.getSpriteWidth(this.boxIcons, 2, 1), n8 - this.getSpriteHeight(this.boxIcons, 2, 1) - ((this.gameState.counters[0] % 8 / 4 == 0) ? 0 : 1), 2, 1);
        }
    }
    
    /**
     * Draws n6 as digits taken from part (digit + n7) of frame n4 in iconSprites, n5 pixels apart.
     * With b the number is zero-padded and only its last n3 digits drawn, so 12345 in 3 digits
     * shows 345. Without b it is right-aligned in n3 slots: 42 in 5 slots starts at slot 3, and a
     * longer number extends left of n.
     */
    public final void drawNumber(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b) {
        int n8 = 0;
        String substring;
        if (b) {
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < n3; ++i) {
                sb.append(0);
            }
            sb.append(n6);
            substring = sb.toString().substring(sb.length() - n3);
        }
        else {
            substring = String.valueOf(n6);
            n8 = n3 - substring.length();
        }
        for (int j = n8; j < n3; ++j) {
            this.drawLayer(graphics, this.iconSprites, n + j * n5, n2, n4, Integer.parseInt(substring.substring(j - n8, (j - n8) + 1)) + n7);
        }
    }
    
    /**
     * Single-step cursor over n2 entries, with the row count taken as n2.
     */
    private int moveCursor(final int n, final int n2, final int n3, final int n4) {
        return moveCursorWrap(n, n2, n3, n4, 1, n2);
    }
    
    /**
     * Moves cursor n over n2 entries laid out n5 wide and n6 high, according to key n3; only
     * directions allowed by n4 act. Down and up step by n5, left and right by 1. At an edge the
     * cursor stays put unless FLAG_WRAP is set.
     */
    private static int moveCursorWrap(int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Codes -1 to -4 are the up, down, left and right codes handled here, and KEY_NUM2, 8, 4
        // and 6 their keypad equivalents. Down wraps to the same column of the top row.
        if ((n3 == -2 || n3 == KEY_NUM8) && (n4 & GameCanvas.FLAG_V) != 0x0) {
            if (n + n5 < n2) {
                n += n5;
            }
            else if ((n4 & GameCanvas.FLAG_WRAP) != 0x0) {
                n %= n5;
            }
        }
        if ((n3 == -4 || n3 == KEY_NUM6) && (n4 & GameCanvas.FLAG_H) != 0x0) {
            if (n + 1 < n2) {
                ++n;
            }
            else if ((n4 & GameCanvas.FLAG_WRAP) != 0x0) {
                n = 0;
            }
        }
        // Up wraps to the same column of the last row, one row higher when that cell is past the
        // end. With 8 entries in a 3 by 3 grid, up from 1 gives 3 * 3 - (3 - 1) = 7; up from 2
        // gives 8, past the end, so 5.
        if ((n3 == -1 || n3 == KEY_NUM2) && (n4 & GameCanvas.FLAG_V) != 0x0) {
            if (n - n5 >= 0) {
                n -= n5;
            }
            else if ((n4 & GameCanvas.FLAG_WRAP) != 0x0 && (n = n5 * n6 - (n5 - n % n5)) >= n2) {
                n -= n5;
            }
        }
        if ((n3 == -3 || n3 == KEY_NUM4) && (n4 & GameCanvas.FLAG_H) != 0x0) {
            if (n - 1 >= 0) {
                --n;
            }
            else if ((n4 & GameCanvas.FLAG_WRAP) != 0x0) {
                // Left wraps to the last entry, and right wraps to the first.
                n = n2 - 1;
            }
        }
        return n;
    }
    
    /**
     * Modal loop behind both the title menu and the in-game menu; returns the chosen index, or -1
     * on cancel. In game (screen 101), GameMap.pendingInput picks the open page: 0 is the page
     * list and 1 to 7 the pages, each with its cursor in selectedIndex. Elsewhere the labels form
     * one row and confirm ends the loop.
     */
    private int runMenu(final String[] menuLabels, final int n, final int n2, final int n3, final boolean allowCancel) {
        this.allowCancel = allowCancel;
        this.menuLabels = menuLabels;
        this.frameTick = 0;
        // dirtyFlags gets 127 (seven bits set) here and again on every exit.
        this.gameState.dirtyFlags = 127;
        this.resetInput();
        boolean running = true;
        // counters[3] counts loop passes; box arrows and the player figure animate from it.
        this.gameState.counters[3] = 0;
        while (running) {
            final int n5;
            if ((n5 = this.pollKey()) != 0) {
                if (this.screenState == 101) {
                    switch (GameMap.pendingInput) {
                        case 0: {
                            // Page list: vertical cursor over the labels, and layoutShopRow
                            // resizes the panels for the highlighted page at once. Confirm opens
                            // the page through setMenuMode; cancel leaves when allowed.
                            this.menuCursor = this.moveCursor(this.menuCursor, this.menuLabels.length, n5, GameCanvas.wrapDown);
                            this.layoutShopRow(this.menuCursor);
                            switch (n5) {
                                case -8:
                                case -7: {
                                    if (this.allowCancel) {
                                        this.menuCursor = -1;
                                        running = false;
                                    }
                                    break;
                                }
                                case -6:
                                case -5:
                                case KEY_NUM5: {
                                    this.setMenuMode((byte)(this.menuCursor + 1));
                                    break;
                                }
                                default: {
                                    this.resetInput();
                                    break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Page 1: four stats. While stats[12] is positive, confirm moves one
                            // point from it into stats[13] and adds one to stats[8 + selection].
                            this.selectedIndex = this.moveCursor(this.selectedIndex, 4, n5, GameCanvas.wrapDown);
                            switch (n5) {
                                case -8:
                                case -7: {
                                    this.setMenuMode((byte)0);
                                    break;
                                }
                                case -6:
                                case -5:
                                case KEY_NUM5: {
                                    if (this.gameState.player.stats[12] > 0) {
                                        this.gameState.player.changeStat(-1, 12, false);
                                        this.gameState.player.changeStat(1, 13, false);
                                        this.gameState.player.changeStat(1, 8 + this.selectedIndex, false);
                                    }
                                    this.resetInput();
                                    break;
                                }
                                default: {
                                    this.resetInput();
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            final int selectedIndex = this.selectedIndex;
                            // The bag grid is bagCols by bagRows from layoutGrid. Any move
                            // resets the ticker in counters[4], so the new description starts from
                            // the left.
                            this.selectedIndex = moveCursorWrap(this.selectedIndex, this.gameState.player.slots.length, n5, GameCanvas.wrapGrid, this.bagCols, this.bagRows);
                            if (selectedIndex != this.selectedIndex) {
                                this.gameState.counters[4] = 0;
                            }
                            switch (n5) {
                                case -8:
                                case -7: {
                                    this.setMenuMode((byte)0);
                                    break;
                                }
                                case -6:
                                case -5:
                                case KEY_NUM5: {
                                    // Only filled slots open a popup, and its options depend on
                                    // the item's type.
                                    if (this.gameState.player.slots[this.selectedIndex] != null) {
                                        this.resetInput();
                                        this.popupCursor = 0;
                                        // The popup runs its own loop inside this one. paint sees
                                        // it through popupCursor and popupLines, and popupCursor
                                        // returns to -1 when the popup closes.
                                        if (this.gameState.player.slots[this.selectedIndex] instanceof RecordSet) {
                                            // Options from strings[11]: 0 and 3 call removeSlot
                                            // with true and false, 1 and 2 set quick slot 0 or 1,
                                            // and 4 closes.
                                            this.popupCount = splitLines(this.strings[11]).length;
                                            this.popupLines = splitLines(this.strings[11]);
                                            this.popupFirst = 0;
                                            boolean b2 = true;
                                            while (b2) {
                                                final int pollKey2 = this.pollKey();
                                                this.popupCursor = moveCursorWrap(this.popupCursor, this.popupCount, pollKey2, GameCanvas.wrapDown, 1, this.popupCount);
                                                switch (pollKey2) {
                                                    case -8:
                                                    case -7: {
                                                        b2 = false;
                                                        break;
                                                    }
                                                    case -6:
                                                    case -5:
                                                    case KEY_NUM5: {
                                                        switch (this.popupCursor) {
                                                            case 0: {
                                                                this.gameState.player.removeSlot(this.selectedIndex, true);
                                                                b2 = false;
                                                                break;
                                                            }
                                                            case 1: {
                                                                this.gameState.player.setQuickSlot(0, this.selectedIndex);
                                                                b2 = false;
                                                                break;
                                                            }
                                                            case 2: {
                                                                this.gameState.player.setQuickSlot(1, this.selectedIndex);
                                                                b2 = false;
                                                                break;
                                                            }
                                                            case 3: {
                                                                this.gameState.player.removeSlot(this.selectedIndex, false);
                                                                b2 = false;
                                                                break;
                                                            }
                                                            case 4: {
                                                                b2 = false;
                                                                break;
                                                            }
                                                            default: {
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    default: {
                                                        break;
                                                    }
                                                }
                                                this.resetInput();
                                                this.flushScreen();
                                                sleepMs(50);
                                            }
                                        }
                                        else if (this.gameState.player.slots[this.selectedIndex] instanceof Monster) {
                                            this.popupCount = splitLines(this.strings[12]).length;
                                            this.popupLines = splitLines(this.strings[12]);
                                            // The transfer(2, ...) result, kept in n4, goes to
                                            // unequip for option 0 and swapSlots for option 1.
                                            // Option 2 removes the item and 3 closes.
                                            final int value = this.gameState.player.slots[this.selectedIndex].transfer(2, 0, null, false);
                                            this.popupFirst = 1;
                                            this.popupLines = splitLines(this.strings[12]);
                                            final int n4 = value;
                                            boolean b3 = true;
                                            while (b3) {
                                                final int pollKey3 = this.pollKey();
                                                this.popupCursor = moveCursorWrap(this.popupCursor, this.popupCount, pollKey3, GameCanvas.wrapDown, 1, this.popupCount);
                                                // the first line is a title and cannot be selected
                                                if (this.popupCursor == 0) {
                                                    if (pollKey3 == 0) {
                                                        this.popupCursor = moveCursorWrap(this.popupCursor, this.popupCount, -2, GameCanvas.wrapDown, 1, this.popupCount);
                                                    }
                                                    else {
                                                        this.popupCursor = moveCursorWrap(this.popupCursor, this.popupCount, pollKey3, GameCanvas.wrapDown, 1, this.popupCount);
                                                    }
                                                }
                                                switch (pollKey3) {
                                                    case -8:
                                                    case -7: {
                                                        b3 = false;
                                                        break;
                                                    }
                                                    case -6:
                                                    case -5:
                                                    case KEY_NUM5: {
                                                        switch (this.popupCursor) {
                                                            case 0: {
                                                                this.gameState.player.unequip(n4);
                                                                b3 = false;
                                                                break;
                                                            }
                                                            case 1: {
                                                                this.gameState.player.swapSlots(n4, this.selectedIndex);
                                                                b3 = false;
                                                                break;
                                                            }
                                                            case 2: {
                                                                this.gameState.player.removeSlot(this.selectedIndex, false);
                                                                b3 = false;
                                                                break;
                                                            }
                                                            case 3: {
                                                                b3 = false;
                                                                break;
                                                            }
                                                            default: {
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    default: {
                                                        break;
                                                    }
                                                }
                                                this.resetInput();
                                                this.flushScreen();
                                                sleepMs(50);
                                            }
                                        }
                                        this.popupCursor = -1;
                                    }
                                    break;
                                }
                                default: {
                                    this.resetInput();
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            final int selectedIndex2 = this.selectedIndex;
                            // Page 3: grid over gameState.mapItems, stockCols by stockRows as
                            // drawRowsGrid last computed them.
                            this.selectedIndex = moveCursorWrap(this.selectedIndex, this.gameState.mapItems.length, n5, GameCanvas.wrapGrid, this.stockCols, this.stockRows);
                            if (selectedIndex2 != this.selectedIndex) {
                                this.gameState.counters[4] = 0;
                            }
                            switch (n5) {
                                case -8:
                                case -7: {
                                    this.setMenuMode((byte)0);
                                    break;
                                }
                                case -6:
                                case -5:
                                case KEY_NUM5: {
                                    if (this.gameState.mapItems[this.selectedIndex] != null) {
                                        this.resetInput();
                                        this.popupCursor = 0;
                                        this.popupLines = splitLines(this.strings[29]);
                                        final int n11 = this.popupLines.length;
                                        boolean b4 = true;
                                        while (b4) {
                                            final int pollKey4 = this.pollKey();
                                            this.popupCursor = moveCursorWrap(this.popupCursor, n11, pollKey4, GameCanvas.wrapDown, 1, n11);
                                            switch (pollKey4) {
                                                case -8:
                                                case -7: {
                                                    b4 = false;
                                                    break;
                                                }
                                                case -6:
                                                case -5:
                                                case KEY_NUM5: {
                                                    switch (this.popupCursor) {
                                                        case 0: {
                                                            // For stock entries getLevel serves as the price: it
                                                            // is checked against stats[14] and deducted from it
                                                            // after the purchase. Monster entries are not
                                                            // bought; they pass action 1 to onAction.
                                                            if (this.gameState.mapItems[this.selectedIndex] instanceof Monster) {
                                                                this.gameState.onAction(1);
                                                            }
                                                            else if (this.gameState.player.stats[14] < this.gameState.mapItems[this.selectedIndex].getLevel()) {
                                                                this.showMessage(this.getDataString(16, -1), null);
                                                            }
                                                            else if (this.gameState.player.isFull()) {
                                                                this.showMessage(this.getDataString(24, -1), null);
                                                            }
                                                            else {
                                                                this.gameState.player.addItem(this.gameState.mapItems[this.selectedIndex]);
                                                                this.gameState.player.changeStat(-this.gameState.mapItems[this.selectedIndex].getLevel(), 14, false);
                                                            }
                                                            b4 = false;
                                                            break;
                                                        }
                                                        case 1: {
                                                            b4 = false;
                                                            break;
                                                        }
                                                        default: {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                            this.resetInput();
                                            this.flushScreen();
                                            sleepMs(50);
                                        }
                                        this.popupCursor = -1;
                                    }
                                    break;
                                }
                                default: {
                                    this.resetInput();
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: {
                            final int selectedIndex3 = this.selectedIndex;
                            // Page 4: six equipment slots. Confirm on a filled one asks before
                            // unequip, or reports a full bag.
                            this.selectedIndex = this.moveCursor(this.selectedIndex, 6, n5, GameCanvas.wrapDown);
                            if (selectedIndex3 != this.selectedIndex) {
                                this.gameState.counters[4] = 0;
                            }
                            switch (n5) {
                                case -8:
                                case -7: {
                                    this.setMenuMode((byte)0);
                                    break;
                                }
                                case -6:
                                case -5:
                                case KEY_NUM5: {
                                    if (this.selectedIndex != -1 && SkillBar.equipped[this.selectedIndex] != null) {
                                        if (!this.gameState.player.isFull()) {
                                            // The confirm box resets selectedIndex to 0, so the
                                            // cursor is put back from selectedIndex4.
                                            final int selectedIndex4 = this.selectedIndex;
                                            if (this.confirm(this.getDataString(23, -1))) {
                                                this.gameState.player.unequip(selectedIndex4);
                                            }
                                            this.selectedIndex = selectedIndex4;
                                        }
                                        else {
                                            this.showMessage(this.getDataString(24, -1), null);
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    this.resetInput();
                                    break;
                                }
                            }
                            break;
                        }
                        case 5: {
                            // Page 5: four skill slots in a row. Slot 1 can unlock at stats[15] of
                            // 8 and slot 3 at 15, when flag bit 4 or 5 is clear and the
                            // DialogCanvas call returns true.
                            this.selectedIndex = this.moveCursor(this.selectedIndex, 4, n5, GameCanvas.wrapAcross);
                            switch (n5) {
                                case -8:
                                case -7: {
                                    this.setMenuMode((byte)0);
                                    break;
                                }
                                case -6:
                                case -5:
                                case KEY_NUM5: {
                                    if (this.selectedIndex == 1 && this.gameState.player.stats[15] >= 8 && (GameCanvas.unlockFlags >> 4 & 0x1) == 0x0 && DialogCanvas.getInstance().show(CatMID.canvas, 0, skipLines(CatMID.canvas.strings[35], 12), skipLines(CatMID.canvas.strings[35], 13), 7)) {
                                        this.gameState.player.skills[1][3] = 1;
                                        this.showMessage(this.getDataString(21, -1), null);
                                    }
                                    if (this.selectedIndex == 3 && this.gameState.player.stats[15] >= 15 && (GameCanvas.unlockFlags >> 5 & 0x1) == 0x0 && DialogCanvas.getInstance().show(CatMID.canvas, 0, skipLines(CatMID.canvas.strings[35], 12), skipLines(CatMID.canvas.strings[35], 13), 8)) {
                                        this.gameState.player.skills[3][3] = 1;
                                        this.showMessage(this.getDataString(22, -1), null);
                                    }
                                    break;
                                }
                                default: {
                                    this.resetInput();
                                    break;
                                }
                            }
                            break;
                        }
                        case 6: {
                            switch (n5) {
                                case -8:
                                case -7: {
                                    this.setMenuMode((byte)0);
                                    break;
                                }
                                case -6:
                                case -5:
                                case KEY_NUM5: {
                                    break;
                                }
                                default: {
                                    this.resetInput();
                                    break;
                                }
                            }
                            break;
                        }
                        case 7: {
                            // Page 7: five options. 0 and 4 end the menu returning selectedIndex
                            // rather than menuCursor; 1 does the same unless flag bit 2 is clear
                            // and the dialog returns false. 2 shows the about text, and 3 toggles
                            // sound.
                            this.selectedIndex = this.moveCursor(this.selectedIndex, 5, n5, GameCanvas.wrapDown);
                            switch (n5) {
                                case -8:
                                case -7: {
                                    this.setMenuMode((byte)0);
                                    break;
                                }
                                case -6:
                                case -5:
                                case KEY_NUM5: {
                                    switch (this.selectedIndex) {
                                        case 0:
                                        case 4: {
                                            this.menuLabels = null;
                                            this.gameState.dirtyFlags = 127;
                                            this.resetInput();
                                            return this.selectedIndex;
                                        }
                                        case 1: {
                                            if ((GameCanvas.unlockFlags >> 2 & 0x1) == 0x0 && !DialogCanvas.getInstance().show(CatMID.canvas, 0, skipLines(CatMID.canvas.strings[35], 12), skipLines(CatMID.canvas.strings[35], 13), 5)) {
                                                break;
                                            }
                                            this.menuLabels = null;
                                            this.gameState.dirtyFlags = 127;
                                            this.resetInput();
                                            return this.selectedIndex;
                                        }
                                        case 2: {
                                            this.inAbout = true;
                                            this.runTransition(this.wrapMarkup(this.strings[3], '|', GameCanvas.screenWidth - 8).length, this.screenState);
                                            break;
                                        }
                                        case 3: {
                                            GameCanvas.soundOn = !GameCanvas.soundOn;
                                            this.startMusic();
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    this.resetInput();
                                    break;
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else {
                    // Outside the game the labels form one horizontal row.
                    this.menuCursor = this.moveCursor(this.menuCursor, this.menuLabels.length, n5, GameCanvas.wrapAcross);
                    switch (n5) {
                        case -8:
                        case -7: {
                            if (this.allowCancel) {
                                running = false;
                                this.menuCursor = -1;
                            }
                            break;
                        }
                        case -6:
                        case -5:
                        case KEY_NUM5: {
                            running = false;
                            break;
                        }
                        default: {
                            this.resetInput();
                            break;
                        }
                    }
                }
            }
            // Every pass clears input, so a held key acts once per press in this loop.
            this.resetInput();
            if (running) {
                this.flushScreen();
                sleepMs(50);
            }
            ++this.gameState.counters[3];
        }
        this.resetInput();
        this.menuLabels = null;
        this.gameState.dirtyFlags = 127;
        // On the title screen no extra repaint is forced at exit.
        if (this.screenState != 100) {
            this.flushScreen();
        }
        return this.menuCursor;
    }
    
    /**
     * Cursor over three entries, wrapping in every direction. Confirm passes the entry to
     * onAction and keeps the menu open; cancel leaves with menuIndex -1.
     */
    private void runItemMenu() {
        boolean b = true;
        this.menuIndex = 0;
        while (b) {
            final int pollKey;
            if ((pollKey = this.pollKey()) != 0) {
                // The step is 1 on both axes, so all four directions move through the three
                // entries.
                this.menuIndex = moveCursorWrap(this.menuIndex, 3, pollKey, GameCanvas.wrapGrid, 1, 3);
                switch (pollKey) {
                    case -8:
                    case -7: {
                        this.menuIndex = -1;
                        b = false;
                        break;
                    }
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        this.gameState.onAction(this.menuIndex);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.resetInput();
            }
            if (b) {
                this.flushScreen();
                sleepMs(50);
            }
        }
    }
    
    /**
     * Modal loop for two store screens. With n = 0 the player buys and sells between the shop grid
     * of RecordSet records (menuIndex) and the bag grid (subIndex), one cursor active at a time.
     * With n = 1 the lines of strings[13] are shown: 0 and 1 open the item list in mode 0 or 1,
     * and 2 leaves.
     */
    private void runShopMenu(final int n) {
        boolean b = true;
        this.menuIndex = 0;
        while (b) {
            final int n2;
            if ((n2 = this.pollKey()) != 0) {
                switch (n) {
                    case 0: {
                        if (this.menuIndex != -1) {
                            // moving down from the last shop row enters the bag grid
                            if ((n2 == -2 || n2 == KEY_NUM8) && this.menuIndex >= this.gridCols * (this.gridRows - 1)) {
                                this.menuIndex = -1;
                                this.subIndex = 0;
                                break;
                            }
                            this.menuIndex = moveCursorWrap(this.menuIndex, this.gridCols * this.gridRows, n2, GameCanvas.wrapGrid, this.gridCols, this.gridRows);
                        }
                        else if (this.subIndex != -1) {
                            // Up from the top bag row goes back to the first shop cell.
                            if ((n2 == -1 || n2 == KEY_NUM2) && this.subIndex < this.bagCols) {
                                this.menuIndex = 0;
                                this.subIndex = -1;
                                break;
                            }
                            this.subIndex = moveCursorWrap(this.subIndex, this.gameState.player.slots.length, n2, GameCanvas.wrapGrid, this.bagCols, this.bagRows);
                        }
                        switch (n2) {
                            case -8:
                            case -7: {
                                this.menuIndex = -1;
                                this.subIndex = -1;
                                b = false;
                                break;
                            }
                            case -6:
                            case -5:
                            case KEY_NUM5: {
                                if ((this.subIndex != -1 && this.subIndex < this.gameState.player.slots.length && this.gameState.player.slots[this.subIndex] != null) || (this.menuIndex != -1 && this.menuIndex < RecordSet.records.length && RecordSet.records[this.menuIndex] != null)) {
                                    this.resetInput();
                                    this.popupCursor = 0;
                                    // Popup lines come from strings[29] when buying and
                                    // strings[30] when selling.
                                    final boolean buying = this.subIndex == -1;
                                    final int length = splitLines(this.strings[(this.menuIndex != -1) ? 29 : 30]).length;
                                    boolean b3 = true;
                                    while (b3) {
                                        final int pollKey2 = this.pollKey();
                                        this.popupCursor = moveCursorWrap(this.popupCursor, length, pollKey2, GameCanvas.wrapDown, 1, length);
                                        switch (pollKey2) {
                                            case -8:
                                            case -7: {
                                                b3 = false;
                                                break;
                                            }
                                            case -6:
                                            case -5:
                                            case KEY_NUM5: {
                                                switch (this.popupCursor) {
                                                    case 0: {
                                                        if (!buying) {
                                                            Item sold = null;
                                                            for (int i = 0; i < this.gameState.player.slots.length; ++i) {
                                                                if (this.gameState.player.slots[i] != null && i == this.subIndex) {
                                                                    sold = this.gameState.player.slots[i];
                                                                    break;
                                                                }
                                                            }
                                                            // items sell for half their price
                                                            this.gameState.player.changeStat(sold.getLevel() >> 1, 14, false);
                                                            this.gameState.player.removeSlot(this.subIndex, false);
                                                        }
                                                        else if (this.gameState.player.stats[14] < RecordSet.records[this.menuIndex].getLevel()) {
                                                            this.showMessage(this.getDataString(16, -1), null);
                                                        }
                                                        else if (this.gameState.player.isFull()) {
                                                            this.showMessage(this.getDataString(24, -1), null);
                                                        }
                                                        else {
                                                            this.gameState.player.addItem(RecordSet.records[this.menuIndex]);
                                                            this.gameState.player.changeStat(-RecordSet.records[this.menuIndex].getLevel(), 14, false);
                                                        }
                                                        b3 = false;
                                                        break;
                                                    }
                                                    case 1: {
                                                        b3 = false;
                                                        break;
                                                    }
                                                    default: {
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                        this.resetInput();
                                        this.flushScreen();
                                        sleepMs(50);
                                    }
                                    this.popupCursor = -1;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        this.selectedIndex = moveCursorWrap(this.selectedIndex, splitLines(this.strings[13]).length, n2, GameCanvas.wrapDown, 1, splitLines(this.strings[13]).length);
                        switch (n2) {
                            case -8:
                            case -7: {
                                this.selectedIndex = 0;
                                b = false;
                                break;
                            }
                            case -6:
                            case -5:
                            case KEY_NUM5: {
                                switch (this.selectedIndex) {
                                    case 0:
                                    case 1: {
                                        this.gameState.exchangeStep = 1;
                                        this.gameState.exchangeMode = this.selectedIndex;
                                        this.selectedIndex = 0;
                                        int previous = this.selectedIndex;
                                        this.gameState.counters[4] = 0;
                                        this.resetInput();
                                        // Mode 0 lists only entries whose two ingredients (fields
                                        // 4 and 5 read through transfer) the player has, as
                                        // "f3=f1+f2" lines. Mode 1 lists every entry with a
                                        // non-zero field 7 by field 0.
                                        final boolean filtered = this.gameState.exchangeMode == 0;
                                        final Vector vector = new Vector();
                                        this.itemMapCount = 0;
                                        for (int i = 0; i < EquipTable.records.length; ++i) {
                                            if (EquipTable.records[i].transfer(7, 0, null, false) != 0) {
                                                if (!filtered || this.gameState.player.hasBoth(EquipTable.records[i].transfer(4, 0, null, false), EquipTable.records[i].transfer(5, 0, null, false))) {
                                                    vector.addElement(buildItemLine(i, filtered));
                                                    // itemIndexMap has 20 slots, so the list can hold at
                                                    // most 20 entries.
                                                    this.itemIndexMap[this.itemMapCount++] = i;
                                                }
                                            }
                                        }
                                        final String[] lines = new String[vector.size()];
                                        for (int i = 0; i < vector.size(); ++i) {
                                            lines[i] = (String)vector.elementAt(i);
                                        }
                                        this.infoLines = lines;
                                        if (this.infoLines != null && this.infoLines.length > 0) {
                                            boolean open = true;
                                            while (open) {
                                                final int pollKey3 = this.pollKey();
                                                this.selectedIndex = moveCursorWrap(this.selectedIndex, this.infoLines.length, pollKey3, GameCanvas.wrapDown, 1, this.infoLines.length);
                                                if (previous != this.selectedIndex) {
                                                    previous = this.selectedIndex;
                                                    this.gameState.counters[4] = 0;
                                                }
                                                switch (pollKey3) {
                                                    case -8:
                                                    case -7: {
                                                        open = false;
                                                        break;
                                                    }
                                                    case -6:
                                                    case -5:
                                                    case KEY_NUM5: {
                                                        // The fee is field 11 of record 0 in constantList. It is
                                                        // shown in the question, checked against stats[14],
                                                        // and deducted after crafting.
                                                        if (this.gameState.exchangeMode == 0 && this.confirm(new StringBuffer(String.valueOf(this.getDataString(17, -1))).append(accessValue(this.constantList, 0, 11, 0, null, false)).toString())) {
                                                            if (this.gameState.player.stats[14] < accessValue(this.constantList, 0, 11, 0, null, false)) {
                                                                this.showMessage(this.getDataString(16, -1), null);
                                                                break;
                                                            }
                                                            int[] recipe;
                                                            // Ingredients are checked again at confirm time;
                                                            // without them nothing is crafted, but the list
                                                            // still closes.
                                                            if (this.itemMapCount > 0) {
                                                                final int index = this.itemIndexMap[this.selectedIndex];
                                                                if (this.gameState.player.hasBoth(EquipTable.records[index].transfer(4, 0, null, false), EquipTable.records[index].transfer(5, 0, null, false))) {
                                                                    recipe = new int[4];
                                                                    recipe[0] = EquipTable.records[index].transfer(8, 0, null, false);
                                                                    recipe[1] = EquipTable.records[index].transfer(4, 0, null, false);
                                                                    recipe[2] = EquipTable.records[index].transfer(5, 0, null, false);
                                                                    recipe[3] = EquipTable.records[index].transfer(6, 0, null, false);
                                                                }
                                                                else {
                                                                    recipe = null;
                                                                }
                                                            }
                                                            else {
                                                                recipe = null;
                                                            }
                                                            if (recipe != null) {
                                                                this.gameState.player.removeSlot(this.gameState.player.indexOfItem(recipe[1]), false);
                                                                this.gameState.player.removeSlot(this.gameState.player.indexOfItem(recipe[2]), false);
                                                                this.gameState.player.addItem(createItem(recipe[3]));
                                                                this.gameState.player.changeStat(-accessValue(this.constantList, 0, 11, 0, null, false), 14, false);
                                                                // The message shows the list line's text before '=',
                                                                // the field 3 part in mode 0.
                                                                this.showMessage(new StringBuffer(String.valueOf(this.getDataString(18, -1))).append(this.infoLines[this.selectedIndex].substring(0, this.infoLines[this.selectedIndex].indexOf("="))).toString(), null);
                                                            }
                                                            open = false;
                                                        }
                                                        break;
                                                    }
                                                    default: {
                                                        break;
                                                    }
                                                }
                                                this.resetInput();
                                                if (b) {
                                                    this.flushScreen();
                                                    sleepMs(50);
                                                }
                                            }
                                        }
                                        else {
                                            // Empty list: a wrapped notice (strings[15] in mode 0,
                                            // strings[14] in mode 1) stays up until cancel.
                                            // selectedIndex -1 makes paint hide the left soft key.
                                            this.infoLines = this.wrapText(this.getDataString((this.gameState.exchangeMode == 0) ? 15 : 14, -1), GameCanvas.screenWidth - 20);
                                            this.selectedIndex = -1;
                                            boolean open = true;
                                            while (open) {
                                                switch (this.pollKey()) {
                                                    case -8:
                                                    case -7: {
                                                        open = false;
                                                        break;
                                                    }
                                                    default: {
                                                        break;
                                                    }
                                                }
                                                this.resetInput();
                                                if (b) {
                                                    this.flushScreen();
                                                    sleepMs(50);
                                                }
                                            }
                                        }
                                        // Back in the option list, the cursor returns to the
                                        // option that was chosen.
                                        this.selectedIndex = this.gameState.exchangeMode;
                                        this.gameState.exchangeStep = 0;
                                        break;
                                    }
                                    case 2: {
                                        this.selectedIndex = 0;
                                        b = false;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            default: {
                                this.resetInput();
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            this.resetInput();
            if (b) {
                this.flushScreen();
                sleepMs(50);
            }
        }
    }
    
    /**
     * With b, joins fields 3, 1 and 2 of the EquipTable record as "f3=f1+f2"; without it, returns
     * field 0. Each transfer call writes into array3[0].
     */
    private static String buildItemLine(final int n, final boolean b) {
        final String[] array3 = { "" };
        if (b) {
            final StringBuffer sb = new StringBuffer();
            EquipTable.records[n].transfer(3, 0, array3, false);
            sb.append(array3[0]);
            sb.append("=");
            EquipTable.records[n].transfer(1, 0, array3, false);
            sb.append(array3[0]);
            sb.append("+");
            EquipTable.records[n].transfer(2, 0, array3, false);
            sb.append(array3[0]);
            array3[0] = sb.toString();
        }
        else {
            EquipTable.records[n].transfer(0, 0, array3, false);
        }
        return array3[0];
    }
    
    /**
     * Draws the store: shop grid on top, then the bag grid with money, and an info box at the
     * bottom for the item under the active cursor. The layout is recomputed from sprite sizes on
     * every paint.
     */
    private void drawShop(final Graphics graphics) {
        final short n = GameCanvas.screenWidth;
        final short n2 = GameCanvas.screenHeight;
        final short n3 = this.getSpriteWidth(this.iconSprites, 6, 0);
        final short n4 = this.getSpriteHeight(this.iconSprites, 6, 0);
        final short n5 = this.getSpriteWidth(this.iconSprites, 6, 1);
        final short n5b = this.getSpriteHeight(this.iconSprites, 6, 1);
        // The shop has one entry per RecordSet record. For example, 10 entries with bagCols 4 give
        // 4 columns and 3 rows; 3 entries give 3 columns and bagRows rows.
        final int bj = (RecordSet.getData().size() - 2) / 2;
        if (bj > this.bagCols) {
            this.gridCols = this.bagCols;
            this.gridRows = bj / this.gridCols + ((bj % this.gridCols == 0) ? 0 : 1);
        }
        else {
            this.gridCols = bj;
            this.gridRows = this.bagRows;
        }
        final int n9 = (n - this.gridCols * n3) / 2;
        final int n9b = n9 + (n3 - n5) / 2;
        final int n10 = 5 + (n4 - n5b) / 2;
        final short[] array = new short[4];
        array[2] = n;
        // Top panel: 10 pixels plus one cell per row. Bottom panel: two text lines plus 10. The
        // bag panel takes what is left between them.
        array[3] = (short)(10 + this.gridRows * n4);
        final short[] array2 = new short[4];
        array2[1] = (short)(n2 - (this.lineHeight << 1) - 10);
        array2[2] = n;
        array2[3] = (short)((this.lineHeight << 1) + 10);
        final short[] array3 = { 0, array[3], n, (short)(n2 - array[3] - array2[3]) };
        final short moneyHeight = this.getSpriteHeight(this.iconSprites, 3, 10);
        final short moneyWidth = this.getSpriteWidth(this.iconSprites, 3, 10);
        final short digitHeight = this.getSpriteHeight(this.iconSprites, 7, 0);
        final short digitWidth = this.getSpriteWidth(this.iconSprites, 7, 0);
        final int xD = this.bagCols;
        final int xE = this.bagRows;
        final int n11 = array3[0] + (array3[2] - n3 * xD) / 2;
        final int n12 = array3[1] + (array3[3] - moneyHeight - 2 - n4 * xE) / 2;
        final int n13 = n11 + (n3 - n5) / 2;
        final int n14 = n12 + (n4 - n5b) / 2;
        final int moneyX = array3[0] + (array3[2] - moneyWidth - 2 - digitWidth * this.digitCount) / 2;
        final int moneyY = n12 + n4 * this.bagRows + 2;
        final int numberX = moneyX + moneyWidth + 2;
        final int numberY = moneyY + (moneyHeight - digitHeight) / 2;
        final int markX = n13;
        final int markY = n14;
        final int tagX = n13 + n3 - digitWidth - 1;
        final int tagY = n14 + n4 - digitHeight - 1;
        this.drawFilledBox(graphics, array, this.boxIcons, 1);
        for (int i = 0; i < this.gridRows; ++i) {
            for (int j = 0; j < this.gridCols; ++j) {
                this.drawLayer(graphics, this.iconSprites, n9 + j * n4, 5 + i * n3, 6, 0);
                if (j + i * this.gridCols < bj) {
                    this.drawLayer(graphics, this.iconSprites, n9b + j * n4, n10 + i * n3, 6, 1 + RecordSet.records[j + i * this.gridCols].getKind());
                }
                if (this.menuIndex / this.gridCols == i && this.menuIndex % this.gridCols == j) {
                    graphics.setClip(n9 + j * n4, 5 + i * n3, n3, n4);
                    graphics.setColor(this.colorPalette[0]);
                    graphics.drawRect(n9 + j * n4, 5 + i * n3, n3 - 1, n4 - 1);
                }
            }
        }
        this.drawFilledBox(graphics, array3, this.boxIcons, 1);
        for (int k = 0; k < xD; ++k) {
            for (int l = 0; l < xE && k + l * this.bagCols < this.gameState.player.slots.length; ++l) {
                this.drawLayer(graphics, this.iconSprites, n11 + k * n4, n12 + l * n3, 6, 0);
                // RecordSet items get a count tag from SkillBar.slotCounts, Monster items pick the
                // cursor colour from transfer(12, ...), and quick slots are marked with parts 40
                // and 41.
                if (this.gameState.player.slots[k + l * xD] != null) {
                    this.drawLayer(graphics, this.iconSprites, n13 + k * n4, n14 + l * n3, 6, 1 + this.gameState.player.slots[k + l * xD].getKind());
                }
                int val$n = 0;
                if (this.gameState.player.slots[k + l * xD] != null) {
                    if (this.gameState.player.slots[k + l * xD] instanceof RecordSet) {
                        this.drawLayer(graphics, this.iconSprites, tagX + k * n4, tagY + l * n3, 7, 20 + SkillBar.slotCounts[k + l * xD]);
                    }
                    if (this.gameState.player.slots[k + l * xD] instanceof Monster) {
                        val$n = this.gameState.player.slots[k + l * xD].transfer(12, 0, null, false);
                    }
                    for (int n15 = 0; n15 < 2; ++n15) {
                        if (this.gameState.player.quickSlots[n15] == k + l * xD) {
                            this.drawLayer(graphics, this.iconSprites, markX + k * n4, markY + l * n3, 7, (n15 == 0) ? 40 : 41);
                        }
                    }
                }
                if (this.subIndex / xD == l && this.subIndex % xD == k) {
                    graphics.setClip(n11 + k * n4, n12 + l * n3, n3, n4);
                    graphics.setColor(this.colorPalette[val$n]);
                    graphics.drawRect(n11 + k * n4, n12 + l * n3, n3 - 1, n4 - 1);
                }
            }
        }
        this.drawLayer(graphics, this.iconSprites, moneyX, moneyY, 3, 10);
        // Money is stats[14], drawn right-aligned in 7 digit slots.
        this.drawNumber(graphics, numberX, numberY, 7, 7, digitWidth, this.gameState.player.stats[14], 20, false);
        this.drawFilledBox(graphics, array2, this.boxIcons, 1);
        if (this.subIndex != -1 && this.gameState.player.slots[this.subIndex] != null) {
            // Bag items show half of getLevel, the amount a sale adds; shop items show the full
            // getLevel.
            this.drawTitledBox(graphics, array2, this.gameState.player.slots[this.subIndex].describe(), new StringBuffer("\u4ef7\u683c").append(this.gameState.player.slots[this.subIndex].getLevel() / 2).append("\uff0c").append(this.gameState.player.slots[this.subIndex].toString()).toString());
        }
        if (this.menuIndex != -1 && this.menuIndex < bj && RecordSet.records[this.menuIndex] != null) {
            this.drawTitledBox(graphics, array2, RecordSet.records[this.menuIndex].describe(), new StringBuffer("\u4ef7\u683c").append(RecordSet.records[this.menuIndex].getLevel()).append("\uff0c").append(RecordSet.records[this.menuIndex].toString()).toString());
        }
        if (this.popupCursor != -1) {
            this.drawCenteredOptions(graphics, -1, -1, splitLines(this.strings[(this.menuIndex != -1) ? 29 : 30]), 0);
        }
    }
    
    /**
     * Box at the screen origin with its lines centred. When lines overflow, a window keeps line n5
     * in view and arrows show more above or below. Line n5 is drawn red, the others black.
     */
    private void drawTextBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final String[] array, final int n5) {
        final int[] array2 = new int[array.length];
        final int measureLines = this.measureLines(array, array2, false);
        final int n6 = (n4 - 10) / this.lineHeight;
        this.drawBox(graphics, 0, 0, n3, n4, this.boxIcons, 1);
        final int n7 = (n3 - measureLines) / 2;
        int n8 = 0 + (n4 - 10 - array.length * this.lineHeight) / 2;
        int n9 = 0;
        if (array.length > n6) {
            if (n5 >= n6) {
                n9 = n5 - n6 + 1;
            }
            if (n5 < array.length - 1) {
                this.drawLayer(graphics, this.boxIcons, n3 - this.getSpriteWidth(this.boxIcons, 2, 1), n4 - this.getSpriteHeight(this.boxIcons, 2, 1) - ((this.gameState.counters[3] % 8 / 4 == 0) ? 0 : 1), 2, 1);
            }
            if (n5 > 0) {
                this.drawLayer(graphics, this.boxIcons, n3 - this.getSpriteWidth(this.boxIcons, 2, 0), 1 + ((this.gameState.counters[3] % 8 / 4 == 0) ? 0 : 1), 2, 0);
            }
            n8 = 10;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = n9; i < n6 + n9 && i < array.length; ++i) {
            if (i == n5) {
                graphics.setColor(255, 0, 0);
            }
            else {
                graphics.setColor(0);
            }
            graphics.drawString(array[i], n7 + (measureLines - array2[i]) / 2, n8 + (i - n9) * this.lineHeight, 0);
        }
    }
    
    /**
     * Style 8 alone: either key closes the box, then the game view is fully redrawn.
     */
    final void showMessage(final String s, final short[] array) {
        this.runOptionBox(s, 8, 0, null, array);
    }
    
    /**
     * True only when confirmed; cancel gives result 2.
     */
    final boolean confirm(final String s) {
        return this.runOptionBox(s, 1 | 2 | 8, 0, null, null) == 1;
    }
    
    /**
     * With options, the chosen index is in bits 8 and up: accepting option 2 returns 513, and this
     * gives 2. Any other result gives -1.
     */
    final int findIndex(final String s, final String[] array) {
        final int optionBox;
        if (((optionBox = this.runOptionBox(s, 1 | 2 | 8, 0, array, null)) & 0xFF) != 0x1) {
            return -1;
        }
        return optionBox >> 8;
    }
    
    // Result bits: 1 = accepted, 2 = cancelled, 4 = dismissed; the chosen option is stored in bits 8 and up
    private int runOptionBox(final String s, final int n, final int n2, final String[] array, final short[] array2) {
        // The text is wrapped to the box width minus any portrait. The height is the
        // wrapped text or the portrait height, with a minimum of two lines, capped at max(40,
        // portrait height). When capped, pageCount is the number of lines in the full text and the
        // keys scroll through them.
        GameCanvas.boxWidth = (short)(GameCanvas.screenWidth - 8);
        this.portrait = array2;
        int n3 = GameCanvas.boxWidth - 8;
        int n4 = this.lineHeight << 1;
        if (this.portrait != null) {
            final short[] array3 = new short[4];
            this.unionFrameBounds(0, 0, this.portrait[0], array3, -1);
            n3 -= array3[2] - array3[0];
            n4 = Math.max(array3[3] - array3[1], n4);
        }
        this.boxStyle = (byte)n;
        GameCanvas.boxHeight = (short)Math.max((GameCanvas.wrapLines = this.wrapMarkup(s, '|', n3)).length * this.lineHeight, n4);
        final int max = Math.max(40, n4);
        if (GameCanvas.boxHeight > max) {
            this.pageCount = GameCanvas.boxHeight / this.lineHeight;
            GameCanvas.boxHeight = (short)max;
        }
        else {
            this.pageCount = 0;
        }
        // Options add one line each, and any key style adds 12 pixels.
        if (array != null) {
            GameCanvas.optionLines = array;
            GameCanvas.boxHeight += array.length * this.lineHeight;
        }
        if ((this.boxStyle & 0x7) != 0x0) {
            GameCanvas.boxHeight += 12;
        }
        int n5 = 0;
        this.selectedIndex = 0;
        this.optionCursor = 0;
        int n6 = 4;
        // The box starts below the screen and moves up 4, 8, 12 and more pixels per 10 ms step
        // until its bottom sits 4 pixels above the screen's bottom edge.
        this.boxY = GameCanvas.screenHeight;
        final int n7 = GameCanvas.screenHeight - GameCanvas.boxHeight - 4;
        // slide the box in from the bottom edge
        while (this.boxY > n7) {
            this.boxY -= n6;
            if (this.boxY < n7) {
                this.boxY = (short)n7;
            }
            n6 += 4;
            this.flushScreen();
            sleepMs(10);
        }
        this.resetInput();
        while (n5 == 0) {
            final int pollKey;
            if ((pollKey = this.pollKey()) != 0) {
                if (array != null) {
                    this.optionCursor = (byte)moveCursorWrap(this.optionCursor, array.length, pollKey, GameCanvas.FLAG_V, 1, array.length);
                    // With long text, the text scroll in selectedIndex grows by one whenever the
                    // options left below the cursor outnumber the text lines left below the
                    // scroll.
                    if (this.pageCount > 0 && array.length - this.optionCursor > this.pageCount - this.selectedIndex) {
                        ++this.selectedIndex;
                    }
                }
                else if (this.pageCount > 0) {
                    this.selectedIndex = moveCursorWrap(this.selectedIndex, this.pageCount, pollKey, GameCanvas.FLAG_V, 1, this.pageCount);
                }
                switch (pollKey) {
                    case -8:
                    case -7: {
                        // Cancel gives 4 with no key style, 2 with bit 2, and 4 with bit 4.
                        // Confirm gives 1 with bit 1, and bit 4 overrides it with 4. A key without
                        // a matching bit keeps the box open.
                        if ((this.boxStyle & 0x7) == 0x0) {
                            n5 = 4;
                        }
                        if ((this.boxStyle & 0x2) == 0x2) {
                            n5 = 2;
                            break;
                        }
                        if ((this.boxStyle & 0x4) == 0x4) {
                            n5 = 4;
                        }
                        break;
                    }
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        if ((this.boxStyle & 0x7) == 0x0) {
                            n5 = 4;
                        }
                        if ((this.boxStyle & 0x1) == 0x1) {
                            n5 = 1;
                        }
                        if ((this.boxStyle & 0x4) == 0x4) {
                            n5 = 4;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            this.flushScreen();
            sleepMs(50);
        }
        this.resetInput();
        this.portrait = null;
        if (GameCanvas.optionLines != null) {
            n5 |= this.optionCursor << 8;
        }
        // Clearing wrapLines removes the box from paint.
        GameCanvas.wrapLines = null;
        GameCanvas.optionLines = null;
        if ((n & 0x8) != 0x0) {
            this.gameState.dirtyFlags = 127;
            this.flushScreen();
        }
        return n5;
    }
    
    /**
     * Game thread: intro animation, sound prompt, splash, loading with progress, item name
     * indexing, then the main loop until exitRequested. An exception in the main loop is printed
     * and ends the thread.
     */
    public final void run() {
        this.frameTick = 10;
        this.scrollOffset = 0;
        // Each intro frame shows for 10 passes of 200 ms. scrollOffset advances while it is below
        // the length of titlePanels' first array minus one; after that the sound prompt opens.
        while (this.frameTick > 0) {
            --this.frameTick;
            if (this.frameTick <= 0 && this.scrollOffset < ((short[])this.titlePanels.elementAt(0)).length - 1) {
                this.frameTick = 10;
                ++this.scrollOffset;
            }
            if (this.frameTick <= 0) {
                this.loadLayer(1, this.titlePanels, true);
                this.resetInput();
                this.setScreen((byte)6);
                while (true) {
                    final int pollKey;
                    // Prompt (screen 6): -6 turns sound on and starts music, -7 leaves it off.
                    if ((pollKey = this.pollKey()) == -6) {
                        GameCanvas.soundOn = true;
                        this.startMusic();
                        break;
                    }
                    if (pollKey == -7) {
                        GameCanvas.soundOn = false;
                        break;
                    }
                    this.flushScreen();
                    sleepMs(50);
                }
                this.setScreen((byte)1);
                break;
            }
            sleepMs(200);
            this.flushScreen();
        }
        this.loadLayer(14, this.splashSprites, true);
        this.splashRunning = true;
        int length = 0;
        // The splash shows each frame for two 50 ms passes. After the last one the layer is
        // released and screen 2 set.
        if (this.splashSprites.size() >= 2) {
            length = ((short[])this.splashSprites.elementAt(1)).length;
        }
        this.frameTick = 0;
        while (this.splashRunning) {
            if (length == this.frameTick / 2) {
                this.splashRunning = false;
                this.releaseLayer(this.splashSprites);
                this.setScreen((byte)2);
                break;
            }
            this.flushScreen();
            sleepMs(50);
            ++this.frameTick;
        }
        this.frameTick = 0;
        this.flushScreen();
        // Progress moves in fixed percentages between loads.
        this.setProgress(2);
        this.loadLayer(2, this.boxIcons, true);
        this.setProgress(15);
        // Data set ids: 4 skillList, 3 enemyList, 0 Monster data, 1 playerList, 2 constantList, 7
        // lootList, 6 RecordSet data, 5 EquipTable data and 8 questList. Id 9, stockList, is read
        // later.
        this.loadDataSet(4, this.skillList);
        this.loadDataSet(3, this.enemyList);
        this.loadDataSet(0, Monster.getData());
        this.setProgress(25);
        this.loadDataSet(1, this.playerList);
        this.loadDataSet(2, this.constantList);
        this.setProgress(30);
        this.loadDataSet(7, this.lootList);
        this.loadDataSet(6, RecordSet.getData());
        this.setProgress(40);
        this.loadDataSet(5, EquipTable.getData());
        this.loadDataSet(8, this.questList);
        // loadAll on RecordSet and EquipTable runs only after their data sets are filled.
        RecordSet.loadAll();
        EquipTable.loadAll();
        this.setProgress(45);
        if (this.repaintEnabled) {
            // The first seven layers only add image references. The last call's sweep then reads
            // the images of all eight in one pass.
            for (int i = 0; i < this.pageLists.length; ++i) {
                this.pageLists[i] = new Vector();
                if (i == this.pageLists.length - 1) {
                    this.loadLayer(i + 6, this.pageLists[i], true);
                }
                else {
                    this.loadLayer(i + 6, this.pageLists[i], false);
                }
            }
        }
        // assign item codes and index every item by name
        final int n = (Monster.getData().size() - 2) / 2;
        for (int j = 0; j < n; ++j) {
            for (int k = 0; k < 1; ++k) {
                // Monster codes are record index + 1, kind 0 in createItem. Only column 0 is used,
                // and only when it is a string column.
                if (isFlagClear(Monster.getData(), k)) {
                    final String[] array = { "" };
                    accessValue(Monster.getData(), j, k, 0, array, false);
                    final int n3 = 0 + (j + 1);
                    accessValue(Monster.getData(), j, Monster.getData().size() - 1, n3, null, true);
                    this.labelIndex.put(array[0], new Integer(n3));
                }
            }
        }
        this.setProgress(58);
        final int n4 = (RecordSet.getData().size() - 2) / 2;
        for (int l = 0; l < n4; ++l) {
            for (int n5 = 0; n5 < 1; ++n5) {
                if (isFlagClear(RecordSet.getData(), n5)) {
                    final String[] array2 = { "" };
                    accessValue(RecordSet.getData(), l, n5, 0, array2, false);
                    // RecordSet codes are 4096 + index + 1, kind 1 in createItem, so record 2 gets
                    // 4099.
                    final int n6 = 4096 + (l + 1);
                    accessValue(RecordSet.getData(), l, RecordSet.getData().size() - 1, n6, null, true);
                    this.labelIndex.put(array2[0], new Integer(n6));
                }
            }
        }
        this.setProgress(65);
        final int n8 = (this.lootList.size() - 2) / 2;
        for (int n9 = 0; n9 < n8; ++n9) {
            final String[] array3 = { "" };
            accessValue(this.lootList, n9, 0, 0, array3, false);
            // Every name in lootList, in EquipTable fields 1 to 3, and in stockList must already
            // be in labelIndex. A missing name makes the lookup null and ends the thread with a
            // NullPointerException before the main loop.
            final int intValue = ((Integer)this.labelIndex.get(array3[0])).intValue();
            // The name in loot column 0 becomes a code in column 2.
            accessValue(this.lootList, n9, 2, intValue, null, true);
        }
        this.setProgress(73);
        final int n10 = (EquipTable.getData().size() - 2) / 2;
        for (int n11 = 0; n11 < n10; ++n11) {
            for (int n12 = 1; n12 <= 3; ++n12) {
                final String[] array4 = { "" };
                accessValue(EquipTable.getData(), n11, n12, 0, array4, false);
                final int intValue = ((Integer)this.labelIndex.get(array4[0])).intValue();
                // Name columns 1 to 3 of each EquipTable record become codes in columns 4 to 6.
                accessValue(EquipTable.getData(), n11, n12 + 4 - 1, intValue, null, true);
            }
        }
        // stockList is loaded only now, because its names are resolved through labelIndex as soon
        // as it is read.
        this.loadDataSet(9, this.stockList);
        final int n13 = (this.stockList.size() - 2) / 2;
        for (int n14 = 0; n14 < n13; ++n14) {
            for (int n15 = 0; n15 <= 0; ++n15) {
                final String[] array5 = { "" };
                accessValue(this.stockList, n14, n15, 0, array5, false);
                final int intValue = ((Integer)this.labelIndex.get(array5[0])).intValue();
                // The name in stock column 0 becomes a code in column 1.
                accessValue(this.stockList, n14, 1, intValue, null, true);
            }
        }
        this.setProgress(80);
        // GameMap gets the number of maps, 0 when resHeaders[5] is missing.
        this.gameState = new GameMap(this, (this.resHeaders[5] == null) ? 0 : this.resHeaders[5].length);
        this.setProgress(100);
        // The bar is drawn full once, then the overlay is removed.
        this.setProgress(-1);
        this.flushScreen();
        this.setScreen((byte)100);
        this.menuCursor = 0;
        this.flushScreen();
        try {
            long n16 = System.currentTimeMillis();
            while (!this.exitRequested) {
                if (this.hidden) {
                    sleepMs(50);
                }
                else {
                    switch (this.screenState) {
                        case 100: {
                            this.startMusic();
                            // Title menu: its labels are the wrapped lines of strings[0], and
                            // cancel is not allowed. The result goes to handleAction.
                            this.handleAction(this.runMenu(this.wrapMarkup(this.strings[0], '|', GameCanvas.screenWidth - 8), 3, -1, GameCanvas.screenHeight - this.lineHeight * 3 - 10, false));
                            this.resetInput();
                            break;
                        }
                        case 101: {
                            // In game the key is polled here and passed to gameState.update; true
                            // from update returns to the title menu.
                            final int pollKey2 = this.pollKey();
                            if (this.paused) {
                                this.flushScreen();
                                break;
                            }
                            if (this.gameState.update(pollKey2)) {
                                this.setScreen((byte)100);
                                this.menuCursor = 0;
                                break;
                            }
                            // Keys are handled here only while gameState.isRunning() is false. -9
                            // or -6 open the in-game menu over strings[1], with Timers 0 to 4
                            // started before it and stopped after; -7 calls getStatValue(0, 8,
                            // true).
                            if (pollKey2 != 0 && !this.gameState.isRunning()) {
                                switch (pollKey2) {
                                    case -9:
                                    case -6: {
                                        for (int n17 = 0; n17 < 5; ++n17) {
                                            Timers.start(n17);
                                        }
                                        this.resetInput();
                                        this.setMenuMode((byte)0);
                                        this.layoutShopRow(0);
                                        this.gameState.onSoftKey(this.runMenu(this.wrapMarkup(this.strings[1], '|', GameCanvas.screenWidth - 8), this.strings[1].length(), -1, -1, true));
                                        for (int n18 = 0; n18 < 5; ++n18) {
                                            Timers.stop(n18);
                                        }
                                        this.menuCursor = 0;
                                        this.resetInput();
                                        break;
                                    }
                                    case -7: {
                                        this.gameState.getStatValue(0, 8, true);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            // getStatValue(0, 0, false) picks a store or item screen: 7 runs
                            // runShopMenu(1), 6 runShopMenu(0) and 8 runItemMenu. Each is followed
                            // by getStatValue(0, 4, true).
                            if (this.gameState.getStatValue(0, 0, false) == 7) {
                                this.runShopMenu(1);
                                this.gameState.getStatValue(0, 4, true);
                                break;
                            }
                            if (this.gameState.getStatValue(0, 0, false) == 6) {
                                this.runShopMenu(0);
                                this.gameState.getStatValue(0, 4, true);
                                break;
                            }
                            if (this.gameState.getStatValue(0, 0, false) == 8) {
                                this.runItemMenu();
                                this.gameState.getStatValue(0, 4, true);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                final long n19;
                // Frame pacing: a pass that took 30 ms sleeps the remaining 20, and longer passes
                // do not sleep.
                if ((n19 = System.currentTimeMillis()) - n16 < 50L) {
                    Thread.sleep(50L - (n19 - n16));
                }
                n16 = System.currentTimeMillis();
                ++this.frameTick;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Scroll loop for the help and about texts: up and down move selectedIndex over n lines
     * without wrapping. Cancel restores screenState to the given value, clears the text flags and
     * asks for a full redraw.
     */
    private void runTransition(final int n, final byte screenState) {
        this.pageCount = (short)n;
        this.selectedIndex = 0;
        boolean b = true;
        this.frameTick = 0;
        this.flushScreen();
        while (b) {
            final int n2;
            if ((n2 = this.pollKey()) != 0) {
                this.selectedIndex = this.moveCursor(this.selectedIndex, n, n2, GameCanvas.FLAG_V);
                switch (n2) {
                    case -8:
                    case -7: {
                        b = false;
                        this.screenState = screenState;
                        this.resetInput();
                        this.inAbout = false;
                        this.inHelp = false;
                        this.gameState.dirtyFlags = 127;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.flushScreen();
            }
            ++this.frameTick;
            sleepMs(50);
        }
    }
    
    /**
     * Acts on a title menu index: 0 new game, 1 continue, 2 sound screen, 3 help, 4 about, 5 exit,
     * and 6 platformRequest with the first line of strings[37].
     */
    private void handleAction(final int n) {
        switch (n) {
            case 0: {
                this.flushScreen();
                // With a save present, confirmNewGame must return true before the save is deleted.
                if (GameMap.hasSaveRecord() && !GameMap.confirmNewGame()) {
                    break;
                }
                GameMap.deleteSaveRecord();
                this.releaseLayer(this.titlePanels);
                this.gameState.resetGame();
                this.setScreen((byte)101);
                // layoutShopPanels measures iconSprites sprites, so it runs after loadLayer(4,
                // ...).
                this.loadLayer(4, this.iconSprites, true);
                this.loadLayer(5, this.panelSprites, true);
                this.layoutShopPanels();
                return;
            }
            case 1: {
                this.flushScreen();
                if (GameMap.hasSaveRecord()) {
                    this.releaseLayer(this.titlePanels);
                    if (this.gameState.restoreGame(false)) {
                        this.loadLayer(4, this.iconSprites, true);
                        this.loadLayer(5, this.panelSprites, true);
                        this.layoutShopPanels();
                        this.setScreen((byte)101);
                        this.menuCursor = 0;
                        return;
                    }
                    break;
                }
                // Without a save, strings[10] is shown.
                this.showMessage(this.getDataString(10, -1), null);
                return;
            }
            case 2: {
                this.inSoundMenu = true;
                // Sound screen: confirm toggles sound and restarts music, cancel leaves. This loop
                // has no sleep between repaints.
                while (this.inSoundMenu) {
                    switch (this.pollKey()) {
                        case -8:
                        case -7: {
                            this.gameState.dirtyFlags = 127;
                            this.inSoundMenu = false;
                            break;
                        }
                        case -6:
                        case -5:
                        case KEY_NUM5: {
                            GameCanvas.soundOn = !GameCanvas.soundOn;
                            this.startMusic();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.resetInput();
                    this.flushScreen();
                }
                return;
            }
            case 3:
            case 4: {
                if (n == 3) {
                    this.inHelp = true;
                }
                else {
                    this.inAbout = true;
                }
                final byte b = this.screenState;
                this.setScreen((byte)n);
                // The screen state from before help or about comes back when the transition ends.
                this.runTransition(this.wrapMarkup(this.strings[(n == 3) ? 2 : 3], '|', GameCanvas.screenWidth - 8).length, b);
                return;
            }
            case 5: {
                // The game exits only after GameMap.confirmExit returns true; otherwise it goes
                // back to the title menu.
                if (GameMap.confirmExit()) {
                    this.exitRequested = true;
                    CatMID.exit();
                    return;
                }
                this.setScreen((byte)100);
                this.menuCursor = 0;
                return;
            }
            case 6: {
                try {
                    CatMID.midlet.platformRequest(skipLines(CatMID.canvas.strings[37], 0));
                    return;
                }
                catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                    break;
                }
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Sweeps black stripes from a random edge, redrawing every 10 ms with stripe width shakeStep.
     * Positive i narrows them from 9 in steps of i (i = 3 gives 9, 6, 3, 0) and then turns the
     * effect off. Negative i widens them from 1 by -i until past 10 and leaves shakeDir set, so
     * the stripes stay.
     */
    final void shakeScreen(final int i) {
        this.shakeDir = (byte)this.gameState.randomInt(4);
        if (i > 0) {
            for (this.shakeStep = 9; this.shakeStep >= 0; this.shakeStep -= i) {
                this.gameState.dirtyFlags = 127;
                this.flushScreen();
                sleepMs(10);
            }
            this.shakeDir = -1;
            this.gameState.dirtyFlags = 127;
            return;
        }
        for (this.shakeStep = 1; this.shakeStep <= 10; this.shakeStep -= i) {
            this.flushScreen();
            sleepMs(10);
        }
    }
    
    /**
     * Draws from shared state. The pause screen, or else the help, about or sound text, returns
     * early. Otherwise the current screenState is drawn, then the loading overlay or the option
     * box, then the stripes, and last the soft keys chosen along the way.
     */
    protected final void paint(final Graphics graphics) {
        this.layoutPanels();
        graphics.setFont(this.font);
        if (this.paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Paused in game, the mini map is drawn behind the pause text.
            if (this.screenState == 101) {
                this.gameState.drawMiniMap(graphics);
            }
            graphics.setColor(16777215);
            graphics.drawString("\u6682\u505c", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - graphics.getFont().getHeight() * 3, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u6309\u952e\uff1a0", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (graphics.getFont().getHeight() << 1), Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (this.inAbout || this.inHelp) {
            this.drawTextBox(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.wrapMarkup(this.strings[this.inHelp ? 2 : 3], '|', GameCanvas.screenWidth - 8), this.selectedIndex);
            this.layoutLeft = -1;
            this.layoutRight = 5;
            this.drawSoftKeys(graphics);
            return;
        }
        if (this.inSoundMenu) {
            this.drawTextBox(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.wrapMarkup(new StringBuffer("\u58f0\u97f3        ").append(GameCanvas.soundOn ? "\u5f00" : "\u5173").toString(), '|', GameCanvas.screenWidth - 8), this.selectedIndex);
            this.layoutLeft = 6;
            this.layoutRight = 5;
            this.drawSoftKeys(graphics);
            return;
        }
        switch (this.screenState) {
            case 0:
            case 100: {
                this.layoutLeft = 6;
                this.layoutRight = -1;
                if (this.titlePanels.size() > 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.drawLayer(graphics, this.titlePanels, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.scrollOffset, -1);
                    if (this.screenState != 0) {
                        this.drawLayer(graphics, this.titlePanels, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 1 + this.menuCursor, -1);
                    }
                }
                break;
            }
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawLayer(graphics, this.splashSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.frameTick / 2, -1);
                break;
            }
            case 6: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawString(skipLines(this.strings[4], 6), 0, 0, 0);
                this.drawText(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, skipLines(this.strings[4], 6), 1 | 16, 0, 0, 0);
                this.drawText(graphics, 0, GameCanvas.screenHeight, skipLines(this.strings[5], 4), 32, 0, 0, 0);
                this.drawText(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, skipLines(this.strings[5], 5), 2 | 32, 0, 0, 0);
                break;
            }
            case 101: {
                this.layoutLeft = 4;
                this.layoutRight = 7;
                // The description ticker advances 2 pixels per in-game paint.
                this.gameState.counters[4] += 2;
                // currentScript 100 blanks the screen and hides both soft keys before the game
                // paints.
                if (GameMap.currentScript == 100) {
                    this.layoutLeft = -1;
                    this.layoutRight = -1;
                    graphics.setColor(0);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                this.gameState.paint(graphics);
                // Store and item screens chosen by getStatValue(0, 0, false) draw over the game
                // and end this case.
                if (this.gameState.getStatValue(0, 0, false) == 7) {
                    this.layoutLeft = 6;
                    this.layoutRight = 5;
                    final short n = GameCanvas.screenWidth;
                    final short n2 = GameCanvas.screenHeight;
                    switch (this.gameState.exchangeStep) {
                        case 0: {
                            this.drawTextBox(graphics, 0, 0, n, n2, splitLines(this.strings[13]), this.selectedIndex);
                            break;
                        }
                        case 1: {
                            if (this.infoLines != null) {
                                switch (this.gameState.exchangeMode) {
                                    case 0: {
                                        this.drawTextBox(graphics, 0, 0, n, GameCanvas.screenHeight, this.infoLines, this.selectedIndex);
                                        if (this.selectedIndex == -1) {
                                            this.layoutLeft = -1;
                                            this.layoutRight = 5;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (this.selectedIndex != -1) {
                                            this.drawTextBox(graphics, 0, 0, n, GameCanvas.screenHeight - ((this.lineHeight << 1) + 20), this.infoLines, this.selectedIndex);
                                            final short[] array = new short[4];
                                            array[1] = (short)(GameCanvas.screenHeight - (this.lineHeight << 1) - 20);
                                            array[2] = n;
                                            array[3] = (short)((this.lineHeight << 1) + 20);
                                            this.drawTitledBox(graphics, array, buildItemLine(this.itemIndexMap[this.selectedIndex], false), buildItemLine(this.itemIndexMap[this.selectedIndex], true));
                                            break;
                                        }
                                        this.layoutLeft = -1;
                                        this.layoutRight = 5;
                                        this.drawTextBox(graphics, 0, 0, n, GameCanvas.screenHeight, this.infoLines, this.selectedIndex);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                if (this.gameState.getStatValue(0, 0, false) == 6) {
                    this.layoutLeft = 6;
                    this.layoutRight = 5;
                    this.drawShop(graphics);
                    break;
                }
                if (this.gameState.getStatValue(0, 0, false) == 8) {
                    this.layoutLeft = 6;
                    this.layoutRight = 5;
                    this.drawTextBox(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, splitLines(this.strings[34]), this.menuIndex);
                    break;
                }
                // A running game without the menu draws nothing more here.
                if (this.gameState.isRunning() && this.menuLabels == null) {
                    break;
                }
                if (this.menuLabels != null) {
                    // Menu view: background colour, iconSprites frame 0 centred, the page column
                    // and both panels, then the content of page menuCursor + 1.
                    if (this.screenState != 100 && this.screenState != 2) {
                        graphics.setColor(11377530);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        this.layoutLeft = 6;
                        this.layoutRight = 5;
                        this.drawLayer(graphics, this.iconSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
                        this.drawFrameBorder(graphics, this.frameRect, this.menuCursor);
                        this.drawOutline(graphics, this.listPanel);
                        this.drawOutline(graphics, this.infoPanel);
                        switch (this.menuCursor + 1) {
                            case 1: {
                                this.drawStatusPanel(graphics, this.listPanel);
                                this.drawSideStats(graphics, this.infoPanel);
                                break;
                            }
                            case 2: {
                                this.drawItemGrid(graphics, this.listPanel);
                                if (this.selectedIndex != -1 && this.gameState.player.slots[this.selectedIndex] != null) {
                                    this.drawTitledBox(graphics, this.infoPanel, this.gameState.player.slots[this.selectedIndex].describe(), this.gameState.player.slots[this.selectedIndex].toString());
                                }
                                if (this.popupCursor != -1) {
                                    this.drawCenteredOptions(graphics, -1, -1, this.popupLines, this.popupFirst);
                                }
                                break;
                            }
                            case 3: {
                                this.drawRowsGrid(graphics, this.listPanel);
                                if (this.selectedIndex != -1 && this.gameState.mapItems[this.selectedIndex] != null) {
                                    if (this.gameState.mapItems[this.selectedIndex] instanceof Monster) {
                                        this.drawTitledBox(graphics, this.infoPanel, this.gameState.mapItems[this.selectedIndex].describe(), CatMID.canvas.strings[36]);
                                    }
                                    else {
                                        this.drawTitledBox(graphics, this.infoPanel, this.gameState.mapItems[this.selectedIndex].describe(), new StringBuffer("\u4ef7\u683c").append(this.gameState.mapItems[this.selectedIndex].getLevel()).append("\uff0c").append(this.gameState.mapItems[this.selectedIndex].toString()).toString());
                                    }
                                }
                                if (this.popupCursor != -1) {
                                    this.drawCenteredOptions(graphics, -1, -1, this.popupLines, 0);
                                }
                                break;
                            }
                            case 4: {
                                this.drawEquipment(graphics, this.listPanel);
                                if (this.selectedIndex != -1 && SkillBar.equipped[this.selectedIndex] != null) {
                                    this.drawTitledBox(graphics, this.infoPanel, SkillBar.equipped[this.selectedIndex].describe(), SkillBar.equipped[this.selectedIndex].toString());
                                }
                                break;
                            }
                            case 5: {
                                this.drawInventory(graphics, this.listPanel);
                                if (this.selectedIndex != -1) {
                                    this.drawListBox(graphics, this.infoPanel, SkillBar.skillNames[this.selectedIndex][0], this.wrapMarkup(SkillBar.skillNames[this.selectedIndex][1], '|', this.infoPanel[2] - 10));
                                }
                                break;
                            }
                            case 6: {
                                final String[] text = { "" };
                                accessValue(this.questList, GameMap.currentScript, 0, 0, text, false);
                                this.drawWrappedText(graphics, this.listPanel, text[0]);
                                accessValue(this.questList, GameMap.currentScript, 1, 0, text, false);
                                this.drawWrappedText(graphics, this.infoPanel, text[0]);
                                this.drawListBox(graphics, this.infoPanel, null, this.wrapMarkup(text[0], '|', this.infoPanel[2] - 10));
                                break;
                            }
                            case 7: {
                                this.drawSideMenu(graphics, this.listPanel);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    this.drawLayer(graphics, this.titlePanels, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 1 + this.menuCursor, -1);
                }
                break;
            }
            default: {
                break;
            }
        }
        // The loading overlay covers everything while fadeLevel is positive.
        if (this.fadeLevel > 0 && this.fadeEnabled) {
            this.layoutLeft = -1;
            this.layoutRight = -1;
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            final short spriteWidth = this.getSpriteWidth(this.fadeIcons, 0, 0);
            final short spriteHeight = this.getSpriteHeight(this.fadeIcons, 0, 0);
            final int n2 = GameCanvas.screenWidth - spriteWidth >> 1;
            final int n3 = GameCanvas.screenHeight - spriteHeight >> 1;
            this.drawLayer(graphics, this.fadeIcons, n2, n3, 0, 0);
            // the bar frame is clipped to the loaded percentage
            final int filled = this.fadeLevel * spriteWidth / 100;
            this.drawLayerClipped(graphics, this.fadeIcons, n2, n3, 0, 1, new short[] { (short)n2, (short)n3, (short)(filled + n2), (short)(spriteHeight + n3) });
            if (this.loadingTip != null) {
                // After the black fill the colour is 0, so ~0 draws the tip in white.
                graphics.setColor(~graphics.getColor());
                final int[] array2 = new int[this.loadingTip.length];
                final int measureLines = this.measureLines(this.loadingTip, array2, false);
                final int n4 = (GameCanvas.screenWidth - measureLines) / 2;
                for (int i = 0; i < this.loadingTip.length; ++i) {
                    this.drawColoredText(graphics, this.loadingTip[i], n4, (GameCanvas.screenHeight - spriteHeight >> 1) + spriteHeight + i * this.lineHeight, 0, graphics.getColor());
                }
            }
        }
        else if (GameCanvas.wrapLines != null) {
            // Option box centred horizontally at boxY. Options follow the text lines and are
            // clipped to the box, with arrows beside the selected one.
            final int n5 = (GameCanvas.screenWidth - GameCanvas.boxWidth) / 2;
            final short boxY = this.boxY;
            final int n6 = boxY + GameCanvas.boxHeight;
            this.drawMessageBox(graphics, n5, boxY, GameCanvas.boxWidth, GameCanvas.boxHeight, GameCanvas.wrapLines, this.selectedIndex, this.portrait);
            graphics.setClip(n5, boxY, GameCanvas.boxWidth, GameCanvas.boxHeight);
            if (GameCanvas.optionLines != null) {
                int n7 = boxY + (GameCanvas.wrapLines.length * this.lineHeight + 2);
                final int n8 = n5 + GameCanvas.boxWidth / 2;
                for (int j = 0; j < GameCanvas.optionLines.length && n7 < n6; n7 += this.lineHeight, ++j) {
                    final int n9 = this.font.stringWidth(GameCanvas.optionLines[j]) / 2;
                    final String div = GameCanvas.optionLines[j];
                    final int n10 = (j == this.optionCursor) ? 9568433 : 7340168;
                    graphics.setColor(13619151);
                    graphics.drawString(div, n8 - n9 + 1, n7 + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(n10);
                    graphics.drawString(div, n8 - n9, n7, Graphics.TOP | Graphics.LEFT);
                    if (j == this.optionCursor) {
                        this.drawLayer(graphics, this.boxIcons, n8 - n9 - 2, n7 + this.lineHeight / 2, 2, 0);
                        this.drawLayer(graphics, this.boxIcons, n8 + n9 + 2, n7 + this.lineHeight / 2, 2, 1);
                    }
                }
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // A box with no key style shows a blinking mark below its right edge.
            if ((this.boxStyle & 0x7) == 0x0 && this.frameTick / 3 % 3 != 0) {
                this.drawLayer(graphics, this.boxIcons, GameCanvas.screenWidth - 1, n6 + 2, 1, 3);
            }
            if ((this.boxStyle & 0x7) != 0x0) {
                this.layoutLeft = 6;
                this.layoutRight = 5;
            }
            else {
                this.layoutLeft = -1;
                this.layoutRight = -1;
            }
        }
        if (this.shakeDir >= 0) {
            // blacks out the screen in stripes sweeping from the chosen edge
            boolean b = true;
            int n17 = 0;
            while (b) {
                int n14;
                int n15;
                short n16;
                short n13;
                switch (this.shakeDir) {
                    case 1:
                    case 3: {
                        // Stripes are shakeStep wide and start every 10 pixels from the chosen
                        // edge until they cross the screen.
                        if (n17 + 10 >= GameCanvas.screenHeight) {
                            b = false;
                        }
                        n15 = (this.shakeDir == 1) ? n17 : (GameCanvas.screenHeight - n17 - this.shakeStep);
                        n14 = 0;
                        n16 = GameCanvas.screenWidth;
                        n13 = this.shakeStep;
                        break;
                    }
                    default: {
                        if (n17 + 10 >= GameCanvas.screenWidth) {
                            b = false;
                        }
                        n14 = (this.shakeDir == 0) ? n17 : (GameCanvas.screenWidth - n17 - this.shakeStep);
                        n15 = 0;
                        n16 = this.shakeStep;
                        n13 = GameCanvas.screenHeight;
                        break;
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(n14, n15, n16, n13);
                n17 += 10;
            }
        }
        this.drawSoftKeys(graphics);
    }
    
    /**
     * Draws parts layoutLeft and layoutRight of boxIcons frame 2 in the bottom corners; -1 skips
     * that side.
     */
    private void drawSoftKeys(final Graphics graphics) {
        if (this.layoutLeft != -1) {
            this.drawLayer(graphics, this.boxIcons, 0, GameCanvas.screenHeight - this.getSpriteHeight(this.boxIcons, 2, this.layoutLeft), 2, this.layoutLeft);
        }
        if (this.layoutRight != -1) {
            this.drawLayer(graphics, this.boxIcons, GameCanvas.screenWidth - this.getSpriteWidth(this.boxIcons, 2, this.layoutRight), GameCanvas.screenHeight - this.getSpriteHeight(this.boxIcons, 2, this.layoutRight), 2, this.layoutRight);
        }
    }
    
    /**
     * Forgets the held key and its timers, so the same key has to be pressed again to be seen.
     */
    protected final void resetInput() {
        this.keyReleaseMark = 0;
        this.lastKey = 0;
        this.keyRepeatTicks = 0;
        this.keyReleaseTicks = 0;
    }
    
    /**
     * Returns the key to act on this pass. A fresh press is returned once, then -1000 for four
     * polls, then the key on every poll while held. The poll after a release still reports this
     * pass's value, then the key is dropped and a 16-poll window opens. While paused, only
     * KEY_NUM0 passes unless keepInput is set.
     */
    protected final int pollKey() {
        int lastKey = 0;
        if (this.keyReleaseTicks > 0) {
            --this.keyReleaseTicks;
        }
        if (this.keyRepeatTicks > 0) {
            --this.keyRepeatTicks;
            lastKey = -1000;
        }
        else if (this.lastKey != 0) {
            lastKey = this.lastKey;
            if (this.keyRepeatTicks < 0) {
                this.keyRepeatTicks = 4;
            }
        }
        if (this.keyReleaseMark != 0) {
            this.keyReleaseMark = 0;
            this.lastKey = 0;
            this.keyRepeatTicks = 0;
            this.keyReleaseTicks = 16;
        }
        if (this.paused && !this.keepInput && lastKey != KEY_NUM0) {
            return 0;
        }
        return lastKey;
    }
    
    /**
     * Marks the held key for release at the next poll. The window starts at 8 here, and pollKey
     * then sets it to 16.
     */
    protected final void keyReleased(final int n) {
        if (this.lastKey != 0) {
            this.keyReleaseMark = -1;
            if (this.keyReleaseTicks <= 0) {
                this.keyReleaseTicks = 8;
            }
        }
    }
    
    /**
     * Maps the code through keyMap and toggles pause on KEY_NUM0: music stops, or on resume
     * restarts with dirtyFlags 7. Then a new key is recorded; pressing the key already held
     * changes no repeat state.
     */
    protected final void keyPressed(int lastKey) {
        if (this.keyMap != null) {
            for (int i = 0; i < this.keyMap.length; i += 2) {
                if (lastKey == this.keyMap[i]) {
                    lastKey = this.keyMap[i + 1];
                    break;
                }
            }
        }
        if (lastKey == KEY_NUM0) {
            this.paused = !this.paused;
            if (this.paused) {
                stopMusic();
            }
            else {
                this.startMusic();
                if (this.gameState != null) {
                    this.gameState.dirtyFlags = 7;
                }
            }
        }
        if (this.lastKey != lastKey) {
            // -1 after idle adds the initial repeat delay in pollKey. 0, when another key was held
            // or the release window is open, reports the key on every poll.
            if (this.lastKey == 0 && this.keyReleaseTicks <= 0) {
                this.keyRepeatTicks = -1;
            }
            else {
                this.keyRepeatTicks = 0;
            }
            this.lastKey = lastKey;
            this.keyReleaseMark = 0;
        }
    }
    
    /**
     * Called by the platform when the canvas is hidden: music stops and the game pauses, and the
     * main loop idles while hidden.
     */
    protected final void hideNotify() {
        this.hidden = true;
        stopMusic();
        this.paused = true;
    }
    
    /**
     * Asks for a full redraw but keeps the pause, so play resumes only on KEY_NUM0.
     */
    protected final void showNotify() {
        this.hidden = false;
        if (this.gameState != null) {
            this.gameState.dirtyFlags = 127;
        }
    }
    
    /**
     * Returns the last part of frame n when its top two bits are 10, the marker drawTileRow skips;
     * -1 otherwise.
     */
    public final int getTileKind(final int n) {
        final int n2;
        if ((n2 = this.tileFrames[n][this.tileFrames[n].length - 1]) >> 30 == -2) {
            return n2;
        }
        return -1;
    }
    
    /**
     * Negative indices give 0.
     */
    public final int getTileValue(final int n) {
        if (n < 0) {
            return 0;
        }
        return this.mapValues[n];
    }
    
    /**
     * Lays out the in-game menu box: at most 176 by 204 pixels and centred, so on a 240 by 320
     * screen it sits at (32, 58). The page column at its left is as wide as iconSprites frame 2
     * part 0 plus frameMargin, and its seven rows are centred rowGap apart.
     */
    private void layoutShopPanels() {
        final short[] array = new short[4];
        this.drawVectorFrame(this.iconSprites, 2, array, 0);
        if (GameCanvas.screenWidth <= 176) {
            this.boxRect[2] = GameCanvas.screenWidth;
            this.boxRect[3] = GameCanvas.screenHeight;
        }
        else {
            this.boxRect[2] = 176;
            this.boxRect[3] = 204;
        }
        this.boxRect[0] = (short)((GameCanvas.screenWidth - this.boxRect[2]) / 2);
        this.boxRect[1] = (short)((GameCanvas.screenHeight - this.boxRect[3]) / 2);
        final short[] array2 = new short[4];
        this.drawVectorFrame(this.iconSprites, 2, array2, 0);
        this.frameRect[0] = this.boxRect[0];
        this.frameRect[1] = this.boxRect[1];
        this.frameRect[2] = (short)(array2[2] + this.frameMargin);
        this.frameRect[3] = this.boxRect[3];
        this.contentX = (short)(this.frameRect[0] + this.frameMargin);
        this.contentTextX = (short)(this.contentX + (this.getSpriteWidth(this.iconSprites, 2, 0) - this.getSpriteWidth(this.iconSprites, 1, 0)) / 2);
        this.contentY = (short)(this.frameRect[1] + (this.frameRect[3] - this.rowGap * (this.rowCount - 1) - this.getSpriteHeight(this.iconSprites, 2, 0) * this.rowCount) / 2);
        this.contentTextY = (short)(this.contentY + (this.getSpriteHeight(this.iconSprites, 2, 0) - this.getSpriteHeight(this.iconSprites, 1, 0)) / 2);
        this.rowHeight = (short)(this.rowGap + this.getSpriteHeight(this.iconSprites, 2, 0));
        final short[] array3 = new short[4];
        this.drawVectorFrame(this.iconSprites, 2, array3, 0);
        this.topPanel[0] = (short)(this.boxRect[0] + this.frameRect[2]);
        this.topPanel[1] = this.boxRect[1];
        this.topPanel[2] = (short)(this.boxRect[2] - this.frameRect[2]);
        this.topPanel[3] = this.boxRect[3];
        this.listPanel[0] = (short)(this.boxRect[0] + this.frameRect[2]);
        this.listPanel[1] = this.boxRect[1];
        this.listPanel[2] = (short)(this.boxRect[2] - this.frameRect[2]);
        this.listPanel[3] = this.boxRect[3];
        // layoutShopRow(1) sizes listPanel for layoutGrid, which sets bagCols and bagRows; the
        // split is then redone for the current page.
        this.layoutShopRow(1);
        this.layoutGrid(this.listPanel);
        this.layoutShopRow(this.menuCursor);
    }
    
    // Splits the right-hand area into list and info panels using the ratio for the given menu page
    private void layoutShopRow(final int n) {
        this.resetInput();
        this.listPanel[0] = (short)(this.boxRect[0] + this.frameRect[2]);
        this.listPanel[1] = this.boxRect[1];
        this.listPanel[2] = (short)(this.boxRect[2] - this.frameRect[2]);
        // Row 1 {8, 4, 5} in a 204-pixel box gives a list (204 - 5) * 8 / 12 = 132 high. The info
        // panel starts 5 pixels lower and is 67 high.
        this.listPanel[3] = (short)((this.boxRect[3] - this.slotTable[n][this.tableColumn]) * this.slotTable[n][0] / this.tableDivisor);
        this.infoPanel[0] = (short)(this.boxRect[0] + this.frameRect[2]);
        this.infoPanel[1] = (short)(this.listPanel[1] + this.listPanel[3] + this.slotTable[n][this.tableColumn]);
        this.infoPanel[2] = (short)(this.boxRect[2] - this.frameRect[2]);
        this.infoPanel[3] = (short)(this.boxRect[3] - this.slotTable[n][this.tableColumn] - this.listPanel[3]);
    }
    
    /**
     * Draws the page column: edge part 7 down the left, part 6 along top and bottom, and corner
     * parts 2 and 3. Then come seven rows: the selected one uses background part 1 and label part
     * j + rowCount, the others part 0 and j. Part 9 marks the selected row while a page is open. A
     * height of 0 draws nothing.
     */
    private void drawFrameBorder(final Graphics graphics, final short[] array, final int n) {
        if (array[3] == 0) {
            return;
        }
        final short spriteHeight = this.getSpriteHeight(this.iconSprites, 2, 3);
        final short spriteWidth = this.getSpriteWidth(this.iconSprites, 2, 3);
        final short spriteHeight2 = this.getSpriteHeight(this.iconSprites, 2, 7);
        final short spriteWidth2 = this.getSpriteWidth(this.iconSprites, 2, 6);
        final short spriteHeight3 = this.getSpriteHeight(this.iconSprites, 2, 6);
        for (int i = spriteHeight + array[1]; i < array[3] + array[1] - spriteHeight - spriteHeight2; i += spriteHeight2) {
            this.drawLayer(graphics, this.iconSprites, array[0], i, 2, 7);
        }
        this.drawLayer(graphics, this.iconSprites, array[0], array[3] + array[1] - spriteHeight - spriteHeight2, 2, 7);
        for (int i = spriteWidth + array[0]; i < array[2] + array[0] - spriteWidth2; i += spriteWidth2) {
            this.drawLayer(graphics, this.iconSprites, i, array[1], 2, 6);
            this.drawLayer(graphics, this.iconSprites, i, array[1] + array[3] - spriteHeight3, 2, 6);
        }
        this.drawLayer(graphics, this.iconSprites, array[0] + array[2] - spriteWidth2, array[1], 2, 6);
        this.drawLayer(graphics, this.iconSprites, array[0] + array[2] - spriteWidth2, array[1] + array[3] - spriteHeight3, 2, 6);
        this.drawLayer(graphics, this.iconSprites, array[0], array[1], 2, 2);
        this.drawLayer(graphics, this.iconSprites, array[0], array[1] + array[3] - spriteHeight, 2, 3);
        for (int j = 0; j < this.rowCount; ++j) {
            final int n2 = (j == n) ? 1 : 0;
            final int n3 = (j == n) ? (j + 0 + this.rowCount) : (j + 0);
            this.drawLayer(graphics, this.iconSprites, this.contentX, this.contentY + j * this.rowHeight, 2, n2);
            this.drawLayer(graphics, this.iconSprites, this.contentTextX, this.contentTextY + j * this.rowHeight, 1, n3);
            if (j == n && GameMap.pendingInput != 0) {
                this.drawLayer(graphics, this.iconSprites, this.contentX, this.contentY + j * this.rowHeight, 2, 9);
            }
        }
    }
    
    /**
     * Wraps the coordinates into a rectangle for drawFilledBox with frame 1.
     */
    private void drawBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final Vector vector, final int n5) {
        this.drawFilledBox(graphics, new short[] { (short)n, (short)n2, (short)n3, (short)n4 }, vector, 1);
    }
    
    /**
     * Fills the rectangle and frames it with parts of frame n, tiled by part size: 0 to 3 are the
     * corners, 4 and 5 the top and bottom edges, 6 and 7 the left and right edges. A height of 0
     * draws nothing. The clip is left set to the rectangle.
     */
    private void drawFilledBox(final Graphics graphics, final short[] array, final Vector vector, final int n) {
        if (array[3] == 0) {
            return;
        }
        graphics.setColor(10781543);
        graphics.setClip(array[0], array[1], array[2], array[3]);
        graphics.fillRect(array[0], array[1], array[2], array[3]);
        final short spriteHeight = this.getSpriteHeight(vector, n, 1);
        final short spriteWidth = this.getSpriteWidth(vector, n, 1);
        final short spriteHeight2 = this.getSpriteHeight(vector, n, 6);
        final short spriteWidth2 = this.getSpriteWidth(vector, n, 4);
        final short spriteHeight3 = this.getSpriteHeight(vector, n, 4);
        final short spriteWidth3 = this.getSpriteWidth(vector, n, 7);
        this.getSpriteHeight(vector, n, 7);
        for (int i = spriteHeight + array[1]; i < array[3] + array[1] - spriteHeight - spriteHeight2; i += spriteHeight2) {
            this.drawLayer(graphics, vector, array[0], i, n, 6);
            this.drawLayer(graphics, vector, array[0] + array[2] - spriteWidth3, i, n, 7);
        }
        this.drawLayer(graphics, vector, array[0], array[3] + array[1] - spriteHeight - spriteHeight2, n, 6);
        this.drawLayer(graphics, vector, array[0] + array[2] - spriteWidth3, array[3] + array[1] - spriteHeight - spriteHeight2, n, 7);
        for (int i = spriteWidth + array[0]; i < array[2] + array[0] - spriteWidth2; i += spriteWidth2) {
            this.drawLayer(graphics, vector, i, array[1], n, 4);
            this.drawLayer(graphics, vector, i, array[1] + array[3] - spriteHeight3, n, 5);
        }
        this.drawLayer(graphics, vector, array[0] + array[2] - spriteWidth2, array[1], n, 4);
        this.drawLayer(graphics, vector, array[0] + array[2] - spriteWidth2, array[1] + array[3] - spriteHeight3, n, 5);
        this.drawLayer(graphics, vector, array[0], array[1], n, 0);
        this.drawLayer(graphics, vector, array[0], array[1] + array[3] - spriteHeight, n, 1);
        this.drawLayer(graphics, vector, array[0] + array[2] - spriteWidth, array[1], n, 2);
        this.drawLayer(graphics, vector, array[0] + array[2] - spriteWidth, array[1] + array[3] - spriteHeight, n, 3);
    }
    
    /**
     * Same frame drawing with iconSprites frame 4.
     */
    private void drawOutline(final Graphics graphics, final short[] array) {
        this.drawFilledBox(graphics, array, this.iconSprites, 4);
    }
    
    /**
     * Centred popup as wide as the widest line plus 16 and as tall as all lines plus 16. Lines
     * from n3 on are drawn centred vertically, the popupCursor line in red.
     */
    private void drawCenteredOptions(final Graphics graphics, final int n, final int n2, final String[] array, final int n3) {
        final int[] array2 = new int[array.length];
        final int measureLines;
        final int n4 = (measureLines = this.measureLines(array, array2, false)) + 16;
        final int n5 = array.length * this.lineHeight + 16;
        final int n6 = (GameCanvas.screenWidth - n4) / 2;
        final int n7 = (GameCanvas.screenHeight - n5) / 2;
        final int n8 = n6 + 8;
        final int n9 = n7 + (n5 - (array.length - n3) * this.lineHeight) / 2;
        this.drawBox(graphics, n6, n7, n4, n5, this.boxIcons, 1);
        for (int i = n3; i < array.length; ++i) {
            if (i == this.popupCursor) {
                graphics.setColor(255, 0, 0);
            }
            else {
                graphics.setColor(0);
            }
            graphics.drawString(array[i], n8 + (measureLines - array2[i]) / 2, n9 + (i - n3) * this.lineHeight, 0);
        }
    }
    
    /**
     * Box with a centred title. The second line scrolls left from the middle by counters[4] and
     * restarts after it has fully passed.
     */
    private void drawTitledBox(final Graphics graphics, final short[] array, final String s, final String srcStr) {
        final int n = (array[3] - 2 * this.lineHeight + 5) / 2 + array[1];
        final int n2 = array[0] + (array[2] - graphics.getFont().stringWidth(this.stripMarkup(s))) / 2;
        this.drawBox(graphics, array[0], array[1], array[2], array[3], this.boxIcons, 1);
        graphics.setColor(0);
        this.drawColoredText(graphics, s, n2, n, 0, 0);
        graphics.setClip(array[0] + 4, array[1], array[2] - 8, array[3]);
        // the description scrolls horizontally like a ticker
        this.drawColoredText(graphics, srcStr, array[0] + (array[2] >> 1) - this.gameState.counters[4], n + this.lineHeight, 0, 0);
        if (this.gameState.counters[4] > (array[2] >> 1) + graphics.getFont().stringWidth(this.stripMarkup(srcStr))) {
            this.gameState.counters[4] = 0;
        }
    }
    
    /**
     * Box with an optional title and lines below. When the lines exceed the space they scroll up
     * at a quarter of counters[4] and restart after all have passed; otherwise they are centred.
     */
    private void drawListBox(final Graphics graphics, final short[] array, final String s, final String[] array2) {
        final int measureLines = this.measureLines(array2, null, true);
        final int n = array[3] / this.lineHeight - ((s == null) ? 0 : 1);
        final int n2 = array[0] + (array[2] - graphics.getFont().stringWidth(this.stripMarkup(s))) / 2;
        final int n3 = 2 + array[1];
        final int n4 = ((s == null) ? 0 : 1) * this.lineHeight + n3;
        final int n5 = array[0] + (array[2] - measureLines) / 2;
        this.drawBox(graphics, array[0], array[1], array[2], array[3], this.boxIcons, 1);
        graphics.setColor(0);
        this.drawColoredText(graphics, s, n2, n3, 0, 0);
        final int n6 = array[3] + array[1] - n4 - 5;
        graphics.setClip(array[0] + 4, n4, array[2] - 8, n6);
        int n7;
        if (n < array2.length) {
            n7 = n6 / 2 - (this.gameState.counters[4] >> 2);
        }
        else {
            n7 = n6 - array2.length * this.lineHeight >> 1;
        }
        for (int i = 0; i < array2.length; ++i) {
            this.drawColoredText(graphics, array2[i], n5, n4 + i * this.lineHeight + n7, 0, 0);
        }
        if (this.gameState.counters[4] >> 2 > this.lineHeight * array2.length) {
            this.gameState.counters[4] = 0;
        }
    }
    
    /**
     * Wraps s to the panel width less 8 and centres the block both ways; the clip stays set to the
     * panel.
     */
    private void drawWrappedText(final Graphics graphics, final short[] array, final String s) {
        final String[] wrapMarkup = this.wrapMarkup(s, '|', array[2] - 8);
        final int n = (array[3] - wrapMarkup.length * this.lineHeight) / 2 + array[1];
        int n2 = 0;
        graphics.setClip(array[0], array[1], array[2], array[3]);
        for (int i = 0; i < wrapMarkup.length; ++i) {
            n2 = ((this.font.stringWidth(this.stripMarkup(wrapMarkup[i])) > n2) ? this.font.stringWidth(this.stripMarkup(wrapMarkup[i])) : n2);
        }
        final int n3 = (array[2] - n2) / 2 + array[0];
        for (int j = 0; j < wrapMarkup.length; ++j) {
            this.drawColoredText(graphics, wrapMarkup[j], n3, n + j * this.lineHeight, 0, 0);
        }
    }
    
    /**
     * Four equipment icons in a row. The horizontal gap shrinks from 10 and the vertical gap from
     * 5 until the block fits the panel. Slots whose skills[n][3] is 0 get an overlay instead
     * of their value sprites.
     */
    private void drawInventory(final Graphics graphics, final short[] array) {
        final short spriteHeight = this.getSpriteHeight(this.iconSprites, 5, 0);
        final short spriteWidth = this.getSpriteWidth(this.iconSprites, 5, 0);
        int n6 = 10;
        int n7 = 5;
        final short spriteWidth2 = this.getSpriteHeight(this.iconSprites, 9, 0);
        final short spriteHeight2 = this.getSpriteWidth(this.iconSprites, 9, 0);
        // Each column is as wide as the larger of the icon and two digit parts.
        final int n3 = (spriteWidth > spriteHeight2 << 1) ? spriteWidth : (spriteHeight2 << 1);
        int n4 = n3 * 4 + 30;
        int n5 = spriteHeight + 5 + spriteWidth2;
        while (n4 > array[2] && n6 > 0) {
            --n6;
            n4 = n3 * 4 + n6 * 3;
        }
        while (n5 > array[3] && n7 > 0) {
            --n7;
            n5 = spriteHeight + n7 + spriteWidth2;
        }
        final int n8 = array[0] + (array[2] - n4 + n3 - spriteWidth) / 2;
        final int n9 = array[1] + (array[3] - n5) / 2;
        final int n10 = array[0] + (array[2] - n4 + n3 - (spriteHeight2 << 1)) / 2;
        final int n11 = n9 + spriteHeight + n7;
        final int n12 = n8 + (spriteWidth - spriteWidth) / 2;
        final int n13 = n9 + (spriteHeight - spriteHeight) / 2;
        for (int n2 = 0; n2 < 4; ++n2) {
            this.drawLayer(graphics, this.iconSprites, n8 + n2 * (n3 + n6), n9, 5, n2);
            // A slot with skills[n][3] equal to 0 gets overlay part 4 instead of its value digits.
            if (this.gameState.player.skills[n2][3] == 0) {
                this.drawLayer(graphics, this.iconSprites, n8 + n2 * (n3 + n6), n9, 5, 4);
            }
            else {
                this.drawLayer(graphics, this.iconSprites, n10 + n2 * (n3 + n6), n11, 9, 0 + this.gameState.player.skills[n2][6]);
                this.drawLayer(graphics, this.iconSprites, n10 + spriteHeight2 + n2 * (n3 + n6), n11, 9, 0);
            }
            if (n2 == this.selectedIndex) {
                graphics.setClip(n12 + n2 * (n3 + n6), n13, spriteWidth, spriteHeight);
                graphics.setColor(-1);
                graphics.drawRect(n12 + n2 * (n3 + n6), n13, spriteWidth - 1, spriteHeight - 1);
            }
        }
    }
    
    /**
     * Five option sprites from iconSprites frame 8 stacked with a gap that shrinks from 15 until
     * they fit. The cursor part sits behind the selected one, and entry 3 shows the sound state as
     * part 5 or 6.
     */
    private void drawSideMenu(final Graphics graphics, final short[] array) {
        final short spriteHeight = this.getSpriteHeight(this.iconSprites, 8, 0);
        final short spriteWidth = this.getSpriteWidth(this.iconSprites, 8, 0);
        final short spriteWidth2 = this.getSpriteWidth(this.iconSprites, 8, 5);
        final short cursorHeight = this.getSpriteHeight(this.iconSprites, 2, 8);
        final short cursorWidth = this.getSpriteWidth(this.iconSprites, 2, 8);
        int n4 = 15;
        int n3 = spriteHeight * 5 + 60;
        while (n3 > array[3] && n4 > 0) {
            --n4;
            n3 = spriteHeight * 5 + (n4 << 2);
        }
        final int n5 = array[0] + (array[2] - spriteWidth) / 2;
        final int n6 = array[1] + (array[3] - n3) / 2;
        final int n7 = n5 + spriteWidth - spriteWidth2;
        final int n10 = n4 + spriteHeight;
        final int n11 = n5 + (spriteWidth - cursorWidth) / 2;
        final int n12 = n6 + (spriteHeight - cursorHeight) / 2;
        for (int i = 0; i < 5; ++i) {
            if (i == this.selectedIndex) {
                this.drawLayer(graphics, this.iconSprites, n11, n12 + i * n10, 2, 8);
            }
            this.drawLayer(graphics, this.iconSprites, n5, n6 + i * n10, 8, i + 0);
            if (3 == i) {
                this.drawLayer(graphics, this.iconSprites, n7, n6 + i * n10, 8, GameCanvas.soundOn ? 5 : 6);
            }
        }
    }
    
    /**
     * Player figure at the left and six equipment rows to its right, each with the cursor part, a
     * label from frame 3 (parts 12 to 17) and the equipped item's icon. Gaps shrink until the
     * block fits the panel.
     */
    private void drawEquipment(final Graphics graphics, final short[] array) {
        final short[] figure = new short[array.length];
        GameMap.game.unionFrameBounds(0, 0, this.gameState.player.frames[0][0], figure, -1);
        figure[2] -= figure[0];
        figure[3] -= figure[1];
        figure[0] = array[0];
        figure[1] = array[1];
        final short spriteHeight = this.getSpriteHeight(this.iconSprites, 3, 12);
        final short spriteWidth0 = this.getSpriteWidth(this.iconSprites, 3, 12);
        final short spriteHeight2 = this.getSpriteHeight(this.iconSprites, 6, 1);
        final short spriteWidth = this.getSpriteWidth(this.iconSprites, 6, 1);
        final short spriteHeight3 = this.getSpriteHeight(this.iconSprites, 2, 8);
        final short spriteWidth2 = this.getSpriteWidth(this.iconSprites, 2, 8);
        int i = 6;
        int n = 2;
        int width = 6 + figure[2] + spriteWidth2;
        int height = spriteHeight3 * 6 + 10;
        while (width > array[2] && i > 0) {
            --i;
            width = i + figure[2] + spriteWidth2;
        }
        while (height > array[3] && n > 0) {
            --n;
            height = spriteHeight3 * 6 + n * 5;
        }
        final int n2 = figure[2] / 2 + (array[2] - width) / 2;
        final int n3 = figure[3] + (array[3] - figure[3] - spriteHeight) / 2;
        final int n4 = array[0] + n2;
        final int n5 = array[1] + n3;
        final int n6 = array[0] + (array[2] - width) / 2 + figure[2] + i;
        final int n7 = array[1] + (array[3] - height) / 2;
        final int n8 = n6 + (spriteWidth2 - i - spriteWidth0 - spriteWidth) / 2;
        final int n9 = n7 + (spriteHeight3 - spriteHeight2) / 2;
        final int n10 = n8 + i + spriteWidth;
        final int n11 = n7 + (spriteHeight3 - spriteHeight) / 2;
        final int n12 = spriteHeight3 + n;
        GameMap.game.drawTileRow(graphics, this.gameState.player.frames[0], n4, n5, this.gameState.counters[3] / 4 % this.gameState.player.frames[0].length, -1, this.gameState.viewBounds);
        for (int j = 0; j < 6; ++j) {
            if (j == this.selectedIndex) {
                this.drawLayer(graphics, this.iconSprites, n6, n7 + j * n12, 2, 8);
            }
            this.drawLayer(graphics, this.iconSprites, n10, n11 + j * n12, 3, j + 12);
            if (SkillBar.equipped[j] != null) {
                this.drawLayer(graphics, this.iconSprites, n8, n9 + j * n12, 6, SkillBar.equipped[j].getKind() + 1);
            }
        }
    }
    
    /**
     * Bag grid geometry: as many cells as fit across and down, leaving room for the money row. A
     * 130 by 132 panel with 24-pixel cells and a 10-pixel money sprite gives 5 columns and (132 -
     * 10 - 2) / 24 = 5 rows.
     */
    private void layoutGrid(final short[] array) {
        this.cellW = this.getSpriteWidth(this.iconSprites, 6, 0);
        this.cellH = this.getSpriteHeight(this.iconSprites, 6, 0);
        final short spriteWidth = this.getSpriteWidth(this.iconSprites, 6, 1);
        final short spriteHeight = this.getSpriteHeight(this.iconSprites, 6, 1);
        final short spriteHeight2 = this.getSpriteHeight(this.iconSprites, 3, 10);
        final short spriteWidth2 = this.getSpriteWidth(this.iconSprites, 3, 10);
        final short spriteHeight3 = this.getSpriteHeight(this.iconSprites, 7, 0);
        this.digitWidth = this.getSpriteWidth(this.iconSprites, 7, 0);
        this.digitCount = 7;
        this.bagCols = array[2] / this.cellW;
        this.bagRows = (array[3] - spriteHeight2 - 2) / this.cellH;
        this.gridX = array[0] + (array[2] - this.cellW * this.bagCols) / 2;
        this.gridY = array[1] + (array[3] - spriteHeight2 - 2 - this.cellH * this.bagRows) / 2;
        this.iconX = this.gridX + (this.cellW - spriteWidth) / 2;
        this.iconY = this.gridY + (this.cellH - spriteHeight) / 2;
        this.moneyX = array[0] + (array[2] - spriteWidth2 - 2 - this.digitWidth * this.digitCount) / 2;
        this.moneyY = this.gridY + this.cellH * this.bagRows + 2;
        this.numberX = this.moneyX + spriteWidth2 + 2;
        this.numberY = this.moneyY + (spriteHeight2 - spriteHeight3) / 2;
        this.markX = this.iconX;
        this.markY = this.iconY;
        this.tagX = this.iconX + this.cellW - this.digitWidth - 1;
        this.tagY = this.iconY + this.cellH - spriteHeight3 - 1;
    }
    
    private void drawRowsGrid(final Graphics graphics, final short[] panel) {
        this.cellW = this.getSpriteWidth(this.iconSprites, 6, 0);
        this.cellH = this.getSpriteHeight(this.iconSprites, 6, 0);
        final short spriteWidth = this.getSpriteWidth(this.iconSprites, 6, 1);
        final short spriteHeight = this.getSpriteHeight(this.iconSprites, 6, 1);
        final short spriteHeight2 = this.getSpriteHeight(this.iconSprites, 3, 10);
        final short spriteWidth2 = this.getSpriteWidth(this.iconSprites, 3, 10);
        final short spriteHeight3 = this.getSpriteHeight(this.iconSprites, 7, 0);
        this.digitWidth = this.getSpriteWidth(this.iconSprites, 7, 0);
        this.digitCount = 7;
        // The panel must be at least one cell wide, since stockCols is used as a divisor below.
        this.stockCols = panel[2] / this.cellW;
        final int n = this.gameState.mapItems.length / this.stockCols;
        this.stockRows = (panel[3] - spriteHeight2 - 2) / this.cellH;
        // narrow the grid until the items fill whole rows
        while (n < this.stockRows) {
            // 10 items in 5 columns with 4 rows fit as 2 rows of 5. With 7 items the columns drop
            // from 5 to 1, since n keeps its first value, giving 7 rows of one.
            if (this.gameState.mapItems.length % this.stockCols == 0) {
                this.stockRows = this.gameState.mapItems.length / this.stockCols + ((this.gameState.mapItems.length % this.stockCols == 0) ? 0 : 1);
                break;
            }
            --this.stockCols;
        }
        this.stockGridX = panel[0] + (panel[2] - this.cellW * this.stockCols) / 2;
        this.stockGridY = panel[1] + (panel[3] - spriteHeight2 - 2 - this.cellH * this.stockRows) / 2;
        this.stockIconX = this.stockGridX + (this.cellW - spriteWidth) / 2;
        this.stockIconY = this.stockGridY + (this.cellH - spriteHeight) / 2;
        this.stockMoneyX = panel[0] + (panel[2] - spriteWidth2 - 2 - this.digitWidth * this.digitCount) / 2;
        this.stockMoneyY = panel[1] + panel[3] - spriteHeight2 - 5;
        this.stockNumberX = this.stockMoneyX + spriteWidth2 + 2;
        this.stockNumberY = this.stockMoneyY + (spriteHeight2 - spriteHeight3) / 2;
        for (int i = 0; i < this.stockCols; ++i) {
            for (int j = 0; j < this.stockRows && i + j * this.stockCols < this.gameState.mapItems.length; ++j) {
                this.drawLayer(graphics, this.iconSprites, this.stockGridX + i * this.cellH, this.stockGridY + j * this.cellW, 6, 0);
                int n2 = 0;
                if (this.gameState.mapItems[i + j * this.stockCols] != null) {
                    this.drawLayer(graphics, this.iconSprites, this.stockIconX + i * this.cellH, this.stockIconY + j * this.cellW, 6, 1 + this.gameState.mapItems[i + j * this.stockCols].getKind());
                }
                if (this.gameState.mapItems[i + j * this.stockCols] != null && this.gameState.mapItems[i + j * this.stockCols] instanceof Monster) {
                    n2 = this.gameState.mapItems[i + j * this.stockCols].transfer(12, 0, null, false);
                }
                if (this.selectedIndex / this.stockCols == j && this.selectedIndex % this.stockCols == i) {
                    graphics.setClip(this.stockGridX + i * this.cellH, this.stockGridY + j * this.cellW, this.cellW, this.cellH);
                    graphics.setColor(this.colorPalette[n2]);
                    graphics.drawRect(this.stockGridX + i * this.cellH, this.stockGridY + j * this.cellW, this.cellW - 1, this.cellH - 1);
                }
            }
        }
        this.drawLayer(graphics, this.iconSprites, this.stockMoneyX, this.stockMoneyY, 3, 10);
        this.drawNumber(graphics, this.stockNumberX, this.stockNumberY, this.digitCount, 7, this.digitWidth, this.gameState.player.stats[14], 20, false);
    }
    
    /**
     * Bag grid from layoutGrid: count tags for RecordSet items, quick-slot marks, and a cursor box
     * coloured by transfer(12, ...) for Monster items. Money from stats[14] comes last.
     */
    private void drawItemGrid(final Graphics graphics, final short[] array) {
        this.layoutGrid(array);
        for (int i = 0; i < this.bagCols; ++i) {
            for (int j = 0; j < this.bagRows && i + j * this.bagCols < this.gameState.player.slots.length; ++j) {
                this.drawLayer(graphics, this.iconSprites, this.gridX + i * this.cellH, this.gridY + j * this.cellW, 6, 0);
                int n = 0;
                if (this.gameState.player.slots[i + j * this.bagCols] != null) {
                    this.drawLayer(graphics, this.iconSprites, this.iconX + i * this.cellH, this.iconY + j * this.cellW, 6, 1 + this.gameState.player.slots[i + j * this.bagCols].getKind());
                }
                if (this.gameState.player.slots[i + j * this.bagCols] != null) {
                    if (this.gameState.player.slots[i + j * this.bagCols] instanceof RecordSet) {
                        this.drawLayer(graphics, this.iconSprites, this.tagX + i * this.cellH, this.tagY + j * this.cellW, 7, 20 + SkillBar.slotCounts[i + j * this.bagCols]);
                    }
                    if (this.gameState.player.slots[i + j * this.bagCols] instanceof Monster) {
                        n = this.gameState.player.slots[i + j * this.bagCols].transfer(12, 0, null, false);
                    }
                    for (int k = 0; k < 2; ++k) {
                        if (this.gameState.player.quickSlots[k] == i + j * this.bagCols) {
                            this.drawLayer(graphics, this.iconSprites, this.markX + i * this.cellH, this.markY + j * this.cellW, 7, (k == 0) ? 40 : 41);
                        }
                    }
                }
                if (this.selectedIndex / this.bagCols == j && this.selectedIndex % this.bagCols == i) {
                    graphics.setClip(this.gridX + i * this.cellH, this.gridY + j * this.cellW, this.cellW, this.cellH);
                    graphics.setColor(this.colorPalette[n]);
                    graphics.drawRect(this.gridX + i * this.cellH, this.gridY + j * this.cellW, this.cellW - 1, this.cellH - 1);
                }
            }
        }
        this.drawLayer(graphics, this.iconSprites, this.moneyX, this.moneyY, 3, 10);
        this.drawNumber(graphics, this.numberX, this.numberY, this.digitCount, 7, this.digitWidth, this.gameState.player.stats[14], 20, false);
    }
    
    /**
     * Player figure and five stat rows. Rows 0, 1 and 4 show a current and a maximum value from
     * consecutive stats, and rows 2 and 3 one value, so the rows use stats 0-1, 2-3, 4, 5 and 6-7.
     * stats[15] is shown in two digits at the bottom.
     */
    private void drawStatusPanel(final Graphics graphics, final short[] array) {
        final short[] figure = new short[array.length];
        int i = 5;
        int n = 5;
        GameMap.game.unionFrameBounds(0, 0, this.gameState.player.frames[0][0], figure, -1);
        figure[2] -= figure[0];
        figure[3] -= figure[1];
        figure[0] = array[0];
        figure[1] = array[1];
        final short spriteHeight = this.getSpriteHeight(this.iconSprites, 3, 0);
        final short spriteWidth = this.getSpriteWidth(this.iconSprites, 3, 0);
        final short digitHeight = this.getSpriteHeight(this.iconSprites, 7, 0);
        final short spriteHeight2 = this.getSpriteWidth(this.iconSprites, 7, 0);
        int n2 = 0;
        int width;
        for (width = figure[2] + 5 + 5 + 2 + spriteWidth + spriteHeight2 * 9; width > array[2] && i > 0; width = figure[2] + i + n + 2 + spriteWidth + spriteHeight2 * 9) {
            --i;
            --n;
        }
        final int n3 = figure[2] / 2 - 4 + (array[2] - width) / 2;
        final int n4 = figure[3] + (array[3] - figure[3] - spriteHeight) / 2;
        final int n5 = array[0] + n3;
        final int n6 = array[1] + n4;
        final int n7 = array[0] + (array[2] - width) / 2 + figure[2] + i;
        final int n8 = array[1] + (array[3] - i * 4 - spriteHeight * 5) / 2;
        final int n9 = n8 + (spriteHeight - digitHeight) / 2;
        final int n10 = n7 + spriteWidth + n;
        final int n11 = array[0] + (n7 - array[0] - spriteWidth - spriteHeight2 * 3) / 2;
        final int n12 = array[1] + array[3] - spriteHeight - 5;
        final int n13 = n11 + spriteWidth + (spriteHeight2 << 1);
        final int n14 = n12 + (spriteHeight - digitHeight) / 2;
        GameMap.game.drawTileRow(graphics, this.gameState.player.frames[0], n5, n6, this.gameState.counters[3] / 4 % this.gameState.player.frames[0].length, -1, this.gameState.viewBounds);
        this.drawLayer(graphics, this.iconSprites, n11, n12, 3, 11);
        this.drawNumber(graphics, n13, n14, 2, 7, spriteHeight2, this.gameState.player.stats[15], 20, false);
        for (int j = 0; j < 5; ++j) {
            this.drawLayer(graphics, this.iconSprites, n7, n8 + j * (spriteHeight + i), 3, j);
            if (j != 2 && j != 3) {
                // current and maximum value side by side
                final int current = this.gameState.player.stats[n2++];
                final int maximum = this.gameState.player.stats[n2++];
                final int y = n9 + j * (spriteHeight + i);
                this.drawNumber(graphics, n10, y, 5, 7, spriteHeight2, current, 0, false);
                this.drawNumber(graphics, n10 + spriteHeight2 * 6, y, 5, 7, spriteHeight2, maximum, 10, false);
            }
            else {
                this.drawNumber(graphics, n10 + spriteHeight2 * 6, n9 + j * (spriteHeight + i), 5, 7, spriteHeight2, this.gameState.player.stats[n2++], 10, false);
            }
        }
    }
    
    /**
     * Stats 8 to 12 in five rows. The first four rows also get a marker from frame 12: part 0 on
     * the selected row, part 1 on the others.
     */
    private void drawSideStats(final Graphics graphics, final short[] array) {
        final int n2 = array[0] + this.getSpriteWidth(this.iconSprites, 4, 6);
        final short spriteWidth = this.getSpriteHeight(this.iconSprites, 3, 0);
        final short spriteHeight = this.getSpriteWidth(this.iconSprites, 3, 4);
        final short spriteWidth2 = this.getSpriteHeight(this.iconSprites, 12, 0);
        this.getSpriteWidth(this.iconSprites, 12, 0);
        final int n3 = array[1] + (array[3] - 12 - spriteWidth * 5) / 2;
        final short spriteWidth3 = this.getSpriteHeight(this.iconSprites, 7, 0);
        final short spriteHeight2 = this.getSpriteWidth(this.iconSprites, 7, 0);
        final int n4 = n2 + spriteHeight + (array[2] - (n2 - array[0]) - spriteHeight - spriteHeight2 * 4) / 2;
        final int n5 = n3 + (spriteWidth - spriteWidth3) / 2;
        final int n6 = n4 + spriteHeight2 * 5;
        final int n7 = n3 + (spriteWidth - spriteWidth2) / 2;
        int n8 = 8;
        for (int i = 0; i < 5; ++i) {
            this.drawLayer(graphics, this.iconSprites, n2, n3 + i * (spriteWidth + 3), 3, i + 5);
            this.drawNumber(graphics, n4, n5 + i * (spriteWidth + 3), 4, 7, spriteHeight2, this.gameState.player.stats[n8++], 20, false);
            if (i != 4) {
                this.drawLayer(graphics, this.iconSprites, n6, n7 + i * (spriteWidth + 3), 12, 0 + ((i == this.selectedIndex) ? 0 : 1));
            }
        }
    }
    
    /**
     * Opens page pendingInput (0 is the page list) and places the cursor: none on the list, the
     * first entry on a page.
     */
    final void setMenuMode(final byte pendingInput) {
        GameMap.pendingInput = pendingInput;
        if (pendingInput == 0) {
            this.selectedIndex = -1;
            return;
        }
        this.selectedIndex = 0;
    }
    
    /**
     * Switching between game and title stops the music, so the next startMusic loads the right
     * track.
     */
    final void setScreen(final byte b) {
        this.prevScreenState = this.screenState;
        this.screenState = b;
        switch (b) {
            case 100: {
                if (this.prevScreenState == 101) {
                    stopMusic();
                    return;
                }
                break;
            }
            case 101: {
                if (this.prevScreenState == 100) {
                    stopMusic();
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Sets the loading percentage and repaints at once; -1 hides the overlay and its tip.
     */
    final void setProgress(final int n) {
        this.fadeLevel = (byte)n;
        if (n == -1) {
            this.loadingTip = null;
        }
        this.flushScreen();
    }
    
    /**
     * Table lookup for whole degrees; the values have whatever scale /sin.bin uses.
     */
    public static int sinDeg(final int n) {
        final int angle = normalizeAngle(n);
        return GameCanvas.sinTable[angle];
    }
    
    /**
     * cos(a) = sin(a + 90), so cosDeg(0) reads entry 90.
     */
    public static int cosDeg(final int n) {
        final int angle = normalizeAngle(n);
        return GameCanvas.sinTable[(angle + 360 + 90) % 360];
    }
    
    private static int normalizeAngle(int n) {
        // Negative angles wrap around: -90 becomes (360 - 450 % 360) % 360 = 270, -360 becomes 0.
        if (n < 0) {
            n = (360 - (360 - n) % 360) % 360;
        }
        else if (n >= 360) {
            n %= 360;
        }
        return n;
    }
    
    /**
     * Plays hit sound 1 for false and hit sound 2 for true, restarting one that is already
     * playing; nothing happens while sound is off. The players are made by startMusic; before that
     * has run with sound on, the call fails inside the try and is ignored.
     */
    public static void setSoundPlaying(final boolean b) {
        if (GameCanvas.soundOn) {
            if (!b) {
                try {
                    if (GameCanvas.hitSound1.getState() == Player.STARTED) {
                        GameCanvas.hitSound1.stop();
                        GameCanvas.hitSound1.deallocate();
                    }
                    GameCanvas.hitSound1.start();
                }
                catch (Exception ex) {}
                return;
            }
            try {
                if (GameCanvas.hitSound2.getState() == Player.STARTED) {
                    GameCanvas.hitSound2.stop();
                    GameCanvas.hitSound2.deallocate();
                }
                GameCanvas.hitSound2.start();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Stops the current track. With sound on, it starts the title or game track for the current
     * screen and creates both hit players once; other screens get no track.
     */
    public final void startMusic() {
        stopMusic();
        if (GameCanvas.soundOn) {
            switch (this.screenState) {
                case 100: {
                    this.loadMusic("/music_main.mid");
                    playCurrent();
                    break;
                }
                case 101: {
                    this.loadMusic("/mid_fight1_1.mid");
                    playCurrent();
                    break;
                }
                default: {
                    break;
                }
            }
            try {
                if (GameCanvas.hitSound1 == null) {
                    (GameCanvas.hitSound1 = Manager.createPlayer(CatMID.canvas.getClass().getResourceAsStream("/sound_hit1.wav"), "audio/x-wav")).prefetch();
                    GameCanvas.hitSound1.setLoopCount(1);
                }
                if (GameCanvas.hitSound2 == null) {
                    (GameCanvas.hitSound2 = Manager.createPlayer(CatMID.canvas.getClass().getResourceAsStream("/sound_hit2.wav"), "audio/x-wav")).prefetch();
                    GameCanvas.hitSound2.setLoopCount(1);
                }
            }
            catch (Exception ex) {
                System.out.println(ex.toString());
            }
        }
        System.out.println("6666666music");
    }
    
    /**
     * After stopMusic, menuMusic is null, so each call prefetches a new player; loop count -1
     * repeats it without end.
     */
    private void loadMusic(final String name) {
        stopMusic();
        try {
            if (GameCanvas.menuMusic != null) {
                return;
            }
            (GameCanvas.menuMusic = Manager.createPlayer(this.getClass().getResourceAsStream(name), "audio/midi")).prefetch();
            GameCanvas.menuMusic.setLoopCount(-1);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Starts the loaded track and marks sound as on; does nothing without a track.
     */
    private static void playCurrent() {
        if (GameCanvas.menuMusic != null) {
            try {
                GameCanvas.menuMusic.start();
            }
            catch (Exception ex) {}
            GameCanvas.soundOn = true;
        }
    }
    
    /**
     * Closing releases the player, and menuMusic goes back to null.
     */
    private static void stopMusic() {
        if (GameCanvas.menuMusic != null) {
            GameCanvas.menuMusic.close();
            GameCanvas.menuMusic = null;
        }
    }
    
    // rethrows stream errors unchecked, as the callers declare no checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    static {
        // Reads 360 ints into sinTable. On a failure the error is printed and the remaining
        // entries stay 0. Sound starts off.
        final String s = "/sin.bin";
        DataInputStream in = null;
        try {
            in = new DataInputStream(s.getClass().getResourceAsStream(s));
            final int length = GameCanvas.sinTable.length;
            for (int i = 0; i < length; ++i) {
                GameCanvas.sinTable[i] = in.readInt();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                System.gc();
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        GameCanvas.soundOn = false;
    }
}
