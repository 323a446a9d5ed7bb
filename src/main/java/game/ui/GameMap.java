/*
 * Runs one loaded game map. It unpacks a packed cell grid into the player, actors, monsters and
 * frameless trigger units. It runs bit-packed script codes that load maps, spawn or move units,
 * pan the view, set flags and give rewards, and it tests movement against units and quarter-tile
 * solidity. It draws tiles through a wrapping off-screen cache and then depth-sorted sprites.
 * update drives a state machine held in stat 0 of the packed counters, which loadMap, restoreGame
 * and resetGame set, and then counts down stats 4 and 5 to fire type-8 scripts. cellToPixel (when
 * given no array), pixelToCell and offsetByDirection all write their result into viewState[0] and
 * [1], so a caller must read it before the next such call; progress is saved and restored in one
 * fixed field order.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMap
{
    /**
     * Canvas shared by every instance; the constructor replaces it, and the static confirm helpers
     * use it.
     */
    protected static GameCanvas game;
    /**
     * Written first into the save record and read back first by restoreGame; nothing else here
     * changes it.
     */
    private static boolean musicOn = true;
    /**
     * Name of the record store holding the game save; hasSaveRecord treats the store's existence
     * as a save being present.
     */
    private static String saveStoreName = "game";
    /**
     * Draw list kept in depth order by addSprite; update rebuilds it when dirty value 2 is set,
     * and paint draws it in order, bodies first and effects second.
     */
    protected Vector visibleSprites;
    protected short[] position;
    /**
     * Per-map parameters as used here: [0] is the map kind, choosing tile scaling, projection and
     * depth order; [1] to [4] are the shifts of the four packed grid fields; [6] to [9] are the
     * projection coefficients; [10] and [11] are the base tile width and height.
     */
    protected byte[] mapParams;
    /**
     * Tile size in pixels, replaced per map by loadMap from mapParams; collision tests and the
     * tile cache both use it.
     */
    protected byte[] tileSize = new byte[] {24,24};
    /**
     * Masks for the four packed grid fields, applied after shifting by mapParams[1+n]: [0] the
     * tile, [1] the monster entry, [2] the actor entry, [3] the trigger mask.
     */
    protected int[] layerMasks;
    /**
     * Pairs per tile: a grid tile field t gives index 2t, where tileIds[2t-2] is the sprite
     * drawTiles draws and tileIds[2t-1] is the collision word findFreeSpot reads.
     */
    protected short[] tileIds;
    /**
     * Two lists of layer numbers, [0] for monsters and [1] for actors, with the player taking
     * [1][0]; grid fields and script codes select entries that index game.layerIds and
     * game.tileLayers.
     */
    protected byte[][] tileIdLists;
    /**
     * Message tables parallel to scriptCodes, one per script block; script actions pick messages
     * from the table of the block they run in.
     */
    protected String[][] scriptMessages;
    /**
     * Script blocks: block 0 runs for map-wide events, and block i reads byte i of the current
     * map's flags as its index argument.
     */
    protected static int[][] scriptCodes;
    /**
     * Cell grid indexed [row][col]; each int packs the tile, monster, actor and trigger fields
     * read with the mapParams shifts and layerMasks.
     */
    protected int[][] mapGrid;
    /**
     * View and scratch state: [0] and [1] receive conversion results; [2] to [5] are the visible
     * cell range; [6] and [7] the view origin; [8] and [9] the map size in pixels; [10] and [11]
     * the grid columns and rows; [12] and [13] the view target that action 8 pans.
     */
    protected short[] viewState;
    /**
     * Redraw request bits: values 1 and 2 make paint redraw tiles and sprites, value 2 also makes
     * update rebuild the sprite list, and any nonzero value makes update flush the screen; 127
     * asks for everything.
     */
    protected byte dirtyFlags = 127;
    /**
     * Left, top, right and bottom of the visible area, starting as the full screen; scrollTo
     * centres points in it and units test their visibility against it.
     */
    public short[] viewBounds;
    /**
     * Clip passed to drawSprite while filling the tile cache; paint replaces it with the cache
     * size when it creates the cache.
     */
    private short[] clipBounds;
    /**
     * update does nothing while this is set; resetGame and a successful restore clear it, and a
     * failed map load sets it again.
     */
    private static boolean firstLaunch = true;
    /**
     * One flag array per map, null until the map is first used; index 0 is block 0's index
     * argument and index i belongs to block i.
     */
    private byte[][] mapFlags;
    /**
     * 1024 flag bits, 32 per int, written by action 10 and saved with the game.
     */
    private int[] stateBits = new int[32];
    /**
     * [0] counts update frames and drives the ending scroll, [1] packs stats 0 to 3 as bytes, [2]
     * packs stats 4 and 5 as shorts, and [4] is reset when play starts.
     */
    protected int[] counters = new int[5];
    int exchangeStep = 0, exchangeMode = 0;
    /**
     * One item per pair of stock entries, created once in the constructor.
     */
    public Item[] mapItems;
    protected SkillBar player;
    /**
     * Actors built from the actor field plus frameless trigger units; they are notified before
     * monsters and fired by findFreeSpot when the player walks over them.
     */
    protected Vector actors;
    protected Vector monsters;
    /**
     * Dropped item markers, picked up when the player's box overlaps them.
     */
    protected Vector drops;

    /**
     * Seeded from the clock in the constructor; randomInt and randomBetween draw from it.
     */
    private Random random = new Random();
    /**
     * paint draws nothing while this is set; the next update clears it after a map load or
     * restore.
     */
    private boolean loading = false;
    /**
     * Unit steps for directions 0 to 3, scaled and projected by offsetByDirection.
     */
    private byte[][] dirOffsets = new byte[][] {
        {0, 1},
        {1, 0},
        {0, -1},
        {-1, 0}
    };
    public static byte pendingInput = -1;
    /**
     * Last flag number set by action 10, saved as a byte; 100 switches update and paint to the
     * ending text.
     */
    public static int currentScript = -1;
    /**
     * Wrapping tile cache, created by the first paint after it becomes null and sized one cell
     * larger than the screen each way.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Cleared by loadMap so the next paint refills the whole cache instead of only the entering
     * cells.
     */
    private boolean bufferValid;
    
    /**
     * Cell range last drawn into the cache, compared with the new range so only entering columns
     * or rows are drawn.
     */
    private int cacheStartX, cacheEndX, cacheStartY, cacheEndY;
    private short bufferWidth, bufferHeight;
    /**
     * Cache cell size; these defaults are replaced by tileSize when the cache is created.
     */
    private short cellWidth = 16, cellHeight = 16;
    private short cellHalfW = (short) (cellWidth / 2);
    private short cellHalfH = (short) (cellHeight / 2);
    private int startCol = 0, startRow = 0, endCol = 0, endRow = 0;
    private int tmpStart = 0, tmpEnd = 0;
    /**
     * Screen edges taken modulo the cache size; their order decides how many pieces paint copies.
     */
    private int wrapLeft, wrapRight, wrapTop, wrapBottom;
    
    private int viewCols, viewRows;
    private int drawCount = 0;

    private static long[] timers = new long[4];

    /**
     * Sets the shared canvas, sizes the view and clip to the full screen, creates the unit lists
     * and player, builds the items, loads the persisted unlock flags and dialog stats, and seeds
     * the random source.
     */
    public GameMap(GameCanvas canvas,int mapCount)
    {        
        game = canvas;
        viewState = new short[16];
        tileIdLists = new byte[2][];
        viewBounds = new short[4];
        viewBounds[0] = 0;
        viewBounds[1] = 0;
        viewBounds[2] = GameCanvas.screenWidth;
        viewBounds[3] = GameCanvas.screenHeight;
        clipBounds = new short[4];
        clipBounds[0] = 0;
        clipBounds[1] = 0;
        clipBounds[2] = GameCanvas.screenWidth;
        clipBounds[3] = GameCanvas.screenHeight;
        mapFlags = new byte[mapCount][];
        actors = new Vector();
        monsters = new Vector();
        drops = new Vector();
        visibleSprites = new Vector();
        player = new SkillBar(this);
        // Two stock entries are left out and each item takes two, so a list of 12 entries gives 5
        // items.
        mapItems = new Item[(game.stockList.size() - 2) / 2];

        for(int i=0;i<mapItems.length;i++)
            mapItems[i] = GameCanvas.createItem(GameCanvas.accessValue(game.stockList,i,1,0,null,false));
        
        // Runs before any dialog reads unlockFlags or DialogCanvas.stats, which it overwrites when
        // the second store holds a record.
        readSaveRecord();
        random.setSeed(System.currentTimeMillis());
        Timers.init(5);
    }

    // each script code packs trigger type, condition and action arguments into bit fields
    final boolean runScript(int[] codes,int codeType,int index,int extra,String[] messages,Unit source)
    {
        // A call with an index above 7 returns false without running any code, not even codes
        // whose particular flag is 0.
        if(codes == null || index > 7)
            return false;
        
        // Becomes true only through a matched type-4 code; the other true results come straight
        // from actions 1, 11 and 14.
        boolean scriptRunned = false;

        for(int i = 0;i < codes.length;i++)
        {
            int particularFlag,triggerMask;
            
            // Bits 28-31 select the trigger type. Example: 0x41300000 has type 4, bit 27 clear,
            // particular flag 1 and action 3, so it runs only when index is 1.
            if((codes[i] >> 28 & 0xf) != codeType)
                continue;
            // A zero particular flag matches every call; otherwise bit 27 decides whether it is
            // compared with extra or with index.
            if((particularFlag = codes[i] >> 24 & 0x7) != 0)
                if(((triggerMask = codes[i] >> 27 & 0x1) != 0) ? particularFlag != extra : particularFlag != index)
                    continue;
            
            // A type-4 match turns the player to its current facing and clears input before the
            // action runs.
            if(codeType == 4)
            {
                player.setDirection(player.state[9],0);
                game.resetInput();

                scriptRunned = true;
            }

            // Bits 20-23 select the action.
            switch(codes[i] >> 20 & 0xf)
            {
                case 0 :
                    {
                        // Bits 2-11 pick the message, which is split into lines shown one after
                        // another.
                        String[] socketMessage = GameCanvas.splitLines(messages[codes[i] >> 2 & 0x3FF]);

                        for(int j = 0;j < socketMessage.length;j++)
                        {
                            short[] imageFrames = null;
                            int imageIndex = 0;

                            // A line written as @n@text shows text with the frames of image n,
                            // counted from 1: from pageLists when repaint is enabled, else loaded
                            // into spriteQueue as layer 6+n-1. Any failure in that lookup leaves
                            // the frames null and the text is still shown.
                            if(socketMessage[j].charAt(0) == '@')
                            {
                                socketMessage[j] = socketMessage[j].substring(1);
                                int separator = socketMessage[j].indexOf("@");
                                imageIndex = Integer.parseInt(socketMessage[j].substring(0,separator));
                                socketMessage[j] = socketMessage[j].substring(separator + 1);

                                try
                                {
                                    if(game.repaintEnabled)
                                    {
                                        imageFrames = (short[])game.pageLists[imageIndex - 1].elementAt(1);
                                    }
                                    else
                                    {
                                        game.loadLayer(6 + (imageIndex - 1),game.spriteQueue,true);
                                        imageFrames = (short[])game.spriteQueue.elementAt(1);
                                    }
                                }
                                catch(Exception eio) {}
                            }

                            game.showMessage(socketMessage[j],imageFrames);

                            // With repaint disabled, spriteQueue is released after every line,
                            // whether or not that line loaded an image.
                            if(!game.repaintEnabled)
                                game.releaseLayer(game.spriteQueue);
                        }
                        break;
                    }
                case 1 :
                    {
                        // Bits 14-19 give the map passed to loadMap, bits 8-13 and 2-7 the
                        // player's column and row, and bits 0-1 its facing.
                        int mapCol = codes[i] >> 14 & 0x3F;
                        int mapRow = codes[i] >> 8 & 0x3F;
                        int mapLevel = codes[i] >> 2 & 0x3F;
                        int mapPhase = codes[i] & 0x3;
                        // Type-3 codes of block 0 and action 3 for the units run on the old map
                        // before it is replaced.
                        playMapEvent(3,true);
                        notifyUnits(3,0);
                        // loading holds paint off until the next update, and the draw list is
                        // cleared because loadMap adds the new map's units to it.
                        loading = true;
                        visibleSprites.removeAllElements();
                        loadMap(mapCol,mapRow,mapLevel,mapPhase);
                        // Centres the view on the player's new cell, then adds the player, which
                        // loadMap does not add, and asks for a full redraw.
                        scrollTo(mapRow,mapLevel,true,true);
                        addSprite(player);
                        dirtyFlags = (byte)0x7f;

                        // Returns at once, so codes after this one in the old block do not run.
                        return true;
                    }
                case 2 :
                    {
                        // Bits 0-19 hold the value. With a source unit it goes into that unit's
                        // position[2]; otherwise it arms stat 5 when run from block 0 and stat 4
                        // otherwise, which update counts down to fire type-8 codes of block 0 or
                        // of game.intTable respectively.
                        int value = codes[i] & 0xFFFFF;

                        if(source != null)
                            source.position[2] = (short)value;
                        else if(codes == scriptCodes[0])
                            getStatValue(5,value,true);
                        else
                            getStatValue(4,value,true);
                        break;
                    }
                case 3 :
                    {
                        // Bits 12-19 less one name the map, so a stored 0 becomes -1 and
                        // getTileFlag uses the current map; bits 4-11 give the flag index and bits
                        // 0-3 the value written.
                        int mapIndex = (codes[i] >> 12 & 0xff) - 1;
                        int disable = codes[i] >> 4 & 0xff;
                        int enable = codes[i] & 0xf;

                        getTileFlag(mapIndex,disable,enable,true);

                        if(mapIndex == getStatValue(2,0,false))
                        {
                            for(int j = 0;j < actors.size();j++)
                            {
                                actors.elementAt(j);
                            }
                        }
                        break;
                    }
                case 4 :
                    {
                        // Bits 13-19 go to setPhase, bits 8-12 are the stats level for actors,
                        // bits 6-7 choose the list (1 monsters, 2 or 3 actors) and bits 0-5 the
                        // kind searched for.
                        int probability = codes[i] >> 13 & 0x7f;
                        int itemLevel = codes[i] >> 8 & 0x1f;
                        int mapFlag = codes[i] >> 6 & 0x3;
                        int listIndex = codes[i] & 0x3f;
                        short[][] framesPtr = null;

                        // The kind is replaced by the first list entry whose layer flags carry
                        // that kind in bits 4-9; when none matches, the raw value is used as the
                        // layer number.
                        for(int n = 0;n < tileIdLists[mapFlag - 1].length;n++)
                            if((game.layerIds[tileIdLists[mapFlag - 1][n]] >> 4 & 63) == listIndex)
                            {
                                listIndex = tileIdLists[mapFlag - 1][n];
                                break;
                            }

                        int flags = game.layerIds[listIndex];
                        framesPtr = game.tileLayers[listIndex];
                        Unit unit = null;

                        // Monsters are plain units; other units come from Unit.create with the
                        // kind in bits 4-9 of the layer flags.
                        if(mapFlag == 1)
                            unit = new Unit(this,0,0);
                        else
                            unit = Unit.create(flags >> 4 & 0x3f,0);

                        getStatValue(2,0,false);
                        // The unit starts at cell (-1, -1) with no trigger mask.
                        unit.init(-1,-1,framesPtr,flags,0,mapFlag);

                        // Only list 2 loads stats; lists 2 and 3 both join the actors.
                        if(mapFlag == 1)
                            monsters.addElement(unit);
                        else if(mapFlag == 2 || mapFlag == 3)
                        {
                            if(mapFlag == 2)
                                unit.loadStats(itemLevel);

                            actors.addElement(unit);

                        }
                        addSprite(unit);
                        unit.setPhase(probability);
                        break;
                    }
                case 5 :
                    {
                        // Bits 9-15 go to setPhase, bits 4-8 to loadStats, bits 2-3 must equal the
                        // actor's state[12], and bits 0-1 give the facing.
                        int mapCol = codes[i] >> 9 & 0x7f;
                        int mapRow = codes[i] >> 4 & 0x1f;
                        int mapLevel = codes[i] >> 2 & 0x3;
                        int mapPhase = codes[i] & 0x3;

                        // Goes on only for a source unit that has no frames and a positive
                        // state[8]; every other case leaves this action.
                        if(source != null && source.frames != null || (source == null || (source.frames == null && source.state[8] <= 0)))
                            break;

                        Unit actor = null;
                        
                        // Takes the first actor with the matching state[12], the source's state[8]
                        // and the source's cell; each failed check resets actor, so it ends null
                        // when none matches.
                        for(int j = 0;j < actors.size();j++)
                        {
                            actor = (Unit)actors.elementAt(j);

                            if(actor.state[12] != mapLevel || actor.state[8] != source.state[8])
                            {
                                actor = null;
                                continue;
                            }
                            if(source.state[0] != actor.state[0] || source.state[1] != actor.state[1])
                            {
                                actor = null;
                                continue;
                            }
                            break;
                        }
                        if(actor != null)
                        {
                            actor.setDirection(mapPhase,0);
                            actor.loadStats(mapRow);
                            actor.setPhase(mapCol);
                            addSprite(actor);
                            // Value 7 asks for tile repaint, sprite rebuild and a flush.
                            dirtyFlags = 7;
                        }
                        break;
                    }
                case 6 :
                    {
                        int size = 0;
                        // Bits 0-16 hold the base amount. A draw below 50 of 100 gives gold,
                        // otherwise an item. Gold is base plus base times 90 to 109 percent: base
                        // 100 with a draw of 95 gives 195.
                        int property = codes[i] & 0x1FFFF;
                        int weight = randomInt(100);

                        if(weight < 50)
                        {
                            size = property + randomBetween(90,110) * property / 100;
                            // The amount is added to player stat 14.
                            player.changeStat(size,14,false);
                            game.showMessage("获得" + size + "金币",null);
                        }
                        else
                        {
                            // The item comes from player.findTarget(100,3); when the bag refuses
                            // it, it is dropped as a marker on the player's cell and a float
                            // message is shown.
                            Item item = player.findTarget(100,3);

                            if(player.addItem(item))
                                game.showMessage("获得" + item.describe(),null);
                            else
                            {
                                Marker psEffect = new Marker(this,0,0,item);
                                psEffect.setPosition(player.state[0],player.state[1],true);
                                drops.addElement(psEffect);
                                FloatText.addLines("背包已满",2);
                            }
                        }
                        break;
                    }
                case 7 :
                    {
                        // Bits 14-19: 0 sets stat 0 to 6 and 1 sets it to 7; other values do
                        // nothing. update has no branch for 6 or 7, so only its countdown and
                        // redraw steps run while stat 0 holds them.
                        int mapIndex = codes[i] >> 14 & 0x3F;

                        switch(mapIndex)
                        {
                            case 0 :
                                getStatValue(0,6,true);
                                break;
                            case 1 :
                                getStatValue(0,7,true);
                                break;
                        }
                        break;
                    }
                case 8 :
                    {
                        short[] destPosition;
                        // Bits 13-19 and 6-12 less one give the target cell, a stored 0 in either
                        // meaning the player's pixel position; bits 0-5 give the step in pixels
                        // per frame.
                        int mapCol = (codes[i] >> 13 & 0x7f) - 1, mapRow = (codes[i] >> 6 & 0x7f) - 1, type = codes[i] & 0x3f;
                        int exactRange = type;

                        destPosition = new short[2];

                        if(mapCol == -1 || mapRow == -1)
                        {
                            destPosition[0] = player.position[0];
                            destPosition[1] = player.position[1];
                        }
                        else
                            cellToPixel(mapCol,mapRow,destPosition);

                        // Blocks until the view target reaches the destination, moving each axis
                        // by the step and clamping on the last move: from 100 to 130 with step 12,
                        // the x target goes 112, 124, 130.
                        while(destPosition[0] != viewState[12] || destPosition[1] != viewState[13])
                        {
                            if(viewState[12] > destPosition[0])
                            {
                                viewState[12] -= exactRange;

                                if(viewState[12] < destPosition[0])
                                    viewState[12] = destPosition[0];
                            }
                            if(viewState[12] < destPosition[0])
                            {
                                viewState[12] += exactRange;

                                if(viewState[12] > destPosition[0])
                                    viewState[12] = destPosition[0];
                            }
                            if(viewState[13] > destPosition[1])
                            {
                                viewState[13] -= exactRange;

                                if(viewState[13] < destPosition[1])
                                    viewState[13] = destPosition[1];
                            }
                            if(viewState[13] < destPosition[1])
                            {
                                viewState[13] += exactRange;

                                if(viewState[13] > destPosition[1])
                                    viewState[13] = destPosition[1];
                            }

                            // Scrolls in pixel mode with map set, so the visible range is
                            // recomputed and dirty bit 1 set on every step.
                            scrollTo(viewState[12],viewState[13],false,true);

                            // Each frame with a pending redraw rebuilds the draw list, flushes the
                            // screen and waits 50 ms.
                            if(dirtyFlags != 0)
                            {
                                visibleSprites.removeAllElements();
                                addSprite(player);

                                for(int j = 0;j < actors.size();j++)
                                    addSprite((Unit)actors.elementAt(j));
                                for(int j = 0;j < monsters.size();j++)
                                    addSprite((Unit)monsters.elementAt(j));
                                for(int j = 0;j < drops.size();j++)
                                    addSprite((Unit)drops.elementAt(j));

                                game.flushScreen();
                                GameCanvas.sleepMs(50);
                            }
                        }
                        break;
                    }
                case 9 :
                    {
                        writeSaveRecord();
                        break;
                    }
                case 10 :
                    {
                        // Bits 1-10 give a flag 0 to 1023 and bit 0 its value; flag 70 lands in
                        // word 2, bit 6. The flag number also becomes currentScript, and 100
                        // switches update and paint to the ending text.
                        int flag = codes[i] >> 1 & 0x3FF;
                        int stateValue = codes[i] & 0x1;
                        int word = flag / 32;
                        int bits = flag % 32;

                        stateBits[word] &= ~(0x01 << bits);
                        stateBits[word] |= stateValue << bits;

                        currentScript = flag;

                        break;
                    }
                case 11 :
                    {
                        // Bits 14-19 name an unlock flag tested at bit n-3 of
                        // GameCanvas.unlockFlags. While that bit is clear the dialog is shown, and
                        // declining it pushes the player 16 pixels back against its facing and
                        // ends the script with true.
                        int unlockFlag = codes[i] >> 14 & 0x3F;
                        boolean condition = ((GameCanvas.unlockFlags >> unlockFlag - 3 & 0x1) == 0 ? !DialogCanvas.getInstance().show(CatMID.canvas,0,GameCanvas.skipLines(CatMID.canvas.strings[35],12),GameCanvas.skipLines(CatMID.canvas.strings[35],13),unlockFlag) : false);


                        if(condition)
                        {
                            switch(player.state[9])
                            {
                                case 1 :
                                    player.position[0] -= 16;
                                    break;
                                case 3 :
                                    player.position[0] += 16;
                                    break;
                                case 0 :
                                    player.position[1] -= 16;
                                    break;
                                case 2 :
                                    player.position[1] += 16;
                                    break;
                            }
                            return true;
                        }
                        break;
                    }
                case 12 :
                    {
                        // Bits 14-19 pick a message that wrapMarkup splits at '|': the first part
                        // is the prompt and the rest are the choices; fewer than two parts shows
                        // nothing.
                        int phase = codes[i] >> 14 & 0x3F;
                        String[] options = game.wrapMarkup(messages[phase],'|',GameCanvas.screenWidth - 8);

                        if(options.length <= 1)
                            break;

                        String choice = options[0];
                        String[] optionList = new String[options.length - 1];

                        for(int k = 0;k < optionList.length;k++)
                            optionList[k] = options[k + 1];

                        // Choice n runs the block's type-11 codes whose particular flag is n,
                        // together with those whose flag is 0; a choice above 7 runs nothing.
                        int selected = game.findIndex(choice,optionList);

                        if(selected >= 0)
                            runScript(codes,11,selected,selected,messages,source);

                        break;
                    }
                case 13 :
                    {
                        // Bits 15-19 give a kind, bit 14 plus one the list (1 or 2), bits 8-13 and
                        // 2-7 the new cell, and bits 0-1 the facing.
                        int extraInfo = codes[i] >> 15 & 0x1F;
                        int mapFlag = (codes[i] >> 14 & 0x1) + 1;
                        int col = codes[i] >> 8 & 0x3F;
                        int row = codes[i] >> 2 & 0x3F;
                        int phase = codes[i] & 0x3;
                        Unit cursor = null;

                        // Same kind-to-entry search as action 4; with no match the raw kind is
                        // used as the layer number.
                        for(int n = 0;n < tileIdLists[mapFlag - 1].length;n++)
                        {
                            if((game.layerIds[tileIdLists[mapFlag - 1][n]] >> 4 & 0x3F) == extraInfo)
                            {
                                extraInfo = tileIdLists[mapFlag - 1][n];
                                break;
                            }
                        }

                        // Scans actors from the end, so the most recently added actor whose
                        // state[12] equals the list number and whose flags equal the entry's layer
                        // flags is moved.
                        int numSkills = actors.size() - 1;

                        while(numSkills >= 0)
                        {
                            cursor = (Unit)actors.elementAt(numSkills);

                            if(cursor.state[12] != mapFlag || cursor.flags != game.layerIds[extraInfo])
                            {
                                cursor = null;
                                numSkills--;
                            }
                            else
                                break;
                        }

                        if(cursor != null)
                        {
                            cursor.setPosition(col,row,true);
                            cursor.setDirection(phase,0);
                            addSprite(cursor);
                        }

                        // A redraw is requested even when no actor matched.
                        dirtyFlags = 7;
                        break;
                    }

                case 14 :
                    {
                        // Bits 14-19 and 8-13 give the cell, bits 6-7 the grid field and bits 0-5
                        // the new value, which is also the list entry used below.
                        int mapCol = codes[i] >> 14 & 0x3f;
                        int mapRow = codes[i] >> 8 & 0x3f;
                        int mapFlag = codes[i] >> 6 & 0x3;
                        int item = codes[i] & 0x3f;

                        {
                            // The value is masked to the field width and written into the cell; a
                            // field with a zero mask is left alone, and a cell outside the grid is
                            // skipped.
                            if(mapFlag >= 0 && mapFlag <= 4)
                            {
                                int mask = 0;

                                if((mask = layerMasks[mapFlag]) != 0)
                                {
                                    byte shift = mapParams[mapFlag + 1];

                                    if(mapCol >= 0 && mapRow >= 0 && mapRow < mapGrid.length && mapCol < mapGrid[mapRow].length)
                                    {
                                        int value = item & mask;

                                        mapGrid[mapRow][mapCol] &= ~(mask << shift);
                                        mapGrid[mapRow][mapCol] |= value << shift;
                                    }
                                }
                            }

                        }

                        Unit target = null;
                        int m;

                        int itemFlags = 0;

                        // Field 1 changes a monster and field 2 an actor; other fields only change
                        // the grid.
                        switch(mapFlag)
                        {
                            case 1 :
                                for(m = 0;m < monsters.size();m++)
                                {
                                    Unit existing = (Unit)monsters.elementAt(m);

                                    if(existing.state[0] != mapCol || existing.state[1] != mapRow)
                                        continue;

                                    // For a type-4 trigger while unlock bit 3 is clear, the
                                    // monster changes only after dialog 6 is accepted; a refusal
                                    // ends the script with true.
                                    if(codeType == 4 && (GameCanvas.unlockFlags >> 3 & 0x1) == 0)
                                        if(!DialogCanvas.getInstance().show(CatMID.canvas,0,GameCanvas.skipLines(CatMID.canvas.strings[35],12),GameCanvas.skipLines(CatMID.canvas.strings[35],13),6))
                                            return true;

                                    // An existing monster on the cell takes the new entry's frames
                                    // and flags in place.
                                    int mapTableID = tileIdLists[mapFlag == 1 ? 0 : 1][item];
                                    itemFlags = game.layerIds[mapTableID];
                                    existing.frames = game.tileLayers[mapTableID];
                                    existing.flags = itemFlags;
                                    break;
                                }

                                // m reaches the list size only when no monster stands on the cell;
                                // then a new one is built there with the cell's trigger mask.
                                if(m == monsters.size())
                                {
                                    target = new Unit(this,0,0);
                                    itemFlags = game.layerIds[tileIdLists[0][item]];
                                    short[][] mapPic = game.tileLayers[tileIdLists[0][item]];
                                    int newMask = mapGrid[mapRow][mapCol] >> mapParams[4] & layerMasks[3];
                                    getStatValue(2,0,false);
                                    target.init(mapCol,mapRow,mapPic,itemFlags,newMask,mapFlag);
                                    target.setDirection(0,0);
                                    monsters.addElement(target);

                                    dirtyFlags = 7;
                                }

                                break;

                            case 2 :
                                // Each actor on the cell is removed and a new unit built from the
                                // raw entry is appended.
                                for(int n = 0;n < actors.size();n++)
                                {
                                    Unit existing = (Unit)actors.elementAt(n);

                                    if(existing.state[0] != mapCol || existing.state[1] != mapRow)
                                        continue;

                                    actors.removeElementAt(n);
                                    target = new Unit(this,0,0);
                                    // Actor replacements index layerIds with the raw item number,
                                    // not through the map's list.
                                    itemFlags = game.layerIds[item];
                                    short[][] mapPic = game.tileLayers[item];
                                    int newMask = mapGrid[mapRow][mapCol] >> mapParams[4] & layerMasks[3];
                                    getStatValue(2,0,false);
                                    target.init(mapCol,mapRow,mapPic,itemFlags,newMask,mapFlag);
                                    target.setDirection(0,0);
                                    actors.addElement(target);
                                }
                                break;
                        }
                        // A newly built unit joins the draw list, and the screen is flushed at
                        // once.
                        if(target != null)
                            addSprite(target);
                        dirtyFlags = 7;
                        game.flushScreen();
                    }
                    break;
            }
        }
        return scriptRunned;
    }
    
    /**
     * Loads map mapIndex through the canvas, sets the tile size, records the map in stat 2 and
     * rebuilds every unit list from the grid. A col of -1 keeps the player's position and only
     * swaps its frames, as restoreGame needs after reading the player. Returns false after showing
     * a message when the canvas cannot load the map.
     */
    private boolean loadMap(int mapIndex,int col,int row,int level)
    {
        if(!game.loadMap(mapIndex,this,true))
        {
            game.showMessage(GameCanvas.formatPlaceholders(game.strings[9],new String[] { mapIndex + "" }),null);
            // Setting firstLaunch makes update return without running until a new game or a
            // restore clears it.
            firstLaunch = true;
            return false;
        }

        // Kinds 2 to 4 scale mapParams[10] to a square tile: 44 in kind 2 gives 44*24/44 = 24, and
        // 22 would give 12. Kind 5 uses mapParams[10] unscaled; other kinds take width and height
        // from [10] and [11].
        switch(mapParams[0])
        {
            case 2 :
                tileSize[0] = tileSize[1] = (byte)(mapParams[10] * 24 / 44);
                break;
            case 3 :
                tileSize[0] = tileSize[1] = (byte)(mapParams[10] * 24 / 42);
                break;
            case 4 :
                tileSize[0] = tileSize[1] = (byte)(mapParams[10] * 24 / 33);
                break;
            case 5 :
                tileSize[0] = tileSize[1] = mapParams[10];
                break;
            default :
                tileSize[0] = mapParams[10];
                tileSize[1] = mapParams[11];
        }

        getStatValue(2,mapIndex,true);
        // counters[2] holds stats 4 and 5, so this cancels both pending countdowns.
        counters[2] = 0;

        // The first actor entry supplies the player's frames and flags.
        if(tileIdLists[1].length > 0)
        {
            byte mapID = tileIdLists[1][0];

            if(col >= 0)
            {
                player.init(col,row,game.tileLayers[mapID],game.layerIds[mapID],0,2);
                player.setDirection(level,0);
            }
            else
            {
                player.frames = game.tileLayers[mapID];
                player.flags = game.layerIds[mapID];
            }
        }
        // All units of the previous map are dropped; the player is kept.
        actors.removeAllElements();
        monsters.removeAllElements();
        drops.removeAllElements();
        FloatText.reset();

        // A map met for the first time gets fresh flags and stat 0 set to 2, so update runs its
        // type-0 entry scripts before type 1; a revisited map gets 1 and runs only type 1.
        if(mapFlags[mapIndex] == null)
        {
            mapFlags[mapIndex] = createTileFlags(mapIndex);
            getStatValue(0,2,true);
        }
        else
            getStatValue(0,1,true);

        for(int j = 0;j < mapGrid.length;j++)
        {
            for(int k = 0;k < mapGrid[j].length;k++)
            {
                // Each cell yields a monster entry, an actor entry and a trigger mask; entries are
                // stored one higher, so 0 means none.
                int mapCol = mapGrid[j][k] >> mapParams[2] & layerMasks[1];
                int mapRow = mapGrid[j][k] >> mapParams[3] & layerMasks[2];
                int mask = mapGrid[j][k] >> mapParams[4] & layerMasks[3];

                if(mapRow > 0)
                {
                    Unit npc = null;
                    int mapID = 0;
                    int m7 = 0;
                    short[][] ptNpc = null;

                    if(mapRow > 0)
                    {
                        mapID = tileIdLists[1][mapRow - 1];
                        m7 = game.layerIds[mapID];
                        ptNpc = game.tileLayers[mapID];
                    }

                    // Actor kinds 10 and 11 are created as kind 7; others use their own kind.
                    if(mapID > 0 && ((m7 >> 4 & 0x3f) == 10 || (m7 >> 4 & 0x3f) == 11))
                        npc = Unit.create(7,0);
                    else
                        npc = Unit.create(m7 >> 4 & 0x3f,0);

                    npc.init(k,j,ptNpc,m7,mask,2);

                    // An actor on a trigger cell whose map flag exceeds 7 faces the direction
                    // passed as level.
                    if(mask > 0 && mapFlags[mapIndex][mask] > 7)
                        npc.setDirection(level,0);
                    npc.loadStats(npc.getKind());
                    {
                        actors.addElement(npc);
                        addSprite(npc);
                    }
                }
                // A trigger mask also adds a frameless list-3 actor holding the mask; addSprite
                // would reject it, and findFreeSpot fires it when the player walks over it.
                if(mask > 0)
                {
                    Unit sprite = new Unit(this,0,0);
                    sprite.init(k,j,null,0,mask,3);
                    actors.addElement(sprite);
                }

                if(mapCol > 0)
                {
                    Unit monster = new Unit(this,0,0);
                    byte mapTileIndex = tileIdLists[0][mapCol - 1];
                    int flags = game.layerIds[mapTileIndex];
                    monster.init(k,j,game.tileLayers[mapTileIndex],flags,mask,1);
                    monster.setDirection(0,0);
                    monsters.addElement(monster);
                    addSprite(monster);
                }
            }
        }
        // Forces the next paint to refill the whole tile cache.
        bufferValid = false;
        return true;
    }

    /**
     * Allocates one flag per script block plus one, all set to 1, storing the array in mapFlags as
     * well as returning it.
     */
    private byte[] createTileFlags(int mapIndex)
    {
        mapFlags[mapIndex] = new byte[scriptCodes.length + 1];
        for(int i = 0;i < mapFlags[mapIndex].length;i++)
            mapFlags[mapIndex][i] = 1;
        return mapFlags[mapIndex];
    }
    
    // returns what blocks a box of the given half extents at the given position, or null if it is free
    final Unit findFreeSpot(int x,int y,int halfWidth,int halfHeight,Unit mover,boolean checkMonsterFirst)
    {
        // With control false, pixelToCell returns pixel-scale values in viewState, so point is
        // that shared array and is copied into locals at once; dividing by the tile size gives the
        // cell.
        short[] point = pixelToCell(x,y,null,false);
        short pointX = point[0],
        pointY = point[1];
        int col = point[0] / tileSize[0],
        row = point[1] / tileSize[1];
        short box[] = new short[] { (short)(point[0] - halfWidth),
            (short)(point[1] - halfHeight),
            (short)(point[0] + halfWidth),
            (short)(point[1] + halfHeight),
        };

        // A box reaching outside the map counts as blocked by terrain, shown by returning mover
        // itself.
        if(box[0] < 0 || box[1] < 0 || box[2] >= viewState[10] * tileSize[0] || box[3] >= viewState[11] * tileSize[1])
        {
            return mover;
        }

        Unit other = null;

        // Any mover other than the player is blocked by the player.
        if(mover != player && player.overlaps(box))
        {
            return player;
        }

        // Only a moving player picks up drops and fires frameless trigger actors.
        if(mover == player)
        {
            for(int i = 0;i < drops.size();i++)
            {
                other = (Unit)drops.elementAt(i);

                if(other == mover || !other.overlaps(box))
                    continue;
                // Only markers with frames and state[7] equal to 99 can be picked up.
                if(other.frames == null|| other.state[7] != 99)
                    continue;

                // Equipment captions are transferred and the marker retreats; other items go to
                // the bag, and a full bag deactivates the marker instead of removing it.
                if(other.caption instanceof EquipTable)
                {
                    other.caption.transfer(7,1,null,true);
                    game.showMessage(other.getCaption() + game.strings[33],null);

                    other.retreat();
                }
                else
                {
                    if(player.addItem(other.caption))
                    {
                        FloatText.addLines("获得" + other.getCaption(),2);
                        other.retreat();
                    }
                    else
                    {
                        ((Marker)other).active = false;
                        FloatText.addLines("背包已满",2);
                    }
                }
            }
            for(int i = 0;i < actors.size();i++)
            {
                other = (Unit)actors.elementAt(i);
                // Actors with frames are skipped, so visible actors do not block here; a frameless
                // trigger that accepts action 4 is returned.
                if(other == mover || other != player && other.frames != null)
                    continue;
                if(other.overlaps(box))
                {
                    if(other.frames != null)
                        return other;
                    if((mover == player || mover.frames == null) && other.moveOrAttack(4,0))
                    {
                        return other;
                    }
                }
            }
        }

        // Any overlapping monster blocks every mover.
        for(int i = 0;i < monsters.size();i++)
        {
            other = (Unit)monsters.elementAt(i);
            if(other == mover)
                continue;
            if(other.overlaps(box))
                return other;
        }

        byte bW = (byte)(tileSize[0] >> 1),
        bH = (byte)(tileSize[1] >> 1);

        // The side of the cell centre the point lies on picks the 2x2 block of cells to test: with
        // 24-pixel tiles, x 30 in column 1 is 6 left of centre, so columns 0 and 1 are tested from
        // left 0; x 40 is right of centre, so columns 1 and 2 from left 24.
        int offsetX = pointX - (col * tileSize[0] + bW);
        int offsetY = pointY - (row * tileSize[1] + bH);

        int colShift = -1;
        int rowShift = -1;
        int baseLeft = (col - 1) * tileSize[0],
        baseTop = (row - 1) * tileSize[1];

        if(offsetX > 0)
        {
            colShift++;
            baseLeft += tileSize[0];
        }
        if(offsetY > 0)
        {
            rowShift++;
            baseTop += tileSize[1];
        }

        // offsets of the four quarter cells inside a tile
        byte[][] quarterOffsets = new byte[4][];
        quarterOffsets[0] = new byte[] { 0,0 };
        quarterOffsets[1] = new byte[] { bW,0 };
        quarterOffsets[2] = new byte[] { bW,bH };
        quarterOffsets[3] = new byte[] { 0,bH };

        for(int rowStep = 0;rowStep < 2;rowStep++)
        {
            for(int colStep = 0;colStep < 2;colStep++)
            {
                int cellCol = col + colShift + colStep;
                int cellRow = row + rowShift + rowStep;
                if(cellCol < 0 || cellCol >= viewState[10] || cellRow < 0 || cellRow >= viewState[11])
                    continue;
                int cellLeft = baseLeft + colStep * tileSize[0];
                short[] cellBounds = new short[4];
                cellBounds[0] = (short)cellLeft;
                cellBounds[1] = (short)baseTop;
                cellBounds[2] = (short)(cellBounds[0] + tileSize[0]);
                cellBounds[3] = (short)(cellBounds[1] + tileSize[1]);
                if(!GameCanvas.intersectRect(box,cellBounds))
                    continue;

                // A zero tile field, or a collision word of 15 with all four quarter bits set,
                // blocks at once.
                int tileIndex = (mapGrid[cellRow][cellCol] >> mapParams[1] & layerMasks[0]) << 1;
                if(tileIndex < 2)
                    return mover;
                if(tileIds[tileIndex - 1] == 15)
                    return mover;
                // A zero collision word leaves the cell open.
                if(tileIds[tileIndex - 1] != 0)
                {
                    for(int quarter = 0;quarter < 4;quarter++)
                    {
                        // Bit n of the collision word makes quarter n solid, in the quarterOffsets
                        // order: top-left, top-right, bottom-right, bottom-left.
                        if((tileIds[tileIndex - 1] >> quarter & 0x1) == 0)
                            continue;
                        // Each solid quarter is shrunk by 2 pixels on every side, so with 24-pixel
                        // tiles it tests an 8 by 8 box.
                        short[] bounds = new short[4];
                        bounds[0] = (short)(cellLeft + quarterOffsets[quarter][0] + 2);
                        bounds[1] = (short)(baseTop + quarterOffsets[quarter][1] + 2);
                        bounds[2] = (short)(bounds[0] + bW - 4);
                        bounds[3] = (short)(bounds[1] + bH - 4);

                        if(GameCanvas.intersectRect(box,bounds))
                        {
                            return mover;
                        }
                    }
                }
            }
            // Moves to the next tile row for the second pass.
            baseTop += tileSize[1];
        }
        // Null means the box is free.
        return null;
    }

    /**
     * Copies a w by h piece of the tile cache at (sx, sy) to (dx, dy) on graphics, leaving the
     * clip set to that piece.
     */
    private void drawTileRect(Graphics graphics, int sx, int sy, int w, int h, int dx, int dy)
    {
        if (graphics == null)
        {
            return;
        }

        // Clipping to the destination and drawing the whole cache at (dx - sx, dy - sy) copies
        // the cache region at (sx, sy) to (dx, dy).
        graphics.setClip(dx, dy, w, h);
        graphics.drawImage(buffer, dx - sx, dy - sy, 0);
    }

    /**
     * Draws cells from column startX to endX and row startY to endY into the cache, stopping at
     * the grid edge. A cell's slot is its pixel position modulo the cache size, so a column or row
     * entering the view overwrites the one that left it.
     */
    private void drawTiles(Graphics g, int startX, int startY, int endX,
			int endY)
    {
        int tileIndex = 0, DrawX = 0, DrawY = 0;
        
        // Example: with 24-pixel cells and a 264-pixel cache, column 12 starts at 288 % 264 = 24.
        DrawX = startX * cellWidth % bufferWidth;
        DrawY = startY * cellHeight % bufferHeight;

        for (int row = startY; row <= endY && row < game.gameState.mapGrid.length; row++)
        {
            int tmpX = DrawX;
            for (int col = startX; col <= endX && col < game.gameState.mapGrid[row].length; col++)
            {
                tileIndex = ((game.gameState.mapGrid[row][col] >> game.gameState.mapParams[1]) & game.gameState.layerMasks[0]) << 1;

                // Tile field 0 draws nothing, leaving whatever the slot held; other tiles draw
                // their sprite centred in the cell.
                if (tileIndex > 0 && tileIndex <= game.gameState.tileIds.length)
                {
                    game.drawSprite(g, game.gameState.tileIds[tileIndex - 2],
                    				tmpX + cellHalfW, DrawY + cellHalfH,
                    				game.gameState.clipBounds,  0);
                    drawCount++;
                }
                tmpX += cellWidth;
                if (tmpX >= bufferWidth)
                {
                    tmpX -= bufferWidth;
                }
            }

            DrawY += cellHeight;
            if (DrawY >= bufferHeight)
            {
                DrawY -= bufferHeight;
            }
        }
    }


    /**
     * Draws a framed panel sized for a 10 by 10 grid, then one icon per listed actor and the
     * player's icon last. With a 240-pixel screen the panel is 236 wide, cells 23 and offsetX 3; a
     * player at x 480 on a 960-pixel map is drawn at 224*480/960 = 112.
     */
    public final void drawMiniMap(Graphics graphics)
    {
        final int gapH = game.lineHeight, mapWidth = GameCanvas.screenWidth - 4, mapHeight = GameCanvas.screenHeight - gapH * 3, col = 10, row = 10;
        final int cellWidth = mapWidth / col, cellHeight = mapHeight / row;
        final int offsetX = (mapWidth - cellWidth * col) / 2, offsetY = (mapHeight - cellHeight * row) / 2;
        int iconIndex = 0;

        graphics.setColor(0x7e5b47);
        graphics.fillRect(offsetX + 2 + 1,
						  offsetY + 2 + 1,
						  mapWidth - 1 - offsetX * 2,
						  mapHeight - 1 - offsetY * 2);

        graphics.setColor(0xffffff);
        graphics.drawRect(offsetX + 2,
						  offsetY + 2,
						  mapWidth - 1 - offsetX * 2,
						  mapHeight - 1 - offsetY * 2);

        graphics.setColor(0x7f7f7f);
        graphics.drawRect(offsetX + 1,
						  offsetY + 1,
						  mapWidth + 1 - offsetX * 2,
						  mapHeight + 1 - offsetY * 2);
        
        int x, y, mapX, mapY;
        for (int i = 0; i < actors.size(); i++)
        {
            Unit unit;

            // Actors with state[7] of -1 are left off.
            if ((unit = (Unit) actors.elementAt(i)) == null || unit.state[7] == -1)
            {
                continue;
            }
            mapX = (mapWidth - 12) * unit.position[0] / viewState[8];
            mapY = (mapHeight - 12) * unit.position[1] / viewState[9];
            iconIndex = unit == player ? 0 : unit.getKind() == 0x5 || unit.getKind() == 0x6 ? 2 : unit.getKind() > 0 || unit.getKind() < 0x5 ? 1 : -1;
            game.drawLayer(graphics, game.iconSprites, mapX, mapY, 11, iconIndex);
        }
        x = (mapWidth - 12) * player.position[0] / viewState[8];
        y = (mapHeight - 12) * player.position[1] / viewState[9];
        game.drawLayer(graphics, game.iconSprites, x, y, 11, 0);
    }

    
    /**
     * Moves (x, y) by lastFlag steps in direction index, projected through mapParams[6] to [9]
     * over mapParams[11]; on a square map with 24 in [6], [8] and [11] and 0 in [7] and [9],
     * direction 0 with lastFlag 8 adds 8 to y. The result goes into viewState[0] and [1], and
     * viewState is returned.
     */
    final short[] offsetByDirection(int x,int y,int lastFlag,int index)
    {
        int stepX = lastFlag * dirOffsets[index][0];
        int stepY = lastFlag * dirOffsets[index][1];
        int shiftX = stepX * mapParams[6] / mapParams[11] + stepY * mapParams[9] / mapParams[11];
        int shiftY = stepY * mapParams[8] / mapParams[11] + -stepX * mapParams[7] / mapParams[11];
        viewState[0] = (short) (x + shiftX);
        viewState[1] = (short) (y + shiftY);
        return viewState;
    }

    /**
     * Returns a cell's pixel centre, writing into viewState when pixel is null. On that square
     * map, column 2 row 3 gives x 48+12 = 60 and y 72+12 = 84; the y term counts columns from the
     * right through viewState[10], which adds nothing when [7] is 0. Kind 5 maps add a further
     * half tile to x.
     */
    final short[] cellToPixel(int col, int row, short[] pixel)
    {
    	if(pixel == null)
            pixel = viewState;

    	pixel[0] = (short)(mapParams[6] * col + mapParams[9] * row);
        pixel[1] = (short)(mapParams[8] * row + mapParams[7] * (viewState[10] - col - 1));
        
        if (mapParams[0] == 5)
        {
        	pixel[0] += mapParams[10] >> 1;
        }
        
        pixel[0] += mapParams[10] >> 1;
        pixel[1] += mapParams[11] >> 1;

        return pixel;
    }

    /**
     * Maps a pixel back through the projection into viewState[0] and [1]. With control true it
     * yields cells and negative results become -1; with control false both numerators are
     * multiplied by the tile size, giving pixel-scale values. On the square map, y 50 gives
     * 24*50/576 = 2 with control true and 24*50*24/576 = 50 with control false.
     */
    final short[] pixelToCell(int x, int y, short[] coordinates, boolean control)
    {
    	short[] gameState =  viewState;
        int rowValue = mapParams[7] * x + mapParams[6] * y - viewState[10] * mapParams[7] * mapParams[6];
        
        if (!control)
        {
        	rowValue *= tileSize[1];
        }
        
        if (rowValue < 0 && control)
        {
        	gameState[1] = -1;
        }
        else
        {
        	gameState[1] = (short)(rowValue / (mapParams[7] * mapParams[9] + mapParams[6] * mapParams[8]));
        }

        if (mapParams[0] == 5)
        {
        	x -= mapParams[10] >> 1;
        }
        
        int colValue = mapParams[8] * x - mapParams[9] * y + mapParams[9] * mapParams[7] * viewState[10];
        
        if (!control)
        {
        	colValue *= tileSize[0];
        }
        
        if (colValue < 0 && control)
        {
        	gameState[0] = -1;
        }
        else
        {
        	gameState[0] = (short)(colValue / (mapParams[6] * mapParams[8] + mapParams[9] * mapParams[7]));
        }
        
        return gameState;
    }

    /**
     * Sets the view origin in viewState[6] and [7] so the point is centred in viewBounds, clamped
     * to the map size in viewState[8] and [9]; with xy set, col and row are cells converted first.
     * With a 240-pixel view on a 960-pixel map, x 50 clamps the origin to 0, x 500 gives -380, and
     * x 900 gives -780, clamped to -720.
     */
    final boolean scrollTo(int col, int row, boolean xy, boolean map)
    {
        if(xy)
        {
            cellToPixel(col, row, viewState);
            col = viewState[0];
            row = viewState[1];
        }
        
        short ubX = viewState[6], ubY = viewState[7];

        viewState[6] = (short) ((viewBounds[0] + viewBounds[2] >> 1) - col);
        
        if (viewState[6] > viewBounds[0])
        {
        	viewState[6] = viewBounds[0];
        }

        if (viewBounds[2] - viewState[6] > viewState[8])
        {
        	viewState[6] = (short) (viewBounds[2] - viewState[8]);
        }

        viewState[7] = (short) ((viewBounds[1] + viewBounds[3] >> 1) - row);
        if (viewState[7] > viewBounds[1])
        {
        	viewState[7] = viewBounds[1];
        }
        if (viewBounds[3] - viewState[7] > viewState[9])
        {
        	viewState[7] = (short) (viewBounds[3] - viewState[9]);
        }
        
        // Without map set and with an unmoved origin, only the target is updated and false is
        // returned, so no redraw is requested.
        if(!map && ubX == viewState[6] && ubY == viewState[7])
        {
        	viewState[12] = (short) col;
        	viewState[13] = (short) row;
            return false;
        }

        // Kinds 0 and 1 limit the range to cells under the view, rounding the end up and clamping
        // to the grid; other kinds use the whole grid.
        if(mapParams[0] < 2)
        {

        	viewState[2] = (short) ((viewBounds[0] - viewState[6]) / mapParams[10]);
        	viewState[4] = (short) (
        		(viewBounds[2] - viewState[6] + mapParams[10] - 1) / mapParams[10]);
        	
            viewState[3] = (short) ((viewBounds[1] - viewState[7]) / mapParams[11]);
            viewState[5] = (short) (
            	(viewBounds[3] - viewState[7] + mapParams[11] - 1) / mapParams[11]);

            if (viewState[2] < 0)
            {
            	viewState[2] = 0;
            }
            
            if (viewState[3] < 0)
            {
            	viewState[3] = 0;
            }

            if (viewState[5] > viewState[11])
            {
            	viewState[5] = viewState[11];
            }
            
            if (viewState[4] > viewState[10])
            {
            	viewState[4] = viewState[10];
            }
        }
        else
        {
        	viewState[3] = viewState[2] = 0;
        	
            viewState[4] = viewState[10];
            viewState[5] = viewState[11];
        }

        // The requested point is kept as the view target, which action 8 pans from.
        viewState[12] = (short) col;
        viewState[13] = (short) row;

        dirtyFlags |= 1;

        return true;
    }

    // inserts the sprite into the depth-sorted draw list
    public final boolean addSprite(Unit addObj)
    {
        // Units without frames are never listed; an off-view kind-2 unit without effect frames is
        // also left out. The list is not checked for the unit already being present, so rebuilds
        // clear it first.
        if(addObj.frames == null|| !addObj.updateVisibility(viewBounds) && addObj.getKind() == 2 && addObj.effectFrames == null)
            return false;
        int firstIndex = 0, lastIndex = visibleSprites.size() - 1, indx = (lastIndex + firstIndex) / 2;

        if(visibleSprites.size() == 0)
            visibleSprites.addElement(addObj);
        else
        {
            // The list stays sorted ascending by getDepth for the map kind, and later entries draw
            // on top. A unit with an equal range goes after the one the search found.
            int depth = addObj.getDepth(mapParams[0]);

            // Depths at or beyond either end are placed there first, so the search only runs for a
            // depth strictly inside the list's range.
            if(depth <= ((Unit)visibleSprites.elementAt(0)).getDepth(mapParams[0]))
                visibleSprites.insertElementAt(addObj,0);
            else if(depth >= ((Unit)visibleSprites.elementAt(lastIndex)).getDepth(mapParams[0]))
                visibleSprites.insertElementAt(addObj,lastIndex + 1);
            else
            {
                int r = 0;

                // Example: depths 10, 20, 30, 40 and a new 25 narrow to indices 1 and 2, and the
                // unit is inserted at 2, between 20 and 30.
                while(lastIndex - firstIndex > 1)
                {
                    r = ((Unit)visibleSprites.elementAt(indx)).getDepth(mapParams[0]);

                    if(depth == r)
                    {
                        firstIndex = indx;
                        break;
                    }
                    else if(depth > r)
                        firstIndex = indx;
                    else
                        lastIndex = indx;

                    indx = (firstIndex + lastIndex) / 2;
                }

                visibleSprites.insertElementAt(addObj,firstIndex + 1);
            }
        }
        return true;
    }

    /**
     * Passes action and value to each actor in turn and stops at the first that returns true, in
     * which case no monster or drop is notified; otherwise every monster and drop gets action -1
     * with value.
     */
    private void notifyUnits(int action,int value)
    {
        for(int i = 0;i < actors.size();i++)
            if(((Unit)actors.elementAt(i)).moveOrAttack(action,value))
                return;
        for(int i = 0;i < monsters.size();i++)
            ((Unit)monsters.elementAt(i)).moveOrAttack(-1,value);
        for(int i = 0;i < drops.size();i++)
            ((Unit)drops.elementAt(i)).moveOrAttack(-1,value);
    }

    /**
     * With mask set, runs block 0 with the map's flag 0 as index and stat 1 as extra, skipping it
     * when no map scripts are loaded; otherwise runs game.intTable with stat 1 as both.
     */
    private void playMapEvent(int codeType,boolean mask)
    {
        int extra = getStatValue(1,0,false);

        if(mask)
        {
            if(scriptCodes != null)
                runScript(scriptCodes[0],codeType,getTileFlag(-1,0,0,false),extra,scriptMessages[0], null);
        }
        else
            runScript(game.intTable,codeType,extra,extra,game.strings, null);
    }

    final void onAction(int code)
    {
        // Codes 0, 1 and 2 become cases 9, 10 and 11; other codes do nothing.
        switch(code + 9)
        {
            case 9 :
                if(DialogCanvas.getInstance().show(CatMID.canvas,0,GameCanvas.skipLines(CatMID.canvas.strings[35],12),GameCanvas.skipLines(CatMID.canvas.strings[35],13),9))
                {
                    // For each skill, [6] is raised, [5] is computed from the raised value, and
                    // [6] is raised once more before the game is saved.
                    for(int i = 0; i < player.skills.length; i++)
                    {
                        player.skills[i][6]++;
                        player.skills[i][5] = (short) player.calcCost(player.skills[i][6], i);
                        player.skills[i][6]++;
                    }
                    CatMID.canvas.gameState.writeSaveRecord();
                }
                break;
            case 10 :
                int emptySlotQuery = 0;
                {
                	SkillBar slot = player;
                	
                	for(int i = 0;i<slot.slots.length ;i++)
                		if(slot.slots[i] == null)
                			emptySlotQuery++;
                }
                
                // At least 6 empty bag slots are needed before the dialog is offered.
                if(emptySlotQuery <6){
                    game.showMessage("背包空间不足，请先清理背包",null);
                	return;
                }
                
                if(DialogCanvas.getInstance().show(CatMID.canvas,0,GameCanvas.skipLines(CatMID.canvas.strings[35],12),GameCanvas.skipLines(CatMID.canvas.strings[35],13),10))
                {
                    // Every stock entry that creates a Monster item gets randomized stats and goes
                    // into the bag, then the game is saved.
                    for(int i = 0;i < (game.stockList.size() - 2) / 2;i++)
                    {
                        Item skillPtr;

                        if((skillPtr = GameCanvas.createItem(GameCanvas.accessValue(game.stockList,i,1,0,null,false))) instanceof Monster)
                        {
                            player.randomizeStats(skillPtr);
                            player.addItem(skillPtr);
                        }
                    }
                    CatMID.canvas.gameState.writeSaveRecord();
                }
                break;
            case 11 :

                // Dialog 11 is offered only while unlock bit 8 is clear.
                if((GameCanvas.unlockFlags >> 8 & 0x1) == 0)
                    DialogCanvas.getInstance().show(CatMID.canvas,0,GameCanvas.skipLines(CatMID.canvas.strings[35],12),GameCanvas.skipLines(CatMID.canvas.strings[35],13),11);

                break;

        }
    }

    /**
     * Code 1 saves and reports the result, 2 restores when a save exists, and 4 asks to exit and
     * either releases resources or returns to screen 101; menu mode is reset afterwards for every
     * code.
     */
    final void onSoftKey(int code)
    {

        switch(code)
        {
            case 1:
                if(writeSaveRecord())
                    game.showMessage(GameCanvas.skipLines(game.strings[4],4),null);
                else
                    game.showMessage(GameCanvas.skipLines(game.strings[4],5),null);
                break;

            case 2:
                if(hasSaveRecord())
                    restoreGame(true);
                else
                    game.showMessage(game.getDataString(10,-1),null);
                break;

            case 4:
                if(confirmExit())
                    releaseResources();
                else
                    game.setScreen((byte) 101);
                break;
        }
        game.setMenuMode((byte) -1);
    }

    /**
     * Drops the tile cache, releases icons and the map, loads the title panels and switches to
     * screen 100, reporting progress along the way; a null buffer makes the next paint rebuild the
     * cache.
     */
    public final void releaseResources()
    {
        game.setProgress(2);

        buffer = null;

        game.setProgress(20);

        game.releaseLayer(game.iconSprites);

        game.setProgress(35);
        game.releaseMap(this);

        game.setProgress(50);
        game.loadLayer(1, game.titlePanels, true);

        game.setProgress(70);
        game.setScreen((byte) 100);

        game.setProgress(100);

        game.menuCursor = 0;

        System.gc();

        game.setProgress(-1);
    }

    /**
     * Advances one frame and returns false, except true while firstLaunch is set. Stat 0 drives
     * the flow: 2 runs entry scripts and falls into 1, 1 runs per-visit scripts and falls into 3,
     * 3 starts music and sets 4 for normal play, and 5 returns at once. Afterwards stats 4 and 5
     * count down and the screen is redrawn when dirty.
     */
    final boolean update(int input)
    {
        if(firstLaunch)
            return true;
        // Frame counter, also read by the ending scroll in paint.
        counters[0]++;
        int state = getStatValue(0,0,false);

        // First frame after a map load or restore: shakes the screen, clears loading so paint
        // resumes, and clears input.
        if(loading)
        {
            game.shakeScreen(-1);
            loading = false;
            game.shakeScreen(1);
            game.resetInput();
        }

        switch(state)
        {
            case 2 :
                playMapEvent(0, true);
            	notifyUnits(0,0);
                // falls through
            case 1 :
                playMapEvent(1, true);

            	notifyUnits(1, 0);
            	
                // Block 1, when present, runs its type-1 and type-13 codes with its own map flag
                // as index.
                if(scriptCodes.length > 1)
                {
                    runScript(scriptCodes[1],1,getTileFlag(-1,1,0,false),0,scriptMessages[1], null);
                    runScript(scriptCodes[1],13,getTileFlag(-1,1,0,false),0,scriptMessages[1], null);
                }
                // The four skill timers restart on each map entry.
                for(int j = 0;j < 4;j++)
                    Timers.reset(j);
                // Values 1, 2 and 4 ask for tile repaint, sprite rebuild and a flush.
                dirtyFlags |= 1 | 2 | 4;
                // falls through
            case 3 :
                getStatValue(0,4,true);
                game.startMusic();
                counters[4] = 0;
                break;

            case 4 :
            	// In the ending the player only idles; input -7 exits once more than 50 frames
            	// have passed, the same point at which paint shows the exit prompt.
            	if(currentScript == 100)
                {
                    player.moveOrAttack(-1, 0);
                    if(counters[0] > 50 && input == -7)
                        releaseResources();
                    break;
                }
                else if(!player.moveOrAttack(-1,input))
                {
                    player.autoRecover();
                    {
                        for(int i = 0;i < 4;i++)
                        {
                            // Slot i stops being blocked once its timer exceeds skills[i][1].
                            if(Timers.elapsed(i) > player.skills[i][1] && Unit.blocked[i])
                                Unit.blocked[i] = false;
                            timers[i] = Timers.elapsed(i);
                        }
                    }

                    FloatText.update();
                    
                    // Every unit then gets action -1 with the frame's input, unless an actor
                    // returns true first.
                    notifyUnits(-1,input);
                }
                else
                    return false;
                break;

            case 5 :
                return false;
        }
        int checkIndex = 4;

        // Counts stats 4 and 5 down by one per frame; reaching 0 runs type-8 codes, from
        // game.intTable for 4 and from block 0 for 5. A stat set to 3 fires on the third frame.
        while(checkIndex <= 5)
        {
            int timer = getStatValue(checkIndex,0,false);

            if(timer > 0)
            {
                getStatValue(checkIndex,--timer,true);

                if(timer <= 0)
                    playMapEvent(8,checkIndex == 5);
            }
            checkIndex++;
        }

        if(dirtyFlags != 0)
        {
            // Rebuild order does not affect drawing, since addSprite keeps depth order.
            if((dirtyFlags & 2) != 0)
            {
                visibleSprites.removeAllElements();
                addSprite(player);
                for(int i = 0;i < actors.size();i++)
                    addSprite((Unit)actors.elementAt(i));
                for(int i = 0; i < drops.size(); i++)
                    addSprite((Unit) drops.elementAt(i));
                for(int i = 0;i < monsters.size();i++)
                    addSprite((Unit)monsters.elementAt(i));
            }
            game.flushScreen();
        }
        return false;
    }

    /**
     * True whenever stat 0 is not 4, the normal play state.
     */
    protected final boolean isRunning()
    {
        if(getStatValue(0,0,false) != 4)
            return true;

        return false;
    }

    /**
     * Starts a new game: clears all map flags, state bits and counters, which also zeroes every
     * packed stat, resets equipment records and the player, clears firstLaunch and sets stat 0 to
     * 4. The global type-0 codes then run; a map load among them sets stat 0 to 2 through loadMap,
     * since every map is unvisited again.
     */
    final boolean resetGame()
    {
        for(int i = 0;i < mapFlags.length;i++)
        {
            mapFlags[i] = null;
        }

        for(int i = 0;i < stateBits.length;i++)
        {
            stateBits[i] = 0;
        }

        for(int i = 0;i < counters.length;i++)
        {
            counters[i] = 0;
        }

        for(int i = 0; i<EquipTable.records.length;i++)
            EquipTable.records[i].transfer(7,0, null, true);
        
        player.reload();

        currentScript = -1;

        firstLaunch = false;

        getStatValue(0,4,true);

        this.playMapEvent(0,false);

        return true;
    }


    /**
     * Asks with data string 8 and returns the answer.
     */
    static boolean confirmExit()
    {
        if(game.confirm(game.getDataString(8, -1)))
            return true;
        return false;
    }

    /**
     * Asks with data string 9 and returns the answer.
     */
    static boolean confirmNewGame()
    {
        if(game.confirm(game.getDataString(9, -1)))
            return true;
        return false;
    }

    /**
     * A save exists when its store opens without being created; the store is closed again and
     * errors on closing are ignored.
     */
    public static final boolean hasSaveRecord()
    {
        RecordStore rm = null;

        try
        {
            rm = RecordStore.openRecordStore(saveStoreName,false);
        }
        catch(Exception e2)
        {
            return false;
        }

        try
        {
            if(rm != null)
                rm.closeRecordStore();
        }
        catch(Exception e3)
        {}
        return true;
    }

    /**
     * Deletes record 1 when it is the only one, then the whole store; errors are ignored.
     */
    public static final void deleteSaveRecord()
    {
        if(!hasSaveRecord())
            return;

        try
        {
            RecordStore rm = RecordStore.openRecordStore(saveStoreName,false);

            if(rm.getNumRecords() == 1)
                rm.deleteRecord(1);

            rm.closeRecordStore();
            RecordStore.deleteRecordStore(saveStoreName);
        }
        catch(Exception e1)
        {}
    }

    /**
     * Writes unlockFlags and then each DialogCanvas.stats value as ints into record 1 of a
     * separate store, replacing it when present; readSaveRecord reads them in the same order, so
     * both ends rely on stats having the same length. Errors are ignored.
     */
    public static void saveGame() {
        try {
            RecordStore tlSaveRs = RecordStore.openRecordStore("tianlong", true);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);

            dos.writeInt(GameCanvas.unlockFlags);

            for (int i = 0; i < DialogCanvas.stats.length; i++) {
                dos.writeInt(DialogCanvas.stats[i]);
            }
            byte[] raw_datas = bas.toByteArray();


            if (tlSaveRs.getNumRecords() > 0){
                tlSaveRs.setRecord(1, raw_datas, 0, raw_datas.length);
            }
            else{
                tlSaveRs.addRecord(raw_datas, 0, raw_datas.length);
            }
            System.out.println("    saveData");
            bas.close();
            tlSaveRs.closeRecordStore();
        } catch (Exception e) {}
    }
    /**
     * Reads the record written by saveGame; with no record the current values stay, and an error
     * keeps the values read up to it.
     */
    private static void readSaveRecord() {
        try {
            RecordStore tlSaveRs = RecordStore.openRecordStore("tianlong", true);
            
            System.out.println(tlSaveRs.getNumRecords());
            if (tlSaveRs.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(tlSaveRs.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);

                GameCanvas.unlockFlags = dis.readInt();

                for (int i = 0; i < DialogCanvas.stats.length; i++) {
                    DialogCanvas.stats[i] = dis.readInt();
                }

                dis.close();
                bais.close();
            }
            tlSaveRs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Saves in this order: music flag, counters, each map's flag length and bytes (0 for an unused
     * map), one byte per equipment record, state bits, the player, every non-Npc actor,
     * currentScript, then the script section. Map flag lengths and currentScript are bytes, so
     * they must fit in a signed byte. Returns false when no map is loaded or the store cannot be
     * written.
     */
    private boolean writeSaveRecord()
    {
        RecordStore rs = null;

        if(mapGrid == null)
            return false;

        boolean rtn = false;
        byte[] raw = null;
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bas);

        try
        {
            try
            {
                dos.writeBoolean(musicOn);
                game.writeArray(dos,counters,1);

                for(int i = 0;i < mapFlags.length;i++)
                {
                    if(mapFlags[i] == null)
                        dos.writeByte(0);
                    else
                    {
                        dos.writeByte(mapFlags[i].length);
                        dos.write(mapFlags[i]);
                    }
                }
                for(int i = 0;i < EquipTable.records.length;i++)
                    dos.writeByte(EquipTable.records[i].transfer(7,0,null,false));
                game.writeArray(dos,stateBits,1);

                player.save(dos);
                
                for(int i = 0;i < actors.size();i++)
                {
                    Unit unit;
                    if(!((unit = ((Unit)actors.elementAt(i))) instanceof Npc))
                    {
                        ((Unit)actors.elementAt(i)).save(dos);
                    }
                }

                dos.writeByte(currentScript);

                // Script section: block count, a -1 placeholder for block 0, then for each later
                // block its number when it holds an action-14 code whose particular flag equals
                // the current map's flag for that block, else -1.
                if(scriptCodes != null)
                {
                    dos.writeByte(scriptCodes.length);
                    dos.writeByte(-1);
                    for(int i = 1;i < scriptCodes.length;i++)
                    {
                        int j = 0;

                        if(scriptCodes[i] != null)
                        {
                            for(int j1 = 0;j1 < scriptCodes[i].length;j1++)
                            {
                                if((scriptCodes[i][j1] >> 20 & 0xf) != 14 || mapFlags[getStatValue(2,0,false)][i] != (scriptCodes[i][j1] >> 24 & 0x7))
                                {
                                    j++;
                                    continue;
                                }

                                dos.writeByte(i);
                                break;
                            }
                        }

                        if(scriptCodes[i] == null || j == scriptCodes[i].length)
                            dos.writeByte(-1);
                    }
                }
                // The old store is deleted so the new one holds a single record; if writing
                // throws, the exception is swallowed and the bytes written up to that point are
                // stored.
                RecordStore.deleteRecordStore(saveStoreName);
            }
            catch(Exception excep)
            {
                excep = null;
            }

            dos.close();

            raw = bas.toByteArray();
            rs = RecordStore.openRecordStore(saveStoreName,true);
            rs.addRecord(raw,0,raw.length);
            rs.closeRecordStore();
            rtn = true;
        }
        catch(Exception e1)
        {
            e1 = null;
        }

        return rtn;
    }

    /**
     * Loads the first non-empty save record, reading fields in the order writeSaveRecord wrote
     * them. loadMap with col -1 rebuilds the saved map's units while keeping the position just
     * read into the player, and saved actors are read into the rebuilt list, so they must come
     * back in the same grid order. Marked blocks run their type-1 codes, the view centres on the
     * player and stat 0 becomes 3, skipping the entry scripts that 1 and 2 run.
     */
    final boolean restoreGame(boolean test)
    {
        if(test)
        {
            // When test is set and the confirm question is answered no, nothing is loaded and true is returned.
            if(!game.confirm(game.getDataString(6,-1)))
                return true;
        }
        game.releaseMap(this);

        boolean rtn = false;
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        byte[] raw = null;

        try
        {
            // Holds paint off until the next update.
            loading = true;
            rs = RecordStore.openRecordStore(saveStoreName,true);
            int recordID = 1;
            while(recordID < rs.getNextRecordID())
            {
                if(rs.getRecordSize(recordID) <= 0)
                {
                    recordID++;
                    continue;
                }
                raw = rs.getRecord(recordID);
                if(raw == null)
                {
                    recordID++;
                    continue;
                }
                bais = new ByteArrayInputStream(raw,0,raw.length);
                dis = new DataInputStream(bais);

                try
                {
                    musicOn = dis.readBoolean();
                    counters = (int[])game.readArray(dis,0,1);
                    for(int i = 0;i < mapFlags.length;i++)
                    {
                        byte codeLength = 0;
                        
                        if((codeLength = dis.readByte()) == 0)
                        {
                            mapFlags[i] = null;
                        }
                        else
                        {
                            mapFlags[i] = new byte[codeLength];
                            dis.read(mapFlags[i]);
                        }
                    }
                    for(int i = 0;i < EquipTable.records.length;i++)
                    {
                        EquipTable.records[i].transfer(7,dis.readByte(),null,true);
                    }
                    stateBits = (int[])game.readArray(dis,0,1);
                    player.load(dis);

                    // counters was just read, so stat 2 gives the saved map.
                    if(loadMap(getStatValue(2,0,false),-1,-1,0))
                    {
                        // Npc actors were not written, so none is read.
                        for(int i = 0;i < actors.size();i++)
                            if(!(actors.elementAt(i) instanceof Npc))
                                ((Unit)actors.elementAt(i)).load(dis);
                        currentScript = dis.readByte();

                        try
                        {
                            byte scriptNum;

                            if(scriptCodes != null && (scriptNum = dis.readByte()) > 0)
                            {
                                dis.readByte();
                                for(int i = 1;i < scriptCodes.length;i++)
                                {
                                    if((dis.readByte()) == -1)
                                    {
                                        continue;
                                    }
                                    // runScript runs every code of the block, so the block runs once.
                                    runScript(scriptCodes[i],1,getTileFlag(-1,i,0,false),getTileFlag(-1,0,0,false),scriptMessages[i], null);
                                }
                            }
                        }
                        catch(Exception excep)
                        {
                            excep = null;
                        }

                        scrollTo(player.position[0],player.position[1],false,true);
                        getStatValue(0,3,true);
                        rtn = true;
                        firstLaunch = false;
                    }
                }
                catch(Exception excep)
                {
                    excep = null;
                }
                dis.close();
                dis = null;
                // Only the first readable record is used.
                break;
            }
            rs.closeRecordStore();
        }
        catch(Exception excep)
        {
            excep = null;
        }
        return rtn;
    }

    /**
     * Returns 0 to range-1 for a positive range and 0 for range 0; a negative range leaves the
     * absolute value unreduced.
     */
    protected final int randomInt(int range)
    {
        int abs = Math.abs(random.nextInt());

        if(range > 0)
            abs %= range;
        if(range == 0)
            abs = 0;

        return abs;
    }

    /**
     * Returns min to max-1: 90 and 110 give 90 to 109.
     */
    protected final int randomBetween(int min, int max)
    {
        return randomInt(max - min) + min;
    }

    /**
     * Skips drawing while loading. When dirty values 1 or 2 are set it brings the tile cache up to
     * date, copies it to the screen and draws the sprites; it then draws either the ending text or
     * the player's own drawing and float texts, clearing dirtyFlags only in the latter case.
     */
    final void paint(Graphics graphics)
    {
        if(loading)
            return;

        if((dirtyFlags & 3) != 0)
        {
            // left and top are the map pixel at the screen's top-left corner.
            int left = -viewState[6];
            int top = -viewState[7];
            drawCount = 0;

            // the tile cache wraps around in both directions
            if(buffer == null)
            {
                cellWidth = tileSize[0];
                cellHeight = tileSize[1];
                cellHalfW = (short)(cellWidth / 2);
                cellHalfH = (short)(cellHeight / 2);
                // The cache holds one more cell than the screen needs each way: a 240-pixel screen
                // with 24-pixel cells needs 10 columns and gets 264 pixels, a 250-pixel screen
                // needs 11 and gets 288.
                viewCols = GameCanvas.screenWidth / cellWidth + (GameCanvas.screenWidth % cellWidth == 0 ? 0 : 1);
                viewRows = GameCanvas.screenHeight / cellHeight + (GameCanvas.screenHeight % cellHeight == 0 ? 0 : 1);
                bufferWidth = (short)((GameCanvas.screenWidth / cellWidth + 1 + (GameCanvas.screenWidth % cellWidth == 0 ? 0 : 1)) * cellWidth);
                bufferHeight = (short)((GameCanvas.screenHeight / cellHeight + 1 + (GameCanvas.screenHeight % cellHeight == 0 ? 0 : 1)) * cellHeight);
                // Tile drawing clips to the cache, not the screen, from here on.
                clipBounds = new short[4];
                clipBounds[0] = 0;
                clipBounds[1] = 0;
                clipBounds[2] = bufferWidth;
                clipBounds[3] = bufferHeight;
                buffer = Image.createImage(bufferWidth, bufferHeight);
                bufferGraphics = buffer.getGraphics();
                bufferValid = false;
            }

            startCol = left / tileSize[0];
            endCol = startCol + viewCols;
            startRow = top / tileSize[1];
            endRow = startRow + viewRows;

            if(!bufferValid)
            {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
                drawTiles(bufferGraphics, startCol, startRow, endCol, endRow);
                cacheStartX = startCol;
                cacheStartY = startRow;
                cacheEndX = endCol;
                cacheEndY = endRow;
                bufferValid = true;
            }

            // After a horizontal move only the entering columns are drawn: from cached 3 to 13 to
            // now 4 to 14, column 14 alone is drawn, into the slot column 3 used.
            if(cacheStartX != startCol)
            {
                if(cacheStartX < startCol)
                {
                    tmpStart = cacheEndX + 1;
                    tmpEnd = endCol;
                }
                else
                {
                    tmpStart = startCol;
                    tmpEnd = cacheStartX - 1;
                }
                drawTiles(bufferGraphics, tmpStart, startRow, tmpEnd, endRow);
                cacheStartX = startCol;
                cacheEndX = endCol;
            }

            // Vertical moves do the same for rows, across the new column range.
            if(cacheStartY != startRow)
            {
                if(cacheStartY < startRow)
                {
                    tmpStart = cacheEndY + 1;
                    tmpEnd = endRow;
                }
                else
                {
                    tmpStart = startRow;
                    tmpEnd = cacheStartY - 1;
                }
                drawTiles(bufferGraphics, startCol, tmpStart, endCol, tmpEnd);
                cacheStartY = startRow;
                cacheEndY = endRow;
            }

            // The screen covers one cache region or wraps at the right, bottom, or both edges;
            // with a 264-pixel cache and a 240-pixel screen, left 250 gives 250 and 226, so 14
            // pixel columns come from x 250 and the other 226 from x 0.
            wrapLeft = left % bufferWidth;
            wrapTop = top % bufferHeight;
            wrapRight = (left + GameCanvas.screenWidth) % bufferWidth;
            wrapBottom = (top + GameCanvas.screenHeight) % bufferHeight;

            if(wrapRight > wrapLeft)
            {
                if(wrapBottom > wrapTop)
                {
                    drawTileRect(graphics, wrapLeft, wrapTop, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0);
                }
                else
                {
                    drawTileRect(graphics, wrapLeft, wrapTop, GameCanvas.screenWidth, GameCanvas.screenHeight - wrapBottom, 0, 0);
                    drawTileRect(graphics, wrapLeft, 0, GameCanvas.screenWidth, wrapBottom, 0, 0 + GameCanvas.screenHeight - wrapBottom);
                }
            }
            else if(wrapBottom > wrapTop)
            {
                drawTileRect(graphics, wrapLeft, wrapTop, GameCanvas.screenWidth - wrapRight, GameCanvas.screenHeight, 0, 0);
                drawTileRect(graphics, 0, wrapTop, wrapRight, GameCanvas.screenHeight, GameCanvas.screenWidth - wrapRight, 0);
            }
            else
            {
                drawTileRect(graphics, wrapLeft, wrapTop, GameCanvas.screenWidth - wrapRight, GameCanvas.screenHeight - wrapBottom, 0, 0);
                drawTileRect(graphics, wrapLeft, 0, GameCanvas.screenWidth - wrapRight, wrapBottom, 0, 0 + GameCanvas.screenHeight - wrapBottom);
                drawTileRect(graphics, 0, wrapTop, wrapRight, GameCanvas.screenHeight - wrapBottom, GameCanvas.screenWidth - wrapRight, 0);
                drawTileRect(graphics, 0, 0, wrapRight, wrapBottom, GameCanvas.screenWidth - wrapRight, 0 + GameCanvas.screenHeight - wrapBottom);
            }

            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            if(mapGrid != null)
            {
                cellToPixel(viewState[4] - 1, viewState[3], viewState);

                // All sprite bodies are drawn before any effects, so effects appear over every
                // body.
                for(int i = 0;i < visibleSprites.size();i++)
                    ((Unit)visibleSprites.elementAt(i)).draw(graphics, viewBounds);
                for(int i = 0;i < visibleSprites.size();i++)
                    ((Unit)visibleSprites.elementAt(i)).drawEffect(graphics, viewBounds);
            }
        }

        // Ending mode: the text scrolls up one pixel per update inside the lower half of the
        // screen and restarts from counter 51 once it passes the top limit; past 50 frames the
        // prompt is shown bottom right.
        if(currentScript == 100)
        {
            graphics.setColor(-1);
            int textY;

            if((textY = GameCanvas.screenHeight - 10 - counters[0]) < GameCanvas.screenHeight / 2 - GameCanvas.splitLines(game.strings[31]).length * game.lineHeight)
            {
                counters[0] = 51;
                textY = GameCanvas.screenHeight - 10 - counters[0];
            }
            graphics.setClip(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
            game.drawLines(graphics, GameCanvas.splitLines(game.strings[31]), 0, textY);

            if(counters[0] > 50)
            {
                graphics.drawString(game.strings[32], GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
        }
        else
        {
            player.draw(graphics);
            FloatText.render(graphics);
            dirtyFlags = 0;
        }
    }

    /**
     * Reads or writes one byte of a map's flags, using the current map when mapIndex is negative
     * and creating the flags on first use. An index outside the array reads as 8 even when
     * setting; a write returns 0.
     */
    final byte getTileFlag(int mapIndex, int index, int flag, boolean set)
    {
        if(mapIndex < 0)
            mapIndex = getStatValue(2,0,false);

        byte[] tiles = null;

        if((tiles = mapFlags[mapIndex]) == null)
            tiles = createTileFlags(mapIndex);
        if(index < 0 || index >= tiles.length)
            return 8;

        if(tiles == null)
            return 0;

        if(set)
        {
            tiles[index] = (byte) flag;
            return 0;
        }
        else
        {
            return tiles[index];
        }
    }

    // values 0-3 are bytes packed in counters[1], higher ones are shorts packed in counters[2]
    final int getStatValue(int statsIndex,int segment,boolean set)
    {
        int value = 0;

        // Stats 0 to 3 use bits 8n to 8n+7 of counters[1]. Java masks int shift counts to 5 bits,
        // so for stats 4 and 5 the shifts 64 and 80 act as 0 and 16: stat 4 is the low half of
        // counters[2] and stat 5 the high half. Writes do not mask the value, so it must fit its
        // field.
        if(set)
        {
            if(statsIndex < 4)
            {
                segment <<= statsIndex << 3;
                counters[1] &= ~(0xff << (statsIndex << 3));
                counters[1] |= segment;
            }
            else
            {
                segment <<= statsIndex << 4;

                counters[2] &= ~(0xffff << (statsIndex << 4));
                counters[2] |= segment;
            }
        }
        else
        {
            // Example: counters[1] = 0x00030204 reads stat 0 as 4, stat 1 as 2 and stat 2 as 3.
            if(statsIndex < 4)
            {
                value = counters[1] >> (statsIndex << 3) & 0xff;
            }
            else
            {
                value = counters[2] >> (statsIndex << 4) & 0xffff;
            }
        }
        return value;
    }
}
