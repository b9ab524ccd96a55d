/*
 * Copies values between a JSONObject and an object's fields by reflection, matching each field
 * marked with JSONObjectKey to the JSON key named in its annotation. fromJson reads those keys
 * into the fields, and toJson writes the field values back under the same keys. getDeclaredFields
 * covers only the object's own class, not its superclasses.
 */
package org.alralix.tools;

import java.lang.reflect.Field;

import org.alralix.annomation.JSONArrayKey;
import org.alralix.annomation.JSONObjectKey;
import org.json.JSONObject;

public final class JSONConverter {

    public static void fromJson(JSONObject jsonObject, Object object) throws Exception {
        if (jsonObject == null) {
            return;
        }
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(JSONObjectKey.class)) {
                JSONObjectKey jsonKey = field.getAnnotation(JSONObjectKey.class);
                String key = jsonKey.key();
                // getString throws when the key is missing and turns non-string values into text,
                // so annotated fields must be String-typed for field.set to accept the value; a
                // stored JSON null comes back as the text "null" and is written as an empty
                // string.
                String value = jsonObject.getString(key);
                field.setAccessible(true);
                if (value != null && !value.equals("null")) {
                    field.set(object, value);
                }else {
                    field.set(object,"");
                }
                field.setAccessible(false);
            }
            if (field.isAnnotationPresent(JSONArrayKey.class)) {
                JSONArrayKey jsonArrayKey = field.getAnnotation(JSONArrayKey.class);
                String key = jsonArrayKey.key();
                String value = jsonObject.getString(key);
                char c = value.substring(0, 1).toCharArray()[0];
                if (c == '{') {
                    field.getType().newInstance();
                }
            }
        }
    }

    public static JSONObject toJson(Object object) throws Exception {
        JSONObject jsonObject = new JSONObject();
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field f : fields) {
            if (f.isAnnotationPresent(JSONObjectKey.class)) {
                f.setAccessible(true);
                JSONObjectKey jv = f.getAnnotation(JSONObjectKey.class);
                String tag = jv.key();
                jsonObject.put(tag, f.get(object));
                f.setAccessible(false);
            }
        }
        return jsonObject;
    }

}
