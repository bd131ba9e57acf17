/*
 * Runs a form for adding or editing one insurance record: an insurance name matched against a
 * master list from the server or typed in as a new name, a policy number, and a photo picked from
 * the gallery. onCreateView queues the master-list request and, in edit mode, the detail request
 * from find, which fills the fields and sets id_dokumen and id_dokumen_asal. The name field's
 * focus listener, the dropdown's item listener and the "Yes" dialog button all write the shared
 * id_dokumen, where "-1" means a new name held in etAsuransiNew. onActivityResult scales the
 * picked photo and stores it as base64 in imageString. The save button checks these fields and
 * hands them to uploadAsuransi, which pops back to the previous screen on success.
 */
package id.ralterel.eb.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import id.ralterel.eb.R;
import id.ralterel.eb.helpers.CustomToast;
import id.ralterel.eb.helpers.SpinnerData;
import id.ralterel.eb.helpers.ValidateObject;
import id.ralterel.eb.requests.ImageRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputAsuransi_Fragment extends BaseFragment implements View.OnClickListener {
    View rootView;
    NetworkImageView ivAsuransi;
    AutoCompleteTextView etNama;
    TextInputLayout tilNomorAsuransi;
    TextInputEditText etAsuransiNew;
    ImageView ivTemp;
    LinearLayout lynKosong;
    AlertDialog.Builder alertDialog;

    /**
     * Filled from listAsuransi through setData once the master list arrives and then read by index
     * with getValue and getId, so its entries line up one-to-one with listAsuransi.
     */
    SpinnerData spinnerAsuransi;
    /**
     * Each entry maps "id" and "value". The last entry is always the "Asuransi Lain" entry with id
     * "-1", added by getMasterAsuransi.
     */
    ArrayList<Map<String, String>> listAsuransi = new ArrayList<>();
    /**
     * id_dokumen stays null until a name is matched or chosen, and save refuses to run while it is
     * null. id_dokumen_asal holds the id the record had when find loaded it; for a new record,
     * save sets it to "-1".
     */
    String id_dokumen, id_dokumen_asal;
    /**
     * Base64 JPEG of the picked photo. The empty string means no new photo: uploadAsuransi then
     * leaves out the "file" parameter.
     */
    String imageString = "";
    /**
     * "0" for a new record and "1" for an edit. It is sent as is_edit and lets an edit be saved
     * without a new photo.
     */
    String isEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_input_asuransi, container, false);
        setupListener(rootView);
        // Shows the empty-photo placeholder. An edit keeps it visible alongside the image that
        // find loads.
        lynKosong.setVisibility(View.VISIBLE);
        // Both requests are asynchronous, so the master list and the edit details can arrive in
        // either order.
        getMasterAsuransi();
        setupInitialData();
        return rootView;
    }

    /**
     * Binds the views, routes clicks to onClick and sets up name matching when the name field
     * loses focus. spinnerAsuransi and listAsuransi are empty until getMasterAsuransi succeeds.
     */
    void setupListener(View rootView) {
        etNama = rootView.findViewById(R.id.et_asuransi);
        ivAsuransi = rootView.findViewById(R.id.ivAsuransi);
        ivTemp = rootView.findViewById(R.id.ivTempPilih);
        etAsuransiNew = rootView.findViewById(R.id.et_AsuransiNew);
        tilNomorAsuransi = rootView.findViewById(R.id.tilNomorAsuransi);
        lynKosong = rootView.findViewById(R.id.lynKosongKTP);
        lynKosong.setOnClickListener(this);
        ivTemp.setOnClickListener(this);
        ivAsuransi.setOnClickListener(this);
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
        rootView.findViewById(R.id.btnSimpan).setOnClickListener(this);
        spinnerAsuransi = new SpinnerData();
        alertDialog = new AlertDialog.Builder(getContext());
        // Runs only when focus leaves a field that is not empty. The typed text is compared
        // case-insensitively with every master value. If the master list has not loaded yet,
        // listAsuransi is empty, the loop does not run, and id_dokumen and any dialog are left
        // untouched.
        etNama.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus && etNama.getText().length() > 0) {
                boolean pencarian = false;
                for (int i = 0; i < listAsuransi.size(); i++) {
                    if (etNama.getText().toString().equalsIgnoreCase(spinnerAsuransi.getValue(i))) {
                        etAsuransiNew.setText("");
                        pencarian = true;
                        id_dokumen = spinnerAsuransi.getId(i);
                        // Typing the "Asuransi Lain" label itself gives id "-1" and leaves the
                        // new-name field as it was.
                        if (!id_dokumen.equals("-1")) {
                            rootView.findViewById(R.id.tf_AsuransiNew).setVisibility(View.GONE);
                        }
                    }
                    // after the last entry without a match, offer to add the typed name as a new insurance
                    if (i == listAsuransi.size() - 1) {
                        if (pencarian == false) {
                            alertDialog.setTitle(getString(R.string.msg_pemberitahuan));
                            alertDialog.setMessage(getString(R.string.hint_tambahkesistem));
                            // "Yes" moves the typed text into the new-name field, puts the "other
                            // insurance" label into the name field, shows the new-name field and
                            // marks id_dokumen as "-1", so save takes the name from etAsuransiNew.
                            alertDialog.setPositiveButton("Ya", (dialogInterface, i1) -> {
                                etAsuransiNew.setText(etNama.getText());
                                etNama.setText(getString(R.string.hint_asuransilain));
                                rootView.findViewById(R.id.tf_AsuransiNew).setVisibility(View.VISIBLE);
                                id_dokumen = "-1";
                            });
                            // "No" empties the name field, so save then stops at its empty-name
                            // check.
                            alertDialog.setNegativeButton("Tidak", (dialogInterface, i12) -> {
                                etNama.setText("");
                                dialogInterface.dismiss();
                            });
                            // Without a way to cancel, the user has to choose one of the two
                            // buttons, so id_dokumen is always settled one way or the other.
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * isEdit starts at "0" on every view creation. The TipeData key alone only changes the title;
     * edit mode and the detail request also need is_find set to true.
     */
    void setupInitialData() {
        isEdit = "0";
        if (getArguments() != null) {
            if (getArguments().containsKey("TipeData")) {
                TextView tvTitle = rootView.findViewById(R.id.tvTitle);
                tvTitle.setText(R.string.label_ubahasuransi);
                if (getArguments().getBoolean("is_find")) {
                    find(getArguments().getString("id"));
                    isEdit = "1";
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSimpan:
                // Takes the focus off the name field, so a name typed just before this tap is
                // matched to its id first; with no id yet (no match), nothing is saved.
                etNama.clearFocus();
                if (!etNama.getText().toString().isEmpty() && id_dokumen != null) {
                    EditText tilEte = Objects.requireNonNull(tilNomorAsuransi.getEditText());
                    if (!tilEte.getText().toString().isEmpty()) {
                        // A new record must have a picked photo. An edit may keep its stored
                        // photo, in which case imageString is empty and no file is sent.
                        if ((!imageString.isEmpty()) || (!isEdit.equals("0"))) {
                            String nomor = tilNomorAsuransi.getEditText().getText().toString();
                            String id_dok = id_dokumen;
                            String nama = "";
                            // For a new name ("-1") the name sent is the text of etAsuransiNew.
                            // The name field then holds only the "other insurance" label.
                            if (id_dokumen.equals("-1")) {
                                nama = Objects.requireNonNull(etAsuransiNew.getText()).toString();
                            } else {
                                nama = etNama.getText().toString();
                            }
                            // For an edit, id_dokumen_asal keeps the id that find loaded, so it
                            // can differ from id_dokumen when the user picks another insurance.
                            if (isEdit.equals("0")) {
                                id_dokumen_asal = "-1";
                            }
                            uploadAsuransi(imageString, nomor, id_dok, nama, id_dokumen_asal);
                        } else {
                            new CustomToast().Show_Toast(requireContext(), view, getString(R.string.msg_harusisidatasemua));
                        }
                    } else {
                        new CustomToast().Show_Toast(requireContext(), view, getString(R.string.msg_harusisidatasemua));
                    }
                } else {
                    new CustomToast().Show_Toast(requireContext(), view, getString(R.string.msg_harusisidatasemua));
                }
                break;
            case R.id.lynKosongKTP:
            case R.id.ivTempPilih:
            case R.id.ivAsuransi:
                // Opens the gallery. The chosen image comes back to onActivityResult under the
                // same request code that the KTP screen uses.
                Intent intentUpload = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intentUpload, app.REQUEST_CODE_UPLOAD_KTP);
                break;
            case R.id.ivBack:
                fragmentManager.popBackStack();
                break;
        }
    }

    /**
     * Posts the form as POST parameters. A successful reply shows the server message and returns
     * to the previous screen. A reply with success false shows the message and keeps the form open
     * for another try.
     */
    public void uploadAsuransi(final String file, final String nomor, final String id_dokumen, final String nama, final String id_dokumen_asal) {
        showProgressDialog(getString(R.string.msg_pleasewait));
        final StringRequest send = new StringRequest(Request.Method.POST, routing.uploadAsuransi,
                response -> {
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        Log.e("upAsuransi", response);
                        if (jsonRootObject.getBoolean("success")) {
                            Snackbar.make(rootView, jsonRootObject.getString("message"), Snackbar.LENGTH_LONG).show();
                            getParentFragmentManager().popBackStack();
                        } else {
                            Snackbar.make(rootView, jsonRootObject.getString("message"), Snackbar.LENGTH_LONG).show();
                        }
                        hideProgressDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideProgressDialog();
                    }
                }, error -> {
            Log.e("Upload Asuransi", String.valueOf(error.getMessage()));
            hideProgressDialog();
            // Volley error types outside these four, such as authentication errors, are only
            // logged and give the user no message.
            if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("user_id", loginPreferences.getString("user_id"));
                param.put("nomor", nomor);
                // This reads the field isEdit when Volley builds the body, not a value captured at
                // call time.
                param.put("is_edit", isEdit); //0 = baru 1 = edit
                param.put("id_dokumen", id_dokumen);
                param.put("id_dokumen_asal", id_dokumen_asal);
                param.put("nama", nama);
                // Leaving out "file" when imageString is empty is what lets an edit keep its
                // stored photo.
                if (!file.equals("")) {
                    param.put("file", file);
                }
                param.put("token", loginPreferences.getString("token"));
                param.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                param.put("language", app.getLanguageShort());
                param.put("fulllanguage", app.getLanguageFull());
                return param;
            }
        };
        httpRequest.addQueue(send);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this screen's gallery request is handled. A cancelled pick or a null intent leaves
        // imageString and the preview unchanged.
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
                        // Scales the image so its longer side is 800 px and keeps the aspect
                        // ratio, enlarging small images too. For example, 4000×3000 becomes
                        // 800×(3000·800/4000) = 800×600. A square image goes to the else branch
                        // and becomes 800×800. Multiplying before dividing keeps the integer
                        // result exact to within one pixel.
                        if (width > height) {
                            scaledWidth = (int) size;
                            scaledHeight = height * scaledWidth / width;
                        } else {
                            scaledHeight = (int) size;
                            scaledWidth = width * scaledHeight / height;
                        }
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                        // Quality 100 gives the largest JPEG. The Base64 text sent as a form field
                        // grows with it.
                        scaled.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        // Hides both the server image and the placeholder, and shows the local
                        // preview.
                        ivAsuransi.setVisibility(View.GONE);
                        lynKosong.setVisibility(View.GONE);
                        ivTemp.setVisibility(View.VISIBLE);
                        ivTemp.setImageBitmap(scaled);
                        // Base64.DEFAULT puts line breaks into the output, and the server receives
                        // them as part of the "file" value.
                        imageString = android.util.Base64.encodeToString(byteArray,android.util.Base64.DEFAULT);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Loads the insurance names for the dropdown and the focus matching. It shows no progress
     * dialog of its own, but its handlers still call hideProgressDialog.
     */
    public void getMasterAsuransi() {
        final StringRequest send = new StringRequest(Request.Method.POST, routing.getMasterAsuransi,
                response -> {
                    Log.v("Master Asuransi", response);
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        if (jsonRootObject.getBoolean("success")) {
                            // Replacing the list drops any earlier entries, so a repeated call
                            // does not add duplicates.
                            listAsuransi = new ArrayList<>();
                            JSONArray jsonArray = jsonRootObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject c = jsonArray.getJSONObject(i);
                                Map<String, String> map = new HashMap<>();
                                boolean asuransi = c.getBoolean("is_asuransi");
                                // Only entries with is_asuransi true become choices. Other
                                // document types in the reply are skipped.
                                if (asuransi) {
                                    map.put("id", c.getString("id"));
                                    map.put("value", c.getString("nama_dokumen"));
                                    listAsuransi.add(map);
                                }
                            }
                            // The "Asuransi Lain" entry with id "-1" is added after the server
                            // entries, so the focus listener treats it as the last index.
                            Map<String, String> map = new HashMap<>();
                            map.put("id", "-1");
                            map.put("value", "Asuransi Lain");
                            listAsuransi.add(map);
                            spinnerAsuransi.setData(listAsuransi);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), androidx.transition.R.layout.support_simple_spinner_dropdown_item, spinnerAsuransi.getListValue());
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            etNama.setAdapter(adapter);
                            // The adapter returns display strings, so the id is found again by
                            // comparing values. If two entries share a name, the last match sets
                            // id_dokumen.
                            etNama.setOnItemClickListener((adapterView, view, i, l) -> {
                                for (int j = 0; j < listAsuransi.size(); j++) {
                                    if (adapterView.getItemAtPosition(i).equals(spinnerAsuransi.getValue(j))) {
                                        id_dokumen = spinnerAsuransi.getId(j);
                                        // Choosing "Asuransi Lain" shows the new-name field. Any
                                        // other choice hides it.
                                        if (id_dokumen.equals("-1")) {
                                            rootView.findViewById(R.id.tf_AsuransiNew).setVisibility(View.VISIBLE);
                                        } else {
                                            rootView.findViewById(R.id.tf_AsuransiNew).setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                        } else {
                            String message = jsonRootObject.getString("message");
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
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
                param.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                param.put("language", app.getLanguageShort());
                param.put("fulllanguage", app.getLanguageFull());
                return param;
            }
        };
        httpRequest.addQueue(send);
    }

    //GET DETAIL ASURANSI di data Asuransi
    private void find(String id_dokumen) {
        showProgressDialog(getString(R.string.msg_pleasewait));
        final StringRequest send = new StringRequest(Request.Method.POST, routing.getEditAsuransi,
                response -> {
                    Log.e("Edit Asuransi", response);
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        if (jsonRootObject.getBoolean("success")) {
                            JSONObject dataObject = jsonRootObject.getJSONObject("data");
                            etNama.setText(dataObject.getString("nama"));
                            EditText nomorAsuransi = Objects.requireNonNull(tilNomorAsuransi.getEditText());
                            nomorAsuransi.setText(dataObject.getString("nomor"));
                            // this.id_dokumen is needed because the parameter shadows the field.
                            // Both ids fall back to "-1" when the reply has no usable id_dokumen.
                            this.id_dokumen = ValidateObject.nullString(dataObject, "id_dokumen", "-1");
                            id_dokumen_asal = ValidateObject.nullString(dataObject, "id_dokumen", "-1");
                            // An object from which nama and nomor were just read is never empty,
                            // so this check always passes here.
                            if (dataObject.length() > 0) {
                                // The image goes straight into ivAsuransi through the shared
                                // ImageLoader, with ic_asuransi shown while it loads and on error.
                                // imageString stays empty.
                                ImageLoader imageLoader = ImageRequest.getInstance(getActivity()).loadImage();
                                imageLoader.get(dataObject.getString("file"), ImageLoader.getImageListener(ivAsuransi, R.drawable.ic_asuransi, R.drawable.ic_asuransi));
                                ivAsuransi.setImageUrl(dataObject.getString("file"), imageLoader);
                            }
                        } else {
                            String message = jsonRootObject.getString("message");
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                        hideProgressDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideProgressDialog();
                    }
                }, error -> {
            // Unlike the other requests, a failure here shows the user no message.
            Log.e("error edit asuransi", String.valueOf(error.getMessage()));
            hideProgressDialog();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("user_id", loginPreferences.getString("user_id"));
                param.put("id_dokumen", id_dokumen);
                param.put("token", loginPreferences.getString("token"));
                param.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                param.put("language", app.getLanguageShort());
                param.put("fulllanguage", app.getLanguageFull());
                return param;
            }
        };
        httpRequest.addQueue(send);
    }

}
