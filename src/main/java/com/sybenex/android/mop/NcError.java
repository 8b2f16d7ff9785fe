package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.NcJSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the SDK's error vocabulary: raw server result codes in NP, the SDK's own codes in Error,
 * and predicates that sort server codes into session handling.
 */
public class NcError {
    public static final String KEY_ERROR = "error";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_EXTRAS = "extras";

    /**
     * error must not be null, because its code is read unconditionally. The message goes under the
     * "text" key, not under KEY_MESSAGE. For example, (NETWORK_TIMEOUT, null) gives
     * {"error":100105,"text":"NETWORK_TIMEOUT"}, since Error does not override toString and so
     * yields the constant name.
     */
    public static NcJSONObject buildErrorJsonObject(Error error, String message) {
        NcJSONObject jsonObject = new NcJSONObject();
        jsonObject.put(KEY_ERROR, error.getErrorCode());

        // TextUtils.isEmpty is true for both null and "", so either one falls back to the enum
        // name.
        if (TextUtils.isEmpty(message)) {
            jsonObject.put("text", error.toString());
        } else {
            jsonObject.put("text", message);
        }
        return jsonObject;
    }

    /**
     * Plain int constants, not an enum, so a repeated value compiles without complaint and both
     * names then match the same code. They are compared against server results, for example in
     * isInvalidSession and shouldRefreshSession. They sit outside the 6-digit 1001xx-1028xx range
     * used by Error, so Error.getError maps every one of them to UNKNOWN.
     */
    public interface NP {
        /** 인증 세션 만료 */
        public static final int SESSION_TIMEOUT = 3100;
        /** 유효하지 않은 세션 ID 입니다. */
        public static final int SESSION_INVALID = 3101;
        /** 세션 정보를 찾을 수 없습니다. */
        public static final int SESSION_NOT_FOUND = 3102;
        /** 세션 갱신 필요 */
        public static final int SESSION_PERSISTENT = 3325;
        /** 계정을 찾을 수 없습니다 */
        public static final int ACCOUNT_NOT_FOUND = 3002;
        /** 클라이언트를 찾을 수 없습니다. */
        public static final int CLIENT_NOT_FOUND = 3018;
        /** 존재하지 않는 키를 요청하였습니다. */
        public static final int KEY_NOT_FOUND = 3010;
        /** 존재하지 않는 그룹 아이디를 요청하였습니다. */
        public static final int GROUP_NOT_FOUND = 3019;
        /** 이미 존재하는 채널 멤버입니다. */
        public static final int CHANNEL_MEMBER_EXISTS = 3005;
        /** 존재하지 않는 채널입니다. */
        public static final int CHANNEL_NOT_FOUND = 3008;
        /** 유효하지 않은 토큰 */
        public static final int TOKEN_INVALID = 3303;
        /** 토큰을 찾을 수 없음 */
        public static final int TOKEN_NOT_FOUND = 3301;
        /** 외부서비스 계정 이미 연결되어 있음 */
        public static final int EXTERNAL_ASSOCIATION_EXISTS = 3329;
        /** 이메일 검증이 필요한 계정 */
        public static final int NEED_EMAIL_VALIDATED = 3320;
        /** 게임 이용 제한 상태입니다. */
        public static final int GAME_BANNED = 3720;
        /** 이용 제재 상태입니다. */
        public static final int BANNED = 3719;
        /** 법정대리인 동의가 필요한 고객 */
        public static final int NEED_GUARDIAN_AGREEMENT = 24902;
        /** 고객 이메일을 찾을 수 없다 */
        public static final int USER_EMAIL_NOT_FOUND = 6416;
        /** 오픈 유저 설정 정보가 없다. */
        public static final int PROFILE_CONTACT_NOT_FOUND = 6413;
        /** 게임 계정 변경 불가 */
        public static final int GAME_ACCOUNT_NOT_CHANGEABLE = 3802;
        /** IP 차단된 상태입니다. */
        public static final int NOT_ALLOWED_IP = 3721;
        /** 게임 약관 동의 필요 */
        public static final int NEED_GAME_AGREEMENT = 3718;
        /** 법정대리인 동의 발송 횟수 초과 */
        public static final int GUARDIAN_EXCEED_SEND_EMAIL_LIMIT = 25908;
        /** 법정대리인 확인 횟수 초과 */
        public static final int GUARDIAN_EXCEED_VERIFY_EMAIL_LIMIT = 25909;
        /** 회원 가입 필요 */
        public static final int NEED_SIGNUP = 24900;
        /** 접속 IP 제재 */
        public static final int APP_NOT_ALLOWED_IP = 3790;
        /** 잠든 고객 */
        public static final int DORMANT_USER = 3766;
        /** 3764, 탈퇴 고객*/
        public static final int USER_OF_WITHDRAWAL = 3764;
        /** 임시 고객 */
        public static final int TENTATIVE_USER = 3765;
        /** 동일 고객 */
        public static final int IDENTICAL_USER = 3780;
        /* 기기 인증 계정에 있는 디바이스 인증 정보가 유효하지 않을 경우 */
        public static final int DEVICEAUTH_INVALID_DEVICE = 9004;
        /* 기기 인증 계정에 있는 디바이스 인증 정보가 변경되어 모든 기기에 대한 정보 갱신이 필요한 경우 */
        public static final int DEVICEAUTH_NEED_FACTOR_UPDATE = 9005;
        /* NCMS 닉네임 변경 금지 */
        public static final int ACCS_PERMISSION_BANNED = 3746;
        /* NCMS 닉네임 사용 금지 */
        public static final int ACCS_PERMISSION_DENIED = 3713;
        /** 점검중 */
        public static final int SYSTEM_IS_UNDER_MAINTENANCE = 167;

