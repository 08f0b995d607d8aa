// Stand-in for the Realm library, written for this project so the app runs on the JVM under
// Robolectric (not the Realm library itself). It keeps the objects in memory and saves them as
// JSON in one file under the app's files folder.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The store. Objects are kept per model class, keyed by their @PrimaryKey field, in insertion
 * order. Writes (copyToRealmOrUpdate, deleteAll, RealmObject.deleteFromRealm) must run between
 * beginTransaction and commitTransaction; commitTransaction saves the whole store to
 * {@code <filesDir>/realm-stand-in.json}, and the store is read back from that file when it is
 * first opened after Realm.init, after the last close, or when a transaction is cancelled.
 *
 * <p>Stored fields: the model's own non-static, non-transient fields without @Ignore, of type
 * String, java.util.Date, int, long, boolean (or their boxed forms). Any other field type must be
 * marked @Ignore.
 *
 * <p>File format: one JSON object; each key is a model class name, its value an array of the
 * stored objects of that class, each a JSON object of field name to value (Date as epoch
 * milliseconds, null as JSON null).
 */
public final class Realm implements Closeable {
    static final String FILE_NAME = "realm-stand-in.json";

    private static File filesDir;
    private static RealmConfiguration defaultConfiguration = new RealmConfiguration.Builder().build();
    private static Realm defaultInstance;
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new HashMap<>();

    private final File file;
    private final RealmConfiguration configuration;
    private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new LinkedHashMap<>();
    private boolean inTransaction;
    private int openCount;

    private Realm(File file, RealmConfiguration configuration) {
        this.file = file;
        this.configuration = configuration;
        load();
    }

