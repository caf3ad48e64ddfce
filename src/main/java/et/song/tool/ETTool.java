/*
 * Static helper that masks each byte to 0..255 and prints it as two uppercase hex digits, so {1,
 * -1} gives 01FF.
 */
package et.song.tool;

public final class ETTool {

    /** The bytes as hex text, two digits a byte. */
    public static String BytesToHexString(byte[] data) {
        StringBuilder _sb = new StringBuilder();
        for (byte b : data) {
            _sb.append(String.format("%02X", b & 0xFF));
        }
        return _sb.toString();
    }
}
