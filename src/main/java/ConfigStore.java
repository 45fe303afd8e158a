public abstract class ConfigStore extends UrlLauncher {

    public static void setConfig(String a, String b) {
        String sa = checkString(a);
        String sb = checkString(b);

        // Changes the stored pair only when at least one value differs by reference or by equals,
        // and null matches only null.
        if ((sa != MidletHolder.configA && (sa == null || !sa.equals(MidletHolder.configA)))
                || (sb != MidletHolder.configB && (sb == null || !sb.equals(MidletHolder.configB)))) {
            MidletHolder.configA = sa;
            MidletHolder.configB = sb;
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
