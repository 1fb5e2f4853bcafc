import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's map files into src/main/resources/maps in the binary format MapLoader reads.
 * Not part of the game; run from the project root: java tools/MakeMaps.java
 *
 * Legend: ' ' outside the map (no ground), '.' floor, 'B' breakable block, 'P' pillar, '$' shop,
 * 'S' player spawner (team 0), 'T' player spawner (team 1), 'E' creature spawner, 'c' coins,
 * 'a' ammo for the first weapon, 'h' heart, '*' flowers, 'F' / 'G' the flag home of team 0 / 1
 * (capture the flag).
 */
public class MakeMaps {

    static final String[][] CAMPAIGN = {
        {
            "             ",
            " ........... ",
            " .S..*...... ",
            " ...B.B.B... ",
            " .a.......c. ",
            " ...B...B... ",
            " .....P..... ",
            " ...B...B... ",
            " .c......E.. ",
            " ........... ",
            "             ",
        },
        {
            "               ",
            " ............. ",
            " .S...B...B... ",
            " ..P.P.P.P.P.. ",
            " ..a..B...c... ",
            " ..P.P.P.P.P.. ",
            " .....$....... ",
            " ..P.P.P.P.P.. ",
            " .c...B...B.E. ",
            " ............. ",
            "               ",
        },
        {
            "               ",
            " ............. ",
            " .S..B...B..E. ",
            " .P.P.P.P.P.P. ",
            " ..B..a..B..c. ",
            " .P.P.P.P.P.P. ",
            " .h..B...B.... ",
            " .P.P.P.P.P.P. ",
            " .E..B...c..E. ",
            " ............. ",
            "               ",
        },
        {
            "               ",
            " ............. ",
            " .S.BB...BB.E. ",
            " .P.P.P.P.P.P. ",
            " .a...$...h... ",
            " .P.P.P.P.P.P. ",
            " .BB.c...c.BB. ",
            " .P.P.P.P.P.P. ",
            " .E.....a...E. ",
            " ............. ",
            "               ",
        },
        {
            "                 ",
            " ............... ",
            " .S..B.....B..E. ",
            " .P.P.P.P.P.P.P. ",
            " ..B..a..c..B... ",
            " .P.P.P.P.P.P.P. ",
            " .h..B..$..B..c. ",
            " .P.P.P.P.P.P.P. ",
            " ..B..c..a..B... ",
            " .P.P.P.P.P.P.P. ",
            " .E....B.B....E. ",
            " ............... ",
            "                 ",
        },
        {
            "                 ",
            " ............... ",
            " .S.B...E...B.E. ",
            " .P.P.P.P.P.P.P. ",
            " .a.B..c..h.B... ",
            " .P.P.P.P.P.P.P. ",
            " .E..B..$..B..E. ",
            " .P.P.P.P.P.P.P. ",
            " ...B..a..c.B... ",
            " .P.P.P.P.P.P.P. ",
            " .E.....B.....E. ",
            " ............... ",
            "                 ",
        },
    };

    // Bluetooth maps: deathmatch, team match, capture the flag
    static final String[] PIT = {
        "               ",
        " ............. ",
        " .S.........S. ",
        " ...P.....P... ",
        " ..B...a...B.. ",
        " ......P...... ",
        " .h..c...c..h. ",
        " ......P...... ",
        " ..B...a...B.. ",
        " ...P.....P... ",
        " .S.........S. ",
        " ............. ",
        "               ",
    };

    static final String[] YARD = {
        "                 ",
        " ............... ",
        " .S....B.B....T. ",
        " ..P.P.....P.P.. ",
        " .S..a..h..a..T. ",
        " ..P.P.....P.P.. ",
        " .S....B.B....T. ",
        " ............... ",
        "                 ",
    };

    static final String[] ARENA = {
        "               ",
        " ............. ",
        " .S...B.B...T. ",
        " .P.P.P.P.P.P. ",
        " ..B..a.a..B.. ",
        " .P.P.P.P.P.P. ",
        " F.S.h.c.h.T.G ",
        " .P.P.P.P.P.P. ",
        " ..B..a.a..B.. ",
        " .P.P.P.P.P.P. ",
        " .S...B.B...T. ",
        " ............. ",
        "               ",
    };

