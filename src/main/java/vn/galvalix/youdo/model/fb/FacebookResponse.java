/*
 * Holds the profile fields Gson reads from the Graph API and writes back unchanged as the /login
 * body. It has no accessors, so the object only moves whole between JSON forms.
 */
package vn.galvalix.youdo.model.fb;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The Facebook "me" profile, named as the Graph API names its fields. It is stored under
 * KEY_SAVE_DATA_FB and sent to the backend as it is.
 */
public class FacebookResponse {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("gender")
    @Expose
    private String gender;
    @SerializedName("birthday")
    @Expose
    private String birthday;
}
