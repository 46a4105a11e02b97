// Stand-in for Flutter's FlutterPluginBinding (shrunk name): the context and the platform view registry (d).
package com.google.firebase.messaging;

import android.content.Context;

public final class v_2 {
    public final Context a;
    public final Object d;

    public v_2(Context context, Object platformViewRegistry) {
        this.a = context;
        this.d = platformViewRegistry;
    }
}
