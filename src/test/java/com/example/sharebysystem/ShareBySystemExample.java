/*
 * Runs one module method, named by the system property "method", against an Activity that
 * Robolectric builds, then prints what the call sent back and the share intent it started. The
 * "root" property is the folder that holds the app's widget/, fs/ and cache/, and "params" is the
 * call's JSON.
 */
package com.example.sharebysystem;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the engine's part for one call, under Robolectric as the Android host.
 * mvn -q test -Dtest=ShareBySystemExample -Droot=DIR -Dmethod=openShareText -Dparams='{"text":"hi"}'
 */
@RunWith(RobolectricTestRunner.class)
public class ShareBySystemExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView webView = new UZWebView(activity, new File(System.getProperty("root", ".")));
        ShareBySystem module = new ShareBySystem(webView);
        UZModuleContext context = new UZModuleContext(
                new JSONObject(System.getProperty("params", "{}")), webView);
        // Without -Dmethod the lookup is for "jsmethod_null", which fails with
        // NoSuchMethodException.
        ShareBySystem.class.getMethod("jsmethod_" + System.getProperty("method"), UZModuleContext.class)
                .invoke(module, context);
        System.out.println("ret: " + context.ret);
        System.out.println("err: " + context.err);
        // Null when the call started nothing, as on an error, so only ret and err print.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser != null) {
            Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("chooser: " + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
            System.out.println("action: " + intent.getAction() + ", type: " + intent.getType());
            System.out.println("text: " + intent.getStringExtra(Intent.EXTRA_TEXT));
            // A multi-file send keeps its Uris as a list extra and a single send as one
            // Parcelable, so the read must match the action.
            System.out.println("stream: " + (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())
                    ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                    : intent.getParcelableExtra(Intent.EXTRA_STREAM)));
        }
    }
}
