/*
 * Draws an item's composite shape as a list of int records, each a small box drawn as a frame,
 * filled rect, glow, round rect, outline colour or clipped label, positioned inside the item's
 * hotspot. load sizes the records and colour, label and patch slots from a list of type codes, and
 * setFields then writes record fields, colours, fonts and strings. setRotation keeps pristine
 * snapshots of records and patches, restores them on each change and then applies a flip or
 * rotation about the hotspot centre. draw sets the clip to the hotspot and dispatches each record
 * by its type code, then restores the previous clip.
 */
package app.world;

import platforms.Android.GlRenderer;
import platforms.Android.Graphics;
import platforms.common.Label;
import platforms.core.Sprite;
import platforms.common.StringTable;

public final class LevelLayer implements Sprite
{
    /**
     * Half the hotspot's width and height, captured by initTables and used as the pivot for every
     * transform.
     */
    private int halfWidth;
    private int halfHeight;
    private int[][] records;
    /**
     * Untransformed snapshots of records and patches, taken on the first setRotation change, so
     * that repeated transforms do not compound.
     */
    private int[][] recordCopy;
    private int[][] overlayColors;
    private int[][] spriteColors;
    private Label[] labelRenderers;
    private String[] labels;
    private int[][] patches;
    private int[][] patchCopy;
    private Item item;
    /**
     * True until initTables has taken the snapshots. reset sets it back so that a reloaded layer
     * snapshots again.
     */
    private boolean dirty;
    private int lastRotation;

    public LevelLayer() {
        this.dirty = true;
        this.lastRotation = 0;
    }

    /**
     * The box fields [1..4] are converted with the scale flag for sizes and without it for
     * positions, then offset by the hotspot's screen origin. A colour slot whose first entry is -1
     * is skipped. The fill is drawn after the frame, so it covers it.
     */
    private void drawBaseLayer(final Graphics g, final int[] data) {
        final int pw = ViewTransform.toScreenX(data[3], true);
        final int ph = ViewTransform.toScreenY(data[4], true);
        final int px = ViewTransform.toScreenX(data[1], false) + this.item.hotspot.getScreenX();
        final int py = ViewTransform.toScreenY(data[2], false) + this.item.hotspot.getScreenY();
        final int[] sprite = this.spriteColors[data[6]];
        if (-1 != sprite[0]) {
            g.setRgb(sprite[0], sprite[1], sprite[2]);
            g.drawFrame(px, py, pw, ph);
        }
        final int[] overlay = this.overlayColors[data[5]];
        if (-1 != overlay[0]) {
            g.setRgb(overlay[0], overlay[1], overlay[2]);
            g.fillRect(px, py, pw, ph);
        }
    }

    // rotates the (x, y) pairs in data about the pivot; quarter turns swap the pivot axes
    private static void rotatePoints(final int[] data, final int angle, final int pivotX, final int pivotY) {
        final int newPivotX = (angle % 180 == 0) ? pivotX : pivotY;
        final int newPivotY = (angle % 180 == 0) ? pivotY : pivotX;
        for (int i = 0; i < data.length; i += 2) {
            data[i] -= pivotX;
            data[i + 1] -= pivotY;
            final int rx = Geometry.rotateX(data[i], data[i + 1], angle);
            final int ry = Geometry.rotateY(data[i], data[i + 1], angle);
            data[i] = rx + newPivotX;
            data[i + 1] = ry + newPivotY;
        }
    }

    /**
     * Transform codes map to: 1 flip then 180, 2 flip, 3 rotation 180, 4 flip then 270, 5 rotation
     * 90, 6 rotation 270, 7 flip then 90. Code 7 reaches 90 by falling through into case 5, so a
     * break added after case 7 would drop its rotation. Any other code leaves data unchanged.
     */
    public static void applyTransform(final int[] data, final int transform, final int pivotX, final int pivotY, final int[][] patches) {
        switch (transform) {
            case 1: {
                flipSprite(data, pivotX, patches);
                rotateBounds(data, 180, pivotX, pivotY, patches);
                break;
            }
            case 2: {
                flipSprite(data, pivotX, patches);
                break;
            }
            case 3: {
                rotateBounds(data, 180, pivotX, pivotY, patches);
                break;
            }
            case 4: {
                flipSprite(data, pivotX, patches);
                rotateBounds(data, 270, pivotX, pivotY, patches);
                break;
            }
            case 7: {
                flipSprite(data, pivotX, patches);
            }
            case 5: {
                rotateBounds(data, 90, pivotX, pivotY, patches);
                break;
            }
            case 6: {
                rotateBounds(data, 270, pivotX, pivotY, patches);
                break;
            }
        }
    }

