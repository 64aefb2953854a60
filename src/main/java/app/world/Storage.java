/*
 * Holds the two volume settings in static fields and persists them through FileStorage. init loads
 * them once FileStorage is ready. The setters change only memory. save writes both back, so that
 * the next init restores them.
 */
package app.world;

import platforms.Android.FileStorage;

import java.io.IOException;

/**
 * The music and sound volumes, 0 to 100, kept in the file SettingsRecord as two bytes: music,
 * then sound. Both are at full volume until a saved file says otherwise.
 */
public final class Storage
{
    private static int musicVolume = 100;
    private static int soundVolume = 100;

    /**
     * Needs FileStorage's context. A missing file keeps the current volumes.
     */
    public static void init() {
        final byte[] data = FileStorage.readFile("SettingsRecord");
        if (data != null) {
            // The file must hold at least two bytes. Java bytes are signed, so values 0 to 100
            // read back unchanged.
            musicVolume = data[0];
            soundVolume = data[1];
        }
    }

    public static void save() throws IOException {
        // The setters store any int, but the byte cast keeps only the low 8 bits. 100 survives the
        // round trip, while 300 would come back as 44.
        FileStorage.writeFile("SettingsRecord", new byte[] { (byte) musicVolume, (byte) soundVolume });
    }

    public static int getMusicVolume() {
        return musicVolume;
    }

    public static void setMusicVolume(final int volume) {
        musicVolume = volume;
    }

    public static int getSoundVolume() {
        return soundVolume;
    }

    public static void setSoundVolume(final int volume) {
        soundVolume = volume;
    }
}
