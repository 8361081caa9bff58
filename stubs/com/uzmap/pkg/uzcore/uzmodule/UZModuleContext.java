// Stand-in for the app engine's call context, which no registry serves: one call's JSON params
// and its callback, which keeps what was sent back in ret or err for the caller to read.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

    private final JSONObject params;
    private final UZWebView webView;
    public JSONObject ret;
    public JSONObject err;

    public UZModuleContext(JSONObject params, UZWebView webView) {
        this.params = params;
        this.webView = webView;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public void success(JSONObject ret, boolean delete) {
        this.ret = ret;
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        this.err = err;
    }

    public String makeRealPath(String path) {
        return webView.makeRealPath(path);
    }
}
