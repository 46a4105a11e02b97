/*
 * Flutter platform view around one WebView with JavaScript enabled. The "url" argument is loaded
 * only when args is present and the value is a String; otherwise the page stays blank. dispose
 * destroys the WebView, so getView should not be used after it.
 */
package support;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

// 支付页平台视图：开启 JavaScript 的 WebView，加载 args.url。
public final class PayWebView implements PlatformView {
    public final WebView webView;

    public PayWebView(Context context, Map args) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        Object url = args != null ? args.get("url") : null;
        if (url instanceof String) webView.loadUrl((String) url);
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void dispose() {
        webView.destroy();
    }
}