    /**
     * Mirrors the box horizontally, so the new x is 2*centerX - (x + width). For example, centerX
     * 50, x 10 and width 20 give 70, which maps the span 10..30 onto 70..90. For type 3 records,
     * the patch points named by [6] are mirrored in place as well.
     */
    private static void flipSprite(final int[] data, final int centerX, final int[][] patches) {
        data[1] = centerX - (data[1] + data[3]) + centerX;
        if (data[0] == 3) {
            final int[] coords = patches[data[6]];
            for (int i = 0; i < coords.length; i += 2) {
                coords[i] = centerX - coords[i] + centerX;
            }
        }
    }

    /**
     * Copies values into the existing target rows instead of replacing them. Both tables must have
     * the same shape, and references to target rows held elsewhere stay valid.
     */
    private static void copyTable(final int[][] source, final int[][] target) {
        for (int i = 0, n = source.length; i < n; ++i) {
            for (int j = 0, m = source[i].length; j < m; ++j) {
                target[i][j] = source[i][j];
            }
        }
    }

    /**
     * True for the codes whose transform includes a 90 or 270 degree rotation, which swaps the
     * box's width and height.
     */
    public static boolean isQuarterTurn(final int value) {
        return value == 5 || value == 7 || value == 6 || value == 4;
    }

    /**
     * Deep-copies records and patches into the snapshot tables. Every patches row must be non-null
     * at this point, or reading its length throws NullPointerException.
     */
    private void initTables() {
        this.recordCopy = new int[this.records.length][];
        for (int i = 0; i < this.records.length; ++i) {
            this.recordCopy[i] = new int[this.records[i].length];
            for (int j = 0; j < this.records[i].length; ++j) {
                this.recordCopy[i][j] = this.records[i][j];
            }
        }
        this.patchCopy = new int[this.patches.length][];
        for (int i = 0; i < this.patches.length; ++i) {
            this.patchCopy[i] = new int[this.patches[i].length];
            for (int j = 0; j < this.patches[i].length; ++j) {
                this.patchCopy[i][j] = this.patches[i][j];
            }
        }
        this.halfWidth = this.item.hotspot.getWidth() / 2;
        this.halfHeight = this.item.hotspot.getHeight() / 2;
    }

    /**
     * Same placement as drawBaseLayer, but the sprite colour draws a glow and the overlay colour
     * an unfilled rect on top.
     */
    private void drawTopLayer(final Graphics g, final int[] data) {
        final int[] sprite = this.spriteColors[data[6]];
        final int pw = ViewTransform.toScreenX(data[3], true);
        final int ph = ViewTransform.toScreenY(data[4], true);
        final int px = ViewTransform.toScreenX(data[1], false) + this.item.hotspot.getScreenX();
        final int py = ViewTransform.toScreenY(data[2], false) + this.item.hotspot.getScreenY();
        if (-1 != sprite[0]) {
            g.setRgb(sprite[0], sprite[1], sprite[2]);
            g.drawGlow(px, py, pw, ph);
        }
        final int[] overlay = this.overlayColors[data[5]];
        if (-1 != overlay[0]) {
            g.setRgb(overlay[0], overlay[1], overlay[2]);
            g.drawRect(px, py, pw, ph);
        }
    }

    /**
     * Returns early when both colour slots are disabled, which avoids the conversions. Field [7]
     * is doubled to give the arc width and height, so it acts as a corner radius.
     */
    private void drawRoundedLayer(final Graphics g, final int[] data) {
        final int[] sprite = this.spriteColors[data[6]];
        final int[] overlay = this.overlayColors[data[5]];
        if (-1 == sprite[0] && -1 == overlay[0]) {
            return;
        }
        final int arcWidth = ViewTransform.toScreenX(data[7] * 2, true);
        final int arcHeight = ViewTransform.toScreenY(data[7] * 2, true);
        final int px = ViewTransform.toScreenX(data[1], false) + this.item.hotspot.getScreenX();
        final int py = ViewTransform.toScreenY(data[2], false) + this.item.hotspot.getScreenY();
        final int pw = ViewTransform.toScreenX(data[3], true);
        final int ph = ViewTransform.toScreenY(data[4], true);
        if (-1 != sprite[0]) {
            g.setRgb(sprite[0], sprite[1], sprite[2]);
            g.drawRoundRect(px, py, pw, ph, arcWidth, arcHeight);
        }
        if (-1 != overlay[0]) {
            g.setRgb(overlay[0], overlay[1], overlay[2]);
            g.fillRoundRect(px, py, pw, ph, arcWidth, arcHeight);
        }
    }

