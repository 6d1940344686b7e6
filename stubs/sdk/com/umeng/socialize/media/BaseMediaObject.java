// Stand-in for Umeng share SDK's com.umeng.socialize.media.BaseMediaObject: what a share carries.
package com.umeng.socialize.media;

public abstract class BaseMediaObject {
    protected String mUrl, mTitle, mDescription;
    protected UMImage mThumb;

    public void setTitle(String title) { mTitle = title; }
    public void setDescription(String description) { mDescription = description; }
    public void setThumb(UMImage thumb) { mThumb = thumb; }
    public String toUrl() { return mUrl; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public UMImage getThumb() { return mThumb; }
}
