/*
 * Loads the game's binary tables from two bundled assets into static arrays, and keeps a small
 * block of persistent integers in device storage. loadAll must run before any table or map is
 * read, because it allocates every array and map and then fills the arrays from levels.bin and
 * data.bin in a fixed section order. After loading, it sets globalVars to constants, zeroes
 * persistentVars, and then replaces them from the stored record if one was written under the
 * current ViewTransform.uuid. saveState and restoreState share one record format: a UTF id
 * followed by the raw ints.
 */
package app.world;

import app.cupid.BaseCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import platforms.Android.FileStorage;
import platforms.Android.SolonGame;

public final class GameData
{
    public static IntMap levelTiles;
    public static IntMap levelObjects;
    public static IntMap levelSprites;
    public static IntMap levelPaths;
    private static IntMap heroCache;
    public static IntMap levelTriggers;
    private static IntMap itemCache;
    public static IntMap levelLayers;
    private static IntMap enemyCache;
    public static IntMap levelDoors;
    private static IntMap trapCache;
    public static IntMap levelItems;
    private static IntMap bonusCache;
    public static IntMap levelEnemies;
    public static IntMap levelBlocks;
    public static IntMap levelTraps;
    public static IntMap levelPickups;
    public static IntMap levelPortals;
    public static IntMap levelText;
    public static IntMap levelSounds;
    public static IntMap levelEffects;
    public static IntMap levelMarkers;
    public static IntMap levelMisc;
    /**
     * Two ints that saveState writes to storage and restoreState reads back. They are zeroed by
     * resetPersistentVars before any restore.
     */
    public static int[] persistentVars;
    /**
     * Five ints that initGlobalVars overwrites with constants on every loadAll. They are never
     * written to storage.
     */
    public static int[] globalVars;
    /**
     * Allocated in loadAll with fixed outer lengths and filled from levels.bin; the other table
     * arrays below are filled from data.bin.
     */
    public static short[][] levelData;
    public static short[][] shortLists;
    public static int[][] intLists;
    public static int[][][] intTables;
    public static int[][][][] intTableSets;
    public static short[][][] shortTables;
    public static short[][][][] shortTableSets;
    public static Item currentItem;
    private static int loadedCount;
    public static int otherId;
    public static int parentId;
    public static int currentId;
    public static int targetId;
    public static IdList currentList;
    private static IdList pendingLevel;

    public GameData() {
    }

