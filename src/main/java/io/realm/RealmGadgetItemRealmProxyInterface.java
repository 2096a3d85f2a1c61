/*
 * Declares paired realmGet$/realmSet$ accessors for each field of a gadget item record: ids,
 * timestamp, nested item and sub-gadget lists, and string fields.
 */
package io.realm;

import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem;
import com.lannoren.appmakerstorenative.data.realm.RealmLong;

public interface RealmGadgetItemRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public RealmList<RealmGadgetItem> realmGet$items();
    public void realmSet$items(RealmList<RealmGadgetItem> value);
    /**
     * Sub-gadget ids are held as a RealmList of RealmLong objects, not as plain longs.
     */
    public RealmList<RealmLong> realmGet$subGadgetIds();
    public void realmSet$subGadgetIds(RealmList<RealmLong> value);
    public long realmGet$gadgetId();
    public void realmSet$gadgetId(long value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
    /**
     * TYPE_ITEM and TYPE_CATEGORY have accessors like any other string field, so each record holds
     * its own values.
     */
    public String realmGet$TYPE_ITEM();
    public void realmSet$TYPE_ITEM(String value);
    public String realmGet$TYPE_CATEGORY();
    public void realmSet$TYPE_CATEGORY(String value);
    public long realmGet$updatedAt();
    public void realmSet$updatedAt(long value);
}
