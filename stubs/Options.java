import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the "More Games" cross-promotion service, an outside ad service that is not rebuilt.
 * It shows the text it is given and one link. The link's address comes from the MIDlet attribute
 * MoreGames-URL; without that attribute the service is off and the main menu hides its entry.
 */
public final class Options {

    public static final String URL_ATTRIBUTE = "MoreGames-URL";

    public static boolean enabled;
    public static boolean showHidden;
    public static boolean sfxOn;
    public static boolean paused;
    public static String url;
    public static Object activeDialog;
    private static String message = "";

    public void load() {
        String address = GloftCANI.instance.getAppProperty(URL_ATTRIBUTE);
        enabled = showHidden = sfxOn = address != null;
        paused = true;
    }

    public static void showMessage(String text) {
        message = text;
    }

    /** Back (26) leaves; select (25) picks the link, which makes the game quit and open it. */
    public static boolean handleKey(int key) {
        if (key == 25) {
            url = GloftCANI.instance.getAppProperty(URL_ATTRIBUTE);
            activeDialog = url;
        }
        return key == 26;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        g.drawString(message, 64, 40, Graphics.TOP | Graphics.HCENTER);
        g.drawString("More Games", 64, 80, Graphics.TOP | Graphics.HCENTER);
    }
}
