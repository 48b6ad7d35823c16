/* Stand-in for a Firebase Realtime Database reference (not served here): reads, writes and listens on the tree of FirebaseDatabase. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path.replaceAll("^/+|/+$", "");
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public Task<Void> setValue(Object value) {
        List<Object[]> toCall;
        synchronized (database) {
            String[] parts = path.split("/");
            Map<String, Object> node = database.root;
            List<Map<String, Object>> parents = new ArrayList<>();
            for (int i = 0; i < parts.length - 1; i++) {
                parents.add(node);
                Object next = node.get(parts[i]);
                if (!(next instanceof Map)) {
                    if (value == null) return Tasks.forResult(null);
                    node.put(parts[i], next = new LinkedHashMap<String, Object>());
                }
                node = (Map<String, Object>) next;
            }
            if (value == null) {
                node.remove(parts[parts.length - 1]);
                // A node without children no longer exists.
                for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    parents.get(i).remove(parts[i]);
                    node = parents.get(i);
                }
            } else {
                // The value is stored as given, so a Java object is not turned into a map of its
                // properties as Firebase does; only Integer is widened to Long, matching what
                // Firebase reads back for whole numbers.
                node.put(parts[parts.length - 1], value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
            toCall = new ArrayList<>();
            for (Object[] listener : database.listeners) {
                String at = (String) listener[0];
                if (at.equals(path) || path.startsWith(at + "/") || at.startsWith(path + "/")) toCall.add(listener);
            }
        }
        for (Object[] listener : toCall) {
            DatabaseReference ref = new DatabaseReference(database, (String) listener[0]);
            ((ValueEventListener) listener[1]).onDataChange(ref.snapshot());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Answers from the in-memory tree in an already completed task, or fails with the file-load
     * error, where Firebase's get() asks the server.
     */
    public Task<DataSnapshot> get() {
        if (database.loadError != null) return Tasks.forException(database.loadError.toException());
        return Tasks.forResult(snapshot());
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (database) {
            database.listeners.add(new Object[]{path, listener});
        }
        addListenerForSingleValueEvent(listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        if (database.loadError != null) listener.onCancelled(database.loadError);
        else listener.onDataChange(snapshot());
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            database.listeners.removeIf(entry -> entry[1] == listener);
        }
    }

    private DataSnapshot snapshot() {
        synchronized (database) {
            DataSnapshot live = new DataSnapshot("", database.root).child(path);
            return new DataSnapshot(live.getKey(), DataSnapshot.copy(live.getValue()));
        }
    }
}
