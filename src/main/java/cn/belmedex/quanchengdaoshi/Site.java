/*
 * Reduces links to their http(s) origin and checks that other links stay on that origin.
 */
package cn.belmedex.quanchengdaoshi;

import java.net.URI;

final class Site {
    // scheme://host[:port] of an http(s) link, else null
    static String origin(String url) {
        try {
            URI uri = new URI(url);
            // A scheme-less link such as //host/x has a host but no scheme, so this throws and the
            // catch returns null.
            if (uri.getHost() == null || !uri.getScheme().matches("(?i)https?")) return null;
            return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        } catch (Exception e) { return null; }
    }
    static String startUrl(String origin) { return origin + "/"; }
    static boolean updateLinkAllowed(String url, String origin) { return origin.equals(origin(url)); }
}
