package id.ralterel.eb.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import id.ralterel.eb.R;

import java.util.ArrayList;

/**
 * Grid adapter for one day's schedule slots. Each List_2 holds the schedule id, the doctor's name
 * (value1) and the opening hours "start - end" (value2). A tap sends the "daftarAntrian" broadcast
 * that Jadwal_Operasional_Fragment answers with the registration dialog.
 */
public class OperasionalAdapter extends BaseAdapter {

    private final ArrayList<List_2> items;
    private final Context context;

    public OperasionalAdapter(ArrayList<List_2> items, Context c) {
        this.context = c;
        this.items = items;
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
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.list_operasional, null);
        }
        List_2 slot = items.get(position);
        ((TextView) v.findViewById(R.id.tvPetugas)).setText(slot.getValue1());
        ((TextView) v.findViewById(R.id.tvWaktuOperasional)).setText(slot.getValue2());
        v.findViewById(R.id.layJadwal).setOnClickListener(view -> {
            Intent intent = new Intent("daftarAntrian");
            intent.putExtra("id_operasional_layanan", slot.getId());
            intent.putExtra("petugas", slot.getValue1());
            // "08:00 - 12:00" goes out as "08:00-12:00", which the receiver splits at "-".
            intent.putExtra("jam_operasional", slot.getValue2().replace(" ", ""));
            context.sendBroadcast(intent);
        });
        return v;
    }
}
