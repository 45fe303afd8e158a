/**
 * Replaces both MidletHolder softkey labels together when either new label differs from the stored
 * one. It compares by reference first and then by equals, so null matches null; checkString passes
 * each label through unchanged.
 */
public abstract class ConfigStore extends UrlLauncher {

    public static void setSoftkeyLabels(String rightLabel, String leftLabel) {
        String sa = checkString(rightLabel);
        String sb = checkString(leftLabel);

        if ((sa != MidletHolder.rightSoftkeyLabel && (sa == null || !sa.equals(MidletHolder.rightSoftkeyLabel)))
                || (sb != MidletHolder.leftSoftkeyLabel && (sb == null || !sb.equals(MidletHolder.leftSoftkeyLabel)))) {
            MidletHolder.rightSoftkeyLabel = sa;
            MidletHolder.leftSoftkeyLabel = sb;
        }
    }

    private static String checkString(String s) {
        if (s != null && s.length() != 0) {
            return s;
        } else {
            return s;
        }
    }
}
