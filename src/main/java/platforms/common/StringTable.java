/*
 * Loads the game's text and art data into static maps and hands them out by id, keeps a use count
 * per image so a GL texture is freed on its last release, and synthesizes square-wave sound.
 * finishLoad parses anims.txt and tilemaps.txt into the animation, tile-map, tile-info and frame
 * maps that the getters then read, and it creates the two touch objects. An image lives in images
 * and its use count in imageUses under the same key. All audio state sits under audioLock. Callers
 * queue tones or start effects, and one mixer thread, started with the first voice, adds the
 * voices up into blocks written to an AudioTrack.
 */
package platforms.common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.world.Hotspot;
import app.world.PixelMask;
import app.world.Storage;
import platforms.Android.AnimatedSprite;
import platforms.Android.SolonGame;
import platforms.Android.tools.Texture;
import platforms.Android.tools.TileImage;
import platforms.core.Animation;
import platforms.core.AnimationSet;
import platforms.core.SpritePart;

/**
 * The game's strings, fonts, images, animations, tile maps and sounds. Text data comes from the
 * assets strings.txt, anims.txt and tilemaps.txt; images are images/<id or name>.png.
 */
public class StringTable {
    /**
     * Indexed by the id before '=' in strings.txt. Ids never listed stay null, and the array is
     * only as long as the highest id plus one.
     */
    public static String[] strings;

    /**
     * Keyed by the set id, which is the slot number in anims.txt; only finishLoad fills it.
     */
    private static HashMap<Integer, AnimationSet> animationSets = new HashMap<>();
    /** Keyed by (set id, animation index). */
    private static HashMap<Object, Animation> animations = new HashMap<>();
    /**
     * Keyed by the number after "map" in tilemaps.txt; tileInfo and frameTiles use the same id.
     */
    private static HashMap<Integer, TileMap> tileMaps = new HashMap<>();
    private static HashMap<Integer, int[]> tileInfo = new HashMap<>();
    private static HashMap<Integer, int[][]> frameTiles = new HashMap<>();
    /** Live Textures (keyed by id) and TileImages (keyed by name), with their use counts. */
    private static HashMap<Object, Texture> images = new HashMap<>();
    /**
     * Use count per key of images; a key is in both maps or in neither.
     */
    private static HashMap<Object, Integer> imageUses = new HashMap<>();
    /** Keyed by (part, region, orientation). */
    private static HashMap<Object, PixelMask> masks = new HashMap<>();
    /**
     * Both are created at the end of finishLoad and handed out by getTouchObject.
     */
    private static Hotspot touchArea;
    private static AnimatedSprite touchCursor;

    /**
     * strings.txt has one "id=text" line per string.
     */
    public static void init(SolonGame game) {
        // Starts empty and grows to id + 1 whenever a larger id appears: lines "0=Play" and
        // "3=Quit" give length 4, with slots 1 and 2 left null.
        strings = new String[0];
        for (String line : readLines("strings.txt")) {
            int eq = line.indexOf('=');
            // Only the id is trimmed, and the text keeps everything after the first '=', so "2=
            // Go" stores " Go". A line with no '=' makes indexOf return -1, and substring then
            // throws.
            int id = Integer.parseInt(line.substring(0, eq).trim());
            if (id >= strings.length) {
                strings = Arrays.copyOf(strings, id + 1);
            }
            strings[id] = line.substring(eq + 1);
        }
        Label.fonts = new Label[] {new Label(20, 0xFFFFFFFF, false), new Label(20, 0xFFFFD040, true)};
        // Both channel volumes are set from Storage here, so the first sound already plays at the
        // saved level.
        setVolume(0, Storage.getMusicVolume());
        setVolume(1, Storage.getSoundVolume());
    }

