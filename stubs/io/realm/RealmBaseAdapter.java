// Stand-in for Realm's io.realm.RealmBaseAdapter (not served by any registry here): a
// BaseAdapter over a RealmResults snapshot (automaticUpdate is accepted but the snapshot does
// not refresh itself); subclasses write getView.
package io.realm;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {
    protected Context context;
    protected RealmResults<T> realmResults;

    public RealmBaseAdapter(Context context, RealmResults<T> realmResults, boolean automaticUpdate) {
        this.context = context;
        this.realmResults = realmResults;
    }

    @Override
    public int getCount() {
        return realmResults == null ? 0 : realmResults.size();
    }

    @Override
    public T getItem(int position) {
        return realmResults == null ? null : realmResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
