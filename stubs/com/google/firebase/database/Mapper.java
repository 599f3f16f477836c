// Stand-in for Firebase Realtime Database (not served here): converts objects to and from plain tree values.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain values are null, String, Boolean, Long, Double, Map&lt;String, Object&gt; and List&lt;Object&gt;.
 * Beans are written through their public getters and public fields and read back through setters or
 * fields of any visibility; {@link Exclude} on a getter, setter or field drops that property.
 */
final class Mapper {
    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private Mapper() {
    }

    // ---- object -> plain

    static Object serialize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Number) {
            // Short and Byte values become Long here, while Firebase's mapper throws
            // DatabaseException for Numbers of type Short or Byte.
            return number((Number) o);
        }
        if (o instanceof Character) {
            throw new DatabaseException("Characters are not supported, please use Strings");
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        if (o instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                out.put((String) e.getKey(), serialize(e.getValue()));
            }
            return out;
        }
        if (o instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) o) {
                out.add(serialize(item));
            }
            return out;
        }
        if (o instanceof Collection) {
            throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
        }
        if (o.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        return bean(o.getClass()).write(o);
    }

    /** Whole numbers become Long, others Double (as after a round trip through the server). */
    static Object number(Number n) {
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) {
            return n.longValue();
        }
        double d = n.doubleValue();
        if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0e18) {
            return (long) d;
        }
        return d;
    }

    // ---- plain -> object

    @SuppressWarnings("unchecked")
    static <T> T convert(Object o, Type type) {
        return (T) deserialize(o, type);
    }

    private static Object deserialize(Object o, Type type) {
        if (o == null) {
            return null;
        }
        if (type instanceof Class) {
            return toClass(o, (Class<?>) type);
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Class<?> raw = (Class<?>) p.getRawType();
            Type[] args = p.getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                return toMap(o, raw, args[1]);
            }
            if (Collection.class.isAssignableFrom(raw)) {
                return toList(o, raw, args[0]);
            }
            return toClass(o, raw);
        }
        if (type instanceof WildcardType) {
            return deserialize(o, ((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return deserialize(o, ((TypeVariable<?>) type).getBounds()[0]);
        }
        if (type instanceof GenericArrayType) {
            throw new DatabaseException("Arrays are not supported, please use Lists instead");
        }
        throw new DatabaseException("Unsupported type " + type);
    }

    private static Object toClass(Object o, Class<?> c) {
        if (c == Object.class) {
            return o;
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c) || c == Boolean.class || c == Character.class) {
            return toPrimitive(o, c);
        }
        if (c == String.class) {
            if (o instanceof String) {
                return o;
            }
            throw mismatch(o, c);
        }
        if (c.isEnum()) {
            if (!(o instanceof String)) {
                throw mismatch(o, c);
            }
            for (Object constant : c.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(o)) {
                    return constant;
                }
            }
            throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + o + "\"");
        }
        if (Map.class.isAssignableFrom(c)) {
            return toMap(o, c, Object.class);
        }
        if (Collection.class.isAssignableFrom(c)) {
            return toList(o, c, Object.class);
        }
        if (c.isArray()) {
            throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        }
        if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
            throw new DatabaseException("Cannot deserialize to abstract type " + c.getName());
        }
        if (!(o instanceof Map)) {
            throw mismatch(o, c);
        }
        return bean(c).read((Map<?, ?>) o);
    }

    private static Object toPrimitive(Object o, Class<?> c) {
        if (c == boolean.class || c == Boolean.class) {
            if (o instanceof Boolean) {
                return o;
            }
            throw mismatch(o, c);
        }
        if (!(o instanceof Number)) {
            throw mismatch(o, c);
        }
        Number n = (Number) o;
        double d = n.doubleValue();
        if (c == double.class || c == Double.class) {
            return d;
        }
        if (c == float.class || c == Float.class) {
            return n.floatValue();
        }
        if (c == long.class || c == Long.class) {
            if (n instanceof Double && (d < Long.MIN_VALUE || d > Long.MAX_VALUE)) {
                throw mismatch(o, c);
            }
            return n.longValue();
        }
        if (c == int.class || c == Integer.class) {
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + o);
            }
            return n.intValue();
        }
        // Any number converts to short or byte here, dropping the high bits (70000 gives 4464, 3.7
        // gives 3), while Firebase's mapper throws DatabaseException because it does not
        // deserialize to short or byte.
        if (c == short.class || c == Short.class) {
            return n.shortValue();
        }
        if (c == byte.class || c == Byte.class) {
            return n.byteValue();
        }
        throw mismatch(o, c);
    }

    @SuppressWarnings("unchecked")
    private static Object toMap(Object o, Class<?> raw, Type valueType) {
        Map<String, Object> in = new LinkedHashMap<>();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                in.put(String.valueOf(e.getKey()), e.getValue());
            }
        } else if (o instanceof List) {
            List<?> list = (List<?>) o;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    in.put(String.valueOf(i), list.get(i));
                }
            }
        } else {
            throw mismatch(o, raw);
        }
        Map<String, Object> out = (Map<String, Object>) instantiate(raw, HashMap.class);
        for (Map.Entry<String, Object> e : in.entrySet()) {
            out.put(e.getKey(), deserialize(e.getValue(), valueType));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object toList(Object o, Class<?> raw, Type elementType) {
        List<Object> in;
        if (o instanceof List) {
            in = (List<Object>) o;
        } else if (o instanceof Map) {
            in = new ArrayList<>(((Map<?, Object>) o).values());
        } else {
            throw mismatch(o, raw);
        }
        Collection<Object> out = (Collection<Object>) instantiate(raw, ArrayList.class);
        for (Object item : in) {
            out.add(deserialize(item, elementType));
        }
        return out;
    }

    private static Object instantiate(Class<?> raw, Class<?> fallback) {
        Class<?> c = raw.isInterface() || Modifier.isAbstract(raw.getModifiers()) ? fallback : raw;
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot create " + c.getName(), e);
        }
    }

    private static DatabaseException mismatch(Object o, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + o.getClass().getName() + " to " + c.getName());
    }

    private static Bean bean(Class<?> c) {
        Bean b = BEANS.get(c);
        if (b == null) {
            b = new Bean(c);
            BEANS.put(c, b);
        }
        return b;
    }

    // ---- bean properties

    private static final class Bean {
        private final Class<?> type;
        private final Map<String, Method> getters = new LinkedHashMap<>();
        private final Map<String, Field> publicFields = new LinkedHashMap<>();
        private final Map<String, String> known = new HashMap<>(); // lower-case name -> name

        /**
         * A class with no getters, public fields or setters is accepted here and writes as an
         * empty map, while Firebase's mapper throws DatabaseException ("No properties to serialize
         * found on class") for such a class.
         */
        Bean(Class<?> type) {
            this.type = type;
            for (Method m : type.getMethods()) {
                String name = getterName(m);
                if (name != null && !excluded(m)) {
                    getters.put(name, m);
                    // When two getter or field names differ only in case, the later one silently
                    // replaces the earlier in known here, while Firebase's mapper throws
                    // DatabaseException for properties with conflicting case.
                    known.put(name.toLowerCase(Locale.US), name);
                }
            }
            for (Field f : type.getFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !excluded(f)) {
                    publicFields.put(f.getName(), f);
                    known.put(f.getName().toLowerCase(Locale.US), f.getName());
                }
            }
            for (Method m : type.getMethods()) {
                String name = setterName(m);
                if (name != null && !excluded(m)) {
                    known.putIfAbsent(name.toLowerCase(Locale.US), name);
                }
            }
        }

        Map<String, Object> write(Object o) {
            Map<String, Object> out = new HashMap<>();
            try {
                for (Map.Entry<String, Method> e : getters.entrySet()) {
                    if (!excludedAnywhere(e.getKey())) {
                        out.put(e.getKey(), serialize(e.getValue().invoke(o)));
                    }
                }
                for (Map.Entry<String, Field> e : publicFields.entrySet()) {
                    if (!out.containsKey(e.getKey()) && !excludedAnywhere(e.getKey())) {
                        out.put(e.getKey(), serialize(e.getValue().get(o)));
                    }
                }
            } catch (InvocationTargetException e) {
                throw new DatabaseException("Getter of " + type.getName() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Cannot read " + type.getName(), e);
            }
            return out;
        }

        Object read(Map<?, ?> data) {
            Object target;
            try {
                Constructor<?> ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                target = ctor.newInstance();
            } catch (NoSuchMethodException e) {
                throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor");
            } catch (InvocationTargetException e) {
                throw new DatabaseException("Constructor of " + type.getName() + " failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Cannot create " + type.getName(), e);
            }
            for (Map.Entry<?, ?> e : data.entrySet()) {
                String key = String.valueOf(e.getKey());
                String name = getters.containsKey(key) || publicFields.containsKey(key) ? key : known.get(key.toLowerCase(Locale.US));
                if (name == null) {
                    // A key with no getter, setter or public field can still fill a private or
                    // protected field of that exact name here, while Firebase's mapper reads only
                    // into setters and public fields and otherwise ignores the key.
                    name = key; // tolerated: a declared field named exactly like the key
                }
                assign(target, name, e.getValue());
            }
            return target;
        }

        private void assign(Object target, String name, Object value) {
            try {
                Method setter = findSetter(name);
                if (setter != null) {
                    Type t = setter.getGenericParameterTypes()[0];
                    Object v = deserialize(value, t);
                    if (v != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.setAccessible(true);
                        setter.invoke(target, v);
                    }
                    return;
                }
                Field field = findField(name);
                if (field != null) {
                    Object v = deserialize(value, field.getGenericType());
                    if (v != null || !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(target, v);
                    }
                }
            } catch (InvocationTargetException e) {
                throw new DatabaseException("Setter for " + name + " of " + type.getName() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Cannot set " + name + " of " + type.getName(), e);
            }
        }

        private Method findSetter(String name) {
            String wanted = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (!Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1 && !m.isBridge()
                            && m.getName().equalsIgnoreCase(wanted) && !excluded(m)) {
                        return m;
                    }
                }
            }
            return null;
        }

        private Field findField(String name) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && f.getName().equals(name) && !excluded(f)) {
                        return f;
                    }
                }
            }
            return null;
        }

        /** A property whose field or setter carries @Exclude is left out even if its getter does not. */
        private boolean excludedAnywhere(String name) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers()) && excluded(f)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static boolean excluded(Method m) {
        return m.isAnnotationPresent(Exclude.class);
    }

    private static boolean excluded(Field f) {
        return f.isAnnotationPresent(Exclude.class);
    }

    private static String getterName(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getReturnType() == void.class
                || m.isBridge() || m.isSynthetic() || m.getDeclaringClass() == Object.class) {
            return null;
        }
        String n = m.getName();
        String rest;
        if (n.startsWith("get") && n.length() > 3) {
            rest = n.substring(3);
        } else if (n.startsWith("is") && n.length() > 2) {
            rest = n.substring(2);
        } else {
            return null;
        }
        return decapitalize(rest);
    }

    private static String setterName(Method m) {
        String n = m.getName();
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || m.isBridge() || m.isSynthetic()
                || !n.startsWith("set") || n.length() <= 3) {
            return null;
        }
        return decapitalize(n.substring(3));
    }

    /** Lower-cases the leading run of capitals: "Name" -> "name", "URL" -> "url". */
    private static String decapitalize(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
