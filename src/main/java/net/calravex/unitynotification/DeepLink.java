/*
 * Records the data URI of the intent that started this Unity activity, replacing it whenever a new
 * intent arrives, and returns it as text.
 */
package net.calravex.unitynotification;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class DeepLink extends UnityPlayerNativeActivity {

    public Uri _data;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        _data = getIntent().getData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        _data = intent.getData();
    }

    public String GetURIData() {
        if(_data != null) {
            return _data.toString();
        }
        // Returns an empty string, not null, when the latest intent carried no data URI.
        return "";
    }
}
