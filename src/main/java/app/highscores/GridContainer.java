/*
 * Lays out menu items inside a frame built from tiles and routes input to the selected item.
 * addChild keeps totalLength as the content length, and init then sizes the widget from it,
 * rounded up to whole tiles, so children should be added before init. In layoutMode 1 every item
 * is painted stacked and can be picked by pointer; in other modes only the selected item is
 * painted and hit-tested. Selection changes through setSelectedIndex, which blurs the old item and
 * focuses the new one.
 */
package app.highscores;

import java.util.Enumeration;
import java.util.Vector;

import app.cupid.BaseCanvas;
import platforms.Android.Graphics;
import platforms.Android.TileLayer;
import platforms.common.Label;
import platforms.common.StringTable;

public final class GridContainer extends Widget {
    /**
     * Shared by every instance: it picks both the tile size read in init and the frame tiles read
     * in paint.
     */
    public static int styleIndex = 0;
    private int enabledCount;
    private TileLayer tileMap;
    private int cellWidth;
    private int cellHeight;
    /**
     * Reads the font set by the Widget constructor, which runs before field initialisers; a line
     * height of 30 gives 10.
     */
    private final int spacing = this.font.getLineHeight() / 3;
    private final int doubleSpacing = this.spacing * 2;
    private Vector children = new Vector();
    private int selectedIndex = -1;
    private boolean initialized = false;
    private int rows = 0;
    private int columns = 0;
    private int alignment;
    private int layoutMode;
    /**
     * Content length in pixels: the stacked size of all children in layoutMode 1, or the selected
     * child's size plus spacing otherwise.
     */
    private int totalLength;

    public GridContainer(int x, int y, int width, int height, int alignment, int layoutMode, int properties, BaseCanvas screen, Label font) {
        super(x, y, width, height, properties, screen, font);
        this.alignment = alignment;
        this.layoutMode = layoutMode;
        this.totalLength = 0;
    }

    /**
     * Alignment 3 advances by spacing alone. Otherwise the step is the child's reported size for
     * this width plus a spacing gap.
     */
    private int childSpan(MenuItem child) {
        int result;
        switch (this.alignment) {
            case 3:
                result = this.spacing;
                break;
            default:
                result = child.getHeight(this.getWidth()) + this.spacing;
                break;
        }
        return result;
    }

    /**
     * An unchanged index does nothing, so a focused child is not blurred and refocused. The blur
     * goes to the child under the old index before it is replaced.
     */
    private void setSelectedIndex(int value) {
        if (value != this.selectedIndex) {
            if (this.getSelectedChild() != null) {
                this.getSelectedChild().blur();
            }
            this.selectedIndex = value;
            if (this.getSelectedChild() != null) {
                this.getSelectedChild().focus();
            }
        }
    }

    private void updateHeight() {
        // The height is the content length plus the larger of two spacing gaps or one tile
        // height.
        this.setHeight(this.totalLength + Math.max(this.spacing * 2, this.cellHeight));
    }

