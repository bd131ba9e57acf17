/*
 * Binds a list of clinic bookings to rows of the shared list_layanan_h layout. The layout is
 * reshaped once for each created view, then filled for each position. The adapter keeps the list
 * it was given, so rows follow that list's current contents, and each row's title bar colour is
 * picked from the booking status held in value2.
 */
package id.ralterel.eb.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.ralterel.eb.R;
import id.ralterel.eb.model.Antrian;

import java.util.ArrayList;

/**
 * RecyclerView adapter for clinic bookings. Each List_5 holds the id, then value1 to value5 as
 * examination time, booking status, service name, registration number and queue number.
 */
public class LayananHistoryAdapter extends RecyclerView.Adapter<LayananHistoryAdapter.ViewHolder> {

    /**
     * The caller's list, kept by reference without copying; changes to it appear once the adapter
     * is notified.
     */
    private final ArrayList<List_5> list;
    private final Context context;

    public LayananHistoryAdapter(ArrayList<List_5> mlist, Context c) {
        this.context = c;
        this.list = mlist;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Bookings have no officer or complaint rows; the number row is shown instead. They have
        // no report number either, so that row is relabelled for the queue number.
        @SuppressLint("InflateParams") View v = LayoutInflater.from(context).inflate(R.layout.list_layanan_h, null);
        // These visibility changes run once for each inflated view, not on each bind, because
        // every booking row has the same shape.
        v.findViewById(R.id.lrNumber).setVisibility(View.VISIBLE);
        v.findViewById(R.id.lrPetugas).setVisibility(View.GONE);
        v.findViewById(R.id.lrKeluhan).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.value1)).setText("Nomor Antrian");
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        List_5 item = list.get(position);
        String status = item.getValue2();

        holder.tvWaktu.setText(item.getValue1());
        holder.tvStatus.setText(Antrian.getStatus(status));
        holder.tvLayanan.setText(item.getValue3());
        holder.tvNumber.setText(item.getValue4());
        // The queue number is wrapped in spaced brackets, so "12" shows as "( 12 )".
        holder.tvAntrian.setText("( " + item.getValue5() + " )");

        int color;
        // String.valueOf turns a null status into "null", which falls to the default blue instead
        // of throwing in the switch; any code other than 0, 9, 5 and 10 is blue as well.
        switch (String.valueOf(status)) {
            case "0":
                color = R.color.orange;
                break;
            case "9":
                color = R.color.primary_yellowgreen;
                break;
            case "5":
                color = R.color.green;
                break;
            case "10":
                color = R.color.red;
                break;
            default:
                color = R.color.blue;
                break;
        }
        // The colour is set on every bind, so a recycled row never keeps the colour of the booking
        // it showed before.
        holder.lTitleBar.setBackgroundColor(context.getResources().getColor(color));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvWaktu, tvStatus, tvLayanan, tvNumber, tvAntrian;
        LinearLayout lTitleBar;

        public ViewHolder(View v) {
            super(v);
            tvLayanan = v.findViewById(R.id.tvValue2);
            tvAntrian = v.findViewById(R.id.tvValue1);
            tvWaktu = v.findViewById(R.id.tvWaktuPendaftaran);
            tvNumber = v.findViewById(R.id.tvRegistrationNumber);
            lTitleBar = v.findViewById(R.id.titleBar);
            tvStatus = v.findViewById(R.id.tvStatusPendaftaran);
        }
    }
}
