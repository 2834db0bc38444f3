/*
 * Builds a JSON object string from an object by reflection. The class must carry JsonSerializable.
 * Then every Init method declared on the concrete class runs, and each JsonElement field of the
 * class and its superclasses is written under its key. Array fields become JSON arrays, and other
 * values are put as they are. Any failure is rethrown as JsonSerializationException with only the
 * original message.
 */
package com.ralmedex.java.lib.connection;

import com.ralmedex.java.lib.annotation.Init;
import com.ralmedex.java.lib.annotation.JsonElement;
import com.ralmedex.java.lib.annotation.JsonSerializable;
import com.ralmedex.java.lib.exceptions.JsonSerializationException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ObjectToJsonConverter {

    /**
     * Sérialise un objet depuis un annotaion
     */
    public static String convertToJson(Object obj) throws JsonSerializationException {
        try {
            // The check runs before initialization, so Init methods never run on a null or
            // unmarked object.
            checkIfSerializable(obj);

            initializeObject(obj);

            return getJsonString(obj);
        } catch (Exception e) {
            throw new JsonSerializationException(e.getMessage());
        }
    }

    private static void checkIfSerializable(Object serializable) {
        if (serializable == null)
            throw new JsonSerializationException("Can't serialize a null object");

        Class<?> cls = serializable.getClass();
        // Only the runtime class is checked, and JsonSerializable is not @Inherited, so a subclass
        // must carry the annotation itself.
        if (!cls.isAnnotationPresent(JsonSerializable.class))
            throw new JsonSerializationException(
                    "The class " + cls.getSimpleName() + " is not annotated with " + JsonSerializable.class.getSimpleName());
    }

    private static void initializeObject(Object obj)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // Lists only the methods the concrete class declares; Init methods inherited from a
        // superclass are not run, and reflection gives no fixed order.
        Method[] methods = obj.getClass().getDeclaredMethods();
        for (Method method : methods) {
            if (method.isAnnotationPresent(Init.class)) {
                // This lets private Init methods run; each one must take no arguments, or invoke
                // throws.
                method.setAccessible(true);
                method.invoke(obj);
            }
        }
    }

    /**
     * Get all the fields of the object and it's parents
     */
    public static List<Field> getAllFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Subclass fields come first, then each superclass up to Object.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields;
    }


    private static String getJsonString(Object obj) throws IllegalArgumentException, IllegalAccessException, JSONException {
        Class<?> cls = obj.getClass();
        // Keys are unique, so when two fields share a key the superclass field, added later,
        // overwrites the subclass value.
        Map<String, Object> mapOfValues = new HashMap<>();
        List<Field> fields = getAllFields(cls);

        for (Field f : fields) {
            f.setAccessible(true);
            if (f.isAnnotationPresent(JsonElement.class)) {
                // Only reference arrays match here; each element is put into the JSON array
                // unchanged.
                if (f.get(obj) instanceof Object[]) {
                    JSONArray array = new JSONArray();
                    Object[] objArray = (Object[]) f.get(obj);
                    for (Object o : objArray) {
                        array.put(o);
                    }
                    mapOfValues.put(getKey(f), array);
                } else {
                    // org.json drops a key whose value is null, so a null field, for example an
                    // unset Subject, is left out of the output.
                    mapOfValues.put(getKey(f), f.get(obj));
                }
            }
        }

        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> pair : mapOfValues.entrySet()) {
            jsonObject.put(pair.getKey(), pair.getValue());

        }
        return jsonObject.toString();
    }


    private static String getKey(Field f) {
        JsonElement entry = f.getAnnotation(JsonElement.class);
        String key = entry.key();
        // For example, requestId annotated with key "ID" is written as "ID", while a field with no
        // key keeps its own name.
        return (key.isEmpty()) ? f.getName() : key;
    }

}
