/*
 * Turns JSON member records into MemberEntity objects and lists, and derives display text from two
 * sets of contact fields: the member's own (name, email, mobile) and the linked user's (user_*).
 * parse copies a JSONObject into a Bundle through BundleWrapper and reads each field back from it.
 * toMemberList runs parse over an array and drops null results. getBundle writes the same keys
 * back into a Bundle, and the class also builds MemberTag lists from the same kind of "data"
 * array.
 */
package object.chinav.client.common.model;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import object.chinav.client.common.BundleWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberEntity implements Serializable {
    private static final long serialVersionUID = -2538989887406249875L;

    public int id;
    public String email;
    public String name;
    public String mobile;
    public int role;
    public String user_email;
    public String user_mobile;
    public String user_name;
    public int user_id;

    /**
     * Never returns null: a null array gives an empty list. Array slots that are not objects come
     * back null from optJSONObject, parse returns null for them, and they are skipped.
     */
    public static List<MemberEntity> toMemberList(JSONArray data) {
        List<MemberEntity> list = new ArrayList<MemberEntity>();
        if (data != null) {
            int count = data.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = data.optJSONObject(i);
                MemberEntity member = parse(jsonObject);
                if (member != null) {
                    list.add(member);
                }
            }
        }

        return list;
    }

    /**
     * Reads the array under "data"; if the key is absent or not an array, the list is empty.
     * result itself must not be null.
     */
    public static List<MemberEntity> toMemberList(JSONObject result) {
        JSONArray data = result.optJSONArray("data");
        return toMemberList(data);
    }

    /**
     * Same walk as toMemberList but through MemberTag.parse; null entries are skipped and a null
     * array gives an empty list.
     */
    public static List<MemberTag> toMemberTagList(JSONArray data) {
        List<MemberTag> list = new ArrayList<MemberTag>();
        if (data != null) {
            int count = data.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = data.optJSONObject(i);
                MemberTag member = MemberTag.parse(jsonObject);
                if (member != null) {
                    list.add(member);
                }
            }
        }

        return list;
    }

    public static List<MemberTag> toMemberTagList(JSONObject result) {
        JSONArray data = result.optJSONArray("data");
        return toMemberTagList(data);
    }

    /**
     * Uses the same keys that parse reads, so the bundle mirrors the JSON fields; null strings are
     * stored as null.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putInt("role", role);
        bundle.putInt("user_id", user_id);

        bundle.putString("mobile", mobile);
        bundle.putString("email", email);
        bundle.putString("name", name);

        bundle.putString("user_email", user_email);
        bundle.putString("user_mobile", user_mobile);
        bundle.putString("user_name", user_name);
        return bundle;
    }

    /**
     * Prefers the member name and appends the user name in parentheses when both exist, e.g. name
     * "Li" and user_name "lily" give "Li (lily)". With no name it returns user_name as is, which
     * may itself be null or empty.
     */
    public String getDisplayName() {
        String text = name;
        if (TextUtils.isEmpty(name)) {
            text = user_name;
        } else if (!TextUtils.isEmpty(user_name)) {
            text += " (" + user_name + ")";
        }

        return text;
    }

    /**
     * Falls through mobile, user_mobile, email and user_email and returns the first non-empty one;
     * if all are empty it returns user_email, which may be null.
     */
    public String getSubtitle() {
        String desc = mobile;
        if (TextUtils.isEmpty(desc)) {
            desc = user_mobile;
        }

        if (TextUtils.isEmpty(desc)) {
            desc = email;
        }

        if (TextUtils.isEmpty(desc)) {
            desc = user_email;
        }

        return desc;
    }

    /**
     * Returns null only for a null object; otherwise a new entity is returned with every field
     * read from the wrapper's copy of the JSON, whatever keys it holds.
     */
    public static MemberEntity parse(JSONObject jsonObject) {
        MemberEntity member = null;
        if (jsonObject != null) {
            Bundle bundle = new Bundle();
            BundleWrapper wrapper = new BundleWrapper(bundle);
            wrapper.put(jsonObject);

            member = new MemberEntity();
            member.id = wrapper.getInt("id");
            member.name = wrapper.getString("name");
            member.email = wrapper.getString("email");
            member.role = wrapper.getInt("role");
            member.mobile = wrapper.getString("mobile");

            member.user_email = wrapper.getString("user_email");
            member.user_mobile = wrapper.getString("user_mobile");
            member.user_name = wrapper.getString("user_name");
            member.user_id = wrapper.getInt("user_id");
        }
        return member;
    }

    public String getUserName() {
        return user_name;
    }

    /**
     * Unlike getSubtitle, these getters put the linked user's value ahead of the member's own
     * value.
     */
    public String getEmail() {
        return (!TextUtils.isEmpty(user_email)) ? user_email : email;
    }

    public String getMobile() {
        return (!TextUtils.isEmpty(user_mobile)) ? user_mobile : mobile;
    }
}
