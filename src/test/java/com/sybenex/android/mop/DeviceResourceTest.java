/*
 * Drives NcUtil.getDeviceResource through its camera and gallery flows under Robolectric with
 * native graphics, playing the device's part. The test grants or refuses permissions, answers the
 * capture or pick intent that the SDK's screen starts, and supplies the image the SDK reads. The
 * answer carries the image as Base64 text with its format. A camera photo comes back scaled to the
 * requested size, and a gallery picture with size 0 comes back whole. Parameter errors, a refused
 * permission and a cancelled capture are checked by their error codes.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.activity;
import static com.sybenex.android.mop.SdkTestSupport.launchStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.sybenex.android.mop.internal.DeviceResourceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** NcUtil.getDeviceResource: a photo from the camera or the gallery, answered as the device would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceResourceTest {
    /**
     * JUnit creates a fresh instance for each test method, so each test gets its own activity.
     */
    private final Activity activity = activity();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.forgetFileProviderRoots();
    }

    private static void writeImage(OutputStream out, Bitmap.CompressFormat format) throws Exception {
        // An 800x600 solid fill makes scaling easy to check by width and height alone.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 40));
        // Quality 90 affects JPEG only; PNG is lossless and ignores it.
        bitmap.compress(format, 90, out);
        // The stream passed in is closed here, so the image is complete before the SDK reads it.
        out.close();
    }

    private static Bitmap decode(NcResult result) throws Exception {
        // The answer's image is Base64 text. BitmapFactory gives null if the decoded bytes are not
        // an image.
        byte[] image = Base64.decode(result.getData().getString("image"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    @Test
    public void aPhotoFromTheCameraComesBackScaled() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NcResult[] answer = new NcResult[1];
        // Camera request with size 200 and png format. launchStarted then launches the SDK's
        // screen that starts the capture.
        NcUtil.getDeviceResource(activity, DeviceResourceFragment.REQUEST_FROM_CAMERA, 200, "png", result -> answer[0] = result);
        Activity screen = launchStarted().get();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture writes into a content URI of the app's file provider, so the test writes a
        // JPEG there as a camera would.
        assertEquals("com.ixteren.criminal.empire.ncmop_image", output.getAuthority());
        writeImage(RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output), Bitmap.CompressFormat.JPEG);
        // RESULT_OK with no data intent: the SDK has to read the photo from the output URI it
        // handed out.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);

        Bitmap photo = decode(answer[0]);
        // The 800x600 capture comes back as 400x300 for size 200, keeping its 4:3 ratio, and is
        // re-encoded as png although it was captured as JPEG.
        assertEquals(400, photo.getWidth());
        assertEquals(300, photo.getHeight());
        assertEquals("png", answer[0].getData().getString("image_format"));
    }

    @Test
    public void aPictureFromTheGalleryComesBackWhole() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        writeImage(new FileOutputStream(picture), Bitmap.CompressFormat.PNG);
        // Size 0 leaves the picture unscaled at 800 wide, re-encoded as jpeg from the PNG file.
        NcResult answer = pick(picture.getAbsolutePath(), "jpeg");
        assertEquals(800, decode(answer).getWidth());
        assertEquals("jpeg", answer.getData().getString("image_format"));
    }

    /** The gallery app hands a picture whose row holds the file path given; answers what the SDK answers. */
    private NcResult pick(String path, String imageFormat) throws Exception {
        // The path is a static field, so it is set before the provider is created and read when
        // the picked row is queried.
        SdkTestSupport.Gallery.sPath = path;
        // Registers the provider under the authority test.gallery, which the pick's answer URI
        // uses below.
        Robolectric.setupContentProvider(SdkTestSupport.Gallery.class, "test.gallery");
        NcResult[] answer = new NcResult[1];
        NcUtil.getDeviceResource(activity, DeviceResourceFragment.REQUEST_FROM_GALLERY, 0, imageFormat, result -> answer[0] = result);
        Activity screen = launchStarted().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/1")));
        return answer[0];
    }

    @Test
    public void aPickedPictureWithoutAPathOrImageAnswersNoData() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A null path and a file that is not an image both end in NO_DATA.
        assertEquals(NcError.Error.NO_DATA.getErrorCode(), pick(null, "png").getError().getInt("error"));

        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (OutputStream out = new FileOutputStream(notes)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        assertEquals(NcError.Error.NO_DATA.getErrorCode(), pick(notes.getAbsolutePath(), "png").getError().getInt("error"));
    }

    @Test
    public void aRefusedPermissionAndACancelledCapture() throws Exception {
        NcResult[] answer = new NcResult[1];
        NcUtil.getDeviceResource(activity, DeviceResourceFragment.REQUEST_FROM_CAMERA, 200, "png", result -> answer[0] = result);
        // The first launchStarted starts the SDK's screen. After the idle, the second one gives
        // the permission request's screen, since CAMERA is not granted yet.
        launchStarted();
        shadowOf(Looper.getMainLooper()).idle();
        Activity permissions = launchStarted().get();
        ShadowActivity.IntentForResult request = shadowOf(permissions).getNextStartedActivityForResult();
        // Answers the permission request as the system would, with -1 (PERMISSION_DENIED) for
        // CAMERA, which comes back as RESOURCE_DENY.
        shadowOf(permissions).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NcError.Error.RESOURCE_DENY.getErrorCode(), answer[0].getError().getInt("error"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer[0] = null;
        NcUtil.getDeviceResource(activity, DeviceResourceFragment.REQUEST_FROM_CAMERA, 200, "png", result -> answer[0] = result);
        ActivityController<NcActivity> screen = launchStarted();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture = shadowOf(screen.get()).getNextStartedActivityForResult();
        // A cancelled capture is answered as USER_CANCELED, checked after the screen is taken
        // down.
        shadowOf(screen.get()).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        screen.pause().stop().destroy();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), answer[0].getError().getInt("error"));

        // Request type 7 with a null format is expected to answer INVALID_PARAMETER.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), SdkTestSupport.await(cb -> NcUtil.getDeviceResource(activity, 7, 0, null, cb))
                .getError().getInt("error"));
        // For a null activity, the test only asks for an error whose message is not empty.
        assertFalse(SdkTestSupport.await(cb -> NcUtil.getDeviceResource(null, 1000, 0, null, cb)).getError().getString("message").isEmpty());
    }
}
