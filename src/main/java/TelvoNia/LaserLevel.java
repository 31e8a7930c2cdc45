/*
 * Runs one level of a tile puzzle for a MIDP phone. It loads packed level grids, moves a tank
 * across the board, turns turret shots into markers that move one cell at a time and reflect off,
 * push or destroy objects, keeps a five-slot undo ring, scores a finished level against par, and
 * draws the visible part of the map with Nokia DirectGraphics rotations. Each board cell is a
 * short: its low byte indexes floorTypes and its high byte is a 1-based objectTypes id, and the
 * game methods read and write that one tiles grid. tryMove moves the tank and may queue shots
 * through fireLaser, and advanceMarkers steps every queued shot by one cell per call. isBusy stays
 * true while a shot or a conveyor slide is pending, and pendingState reports the outcome.
 */
package TelvoNia;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all per-level state in fields, so startLevel must run before any method that reads tiles
 * or cursor; the constructor does this with level 1.
 */
public class LaserLevel
{
    /**
     * Strip of floor frames, tileSize pixels tall, pointing at either the large or the small strip
     * chosen by setSmallMode.
     */
    private Image mapImage;
    private Image mapLargeImage;
    private Image mapSmallImage;
    /**
     * Strip of object frames (tank, turrets, mirrors and the rest) drawn over the floor; it is
     * switched together with mapImage.
     */
    private Image dataImage;
    private Image dataLargeImage;
    private Image dataSmallImage;
    /**
     * Sprite sheet passed to the constructor; its height sets spriteSize, and drawSprite cuts
     * square frames from it.
     */
    private Image tileSprites;
    /**
     * Width and height of one board cell in pixels, taken from the height of mapImage. It changes
     * with setSmallMode, and every pixel-to-tile conversion depends on it.
     */
    private int tileSize;
    private int levelNumber;
    private int spriteSize;
    /**
     * Running total across levels; addScore adds computeScore for the level just finished, and
     * only resetScore clears it.
     */
    private int score;
    
    /**
     * Counts the paints in which the tank's cell was drawn; paint uses its value modulo 10 to
     * blink the tank in small mode.
     */
    private int blinkCounter = 0;
    private int idleCounter = 0; //Counts scroll ticks without a new target
    
    /**
     * Selects the small image strips; startLevel always sets it back to false.
     */
    boolean smallMode = false;

    private static final byte HINT_SHIFT = 2;
    /**
     * Fixed size of the markers pool; queueMarker returns false when all of these slots are
     * active.
     */
    private static final byte MAX_MARKERS_PER_LEVEL = 20;
    
    /**
     * One row per level, indexed by level number minus 1, giving the tank's starting column, row
     * and facing. The facing is a direction plus 5, so 6 starts facing up (1) and 9 starts facing
     * right (4).
     */
    private byte levelStarts[][]={
        //{start x,start y,facing}
        {7,15,6},
        {4,15,6},
        {14,0,6},
        {15,14,6},
        {6,3,6},
        {7,9,9},
        {1,14,6},
        {13,14,6},
        
        {0,15,6},
        {15,15,6},
        {12,15,6},
        {7,15,6},
        
        {9,15,6},
        {0,15,6},
        {1,12,6},
        {8,8,6},
        
        {7,15,6},
        {7,13,6},
        {2,15,6},
        {7,15,6}
    };
    
    /**
     * Par move counts per level, indexed by level number minus 1; computeScore compares the
     * player's counts with these, with bonus moves counting double.
     */
    private short[][] levelPar={
        //{par moves,par bonus moves}
        {29,9},
        {276,72},
        {62,23},
        {294,135},
        
        {451,197},
        {137,82},
        {140,65},
        {118,51},
        
        {78,43},
        {123,90},
        {96,50},
        {232,98},
        
        {285,81},
        {262,137},
        {62,36},
        {346,74},
        
        {277,51},
        {65,20},
        {1209,388},
        {300,100}
    };
    
    private int[] cursor;    //{x,y,facing sprite}
    /**
     * Tank position and facing saved by pushUndo, one row per undo slot, parallel to undoTiles.
     */
    private int[][] undoCursors;
    
    /**
     * tryMove sets it to 1 when the tank enters the goal; resetState returns it to 0.
     */
    private int pendingState=0; //-1=tank destroyed
    /**
     * Chooses which counter pushUndo increments: moveCounts[1] when true, moveCounts[0] when
     * false.
     */
    private boolean bonusFlag;
    /**
     * The live board, indexed [row][column]. The low byte of a cell indexes floorTypes, and the
     * high byte is a 1-based objectTypes id, with 0 meaning no object. For example, 0x0E03 is a
     * mirror (id 14) standing on floor entry 3, a conveyor.
     */
    private short[][] tiles;
    
    /**
     * Board copies in a ring of MAX_UNDO slots, as [slot][row][column], sized by loadLevel to the
     * current level.
     */
    private short[][][] undoTiles;
    /**
     * Normal and bonus move totals stored with each snapshot.
     */
    private int[][] undoCounts;
    /**
     * {normal moves, bonus moves} for the current level, zeroed by loadLevel.
     */
    private int[] moveCounts;
    
    private int undoHead;//Next slot of the undo ring buffer
    /**
     * Number of snapshots popUndo can step back through, kept between 0 and MAX_UNDO.
     */
    private int undoDepth;
    
    private boolean dirty;// whether a screen refresh has been queued
    /**
     * Browsing cursor cell, kept apart from the tank's position in cursor; moveCursor moves it and
     * scrolls the view to it.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Screen position in pixels of the map's top-left corner. It is zero or negative while the map
     * is scrolled, and positive when scrollTo centres a map smaller than the screen.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Visible cell range computed by updateViewport: the first column and first row are inclusive,
     * the end column and end row exclusive.
     */
    private int firstColumn;
    private int firstRow;
    private int endColumn;
    private int endRow;
    /**
     * Modes for moveCursor: snap to the tank, step the column, or step the row.
     */
    static final int MODE_RESET = 0;
    static final int MODE_HORIZONTAL = 1;
    static final int MODE_VERTICAL = 2;
    
    /**
     * Directions as stored in markers[][2] and slideDirection; tryMove and advanceMarkers use the
     * literals 1 to 4 for up, left, down and right.
     */
    private static final int DIR_NONE=0;
    private static final int DIR_UP=1;
    private static final int DIR_LEFT=2;
    private static final int DIR_DOWN=3;

    /**
     * Tile kinds, stored in the third column of the floorTypes and objectTypes rows.
     */
    private static final int TILE_WALL=1;
    private static final int TILE_GOAL=2;
    private static final int TILE_CONVEYOR=3;
    private static final int TILE_STONE=4;
    private static final int TILE_BLOCK=5;
    private static final int TILE_TANK=6;
    private static final int TILE_TURRET=7;
    private static final int TILE_MIRROR=8;
    private static final int TILE_ROTATING_MIRROR=9;
    private static final int TILE_WRECK = 10;
    /**
     * Number of levels; levelStarts and levelPar each hold this many rows.
     */
    private static final int MAX_LEVELS = 20;
    /**
     * Highest level started so far; startLevel raises it and saveState persists it.
     */
    private int maxLevel=1;
    /**
     * Set by tryMove when the tank steps; paint consumes it to snap the camera back to the tank.
     */
    private boolean moved=false;
    /**
     * Cell the camera is centred on, as last chosen by scrollTo; hasMoved compares it with the
     * tank's position.
     */
    private int targetX;
    private int targetY;

