import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's packs (s0, t0, d0, n0, r0, rs0) into the folder given as the only argument,
 * from the plain tables below. Run it by hand and commit its output:
 *
 *     java tools/PackWriter.java src/main/resources
 *
 * A pack is a little-endian u16 count N, N u32 offsets, then N-1 records back to back.
 */
public class PackWriter {

    /**
     * Target folder, set from the only argument before any pack is written.
     */
    static String dir;

    public static void main(String[] args) throws IOException {
        // A missing argument throws before any file is written.
        dir = args[0];
        sprites();
        texts();
        data();
        sounds();
        rooms();
        presets();
    }

    // ---------------------------------------------------------------- packing

    static void pack(String name, List<byte[]> records) throws IOException {
        // N is records + 1: the extra offset is the end of the last record, so record i spans
        // offset i to offset i + 1. Records of 3 and 5 bytes give N = 3 and offsets 0, 3, 8.
        Bytes out = new Bytes();
        int n = records.size() + 1;
        // The count keeps only 16 bits, so more than 65534 records would lose their high bits.
        out.u8(n).u8(n >> 8);
        int offset = 0;
        for (int i = 0; i < n; i++) {
            // Offsets count from the first record byte after the offset table, not from the start
            // of the file.
            out.s32(offset);
            if (i < records.size()) {
                offset += records.get(i).length;
            }
        }
        for (byte[] r : records) {
            out.raw(r);
        }
        // The folder must already exist; a pack of the same name is overwritten.
        try (FileOutputStream f = new FileOutputStream(dir + "/" + name)) {
            f.write(out.bytes());
        }
    }

    static class Bytes {
        ByteArrayOutputStream b = new ByteArrayOutputStream();

        Bytes u8(int... v) {
            for (int x : v) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so -64 is stored as 0xC0
                // and 300 as 0x2C; the negative offsets throughout this file rely on that.
                b.write(x);
            }
            return this;
        }

        Bytes s16(int v) {
            // s16 and s32 are little-endian, like the pack header; s32be, for palette colours and
            // MIDI fields, is big-endian.
            return u8(v, v >> 8);
        }

        Bytes s32(int v) {
            return u8(v, v >> 8, v >> 16, v >> 24);
        }

        Bytes s32be(int v) {
            return u8(v >> 24, v >> 16, v >> 8, v);
        }

        Bytes raw(byte[] r) {
            b.write(r, 0, r.length);
            return this;
        }

        Bytes text(String s) {
            for (char c : s.toCharArray()) {
                // Only the low byte of each char is written, so texts must keep to ISO-8859-1; the
                // marks \1 to \5 take one byte each.
                b.write(c);
            }
            return this;
        }

        /** A record with a signed length byte in front. */
        Bytes chunk(Bytes r) {
            // Records of 128 to 255 bytes read back negative when the length is taken as signed,
            // and 256 or more lose their high bits.
            return u8(r.bytes().length).raw(r.bytes());
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }

    static Bytes rec() {
        return new Bytes();
    }

    // ---------------------------------------------------------------- /s0: sprites

    // Sprite record (see Sprite.java): palettes, frames (w, h, x, y, style), animations.
    static final int SPLASH = 0, FONT = 1, SCREEN = 2, PARTS = 3, FLOOR = 4, FURNITURE = 5, BODY = 6, HUD = 7,
            MENUS = 8, BACKDROP = 9;

    // Frames that back a screen or a label: blank, filled and the size of what they cover,
    // {frame, width, height, x, y} with (x, y) the top-left corner from the origin.
    static final int[][] HUD_FRAMES = {
            { 40, 124, 36, -62, -18 },   // message and notice box, at (64, 126) and (64, 80)
            { 42, 108, 13, -44, -13 },   // a person's name plate (two kinds)
            { 43, 108, 13, -44, -13 },
            { 56, 128, 13, -64, 0 },     // the reminder's line, at (64, 131)
            { 76, 128, 16, -64, -80 },   // top bar: money, clock, day
            { 77, 128, 16, -64, 64 },    // bottom bar: soft keys
            { 78, 128, 6, -64, 58 } };   // the strip above the bottom bar
    /**
     * Left soft key label 47, drawn at (0, 160) with offset (0, -14), has its top-left at (0, 146)
     * and is 40 by 14.
     */
    static final int[][] MENU_FRAMES = {
            { 2, 128, 160, -64, -80 },   // creation and wardrobe background
            { 17, 128, 128, -64, -64 },  // the status book's page, in the room's 128x128 buffer
            { 34, 104, 40, -52, -20 },   // the sound prompt
            { 47, 40, 14, 0, -14 },      // left soft key label, at (0, 160)
            { 48, 40, 14, -40, -14 } };  // right soft key label, at (128, 160)
    /**
     * Full-screen frame: 128 by 160 with its origin at the centre, (-64, -80).
     */
    static final int[][] SCREEN_FRAME = { { 0, 128, 160, -64, -80 } };

