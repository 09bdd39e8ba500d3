/*
 * Serializable holder for one user's identity and session fields, each a private String with a
 * plain getter and setter. Every field except departCode starts with a value, so those getters
 * return non-null until a caller sets null; role starts as initiator and userLevel as 1.
 */
package com.example.administrator.vcsccandroid;

import java.io.Serializable;

public class UserInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after the class changes, as
     * long as the field layout stays compatible.
     */
    private static final long serialVersionUID = -4576656384568323596L;
    // myId
    private String id = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    // myDepartCode
    private String departCode;

    public void setDepartCode(String departCode) {
        this.departCode = departCode;
    }

    public String getDepartCode() {
        return departCode;
    }

    // myRole
    private String role = "initiator";  // 当前端客户没有被呼叫，就是发起方

    public void setRole(String role) {
        this.role = role;
    }

    public String getRole() {
        return role;
    }

    // userLevel
    private String userLevel = "1";

    public void setUserLevel(String userLevel) {
        this.userLevel = userLevel;
    }

    public String getUserLevel() {
        return userLevel;
    }

    // myChannel
    private String channel = "";

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    // domainId
    private String domainId = "";

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainId() {
        return domainId;
    }

    // userName
    private String userName = "";

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    // orgName
    private String orgName = "";

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /**
     * Returns the stored orgName whatever argument is passed.
     */
    public String getOrgName(String orgName) {
        return this.orgName;
    }

    // userType
    private String userType = "";

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserType() {
        return userType;
    }

    // roomId
    private String roomId = "";

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

}
