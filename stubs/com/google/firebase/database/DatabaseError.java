/* Stand-in for a Firebase Realtime Database error (not served here): its message. */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    Exception toException() {
        return new Exception(message);
    }
}