    static void sprites() throws IOException {
        // Records are added in the order of SPLASH to BACKDROP, which spriteRecord hands out as
        // indexes, so moving an add breaks the sprite map. Layout: palette count, colours per
        // palette, big-endian ARGB colours, frame count, frames, animation count, animations.
        List<byte[]> s0 = new ArrayList<>();
        // the splash: one filled full-screen frame
        s0.add(rec().u8(1, 1).s32be(0xFF3060A0).u8(1, 128, 160, -64, -80, 0x10).u8(0).bytes());
        // the font: palette 0 plain text, palette 1 highlighted text
        s0.add(rec().u8(2, 1).s32be(0xFFFFFFFF).s32be(0xFFFFE040).u8(0).u8(0).bytes());
        // full-screen pictures: title, loading tip, ending, backdrops
        s0.add(rec().u8(1, 1).s32be(0xFF204060).u8(1, 128, 160, -64, -80, 0x10).u8(0).bytes());
        // everything else: 16 palettes of 16 colours, 170 outlined 10x10 frames, 150 two-step
        // animations
        s0.add(figure(10, 10, 0).bytes());
        // room floors: one filled 128x128 frame from the origin
        s0.add(rec().u8(1, 1).s32be(0xFF304830).u8(1, 128, 128, 0, 0, 0x10).u8(0).bytes());
        // furniture: one filled 24x16 frame standing on its origin
        s0.add(rec().u8(1, 1).s32be(0xFF806040).u8(1, 24, 16, -12, -16, 0x10).u8(0).bytes());
        // bodies: like the parts, 12x26, and each frame carries the actor's clothing parts
        s0.add(figure(12, 26, 0x20).bytes());
        // the HUD (124), the menus (125), and the map (137) and jobs (138-140) with a full-screen
        // frame 0: parts whose backing frames cover their place
        s0.add(figure(10, 10, 0, HUD_FRAMES).bytes());
        s0.add(figure(10, 10, 0, MENU_FRAMES).bytes());
        s0.add(figure(10, 10, 0, SCREEN_FRAME).bytes());
        pack("s0", s0);
    }

    /** Colour 0 of every palette is dark, for the backing frames given in backings. */
    static Bytes figure(int w, int h, int style, int[]... backings) {
        // 16 palettes x 16 colours x 4 bytes = 1024 colour bytes, then 170 frames of 5 bytes and
        // 150 animations of 9 bytes.
        Bytes b = rec().u8(16, 16);
        for (int p = 0; p < 16; p++) {
            for (int c = 0; c < 16; c++) {
                // Colour c of palette p takes hue c * 22 + p * 47, so palette 1, colour 2 gets hue
                // 91.
                b.s32be(c == 0 ? 0xFF182028 : 0xFF000000 | hsv(c * 22 + p * 47));
            }
        }
        b.u8(170);
        for (int f = 0; f < 170; f++) {
            int[] backing = null;
            for (int[] k : backings) {
                // Later backing entries win, so a frame id listed twice takes the last one; ids of
                // 170 or more never match.
                backing = k[0] == f ? k : backing;
            }
            if (backing != null) {
                b.u8(backing[1], backing[2], backing[3], backing[4], 0x10);
            } else {
                // Plain frames stand on the bottom centre of their origin; the low four bits of
                // style run with the frame, (f + 3) % 16.
                b.u8(w, h, -w / 2, -h, style | (f + 3) % 16);
            }
        }
        b.u8(150);
        for (int a = 0; a < 150; a++) {
            // Two steps, frame a then frame a + 1 wrapping at 170, each written as frame, 0, 0, 4.
            b.u8(2, a % 170, 0, 0, 4, (a + 1) % 170, 0, 0, 4);
        }
        return b;
    }

    static int hsv(int h) {
        // h is never negative here. x rises from 0 to 255 and back across each 120 degrees: h = 30
        // gives x = 127 and RGB (255, 127, 0).
        h %= 360;
        int x = 255 * (60 - Math.abs(h % 120 - 60)) / 60;
        int[][] rgb = { { 255, x, 0 }, { x, 255, 0 }, { 0, 255, x }, { 0, x, 255 }, { x, 0, 255 }, { 255, 0, x } };
        int[] c = rgb[h / 60];
        return c[0] << 16 | c[1] << 8 | c[2];
    }

    static int spriteRecord(int id) {
        // Checks run in order, so floors (141 to 140 + ROOMS) would win over furniture (161 to
        // 200) if ROOMS grew past 20.
        if (id == 1) {
            return FONT;
        }
        if (id == 6 || id == 74) {
            return BODY;
        }
        if (id >= 141 && id < 141 + ROOMS) {
            return FLOOR;
        }
        if (id >= 161 && id < 201) {
            return FURNITURE;
        }
        if (id == 124) {
            return HUD;
        }
        if (id == 125) {
            return MENUS;
        }
        if (id >= 137 && id <= 140) {
            return BACKDROP;
        }
        // Every other id, 0 included, shares the PARTS record.
        return id == 2 || id == 135 || id == 136 ? SCREEN : PARTS;
    }

