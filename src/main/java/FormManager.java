/*
 * Keeps a form of containers, buttons, text fields, a scrollable list, filled rectangles, images,
 * wrapped text and sliders in parallel arrays indexed by item number, with type-specific data in a
 * payload slot. The add methods create items through addItem, and most changes of position, size,
 * visibility or content call markDirty, which records repaint rectangles clipped to the screen and
 * flags the items they touch; paint later redraws only flagged, visible items inside those
 * rectangles and then clears both. Keys enter through handleInput and go to the focused item's
 * handler by type. When the item does not consume a key, it moves focus or becomes a numeric event
 * for the subclass's handleEvent. setCurrent, pushState and popState empty the form and rebuild it
 * for another screen id, while layout specs for bar and text appearance survive. Text fields share
 * one set of multi-tap editing fields, driven both by key events and by tick events that carry
 * elapsed time.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses must implement handleEvent; paint, paintItem, handleInput, dispatchKey,
 * handleSliderKey and addItem can also be overridden, and the other public methods are final.
 */
public abstract class FormManager {

    /* ================================================================
       CONSTANTS
       ================================================================ */

    private static final int MULTI_TAP_TIMEOUT = 1500;

    /**
     * Compared against caretTimer, which grows by the amounts passed in tick events; each time it
     * reaches this value while a text field is in caret mode (1), the cursor toggles.
     */
    private static final int CURSOR_BLINK_INTERVAL = 300;

    private static final String EMPTY_STRING = "";

    /**
     * Capacity of the clip rectangle list; when an eleventh rectangle arrives that overlaps none
     * of the stored ones, addDirtyRect folds all of them into one bounding box instead of growing
     * the list.
     */
    private static final int MAX_DIRTY_RECTS = 10;

    /**
     * Starting length of every per-item array; addItem enlarges them to itemCount + 5 when full,
     * so adding the eleventh item grows them to 15 slots.
     */
    private static final int INITIAL_CAPACITY = 10;

    /* ================================================================
       ITEM PROPERTY ARRAYS
       ================================================================ */

    private int[] itemTypes = new int[INITIAL_CAPACITY];
    /**
     * Parent item index per item, or -1 for a root container; containers keep the reverse link as
     * an int[] of child indices in their payload.
     */
    public int[] parents = new int[INITIAL_CAPACITY];
    /**
     * xs and ys hold each item's pivot point, not its top-left corner; getAbsX and getAbsY
     * subtract the pivot share of the size to find the corner.
     */
    private int[] xs = new int[INITIAL_CAPACITY];
    private int[] ys = new int[INITIAL_CAPACITY];
    private int[] widths = new int[INITIAL_CAPACITY];
    private int[] heights = new int[INITIAL_CAPACITY];
    /**
     * Pivot in 1/256 of the item's size: 0 puts the stored point on the left or top edge, 128 in
     * the middle and 256 on the right or bottom edge.
     */
    private int[] pivotsX = new int[INITIAL_CAPACITY];
    private int[] pivotsY = new int[INITIAL_CAPACITY];
    /**
     * Bit 1 visible, 2 enabled, 4 focusable, 8 needs repaint; an item can take focus only when
     * bits 1, 2 and 4 are all set, tested as (flags & 7) == 7.
     */
    private int[] flags = new int[INITIAL_CAPACITY];
    /**
     * Caller-chosen ids reported to handleEvent; addItem sets -1, and only buttons, text fields
     * and sliders overwrite it.
     */
    private int[] ids = new int[INITIAL_CAPACITY];
    /**
     * Type-specific data: an int[] of children for containers, an Integer colour for filled
     * rectangles and an Object[] for the other types; each paint and key method casts it by the
     * layout its add method built.
     */
    private Object[] payloads = new Object[INITIAL_CAPACITY];
    /**
     * Number of used slots; items are never removed one by one, only all together by reset.
     */
    private int itemCount;

    /**
     * Index of the screen-sized container that reset creates first, so it is 0 after every reset.
     */
    public int rootIndex;
    /**
     * Index of the item receiving keys, or -1 when no item has flag bits 1, 2 and 4 together.
     */
    public int focusIndex;

    /* ================================================================
       DIRTY RECTANGLE TRACKING
       ================================================================ */

    private int[] clipXs = new int[MAX_DIRTY_RECTS];
    /**
     * Together with clipXs these hold the pending repaint rectangles as x, y, width and height;
     * paint walks the first clipCount entries and then empties the list.
     */
    private int[] clipYs = new int[MAX_DIRTY_RECTS];
    private int[] clipWs = new int[MAX_DIRTY_RECTS];
    private int[] clipHs = new int[MAX_DIRTY_RECTS];
    private int clipCount;

    /* ================================================================
       SCREEN NAVIGATION
       ================================================================ */

    public GameBase screen;
    /**
     * historyIds and historyFocus form a stack of screen id and focused index pairs; historyDepth
     * is its size.
     */
    private int[] historyIds = new int[16];
    private int[] historyFocus = new int[16];
    private int historyDepth = 0;
    /**
     * -1 means no screen has been entered yet, so pushState records nothing.
     */
    public int currentId = -1;

    // Layout specs for bars and text; grown on demand
    private int[][] layoutSpecs = new int[10][];
    private int layoutCount = 0;

    /* ================================================================
       INPUT STATE (for text fields)
       ================================================================ */

    private int inputMode;
    /**
     * Flipped by ticks to blink the caret; the caret is drawn only while this is true at paint
     * time.
     */
    private boolean cursorVisible = true;
    /**
     * Accumulates tick amounts toward CURSOR_BLINK_INTERVAL; clamped at 0 so negative amounts
     * cannot push it below zero.
     */
    private int caretTimer;
    /**
     * Reset on every multi-tap key; when ticks add up to MULTI_TAP_TIMEOUT, the pending character
     * is committed.
     */
    private int multiTapTimer;
    /**
     * Caret index in the focused field's buffer, shared by all text fields since only the focused
     * one edits; while a multi-tap character is pending it points at that character, not after it.
     */
    private int caretPos = 0;
    /**
     * Position in the current key's row of multiTapChars to use on the next press of the same key;
     * wraps to 0 past the end of the row.
     */
    private int charIndex = 0;
    /**
     * Digit of the last multi-tap key, 0 to 9, compared with the next press to decide between
     * cycling and inserting.
     */
    private int lastKey = 0;
    /**
     * When true, insertKey makes a character at position 0 upper case and later ones lower case;
     * pressing '*' turns it off until editing starts again.
     */
    private boolean autoCase = true;

    /* ================================================================
       MULTI-TAP CHARACTER MAPPING
       Row n lists the characters cycled through by repeated presses
       of key n (0-9).
       ================================================================ */

    private char[][] multiTapChars = {
            {'0', ' ', '"', '(', ')', '_', ';', '+', '&', '%', '*', '=', '<', '>', '[', ']', '{', '}', '\\', '~', '^', '#', '$', ';', '`', '|'},
            {'.', ',', '-', '\'', '@', ':', '!', '?', '/', '1'},
            {'a', 'b', 'c', '2'},
            {'d', 'e', 'f', '3'},
            {'g', 'h', 'i', '4'},
            {'j', 'k', 'l', '5'},
            {'m', 'n', 'o', '6'},
            {'p', 'q', 'r', 's', '7'},
            {'t', 'u', 'v', '8'},
            {'w', 'x', 'y', 'z', '9'}
    };

    /* ================================================================
       CONSTRUCTOR
       ================================================================ */

    public FormManager(GameBase screen) {
        // screen must be assigned before reset, because reset reads its width and height to size
        // the root container.
        this.screen = screen;
        reset();
    }

    /* ================================================================
       NAVIGATION / STATE
       ================================================================ */

    public final void setCurrent(int id) {
        // Emptying the form first means the handler of event 30 sees only the root container and
        // can add the new screen's items; the history stack is not touched.
        reset();
        this.currentId = id;
        handleEvent(30, id, null); // EVENT_ENTER
    }

    /**
     * Records the screen id with the focused index so popState can rebuild the screen and focus
     * the same item again; with no current screen nothing is pushed.
     */
    public final void pushState() {
        if (currentId != -1) {
            historyIds[historyDepth] = currentId;
            historyFocus[historyDepth] = focusIndex;
            historyDepth++;
        }
    }

    /**
     * Drops all saved screens without touching the current one.
     */
    public final void clearHistory() {
        historyDepth = 0;
    }

    /**
     * Rebuilds the previous screen through setCurrent, which clears focus, and only then restores
     * focus; setFocus ignores the saved index unless the rebuilt item there has bits 1, 2 and 4,
     * so a screen built differently keeps its default focus.
     */
    public final void popState() {
        if (historyDepth > 0) {
            historyDepth--;
            setCurrent(historyIds[historyDepth]);
            setFocus(historyFocus[historyDepth]);
        }
    }

    /**
     * Replaces any pending rectangles with one covering the whole screen and flags every item, so
     * the next paint redraws everything.
     */
    public final void invalidateAll() {
        clipCount = 0;
        addDirtyRect(0, 0, screen.getWidth(), screen.getHeight());
        for (int i = 0; i < itemCount; i++) {
            flags[i] |= 8;
        }
    }

    /* ================================================================
       PAINTING
       ================================================================ */

