/*
 * Builds one deep-link routing rule from a JSON object into final fields, filling a default for
 * every key that is absent. The scheme and host are lower-cased, the path regex is compiled once,
 * and the destination sub-object supplies the destination type, the path and whether the query is
 * kept. The rule holds no logic of its own; other code compares an incoming link against these
 * fields.
 */
package app.main;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeepLinkRule {
    public final String scheme;
    public final String host;
    public final Pattern pathPattern;
    public final ArrayList paramNames;
    public final String destinationType;
    public final String destinationPath;
    public final boolean preserveQuery;
    public final boolean authenticationRequired;
    public final String fallback;

    public DeepLinkRule(JSONObject value) {
        // "id" and "paramConstraints" are read but not kept.
        value.optString("id", "");
        // Both values are lower-cased with Locale.ROOT, so the result does not depend on the
        // device locale. An absent scheme becomes "https" and an absent host becomes "".
        scheme = value.optString("scheme", "https").toLowerCase(Locale.ROOT);
        host = value.optString("host", "").toLowerCase(Locale.ROOT);
        // An absent pathRegex defaults to "^/$", which matches only the root path. An invalid
        // expression makes the constructor throw PatternSyntaxException.
        this.pathPattern = Pattern.compile(value.optString("pathRegex", "^/$"));
        paramNames = new ArrayList();
        JSONArray names = value.optJSONArray("paramNames");
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                // optString(i) turns non-string entries into their string form. A JSON null entry
                // becomes "" rather than being skipped.
                this.paramNames.add(names.optString(i));
            }
        }
        value.optJSONObject("paramConstraints");
        JSONObject destination = value.optJSONObject("destination");
        // With no destination object, the rule targets "webview" at "/" and keeps the query.
        this.destinationType = destination != null ? destination.optString("type", "webview") : "webview";
        destinationPath = destination != null ? destination.optString("path", "/") : "/";
        // preserveQuery is true when the destination object is missing and also when it lacks the
        // key. It is false only when the key is explicitly false.
        this.preserveQuery = destination == null || destination.optBoolean("preserveQuery", true);
        this.authenticationRequired = value.optBoolean("authenticationRequired", false);
        this.fallback = value.optString("fallback", "browser");
    }
}
