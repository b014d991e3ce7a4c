package app.util4;

/**
 * Splits a SIP address such as {@code "Jane Doe" <sip:1001@pbx.example>} into its display name
 * (primary) and its user part (secondary); a part the address lacks stays null.
 */
public class SipAddressParser {

    public static class ParsedAddress {
        public String primary;
        public String secondary;
    }

    public static ParsedAddress parse(String address) {
        ParsedAddress parsed = new ParsedAddress();
        String uri = address.trim();
        int open = uri.indexOf('<');
        if (open >= 0) {
            parsed.primary = uri.substring(0, open).replace("\"", "").trim();
            int close = uri.indexOf('>', open);
            uri = uri.substring(open + 1, close > open ? close : uri.length());
        }
        int colon = uri.indexOf(':');
        if (uri.startsWith("sip")) {
            uri = uri.substring(colon + 1);
        }
        int at = uri.indexOf('@');
        parsed.secondary = at >= 0 ? uri.substring(0, at) : uri;
        return parsed;
    }
}
