/*
 * Maps each authentication provider constant to a string code; get scans the constants in
 * declaration order and returns the first whose code equals the argument, or null for null or
 * unknown codes.
 */
package com.sybenex.android.mop;

/**
 * 인증 제공자
 */
public enum NcAuthProvider {
    Np(""),
    Plaync("plaync"),
    Facebook("facebook"),
    Google("google"),
    Twitter("twitter"),
    Beanfun("gamania"),
    Line("line"),
    Appleid("appleid"),
    Guest("guest"),
    NpAccount("np:account"),
    Default("default"),
    _All("_all"),
    ;

    String code;

    NcAuthProvider(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static NcAuthProvider get(String code) {
        if (code == null) {
            return null;
        }
        for (NcAuthProvider e : NcAuthProvider.values()) {
            if (e.getCode().equals(code)) {
                return e;
            }
        }
        return null;
    }
}
