/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.vo;

/**
 * The role the game reports; the fusion SDK fills it from the game's JSON.
 */
public class GameRoleBean {
    private String type = "";
    private String server_id = "";
    private String server_name = "";
    private String roleid = "";
    private String rolename = "";
    private String roleCreateTime = "";
    private String level = "";

    public String getType() {
        return type;
    }

    public String getServer_id() {
        return server_id;
    }

    public String getServer_name() {
        return server_name;
    }

    public String getRoleid() {
        return roleid;
    }

    public String getRolename() {
        return rolename;
    }

    public String getRoleCreateTime() {
        return roleCreateTime;
    }

    public String getLevel() {
        return level;
    }
}
