// Small in-memory stand-in for Realm's Java API (Realm cannot run off a device).
package io.realm;

/**
 * Empty here, unlike Realm's RealmObject, which has instance methods.
 */
public class RealmObject {
}
