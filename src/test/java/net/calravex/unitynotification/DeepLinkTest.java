/*
 * Checks the DeepLink activity. Built with a VIEW intent, it becomes UnityPlayer.currentActivity
 * and GetURIData returns the launch URI, a later intent replaces that URI, and a MAIN intent
 * without data gives an empty string.
 */
package net.calravex.unitynotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Test
    public void keepsTheLaunchUriThenTheNewestOne() {
        ActivityController<DeepLink> controller = Robolectric.buildActivity(DeepLink.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("criminalempire://gift?code=A1"))).setup();
        DeepLink deepLink = controller.get();
        assertSame(deepLink, UnityPlayer.currentActivity);
        assertEquals("criminalempire://gift?code=A1", deepLink.GetURIData());

        // newIntent delivers the second intent to the running activity, and the stored URI follows
        // it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("criminalempire://event/7")));
        assertEquals("criminalempire://event/7", deepLink.GetURIData());
    }

    @Test
    public void answersEmptyWithoutUri() {
        DeepLink deepLink = Robolectric.buildActivity(DeepLink.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals("", deepLink.GetURIData());
    }
}
