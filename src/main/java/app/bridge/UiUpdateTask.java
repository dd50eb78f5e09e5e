/*
 * Runnable that pushes a script to the page, in one of two forms chosen by constructor. Type 0
 * builds a WalkieApp.audioState call from a state and a message and passes it to the activity's
 * runScript. Type 1 evaluates a prepared script on a given WebView. state holds the state name or
 * the script, and arg holds the message or the WebView.
 */
package app.bridge;

import android.webkit.WebView;

import com.selnovan.walkietalkiehrl.WalkieTalkieActivity;

public final class UiUpdateTask implements Runnable {
    public final String state;

    public final Object owner;

    public final int taskType;

    public final Object arg;

    public UiUpdateTask(WalkieRelayClient owner, String state, String value) {
        this.taskType = 0;
        this.owner = owner;
        this.state = state;
        this.arg = value;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0:
                HeaderStore host = ((WalkieRelayClient) owner).host;
                // Both strings go through jsQuote before being placed in the call.
                String js = "window.WalkieApp&&window.WalkieApp.audioState(" + WalkieTalkieActivity.jsQuote(state) + "," + WalkieTalkieActivity.jsQuote((String) arg) + ");";
                ((WalkieTalkieActivity) host.delegate).runScript(js);
                break;
            default:
                WalkieTalkieActivity activity = (WalkieTalkieActivity) owner;
                WebView webView = (WebView) arg;
                String script = state;
                // Runs only if the activity still shows this same WebView and is neither finishing
                // nor destroyed; an IllegalStateException from evaluateJavascript is ignored.
                if (activity.webView == webView && !activity.isFinishing() && !activity.isDestroyed()) {
                    try {
                        webView.evaluateJavascript(script, null);
                    } catch (IllegalStateException e) {
                    }
                }
                break;
        }
    }

    public UiUpdateTask(WalkieTalkieActivity owner, WebView webView, String script) {
        this.taskType = 1;
        this.owner = owner;
        this.arg = webView;
        this.state = script;
    }
}
