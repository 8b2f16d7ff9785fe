/*
 * Writes a file into the app's external Pictures folder and checks that FileProvider maps it to a
 * content URI under the ncmop_image authority, which the content resolver can open and read back
 * byte for byte.
 */
package net.pelnozo.console;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.sybenex.android.mop.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PelnoZoFileProviderTest {
    @Test
    public void givesAPictureAContentUriThatOpens() throws Exception {
        SdkTestSupport.forgetFileProviderRoots();
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write("jpeg bytes".getBytes(StandardCharsets.UTF_8));
        }

        // getUriForFile throws IllegalArgumentException for a file outside the paths configured
        // for that authority, so success shows the Pictures folder is one of them.
        Uri uri = FileProvider.getUriForFile(context, "com.ixteren.criminal.empire.ncmop_image", picture);
        assertEquals("content", uri.getScheme());
        assertEquals("com.ixteren.criminal.empire.ncmop_image", uri.getAuthority());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertEquals("jpeg bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