    /**
     * anims.txt has one line per animation set: "slot width height" and then an
     * "index:frameCount:frameDelayMs" for each animation. The set's id is its slot, and every
     * animation shows one part, the whole image images/<id>.png at the set's size.
     * tilemaps.txt: "map id" starts a tile map; "info rows cols tileWidth tileHeight" (getTileInfo);
     * "cells perTile width height"; one "entry imageName u,v,uw,vh ..." per image, listing its
     * cells; "indices" the entry of each cell; "frame" the nine tile values of a GridContainer
     * frame (corners BL BR TL TR, edges L R T B, interior).
     */
    public static void finishLoad() {
        // The line "4 64 32 0:3:100 1:1:250" makes set 4 at 64 x 32 px, with animation (4, 0) of
        // three 100 ms frames and animation (4, 1) of one 250 ms frame.
        for (String line : readLines("anims.txt")) {
            String[] f = line.trim().split("\\s+");
            AnimationSet set = new AnimationSet();
            set.id = Integer.parseInt(f[0]);
            set.width = Integer.parseInt(f[1]);
            set.height = Integer.parseInt(f[2]);
            animationSets.put(set.id, set);
            // There is one part per set: every animation of the set refers to this same SpritePart
            // object, whose region 0, 0, 512, 512 spans the image.
            SpritePart part = new SpritePart();
            part.imageId = set.id;
            part.width = set.width;
            part.height = set.height;
            part.regions = new short[][] {{0, 0, 512, 512}};
            part.regionIndices = new int[] {0};
            for (int i = 3; i < f.length; i++) {
                String[] a = f[i].split(":");
                Animation anim = new Animation();
                anim.id = Integer.parseInt(a[0]);
                anim.frameCount = Integer.parseInt(a[1]);
                anim.frameDelay = Short.parseShort(a[2]);
                anim.parts = new SpritePart[] {part};
                // An Arrays.asList key compares by its elements, so getAnimation finds the entry
                // with a freshly built list of the same two Integers.
                animations.put(Arrays.asList(set.id, anim.id), anim);
            }
        }
        // map, id and cellCount carry over from line to line, so every line after a "map" line
        // applies to that map; info and frame lines before any map line are stored under id 0.
        TileMap map = null;
        int id = 0;
        int cellCount = 0;
        for (String line : readLines("tilemaps.txt")) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("map")) {
                id = Integer.parseInt(f[1]);
                map = new TileMap();
                map.entries = new TileEntry[0];
                // Cell numbering restarts at 0 in each map.
                cellCount = 0;
                tileMaps.put(id, map);
            } else if (f[0].equals("info")) {
                tileInfo.put(id, ints(f));
            } else if (f[0].equals("cells")) {
                map.cellsPerTile = Integer.parseInt(f[1]);
                map.cellWidth = Integer.parseInt(f[2]);
                map.cellHeight = Integer.parseInt(f[3]);
            } else if (f[0].equals("entry")) {
                TileEntry entry = new TileEntry();
                entry.imageName = f[1];
                // Every field after the image name is one cell: "entry a 0,0,64,64 64,0,64,64"
                // gives count 2.
                entry.count = f.length - 2;
                // Cells are numbered across a map's entries in file order: entries of 3 and then 2
                // cells get firstIndex 0 and 3.
                entry.firstIndex = cellCount;
                entry.cells = new short[entry.count][4];
                for (int k = 0; k < entry.count; k++) {
                    String[] uv = f[k + 2].split(",");
                    for (int j = 0; j < 4; j++) {
                        // Only the first four comma-separated values are read; a cell with fewer
                        // than four throws.
                        entry.cells[k][j] = Short.parseShort(uv[j]);
                    }
                }
                cellCount += entry.count;
                // Grows by one slot per entry, keeping file order.
                map.entries = Arrays.copyOf(map.entries, map.entries.length + 1);
                map.entries[map.entries.length - 1] = entry;
            } else if (f[0].equals("indices")) {
                map.indices = ints(f);
            } else if (f[0].equals("frame")) {
                int[] values = ints(f);
                int[][] tiles = new int[values.length][];
                for (int k = 0; k < values.length; k++) {
                    // Each value becomes a one-element row, so a nine-value frame line gives
                    // getFrameTiles nine rows of one tile each.
                    tiles[k] = new int[] {values[k]};
                }
                frameTiles.put(id, tiles);
            }
        }
        touchArea = new Hotspot();
        touchCursor = new AnimatedSprite();
    }

    /** The numbers after the keyword. */
    private static int[] ints(String[] f) {
        // f[0] is the keyword, so "info 10 12 32 32" gives {10, 12, 32, 32}; a value that is not a
        // number throws NumberFormatException.
        int[] values = new int[f.length - 1];
        for (int i = 1; i < f.length; i++) {
            values[i - 1] = Integer.parseInt(f[i]);
        }
        return values;
    }

    /** The lines of a text asset, without empty lines and lines starting with #. */
    private static String[] readLines(String name) {
        ArrayList<String> lines = new ArrayList<>();
        try {
            // Reads as UTF-8 text. Any IOException becomes a RuntimeException, so an asset that is
            // missing or unreadable stops loading.
            BufferedReader in = new BufferedReader(new InputStreamReader(SolonGame.openAsset(name), "UTF-8"));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Only the first character is tested: a line of spaces is kept, and a '#' after
                // leading spaces does not mark a comment.
                if (line.length() > 0 && line.charAt(0) != '#') {
                    lines.add(line);
                }
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return lines.toArray(new String[0]);
    }

    /**
     * 0: the touch area, 1: the touch cursor sprite (TrackerManager); the same objects every call.
     */
    public static Object getTouchObject(int id) {
        // Any id other than 0 gives the cursor; both are null until finishLoad has run.
        return id == 0 ? touchArea : touchCursor;
    }

    public static AnimationSet getAnimationSet(int slot) {
        return animationSets.get(slot);
    }

    public static Animation getAnimation(int setId, int index) {
        return animations.get(Arrays.asList(setId, index));
    }

    public static TileMap getTileMap(int id) {
        return tileMaps.get(id);
    }

    /** {rows, columns, tile width, tile height} */
    public static int[] getTileInfo(int id) {
        return tileInfo.get(id);
    }

    /** Nine rows of one tile value each: corners BL, BR, TL, TR, edges L, R, T, B, interior. */
    public static int[][] getFrameTiles(int style) {
        return frameTiles.get(style);
    }

    /**
     * Images are counted: each get or load is matched by a release, and the last release frees
     * the GL texture.
     */
    public static Texture getImage(int id, String folder) {
        // An int id is boxed to an Integer key and a name stays a String, so getImage(5, f) and
        // loadImage("5", f) are separate entries.
        return useImage(id, folder + "/" + id + ".png");
    }

    public static TileImage loadImage(String name, String folder) {
        // The cast holds because useImage makes a TileImage for every String key.
        return (TileImage) useImage(name, folder + "/" + name + ".png");
    }

    /**
     * The first use of a key creates the image with count 0 and then raises it to 1. Later uses
     * return the same object and ignore path, so the folder of the first call is the one used.
     */
    private static Texture useImage(Object key, String path) {
        Texture image = images.get(key);
        if (image == null) {
            image = key instanceof String ? new TileImage(path) : new Texture(path);
            images.put(key, image);
            imageUses.put(key, 0);
        }
        imageUses.put(key, imageUses.get(key) + 1);
        return image;
    }

    public static void releaseImage(int id) {
        dropImage(id);
    }

    public static void releaseImage(String name) {
        dropImage(name);
    }

    private static void dropImage(Object key) {
        // Example: two getImage calls and then one release leave the count at 1 with the texture
        // loaded; the second release removes both map entries and calls release().
        int uses = imageUses.get(key) - 1;
        if (uses > 0) {
            imageUses.put(key, uses);
        } else {
            imageUses.remove(key);
            images.remove(key).release();
        }
    }

    /** After a new GL context every live texture is uploaded again. */
    public static void reloadTextures() {
        // Only images still counted are reloaded, along with the texture of every font in
        // Label.fonts.
        for (Texture image : images.values()) {
            image.reload();
        }
        for (Label font : Label.fonts) {
            font.texture.reload();
        }
    }

    public static PixelMask getCachedMask(SpritePart part, int region, int orientation) {
        // The key list holds the SpritePart object itself, and SpritePart has no equals of its
        // own, so only the same part object finds its mask.
        return masks.get(Arrays.asList(part, region, orientation));
    }

    public static void putCachedMask(SpritePart part, int region, int orientation, PixelMask mask) {
        masks.put(Arrays.asList(part, region, orientation), mask);
    }

    /** Runs on the UI thread just before the process ends, so only the sound is stopped. */
    public static void shutdown() {
        // Both take audioLock; neither stops the mixer thread or the AudioTrack.
        stopMusic();
        stopSounds();
    }

    // ---- audio ----
    /*
     * A tone is an int (length << 16) | note. The low 16 bits are the note in semitones above
     * middle C (0 = C4 at 261.63 Hz, 12 = C5), the high 16 bits its length in units of 125 ms:
     * 0x5000D is C#5 for 625 ms. In enqueue(short[]) each short is a note one unit long. Tones
     * sound as square waves, 22050 samples/s, mono, 16 bit.
     *
     * One mixer thread adds up the voices that play (jingle tones and Renderer's effects), applies
     * the channel volumes (0 music: the jingles and effects 6-7; 1 sound: effects 0-5) and writes
     * the samples to one streaming AudioTrack, so no caller waits for the sound.
     */
    private static final int RATE = 22050;
    /**
     * Tone lengths are whole units of this many ms: a length of 2 lasts 250 ms.
     */
    private static final int UNIT_MS = 125;
    /**
     * Samples mixed per pass. At 22050 samples/s one block lasts about 46.4 ms, and 2048 bytes are
     * written per block.
     */
    private static final int BLOCK = 1024;

    /**
     * Renderer's sound ids: 0-2 hits, 3 shot, 4 game over, 5 entry cleared; 6 menu music and 7
     * game music, which Renderer loops.
     */
    private static final int[][] EFFECT_TONES = {
        {0x10018},
        {0x10013, 0x10018},
        {0x10018, 0x1001F},
        {0x1001C},
        {0x10007, 0x10003, 0x40000},
        {0x10010, 0x10013, 0x10018},
        {0x1000C, 0x10010, 0x10013, 0x10010, 0x10011, 0x10015, 0x10013, 0x10010,
            0x1000E, 0x10011, 0x10010, 0x1000C, 0x1000E, 0x1000B, 0x2000C},
        {0x10000, 0x10007, 0x1000C, 0x10007, 0x10005, 0x10009, 0x1000C, 0x10009,
            0x10007, 0x1000B, 0x1000E, 0x1000B, 0x20007, 0x20000},
    };

    /**
     * Guards every audio field below. The mixer waits on it while no voice plays, and startVoice
     * and resume notify it.
     */
    private static final Object audioLock = new Object();
    /**
     * Indexed by channel(): 0 music, 1 sound.
     */
    private static final int[] volumes = {100, 100};
    /**
     * Sample arrays per effect id, null until loadSounds or loadMusic builds them.
     */
    private static final short[][] effects = new short[EFFECT_TONES.length][];
    /** Tones enqueued and not yet handed on by play(). */
    private static final ArrayList<Integer> pending = new ArrayList<>();
    /** Tones handed on by play(), waiting for the jingle voice. */
    private static final ArrayList<Integer> jingle = new ArrayList<>();
    /**
     * The voices the mixer adds up. The mixer itself removes a voice that runs out and does not
     * loop.
     */
    private static final ArrayList<Voice> voices = new ArrayList<>();
    /** Voices that pause() took out of the mix, for resume() to put back. */
    private static final ArrayList<Voice> held = new ArrayList<>();
    /**
     * Created by the first startVoice and never replaced.
     */
    private static AudioTrack track;

    /** One sound playing: effect id, or -1 for the jingle, which runs through its tones. */
    private static final class Voice {
        /**
         * -1 marks the jingle voice, which channel() counts as music.
         */
        final int effect;
        final boolean loop;
        /**
         * For the jingle voice this is replaced by each next tone's samples as the voice pulls
         * tones from jingle.
         */
        short[] samples;
        /**
         * Index of the next sample to mix; it goes back to 0 when the samples run out.
         */
        int position;

        Voice(int effect, short[] samples, boolean loop) {
            this.effect = effect;
            this.samples = samples;
            this.loop = loop;
        }
    }

    /**
     * Tones wait in pending until play(); enqueueing alone makes no sound.
     */
    public static void enqueue(int[] tones) {
        synchronized (audioLock) {
            for (int tone : tones) {
                pending.add(tone);
            }
        }
    }

    public static void enqueue(short[] notes) {
        synchronized (audioLock) {
            for (short note : notes) {
                // & 0xFFFF keeps the note in the low 16 bits without sign extension, and 1 << 16
                // makes it one unit long: note 12 becomes 0x1000C.
                pending.add((1 << 16) | (note & 0xFFFF));
            }
        }
    }

    public static void enqueueTone(int tone) {
        synchronized (audioLock) {
            pending.add(tone);
        }
    }

    /** The enqueued tones play after those of a jingle still playing. */
    public static void play() {
        synchronized (audioLock) {
            // Pending tones go to the end of jingle, behind any still waiting.
            jingle.addAll(pending);
            pending.clear();
            // Starts a jingle voice with no samples, so the mixer at once pulls its first tone. If
            // a jingle voice is already playing, startVoice drops this one, and the running voice
            // picks up the new tones.
            startVoice(new Voice(-1, new short[0], false));
        }
    }

    /** Drops every tone not sounding yet; the one sounding ends as it would. */
    public static void clearQueue() {
        synchronized (audioLock) {
            pending.clear();
            // The jingle voice keeps its current samples. When they end it finds jingle empty and,
            // since it never loops, it is removed.
            jingle.clear();
        }
    }

    /** Ends the jingle now, with the tones it has still to play. */
    public static void interrupt() {
        synchronized (audioLock) {
            jingle.clear();
            // Removes the jingle voice, whether it is playing or held.
            stopVoices(-1, -1);
        }
    }

    /** Holds the voices sounding now; a sound started while they are held plays. */
    public static void pause() {
        synchronized (audioLock) {
            // The mixer then finds no voices and waits; a voice started meanwhile goes into voices
            // and plays at once.
            held.addAll(voices);
            voices.clear();
        }
    }

    /** The held voices go on from where they were. */
    public static void resume() {
        synchronized (audioLock) {
            voices.addAll(held);
            held.clear();
            // Wakes the mixer if it was waiting with no voices.
            audioLock.notifyAll();
        }
    }

    public static void stopSounds() {
        synchronized (audioLock) {
            // -2 selects by channel: every voice of effects 0-5 goes, playing or held.
            stopVoices(-2, 1);
        }
    }

    /** Stops the music effects and the jingle, with its tones still to play. */
    public static void stopMusic() {
        synchronized (audioLock) {
            jingle.clear();
            // Removes channel 0, which is the jingle voice and effects 6 and up.
            stopVoices(-2, 0);
        }
    }

    /** channel 0 music, 1 sound; volume 0 (silent) to 100 (full), applied to what plays. */
    public static void setVolume(int channel, int volume) {
        synchronized (audioLock) {
            // The mixer reads this as a percentage on every block: at 50, a sample of 6000 adds
            // 3000.
            volumes[channel] = volume;
        }
    }

    /**
     * Builds effects 0-5, the sound channel.
     */
    public static void loadSounds() {
        loadEffects(0, 6);
    }

    public static void loadMusic() {
        // Builds effects 6 up to the end of EFFECT_TONES, the music.
        loadEffects(6, EFFECT_TONES.length);
    }

    private static void loadEffects(int from, int to) {
        for (int id = from; id < to; id++) {
            // Joins the effect's tones in order into one array.
            short[] samples = new short[0];
            for (int tone : EFFECT_TONES[id]) {
                short[] more = tone(tone);
                samples = Arrays.copyOf(samples, samples.length + more.length);
                System.arraycopy(more, 0, samples, samples.length - more.length, more.length);
            }
            // Only the store is locked. The samples are built beforehand, so the mixer is not held
            // up while tone() runs.
            synchronized (audioLock) {
                effects[id] = samples;
            }
        }
    }

    /** Starts effect id over from its beginning; loop repeats it until stopEffect. */
    public static void playEffect(int id, boolean loop) {
        synchronized (audioLock) {
            // Does nothing for an effect that is not loaded yet.
            if (effects[id] != null) {
                // Removes any earlier voice of the same id, held ones too, so after this call
                // exactly one voice of this id exists.
                stopVoices(id, -1);
                startVoice(new Voice(id, effects[id], loop));
            }
        }
    }

    public static void stopEffect(int id) {
        synchronized (audioLock) {
            stopVoices(id, -1);
        }
    }

    /** True once loadSounds or loadMusic has made effect id. */
    public static boolean hasEffect(int id) {
        synchronized (audioLock) {
            return effects[id] != null;
        }
    }

    private static int channel(int effect) {
        // -1 (the jingle) and ids 6 and up are music on channel 0; ids 0-5 are sound on channel 1.
        return effect < 0 || effect >= 6 ? 0 : 1;
    }

    /**
     * Stops the voices of an effect id (-1 the jingle), or with effect -2 those of a channel, held
     * ones too.
     */
    private static void stopVoices(int effect, int channel) {
        for (ArrayList<Voice> list : Arrays.asList(voices, held)) {
            // Walks backwards so that removing index i does not skip the next voice.
            for (int i = list.size() - 1; i >= 0; i--) {
                int e = list.get(i).effect;
                // With effect -2 the channel decides, and otherwise the exact id does; so effect
                // -1 matches the jingle voice.
                if (effect == -2 ? channel(e) == channel : e == effect) {
                    list.remove(i);
                }
            }
        }
    }

    /** Under audioLock. A jingle voice is added only where none is playing. */
    private static void startVoice(Voice voice) {
        // The first voice opens a 22050 Hz mono 16-bit stream whose buffer holds at least two
        // blocks, starts it, and starts the mixer as a daemon thread, which does not keep the
        // process alive.
        if (track == null) {
            int size = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, BLOCK * 4), AudioTrack.MODE_STREAM);
            track.play();
            Thread mixer = new Thread(StringTable::mix, "audio");
            mixer.setDaemon(true);
            mixer.start();
        }
        for (Voice v : voices) {
            // Only one jingle voice runs at a time: a second play() only adds its tones to jingle,
            // for the running voice to play.
            if (voice.effect == -1 && v.effect == -1) {
                return;
            }
        }
        voices.add(voice);
        // Wakes the mixer if it is waiting for a voice.
        audioLock.notifyAll();
    }

    private static short[] tone(int tone) {
        // The length in samples is units * 22050 * 125 / 1000, computed as a long. 0x5000D gives 5
        // * 22050 * 125 / 1000 = 13781 samples, with the .25 cut off, and a length of 0 gives an
        // empty array.
        short[] samples = new short[(int) ((long) (tone >>> 16) * RATE * UNIT_MS / 1000)];
        // Equal temperament from C4: 13 semitones gives 261.63 * 2^(13/12) ≈ 277.2 Hz, so about
        // 0.0251 half waves pass per sample.
        double halfWavesPerSample = 2 * 261.63 * Math.pow(2, (tone & 0xFFFF) / 12.0) / RATE;
        for (int i = 0; i < samples.length; i++) {
            // full height for three quarters of the tone, then fading out so it ends without a click
            int height = (int) Math.min(6000, 24000L * (samples.length - i) / samples.length);
            // The whole number of half waves so far decides the sign, so the wave flips about
            // every 40 samples at 277 Hz.
            samples[i] = (short) ((long) (i * halfWavesPerSample) % 2 == 0 ? height : -height);
        }
        return samples;
    }

    /**
     * The mixer thread. Where AudioTrack.write returns before the samples play, it sleeps so as
     * to stay at most two blocks ahead of the clock; playedUntil is when what it wrote ends.
     */
    private static void mix() {
        int[] sum = new int[BLOCK];
        byte[] out = new byte[BLOCK * 2];
        // 1024 * 10^9 / 22050 = 46439909 ns per block.
        long blockNanos = BLOCK * 1000000000L / RATE;
        // The estimated time at which everything written so far will have played.
        long playedUntil = System.nanoTime();
        while (true) {
            synchronized (audioLock) {
                // Waits until startVoice or resume adds a voice; an interrupt only leads to
                // waiting again.
                while (voices.isEmpty()) {
                    try {
                        audioLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                Arrays.fill(sum, 0);
                // Goes backwards, so removing the voice at v leaves the indexes still to visit
                // unchanged.
                for (int v = voices.size() - 1; v >= 0; v--) {
                    Voice voice = voices.get(v);
                    // Volume is read per voice on each block, so setVolume takes effect from the
                    // next block.
                    int volume = volumes[channel(voice.effect)];
                    for (int i = 0; i < BLOCK; i++) {
                        if (voice.position == voice.samples.length) {
                            voice.position = 0;
                            // A jingle voice that ran out loads the next queued tone and mixes
                            // sample i again from it; the i-- makes up for the loop's i++.
                            if (voice.effect == -1 && !jingle.isEmpty()) {
                                voice.samples = tone(jingle.remove(0));
                                i--;
                                continue;
                            }
                            // A voice that does not loop leaves the mix, and the rest of this
                            // block holds only the other voices. A looping voice starts over from
                            // position 0.
                            if (!voice.loop) {
                                voices.remove(v);
                                break;
                            }
                        }
                        // Each sample is scaled by volume / 100 and added. Several voices can sum
                        // past the 16-bit range, and the clamp below limits that.
                        sum[i] += voice.samples[voice.position++] * volume / 100;
                    }
                }
            }
            // Runs outside the lock, so clamping and writing do not hold up callers.
            for (int i = 0; i < BLOCK; i++) {
                int s = Math.max(-32768, Math.min(32767, sum[i]));
                // Low byte first, then high byte.
                out[i * 2] = (byte) s;
                out[i * 2 + 1] = (byte) (s >> 8);
            }
            track.write(out, 0, out.length);
            long now = System.nanoTime();
            // If the estimate is already in the past, the track ran dry and timing restarts from
            // now. The subtraction form still compares correctly if nanoTime wraps.
            if (playedUntil - now < 0) {
                playedUntil = now;
            }
            playedUntil += blockNanos;
            // When it is more than two blocks ahead, it sleeps until only one block is left. If
            // writes return at once, the third block puts it three blocks ahead, and it sleeps (3
            // - 1) * 46.44 ms, which is 92 ms.
            if (playedUntil - now > 2 * blockNanos) {
                try {
                    Thread.sleep((playedUntil - now - blockNanos) / 1000000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
    // ---- end audio ----
}
