/*
 * Decides what to do with a URI opened from the web view or from outside, using host and scheme
 * allow-lists and ordered deep-link routes read from JSON. decide checks, in order, for blocked
 * schemes, the host rules for web links, and the scheme rules for other links. Interactive web
 * links stop there. Other links then go through the routes, where the first match wins and its
 * path parameters are copied into the destination. Anything else falls back to the web view for
 * allowed web hosts, or to the "ignore" decision.
 */
package app.main;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UrlPolicy {
    /**
     * Checked before any allow-list, so these schemes are ignored even if allowedSchemes lists
     * them.
     */
    public static final String[] blockedSchemes = new String[]{"javascript", "data", "file", "content", "intent"};
    public final HashSet<String> allowedHosts = new HashSet();
    public final HashSet<String> httpsOnlyHosts = new HashSet();
    public final HashSet<String> allowedSchemes = new HashSet();
    public final ArrayList<DeepLinkRule> routes = new ArrayList();
    public final long duplicateWindowMs;
    public final boolean enabled;
    public String lastUrl = "";
    public long lastTimestamp;

    public static DeepLinkMatch ignoreDecision() {
        return new DeepLinkMatch(false, true, "ignore", "", false, "home", false, false);
    }

    public UrlPolicy(JSONObject configuration) {
        this.enabled = configuration.optBoolean("enabled", false);
        // Defaults to 2000 milliseconds when the key is missing.
        this.duplicateWindowMs = configuration.optLong("duplicateWindowMs", 2000);
        addLowercaseValues(configuration.optJSONArray("allowedHosts"), this.allowedHosts);
        addLowercaseValues(configuration.optJSONArray("httpsOnlyHosts"), this.httpsOnlyHosts);
        addLowercaseValues(configuration.optJSONArray("allowedSchemes"), this.allowedSchemes);
        // With the default set, every non-web scheme is ignored, because allowedSchemes is
        // consulted only for schemes other than http and https.
        if (this.allowedSchemes.isEmpty()) {
            this.allowedSchemes.add("https");
        }
        JSONArray routePayloads = configuration.optJSONArray("routes");
        if (routePayloads != null) {
            for (int index = 0; index < routePayloads.length(); index++) {
                JSONObject routePayload = routePayloads.optJSONObject(index);
                // Routes are enabled unless marked otherwise, entries that are not objects are
                // skipped, and list order is kept, so earlier routes take priority.
                if (routePayload != null && routePayload.optBoolean("enabled", true)) {
                    this.routes.add(new DeepLinkRule(routePayload));
                }
            }
        }
    }

    public static void addLowercaseValues(JSONArray source, HashSet<String> target) {
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                // " Example.COM " is stored as "example.com"; blank entries are dropped, so an
                // empty string never enters a set.
                String value = source.optString(index, "").trim().toLowerCase(Locale.ROOT);
                if (!value.isEmpty()) {
                    target.add(value);
                }
            }
        }
    }

    public final DeepLinkMatch decide(Uri uri, String trigger) {
        if (uri == null) {
            return ignoreDecision();
        }
        String uriString = uri.toString();

        String scheme;
        // A URI with no scheme gets "", which no set can contain, so such URIs end in the ignore
        // decision.
        if (uri.getScheme() == null) scheme = "";
        else scheme = uri.getScheme().toLowerCase(Locale.ROOT);

        for (String blockedScheme : blockedSchemes) {
            if (blockedScheme.equals(scheme)) {
                return ignoreDecision();
            }
        }

        // Only the WebViewClick trigger counts as interactive; any other trigger, including null,
        // does not.
        boolean interactive = "WebViewClick".equals(trigger);
        boolean web = "http".equals(scheme) || "https".equals(scheme),
                hostMatched;

        String host;
        if (uri.getHost() == null) host = "";
        else host = uri.getHost().toLowerCase(Locale.ROOT);

        if (web) {
            // An interactive link to a host that is not allowed gets a "policy" decision with
            // fallback "browser"; a non-interactive one is ignored.
            if (!isAllowedHost(host)) {
                return interactive
                    ? new DeepLinkMatch(false, false, "policy", uriString, false, "browser", false, false)
                    : ignoreDecision();
            }
            if ("http".equals(scheme) && httpsOnlyHosts.contains(host)) {
                return ignoreDecision();
            }
            // Interactive links to allowed hosts open in the web view right away, and routes are
            // not consulted for them.
            if (interactive) return new DeepLinkMatch(true, false, "webview", uriString, false, "webview", true, false);
        } else if (!allowedSchemes.contains(scheme)) {
            return ignoreDecision();
        }
        // With routing off or no routes, only non-interactive web links reach the web view;
        // custom-scheme links are ignored.
        if (!enabled || routes.isEmpty()) {
            return web && isAllowedHost(host) && !interactive
                ? new DeepLinkMatch(true, false, "webview", uriString, false, "webview", false, false)
                : ignoreDecision();
        }

        String path = uri.getPath();
        // Normalizes the path before matching: an empty path becomes "/", and "/shop/item/"
        // becomes "/shop/item", but "/" itself is kept.
        if (path == null || path.isEmpty()) path = "/";
        else if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);

        for (DeepLinkRule rule : routes) {
            String ruleScheme = rule.scheme;
            String destinationType = rule.destinationType;
            ArrayList<String> parameters = rule.paramNames;
            String ruleHost = rule.host;
            // The rule scheme must equal the lowercased URI scheme exactly.
            if (!ruleScheme.equals(scheme)) {
                continue;
            }
            if (web) {
                // Web links need the same host, unless the rule leaves its host empty.
                if (!(ruleHost.isEmpty() || host.equals(ruleHost))) {
                    continue;
                }
            } else if (!(ruleHost.isEmpty() || "open".equals(ruleHost) || host.isEmpty() || host.equals(ruleHost))) {
                continue;
            }
            Matcher matcher = rule.pathPattern.matcher(path);
            // matches() needs the whole normalized path to fit the pattern, not just a prefix.
            if (matcher.matches()) {
                String destinationPath = rule.destinationPath == null ? "/" : rule.destinationPath;
                for (int index = 0; index < parameters.size(); index++) {
                    // Parameter i takes capture group i+1, and missing or null groups become "".
                    // With a captured "42" and a parameter named id, "/p/{id}" becomes "/p/42".
                    String value = matcher.groupCount() > index ? matcher.group(index + 1) : "";
                    destinationPath = destinationPath.replace("{" + parameters.get(index) + "}", value == null ? "" : value);
                }
                // These destination types build no native URL and return an empty string in that
                // slot.
                boolean requiresCompatibility = "home".equals(destinationType) || "ignore".equals(destinationType) || "notFound".equals(destinationType);
                String nativeUrl = "";
                if (!requiresCompatibility) {
                    String targetScheme;
                    if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) targetScheme = "https";
                    else targetScheme = uri.getScheme();

                    if (destinationPath == null || destinationPath.isEmpty()) destinationPath = "/";
                    if (!destinationPath.startsWith("/")) destinationPath = "/" + destinationPath;
                    Uri.Builder builder = new Uri.Builder().scheme(targetScheme)
                            .authority(host == null || host.isEmpty() ? uri.getHost() : host)
                            .path(destinationPath);
                    // The query is copied in its encoded form only when the rule asks to keep it.
                    if (rule.preserveQuery && uri.getQuery() != null) {
                        builder.encodedQuery(uri.getEncodedQuery());
                    }
                    nativeUrl = builder.build().toString();
                }
                // Interactive web links already returned above, so this flag can be true only for
                // interactive custom-scheme links routed to the web view.
                hostMatched = interactive && "webview".equals(destinationType);
                return new DeepLinkMatch(true, false, rule.destinationType, nativeUrl, rule.authenticationRequired, rule.fallback, hostMatched, "browser".equals(rule.destinationType));
            }
        }
        // When no route matches, the result is the same as with routing off.
        return web && isAllowedHost(host) && !interactive
            ? new DeepLinkMatch(true, false, "webview", uriString, false, "webview", false, false)
            : ignoreDecision();
    }

    /**
     * Accepts the listed host and any subdomain. The dot in the suffix test means
     * "shop.example.com" matches "example.com" but "badexample.com" does not.
     */
    public final boolean isAllowedHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        for (String allowedHost : allowedHosts) {
            if (host.equals(allowedHost) || host.endsWith("." + allowedHost)) {
                return true;
            }
        }
        return false;
    }

}
