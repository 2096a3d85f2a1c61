/*
 * Stores a gadget's item tree in Realm. Each item holds its child items, the ids of its
 * sub-gadgets as RealmLong rows, the owning gadget id, a title, a type and an update time. The
 * realmGet$/realmSet$ pairs of RealmGadgetItemRealmProxyInterface give every private field exactly
 * one getter and one setter. On an unmanaged instance these simply read and write the field, so a
 * new field needs its own pair.
 */
package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmGadgetItemRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;

/** Each get/set pair of the proxy interface is one stored field. */
public class RealmGadgetItem extends RealmObject implements RealmGadgetItemRealmProxyInterface {
    private long id;
    private RealmList<RealmGadgetItem> items = new RealmList<>();
    private RealmList<RealmLong> subGadgetIds = new RealmList<>();
    private long gadgetId;
    private String title;
    private String type;
    /**
     * TYPE_ITEM and TYPE_CATEGORY are instance fields with their own accessor pairs, so they are
     * stored with every row like the other fields. "item" and "category" are only the values a new
     * unmanaged object starts with.
     */
    private String TYPE_ITEM = "item";
    private String TYPE_CATEGORY = "category";
    private long updatedAt;

    public long realmGet$id() { return id; }
    public void realmSet$id(long value) { id = value; }
    public RealmList<RealmGadgetItem> realmGet$items() { return items; }
    public void realmSet$items(RealmList<RealmGadgetItem> value) { items = value; }
    public RealmList<RealmLong> realmGet$subGadgetIds() { return subGadgetIds; }
    public void realmSet$subGadgetIds(RealmList<RealmLong> value) { subGadgetIds = value; }
    public long realmGet$gadgetId() { return gadgetId; }
    public void realmSet$gadgetId(long value) { gadgetId = value; }
    public String realmGet$title() { return title; }
    public void realmSet$title(String value) { title = value; }
    public String realmGet$type() { return type; }
    public void realmSet$type(String value) { type = value; }
    public String realmGet$TYPE_ITEM() { return TYPE_ITEM; }
    public void realmSet$TYPE_ITEM(String value) { TYPE_ITEM = value; }
    public String realmGet$TYPE_CATEGORY() { return TYPE_CATEGORY; }
    public void realmSet$TYPE_CATEGORY(String value) { TYPE_CATEGORY = value; }
    public long realmGet$updatedAt() { return updatedAt; }
    public void realmSet$updatedAt(long value) { updatedAt = value; }
}