    /**
     * Draws the box like a type 1 record, then clips to the box so the text cannot spill outside
     * it. Field [7] selects the Label renderer, [8] the string, [9] is passed through, and [10]
     * equal to 0 sets the final flag. The caller's bounds are restored afterwards.
     */
    private void drawLabeledSprite(final Graphics g, final int[] data) {
        this.drawTopLayer(g, data);
        final int left = g.getLeft();
        final int top = g.getTop();
        final int height = g.getHeight();
        final int width = g.getWidth();
        g.setClip(ViewTransform.toScreenX(data[1], false) + this.item.hotspot.getScreenX(), ViewTransform.toScreenY(data[2], false) + this.item.hotspot.getScreenY(), ViewTransform.toScreenX(data[3], true), ViewTransform.toScreenY(data[4], true));
        this.labelRenderers[data[7]].draw(this.labels[data[8]], ViewTransform.toScreenX(data[1], false) + this.item.hotspot.getScreenX(), ViewTransform.toScreenY(data[2], false) + this.item.hotspot.getScreenY(), ViewTransform.toScreenX(data[3], true), data[9], data[10] == 0);
        g.setBounds(left, top, width, height);
    }

    /**
     * Only sets the colour when the overlay slot is enabled. Nothing is drawn here.
     */
    private void drawOutline(final Graphics g, final int[] data) {
        final int[] color = this.overlayColors[data[5]];
        if (-1 != color[0]) {
            g.setRgb(color[0], color[1], color[2]);
        }
    }

    /**
     * Builds the four box corners as (x, y) pairs, rotates them, and rotates type 3 patch points
     * too. The new origin and size are then taken from the minimum and maximum of the first three
     * rotated corners.
     */
    private static void rotateBounds(final int[] data, final int angle, final int pivotX, final int pivotY, final int[][] patches) {
        final int[] corners = { data[1], data[2], data[1] + data[3], data[2], data[1], data[2] + data[4], data[1] + data[3], data[2] + data[4] };
        rotatePoints(corners, angle, pivotX, pivotY);
        if (data[0] == 3) {
            rotatePoints(patches[data[6]], angle, pivotX, pivotY);
        }
        data[1] = Math.min(Math.min(corners[0], corners[2]), corners[4]);
        data[2] = Math.min(Math.min(corners[1], corners[3]), corners[5]);
        data[3] = Math.max(Math.max(corners[0], corners[2]), corners[4]) - data[1];
        data[4] = Math.max(Math.max(corners[1], corners[3]), corners[5]) - data[2];
    }

    /**
     * Drops every table and the item reference, so load must be called again before draw or
     * setRotation.
     */
    @Override
    public final void reset() {
        this.dirty = true;
        this.lastRotation = 0;
        this.halfWidth = 0;
        this.halfHeight = 0;
        this.records = null;
        this.recordCopy = null;
        this.overlayColors = null;
        this.spriteColors = null;
        this.labelRenderers = null;
        this.labels = null;
        this.patches = null;
        this.patchCopy = null;
        this.item = null;
    }

    /**
     * idx is a record index. The record's [8] field picks the label slot to replace.
     */
    public final void setLabel(final int idx, final String value) {
        this.labels[this.records[idx][8]] = value;
    }

    /**
     * Every type code must be 0 to 4, or its row stays null and the next line throws
     * NullPointerException. For example, types {0,3,4,1} give record 0 sprite slot 0, record 1
     * patch slot 0, record 2 sprite slot 1 and label slot 0, and record 3 sprite slot 2. That
     * yields three sprite colours, one patch, one label and four overlay colours.
     */
    public final void load(final Item item, final int[] types) {
        this.item = item;
        this.records = new int[types.length][];
        int spriteCount = 0;
        int labelCount = 0;
        int patchCount = 0;
        for (int i = 0; i < types.length; ++i) {
            switch (types[i]) {
                case 0:
                case 1:
                case 3: {
                    this.records[i] = new int[7];
                    break;
                }
                case 2: {
                    this.records[i] = new int[8];
                    break;
                }
                case 4: {
                    this.records[i] = new int[11];
                    break;
                }
            }
            // [0] type, [5] overlay colour slot, [6] sprite colour slot or patch slot for type 3
            this.records[i][0] = types[i];
            this.records[i][5] = i;
            if (types[i] != 3) {
                this.records[i][6] = spriteCount++;
            }
            else {
                this.records[i][6] = patchCount++;
            }
            if (types[i] == 4) {
                this.records[i][7] = labelCount;
                this.records[i][8] = labelCount++;
            }
        }
        // Overlay colours get one row per record, matching [5] = i. Patch rows are left null until
        // filled elsewhere.
        this.overlayColors = new int[this.records.length][3];
        this.spriteColors = new int[spriteCount][3];
        this.labelRenderers = new Label[labelCount];
        this.labels = new String[labelCount];
        this.patches = new int[patchCount][];
    }

