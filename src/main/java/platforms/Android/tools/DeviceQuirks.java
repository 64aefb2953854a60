/*
 * Checks Build.DEVICE, lower-cased, against a pattern. Pattern.matches requires the whole name to
 * match, so "generic_x86" matches and "mygeneric" does not.
 */
package platforms.Android.tools;

import android.os.Build;

import java.util.regex.Pattern;

/**
 * Device checks read from Build, like GlRenderer's own "sapphire" scissor check.
 */
public final class DeviceQuirks {
    private DeviceQuirks() {
    }

    /**
     * True where GlRenderer drops its 0.5 px offset. The code names no such device; the emulator
     * (devices named "generic...") is the one listed, a choice.
     */
    public static boolean noHalfPixelOffset() {
        return Pattern.matches("(generic.*)", Build.DEVICE.toLowerCase());
    }
}
