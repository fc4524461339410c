// Stand-in for Realm's io.realm.RealmObject (not served by any registry here): the plain base
// class of stored models; the in-memory store keeps the model instances themselves.
package io.realm;

public abstract class RealmObject {
}
