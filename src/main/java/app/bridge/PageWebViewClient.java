/*
 * Serves two screens by mode. In mode 0, the checkout view, the app's own scheme finishes the
 * activity and any URL failing WalkieCheckoutActivity.isTrustedUri is blocked; other modes pass
 * navigation to WalkieTalkieActivity.handleUrlNavigation. In mode 1, finishing the bundled
 * walkie-talkie.html page sets needsRefresh and connects the relay when auto-connect is on. Both
 * overloads apply the same checks, except that the request form on the main page only intercepts
 * main-frame loads.
 */
package app.bridge;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnovan.walkietalkiehrl.WalkieCheckoutActivity;
import com.selnovan.walkietalkiehrl.WalkieTalkieActivity;

public final class PageWebViewClient extends WebViewClient {
    public final int mode;
    public final Activity activity;

    public PageWebViewClient(Activity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
    }

    @Override public void onPageFinished(WebView view, String url) {
      switch (mode) {
        case 1: {
          super.onPageFinished(view, url);
          // startsWith also matches the page with a query or fragment appended.
          if (url != null && url.startsWith("file:///android_asset/walkie-talkie.html")) {
            final WalkieTalkieActivity talkie = (WalkieTalkieActivity) activity;
            talkie.needsRefresh = true;
            final WalkieRelayClient client = talkie.audioRouter;
            if (client != null && client.autoConnect.get()) talkie.audioRouter.connect();
          }
          return;
        }
        default:
          super.onPageFinished(view, url);
          return;
      }
    }

    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      switch (mode) {
        case 0: {
          final Uri uri = request == null ? null : request.getUrl();
          final WalkieCheckoutActivity checkout = (WalkieCheckoutActivity) activity;
          // The app's own scheme closes the checkout.
          if (uri != null && "walkiehrl".equalsIgnoreCase(uri.getScheme())) {
            checkout.finish();
            return true;
          }
          // Returning true cancels the load, so a URL that fails isTrustedUri stays blocked; a
          // null uri is passed to isTrustedUri as is.
          return !WalkieCheckoutActivity.isTrustedUri(uri);
        }
        default:
          // Subframe requests are never overridden here and load normally.
          return request != null && request.isForMainFrame()
            && WalkieTalkieActivity.handleUrlNavigation((WalkieTalkieActivity) activity, request.getUrl());
      }
    }

    @Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      switch (mode) {
        case 0: {
          final Uri uri = url == null ? null : Uri.parse(url);
          final WalkieCheckoutActivity checkout = (WalkieCheckoutActivity) activity;
          if (uri != null && "walkiehrl".equalsIgnoreCase(uri.getScheme())) {
            checkout.finish();
            return true;
          }
          return !WalkieCheckoutActivity.isTrustedUri(uri);
        }
        default:
          return WalkieTalkieActivity.handleUrlNavigation((WalkieTalkieActivity) activity,
            url == null ? null : Uri.parse(url));
      }
    }
}