        /** 사용자 취소 */
        public static final int USER_CANCELED = 1;
        /** 인증 실패 */
        public static final int NO_AUTHORIZATION = 49;
        /** 서버 연결 거부 */
        public static final int FAILED_TO_CONNECT_TO_THE_SERVER = 26;
        /** 서버 연결 타임 아웃 */
        public static final int FAILED_TO_CONNECTION_TIMED_OUT = 42;
        /** 네트워크 연결 끊김 */
        public static final int DISCONNECTED =  7;
        /** 인증 세션 만료(더블 로그인시 동일 모듈키로 사용자 인증 실패) */
        public static final int DOUBLE_LOGIN = 3716;
        /** 비밀번호 실패 */
        public static final int INVALID_PASSWORD = 11;
        /** 연령 제한 고객 */
        public static final int LIMITED_AGE = 3717;
        /** 홈 DC 로그인 필요 */
        public static final int HOME_DC_LOGIN_REQUIRED = 3349;
        /** 만 14세 미만의 국내 고객 */
        public static final int MEMBER_UNDER_AGE_14 = 8802;
        /* NcPayment 에러 코드 */
        /* 결제 데이터 불일치 */
        public static final int NCPAYMENT_DATA_MISMATCH = 6801;
        /* 유효하지 않은 파라미터 */
        public static final int NCPAYMENT_INVALID_PARAM = 6800;
        /* 유효한 payment id 가 아닌 경우 */
        public static final int NCPAYMENT_PAYMENT_ID_NOT_EXIST = 6805;
        /**
         * 채널 생성시 이미 존재하는 채널
         */
        public static final int CHANNEL_ALREADY_EXISTS = 9201;
        /**
         * 채널 생성시 요청 포맷이 맞지 않는 경우
         */
        public static final int CHANNEL_INVALID_REQUEST = 9202;
        /**
         * 채널 생성시 전달할 파라메터가 유효하지 않은 경우
         */
        public static final int CHANNEL_INVALID_PARAMETER = 9203;
        /**
         * 채널멤버가 존재하지 않는 경우
         */
        public static final int CHANNEL_MEMBER_NOT_FOUND = 9204;
        /**
         * 채널에서 추방된 경우
         */
        public static final int CHANNEL_MEMBER_BANNED = 9205;
        /**
         * 채널에 속할 수 있는 최대 인원을 초과 한 경우
         */
        public static final int CHANNEL_TOO_MANY_MEMBER = 9206;
        /**
         * 채널에 사용 할 수 없는 scope 인 경우
         */
        public static final int CHANNEL_INVALID_SCOPE = 9207;
        /**
         * 채널에 입장할 때 비밀번호가 잘못된 경우
         */
        public static final int CHANNEL_INVALID_PASSWORD = 9208;
        /**
         * 채널에 초대하기 위해 사용한 초대토큰이 유효하지 않은 경우
         */
        public static final int CHANNEL_INVALID_INVITE_TOKEN = 9209;
        /**
         * 채널 사용 권한 부족
         */
        public static final int CHANNEL_PERMISSION_DENIED = 9210;
        /**
         * 채널에 멤버의 권한을 변경할 수 없습니다.
         */
        public static final int CHANNEL_ROLE_CHANGE_BLOCKED = 9211;
        public static final int CHANNEL_LISTENER_NOT_EXISTS = 9212;
        /**
         * 채널 메시지 레이트 제한
         */
        public static final int CHANNEL_MSG_FLOODING = 9213;
        /**
         * 채널 유저 메시지 레이트 제한
         */
        public static final int CHANNEL_USER_MSG_FLOODING = 9214;

