/**
 * Asks the platform to open a URL; if the request does not throw, the MIDlet is destroyed and true
 * is returned.
 */
public abstract class UrlLauncher
extends MidletHolder {
    public final boolean launchUrl(String url) {
        boolean launched = false;
        try {
            this.midlet.platformRequest(url);
        }
        catch (Exception e) {
            return launched;
        }
        this.midlet.destroyApp(true);
        launched = true;
        return launched;
    }
}
