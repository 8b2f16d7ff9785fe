/*
 * Holds two utilities: a synchronous formatter of the device's UTC offset, and an asynchronous
 * photo request. getDeviceResource first validates its arguments and rejects any other type, then
 * registers an internal callback under GET_DEVICE_RESOURCE. After that it starts
 * DeviceResourceFragment with the type, size and format in its arguments. The fragment's result
 * comes back through that callback as positional params and is turned into the caller's success or
 * error result. Registration happens before the screen starts, so a result from the screen already
 * has a listener.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Bundle;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.DeviceResourceFragment;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility APIs of the SDK.
 */
public class NcUtil {
    private static final String TAG = "NcUtil";

    /** The device's current offset from UTC, as "+09:00". */
    public static String getTimeZoneOffset() {
        // getOffset at the current instant includes daylight saving, and the division truncates to
        // whole minutes; e.g. 32400000 ms gives 540 and -12600000 ms gives -210.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        // The sign is taken apart and abs is used because -210 / 60 is -3 and -210 % 60 is -30;
        // with abs, -210 formats as "-03:30", 540 as "+09:00" and 0 as "+00:00".
        return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /**
     * Convenience overload that passes null metadata.
     */
    public static void getDeviceResource(Activity activity, int type, int imageSize, String imageFormat, NcCallback callback) {
        getDeviceResource(activity, type, imageSize, imageFormat, callback, null);
    }

    /**
     * A photo from the camera (type DeviceResourceFragment.REQUEST_FROM_CAMERA) or the gallery
     * (REQUEST_FROM_GALLERY), scaled down towards imageSize and compressed as PNG ("png") or JPEG:
     * {"image": Base64, "image_format"}. A refused permission answers RESOURCE_DENY, a cancel
     * USER_CANCELED.
     */
    public static void getDeviceResource(Activity activity, int type, int imageSize, final String imageFormat, NcCallback callback, MetaData metaData) {
        // Final because the anonymous callback below captures it.
        final MetaData finalMetaData = MetaData.get(metaData).setApiInfo(TAG, "getDeviceResource", NcDomain.NcUtil_GetDevicelResource);
        final NcCallback wrapped = ApiLogHelper.wrap(callback, finalMetaData);
        Validate validate = new Validate(wrapped, finalMetaData, false);
        validate.setLog("type=%d, imageSize=%d, imageFormat=%s", type, imageSize, imageFormat);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }
        // Checked after validation, so a null activity is rejected first; any type other than the
        // two constants is answered INVALID_PARAMETER and no screen is started.
        if (type != DeviceResourceFragment.REQUEST_FROM_CAMERA && type != DeviceResourceFragment.REQUEST_FROM_GALLERY) {
            wrapped.onCompleted(NcResultBuilder.buildError(finalMetaData.getApiDomain(), NcError.Error.INVALID_PARAMETER, "Unknown type " + type));
            return;
        }

        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                // params[0] is the success flag; on failure params[1] is the int error code and
                // params[2] the message, on success params[1] is the image.
                if (!(boolean) params[0]) {
                    wrapped.onCompleted(NcResultBuilder.buildError(finalMetaData.getApiDomain(), (int) params[1], (String) params[2]));
                } else if (params[1] == null) {
                    // A success with no image is turned into a NO_DATA error.
                    wrapped.onCompleted(NcResultBuilder.buildError(finalMetaData.getApiDomain(), NcError.Error.NO_DATA, "The image could not be read."));
                } else {
                    // Reports the format that compressFormat derives from the requested string,
                    // not the string itself; Locale.US keeps the lowercasing independent of the
                    // device's locale.
                    wrapped.onCompleted(NcResultBuilder.buildSuccess(new NcJSONObject().put("image", params[1])
                            .put("image_format", DeviceResourceFragment.compressFormat(imageFormat).name().toLowerCase(Locale.US))));
                }
                return null;
            }
        });
        // The fragment reads type, size and the requested format from these arguments.
        Bundle args = new Bundle();
        args.putInt(DeviceResourceFragment.TYPE, type);
        args.putInt(DeviceResourceFragment.IMAGE_SIZE, imageSize);
        args.putString(DeviceResourceFragment.IMAGE_FORMAT, imageFormat);
        Utils.startNcActivity(activity, DeviceResourceFragment.class, args);
    }
}
