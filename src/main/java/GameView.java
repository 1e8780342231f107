/*
 * Keeps a scrolling map camera and the game's overlay views in step. The map sits in a wrapped
 * off-screen tile buffer: each one-pixel scroll step draws only a slice of the tiles that come
 * into view, and drawWrappedMap puts the wrapped buffer back together on screen. The same class
 * runs a small bytecode script interpreter with up to eight items that block and resume each
 * frame, paints the HUD, messages and animated menu panels, and keeps a grid of 4x4-tile cells
 * with linked lists of sprites for spatial queries, targeting and track following. Nearly all
 * state is static and shared. createBuffer must run before any camera call, loadScripts before
 * addItem, and initGrid before sprites go into the grid. The cell walks read cellIndex and the
 * cell bounds that the last setCellRange call left behind.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is static, so instance methods and static helpers see the same view. The
 * constructor stores its world in a static field, and the static helpers that call world use the
 * instance built last.
 */
public final class GameView {
  //world
  private static GameWorld world;
  //hud icons
  private SpriteBank iconSprite;
  
  //scroll logic
  public static int pixelOffsetX, pixelOffsetY; //sub-tile scroll offset (-15..15)
  /**
   * Tile coordinates of the tile in buffer column 0 and row 0. That tile sits one tile left of and
   * above the first visible pixel, which is why +16 appears in every coordinate conversion.
   */
  public static int tileX, tileY; //top left tile
  /**
   * Indexed by the sub-tile offset 0..15. columnTileCounts spreads the viewTilesY tiles of an
   * entering column over 16 one-pixel steps, and rowTileCounts spreads the viewTilesX tiles of an
   * entering row the same way.
   */
  public static int[] columnTileCounts, rowTileCounts; //count of extra tiles in each column/row
  /**
   * Prefix sums of the counts. Slot n gives the first tile, counted from the buffer's top or left,
   * of the slice drawn at offset n.
   */
  public static int[] columnStarts, rowStarts; //start offset of changed tiles in each column/row
  /**
   * Buffer pixel position of tile (tileX, tileY). It moves by 16 each time a full tile is
   * scrolled, so no buffer contents are ever copied.
   */
  public static int wrapOffsetX, wrapOffsetY; //wrap offset inside the buffer (pixels)
  /**
   * Always a multiple of 16, since they equal viewTilesX and viewTilesY shifted left by 4.
   */
  public static int bufferPixelWidth, bufferPixelHeight; //pixels
  /**
   * Screen size in tiles, rounded up, plus one spare tile on each side.
   */
  public static int viewTilesX, viewTilesY; //offscreen buffer tiles
  public static int screenX, screenY; //pixels
  public static int viewWidth, viewHeight; //pixels

  //camera shake
  private static int shakeMaxY = 4;
  /**
   * Zero here means resetShakeSpeed leaves shakeSpeedX at 0, so only vertical shake happens.
   */
  private static int shakeMaxX = 0;

  //tileset
  public static ImageStrip tileSet;

  //map - values
  public static byte[] mapTiles; //width x height: tileSet->bytes
  public static int frameCounter;
  public static byte[] mapAttributes;
  
  public static int pendingX, pendingY;
  
  //map
  public static int mapPixelWidth, mapPixelHeight; //pixel width/height
  /**
   * The map is mapWidth*mapHeight tiles, one byte per tile in mapTiles, stored row by row.
   */
  public static int mapWidth, mapHeight; //tiles width/height
  
  //script
  private static int itemCount; //number of running scripts
  /**
   * Has count+1 entries, with the last one equal to the code length. Script n therefore runs from
   * scriptOffsets[n] up to scriptOffsets[n+1].
   */
  private static int[] scriptOffsets; //base pc offsets
  /**
   * Opcodes and their operand bytes. executeOp decodes them and returns each op's byte length.
   */
  private static byte[] scriptCode; //code
  private static int[] itemIds; //current script
  /**
   * Parallel arrays of eight slots indexed by item. Only the first itemCount entries are live, and
   * removeItem keeps them packed.
   */
  private static int[] itemPcs; //program counters
  private static int[] itemEnds; //script ends at this pc
  /**
   * True while the op at the item's pc is waiting. The same op is run again on each update until
   * it clears this flag.
   */
  private static boolean[] itemBlocked;
  /**
   * Tick at which a blocked op 3 wait ends.
   */
  private static long[] itemWakeTime;
  /**
   * Tick when the item was added. Fast-forward and the continue prompt both wait until every item
   * is at least 1000 ticks old.
   */
  private static long[] itemStartTime; //start tick

  //script - state
  public int savedItemId, savedPc;
  /**
   * Set by saveState and cleared by restoreState. While it is set, updateItems skips every slot
   * except savedItemIndex.
   */
  public static boolean suspended; //only the saved script runs while suspended

  //script - saved state (restored when resuming)
  public boolean savedMenuActive, savedScrolling, savedPanelsOpen;
  /**
   * Camera centre kept in world units (pixels << 4), in the same units centerCameraAt takes.
   */
  public int savedTextId, savedCenterX, savedCenterY;
  public int savedTargetIndex, savedTargetX, savedTargetY;
  /**
   * Slot that addItem returned for the resumed script, or -1.
   */
  public int savedItemIndex;

  //input
  public static boolean scriptHalted, menuOpen;
  /**
   * True while a scroll op waits for the camera. updateCamera clears it once a frame moves
   * nothing.
   */
  private static boolean scrolling;

  //script - scrolling
  public static int targetIndex; //tracked sprite (-1: scrolling to targetPixelX, targetPixelY)
  /**
   * Cleared only by scroll ops 7 and 8 outside fast-forward. updateCamera sets it again when the
   * stepped scroll ends.
   */
  public static boolean autoScroll; //if true jump to target, else scroll in steps
  /**
   * World units, the same as sprite positions. It is -1 after resetState until a scroll op or a
   * tracked sprite sets it.
   */
  public static int targetPixelX, targetPixelY;

  //state
  public boolean topBarDirty, bottomBarDirty;

  //script - message popup
  public static int queuedMessageId; //displayed when the current message is hidden
  public static int messageId; //current displayed message 
  private static String[] messageLines; //lines to display
  /**
   * Set from getTicks() plus the duration, or -1 for no timeout.
   */
  public static long messageExpireTime; //message should disappear

  //camera shake
  public static int shakeSpeedX, shakeSpeedY;
  /**
   * Added in every world-to-screen conversion and in drawWrappedMap, so a shake moves the map and
   * the sprites together.
   */
  public static int shakeOffsetX, shakeOffsetY;
  
  //flash
  private static int flashFrames;

  //menu
  public static boolean menuVisible; //true if menu is visible

  //menu text
  private static int textScroll;
  /**
   * Filled in by openText as 45 pixels divided by the font's line height.
   */
  private static int linesPerPage; //number of lines per page
  private static int textId; //text id
  /**
   * textScroll is the index of the first line on the current page.
   */
  private static String[] textLines; //word wrapped lines

  //menu - animation
  private static int topPanelTarget, topPanelHeight, bottomPanelTarget, bottomPanelHeight;
  
  //slot allocation cursors
  private static int cursorSlots1, cursorSlots2, cursorSlots3;

  //sprites - grid
  public static int[] nextInCell, prevInCell, cellHead;

  //sprites - grid
  public static int[] nearbyIds, viewIds, regionIds;
  /**
   * Number of valid ids that the last collectNearby, collectView or collectRegion call wrote into
   * the matching array.
   */
  public static int nearbyCount, viewCount, regionCount;

  //sprites - grid
  public static int cellCount, gridRows, gridCols, minCellX, maxCellX, minCellY, maxCellY, cellIndex, cellSkip;

  //sprites - animate
  public static int[][] xTrackPoints, yTrackPoints;
  /**
   * For each track, the order of point indices, walked by stage. A stage's x and y come from
   * xTrackPoints and yTrackPoints at the index stored here.
   */
  public static int[][] trackOrder;

  /**
   * Assigns the static world, so every static helper that calls world uses this instance.
   */
  public GameView(GameWorld world) {
    this.world = world;
    // Eight slots set the most scripts that can run at once; addItem writes to the next slot
    // without a bound check.
    itemIds = new int[8];
    itemPcs = new int[8];
    itemEnds = new int[8];
    itemStartTime = new long[8];
    itemWakeTime = new long[8];
    itemBlocked = new boolean[8];
    // Sprite bank used for every HUD icon. drawIcon selects its frame on each call.
    iconSprite = new SpriteBank();
  }
  
  // --- Map rendering ---------------------------------------------------------
  
  //build map screen
  public static Image createBuffer() {
    //get screen size
    viewWidth = GameBase.screenWidth;
    viewHeight = GameBase.screenHeight;
    screenX = 0;
    screenY = 0;

    //calculate number of tiles
    viewTilesX = GameScreen.ceilDiv(viewWidth, 16) + 2;
    viewTilesY = GameScreen.ceilDiv(viewHeight, 16) + 2;
    bufferPixelWidth = viewTilesX << 4;
    bufferPixelHeight = viewTilesY << 4;
    columnTileCounts = new int[16];
    rowTileCounts = new int[16];
    columnStarts = new int[16];
    rowStarts = new int[16];

    //precompute partial tile on each column
    int accumulator = 0;
    // Spreads viewTilesY tiles over the 16 sub-tile steps, much like a line-drawing error term.
    // Each slot gets a tile while the accumulator is not positive, and moving to the next slot
    // costs viewTilesY. For 22 tiles the slots get 1,1,1,2,1,1,2,1,2,1,1,2,1,1,2,1 (21 placed).
    int z = 0;
    int placed = 0;
    while (z < 16) {
      if (accumulator <= 0) {
        placed++;
        columnTileCounts[z]++;
        accumulator += 16;
      } else {
        z++;
        accumulator -= viewTilesY;
      }
    }

    // Gives the shortfall or excess to slot 0, so the counts add up to exactly viewTilesY. In the
    // 22-tile example slot 0 becomes 2.
    columnTileCounts[0] += viewTilesY - placed;
    // Makes sure slot 15 draws at least one tile, by taking one from the highest non-empty slot
    // between 14 and 1.
    if (columnTileCounts[15] == 0) {
      for (z = 15; --z > 0;) {
        if (columnTileCounts[z] > 0) {
          columnTileCounts[z]--;
          columnTileCounts[15]++;
          break;
        }
      }
    }

    // Prefix sums of the counts. In the 22-tile example columnStarts begins 0,2,3,4,6, so the step
    // at offset 3 draws tiles 4 and 5 of the column.
    columnStarts[0] = 0;
    for (z = 1; z < 16; z++) {
      columnStarts[z] = columnStarts[z - 1] + columnTileCounts[z - 1];
    }

    //compute a partial row offset on each row
    accumulator = 0;
    z = 0;
    placed = 0;
    // The same spread for rows, dealing viewTilesX tiles of an entering row over the 16 horizontal
    // sub-tile steps.
    while (z < 16) {
      if (accumulator <= 0) {
        placed++;
        rowTileCounts[z]++;
        accumulator += 16;
      } else {
        z++;
        accumulator -= viewTilesX;
      }
    }

    rowTileCounts[0] += viewTilesX - placed;
    if (rowTileCounts[15] == 0) {
      for (z = 15; --z > 0;) {
        if (rowTileCounts[z] > 0) {
          rowTileCounts[z]--;
          rowTileCounts[15]++;
          break;
        }
      }
    }

    rowStarts[0] = 0;
    for (z = 1; z < 16; z++) {
      rowStarts[z] = rowStarts[z - 1] + rowTileCounts[z - 1];
    }

    // The caller owns the returned buffer; the tile-drawing code reaches it through
    // GameScreen.getGraphics and GameScreen.getBuffer.
    return Image.createImage(bufferPixelWidth, bufferPixelHeight);
  }
  
  //calculate x map offset for wrapping
  private static int wrapX(int screenX) {
    // Wraps only once, so screenX must be within one buffer width of the range
    // 0..bufferPixelWidth. Every caller passes a tile column from -1 to viewTilesX, times 16.
    int bufferX = wrapOffsetX + screenX;
    if (bufferX >= bufferPixelWidth) {
      bufferX -= bufferPixelWidth;
    } else if (bufferX < 0) {
      bufferX += bufferPixelWidth;
    }
    return bufferX;
  }
  
  //calculate y map offset for wrapping
  private static int wrapY(int screenY) {
    // Same single wrap as wrapX, applied to the buffer height.
    int bufferY = wrapOffsetY + screenY;
    if (bufferY >= bufferPixelHeight) {
      bufferY -= bufferPixelHeight;
    } else if (bufferY < 0) {
      bufferY += bufferPixelHeight;
    }
    return bufferY;
  }
  
  //draw map on currently selected buffer - optional scrolling with wrap clipping
  public static void drawWrappedMap(Graphics g) {
    // The buffer is drawn up to four times, each time clipped, so that the part past the buffer's
    // right or bottom edge comes from its start.
    Image buffer = GameScreen.getBuffer();
    // Buffer x of the first visible pixel. The +16 skips the spare tile column on the left. One
    // subtraction is enough, because the sum stays below two buffer widths.
    int wrapXStart = wrapOffsetX + 16 + pixelOffsetX + shakeOffsetX;
    if (wrapXStart >= bufferPixelWidth) {
      wrapXStart -= bufferPixelWidth;
    }

    int wrapYStart = wrapOffsetY + 16 + pixelOffsetY + shakeOffsetY;
    if (wrapYStart >= bufferPixelHeight) {
      wrapYStart -= bufferPixelHeight;
    }

    // The map area shrinks by 17 pixels under the top bar (16 fill plus a line) and by 11 under
    // the bottom bar (10 fill plus a line), matching paintTopBar and paintBottomBar.
    int mapViewWidth = viewWidth;
    int mapViewHeight = viewHeight;
    int topInset = 0; //space taken by the top bar
    if (GameWorld.isTopBarVisible()) {
      topInset += 17;
      mapViewHeight -= 17;
    }

    if (GameWorld.isBottomBarVisible()) {
      mapViewHeight -= 11;
    }

    // Screen rectangle that shows the wrapped part on the right: it starts where the buffer's
    // right edge lands on screen and takes the rest of the view width.
    int rightClipX;
    int rightClipWidth;
    if (bufferPixelWidth - wrapXStart < 0) {
      rightClipX = screenX + 0;
      rightClipWidth = mapViewWidth;
    } else {
      rightClipX = screenX + (bufferPixelWidth - wrapXStart);
      rightClipWidth = 0 + mapViewWidth - (bufferPixelWidth - wrapXStart);
    }

    int bottomClipY;
    int bottomClipHeight;
    // Same split vertically. Here the branch compares with topInset, because the map area starts
    // below the top bar.
    if (bufferPixelHeight - wrapYStart < topInset) {
      bottomClipY = screenY + topInset;
      bottomClipHeight = mapViewHeight;
    } else {
      bottomClipY = screenY + (bufferPixelHeight - wrapYStart);
      bottomClipHeight = topInset + mapViewHeight - (bufferPixelHeight - wrapYStart);
    }

    //left
    g.setClip(screenX + 0, screenY + topInset, mapViewWidth, mapViewHeight);
    // Unwrapped part: the buffer is placed so that wrapXStart lands at screenX. The clip cuts off
    // anything past the buffer's edge.
    g.drawImage(buffer, screenX - wrapXStart - 0, screenY - wrapYStart - 0, 0);
    
    //wrap right
    if (0 + mapViewWidth + wrapXStart > bufferPixelWidth) {
      // The view runs past the buffer's right edge, so a second copy is placed one buffer width
      // further right.
      g.setClip(rightClipX, screenY + topInset, rightClipWidth, mapViewHeight);
      g.drawImage(buffer, screenX + bufferPixelWidth - wrapXStart - 0, screenY - wrapYStart - 0, 0);
      
      //wrap bottom
      if (topInset + mapViewHeight + wrapYStart > bufferPixelHeight) {
        // When both axes wrap, the bottom-left and bottom-right copies fill the remaining corners.
        // Anchor 20 is TOP|LEFT, the same placement that anchor 0 gives the other calls.
        g.setClip(screenX + 0, bottomClipY, mapViewWidth, bottomClipHeight);
        g.drawImage(buffer, screenX - wrapXStart - 0, screenY + bufferPixelHeight - wrapYStart - 0, 0);
        g.setClip(rightClipX, bottomClipY, rightClipWidth, bottomClipHeight);
        g.drawImage(buffer, screenX + bufferPixelWidth - wrapXStart - 0, screenY + bufferPixelHeight - wrapYStart - 0, 20);
      }
      //wrap bottom
    } else {
      // Only the vertical wrap applies, so a single extra copy one buffer height down is enough.
      if (topInset + mapViewHeight + wrapYStart > bufferPixelHeight) {
        g.setClip(screenX + 0, bottomClipY, mapViewWidth, bottomClipHeight);
        g.drawImage(buffer, screenX - wrapXStart - 0, screenY + bufferPixelHeight - wrapYStart - 0, 0);
      }
    }
  }
  
