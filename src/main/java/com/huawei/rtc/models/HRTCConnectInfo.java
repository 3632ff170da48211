/*
 * Mutable holder pairing a room ID with a user role, both null until set; the role type comes from
 * HRTCUserInfo.
 */
package com.huawei.rtc.models;

public class HRTCConnectInfo {
    private String roomId;

    private HRTCUserInfo.HRTCRoleType role;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public HRTCUserInfo.HRTCRoleType getRole() {
        return role;
    }

    public void setRole(HRTCUserInfo.HRTCRoleType role) {
        this.role = role;
    }
}