        /**
         * 그룹 토큰이 유효하지 않은 경우
         */
        public static final int GROUP_INVALID_TOKEN = 9301;
        /**
         * 그룹 전달 파라메터가 유효하지 않은 경우
         */
        public static final int GROUP_INVALID_PARAMETER = 9302;
        /**
         * 그룹 토큰이 App ID 를 포함하고 있지 않는 경우
         */
        public static final int CHANNEL_INVALID_GROUP_TOKEN = 9303;
        /**
         * 그룹 토큰 AppId 와 사용하고 있는 AppId 가 같지 않는 경우
         */
        public static final int CHANNEL_INVALID_APPID = 9304;

        // 크레덴셜 (CREDENTIAL) 도메인
        /**
         * 인증 실패. 요청하신 AND_ID 또는 AMAZON_ID 가 이미 사용되고 있습니다.
         */
        public static final int CREDENTIAL_DUPLICATED = 7604;
        // 앱 (Application) 도메인
        /**
         * 이미 존재하는 앱아이디입니다.
         */
        public static final int APP_DUPLICATED = 7605;

        // 기존 계정연동 여부 및 유저 검증 오류 도메인
        /**
         * 존재하지 않는 유저입니다.
         */
        public static final int EXTERNAL_ASSOCIATION_NOT_FOUND = 3330;

        /** 외부 친구 엑세스 토큰 만료 */
        public static final int EXFRIEND_ACCESS_TOKEN_EXPIRE = 4070;
        /** 외부 친구 엑세스 토큰 형식 오류 */
        public static final int EXFRIEND_MALFORED_ACCESS_TOKEN = 4071;

        /**
         * The list comes from Arrays.asList, so it is fixed-size: add and remove throw
         * UnsupportedOperationException, while set writes through. contains needs an Integer, and
         * an int argument autoboxes correctly, but a long argument never matches. It includes
         * NCPAYMENT_INVALID_PARAM (6800), NCPAYMENT_DATA_MISMATCH (6801) and
         * NCPAYMENT_PAYMENT_ID_NOT_EXIST (6805) as bare numbers, so renumbering those constants
         * does not update this list. 6808 is not in it.
         */
        public static final List<Integer> NCPAYMENT_PURCHASE_ERROR_LIST = Arrays.asList(new Integer[] {6800,6801,6802,6803,6804,6805,6806,6807,6809,6880,6881,6882,6883,6884,6885,6886,6887,6888,6889});
        /**
         * Same fixed-size Arrays.asList rules as the purchase list. Membership is by boxed Integer
         * equality.
         */
        public static final List<Integer> NCLOGGER_MAP_LOG_ERROR_LIST = Arrays.asList(new Integer[]{80001,80002,80003,80004,80005,80006,80007,80008,80009,80010,80011,80012,80033});
    }