    /**
     * Rebuilds all static state from scratch, so calling it again discards any maps or tables
     * filled since the previous load.
     */
    public static void loadAll() {
        try {
            // The outer lengths are fixed here, and each section's count read below must not
            // exceed them. For example, a count of 6 for levelData throws
            // ArrayIndexOutOfBoundsException, which ends up as the RuntimeException below.
            levelData = new short[5][];
            shortLists = new short[58][];
            intLists = new int[15][];
            intTables = new int[40][][];
            intTableSets = new int[9][][][];
            shortTables = new short[7][][];
            shortTableSets = new short[6][][][];
            levelTiles = new IntMap();
            levelObjects = new IntMap();
            levelSprites = new IntMap();
            levelPaths = new IntMap();
            heroCache = new IntMap();
            levelTriggers = new IntMap();
            itemCache = new IntMap();
            levelLayers = new IntMap();
            enemyCache = new IntMap();
            levelDoors = new IntMap();
            trapCache = new IntMap();
            levelItems = new IntMap();
            bonusCache = new IntMap();
            levelEnemies = new IntMap();
            levelBlocks = new IntMap();
            levelTraps = new IntMap();
            levelPickups = new IntMap();
            levelPortals = new IntMap();
            levelText = new IntMap();
            levelSounds = new IntMap();
            levelEffects = new IntMap();
            levelMarkers = new IntMap();
            levelMisc = new IntMap();
            persistentVars = new int[2];
            globalVars = new int[5];
            // Each asset is read fully into memory first. If loadResource returns null, the
            // ByteArrayInputStream constructor throws NullPointerException and loading fails
            // through the catch.
            final DataInputStream levelStream = new DataInputStream(new ByteArrayInputStream(loadResource("/data/levels.bin")));
            final DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(loadResource("/data/data.bin")));
            // levels.bin holds one section: a signed short count followed by that many tables.
            int count = levelStream.readShort();
            for (int i = 0; i < count; ++i) {
                GameData.levelData[i] = BaseCanvas.readTable(levelStream, GameData.levelData);
            }
            // data.bin holds six sections back to back, in the order shortLists, intLists,
            // intTables, intTableSets, shortTables, shortTableSets. Each section starts with its
            // own short count, so reordering these loops would misread every section after the
            // change.
            count = dataStream.readShort();
            for (int i = 0; i < count; ++i) {
                GameData.shortLists[i] = BaseCanvas.readTable(dataStream, GameData.shortLists);
            }
            count = dataStream.readShort();
            for (int i = 0; i < count; ++i) {
                GameData.intLists[i] = BaseCanvas.readTable(dataStream, GameData.intLists);
            }
            count = dataStream.readShort();
            for (int i = 0; i < count; ++i) {
                GameData.intTables[i] = BaseCanvas.readTable(dataStream, GameData.intTables);
            }
            count = dataStream.readShort();
            for (int i = 0; i < count; ++i) {
                GameData.intTableSets[i] = BaseCanvas.readTable(dataStream, GameData.intTableSets);
            }
            count = dataStream.readShort();
            for (int i = 0; i < count; ++i) {
                GameData.shortTables[i] = BaseCanvas.readTable(dataStream, GameData.shortTables);
            }
            count = dataStream.readShort();
            for (int i = 0; i < count; ++i) {
                GameData.shortTableSets[i] = BaseCanvas.readTable(dataStream, GameData.shortTableSets);
            }
            levelStream.close();
            dataStream.close();
        }
        catch (Exception e) {
            // Any read failure, short file or oversized count surfaces as an unchecked exception,
            // so loadAll never returns with half-filled tables.
            throw new RuntimeException();
        }
        // The order matters: constants first, then zeroed persistent values, then restoreState,
        // which only overwrites the zeros when a matching record exists.
        initGlobalVars();
        resetPersistentVars();
        restoreState();
    }

    /**
     * Writes the values with no length prefix, so a reader has to know the count in advance;
     * readIntArray gets it from persistentVars.length.
     */
    private static void writeIntArray(final DataOutputStream dos, final int[] values) throws IOException {
        for (int i = 0; i < values.length; ++i) {
            dos.writeInt(values[i]);
        }
    }

    /**
     * Returns null instead of throwing when the asset cannot be read.
     */
    private static byte[] loadResource(final String path) {
        byte[] data = null;
        try {
            data = SolonGame.readAsset(path);
        }
        catch (Exception ex) {}
        return data;
    }

    /**
     * Throws EOFException if the stream holds fewer than count ints.
     */
    private static int[] readIntArray(final DataInputStream dis, final int count) throws IOException {
        final int[] values = new int[count];
        for (int i = 0; i < count; ++i) {
            values[i] = dis.readInt();
        }
        return values;
    }

    /**
     * The record is the uuid string followed by every persistentVars int, matching what
     * restoreState expects. Any storage or write failure is silently ignored.
     */
    public static void saveState() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(ViewTransform.uuid);
            writeIntArray(dos, GameData.persistentVars);
            dos.flush();
            FileStorage.writeFile("PersistentVariablesRecord", baos.toByteArray());
        }
        catch (Exception ex) {}
    }

    /**
     * Deletes the record and zeroes the in-memory values, so the next restoreState finds nothing
     * to load.
     */
    public static void clearSaved() {
        FileStorage.deleteFile("PersistentVariablesRecord");
        resetPersistentVars();
    }

    private static void resetPersistentVars() {
        GameData.persistentVars[1] = 0;
        GameData.persistentVars[0] = 0;
    }

    /**
     * Three outcomes are possible: no record leaves the values as they are; a record with a
     * different id is deleted; a matching record supplies the values. Any exception, such as a
     * truncated record, is swallowed.
     */
    private static void restoreState() {
        try {
            final byte[] persisted = FileStorage.readFile("PersistentVariablesRecord");
            if (persisted != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(persisted);
                DataInputStream dis = new DataInputStream(bais);
                final String id = dis.readUTF();
                // a record written under another uuid is discarded
                if (!id.equals(ViewTransform.uuid)) {
                    FileStorage.deleteFile("PersistentVariablesRecord");
                }
                else {
                    // The values are read into a fresh array and copied only after all of them
                    // were read. A record too short for persistentVars.length therefore throws
                    // before the copy and leaves the zeroed values untouched.
                    final int[] values = readIntArray(dis, GameData.persistentVars.length);
                    System.arraycopy(values, 0, GameData.persistentVars, 0, GameData.persistentVars.length);
                    dis.close();
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Called by loadAll before resetPersistentVars, so these values are in place after every load.
     */
    private static void initGlobalVars() {
        GameData.globalVars[4] = 2880;
        GameData.globalVars[3] = 8640000;
        GameData.globalVars[2] = 2880;
        GameData.globalVars[1] = 288000;
        GameData.globalVars[0] = 288000;
    }

    static {
        // Starts the selection ids at 0 and the item and list references at null before any method
        // runs.
        GameData.currentItem = null;
        GameData.loadedCount = 0;
        GameData.otherId = 0;
        GameData.parentId = 0;
        GameData.currentId = 0;
        GameData.targetId = 0;
        GameData.currentList = null;
        GameData.pendingLevel = null;
    }
}