    public void paint(Graphics g) {
        // Each rectangle is painted separately with the clip set to it, so an item overlapping two
        // rectangles is painted twice. Edges are inclusive: an item ending exactly where a
        // rectangle starts is still painted.
        for (int i = 0; i < clipCount; i++) {
            g.setClip(clipXs[i], clipYs[i], clipWs[i], clipHs[i]);
            int j = 0;
            while (j < itemCount) {
                if ((flags[j] & 8) != 0) {
                    // Items with bit 1 clear keep their repaint bit through this loop but are
                    // skipped; the bit is cleared below either way.
                    if ((flags[j] & 1) != 0
                            && getAbsX(j) + widths[j] >= clipXs[i]
                            && getAbsX(j) <= clipXs[i] + clipWs[i]
                            && getAbsY(j) + heights[j] >= clipYs[i]
                            && getAbsY(j) <= clipYs[i] + clipHs[i]) {
                        paintItem(g, j);
                    }
                }
                j++;
            }
        }
        // -9 is ~8: once all rectangles are drawn, the repaint bit is cleared on every item and
        // the rectangle list is emptied.
        for (int i = 0; i < itemCount; i++) {
            flags[i] &= -9;
        }
        clipCount = 0;
    }

    /**
     * Types 0 and 8 (containers) draw nothing themselves. Items are painted in index order and a
     * parent always exists before its children, so children are drawn over their container and
     * later items over earlier ones.
     */
    public void paintItem(Graphics g, int index) {
        switch (itemTypes[index]) {
            case 0:
            default:
                return;
            case 1:
                paintLabel(g, index);
                return;
            case 2:
                paintTextField(g, index);
                return;
            case 3:
                paintList(g, index);
                return;
            case 4:
                paintFilledRect(g, index);
                return;
            case 5:
                paintImage(g, index);
                return;
            case 6:
                paintWrappedText(g, index);
                return;
            case 7:
                paintSlider(g, index);
                return;
        }
    }

    /* ================================================================
       DIRTY RECT MANAGEMENT
       ================================================================ */

    private void addDirtyRect(int x, int y, int w, int h) {
        // Clamps the rectangle to the screen, then drops it if it lies strictly inside a stored
        // one, or merges it with the first overlapping one and re-adds the union, which can
        // cascade into further merges. Example: stored (0,0,50,50) and new (40,40,20,20) overlap,
        // so the stored entry is removed and (0,0,60,60) is added in its place.
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        // Width and height are trimmed so the rectangle ends at the screen's right and bottom
        // edges.
        if (w + x > screen.getWidth()) {
            w = screen.getWidth() - x;
        }

        if (h + y > screen.getHeight()) {
            h = screen.getHeight() - y;
        }

        int x2 = x + w;
        int y2 = y + h;

        for (int i = 0; i < clipCount; i++) {
            int cx1 = clipXs[i];
            int cy1 = clipYs[i];
            int cx2 = cx1 + clipWs[i];
            int cy2 = cy1 + clipHs[i];

            // Strict comparisons: a rectangle sharing an edge with a stored one is not treated as
            // contained and falls through to the overlap test.
            if (x > cx1 && y > cy1 && x2 < cx2 && y2 < cy2) {
                return; // fully contained
            }

            // The overlap test is strict too, so rectangles that only touch stay separate entries.
            if (x2 > cx1 && x < cx2 && y2 > cy1 && y < cy2) {
                if (x < cx1) {
                    cx1 = x;
                }

                if (y < cy1) {
                    cy1 = y;
                }

                if (x2 > cx2) {
                    cx2 = x2;
                }

                if (y2 > cy2) {
                    cy2 = y2;
                }

                // Removes entry i by moving the last entry into its slot, then adds the union so
                // it is checked again against the remaining entries.
                clipCount--;
                if (clipCount > 0) {
                    clipXs[i] = clipXs[clipCount];
                    clipYs[i] = clipYs[clipCount];
                    clipWs[i] = clipWs[clipCount];
                    clipHs[i] = clipHs[clipCount];
                }

                addDirtyRect(cx1, cy1, cx2 - cx1, cy2 - cy1);
                return;
            }
        }

        // List full and no overlap found: all stored rectangles and the new one are folded into
        // one bounding box, which restarts the list as its only entry.
        if (clipCount == MAX_DIRTY_RECTS) {
            for (int i = 0; i < clipCount; i++) {
                if (clipXs[i] < x) {
                    x = clipXs[i];
                }

                if (clipYs[i] < y) {
                    y = clipYs[i];
                }

                if (clipXs[i] + clipWs[i] > x2) {
                    x2 = clipXs[i] + clipWs[i];
                }

                if (clipYs[i] + clipHs[i] > y2) {
                    y2 = clipYs[i] + clipHs[i];
                }
            }

            w = x2 - x;
            h = y2 - y;
            clipCount = 0;
        }

        clipXs[clipCount] = x;
        clipYs[clipCount] = y;
        clipWs[clipCount] = w;
        clipHs[clipCount] = h;
        clipCount++;
    }

    /* ================================================================
       INPUT HANDLING
       ================================================================ */

    public void handleInput(int eventType, int keyCode, Object param) {
        // Types 0, 1 and 2 are key events for the focused item. Any other type, such as 3, which
        // text fields read as a timer tick with the elapsed amount in keyCode, goes to every item
        // with bits 1 and 2 set.
        if (eventType == 0 || eventType == 2 || eventType == 1) {
            int gameAction = screen.getGameAction(keyCode);

            if (focusIndex != -1) {
                // Only when the item does not consume the key: game action 1 (up) and 6 (down)
                // move focus, and fire (8) on type 0 raises event 31. Type 1 never gets this
                // fallback.
                if (!dispatchKey(focusIndex, eventType, keyCode, param) && eventType != 1) {
                    if (gameAction == 1) {
                        moveFocus(false);
                    } else if (gameAction == 6) {
                        moveFocus(true);
                    } else if (gameAction == 8 && eventType == 0) {
                        handleEvent(31, currentId, null); // fire key
                    }

                    // The left soft key raises event 32 only when the focused item left it
                    // unconsumed, so a text field using it as backspace keeps it.
                    if (keyCode == GameBase.KEY_SOFT_LEFT && eventType == 0) {
                        handleEvent(32, currentId, null); // left soft key
                        return;
                    }
                }
            } else if (eventType == 0) {
                // With no focusable item, only fire and the left soft key on type 0 are handled.
                if (gameAction == 8) {
                    handleEvent(31, currentId, null);
                } else if (keyCode == GameBase.KEY_SOFT_LEFT) {
                    handleEvent(32, currentId, null);
                }
            }
        } else {
            for (int i = 0; i < itemCount; i++) {
                if ((flags[i] & 3) == 3) {
                    dispatchKey(i, eventType, keyCode, param);
                }
            }
        }
    }

    /**
     * Routes by item type. Type 3, the list body, forwards to its slider; containers, filled
     * rectangles, images and wrapped text return false, so handleInput falls back to focus moves.
     */
    public boolean dispatchKey(int index, int eventType, int keyCode, Object param) {
        switch (itemTypes[index]) {
            case 1:
                return handleButtonKey(index, eventType, keyCode);
            case 2:
                return handleTextInput(index, eventType, keyCode);
            case 3:
                return forwardToSlider(index, eventType, keyCode, param);
            case 7:
                return handleSliderKey(index, eventType, keyCode, param);
            default:
                return false;
        }
    }

    // Implemented by subclasses to receive form events
    public abstract void handleEvent(int eventType, int itemId, Object param);

