/*
 * Backs a list of phone entries held as string maps, drawing each as a row with name, number, type
 * and a badge, plus a menu button. The menu opens a bottom sheet with edit, make-primary and
 * delete actions. Edit swaps in InputTelepon_Fragment through the host activity's fragment
 * manager. Make-primary and delete are not carried out here: they are sent as broadcasts carrying
 * the entry's "id", so they take effect only if the host registers receivers for those actions.
 */
package id.ralterel.eb.adapters;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import id.ralterel.eb.R;
import id.ralterel.eb.config.App;
import id.ralterel.eb.config.Routing;
import id.ralterel.eb.fragment.InputTelepon_Fragment;
import id.ralterel.eb.helpers.Localization;
import id.ralterel.eb.requests.HttpRequest;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class ListTeleponAdapter extends BaseAdapter {
    Context mContext;
    HttpRequest httpRequest;
    Routing routing;
    /**
     * Each map is read by the keys "id", "nama", "nomor", "jenisTelepon" and "utama"; the list is
     * the caller's own reference, so getCount follows whatever the caller puts in it.
     */
    ArrayList<Map<String, String>> mListData;
    Localization localization;
    App app;

    public ListTeleponAdapter(Context context, ArrayList<Map<String, String>> listData) {
        mContext = context;
        mListData = listData;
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
        // The position doubles as the id, so ids shift when entries are inserted or removed before
        // a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, String> data = mListData.get(position);
        // Each call inflates a new row from item_list_global instead of reusing convertView, so
        // the click listener below is attached to a fresh view every time.
        convertView = View.inflate(mContext, R.layout.item_list_global, null);

        routing = new Routing();
        routing.setSite(mContext);

        httpRequest = new HttpRequest(mContext);
        localization = new Localization();

        app = new App();
        app.setSite(mContext);

        TextView tvTitle = convertView.findViewById(R.id.tvTitle);
        TextView tvKeterangan = convertView.findViewById(R.id.tvKeterangan);
        TextView tvTipeKeterangan = convertView.findViewById(R.id.tvTipeKeterangan);
        TextView tvStatus = convertView.findViewById(R.id.tvStatus);
        ImageView ivMore = convertView.findViewById(R.id.ivMore);

        tvTitle.setText(data.get("nama"));
        tvKeterangan.setText(data.get("nomor"));
        tvTipeKeterangan.setText(data.get("jenisTelepon"));
        // The badge is hidden only when "utama" is exactly "0"; "1", any other value or a missing
        // key leaves it visible.
        if(Objects.equals(data.get("utama"), "0")){
            tvStatus.setVisibility(View.GONE);
        } else {
            tvStatus.setVisibility(View.VISIBLE);
        }

        // The bottom sheet is built anew on each tap, capturing this row's map, so every action
        // below works on the tapped entry.
        ivMore.setOnClickListener(view ->{
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(mContext);
            bottomSheetDialog.setContentView(R.layout.bottom_option_edit);

            // An entry already marked primary gets no make-primary option.
            if(Objects.equals(data.get("utama"), "1")){
                // requireNonNull throws NullPointerException right away if bottom_option_edit
                // lacks this view, rather than failing later on a null.
                Objects.requireNonNull((RelativeLayout) bottomSheetDialog.findViewById(R.id.rlUtama)).setVisibility(View.GONE);
            }

            String label_ubah = mContext.getString(R.string.label_ubah) + " " + mContext.getString(R.string.label_nomortelepon);
            String label_hapus = mContext.getString(R.string.label_hapus) + " " + mContext.getString(R.string.label_nomortelepon);

            Objects.requireNonNull((TextView) bottomSheetDialog.findViewById(R.id.tvUbah)).setText(label_ubah);

            Objects.requireNonNull((RelativeLayout) bottomSheetDialog.findViewById(R.id.rlUbah)).setOnClickListener(v -> {
                bottomSheetDialog.dismiss();

                Fragment myFragment = new InputTelepon_Fragment();
                // The cast needs the adapter's context to be an AppCompatActivity; any other
                // context throws ClassCastException when edit is tapped.
                FragmentManager fragmentManager = ((AppCompatActivity) mContext).getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putBoolean("TipeData", true);
                bundle.putBoolean("is_find", true);
                bundle.putString("id", data.get("id"));
                myFragment.setArguments(bundle);
                // The second animation pair plays on pop, and addToBackStack lets back navigation
                // return to the list that frameContainer held before.
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.right_enter, R.anim.left_out,
                        R.anim.left_enter, R.anim.right_out).replace(R.id.frameContainer, myFragment, "InputTelepon_Fragment").addToBackStack(null).commit();
            });

            Objects.requireNonNull((Button) bottomSheetDialog.findViewById(R.id.btnUtama)).setOnClickListener(v -> {
                bottomSheetDialog.dismiss();
                // The action string must match the receiver's filter exactly, or the broadcast
                // reaches nothing.
                Intent intentTeleponUtama = new Intent("setTeleponUtama");
                intentTeleponUtama.putExtra("id", data.get("id"));
                mContext.sendBroadcast(intentTeleponUtama);
            });

            Objects.requireNonNull((TextView) bottomSheetDialog.findViewById(R.id.tvHapus)).setText(label_hapus);
            Objects.requireNonNull((RelativeLayout) bottomSheetDialog.findViewById(R.id.rlHapus)).setOnClickListener(v -> {
                // Delete asks for confirmation in a separate dialog, leaving the bottom sheet open
                // until the user confirms.
                final Dialog dialog = new Dialog(mContext);
                dialog.setContentView(R.layout.custom_dialog_edit);
                dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                String sure_delete = label_hapus + " ?";
                ((TextView) dialog.findViewById(R.id.tvTitle)).setText(sure_delete);
                dialog.findViewById(R.id.btnBatal).setOnClickListener(v1 -> dialog.dismiss());
                dialog.findViewById(R.id.btnHapus).setOnClickListener(v12 -> {
                    // Both the confirmation dialog and the bottom sheet are closed before the
                    // delete broadcast goes out.
                    bottomSheetDialog.dismiss();
                    dialog.dismiss();
                    Intent intent = new Intent("hapusTelepon");
                    intent.putExtra("id", data.get("id"));
                    mContext.sendBroadcast(intent);
                });
                // Touching outside does not close the dialog, so the user must press cancel or
                // delete.
                dialog.setCanceledOnTouchOutside(false);
                // create() is called only on API 21 and above; show() builds the dialog on older
                // versions as well.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.create();
                }
                dialog.show();
            });

            Objects.requireNonNull((ImageView) bottomSheetDialog.findViewById(R.id.ivClose)).setOnClickListener(d -> bottomSheetDialog.dismiss());

            bottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            bottomSheetDialog.show();
        });

        return convertView;
    }
}
