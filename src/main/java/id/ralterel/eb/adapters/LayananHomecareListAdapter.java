/*
 * Binds home-care visit records (List_6) into a RecyclerView, one card each showing time, poli, a
 * reference code, staff and complaint. onCreateViewHolder prepares the row layout for this list,
 * and the ViewHolder caches its views plus the record's strings. onBindViewHolder copies a record
 * into them and turns the status code into a label and a title-bar colour. The adapter reads the
 * list it was given directly, so whoever changes that list must notify the adapter.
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

import java.util.ArrayList;

public class LayananHomecareListAdapter extends RecyclerView.Adapter<LayananHomecareListAdapter.ViewHolder> {

    private final ArrayList<List_6> list;
    private final Context context;


    public LayananHomecareListAdapter(ArrayList<List_6> mlist, Context c) {
        this.context = c;
        this.list = mlist;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        @SuppressLint("InflateParams") View v = LayoutInflater.from(context).inflate(R.layout.list_layanan_h, null);
        // The number row is hidden and the staff and complaint rows are shown once per created
        // view, so binding never has to touch visibility.
        v.findViewById(R.id.lrNumber).setVisibility(View.GONE);
        v.findViewById(R.id.lrPetugas).setVisibility(View.VISIBLE);
        v.findViewById(R.id.lrKeluhan).setVisibility(View.VISIBLE);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        List_6 nModel = list.get(position);

        // Model fields map by number: value1 is the time text, value2 the status code, value3
        // fills tvValue1, value4 fills tvValue2, value5 the staff row and value6 the complaint
        // row.
        holder.id = nModel.getId();
        holder.waktu = nModel.getValue1();
        holder.status = nModel.getValue2();
        holder.ccn = nModel.getValue3();
        holder.poli = nModel.getValue4();
        holder.petugas = nModel.getValue5();
        holder.keluhan = nModel.getValue6();

        holder.tvWaktu.setText(holder.waktu);
        holder.tvPoli.setText(holder.poli);
        holder.tvPetugas.setText(holder.petugas);
        holder.tvKeluhan.setText(holder.keluhan);
        holder.tvCcn.setText(holder.ccn);

        /* Status Pendaftaran */
        if(holder.status != null) {
            // Codes are compared as exact strings: "0" is cancelled, "9" rescheduled, "1" to "5"
            // the visit stages, and the "k_" codes other states; "10" and "k_10" share the
            // not-visited label.
            if (holder.status.equals("0")) {
                holder.tvStatus.setText("Dibatalkan");
                holder.lTitleBar.setBackgroundColor(context.getResources().getColor(R.color.orange));
            } else if (holder.status.equals("9")) {
                holder.tvStatus.setText("Rescedule");
                holder.lTitleBar.setBackgroundColor(context.getResources().getColor(R.color.primary_yellowgreen));
            } else if (holder.status.equals("1")) {
                holder.tvStatus.setText("Dijadwalkan");
                holder.lTitleBar.setBackgroundColor(context.getResources().getColor(R.color.blue));
            } else if (holder.status.equals("2")) {
                holder.tvStatus.setText("Menunggu Dilayani");
                holder.lTitleBar.setBackgroundColor(context.getResources().getColor(R.color.blue));
            } else if (holder.status.equals("3")) {
                holder.tvStatus.setText("Menuju Lokasi");
                holder.lTitleBar.setBackgroundColor(context.getResources().getColor(R.color.primary_yellowgreen));
            } else if (holder.status.equals("4")) {
                holder.tvStatus.setText("Sedang Dilayani");
                holder.lTitleBar.setBackgroundColor(context.getResources().getColor(R.color.blue));
            } else if (holder.status.equals("5")) {
                holder.tvStatus.setText("Selesai Dilayani");
                holder.lTitleBar.setBackgroundColor(context.getResources().getColor(R.color.green));
            } else if (holder.status.equals("k_1")) {
                holder.tvStatus.setText("Permintaan Baru");
                holder.lTitleBar.setBackgroundColor(context.getResources().getColor(R.color.grey_1));
            } else if (holder.status.equals("k_2")) {
                holder.tvStatus.setText("Belum Dijadwalkan");
                holder.lTitleBar.setBackgroundColor(context.getResources().getColor(R.color.white_grey));
            }else if (holder.status.equals("k_6")) {
                holder.tvStatus.setText("Tiba di Lokasi");
                holder.lTitleBar.setBackgroundColor(context.getResources().getColor(R.color.green));
            }else if (holder.status.equals("k_10") || holder.status.equals("10")) {
                holder.tvStatus.setText("Tidak di Kunjungi");
                holder.lTitleBar.setBackgroundColor(context.getResources().getColor(R.color.red));
            }
            else {
                // An unrecognised code such as "7" is shown as its raw text on a neutral grey bar.
                holder.tvStatus.setText(holder.status);
                holder.lTitleBar.setBackgroundColor(context.getResources().getColor(R.color.white_grey));
            }
        } else {
            // A missing status shows "-" on the same grey bar.
            holder.tvStatus.setText("-");
            holder.lTitleBar.setBackgroundColor(context.getResources().getColor(R.color.white_grey));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the row's views once per created row so binding does no view searches, and keeps
     * the bound record's strings alongside them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tvWaktu, tvPoli, tvStatus, tvCcn, tvNumber, tvPetugas, tvKeluhan;
        LinearLayout lTitleBar;
        String id,waktu,poli, status,ccn, petugas,keluhan;

        public ViewHolder(View v) {
            super(v);
            tvCcn = v.findViewById(R.id.tvValue1);
            tvPoli = v.findViewById(R.id.tvValue2);
            tvWaktu = v.findViewById(R.id.tvWaktuPendaftaran);
            tvNumber = v.findViewById(R.id.tvRegistrationNumber);
            lTitleBar = v.findViewById(R.id.titleBar);
            tvStatus = v.findViewById(R.id.tvStatusPendaftaran);
            tvPetugas = v.findViewById(R.id.tvPetugas);
            tvKeluhan = v.findViewById(R.id.tvKeluhan);
        }
    }
}
