/**
 * Turns raw key codes into game actions through the shared ResourceLoader.keyPairs table, which
 * holds alternating key code and action entries, and passes each press or release to the
 * subclass's onKeyAction. bindKey and actionToKey read and change the same table, so a rebinding
 * takes effect on the next key event.
 */
public abstract class KeyBindings extends Entity {
    public abstract void onKeyAction(int action, boolean pressed);

    /**
     * A pair matches if its stored code equals either the key code or its negation. With no table
     * or no match the result is -1, and onKeyAction still receives that -1.
     */
    private static int keyToAction(int keyCode) {
        if (ResourceLoader.keyPairs != null) {
            int negCode = -keyCode;
            for (int i = 0; i < ResourceLoader.keyPairs.length; i += 2) {
                if (keyCode != ResourceLoader.keyPairs[i] && negCode != ResourceLoader.keyPairs[i]) continue;
                return ResourceLoader.keyPairs[i + 1];
            }
        }
        return -1;
    }

    /**
     * Only the first pair holding this action gets the new key. The result is false when the table
     * is absent or has no such action.
     */
    public static boolean bindKey(int keyCode, int action) {
        if (ResourceLoader.keyPairs != null) {
            for (int i = 1; i < ResourceLoader.keyPairs.length; i += 2) {
                if (action != ResourceLoader.keyPairs[i]) continue;
                ResourceLoader.keyPairs[i - 1] = keyCode;
                return true;
            }
        }
        return false;
    }

    public static int actionToKey(int action) {
        if (ResourceLoader.keyPairs != null) {
            for (int i = 1; i < ResourceLoader.keyPairs.length; i += 2) {
                if (action != ResourceLoader.keyPairs[i]) continue;
                return ResourceLoader.keyPairs[i - 1];
            }
        }
        return -1;
    }

    public void keyPressed(int keyCode) {
        // Key code 0 is ignored on press but still reported on release.
        if (keyCode == 0) {
            return;
        }
        this.onKeyAction(KeyBindings.keyToAction(keyCode), true);
    }

    public void keyReleased(int keyCode) {
        this.onKeyAction(KeyBindings.keyToAction(keyCode), false);
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }
}
