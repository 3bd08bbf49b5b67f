// Writes the game's resources into src/main/resources: the two data files, the rooms and the
// placeholder images. Run from the project folder: java tools/MakeData.java
// The font sheet is drawn from DejaVu Sans (Debian: fonts-dejavu-core).
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Runs once as a single-file program, writing every output into OUT. writeCommon, writeFont and
 * Rooms.table all write into one 1772-byte buffer at fixed offsets, so their regions must not
 * overlap.
 */
public class MakeData {
    /**
     * Resolved against the working directory.
     */
    static final File OUT = new File("src/main/resources");
    /**
     * ISO-8859-1 maps each character used here, umlauts and ß included, to exactly one byte, so
     * byte lengths equal string lengths.
     */
    static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

    // Texts of /data-de.bin by index; the code reads them as Latin-1 bytes.
    static final String[] TEXTS = new String[119];
    static {
        // Unset indices become empty strings, which writeTexts stores as a bare zero terminator
        // with an offset of their own.
        Arrays.fill(TEXTS, "");
        TEXTS[0] = "Ägypten, 1922. Tief unter dem Sand liegt das Grab eines vergessenen Pharaos. "
                + "Seit Jahrtausenden bewachen steinerne Wächter seine Kammern, und ein alter Fluch liegt auf "
                + "jedem, der sie betritt. Nur wer die heiligen Skarabäen sammelt, kann den Fluch brechen.\n"
                + "Du steigst mit Fackel und Pfeilen hinab.\n"
                + "Pfeiltasten: gehen\n1: Schlag\n3: Schuss auf das markierte Ziel\n5: Waffe wechseln\n"
                + "#: Pause\n*: Spiel verlassen\nViel Glück!";
        TEXTS[1] = "Die zweite Ebene. Die Wächter hier sind stärker.";
        TEXTS[2] = "Die letzte Ebene. Irgendwo wartet die Sphinx.";
        TEXTS[3] = "Du hast alle Skarabäen gefunden. Der Fluch ist gebrochen und das Grab gibt dich frei.\nENDE";
        TEXTS[4] = "Du entkommst dem Grab. Doch ohne alle Skarabäen bleibt der Fluch bestehen.\nENDE";
        TEXTS[5] = "Ein Skarabäus! Sammle 25 für eine Belohnung.";
        TEXTS[6] = "25 Skarabäen: der erste Segen.";
        TEXTS[7] = "50 Skarabäen: der zweite Segen.";
        TEXTS[8] = "75 Skarabäen: der dritte Segen.";
        TEXTS[10] = "Besiege alle Wächter, dann öffnet sich der Ausgang.";
        TEXTS[11] = "Trage das Feuer zu den Schalen, bevor es erlischt.";
        TEXTS[12] = "Zerschlage die Krüge. Einer birgt das Amulett, das den Ausgang öffnet.";
        TEXTS[13] = "Trage das Eis zu den Schalen, bevor es schmilzt.";
        TEXTS[14] = "Lege alle Schalter um.";
        TEXTS[15] = "Finde das Tor aus Licht.";
        TEXTS[16] = "Die Schalter wollen eine Reihenfolge.";
        TEXTS[17] = "Die Wächter hier sind flink.";
        TEXTS[18] = "Schalter bewegen die Plattformen.";
        TEXTS[19] = "Die Sphinx! Meide ihren Blick und besiege sie. Zerschlage die drei Krüge. "
                + "Dann öffnet sich der Ausgang.";
        TEXTS[21] = "Neues Spiel";
        TEXTS[22] = "Weiterspielen";
        TEXTS[23] = "Ton: an";
        TEXTS[24] = "Info";
        TEXTS[25] = "Beenden";
        TEXTS[27] = "Pause";
        TEXTS[28] = "Spiel verlassen";
        TEXTS[29] = "Levelliste";
        TEXTS[30] = "Gegenstände";
        TEXTS[31] = "Geschichte";
        TEXTS[33] = "Ton: aus";
        TEXTS[34] = "OK";
        TEXTS[35] = "Menü";
        TEXTS[36] = "Zurück";
        TEXTS[37] = "Ende";
        TEXTS[38] = "Zurück";
        TEXTS[39] = "Start";
        TEXTS[40] = "Ende";
        TEXTS[42] = "Weiter";
        TEXTS[43] = "Weiter";
        TEXTS[44] = "Ende";
        TEXTS[45] = "Spiel beenden?";
        TEXTS[46] = "Bist du sicher? Der bisherige Spielstand geht verloren.";
        TEXTS[47] = "Ja";
        TEXTS[48] = "Nein";
        TEXTS[49] = "Hinweis";
        TEXTS[50] = "Spiel vorbei";
        TEXTS[51] = "0 Fortsetzungen";
        TEXTS[52] = "0 Fortsetzung";
        TEXTS[53] = "Spiel aus. Keine Fortsetzung.";
        TEXTS[54] = "Grabkammer";
        String[] levels = {"Die Level", "1 Vorhalle", "2 Gang der Krüge", "3 Feuerkammer", "4 Halle der Wächter",
                "5 Eiskammer", "6 Tor aus Licht", "7 Schalterraum", "8 Tiefe Halle", "9 Plattformen",
                "10 Die Sphinx", "11 Nebenkammer", "12 Schatzkammer", "13 Säulenhalle", "14 Brunnen",
                "15 Sandgrube", "16 Obere Galerie", "17 Ausgang"};
        // Level names fill indices 55 to 72; index 0 of the array is the list heading.
        for (int i = 0; i < 18; i++) TEXTS[55 + i] = levels[i];
        String[] items = {"Gegenstände", "Skarabäus: 25 geben einen Segen", "Pfeile: Waffe 1",
                "Feuerpfeile: Waffe 2", "Eispfeile: Waffe 3", "Herz: drei Leben", "Amulett: öffnet Tore",
                "Krug: zerbrechlich", "Plattform: trägt dich", "Schalter: an und aus", "Feuer: trage es",
                "Eis: trage es", "Schale: entzünde sie", "Schranke: geht auf", "Tor: führt weiter",
                "Wächter: greift an", "Sphinx: die Herrin", "Sand: gibt nach", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""};
        // Item lines fill indices 77 to 108, the last 14 of them blank; index 109 stays empty.
        for (int i = 0; i < 32; i++) TEXTS[77 + i] = items[i];
        TEXTS[110] = "Geschichte";
        TEXTS[111] = "Der Forscher findet eine Karte zum Grab.";
        TEXTS[112] = "Er reist nach Ägypten und sucht den Eingang.";
        TEXTS[113] = "Im Sand öffnet sich eine Treppe.";
        TEXTS[114] = "Wächter aus Stein erwachen.";
        TEXTS[115] = "Feuer und Eis bewachen die Kammern.";
        TEXTS[116] = "Die Sphinx stellt sich ihm in den Weg.";
        TEXTS[117] = "Nur wer alle Skarabäen hat, bricht den Fluch.";
        TEXTS[118] = "-----";
    }

