// Stand-in for Umeng share SDK's com.umeng.socialize.media.BaseMediaObject: what a share carries.
package com.umeng.socialize.media;

public abstract class BaseMediaObject {
    protected String url, title, description;
    protected UMImage thumb;

    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
    public void setThumb(UMImage thumb) { this.thumb = thumb; }
    public String toUrl() { return url; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public UMImage getThumbImage() { return thumb; }
}
