import java.io.DataInputStream;

// Handles loading and providing localized strings
public final class Strings {
    /**
     * Entries in the language file are separated by semicolons.
     */
    private static char separator = ";".charAt(0);
    public static boolean enabled = true;
    /**
     * Set when the texts must be drawn with the device font instead of the bitmap font.
     */
    public static boolean systemFont;

    private static String[] strings;
    public static int currentIndex = -1;

    public static void loadStrings() {
        strings = readLines("/lang.txt");
    }

    private static String[] readLines(String path) {
        try {
            // The read assumes a 3-byte UTF-8 BOM and uses available() for the size. Any exception
            // yields null.
            DataInputStream stream;
            // skip the first 3 bytes (UTF-8 BOM) then read the rest
            byte[] data = new byte[(stream = new DataInputStream(
                midlet.inst.getClass().getResourceAsStream(path))).available() - 3];
            stream.read(); stream.read(); stream.read();
            stream.read(data);
            try { stream.close(); } catch (Exception e) {}
            return NetworkConnector.split(new String(data, "UTF-8"), separator);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getString(int index) {
        // Throws if the index is out of range. It returns an empty string only if nothing loaded.
        if (strings != null) return strings[index];
        return "";
    }

    public static String getSpecialString(int index) {
        // Special strings start at entry 64 of the same table.
        if (strings != null) return strings[index + 64]; // 64 offset
        return "";
    }

    /**
     * Rereads the file on every call. A missing file or a bad index gives an empty string.
     */
    public static String getStringFromFile(String path, int index) {
        String[] lines;
        if ((lines = readLines(path)) == null) return "";
        if (index >= 0 && index < lines.length) return lines[index];
        return "";
    }
}
