/* The phone's WebView (a Robolectric shadow, stand-in for the device): fetches each URL it loads. */
package play;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;

@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // Only fetches the URL; a real WebView also renders it.
        new Thread(() -> {
            try {
                new URL(url).openStream().close();
            } catch (Exception e) {
                System.out.println("WebView: " + e);
            }
        }).start();
    }
}
