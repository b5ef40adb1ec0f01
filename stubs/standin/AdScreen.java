// Stand-in for the device screen and the user in front of it. The ad-network stand-ins put the
// full-screen ad they show here; whoever plays the user (the example, a test) clicks it, watches
// its video to the end and closes it, and the network's stand-in turns that into its own callbacks.
package standin;

public final class AdScreen {

    /** A full-screen ad as its network draws it. */
    public interface Ad {
        void onClick();

        /** The ad's video played to its end. */
        void onVideoEnd();

        void onClose();
    }

    private static Ad current;

    private AdScreen() {}

    /** Puts the ad on screen; false while another ad covers the screen. */
    public static synchronized boolean show(Ad ad) {
        if (current != null) return false;
        current = ad;
        return true;
    }

    /** Takes the ad off screen without the user closing it (its network released it). */
    public static synchronized void remove(Ad ad) {
        if (current == ad) current = null;
    }

    public static void click() {
        Ad ad = current;
        if (ad != null) ad.onClick();
    }

    public static void watchToEnd() {
        Ad ad = current;
        if (ad != null) ad.onVideoEnd();
    }

    public static void close() {
        Ad ad;
        synchronized (AdScreen.class) {
            ad = current;
            current = null;
        }
        if (ad != null) ad.onClose();
    }
}