    /**
     * Alignment 1 starts children at the top, 2 centres them in the spare height, 3 puts them
     * against the bottom. Height 100 and totalLength 60 give y+20 for alignment 2 and y+40 for
     * alignment 3; any other alignment gives -1.
     */
    private int getChildStart() {
        int result;
        switch (this.alignment) {
            case 1:
                result = this.getY();
                break;
            case 2:
                result = this.getY() + (this.getHeight() - this.totalLength) / 2;
                break;
            case 3:
                result = this.getY() + this.getHeight() - this.totalLength;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }

    @Override
    public final void update(long deltaMs) {
    }

    public final void addChild(MenuItem child) {
        int newLength = 0;
        this.children.addElement(child);
        // Only enabled children are counted. In layoutMode 2 the first enabled child becomes the
        // selection and later ones start blurred; in other modes every enabled child starts
        // blurred, so nothing is selected until a pointer press picks one.
        if (child.isEnabled()) {
            ++this.enabledCount;
            if (this.enabledCount == 1 && this.layoutMode == 2) {
                this.setSelectedIndex(this.children.size() - 1);
            } else {
                child.blur();
            }
        }
        // In layoutMode 1 the sizes accumulate with a spacing gap between children. Sizes 20 and
        // 30 with spacing 5 give 20, then 55.
        if (this.layoutMode == 1) {
            if (this.totalLength != 0) {
                this.totalLength += this.spacing;
            }
            newLength = this.totalLength + child.getHeight(this.getWidth());
        } else {
            // In the other modes the length is replaced by the selected child's size plus
            // spacing.
            if (this.getSelectedChild() != null) {
                newLength = this.getSelectedChild().getHeight(this.getWidth()) + this.spacing;
            }
        }
        // Outside layoutMode 1 with no selection, newLength stays 0 and the content length drops
        // to 0.
        this.totalLength = newLength;
    }

    @Override
    public final void paint(Graphics g) {
        if (this.initialized) {
            // The tile layer is built on the first paint after init, using the column and row
            // counts from init.
            if (this.tileMap == null) {
                this.tileMap = new TileLayer(styleIndex, this.columns, this.rows);
            }
            // Every tile is rewritten on each paint, with corners tested before edges and edges
            // before the fill. Entries 0 to 3 are the bottom-left, bottom-right, top-left and
            // top-right corners, 4 and 5 the left and right edges, 6 and 7 the top and bottom
            // edges, 8 the fill. With a single row, column 0 matches the first test and takes
            // entry 0.
            int[][] styles = StringTable.getFrameTiles(GridContainer.styleIndex);
            this.tileMap.setOffset(this.getX(), this.getY());
            for (int row = 0; row < this.rows; ++row) {
                for (int col = 0; col < this.columns; ++col) {
                    if (col == 0 && row == this.rows - 1) {
                        this.tileMap.setTile(col, row, styles[0][0]);
                    } else if (col == this.columns - 1 && row == this.rows - 1) {
                        this.tileMap.setTile(col, row, styles[1][0]);
                    } else if (col == 0 && row == 0) {
                        this.tileMap.setTile(col, row, styles[2][0]);
                    } else if (col == this.columns - 1 && row == 0) {
                        this.tileMap.setTile(col, row, styles[3][0]);
                    } else if (col == 0) {
                        this.tileMap.setTile(col, row, styles[4][0]);
                    } else if (col == this.columns - 1) {
                        this.tileMap.setTile(col, row, styles[5][0]);
                    } else if (row == 0) {
                        this.tileMap.setTile(col, row, styles[6][0]);
                    } else if (row == this.rows - 1) {
                        this.tileMap.setTile(col, row, styles[7][0]);
                    } else {
                        this.tileMap.setTile(col, row, styles[8][0]);
                    }
                }
            }
            this.tileMap.render();
        }
        super.paint(g);
        int save_left = g.getLeft(), save_top = g.getTop();
        int save_width = g.getWidth(), save_height = g.getHeight();
        // Children are clipped below the top spacing band, and the previous bounds are restored
        // afterwards.
        g.setBounds(this.getX(), this.getY() + this.spacing, this.getWidth(), this.getHeight() - this.spacing);
        // Each child is painted at the full grid width; in layoutMode 1 the next one starts
        // childSpan pixels lower.
        int childStart = this.getChildStart();
        if (this.layoutMode == 1) {
            Enumeration e = this.children.elements();
            while (e.hasMoreElements()) {
                MenuItem child = (MenuItem) e.nextElement();
                child.paint(g, this.getX(), childStart, this.getWidth());
                childStart += this.childSpan(child);
            }
        } else if (this.getSelectedChild() != null) {
            this.getSelectedChild().paint(g, this.getX(), childStart, this.getWidth());
        }
        g.setBounds(save_left, save_top, save_width, save_height);
    }

    @Override
    protected final void onKey(int keyCode) {
        MenuItem selectedChild;
        // Only key bits 4, 32 and 256 reach the child. Its height is subtracted before and added
        // after handleKey, so totalLength follows any change in the child's size.
        if ((keyCode & 4) != 0 || (keyCode & 32) != 0 || (keyCode & 256) != 0) {
            selectedChild = this.getSelectedChild();
            if (selectedChild != null) {
                this.totalLength -= selectedChild.getHeight(this.getWidth());
                selectedChild.handleKey(keyCode);
                this.totalLength += selectedChild.getHeight(this.getWidth());
            }
        }
    }

    @Override
    protected final void onPointer(int px, int py, boolean released) {
        // A press or drag picks the child under the point, and a miss clears the selection. A
        // release activates the current selection.
        if (!released) {
            if (Widget.isInside(px, py, this.getX(), this.getY(), this.getWidth(), this.getHeight())) {
                int newIndex = -1;
                int yOffset = this.getChildStart();
                int gridWidth = this.getWidth();
                if (this.layoutMode == 1) {
                    for (int i = 0; i < this.children.size(); i++) {
                        MenuItem child = (MenuItem) this.children.elementAt(i);
                        // A child's hit row covers its height plus one spacing gap; disabled
                        // children are skipped but still advance the row position.
                        int lineHeight = child.getHeight(gridWidth) + this.spacing;
                        if (child.isEnabled() && Widget.isInside(px, py, 0, yOffset, gridWidth, lineHeight)) {
                            newIndex = i;
                            break;
                        }
                        yOffset += this.childSpan(child);
                    }
                } else {
                    MenuItem child = this.getSelectedChild();
                    // Outside layoutMode 1 a press can only keep the current selection or clear
                    // it.
                    if (child == null || !child.isEnabled() || !Widget.isInside(px, py, 0, yOffset, gridWidth, child.getHeight(gridWidth))) newIndex = -1;
                    else newIndex = this.selectedIndex;
                }
                this.setSelectedIndex(newIndex);
            }
        } else if (this.getSelectedChild() != null) {
            this.getSelectedChild().notifyActivated();
        }
    }

    public final void clear() {
        // Only content and selection are reset; initialized, the tile layer and the size set by
        // init are kept, so init does not run again.
        this.children.removeAllElements();
        this.enabledCount = 0;
        this.totalLength = 0;
        this.selectedIndex = -1;
    }

    public final MenuItem getSelectedChild() {
        return this.enabledCount > 0 && this.selectedIndex >= 0 && this.selectedIndex < this.children.size() ? (MenuItem) this.children.elementAt(this.selectedIndex) : null;
    }

    public final void init() {
        if (!this.initialized) {
            this.initialized = true;
            // Entries 2 and 3 of the tile info are a tile's width and height.
            int[] size = StringTable.getTileInfo(GridContainer.styleIndex);
            this.cellWidth = size[2];
            this.cellHeight = size[3];
            // The height is set from the content first, so the row count below is taken from that
            // height.
            this.updateHeight();
            // Ceiling division: width 100 with 16-pixel tiles gives (100 + 15) / 16 = 7 columns,
            // and the width becomes 112. The height is rounded up to whole tile rows the same way.
            this.columns = (this.getWidth() + this.cellWidth - 1) / this.cellWidth;
            this.rows = (this.getHeight() + this.cellHeight - 1) / this.cellHeight;
            this.setWidth(this.columns * this.cellWidth);
            this.setHeight(this.rows * this.cellHeight);
        }
    }
}
