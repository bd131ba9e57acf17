package id.ralterel.eb.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import id.ralterel.eb.R;
import id.ralterel.eb.fragment.Home_Fragment;

import java.util.ArrayList;

/**
 * RecyclerView adapter for news posts (List_berita): image, title, date and preview. A tap opens
 * the post's detail_url in Webview_Fragment, titled with the post's title.
 */
public class ListBeritaAdapter extends RecyclerView.Adapter<ListBeritaAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<List_berita> arrayList;

    public ListBeritaAdapter(ArrayList<List_berita> arrayList, Context c) {
        context = c;
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_berita, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        List_berita berita = arrayList.get(position);
        holder.berita = berita;

        holder.tvTitle.setText(berita.getTitle());
        holder.tvDate.setText(berita.getWaktu());
        holder.tvContent.setText(berita.getContent());
        showImage(berita.getUrlImage(), holder.ivBerita);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        List_berita berita;
        TextView tvTitle, tvDate, tvContent;
        ImageView ivBerita;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitleBerita);
            tvDate = itemView.findViewById(R.id.tvDateBerita);
            tvContent = itemView.findViewById(R.id.tvKeterangan);
            ivBerita = itemView.findViewById(R.id.ivBerita);
            itemView.findViewById(R.id.cardBerita).setOnClickListener(view -> openDetail(context, berita));
        }
    }

    /**
     * Picasso refuses an empty path, so a post without image keeps the layout's placeholder.
     */
    static void showImage(String url, ImageView imageView) {
        if (url != null && !url.isEmpty() && !url.equals("null")) {
            Picasso.get().load(url).placeholder(R.drawable.ic_news).into(imageView);
        }
    }

    /**
     * Opens the detail page the same way the Home screen opens its web pages. A post without a
     * detail URL has nothing to open.
     */
    static void openDetail(Context context, List_berita berita) {
        String url = berita.getUrlDetail();
        if (url == null || url.isEmpty() || url.equals("null")) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("URLWebview", url);
        bundle.putString("TipeData", berita.getTitle());
        new Home_Fragment().panggilWebViewinternal(((AppCompatActivity) context).getSupportFragmentManager(), bundle);
    }
}