  //camera left edge in map pixels
  public static int getPixelX() {
    // Left edge of the view in map pixels, shake included. It is the inverse of worldToScreenX for
    // a pixel that lands on screenX.
    return (tileX << 4) + pixelOffsetX + 16 - screenX + shakeOffsetX;
  }
  
  //camera top edge in map pixels
  public static int getPixelY() {
    return (tileY << 4) + pixelOffsetY + 16 - screenY + shakeOffsetY;
  }
  
  //get x screen coordinate for x map pixel
  public static int worldToScreenX(int worldX) {
    // Subtracts the same terms as getPixelX. A map pixel equal to getPixelX() maps to screenX.
    return worldX - (tileX << 4) - pixelOffsetX - 16 + screenX - shakeOffsetX;
  }
  
  //get y screen coordinate for y map pixel
  public static int worldToScreenY(int worldY) {
    return worldY - (tileY << 4) - pixelOffsetY - 16 + screenY - shakeOffsetY;
  }
  
  //get x screen coordinate for x world coordinate (1/16 pixels)
  public static int pixelToTileX(int pixelX) {
    // Takes world units (1/16 pixel) rather than tiles: shifting right by 4 turns them into map
    // pixels, which are then converted like worldToScreenX.
    return (pixelX >> 4) - (tileX << 4) - pixelOffsetX - 16 + screenX - shakeOffsetX;
  }
  
  //get y screen coordinate for y world coordinate (1/16 pixels)
  public static int pixelToTileY(int pixelY) {
    return (pixelY >> 4) - (tileY << 4) - pixelOffsetY - 16 + screenY - shakeOffsetY;
  }
  
  //check if tile x,y is in map
  private static boolean isInMap(int tileX, int tileY) {
    // Tiles outside the map are skipped by the scroll code, so the buffer keeps old pixels there.
    // drawWrappedMap never shows them, because scrolling is clamped to the map.
    return tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight;
  }

  //draw tile from tileset to buffer
  public static void drawTile(int tileX, int tileY, int destX, int destY, Graphics g) {
    // The tile byte is masked to 0..255 before it indexes the tileset.
    int tile = mapTiles[tileX + tileY * mapWidth] & 255;
    // The tileset is laid out 8 tiles across. For example, tile 19 is column 3 and row 2, so it is
    // copied from pixel (48, 32).
    int srcX = (tile & 7) << 4;
    int srcY = (tile >> 3) << 4;

    //copy tile to buffer
    tileSet.drawRegion(g, destX, destY, srcX, srcY, 16, 16);
  }
  
