/*
 * Broadcast receiver that hands every broadcast it gets to the app's network-state update,
 * ignoring the intent's action and extras.
 */
package cn.fensadex.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AppRefreshReceiver extends BroadcastReceiver
{
    final AndroidApp app;

    AppRefreshReceiver(AndroidApp _app) {
        super();
        this.app = _app;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        app.updateNetworkState();
    }
}