    public static void main(String[] args) throws IOException {
        File dir = new File("src/main/resources/maps");
        new File(dir, "campaign").mkdirs();
        for (int i = 0; i < CAMPAIGN.length; i++) {
            // Creatures grow a little harder level by level: bot level i / 2, two more per spawner.
            write(new File(dir, "campaign/map" + i + ".map"), CAMPAIGN[i], 1 + i % 2, i / 2, 2 + i / 2);
        }
        write(new File(dir, "pit.map"), PIT, 1, 1, 0);
        write(new File(dir, "yard.map"), YARD, 2, 1, 0);
        write(new File(dir, "arena.map"), ARENA, 1, 1, 0);
        FileOutputStream list = new FileOutputStream(new File(dir, "list"));
        list.write("[XXXYAKAS]\r\n[DM]\r\npit\r\nend\r\n[TM]\r\nyard\r\nend\r\n[CTF]\r\narena\r\nend\r\n".getBytes("US-ASCII"));
        list.close();
    }

    static void write(File file, String[] rows, int music, int botLevel, int creatures) throws IOException {
        int w = rows[0].length();
        int h = rows.length;
        ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
        DataOutputStream records = new DataOutputStream(recordBytes);

        // type 0: the ground, column by column
        records.writeByte(0);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                records.writeByte(rows[y].charAt(x) == ' ' ? 0 : 1);
            }
        }

        // type 2: tile units (x, y, type, level, faction)
        ByteArrayOutputStream unitBytes = new ByteArrayOutputStream();
        DataOutputStream units = new DataOutputStream(unitBytes);
        int unitCount = 0;
        // type 3: decorations (pixel x, pixel y, type, variant)
        ByteArrayOutputStream decorBytes = new ByteArrayOutputStream();
        DataOutputStream decor = new DataOutputStream(decorBytes);
        int decorCount = 0;
        // type 4: layered records (layer, x, y, length, data)
        ByteArrayOutputStream layerBytes = new ByteArrayOutputStream();
        DataOutputStream layers = new DataOutputStream(layerBytes);
        int layerCount = 0;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = rows[y].charAt(x);
                if (c == 'B' || c == 'P' || c == '$') {
                    int type = c == 'B' ? 0 : c == 'P' ? 4 : 7;
                    // breakable blocks take levels 5 to 8 (the higher, the weaker)
                    int level = c == 'B' ? 5 + (x + y) % 4 : 0;
                    units.writeByte(x);
                    units.writeByte(y);
                    units.writeByte(type);
                    units.writeByte(level);
                    units.writeByte(0);
                    unitCount++;
                } else if (c == '*') {
                    decor.writeShort(x * 30 + 15);
                    decor.writeShort(y * 30 + 25);
                    decor.writeByte(2);
                    decor.writeByte((x + y) % 3);
                    decorCount++;
                } else if (c == 'S' || c == 'T' || c == 'E') {
                    // layer 0, a spawner: creature type, count, alive at once, respawn delay, skin,
                    // owner code (0 team 0, 1 creatures, 3 team 1), waits for a trigger, bot level,
                    // engages its targets, chases them, instant
                    boolean creature = c == 'E';
                    byte[] data = {
                        (byte) (creature ? 1 : 0), (byte) (creature ? creatures : 0), (byte) (creature ? 2 : 0),
                        (byte) 2, 0, (byte) (c == 'S' ? 0 : c == 'T' ? 3 : 1), 0, (byte) botLevel, 1, 1, 0 };
                    layer(layers, 0, x, y, data);
                    layerCount++;
                } else if (c == 'c' || c == 'a' || c == 'h') {
                    // layer 3, a pickup: entity 13 coins, 8 weapon-0 ammo, 2 heart; any turn
                    layer(layers, 3, x, y, new byte[] { (byte) (c == 'c' ? 13 : c == 'a' ? 8 : 2), 0, 2 });
                    layerCount++;
                } else if (c == 'F' || c == 'G') {
                    // layers 4 and 5, the goal records capture the flag keeps
                    layer(layers, c == 'F' ? 4 : 5, x, y, new byte[] { 0 });
                    layerCount++;
                }
            }
        }

        records.writeByte(2);
        records.writeShort(unitCount);
        records.write(unitBytes.toByteArray());
        records.writeByte(3);
        records.writeInt(decorCount);
        records.write(decorBytes.toByteArray());
        records.writeByte(4);
        records.writeInt(layerCount);
        records.write(layerBytes.toByteArray());

        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeByte(0xA9);
        out.writeByte(2);
        out.writeInt(0);
        out.writeByte(w);
        out.writeByte(h);
        byte[] body = recordBytes.toByteArray();
        out.writeInt(body.length);
        out.write(body);
        // header: music track, difficulty, no extended start
        out.writeInt(3);
        out.writeByte(music);
        out.writeByte(1);
        out.writeByte(0);
        out.close();
    }

    static void layer(DataOutputStream layers, int layer, int x, int y, byte[] data) throws IOException {
        layers.writeByte(layer);
        layers.writeByte(x);
        layers.writeByte(y);
        layers.writeByte(data.length);
        layers.write(data);
    }
}