    // Sprite sizes (width, height) of every image the code loads, chosen so its divisions give
    // whole frames; the colour tells the placeholders apart.
    static final int[][] IMAGES = {
            // id, width, height, colour
            {5, 16, 16, 0xc08040}, {6, 16, 16, 0x4080c0}, {7, 32, 32, 0x806040}, {10, 32, 16, 0x808080},
            {12, 16, 16, 0xffffff}, {15, 8, 8, 0x20c0c0}, {16, 40, 20, 0xa08060}, {17, 48, 64, 0x4040ff},
            {18, 48, 64, 0x2020ff}, {19, 40, 32, 0x6060ff}, {20, 32, 48, 0xc02020}, {27, 16, 16, 0xc0a060},
            {29, 10, 10, 0xffd700}, {30, 48, 48, 0xd0b070}, {31, 32, 16, 0xa09060}, {41, 32, 16, 0x909090},
            {43, 24, 12, 0xff8000}, {44, 24, 12, 0x80e0ff}, {49, 8, 8, 0xff4040}, {52, 24, 8, 0xffffff},
            {55, 40, 8, 0xe0e000}};

    // Hit boxes: sprite id, then the centre and half width of a diamond twice as wide as high,
    // relative to the sprite's top left corner. GameState rescales the stored corners.
    static final int[][] BOXES = {
            {7, 16, 24, 16}, {10, 8, 12, 10}, {12, 8, 12, 10}, {15, 4, 6, 10}, {17, 8, 26, 10},
            {18, 8, 26, 10}, {19, 10, 26, 10}, {20, 8, 18, 10}, {27, 8, 12, 10}, {29, 5, 7, 10},
            {30, 24, 40, 24}, {31, 16, 9, 16}, {41, 16, 8, 16}, {6, 8, 12, 10}, {16, 20, 14, 20}};

