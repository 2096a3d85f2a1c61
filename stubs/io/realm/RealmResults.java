// Small in-memory stand-in for Realm's Java API (Realm cannot run off a device).
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ArrayList, so add, remove and clear work here, while Realm's RealmResults throws on
 * changes.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final RealmQuery<E> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        query.realm.watch(this, true);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        query.realm.watch(this, false);
    }

    public boolean deleteAllFromRealm() {
        query.realm.remove(query.cls, this);
        boolean any = !isEmpty();
        clear();
        return any;
    }

    void refresh() {
        List<E> rows = query.run();
        clear();
        addAll(rows);
        for (RealmChangeListener<RealmResults<E>> l : new ArrayList<>(listeners)) l.onChange(this);
    }
}
