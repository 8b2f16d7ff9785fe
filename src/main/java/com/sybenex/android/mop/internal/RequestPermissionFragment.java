/*
 * A fragment with no layout that, on first creation, asks for the permissions passed in its
 * arguments and reports the outcome through the REQUEST_PERMISSIONS callback. The result handler
 * maps each permission to its grant, sets an all-granted flag, sends the result and then finishes.
 * If the fragment is destroyed while isFinished is still false, a USER_CANCELED error is sent
 * instead. The static builders give callers that skip the prompt a result of the same shape.
 */
package com.sybenex.android.mop.internal;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * Headless screen that asks for runtime permissions and answers REQUEST_PERMISSIONS with an
 * NcResult whose data holds "is_granted_all" and each permission's grant under "permissions".
 */
public class RequestPermissionFragment extends BaseNcFragment {
    public static final String EXTRA_KEY_PERMISSIONS = "extra_key_permissions";
    private static final int REQUEST_CODE = 7001;

    @Override
    protected int getLayoutResId() {
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the fragment was recreated after the first request had already
        // been made, so the request is not repeated.
        if (savedInstanceState == null) {
            requestPermissions(getArguments().getStringArray(EXTRA_KEY_PERMISSIONS), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results carrying any other request code belong to other requests and are ignored.
        if (requestCode != REQUEST_CODE) {
            return;
        }
        NcJSONObject granted = new NcJSONObject();
        // Starts false for an empty permissions array so that case never reports all granted;
        // otherwise one denial clears it, e.g. CAMERA granted and RECORD_AUDIO denied gives false.
        boolean grantedAll = permissions.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching grant entry counts as denied instead of indexing past
            // the grant array.
            boolean isGranted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            granted.put(permissions[i], isGranted);
            grantedAll &= isGranted;
        }
        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.REQUEST_PERMISSIONS, build(grantedAll, granted));
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The waiting caller still gets an answer, a USER_CANCELED error in the
        // runtime-permissions domain, when the screen goes away before a result was sent.
        if (!isFinished) {
            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.REQUEST_PERMISSIONS,
                    NcResultBuilder.buildError(NcDomain.NcMobileSdk_CheckRuntimePermissions.getCode(), NcError.Error.USER_CANCELED));
        }
    }

    /**
     * For callers that already hold every permission: each permission named maps to true and the
     * all-granted flag is true.
     */
    public static NcResult buildSuccessAllGrantedPermission(String[] permissions) {
        NcJSONObject granted = new NcJSONObject();
        for (String permission : permissions) {
            granted.put(permission, true);
        }
        return build(true, granted);
    }

    /** Below API 23 the permissions of the manifest are granted at install. */
    public static NcResult buildSuccessLowerApi23() {
        return build(true, new NcJSONObject());
    }

    private static NcResult build(boolean grantedAll, NcJSONObject granted) {
        NcJSONObject data = new NcJSONObject();
        data.put("is_granted_all", grantedAll);
        data.put("permissions", granted);
        return NcResultBuilder.buildSuccess(data);
    }
}
