import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas
        implements Runnable {

    private static final int SPRITE_CACHE_SIZE = 306,
            MAX_WIDGETS = 64;
    public static long lastFrameTime,
            frameDuration;

    public static int chapterId;
    public static Sprite[] sprites = new Sprite[SPRITE_CACHE_SIZE];
    public static Actor[] animations = new Actor[MAX_WIDGETS];
    public static byte[] entityIndex = new byte[MAX_WIDGETS];
    public static byte[] flagsB = new byte[64];
    public static int frameIndex;
    public static byte[][] pairBuffers = new byte[2][];
    public static Actor currentAnimation = null;
    public static int effectFlags;
    public static boolean paused;
    public static int selectedIndex = -1;
    public static int commandType;
    public static int energy;
    public static int backgroundColor;
    public static int dragCount;
    public static byte[] cursorData = new byte[2];
    public static short[] timers = new short[6];
    public static byte[] entityStates = new byte[20];
    public static int cameraX;
    public static int clock2;
    public static int currentLevel;
    public static int currentFlags;
    public static int bestScore;
    public static byte[] charSheetA;
    public static short[][] entityRecords = new short[47][3];
    public static byte[][] dataBlocks = new byte[3][];
    public static int[] clock = new int[2];
    public static int bonusCount = 0;
    public static byte[] separatorBytes = new byte[]{33};
    public static byte blinkPhase = 0;
    public static int maxItems = MAX_WIDGETS;
    public static int alternateSet;
    public static int[][] cameraBounds2 = new int[3][2];
    // string tables, one per cache slot
    private static byte[][][] animationStore = new byte[13][][];
    public static String lastResourcePath;
    public static int bonusTimer;
    public static int nextResourceIndex;
    public static int[] resourceOffsets;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    public static int[] loadProgress = new int[33];
    public static MediaPlayerThread loader;
    public static ByteArrayInputStream[] preloadStreams = new ByteArrayInputStream[33];
    public static boolean soundEnabled = true;
    public static long idleTimer = 0;

    private static void activateItem(int index) {
        int offset = 0;

        openResource("/rs0", true);

        byte[] l = resourceData[index];

        currentLevel = l[offset++];

        backgroundColor = l[offset++] & 0xFF;

        dragCount = readInt(l, offset);
        offset += 4;

        energy = l[offset++] & 0xFF;

        currentFlags = readInt(l, offset);
        offset += 4;

        bestScore = readInt(l, offset);
        offset += 4;

        cameraX = l[offset++];
        bonusCount = l[offset++];
        alternateSet = l[offset++];
        maxItems = l[offset++];

        System.arraycopy(l, offset, entityStates, 0, entityStates.length);
        offset += entityStates.length;

        System.arraycopy(l, offset, dataBlocks[0], 0, dataBlocks[0].length);
        offset += dataBlocks[0].length;

        for (int i = 0; i < 2; ++i) {
            clock[i] = readInt(l, offset);
            offset += 4;
        }

        System.arraycopy(l, offset, dataBlocks[1], 0, dataBlocks[1].length);
        offset += dataBlocks[1].length;

        System.arraycopy(l, offset, dataBlocks[2], 0, dataBlocks[2].length);
        offset += dataBlocks[2].length;

        // skip the charSheetA slice and the separatorBytes block
        offset += 12;

        offset++;
        offset += 12;

        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 2; ++j) {
                cameraBounds2[i][j] = readInt(l, offset);
                offset += 4;
            }
        }

        for (int i = 0; i < 6; ++i) {
            timers[i] = readShort(l, offset);
            offset += 2;
        }

        for (int i = 0; i < 47; ++i) {
            for (int j = 0; j < 3; ++j) {
                entityRecords[i][j] = readShort(l, offset);
                offset += 2;
            }
        }

        for (int i = 0; i < 2; ++i) {
            cursorData[i] = l[offset++];
        }

        // skip chapterId
        offset++;
        clock2 = readInt(l, offset);

        closeResource();
    }

    private static void syncRecordStore(boolean asSave) {
        final int SAVE_RS_MAX_RECORD_SIZE = 471;
        int offset = 0;

        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("campus", true);
            RecordEnumeration recordEnumeration = rs.enumerateRecords(null, null, false);

            if (asSave) {
                byte[] l = new byte[SAVE_RS_MAX_RECORD_SIZE];

                l[offset++] = (byte) currentLevel;
                l[offset++] = (byte) backgroundColor;
                offset = writeInt(l, offset, dragCount);
                l[offset++] = (byte) energy;
                offset = writeInt(l, offset, currentFlags);
                offset = writeInt(l, offset, bestScore);
                l[offset++] = (byte) cameraX;
                l[offset++] = (byte) bonusCount;
                l[offset++] = (byte) alternateSet;
                l[offset++] = (byte) maxItems;

                System.arraycopy(entityStates, 0, l, offset, entityStates.length);
                offset += entityStates.length;

                System.arraycopy(dataBlocks[0], 0, l, offset, dataBlocks[0].length);
                offset += dataBlocks[0].length;

                for (int i = 0; i < 2; ++i) {
                    offset = writeInt(l, offset, clock[i]);
                }

                System.arraycopy(dataBlocks[1], 0, l, offset, dataBlocks[1].length);
                offset += dataBlocks[1].length;

                System.arraycopy(dataBlocks[2], 0, l, offset, dataBlocks[2].length);
                offset += dataBlocks[2].length;

                System.arraycopy(charSheetA, bonusCount * 6 * 2, l, offset, 12);
                offset += 12;

                l[offset++] = (byte) separatorBytes.length;
                System.arraycopy(separatorBytes, 0, l, offset, separatorBytes.length);
                offset += 12;

                for (int i = 0; i < 3; ++i) {
                    for (int j = 0; j < 2; ++j) {
                        offset = writeInt(l, offset, cameraBounds2[i][j]);
                    }
                }

                for (int i = 0; i < 6; ++i) {
                    offset = writeShort(l, offset, timers[i]);
                }

                for (int i = 0; i < 47; ++i) {
                    for (int j = 0; j < 3; ++j) {
                        offset = writeShort(l, offset, entityRecords[i][j]);
                    }
                }

                for (int i = 0; i < 2; ++i) {
                    l[offset++] = cursorData[i];
                }

                l[offset++] = (byte) chapterId;
                offset = writeInt(l, offset, clock2);

                l[offset] = blinkPhase;

                if (recordEnumeration.hasNextElement()) {
                    rs.setRecord(recordEnumeration.nextRecordId(), l, 0, l.length);
                } else {
                    rs.addRecord(l, 0, l.length);
                }
            } else {
                if (recordEnumeration.hasNextElement()) {
                    byte[] l = rs.getRecord(recordEnumeration.nextRecordId());

                    currentLevel = l[offset++];
                    backgroundColor = l[offset++] & 0xFF;
                    dragCount = readInt(l, offset);
                    offset += 4;

                    energy = l[offset++] & 0xFF;
                    currentFlags = readInt(l, offset);
                    offset += 4;

                    bestScore = readInt(l, offset);
                    offset += 4;

                    cameraX = l[offset++];
                    bonusCount = l[offset++];
                    alternateSet = l[offset++];
                    maxItems = l[offset++];

                    System.arraycopy(l, offset, entityStates, 0, entityStates.length);
                    offset += entityStates.length;

                    System.arraycopy(l, offset, dataBlocks[0], 0, dataBlocks[0].length);
                    offset += dataBlocks[0].length;

                    for (int i = 0; i < 2; ++i) {
                        clock[i] = readInt(l, offset);
                        offset += 4;
                    }

                    System.arraycopy(l, offset, dataBlocks[1], 0, dataBlocks[1].length);
                    offset += dataBlocks[1].length;

                    System.arraycopy(l, offset, dataBlocks[2], 0, dataBlocks[2].length);
                    offset += dataBlocks[2].length;

                    System.arraycopy(l, offset, charSheetA, bonusCount * 6 * 2, 12);
                    offset += 12;

                    separatorBytes = new byte[l[offset++]];
                    System.arraycopy(l, offset, separatorBytes, 0, separatorBytes.length);
                    offset += 12;

                    for (int i = 0; i < 3; ++i) {
                        for (int j = 0; j < 2; ++j) {
                            cameraBounds2[i][j] = readInt(l, offset);
                            offset += 4;
                        }
                    }

                    for (int i = 0; i < 6; ++i) {
                        timers[i] = readShort(l, offset);
                        offset += 2;
                    }

                    for (int i = 0; i < 47; ++i) {
                        for (int j = 0; j < 3; ++j) {
                            entityRecords[i][j] = readShort(l, offset);
                            offset += 2;
                        }
                    }

                    for (int i = 0; i < 2; ++i) {
                        cursorData[i] = l[offset++];
                    }

                    chapterId = l[offset++];
                    clock2 = readInt(l, offset);

                    offset += 4;

                    // blinkPhase
                    blinkPhase = l[offset];
                } else {
                    resetGame();
                }
            }

            recordEnumeration.destroy();
        } catch (Exception ex) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    private static void loadStringTable(int cachePos, byte[] pack) {
        if (animationStore[cachePos] != null) {
            return;
        }

        int offset = 0,
                l;

        // strings count
        short c = readShort(pack, 0);
        offset += 2;

        animationStore[cachePos] = new byte[c][];

        for (int i = 0; i < c; ++i) {
            // count string size (zero-terminated)
            for (l = 0; pack[offset + l] != '\u0000'; ++l) {
            }

            animationStore[cachePos][i] = new byte[l];
            System.arraycopy(pack, offset, animationStore[cachePos][i], 0, l);
            offset += l + 1;
        }
    }

    private static void loadLevelData(int cachePos) {
        if (animationStore[cachePos] == null) {
            return;
        }

        for (int i = 0; i < animationStore[cachePos].length; ++i) {
            animationStore[cachePos][i] = null;
        }

        animationStore[cachePos] = null;
    }

    private static String getTableString(int set, int id) {
        if (id < 0 || id >= animationStore[set].length) {
            return "";
        }

        return new String(animationStore[set][id]);
    }

    public static byte[] getSpriteData(int set, int id) {
        return animationStore[set][id];
    }

    private static int writeShort(byte[] l, int offset, short i) {
        l[offset++] = (byte) (i & 255);
        l[offset++] = (byte) (i >>> 8 & 255);

        return offset;
    }

    public static short readShort(byte[] l, int offset) {
        return (short) ((l[offset++] & 255) | (l[offset] & 255) << 8);
    }

    private static int writeInt(byte[] l, int offset, int i) {
        l[offset++] = (byte) (i & 255);
        l[offset++] = (byte) (i >>> 8 & 255);
        l[offset++] = (byte) (i >>> 16 & 255);
        l[offset++] = (byte) (i >>> 24 & 255);

        return offset;
    }

    public static int readInt(byte[] l, int offset) {
        return
                (l[offset++] & 255)
                | (l[offset++] & 255) << 8
                | (l[offset++] & 255) << 16
                | (l[offset] & 255) << 24;
    }

    private static long readLong(byte[] l, int offset) {
        long v = 0;

        for (int i = 0; i < 8; ++i) {
            v |= (long) (l[offset++] & 255) << (8 * i);
        }

        return v;
    }

    public static boolean openResource(String path, boolean cacheAll) {
        // a path that failed to open last time is not retried
        if (path.equals(lastResourcePath)) {
            return false;
        }

        // close the current resource if opened
        closeResource();

        try {
            resourceStream = ("a").getClass().getResourceAsStream(path);

            // records count
            bonusTimer = resourceStream.read() & 255;
            bonusTimer += (resourceStream.read() & 255) << 8;

            resourceOffsets = new int[bonusTimer];

            for (int i = 0; i < bonusTimer; ++i) {
                resourceOffsets[i] = resourceStream.read() & 255;
                resourceOffsets[i] += (resourceStream.read() & 255) << 8;
                resourceOffsets[i] += (resourceStream.read() & 255) << 16;
                resourceOffsets[i] += (resourceStream.read() & 255) << 24;
            }

            if (cacheAll) {
                resourceData = new byte[bonusTimer][];

                for (int i = 0; i < bonusTimer - 1; ++i) {
                    int l = resourceOffsets[i + 1] - resourceOffsets[i];

                    if (l > 0) {
                        resourceData[i] = new byte[l];
                        resourceStream.read(resourceData[i]);
                    }
                }

                resourceStream.close();
                resourceStream = null;
            } else {
                nextResourceIndex = 0;
            }

            return true;
        } catch (Exception ex) {
        }

        lastResourcePath = path;
        System.gc();

        return false;
    }

    public static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception ex) {
            }
        }

        lastResourcePath = null;
        resourceOffsets = null;
        resourceData = null;
        bonusTimer = 0;

        System.gc();
    }

    public static byte[] readResource(int index) {
        // check if we have any records
        if (index < 0 || index >= bonusTimer - 1) {
            return null;
        }

        // record size
        int l = resourceOffsets[index + 1] - resourceOffsets[index];

        if (l == 0) {
            return null;
        }

        if (resourceData == null) {
            byte[] ret = null;

            try {
                // the stream only reads forward
                if (index < nextResourceIndex) {
                    return null;
                }

                int skip = resourceOffsets[index] - resourceOffsets[nextResourceIndex];

                if (skip > 0) {
                    resourceStream.skip(skip);
                }

                ret = new byte[l];
                resourceStream.read(ret);

                nextResourceIndex = index + 1;
            } catch (Exception ex) {
            }

            System.gc();

            return ret;
        }

        return resourceData[index];
    }

    public static int absValue(int i) {
        return (i >= 0) ? i : -i;
    }

    public static int signum(int i) {
        return (i >= 0) ? 1 : -1;
    }

    private static void loadObject(int index, int progress) {
        if (preloadStreams[index] != null) {
            return;
        }

        try {
            loadProgress[index] = progress;

            byte[] l = resourceData[index];
            if (l == null) {
                preloadStreams[index] = null;
            } else {
                preloadStreams[index] = new ByteArrayInputStream(l);
            }
        } catch (Exception ex) {
        }

        System.gc();

        loader = new MediaPlayerThread();
        new Thread(loader).start();
    }

    private static boolean isLoaderIdle() {
        return MediaPlayerThread.isPlaying();
    }

    public static void playAnimation(int index) {
        if (!soundEnabled || index < 0 || index >= 33) {
            return;
        }

        long lastActionDelta = System.currentTimeMillis() - idleTimer;

        if (lastActionDelta < 1000) {
            return;
        }

        if (isLoaderIdle()) {
            return;
        }

        if (loader != null) {
            MediaPlayerThread.requestTrack(index);
        }
    }

    public static void stopLoader() {
        if (loader != null) {
            MediaPlayerThread.stopPlayer();
        }
    }

    private static void releasePreload(int index) {
        try {
            if (!soundEnabled) {
                return;
            }

            if (preloadStreams[index] != null) {
                preloadStreams[index] = null;
                System.gc();
            }
        } catch (Exception ex) {
        }
    }

}
