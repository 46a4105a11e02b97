/*
 * Shows text as a long toast on the application context and does nothing while
 * MainActivity.application is still null; kind is not read.
 */
package tasks;

import android.app.Application;
import android.widget.Toast;

// kind 19：显示客服欢迎语。
public final class PostedAction implements Runnable {
    public final int kind;
    public final String text;

    public PostedAction(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public void run() {
        Application app = com.weltaza.app.MainActivity.application;
        if (app != null) Toast.makeText(app, text, Toast.LENGTH_LONG).show();
    }
}
