package fortune.audiocutter.audioeditor.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.IdentityHashMap;
import java.util.List;

/**
 * Adapter over a list for Ig_DynamicGridView. Each item keeps its id while the list is reordered.
 * The column count is the grid's own (numColumns); the subclass uses it to size its cells.
 */
public abstract class DynamicGridAdapter extends BaseAdapter {

    private final Context context;
    private final List<?> items;
    private final IdentityHashMap<Object, Long> ids = new IdentityHashMap<>();

    protected DynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        Long id = ids.get(item);
        if (id == null) {
            id = (long) ids.size();
            ids.put(item, id);
        }
        return id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