    //region Static entry points
    /**
     * Points the store at context.getFilesDir(). May be called again, with the same or another
     * Context: the in-memory store is dropped and read anew from that folder on next use.
     */
    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Realm.init: context is null");
        File dir = context.getFilesDir();
        if (dir == null) throw new IllegalStateException("Realm.init: context has no files folder");
        filesDir = dir;
        defaultInstance = null;
    }

    /** Used the next time the store is opened (the store opened at first use after init). */
    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("Realm: configuration is null");
        defaultConfiguration = configuration;
    }

    /**
     * The one store for the folder given to the last Realm.init; opened (read from disk) on first
     * use. Each call counts as one open, which close gives back.
     */
    public static synchronized Realm getDefaultInstance() {
        if (filesDir == null) throw new IllegalStateException("Call Realm.init(Context) before Realm.getDefaultInstance()");
        if (defaultInstance == null) defaultInstance = new Realm(new File(filesDir, FILE_NAME), defaultConfiguration);
        defaultInstance.openCount++;
        return defaultInstance;
    }

    /**
     * Gives back one getDefaultInstance. When none is left the store is released, and the next
     * getDefaultInstance reads it anew from its file.
     */
    @Override
    public void close() {
        synchronized (Realm.class) {
            if (openCount > 0 && --openCount == 0 && defaultInstance == this) defaultInstance = null;
        }
    }
    //endregion

    //region Transactions
    /** Starts a write transaction. A second call before commitTransaction is allowed and changes nothing. */
    public synchronized void beginTransaction() {
        inTransaction = true;
    }

    /** Ends the transaction and saves the whole store to its file. */
    public synchronized void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        save();
    }

    /** Ends the transaction without saving: the store is read back as the last commit left it. */
    public synchronized void cancelTransaction() {
        checkInTransaction();
        inTransaction = false;
        tables.clear();
        load();
    }

    public synchronized boolean isInTransaction() {
        return inTransaction;
    }
    //endregion

    //region Writes
    /**
     * Stores a copy of object under its primary key, replacing the stored object with the same key
     * (that stored instance is updated in place). Returns the stored (managed) object; later edits
     * to the argument do not reach the store.
     */
    @SuppressWarnings("unchecked")
    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (object == null) throw new IllegalArgumentException("Realm: cannot store a null object");
        Class<? extends RealmObject> type = object.getClass();
        Object key = read(primaryKey(type), object);
        if (key == null) throw new IllegalArgumentException("Realm: " + type.getName() + " has a null primary key");
        LinkedHashMap<Object, RealmObject> table = table(type);
        RealmObject stored = table.get(key);
        if (stored == null) {
            stored = newInstance(type);
            table.put(key, stored);
        }
        copyFields(object, stored);
        stored.managed = true;
        return (E) stored;
    }

    /** copyToRealmOrUpdate for each object, in order; returns the stored objects. */
    public synchronized <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        if (objects == null) throw new IllegalArgumentException("Realm: cannot store a null list");
        List<E> stored = new ArrayList<>();
        for (E object : objects) stored.add(copyToRealmOrUpdate(object));
        return stored;
    }

    /** Removes every stored object of every class. */
    public synchronized void deleteAll() {
        checkInTransaction();
        for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
            for (RealmObject object : table.values()) object.managed = false;
        }
        tables.clear();
    }

    /** Called by RealmObject.deleteFromRealm: removes the stored object with object's primary key. */
    synchronized void delete(RealmObject object) {
        checkInTransaction();
        if (!object.managed) throw new IllegalStateException("Realm: deleteFromRealm on an object that is not stored (managed)");
        Class<? extends RealmObject> type = object.getClass();
        RealmObject removed = table(type).remove(read(primaryKey(type), object));
        if (removed != null) removed.managed = false;
        object.managed = false;
    }
    //endregion

    //region Reads
    /** A detached copy of object's stored fields (@Ignore fields keep their constructor value). */
    @SuppressWarnings("unchecked")
    public synchronized <E extends RealmObject> E copyFromRealm(E object) {
        if (object == null) throw new IllegalArgumentException("Realm: cannot copy a null object");
        E copy = (E) newInstance(object.getClass());
        copyFields(object, copy);
        return copy;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        if (clazz == null) throw new IllegalArgumentException("Realm: where(null)");
        persistedFields(clazz);
        return new RealmQuery<>(this, clazz);
    }

    /** Stored objects of type whose fields equal values, in insertion order. Used by RealmQuery. */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> find(Class<E> type, List<Field> fields, List<Object> values) {
        List<E> found = new ArrayList<>();
        LinkedHashMap<Object, RealmObject> table = tables.get(type);
        if (table == null) return found;
        for (RealmObject object : table.values()) {
            boolean match = true;
            for (int i = 0; i < fields.size() && match; i++) {
                match = Objects.equals(read(fields.get(i), object), values.get(i));
            }
            if (match) found.add((E) object);
        }
        return found;
    }
    //endregion

    //region Disk
    private void save() {
        try {
            JSONObject root = new JSONObject();
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> entry : tables.entrySet()) {
                if (entry.getValue().isEmpty()) continue;
                JSONArray rows = new JSONArray();
                for (RealmObject object : entry.getValue().values()) {
                    JSONObject row = new JSONObject();
                    for (Field field : persistedFields(entry.getKey()).values()) {
                        Object value = read(field, object);
                        if (value instanceof Date) value = ((Date) value).getTime();
                        row.put(field.getName(), value == null ? JSONObject.NULL : value);
                    }
                    rows.put(row);
                }
                root.put(entry.getKey().getName(), rows);
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            File tmp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) throw new IOException("cannot rename " + tmp + " to " + file);
        } catch (Exception e) {
            throw new IllegalStateException("Realm: cannot save " + file, e);
        }
    }

    private void load() {
        if (!file.isFile()) return;
        try {
            JSONObject root = new JSONObject(readText(file));
            JSONArray names = root.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String className = names.getString(i);
                Class<?> type = Class.forName(className, false, Realm.class.getClassLoader());
                if (!RealmObject.class.isAssignableFrom(type)) throw new IllegalStateException(className + " is not a RealmObject");
                Map<String, Field> fields = persistedFields(type);
                Field key = primaryKey(type);
                LinkedHashMap<Object, RealmObject> table = table(type);
                JSONArray rows = root.getJSONArray(className);
                for (int r = 0; r < rows.length(); r++) {
                    JSONObject row = rows.getJSONObject(r);
                    if (row.length() != fields.size()) throw new IllegalStateException(className + ": stored fields differ from the model");
                    RealmObject object = newInstance(type);
                    for (Field field : fields.values()) {
                        if (!row.has(field.getName())) throw new IllegalStateException(className + ": no stored field " + field.getName());
                        field.set(object, fromJson(field, row));
                    }
                    object.managed = true;
                    table.put(read(key, object), object);
                }
            }
        } catch (Exception e) {
            tables.clear();
            if (!configuration.shouldDeleteRealmIfMigrationNeeded()) {
                throw new IllegalStateException("Realm: cannot read " + file + " into the current model classes", e);
            }
            file.delete();
        }
    }

    private static Object fromJson(Field field, JSONObject row) throws Exception {
        String name = field.getName();
        Class<?> t = field.getType();
        if (row.isNull(name)) {
            if (t.isPrimitive()) throw new IllegalStateException("null stored for primitive field " + name);
            return null;
        }
        if (t == String.class) return row.getString(name);
        if (t == Date.class) return new Date(row.getLong(name));
        if (t == int.class || t == Integer.class) return row.getInt(name);
        if (t == long.class || t == Long.class) return row.getLong(name);
        return row.getBoolean(name);
    }

    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
    //endregion

    //region Model reflection
    private static final List<Class<?>> STORED_TYPES = Arrays.<Class<?>>asList(
            String.class, Date.class, int.class, Integer.class, long.class, Long.class, boolean.class, Boolean.class);

    /** The stored fields of a model class by name, superclass fields first, up to RealmObject. */
    static Map<String, Field> persistedFields(Class<?> type) {
        synchronized (FIELDS) {
            Map<String, Field> fields = FIELDS.get(type);
            if (fields != null) return fields;
            if (!RealmObject.class.isAssignableFrom(type) || type == RealmObject.class) {
                throw new IllegalArgumentException(type.getName() + " is not a RealmObject model class");
            }
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = type; c != RealmObject.class; c = c.getSuperclass()) chain.add(0, c);
            fields = new LinkedHashMap<>();
            for (Class<?> c : chain) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                            || field.isAnnotationPresent(Ignore.class)) continue;
                    if (!STORED_TYPES.contains(field.getType())) {
                        throw new IllegalArgumentException(type.getName() + "." + field.getName() + ": type "
                                + field.getType().getName() + " cannot be stored; mark the field @Ignore");
                    }
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            }
            FIELDS.put(type, fields);
            return fields;
        }
    }

    static Field persistedField(Class<?> type, String name) {
        Field field = persistedFields(type).get(name);
        if (field == null) throw new IllegalArgumentException(type.getName() + " has no stored field '" + name + "'");
        return field;
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : persistedFields(type).values()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        throw new IllegalArgumentException(type.getName() + " has no @PrimaryKey field");
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyFields(RealmObject from, RealmObject to) {
        try {
            for (Field field : persistedFields(from.getClass()).values()) {
                Object value = field.get(from);
                if (value instanceof Date) value = new Date(((Date) value).getTime());
                field.set(to, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    private LinkedHashMap<Object, RealmObject> table(Class<?> type) {
        LinkedHashMap<Object, RealmObject> table = tables.get(type);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(type, table);
        }
        return table;
    }

    private void checkInTransaction() {
        if (!inTransaction) throw new IllegalStateException("Realm: writes must run between beginTransaction and commitTransaction");
    }
    //endregion
}
