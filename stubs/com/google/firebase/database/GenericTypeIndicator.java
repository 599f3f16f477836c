// Stand-in for Firebase Realtime Database (not served here): captures a generic target type for getValue.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class GenericTypeIndicator<T> {
    /** The T of the nearest subclass that extends GenericTypeIndicator directly. */
    Type capturedType() {
        Class<?> c = getClass();
        while (c.getSuperclass() != GenericTypeIndicator.class) {
            c = c.getSuperclass();
        }
        Type t = c.getGenericSuperclass();
        if (!(t instanceof ParameterizedType)) {
            throw new DatabaseException("GenericTypeIndicator needs a type argument, e.g. new GenericTypeIndicator<List<String>>() {}");
        }
        return ((ParameterizedType) t).getActualTypeArguments()[0];
    }
}
