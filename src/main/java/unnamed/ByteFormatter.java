/*
 * Turns one signed byte into two hex digits; mode 1 picks upper case and any other mode lower
 * case.
 */
package unnamed;

/** Formats one byte as two hex digits: mode 1 upper case, mode 2 lower case. */
public final class ByteFormatter {
    public final int mode;

    public ByteFormatter(int mode) {
        this.mode = mode;
    }

    public String format(byte value) {
        // The mask lifts negative bytes into 0..255, so (byte) -1 becomes 255 and prints as "ff",
        // not "ffffffff".
        return String.format(mode == 1 ? "%02X" : "%02x", value & 0xff);
    }
}
