/*
 * Lets the user view, pick and upload a photo of their KTP card together with its number.
 * onCreateView calls getKTP, which shows the stored card image and number, or the empty
 * placeholder when no image is stored. A gallery pick goes through onActivityResult, which scales
 * the photo and keeps it as base64 in imageString. Save calls checkKTP, which needs a number and
 * either a new photo or a stored one (isUploadKtp), and then calls uploadKTP.
 */
package id.ralterel.eb.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import id.ralterel.eb.R;
import id.ralterel.eb.helpers.CustomToast;
import id.ralterel.eb.requests.ImageRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class InputKtp_Fragment extends BaseFragment implements View.OnClickListener {
    View rootView;
    NetworkImageView ivKTP;
    ImageView ivTemp;

    LinearLayout lynKosong;
    /**
     * Empty until a photo is picked. uploadKTP sends it even when empty, which happens when only
     * the number is saved again.
     */
    String imageString = "";
    /**
     * Set to true once getKTP finds a stored image, so a number can be saved without picking a new
     * photo.
     */
    Boolean isUploadKtp = false;
    /**
     * Captured by checkKTP just before uploadKTP and read later when Volley builds the request
     * body.
     */
    String noKTP;
    TextInputLayout tilKTP;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_input_ktp, container, false);
        setupListener(rootView);
        getKTP();
        return rootView;
    }

    void setupListener(View rootView) {
        ivKTP = rootView.findViewById(R.id.ivKTP);
        tilKTP = rootView.findViewById(R.id.tilNomerKTP);
        ivTemp = rootView.findViewById(R.id.ivTempPilih);
        lynKosong = rootView.findViewById(R.id.lynKosongKTP);
        lynKosong.setOnClickListener(this);
        ivTemp.setOnClickListener(this);
        ivKTP.setOnClickListener(this);
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
        rootView.findViewById(R.id.btnSimpan).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSimpan:
                checkKTP();
                break;
            case R.id.lynKosongKTP:
            case R.id.ivTempPilih:
            case R.id.ivKTP:
                Intent intentUpload = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intentUpload, app.REQUEST_CODE_UPLOAD_KTP);
                break;
            case R.id.ivBack:
                // Back replaces the container with a new Akun_Fragment instead of popping the back
                // stack, and uses a left-enter animation.
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.left_enter, R.anim.right_out)
                        .replace(R.id.frameContainer, new Akun_Fragment(), "Akun_Fragment")
                        .commit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only this screen's gallery pick. A cancelled pick or a null intent changes
        // nothing.
        if (requestCode == app.REQUEST_CODE_UPLOAD_KTP) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri contentURI = data.getData();
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), contentURI);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        float size = 800;
                        int scaledWidth = 0;
                        int scaledHeight = 0;
                        // Fits the longer side to 800 px. For example, a 1200×1600 portrait goes
                        // to the else branch and becomes (1200·800/1600)×800 = 600×800.
                        if (width > height) {
                            scaledWidth = (int) size;
                            scaledHeight = height * scaledWidth / width;
                        } else {
                            scaledHeight = (int) size;
                            scaledWidth = width * scaledHeight / height;
                        }
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                        scaled.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        // After a pick, only the local preview is shown. The server image and the
                        // placeholder are hidden.
                        ivKTP.setVisibility(View.GONE);
                        lynKosong.setVisibility(View.GONE);
                        ivTemp.setVisibility(View.VISIBLE);
                        ivTemp.setImageBitmap(scaled);
                        // This string is sent as the "file" form field. On an IOException it keeps
                        // its earlier value.
                        imageString = android.util.Base64.encodeToString(byteArray, android.util.Base64.DEFAULT);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    void checkKTP() {
        EditText tilEte = Objects.requireNonNull(tilKTP.getEditText());
        noKTP = tilEte.getText().toString();
        // A missing number and a missing photo both show the same message.
        if (!noKTP.isEmpty()) {
            if (!imageString.isEmpty() || isUploadKtp) {
                uploadKTP();
            } else {
                new CustomToast().Show_Toast(requireContext(), requireView(), getString(R.string.msg_mohoninputnomorktp));
            }
        } else {
            new CustomToast().Show_Toast(requireContext(), requireView(), getString(R.string.msg_mohoninputnomorktp));
        }
    }

    /*
       VOLLEY GETKTP
    */
    public void getKTP() {
        showProgressDialog(getString(R.string.msg_pleasewait));
        // The token and jenis_file go in the query string. The timestamp and language go in the
        // POST body from getParams.
        final String url = routing.getKTP + "?token=" + loginPreferences.getString("token") + "&jenis_file=ktp";
        final StringRequest send = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.e("getKtp", response);
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        if (jsonRootObject.getBoolean("success")) {
                            // A null "data" means no image is stored yet, so only the placeholder
                            // is shown and isUploadKtp stays false.
                            if (!jsonRootObject.isNull("data")) {
                                JSONObject ktpObject = jsonRootObject.getJSONObject("data");

                                ImageLoader imageLoader = ImageRequest.getInstance(getActivity()).loadImage();
                                imageLoader.get(ktpObject.getString("file"), ImageLoader.getImageListener(ivKTP, R.drawable.ic_input_card, R.drawable.ic_input_card));
                                ivKTP.setImageUrl(ktpObject.getString("file"), imageLoader);
                                isUploadKtp = true;
                            } else {
                                lynKosong.setVisibility(View.VISIBLE);
                                ivTemp.setVisibility(View.GONE);
                                ivKTP.setVisibility(View.GONE);
                            }
                            // The number sits at the top level of the reply under "noKtp", not
                            // inside "data", so it is filled in even when no image is stored.
                            if (!jsonRootObject.isNull("noKtp")) {
                                EditText nomorKtp = Objects.requireNonNull(tilKTP.getEditText());
                                nomorKtp.setText(jsonRootObject.getString("noKtp"));
                            }

                        }
                        // A reply with success false is not shown to the user. The dialog is only
                        // closed.
                        hideProgressDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideProgressDialog();
                    }
                }, error -> {
            hideProgressDialog();
            if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                param.put("language", app.getLanguageShort());
                param.put("fulllanguage", app.getLanguageFull());
                return param;
            }
        };
        httpRequest.addQueue(send);
    }
    /*
       VOLLEY UPload KTP
    */

    public void uploadKTP() {
        showProgressDialog(getString(R.string.msg_pleasewait));
        final StringRequest send = new StringRequest(Request.Method.POST, routing.uploadKTP,
                response -> {
                    Log.v("UploadKtp", response);
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        if (jsonRootObject.getBoolean("success")) {
                            // Both outcomes show the server message the same way, and the screen
                            // stays open either way.
                            Snackbar.make(rootView, jsonRootObject.getString("message"), Snackbar.LENGTH_LONG).show();
                        } else {
                            Snackbar.make(rootView, jsonRootObject.getString("message"), Snackbar.LENGTH_LONG).show();
                        }
                        hideProgressDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideProgressDialog();
                    }
                }, error -> {
            hideProgressDialog();
            if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                // Always sent as "KTP" with jenis_file "ktp", matching the type that getKTP asks
                // for.
                param.put("nama", "KTP");
                param.put("token", loginPreferences.getString("token"));
                param.put("noktp", noKTP);
                param.put("jenis_file", "ktp");
                param.put("file", imageString);
                param.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                param.put("language", app.getLanguageShort());
                param.put("fulllanguage", app.getLanguageFull());
                return param;
            }
        };
        httpRequest.addQueue(send);
    }

}
