// Small in-memory stand-in for Realm's Java API (Realm cannot run off a device).
package io.realm;

import android.os.Handler;
import android.os.Looper;
import io.realm.annotations.PrimaryKey;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Hands out one shared store per name to any thread, unlike Realm, whose instances work only on
 * the thread that opened them.
 */
public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static class Store {
        final Map<Class<?>, List<Object>> tables = new HashMap<>();
        final Set<RealmResults<?>> watched = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    private final Store store;

    private Realm(String name) {
        synchronized (STORES) {
            store = STORES.computeIfAbsent(name, n -> new Store());
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm(new RealmConfiguration.Builder().build().name);
    }

    public static Realm getInstance(RealmConfiguration config) {
        return new Realm(config.name);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> cls) {
        return new RealmQuery<>(this, cls);
    }

    /**
     * Copies any object, unlike Realm, which throws IllegalArgumentException for one it does not
     * manage.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E obj) {
        synchronized (store) {
            return (E) copy(obj, new IdentityHashMap<>());
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objs) {
        List<E> out = new ArrayList<>();
        if (objs != null) for (E o : objs) out.add(copyFromRealm(o));
        return out;
    }

    /**
     * Keeps the changes made before an exception, unlike Realm, which cancels the transaction when
     * the block throws.
     */
    public void executeTransaction(Transaction t) {
        synchronized (store) {
            t.execute(this);
            for (RealmResults<?> r : store.watched) post(r::refresh);
        }
    }

    /**
     * Needs no open transaction, unlike Realm, which then throws IllegalStateException.
     */
    public void insertOrUpdate(RealmObject obj) {
        synchronized (store) {
            List<Object> t = table(obj.getClass());
            Field pk = null;
            for (Class<?> k = obj.getClass(); k != null && pk == null; k = k.getSuperclass())
                for (Field f : k.getDeclaredFields()) if (f.isAnnotationPresent(PrimaryKey.class)) pk = f;
            if (pk != null) for (Object row : t)
                if (Objects.equals(get(pk, row), get(pk, obj))) {
                    fill(obj, row, new IdentityHashMap<>());
                    return;
                }
            t.add(copy(obj, new IdentityHashMap<>()));
        }
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objs) {
        for (RealmObject o : objs) insertOrUpdate(o);
    }

    public void delete(Class<? extends RealmObject> cls) {
        synchronized (store) {
            store.tables.remove(cls);
        }
    }

    public void deleteAll() {
        synchronized (store) {
            store.tables.clear();
        }
    }

    /**
     * Does nothing, unlike Realm, after which using the instance throws IllegalStateException.
     */
    public void close() {
    }

    List<Object> rows(Class<?> cls) {
        synchronized (store) {
            return new ArrayList<>(table(cls));
        }
    }

    void remove(Class<?> cls, List<?> objs) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(objs);
        synchronized (store) {
            table(cls).removeIf(gone::contains);
        }
    }

    void watch(RealmResults<?> r, boolean on) {
        synchronized (store) {
            if (on) store.watched.add(r); else store.watched.remove(r);
        }
    }

    private List<Object> table(Class<?> cls) {
        return store.tables.computeIfAbsent(cls, c -> new ArrayList<>());
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Field field(Class<?> cls, String name) {
        for (Class<?> k = cls; k != null; k = k.getSuperclass())
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + cls.getName());
    }

    static Object get(Field f, Object o) {
        try {
            f.setAccessible(true);
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copy(Object o, Map<Object, Object> seen) {
        if (o instanceof List) {
            List<Object> l = o instanceof RealmList ? new RealmList<>() : new ArrayList<>();
            for (Object e : (List<?>) o) l.add(copy(e, seen));
            return l;
        }
        if (!(o instanceof RealmObject)) return o;
        Object c = seen.get(o);
        if (c != null) return c;
        try {
            Constructor<?> k = o.getClass().getDeclaredConstructor();
            k.setAccessible(true);
            c = k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        seen.put(o, c);
        fill(o, c, seen);
        return c;
    }

    private static void fill(Object from, Object to, Map<Object, Object> seen) {
        for (Class<?> k = from.getClass(); k != null; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic())
                    try {
                        f.setAccessible(true);
                        f.set(to, copy(f.get(from), seen));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
    }
}
