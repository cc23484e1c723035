package vn.galvalix.youdo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PostVideo {

    /**
     * Numeric ids are primitives, so a missing key leaves 0 rather than null.
     */
    @SerializedName("vid_id")
    @Expose
    private long vidId;
    @SerializedName("vid_name")
    @Expose
    private String vidName;
    @SerializedName("vid_category_id")
    @Expose
    private long vidCategoryId;
    @SerializedName("vid_user_id")
    @Expose
    private long vidUserId;
    @SerializedName("vid_thumbnail")
    @Expose
    private String vidThumbnail;
    @SerializedName("vid_description")
    @Expose
    private String vidDescription;

    /**
     * @return The vidId
     */
    public long getVidId() {
        return vidId;
    }

    /**
     * @param vidId The vid_id
     */
    public void setVidId(long vidId) {
        this.vidId = vidId;
    }

    /**
     * @return The vidName
     */
    public String getVidName() {
        return vidName;
    }

    /**
     * @param vidName The vid_name
     */
    public void setVidName(String vidName) {
        this.vidName = vidName;
    }

    /**
     * @return The vidCategoryId
     */
    public long getVidCategoryId() {
        return vidCategoryId;
    }

    /**
     * @param vidCategoryId The vid_category_id
     */
    public void setVidCategoryId(long vidCategoryId) {
        this.vidCategoryId = vidCategoryId;
    }

    /**
     * @return The vidUserId
     */
    public long getVidUserId() {
        return vidUserId;
    }

    /**
     * @param vidUserId The vid_user_id
     */
    public void setVidUserId(long vidUserId) {
        this.vidUserId = vidUserId;
    }

    /**
     * @return The vidThumbnail
     */
    public String getVidThumbnail() {
        return vidThumbnail;
    }

    /**
     * @param vidThumbnail The vid_thumbnail
     */
    public void setVidThumbnail(String vidThumbnail) {
        this.vidThumbnail = vidThumbnail;
    }

    /**
     * @return The vidDescription
     */
    public String getVidDescription() {
        return vidDescription;
    }

    /**
     * @param vidDescription The vid_description
     */
    public void setVidDescription(String vidDescription) {
        this.vidDescription = vidDescription;
    }
}