    /**
     * Linear scan returning the first match or -1. Ids default to -1, so asking for -1 returns the
     * root container at 0.
     */
    public final int indexOfId(int id) {
        for (int i = 0; i < itemCount; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /* ================================================================
       ITEM PROPERTY ACCESSORS
       ================================================================ */

    public final int getParent(int index) {
        return parents[index];
    }

    public final int getX(int index) {
        return xs[index];
    }

    public final int getY(int index) {
        return ys[index];
    }

    public final int getPivotX(int index) {
        return pivotsX[index];
    }

    /**
     * Marks the old area before and the new one after, because changing the pivot moves the
     * visible rectangle while the stored point stays put.
     */
    public final void setPivot(int index, int pivotX, int pivotY) {
        markDirty(index);
        pivotsX[index] = pivotX;
        pivotsY[index] = pivotY;
        markDirty(index);
    }

    /**
     * Left edge from the stored pivot point: x 100, width 40 and pivot 128 give 100 - 40*128/256 =
     * 80. Integer division truncates toward zero.
     */
    public final int getAbsX(int index) {
        if (pivotsX[index] != 0) {
            return xs[index] - widths[index] * pivotsX[index] / 256;
        }
        return xs[index];
    }

    public final int getAbsY(int index) {
        if (pivotsY[index] != 0) {
            return ys[index] - heights[index] * pivotsY[index] / 256;
        }
        return ys[index];
    }

    /**
     * Places the item's top-left corner at newX, newY by solving for the stored pivot point, and
     * shifts a container's children by the same delta. Example: x 100, width 40, pivot 128 (corner
     * 80) moved to 90 gives dx 10 and x = 90 + 100 - 80 = 110, whose corner is 110 - 20 = 90.
     */
    public final void moveTo(int index, int newX, int newY) {
        markDirty(index);

        // The delta is taken before xs and ys change; the children's move depends on it.
        int dx = newX - getAbsX(index);
        int dy = newY - getAbsY(index);

        xs[index] = newX + xs[index] - getAbsX(index);
        ys[index] = newY + ys[index] - getAbsY(index);

        // Each child keeps its offset by being moved to its current corner plus the delta,
        // recursively for nested containers.
        if (getType(index) == 8) { // container
            int[] children = (int[]) payloads[index];
            for (int i = 0; i < children.length; i++) {
                int childIdx = children[i];
                moveTo(childIdx, dx + getAbsX(childIdx), dy + getAbsY(childIdx));
            }
        }

        markDirty(index);
    }

    /**
     * Sets the stored pivot point directly, unlike moveTo; children get the same change of stored
     * point, so the two methods agree for items with zero pivots.
     */
    public final void setLocation(int index, int newX, int newY) {
        markDirty(index);

        int dx = newX - getX(index);
        int dy = newY - getY(index);

        xs[index] = newX;
        ys[index] = newY;

        if (getType(index) == 8) { // container
            int[] children = (int[]) payloads[index];
            for (int i = 0; i < children.length; i++) {
                int childIdx = children[i];
                setLocation(childIdx, dx + getX(childIdx), dy + getY(childIdx));
            }
        }

        markDirty(index);
    }

    /**
     * Marking before and after covers both the old and the new extent, so items under the area the
     * item gives up are repainted too.
     */
    public final void setSize(int index, int newW, int newH) {
        markDirty(index);
        widths[index] = newW;
        heights[index] = newH;
        markDirty(index);
    }

    public final int getWidth(int index) {
        return widths[index];
    }

    public final int getHeight(int index) {
        return heights[index];
    }

    public final int getType(int index) {
        return itemTypes[index];
    }

    public final Object getPayload(int index) {
        return payloads[index];
    }

    /* ================================================================
       FLAG ACCESSORS
       ================================================================ */

    public final void setVisible(int index, boolean visible) {
        // Changing bit 1 can give or take focus through updateFocus; marking afterwards repaints
        // the items beneath when the item is hidden.
        if (visible) {
            flags[index] |= 1;
        } else {
            // -2 is ~1, clearing only the visible bit.
            flags[index] &= -2;
        }

        updateFocus(index);
        markDirty(index);
    }

    public final boolean isEnabled(int index) {
        return (flags[index] & 2) != 0;
    }

    public final void setEnabled(int index, boolean enabled) {
        if (enabled) {
            flags[index] |= 2;
        } else {
            // -3 is ~2, clearing only the enabled bit.
            flags[index] &= -3;
        }

        updateFocus(index);
        markDirty(index);
    }

    /**
     * Only focus is updated here; no repaint is queued.
     */
    public final void setFocusable(int index, boolean focusable) {
        if (focusable) {
            flags[index] |= 4;
        } else {
            // -5 is ~4, clearing only the focusable bit.
            flags[index] &= -5;
        }

        updateFocus(index);
    }

    /**
     * Gives focus to this item when nothing is focused and it now qualifies. If the focused item
     * stops qualifying, the scan keeps the first qualifying item after the old index, otherwise
     * the last qualifying one before it, or leaves -1 when none remain.
     */
    private void updateFocus(int index) {
        if (focusIndex == -1 && (flags[index] & 7) == 7) {
            focusIndex = index;
        } else if (focusIndex == index && (flags[index] & 7) != 7) {
            focusIndex = -1;
            for (int i = 0; i < itemCount; i++) {
                if ((flags[i] & 7) == 7) {
                    focusIndex = i;
                    if (i > index) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Ignores negative indices and items without bits 1, 2 and 4; unlike moveFocus, it neither
     * repaints nor raises event 36.
     */
    public final void setFocus(int index) {
        if (index >= 0 && (flags[index] & 7) == 7) {
            focusIndex = index;
        }
    }

    public final boolean isFocused(int index) {
        return index == focusIndex;
    }

    public final boolean isDirty(int index) {
        return (flags[index] & 8) != 0;
    }

    /**
     * Queues the item's rectangle and flags it, then flags every item not yet flagged that touches
     * any pending rectangle (edges inclusive), so overlapping items are redrawn in the same paint.
     * Work grows with items times rectangles.
     */
    public final void markDirty(int index) {
        addDirtyRect(getAbsX(index), getAbsY(index), widths[index], heights[index]);
        flags[index] |= 8;

        for (int i = 0; i < itemCount; i++) {
            if ((flags[i] & 8) == 0) {
                for (int j = 0; j < clipCount; j++) {
                    if (getAbsX(i) + widths[i] >= clipXs[j]
                            && getAbsX(i) <= clipXs[j] + clipWs[j]
                            && getAbsY(i) + heights[i] >= clipYs[j]
                            && getAbsY(i) <= clipYs[j] + clipHs[j]) {
                        flags[i] |= 8;
                    }
                }
            }
        }
    }

    /* ================================================================
       RESET — reinitialize form state, keep layout specs
       ================================================================ */

    public final void reset() {
        // Payload slots past itemCount are cleared too, which drops references left from earlier
        // forms. Layout specs, history and text input state are left as they are.
        for (int i = 0; i < payloads.length; i++) {
            payloads[i] = null;
        }

        // Requests garbage collection right after the old payloads are released.
        System.gc();
        clipCount = 0;
        focusIndex = -1;
        itemCount = 0;
        // The root is always added first, so rootIndex is 0; with flags 11 it is visible and
        // enabled but not focusable, so focusIndex stays -1.
        rootIndex = addContainer(-1, screen.getWidth(), screen.getHeight());
    }

    /* ================================================================
       ANCHORING / LAYOUT
       ================================================================ */

    public final void anchorX(int index, int anchorLeft, int anchorRight, int alignFlags, int fixLeft, int fixRight, int weight) {
        // anchorLeft and anchorRight are item indices or -1, and fixLeft and fixRight are margins.
        // With both anchors, the weight (0 to 256) shares out the free space. Example: parent at 0
        // with width 240, margins 10, item width 40 and weight 128 give left 10, right 230, free
        // 230 - 10 - 40 = 180 and position 10 + 180*128/256 = 100.
        int parent = getParent(index);

        int leftEdge = 0;
        if (anchorLeft != -1) {
            int edgePos;
            // The parent's left side is read from its stored x, but its right side below from its
            // corner plus width. Bit 2 aligns to the anchor item's stored x instead of following
            // its right edge.
            if (anchorLeft == parent) {
                edgePos = getX(parent);
            } else if ((alignFlags & 2) != 0) {
                edgePos = getX(anchorLeft);
            } else {
                edgePos = getAbsX(anchorLeft) + getWidth(anchorLeft);
            }
            leftEdge = edgePos + fixLeft;
        }

        int rightEdge = 0;
        if (anchorRight != -1) {
            int edgePos;
            if (anchorRight == parent) {
                edgePos = getAbsX(parent) + getWidth(parent);
            } else if ((alignFlags & 4) != 0) {
                edgePos = getX(anchorRight);
            } else {
                edgePos = getAbsX(anchorRight);
            }
            rightEdge = edgePos - fixRight;
        }

        // Bit 1 treats finalPos as the stored pivot point (setLocation) and skips subtracting the
        // item's width; without it, finalPos is the left corner (moveTo).
        boolean placePivot = (alignFlags & 1) != 0;

        int finalPos;
        // With only a right anchor, the item's right side meets it; with only a left anchor its
        // left side does, and with neither the position is 0. Both anchors with weight -1 behave
        // like a left anchor alone.
        if ((anchorRight == -1) || (anchorLeft == -1)) {
            if (anchorRight != -1) {
                finalPos = rightEdge;
                if (!placePivot) {
                    finalPos -= getWidth(index);
                }
            } else {
                finalPos = leftEdge;
            }
        } else if (weight != -1) {
            finalPos = leftEdge;
            int space = rightEdge - finalPos;
            if (!placePivot) {
                space -= getWidth(index);
            }
            finalPos = leftEdge + space * weight / 256;
        } else {
            finalPos = leftEdge;
        }

        if (placePivot) {
            setLocation(index, finalPos, getY(index));
        } else {
            moveTo(index, finalPos, getAbsY(index));
        }
    }

    /**
     * Vertical counterpart of anchorX with the same rules: top and bottom anchors, bit 1 for pivot
     * placement, bits 2 and 4 selecting the anchors' stored y, and a weight in 1/256 of the free
     * height.
     */
    public final void anchorY(int index, int anchorTop, int anchorBottom, int alignFlags, int fixTop, int fixBottom, int weight) {
        int parent = getParent(index);

        int topEdge = 0;
        if (anchorTop != -1) {
            int edgePos;
            if (anchorTop == parent) {
                edgePos = getY(parent);
            } else if ((alignFlags & 2) != 0) {
                edgePos = getY(anchorTop);
            } else {
                edgePos = getAbsY(anchorTop) + getHeight(anchorTop);
            }
            topEdge = edgePos + fixTop;
        }

        int bottomEdge = 0;
        if (anchorBottom != -1) {
            int edgePos;
            if (anchorBottom == parent) {
                edgePos = getAbsY(parent) + getHeight(parent);
            } else if ((alignFlags & 4) != 0) {
                edgePos = getY(anchorBottom);
            } else {
                edgePos = getAbsY(anchorBottom);
            }
            bottomEdge = edgePos - fixBottom;
        }

        boolean placePivot = (alignFlags & 1) != 0;

        int finalPos;
        if ((anchorBottom == -1) || (anchorTop == -1)) {
            if (anchorBottom != -1) {
                finalPos = bottomEdge;
                if (!placePivot) {
                    finalPos -= getHeight(index);
                }
            } else {
                finalPos = topEdge;
            }
        } else if (weight != -1) {
            finalPos = topEdge;
            int space = bottomEdge - finalPos;
            if (!placePivot) {
                space -= getHeight(index);
            }
            finalPos = topEdge + space * weight / 256;
        } else {
            finalPos = topEdge;
        }

        if (placePivot) {
            setLocation(index, getX(index), finalPos);
        } else {
            moveTo(index, getAbsX(index), finalPos);
        }
    }

    /**
     * Resizes a container to the bounding box of its children plus padding. Children with zero or
     * negative width or height are ignored; if none remain, the box starts at 0,0 with size 0
     * before padding. The payload must be the container's int[] of children.
     */
    public final void fitToChildren(int index, int padLeft, int padTop, int padRight, int padBottom) {
        int[] children = (int[]) getPayload(index);

        int minX = 0;
        int minY = 0;
        int unionW = 0;
        int unionH = 0;

        for (int i = 0; i < children.length; i++) {
            int childIdx = children[i];
            int cx = getAbsX(childIdx);
            int cy = getAbsY(childIdx);
            int cw = getWidth(childIdx);
            int ch = getHeight(childIdx);

            if (ch <= 0 || cw <= 0) {
                continue;
            }

            // unionW 0 means no child has been counted yet.
            if (unionW == 0) {
                minX = cx;
                minY = cy;
                unionW = cw;
                unionH = ch;
            } else {
                // Example: a union from 10 to 50 and a child at 40 with width 30 give right edge
                // 70, so the union runs from 10 to 70.
                int rightEdge = Math.max(minX + unionW, cx + cw);
                int bottomEdge = Math.max(minY + unionH, cy + ch);
                minX = Math.min(minX, cx);
                minY = Math.min(minY, cy);
                unionW = rightEdge - minX;
                unionH = bottomEdge - minY;
            }
        }

        // Grow union bounds by the padding
        minX -= padLeft;
        minY -= padTop;
        unionW += padLeft + padRight;
        unionH += padTop + padBottom;

        // Apply adjustments
        if (minX != getAbsX(index) || minY != getAbsY(index)) {
            xs[index] = minX + xs[index] - getAbsX(index);
            ys[index] = minY + ys[index] - getAbsY(index);
        }

        // setSize queues the repaint for the new bounds.
        setSize(index, unionW, unionH);
    }

    /**
     * Spaces children along one axis, keeping positions in 1/256 pixels so rounding does not
     * accumulate. minSpacing -1 puts equal gaps before, between and after the children. Otherwise
     * the first child starts at the container's edge and gaps fall only between children, clamped
     * to minSpacing..maxSpacing, where maxSpacing -1 means no cap.
     */
    public final void distributeChildren(int index, int minSpacing, int maxSpacing, boolean horizontal) {
        int[] children = (int[]) getPayload(index);

        // Calculate total occupied space and count
        int totalSize = 0;
        int count = 0;
        for (int i = 0; i < children.length; i++) {
            int childIdx = children[i];
            totalSize += horizontal ? getWidth(childIdx) : getHeight(childIdx);
            count++;
        }

        if (count == 0) {
            return;
        }

        int containerSize = horizontal ? getWidth(index) : getHeight(index);

        // Single child — place at origin or center
        if (count == 1) {
            if (containerSize > 0) {
                minSpacing = -1;
                maxSpacing = -1;
            } else {
                minSpacing = -1;
                maxSpacing = 0;
            }
        }

        // Calculate spacing
        int spacing;
        // Example: width 200 and three children 40 wide leave 80. Outer gaps give 256*80/4, 20
        // pixels, placing children at 20, 80 and 140; inner gaps give 256*80/2, 40 pixels, placing
        // them at 0, 80 and 160, relative to the container.
        if (minSpacing == -1) {
            spacing = 256 * (containerSize - totalSize) / (count + 1);
        } else {
            spacing = 256 * (containerSize - totalSize) / (count - 1);
        }

        // Clamp spacing
        if (maxSpacing != -1 && spacing > maxSpacing * 256) {
            spacing = maxSpacing * 256;
        }
        if (minSpacing != -1 && spacing < minSpacing * 256) {
            spacing = minSpacing * 256;
        }

        // Calculate starting offset
        int startOffset = 0;
        if (minSpacing == -1) {
            startOffset = spacing;
        }

        // Place children
        int currentPos = startOffset + (horizontal ? getAbsX(index) : getAbsY(index)) * 256;

        for (int i = 0; i < children.length; i++) {
            int childIdx = children[i];
            if (horizontal) {
                moveTo(childIdx, currentPos / 256, getAbsY(childIdx));
                currentPos += getWidth(childIdx) * 256;
            } else {
                moveTo(childIdx, getAbsX(childIdx), currentPos / 256);
                currentPos += getHeight(childIdx) * 256;
            }
            currentPos += spacing;
        }
    }

    /* ================================================================
       CONTAINER
       ================================================================ */

    public final int addContainer(int parentId, int w, int h) {
        // Type 8 with flags 11, so it is visible and enabled but never focused; the empty child
        // array is extended by addItem. parentId is an item index, not an id.
        return addItem(8, parentId, w, h, 11, new int[0]);
    }

    /* ================================================================
       LAYOUT SPEC — text appearance configuration
       ================================================================ */

    public final int addLayoutSpec(int barImageId, int frameIndex, int fontId, int paletteIndex, int bgLeft, int bgMid, int bgRight) {
        // Grow layout spec array if needed
        if (layoutCount >= layoutSpecs.length) {
            // Grows by a single slot whenever the array is full, copying the existing spec
            // references.
            int[][] bigger = new int[layoutSpecs.length + 1][];
            System.arraycopy(layoutSpecs, 0, bigger, 0, layoutSpecs.length);
            layoutSpecs = bigger;
        }

        // Entry layout: 0 bar image id (-1 for no bar), 1 frame, 2 font id (-1 for no text), 3
        // palette, 4 to 6 left cap width, middle switch and right cap width, 7 text alignment
        // flags, 8 and 9 margins. Negative frame, palette and cap values are stored as 0.
        layoutSpecs[layoutCount] = new int[10];
        layoutSpecs[layoutCount][0] = barImageId;
        layoutSpecs[layoutCount][1] = frameIndex > 0 ? frameIndex : 0;
        layoutSpecs[layoutCount][2] = fontId;
        layoutSpecs[layoutCount][3] = paletteIndex > 0 ? paletteIndex : 0;
        layoutSpecs[layoutCount][4] = bgLeft > 0 ? bgLeft : 0;
        layoutSpecs[layoutCount][5] = bgMid > 0 ? bgMid : 0;
        layoutSpecs[layoutCount][6] = bgRight > 0 ? bgRight : 0;
        // 36 is 32 | 4, which textY and textX read as vertical and horizontal centring.
        layoutSpecs[layoutCount][7] = 36;
        layoutSpecs[layoutCount][8] = 0;
        layoutSpecs[layoutCount][9] = 0;

        layoutCount++;
        // The returned index is what addText, addTextField and paintBar take; reset does not clear
        // specs, so indices stay valid across screens.
        return layoutCount - 1;
    }

    /* ================================================================
       BAR / TEXT PAINTING FROM LAYOUT SPEC
       ================================================================ */

    public final void setLayoutAnchor(int specIndex, int alignFlags, int marginX, int marginY) {
        // Bits 4 and 2 choose horizontal centre or right, bits 32 and 16 vertical centre or
        // bottom, and no bit means left or top; margins apply only to sides that are not centred.
        layoutSpecs[specIndex][7] = alignFlags;
        layoutSpecs[specIndex][8] = marginX;
        layoutSpecs[specIndex][9] = marginY;
    }

    /**
     * Draws a three-part bar from the strip's selected frame: the left cap from its left edge, the
     * right cap from its right edge and, when entry 5 is positive, the span between the caps
     * across the remaining width. Example: strip 30 wide, caps 8 and 8, width 100: left cap at
     * absX, source x 8 to 22 into 84 pixels at absX + 8, right cap from source x 22 at absX + 92.
     */
    public final void paintBar(Graphics g, int specIndex, int absX, int absY, int width) {
        int[] spec = layoutSpecs[specIndex];
        if (spec[0] == -1) {
            return;
        }

        ImageStrip barImg = screen.getStrip(spec[0]);
        barImg.selectFrame(spec[1]);

        int leftCap = spec[4];
        int midCap = spec[5];
        int rightCap = spec[6];

        int sw = barImg.width;
        int sh = barImg.height;

        if (leftCap > 0) {
            barImg.drawRegion(g, absX, absY, 0, 0, leftCap, sh);
        }

        if (midCap > 0) {
            barImg.drawSizedRegion(g, absX + leftCap, absY, width - leftCap - rightCap, sh, leftCap, 0, sw - leftCap - rightCap, sh);
        }

        if (rightCap > 0) {
            barImg.drawRegion(g, absX + width - rightCap, absY, sw - rightCap, 0, rightCap, sh);
        }
    }

    /**
     * (w - textW >> 1) shifts the whole difference, because >> binds more loosely than -: width
     * 100 and text 40 give x + 30. Centring ignores marginX.
     */
    private int textX(int specIndex, String text, int x, int w) {
        int[] spec = layoutSpecs[specIndex];
        BitmapFont font = screen.getFont(spec[2]);
        int alignFlags = spec[7];
        int marginX = spec[8];

        int textW = font.getStringWidth(text);

        int resultX;
        if ((alignFlags & 4) != 0) {
            // Center horizontally
            resultX = x + (w - textW >> 1);
        } else if ((alignFlags & 2) != 0) {
            // Right aligned
            resultX = x + (w - textW - marginX);
        } else {
            // Left aligned (default)
            resultX = x + marginX;
        }
        return resultX;
    }

    /**
     * Uses a single font line height, so only one-line text is placed correctly; centring ignores
     * marginY.
     */
    private int textY(int specIndex, int y, int h) {
        int[] spec = layoutSpecs[specIndex];
        BitmapFont font = screen.getFont(spec[2]);
        int alignFlags = spec[7];
        int marginY = spec[9];

        int lineH = font.lineHeight;

        int resultY;
        if ((alignFlags & 32) != 0) {
            // Center vertically
            resultY = y + (h - lineH >> 1);
        } else if ((alignFlags & 16) != 0) {
            // Bottom aligned
            resultY = y + (h - lineH - marginY);
        } else {
            // Top aligned (default)
            resultY = y + marginY;
        }
        return resultY;
    }

    /**
     * A spec with font id -1 draws no text. The palette is set on the font object fetched from the
     * screen just before drawing, so each draw selects its own.
     */
    public final void paintText(Graphics g, int specIndex, String text, int absX, int absY, int w, int h) {
        int[] spec = layoutSpecs[specIndex];
        if (spec[2] == -1) {
            return;
        }

        BitmapFont font = screen.getFont(spec[2]);
        font.selectPalette(spec[3]);
        font.drawString(g, text, textX(specIndex, text, absX, w), textY(specIndex, absY, h));
    }

    /* ================================================================
       LABEL ITEM TYPE (button)
       ================================================================ */

    public final int addText(int parentId, int buttonId, int width, String labelText, int focusedSpec, int idleSpec, int disabledSpec) {
        // Height comes from the focused spec's bar image, or from its font line height when it has
        // no bar; the idle and disabled specs are not consulted.
        int height;
        int barImgId = layoutSpecs[focusedSpec][0];
        int fontId = layoutSpecs[focusedSpec][2];
        if (barImgId != -1) {
            height = screen.getStrip(barImgId).height;
        } else {
            height = screen.getFont(fontId).lineHeight;
        }

        // Payload: label, then the focused, idle and disabled spec indices.
        Object[] payload = {labelText, new Integer(focusedSpec), new Integer(idleSpec), new Integer(disabledSpec)};

        // Flags 15 make the button focusable; addItem sets ids to -1, so the id is written
        // afterwards.
        int index = addItem(1, parentId, width, height, 15, payload);
        ids[index] = buttonId;
        return index;
    }

    /**
     * Replaces the label in place; width and height are not recomputed.
     */
    public final void setText(int index, String newText) {
        Object[] payload = (Object[]) payloads[index];
        payload[0] = newText;
        markDirty(index);
    }

    /**
     * Disabled takes precedence over focused, and focused over idle.
     */
    public final void paintLabel(Graphics g, int index) {
        Object[] payload = (Object[]) payloads[index];

        int specIndex;
        if (!isEnabled(index)) {
            specIndex = ((Integer) payload[3]).intValue();
        } else if (focusIndex == index) {
            specIndex = ((Integer) payload[1]).intValue();
        } else {
            specIndex = ((Integer) payload[2]).intValue();
        }

        int absX = getAbsX(index);
        int absY = getAbsY(index);

        paintBar(g, specIndex, absX, absY, widths[index]);
        paintText(g, specIndex, (String) payload[0], absX, absY, widths[index], heights[index]);
    }

    /**
     * Acts only on type 0 events for the focused button: fire raises 20, left 21 and right 22,
     * each consuming the key. Up, down and everything else return false, so handleInput can move
     * focus.
     */
    public final boolean handleButtonKey(int index, int eventType, int keyCode) {
        if (eventType == 0 && index == focusIndex) {
            int gameAction = screen.getGameAction(keyCode);

            if (gameAction != 8) {
                if (gameAction != 2) {
                    if (gameAction == 5) {
                        handleEvent(22, ids[index], null); // EVENT_BUTTON_RIGHT
                        return true;
                    }
                } else {
                    handleEvent(21, ids[index], null); // EVENT_BUTTON_LEFT
                    return true;
                }
            } else {
                handleEvent(20, ids[index], null); // EVENT_BUTTON
                return true;
            }
        }

        return false;
    }

    /* ================================================================
       TEXT FIELD ITEM TYPE
       ================================================================ */

    public final int addTextField(int parentId, int buttonId, int width, int editingSpec, int focusedSpec, int idleSpec) {
        // Payload: 0 editing spec, 1 focused spec, 2 idle spec, 3 text buffer, 4 maximum length
        // (8), 5 character table (the multiTapChars array itself, not a copy), 6 colour, 7
        // password flag, 8 upper-case flag.
        Object[] payload = {new Integer(editingSpec), new Integer(focusedSpec), new Integer(idleSpec), new StringBuffer(EMPTY_STRING), new Integer(8), multiTapChars, new Integer(0xFFFFFF), new Boolean(false), new Boolean(false)
        };

        int height;
        int barImgId = layoutSpecs[focusedSpec][0];
        int fontId = layoutSpecs[focusedSpec][2];
        if (barImgId != -1) {
            height = screen.getStrip(barImgId).height;
        } else {
            height = screen.getFont(fontId).lineHeight;
        }

        int index = addItem(2, parentId, width, height, 15, payload);
        ids[index] = buttonId;
        return index;
    }

    /**
     * This colour is used for the multi-tap highlight and the caret, while characters use the font
     * palette. No repaint is queued.
     */
    public final void setTextColor(int index, int rgbColor) {
        Object[] payload = (Object[]) payloads[index];
        payload[6] = new Integer(rgbColor);
    }

    public final String getText(int index) {
        Object[] payload = (Object[]) payloads[index];
        return payload[3].toString();
    }

    /**
     * Replaces the buffer without repainting or moving caretPos.
     */
    public final void setBuffer(int index, String initialText) {
        Object[] payload = (Object[]) payloads[index];
        payload[3] = new StringBuffer(initialText);
    }

    public final void setPassword(int index, boolean isPassword) {
        Object[] payload = (Object[]) payloads[index];
        payload[7] = new Boolean(isPassword);
    }

    /**
     * inputMode is shared by all fields: 0 not editing, 1 editing with a blinking caret at
     * caretPos, 2 a multi-tap character pending at caretPos. Only the focused field paints in that
     * mode; the others use the idle spec and paint as mode 0.
     */
    public final void paintTextField(Graphics g, int index) {
        Object[] payload = (Object[]) payloads[index];
        boolean isPassword = ((Boolean) payload[7]).booleanValue();

        int specIndex;
        if (isFocused(index)) {
            if (inputMode == 0) {
                specIndex = ((Integer) payload[1]).intValue(); // focused spec
            } else {
                specIndex = ((Integer) payload[0]).intValue(); // editing spec
            }
        } else {
            specIndex = ((Integer) payload[2]).intValue(); // idle spec
        }

        int absX = getAbsX(index);
        int absY = getAbsY(index);

        paintBar(g, specIndex, absX, absY, widths[index]);

        StringBuffer buffer = (StringBuffer) payload[3];

        int[] spec = layoutSpecs[specIndex];
        BitmapFont font = screen.getFont(spec[2]);
        font.selectPalette(spec[3]);

        String displayText;
        // In mode 2 the masked text holds the real characters, otherwise asterisks; this string
        // only feeds textX for alignment.
        if (isPassword) {
            StringBuffer masked = new StringBuffer();
            for (int i = 0; i < buffer.length(); i++) {
                if (inputMode == 2) {
                    masked.append(buffer.charAt(i));
                } else {
                    masked.append('*');
                }
            }
            displayText = masked.toString();
        } else {
            displayText = buffer.toString();
        }

        int startX = textX(specIndex, displayText, absX, widths[index]);
        int startY = textY(specIndex, absY, heights[index]);

        g.setColor(((Integer) payload[6]).intValue());

        int paintMode = isFocused(index) ? inputMode : 0;
        int cursorX = -1;

        // Sums the advances of the characters before caretPos, then fills one character width plus
        // a pixel on each side, in the field colour, behind the pending character.
        if (paintMode == 2) {
            // In multi-tap mode: highlight the character currently being edited
            int highlightX = startX;
            for (int i = 0; i < caretPos; i++) {
                char displayChar;
                if (isPassword) {
                    displayChar = '*';
                } else {
                    displayChar = buffer.charAt(i);
                }
                highlightX += font.getCharAdvance(displayChar) + font.charSpacing;
            }
            g.fillRect(highlightX - 1, startY, font.getCharAdvance(buffer.charAt(caretPos)) + 2, font.lineHeight);
        }

        // Paint each character and track cursor position
        int currentX = startX;
        // Runs until i reaches the buffer length. The caret column is captured at i == caretPos,
        // which may equal the length, and the 1-pixel caret is drawn last so no character covers
        // it.
        for (int i = 0; ; i++) {
            boolean maskChar = isPassword;
            // The pending multi-tap character is shown unmasked even in a password field, so the
            // selected letter is visible.
            if (i == caretPos && paintMode != 0) {
                if (paintMode == 2) {
                    maskChar = false;
                } else if (cursorVisible) {
                    cursorX = currentX;
                }
            }

            if (i >= buffer.length()) {
                if (cursorX != -1) {
                    g.fillRect(cursorX, startY, 1, font.lineHeight);
                }
                return;
            }

            char displayChar;
            if (maskChar) {
                displayChar = '*';
            } else {
                displayChar = buffer.charAt(i);
            }

            // Characters are drawn one at a time so the highlight and caret positions, found by
            // summing advances plus charSpacing, match the text.
            font.drawString(g, EMPTY_STRING + displayChar, currentX, startY);
            currentX += font.getCharAdvance(displayChar) + font.charSpacing;
        }
    }

    /* ================================================================
       TEXT FIELD INPUT HANDLING
       ================================================================ */

    /**
     * Applies uppercase if the flag is set.
     */
    private static char applyCase(char c, boolean upper) {
        return upper ? Character.toUpperCase(c) : c;
    }

    /**
     * A repeat of the same key while a character is pending replaces it with the next one in that
     * key's row. A different key commits the pending character by moving the caret past it and
     * inserts its row's first character. Example: pressing 2 three times at the start gives 'A',
     * then 'B', then 'C' in the same slot; a fourth press gives '2' and charIndex wraps to 0.
     */
    private void insertKey(int index, int keyNum) {
        Object[] payload = (Object[]) payloads[index];
        char[][] chars = (char[][]) payload[5]; // multiTapChars
        StringBuffer buffer = (StringBuffer) payload[3];
        boolean upperCase = ((Boolean) payload[8]).booleanValue();

        if (inputMode == 2 && lastKey == keyNum) {
            // Same key pressed again — cycle to next character
            buffer.setCharAt(caretPos, applyCase(chars[lastKey][charIndex], upperCase));
        } else {
            // New key — insert first character from this key's set
            charIndex = 0;
            lastKey = keyNum;

            if (inputMode == 2) {
                caretPos++;
            }

            // Check max length
            if (buffer.length() >= ((Integer) payload[4]).intValue()) {
                // At the length limit (8 unless the payload is changed) the key is dropped: the
                // caret moves to the end, the mode drops to 1 and no event is raised.
                caretPos = buffer.length();
                inputMode = 1;
                return;
            }

            // Auto-uppercase first character
            if (caretPos == 0 && autoCase) {
                // Auto-case capitalises only a character inserted at position 0 and switches back
                // to lower case elsewhere; the flag is kept in the payload so repeats of the same
                // key keep that case.
                payload[8] = new Boolean(true);
                upperCase = true;
            } else if (caretPos != 0 && autoCase) {
                payload[8] = new Boolean(false);
                upperCase = false;
            }

            buffer.insert(caretPos, applyCase(chars[lastKey][charIndex], upperCase));
        }

        // Notify value changed
        handleEvent(35, ids[index], null); // EVENT_VALUE_CHANGED

        // Restarts the commit timeout and advances to the next row entry for the following repeat;
        // mode 2 marks the character at caretPos as pending.
        multiTapTimer = 0;
        charIndex++;
        if (charIndex >= chars[keyNum].length) {
            charIndex = 0;
        }
        inputMode = 2;
    }

    /**
     * Handles ticks and key presses for the focused field only and ignores type 1. A false return
     * lets handleInput fall back to focus movement and screen events.
     */
    public final boolean handleTextInput(int index, int eventType, int keyCode) {
        if (eventType == 1 || !isFocused(index)) {
            return false;
        }

        Object[] payload = (Object[]) payloads[index];
        StringBuffer buffer = (StringBuffer) payload[3];

        // --- Tick event: keyCode is added to the timers ---
        if (eventType == 3) {
            // Multi-tap timeout: commit the character once multiTapTimer reaches the threshold
            multiTapTimer += keyCode;
            // Negative tick amounts are clamped so the timer never runs below 0.
            if (multiTapTimer < 0) {
                multiTapTimer = 0;
            }

            // After MULTI_TAP_TIMEOUT without a key, the caret moves past the pending character
            // and the mode returns to 1, so the next press of the same key inserts a new character
            // instead of cycling.
            if (multiTapTimer >= MULTI_TAP_TIMEOUT && inputMode == 2) {
                multiTapTimer = 0;
                caretPos++;
                inputMode = 1;
                markDirty(index);
            }

            // Cursor blink
            caretTimer += keyCode;
            if (caretTimer < 0) {
                caretTimer = 0;
            }

            // Blinking runs only in mode 1; in mode 2 the highlight stands in for the caret, and
            // in mode 0 none is drawn.
            if (caretTimer >= CURSOR_BLINK_INTERVAL && inputMode == 1) {
                cursorVisible = !cursorVisible;
                caretTimer = 0;
                markDirty(index);
            }
            return true;
        }

        if (eventType != 0 && eventType != 2) {
            return false;
        }

        // Marked once up front, so every branch below, including those returning false, is
        // repainted.
        markDirty(index);

        // --- Mode 0: not editing — entering mode ---
        if (inputMode == 0) {
            // Fire or enter start editing with the caret after the existing text; a digit instead
            // clears the text and starts typing at once. Any other key returns false, so up and
            // down still move focus.
            if (keyCode == GameBase.KEY_FIRE || keyCode == GameBase.KEY_ENTER) {
                // Activate editing mode
                caretPos = buffer.length();
                inputMode = 1;
                autoCase = true;
                return true;
            }

            if (keyCode >= 48 && keyCode <= 57) {
                // Numeric key — start fresh and begin multi-tap
                buffer.setLength(0);
                caretPos = buffer.length();
                inputMode = 1;
                autoCase = true;
                insertKey(index, keyCode - 48);
                return true;
            }

            return false;
        }

        // --- Modes 1-2: editing ---
        if (keyCode == GameBase.KEY_UP || keyCode == GameBase.KEY_DOWN
                || keyCode == GameBase.KEY_ENTER || keyCode == GameBase.KEY_FIRE) {
            // These are compared as key codes, not game actions. Editing ends with false returned,
            // so handleInput still moves focus on up or down and raises event 31 on fire; a
            // pending character stays in the buffer.
            inputMode = 0;
            return false;
        }

        if (keyCode == GameBase.KEY_LEFT) {
            // Move caret left
            if (inputMode != 2 && caretPos > 0) {
                caretPos--;
            }
            // In mode 2 the caret already sits on the pending character, so dropping to mode 1
            // alone puts it before that character, one step left of the committed position.
            inputMode = 1;
            return true;
        }

        if (keyCode == GameBase.KEY_RIGHT) {
            // Move caret right
            if (caretPos < buffer.length()) {
                // In mode 2 this step also commits the pending character by moving past it.
                caretPos++;
            }
            inputMode = 1;
            return true;
        }

        if (keyCode == GameBase.KEY_SOFT_LEFT || keyCode == GameBase.KEY_SOFT_RIGHT) {
            // Backspace — advance caret first if mid-character, then delete behind
            if (inputMode == 2) {
                // Commits the pending character first so it is the one deleted. Example: "ab" with
                // 'b' pending at 1: the caret becomes 2, then 1, and 'b' is removed.
                caretPos++;
            }

            // With the caret at 0, the left soft key leaves editing and consumes the key, so no
            // event 32 is raised; the right soft key at 0 only returns to mode 1.
            if (caretPos > 0) {
                caretPos--;
                buffer.deleteCharAt(caretPos);

                // Emptying the field re-arms upper case for the next first character when
                // auto-case is on.
                if (buffer.length() == 0 && autoCase) {
                    payload[8] = new Boolean(true);
                }

                // Notify value changed
                handleEvent(35, ids[index], null); // EVENT_VALUE_CHANGED
            } else if (keyCode == GameBase.KEY_SOFT_LEFT) {
                // Backspace at the start — leave edit mode
                inputMode = 0;
                return true;
            }

            inputMode = 1;
            return true;
        }

        if (keyCode >= 48 && keyCode <= 57) {
            // Numeric key — cycle/insert
            insertKey(index, keyCode - 48);
            return true;
        }

        if (keyCode == 42) {
            // '*' — toggle uppercase
            autoCase = false;

            // A pending character is committed first, so the flipped case applies only to later
            // characters.
            if (inputMode == 2) {
                caretPos++;
                inputMode = 1;
            }

            payload[8] = new Boolean(!((Boolean) payload[8]).booleanValue());
            return true;
        }

        // Any other key is consumed while editing, so it cannot move focus or raise screen events.
        return true;
    }

    /* ================================================================
       FILLED RECT ITEM TYPE
       ================================================================ */

    public final int addFilledRect(int parentId, int width, int height, int color) {
        // The payload is just the colour as an Integer; flags 11 keep the rectangle out of focus.
        return addItem(4, parentId, width, height, 11, new Integer(color));
    }

    public final int getColor(int index) {
        return ((Integer) payloads[index]).intValue();
    }

    public final void paintFilledRect(Graphics g, int index) {
        g.setColor(getColor(index));
        g.fillRect(getAbsX(index), getAbsY(index), widths[index], heights[index]);
    }

    /* ================================================================
       IMAGE ITEM TYPE
       ================================================================ */

    public final int addImageItem(int parentId, int imageId) {
        // Payload: image id, frame 0, scaled false, palette 0; the item takes the strip's width
        // and height.
        Object[] payload = {new Integer(imageId), new Integer(0), new Boolean(false), new Integer(0) // palette
        };
        ImageStrip img = screen.getStrip(imageId);
        return addItem(5, parentId, img.width, img.height, 11, payload);
    }

    /**
     * Selects frame and palette on the strip, then draws either the whole frame or, when the
     * payload has more than four entries, the source rectangle in entries 4 to 7. The scaled flag
     * draws into the item's width and height instead of the source size.
     */
    public final void paintImage(Graphics g, int index) {
        Object[] payload = (Object[]) payloads[index];

        int imageId = ((Integer) payload[0]).intValue();
        int frameIndex = ((Integer) payload[1]).intValue();
        boolean scaled = ((Boolean) payload[2]).booleanValue();
        int paletteIndex = ((Integer) payload[3]).intValue();

        ImageStrip img = screen.getStrip(imageId);
        img.selectFrame(frameIndex);
        img.setPalette(paletteIndex);

        if (payload.length > 4) {
            int srcX = ((Integer) payload[4]).intValue();
            int srcY = ((Integer) payload[5]).intValue();
            int srcW = ((Integer) payload[6]).intValue();
            int srcH = ((Integer) payload[7]).intValue();

            if (!scaled) {
                img.drawRegion(g, getAbsX(index), getAbsY(index), srcX, srcY, srcW, srcH);
            } else {
                img.drawSizedRegion(g, getAbsX(index), getAbsY(index), widths[index], heights[index], srcX, srcY, srcW, srcH);
            }
        } else {
            if (scaled) {
                img.drawSized(g, getAbsX(index), getAbsY(index), widths[index], heights[index]);
            } else {
                img.draw(g, getAbsX(index), getAbsY(index));
            }
        }
    }

    /* ================================================================
       WRAPPED TEXT ITEM TYPE
       ================================================================ */

    public final int addWrappedText(int parentId, String text, int fontId, int paletteIndex, int wrapWidth) {
        // wrapWidth -1 keeps the text on one line, sized by its width; otherwise the font wraps it
        // and the item is wrapWidth wide and one line height per line tall. Payload: text or line
        // array, font id, palette, line height, wrap width. Flags 11 keep it out of focus.
        BitmapFont font = screen.getFont(fontId);

        int width;
        int height;
        Object[] payload;

        if (wrapWidth != -1) {
            // Multi-line wrapped text
            String[] lines = font.wrapText(text, wrapWidth);
            width = wrapWidth;
            height = font.lineHeight * lines.length;
            payload = new Object[]{lines, new Integer(fontId), new Integer(paletteIndex), new Integer(font.lineHeight), new Integer(wrapWidth)};
        } else {
            // Single line
            width = font.getStringWidth(text);
            height = font.lineHeight;
            payload = new Object[]{text, new Integer(fontId), new Integer(paletteIndex), new Integer(font.lineHeight), new Integer(wrapWidth)};
        }

        return addItem(6, parentId, width, height, 11, payload);
    }

    /**
     * Uses the font and wrap width saved in the payload; marking first and then through setSize
     * covers both the old and the new area.
     */
    public final void setWrappedText(int index, String newText) {
        markDirty(index);

        Object[] payload = (Object[]) payloads[index];
        BitmapFont font = screen.getFont(((Integer) payload[1]).intValue());
        int wrapWidth = ((Integer) payload[4]).intValue();

        int width;
        int height;

        if (wrapWidth != -1) {
            // Multi-line wrapped text
            String[] lines = font.wrapText(newText, wrapWidth);
            width = wrapWidth;
            height = font.lineHeight * lines.length;
            payload[0] = lines;
        } else {
            // Single line
            width = font.getStringWidth(newText);
            height = font.lineHeight;
            payload[0] = newText;
        }

        setSize(index, width, height);
        markDirty(index);
    }

    public final void paintWrappedText(Graphics g, int index) {
        Object[] payload = (Object[]) payloads[index];
        BitmapFont font = screen.getFont(((Integer) payload[1]).intValue());
        font.selectPalette(((Integer) payload[2]).intValue());

        // The type of the first payload entry decides the layout: a String from single-line
        // creation, a String[] from wrapping.
        if (payload[0] instanceof String) {
            // Single-line text
            font.drawString(g, (String) payload[0], getAbsX(index), getAbsY(index));
        } else {
            // Multi-line wrapped text
            String[] lines = (String[]) payload[0];
            int lineHeight = ((Integer) payload[3]).intValue();
            int currentY = getAbsY(index);
            int baseX = getAbsX(index);
            int boundsW = getWidth(index);
            int pivotX = getPivotX(index);

            for (int i = 0; i < lines.length; i++) {
                // Align each line horizontally by the item's X anchor
                int alignOffset = (boundsW - font.getStringWidth(lines[i])) * pivotX;
                int lineX = baseX + (alignOffset / 256);

                font.drawAligned(g, lines[i], lineX, currentY, 0);
                currentY += lineHeight;
            }
        }
    }

    /* ================================================================
       SLIDER ITEM TYPE
       ================================================================ */

    public final int addSlider(int parentId, int buttonId, int width, int height, int imageId, int topMargin, int trackLength, int bottomMargin, boolean focusable) {
        // Payload: value, max, image id, top margin, track length, bottom margin, step. Value and
        // max start at 0, so the slider draws nothing until setMaxValue gives it a range.
        Object[] payload = {new Integer(0), new Integer(0), new Integer(imageId), new Integer(topMargin), new Integer(trackLength), new Integer(bottomMargin), new Integer(0)
        };

        // Flags 11; focus needs setFocusable, which also runs updateFocus.
        int index = addItem(7, parentId, width, height, 11, payload);
        if (focusable) {
            setFocusable(index, true);
        }

        ids[index] = buttonId;
        return index;
    }

    public final void setSliderStep(int index, int step) {
        Object[] payload = (Object[]) payloads[index];
        payload[6] = new Integer(step);
    }

    public final int getSliderStep(int index) {
        Object[] payload = (Object[]) payloads[index];
        return ((Integer) payload[6]).intValue();
    }

    public final int getValue(int index) {
        Object[] payload = (Object[]) payloads[index];
        return ((Integer) payload[0]).intValue();
    }

    public final int getMaxValue(int index) {
        Object[] payload = (Object[]) payloads[index];
        return ((Integer) payload[1]).intValue();
    }

    /**
     * Clamps to 0..max, checking the maximum first, so a negative max yields 0. Neither repaints
     * nor raises event 23; handleSliderKey does both itself.
     */
    public final void setValue(int index, int value) {
        int max = getMaxValue(index);

        if (value > max) {
            value = max;
        }
        if (value < 0) {
            value = 0;
        }

        Object[] payload = (Object[]) payloads[index];
        payload[0] = new Integer(value);
    }

    /**
     * The current value is not clamped again to the new maximum.
     */
    public final void setMaxValue(int index, int max) {
        Object[] payload = (Object[]) payloads[index];
        payload[1] = new Integer(max);
    }

    /* ================================================================
       SCROLLABLE LIST
       Creates: container > [slider (right), list content item]
       ================================================================ */

    public final int addScrollableList(int parentId, int totalWidth, int totalHeight,
                                       String[] items, int rowHeight, int alignFlags,
                                       int fontId, int paletteId, int sliderImageId,
                                       int sliderWidth, int sliderTopMargin,
                                       int sliderTrackLength, int sliderBottomMargin) {
        // Content container
        int containerIndex = addContainer(parentId, totalWidth, totalHeight);

        // Right-edge slider
        int sliderIndex = addSlider(containerIndex, -1, sliderWidth, totalHeight,
                sliderImageId, sliderTopMargin, sliderTrackLength, sliderBottomMargin, false);

        // Only a right anchor, the container: the slider's right side is placed at the container's
        // right edge, and its vertical position is left as it is.
        anchorX(sliderIndex, -1, containerIndex, 0, 0, 0, -1);

        // Calculate scroll range
        int visibleRows = totalHeight / rowHeight;
        // rowHeight must be positive. Example: ten items, height 80 and rows of 16 give 5 visible
        // rows, a scroll range of 5 and a page step of 5.
        int maxScroll = items.length - visibleRows;
        if (maxScroll < 0) {
            maxScroll = 0;
        }

        setMaxValue(sliderIndex, maxScroll);
        setSliderStep(sliderIndex, visibleRows);

        // Content list within container — shrink if scroller is needed
        Object[] payload = {items, new Integer(sliderIndex), new Integer(fontId), new Integer(paletteId), new Integer(rowHeight), new Integer(alignFlags)
        };

        // The list gives up the slider's width only when there is something to scroll; with
        // maxScroll 0 the slider paints nothing and the list covers its area.
        int listWidth = maxScroll != 0 ? totalWidth - sliderWidth : totalWidth;
        // The list item is focusable (flags 15) and keeps the slider index in its payload, so its
        // keys drive the slider. The container's index is returned, not the list's.
        addItem(3, containerIndex, listWidth, totalHeight, 15, payload);

        return containerIndex;
    }

    /**
     * Intersects the current paint clip with the list bounds so rows cannot spill out, then
     * restores the clip for the remaining items of this paint pass.
     */
    public final void paintList(Graphics g, int index) {
        // Save & set clip to the scroll area
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.clipRect(getAbsX(index), getAbsY(index), getWidth(index), getHeight(index));

        Object[] payload = (Object[]) payloads[index];
        String[] items = (String[]) payload[0];
        int sliderIndex = ((Integer) payload[1]).intValue();
        int fontId = ((Integer) payload[2]).intValue();
        int paletteId = ((Integer) payload[3]).intValue();
        int rowHeight = ((Integer) payload[4]).intValue();
        int alignFlags = ((Integer) payload[5]).intValue();

        BitmapFont font = screen.getFont(fontId);
        font.selectPalette(paletteId);

        // The slider's value is the index of the first row shown.
        int scrollOffset = getValue(sliderIndex);
        int visibleRows = heights[index] / rowHeight;

        if (visibleRows > items.length) {
            visibleRows = items.length;
        }

        // Vertical alignment uses the rows actually shown: height 80, rows of 16 and three items
        // give (80 - 48) >> 1 = 16 pixels down when centred.
        int y = getAbsY(index);

        // Vertical alignment within list area
        if ((alignFlags & 32) != 0) {
            // Center
            y += heights[index] - rowHeight * visibleRows >> 1;
        } else if ((alignFlags & 16) != 0) {
            // Bottom
            y += heights[index] - rowHeight * visibleRows;
        }

        // Horizontal alignment
        int x = getAbsX(index);
        int horizontalDrawFlag;
        // Flag values 1, 8, 4 and 16 match the MIDP Graphics anchors HCENTER, RIGHT, LEFT and TOP,
        // and x is moved to the centre or the right edge to suit.
        if ((alignFlags & 4) != 0) {
            // Center horizontal
            horizontalDrawFlag = 1;
            x += widths[index] >> 1;
        } else if ((alignFlags & 2) != 0) {
            // Right horizontal
            horizontalDrawFlag = 8;
            x += widths[index];
        } else {
            // Left horizontal (default)
            horizontalDrawFlag = 4;
        }

        // Anchor text at the top of each row
        horizontalDrawFlag |= 16;

        for (int i = 0; i < visibleRows && i + scrollOffset < items.length; i++) {
            font.drawAligned(g, items[i + scrollOffset], x, y, horizontalDrawFlag);
            y += rowHeight;
        }

        // Restore previous clip
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    // Forwards list key events to the list's slider
    public final boolean forwardToSlider(int index, int eventType, int keyCode, Object param) {
        // Repaints the list whenever the slider is flagged after the key, which covers a scroll
        // change because handleSliderKey marks the slider it moves.
        Object[] payload = (Object[]) payloads[index];
        int sliderIndex = ((Integer) payload[1]).intValue();
        boolean handled = handleSliderKey(sliderIndex, eventType, keyCode, param);
        if (isDirty(sliderIndex)) {
            markDirty(index);
        }
        return handled;
    }

    /* ================================================================
       SLIDER PAINTING
       ================================================================ */

    public final void paintSlider(Graphics g, int index) {
        // The strip frame is laid out vertically as a top cap (topMargin), a middle of trackLength
        // and a bottom cap (bottomMargin); the thumb column is at x 0 and an optional track column
        // at x equal to the item width.
        Object[] payload = (Object[]) payloads[index];

        int value = ((Integer) payload[0]).intValue();
        int maxValue = ((Integer) payload[1]).intValue();

        // No scroll range — nothing to draw
        if (maxValue <= 0) {
            return;
        }

        int imageId = ((Integer) payload[2]).intValue();
        int topMargin = ((Integer) payload[3]).intValue();
        int trackLength = ((Integer) payload[4]).intValue();
        int bottomMargin = ((Integer) payload[5]).intValue();

        int step = getSliderStep(index);

        ImageStrip img = screen.getStrip(imageId);
        int spareWidth = img.width - widths[index];

        int absX = getAbsX(index);
        int absY = getAbsY(index);

        // Paint track (background) only if the image holds a second column
        // (at x = width) for it; the first column holds the thumb
        if (spareWidth >= widths[index]) {
            img.drawSizedRegion(g, absX, absY + topMargin, widths[index], heights[index] - topMargin - bottomMargin, widths[index], topMargin, widths[index], trackLength);

            // Draw top edge
            img.drawRegion(g, absX, absY, widths[index], 0, widths[index], topMargin);

            // Draw bottom edge
            img.drawRegion(g, absX, absY + heights[index] - bottomMargin, widths[index], topMargin + trackLength, widths[index], bottomMargin);
        }

        // Calculate thumb size and offset
        int thumbHeight = (heights[index] - topMargin - bottomMargin) * step / (maxValue + step + 1);

        // The thumb takes the page step's share of the usable height, with max + step + 1 as the
        // whole, and is never shorter than the strip. Example: height 100, margins 4 and 4, step 5
        // and max 5 give 92*5/11 = 41.
        if (thumbHeight < img.height) {
            thumbHeight = img.height;
        }

        // The offset scales the free height by value/max, and max is positive here. With a thumb
        // of 41 and value 5 of 5, 59 is pulled back to 58 so the thumb stays inside.
        int thumbOffset = (heights[index] - thumbHeight) * value / maxValue;
        if (thumbOffset >= heights[index] - thumbHeight) {
            thumbOffset = heights[index] - thumbHeight - 1;
        }
        if (thumbOffset < 0) {
            thumbOffset = 0;
        }

        // Paint thumb (scaled)
        img.drawSizedRegion(g, absX, absY + thumbOffset + topMargin, widths[index], thumbHeight - topMargin - bottomMargin, 0, topMargin, widths[index], trackLength);

        // Paint top edge of thumb
        img.drawRegion(g, absX, absY + thumbOffset, 0, 0, widths[index], topMargin);

        // Paint bottom edge of thumb
        img.drawRegion(g, absX, absY + thumbOffset + thumbHeight - bottomMargin, 0, topMargin + trackLength, widths[index], bottomMargin);
    }

    /**
     * Up and down move by one and left and right by a page (step), clamped to 0..max; -1 means no
     * change. Up at 0 or down at max returns false, so focus can move, whereas paging at a limit
     * still sets the same value, repaints and raises event 23.
     */
    public boolean handleSliderKey(int index, int eventType, int keyCode, Object param) {
        if (eventType == 0 || eventType == 2) {
            int gameAction = screen.getGameAction(keyCode);
            int maxVal = getMaxValue(index);
            int value = getValue(index);
            int step = getSliderStep(index);
            int newValue = -1;

            switch (gameAction) {
                case 1:
                    // Up — decrement by 1
                    if (value > 0) {
                        newValue = value - 1;
                    }
                    break;
                case 2:
                    // Left — decrement by step (page up)
                    newValue = value - step;
                    if (newValue < 0) {
                        newValue = 0;
                    }
                    break;
                case 5:
                    // Right — increment by step (page down)
                    newValue = value + step;
                    if (newValue > maxVal) {
                        newValue = maxVal;
                    }
                    break;
                case 6:
                    // Down — increment by 1
                    if (value < maxVal) {
                        newValue = value + 1;
                    }
                    break;
            }

            if (newValue != -1) {
                setValue(index, newValue);
                markDirty(index);
                handleEvent(23, ids[index], null); // EVENT_VALUE
                return true;
            }
        }

        return false;
    }

    /* ================================================================
       FOCUS MOVEMENT
       ================================================================ */

    public final void moveFocus(boolean forward) {
        // Cycles through indices with wrap-around until one has bits 1, 2 and 4. Focus is only
        // ever set to such items, and updateFocus moves it when those bits are cleared, so at the
        // latest the loop stops back at the starting item.
        if (this.focusIndex == -1) {
            return;
        }

        int previous = this.focusIndex;
        if (forward) {
            do {
                this.focusIndex++;
                if (this.focusIndex >= itemCount) {
                    this.focusIndex = 0;
                }
            } while ((flags[this.focusIndex] & 7) != 7);
        } else {
            do {
                this.focusIndex--;
                if (this.focusIndex < 0) {
                    this.focusIndex = itemCount - 1;
                }
            } while ((flags[this.focusIndex] & 7) != 7);
        }

        // Repaints both items and raises event 36 (with item id 0) only when focus actually moved.
        if (previous != this.focusIndex) {
            markDirty(previous);
            markDirty(this.focusIndex);
            handleEvent(36, 0, null); // focus changed
        }
    }

    /* ================================================================
       ADD ITEM — core factory method
       ================================================================ */

    public int addItem(int type, int parentId, int width, int height, int flags, Object param) {
        // parentId is an item index whose payload must be a container's int[]; that child array is
        // copied one entry larger on each add. Growing adds five slots past the current count.
        if (itemCount >= itemTypes.length) {
            growArrays(itemCount + 5);
        }

        itemTypes[itemCount] = type;
        xs[itemCount] = 0;
        ys[itemCount] = 0;
        widths[itemCount] = width;
        heights[itemCount] = height;
        this.flags[itemCount] = flags;
        payloads[itemCount] = param;
        parents[itemCount] = parentId;
        ids[itemCount] = -1;
        pivotsX[itemCount] = 0;
        pivotsY[itemCount] = 0;

        // The first focusable item added becomes focused automatically.
        if (focusIndex == -1 && (flags & 7) == 7) {
            focusIndex = itemCount;
        }

        // Marks the new item while it still sits at 0,0; a later move through moveTo or
        // setLocation marks it again at its real place.
        markDirty(itemCount);

        if (parentId != -1) {
            int[] siblings = (int[]) payloads[parentId];
            int[] newSiblings = new int[siblings.length + 1];
            System.arraycopy(siblings, 0, newSiblings, 0, siblings.length);
            newSiblings[siblings.length] = itemCount;
            parents[itemCount] = parentId;
            payloads[parentId] = newSiblings;
        }

        itemCount++;
        return itemCount - 1;
    }

    /**
     * Copies the ten int arrays and the payload array into arrays of newSize, keeping existing
     * entries; a size no larger than the current one is ignored.
     */
    private void growArrays(int newSize) {
        if (newSize <= itemTypes.length) {
            return;
        }

        itemTypes = copyArray(newSize, itemTypes);
        xs = copyArray(newSize, xs);
        ys = copyArray(newSize, ys);
        widths = copyArray(newSize, widths);
        heights = copyArray(newSize, heights);
        flags = copyArray(newSize, flags);
        ids = copyArray(newSize, ids);
        pivotsX = copyArray(newSize, pivotsX);
        pivotsY = copyArray(newSize, pivotsY);
        parents = copyArray(newSize, parents);

        Object[] newPayloads = new Object[newSize];
        System.arraycopy(payloads, 0, newPayloads, 0, payloads.length);
        payloads = newPayloads;
        System.gc();
    }

    /**
     * oldArray must not be longer than newSize; growArrays guarantees this by returning early
     * otherwise.
     */
    private static int[] copyArray(int newSize, int[] oldArray) {
        int[] newArray = new int[newSize];
        System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
        return newArray;
    }
}
