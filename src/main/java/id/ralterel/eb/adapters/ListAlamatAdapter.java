/*
 * Lists the user's saved addresses; each row is a map with the keys "nama", "alamat",
 * "jenisAlamat", "utama" and "id". The row's more icon opens a bottom sheet to edit the address,
 * make it the main one or delete it. Editing swaps in InputAlamat_Fragment on the hosting
 * activity. Setting the main address and deleting are sent out as broadcasts carrying the address
 * id, so the adapter changes no data itself.
 */
package id.ralterel.eb.adapters;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import id.ralterel.eb.R;
import id.ralterel.eb.config.App;
import id.ralterel.eb.config.Routing;
import id.ralterel.eb.fragment.InputAlamat_Fragment;
import id.ralterel.eb.helpers.Localization;
import id.ralterel.eb.requests.HttpRequest;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class ListAlamatAdapter extends BaseAdapter {
    ArrayList<Map<String,String>> mListData;
    Context mContext;
    App app;
    HttpRequest httpRequest;
    Routing routing;
    /**
     * Holds the sheet most recently opened from any row; the nested listeners read this field at
     * click time, so they act on that latest sheet.
     */
    BottomSheetDialog bottomSheetDialog;
    Localization localization;

    public ListAlamatAdapter(Context c, ArrayList<Map<String,String>> mData){
        mContext = c;
        mListData = mData;
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, String> item = mListData.get(position);

        // A new row is inflated on every call and the passed convertView is not reused, so every
        // row is rebuilt from scratch.
        convertView = View.inflate(mContext, R.layout.item_list_global, null);

        // Inisialisasi file Util
        routing = new Routing();
        // These helper fields are rebuilt on every getView call and shared by all rows, so they
        // end up holding the objects from the last row drawn.
        routing.setSite(mContext);

        httpRequest = new HttpRequest(mContext);
        // Inisialisasi file Localization
        localization = new Localization();
        app = new App();
        app.setSite(mContext);

        TextView tvTitle = convertView.findViewById(R.id.tvTitle);
        TextView tvKeterangan = convertView.findViewById(R.id.tvKeterangan);
        TextView tvStatus = convertView.findViewById(R.id.tvTipeKeterangan);
        TextView tvUtama = convertView.findViewById(R.id.tvStatus);
        ImageView ivMore = convertView.findViewById(R.id.ivMore);

        tvTitle.setText(item.get("nama"));
        tvKeterangan.setText(item.get("alamat"));
        tvStatus.setText(item.get("jenisAlamat"));
        // Only the exact string "0" hides the main-address tag; "1", a missing key or any other
        // value shows it.
        if(Objects.equals(item.get("utama"),"0")){
            tvUtama.setVisibility(View.GONE);
        }else{
            tvUtama.setVisibility(View.VISIBLE);
        }
        ivMore.setOnClickListener(v -> {
            bottomSheetDialog = new BottomSheetDialog(mContext);
            bottomSheetDialog.setContentView(R.layout.bottom_option_edit);
            // The make-main option is hidden only when this address is already main ("1"), so an
            // address with no "utama" value still offers it.
            if (Objects.equals(item.get("utama"), "1")) {
                Objects.requireNonNull(bottomSheetDialog.<View>findViewById(R.id.rlUtama)).setVisibility(View.GONE);
            }

            String labelUbah = mContext.getString(R.string.label_ubah)+" "+mContext.getString(R.string.label_alamat);
            String labelHapus = mContext.getString(R.string.label_hapus)+" "+mContext.getString(R.string.label_alamat);

            ((TextView) Objects.requireNonNull(bottomSheetDialog.findViewById(R.id.tvUbah))).setText(labelUbah);
            // Closes the sheet first, then opens the edit screen with the address id and the edit
            // and find flags; the back stack entry lets Back return here, and the cast needs
            // mContext to be an AppCompatActivity.
            Objects.requireNonNull(bottomSheetDialog.<View>findViewById(R.id.tvUbah)).setOnClickListener(v1 -> {
                bottomSheetDialog.dismiss();
                InputAlamat_Fragment inputAlamatFragment = new InputAlamat_Fragment();
                Bundle bd = new Bundle();
                bd.putBoolean("is_edit_alamat", true);
                bd.putBoolean("is_find", true);
                bd.putString("id", item.get("id"));
                inputAlamatFragment.setArguments(bd);
                ((AppCompatActivity) mContext)
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                        .replace(R.id.frameContainer, inputAlamatFragment, "InputAlamat_Fragment")
                        .addToBackStack(null)
                        .commit();
            });
            Objects.requireNonNull(bottomSheetDialog.<View>findViewById(R.id.btnUtama)).setOnClickListener(v2 -> {
                bottomSheetDialog.dismiss();
                // Receivers match on this exact action name and read the address under the "id"
                // extra.
                Intent intent = new Intent("setAlamatUtama");
                intent.putExtra("id",item.get("id"));
                mContext.sendBroadcast(intent);
            });

            ((TextView) Objects.requireNonNull(bottomSheetDialog.findViewById(R.id.tvHapus))).setText(labelHapus);
            Objects.requireNonNull(bottomSheetDialog.<View>findViewById(R.id.rlHapus)).setOnClickListener(v3 -> {
                // Deletion asks for confirmation first, in a full-width dialog whose transparent
                // window background leaves only the layout's own background visible.
                Dialog d = new Dialog(mContext);
                d.setContentView(R.layout.custom_dialog_edit);
                d.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
                d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                String pertanyaan = labelHapus + " ?";
                ((TextView) d.findViewById(R.id.tvTitle)).setText(pertanyaan);
                // Cancel closes only the confirmation and leaves the bottom sheet open.
                d.findViewById(R.id.btnBatal).setOnClickListener(v41 -> d.dismiss());

                d.findViewById(R.id.btnHapus).setOnClickListener(v4 -> {
                    // Confirming closes both the sheet and the confirmation before sending
                    // "deleteAlamat" with the address id.
                    bottomSheetDialog.dismiss();
                    d.dismiss();
                    Intent intent = new Intent("deleteAlamat");
                    intent.putExtra("id",item.get("id"));
                    mContext.sendBroadcast(intent);
                });

                // Touches outside do not dismiss it, so the choice is made with a button or Back.
                d.setCanceledOnTouchOutside(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    d.create();
                }
                d.show();
            });


            Objects.requireNonNull(bottomSheetDialog.<View>findViewById(R.id.ivClose)).setOnClickListener(v3 -> bottomSheetDialog.dismiss());
            // Resize mode lets the sheet's window shrink above the soft keyboard instead of being
            // covered by it.
            bottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            bottomSheetDialog.show();
        });
        return convertView;
    }
}
