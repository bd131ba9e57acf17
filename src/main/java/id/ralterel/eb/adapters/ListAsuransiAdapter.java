/*
 * Lists the user's insurance cards; each row is a map with the keys "nama", "nomor", "file_url"
 * and "id_dokumen". A row shows the type, the number and the card photo loaded by Picasso. The
 * more icon opens a bottom sheet offering edit and delete, and tapping the photo opens it in a
 * larger dialog. Editing replaces the screen with InputAsuransi_Fragment in the hosting activity,
 * and deletion goes out as a "hapusAsuransi" broadcast carrying the document id.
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
import com.squareup.picasso.Picasso;

import id.ralterel.eb.R;
import id.ralterel.eb.config.App;
import id.ralterel.eb.config.Routing;
import id.ralterel.eb.fragment.InputAsuransi_Fragment;
import id.ralterel.eb.helpers.Localization;
import id.ralterel.eb.requests.HttpRequest;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class ListAsuransiAdapter extends BaseAdapter {
    ArrayList<Map<String,String>> mListData;
    Context mContext;
    App app;
    HttpRequest httpRequest;
    Routing routing;
    Localization localization;

    public ListAsuransiAdapter(Context c, ArrayList<Map<String,String>> mData){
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
        // Positions serve as ids, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, String> item = mListData.get(position);

        // A new row is inflated on every call and convertView is not reused, so the photo is
        // requested again each time a row is drawn.
        convertView = View.inflate(mContext, R.layout.item_list_asuransi, null);

        // Inisialisasi file Util
        routing = new Routing();
        // These helper fields are recreated per row and shared by the whole adapter, so they hold
        // the objects from the last row drawn.
        routing.setSite(mContext);

        httpRequest = new HttpRequest(mContext);

        // Inisialisasi file Localization
        localization = new Localization();
        app = new App();
        app.setSite(mContext);

        TextView tvTipe = convertView.findViewById(R.id.tvTipeAsuransi);
        TextView tvNomor = convertView.findViewById(R.id.tvNomorAsuransi);
        ImageView ivMore = convertView.findViewById(R.id.ivMore);
        ImageView ivKartu = convertView.findViewById(R.id.ivKartu);

        // The same url and type name are captured by the photo's click listener below, so the
        // enlarged view shows what this row loaded.
        String url = item.get("file_url");
        String labelTipe = item.get("nama");
        String labelNomor = item.get("nomor");

        tvTipe.setText(labelTipe);
        tvNomor.setText(labelNomor);
        Picasso.get().load(url).into(ivKartu);

        ivMore.setOnClickListener(v -> {
            // The sheet is local to this click, so each listener below closes the exact sheet it
            // belongs to.
            BottomSheetDialog bottomDialog = new BottomSheetDialog(mContext);
            bottomDialog.setContentView(R.layout.bottom_option_edit);

                // This list never offers the make-main option from the shared sheet layout.
                Objects.requireNonNull(bottomDialog.<View>findViewById(R.id.rlUtama)).setVisibility(View.GONE);

            String labelUbah = mContext.getString(R.string.label_ubah)+" "+mContext.getString(R.string.label_asuransi);
            String labelHapus = mContext.getString(R.string.label_hapus)+" "+mContext.getString(R.string.label_asuransi);

            ((TextView) Objects.requireNonNull(bottomDialog.findViewById(R.id.tvUbah))).setText(labelUbah);
            // The edit screen gets the "id_dokumen" value under "id", with the "TipeData" and
            // "is_find" flags set. The back stack entry lets Back return to this list, and the
            // cast needs mContext to be an AppCompatActivity.
            Objects.requireNonNull(bottomDialog.<View>findViewById(R.id.rlUbah)).setOnClickListener(v1 -> {
                bottomDialog.dismiss();
                InputAsuransi_Fragment inputAsuransiFragment = new InputAsuransi_Fragment();
                Bundle bd = new Bundle();
                bd.putBoolean("TipeData", true);
                bd.putBoolean("is_find", true);
                bd.putString("id", item.get("id_dokumen"));
                inputAsuransiFragment.setArguments(bd);
                ((AppCompatActivity) mContext)
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                        .replace(R.id.frameContainer, inputAsuransiFragment, "InputAsuransi_Fragment")
                        .addToBackStack(null)
                        .commit();
            });

            ((TextView) Objects.requireNonNull(bottomDialog.findViewById(R.id.tvHapus))).setText(labelHapus);
            Objects.requireNonNull(bottomDialog.<View>findViewById(R.id.rlHapus)).setOnClickListener(v1 -> {
                // Deletion asks for confirmation in a full-width dialog with a transparent window
                // background.
                Dialog d = new Dialog(mContext);
                d.setContentView(R.layout.custom_dialog_edit);
                d.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
                d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                String pertanyaan = labelHapus + " ?";
                ((TextView) d.findViewById(R.id.tvTitle)).setText(pertanyaan);
                // Cancel closes only the confirmation and leaves the sheet open.
                d.findViewById(R.id.btnBatal).setOnClickListener(v2 -> d.dismiss());

                d.findViewById(R.id.btnHapus).setOnClickListener(v2 -> {
                    // Both dialogs close before the broadcast goes out, so nothing from this row
                    // stays on screen.
                    bottomDialog.dismiss();
                    d.dismiss();
                    // Panggil broadcast pemanggil
                    Intent intent = new Intent("hapusAsuransi");
                    // Receivers get the same "id_dokumen" value under "id" that the edit path
                    // passes to its fragment.
                    intent.putExtra("id",item.get("id_dokumen"));
                    mContext.sendBroadcast(intent);
                });

                // Outside touches do not dismiss it, so the user must pick a button or press Back.
                d.setCanceledOnTouchOutside(false);
                // Dialog.create() exists only from API 21, hence the guard; show() builds the
                // dialog anyway if it was not created yet.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    d.create();
                }
                d.show();
            });

            Objects.requireNonNull(bottomDialog.<View>findViewById(R.id.ivClose)).setOnClickListener(v12 -> bottomDialog.dismiss());
            // Resize mode keeps the sheet above the soft keyboard instead of letting the keyboard
            // cover it.
            bottomDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            bottomDialog.show();
        });

        // Each tap gets a new Dialog, so an enlarged view carries no state from an earlier one.
        ivKartu.setOnClickListener(v -> showImageView(url, labelTipe, new Dialog(mContext)));
        return convertView;
    }

    /**
     * Fills the given dialog with the image layout, sets the title, loads the photo URL into the
     * large image view and shows it; the close icon dismisses it.
     */
    private void showImageView(String photoURL, String assTitle, Dialog d){
        d.setContentView(R.layout.show_image_asuransi);
        ImageView view = d.findViewById(R.id.imgView);
        TextView tvTitle = d.findViewById(R.id.titleImage);
        tvTitle.setText(assTitle);
        d.findViewById(R.id.ivClose).setOnClickListener(v -> d.dismiss());
        Picasso.get().load(photoURL).into(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d.create();
        }
        d.show();
    }
}
