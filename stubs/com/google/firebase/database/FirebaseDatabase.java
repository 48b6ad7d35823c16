/*
 * Stand-in for the Firebase Realtime Database (not served here): one JSON tree per process, read at
 * first use from the file that the system property "firebase.database.file" names. Listeners are
 * called on the thread that registers them or that makes the change.
 */
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    final Map<String, Object> root = new LinkedHashMap<>();
    final List<Object[]> listeners = new ArrayList<>(); // {path, ValueEventListener}
    DatabaseError loadError;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String file = System.getProperty("firebase.database.file");
            try {
                if (file != null) instance.root.putAll(toMap(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))));
            } catch (Exception e) {
                instance.loadError = new DatabaseError("Database file unreadable: " + e.getMessage());
            }
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws Exception {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        // JSON arrays become maps keyed "0", "1" and so on, so getValue gives a Map where Firebase
        // gives a List for such keys.
        if (value instanceof JSONArray) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) map.put(String.valueOf(i), toValue(((JSONArray) value).get(i)));
            return map;
        }
        if (value instanceof Integer) return ((Integer) value).longValue();
        // A JSON null stays as a key with a null value, which getChildren lists; Firebase keeps no
        // node for null.
        return value == JSONObject.NULL ? null : value;
    }
}
