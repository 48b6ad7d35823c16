package dev.dev7.lib.v2ray.model;

import java.util.ArrayList;

public class V2rayConfigModel {
    public String fullJsonConfig;
    public String remark = "";
    public String userEmail = "";
    public String applicationName = "VPN";
    public int applicationIcon;
    public int applicationIconActive;
    /** Packages that use the VPN; null or empty means every app. */
    public ArrayList<String> blockedApplications;
}
