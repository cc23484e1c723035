/*
 * Holds the login answer as Gson parses it. Fields absent from the JSON keep their defaults, so a
 * missing code or user_id reads 0.
 */
package vn.galvalix.youdo.model.fb;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer to a login. A code greater than 0 means the profile was accepted and
 * userId is the YouDo user id.
 */
public class ResponseAPI {

    @SerializedName("code")
    @Expose
    private int code;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Filled from the snake_case key user_id.
     */
    @SerializedName("user_id")
    @Expose
    private long userId;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public long getUserId() {
        return userId;
    }
}