  //draw visible tiles
  private static void drawVisibleTiles() {
    // Fills the whole buffer from tileX and tileY. Width and height are clipped at the map's right
    // and bottom edges, so a map smaller than the buffer leaves the rest untouched.
    int left = tileX;
    int width = Math.min(mapWidth, left + viewTilesX) - left;
    int top = tileY;
    int height = Math.min(mapHeight, top + viewTilesY) - top;

    //screen tiles
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Each tile goes to its wrapped buffer position, so this call has to come after the wrap
        // offsets are set.
        drawTile(x + left, y + top, wrapX(x << 4), wrapY(y << 4), GameScreen.getGraphics());
      }
    }
  }
  
  //scroll wrapped buffer by x,y pixels, drawing the uncovered tiles
  private static boolean scrollBy(int dx, int dy) {
    // The non-short-circuit | makes sure the rows always scroll. With || a horizontal move would
    // skip the vertical one.
    boolean result = scrollColumns(dx);
    return result | scrollRows(dy);
  }
  
  //x pixels scroll buffer
  private static boolean scrollColumns(int dx) {
    // Turns the request into a clamped target for the camera's left edge in map pixels, between 0
    // and mapPixelWidth-viewWidth.
    dx = Math.max(dx + tileX * 16 + pixelOffsetX + 16, 0);
    dx = Math.min(dx, mapPixelWidth - viewWidth);
    
    //left, right
    int moveX = dx - (tileX * 16 + pixelOffsetX + 16);
    // Moves one pixel per step, so each step draws only one precomputed slice of the entering
    // column.
    int steps = Math.abs(moveX);
    boolean result = steps > 0;
    
    //one pixel per step
    while (steps-- > 0) {
      // pixelOffsetX stays between -15 and 15. Negative values are left over from a leftward
      // scroll that has not finished a tile.
      if (moveX > 0) {
        //scroll right: draw part of the column entering on the right
        int columnX, topY, count;
        // When moving right from offset n >= 0, slice n of the column just past the buffer's right
        // edge is drawn. Slices 0..15 together cover every tile of that column.
        if (pixelOffsetX >= 0) {
          columnX = tileX + viewTilesX;
          topY = tileY + columnStarts[pixelOffsetX];
          count = columnTileCounts[pixelOffsetX];
        } else {
          // A leftward step with a negative offset drew column tileX-1 into the buffer slot of
          // column tileX+viewTilesX-1 (the wrap of -16). Moving right again redraws that column's
          // slice at the same index.
          columnX = tileX + viewTilesX - 1;
          topY = tileY + columnStarts[-pixelOffsetX - 1];
          count = columnTileCounts[-pixelOffsetX - 1];
        }
        
        // Column and row positions relative to tileX and tileY, in pixels. wrapX and wrapY then
        // turn them into buffer coordinates.
        int bufferX = (columnX - tileX) << 4; //left draw position
        int bufferY = (topY - tileY) << 4; //top draw position
        // Out-of-map tiles are skipped but still counted, so the slice keeps its place.
        while (count-- > 0) {
          if (isInMap(columnX, topY)) {
            drawTile(columnX, topY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
          }
          topY++;
          bufferY += 16; 
        }
        
        //full tile scrolled: draw corner tiles
        if (pixelOffsetX == 15) {
          // With a vertical offset in progress, this draws the tiles where the incoming row and
          // the new column meet. The row slices are placed relative to tileX, and tileX is about
          // to move by one tile.
          if (pixelOffsetY != 0) {
            int sideX;
            int sideY;
            
            // For a downward offset: the next tile of the row below the buffer, plus the top tile
            // of the new column.
            if (pixelOffsetY > 0) {
              sideX = tileX + rowStarts[pixelOffsetY];
              sideY = tileY + viewTilesY;
            } else {
              sideX = tileX + rowStarts[-pixelOffsetY];
              sideY = tileY - 1;
            }
            
            if (isInMap(sideX, sideY)) {
              bufferX = (sideX - tileX) << 4;
              bufferY = (sideY - tileY) << 4;
              drawTile(sideX, sideY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
            }
            
            // Second corner tile: the new column at the row edge that the vertical scroll leaves
            // uncovered.
            if (pixelOffsetY > 0) {
              sideX = tileX + viewTilesX;
              sideY = tileY;
            } else {
              sideX = tileX + viewTilesX;
              sideY = tileY + viewTilesY - 1;
            }
            
            if (isInMap(sideX, sideY)) {
              bufferX = (sideX - tileX) << 4;
              bufferY = (sideY - tileY) << 4;
              drawTile(sideX, sideY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
            }
          } else {
            //right
            int sideX = tileX + viewTilesX;
            // With no vertical offset, this draws the top tile of the new column.
            int sideY = tileY;
            
            if (isInMap(sideX, sideY)) {
              bufferX = (sideX - tileX) << 4;
              bufferY = (sideY - tileY) << 4;
              drawTile(sideX, sideY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
            }
          }
          
          //advance one tile
          pixelOffsetX = 0;
          // A full tile has been crossed: the tile origin moves one column right, and the wrap
          // offset moves 16 pixels, wrapping at the buffer width.
          tileX++;
          wrapOffsetX += 16;
          if (wrapOffsetX >= bufferPixelWidth) {
            wrapOffsetX -= bufferPixelWidth;
          }
        } else {
          pixelOffsetX++;
        }
      } else if (moveX < 0) {
        //scroll left
        int columnX, topY, count;
        // When moving left with an offset <= 0, slice -pixelOffsetX of column tileX-1 is drawn.
        // Its wrapped position is the buffer slot of the column leaving on the right.
        if (pixelOffsetX <= 0) {
          columnX = tileX - 1;
          topY = tileY + columnStarts[-pixelOffsetX];
          count = columnTileCounts[-pixelOffsetX];
        } else {
          // A positive offset means a rightward step already drew into column tileX's slot, so
          // that slot is redrawn here using the slice just below the current offset.
          columnX = tileX;
          topY = tileY + columnStarts[pixelOffsetX - 1];
          count = columnTileCounts[pixelOffsetX - 1];
        }
        
        int bufferX = (columnX - tileX) << 4;
        int bufferY = (topY - tileY) << 4;
        
        //draw column
        while (count-- > 0) {
          if (isInMap(columnX, topY)) {
            drawTile(columnX, topY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
          }
          topY++;
          bufferY += 16;
        }
        
        //full tile scrolled: draw corner tiles
        if (pixelOffsetX == -15) {
          // At -15 the tile origin moves left. The corner tiles between the new left column and
          // the vertical slices are drawn before tileX changes.
          if (pixelOffsetY != 0) {
            int sideX;
            int sideY;
            
            // These positions sit one column left of the row slice start, because the row slices
            // will be taken from the new tileX.
            if (pixelOffsetY > 0) {
              sideX = tileX + rowStarts[pixelOffsetY] - 1;
              sideY = tileY;
            } else {
              sideX = tileX + rowStarts[-pixelOffsetY] - 1;
              sideY = tileY + viewTilesY - 1;
            }
            
            if (isInMap(sideX, sideY)) {
              bufferX = (sideX - tileX) << 4;
              bufferY = (sideY - tileY) << 4;
              drawTile(sideX, sideY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
            }
            
            // Diagonal corner beyond the new left column, on the side of the vertical offset's
            // direction.
            if (pixelOffsetY > 0) {
              sideX = tileX - 1;
              sideY = tileY + viewTilesY;
            } else {
              sideX = tileX - 1;
              sideY = tileY - 1;
            }
            
            if (isInMap(sideX, sideY)) {
              bufferX = (sideX - tileX) << 4;
              bufferY = (sideY - tileY) << 4;
              drawTile(sideX, sideY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
            }
          }
          
          //move back one tile
          pixelOffsetX = 0;
          // Moves one tile left and wraps the offset back into 0..bufferPixelWidth.
          tileX--;
          wrapOffsetX -= 16;
          if (wrapOffsetX < 0) {
            wrapOffsetX += bufferPixelWidth;
          }
        } else {
          // Leaving offset 0 toward the left while a downward offset is in progress: this draws
          // the tile of the row below at tileX, which the row slices at this offset do not reach.
          if (pixelOffsetX == 0 && pixelOffsetY > 0) {
            int sideX = tileX;
            int sideY = tileY + viewTilesY;
            
            if (isInMap(sideX, sideY)) {
              bufferX = (sideX - tileX) << 4;
              bufferY = (sideY - tileY) << 4;
              drawTile(sideX, sideY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
            }
          }
          // The offset counts down toward -15 one pixel per step.
          pixelOffsetX--;
        }
      }
    }
    
    // True if at least one pixel was scrolled. updateCamera uses this to decide whether scrolling
    // is still going on.
    return result;
  }
  
  //y pixels scroll buffer
  private static boolean scrollRows(int dy) {
    // Clamped target for the camera's top edge in map pixels, between 0 and
    // mapPixelHeight-viewHeight, in the same way as scrollColumns.
    dy = Math.max(tileY * 16 + pixelOffsetY + 16 + dy, 0);
    dy = Math.min(dy, mapPixelHeight - viewHeight);
    int moveY = dy - (tileY * 16 + pixelOffsetY + 16);
    int steps = Math.abs(moveY);
    boolean result = steps > 0;
    
    //one pixel per step
    while (steps-- > 0) {
      // Mirror of the column logic: each step draws one slice of the entering row, and at plus or
      // minus 15 the tile origin moves by one row.
      if (moveY > 0) {
        //scroll down
        int leftX, count, rowY;
        // For a non-negative offset the row just below the buffer is drawn, slice by slice. For a
        // negative one, a downward step redraws the bottom row that an upward step had written
        // into.
        if (pixelOffsetY >= 0) {
          rowY = tileY + viewTilesY;
          leftX = tileX + rowStarts[pixelOffsetY];
          count = rowTileCounts[pixelOffsetY];
        } else {
          // The upward slice at offset <= 0 drew row tileY-1 into this row's buffer slot, so slice
          // -pixelOffsetY-1 restores it.
          rowY = tileY + viewTilesY - 1;
          leftX = tileX + rowStarts[-pixelOffsetY - 1];
          count = rowTileCounts[-pixelOffsetY - 1];
        }
        
        int bufferX = (leftX - tileX) << 4;
        int bufferY = (rowY - tileY) << 4;
        
        //draw row horizontally
        while (count-- > 0) {
          if (isInMap(leftX, rowY)) {
            drawTile(leftX, rowY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
          }
          
          leftX++;
          bufferX += 16;
        }
        
        //full tile scrolled: draw corner tiles
        if (pixelOffsetY == 15) {
          // As in scrollColumns, the corner tiles are drawn before tileY moves, because the column
          // slices are placed relative to tileY.
          if (pixelOffsetX != 0) {
            int sideX;
            int sideY;
            
            if (pixelOffsetX > 0) {
              sideX = tileX + viewTilesX;
              sideY = tileY + columnStarts[pixelOffsetX];
            } else {
              sideX = tileX - 1;
              sideY = tileY + columnStarts[-pixelOffsetX];
            }
            
            if (isInMap(sideX, sideY)) {
              bufferX = (sideX - tileX) << 4;
              bufferY = (sideY - tileY) << 4;
              drawTile(sideX, sideY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
            }
            
            // Second corner: the row just below the buffer, at the side the horizontal offset has
            // not covered.
            if (pixelOffsetX > 0) {
              sideX = tileX;
              sideY = tileY + viewTilesY;
            } else {
              sideX = tileX + viewTilesX - 1;
              sideY = tileY + viewTilesY;
            }
            
            if (isInMap(sideX, sideY)) {
              bufferX = (sideX - tileX) << 4;
              bufferY = (sideY - tileY) << 4;
              drawTile(sideX, sideY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
            }
          } else {
            // With no horizontal offset, the left tile of the new row is drawn.
            int sideX = tileX;
            int sideY = tileY + viewTilesY;
            
            if (isInMap(sideX, sideY)) {
              bufferX = (sideX - tileX) << 4;
              bufferY = (sideY - tileY) << 4;
              drawTile(sideX, sideY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
            }
          }
          
          //advance one tile
          pixelOffsetY = 0;
          // One full row has been scrolled, so the tile origin and the wrap offset move by one
          // tile.
          tileY++;
          wrapOffsetY += 16;
          if (wrapOffsetY >= bufferPixelHeight) {
            wrapOffsetY -= bufferPixelHeight;
          }
        } else {
          pixelOffsetY++;
        }
      } else if (moveY < 0) {
        //scroll up
        int leftX, count, rowY;
        // Moving up from an offset <= 0 draws a slice of row tileY-1, which wraps into the buffer
        // slot of the bottom row.
        if (pixelOffsetY <= 0) {
          rowY = tileY - 1;
          leftX = tileX + rowStarts[-pixelOffsetY];
          count = rowTileCounts[-pixelOffsetY];
        } else {
          // A positive offset means the top row's slot already holds part of the row below, so it
          // is redrawn from the slice just below the current offset.
          rowY = tileY;
          leftX = tileX + rowStarts[pixelOffsetY - 1];
          count = rowTileCounts[pixelOffsetY - 1];
        }
        
        int bufferX = (leftX - tileX) << 4;
        int bufferY = (rowY - tileY) << 4;
        
        //draw row horizontally
        while (count-- > 0) {
          if (isInMap(leftX, rowY)) {
            drawTile(leftX, rowY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
          }
          
          leftX++;
          bufferX += 16;
        }
        
        //full tile scrolled: draw corner tiles
        if (pixelOffsetY == -15) {
          // Corner tiles at -15, placed one row above the column slice start, before tileY moves.
          if (pixelOffsetX != 0) {
            int sideX;
            int sideY;
            
            if (pixelOffsetX > 0) {
              sideX = tileX;
              sideY = tileY + columnStarts[pixelOffsetX] - 1;
            } else {
              sideX = tileX + viewTilesX - 1;
              sideY = tileY + columnStarts[-pixelOffsetX] - 1;
            }
            
            if (isInMap(sideX, sideY)) {
              bufferX = (sideX - tileX) << 4;
              bufferY = (sideY - tileY) << 4;
              drawTile(sideX, sideY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
            }
            
            if (pixelOffsetX > 0) {
              sideX = tileX + viewTilesX;
              sideY = tileY - 1;
            } else {
              sideX = tileX - 1;
              sideY = tileY - 1;
            }
            
            if (isInMap(sideX, sideY)) {
              bufferX = (sideX - tileX) << 4;
              bufferY = (sideY - tileY) << 4;
              drawTile(sideX, sideY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
            }
          }
          
          //move back one tile
          pixelOffsetY = 0;
          tileY--;
          wrapOffsetY -= 16;
          if (wrapOffsetY < 0) {
            wrapOffsetY += bufferPixelHeight;
          }
        } else {
          // Leaving offset 0 upward while a rightward offset is in progress: this draws the top
          // tile of the column past the right edge, which those slices do not reach at this
          // offset.
          if (pixelOffsetY == 0 && pixelOffsetX > 0) {
            int sideX = tileX + viewTilesX;
            int sideY = tileY;
            if (isInMap(sideX, sideY)) {
              bufferX = (sideX - tileX) << 4;
              bufferY = (sideY - tileY) << 4;
              drawTile(sideX, sideY, wrapX(bufferX), wrapY(bufferY), GameScreen.getGraphics());
            }
          }
          // Counts down toward -15 one pixel per step.
          pixelOffsetY--;
        }
      }
    }
    
    return result;
  }
  
  
  // --- Stage setup -----------------------------------------------------------
  
  //camera set center
  public final void centerOnSprite(int spriteIndex) {
    // Aims at the middle of the sprite's height. cardLinks[kind][3] is a height in pixels, so half
    // of it shifted left by 4 becomes world units above the sprite's foot.
    centerCameraAt(
      GameWorld.spriteX[spriteIndex],
      GameWorld.spriteY[spriteIndex] - (GameScreen.cardLinks[GameWorld.spriteKinds[spriteIndex]][3] / 2 << 4));
  }
  
  //camera centre point - clamped to map extends
  public final void centerCameraAt(int x, int y) {
    // Rebuilds the buffer from scratch. Wrap and sub-tile offsets go back to zero so that buffer
    // position 0 holds tile (tileX, tileY).
    wrapOffsetX = 0;
    wrapOffsetY = 0;
    // Puts the target's tile about half a buffer from the left edge. For a 17-tile buffer and
    // target tile 30 that gives tileX 22, before clamping.
    tileX = GameScreen.getHighByte(x) - (viewTilesX >> 1);
    // Clamps to row 0 first. The bottom clamp only applies when the map has at least as many rows
    // as the buffer, so a small map keeps tileY at 0.
    tileY = Math.max(GameScreen.getHighByte(y) - (viewTilesY >> 1), 0);
    if (mapHeight >= viewTilesY) {
      tileY = Math.min(tileY, mapHeight - viewTilesY);
    }

    // Horizontal clamp, in the same order as the vertical one but written the other way round.
    tileX = Math.max(tileX, 0);
    if (mapWidth >= viewTilesX) {
      tileX = Math.min(tileX, mapWidth - viewTilesX);
    }

    // Tile-aligned from here on. Sub-tile offsets must be 0 before the full redraw and the
    // following scrollBy.
    pixelOffsetX = 0;
    pixelOffsetY = 0;
    // Fills the whole buffer. After this, scrollBy draws only the slices that come into view.
    drawVisibleTiles();
    // The scroll that remains is the distance in pixels from the target's screen position to the
    // view centre. scrollBy clamps it to the map.
    scrollBy(pixelToTileX(x) - (screenX + (viewWidth >> 1)), pixelToTileY(y) - (screenY + (viewHeight >> 1)));
  }
  
  //load tileset
  public static void loadTileSet(InputStream in, int length) throws Exception {
    tileSet = new ImageStrip(in, length);
  }
 
  //level start stage view 
  public final void resetState() {
    //slot cursors
    cursorSlots3 = 270;
    // The cursor starting points match the three slot groups in allocCursorSlot: 0..239, 240..269
    // and 270..289.
    cursorSlots2 = 240;
    cursorSlots1 = 0;
    
    //menu
    menuVisible = false;
    
    //menu - animation
    topPanelTarget = topPanelHeight = bottomPanelTarget = bottomPanelHeight = 0;
    
    //menu - text
    textId = -1;
    
    //messages
    messageId = queuedMessageId = -1;
    
    //camera
    autoScroll = true;
    // -1 means no tracked sprite. targetPixelX and targetPixelY of -1 then stand for an unset
    // point.
    targetIndex = -1;
    targetPixelX = targetPixelY = -1;
    
    //flash
    flashFrames = -1;
    
    //scroll
    scrolling = false;
    
    //script
    itemCount = 0;
    // Dropping every item also means no saved script is running any more, so suspension, the halt
    // flag and the saved slot go back to their defaults.
    suspended = false;
    scriptHalted = false;
    savedItemIndex = -1;
    
    //menu
    menuOpen = false;
  }
  
  // --- Script ----------------------------------------------------------------
  
  //add script to itemList
  public static int addItem(int scriptIndex, int pc) {
    // No script is started while the player sprite is inactive. The return value is -1 in that
    // case, and the caller has to check it.
    if (scriptIndex == -1 || !isSpriteActive(GameWorld.playerIndex)) {
      return -1;
    } else {
      itemIds[itemCount] = scriptIndex;
      // A pc of -1 starts at the beginning of the script; any other value resumes at that byte.
      itemPcs[itemCount] = pc == -1 ? scriptOffsets[scriptIndex] : pc;
      // The item ends where the next script begins. For offsets {0, 40, 95}, script 1 runs from pc
      // 40 until pc reaches 95.
      itemEnds[itemCount] = scriptOffsets[scriptIndex + 1];
      itemBlocked[itemCount] = false;
      itemStartTime[itemCount] = GameScreen.getTicks();
      // Returns the slot the item was written to, which is the index saveState keeps as
      // savedItemIndex.
      return itemCount++;
    }
  }
  
  //execute scripts
  public final void updateItems(boolean fastForward, boolean checkStartTime) {
    //freeze sprites
    if (fastForward) {
      // Fast-forward skips cutscenes. When checkStartTime is set, nothing happens until every item
      // has run for 1000 ticks.
      if (checkStartTime) {
        //skip while any script started less than a second ago
        long ticks = GameScreen.getTicks();
        for (int z = 0; z < itemCount; z++) {
          if (ticks - itemStartTime[z] < 1000L) {
            return;
          }
        }
      }

      // Each of the 240 sprite slots below the effect ranges is frozen before the scripts are
      // skipped through.
      for (int i = 0; i < 240; i++) {
        world.freezeSprite(i);
      }
    }
    
    //while suspended only the saved item runs
    boolean singleItem = suspended;
    // The loop has no increment; i moves on only at the bottom. The continue statements therefore
    // look at the same slot again, which matters once removeItem has moved another item into it.
    items:
    for (int i = 0; i < itemCount;) {
      // While suspended, only the resumed item runs. The local copy keeps this decision fixed for
      // the whole call, even after op 22 clears suspended.
      if (singleItem && i != savedItemIndex) {
        i++;
        continue;
      }
      
      //run ops until the item blocks
      do {
        int pc = itemPcs[i];
        // Fast-forward stops at a show-text op (12) or a hide-menu op (11), so skipping stops at
        // dialogue. Once it is cleared, the rest of this call runs normally, including later
        // items.
        if (fastForward && (scriptCode[pc] == 12 || scriptCode[pc] == 11)) {
          fastForward = false;
        }
        
        // executeOp may block the item. The op's length is still returned, so the pc only moves
        // when the op finished or when fast-forward forces it past.
        int count = executeOp(i, fastForward);
        // Under fast-forward any block is dropped at once, so waits, scrolls and text are passed
        // over without waiting.
        if (!itemBlocked[i] || fastForward) {
          itemPcs[i] += count;
          itemBlocked[i] = false;
        }
        
        //handle resume
        if (singleItem && scriptCode[pc] == 22) {
          // Op 22 called restoreState, which removed the saved item and so changed the slot order.
          // The slot is read again instead of going on.
          continue items;
        }
        
        //remove finished item (the last item moves into this slot)
        if (itemPcs[i] >= itemEnds[i]) {
          // Finished items are removed at once. removeItem moves the last item into slot i, and
          // that item runs in the same pass.
          removeItem(i);
          continue items;
        }
      }
      while (!itemBlocked[i]);
      // Only a blocked item moves the loop on to the next slot.
      i++;
    }
  }
  
  //remove all scripts
  public static void clearItems() {
    // Leaves the arrays as they are; only the live count goes back to zero.
    itemCount = 0;
  }
  
  //remove item from itemList
  private static void removeItem(int itemIndex) {
    // Removes in constant time by moving the last item into the freed slot, so item order is not
    // kept. Saved slot indices such as savedItemIndex can then point at a different item.
    if (itemCount > 0) {
      // Moving the last item is skipped when the removed slot is already the last one; the count
      // alone shrinks.
      if (itemIndex < itemCount - 1) {
        itemIds[itemIndex] = itemIds[itemCount - 1];
        itemEnds[itemIndex] = itemEnds[itemCount - 1];
        itemPcs[itemIndex] = itemPcs[itemCount - 1];
        itemBlocked[itemIndex] = itemBlocked[itemCount - 1];
        itemWakeTime[itemIndex] = itemWakeTime[itemCount - 1];
        itemStartTime[itemIndex] = itemStartTime[itemCount - 1];
      }
      itemCount--;
    }
  }
  
  //*** script ops
  
  //execute script op, returns op length in bytes
  private int executeOp(int index, boolean fastForward) {
    // Length of a one-byte op. Ops with operands set count before any early break, so the pc moves
    // past them even when the op does nothing.
    int count = 1;
    int pc = itemPcs[index];
    int playerIndex = GameWorld.playerIndex;
    
    // scriptCode is signed, but opcodes and flag bytes are compared as small values. Sprite and
    // tile operands are masked with 255.
    switch (scriptCode[pc]) {
      // Op 0 moves a sprite: byte 1 is the tile x, byte 2 the tile y, byte 3 the sprite, and byte
      // 4 is 0 to wait for arrival.
      case 0: {
        count = 5;
        
        //target sprite at byte 3
        int targetSprite = scriptCode[pc + 3] & 255;
        // A missing or inactive sprite turns the op into a no-op that never blocks, so the script
        // goes on.
        if (GameWorld.spriteKinds[targetSprite] == -1 || !isSpriteActive(targetSprite)) {
          itemBlocked[index] = false;
          break;
        }
        
        // The wait ends once the sprite's trigger becomes 43, which is the value this and op 17
        // both treat as arrival.
        if (itemBlocked[index]) {
          //blocked: wait for trigger
          if (GameWorld.spriteTrigger[targetSprite] == 43) {
            itemBlocked[index] = false;
          }
        } else {
          // Operands are tiles. tileCenter turns them into world units at the tile's centre: tile
          // 3 becomes 896.
          int destX = tileCenter(scriptCode[pc + 1]);
          int destY = tileCenter(scriptCode[pc + 2]);
          world.moveSprite(targetSprite, destX, destY);
          
          //wait for arrival
          if (scriptCode[pc + 4] == 0) {
            // With wait set, the item blocks. On later frames the op is run again and only checks
            // the trigger.
            itemBlocked[index] = true;   
          }
        }
        
        // Under fast-forward the sprite is frozen after the move has been issued.
        if (fastForward) {
          world.freezeSprite(targetSprite);
        }
        break;
      }
      // Op 3 waits byte 1 times 100 ticks. Byte 25 means 2500 ticks from the first time the op
      // runs.
      case 3:
        //wait until timeout
        count = 2;
        // The first run sets the wake time and blocks. Later runs only compare the clock, so the
        // delay is counted from when the op was reached.
        if (!itemBlocked[index]) {
          itemWakeTime[index] = GameScreen.getTicks() + (scriptCode[pc + 1] & 255) * 100;
          itemBlocked[index] = true;
        } else if (GameScreen.getTicks() >= itemWakeTime[index]) {
          itemBlocked[index] = false;
        }
        break;
      // Ops 4 and 13 share one operand layout; opcode 4 enables and 13 disables.
      case 4:
      case 13: {
        //set enabled or disabled, byte 1 is sprite, 255 = all flagged sprites
        count = 2;
        int targetSprite = scriptCode[pc + 1] & 255;
        boolean activate = scriptCode[pc] == 4;
        // Sprite 255 means every active sprite with flag 32 set.
        if (targetSprite == 255) {
          for (int z = 0; z < 240; z++) {
            if ((GameWorld.spriteFlags[z] & 32) != 0 && isSpriteActive(z)) {
              world.setEnabled(z, activate);
            }
          }
        } else if (isSpriteActive(targetSprite)) {
          world.setEnabled(targetSprite, activate);
          
          // When skipping, kind 21 sprites are made visible at once and lose focus, and kind 73
          // sprites get their flag. What an animation would have done on screen is applied here
          // directly.
          if (fastForward && activate) {
            if (GameWorld.spriteKinds[targetSprite] == 21) {
              world.setVisible(targetSprite, true);
              if (GameWorld.focusedSprite == targetSprite) {
                world.clearFocus();
              }
            } else if (GameWorld.spriteKinds[targetSprite] == 73) {
              world.setFlag(targetSprite, true);
            }
          }
        }
        break;
      }
      // Op 5 damages the sprite in byte 2 by the amount in byte 1, from 0 to 255. Kind 6 sprites
      // are also set active.
      case 5: {
        count = 3;
        int value = 0;
        int targetSprite = scriptCode[pc + 2] & 255;
        if (GameWorld.spriteKinds[targetSprite] != -1 && isSpriteActive(targetSprite)) {
          value = scriptCode[pc + 1] & 255;
          world.damageSprite(targetSprite, value);
          if (GameWorld.spriteKinds[targetSprite] == 6) {
            world.setActive(targetSprite, true);
          }
        }
        break;
      }
      // Op 6 makes the sprite in byte 2 use its weapon on the sprite in byte 1.
      case 6: {
        int target;
        count = 3;
        int shooter = scriptCode[pc + 2] & 255;
        if (GameWorld.spriteKinds[shooter] == -1 || !isSpriteActive(shooter)) {
          break;
        }
        
        target = scriptCode[pc + 1] & 255;
        if (GameWorld.spriteKinds[target] != -1) {
          // When skipping, the weapon's damage (column 0 of its spawn table row, indexed from
          // weapon id 77) is applied directly, and no shot is fired. The player takes no damage
          // this way.
          if (fastForward) {
            if (GameWorld.spriteWeapon[shooter] != -1) {
              if (target != playerIndex) {
                world.damageSprite(target, GameScreen.spawnTables[GameWorld.spriteWeapon[shooter] - 77][0]);
              }
            }
          } else {
            world.useWeaponOn(shooter, target);
          }
        }
        break;
      }
      // Op 7 scrolls to tile (byte 1, byte 2); byte 3 is 0 to jump, 1 to scroll and wait, anything
      // else to scroll without waiting.
      case 7: {
        count = 4;
        // A waiting item unblocks once updateCamera reports that the scroll has ended by clearing
        // scrolling.
        if (itemBlocked[index] && !fastForward) {
          //unblock when scrolling is done
          if (!scrolling) {
            itemBlocked[index] = false;
          }
          break;
        }
        
        //waitfor: scroll map
        if (scriptCode[pc + 3] == 1) {
          // The wait is only armed for mode 1. Under fast-forward scrolling stays false, so the
          // block is cleared at once.
          itemBlocked[index] = true;
          scrolling = !fastForward;
        }
        
        targetIndex = -1;
        // The target is the tile's top-left corner in world units (tile << 8), not its centre.
        targetPixelX = (scriptCode[pc + 1] & 255) << 8;
        targetPixelY = (scriptCode[pc + 2] & 255) << 8;
        // Jumps when byte 3 is 0 or when fast-forwarding. Otherwise updateCamera steps toward the
        // target 10 pixels per update.
        autoScroll = !fastForward && scriptCode[pc + 3] != 0 ? false : true;
        if (autoScroll) {
          centerCameraAt(targetPixelX, targetPixelY);
        }
        break;
      }
      // Op 8 is op 7 with a sprite to track in byte 1 instead of a point. updateCamera then
      // follows the sprite's position.
      case 8: {
        count = 3;
        if (itemBlocked[index] && !fastForward) {
          //unblock when scrolling is done
          if (!scrolling) {
            itemBlocked[index] = false;
          }
          break;
        }
        
        //waitfor: scroll map
        if (scriptCode[pc + 2] == 1) {
          itemBlocked[index] = true;
          scrolling = !fastForward;
        }
        
        // Tracking stays on after the op, so the camera keeps following this sprite until another
        // scroll op changes targetIndex.
        targetIndex = scriptCode[pc + 1] & 255;
        autoScroll = !fastForward && scriptCode[pc + 2] != 0 ? false : true;
        if (autoScroll) {
          centerOnSprite(targetIndex);
        }
        break;
      }
      // Op 10 opens the half-height menu panels. A player in state 18 with trigger 43 is sent a
      // state change.
      case 10: {
        //open menu
        setMenuState(true, false);
        
        if (GameWorld.spriteState[GameWorld.playerIndex] == 18 && GameWorld.spriteTrigger[GameWorld.playerIndex] == 43) {
          world.notifySprite(GameWorld.playerIndex, 1, -1);
        }
        break;
      }
      // Op 11 also ends fast-forward in updateItems before it runs.
      case 11:
        //hide menu immediately
        setMenuState(false, false);
        break;
      // Op 12 shows text byte 1 spoken by sprite byte 2 (255 for none). It blocks until handleKey
      // closes the text.
      case 12: {
        int sprite;
        count = 3;
        sprite = scriptCode[pc + 2] & 255;
        // Once the text is closed, the speaker's state goes back to -1 and the script goes on.
        if (itemBlocked[index]) {
          if (!menuOpen) {
            if (sprite != 255) {
              GameWorld.setState(sprite, -1);
            }
            
            itemBlocked[index] = false;
          }
          break;
        }
        
        //show text
        int textIndex = scriptCode[pc + 1] & 255;
        // Reopening the text already shown does not restart it. A new text first resets every
        // sprite still in menu slot 2 to state -1.
        if (textIndex != textId) {
          for (int z = 0; z < 240; z++) {
            if (GameWorld.menuSlot[z] == 2) {
              GameWorld.setState(z, -1);
            }
          }
          
          // openText puts the speaker in state 2 and turns it toward the player.
          openText(textIndex, scriptCode[pc + 2] & 255, world.textTableId);
        }
        
        // menuOpen sends keys to page turning in handleKey. This item stays blocked until that
        // flag drops.
        menuOpen = true;
        itemBlocked[index] = true;
        break;
      }
      // Op 16 queues message byte 1. Passing Integer.MAX_VALUE as duration stores it in
      // queuedMessageId.
      case 16: {
        count = 2;
        showMessage(scriptCode[pc + 1] & 255, null, Integer.MAX_VALUE, world.textTableId);
        break;
      }
      // Op 14 activates the sprite in byte 1 when it exists and is active.
      case 14: {
        //activate sprite
        count = 2;
        int targetSprite = scriptCode[pc + 1] & 255;
        if (GameWorld.spriteKinds[targetSprite] != -1 && isSpriteActive(targetSprite)) {
          world.activateSprite(targetSprite);
        }
        break;
      }
      // Op 15 sets the player's weapon: byte 0 clears it, and n maps to weapon id 76+n, so byte 3
      // gives 79.
      case 15: {
        //set weapon
        count = 2;
        if (scriptCode[pc + 1] == 0) {
          //clear weapon
          GameWorld.spriteWeapon[playerIndex] = -1;
        } else {
          //set weapon
          int weaponId = 77 + scriptCode[pc + 1] - 1;
          // Weapon ids start at 77. The HUD and spawnSprite subtract 77 to index their tables.
          GameWorld.spriteWeapon[playerIndex] = weaponId;
        }
        
        // The player is sent its own state and angle again so that it picks up the new weapon. The
        // top bar is flagged for a repaint of the weapon panel.
        world.notifySprite(playerIndex, GameWorld.spriteState[playerIndex], GameWorld.spriteAngle[playerIndex]);
        topBarDirty = true;
        break;
      }
      // Op 17 moves the sprite in byte 1 to tile (byte 3, byte 4), keeping its current offset from
      // the sprite in byte 2; byte 5 is 0 to wait.
      case 17: {
        int carrierSprite;
        int carriedSprite;
        count = 6;
        // Same missing-sprite and trigger-43 rules as op 0, except that only the moving sprite is
        // checked.
        carrierSprite = scriptCode[pc + 1] & 255;
        carriedSprite = scriptCode[pc + 2] & 255; //position is relative to this sprite
        if (GameWorld.spriteKinds[carrierSprite] == -1) {
          itemBlocked[index] = false;
          break;
        }
        
        if (itemBlocked[index]) {
          //blocked: wait for trigger
          if (GameWorld.spriteTrigger[carrierSprite] == 43) {
            itemBlocked[index] = false;
          }
        } else {
          int sublocationX = tileCenter(scriptCode[pc + 3]);
          int sublocationY = tileCenter(scriptCode[pc + 4]);
          // The offset between the two sprites is rounded with +128 and clearLowByte. It is added
          // to the target tile centre, so both sprites move by the same whole-tile distance.
          world.moveSprite(
            carrierSprite,
            sublocationX + GameScreen.clearLowByte(GameWorld.spriteX[carrierSprite] - GameWorld.spriteX[carriedSprite] + 128),
            sublocationY + GameScreen.clearLowByte(GameWorld.spriteY[carrierSprite] - GameWorld.spriteY[carriedSprite] + 128));
          // Byte 2 is also written into the moving sprite's frame.
          GameWorld.spriteFrame[carrierSprite] = scriptCode[pc + 2] & 255;
          if (scriptCode[pc + 5] == 0) {
            itemBlocked[index] = true;
          }
        }
        
        if (fastForward) {
          world.freezeSprite(carrierSprite);
        }
        
        break;
      }
      // Ops 18, 19 and 20 have no operands and run once: an effect, a save of the level state, and
      // an energy refill.
      case 18:
        world.showEffect(1);
        break;
      case 19:
        GameScreen.instance.saveLevelState(1);
        break;
      case 20:
        world.refillEnergy();
        break;
      // Op 21 marks the point to resume from. It records the script and its own pc, so a resumed
      // run starts on this op again, and does nothing there, because suspended is then true.
      case 21:
        if (!suspended) {
          //remember resume point
          savedItemId = itemIds[index];
          savedPc = pc;
          scriptHalted = false;
        }
        break;
      // Op 22 ends the resumed part when suspended. Otherwise it halts the script, and
      // isInputBlocked then reports true in game mode 2.
      case 22:
        if (suspended) {
          //resume saved state
          restoreState();
        } else {
          scriptHalted = true;
        }
        break;
      // Unknown opcodes count as one-byte no-ops.
      default:
        break;
    }
    // updateItems adds this length to the pc unless the item is blocked.
    return count;
  }
  
  //true when all scripts run for at least a second
  private static boolean allItemsDone() {
    // Also true with no items at all. handleKey and paintMenu use it to allow skipping only after
    // every script has run for 1000 ticks.
    int ticks = GameScreen.getTicks();
    for (int z = 0; z < itemCount; z++) {
      if (itemStartTime[z] + 1000L > ticks) {
        return false;
      }
    }
    return true;
  }
  
  public static boolean isInputBlocked() {
    // Input is blocked only while a script is halted by op 22 and the game is in mode 2.
    if (scriptHalted && GameWorld.gameMode == 2) {
      return true;
    }
    
    return false;
  }

  //save view and script state, then run the saved script alone
  public final void saveState() {
    //save menu-state
    savedPanelsOpen = panelsOpen();
    // The text id is saved because restoreState reopens that page.
    savedTextId = textId;
    
    //save camera centre
    savedCenterX = (getPixelX() + viewWidth / 2) << 4;
    // The centre is saved in world units, matching centerCameraAt: pixel 160 becomes 2560.
    savedCenterY = (getPixelY() + viewHeight / 2) << 4;
    
    //save camera: target
    savedTargetIndex = targetIndex;
    savedTargetX = targetPixelX;
    savedTargetY = targetPixelY;
    
    // If the panels are closed they are snapped open at the 50-pixel height, so the resumed script
    // runs with the menu up.
    if (!panelsOpen()) {
      showPanels(false, true);
    }
    
    //save script: state
    suspended = true;
    // menuOpen and scrolling are saved so the resumed script cannot leave them changed.
    savedMenuActive = menuOpen;
    savedScrolling = scrolling;
    
    //start the saved script
    savedItemIndex = addItem(savedItemId, savedPc);
    
    // The world snapshot is taken after the resumed item is added. pullSnapshot in restoreState
    // undoes the world changes the resumed script made.
    world.pushSnapshot();
  }
  
  //restore view and script state
  public final void restoreState() {
    // Removes the resumed item first. The removal moves the last item into its slot, and
    // updateItems reads that slot again.
    removeItem(savedItemIndex);
    menuOpen = savedMenuActive;
    scrolling = savedScrolling;
    
    // The world is restored before the view is rebuilt, so the camera and panels below are set up
    // on the restored state.
    world.pullSnapshot();
    world.refreshView();
    
    // Cleared before reopening the menu so that any later op 21 records a resume point again.
    suspended = false;

    //restore menu
    if (savedPanelsOpen) {
      // Reopens the saved text from the first page with no speaker (255), because the speaker's
      // state came back with the snapshot.
      if (savedTextId != -1) {
        openText(savedTextId, 255, world.textTableId);
      }
    } else {
      // The panels were closed before saveState, so they are snapped shut and the title is
      // cleared.
      hidePanels(true);
    }
    
    //resume camera: target
    targetPixelX = savedTargetX;
    targetPixelY = savedTargetY;
    // Centres on the saved point, then restores tracking. A tracked sprite takes over from the
    // next updateCamera call.
    centerCameraAt(savedCenterX, savedCenterY);
    targetIndex = savedTargetIndex;
  }
  
  //*** serialization
  
  //tile coordinate to centre of tile in world units
  private static int tileCenter(int tile) {
    // The & 255 keeps tile bytes above 127 positive: byte 200 becomes 51328.
    return ((tile & 255) << 8) + 128;
  }
  
  //read running scripts
  public final void readItems(DataInputStream in) throws Exception {
    // The count is read as a signed byte, the same as writeByte stored it, so up to 127 items load
    // correctly.
    byte count = in.readByte();

    // Items are rebuilt through addItem, which needs the player sprite to be active for each one
    // to be added.
    itemCount = 0;
    for (int i = 0; i < count; i++) {
      //type
      int scriptIndex = in.readUnsignedByte();

      //ip
      addItem(scriptIndex, -1);
      // The saved pc replaces the start pc that addItem set. Start times are set to the load time,
      // and blocked flags start cleared.
      itemPcs[itemCount - 1] = in.readUnsignedShort();
    }
  }
  
  //write items
  public static void writeItems(DataOutputStream out) throws Exception {
    // The format is a byte count, then for each item a byte script index and a 16-bit big-endian
    // pc. Block flags and wake times are not written.
    out.writeByte(itemCount);

    for (int i = 0; i < itemCount; i++) {
      //type
      out.writeByte(itemIds[i]);

      //ip
      out.writeShort(itemPcs[i]);
    }
  }
  
  //read script offset table and code
  public static void loadScripts(InputStream in, int length) throws Exception {
    // The layout is one count byte, then count little-endian 16-bit offsets, then the code.
    // Offsets are relative to the first code byte.
    int count = in.read();
    scriptOffsets = new int[count + 1];
    // The code is whatever follows the table: for count 3 and length 107 that is 100 bytes.
    scriptCode = new byte[length - (count * 2 + 1)];
    for (int z = 0; z < count; z++) {
      int offsetLow = in.read();
      // Low byte first; bytes 0x28 and 0x01 give offset 296.
      int offset = offsetLow + (in.read() << 8);
      scriptOffsets[z] = offset;
    }
    
    //end of the last script
    scriptOffsets[count] = scriptCode.length;
    
    // readFully fills the whole array or throws, so a short stream fails the load instead of
    // leaving code unset.
    new DataInputStream(in).readFully(scriptCode);
  }
  

  // --- Scroll ----------------------------------------------------------------
  
  //move camera towards target
  public static void updateCamera() {
    // A tracked sprite overrides the stored point every frame, aiming at mid-height just as
    // centerOnSprite does.
    if (targetIndex != -1) {
      //follow actual sprite position
      targetPixelX = GameWorld.spriteX[targetIndex];
      targetPixelY = GameWorld.spriteY[targetIndex] - (GameScreen.cardLinks[GameWorld.spriteKinds[targetIndex]][3] / 2 << 4);
    }
    
    // Distance in pixels from the target's screen position to the view centre. The shake is added
    // back because pixelToTileX subtracts it, so shaking never moves the camera.
    int scrollDeltaX = pixelToTileX(targetPixelX) - (screenX + (viewWidth >> 1)) + shakeOffsetX;
    int scrollDeltaY = pixelToTileY(targetPixelY) - (screenY + (viewHeight >> 1)) + shakeOffsetY;
    // This local shadows the static scrolling field, which is why the field is written as
    // GameView.scrolling below.
    boolean scrolling = false;
    
    //scroll
    if (scrollDeltaX != 0 || scrollDeltaY != 0) {
      // Auto mode jumps the whole distance at once, clamped to the map by scrollBy.
      if (autoScroll) {
        scrolling = scrollBy(scrollDeltaX, scrollDeltaY);
      } else {
        //scroll to target, 10 pixels per update
        if (scrollDeltaX * scrollDeltaX + scrollDeltaY * scrollDeltaY > 100) {
          // For distances over 10 pixels (squared over 100), this moves 10 pixels along the angle
          // to the target. The fixed-point sine and cosine are scaled down by 16 bits.
          int angle = GameScreen.atan2Fixed(scrollDeltaX, scrollDeltaY);
          scrollDeltaX = 10 * GameScreen.sinFixed(angle) >> 16;
          scrollDeltaY = 10 * GameScreen.cosFixed(angle) >> 16;
          scrolling = scrollBy(scrollDeltaX, scrollDeltaY);
        } else {
          //stop
          scrollBy(scrollDeltaX, scrollDeltaY);
          // Within 10 pixels the rest of the distance is scrolled at once, and the scroll counts
          // as finished even if pixels moved.
          scrolling = false;
        }
      }
    }
    
    //notify scrolling scripts
    if (!scrolling) {
      // A frame with no scroll releases any script waiting on op 7 or 8.
      GameView.scrolling = false;
      // A stepped scroll has just ended: auto mode comes back, and a player in state 29 finishes
      // the scene.
      if (!autoScroll) {
        autoScroll = true;
        
        if (GameWorld.spriteState[GameWorld.playerIndex] == 29) {
          world.finishScene();
        }
      }
    }
  }
  
  
  // --- Hud -------------------------------------------------------------------
  
  //draw hud elements
  public final void paintOverlay(Graphics g) {
    // The top bar is repainted only when flagged. Weapon changes and panel animation set the flag.
    if (topBarDirty) {
      paintTopBar(g);
    }
    
    //message
    if (messageId != -1 || queuedMessageId != -1) {
      paintMessage(g);
    }
    
    // The bottom bar is repainted when flagged and visible. hideMessage and the panel animation
    // set the flag.
    if (bottomBarNeedsPaint()) {
      paintBottomBar(g);
    }
    //status icons: before menu overlay
    paintStatusIcons(g);
    
    //menu overlay
    paintMenu(g);
    
    // The corner icon is drawn last, so it stays above the menu panels. It appears only while the
    // host is idle and active.
    if (!GameScreen.isBusy()) {
      if (GameScreen.instance.isActive()) {
        drawIcon(g, screenX + viewWidth, screenY + viewHeight, 21, 40);
      }
    }
  }
  
  //draw top bar: energy, score, weapon
  private void paintTopBar(Graphics g) {
    //top toolbar
    g.setColor(0xffffff);
    // A 16-pixel white strip plus a dark line at y=16, 17 pixels in all, the same as topInset in
    // drawWrappedMap.
    g.fillRect(0, 0, viewWidth, 16);
    g.setColor(0x1c1c2a);
    g.drawLine(0, 16, 0 + viewWidth, 16);
    drawPanel(g, 1, 1, 62, 14);
    
    //player energy bar
    int playerIndex = GameWorld.playerIndex;
    if (isSpriteActive(playerIndex)) {
      // Scales energy to a 39-pixel bar with at least 1 pixel filled: 250 of 500 gives 19.
      int health = Math.max(1, 39 * GameWorld.spriteEnergy[playerIndex] / getMaxEnergy(playerIndex));
      // Color row 0 of drawIconRow, placed inside the left panel.
      drawIconRow(g, 21, 4, 39, health, 0);
    }
    
    //score
    if (!world.hasPendingAction() && world.stateCode != 20) {
      BitmapFont font = GameScreen.instance.getFont(7);
      String scoreText = Integer.toString(GameWorld.getScore());
      font.drawAligned(g, scoreText, 0 + viewWidth / 2, 5, 17);
    }
    
    //weapon
    if (GameWorld.spriteWeapon[playerIndex] != -1) {
      // Right-hand panel for the weapon icon, which paintStatusIcons draws each frame.
      drawPanel(g, 0 + viewWidth - 62 - 1, 1, 62, 14);
    }
    
    // Cleared only after painting, so a flag set during painting is not lost.
    topBarDirty = false;
  }
  
  //draw weapon, ammo and energy marker
  private void paintStatusIcons(Graphics g) {
    // Drawn every frame, unlike the bars, so these icons stay above both the bars and the message
    // box.
    drawIcon(g, 2, 0, 15, 0);
    
    //weapon
    int weaponId = GameWorld.spriteWeapon[GameWorld.playerIndex];
    if (weaponId != -1) {
      // One icon per weapon, starting at icon 17 for weapon id 77.
      drawIcon(g, 0 + viewWidth - 42, 3, 17 + (weaponId - 77), 0);
      
      //ammunition
      int ammo = GameWorld.ammo;
      if (ammo > 0) {
        BitmapFont font = GameScreen.instance.getFont(7);
        int fontX = 0 + viewWidth - 59;
        drawIcon(g, fontX, 7, 16, 0);
        // The ammo count is padded to two digits: 7 is drawn as "07".
        font.drawString(g, new StringBuffer().append(ammo < 10 ? "0" : "").append(ammo).toString(), fontX + 9, 15);
      }
    }
    
    //energy marker (blinking) 
    if (GameWorld.energy != 0 && (GameWorld.blinkCounter & 1) == 0 && messageId == -1) {
      // The marker blinks on even blinkCounter values and is hidden while a message box covers the
      // bottom bar.
      int barWidth = viewWidth - 18;
      // Position along the same bar as paintBottomBar. For viewWidth 240 and half energy: 9 +
      // 222*50/100 = 120, drawn 11 pixels left of that.
      int markerX = 9 + barWidth * GameWorld.energy / GameWorld.maxEnergy;
      drawIcon(g, markerX - 11, screenY + viewHeight - 19, 8, 0);
    }
  }
  
  //draw bottom bar
  private void paintBottomBar(Graphics g) {
    // A 10-pixel strip at the bottom with a line above it, 11 pixels in all, the same height
    // drawWrappedMap takes off the map.
    int top = screenY + viewHeight - 10;
    int bottom = top + 10;
    g.setColor(0xffffff);
    g.fillRect(0, bottom - 10, viewWidth, 10);
    g.setColor(0x1c1c2a);
    g.drawLine(0, bottom - 10 - 1, 0 + viewWidth, bottom - 10 - 1);
    int width = viewWidth - 18;
    // Fill width in pixels, proportional to energy. Unlike the top bar there is no minimum of one
    // pixel.
    int health = width * GameWorld.energy / GameWorld.maxEnergy;
    drawIconRow(g, 9, bottom - 10 - 0, width, health, 1);
    // Cleared after painting. Later repaints wait for the next flag.
    bottomBarDirty = false;
  }
  
  //draw icon
  private void drawIcon(Graphics g, int x, int y, int index, int anchor) {
    // The icon frame is selected again on every call, so one shared sprite bank draws every HUD
    // icon.
    iconSprite.setSequence(null, 6, null, index, 0, null, false);
    iconSprite.paint(g, x, y, anchor);
  }
  
  //draw panel
  private void drawPanel(Graphics g, int x, int y, int width, int height) {
    // Icons 0 and 1 are the 2-pixel end caps. The two lines join them along the top and bottom
    // edges.
    drawIcon(g, x, y, 0, 0);
    drawIcon(g, x + width - 2, y, 1, 0);
    g.setColor(0xacb1c6);
    g.drawLine(x + 2, y, x + width - 2, y);
    g.setColor(0xcbd0e4);
    g.drawLine(x + 2, y + height - 1, x + width - 2, y + height - 1);
  }
  
  //draw progress bar
  private void drawIconRow(Graphics g, int x, int y, int width, int filled, int color) {
    // Three frames (start, middle, end) for each style: filled, then empty. The first six entries
    // are color 0 and the next six are color 1.
    int[] frames = {
        5, 6, 7,
        2, 3, 4,
        12, 13, 14,
        9, 10, 11
    };
    
    // color*6 selects the style block. state 0 picks the filled frames and 3 the empty ones.
    int row = color * 3 * 2;
    int filledEnd = x + filled;
    int state = 0;
    int runner = x;
    while (true) {
      // Once runner passes the filled width, every later piece is empty. runner only grows, so
      // state never switches back to filled.
      if (runner >= filledEnd) {
        state = 3;
      }
      
      //start
      if (runner == x) {
        // The start cap is 2 pixels wide. With filled 0 the cap is drawn empty, because the state
        // check comes first.
        drawIcon(g, runner, y, frames[0 + row + state], 0);
        runner += 2;
        continue;
      }
      
      //end
      if (runner + 3 >= x + width) {
        // The end cap is drawn once fewer than 4 pixels are left. For width 39 the middle pieces
        // run from offset 2 to 35, and the cap lands at offset 38.
        drawIcon(g, runner, y, frames[2 + row + state], 0);
        return;
      }
      
      //center
      drawIcon(g, runner, y, frames[1 + row + state], 0);
      // Middle pieces are 3 pixels wide, so the fill edge is rounded to 3-pixel steps.
      runner += 3;
    }
  }
  
  //bottom bar needs repaint and is visible
  private boolean bottomBarNeedsPaint() {
    // Both conditions are needed: a dirty flag set while the bar is hidden stays set until the bar
    // shows again.
    if (bottomBarDirty && GameWorld.isBottomBarVisible()) {
      return true;
    }
    return false;
  }
  
  //show message with duration (Integer.MAX_VALUE: queued message, -1: no timeout)
  public static void showMessage(int messageId, String param, int duration, int stringTable) {
    //blocked
    if (messageId == -1) {
      // Message -1 is ignored, so callers can pass "no message" without a check.
      return;
    }
    
    //skip when already displayed
    if (messageId != GameView.messageId && duration != Integer.MAX_VALUE || duration == Integer.MAX_VALUE) {
      // MAX_VALUE only queues the message. Any other duration shows it now, unless the same id is
      // already displayed.
      if (duration == Integer.MAX_VALUE) {
        queuedMessageId = messageId;
      } else {
        GameView.messageId = messageId;
      }
      
      //get text with param
      BitmapFont font = GameScreen.instance.getFont(96);
      StringTable table = GameScreen.instance.getStringTable(stringTable);
      String text = table.get(messageId);
      if (param != null) {
        text = StringTable.format(text, new String[] {param});
      }
      
      // messageLines belongs to the last message set up, whether shown or queued. Text is wrapped
      // 12 pixels in from each side.
      messageLines = font.wrapText(text, viewWidth - 24);
      
      //set timeout for removing
      if (duration != -1) {
        // The expiry is now plus the duration. -1 is kept as the marker for a message with no
        // timeout.
        messageExpireTime = GameScreen.getTicks() + duration;
      } else {
        messageExpireTime = -1;
      }
    }
  }
  
  //hide message
  public final void hideMessage() {
    // Only acts while a message is displayed. The queued message's lines are then rebuilt, since
    // the hidden message replaced them.
    if (messageId != -1) {
      messageId = -1;
      // The queued message stays queued; its id is kept and its lines come back on the screen.
      if (queuedMessageId != -1) {
        //queued message is displaying now
        showMessage(queuedMessageId, null, Integer.MAX_VALUE, world.textTableId);
      }
      
      // The message box covered the bottom bar, which must be repainted.
      bottomBarDirty = true;
    }
  }
  
  //draw box with message on top of view bottom
  private void paintMessage(Graphics g) {
    BitmapFont font = GameScreen.instance.getFont(96);
    // The line spacing is the font's line height. The box adds 4 pixels of padding above and below
    // the lines.
    int lineSpacing = font.lineHeight - 0;
    // The box grows upward from the bottom of the view: 3 lines of 11 pixels give a 41-pixel box.
    int height = messageLines.length * lineSpacing + 8;
    int top = screenY + viewHeight - height;
    g.setColor(0);
    
    //dont overlap status bars
    if (messageId == -1 && queuedMessageId != -1 && GameWorld.energy > 0) {
      // A queued message is drawn over the energy bar, so the bottom 10 pixels are left uncovered.
      // The top edge does not move; only the height shrinks.
      height -= 10;
    }
    
    g.fillRect(screenX, top, viewWidth, height);
    for (int y = 0; y < messageLines.length; y++) {
      // Each line is centred on its own width.
      int x = (viewWidth - font.getStringWidth(messageLines[y])) / 2;
      drawTextWithIcon(g, screenX + x, top + y * lineSpacing + 4, messageLines[y], font);
    }
  }
  
  //draw text, with an icon at the '$' sign
  private void drawTextWithIcon(Graphics g, int x, int y, String text, BitmapFont font) {
    // The text is drawn as is, '$' included. The icon is then drawn on top of that character.
    font.drawAligned(g, text, x, y, 0);
    // Only the first '$' in a line gets an icon.
    int iconOffset = text.indexOf("$");
    if (iconOffset != -1) {
      // Width of the text before the '$' plus half the width of '$' gives that character's centre.
      int measureX = font.getStringWidth(text.substring(0, iconOffset));
      int actualWidth = font.getStringWidth(new StringBuffer().append(text.charAt(iconOffset)).append("").toString());
      measureX += actualWidth / 2;
      int iconX = x + measureX - 1;
      
      // Icon 22 is drawn at the character's centre with anchor 1, one pixel left.
      iconSprite.setSequence(null, 6, null, 22, 0, null, false);
      iconSprite.paint(g, iconX, y + 0, 1);
    }
  }
  
  //initialize shaking
  public static void resetShakeSpeed() {
    // The shake starts at twice the maximum and in reverse; updateShake halves it on the first
    // update.
    shakeSpeedY = shakeMaxY * -2;
    shakeSpeedX = shakeMaxX * -2;
  }
  
  //dampening
  public static void updateShake() {
    // A positive speed flips sign, and a negative one is halved and made positive. From -8 the
    // offsets run 4, -4, 2, -2, 1, -1, then 0, because -1/-2 is 0 in integer division.
    if (shakeSpeedY > 0) {
      shakeSpeedY = -shakeSpeedY;
    } else if (shakeSpeedY < 0) {
      shakeSpeedY /= -2;
    }
    // The offset is the speed. Coordinate conversions and map drawing pick it up directly.
    shakeOffsetY = shakeSpeedY;
    
    if (shakeSpeedX > 0) {
      shakeSpeedX = -shakeSpeedX;
    } else if (shakeSpeedX < 0) {
      shakeSpeedX /= -2;
    }
    shakeOffsetX = shakeSpeedX;
    
    //remove shake on map edge
    if (shakeOffsetX != 0 || shakeOffsetY != 0) {
      // getPixelY already includes the new offset, so a shake that would show pixels outside the
      // map is dropped on that axis.
      int pixelY = getPixelY();
      if (pixelY > mapPixelHeight - viewHeight || pixelY < 0) {
        shakeOffsetY = 0;
      }
      
      int pixelX = getPixelX();
      // The same bounds check on x against the map width.
      if (pixelX + viewWidth - mapPixelWidth > 0 || pixelX < 0) {
        shakeOffsetX = 0;
      }
    }
  }
  
  //draw flash (two frames)
  public static void paintFlash(Graphics g) {
    // -1 means no flash. spawnSprite with weapon 76 sets it to 0, so the flash always starts with
    // the white frame.
    if (flashFrames != -1) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      
      // Frame 1 draws strip 9 stretched over the clip. Frame 0 is the white screen below.
      if (flashFrames > 0) {
        ImageStrip flashStrip = GameScreen.instance.getStrip(9);
        flashStrip.drawSized(g, clipX, clipY, clipWidth, clipHeight);
      } else {
        //white screen, start the player's child sprite
        g.setColor(0xffffff);
        g.fillRect(clipX, clipY, clipWidth, clipHeight);
        // The white frame starts the player's child effect sprite at frame 1. spawnSprite does not
        // start it for weapon 76, so the effect begins with the flash.
        SpriteBank flameEffect = GameWorld.spriteBanks[GameWorld.spriteChild[GameWorld.playerIndex]];
        flameEffect.setFrame(1);
        flameEffect.start(false, false);
        flameEffect.update();
      }
      // After two frames the flash turns itself off.
      if (++flashFrames >= 2) {
        flashFrames = -1;
      }
    }
  }
  
  
  // --- Menu ------------------------------------------------------------------
  
  //animate menu panels
  public final void updatePanels() {
    // Each panel moves 5 pixels per update and snaps once it is within 5 pixels. Opening to 50
    // takes 10 updates: 0, 5, …, 45, 50.
    if (!panelsSettled()) {
      if (Math.abs(topPanelHeight - topPanelTarget) < 5) {
        topPanelHeight = topPanelTarget;
      } else {
        topPanelHeight += 5 * GameScreen.signum(topPanelTarget - topPanelHeight);
      }
      if (Math.abs(bottomPanelHeight - bottomPanelTarget) < 5) {
        bottomPanelHeight = bottomPanelTarget;
      } else {
        bottomPanelHeight += 5 * GameScreen.signum(bottomPanelTarget - bottomPanelHeight);
      }
      
      //notify world when animation is done
      if (panelsSettled()) {
        // A full cover (top plus bottom equal to the view height, as showPanels(true) sets) ends
        // the level. Closed panels set mode 1, and any other height sets mode 2.
        if (topPanelTarget + bottomPanelTarget == viewHeight) {
          //panels cover the screen
          GameScreen.instance.finishLevel();
          world.setMode(0);
        } else if (topPanelTarget + bottomPanelTarget == 0) {
          //panels closed
          world.setMode(1);
        } else {
          world.setMode(2);
        }
      }
      
      // The moving panels paint over both bars, so both are repainted while the animation runs.
      bottomBarDirty = true;
      topBarDirty = true;
    }
  }
  
  //handle key while panels are shown
  public final void handleKey(int gameAction) {
    // Keys are ignored while the panels are moving.
    if (!panelsSettled()) {
      return;
    }
    
    if (menuOpen) {
      //fire on the last page closes the text
      if (gameAction == 8 && textScroll + linesPerPage >= textLines.length) {
        textId = -1;
        menuOpen = false;
      }
      
      // A key turns the page and keeps one line from the last page, clamped to the last full page.
      // For 10 lines and 4 per page: 0, 3, 6, then stays at 6.
      textScroll = Math.min(textLines.length - linesPerPage, textScroll + linesPerPage - 1);
      if (textScroll < 0) {
        textScroll = 0;
      }
    } else {
      // 8 is Canvas.FIRE. Outside text, fire either sends command 116 for a selected menu sprite
      // or skips the running cutscene scripts.
      if (gameAction == 8) {
        if (GameWorld.menuSprite != -1) {
          textId = -1;
          // The text id is cleared before the command is sent, so the panel does not draw an old
          // page.
          GameScreen.instance.sendCommand(116, -1, null);
          return;
        }
        
        // Skipping is allowed only once every script has run for 1000 ticks. updateItems then
        // fast-forwards until text or a menu close.
        if (allItemsDone()) {
          updateItems(true, true);
        }
      }
    }
  }
  
  //open panels (half screen each or 50 pixels)
  public final void showPanels(boolean cover, boolean snap) {
    // Full cover splits an odd height with the extra pixel at the bottom: 321 gives 160 and 161,
    // so the sum matches viewHeight exactly for updatePanels.
    if (cover) {
      topPanelTarget = viewHeight / 2;
      bottomPanelTarget = viewHeight - topPanelTarget;
    } else {
      // Half-open panels are 50 pixels each, enough for the text page paintMenu centres in the
      // bottom panel.
      topPanelTarget = 50;
      bottomPanelTarget = 50;
    }
    
    // Opening panels always clears the text page; openText has to be called afterwards.
    textId = -1;
    if (snap) {
      snapPanels();
    }
  }
  
  //close panels
  public final void hidePanels(boolean snap) {
    // Only the targets change. Without snap, updatePanels animates the close, and world modes
    // change once it settles.
    topPanelTarget = bottomPanelTarget = 0;
    GameScreen.instance.setTitle(null);
    if (snap) {
      snapPanels();
    }
  }
  
  //open or close the menu
  public final void setMenuState(boolean open, boolean cover) {
    // Opening also sets the world's menu state. Neither direction snaps, so the panels animate.
    if (open) {
      world.setMenuState(world.defaultMode);
      showPanels(cover, false);
    } else {
      hidePanels(false);
    }
    
    // menuVisible follows the request even while the animation is running.
    menuVisible = open;
  }
  
  //show text in window
  public final void openText(int text, int sprite, int stringTable) {
    // The text page is wrapped with the same font and margins as messages.
    BitmapFont font = GameScreen.instance.getFont(96);
    StringTable table = GameScreen.instance.getStringTable(stringTable);
    
    //init text
    textId = text;
    textScroll = 0;
    // The page height is fixed at 45 pixels: a line height of 11 gives 4 lines per page.
    linesPerPage = 45 / font.lineHeight;
    
    //get text and wrap lines
    if (table.count <= text) {
      // An id past the table's end shows a placeholder, so no lookup goes out of range.
      textLines = new String[]{"no text available"};
    } else {
      textLines = font.wrapText(table.get(text), viewWidth - 24);
    }
    
    // Speaker 255 means no sprite. Otherwise the speaker enters state 2, which op 12 later resets.
    if (sprite != 255) {
      GameWorld.setState(sprite, 2);
      world.facePlayer(sprite);
    }
  }
  
  //immediately show panels
  public static void snapPanels() {
    // Jumps to the targets. updatePanels then sees the panels as settled and does no world mode
    // change for this move.
    bottomPanelHeight = bottomPanelTarget;
    topPanelHeight = topPanelTarget;
  }
  
  //check if panel animation is done
  public static boolean panelsSettled() {
    // Both panels must be at their targets. handleKey and the menu text depend on this.
    return bottomPanelHeight == bottomPanelTarget && topPanelHeight == topPanelTarget;
  }
  
  //check if menu panels are open
  public static boolean panelsOpen() {
    // Based on targets, not heights, so it is true as soon as an opening animation starts.
    return bottomPanelTarget != 0 && topPanelTarget != 0;
  }
  
  //draw overlay
  private void paintMenu(Graphics g) {
    // Nothing is drawn once both panels are fully closed.
    if (topPanelHeight <= 0 && bottomPanelHeight <= 0) {
      //panel is collapsed
      return;
    }
    
    // The bottom panel grows upward from the bottom of the view.
    int bottomPanelY = viewHeight - bottomPanelHeight;
    
    //draw menu background panels
    g.setColor(0);
    g.fillRect(0, 0, viewWidth, topPanelHeight);
    g.fillRect(0, bottomPanelY, viewWidth, bottomPanelHeight);
    
    GameBase host = GameScreen.instance;
    BitmapFont font = host.getFont(96);
    int lineSpacing = font.lineHeight - 0;
    // Text and hints are drawn only once the panels have stopped moving.
    if (panelsSettled()) {
      // The continue prompt (string 12 of table 94) appears in the top panel in mode 2, once
      // skipping is allowed and the panels do not cover the screen.
      if (allItemsDone() && topPanelHeight + bottomPanelHeight != viewHeight && GameWorld.gameMode == 2) {
        String continueText = host.getStringTable(94).get(12);
        // Centred vertically in the top panel.
        int continueFontY = (topPanelHeight - lineSpacing) / 2;
        drawTextWithIcon(g, screenX + (viewWidth - font.getStringWidth(continueText)) / 2, continueFontY, continueText, font);
      }
      
      //draw text page
      if (textId != -1) {
        int textX = screenX + 12;
        // The page is centred in the bottom panel, 5 pixels above true centre: a 50-pixel panel
        // with 4 lines of 11 gives an offset of 0.
        int textY = (bottomPanelHeight - 5 - Math.min(linesPerPage, textLines.length) * lineSpacing) / 2;
        // Draws at most one page from textScroll, stopping early on a short last page.
        for (int i = textScroll; i < textScroll + linesPerPage && i < textLines.length; i++) {
          font.drawAligned(g, textLines[i], textX, bottomPanelY + textY, 0);
          textY += lineSpacing;
        }
      } else if (GameWorld.showHints) {
        if (GameWorld.gameMode == 1) {
          // Hints come from table 94: 6 or 3 in mode 1 depending on pause, and 5 or 4 in mode 0
          // depending on lock.
          int messageId = world.isPaused() ? 6 : 3;
          String message = host.getStringTable(94).get(messageId);
          font.drawAligned(g, message, screenX + viewWidth / 2, 0 + topPanelHeight, 33);
        } else if (GameWorld.gameMode == 0) {
          int hintId = world.isLocked() ? 5 : 4;
          String hintText = host.getStringTable(94).get(hintId);
          font.drawAligned(g, hintText, screenX + viewWidth / 2, bottomPanelY + bottomPanelHeight / 2, 3);
          // In mode 0 with a full energy meter (and a defined maximum), a second hint line is
          // added below.
          if (GameWorld.maxEnergy != -1 && GameWorld.energy >= GameWorld.maxEnergy) {
            String weaponUnlockTip = host.getStringTable(94).get(7);
            font.drawAligned(g, weaponUnlockTip, screenX + viewWidth / 2, bottomPanelY + lineSpacing + bottomPanelHeight / 2, 3);
          }
        }
      }
      
      // The corner icon shows in mode 2 with a page open, or whenever hints are on.
      if (GameWorld.gameMode == 2 && textId != -1 || GameWorld.showHints) {
        drawIcon(g, screenX, screenY + viewHeight, 23, 36);
      }
    }
  }
  
  //*** sprite slots
  
  //allocate entity in slot group
  public static int allocCursorSlot(int group) {
    int start;
    int top;
    int counter;
    // Slot groups are 0..239 (group 1), 240..269 (group 2) and 270..289 (group 3). Each has its
    // own cursor, and unknown groups get -1.
    switch (group) {
      case 1:
        start = 0;
        top = 240;
        counter = cursorSlots1;
        break;
      case 2:
        start = 240;
        top = 270;
        counter = cursorSlots2;
        break;
      case 3:
        start = 270;
        top = 290;
        counter = cursorSlots3;
        break;
      default:
        return -1;
    }
    
    //find free slot, wrapping inside the group
    while (GameWorld.spriteKinds[counter] != -1) {
      // Searches from the cursor for a slot whose kind is -1, wrapping inside the group.
      if (++counter >= top) {
        counter = start;
      }
    }
    // The slot found is returned, and the cursor moves one past it. Freed slots are therefore
    // reused in round-robin order, not lowest first.
    int allocated = counter;
    
    //continue allocating from this index
    if (++counter >= top) {
      // Example for group 2 with the cursor at 268 and slots 268 and 269 taken: the result is 240
      // and the cursor becomes 241.
      counter = start;
    }
    
    // The moved cursor is stored back into the field of the group it came from.
    switch (group) {
      case 1:
        cursorSlots1 = counter;
        break;
      case 2:
        cursorSlots2 = counter;
        break;
      case 3:
        cursorSlots3 = counter;
        break;
      default:
        break;
    }
    return allocated;
  }
  
  //clear slot
  public static void resetSlot(int slotIndex) {
    // Kind -1 frees the slot for allocCursorSlot. Sprites below 240 also have their world data
    // cleared.
    GameWorld.spriteKinds[slotIndex] = -1;
    GameWorld.spriteState[slotIndex] = 0;
    GameWorld.spriteHeight[slotIndex] = -1;
    
    if (slotIndex < 240) {
      GameWorld.clearSprite(slotIndex);
    }
  }

  //build empty sprite grid (4x4 tile cells)
  public static void initGrid() {
    // Each cell covers 4x4 tiles, rounded up: a 30x17-tile map gives an 8x5 grid.
    gridCols = GameScreen.ceilDiv(mapWidth, 4);
    gridRows = GameScreen.ceilDiv(mapHeight, 4);
    cellCount = gridCols * gridRows;
    // A new head array for each map, with -1 meaning an empty cell.
    cellHead = new int[cellCount];

    //grid reset
    int z = 0;
    while (z < cellCount) {
      cellHead[z++] = -1;
    }

    //sprite reset
    for (z = 0; z < 290; z++) {
      // Every sprite's links are cleared across all 290 slots, so insertIntoGrid always starts
      // from an unlinked sprite.
      nextInCell[z] = -1;
      prevInCell[z] = -1;
    }

    // The id lists collected before are dropped along with the old grid.
    viewCount = 0;
    nearbyCount = 0;
  }

  //insert sprite into the cell of its position
  public static void insertIntoGrid(int spriteIndex) {
    int cellX = GameWorld.spriteX[spriteIndex];
    // World units to tiles (>> 8) to cells (>> 2): x 5000 is tile 19, cell 4.
    cellX = (cellX >> 8) >> 2;
    int cellY = GameWorld.spriteY[spriteIndex];
    cellY = (cellY >> 8) >> 2;
    // No bounds check here, so the sprite must be inside the map.
    int cellIndex = cellX + cellY * gridCols;
    linkCell(spriteIndex, cellIndex);
  }

  //push sprite at the head of the cell list
  private static void linkCell(int spriteIndex, int cellIndex) {
    int head;
    // Pushes at the head. The old head's back link points at the new sprite.
    if ((head = cellHead[cellIndex]) != -1) {
      prevInCell[head] = spriteIndex;
    }

    // prevInCell of the new head is not touched; it must already be -1, which initGrid and
    // unlinkFromGrid make sure of.
    nextInCell[spriteIndex] = head;
    cellHead[cellIndex] = spriteIndex;
  }

  //remove sprite from its cell list
  public static void unlinkFromGrid(int spriteIndex) {
    // The cell is found from the sprite's stored position, so this must run before spriteX and
    // spriteY change. moveAndRelink keeps that order.
    int cellX = GameWorld.spriteX[spriteIndex];
    cellX = (cellX >> 8) >> 2;
    int cellY = GameWorld.spriteY[spriteIndex];
    cellY = (cellY >> 8) >> 2;
    int gridPos = cellX + cellY * gridCols;
    // A position past the last cell is not linked anywhere, so there is nothing to remove.
    if (gridPos >= cellCount) {
      return;
    }

    // The sprite's links are cleared before the neighbours are joined, so it can be relinked at
    // once.
    int previous = prevInCell[spriteIndex];
    int next = nextInCell[spriteIndex];
    prevInCell[spriteIndex] = -1;
    nextInCell[spriteIndex] = -1;

    //update head
    if (cellHead[gridPos] == spriteIndex) {
      // A sprite at the head hands the head to its successor.
      cellHead[gridPos] = next;
    }

    // Joins the neighbours on both sides, so the list stays doubly linked after removal.
    if (previous != -1) {
      nextInCell[previous] = next;
    }

    if (next != -1) {
      prevInCell[next] = previous;
    }
  }

  //move sprite in grid
  public static void moveInGrid(int spriteIndex, int oldX, int oldY, int newX, int newY) {
    // Both positions go through the same cell formula as insertIntoGrid.
    int cellX = (newX >> 8) >> 2;
    int cellY = (newY >> 8) >> 2;
    int newCell = cellX + cellY * gridCols;
    cellX = (oldX >> 8) >> 2;
    cellY = (oldY >> 8) >> 2;

    //update grid position if moved
    if (newCell != cellX + cellY * gridCols) {
      // Moves between lists only when the cell changes. Moves within a cell cost nothing.
      unlinkFromGrid(spriteIndex);
      linkCell(spriteIndex, newCell);
    }
  }

  //set grid cell range for world rectangle x, y, width, height
  private static void setCellRange(int x, int y, int width, int height) {
    // Turns a world rectangle into inclusive cell bounds clamped to the grid. Shifting by 2 and
    // then 8 is the same as shifting by 10, since a cell is 1024 world units.
    if (x < 0) {
      minCellX = 0;
    } else {
      // Starts are clamped only at zero. A start past the map's far edge is left unclamped, and
      // the walk over it is then empty.
      minCellX = x >> 2;
      minCellX >>= 8;
    }

    if (y < 0) {
      minCellY = 0;
    } else {
      minCellY = y >> 2;
      minCellY >>= 8;
    }

    // An end past the map's edge is clamped to the last cell.
    if (x + width >= mapWidth << 8) {
      maxCellX = gridCols - 1;
    } else {
      maxCellX = (x + width) >> 2;
      maxCellX >>= 8;
    }

    if (y + height >= mapHeight << 8) {
      maxCellY = gridRows - 1;
    } else {
      maxCellY = (y + height) >> 2;
      maxCellY >>= 8;
    }

    //start point
    cellIndex = minCellX + minCellY * gridCols;
    // Cells to skip from the column after maxCellX to minCellX of the next row. For 10 columns and
    // cells 2..5 that is 6: index 16 after row 1 becomes 22, which is row 2 at column 2.
    cellSkip = gridCols - (maxCellX - minCellX) - 1;
  }

  //collect sprite ids in cell range
  private static int collectCells(int[] buffer) {
    // cellIndex must have been set by setCellRange just before; the walk moves it through the
    // range and leaves it at the end.
    int count = 0;
    for (int cellY = minCellY; cellY <= maxCellY; cellY++) {
      for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
        // Every sprite in each visited cell is added. The caller's buffer must hold every sprite
        // that can fall in the range.
        int index = cellHead[cellIndex];
        while (index != -1) {
          buffer[count++] = index;
          index = nextInCell[index];
        }
        cellIndex++;
      }
      // Same row skip as cellSkip, worked out inline.
      cellIndex += gridCols - (maxCellX - minCellX) - 1;
    }
    return count;
  }

  //collect sprites around the view centre
  public static void collectNearby() {
    // View centre in world units; note that the shift covers the whole sum.
    int centerX = getPixelX() + (viewWidth >> 1) << 4;
    int centerY = getPixelY() + (viewHeight >> 1) << 4;
    // A 6144-unit square (384 pixels) around the centre, 3 cells each way.
    setCellRange(centerX - 3072, centerY - 3072, 6144, 6144);
    nearbyCount = collectCells(nearbyIds);
  }

  //collect sprites in and around the view
  public static void collectView() {
    // 32 pixels of margin on the left and top, converted to world units.
    int left = getPixelX() - 32 << 4;
    int top = getPixelY() - 32 << 4;
    // The width adds 32 pixels on each side. The height adds 112, leaving 80 pixels below the
    // view, more than on the other sides.
    setCellRange(left, top, viewWidth + 64 << 4, viewHeight + 112 << 4);
    viewCount = collectCells(viewIds);
  }

  //collect sprites around a sprite
  public static void collectRegion(int spriteIndex, int range) {
    // The range is set by updateRegionAround and then walked, so collectCells reads a fresh
    // cellIndex.
    updateRegionAround(spriteIndex, range);
    regionCount = collectCells(regionIds);
  }

  //sprite in screen view
  public static boolean isOnScreen(int spriteIndex) {
    // cardLinks holds x offset, y offset, width and height in screen pixels for each kind.
    int kind = GameWorld.spriteKinds[spriteIndex];
    int[] links = GameScreen.cardLinks[kind];
    // The box is placed relative to the sprite's screen position.
    int spriteX = pixelToTileX(GameWorld.spriteX[spriteIndex]) + links[0];
    int spriteY = pixelToTileY(GameWorld.spriteY[spriteIndex]) + links[1];
    int spriteWidth = links[2];
    int spriteHeight = links[3];

    //adjust bounds for raised sprites
    if (kind == 18) {
      // Kind 18 is taller by spriteParam tiles (16 pixels each), extended upward so its foot stays
      // put.
      spriteHeight = spriteHeight + (GameWorld.spriteParam[spriteIndex] << 4);
      spriteY = spriteY - (GameWorld.spriteParam[spriteIndex] << 4);
    } else if ((GameWorld.spriteFlags[spriteIndex] & 0x1000) != 0) {
      // Flag 0x1000 lifts the box by spriteHeight, which is in world units, hence the shift by 4.
      spriteY -= GameWorld.spriteHeight[spriteIndex] >> 4;
    } else if (spriteIndex < 240 && GameWorld.menuSlot[spriteIndex] != -1) {
      // A sprite below 240 with a menu slot is extended upward by the height of that slot's sprite
      // bank.
      int frameHeight = GameWorld.spriteBanks[GameWorld.menuSlot[spriteIndex]].height;
      spriteHeight += frameHeight;
      spriteY -= frameHeight;
    }

    // Touching boxes count as on screen: the right and bottom tests use >=.
    return spriteX + spriteWidth >= screenX
            && spriteX < screenX + viewWidth
            && spriteY + spriteHeight >= screenY
            && spriteY < screenY + viewHeight;
  }

  //cell range around a sprite
  public static void updateAroundSprite(int spriteIndex) {
    // A 1024-unit square (4 tiles) centred on the sprite.
    setCellRange(GameWorld.spriteX[spriteIndex] - 512, GameWorld.spriteY[spriteIndex] - 512, 1024, 1024);
  }

  //cell range around a sprite, larger for the player
  public static void updateActiveArea(int spriteIndex) {
    if (spriteIndex == GameWorld.playerIndex) {
      // The player's area is 2048 wide and 2304 tall, reaching 256 units (one tile) further down
      // than up.
      setCellRange(
        GameWorld.spriteX[spriteIndex] - 1024,
        GameWorld.spriteY[spriteIndex] - 1024,
        2048,
        2304);
    } else {
      setCellRange(GameWorld.spriteX[spriteIndex] - 512, GameWorld.spriteY[spriteIndex] - 512, 1024, 1024);
    }
  }

  //cell range around a sprite with given range
  public static void updateRegionAround(int spriteIndex, int pixelRange) {
    // A square reaching pixelRange world units in every direction; the name is kept, but the unit
    // is world units.
    setCellRange(
    GameWorld.spriteX[spriteIndex] - pixelRange,
    GameWorld.spriteY[spriteIndex] - pixelRange,
    pixelRange << 1,
    pixelRange << 1);
  }

  //check if player bounds at x,y,z are inside the other sprite's bounds at the same height
  public static boolean overlaps(int playerX, int playerY, int playerZ, int otherIndex) {
    // Each cardLayouts row is a box, left x, top y, right x, bottom y, relative to the sprite's
    // position; row 0 is the player's.
    int[] playerBounds = GameScreen.cardLayouts[0]; //player bounds
    int otherKind = GameWorld.spriteKinds[otherIndex];
    int[] otherBounds = GameScreen.cardLayouts[otherKind];
    // The feet are placed at y plus z, so both boxes are compared in the same ground plane.
    int playerFeetY = playerY + playerZ;
    int otherFeetY = GameWorld.spriteY[otherIndex] + GameWorld.spriteZ[otherIndex];
    // The player must stand exactly at the other sprite's top, z plus its height.
    if (GameWorld.spriteZ[otherIndex] + GameWorld.spriteHeight[otherIndex] == playerZ) {
      // The player's box must lie fully inside the other box, edges included.
      if (playerX + playerBounds[0] >= GameWorld.spriteX[otherIndex] + otherBounds[0]
              && playerX + playerBounds[2] <= GameWorld.spriteX[otherIndex] + otherBounds[2]
              && playerFeetY + playerBounds[1] >= otherFeetY + otherBounds[1]
              && playerFeetY + playerBounds[3] <= otherFeetY + otherBounds[3]) {
        return true;
      }
    }

    return false;
  }

  //sprite height by flags
  public static int getHeightClass(int spriteIndex) {
    // Flags are tested in order, so the first match wins: flags 0x81 give 0.
    int flags = GameWorld.spriteFlags[spriteIndex];
    // Flag 1 is flat (0). Otherwise 0x80 gives half a tile, 0x10 one and a half tiles, and the
    // default is one tile (256).
    if ((flags & 0x0001) != 0) {
      return 0;
    } else if ((flags & 0x0080) != 0) {
      return 128;
    } else if ((flags & 0x0010) != 0) {
      return 384;
    } else {
      return 256;
    }
  }

  //sprite depth by flags
  public static int getDepthLayer(int spriteIndex) {
    // Same flag order as getHeightClass without flag 1. The default is 241 and flag 0x10 gives
    // 257.
    if ((GameWorld.spriteFlags[spriteIndex] & 0x0080) != 0) {
      return 64;
    } else if ((GameWorld.spriteFlags[spriteIndex] & 0x0010) != 0) {
      return 257;
    } else {
      return 241;
    }
  }

  //sprite exists and is not in state 0, 14, 15 or 16
  public static boolean isSpriteActive(int spriteIndex) {
    // A free slot (kind -1) is never active, whatever state it still holds.
    int state = GameWorld.spriteState[spriteIndex];
    return GameWorld.spriteKinds[spriteIndex] != -1 && state != 14 && state != 16 && state != 0 && state != 15;
  }

  //find sprite with required flags stacked directly on (exact) or under the reference sprite
  public static int findSpriteAt(int referenceSprite, boolean exact, int requiredFlags) {
    // Only sprites within 512 units (two tiles) are searched, so both sprites must be in nearby
    // cells.
    updateRegionAround(referenceSprite, 512);
    int referenceX = GameWorld.spriteX[referenceSprite];
    int referenceY = GameWorld.spriteY[referenceSprite];
    int referenceZ = GameWorld.spriteZ[referenceSprite];
    // The reference's height class, needed when looking for a sprite on top of it.
    int referenceBottom = getHeightClass(referenceSprite);
    for (int cellY = minCellY; cellY <= maxCellY; cellY++) {
      for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
        int candidate = cellHead[cellIndex];
        while (candidate != -1) {
          // Only world sprites below 240 are checked, never the effect slots.
          if (candidate != referenceSprite && candidate < 240) {
            if ((GameWorld.spriteFlags[candidate] & requiredFlags) != 0) {
              //same location
              if (referenceX == GameWorld.spriteX[candidate]
                      && referenceY + referenceZ == GameWorld.spriteY[candidate] + GameWorld.spriteZ[candidate]) {
                // The first match in cell walk order is returned, so one of several stacked
                // sprites is chosen by list order.
                if (exact) {
                  //candidate sits on top of the reference
                  if (referenceZ + referenceBottom == GameWorld.spriteZ[candidate]) {
                    return candidate;
                  }
                } else if (referenceZ == GameWorld.spriteZ[candidate] + getHeightClass(candidate)) {
                  //reference sits on top of the candidate
                  return candidate;
                }
              }
            }
          }
          candidate = nextInCell[candidate];
        }
        cellIndex++;
      }
      cellIndex += gridCols - (maxCellX - minCellX) - 1;
    }
    return -1;
  }

  //update flagged sprites close to the sprite
  public static void notifyNearby(int spriteIndex) {
    // Checks sprites within one tile (256 units) in each direction.
    updateRegionAround(spriteIndex, 256);
    for (int cellY = minCellY; cellY <= maxCellY; cellY++) {
      for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
        int candidate = cellHead[cellIndex];
        while (candidate != -1) {
          // The source sprite and the effect slots are skipped.
          if (candidate < 240 && candidate != spriteIndex) {
            if ((GameWorld.spriteFlags[candidate] & 0x20) != 0
                    && GameWorld.isCloseTo(candidate, spriteIndex, 0)) {
              // A flagged sprite close enough takes damage equal to its full energy, which
              // destroys it in one hit.
              world.damageSprite(candidate, GameWorld.spriteEnergy[candidate]);
            }
          }
          candidate = nextInCell[candidate];
        }
        cellIndex++;
      }
      cellIndex += gridCols - (maxCellX - minCellX) - 1;
    }
  }

  //move, update grid position
  public static void moveAndRelink(int spriteIndex) {
    // Reads the old position before writing, because moveInGrid and unlinkFromGrid find the
    // sprite's current cell from spriteX and spriteY.
    int oldX = GameWorld.spriteX[spriteIndex];
    int oldY = GameWorld.spriteY[spriteIndex];
    // The grid is updated first. Moving spriteX and spriteY first would make unlinkFromGrid search
    // the new cell.
    moveInGrid(spriteIndex, oldX, oldY, GameWorld.newX, GameWorld.newY);
    // Commits the staged newX, newY, newZ and newLayer that the world's movement code prepared.
    GameWorld.spriteX[spriteIndex] = GameWorld.newX;
    GameWorld.spriteY[spriteIndex] = GameWorld.newY;
    GameWorld.spriteZ[spriteIndex] = GameWorld.newZ;
    GameWorld.spriteLayer[spriteIndex] = GameWorld.newLayer;
    GameWorld.spriteMoved[spriteIndex] = true;
  }

  //maximum energy per sprite kind
  public static int getMaxEnergy(int spriteIndex) {
    // Unlisted kinds, and kind 6, return 0. paintTopBar divides by this value, so the player's
    // kind must be listed.
    switch (GameWorld.spriteKinds[spriteIndex]) {
      case 0:
        return 500;
      case 6:
        return 0;
      case 7:
        return 30;
      case 8:
        return 50;
      case 11:
        return 1;
      case 9:
        // Kind 9 with a non-zero parameter gets the larger pool (800 instead of 100).
        if (GameWorld.spriteParam[spriteIndex] != 0) {
          return 800;
        } else {
          return 100;
        }
      default:
        return 0;
    }
  }

  //angle rounded to one of 4 directions (0-3)
  public static int getDirection4(int spriteIndex) {
    // Angles run 0..255 per turn. Adding 32 rounds to the nearest quarter: 200 gives 3 and 240
    // gives 0.
    int direction = GameWorld.spriteAngle[spriteIndex] + 32;
    return (direction & 255) >> 6;
  }

  //angle rounded to one of 4 directions (0-3)
  private static int directionOf(int direction) {
    // The same rounding for a plain angle, such as an atan2Fixed result.
    direction += 32;
    return (direction & 255) >> 6;
  }

  //angle rounded to one of 4 directions (0, 64, 128, 192)
  public static int getDirectionBits(int spriteIndex) {
    // Keeps the rounded quarter as an angle: 100 becomes 128.
    int direction = GameWorld.spriteAngle[spriteIndex] + 32;
    return direction & 192;
  }

  //true when player nearby
  public static boolean isNearPlayer(int entityIndex) {
    // Distance in world units. Heights count toward y, as in overlaps.
    int dx = GameWorld.spriteX[entityIndex] - GameWorld.spriteX[GameWorld.playerIndex];
    int dy = GameWorld.spriteY[entityIndex] + GameWorld.spriteZ[entityIndex] - (GameWorld.spriteY[GameWorld.playerIndex] + GameWorld.spriteZ[GameWorld.playerIndex]);
    int distSq = dx * dx + dy * dy;
    switch (GameWorld.spriteKinds[entityIndex]) {
      case 8:
        // Kind 8 reacts within 2048 units (8 tiles), since 2048² = 4194304.
        if (distSq < 4194304) {
          return true;
        }
        break;
      case 9:
        // Kind 9 reacts within 1900 units, since 1900² = 3610000.
        if (distSq < 3610000) {
          return true;
        }
        break;
    }

    return false;
  }

  //find best target in the player's facing direction within weapon range
  public static int findTarget() {
    int playerIndex = GameWorld.playerIndex;
    // No target yet; the first one in range is always taken.
    int bestPriority = -1;
    int bestDistanceSq = -1;
    int bestEntity = -1;
    int originX = GameWorld.spriteX[playerIndex];
    // Both origin and target are raised by 257 units, so the offset cancels in dx and dy.
    int originY = GameWorld.spriteY[playerIndex] - 257;
    int firingDirection = getDirection4(playerIndex);
    
    //target range
    int targetRadius;
    // Range comes from column 3 of the weapon's spawn table, indexed from id 77, or 512 units with
    // no weapon.
    if (GameWorld.spriteWeapon[playerIndex] != -1) {
      targetRadius = GameScreen.spawnTables[GameWorld.spriteWeapon[playerIndex] - 77][3];
    } else {
      targetRadius = 512;
    }
    
    // 1200 units covers the longest range searched here. Weapons with a longer radius only find
    // targets inside this square.
    updateRegionAround(playerIndex, 1200);
    
    //cache cell range
    int minCellX, minCellY, maxCellX, maxCellY, cellIndex;
    // Local copies shadow the statics for the walk, so calls made inside the loop cannot change
    // the bounds.
    minCellX = GameView.minCellX;
    minCellY = GameView.minCellY;
    maxCellX = GameView.maxCellX;
    maxCellY = GameView.maxCellY;
    cellIndex = GameView.cellIndex;
    for (int y = minCellY; y <= maxCellY; y++) {
      for (int x = minCellX; x <= maxCellX; x++) {
        int entityIndex = cellHead[cellIndex];
        while (entityIndex != -1) {
          // Only world sprites are considered, not the player.
          if (entityIndex < 240) {
            if (entityIndex != -1 && entityIndex != playerIndex) {
              // A kind 6 sprite in state 7 within 512 units and in the same quarter-direction
              // blocks targeting: targetBlocked is set and -1 returned at once.
              if (GameWorld.spriteKinds[entityIndex] == 6 && GameWorld.spriteState[entityIndex] == 7) {
                //such a sprite close in the facing direction blocks targeting
                int targetDx = GameWorld.spriteX[entityIndex] - GameWorld.spriteX[playerIndex];
                int targetDy = GameWorld.spriteY[entityIndex] - GameWorld.spriteY[playerIndex];
                int targetDistSq = targetDx * targetDx + targetDy * targetDy;
                if (targetDistSq <= 512 * 512 && getDirection4(playerIndex) == directionOf(GameScreen.atan2Fixed(targetDx, targetDy))) {
                  GameWorld.targetBlocked = true;
                  return -1;
                }
              } else if ((GameWorld.spriteFlags[entityIndex] & 1024) == 0) {
                // scoreTable gives each kind's priority. Kinds with priority 0, and sprites with
                // flag 1024, are never targeted.
                int targetPriority = GameScreen.scoreTable[GameWorld.spriteKinds[entityIndex]];
                if (targetPriority != 0) {
                  int targetDx = GameWorld.spriteX[entityIndex] - originX;
                  int targetDy = GameWorld.spriteY[entityIndex] - 257 - originY;
                  //inside the cone of the firing direction
                  boolean directionMatches;
                  // Cones where one axis is at most twice the other, about ±63° around the facing
                  // axis, so neighbouring cones overlap. Direction 0 needs dx >= 0.
                  switch (firingDirection) {
                    case 0:
                      directionMatches = targetDy >= -2 * targetDx && targetDy <= 2 * targetDx;
                      break;
                    case 1:
                      // Direction 1 needs 2*dy >= |dx|, the half-plane of positive dy.
                      directionMatches = 2 * targetDy >= -targetDx && 2 * targetDy >= targetDx;
                      break;
                    case 2:
                      // Direction 2 mirrors direction 0 with dx <= 0.
                      directionMatches = targetDy <= -2 * targetDx && targetDy >= 2 * targetDx;
                      break;
                    default:
                      // Direction 3 needs 2*dy <= -|dx|, the side of negative dy.
                      directionMatches = 2 * targetDy <= -targetDx && 2 * targetDy <= targetDx;
                      break;
                  }
                  
                  if (directionMatches) {
                    int targetDistSq = targetDx * targetDx + targetDy * targetDy;
                    if (targetDistSq <= targetRadius * targetRadius) {
                      // Higher priority wins, and equal priority goes to the nearer sprite. A
                      // later sprite at the same priority and distance does not replace the first.
                      if (bestEntity == -1 || targetPriority > bestPriority
                        || targetPriority == bestPriority && targetDistSq < bestDistanceSq) {
                        bestEntity = entityIndex;
                        bestDistanceSq = targetDistSq;
                        bestPriority = targetPriority;
                      }
                    }
                  }
                }
              }
            }
          }
          
          entityIndex = nextInCell[entityIndex];
        }
        cellIndex++;
      }
      cellIndex += gridCols - (maxCellX - minCellX) - 1;
    }
    
    // Reached only without a blocking sprite, so the flag is cleared for this search.
    GameWorld.targetBlocked = false;
    return bestEntity;
  }
  
  //set up the weapon effect sprite of a sprite
  public static void spawnSprite(int sourceEntity, int weaponId) {
    // Each source keeps one effect slot in group 2, allocated on first use and reused on later
    // shots.
    int slotIndex = GameWorld.spriteChild[sourceEntity];
    if (slotIndex == -1) {
      //allocate effect slot
      slotIndex = allocCursorSlot(2);
      GameWorld.spriteChild[sourceEntity] = slotIndex;
      GameWorld.spriteKinds[slotIndex] = 87;
    }
    
    // The effect's vertical offset depends on the weapon.
    GameWorld.spriteHeight[slotIndex] = effectHeightFor(weaponId);
    int effectLayer;
    // Weapon 76 uses layer 14 and starts the flash. Its sequence is not started here; paintFlash
    // starts it on the white frame.
    if (weaponId == 76) {
      effectLayer = 14;
      flashFrames = 0;
    } else {
      // Other weapons use every third layer from 1: 77 gives 1, 78 gives 4 and 79 gives 7.
      effectLayer = 1 + (weaponId - 77) * 3;
    }

    //copy angle and position of the source
    GameWorld.spriteAngle[slotIndex] = GameWorld.spriteAngle[sourceEntity];
    GameWorld.spriteOriginX[slotIndex] = GameWorld.spriteX[sourceEntity];
    GameWorld.spriteOriginY[slotIndex] = GameWorld.spriteY[sourceEntity];

    //set sequence
    SpriteBank spawnBank = GameWorld.spriteBanks[slotIndex];
    spawnBank.setSequence(null, 3, null, effectLayer, 0, null, false);
    // Only non-flash effects start their animation at once.
    if (weaponId != 76) {
      spawnBank.start(false, false);
    }
  }
  
  //effect offset per weapon
  public static int effectHeightFor(int weaponId) {
    // The flash weapon 76 has no offset, 77 and 78 sit 4 units up, and the rest 8.
    switch (weaponId) {
      case 76:
        return 0;
      case 77:
      case 78:
        return 4;
      default:
        return 8;
    }
  }
  
  //reverse track direction
  public static void flipDirection(int slotIndex) {
    // After reversing, the sprite is moved on to the next different point in the new direction, so
    // it does not head back to the point it was making for.
    GameWorld.spriteStep[slotIndex] = -GameWorld.spriteStep[slotIndex];
    GameView.advanceTrackPoint(slotIndex);
  }
  
  //track point x in world units
  public static int trackPointX(int track, int stage) {
    // Track points are tiles; the result is the tile centre in world units.
    return (xTrackPoints[track][trackOrder[track][stage]] << 8) + 128;
  }
  
  //track point y in world units
  public static int trackPointY(int track, int stage) {
    return (yTrackPoints[track][trackOrder[track][stage]] << 8) + 128;
  }
  
  //previous track point coordinate from the given table
  public static int previousPoint(int sprite, int[][] pointTables) {
    // Steps one stage back against the current direction, wrapping at both ends. It reads from the
    // table passed in, so the same code serves x and y.
    int track = GameWorld.spriteTrack[sprite];
    int newStage = GameWorld.spriteTrackIndex[sprite] - GameWorld.spriteStep[sprite];
    if (newStage >= trackOrder[track].length) {
      newStage = 0;
    } else if (newStage < 0) {
      newStage = trackOrder[track].length - 1;
    }
    // Converted to the tile centre like trackPointX.
    return (pointTables[track][trackOrder[track][newStage]] << 8) + 128;
  }
  
  //step to the next different track point
  public static void advanceTrackPoint(int slotIndex) {
    // A track of -1 means the sprite follows no track.
    int track = GameWorld.spriteTrack[slotIndex];
    if (track == -1) {
      return;
    }
    
    //move in step direction, wrap around
    int[] tableData = trackOrder[track];
    int stageCounter = GameWorld.spriteTrackIndex[slotIndex];
    // Stages that repeat the same point are skipped. Order {0,0,1,2} with step 1 moves from stage
    // 0 to stage 2.
    int targetMarker = tableData[stageCounter];
    
    // Wraps in either direction, so negative steps run the track backwards.
    do {
      stageCounter += GameWorld.spriteStep[slotIndex];
      if (stageCounter >= tableData.length) {
        stageCounter = 0;
      } else if (stageCounter < 0) {
        stageCounter = tableData.length - 1;
      }
    } while (tableData[stageCounter] == targetMarker);
    
    GameWorld.spriteTrackIndex[slotIndex] = stageCounter;
  }
  
  //angle from sprite to its current track point
  public static int angleTo(int slotIndex) {
    int track = GameWorld.spriteTrack[slotIndex];
    if (track == -1) {
      return -1;
    }
    
    // Aims at the current stage's point, not the next one.
    int stage = GameWorld.spriteTrackIndex[slotIndex];
    int verticalOffset = 0;
    // Kind 17 aims half a tile (128 units) above the point's centre.
    if (GameWorld.spriteKinds[slotIndex] == 17) {
      verticalOffset = -128;
    }
    
    int targetX = GameView.trackPointX(track, stage);
    int targetY = GameView.trackPointY(track, stage) + verticalOffset;
    targetX -= GameWorld.spriteX[slotIndex];
    targetY -= GameWorld.spriteY[slotIndex];
    return GameScreen.atan2Fixed(targetX, targetY);
  }
  
  //advance past track points the sprite already stands on
  public static void settleTrackPoint(int slotIndex) {
    int track = GameWorld.spriteTrack[slotIndex];
    if (track == -1) {
      return;
    }
    
    int verticalOffset = 0;
    // Sprites with flag 4096 count as standing on a point when they are half a tile above its
    // centre.
    if ((GameWorld.spriteFlags[slotIndex] & 4096) != 0) {
      verticalOffset = -128;
    }
    
    // Moves past every point the sprite already stands on exactly, so the next target is always
    // somewhere else.
    while (true) {
      int stage = GameWorld.spriteTrackIndex[slotIndex];
      int targetX = GameView.trackPointX(track, stage);
      int targetY = GameView.trackPointY(track, stage) + verticalOffset;
      if (GameWorld.spriteX[slotIndex] != targetX || GameWorld.spriteY[slotIndex] != targetY) {
        break;
      }
      GameView.advanceTrackPoint(slotIndex);
    }
  }
  
  //move towards the current track point, advance when reached
  public static void moveAlongTrack(int slotIndex, int retriesLeft) {
    int track = GameWorld.spriteTrack[slotIndex];
    if (track == -1) {
      return;
    }
    
    int stage = GameWorld.spriteTrackIndex[slotIndex];
    int targetX = GameView.trackPointX(track, stage);
    int targetY = GameView.trackPointY(track, stage);
    
    // tryMove moves toward the current point; when it returns true the next different point
    // becomes the target.
    if (world.tryMove(slotIndex, targetX, targetY, GameWorld.spriteZ[slotIndex], retriesLeft)) {
      advanceTrackPoint(slotIndex);
    }
  }
}