    /**
     * Skips null or empty records. The clip is set to the whole hotspot, and the caller's clip is
     * restored after all records are drawn.
     */
    public final void draw(final Graphics g) {
        if (this.records == null || this.records.length <= 0) {
            return;
        }
        GlRenderer.batch.flush();
        final int left = g.getLeft();
        final int top = g.getTop();
        final int height = g.getHeight();
        final int width = g.getWidth();
        final Hotspot hotspot = this.item.hotspot;
        g.setClip(hotspot.getScreenX(), hotspot.getScreenY(), ViewTransform.toScreenX(hotspot.getWidth(), true), ViewTransform.toScreenY(hotspot.getHeight(), true));
        for (int i = 0; i < this.records.length; ++i) {
            if (this.records[i] == null) {
                continue;
            }
            if (this.records[i].length == 0) {
                continue;
            }
            final int[] data = this.records[i];
            switch (data[0]) {
                case 0: {
                    this.drawBaseLayer(g, data);
                    break;
                }
                case 1: {
                    this.drawTopLayer(g, data);
                    break;
                }
                case 2: {
                    this.drawRoundedLayer(g, data);
                    break;
                }
                case 3: {
                    this.drawOutline(g, data);
                    break;
                }
                case 4: {
                    this.drawLabeledSprite(g, data);
                    break;
                }
            }
        }
        g.setBounds(left, top, width, height);
    }

    /**
     * Only the first record's sprite colour slot is changed.
     */
    public final void setColor(final int[] color) {
        System.arraycopy(color, 0, this.spriteColors[this.records[0][6]], 0, 3);
    }

    /**
     * Row 0 of data lists record indices, and row r (from 1) holds (field, value) pairs for record
     * data[0][r-1]. Fields 6 and 5 set a sprite or overlay colour: a value of -1 disables the
     * slot; otherwise red, green and blue are read at c+1, c+3 and c+5, and c advances by 6 in
     * total. Field 11 picks a font, field 12 a string, and any other field is written straight
     * into the record.
     */
    public final void setFields(final int[][] data) {
        for (int r = 1; r < data.length; ++r) {
            for (int c = 0; c < data[r].length; c += 2) {
                if (data[r][c] == 6) {
                    final int[] sprite = this.spriteColors[this.records[data[0][r - 1]][data[r][c]]];
                    if (data[r][c + 1] == -1) {
                        sprite[0] = -1;
                    }
                    else {
                        sprite[0] = data[r][c + 1];
                        sprite[1] = data[r][c + 3];
                        sprite[2] = data[r][c + 5];
                        c += 4;
                    }
                }
                else if (data[r][c] == 5) {
                    final int[] overlay = this.overlayColors[this.records[data[0][r - 1]][data[r][c]]];
                    if (data[r][c + 1] == -1) {
                        overlay[0] = -1;
                    }
                    else {
                        overlay[0] = data[r][c + 1];
                        overlay[1] = data[r][c + 3];
                        overlay[2] = data[r][c + 5];
                        c += 4;
                    }
                }
                else if (data[r][c] == 11) {
                    this.labelRenderers[this.records[data[0][r - 1]][7]] = Label.fonts[data[r][c + 1]];
                }
                else if (data[r][c] == 12) {
                    this.labels[this.records[data[0][r - 1]][8]] = StringTable.strings[data[r][c + 1]];
                }
                else {
                    this.records[data[0][r - 1]][data[r][c]] = data[r][c + 1];
                    // The snapshot setRotation restores from takes the patch too.
                    if (this.recordCopy != null) {
                        this.recordCopy[data[0][r - 1]][data[r][c]] = data[r][c + 1];
                    }
                }
            }
        }
    }

    /**
     * transform is a code for applyTransform, not degrees. Repeating the current code does
     * nothing; 0 restores the originals.
     */
    public final void setRotation(final int transform) {
        // lastRotation starts at 0, so setRotation(0) before any other code does nothing and no
        // snapshot is taken.
        if (this.lastRotation != transform) {
            if (this.dirty) {
                this.dirty = false;
                this.initTables();
            }
            // Restoring from the snapshots before transforming makes each code apply to the
            // originals. For example, going from 3 to 5 yields a plain 90 degree turn, not 270.
            copyTable(this.recordCopy, this.records);
            copyTable(this.patchCopy, this.patches);
            if (transform != 0) {
                for (int i = 0; i < this.records.length; ++i) {
                    applyTransform(this.records[i], transform, this.halfWidth, this.halfHeight, this.patches);
                }
            }
            this.lastRotation = transform;
        }
    }
}
