// Stand-in for the app engine's module base class, which no registry serves: a module reaches its
// Activity and the app's folders through the UZWebView that the engine hands it.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getActivity();
    }

    public void startActivity(Intent intent) {
        webView.getActivity().startActivity(intent);
    }

    public String makeRealPath(String path) {
        return webView.makeRealPath(path);
    }
}
