package app.share.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson maps single-letter JSON keys to these fields. The letters do not follow field order (for
 * example "a" is description and "b" is title). Changing a letter breaks parsing of existing JSON;
 * renaming a field does not.
 */
public class AppInfo {
    @SerializedName("a")
    public String description;
    @SerializedName("h")
    public String endDate;
    @SerializedName("c")
    public String imageUrl;
    @SerializedName("d")
    public String link;
    @SerializedName("e")
    public String packageName;
    @SerializedName("g")
    public String startDate;
    @SerializedName("b")
    public String title;
    /**
     * A missing key leaves this 0.
     */
    @SerializedName("f")
    public long versionCode;

    /**
     * Used by Gson. With it, keys missing from the JSON leave the string fields null.
     */
    public AppInfo() {
    }

    public AppInfo(String title, String description, String imageUrl, String link, String packageName, long versionCode, String startDate, String endDate) {
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.link = link;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
