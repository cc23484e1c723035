/*
 * Holds one backend category, an id and a name, filled by Gson from the /categories array. It has
 * no setters, so only deserialization sets its fields.
 */
package vn.galvalix.youdo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Category {

    @SerializedName("id")
    @Expose
    private long id;
    @SerializedName("name")
    @Expose
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
