/*
 * Lists contact numbers and turns a tap on a row into either the phone dialer or a WhatsApp chat.
 * The same isTelepon test picks the row's icon when it is bound and the action when it is tapped,
 * so icon and action always agree. The holder keeps the bound entry because its listener is
 * attached only once and must act on whichever entry the recycled row shows now.
 */
package id.ralterel.eb.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.ralterel.eb.R;

import java.util.ArrayList;

/**
 * RecyclerView adapter for contact numbers (List_teleponwa). A row whose jenis is exactly
 * "Telepon" opens the dialer with its number; any other row opens a WhatsApp chat with it.
 */
public class ListTelephoneWaAdapter extends RecyclerView.Adapter<ListTelephoneWaAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<List_teleponwa> arrayList;

    public ListTelephoneWaAdapter(ArrayList<List_teleponwa> arrayList, Context c) {
        context = c;
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_teleponwa, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        List_teleponwa data = arrayList.get(position);
        holder.data = data;

        holder.tvNomor.setText(data.getNomor());
        holder.tvInstansi.setText(data.getInstansi());
        holder.tvKeterangan.setText(data.getKeterangan());
        // The call icon marks phone rows and the WhatsApp icon marks every other row.
        holder.ivTipe.setImageResource(isTelepon(data) ? R.drawable.ic_call : R.drawable.ic_wa);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        List_teleponwa data;
        TextView tvNomor, tvInstansi, tvKeterangan;
        ImageView ivTipe;

        public ViewHolder(View itemView) {
            super(itemView);
            tvNomor = itemView.findViewById(R.id.tvNomorTelephone);
            tvInstansi = itemView.findViewById(R.id.tvInstansi);
            tvKeterangan = itemView.findViewById(R.id.tvTitleKeterangan);
            ivTipe = itemView.findViewById(R.id.ivTipeTelepon);
            itemView.findViewById(R.id.rlCallPhone).setOnClickListener(view -> {
                if (isTelepon(data)) {
                    // ACTION_DIAL only fills in the dialer, so no call permission is needed.
                    context.startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + data.getNomor())));
                } else {
                    panggilWA(data.getNomor());
                }
            });
        }
    }

    static boolean isTelepon(List_teleponwa data) {
        // The match is case-sensitive and null-safe: "telepon" or a null jenis is not a phone row
        // and goes to WhatsApp.
        return "Telepon".equals(data.getJenis());
    }

    /**
     * Same as the Home screen's WhatsApp button: getPackageInfo throws when WhatsApp is not
     * installed, and the catch shows the not-installed toast.
     */
    void panggilWA(String nomor) {
        try {
            // Only the throw matters here; the returned package info is not used.
            context.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.whatsapp");
            // The number goes into the phone parameter exactly as stored, with no cleaning and no
            // country prefix added.
            intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + nomor));
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.msg_beluminstallwa), Toast.LENGTH_LONG).show();
        }
    }
}
