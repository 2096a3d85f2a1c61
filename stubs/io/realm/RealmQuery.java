// Small in-memory stand-in for Realm's Java API (Realm cannot run off a device).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    final Realm realm;
    final Class<E> cls;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> cls) {
        this.realm = realm;
        this.cls = cls;
    }

    private RealmQuery<E> add(String name, Predicate<Object> test) {
        Field f = Realm.field(cls, name);
        conditions.add(o -> test.test(Realm.get(f, o)));
        return this;
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        // A field that does not hold a number simply fails to match here, whereas Realm rejects
        // the query with an exception.
        return add(field, v -> value == null ? v == null : v instanceof Number && ((Number) v).longValue() == value);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case c) {
        return add(field, v -> value == null ? v == null : c == Case.INSENSITIVE ? value.equalsIgnoreCase((String) v) : value.equals(v));
    }

    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> out = new ArrayList<>();
        for (Object o : realm.rows(cls)) if (conditions.stream().allMatch(p -> p.test(o))) out.add((E) o);
        return out;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> r = new RealmResults<>(this);
        r.addAll(run());
        return r;
    }

    public RealmResults<E> findAllAsync() {
        RealmResults<E> r = new RealmResults<>(this);
        Realm.post(r::refresh);
        return r;
    }

    public E findFirst() {
        List<E> l = run();
        return l.isEmpty() ? null : l.get(0);
    }
}
