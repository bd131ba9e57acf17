/*
 * Shows social media accounts in a RecyclerView, one row per List_6 item, with an icon and a
 * caption. Each bind copies the item's id and six values into the ViewHolder's fields. The row's
 * click listener reads those fields, so a tap acts on the item most recently bound to that holder.
 * A tap builds the account URL and passes it to showApp, which opens it with an ACTION_VIEW intent
 * or reports a missing or invalid address.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import id.ralterel.eb.R;
import id.ralterel.eb.helpers.ToastMessage;

import java.util.ArrayList;

public class SosmedAdapter extends RecyclerView.Adapter<SosmedAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<List_6> arrayList;

    public SosmedAdapter(ArrayList<List_6> arrayList, Context c) {

        context = c;

        this.arrayList = arrayList;

    }

    @NonNull
    @Override
    public SosmedAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated without a parent, so root layout attributes in list_sosmed are not resolved
        // against the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.list_sosmed,null);

        return new SosmedAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SosmedAdapter.ViewHolder holder, int position) {

        List_6 data_selected = arrayList.get(position);

        // Value1 is the icon, value2 the category id, value3 the caption, value4 the account part,
        // value5 the profile URL prefix and value6 the app package name.
        holder.id = data_selected.getId();
        holder.icon = data_selected.getValue1();
        holder.id_kategori = data_selected.getValue2();
        holder.keterangan = data_selected.getValue3();
        holder.url_account = data_selected.getValue4();
        holder.url_profile = data_selected.getValue5();
        holder.app = data_selected.getValue6();

        if(data_selected.getValue1().contains("http://")){
            Picasso.get().load(data_selected.getValue1()).resize(400,  400).into(holder.ivSosmed);
        }
        else {
            // Sosmed Icons
            holder.ivSosmed.setImageDrawable(context.getResources().getDrawable(getIconSosmed(holder.id_kategori)));
        }

        holder.tvKeterangan.setText(holder.keterangan);

    }


    @Override
    public int getItemCount() {

        return  arrayList.size();

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        String id, icon, id_kategori, keterangan, url_account, url_profile,app;
        TextView tvKeterangan;
        ImageView ivSosmed;

        public ViewHolder(View itemView) {
            super(itemView);

            tvKeterangan = itemView.findViewById(R.id.etValue);
            ivSosmed = itemView.findViewById(R.id.ivIcon);
            itemView.findViewById(R.id.rlSosmed).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty account shows a snackbar and opens nothing; url_account and
                    // url_profile must be non-null or this throws.
                    if(url_account.equals("")) {
                        Snackbar.make(view, "Maaf, akun " + keterangan + " belum ada.", Snackbar.LENGTH_LONG).show();
                    }else{
                        // With a non-empty prefix the account is appended, so prefix "P" and
                        // account "abc" give "Pabc"; with an empty prefix the account alone is
                        // used.
                        String url_sosmed = url_profile;
                        if(!url_profile.equals("")) {
                            url_sosmed += url_account;
                        }else{
                            url_sosmed = url_account;
                        }

                        showApp(view, app, url_sosmed,keterangan);
                    }
                }
            });
        }
    }
    /**
     * With no app package set, only URLs containing "http" are opened, and anything else shows a
     * toast. With a package set, the URL is opened if the package is found, and the catch opens
     * the same URL otherwise.
     */
    public void showApp(View view, String app, String url_account,String keterangan) {
        if(app.equals("")){
            if(url_account.contains("http")){
                Intent intent_web = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url_account));
                context.startActivity(intent_web);
            }
            else{
                ToastMessage.showLong(context, "Url "+keterangan+" tidak valid.");
            }
        }else{
            try {
                if(url_account.equals("")) {
                    Snackbar.make(view, "Maaf Akun "+keterangan+" belum ada.", Snackbar.LENGTH_LONG).show();
                }else{
                    // getPackageInfo throws NameNotFoundException when the package is not
                    // installed, which sends control to the catch block.
                    PackageManager pm = view.getContext().getPackageManager();
                    pm.getPackageInfo(app, PackageManager.GET_ACTIVITIES);
                    Intent intent_app = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url_account));
                    context.startActivity(intent_app);
                }
            } catch (Exception e) {
                //Web_URL
                Intent intent_web = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url_account));
                // The fallback starts the same ACTION_VIEW intent; an exception thrown here is not
                // caught.
                context.startActivity(intent_web);
            }
        }
    }

    /**
     * Maps a category id string to a bundled icon; for example "3" gives ic_youtube, and "0" or
     * any unlisted id gives ic_sosmed.
     */
    private int getIconSosmed(String idSosmed) {

        int idIcon = R.drawable.ic_sosmed;

        // String.valueOf turns a null id into "null", which lands on the default case instead of
        // throwing.
        switch ( String.valueOf(idSosmed) )
        {
            case "0":
            default:
                idIcon = R.drawable.ic_sosmed;
                break;
            case "1":
                idIcon = R.drawable.ic_facebook;
                break;
            case "2":
                idIcon = R.drawable.ic_instagram;
                break;
            case "3":
                idIcon = R.drawable.ic_youtube;
                break;
            case "4":
                idIcon = R.drawable.ic_tiktok;
                break;
            case "5":
                idIcon = R.drawable.ic_news;
                break;
            case "6":
                idIcon = R.drawable.ic_twitter;
                break;
        }
        return idIcon;
    }


}
