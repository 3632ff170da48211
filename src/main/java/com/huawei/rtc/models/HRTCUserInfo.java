/*
 * Mutable holder for one user's identity, role and signing details, read and written through plain
 * getters and setters with no validation. String and role fields stay null and ctime stays 0 until
 * set.
 */
package com.huawei.rtc.models;

public class HRTCUserInfo {
    private String userName;

    private String userId;

    private HRTCRoleType role;

    private long ctime;
    private String signature;
    private String optionalInfo;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public HRTCRoleType getRole() {
        return role;
    }

    public void setRole(HRTCRoleType role) {
        this.role = role;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getOptionalInfo() {
        return optionalInfo;
    }

    public void setOptionalInfo(String optionalInfo) {
        this.optionalInfo = optionalInfo;
    }

    /**
     * Also used by HRTCConnectInfo for its role; declaration order fixes the ordinals at 0 to 2.
     */
    public enum HRTCRoleType {
        HRTC_ROLE_TYPE_JOINER, HRTC_ROLE_TYPE_PUBLISER, HRTC_ROLE_TYPE_PLAYER
    }
}
