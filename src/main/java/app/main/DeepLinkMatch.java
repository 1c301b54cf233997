/*
 * Holds an immutable record of how one link is handled: the constructor sets every public final
 * field once, storing its arguments as given and deriving openHome from action.
 */
package app.main;

/**
 * One UrlPolicy decision for a link. A route whose destination type is "home" opens home.
 */
public final class DeepLinkMatch {
    public final boolean allowExternal;
    public final boolean intercept;
    public final String action;
    public final String targetUrl;
    public final boolean authenticationRequired;
    public final String destination;
    public final boolean passThrough;
    public final boolean external;
    /**
     * Not a constructor argument; it is computed from action.
     */
    public final boolean openHome;

    public DeepLinkMatch(boolean allowExternal, boolean intercept, String action, String targetUrl,
            boolean authenticationRequired, String destination, boolean passThrough, boolean external) {
        this.allowExternal = allowExternal;
        this.intercept = intercept;
        this.action = action;
        this.targetUrl = targetUrl;
        this.authenticationRequired = authenticationRequired;
        this.destination = destination;
        this.passThrough = passThrough;
        this.external = external;
        // True only for an action exactly "home". Calling equals on the literal gives false for a
        // null action instead of throwing, and "Home" also gives false.
        this.openHome = "home".equals(action);
    }
}
