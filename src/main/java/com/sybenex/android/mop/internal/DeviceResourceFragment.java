/*
 * Gets a photo from the camera or the gallery and returns it Base64-encoded through the
 * GET_DEVICE_RESOURCE callback, using a fragment with no layout of its own. onCreate reads the
 * type, target size and format from the arguments and starts a runtime permission check, which
 * then launches the camera or the picker for a result. onActivityResult resolves the image to a
 * file held in mTempFile, and processImageToBytes downsamples it, rotates camera shots by their
 * EXIF orientation, compresses it and encodes it. A denied permission or a file error is reported
 * as a failure, and a cancelled activity or a destroy before finishing is reported as a user
 * cancellation.
 */
package com.sybenex.android.mop.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.utils.ImageUtils;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceResourceFragment extends BaseNcFragment {

    private static final String TAG = DeviceResourceFragment.class.getSimpleName();

    /**
     * Argument keys read in onCreate.
     */
    public static final String TYPE = "type";
    public static final String IMAGE_SIZE = "image_size";
    public static final String IMAGE_FORMAT= "image_format";

    /**
     * These values serve both as TYPE argument values and as the request codes for
     * startActivityForResult, so onActivityResult can switch on the same constants.
     */
    public static final int REQUEST_FROM_CAMERA = 1000;
    public static final int REQUEST_FROM_GALLERY = 1001;

    /**
     * Holds the camera's output file, or the picked gallery file, from the time the activity is
     * launched until processImageToBytes clears it after converting.
     */
    private File mTempFile;
    private int mType;
    /**
     * Target size passed to ImageUtils.calculateInSampleSize; it is 0 when the argument is absent.
     */
    private int mImageSize;
    private String mImageFormat;

    @Override
    protected int getLayoutResId() {
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle == null) {
            throw new NullPointerException("getIntent() is null.");
        }
        mType = bundle.getInt(TYPE);
        mImageSize = bundle.getInt(IMAGE_SIZE);
        // With no format given this defaults to "png", and compressFormat maps any other value,
        // such as "jpg", to JPEG.
        mImageFormat = bundle.getString(IMAGE_FORMAT) == null ? "png" : bundle.getString(IMAGE_FORMAT);

        LogUtils.d(TAG, "type=%s, image size=%s, image format=%s", mType, mImageSize, mImageFormat);

        // Any other type launches nothing and sends no result until the fragment is destroyed.
        switch (mType) {
            case REQUEST_FROM_CAMERA:
                getPhotoFromCamera();
                break;
            case REQUEST_FROM_GALLERY:
                getPhotoFromGallery();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.d(TAG, "requestCode=%s, resultCode=%s", requestCode, resultCode);

        // On a cancelled or failed activity, any camera file is deleted, and mTempFile is cleared
        // only if that deletion succeeds.
        if (resultCode != Activity.RESULT_OK) {
            if (mTempFile != null) {
                if (mTempFile.exists()) {
                    if (mTempFile.delete()) {
                        mTempFile = null;
                    }
                }
            }
            finish();
            // Resetting the flag after finish() makes onDestroy report a user cancellation rather
            // than stay silent.
            isFinished = false;
            return;
        }

        switch (requestCode) {
            case REQUEST_FROM_CAMERA: {
                // A camera shot was written to the app's own temporary file, so it is deleted
                // after conversion and rotated by its EXIF orientation.
                String byteString = processImageToBytes(true, true);
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, true, byteString);
                finish();
                break;
            }
            case REQUEST_FROM_GALLERY: {
                Uri photoUri = data.getData();

                Cursor cursor = null;

                try {
                    // The MediaStore DATA column gives the picked image's file path, which
                    // BitmapFactory can decode directly.
                    String[] projection = { MediaStore.Images.Media.DATA };
                    cursor = getActivity().getContentResolver().query(photoUri, projection, null, null, null);

                    // Without a row or a file path mTempFile stays null, and no image is answered.
                    if (cursor != null && cursor.moveToFirst()) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        String path = cursor.getString(column_index);
                        mTempFile = path == null ? null : new File(path);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // The picked gallery file is left in place and is not rotated by EXIF.
                String byteString = processImageToBytes(false, false);
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, true, byteString);
                finish();
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isFinished) {
            return;
        }
        // Reached when the fragment is destroyed without finishing, for example when the user
        // leaves before any result arrives.
        InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE);
    }

    private void getPhotoFromCamera() {
        NcMobileSdk.checkRuntimePermission(getActivity(), Manifest.permission.CAMERA, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {

                LogUtils.d(TAG, result.toJsonString());

                // Proceeds only when every requested permission was granted; otherwise a
                // RESOURCE_DENY failure is sent and the fragment finishes.
                if (result.getData().optBoolean("is_granted_all")) {
                    takePhoto();
                } else {
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, false, NcError.Error.RESOURCE_DENY.getErrorCode(), "permission error");
                    finish();
                }
            }
        });
    }

    private void getPhotoFromGallery() {
        NcMobileSdk.checkRuntimePermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {

                LogUtils.d(TAG, result.toJsonString());

                if (result.getData().optBoolean("is_granted_all")) {
                    // ACTION_PICK with the images content type asks for one existing image; its
                    // content Uri comes back in data.getData().
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                    startActivityForResult(intent, REQUEST_FROM_GALLERY);
                } else {
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, false, NcError.Error.RESOURCE_DENY.getErrorCode(), "permission error");
                    finish();
                }
            }
        });
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // On an IOException mTempFile keeps its earlier value (null on the first request),
            // which leads to the "image file error" failure below.
            mTempFile = createImageFile();
        } catch (IOException e) {
            LogUtils.e(TAG, "takePhoto ioException");
        }
        if (mTempFile != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String fileProviderAuthority = getActivity().getPackageName() + ".ncmop_image";
                Uri photoURI = FileProvider.getUriForFile(getContext(), fileProviderAuthority, mTempFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, REQUEST_FROM_CAMERA);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                startActivityForResult(intent, REQUEST_FROM_CAMERA);
            }
        } else {
            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, false, NcError.Error.UNKNOWN.getErrorCode(), "image file error");
            finish();
        }
    }

    private File createImageFile() throws IOException {
        // The name is "JPG_" plus a timestamp in the pattern yyyyMMdd_HHmmss; createTempFile
        // appends a unique suffix and ".jpg" in the app-specific external Pictures directory.
        String imageName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return File.createTempFile("JPG_" + imageName + "_", ".jpg", getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Returns the Base64 text of the re-encoded image, or null when there is no file or decoding
     * fails. The first flag deletes the file afterward and the second applies EXIF rotation.
     */
    private String processImageToBytes(boolean deleteCapturedImageFileAfterConvert, boolean isFromCamera) {
        Bitmap bitmap;
        String byteString = null;

        if (mTempFile == null) {
            return null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decode only the bounds first to compute the sample size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mTempFile.getAbsolutePath(), options);
            // The bounds decode fills in outWidth and outHeight, from which the sample size is
            // derived, so the second decode allocates only the reduced bitmap.
            options.inSampleSize = ImageUtils.calculateInSampleSize(options, mImageSize);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(mTempFile.getAbsolutePath(), options);
            // decodeFile returns null for data it cannot read; throwing sends control to the catch
            // block, so null is returned and mTempFile is kept.
            if (bitmap == null) {
                throw new IOException("Cannot decode " + mTempFile);
            }

            if (isFromCamera) {
                ExifInterface exif = new ExifInterface(mTempFile.getAbsolutePath());
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                bitmap = rotate(bitmap, exifOrientationToDegrees(exifOrientation));
            }

            Bitmap.CompressFormat format = compressFormat(mImageFormat);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // NOTE : using "QUALITY_100"
            bitmap.compress(format, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks into the output, so receivers must accept
            // multi-line text.
            byteString = Base64.encodeToString(byteArray, Base64.DEFAULT);

            if (deleteCapturedImageFileAfterConvert) {
                mTempFile.delete();
            }
            // Cleared after every successful conversion so that a later request cannot reuse this
            // file.
            mTempFile = null;
        } catch (IOException e) {
            LogUtils.e(TAG, "Error image to byteString");
        }

        return byteString;
    }

    /** The compression of an image format: "png" or none is PNG, any other value JPEG. */
    public static Bitmap.CompressFormat compressFormat(String imageFormat) {
        return imageFormat == null || TextUtils.equals(imageFormat, "png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    /**
     * Rotates around the bitmap's centre. The source is recycled only when createBitmap returned a
     * new bitmap, and if memory runs out the unrotated image is returned.
     */
    private Bitmap rotate(Bitmap image, int degrees) {
        if (degrees != 0 && image != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) image.getWidth() / 2, (float) image.getHeight() / 2);
            try {
                Bitmap converted = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
                if (image != converted) {
                    image.recycle();
                    image = converted;
                }
            } catch (OutOfMemoryError ex) {
                LogUtils.e(TAG, "OutOfMemoryError");
            }
        }
        return image;
    }

    /**
     * Only the three pure rotations are mapped, for example ORIENTATION_ROTATE_90 gives 90;
     * flipped, transposed or missing orientations give 0, meaning no rotation.
     */
    private int exifOrientationToDegrees(int exifOrientation) {
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 90;
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            return 180;
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
            return 270;
        return 0;
    }
}
