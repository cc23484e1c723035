/*
 * Plain data holder for one entry in a video feed, pairing the poster's name, avatar and subscribe
 * flag with the video's thumbnail, link, title, tag and its like, view and share counts. It is
 * filled either all at once by the eleven-argument constructor or field by field through the
 * setters, and has no logic or validation of its own.
 */
package vn.galvalix.youdo.model;

public class NewVideoModel {
    private String userName;
    private String userAvt;
    private long lastPost;
    private boolean isSubscribe;
    private String urlThumb;
    private String videoLink;
    private String videoTitle;
    private String videoTag;
    private String videoLike;
    private String videoView;
    private String videoShare;
    /**
     * Leaves every String null, lastPost 0 and isSubscribe false until the setters run.
     */
    public NewVideoModel(){}

    /**
     * Several neighbouring parameters are all String (for example videoLike, videoView,
     * videoShare), so swapping two arguments still compiles and silently stores values in the
     * wrong fields.
     */
    public NewVideoModel(String userName, String userAvt, long lastPost, boolean isSubscribe, String urlThumb, String videoLink, String videoTitle, String videoTag, String videoLike, String videoView, String videoShare){
        this.userName= userName;
        this.userAvt=userAvt;
        this.lastPost=lastPost;
        this.isSubscribe=isSubscribe;
        this.urlThumb=urlThumb;
        this.videoLink=videoLink;
        this.videoTitle=videoTitle;
        this.videoTag=videoTag;
        this.videoLike=videoLike;
        this.videoView=videoView;
        this.videoShare=videoShare;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public void setVideoLink(String videoLink) {
        this.videoLink = videoLink;
    }

    public String getUserAvt() {
        return userAvt;
    }

    public void setUserAvt(String userAvt) {
        this.userAvt = userAvt;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getLastPost() {
        return lastPost;
    }

    public void setLastPost(long lastPost) {
        this.lastPost = lastPost;
    }

    public boolean isSubscribe() {
        return isSubscribe;
    }

    public void setIsSubscribe(boolean isSubscribe) {
        this.isSubscribe = isSubscribe;
    }

    public String getUrlThumb() {
        return urlThumb;
    }

    public void setUrlThumb(String urlThumb) {
        this.urlThumb = urlThumb;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getVideoTag() {
        return videoTag;
    }

    public void setVideoTag(String videoTag) {
        this.videoTag = videoTag;
    }

    /**
     * The like, view and share counts are held as String, so callers must parse them before
     * comparing or adding them.
     */
    public String getVideoLike() {
        return videoLike;
    }

    public void setVideoLike(String videoLike) {
        this.videoLike = videoLike;
    }

    public String getVideoView() {
        return videoView;
    }

    public void setVideoView(String videoView) {
        this.videoView = videoView;
    }

    public String getVideoShare() {
        return videoShare;
    }

    public void setVideoShare(String videoShare) {
        this.videoShare = videoShare;
    }
}
