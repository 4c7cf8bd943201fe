// Stand-in for Realm Java's io.realm.Realm. The served Realm needs an Android-only native library, so this keeps each
// configuration's objects in memory (one store per file path) and does real queries, writes and deletes, with only
// the members that the app calls.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> STORES = new HashMap<>();

    final Store store;
    private final RealmConfiguration configuration;
    private boolean closed;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(configuration);
    }

    /**
     * Each call gives a new Realm over the one store kept for the configuration's path, unlike
     * Realm, which caches a reference-counted instance per thread.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Store store = STORES.get(path(configuration));
        if (store == null) {
            store = new Store();
            STORES.put(path(configuration), store);
        }
        return new Realm(configuration, store);
    }

    /**
     * Open instances are not checked here, unlike Realm, which throws IllegalStateException while
     * any instance of the configuration is open.
     */
    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        return STORES.remove(path(configuration)) != null;
    }

    /** A store stands for one file: the configuration's name in its directory (each app data folder has its own). */
    private static String path(RealmConfiguration configuration) {
        return new java.io.File(configuration.getRealmDirectory(), configuration.getRealmFileName()).getAbsolutePath();
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * A failing transaction is still committed here, unlike Realm, which cancels it and rethrows.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    public void beginTransaction() {
        checkOpen();
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        store.changed();
    }

    /**
     * Nothing is rolled back here, unlike Realm, which discards every write made since
     * beginTransaction.
     */
    public void cancelTransaction() {
        inTransaction = false;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        // No write transaction is needed here, unlike Realm, which throws IllegalStateException
        // outside one, and a duplicate primary key is not rejected.
        return store.copy(object);
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copyToRealm(object));
        return copies;
    }

    /** Stores an unmanaged object; a managed one is already stored and stays as it is. */
    public void insertOrUpdate(RealmObject object) {
        // Each call stores another copy here, unlike Realm, which updates the stored object that
        // has the same primary key.
        copyToRealm(object);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkOpen();
        store.clear(clazz);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed.");
    }

    /** The objects of one Realm file, by class. Every write raises the version, which live results compare. */
    static final class Store {
        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        private int version;

        synchronized List<RealmObject> snapshot(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>(table);
        }

        synchronized int version() {
            return version;
        }

        synchronized void changed() {
            version++;
        }

        synchronized void clear(Class<?> clazz) {
            List<RealmObject> table = tables.remove(clazz);
            if (table != null) for (RealmObject object : table) { object.realmStore = null; object.deleted = true; }
            version++;
        }

        synchronized void remove(RealmObject object) {
            List<RealmObject> table = tables.get(object.getClass());
            if (table != null) {
                for (int i = 0; i < table.size(); i++) {
                    if (table.get(i) == object) {
                        table.remove(i);
                        break;
                    }
                }
            }
            object.realmStore = null;
            object.deleted = true;
            version++;
        }

        /** Copies an unmanaged object (and the objects in its lists) into this store; a managed one is returned as is. */
        @SuppressWarnings("unchecked")
        synchronized <E extends RealmObject> E copy(E object) {
            if (object.realmStore == this) return object;
            try {
                E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
                for (Class<?> c = object.getClass(); c != RealmObject.class && c != null; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) continue;
                        field.setAccessible(true);
                        Object value = field.get(object);
                        if (value instanceof RealmList) {
                            RealmList<Object> list = new RealmList<>();
                            for (Object item : (RealmList<?>) value) list.add(item instanceof RealmObject ? copy((RealmObject) item) : item);
                            list.owner = this;
                            value = list;
                        } else if (value instanceof RealmObject) {
                            value = copy((RealmObject) value);
                        }
                        field.set(copy, value);
                    }
                }
                copy.realmStore = this;
                List<RealmObject> table = tables.get(copy.getClass());
                if (table == null) {
                    table = new ArrayList<>();
                    tables.put(copy.getClass(), table);
                }
                table.add(copy);
                version++;
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot copy " + object.getClass().getName() + " to Realm", e);
            }
        }
    }
}
