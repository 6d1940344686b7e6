// Stand-in for Umeng share SDK's com.umeng.socialize.media.UMMin: a WeChat mini program to share.
package com.umeng.socialize.media;

public class UMMin extends BaseMediaObject {
    private String path, userName;

    public UMMin(String webpageUrl) { mUrl = webpageUrl; }

    public void setPath(String path) { this.path = path; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPath() { return path; }
    public String getUserName() { return userName; }
}
