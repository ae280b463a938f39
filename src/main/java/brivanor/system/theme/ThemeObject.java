/*
 * Holds one catalogue theme read from a JSON object. The constructor is package-private, so only
 * code in this package builds a theme, and every field is fixed after that.
 */
package brivanor.system.theme;

import org.json.JSONObject;

/**
 * One theme of the catalogue. Its files live on the theme server: url is the theme itself,
 * preview the image shown before it is downloaded.
 */
public class ThemeObject {
    public final String id;
    public final String name;
    /** 1 image, 2 video, 3 gdx (a zip). */
    public final int type;
    public final String url;
    public final String preview;
    /** Downloaded from the theme server before use. */
    public final boolean online;

    ThemeObject(JSONObject json) {
        // Missing keys give empty strings here, not null.
        id = json.optString("id");
        name = json.optString("name");
        // A missing or non-numeric type becomes 0, which matches none of the kinds, so isImage is
        // false.
        type = json.optInt("type");
        url = json.optString("url");
        preview = json.optString("preview");
        // Unlike the other fields, a missing online key defaults to true.
        online = json.optBoolean("online", true);
    }

    public boolean isImage() {
        return type == 1;
    }
}
