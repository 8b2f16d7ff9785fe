package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.List;

public class NcCampaign {
    private static final String TAG = NcCampaign.class.getSimpleName();

    /**
     * 지정한 배치(Placement)에 해당하는 캠페인이 있다면 웹페이지를 띄우거나 네이티브에서 후처리할 수 있도록 콜백을 작동
     *
     * @param activity 캠페인은 WebView를 통해 출력되는 특성 상 사용자가 화면에서 볼 수 있도록 Activity에 붙어있어야함
     * @param placement 제공된 값에 해당하는 배치(Placement)를 대상으로 캠페인을 검사함
     * @param callback 콜백
     */
    public static void showWebTypeCampaignOrGetNativeTypeCampaignData(Activity activity, String placement, final NcCallback callback) {
        showWebTypeCampaignOrGetNativeTypeCampaignData(activity, placement, callback, null);
    }

    /**
     * 지정한 배치(Placement)에 해당하는 캠페인이 있다면 웹페이지를 띄우거나 네이티브에서 후처리할 수 있도록 콜백을 작동
     *
     * @param activity 캠페인은 WebView를 통해 출력되는 특성 상 사용자가 화면에서 볼 수 있도록 Activity에 붙어있어야함
     * @param placement 제공된 값에 해당하는 배치(Placement)를 대상으로 캠페인을 검사함
     * @param callback 콜백
     * @param metaData MetaData
     */
    public static void showWebTypeCampaignOrGetNativeTypeCampaignData(Activity activity, String placement, final NcCallback callback, MetaData metaData) {
        // The API name and domain are attached to the caller's metadata before any logging or
        // validation happens.
        MetaData finalMetaData = MetaData.get(metaData).setApiInfo(TAG, "showWebTypeCampaignOrGetNativeTypeCampaignData", NcDomain.NcCampaign_ShowWebTypeCampaignOrGetNativeTypeCampaignData);

        // Wrapped before validation, so the wrapped callback is the one handed to Validate.
        NcCallback finalCallback = ApiLogHelper.wrap(callback, finalMetaData);

        // Both checks must pass. On failure the method returns without touching CampaignManager.
        if (!new Validate(finalCallback, finalMetaData)
                .addValidator(new NotNullValidator("activity", activity))
                .addValidator(new NotEmptyValidator("placement", placement))
                .isValid()) {
            return;
        }

        CampaignManager.get().showCampaigns(activity, placement, finalCallback, finalMetaData);
    }

    /**
     * 캠페인 WebView 관련 이벤트를 받는 콜백 등록
     *
     * @param onWebViewEventListener
     */
    public static void setOnWebViewEventListener(OnWebViewEventListener onWebViewEventListener) {
        setOnWebViewEventListener(onWebViewEventListener, null);
    }

    /**
     * 캠페인 WebView 관련 이벤트를 받는 콜백 등록
     *
     * @param onWebViewEventListener
     * @param metaData  MetaData
     */
    public static void setOnWebViewEventListener(OnWebViewEventListener onWebViewEventListener, MetaData metaData) {
        // This overload has no callback, so its log entry is closed explicitly with
        // ApiLogManager.end after registration. It is not closed on the invalid path.
        MetaData finalMetaData = MetaData.get(metaData).setApiInfo(TAG, "setOnWebViewEventListener", NcDomain.NcCampaign_SetOnWebViewEventListener);

        if (!new Validate(finalMetaData)
                .addValidator(new NotNullValidator("onWebViewEventListener", onWebViewEventListener))
                .isValid()) {

            return;
        }

        WebViewReceiverHandler.setCampaignWebViewEventListener(onWebViewEventListener);

        ApiLogManager.get().end(finalMetaData);
    }

    /**
     * 캠페인을 prefetch
     *
     * @param placements 제공된 값에 해당하는 배치(Placement)를 대상으로 기존에 설정된 캠페인을 시작할 때 prefetch함
     * @param callback 콜백
     */
    public static void prefetchCampaigns(List<String> placements, final NcCallback callback) {
        prefetchCampaigns(placements, callback, null);
    }

    /**
     * 캠페인을 prefetch
     *
     * @param placements 제공된 값에 해당하는 배치(Placement)를 대상으로 기존에 설정된 캠페인을 시작할 때 prefetch함
     * @param callback 콜백
     * @param metaData MetaData
     */
    public static void prefetchCampaigns(List<String> placements, final NcCallback callback, MetaData metaData) {
        MetaData finalMetaData = MetaData.get(metaData).setApiInfo(TAG, "prefetchCampaigns", NcDomain.NcCampaign_PrefetchCampaigns);

        NcCallback finalCallback = ApiLogHelper.wrap(callback, finalMetaData);

        // No validators are added here, only a log line. Null or empty placement lists reach
        // CampaignManager unchanged.
        if (!new Validate(finalCallback, finalMetaData)
                .setLog("placements=%s", placements)
                .isValid()) {
            return;
        }

        CampaignManager.get().prefetchCampaigns(placements, finalCallback, finalMetaData);
    }

    /**
     * 노출된 캠페인을 닫음
     * */
    public static void closeCampaign() {
        closeCampaign(null);
    }

    /**
     * 노출된 캠페인을 닫음
     * @param metaData MetaData
     * */
    public static void closeCampaign(MetaData metaData) {
        MetaData finalMetaData = MetaData.get(metaData).setApiInfo(TAG, "closeCampaign", NcDomain.NcCampaign_CloseCampaign);

        // No user callback exists for closing, so a wrapped null is used for validation and
        // logging only.
        NcCallback finalCallback = ApiLogHelper.wrap(null, finalMetaData);

        if (!new Validate(finalCallback, finalMetaData)
                .isValid()) {
            return;
        }

        // Neither the callback nor the metadata is passed on to the close itself.
        CampaignManager.get().closeCampaign();
    }

    /**
     * 지정한 배치(Placement)에 해당하는 네이티브 캠페인 데이터를 반환
     */
    public interface NcCampaignCallback {
        void showNativeCampaign(NcJSONObject nativeCampaignData);
        void onComplete(NcJSONObject data);
    }
}