    /**
     * Number of undo slots in the ring.
     */
    private static final int MAX_UNDO = 5;

    private int[][] pendingMarkers={{-1,-1},{-1,-1},{-1,-1}};
    private int [][] markers = new int[MAX_MARKERS_PER_LEVEL][4];//{x,y,direction,visible}
    /**
     * Direction 1 to 4 in which a conveyor is pushing the tank, or 0 when no slide is pending.
     */
    private int slideDirection = 0;
    /**
     * Cleared by cancelMove so that updateSlideState(false) does not start a new slide; resetState
     * and setBonusFlag set it again.
     */
    private boolean canSlide = true;
    
    /**
     * Floor kinds indexed by a cell's low byte. sheetOffset picks the frame in mapImage and
     * rotation is applied when drawing, so the four conveyor entries share frame 3 and differ only
     * in angle.
     */
    private int[][] floorTypes={{0,0,0},{1,0,TILE_WALL},{2,0,TILE_GOAL},{3,0,TILE_CONVEYOR},{3,90,TILE_CONVEYOR},{3,180,TILE_CONVEYOR},{3,270,TILE_CONVEYOR}};//{sheetOffset,rotation,type}
    /**
     * Object kinds indexed by a cell's high byte minus 1. Entries with the same sheetOffset are
     * one frame in four rotations: ids 6 to 9 are the tank, 10 to 13 turrets, 14 to 17 mirrors and
     * 18 to 21 rotating mirrors. Id 22 is the wreck left by a destroyed turret.
     */
    private int[][] objectTypes={{0,0,1},{1,0,2},{2,0,3},{3,0,4},{4,0,5},{5,0,6},{5,90,6},{5,180,6},{5,270,6},{6,0,7},{6,90,7},{6,180,7},{6,270,7},{7,0,8},{7,90,8},{7,180,8},{7,270,8},{8,0,9},{8,90,9},{8,180,9},{8,270,9},{9,0,10}};//{sheetOffset,rotation,type}
    /**
     * Source image for the beam pieces that drawFrame cuts out in paintMarkers.
     */
    Image markerImage;

    /**
     * Every level grid read by loadTileData. It is held only during loadLevel, which sets it back
     * to null after copying one level.
     */
    short[][][] levelData;
    
    /**
     * Loads all four map and data strips up front, so setSmallMode only swaps references, then
     * starts level 1. If any image cannot be loaded, the constructor throws.
     */
    public LaserLevel(Image sprites) throws Exception
    {
        mapLargeImage = Image.createImage("/map.png");
        dataLargeImage = Image.createImage("/data.png");
        mapSmallImage = Image.createImage("/map_small.png");
        dataSmallImage = Image.createImage("/data_small.png");
        markerImage = Image.createImage("/frame.png");

        // Must run before startLevel, because scrollTo and the board layout read tileSize.
        setSmallMode(false);
        this.tileSprites=sprites;
        spriteSize=this.tileSprites.getHeight();
        this.score=0;
        startLevel(1);
    }

    /**
     * Swaps the map and object strips together and rereads tileSize from the new map strip.
     * Offsets computed before the swap stay in the old cell size until the next scrollTo.
     */
    void setSmallMode(boolean b) throws Exception
    {
        smallMode = b;
        if(b) //Small MODE
        {
            mapImage = mapSmallImage;
            tileSize=mapImage.getHeight();
            dataImage = dataSmallImage;
        }
        else //Large MODE
        {
            mapImage = mapLargeImage;
            tileSize=mapImage.getHeight();
            dataImage = dataLargeImage;
        }
    }

    /**
     * Writes maxLevel and then levelNumber as two big-endian ints; loadState reads them in the
     * same order, and the two methods must stay in step.
     */
    void saveState(DataOutputStream out) throws Exception
    {
        dirty=true;
        out.writeInt(maxLevel);
        out.writeInt(levelNumber);
    }

    /**
     * Only restores the two numbers and queues a redraw; the board itself is not loaded here.
     */
    void loadState(DataInputStream in) throws Exception
    {
        dirty=true;
        maxLevel=in.readInt();
        levelNumber=in.readInt();
    }

    /**
     * Turns the pixel offset into the range of cells that reach the screen, rounding the end
     * values up so a partly visible cell is included. Example with tileSize 16, offsetX -40 and a
     * screen 128 pixels wide: firstColumn is 40/16 = 2 and endColumn is (128+40+15)/16 = 11, then
     * capped at the map width. A positive offset from a centred map gives a first index of zero or
     * below, which paint skips over.
     */
    private void updateViewport()
    {
        firstColumn=-offsetX/tileSize;
        endColumn=(LoopCanvas.screenWidth-offsetX+tileSize-1)/tileSize;
        if(endColumn > tiles[0].length)
        {
            endColumn=tiles[0].length;
        }

        firstRow=-offsetY/tileSize;
        endRow=(LoopCanvas.screenHeight-offsetY+tileSize-1)/tileSize;
        if(endRow > tiles.length)
        {
            endRow=tiles.length;
        }
    }

    /**
     * Moves the browsing cursor, then scrolls the view to it as a fresh target, which also resets
     * idleCounter. MODE_RESET ignores direction and puts the cursor on the tank; an unknown mode
     * leaves the cursor alone but still scrolls.
     */
    void moveCursor(int mode,int direction)
    {
        switch(mode)
        {
            case MODE_RESET:
                cursorX=cursor[0];
                cursorY=cursor[1];
                break;

            case MODE_HORIZONTAL:
                // MODE_HORIZONTAL steps the column (x) and clamps it to the map width; MODE_VERTICAL
                // does the same for the row.
                cursorX=cursorX+direction;
                if(cursorX < 0)
                {
                    cursorX=0;
                }
                else if(cursorX >= tiles[0].length)
                {
                    cursorX=tiles[0].length - 1;
                }

                break;

            case MODE_VERTICAL:
                cursorY=cursorY+direction;
                if(cursorY < 0)
                {
                    cursorY=0;
                }
                else if(cursorY >= tiles.length)
                {
                    cursorY=tiles.length - 1;
                }
                break;
        }
        scrollTo(cursorX,cursorY,true);
    }

    /**
     * Returns a value about one third of the way from source to target, rounding away from source,
     * so each call moves at least one unit until the target is reached and never overshoots.
     * Examples: 0 towards 9 gives 3, 9 towards 0 gives 9+(-11/3) = 6, 0 towards 1 gives 1, and
     * equal values stay put.
     */
    int easeTowards(int source, int target)
    {
        return (source>target)?(source+(target-source-2)/3):(source+(target-source+2)/3);
    }

