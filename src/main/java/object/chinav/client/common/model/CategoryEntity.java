/*
 * Holds one category parsed from a JSON array of objects that carry an id and a name.
 * parseCategories makes one entity per object entry, in array order.
 */
package object.chinav.client.common.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A public camera category. imageId is a local drawable and is not read from JSON.
 */
public class CategoryEntity {

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";

    public int id;
    public int imageId;
    public String name;

    /**
     * A null array gives null. Entries that are not objects are skipped.
     */
    public static List<CategoryEntity> parseCategories(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        List<CategoryEntity> list = new ArrayList<CategoryEntity>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            if (item != null) {
                CategoryEntity category = new CategoryEntity();
                // optInt gives 0 for a missing or non-numeric id and optString gives an empty
                // string for a missing name, so a malformed entry still yields an entity.
                category.id = item.optInt(KEY_ID);
                category.name = item.optString(KEY_NAME);
                list.add(category);
            }
        }
        return list;
    }
}
