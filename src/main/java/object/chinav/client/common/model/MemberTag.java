/*
 * Holds a member tag (id, name, member count) read from a JSON object, and copy merges newer
 * values into an existing tag.
 */
package object.chinav.client.common.model;

import java.io.Serializable;

import org.json.JSONObject;

public class MemberTag implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_MEMBER_COUNT = "member_count";

    public int id;
    public String name;
    public int memberCount;

    /**
     * Missing keys become 0 for the int fields and an empty string for name, since optInt and
     * optString fall back to those values.
     */
    public static MemberTag parse(JSONObject jsonObject) {
        MemberTag object = null;
        if (jsonObject == null) {
            object = null;
        } else {
            object = new MemberTag();
            object.id = jsonObject.optInt(KEY_ID);
            object.name = jsonObject.optString(KEY_NAME);
            object.memberCount = jsonObject.optInt(KEY_MEMBER_COUNT);
        }
        return object;
    }

    /**
     * Keeps the current count when newTag's count is 0 or negative, and the current name when
     * newTag's name is null; newTag must not be null.
     */
    public void copy(MemberTag newTag) {
        if (newTag.name != null) {
            this.name = newTag.name;
        }
        if (newTag.memberCount > 0) {
            this.memberCount = newTag.memberCount;
        }
    }
}