    /**
     * True while the camera target differs from the tank's cell, for example while the camera
     * follows a shot or the browsing cursor.
     */
    boolean hasMoved()
    {
        return (targetX != cursor[0] || targetY != cursor[1]);
    }
    /**
     * Picks the camera target cell from its arguments and turns it into a pixel offset. A call
     * with (-1,-1) and moved true is an idle tick; moved false ignores x and y. Any other call
     * takes x and y as the new target.
     */
    void scrollTo(int x,int y,boolean moved)
    {
                if(x==-1&&y==-1&&moved)
                {
                    idleCounter++;
                    if(idleCounter>2) //Idle for more than two ticks: ease back towards the tank
                    {
                        x=easeTowards(targetX, cursor[0]);
                        y=easeTowards(targetY, cursor[1]);
                    }
                    else //Keep the current target for now
                    {
                        x=targetX;
                        y=targetY;
                    }
                }else if(!moved)//Direct jump to the tank
                {
                    x=cursor[0];
                    y=cursor[1];
                }else//moved recently
                {
                    idleCounter=0;
                }
                targetX = x;
                targetY = y;
                //Calculates ideal viewport.
                offsetX=-(x*tileSize-LoopCanvas.screenWidth/2);
                offsetY=-(y*tileSize-LoopCanvas.screenHeight/2);
        
                // Centers the map if it fits the screen, otherwise keeps the viewport inside the map
                if(LoopCanvas.screenWidth >= tiles[0].length*tileSize)
                {
                    offsetX=(LoopCanvas.screenWidth-tiles[0].length*tileSize)/2;
                }
                else if(offsetX > 0)
                {
                    offsetX=0;
                }
                else if(offsetX < -(tiles[0].length*tileSize-LoopCanvas.screenWidth))
                {
                    offsetX=-(tiles[0].length*tileSize-LoopCanvas.screenWidth);
                }
                // Same for the vertical axis
                if(LoopCanvas.screenHeight >= tiles.length*tileSize)
                {
                    offsetY=(LoopCanvas.screenHeight-tiles.length*tileSize)/2;
                }
                else if(offsetY > 0)
                {
                    offsetY=0;
                }
                else if(offsetY < -(tiles.length*tileSize-LoopCanvas.screenHeight))
                {
                    offsetY=-(tiles.length*tileSize-LoopCanvas.screenHeight);
                }
    }

    /**
     * Rereads the whole level file, copies the grid for the given 1-based level into a fresh tiles
     * array, and resets the undo ring and move counts. Every row is allocated with the width of
     * the level's first row: a longer row is cut to that width, and a shorter one makes the copy
     * throw. If loadTileData fails, it swallows the error and levelData stays null, so the
     * indexing here throws a NullPointerException.
     */
    void loadLevel(int level)
    {
        loadTileData();
        tiles=new short[levelData[(level-1)].length][levelData[(level-1)][0].length];
        
        undoTiles=new short[MAX_UNDO][levelData[(level-1)].length][levelData[(level-1)][0].length];
        undoCounts=new int[MAX_UNDO][2];
        moveCounts=new int[2];
        moveCounts[0]=0;
        moveCounts[1]=0;
        undoHead=0;
        undoDepth=0;
        for(int j=0;j<tiles.length;j++){
            for(int i=0;i<tiles[j].length;i++)
            {
                tiles[j][i]=levelData[(level-1)][j][i];
            }
        }
        // Drops the parsed file so only the copied level stays in memory.
        levelData=null;
    }

    /**
     * Clears every shot, any pending slide and the outcome, and re-enables sliding. Level start,
     * undo, tank death and the goal all call it, so no shot in flight survives them. It always
     * returns true.
     */
    boolean resetState()
    {
        dirty=true;
        canSlide=true;
        pendingState=0;
        for(int i=0;i<MAX_MARKERS_PER_LEVEL;i++)
        {
            markers[i][0]= -1;
            markers[i][1]= -1;
            markers[i][2]= 0; //inactive
            markers[i][3]= 0;
        }
        slideDirection=0;
        return true;
    }

    /**
     * True for levels 1 to MAX_LEVELS inclusive.
     */
    boolean isValidLevel(int level)
    {
        return !(level > MAX_LEVELS || level <= 0);
    }

    /**
     * A level number out of range falls back to level 1 instead of failing. The camera then jumps
     * to the tank, the large strips are restored and the browsing cursor is put back on the tank.
     * An exception from setSmallMode is ignored, and the method always returns true.
     */
    boolean startLevel(int level)
    {
        if(level > MAX_LEVELS || level <= 0)
        {
            level=1;
        }
        resetState();
        // The offsets start at zero; the scrollTo call below replaces them.
        this.offsetX=0;offsetY=0;
        this.levelNumber=level;
        if(this.levelNumber > maxLevel)
        {
            maxLevel=levelNumber;
        }
        loadLevel(levelNumber);
        // The cursor array takes its length from the levelStarts row, which holds three entries.
        cursor=new int[levelStarts[levelNumber-1].length];
        undoCursors=new int[MAX_UNDO][cursor.length];
        // The tank starts from levelStarts. The board must already be loaded, since scrollTo reads
        // tiles.
        for(int i=0;i<cursor.length;i++)cursor[i]=levelStarts[levelNumber-1][i];
        scrollTo(-1, -1, false);
        try {
            setSmallMode(false);
            moveCursor(MODE_RESET, 0);
        } catch (Exception ex) {
        }
        return true;
    }

    void pushUndo(boolean count)//False overwrites the last snapshot without counting a move
    {
        // With count false, the head steps back one slot so the newest snapshot is overwritten.
        // The depth drop here and the rise at the end cancel out, except that a depth of 0 stays
        // 0.
        if(!count)
        {
            undoHead=undoHead-1 < 0?undoHead-1+MAX_UNDO:undoHead-1;
            undoDepth--;
        }
        for(int j=0;j<tiles.length;j++){
            for(int i=0;i<tiles[j].length;i++)
            {
                undoTiles[undoHead][j][i]=tiles[j][i];
            }
        }
        for(int i=0;i<cursor.length;i++)undoCursors[undoHead][i]=cursor[i];
        // The counts go up before they are stored, so each slot records totals that include this
        // move. A call with count false leaves the slot's stored counts as they were.
        if(count)
        {
            if(bonusFlag)moveCounts[1]++;else moveCounts[0]++;
            undoCounts[undoHead][0]=moveCounts[0];
            undoCounts[undoHead][1]=moveCounts[1];
        }
        // Advances the head with wrap-around, for example from slot 4 to 0, and caps the depth at
        // MAX_UNDO, so once five snapshots are held the oldest is overwritten.
        undoHead=undoHead+1>=MAX_UNDO? undoHead+1-MAX_UNDO:undoHead+1;
        undoDepth=undoDepth+1>MAX_UNDO? MAX_UNDO:undoDepth+1;
    }

    int getUndoDepth()
    {
        return undoDepth;
    }
    /**
     * Clears shots and slides, steps the head back one slot, and restores the board, the tank and
     * both move counts from that slot.
     */
    void popUndo()
    {
        resetState();
        undoHead=undoHead-1 < 0?undoHead-1+MAX_UNDO:undoHead-1;
        undoDepth=undoDepth-1 < 0? 0:undoDepth-1;
        for(int j=0;j<undoTiles[undoHead].length;j++){
            for(int i=0;i<undoTiles[undoHead][j].length;i++)
            {
                tiles[j][i]=undoTiles[undoHead][j][i];
            }
        }
        for(int i=0;i<undoCursors[undoHead].length;i++)cursor[i]=undoCursors[undoHead][i];
        moveCounts[0]=undoCounts[undoHead][0];
        moveCounts[1]=undoCounts[undoHead][1];
    }

