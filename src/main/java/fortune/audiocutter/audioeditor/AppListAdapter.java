/*
 * Adapts a list of AppItem entries to rows of the apps_adaptor layout, showing each title as text
 * and each icon as a background resource; the item id is simply the position.
 */
package fortune.audiocutter.audioeditor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AppListAdapter extends BaseAdapter {
    List<AppItem> items;
    protected LayoutInflater inflater;

    @Override public int getCount() {
        return items.size();
    }

    @Override public Object getItem(int position) {
        return items.get(position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {
        View row = null;
        try {
            // A new row is inflated on every call and convertView is never reused; if inflation
            // throws, the recycled view is handed back unchanged instead.
            row = inflater.inflate(R.layout.apps_adaptor, parent,false);
        }catch (Exception e){
            return convertView;
        }
        // Any failure while binding, such as an out-of-range position or a missing view id, is
        // swallowed, so the row may come back partly filled.
        try{
            String item = items.get(position).getTitle();
            int resId = items.get(position).getIconResId();
            TextView title = (TextView) row.findViewById(R.id.appzTitle);
            title.setText(item);
            View icon = row.findViewById(R.id.appzIcon);
            icon.setBackgroundResource(resId);

        }catch (Exception e){

        }

        return row;
    }
}
