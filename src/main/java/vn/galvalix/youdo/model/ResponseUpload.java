/*
 * Carries the code and message of an upload answer, either filled by Gson from the backend's JSON
 * or built directly.
 */
package vn.galvalix.youdo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer to an upload. Code 1 means the video was stored.
 */
public class ResponseUpload {

    @SerializedName("code")
    @Expose
    private int code;
    @SerializedName("message")
    @Expose
    private String message;

    /**
     * UploadVideo uses this constructor with code 0 when no answer arrived.
     */
    public ResponseUpload(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