    /**
     * Puts a shot in the first free slot (direction 0) and returns true, or returns false if all
     * slots are busy. An x or y of -1 means the tank's own column or row, and a state of 0 means
     * the tank's facing direction. The visible flag starts at 0, so the shot is not drawn on its
     * starting cell; advanceMarkers sets the flag once the shot moves.
     */
    boolean queueMarker(int x, int y, int state)
    {
        for(int i=0;i<MAX_MARKERS_PER_LEVEL;i++)
        {
            if(markers[i][2]==0)
            {
                markers[i][0]=(x==-1)?cursor[0]:x;
                markers[i][1]=(y==-1)?cursor[1]:y;
                if(state!=0)
                    markers[i][2]=state;
                else
                    markers[i][2]=cursor[2]-5;//cursor[2] holds direction+5
                markers[i][3]=0;
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the current level's score, which reads moveCounts; loading another level zeroes those
     * counts, so this must run before that.
     */
    void addScore()
    {
        score=score+computeScore();
    }
    void resetScore()
    {
        score=0;
    }
    int getScore()
    {
        return score;
    }

    int computeScore()
    {
        // Integer division truncates. Example for level 1 (par 29, bonus par 9): 30 moves and 10
        // bonus moves give (500+50+47-50)/10 = 54.
        int res = (500+levelNumber*50 + //Depends on the level number completed
                (levelPar[levelNumber-1][0]+levelPar[levelNumber-1][1]*2)-(moveCounts[0]+moveCounts[1]*2))/10;
        // Far more moves than par push the sum below zero, and the score is then 0 rather than
        // negative.
        if(res < 0)
            res=0;
        return res;
    }
    void markDirty()
    {
        dirty = true;
    }
    boolean isDirty()
    {
        return dirty;
    }
    int getMoves()
    {
        return moveCounts[0];
    }
    int getBonusMoves()
    {
        return moveCounts[1];
    }

    int getCursorX()
    {
        return cursorX;
    }

    int getCursorY()
    {
        return cursorY;
    }

    /**
     * Map size in pixels at the current tileSize.
     */
    int getViewWidth()
    {
        return tiles[0].length*tileSize;
    }

    int getViewHeight()
    {
        return tiles.length*tileSize;
    }

    int getPendingState()
    {
        return pendingState;
    }
    void setPendingState(int pending)
    {
        pendingState=pending;
    }

    int getLevel()
    {
        return levelNumber;
    }

    int getMaxLevel()
    {
        return maxLevel;
    }

    /**
     * Only changes levelNumber, which computeScore and paintMarkers read; the board is not
     * reloaded.
     */
    void setLevel(int level)
    {
        levelNumber=level;
    }

    /**
     * Bounds check in cell units; the column limit uses the given row's own length.
     */
    private boolean isOutsideMap(int x,int y)
    {
        //True when the position lies outside the map
        if(y<0||y>=tiles.length)
        {
            return true;
        }
        if(x<0||x>=tiles[y].length)
        {
            return true;
        }
        return false;
    }

    /**
     * Takes pixel coordinates, not cell indexes. Only the floor is checked, so objects never count
     * as solid, and a point off the map or on an unknown floor index is not solid. Integer
     * division truncates towards zero, so pixel x from -(tileSize-1) to -1 still maps to column 0.
     */
    boolean isSolidAt(int x,int y)
    {
        int tilex=x/tileSize;
        int tiley=y/tileSize;
        if(isOutsideMap(tilex,tiley))return false;
        int type=tiles[tiley][tilex] & 0xff;

        //Outside the range of possible tiles, return
        if(type>=floorTypes.length){
            return false;
        }
        if(floorTypes[type][2]==TILE_WALL)
        {
            return true;
        }
        return false;

    }

    /**
     * True if any marker slot still has a direction.
     */
    boolean hasMarkers()
    {
        for(int i=0;i<MAX_MARKERS_PER_LEVEL;i++)
        {
            if(markers[i][2]!=0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True while a conveyor slide or any shot is still pending.
     */
    boolean isBusy()
    {
        if(hasPendingMove())
        {
            return true;
        }
        if(hasMarkers())
        {
            return true;
        }
        return false;
    }
    
    boolean hasPendingMove()
    {
        return slideDirection != 0;
    }
    
    /**
     * Handles one step request in direction 1 to 4. It returns true only if the tank changed cell
     * or was destroyed by sliding into a wall. A key that differs from the facing only turns the
     * tank, and a blocked step calls cancelMove, which also ends any slide. After a normal step,
     * the tank's lines of fire are checked and a conveyor under it may start a slide.
     */
    boolean tryMove(int direction)
    {
        if(hasPendingMove())
        {
            // During a slide, an object on the tank's own cell ends the slide.
            if(((tiles[cursor[1]][cursor[0]]>>8)&0xff)>0)
            {
                cancelMove();
                return false;
            }
            // While sliding, the slide's direction replaces the key's, so a slide pushes the tank
            // regardless of the key pressed.
            direction=slideDirection;// forced movement
        }
        if(direction>4||direction<1)
        {
            return false;// not a valid direction
        }
        // cursor[2] holds direction+5. For example, facing up is 6, so pressing left (2) while
        // facing up sets 7 and returns without moving.
        if((cursor[2]-5)!=direction && !hasPendingMove())
        {
            cursor[2]=direction+5;
            return false;// change direction only
        }
        int x=cursor[0];
        int y=cursor[1];
        switch(direction)
        {
            case 1://up
                y--;
                break;

            case 2://left
                x--;
                break;

            case 3://down
                y++;
                break;

            case 4://right
                x++;
                break;
            default:
                return false;
        }
        if(isOutsideMap(x,y))
        {
            cancelMove();
            return false;
        }
        // The low byte is the floor entry, checked against floorTypes before it is used as an
        // index.
        int type=tiles[y][x] & 0xff;
        
        //Outside the range of possible tiles, return
        if(type>=floorTypes.length){
            cancelMove();
            return false;
        }
        //This is a wall, don't process anything else
        if(floorTypes[type][2]==TILE_WALL)
        {
            // Sliding into a wall destroys the tank, while walking into one just stops it.
            if(hasPendingMove())
            {
                resetState();
                pendingState=-1;
                cursor[0]=cursor[1]=-1;//invalid position will cause death
                return true;
            }
            cancelMove();
            return false;
        }
        int objectId=(tiles[y][x]>>8)&0xff;
        // Object ids in the high byte are 1-based indexes into objectTypes, so id 2 reads entry
        // 1, whose type is TILE_GOAL. That is the only kind the tank may enter.
        if(objectId>0)
        {
            if(objectTypes[objectId-1][2]!=TILE_GOAL)//Occupied tile blocks the tank
            {
                cancelMove();//Don't set the cursor position to the new blocked tile
                return false;
            }
        }
        
        cursor[0]=x;
        cursor[1]=y;
        moved=true;
        // Entering the goal ends the move here: pendingState 1 is raised, and neither
        // the line-of-fire check nor the slide check runs.
        if(objectId>0&&objectTypes[objectId-1][2]==TILE_GOAL)
        {
            resetState();
            pendingState=1;
            return true;
        }
        // Shots are queued before the slide check, so a turret in line fires at the cell the tank
        // has just entered.
        fireLaser();
        updateSlideState(false);
        return true;
    }

    /**
     * Ends any slide and blocks new slides from tryMove until resetState or setBonusFlag runs.
     */
    void cancelMove()
    {
        canSlide=false;
        slideDirection=0;
    }

    /**
     * Sets which move counter pushUndo uses and re-enables sliding.
     */
    void setBonusFlag(boolean bonus)
    {
        this.canSlide=true;
        this.bonusFlag=bonus;
    }

    /**
     * Reads the floor under the tank and sets or clears slideDirection. It indexes floorTypes
     * directly, relying on tryMove having checked the floor entry before the tank entered the
     * cell.
     */
    void updateSlideState(boolean afterShots)
    {
        int type=tiles[cursor[1]][cursor[0]] & 0xff;
        // After cancelMove() the slide is not restarted, unless the call comes from advanceMarkers
        // with afterShots set. setBonusFlag() lifts this block again.
        if(!canSlide&&!afterShots)
        {
            return;
        }
        if(floorTypes[type][2]==TILE_CONVEYOR)//Conveyor tile, keeps the tank moving
        {
            // Conveyor floors 3 to 6 map to directions 1 to 4, e.g. type 4 (rotation 90) gives
            // slideDirection 2. A nonzero value keeps hasPendingMove() true until a later move
            // clears it.
            slideDirection = type - 2;
        }
        else
        {
            slideDirection=0;
        }
    }

    /**
     * Scans outwards from the tank along its row and column, one direction at a time. Empty cells
     * and the goal (ids 0 and 2) let the scan continue, and the first other object ends it. If
     * that object is a turret facing the tank, a shot is queued on the turret's cell heading
     * towards the tank. The shot is only queued here; advanceMarkers moves it and detects the hit.
     */
    void fireLaser()
    {
        int x=cursor[0];
        int y=cursor[1];
        //Scan to the left of the tank
        for(int i=x-1;i>=0;i--)
        {
            int objectId=(tiles[y][i]>>8)&0xff;
            int stop=0;
            switch(objectId)
            {
                case 0:
                case 2://The line of fire passes this tile
                    break;
                case 13://Turret facing the tank fires right
                    queueMarker(i, y, 4);
                    stop=1;
                    break;
                default://Anything else blocks the line of fire
                    stop=1;
                    break;
            }
            if(stop!=0)break;
        }
        //Scan to the right of the tank
        for(int i=x+1;i<tiles[y].length;i++)
        {
            int objectId=(tiles[y][i]>>8)&0xff;
            int stop=0;
            switch(objectId)
            {
                case 0:
                case 2://The line of fire passes this tile
                    break;
                case 11://Turret facing the tank fires left
                    queueMarker(i, y, 2);
                    stop=1;
                    break;
                default:
                    stop=1;
                    break;
            }
            if(stop!=0)break;
        }
        //Scan above the tank
        for(int i=y-1;i>=0;i--)
        {
            int objectId=(tiles[i][x]>>8)&0xff;
            int stop=0;
            switch(objectId)
            {
                case 0:
                case 2://The line of fire passes this tile
                    break;
                case 12://Turret facing the tank fires down
                    queueMarker(x, i, 3);
                    stop=1;
                    break;
                default:
                    stop=1;
                    break;
            }
            if(stop!=0)break;
        }
        //Scan below the tank
        for(int i=y+1;i<tiles.length;i++)
        {
            int objectId=(tiles[i][x]>>8)&0xff;
            int stop=0;
            switch(objectId)
            {
                case 0:
                case 2://The line of fire passes this tile
                    break;
                case 10://Turret facing the tank fires up
                    queueMarker(x, i, 1);
                    stop=1;
                    break;
                default:
                    stop=1;
                    break;
            }
            if(stop!=0)break;
        }
    }

    /**
     * Moves every active shot one cell along its direction and applies what it hits. x,y is the
     * next cell and x2,y2 the cell beyond it, where a pushed object lands. It returns false only
     * when a shot reaches the tank, which clears all shots through resetState and sets
     * pendingState to -1. Otherwise, once no shot remains it re-checks the lines of fire, and it
     * may restart a slide.
     */
    boolean advanceMarkers()
    {
        for(int m=0;m<MAX_MARKERS_PER_LEVEL;m++)
        {
            int x=markers[m][0];
            int y=markers[m][1];
            int x2=x;
            int y2=y;
            int dir=markers[m][2];
            if(dir==DIR_NONE)continue;

            //The camera follows the first shot
            if(m==0)scrollTo(x,y,true);
            switch(dir)
            {
                case 1://up
                    y--;
                    y2=y2-2;
                    break;

                case 2://left
                    x--;
                    x2=x2-2;
                    break;

                case 3://down
                    y++;
                    y2=y2+2;
                    break;

                case 4://right
                    x++;
                    x2=x2+2;
                    break;
            }
            if(isOutsideMap(x,y))
            {
                //The shot left the map
                clearMarker(m);
            }else
            {
                //Death Detection begin
                if(x==cursor[0]&&y==cursor[1])
                {
                    //Laser shot AT player marker
                    clearMarker(m);
                    resetState();
                    pendingState=-1;
                    //If you get shot, you're dead
                    return false;
                }
                //Death Detection end
                int tile=(tiles[y][x]>>8)&0xff;
                switch(tile)
                    {
                        // Object id 1 equals TILE_WALL and is the wall entry of objectTypes; the
                        // wall is removed and the shot stops.
                        case TILE_WALL:
                        {
                            tiles[y][x]=(short)(tiles[y][x]&0xff);//Destroy Wall
                            clearMarker(m);
                            break;
                        }
                        // Id 3 and id 22 (the wreck) absorb the shot and stay unchanged.
                        case 3:
                        case 22:
                        {
                            clearMarker(m);//Stops the shot
                            break;
                        }
                        // Id 4 is pushed one cell along the shot. It moves only if the cell beyond
                        // is on the map and empty; otherwise it stays and the shot just stops.
                        case 4:
                        {
                            clearMarker(m);
                            //Push the object one tile further if that tile exists and is free
                            if (!(y2 < 0 || y2 >= tiles.length || x2 < 0 || x2 >= tiles[y2].length))
                            {
                                if (((tiles[y2][x2]>>8) & 0xff) == 0)
                                {
                                    tiles[y][x]=(short)(tiles[y][x]&0xff);
                                    int data = tiles[y2][x2] & 0xff;
                                    switch(floorTypes[data][2])
                                    {
                                        // On a wall floor the object is not placed. The target
                                        // cell's value goes up by one instead, which advances its
                                        // floor entry; for example, entry 1 (TILE_WALL) becomes
                                        // entry 2 (TILE_GOAL).
                                        case TILE_WALL:
                                        {
                                            tiles[y2][x2]++;
                                            break;
                                        }
                                        default:
                                        {
                                            // Otherwise the same id is ORed into the empty high
                                            // byte of the target cell.
                                            tiles[y2][x2]=(short)(tiles[y2][x2] | ((tile)<<8));
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 10://Turret
                        case 11://Turret
                        case 12://Turret
                        case 13://Turret
                        {
                            clearMarker(m);
                            // A turret is hit from the front when the shot travels against its
                            // firing direction, for example a shot going up (1) that meets turret
                            // 12, which fires down.
                            if((dir == 1 && tile == 12 || dir == 2 && tile == 13 ||
                                    dir == 3 && tile == 10 || dir == 4 && tile == 11))
                            {
                                //Hit from the front, the turret is destroyed
                                tiles[y][x]=(short)((tiles[y][x]&0xff) | 0x1600);
                            }else
                            {
                                //Pushed if the next tile exists and is free
                                if (!(y2 < 0 || y2 >= tiles.length || x2 < 0 || x2 >= tiles[y2].length))
                                {
                                    if (((tiles[y2][x2]>>8) & 0xff) == 0)
                                    {
                                        tiles[y][x]=(short)(tiles[y][x]&0xff);
                                        int data = tiles[y2][x2] & 0xff;
                                        switch(floorTypes[data][2])
                                        {
                                            // A turret pushed towards a wall floor is removed from
                                            // its cell and not placed, and the wall cell is left
                                            // unchanged.
                                            case TILE_WALL:
                                            {
                                                break;
                                            }
                                            default:
                                            {
                                                tiles[y2][x2]=(short)(tiles[y2][x2] | ((tile)<<8));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 14://Mirror
                        case 15://Mirror
                        case 16://Mirror
                        case 17://Mirror
                        {
                            // The shot enters the mirror cell and is drawn there. A face hit only
                            // changes its direction, so the next call moves it out along the new
                            // one.
                            markers[m][0]=x;
                            markers[m][1]=y;
                            markers[m][3]=1;//Draw this marker
                            // Each mirror id reflects two incoming directions. For example, id 15
                            // turns a shot going up to the left and a shot going right to down;
                            // every other incoming direction hits its back.
                            if(dir == 1 && tile == 15 || dir == 3 && tile == 14)
                            {
                                markers[m][2]=2;//Bounce left
                            }else
                            if(dir == 2 && tile == 16 || dir == 4 && tile == 15)
                            {
                                markers[m][2]=3;//Bounce down
                            }else
                            if(dir == 3 && tile == 17 || dir == 1 && tile == 16)
                            {
                                markers[m][2]=4;//Bounce right
                            }else
                            if(dir == 4 && tile == 14 || dir == 2 && tile == 17)
                            {
                                markers[m][2]=1;//Bounce up
                            }else
                            {//Hit the back: stop the shot and push the mirror
                                clearMarker(m);
                                if (!(y2 < 0 || y2 >= tiles.length || x2 < 0 || x2 >= tiles[y2].length))
                                {
                                    if (((tiles[y2][x2]>>8) & 0xff) == 0)
                                    {
                                        tiles[y][x]=(short)(tiles[y][x]&0xff);
                                        int data = tiles[y2][x2] & 0xff;
                                        switch(floorTypes[data][2])
                                        {
                                            // As with turrets, a mirror pushed towards a wall
                                            // floor is removed and not placed.
                                            case TILE_WALL:
                                            {
                                                break;
                                            }
                                            default:
                                            {
                                                tiles[y2][x2]=(short)(tiles[y2][x2] | ((tile)<<8));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 18://Rotating mirror
                        case 19://Rotating mirror
                        case 20://Rotating mirror
                        case 21://Rotating mirror
                        {
                            // Rotating mirrors reflect like mirrors 14 to 17, with the id shifted
                            // by 4.
                            markers[m][0]=x;
                            markers[m][1]=y;
                            markers[m][3]=1;//Draw this marker
                            if((dir == 1 && tile == 19 || dir == 3 && tile == 18))
                            {
                                markers[m][2]=2;//Bounce left
                            }else
                            if(dir == 2 && tile == 20 || dir == 4 && tile == 19)
                            {
                                markers[m][2]=3;//Bounce down
                            }else
                            if(dir == 3 && tile == 21 || dir == 1 && tile == 20)
                            {
                                markers[m][2]=4;//Bounce right
                            }else
                            if((dir == 4 && tile == 18 || dir == 2 && tile == 21))
                            {
                                markers[m][2]=1;//Bounce up
                            }else
                            {//Hit the back: stop the shot and rotate the mirror
                                clearMarker(m);
                                // A back hit turns the mirror to the previous id in the cycle 18
                                // to 21, wrapping from 18 to 21; the floor byte is kept.
                                int prev_tile=tile-1;
                                if(prev_tile < 18)prev_tile=prev_tile+4;
                                tiles[y][x]=(short)((tiles[y][x]&0xff) | ((prev_tile)<<8));
                            }
                            break;
                        }
                        default:
                        {
                            // The shot occupies the cell, becomes visible and keeps its direction.
                            markers[m][0]=x;
                            markers[m][1]=y;
                            markers[m][2]=dir;
                            markers[m][3]=1;
                            break;
                        }
                    }
            }
        }

        //All shots done, check the line of fire again
        if(!hasMarkers())
        {
            // Runs only once every shot is gone, so a tank still in a turret's line is fired at
            // again.
            fireLaser();
        }
        // Sliding resumes only when the tank's tile holds no object. afterShots bypasses the
        // canSlide block set by cancelMove().
        if(((tiles[cursor[1]][cursor[0]]>>8)&0xff)==0)
        {
            //Checks sliding
            updateSlideState(true);
        }
        return true;
    }

    /**
     * Frees a slot for queueMarker; a direction of DIR_NONE is what marks a slot free.
     */
    void clearMarker(int m)
    {
        markers[m][0]=-1;
        markers[m][1]=-1;
        markers[m][2]=DIR_NONE;
        markers[m][3]=0;
    }

    /**
     * Draws the visible cells, then the shots and the undo hint. A step by tryMove first snaps the
     * camera to the tank. markDirty runs before the check, so the drawing happens on every call
     * once a level is loaded. Each cell is clipped to its own square, and the strip image is
     * shifted so that only the wanted frame falls inside the clip.
     */
    void paint(Graphics g)
    {
        if(moved)
        {
            moved=false;
            scrollTo(-1,-1,false);
        }
        updateViewport();

        markDirty();

        if (tiles != null && (dirty))
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // Screen y of the first visible row; rows above the map (negative j) are skipped but
            // still advance ny.
            int ny=offsetY+firstRow*tileSize;

            int mapWidth= mapImage.getWidth();
            int dataWidth= dataImage.getWidth();
            g.setColor(0xcc);//Grid colour
            for (int j = firstRow; j < endRow; ++j)
            {
                if(j<0)
                {
                    ny+=tileSize;
                    continue;
                }
                int nx=offsetX+firstColumn*tileSize;

                for (int i = firstColumn; i < endColumn; ++i)
                {
                    if(i<0)
                    {
                        nx+=tileSize;
                        continue;
                    }
                    int tileData=tiles[j][i] & 0xff;

                    g.setClip(nx, ny, tileSize, tileSize);
                    int offset=floorTypes[tileData][0];
                    // DirectGraphics rotates the whole strip, so each case shifts the rotated
                    // strip until frame offset lands in the clip. For 180 the strip is reversed,
                    // which puts frame offset at mapWidth-(offset+1)*tileSize from its left; for
                    // 90 and 270 the strip stands upright and the same shift applies to y.
                    switch(floorTypes[tileData][1])
                    {
                        case 0:
                            g.drawImage(mapImage,nx-offset*tileSize,ny,Graphics.LEFT|Graphics.TOP);
                            break;

                        case 90:
                            dg.drawImage(mapImage,nx,ny-mapWidth+(offset+1)*tileSize,Graphics.LEFT|Graphics.TOP,90);
                            break;

                        case 180:
                            dg.drawImage(mapImage,nx-mapWidth+(offset+1)*tileSize,ny,Graphics.LEFT|Graphics.TOP,180);
                            break;

                        case 270:
                            dg.drawImage(mapImage,nx,ny-offset*tileSize,Graphics.LEFT|Graphics.TOP,270);
                            break;
                    }
                    // blinkCounter advances once per paint, and only while the tank's cell is
                    // drawn.
                    if(j==cursor[1]&&i==cursor[0])
                    {
                        blinkCounter++;
                    }

                    //In small mode the tank blinks
                    if (tiles[j][i]>>8!=0||j==cursor[1]&&i==cursor[0]&&(!smallMode||(smallMode&&blinkCounter%10>3)))
                    {
                        int index;

                        // In small mode the tank shows when blinkCounter%10 is 4 to 9, six paints
                        // in ten; outside small mode it always shows. When the tank's cell also
                        // holds an object, the tank is drawn except at values 0 and 1. &0x7f
                        // limits the object id to seven bits before it is used as an objectTypes
                        // index.
                        if(j==cursor[1]&&i==cursor[0]&&(!smallMode||(smallMode&&blinkCounter%10>1)))
                            index=cursor[2]-1;
                        else
                            index=((tiles[j][i]>>8)&0x7f)-1;
                        int offset2=objectTypes[index][0];
                        switch(objectTypes[index][1])
                        {
                            case 0:
                                g.drawImage(dataImage,nx-offset2*tileSize,ny,Graphics.LEFT|Graphics.TOP);
                                break;

                            case 90:
                                dg.drawImage(dataImage,nx,ny-dataWidth+(offset2+1)*tileSize,Graphics.LEFT|Graphics.TOP,90);
                                break;

                            case 180:
                                dg.drawImage(dataImage,nx-dataWidth+(offset2+1)*tileSize,ny,Graphics.LEFT|Graphics.TOP,180);
                                break;

                            case 270:
                                dg.drawImage(dataImage,nx,ny-offset2*tileSize,Graphics.LEFT|Graphics.TOP,270);
                                break;
                        }
                    }
                    // Grid lines are drawn during the last visible row: one vertical line at each
                    // cell's right edge, spanning the whole screen or, for a map shorter than the
                    // screen, only the centred map. The clip is one pixel wide, so only that
                    // column of the drawRect shows.
                    if(TelvoNiaScreen.gridOn&&j==endRow-1)
                    {
                        if(nx+tileSize-1<LoopCanvas.screenWidth)
                        {
                            if(tiles.length*tileSize>=LoopCanvas.screenHeight)
                            {
                                g.setClip(nx+tileSize-1, 0 , 1, LoopCanvas.screenHeight);
                                g.drawRect(nx+tileSize-1, 0, nx+tileSize-1, LoopCanvas.screenHeight);
                            }else
                            {
                                g.setClip(nx+tileSize-1, (LoopCanvas.screenHeight-tiles.length*tileSize)/2 , 1, tiles.length*tileSize);
                                g.drawRect(nx+tileSize-1, (LoopCanvas.screenHeight-tiles.length*tileSize)/2, nx+tileSize-1, (LoopCanvas.screenHeight+tiles.length*tileSize)/2);
                            }
                        }
                    }
                    nx += tileSize;
                }
                // One horizontal line at the bottom edge of each visible row, limited in the same
                // way by a clip one pixel high.
                if(TelvoNiaScreen.gridOn&&ny+tileSize-1<LoopCanvas.screenHeight)
                {
                    if(tiles[0].length*tileSize>=LoopCanvas.screenWidth)
                    {
                        g.setClip(0, ny+tileSize-1 , LoopCanvas.screenWidth, 1);
                        g.drawRect(0, ny+tileSize-1, LoopCanvas.screenWidth, ny+tileSize-1);
                    }else
                    {
                        g.setClip((LoopCanvas.screenWidth-tiles[0].length*tileSize)/2, ny+tileSize-1 , tiles[0].length*tileSize, 1);
                        g.drawRect((LoopCanvas.screenWidth-tiles[0].length*tileSize)/2, ny+tileSize-1 , (LoopCanvas.screenWidth+tiles[0].length*tileSize)/2, ny+tileSize-1);
                    }
                }
                ny += tileSize;

            }
            // Shots and the hint are drawn after all cells so they lie on top; the clip is then
            // restored to the full screen.
            paintMarkers(g);
            paintUndoHint(g);
            g.setClip(0, 0, LoopCanvas.screenWidth, LoopCanvas.screenHeight);
        }
    }

    /**
     * Shows an arrow in the bottom-right corner, one pixel in from the edges, while at least one
     * undo snapshot is held.
     */
    void paintUndoHint(Graphics g)
    {
        if(getUndoDepth()!=0)
        {
            int hintX=LoopCanvas.screenWidth-1-spriteSize;
            int hintY=LoopCanvas.screenHeight-1-spriteSize;
            g.setColor(0xffff00);
            drawSprite(g, hintX, hintY, 180, 1);// Flipped undo arrow
        }
    }

    /**
     * Draws each visible shot as two half-beam pieces inside its cell. A plain cell gets two
     * straight halves in line. A mirror cell gets one vertical and one horizontal half forming a
     * corner, chosen from the shot's direction and the mirror id under it. Cell positions use the
     * same offsetX and offsetY as the board.
     */
    void paintMarkers(Graphics g)
    {
        //{vertical, horizontal} beam frame pairs, one pair per style
        short frames[][]={
            {83,0,0,3,10,0,0},
            {67,9,0,10,3,0,0},
            {80,0,0,3,10,0,0},
            {67,6,0,10,3,0,0},
            {64,0,0,3,10,0,0},
            {67,0,0,10,3,0,0},
            {77,0,0,3,10,0,0},
            {67,3,0,10,3,0,0},
        };
        // Each frames row is {source x, source y, rotation, width, height, x anchor, y anchor}, as
        // read by drawFrame. Even rows are 3 by 10 vertical pieces and odd rows 10 by 3 horizontal
        // ones. levelNumber%4*2 picks one pair, so the beam style depends on the level; for
        // example, level 6 gives rows 4 and 5.
        int animate=levelNumber%4*2;
        for(int m=0;m<MAX_MARKERS_PER_LEVEL;m++)
        {
            if(markers[m][2]==0)continue;
            // Shots that have not yet moved off their turret's cell are skipped.
            if(markers[m][3]==0)continue;
            int camX=markers[m][0]*tileSize+offsetX;
            int camY=markers[m][1]*tileSize+offsetY;
            g.setColor(0xff0000);
            g.setClip(camX,camY, tileSize, tileSize);
            // Mirror id under the shot. Fixed mirrors (14 to 17) and rotating mirrors (18 to 21)
            // with the same reflection are matched together.
            int data=tiles[markers[m][1]][markers[m][0]]>>8 & 0xff;
            switch(markers[m][2])
            {
                case 1://up
                    if(data==17||data==21)
                    {
                        drawFrame(g,markerImage,camX+tileSize/2-1,camY,frames[animate+0],0,LoopCanvas.screenHeight,false);
                        drawFrame(g,markerImage,camX+tileSize/2,camY+tileSize/2-1,frames[animate+1],0,LoopCanvas.screenHeight,false);
                    }
                    else if(data==14||data==18)
                    {
                        drawFrame(g,markerImage,camX+tileSize/2-1,camY,frames[animate+0],0,LoopCanvas.screenHeight,false);
                        drawFrame(g,markerImage,camX,camY+tileSize/2-1,frames[animate+1],0,LoopCanvas.screenHeight,false);
                    }else
                    {
                        drawFrame(g,markerImage,camX+tileSize/2-1,camY,frames[animate+0],0,LoopCanvas.screenHeight,false);
                        drawFrame(g,markerImage,camX+tileSize/2-1,camY+tileSize/2,frames[animate+0],0,LoopCanvas.screenHeight,false);
                    }
                    break;
                case 2://left
                    if(data==14||data==18)
                    {
                        drawFrame(g,markerImage,camX+tileSize/2-1,camY,frames[animate+0],0,LoopCanvas.screenHeight,false);
                        drawFrame(g,markerImage,camX,camY+tileSize/2-1,frames[animate+1],0,LoopCanvas.screenHeight,false);
                    }
                    else if(data==15||data==19)
                    {
                        drawFrame(g,markerImage,camX+tileSize/2-1,camY+tileSize/2,frames[animate+0],0,LoopCanvas.screenHeight,false);
                        drawFrame(g,markerImage,camX,camY+tileSize/2-1,frames[animate+1],0,LoopCanvas.screenHeight,false);
                    }else
                    {
                        drawFrame(g,markerImage,camX,camY+tileSize/2-1,frames[animate+1],0,LoopCanvas.screenHeight,false);
                        drawFrame(g,markerImage,camX+tileSize/2,camY+tileSize/2-1,frames[animate+1],0,LoopCanvas.screenHeight,false);
                    }
                    break;
                case 3://down
                    if(data==15||data==19)
                    {
                        drawFrame(g,markerImage,camX+tileSize/2-1,camY+tileSize/2,frames[animate+0],0,LoopCanvas.screenHeight,false);
                        drawFrame(g,markerImage,camX,camY+tileSize/2-1,frames[animate+1],0,LoopCanvas.screenHeight,false);
                    }
                    else if(data==16||data==20)
                    {
                        drawFrame(g,markerImage,camX+tileSize/2-1,camY+tileSize/2,frames[animate+0],0,LoopCanvas.screenHeight,false);
                        drawFrame(g,markerImage,camX+tileSize/2,camY+tileSize/2-1,frames[animate+1],0,LoopCanvas.screenHeight,false);
                    }else
                    {
                        drawFrame(g,markerImage,camX+tileSize/2-1,camY,frames[animate+0],0,LoopCanvas.screenHeight,false);
                        drawFrame(g,markerImage,camX+tileSize/2-1,camY+tileSize/2,frames[animate+0],0,LoopCanvas.screenHeight,false);
                    }
                    break;
                case 4://right
                    if(data==17||data==21)
                    {
                        drawFrame(g,markerImage,camX+tileSize/2-1,camY,frames[animate+0],0,LoopCanvas.screenHeight,false);
                        drawFrame(g,markerImage,camX+tileSize/2,camY+tileSize/2-1,frames[animate+1],0,LoopCanvas.screenHeight,false);
                    }
                    else if(data==16||data==20)
                    {
                        drawFrame(g,markerImage,camX+tileSize/2-1,camY+tileSize/2,frames[animate+0],0,LoopCanvas.screenHeight,false);
                        drawFrame(g,markerImage,camX+tileSize/2,camY+tileSize/2-1,frames[animate+1],0,LoopCanvas.screenHeight,false);
                    }else
                    {
                        drawFrame(g,markerImage,camX,camY+tileSize/2-1,frames[animate+1],0,LoopCanvas.screenHeight,false);
                        drawFrame(g,markerImage,camX+tileSize/2,camY+tileSize/2-1,frames[animate+1],0,LoopCanvas.screenHeight,false);
                    }
                    break;
            }
        }
    }
    /**
     * Draws frame number offset (1-based) of the square sprite strip at x,y, clipped to one
     * sprite. As in paint, the rotated strip is shifted so the chosen frame lands in the clip. For
     * 180 the strip is reversed and frame offset sits sheetWidth-offset*spriteSize from its left,
     * hence x-sheetWidth+offset*spriteSize.
     */
    void drawSprite(Graphics g,int x,int y,int rotation,int offset)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int sheetWidth=tileSprites.getWidth();
        g.setClip(x, y, spriteSize, spriteSize);
        switch(rotation)
        {
            case 0:
                g.drawImage(tileSprites, x-(offset-1)*spriteSize, y, Graphics.LEFT | Graphics.TOP);
                break;

            case 90:
                dg.drawImage(tileSprites, x, y-sheetWidth+(offset)*spriteSize,Graphics.LEFT|Graphics.TOP,90);
                break;

            case 180:
                dg.drawImage(tileSprites,x-sheetWidth+(offset)*spriteSize,y,Graphics.LEFT|Graphics.TOP,180);
                break;

            case 270:
                dg.drawImage(tileSprites,x,y-(offset-1)*spriteSize,Graphics.LEFT|Graphics.TOP,270);
                break;

        }
    }
    /**
     * Draws a cut-out of img, described by frame, so that its anchor point lands at x,y. It clips
     * to the screen width and to the rows from top to bottom, and returns the frame width
     * frame[3]. The anchors frame[5] and frame[6] default to half the width and height when the
     * row is shorter. Example: frame {83,0,0,3,10,0,0} at (100,50) clips to 100,50,3,10 and draws
     * img at (17,50), so source pixel (83,0) lands at (100,50).
     */
    static int drawFrame(Graphics g,Image img,int x,int y,short frame[],int top,int bottom,boolean flip)
    {
        int xOffset=(frame.length>5)?frame[5]:(frame[3]>>1);
        int yOffset=y-((frame.length>6)?frame[6]:(frame[4]>>1));
        int frameX=x-xOffset;
        int frameY=yOffset;
        int tempWidth;
        int tempHeight;
        if(frame[2]!=0&&frame[2]!=2)//Rotated by 90 or 270, width and height swap
        {
            tempHeight=frameY+frame[3]>bottom?bottom-frameY:frame[3];
            tempWidth=frameX+frame[4]>LoopCanvas.screenWidth?LoopCanvas.screenWidth-frameX:frame[4];
        }
        else //Rotation 0 or 180
        {
            tempWidth=frameX+frame[3]>LoopCanvas.screenWidth?LoopCanvas.screenWidth-frameX:frame[3];
            tempHeight=frameY+frame[4]>bottom?bottom-frameY:frame[4];
        }
        int imageWidth=img.getWidth();
        int imageHeight=img.getHeight();
        if ((frameX < LoopCanvas.screenWidth) && (frameY < bottom) && (frameX + tempWidth > 0) && (frameY + tempHeight > top))
        {
            if (flip)
            {
                // Mirrors the position around the anchor: frameX + 2*xOffset - width.
                frameX = frameX + (xOffset<<1) - frame[3];
            }

            // A frame that starts above top is clipped to begin at top, which shortens the visible
            // height by the overhang.
            if(frameY>=top){
                g.setClip(frameX, frameY, tempWidth, tempHeight);
            }else
            {
                g.setClip(frameX, top, tempWidth, tempHeight+(frameY-top));
            }
            //Only unflipped, unrotated frames are drawn
            if(!flip&&frame[2]==0)
            {
                g.drawImage(img, frameX-frame[0], frameY-frame[1], Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(0, 0, LoopCanvas.screenWidth, LoopCanvas.screenHeight);
        }
        return frame[3];
    }

    /**
     * Reads a jagged grid of big-endian shorts: a row count, then for each row its length and its
     * values. A negative count makes the array allocation throw, and an early end of the stream
     * throws EOFException.
     */
    protected short[][] readShortGrid(DataInputStream in) throws Exception
    {
        //Row count, then each row with its own length
        short rows = in.readShort();
        
        short[][] grid = new short[rows][];
        
        for(int j = 0; j < rows; j++)
        {
            short columns=in.readShort();
            grid[j] = new short[columns];
            for(int i = 0; i < columns; i++)
            {
                grid[j][i]=in.readShort();
            }
        }
        return grid;
    }
    
    
    /**
     * Reads one grid per level in file order, so level n is cube[n-1].
     */
    protected short[][][] readShortCube(DataInputStream in) throws Exception
    {
        //Grid count, then each grid
        short count=in.readShort();
        
        short[][][] cube = new short[count][][];
        
        for(int k = 0; k < count; k++)
        {
            cube[k] = readShortGrid(in);
        }
        return cube;
    }
    
    /**
     * Reads every level from the /d.png resource as raw data in the readShortCube format. Any
     * error, a missing resource included, is caught and ignored, which leaves levelData unchanged.
     * The stream is closed only after a successful read.
     */
    private void loadTileData()
    {
        InputStream in = getClass().getResourceAsStream("/d.png");
        DataInputStream input = new DataInputStream(in);
        try
        {
            levelData=readShortCube(input);
            input.close();
        }
        catch(Exception e){}
    }
}
