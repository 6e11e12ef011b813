import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One picture of the sprite bank, and the text drawn through the font sprite.
 *
 * <p>A record (an entry of a /s pack) holds, byte by byte:
 * <ul>
 *   <li>palette count P and colour count C, then P * C colours as big-endian 0xAARRGGBB ints;</li>
 *   <li>frame count F, then per frame: width, height (unsigned), x and y offset of the top-left
 *       corner from the origin (signed), and a style byte whose low nibble is the colour index and
 *       whose bit 0x10 fills the rectangle instead of outlining it;</li>
 *   <li>animation count A, then per animation a step count S and per step: frame, dx, dy (signed)
 *       and the delay in ticks (0 holds the step for ever).</li>
 * </ul>
 * There is no art: each frame is drawn as a plain rectangle of its size.
 *
 * <p>A text is one byte per character, ending at a 0 byte; '\n' breaks a line and '^' switches
 * the palette. Bytes 1 to 5 are marks that are never drawn: 1 and 2 around the span that a
 * message's speaker repeats, 3 and 4 around the span that the reminder shows, and 5 to keep the
 * message as the last one.
 */
public final class Sprite {

    public static int fadeLevel;
    public static boolean grayscale;
    public static boolean cacheEnabled = true;
    public static int[] clipRect = new int[4];
    public static int[] lineWidths = new int[16];
    private static int rangeStart;
    private static int rangeEnd;
    // The box of the frame being drawn; drawing runs on the paint thread only.
    private static final int[] box = new int[4];
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public int paletteIndex;
    public int animFrame;
    public byte[] fontData;
    public byte[] data;
    public byte[] frameData;
    public Image[][] frameImages;
    public int[][] palettes;
    public int frameCount;
    public byte[][] animations;
    private byte[] frames;
    // Only released, never read: the decoder keeps everything in the arrays above.
    public Object pixelData, palette, mask, tileMap, widths, heights, offsets, clipRects, anchors, flips, rowCounts, alphas, extras;

    public void load(byte[] record, int offset, int flag) {
        if (record == null) {
            return;
        }
        int i = offset;
        int count = record[i++] & 0xFF;
        int colours = record[i++] & 0xFF;
        // At least 32 slots, so every index that paletteIndex & 31 yields (0 to 31) is in range;
        // slots past count stay null and colour() then falls back to opaque white.
        palettes = new int[Math.max(32, count)][];
        for (int p = 0; p < count; p++) {
            palettes[p] = new int[colours];
            for (int c = 0; c < colours; c++, i += 4) {
                // Big-endian: bytes FF 80 40 20 give 0xFF804020. With flag 1 the next line halves
                // that to 0xFF402010: the shift moves each channel's low bit into the next
                // channel's top bit, the 0x7F7F7F mask clears those bits, and the alpha is taken
                // unshifted.
                int argb = (record[i] & 0xFF) << 24 | (record[i + 1] & 0xFF) << 16 | (record[i + 2] & 0xFF) << 8 | (record[i + 3] & 0xFF);
                // A night version is the same picture at half brightness.
                palettes[p][c] = flag == 1 ? (argb & 0xFF000000) | ((argb >> 1) & 0x7F7F7F) : argb;
            }
        }
        // Five bytes per frame: width, height, x offset, y offset, style. No length is checked
        // against the record, so a short record throws ArrayIndexOutOfBoundsException here or
        // below.
        frames = new byte[(record[i++] & 0xFF) * 5];
        System.arraycopy(record, i, frames, 0, frames.length);
        i += frames.length;
        animations = new byte[record[i++] & 0xFF][];
        for (int a = 0; a < animations.length; a++) {
            // Four bytes per step: frame, dx, dy, delay.
            animations[a] = new byte[(record[i++] & 0xFF) * 4];
            System.arraycopy(record, i, animations[a], 0, animations[a].length);
            i += animations[a].length;
        }
        // A non-null frameData is what lets drawFrame draw plain rectangles before any images are
        // built.
        data = record;
        frameData = record;
    }