    /**
     * SDK-side codes grouped in blocks by area: 1001xx general, 1002xx account and login, 1003xx
     * billing, 1005xx push, 1009xx inquiry, 1019xx ONE store, and so on. getError returns the
     * first constant whose code matches, so every code must stay unique or the later constant
     * becomes unreachable by lookup.
     */
    public enum Error {
        /**
         * Fallback result of getError for any code not listed, so it must remain.
         */
        UNKNOWN (100100),
        NOT_INITIALIZED(100101),
        EMPTY_APP_ID_OR_APP_SIGNATURE(100102),
        UNAVAILABLE_SERVER(100103),
        NETWORK_NO_CONNECTION(100104),
        NETWORK_TIMEOUT(100105),
        INVALID_JSON_DATA(100106),
        INVALID_PARAMETER(100107),
        USER_CANCELED(100108),
        INVALID_RESPONSE_DATA(100109),
        NOT_FOUND_GOOGLE_ACCOUNT(100110),
        ABNORMAL_TERMINATED(100111),
        NETWORK_ERROR(100112),
        GOOGLE_PLAY_SERVICES_NOT_AVAILABLE(100113),
        NOT_LOGGED_IN(100114),
        INVALID_PERMISSION(100115), // 앱 키 사용 권한 여부 확인
        TOO_BUSY(100116),
        NO_DATA(100117),
        NOT_SET_SERVER_URL(100118),
        OS_VERSION_NOT_SUPPORTED(100119),
        APPLICATION_NOT_INSTALLED(100120),
        TRANSACTION_ID_NOT_FOUND(100121),
        DUPLICATED_KEY(100122),
        DISABLE_LOG(100123),
        GAME_ACCOUNT_ID_NOT_FOUND(100124),
        DECRYPTION_FAIL(100125),
        CRYPTO_KEY_NOT_FOUND(100126),

        //  invalid session 오류. 세션 재발급 필요
        INVALID_SESSION(100201),
        ACCOUNT_NOT_ASSOCIATED(100202),
        ACCOUNT_MISMATCHED(100203),
        FACEBOOK_LOGIN_FAIL(100204),
        GOOGLE_LOGIN_FAIL(100205),
        PLAYNC_LOGIN_FAIL(100206),
        NOT_AVAILABLE_APPLE_GAME_CENTER(100207),
        GOOGLE_SIGN_IN_FAIL(100208),
        SESSION_NOT_CREATED(100209),
        MOVE_ACCOUNT_INVALID_SESSION(100210),
        TWITTER_FAIL(100212),
        BEANFUN_LOGIN_FAIL(100213), // beanfun 로그인 에러
        BEANFUN_SDK_FAIL(100214), // beanfun sdk 초기화 에러
        GAME_ACCOUNT_ID_ARE_THE_SAME(100215),

        FACEBOOK_GRAPH_REQUEST_FAIL(100216), // Facebook graph request api 요청이 실패했을 경우에 적용됩니다.
        
        FAILED_GUARDIAN_POLICY (100217), // 법정대리인 동의와 관련된 에러
        NOT_IMPLEMENTATION_POLICY (100218), // 일본 법정 대리인 정책에 의해 해당 메소드가 지원되지 않습니다.
        LINE_FAIL(100219),
        //아이템 타입이 없습니다.
        INVALID_ITEM_TYPE(100301),
        INVALID_ITEM_INFO(100302),
        // 미완료 결재 내역이 없습니다.
        NOT_EXIST_INCOMPLETED_PAYMENTS(100306),