    /**
     * writeCommon also draws the font sheet /01.png and fills the room table. The loop then writes
     * one flat-coloured PNG per IMAGES row, and Rooms.write writes the room files.
     */
    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        writeCommon();
        writeTexts();
        for (int[] im : IMAGES) png(im[0], im[1], im[2], im[3]);
        // The tile sheet B.png is a single 32 by 256 block of one colour.
        BufferedImage tiles = new BufferedImage(32, 256, BufferedImage.TYPE_INT_RGB);
        fill(tiles, 0xb09050);
        ImageIO.write(tiles, "png", new File(OUT, "B.png"));
        Rooms.write();
    }

    /**
     * Zero-padded two-digit id with a leading slash, as a resource path: 5 gives /05.png. png
     * strips the slash to get the file name.
     */
    static String name(int id) {
        return String.format("/%02d.png", id);
    }

    static void png(int id, int w, int h, int colour) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fill(img, colour);
        ImageIO.write(img, "png", new File(OUT, name(id).substring(1)));
    }

    static void fill(BufferedImage img, int colour) {
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
    }

    /**
     * Big-endian, keeping only the low 16 bits of v: 300 is stored as 0x01 then 0x2C, and 70000
     * wraps to 4464.
     */
    static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    /** Writes data with its size (including the size itself) as the first int. */
    static void sized(String file, byte[] data) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(OUT, file)))) {
            // The count includes these four bytes, so the 1772-byte common buffer is announced as
            // 1776.
            out.writeInt(data.length + 4);
            out.write(data);
        }
    }

    static void writeCommon() throws Exception {
        // Regions: name offsets from 0, type row offsets from 116, terrain from 184, level entries
        // from 216, names from 274, type rows from 760, room records from 1173, the font from 1294
        // and pairs from 1609.
        byte[] b = new byte[1772];
        int at = 0;
        for (int id = 0; id < 57; id++) {
            // Offsets count from 274, where the names begin. Each name is seven bytes plus a zero
            // terminator that the fresh array already holds, so the offsets step by 8: 0, 8, 16
            // and on.
            putShort(b, id * 2, at);
            byte[] s = name(id).getBytes(LATIN1);
            System.arraycopy(s, 0, b, 274 + at, s.length);
            at += s.length + 1;
        }
        // Type rows at 760, stored before GameState's rescale; unused rows carry sprite id -1.
        for (int r = 0; r < 33; r++) {
            // Row r's offset within the row area at 760 is r * 9: eight corner bytes, then the
            // sprite id at byte 8.
            putShort(b, 0x74 + r * 2, r * 9);
            b[760 + r * 9 + 8] = -1;
        }
        // BOXES rows overwrite rows 0 to 14 in their listed order; rows 15 to 32 keep id -1.
        for (int r = 0; r < BOXES.length; r++) {
            int id = BOXES[r][0], x = BOXES[r][1], y = BOXES[r][2], w = BOXES[r][3];
            // Diamond corners clockwise from the left: for {7, 16, 24, 16} they are (0, 24), (16,
            // 16), (32, 24) and (16, 32).
            int[] corners = {x - w, y, x, y - w / 2, x + w, y, x, y + w / 2};
            b[760 + r * 9 + 8] = (byte) id;
            // Each corner is stored as the byte whose rescale comes closest. For id 7 the left x
            // of 0 is stored as 8, and its y of 24 as 48.
            for (int k = 0; k < 8; k++) b[760 + r * 9 + k] = unscale(id, k, corners[k]);
        }
        // Terrain: tile 1 is floor (flags 0), every other tile is wall (flag 2).
        b[1058] = 0;
        b[1059] = 0;
        b[1060] = 0;
        b[1061] = 2;
        // Sixteen shorts at 184 to 215; slot 0 holds 0 and the other fifteen hold 2.
        for (int t = 0; t < 16; t++) putShort(b, 184 + t * 2, t == 0 ? 0 : 2);
        // Fills the level entry shorts at 216 and the room records from 1173.
        Rooms.table(b);
        putShort(b, 272, 0);
        // With 34 characters in its last row, the font block ends with its 0xFF marker at 1497,
        // below the pair table at 1609.
        writeFont(b, 1294);
        // 76 pairs from 1609 to 1760, each 0 then 1; the 11 bytes after them stay zero.
        for (int t = 0; t < 76; t++) {
            b[1609 + t * 2] = 0;
            b[1609 + t * 2 + 1] = 1;
        }
        sized("data-common.bin", b);
    }

    /** The stored byte that GameState.loadData turns into want, or the nearest it can reach. */
    static byte unscale(int id, int k, int want) {
        // best starts at 0 and is replaced only on a strictly smaller error. So 0 wins any tie it
        // is part of; otherwise the lowest of the tied values wins.
        int best = 0;
        for (int v = -128; v < 128; v++) {
            if (Math.abs(rescale(id, k, v) - want) < Math.abs(rescale(id, k, best) - want)) best = v;
        }
        return (byte) best;
    }

    /** What GameState.loadData makes of stored byte v in column k of a row for the sprite id. */
    static int rescale(int id, int k, int v) {
        // The defaults halve the byte with no offset (v * 1 / 2 + 0), which every id without a
        // case uses.
        int a = 1, d = 2, c = 0;
        // Even columns are x coordinates and odd ones y, as the corner order in writeCommon lays
        // them out.
        boolean even = k % 2 == 0;
        switch (id) {
            case 6: a = 3; d = 2; c = even ? -8 : -40; break;
            case 7: c = even ? -4 : 0; break;
            case 16: a = 2; d = 3; c = even ? -6 : -10; break;
            case 17: case 18: a = even ? 3 : 4; d = 5; break;
            case 19: a = even ? 36 : 3; d = even ? 55 : 4; break;
            case 20: a = even ? 29 : 5; d = even ? 37 : 6; break;
            case 30: c = even ? 0 : 4; break;
            case 31: a = 2; d = 1; c = even ? -34 : -15; break;
            default: break;
        }
        // Both casts wrap to a signed byte, first the scaled value and then the sum, and the
        // division truncates toward zero. For id 31, an even column with v = 20 gives 40 - 34 = 6.
        return (byte) ((byte) (v * a / d) + c);
    }

    static void writeTexts() throws IOException {
        // The 119 offsets take 238 bytes, so text bytes start at 238 and the offsets count from
        // there. Texts outgrowing the 4492 bytes after the table make arraycopy throw
        // IndexOutOfBoundsException.
        byte[] b = new byte[4730];
        int at = 0;
        for (int i = 0; i < TEXTS.length; i++) {
            putShort(b, i * 2, at);
            byte[] s = TEXTS[i].getBytes(LATIN1);
            System.arraycopy(s, 0, b, 238 + at, s.length);
            at += s.length + 1;
        }
        sized("data-de.bin", b);
    }

    /**
     * Font 1: height, vertical padding, flags (lower, upper, digits, extras), row count, cells per
     * row, then x and advance per letter and digit, then code, x and advance per extra, ended by
     * 0xFF. The sheet /01.png holds one row of cells per font row.
     */
    static void writeFont(byte[] b, int base) throws Exception {
        // Extras have no fixed cell, so each is stored with its character code.
        String extras = "äöüÄÖÜß.,!?:;-'()%|/+\"#*";
        // Rows of 26, 26 and 34 characters: the digits open the third row and the 24 extras follow
        // them.
        String[] rows = {"abcdefghijklmnopqrstuvwxyz", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "0123456789" + extras};
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))
                .deriveFont(10f);
        BufferedImage sheet = new BufferedImage(256, 36, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        FontMetrics fm = g.getFontMetrics();
        // Row height is ascent plus descent; each glyph is drawn on its row's baseline at r *
        // height + ascent.
        int height = fm.getAscent() + fm.getDescent();
        b[base] = (byte) height;
        b[base + 1] = 0;
        // 15 sets the four low bits.
        b[base + 2] = 15;
        b[base + 3] = (byte) rows.length;
        int at = base + 4;
        for (String row : rows) b[at++] = (byte) row.length();
        // Two bytes for each of the 62 fixed cells (26 lower, 26 upper, 10 digits) come first, so
        // the extras start at base + 7 + 124, which is 1425 here.
        int ext = at + 2 * 62;
        for (int r = 0; r < rows.length; r++) {
            int x = 0;
            for (char ch : rows[r].toCharArray()) {
                int adv = fm.charWidth(ch);
                g.drawString(String.valueOf(ch), x, r * height + fm.getAscent());
                // The first two rows span 26 cells each, so the third row starts at cell 52. '7'
                // lands in cell 59, while 'ä' at index 10 of its row gives 62 and goes to the
                // extras.
                int cell = r * 26 + rows[r].indexOf(ch);
                if (cell < 62) {
                    b[at + 2 * cell] = (byte) x;
                    b[at + 2 * cell + 1] = (byte) adv;
                } else {
                    // The extra's Latin-1 code, then its x and advance: three bytes per extra, 72
                    // for all 24.
                    b[ext++] = String.valueOf(ch).getBytes(LATIN1)[0];
                    b[ext++] = (byte) x;
                    b[ext++] = (byte) adv;
                }
                // Glyphs sit one pixel apart, so neighbouring cells do not touch.
                x += adv + 1;
            }
        }
        // -1 is the 0xFF end marker; with all 24 extras it lands at 1425 + 72 = 1497.
        b[ext] = -1;
        g.dispose();
        ImageIO.write(sheet, "png", new File(OUT, "01.png"));
    }

    /** Rooms: the room table in /data-common.bin and each room's /tNN.bin and /oNN.bin. */
    static class Rooms {
        // Room records: id, room type, tile set, object set, puzzle set, first target, exit count - 1,
        // the other targets.
        static final int[][] RECORDS = {{0, 0, 0, 0, 0, -2, 1, 2}, {2, 0, 2, 2, 0, 0, 1, 1},
                {1, 1, 1, 1, 20, 2, 4, 9, 2, 9, 2}, {9, 1, 9, 9, 20, 1, 4, 10, 1, 10, 1},
                {10, 0, 10, 10, 0, 100, 3, 100, 100, 100}};
        // The cheat screen reaches levels 1 to 12 through these twelve entries (records by index).
        static final int[] ENTRIES = {0, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0};
        // Puzzle rooms share /p20.bin: actor index, then its puzzle group (9 the player, 2 fire,
        // 6 the barrier, 5 a moving platform, 1 a switch).
        static final int[][] PUZZLE = {{0, 9}, {3, 2}, {4, 2}, {5, 6}, {9, 2}, {10, 5}, {11, 1}, {12, 1},
                {13, 1}, {14, 1}};

        static void table(byte[] b) {
            // at[r] is each record's start relative to 1173: 0, 8, 16, 27 and 37 for the five
            // records.
            int[] at = new int[RECORDS.length];
            int pos = 0;
            for (int r = 0; r < RECORDS.length; r++) {
                at[r] = pos;
                // Records go back to back as single bytes, so -2 is stored as 0xFE.
                for (int v : RECORDS[r]) b[1173 + pos++] = (byte) v;
            }
            // Each entry short takes the start of the record it names; the last seven all point at
            // record 0.
            for (int e = 0; e < ENTRIES.length; e++) putShort(b, 216 + e * 2, at[ENTRIES[e]]);
        }

        static void write() throws IOException {
            // Rooms 0 and 2 are plain rooms, 1 and 9 share one puzzle layout, and 10 is the larger
            // boss room.
            Room r0 = new Room(8, 8);
            r0.add(18, 60, 150);
            r0.add(7, 96, 10);
            r0.add(7, 200, 100);
            r0.add(20, 150, 60);
            r0.add(20, 120, 170);
            r0.add(27, 50, 60);
            // Sprite 41 gets a path of one loop between (100, 200) and (170, 200). It takes paths
            // slot 1, since slot 0 is the empty path.
            r0.add(41, 100, 200, 1, 100, 200, 170, 200);
            r0.write(0);
            Room r2 = new Room(8, 8);
            r2.add(18, 60, 150);
            r2.add(7, 40, 10);
            r2.add(7, 200, 100);
            r2.add(27, 150, 60);
            r2.add(31, 150, 190);
            r2.add(20, 100, 60);
            r2.write(2);
            Room puzzle = puzzleRoom();
            puzzle.write(1);
            puzzle.write(9);
            Room boss = new Room(10, 10);
            boss.add(18, 60, 230);
            boss.add(27, 40, 60);
            boss.add(27, 250, 60);
            boss.add(27, 250, 250);
            // fill pads with sprite-less objects so the next add lands at index 19. The later
            // fills place objects at 23 and 28 the same way.
            boss.fill(19);
            boss.add(30, 130, 80, 1, 100, 80, 180, 120);
            boss.fill(23);
            boss.add(7, 60, 40);
            boss.add(7, 120, 40);
            boss.add(7, 250, 100);
            boss.add(7, 250, 160);
            boss.fill(28);
            boss.add(27, 150, 150);
            boss.write(10);
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(p);
            // The p20.bin header holds the entry count, 0, the table start 8, and 0. Each offset
            // that follows points at a four-byte pair after the table, counted from the file
            // start: 28, 32 and on for ten entries.
            out.writeShort(PUZZLE.length);
            out.writeShort(0);
            out.writeShort(8);
            out.writeShort(0);
            for (int i = 0; i < PUZZLE.length; i++) out.writeShort(8 + 2 * PUZZLE.length + 4 * i);
            for (int[] entry : PUZZLE) {
                out.writeShort(entry[0]);
                out.writeShort(entry[1]);
            }
            // Written raw, without the size prefix that sized adds.
            Room.write("p20.bin", p.toByteArray());
        }

        /**
         * The puzzle rooms hold the same actors at the indices /p20.bin names: fire bowls 3, 4 and 9
         * (level 1 keeps 9 lit), the barrier 5 before exit 2, the platform 10, the switches 11 to 14;
         * odd rooms hide 21 and 22, and levels 5, 7 and 9 start the player at 19.
         */
        static Room puzzleRoom() {
            Room r = new Room(8, 8);
            r.add(17, 60, 150);
            r.add(7, 40, 10);
            r.add(7, 180, 36);
            r.add(6, 100, 60);
            r.add(6, 160, 190);
            r.add(16, 170, 70);
            // Pads indices 6 to 8, so the sprite 6 object added next is actor 9.
            r.fill(9);
            r.add(6, 60, 190);
            r.add(41, 110, 120, 1, 110, 120, 170, 120);
            r.add(10, 40, 100);
            r.add(10, 90, 200);
            r.add(10, 140, 40);
            r.add(10, 190, 130);
            // Pads indices 15 to 18, so the next sprite 6 object lands at 19.
            r.fill(19);
            r.add(6, 40, 140);
            // Pads index 20, leaving 21 and 22 for two sprite 6 objects at the same spot.
            r.fill(21);
            r.add(6, 200, 200);
            r.add(6, 200, 200);
            return r;
        }
    }

    /** One room: a map walled all round, and its objects with their paths. */
    static class Room {
        final int cols, rows;
        /**
         * Distinct sprite ids in first-use order; an object's type is its index here, and -1
         * stands for no sprite.
         */
        final List<Integer> types = new ArrayList<>();
        final List<int[]> objects = new ArrayList<>();
        final List<int[]> paths = new ArrayList<>();

        Room(int cols, int rows) {
            this.cols = cols;
            this.rows = rows;
            // Slot 0 is a path with zero loops and no points, so objects added without a path use
            // index 0.
            paths.add(new int[] {0});
        }

        /** Pads the room with objects that have no sprite up to the given count. */
        void fill(int count) {
            // The -1 type is registered on the first fill even when no padding follows.
            if (!types.contains(-1)) types.add(-1);
            while (objects.size() < count) objects.add(new int[] {types.indexOf(-1), 0, 0, 0});
        }

        /** Adds an object of the sprite id at x, y; a path is loops, then x, y pairs. */
        void add(int sprite, int x, int y, int... path) {
            // Repeated sprites reuse their type index.
            if (!types.contains(sprite)) types.add(sprite);
            int p = 0;
            // Only a non-empty path gets a slot; an add without path values keeps p at 0.
            if (path.length > 0) {
                p = paths.size();
                paths.add(path);
            }
            objects.add(new int[] {types.indexOf(sprite), x, y, p});
        }

        void write(int id) throws IOException {
            ByteArrayOutputStream map = new ByteArrayOutputStream();
            // The map header is 1, four zeros, then the column and row counts as single bytes.
            map.write(new byte[] {1, 0, 0, 0, 0, (byte) cols, (byte) rows});
            long bits = 0;
            int count = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Border tiles get 2 and inner tiles 1.
                    boolean wall = r == 0 || c == 0 || r == rows - 1 || c == cols - 1;
                    // Each tile takes 7 bits, most significant first. Bits shifted out of the long
                    // have already been written.
                    bits = bits << 7 | (wall ? 2 : 1);
                    // A byte is emitted once eight bits are pending. Two wall tiles give 0000010
                    // 0000010, so the first byte is 0x04 and six bits stay pending.
                    for (count += 7; count >= 8; count -= 8) map.write((int) (bits >> (count - 8)));
                }
            }
            // A partial last byte is padded with zero bits on the right. An 8 by 8 room uses 448
            // bits, exactly 56 bytes, while 10 by 10 leaves 4 bits to pad.
            if (count > 0) map.write((int) (bits << (8 - count)));
            write(String.format("t%02d.bin", id), map.toByteArray());

            // A 680-byte scratch buffer, trimmed to the used length when written.
            byte[] o = new byte[680];
            // The 12-byte header holds the type count at 0, the object count at 4 and the three
            // table offsets at 6, 8 and 10; bytes 2 and 3 stay zero. Each table entry is 2 bytes,
            // and records follow the last table.
            int nameTable = 12, placementTable = nameTable + 2 * types.size();
            int propertyTable = placementTable + 2 * paths.size();
            int at = propertyTable + 2 * objects.size();
            putShort(o, 0, types.size());
            putShort(o, 4, objects.size());
            putShort(o, 6, nameTable);
            putShort(o, 8, placementTable);
            putShort(o, 10, propertyTable);
            for (int t = 0; t < types.size(); t++) {
                putShort(o, nameTable + 2 * t, at);
                // A type record is 8 bytes of fields, of which only the short at +2 is set (to 1),
                // then the name and its zero terminator; sprite-less types are named "-".
                putShort(o, at + 2, 1);
                byte[] name = (types.get(t) < 0 ? "-" : MakeData.name(types.get(t))).getBytes(LATIN1);
                System.arraycopy(name, 0, o, at + 8, name.length);
                at += 8 + name.length + 1;
            }
            for (int p = 0; p < paths.size(); p++) {
                int[] path = paths.get(p);
                putShort(o, placementTable + 2 * p, at);
                // A path record holds the point count, the loops, then the coordinates doubled.
                // {1, 100, 200, 170, 200} gives 2, 1, 200, 400, 340, 400 in 12 bytes, and the
                // slot-0 path takes 4.
                putShort(o, at, (path.length - 1) / 2);
                putShort(o, at + 2, path[0]);
                for (int k = 1; k < path.length; k++) putShort(o, at + 2 + 2 * k, 2 * path[k]);
                at += 2 + 2 * path.length;
            }
            for (int i = 0; i < objects.size(); i++) {
                int[] ob = objects.get(i);
                putShort(o, propertyTable + 2 * i, at);
                putShort(o, at, ob[0]);
                // An object record is 8 bytes: type index, doubled x and y, and path index; (60,
                // 150) is stored as 120 and 300.
                putShort(o, at + 2, 2 * ob[1]);
                putShort(o, at + 4, 2 * ob[2]);
                putShort(o, at + 6, ob[3]);
                at += 8;
            }
            write(String.format("o%02d.bin", id), Arrays.copyOf(o, at));
        }

        /**
         * Writes the bytes as they are, with no size prefix.
         */
        static void write(String file, byte[] data) throws IOException {
            try (FileOutputStream out = new FileOutputStream(new File(OUT, file))) {
                out.write(data);
            }
        }
    }
}
