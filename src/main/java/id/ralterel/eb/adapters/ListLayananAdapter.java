/*
 * Shows service posts as cards with an image and a title. It reuses ListBeritaAdapter's image
 * loading and detail opening, so both lists behave the same way.
 */
package id.ralterel.eb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.ralterel.eb.R;

import java.util.ArrayList;

/**
 * RecyclerView adapter for the Home screen's horizontal list of service posts (List_berita with
 * jenis_post 5): image and title. A tap opens the post's detail like ListBeritaAdapter.
 */
public class ListLayananAdapter extends RecyclerView.Adapter<ListLayananAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<List_berita> arrayList;

    public ListLayananAdapter(ArrayList<List_berita> arrayList, Context c) {
        context = c;
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_layanan, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        List_berita layanan = arrayList.get(position);
        // The holder keeps the bound post because its click listener is set once, in the
        // constructor; on a tap it reads whichever post the recycled holder shows at that moment.
        holder.layanan = layanan;

        holder.tvTitle.setText(layanan.getTitle());
        // An empty, null or "null" URL loads nothing and leaves the image view as it is.
        ListBeritaAdapter.showImage(layanan.getUrlImage(), holder.ivLayanan);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        List_berita layanan;
        TextView tvTitle;
        ImageView ivLayanan;

        public ViewHolder(View itemView) {
            super(itemView);
            // item_list_layanan uses the same view ids as the news item (tvTitleBerita, ivBerita,
            // cardBerita), so these lookups match those of ListBeritaAdapter.
            tvTitle = itemView.findViewById(R.id.tvTitleBerita);
            ivLayanan = itemView.findViewById(R.id.ivBerita);
            itemView.findViewById(R.id.cardBerita).setOnClickListener(view -> ListBeritaAdapter.openDetail(context, layanan));
        }
    }
}
