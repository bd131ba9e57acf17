/*
 * Backs an auto-complete field with suggestion strings that callers replace wholesale through
 * setData. Count and item lookups read the adapter's own list rather than ArrayAdapter's storage.
 * The filter passes that list through without narrowing it and only decides whether the dropdown
 * refreshes or is invalidated.
 */
package id.ralterel.eb.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class AutoSuggestAdapter extends ArrayAdapter<String> implements Filterable {

    private final List<String> mlistData = new ArrayList<String>();

    public AutoSuggestAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
    }

    /**
     * Copies the entries into the held list but sends no change notice, so the dropdown redraws
     * only after the next filter pass publishes results.
     */
    public void setData(List<String> listData) {
        mlistData.clear();
        mlistData.addAll(listData);
    }

    public int getCount() {
        return mlistData.size();
    }

    public String getItem(int position) {
        return mlistData.get(position);
    }

    public String getObject(int position){return mlistData.get(position);}

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    filterResults.values = mlistData;
                    filterResults.count = mlistData.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null constraint leaves count at its default of 0, and so does an empty list;
                // either case invalidates the dropdown instead of refreshing it.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
