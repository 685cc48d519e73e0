/*
 * Shows the string resource messageId as a long toast; as a Runnable it can be posted to the main
 * thread.
 */
package cn.fensadex.browser;

import android.widget.Toast;

class ToastRunnable implements Runnable
{
    final AndroidApp app;

    private final int messageId;

    ToastRunnable(AndroidApp _app, int _message) {
        app = _app;
        messageId = _message;
    }

    @Override
    public void run() {
        Toast.makeText(app, this.messageId, Toast.LENGTH_LONG).show();
    }
}
