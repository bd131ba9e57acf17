/*
 * Fragment with a form to create or edit a phone entry: owner name, device type, phone type and
 * number. On creation it binds the views, fills both dropdowns from string-array resources, then
 * calls getStatusHubungan. That request replaces the phone-type list with server entries, and in
 * edit mode it then calls find to fill the form. On save, the chosen captions are turned back into
 * values and sent by save, which pops the back stack on success. The local caption/value lists and
 * dataHubungan are shared state that onClick and find both search.
 */
package id.ralterel.eb.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

import id.ralterel.eb.R;
import id.ralterel.eb.helpers.CustomToast;
import id.ralterel.eb.helpers.ListData;
import id.ralterel.eb.helpers.ToastMessage;
import id.ralterel.eb.helpers.ValidateObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputTelepon_Fragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept so the network callbacks can attach Snackbars and look up the title view after
     * onCreateView returns.
     */
    View rootView;
    TextInputEditText etNamaPemilik, etNomorTelepon;
    MaterialAutoCompleteTextView mactJenisPerangkat,mactJenisTelepon;
    /**
     * Each caption list is read alongside its values list: the caption at position i maps to the
     * value at the same position, both on save and on load.
     */
    ArrayList<String> jenisPerangkatValues, jenisPerangkatCaptions;
    ArrayList<String> jenisTeleponValues, jenisTeleponCaptions;
    /**
     * Server-provided phone types as id/value pairs. It stays null until getStatusHubungan gets a
     * successful response with a non-empty data array, so both lookups check for null first.
     */
    ListData dataHubungan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_input_telepon, container,
                false);
        // Views must be bound before setupInitialData, because that method sets adapters on the
        // two dropdown fields.
        setupListener(rootView);
        setupInitialData();

        return rootView;
    }

    void setupListener(View rootView) {
        etNamaPemilik = rootView.findViewById(R.id.teNamaPemilik);
        etNomorTelepon = rootView.findViewById(R.id.teNomorTelepon);
        mactJenisPerangkat = rootView.findViewById(R.id.actJenisPerangkat);
        mactJenisTelepon = rootView.findViewById(R.id.actJenisTelepon);

        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
        rootView.findViewById(R.id.btnSimpan).setOnClickListener(this);

    }

    /**
     * The local phone-type adapter set here is replaced when the status list arrives. Until then,
     * or if that request fails, the dropdown shows the resource captions.
     */
    void setupInitialData() {

        jenisPerangkatValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.jenisPerangkatValues)));
        jenisPerangkatCaptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.jenisPerangkatCaptions)));

        jenisTeleponValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.jenisTeleponValues)));
        jenisTeleponCaptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.jenisTeleponCaptions)));

        //spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, jenisPerangkatCaptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mactJenisPerangkat.setAdapter(adapter);


        //spinner
        ArrayAdapter<String> adapters = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, jenisTeleponCaptions);
        adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mactJenisTelepon.setAdapter(adapters);

        // The form is loaded only after this request answers, so the reverse lookup in find can
        // use dataHubungan.
        getStatusHubungan();

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnSimpan:

                view.clearFocus();
                // requireNonNull throws a NullPointerException if a field returns no Editable; an
                // empty field gives "" and is caught by the check below.
                String nama = Objects.requireNonNull(etNamaPemilik.getText()).toString();
                String jenis_perangkat = Objects.requireNonNull(mactJenisPerangkat.getText()).toString();
                String jenis_telepon = Objects.requireNonNull(mactJenisTelepon.getText()).toString();
                String nomor = Objects.requireNonNull(etNomorTelepon.getText()).toString();

                // The save request is built only when all four fields are filled; otherwise a
                // toast is shown and nothing is sent.
                if (nama.isEmpty() || jenis_perangkat.isEmpty() || jenis_telepon.isEmpty() || nomor.isEmpty()) {
                    new CustomToast().Show_Toast(requireContext(), view, getString(R.string.msg_harusisidatasemua));
                } else {

                    // tipe ends as the position of the selected caption, or as the list size when
                    // no caption matches. For example, picking the third caption gives tipe = 2.
                    int tipe = 0;
                    for (String item : jenisTeleponCaptions){
                        if (jenis_telepon.equals(item)){
                            break;
                        }else
                            tipe++;
                    }

                    String idJenisTelepon = "";
                    // Indexes 0 to 4 map straight to jenisTeleponValues. A higher index, including
                    // the no-match case, is looked up in the server list by its displayed value
                    // instead.
                    if (tipe > 4){
                        // telepon lainnya

                        if (dataHubungan != null){
                            int l = 0;
                            for (String item : dataHubungan.getListValue()){
                                if (jenis_telepon.equals(item)){
                                    break;
                                }else
                                    l++;
                            }

                            // An id is taken only when the entry at position l has a non-empty
                            // value. Otherwise idJenisTelepon stays empty and the save is refused
                            // below.
                            if (!dataHubungan.getValue(l).equals("")){
                                idJenisTelepon = dataHubungan.getId(l);
                            }
                        }

                    }else {
                        // bukan telepon lainnya
                        idJenisTelepon = jenisTeleponValues.get(tipe);
                    }


                    // Same position search for the device type: l2 picks the value at the same
                    // position in jenisPerangkatValues.
                    int l2 = 0;
                    for (String item : jenisPerangkatCaptions){
                        if (jenis_perangkat.equals(item)){
                            break;
                        }else
                            l2++;
                    }


                    String jPerangkatValue = jenisPerangkatValues.get(l2);

                    // An empty id means neither the local list nor the server list gave a match,
                    // so no request is sent.
                    if (idJenisTelepon.equals("")){
                        ToastMessage.showLong(getContext(),"Jenis Telepon tidak diketahui");
                    }else
                        save(nama, jPerangkatValue, idJenisTelepon, nomor);
                }
                break;
            case R.id.ivBack:
                fragmentManager.popBackStack();
                break;
        }

    }


    /**
     * Save Data
     */
    public void save(final String nama, final String jenis_perangkat, final String jenis_telepon, final String nomor) {

        String url;

        // An "id" argument switches the request from create to update for that record. The login
        // token is passed in the query string in both cases.
        if ((getArguments() != null) && (getArguments().containsKey("id"))) {
            url = routing.updateTelepon + "?token=" + loginPreferences.getString("token") + "&id=" + getArguments().getString("id");
        } else {
            url = routing.createTelepon + "?token=" + loginPreferences.getString("token");
        }

        // Every path out of the request, success, failure, JSON error or network error, ends in
        // hideProgressDialog.
        showProgressDialog(getString(R.string.msg_pleasewait));

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {

            try {

                JSONObject jsonObject = new JSONObject(response);

                if (jsonObject.getBoolean("success")) {

                    //save successful
                    Snackbar.make(rootView, jsonObject.getString("message"), Snackbar.LENGTH_LONG).show();

                    // Returns to the previous screen only when the server reports success. On
                    // failure the form stays open for correction.
                    fragmentManager.popBackStack();

                } else {
                    if (jsonObject.has("error_code")) {
                        // For a ValidationException only the first message in the "validation"
                        // array is shown. Other errors show the top-level "message".
                        if (jsonObject.getString("error_code").equals("ValidationException")) {


                            Toast.makeText(getContext(), jsonObject.getJSONArray("validation").getString(0), Toast.LENGTH_LONG).show();
                        } else {
                            //error
                            Snackbar.make(rootView, jsonObject.getString("message"),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        //error
                        Snackbar.make(rootView, jsonObject.getString("message"),
                                Snackbar.LENGTH_LONG).show();
                    }
                }


                hideProgressDialog();

            } catch (JSONException e) {
                e.printStackTrace();
                hideProgressDialog();
                Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }

        }, error -> {

            hideProgressDialog();

            // Error types other than these four hide the dialog but show nothing.
            if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError
                    || error instanceof TimeoutError) {
                Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("nama", nama);
                params.put("jenis_perangkat", jenis_perangkat);
                // The resolved phone-type id is sent under two keys, jenis_telepon and
                // idJenisTelepon, with the same value.
                params.put("jenis_telepon", jenis_telepon);
                params.put("idJenisTelepon", jenis_telepon);


                params.put("nomor", nomor);


                // An optional "ref" argument is passed through to the server unchanged.
                if ((getArguments() != null) && (getArguments().containsKey("ref"))) {
                    params.put("ref", getArguments().getString("ref"));
                }
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());

                Log.e("paramsTelp", params.toString());

                return params;
            }
        };

        httpRequest.addQueue(request);

    }


    /**
     * Loads one record by id and shows it in the form. Stored values are turned back into
     * captions, the reverse of the lookup done on save. If "success" is false, the form is left as
     * it is.
     */
    public void find(String id) {

        showProgressDialog(getString(R.string.msg_pleasewait));

        StringRequest request = new StringRequest(Request.Method.POST, routing.findTelepon + "?token=" + loginPreferences.getString("token") + "&id=" + id, response -> {

            try {

                JSONObject jsonObject = new JSONObject(response);

                if (jsonObject.getBoolean("success")) {

                    JSONObject data = jsonObject.getJSONObject("data");
                    etNamaPemilik.setText(data.getString("nama"));

                    // j is the position of the stored phone-type value in jenisTeleponValues, or
                    // the list size if it is absent. As on save, positions 0 to 4 use the local
                    // captions.
                    int j = 0;
                    for (String item : jenisTeleponValues){
                        if (data.getString("jenis_telepon").equals(item)){
                            break;
                        }else
                            j++;
                    }


                    String jenisTeleponCaption;
                    if (j > 4){

                        // For a higher index the stored value is treated as a server id and
                        // matched against dataHubungan ids. If the list never loaded, the dropdown
                        // text is left empty.
                        if (dataHubungan != null){
                            int h = 0;
                            for (String Item : dataHubungan.getListId()){
                                if (data.getString("jenis_telepon").equals(Item)){
                                    break;
                                }else
                                    h++;
                            }

                            jenisTeleponCaption = dataHubungan.getValue(h);
                        }else {
                            // status list not loaded
                            jenisTeleponCaption = "";
                        }

                    }else{
                        jenisTeleponCaption = jenisTeleponCaptions.get(j);
                    }


                    // k is the position of the stored device value, used to show the caption at
                    // the same position.
                    int k = 0;
                    for (String item : jenisPerangkatValues){
                        if (data.getString("jenis_perangkat").equals(item)){
                            break;
                        }else
                            k++;
                    }

                    String jenisPerangkatCaption = jenisPerangkatCaptions.get(k);

                    mactJenisPerangkat.setText(jenisPerangkatCaption);
                    mactJenisTelepon.setText(jenisTeleponCaption);
                    etNomorTelepon.setText(data.getString("nomor"));
                }

                hideProgressDialog();

            } catch (JSONException e) {
                e.printStackTrace();
                hideProgressDialog();
            }

        }, error -> {

            hideProgressDialog();

            if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError
                    || error instanceof TimeoutError) {
                Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();


                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());

                return params;
            }
        };

        httpRequest.addQueue(request);

    }



    /**
     * Fetches the full status list (all=1) and uses it as the phone-type options. It also starts
     * edit mode: on success, on a "success": false reply, and on the four handled network errors,
     * it sets the edit title and, if is_find is set, calls find with the "id" argument.
     */
    public void getStatusHubungan() {
        showProgressDialog(getString(R.string.msg_pleasewait));

        StringRequest request = new StringRequest(Request.Method.GET,
                routing.getStatusHubungan + "?all=1&token=" + loginPreferences.getString("token") ,
                response -> {
                    try {

                        JSONObject jsonObject = new JSONObject(response);

                        boolean success = jsonObject.getBoolean("success");

                        Log.v("getStatusHubungan", response);

                        if (success) {

                            JSONArray statusArray = jsonObject.getJSONArray("data");

                            // An empty data array leaves dataHubungan null and keeps the local
                            // phone-type adapter.
                            if (statusArray.length() > 0) {
                                dataHubungan = new ListData();
                                ArrayList<Map<String, String>> items = new ArrayList<>();
                                for (int i = 0; i < statusArray.length(); i++) {
                                    JSONObject data = statusArray.getJSONObject(i);
                                    Map<String, String> item = new HashMap<>();
                                    // Each entry stores the server's "keterangan" field as its
                                    // value; ValidateObject.nullString reads both fields from the
                                    // JSON item.
                                    item.put("id", ValidateObject.nullString(data, "id"));
                                    item.put("value", ValidateObject.nullString(data, "keterangan"));
                                    items.add(item);
                                }
                                dataHubungan.setData(items);

                                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                                        R.layout.spinner_item, dataHubungan.getListValue());
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                mactJenisTelepon.setAdapter(adapter);
                            }

                            // The presence of "TipeData" marks edit mode; is_find decides whether
                            // the record is fetched to fill the form.
                            if ((getArguments() != null) && (getArguments().containsKey("TipeData"))) {

                                ((TextView) rootView.findViewById(R.id.tvTitle)).setText(R.string.label_ubahtelepon);

                                if (getArguments().getBoolean("is_find")) {
                                    find(getArguments().getString("id"));
                                }
                            }

                        } else {

                            // Same edit-mode handling when the status list call fails, so an
                            // existing record can still be loaded with the local captions only.
                            if ((getArguments() != null) && (getArguments().containsKey("TipeData"))) {

                                ((TextView) rootView.findViewById(R.id.tvTitle)).setText(R.string.label_ubahtelepon);

                                if (getArguments().getBoolean("is_find")) {
                                    find(getArguments().getString("id"));
                                }
                            }

                        }

                        hideProgressDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideProgressDialog();
                    }
                },
                error -> {
                    hideProgressDialog();
                    if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError
                            || error instanceof TimeoutError) {
                        Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();

                        // Inside the error handler this runs only for the four listed error types.
                        // Other errors leave the title unchanged and do not call find.
                        if ((getArguments() != null) && (getArguments().containsKey("TipeData"))) {

                            ((TextView) rootView.findViewById(R.id.tvTitle)).setText(R.string.label_ubahtelepon);

                            if (getArguments().getBoolean("is_find")) {
                                find(getArguments().getString("id"));
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();


                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
				params.put("language", app.getLanguageShort());
				params.put("fulllanguage", app.getLanguageFull());

                return params;
            }
        };

        httpRequest.addQueue(request);
    }

}