        IAB_SETUP (100307),
        IAB_QUERY_INVENTORY_FAIL (100308),
        IAB_PURCHASE_FAIL (100309), // Purchase failed.
        IAB_ITEM_ALREADY_OWNED (100310), // 이미 구매한 상품입니다
        IAB_INVALID_GOODS_KEY (100311), // 서버에서 아이템 정보를 찾을 수 없습니다.
        IAB_INVALID_PURCHASE_STATE (100312),
        IAB_CONSUMING_ITEM (100313),
        // billing api 버전이 일치하지 않습니다.
        NOT_SUPPORTED_BILLING_API_VERSION(100319),
        // 지원되지 않는 스토어 타입입니다.
        NOT_SUPPORTED_STORE(100320),
        INVALID_PAYMENT_ID(100323),
        // This item was already purchased.
        ITEM_ALREADY_OWNED(100325),
        // Initialize failed.
        REFUND_INIT_ERROR(100326),
        // Completed purchase remains
        EXIST_UNFINISHED_ORDER_DATA(100327),
        // Invalid pgID
        INVALID_PG_ID(100328),
        //사용자의 기기가 Facebook App Request 기능을 제공하지 않습니다.
        FACEBOOK_GAME_REQUESTS_FAIL(100401),

        //푸시 관련 에러
        EMPTY_SENDER_ID(100501),
        EMPTY_DEVICE_TOKEN(100502),
        EMPTY_OPTIONS(100503),
        ALREADY_REGISTERED_DEVICE_TOKEN(100504),

        // 핵심 로직내 중복 실행 방지 에러
        DUPLICATED_EXECUTION(100701),
        NOT_SET_LATENCY_SERVER_URL(100702),
        NOT_FOUND_LOCATION(100703),

        INQUIRY_UNKNOWN (100901),
        INQUIRY_FILESERVER_ERROR (100902),
        INQUIRY_INVALID_TOKEN (100903),
        INQUIRY_EXPIRED_TOKEN (100904),
        INQUIRY_EXCEED_MAX_UPLOAD (100905),
        INQUIRY_EXCEED_FILE_SIZE (100906),
        INQUIRY_INVALID_FILE_TYPE (100907),
        INQUIRY_INVALID_REQUEST (100908),
        INQUIRY_INVALID_CHANNEL (100909),
        INQUIRY_CANNOT_FIND_FILE (100910),

        // device id 에러
        DEVICE_ID_NOT_FOUND(101701),
        DEVICE_SIGNATURE_EXTRACTION_FAILED(101702),

        // 원스토어 android sdk 관련
        ONE_STORE_FAIL(101901),
        ONE_STORE_EMPTY_AID(101902),
        ONE_STORE_NEED_UPDATE(101903),
        ONE_STORE_SECURITY_ERROR(101904),
        ONE_STORE_CANNOT_CONNECT(101905),
        ONE_STORE_PURCHASE_FAIL(101906),
        // 이 상품은 구매 할 수 없습니다. product id가 일치 하는 item을 상점 인벤토리에서 찾을수 없음
        ONE_STORE_ITEM_NOT_FOUND(101907),
        // items purchase data does not exist. purchase data가 없음
        ONE_STORE_NOT_EXIST_PURCHASE(101908),
        ONE_STORE_NEED_LOGIN(101909),
        // 보유한 상품이 원스토어 서버에서 찾을 수 없음, 또는 tid가 유효하지 않음, 또는 이 상품은 소비성 상품이 아닌데 소비를 시도함.
        ONE_STORE_ITEM_NOT_OWNED(101910),
        // 이미 보유한 상품임, 비소비성 상품 또는 구독 상품을 재구매 하려할 경우 이 에러코드가 리턴됨.
        ONE_STORE_ITEM_ALREADY_OWNED(101911),
        // 한 session에서 2번째 purchase를 시도하는 등 잘못된 행위
        ONE_STORE_DEVELOPER_ERROR(101912),
        // product id가 onestore에서 등록하려 할때 예약이 되었거나 삭제된 product id로 등록하는 경우
        ONE_STORE_ITEM_UNAVAILABLE(101913),
        // 현재 디바이스에 원스토어가 설치되어 있지 않은 경우
        ONE_STORE_BILLING_UNAVAILABLE(101914),
        // 원스토어 서비스를 사용할 수 없는 경우
        ONE_STORE_SERVICE_UNAVAILABLE(101915),
        ONE_STORE_UNDEFINED(101916),
        // 원스토어 서버 에러
        ONE_STORE_UNKNOWN(101917),

