package com.selreto.roadwarrior;

/**
 * A VPN profile as the engine runs it: a name, the whole OpenVPN config text and the alias of the
 * client certificate's key.
 */
public class VpnProfile {

    public String mName;

    /** The complete OpenVPN config. */
    public String ConfigFile;

    /** The certificate id, used as the key alias in the Android KeyStore and in SecureData. */
    public String mAlias;

    public VpnProfile(String name) {
        mName = name;
    }

    /**
     * Quotes a value for an OpenVPN config line: values with white space, quotes, backslashes or
     * comment characters are put in double quotes with backslashes and double quotes escaped.
     */
    public static String openVpnEscape(String unescaped) {
        if (unescaped == null)
            return null;
        String escapedString = unescaped.replace("\\", "\\\\");
        escapedString = escapedString.replace("\"", "\\\"");
        escapedString = escapedString.replace("\n", "\\n");

        if (escapedString.equals(unescaped) && !unescaped.contains(" ") && !unescaped.contains("#")
                && !unescaped.contains(";") && !unescaped.contains("'") && !unescaped.contains("\t")
                && !unescaped.isEmpty())
            return unescaped;
        else
            return '"' + escapedString + '"';
    }
}