    // ---------------------------------------------------------------- /t0: texts

    static final String REPEAT = "\1", END_REPEAT = "\2", REMIND = "\3", END_REMIND = "\4", KEEP = "\5";

    static String[] table(int size, Object... idsAndTexts) {
        // Unlisted ids get "Text i", so every id below size has a string; an id at or above size
        // throws.
        String[] t = new String[size];
        for (int i = 0; i < size; i++) {
            t[i] = "Text " + i;
        }
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            // Pairs apply in order, so a repeated id keeps its last text.
            t[(Integer) idsAndTexts[i]] = (String) idsAndTexts[i + 1];
        }
        return t;
    }

    static byte[] strings(String[] t) {
        // A u16 string count, then each string ended by a zero byte, so no text may contain \0.
        Bytes b = rec().s16(t.length);
        for (String s : t) {
            b.text(s).u8(0);
        }
        return b.bytes();
    }

    static void texts() throws IOException {
        String[] ui = table(199,
                0, " ", 1, "Erase", 2, " ", 3, "Done", 4, "Back", 5, "Next", 6, "Done", 7, "Select", 8, "Yes", 9, "No",
                10, "PRESS A KEY",
                11, "CONTINUE", 12, "NEW GAME", 13, "DEMO", 14, "OPTIONS", 15, "HELP", 16, "MORE GAMES", 17, "EXIT",
                18, "PRESET 1", 19, "PRESET 2", 20, "PRESET 3", 21, "PRESET 4", 22, "PRESET 5", 23, "PRESET 6",
                24, "SOUND ", 25, "ON", 26, "OFF", 27, "RESET",
                28, "CAMPUS\nA campus life sim", 29, "Walk with the\narrows or 2468", 30, "Talk and act\nwith 5 or FIRE",
                31, "Left soft key:\nthe campus map", 32, "Right soft key:\nthe menu", 33, "Keep your needs\nup and earn money",
                34, "Work part-time\njobs to earn", 35, "Meet people and\nmake friends", 36, "Have fun!",
                37, "ALEX", 38, "SAM", 39, "Alex", 40, "Sam", 41, "NEW STUDENT", 42, "WARDROBE",
                43, "Own", 44, "Alex's", 45, "Set 1", 46, "Set 2", 47, "Set 3", 48, "Set 4", 49, "Set 5", 50, "Set 6",
                51, "Hero", 52, "Skin", 53, "Your name",
                54, "Light", 55, "Fair", 56, "Tan", 57, "Brown", 58, "Dark",
                182, "Choose a student", 183, "Choose clothes", 184, "Type a name", 185, "Done starts the year", 186, "Up/down: outfit",
                187, "Please wait", 188, "Turn sound on?", 189, "Quit the game?", 190, "Overwrite the saved game?",
                198, "Loading...");
        // These loops run after table(), so they overwrite any pair given for ids 59 to 181.
        for (int i = 59; i <= 68; i++) {
            ui[i] = "Outfit " + (i - 58);
        }
        for (int i = 69; i <= 181; i++) {
            ui[i] = "Item " + (i - 68);
        }
        String[] game = table(250,
                0, " ",
                174, "OPTIONS", 175, "MESSAGE", 176, "STATS", 177, "PEOPLE", 178, "GROUPS", 179, "PROFILE", 180, "JOBS",
                181, "SOUND ", 182, "ON", 183, "OFF", 184, "MAIN MENU", 185, "EXIT",
                100, "Chat", 101, "Study", 102, "Sports", 103, "Fun", 104, "Help", 105, "Gift", 106, "Invite",
                107, "Weather", 108, "Classes", 109, "Music", 110, "Homework", 111, "Exams", 112, "Books",
                113, "Football", 114, "Running", 115, "Swimming", 116, "Movies", 117, "Games", 118, "Parties",
                119, "Carry bags", 120, "Lend notes", 121, "Fix a bike", 122, "Tidy up", 123, "Cook",
                124, "Flowers", 125, "A book", 126, "Sweets", 127, "A CD", 128, "A poster",
                129, "Coffee", 130, "Lunch", 131, "Cinema", 132, "Concert", 133, "Party",
                168, "Freshers", 169, "Sporty", 170, "Brainy", 171, "Artsy", 172, "Music", 173, "Party",
                191, "Done", 193, "Goals", 195, "Settle in", 196, "Make friends", 197, "Earn money",
                198, "Work all jobs", 199, "Finish the year",
                200, " ", 201, "Back", 204, "OK", 205, "Skip", 206, "OK", 208, "Menu", 209, "Yes", 210, "No",
                211, "SUN", 212, "MON", 213, "TUE", 214, "WED", 215, "THU", 216, "FRI", 217, "SAT",
                218, "PRESS A KEY", 219, "LOADING...", 220, "CAMPUS",
                60, "Door", 61, "Desk", 62, "Shelf", 63, "Fridge", 64, "Bed",
                65, "Study", 66, "Snack", 67, "Sleep", 68, "Buy a TV", 69, "Work", 70, "Wardrobe",
                221, "Repeat the arrows", 222, "Catch them all", 223, "Catch them in order",
                226, "Room 3", 227, "You earned", 228, "Wrong catch! OK: try again", 229, "Wrong arrow! OK: try again",
                230, "Lives", 231, "Round",
                237, "You are hungry", 238, "You are tired", 239, "You are stressed", 240, "You are bored",
                241, "You are lonely", 243, "Your last message", 244, "Your stats", 245, "People you met",
                246, "Your groups",
                232, "Not enough money", 233, "Not now", 234, "The room is closed", 235, "You rested not long ago",
                236, "Too late in the week", 247, "Quit the game?", 248, "Back to the main menu?", 249, "A new year begins");
        // Labels 137 + r read "Room r"; the door scenes in rooms() use them, so room 5's door
        // shows 143, "Room 6".
        for (int i = 137; i <= 156; i++) {
            game[i] = "Room " + (i - 137);
        }
        for (int i = 157; i <= 167; i++) {
            game[i] = "Stat " + (i - 157);
        }
        String[] people = table(163, 47, "made it!", 123, "Hello there!", 154, "Welcome to my room.",
                159, "We don't know each other well enough.", 160, "Not today, sorry.", 161, "That's enough for today.",
                162, "Keep it up!");
        String[] likes = { "music", "sports", "books", "films", "games" };
        // Ids 48 to 92 become "Likes ...", id 46 + i for i from 2 to 46; the loop stops before id
        // 93.
        for (int i = 0; i <= 46; i++) {
            people[i] = "Student " + i;
            if (i >= 2) {
                people[46 + i] = "Likes " + likes[i % 5];
            }
        }
        String[] greetings = { "Hi, nice to meet you!", "Hello! New here?", "Hey, welcome!", "Good to see you!", "Hi there!" };
        // Greetings fill 93 to 122 and busy texts 124 to 153, so 123 and 154 keep their given
        // texts.
        for (int i = 0; i < 30; i++) {
            people[93 + i] = greetings[i % 5];
            people[124 + i] = "Sorry, I'm busy right now.";
        }
        for (int i = 155; i <= 158; i++) {
            people[i] = "I'm on duty here.";
        }
        String[] tips = table(50);
        for (int i = 0; i < 50; i++) {
            tips[i] = "Tip " + (i + 1) + ": keep your needs up.";
        }
        // Story messages carry the marks of Sprite.drawTextBox: KEEP, REPEAT ... END_REPEAT and
        // REMIND ... END_REMIND.
        String[] chapter = table(40,
                0, KEEP + "Welcome to campus! " + REPEAT + "Press the right soft key to open your status book, then take the door at the bottom to Room 1." + END_REPEAT,
                1, "Hi, welcome to Room 1! Let me show you around.",
                2, "Here begins your story on campus. Take the map (left soft key) to Room 2 and talk to Student 4.",
                3, KEEP + "Nice to meet you! " + REMIND + "Work in Room 16" + END_REMIND + ": they need help at the fridge.",
                4, KEEP + "Nice to meet you! " + REMIND + "Work in Room 12" + END_REMIND + ": they need help at the fridge.",
                5, KEEP + "Well done! Now " + REMIND + "work in Room 12" + END_REMIND + " too, at its fridge.",
                6, KEEP + "Well done! Now " + REMIND + "work in Room 16" + END_REMIND + " too, at its fridge.",
                7, KEEP + "Room 3 is hiring now! " + REMIND + "Work in Room 3" + END_REMIND + ": take the door in Room 2 and use its fridge.",
                8, "Three jobs done: your year on campus is made!");
        List<byte[]> t0 = new ArrayList<>();
        t0.add(strings(ui));
        t0.add(strings(game));
        t0.add(strings(people));
        t0.add(strings(tips));
        // Sets 4 to 12 are nine copies of one table, so every chapter reads the same story texts.
        for (int c = 0; c < 9; c++) {
            t0.add(strings(chapter));
        }
        pack("t0", t0);
    }

    // ---------------------------------------------------------------- /d0: game data

    static Bytes menu(int cursor, int mask, int... labels) {
        // Layout: item count, starting cursor, 0, enable mask, labels. Bit i of the mask enables
        // item i, so 0x3E leaves the main menu's CONTINUE off.
        return rec().u8(labels.length, cursor, 0, mask).u8(labels);
    }

    static Bytes fill(int n, int value) {
        Bytes b = rec();
        for (int i = 0; i < n; i++) {
            b.u8(value);
        }
        return b;
    }

    /** An actor entry with flags, sprite, anim, animated and x/y (cap 0x37). */
    static Bytes entry(int flags, int sprite, int anim, int x, int y) {
        // x and y take 16 bits each, so they may be negative, like the HUD's -30.
        return rec().u8(0x37).s16(flags).u8(sprite, anim).s16(x).s16(y);
    }

    /** Clothing item ranges per hero: category k runs from ITEMS[hero][k] to ITEMS[hero][k + 1]. */
    static final int[][] ITEMS = { { 0, 7, 19, 31, 43, 55, 67 }, { 0, 75, 84, 93, 102, 111, 120 } };

    /** count outfits of five (item, palette) pairs, outfit s taking item s of each category. */
    static Bytes outfits(int hero, int count) {
        // Item s of each category must stay inside its range. Hero 1's categories hold 9 items
        // each, so count may be at most 9. The palette is (s + k) % 16.
        Bytes b = rec();
        for (int s = 0; s < count; s++) {
            for (int k = 1; k <= 5; k++) {
                b.u8(ITEMS[hero][k] + s, (s + k) % 16);
            }
        }
        return b;
    }

    /**
     * The story scripts: [condition length, conditions (field, comparison, size, value),
     * message, message for the second hero, speaker, 0, commands (cmd, type, size, value)].
     * 0, progress 0 in room 0: the welcome opens rooms 0 and 1 on the map (the map and every
     * door count on room 0 being open: the map lists the room the player stands in), starts the
     * status book tutorial and marks the door. 1, progress 5 in room 1: student 3 is called, and 2, eight
     * seconds later, says hello. 3, progress 10 in room 1: the cut-scene, which opens room 2.
     * 4, progress 15, talking to student 4 (room 2): progress 20 opens the job in room 16 (room
     * 12 for the second hero) and both rooms on the map. 5-7, once a job has paid (money 300,
     * 450, 600): the next job, room 3 at progress 52 (through room 2's door: the map turns room 3
     * down a week after the last night in room 0), and at last progress 200. 8-146 never
     * match. 147, at progress 200, starts the five seconds before the ending and moves progress
     * on, so that it runs once.
     */
    static Bytes story() {
        // 148 = 8 scripts written here + 139 fillers for 8 to 146 + script 147, and must equal the
        // chunks that follow. The condition length counts bytes: 8 is two 4-byte conditions.
        // Script 0's (0, 0, 1, 0) and (3, 0, 1, 0) ask for progress 0 and room 0.
        Bytes s = rec().u8(148)
                .chunk(rec().u8(8, 0, 0, 1, 0, 3, 0, 1, 0).u8(0, 255, 2, 0)
                        .u8(0, 0, 1, 5, 4, 3, 1, 0, 4, 3, 1, 1, 19, 0, 2, 0, 0, 25, 0, 1, 1))
                .chunk(rec().u8(8, 0, 0, 1, 5, 3, 0, 1, 1).u8(255, 255, 0, 0).u8(22, 0, 1, 3, 2, 0, 1, 8, 0, 0, 1, 8))
                .chunk(rec().u8(8, 0, 0, 1, 8, 3, 0, 1, 1).u8(1, 255, 3, 0).u8(0, 0, 1, 10))
                .chunk(rec().u8(8, 0, 0, 1, 10, 3, 0, 1, 1).u8(255, 255, 0, 0)
                        .u8(5, 0, 1, 2, 0, 0, 1, 15, 4, 3, 1, 2, 19, 0, 2, 0, 255))
                .chunk(rec().u8(8, 0, 0, 1, 15, 6, 0, 1, 4).u8(3, 4, 4, 0).u8(0, 0, 1, 20, 4, 3, 1, 12, 4, 3, 1, 16))
                .chunk(rec().u8(10, 0, 0, 1, 20, 21, 1, 3, 0).s16(300).u8(5, 6, 4, 0).u8(0, 0, 1, 30))
                .chunk(rec().u8(10, 0, 0, 1, 30, 21, 1, 3, 0).s16(450).u8(7, 255, 4, 0)
                        .u8(0, 0, 1, 52, 4, 3, 1, 3, 19, 0, 2, 2, 0))
                .chunk(rec().u8(10, 0, 0, 1, 52, 21, 1, 3, 0).s16(600).u8(8, 255, 4, 0).u8(19, 0, 2, 0, 255, 0, 0, 1, 200));
        for (int i = 8; i < 147; i++) {
            // Room 99 never exists with ROOMS at 20, so these scripts never run, but they keep
            // script 147 at its index.
            s.chunk(rec().u8(4, 3, 0, 1, 99).u8(255, 255, 0, 0));
        }
        // Its last command sets progress 201, so the progress-200 condition fails from then on.
        return s.chunk(rec().u8(4, 0, 0, 1, 200).u8(255, 255, 0, 0).u8(2, 0, 1, 5, 0, 0, 1, 201));
    }

    static void data() throws IOException {
        List<byte[]> d0 = new ArrayList<>();
        d0.add(rec().u8(0).bytes());                                             // 0 font map
        Bytes items = rec();                                                     // 1 sprite -> pack, record
        // 306 sprite ids, each a pair: pack 0, then a record of /s0.
        for (int id = 0; id < 306; id++) {
            items.u8(0, spriteRecord(id));
        }
        d0.add(items.bytes());
        // 13 must equal the number of menus written after it.
        Bytes menus = rec().u8(13)                                               // 2 menus
                .raw(menu(1, 0x3E, 11, 12, 16, 14, 15, 17).bytes())              //   0 main menu
                .raw(menu(0, -1, new int[20]).bytes())                           //   1 list, filled at run time
                .raw(menu(0, 0x7F, 100, 101, 102, 103, 104, 105, 106).bytes())  //   2 talk ring
                .raw(menu(0, 7, 107, 108, 109).bytes())                          //   3-6 topics
                .raw(menu(0, 7, 110, 111, 112).bytes())
                .raw(menu(0, 7, 113, 114, 115).bytes())
                .raw(menu(0, 7, 116, 117, 118).bytes())
                .raw(menu(0, 31, 119, 120, 121, 122, 123).bytes())               //   7-9 actions
                .raw(menu(0, 31, 124, 125, 126, 127, 128).bytes())
                .raw(menu(0, 31, 129, 130, 131, 132, 133).bytes())
                .raw(menu(0, 0x3F, 18, 19, 20, 21, 22, 23).bytes())              //  10 presets
                .raw(menu(0, 1, 24, 27).bytes())                                 //  11 options
                .raw(menu(0, 7, 181, 184, 185).bytes())                          //  12 in-game options
                .u8(14).u8(64, 40, 100, 60, 100, 100, 64, 120, 28, 100, 28, 60, 64, 80);
        d0.add(menus.bytes());
        d0.add(rec().u8(2, 10, 18, 26, 34, 40).bytes());                         // 3 group starts
        Bytes sheets = rec();                                                    // 4 looks per unit
        for (int unit = 0; unit < 47; unit++) {
            // pair 0: sprite 7 gives body 6, else body 74; pairs 1-5 lie in the item ranges
            int hero = unit % 2;
            sheets.u8(hero == 0 ? 7 : 75, unit % 5);
            for (int k = 1; k <= 5; k++) {
                sheets.u8(ITEMS[hero][k] + unit % 3, k);
            }
        }
        d0.add(sheets.bytes());
        d0.add(fill(24, 0x05).bytes());                                          // 5 likes
        d0.add(story().bytes());                                                 // 6 story scripts
        d0.add(rec().u8(2)                                                       // 7 cut-scenes
                .u8(5, 2, 0, 0, 1, 0).u8(0).u8(3, 2, -1, 0)                      //   1 new game: into room 0
                .u8(4, 7, 3, 40, 40).u8(5, 8, 2, 3, 9, 3).u8(6, 12, 5, 9, 2, 12, 0).bytes()); // 2 in room 1
        Bytes unit = rec().u8(3, 10).raw(entry(0x80, 6, 0, 0, 0).bytes());       // 8 unit template
        for (int k = 1; k <= 7; k++) {
            unit.u8(0x42, 7, 0);
        }
        unit.raw(entry(4, 124, 4, 0, -30).bytes()).raw(entry(4, 124, 6, 0, -30).bytes());
        d0.add(unit.bytes());
        d0.add(rec().u8(101, 1, 0x02, 125).bytes());                             // 9 creation actor
        d0.add(rec().u8(ITEMS[0]).bytes());                                      // 10, 11 item ranges
        d0.add(rec().u8(ITEMS[1]).bytes());
        // Empty records hold the indexes of the records after them in place.
        d0.add(new byte[0]);                                                     // 12, 13 unused
        d0.add(new byte[0]);
        // Triples start with the room number, for rooms 0 to 5, 12 and 16, the rooms the presets
        // unlock.
        d0.add(rec().u8(0, 20, 30, 1, 60, 40, 2, 100, 30, 3, 30, 80,             // 14 map pins
                4, 90, 80, 5, 60, 110, 12, 20, 130, 16, 100, 130).bytes());
        // One pin per room, 20 entries for ROOMS: rooms 6 to 11 share pin 5, 12 to 15 share pin 6,
        // and 16 to 19 share pin 7.
        d0.add(rec().u8(0, 1, 2, 3, 4, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7).bytes()); // 15 room -> pin
        d0.add(rec().u8(0, 0, 0, 32, 50).bytes());                               // 16 creation units
        Bytes hud = rec().u8(100, 8);                                            // 17 HUD actor
        for (int k = 0; k < 8; k++) {
            hud.raw(entry(4, 124, 0, 0, 0).bytes());
        }
        d0.add(hud.bytes());
        d0.add(outfits(0, 2).bytes());                                           // 18, 19 preset outfits
        d0.add(outfits(1, 2).bytes());
        d0.add(new byte[0]);                                                     // 20 unused
        d0.add(rec().u8(101, 2, 0x16, 137, 0, 0x16, 137, 0).bytes());            // 21 map actor
        d0.add(fill(24, 0).bytes());                                             // 22 talk animations
        d0.add(rec().u8(0, 10, 0, 15, 0, 20, 0, 30).bytes());                    // 23 talk minutes
        // The same two records are written three times, filling indexes 24 to 29.
        for (int m = 0; m < 3; m++) {                                            // 24-29 action anims, effects
            d0.add(rec().u8(1, 2, 2, 2, 0, 1, 3, 3, 3, 0, 1, 2, 2, 2, 0, 1, 3, 3, 3, 0, 1, 2, 2, 2, 0).bytes());
            d0.add(rec().u8(2, 0, 5, 13, 30).u8(2, 1, 5, 13, 30).u8(1, 14, 5).u8(1, 12, -1).u8(0).bytes());
        }
        d0.add(outfits(0, 6).bytes());                                           // 30, 31 wardrobe sets
        d0.add(outfits(1, 6).bytes());
        // These colours are little-endian s32, unlike the big-endian palette colours in /s0.
        d0.add(rec().s32(0xE04040).s32(0xE08040).s32(0xE0E040).s32(0x80E040).s32(0x40E040).bytes()); // 32 bars
        // Fields come three at a time, one byte per job; the fifth triple, 221 to 223, holds the
        // job titles.
        d0.add(rec().u8(3, 3, 3, 2, 2, 2, 4, 4, 4, 1, 1, 1, 221, 222, 223, 64, 64, 64, 20, 20, 20, // 33 jobs
                0, 0, 0, 10, 10, 10, 40, 40, 40, 64, 64, 64, 100, 100, 100).bytes());
        d0.add(fill(40, 40).bytes());                                            // 34 entry points
        d0.add(fill(64, 15).bytes());                                            // 35 travel minutes
        pack("d0", d0);
    }

    // ---------------------------------------------------------------- /n0: sounds

    static void sounds() throws IOException {
        List<byte[]> n0 = new ArrayList<>();
        for (int i = 0; i <= 30; i++) {
            // The pitch cycles over one octave, so sound 13 plays note 61.
            int note = 60 + i % 12;
            // Delta 0, note on at velocity 0x60, note off 96 ticks later, then the end-of-track
            // meta event.
            Bytes track = rec().u8(0x00, 0x90, note, 0x60, 0x60, 0x80, note, 0x00, 0x00, 0xFF, 0x2F, 0x00);
            // Header length 6, format 0, one track, 96 ticks per quarter note; the track length is
            // big-endian.
            n0.add(rec().text("MThd").s32be(6).u8(0, 0, 0, 1, 0, 96)
                    .text("MTrk").s32be(track.bytes().length).raw(track.bytes()).bytes());
        }
        pack("n0", n0);
    }

    // ---------------------------------------------------------------- /r0: rooms

    static final int ROOMS = 20;

    /** A hotspot polygon: the rectangle x..x+w, y..y+h, corners clockwise on screen, halved. */
    static Bytes area(int x, int y, int w, int h) {
        // Odd coordinates lose their low bit. The door, area(52, 104, 24, 24), becomes (26, 52),
        // (38, 52), (38, 64), (26, 64).
        return rec().u8(x / 2, y / 2, (x + w) / 2, y / 2, (x + w) / 2, (y + h) / 2, x / 2, (y + h) / 2);
    }

    /** An action that costs money and minutes and changes stats: (stat, amount) pairs. */
    static Bytes action(int label, int money, int minutes, int... stats) {
        // The flags make 0x95. A negative money value is a cost, as the TV's -5000. The pair count
        // is stats.length / 2.
        Bytes b = rec().u8(label).s16(0x80 | 1 | 4 | 16).s16(money).s16(minutes).u8(stats.length / 2);
        return b.u8(stats);
    }

    /**
     * A scene change, with no money (0x400) and no time (0x200): state 8 loads the room, 16
     * starts the room's job and 7 opens the wardrobe (no room byte, 0x100). Only a room byte
     * asks for the room to be open on the map: state 8 with room -1 loads the room the player
     * stands in.
     */
    static Bytes scene(int label, int state, int room) {
        // 0x600 carries a room byte and 0x700 has none. Room -1 always takes the second form, so
        // scene(137, 8, -1) writes no room.
        return state == 8 && room >= 0 ? rec().u8(label).s16(0x600).u8(8, room) : rec().u8(label).s16(0x700).u8(state);
    }

    // Room L: a floor (sprite 141 + L), two pieces of furniture, two hotspot markers. The player
    // starts at (64, 90) with five hotspots around: 0 below, the door to the next room and to room
    // 0, so that a door whose next room is still locked leaves a row to pick (room 0's own door
    // has it before the welcome opens room 0 on the map); 1 left,
    // the desk (study, snack); 2 right, the shelf (a TV that costs too much); 3 above, the fridge
    // (a snack, or in rooms 3, 12 and 16 the job, state 16); 4 bottom right, the bed (sleep,
    // action 3, which room 0 allows once a week; in room 0 also the wardrobe, state 7). Two
    // students stand in the top corners.
    static void rooms() throws IOException {
        List<byte[]> r0 = new ArrayList<>();
        for (int room = 0; room < ROOMS; room++) {
            Bytes actor = rec().u8(2, 5)
                    .u8(0x22, room).s16(0).s16(0)
                    .u8(0x22, 20 + room).s16(36).s16(80)
                    .u8(0x22, 40 + room).s16(92).s16(80)
                    .raw(entry(4, 255, 4, 0, 0).bytes()).raw(entry(4, 255, 5, 0, 0).bytes());
            for (int row = 0; row < 3; row++) {
                actor.s16(0).s16(0).s16(128).s16(128);
            }
            r0.add(actor.bytes());
            // Students are units 2 + room and 24 + room, 2 to 43 for 20 rooms, inside the 47 units
            // of /d0 record 4.
            int npcA = 2 + room, npcB = 24 + room;
            Bytes place = rec().u8(4, 3, 0, 32, 45, 0, 0, npcA, 10, 15, 0, 0, npcB, 55, 15, 0, 1);
            // Hotspot rows index the eight actions written last, in order: 0 next room ((room + 1)
            // % ROOMS, so room 19 leads to 0), 1 study, 2 snack, 3 sleep, 4 TV, 5 job, 6 wardrobe,
            // 7 room 0. So the fridge gives action 5 in rooms 3, 12 and 16 and action 2 elsewhere.
            Bytes tables = rec().u8(1).chunk(rec()).chunk(place)
                    .u8(1).raw(rec().s32(7).s32(0).bytes())
                    .u8(3).u8(0, 0, 0, 32, 45).u8(npcA, 0, 0, 10, 15).u8(npcB, 1, 0, 55, 15)
                    .u8(0)
                    .u8(5).chunk(area(52, 104, 24, 24)).chunk(area(24, 80, 24, 20)).chunk(area(80, 80, 24, 20))
                    .chunk(area(52, 56, 24, 20)).chunk(area(96, 100, 32, 28))
                    .chunk(rec().u8(0, 7, 32, 58, 60, 2, 0, 7))
                    .chunk(rec().u8(0, 7, 18, 40, 61, 2, 1, 2))
                    .chunk(rec().u8(0, 7, 46, 40, 62, 1, 4))
                    .chunk(rec().u8(1, 63, 1, room == 3 || room == 12 || room == 16 ? 5 : 2))
                    .chunk(room == 0 ? rec().u8(0, 7, 56, 56, 64, 2, 3, 6) : rec().u8(0, 7, 56, 56, 64, 1, 3))
                    .u8(8)
                    .chunk(scene(137 + (room + 1) % ROOMS, 8, (room + 1) % ROOMS))
                    .chunk(action(65, 0, 60, 1, 5, 0, -5))
                    .chunk(action(66, -30, 10, 2, 10))
                    .chunk(action(67, 0, 480, 0, 40, 4, 20))
                    .chunk(action(68, -5000, 30, 3, 20))
                    .chunk(scene(69, 16, room))
                    .chunk(scene(70, 7, room))
                    .chunk(scene(137, 8, room == 0 ? -1 : 0));
            r0.add(tables.bytes());
        }
        pack("r0", r0);
    }

    // ---------------------------------------------------------------- /rs0: presets

    // A preset is a save record (Game.syncRecordStore). Presets 0-5 are for the first hero and
    // 6-11 the same for the second: a fresh start in room 0, room 1 just before the ending, room 2
    // with some progress, and each job room (3, 16, 12) with the progress its job asks for; each
    // progress lies between the story's steps, so no script runs on arrival. All but
    // the fresh start are in chapter 1, where students of the first group talk. All have rooms
    // 0-5, 12 and 16 unlocked on the map, wardrobe sets 1 and 2, and more money the later they
    // stand.
    static final int[][] PRESETS = { { 0, 0 }, { 1, 200 }, { 2, 25 }, { 3, 60 }, { 16, 35 }, { 12, 35 } };

    static void presets() throws IOException {
        List<byte[]> rs0 = new ArrayList<>();
        for (int p = 0; p < 12; p++) {
            // Row p % 6 serves both heroes; p / 6 below picks the hero.
            int room = PRESETS[p % 6][0], progress = PRESETS[p % 6][1];
            // 0x1103F sets bits 0 to 5 (0x3F), bit 12 (0x1000) and bit 16 (0x10000): rooms 0 to 5,
            // 12 and 16 on the map. Progress > 0 writes 1 for all but the fresh start.
            Bytes save = rec().u8(room, progress).s32(0).u8(0).s32(0x1103F).s32(0).u8(progress > 0 ? 1 : 0, p / 6, 0, 64 | 3);
            // ROOMS bytes of 0xFF.
            save.raw(fill(ROOMS, -1).bytes());
            save.u8(80, 40, 40, 60, 100, 0, 0, 0, 0, 0, 0, 0);
            // Money runs from 250 for the fresh start to 750 for the last row.
            save.s32(250 + 100 * (p % 6)).s32(540);
            Bytes relations = fill(47, 0);
            save.raw(relations.bytes()).raw(fill(14, 0).bytes()).raw(fill(25, 0).bytes());
            // 24 + 12 + 282 + 2 + 1 = 321 zero bytes.
            save.raw(fill(6 * 4 + 6 * 2 + 47 * 3 * 2 + 2 + 1, 0).bytes()).s32(-10080).u8(0);
            rs0.add(save.bytes());
        }
        pack("rs0", rs0);
    }
}
