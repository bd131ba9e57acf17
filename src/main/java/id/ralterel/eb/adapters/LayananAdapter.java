/*
 * Shows services in a ListView, one row per List_2 entry. Each row has an icon loaded by Picasso
 * from getValue1 and a label from getValue2. Rows are reused when the ListView hands back an old
 * view.
 */
package id.ralterel.eb.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import id.ralterel.eb.R;

import java.util.ArrayList;

public class LayananAdapter extends BaseAdapter {

    private final ArrayList<List_2> items;

    private final Context context;

    public LayananAdapter(ArrayList<List_2> items, Context c){
        super();
        this.context = c;
        this.items = items;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The row id is the entry's id string parsed as a long, so "12" gives 12 and a non-numeric
        // id throws NumberFormatException.
        return Long.parseLong(items.get(position).getId());
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Only a fresh row is inflated; a recycled one keeps its views, and the icon and label
        // below overwrite whatever the previous entry left.
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.list_layanan, null);
        }
        // An empty icon URL skips the load; a recycled row then drops its pending load and shows
        // the layout's default icon again.
        ImageView icon = v.findViewById(R.id.imgLayanan);
        if(!items.get(position).getValue1().equals("")){
            Picasso.get().load(items.get(position).getValue1()).into(icon);
        } else {
            Picasso.get().cancelRequest(icon);
            icon.setImageResource(R.drawable.antrian);
        }
        TextView txtField = v.findViewById(R.id.value);
        txtField.setText(items.get(position).getValue2());
        return v;
    }
}
