/*
 * Runs one check, for a given navigation and attempt, of whether the loaded page shows content,
 * and passes the script's "ok" or "empty" answer to BlankPageRetryCallback.
 */
package app.main;

import android.webkit.WebView;

public final class WebPageReadyCheck implements Runnable {
    public final MainActivity activity;
    public final int navigationId, attempt;
    public final WebView webView;
    public WebPageReadyCheck(int navigationId, int attempt, WebView webView, MainActivity activity){
        this.activity=activity; this.navigationId=navigationId; this.webView=webView; this.attempt=attempt;
    }
    @Override public final void run(){
        int pending=activity.pendingCount;
        // pendingCount serves as the current navigation id, so a mismatch means a newer load has
        // made this check stale.
        if(navigationId!=pending||activity.errorShown||activity.isFinishing()) return;
        int nextAttempt=attempt; WebView targetWebView=webView;
        // "ok" needs at least 15 visible non-space characters, or else at least 60 non-space
        // characters of markup; a missing body or a script error counts as "empty".
        targetWebView.evaluateJavascript("(function(){try{var b=document.body;if(!b)return'empty';var t=(b.innerText||'').replace(/\\s+/g,'').trim();if(t.length>=15)return'ok';var h=(b.innerHTML||'').replace(/\\s+/g,'').trim();if(h.length<60)return'empty';return'ok';}catch(e){return'empty';}})()",new BlankPageRetryCallback(navigationId,nextAttempt,targetWebView,activity));
    }
}