    /** Builds the images of every frame in palette pal; the other arguments mean the whole sprite. */
    public void loadFrame(int pal, int first, int last, int unused) {
        if (frameImages == null) {
            // One slot per palette, indexed like paletteIndex & 31; a pal outside 0 to 31 throws
            // when the images are stored.
            frameImages = new Image[32][];
        }
        Image[] images = new Image[frames.length / 5];
        for (int f = 0; f < images.length; f++) {
            int w = frames[f * 5] & 0xFF, h = frames[f * 5 + 1] & 0xFF;
            // A zero-size frame keeps a null image, which drawFrame skips; createRGBImage rejects
            // a zero width or height.
            if (w == 0 || h == 0) {
                continue;
            }
            int[] rgb = new int[w * h];
            // The colour is fixed when the image is built, so later changes to fadeLevel or
            // grayscale reach these images only after a rebuild.
            int colour = colour(pal, frames[f * 5 + 4]);
            boolean fill = (frames[f * 5 + 4] & 0x10) != 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // An unfilled frame gets a one-pixel outline; its inside stays 0, which with
                    // processAlpha set is fully transparent.
                    if (fill || x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                        rgb[y * w + x] = colour;
                    }
                }
            }
            images[f] = Image.createRGBImage(rgb, w, h, true);
        }
        frameImages[pal] = images;
    }

    private int colour(int pal, int style) {
        // A missing palette, or one with no colours, draws opaque white.
        int[] colours = palettes == null || pal < 0 || pal >= palettes.length ? null : palettes[pal];
        // The index wraps: style nibble 7 with 5 colours picks colour 2.
        int c = colours == null || colours.length == 0 ? 0xFFFFFFFF : colours[(style & 0x0F) % colours.length];
        // 0 means no fade, not black. Each channel scales by fadeLevel / 255 and alpha is kept: at
        // 128 a channel of 200 becomes 100.
        if (fadeLevel > 0) {
            c = (c & 0xFF000000) | (((c >> 16 & 0xFF) * fadeLevel / 255) << 16) | (((c >> 8 & 0xFF) * fadeLevel / 255) << 8) | ((c & 0xFF) * fadeLevel / 255);
        }
        if (grayscale) {
            // Plain average of the three channels: red 255, green 48, blue 0 give grey 101 in
            // each, alpha kept.
            int grey = ((c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF)) / 3;
            c = (c & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
        }
        return c;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        int[] rc = box;
        // No frame means nothing is drawn, clothing parts included.
        if (!measureFrame(rc, frame, x, y, flags, hx, hy)) {
            return;
        }
        int p = paletteIndex & 31;
        // Built images win over the rectangle fallback; the null image of a zero-size frame draws
        // nothing.
        if (frameImages != null && frameImages[p] != null) {
            if (frameImages[p][frame] != null) {
                g.drawImage(frameImages[p][frame], rc[0], rc[1], Graphics.TOP | Graphics.LEFT);
            }
        } else if (frameData != null) {
            g.setColor(colour(p, frames[frame * 5 + 4]));
            if ((frames[frame * 5 + 4] & 0x10) != 0) {
                g.fillRect(rc[0], rc[1], rc[2] - rc[0], rc[3] - rc[1]);
            } else {
                // drawRect covers width + 1 pixels, so one is taken off to stay inside the
                // measured box.
                g.drawRect(rc[0], rc[1], rc[2] - rc[0] - 1, rc[3] - rc[1] - 1);
            }
        }
        // A body frame (style bit 0x20) carries the clothing parts of the actor being drawn: its
        // entries 1-7, each in its own palette, stacked up the body.
        Actor actor = Game.drawingActor;
        // Only the actor's first sprite carries the parts, and a part is never that sprite, so a
        // part never draws parts of its own.
        if ((frames[frame * 5 + 4] & 0x20) != 0 && actor != null && actor.sprites != null && actor.sprites[0] == this) {
            for (int k = 1; k < actor.entryCount && k < 8; k++) {
                Sprite part = Game.sprites[actor.frameIds[k]];
                if (part != null && part != this) {
                    // The part keeps this palette index after the draw.
                    part.paletteIndex = actor.params[k];
                    // Each part is its frame 0 at the same anchor, raised 3 pixels per entry:
                    // entry 3 sits 9 pixels up.
                    part.drawFrame(g, 0, x, y - 3 * k, flags, hx, hy);
                }
            }
        }
    }

    /** Writes the box that drawFrame covers, right and bottom exclusive; false for no frame. */
    public boolean measureFrame(int[] rc, int frame, int x, int y, int flags, int hx, int hy) {
        // The box collapses to the point (x, y), so callers still read defined coordinates.
        if (frames == null || frame < 0 || frame >= frames.length / 5) {
            rc[0] = rc[2] = x;
            rc[1] = rc[3] = y;
            return false;
        }
        int w = frames[frame * 5] & 0xFF, h = frames[frame * 5 + 1] & 0xFF;
        int ox = frames[frame * 5 + 2], oy = frames[frame * 5 + 3];
        // Flag bit 1 mirrors across x, bit 2 across y. With x 50, hx 0, offset 2 and width 8 the
        // box spans 52 to 60; mirrored it spans 40 to 48.
        rc[0] = x - hx + ((flags & 1) != 0 ? -ox - w : ox);
        rc[1] = y - hy + ((flags & 2) != 0 ? -oy - h : oy);
        rc[2] = rc[0] + w;
        rc[3] = rc[1] + h;
        return true;
    }

    // Where step index of animation anim starts in animations[anim], or -1 when there is none.
    private int step(int anim, int index) {
        return animations == null || anim < 0 || anim >= animations.length || index < 0 || index * 4 >= animations[anim].length ? -1 : index * 4;
    }

    public void drawAnimationFrame(Graphics g, int anim, int index, int x, int y, int flags, int hx, int hy) {
        int s = step(anim, index);
        if (s != -1) {
            byte[] a = animations[anim];
            // The step's dx and dy are mirrored by the same flag bits as the frame.
            drawFrame(g, a[s] & 0xFF, x + ((flags & 1) != 0 ? -a[s + 1] : a[s + 1]), y + ((flags & 2) != 0 ? -a[s + 2] : a[s + 2]), flags, hx, hy);
        }
    }

    public void getFrameBounds(int[] rc, int anim, int index, int x, int y, int flags, int hx, int hy) {
        int s = step(anim, index);
        if (s == -1) {
            measureFrame(rc, -1, x, y, flags, hx, hy);
        } else {
            byte[] a = animations[anim];
            measureFrame(rc, a[s] & 0xFF, x + ((flags & 1) != 0 ? -a[s + 1] : a[s + 1]), y + ((flags & 2) != 0 ? -a[s + 2] : a[s + 2]), flags, hx, hy);
        }
    }

    public void drawAnim(Graphics g, int anim, int x, int y, int flags) {
        // Only the first step, unflipped, with no hotspot.
        drawAnimationFrame(g, anim, 0, x, y, flags, 0, 0);
    }

    public void getAnimBounds(int[] rc, int anim, int x, int y) {
        getFrameBounds(rc, anim, 0, x, y, 0, 0, 0);
    }

    public int getFrameCount(int anim) {
        return animations == null || anim < 0 || anim >= animations.length ? 0 : animations[anim].length / 4;
    }

    public int getFrameDelay(int anim, int index) {
        int s = step(anim, index);
        // A missing step reads as delay 0, the same value as a step held for ever.
        return s == -1 ? 0 : animations[anim][s + 3] & 0xFF;
    }

    /** The next one-line draw or measure, or text box, shows only the bytes start to end. */
    public static void setTextRange(int start, int end) {
        // Static, so it applies to whichever sprite draws text next, and is then cleared.
        rangeStart = start;
        rangeEnd = end;
    }

    public void reset() {
        rangeStart = rangeEnd = 0;
        paletteIndex = 0;
    }

    private static byte[] takeRange(byte[] text) {
        int start = 0, end = text == null ? 0 : text.length;
        // Only a non-empty range applies; otherwise the whole text is used.
        if (rangeEnd > rangeStart) {
            // Clamped to the text, so a range running past its end gives a shorter or empty copy.
            start = Math.min(rangeStart, end);
            end = Math.min(rangeEnd, end);
        }
        // Cleared here so a range covers one call only.
        rangeStart = rangeEnd = 0;
        byte[] part = new byte[end - start];
        if (text != null) {
            System.arraycopy(text, start, part, 0, part.length);
        }
        return part;
    }

    private static byte[] bytes(String text) {
        byte[] b = new byte[text.length()];
        for (int i = 0; i < b.length; i++) {
            // Each char keeps only its low 8 bits, so a char above 255 becomes a different byte.
            b[i] = (byte) text.charAt(i);
        }
        return b;
    }

    private static int width(byte[] text, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            // Skips control bytes (marks 1 to 5, '\n') and '^', the same bytes paintLine leaves
            // out, so measured and painted widths agree.
            if ((text[i] & 0xFF) >= 0x20 && text[i] != '^') {
                w += FONT.charWidth((char) (text[i] & 0xFF));
            }
        }
        return w;
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, bytes(text), x, y, anchor);
    }

    public void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        layoutLine(g, takeRange(text), x, y, anchor);
    }

    /** Measures one line as drawText would, setting clipRect and lineWidths, and paints nothing. */
    public void measureText(Graphics g, byte[] text, int x, int y, int anchor) {
        layoutLine(null, takeRange(text), x, y, anchor);
    }

    // Lines end at '\n' and the text at a 0 byte; no word wrap.
    private void layoutLine(Graphics g, byte[] text, int x, int y, int anchor) {
        int end = 0;
        // A text with no 0 byte runs to its array end; an empty text is one line of width 0.
        while (end < text.length && text[end] != 0) {
            end++;
        }
        int lines = 1, widest = 0;
        for (int i = 0, from = 0; i <= end; i++) {
            if (i == end || text[i] == '\n') {
                int w = width(text, from, i);
                lineWidths[(lines - 1) & 15] = w;
                widest = Math.max(widest, w);
                // The final segment adds no line, so "A\n" counts two lines, the second empty.
                if (i < end) {
                    lines++;
                }
                from = i + 1;
            }
        }
        int top = place(y, lines * FONT.getHeight(), anchor, Graphics.TOP, Graphics.BOTTOM, Graphics.VCENTER);
        int left = place(x, widest, anchor, Graphics.LEFT, Graphics.RIGHT, Graphics.HCENTER);
        // Callers read the block's box from clipRect whether or not anything is painted.
        clipRect[0] = left;
        clipRect[1] = top;
        clipRect[2] = left + widest;
        clipRect[3] = top + lines * FONT.getHeight();
        if (g != null) {
            for (int i = 0, from = 0, line = 0; i <= end; i++) {
                if (i == end || text[i] == '\n') {
                    // Each line is aligned on its own, so centred lines of different widths each
                    // centre on x.
                    paintLine(g, text, from, i, place(x, lineWidths[line & 15], anchor, Graphics.LEFT, Graphics.RIGHT, Graphics.HCENTER), top + line * FONT.getHeight());
                    line++;
                    from = i + 1;
                }
            }
        }
    }

    private static int place(int at, int size, int anchor, int start, int end, int centre) {
        if ((anchor & centre) != 0) {
            // Centre is checked before end: at 64 with size 30, centred gives 49.
            return at - size / 2;
        }
        return (anchor & end) != 0 ? at - size : at;
    }

    // The platform font leaves blank rows above its capitals, where the game's own font had its
    // glyphs start at the top of the line; the game clears bands of that height before it draws a
    // new text over an old one, so glyphs are drawn that many rows higher.
    private static int glyphTop = -1;

    private static int glyphTop() {
        if (glyphTop < 0) {
            // A new mutable image starts white, so any pixel that is not white after drawing 'H'
            // in black is ink.
            Image probe = Image.createImage(FONT.charWidth('H'), FONT.getHeight());
            Graphics g = probe.getGraphics();
            g.setColor(0);
            g.setFont(FONT);
            g.drawChar('H', 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] row = new int[probe.getWidth()];
            // The first row with ink is the blank height; it is measured once and cached.
            for (int y = 0; y < probe.getHeight() && glyphTop < 0; y++) {
                probe.getRGB(row, 0, row.length, 0, y, row.length, 1);
                for (int i = 0; i < row.length; i++) {
                    if ((row[i] & 0xFFFFFF) != 0xFFFFFF) {
                        glyphTop = y;
                    }
                }
            }
            // No ink found leaves -1, taken as 0.
            glyphTop = Math.max(0, glyphTop);
        }
        return glyphTop;
    }

    // '^' switches to the alternate palette and back.
    private void paintLine(Graphics g, byte[] text, int from, int to, int x, int y) {
        // Each line starts again from paletteIndex, so a '^' switch does not carry over to the
        // next line.
        int pal = paletteIndex;
        y -= glyphTop();
        g.setFont(FONT);
        for (int i = from; i < to; i++) {
            int c = text[i] & 0xFF;
            if (c == '^') {
                // Flips the lowest bit: palette 2 alternates with 3.
                pal ^= 1;
            } else if (c >= 0x20) {
                // Text always uses colour 0 of the palette.
                g.setColor(colour(pal, 0));
                g.drawChar((char) c, x, y, Graphics.TOP | Graphics.LEFT);
                x += FONT.charWidth((char) c);
            }
        }
    }

    /**
     * Word-wraps text from offset into a w by h box anchored at (x, y) and draws the lines that
     * fit. Returns the offset of the next page, or -1 once the end of the text has been drawn.
     */
    public int drawTextBox(Graphics g, byte[] text, int offset, int x, int y, int w, int h, int anchor) {
        byte[] all = takeRange(text);
        int end = 0;
        while (end < all.length && all[end] != 0) {
            end++;
        }
        // The marks of the text drawn last tell the message box's close what to keep: 1 and 2
        // bound the span its speaker repeats (counters[1..2]), 3 and 4 the span the reminder
        // shows (timers[1..2]), each pair counted up to 2 in counters[3] and timers[0]; 5 keeps
        // it as the last message (keepLastMessage).
        Game.counters[3] = Game.timers[0] = 0;
        Game.keepLastMessage = false;
        // The marks are reset and scanned on every call, later pages included, over the whole text
        // and not only the page drawn.
        for (int m = 0; m < end; m++) {
            switch (all[m]) {
                case 1:
                    // The span starts just after mark 1 and ends at mark 2 itself, so neither mark
                    // is in it; offsets are within the ranged copy and stored as short.
                    Game.counters[1] = (short) (m + 1);
                    Game.counters[3]++;
                    break;
                case 2:
                    Game.counters[2] = (short) m;
                    Game.counters[3]++;
                    break;
                case 3:
                    Game.timers[1] = (short) (m + 1);
                    Game.timers[0]++;
                    break;
                case 4:
                    Game.timers[2] = (short) m;
                    Game.timers[0]++;
                    break;
                case 5:
                    Game.keepLastMessage = true;
                    break;
                default:
                    break;
            }
        }
        // At least one line, even when h is less than the font height.
        int maxLines = Math.max(1, h / FONT.getHeight());
        int[] starts = new int[maxLines + 1];
        int[] ends = new int[maxLines];
        int lines = 0, i = Math.max(0, offset);
        while (lines < maxLines && i < end) {
            int lineEnd = i, lastSpace = -1;
            while (lineEnd < end && all[lineEnd] != '\n') {
                if (all[lineEnd] == ' ') {
                    lastSpace = lineEnd;
                }
                // A line always takes at least one character, even one wider than w. An
                // overflowing line breaks at its last space after the line start; with none it
                // breaks before the character that overflowed.
                if (width(all, i, lineEnd + 1) > w && lineEnd > i) {
                    if (lastSpace > i) {
                        lineEnd = lastSpace;
                    }
                    break;
                }
                lineEnd++;
            }
            starts[lines] = i;
            ends[lines++] = lineEnd;
            // Skips the one space or '\n' at the break: "AB CD" broken at index 2 resumes at 3.
            i = lineEnd < end && (all[lineEnd] == '\n' || all[lineEnd] == ' ') ? lineEnd + 1 : lineEnd;
        }
        int top = place(y, lines * FONT.getHeight(), anchor, Graphics.TOP, Graphics.BOTTOM, Graphics.VCENTER);
        for (int l = 0; l < lines; l++) {
            int lw = width(all, starts[l], ends[l]);
            paintLine(g, all, starts[l], ends[l], place(x, lw, anchor, Graphics.LEFT, Graphics.RIGHT, Graphics.HCENTER), top + l * FONT.getHeight());
        }
        // An offset at or past the end draws nothing and returns -1.
        return i >= end ? -1 : i;
    }
}
