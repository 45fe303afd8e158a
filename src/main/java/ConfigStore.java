public abstract class ConfigStore extends UrlLauncher {

    public static void setConfig(String a, String b) {
        String sa = checkString(a);
        String sb = checkString(b);

        // Changes the stored pair only when at least one value differs by reference or by equals,
        // and null matches only null.
        if ((sa != MidletHolder.resourcePath && (sa == null || !sa.equals(MidletHolder.resourcePath)))
                || (sb != MidletHolder.sourceName && (sb == null || !sb.equals(MidletHolder.sourceName)))) {
            MidletHolder.resourcePath = sa;
            MidletHolder.sourceName = sb;
        }
    }

    private static String checkString(String s) {
        // Both branches return s unchanged.
        if (s != null && s.length() != 0) {
            return s;
        } else {
            return s;
        }
    }
}