        // facebook share link api 에러
        FACEBOOK_SHARE_LINK_FAIL(102201),
        // Security 관련 에러
        RESOURCE_DENY(102303),

        // PlayNCId 관련 에러
        SIMPLE_AUTH_ACCOUNT_NOT_STORED(102401),

        // 삼성 스토어 아이템 정보를 찾을 수 없음
        SAMSUNG_IAP_ITEM_NOT_FOUND(102501),
        // 삼성 스토어 구매 정보가 없음
        SAMSUNG_IAP_NOT_EXIST_PURCHASE(102502),
        // 삼성 스토어 관련 에러
        SAMSUNG_IAP_FAIL(102503),

        // 프로필 이미지 업로드 관련 에러
        PROFILE_IMAGE_FILESERVER_ERROR(102601),
        PROFILE_IMAGE_CREATE_IMAGE_ERROR(102602),
        PROFILE_IMAGE_NOT_FOUND_UPLOAD_URL_ERROR(102603),
        PROFILE_IMAGE_CHECK_IMAGE_ERROR(102604),

        // 생방송
        YETI_STREAMING_NOT_REGISTERED(102701),
        YETI_STREAMING_CLIURL_IS_NULL(102702),
        YETI_STREAMING_REGISTER_USER_ERROR(102703),
        YETI_STREAMING_MEDIA_PROJECTION_INVALID(102704),
        YETI_STREAMING_HELP_ACTIVITY_INVALID(102705),
        YETI_STREAMING_CONTEXT_IS_NULL(102706),
        YETI_STREAMING_REQUEST_CODE_INVALID(102707),
        YETI_STREAMING_SERVICE_ALREADY_BOUND(102708),
        YETI_STREAMING_PERMISSIONS_NOT_GRANTED(102709),
        YETI_STREAMING_NOTI_MANAGER_IS_NULL(102710),
        YETI_STREAMING_AGENT_JOIN_FAIL(102711),
        YETI_STREAMING_AGENT_GAME_STARTED_FAIL(102712),
        YETI_STREAMING_SERVICE_ALREADY_STOPPED(102713),

        // 아이템 거래소 에러
        ITEM_TRADE_INVALID_API_PATH(102801);

        /**
         * Set once in the constructor. getErrorCode is the only accessor outside the package.
         */
        final int nativeInt;

        Error(int value){
            this.nativeInt = value;
        }

        public int getErrorCode(){
            return nativeInt;
        }

        /**
         * Linear scan over values(), which allocates a fresh array on each call. An unmatched
         * code, including every NP server code, returns UNKNOWN and the original number is lost.
         * For example, 100105 gives NETWORK_TIMEOUT and 3101 gives UNKNOWN.
         */
        public static Error getError(int errorCode){
            Error[] errors = Error.values();
            for(Error error : errors){
                if(error.getErrorCode() == errorCode){
                    return error;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Only SESSION_PERSISTENT (3325) triggers a refresh. That code is deliberately absent from
     * isInvalidSession, so the two checks never both return true.
     */
    public static boolean shouldRefreshSession(int errorCode) {
        return errorCode == NP.SESSION_PERSISTENT;
    }

    /**
     * Takes a server code. Passing an Error code such as INVALID_SESSION (100201) returns false.
     * True for exactly 3101, 3102, 3018 and 3100.
     */
    public static boolean isInvalidSession(int errorCode) {
        return errorCode == NP.SESSION_INVALID
                || errorCode == NP.SESSION_NOT_FOUND
                || errorCode == NP.CLIENT_NOT_FOUND
                || errorCode == NP.SESSION_TIMEOUT;
    }
}
