// Stand-in for the app engine's web view, which no registry serves: it holds only what the engine
// hands a module, the Activity it runs in and the root folder of the app's widget/, fs/ and cache/.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

import java.io.File;

public class UZWebView {

    private final Activity activity;
    private final File root;

    public UZWebView(Activity activity, File root) {
        this.activity = activity;
        this.root = root;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * "widget://x" gives a file:// Uri under widget/, "fs://x" and "cache://x" a path under fs/
     * and cache/; any other path comes back unchanged.
     */
    public String makeRealPath(String path) {
        if (path.startsWith("widget://")) {
            return "file://" + new File(root, "widget") + "/" + path.substring(9);
        } else if (path.startsWith("fs://")) {
            return new File(root, "fs") + "/" + path.substring(5);
        } else if (path.startsWith("cache://")) {
            return new File(root, "cache") + "/" + path.substring(8);
        }
        return path;
    }
}
