/*
 * Shows one list screen whose content depends on the "TipeData" argument: the user's phone
 * numbers, addresses or insurance documents, each fetched with a Volley POST and shown in a single
 * shared ListView through the adapter for that kind. A loader either fills the list and shows the
 * bottom bar, or switches to an empty state with a text and icon for the same kind. Row actions
 * such as delete or set-as-main arrive as broadcasts, received only between onStart and onStop,
 * and each handler posts a request and on success calls the matching loader again. The add buttons
 * open the input fragment for the current kind, and back pops the parent back stack.
 */
package id.ralterel.eb.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;

import id.ralterel.eb.R;
import id.ralterel.eb.adapters.ListAlamatAdapter;
import id.ralterel.eb.adapters.ListAsuransiAdapter;
import id.ralterel.eb.adapters.ListTeleponAdapter;
import id.ralterel.eb.helpers.ValidateObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListData_Fragment extends BaseFragment implements View.OnClickListener {

    /**
     * Each list is rebuilt from scratch on every successful load that returns rows. Each map holds
     * one row's fields as strings, under the keys put by the matching loader.
     */
    ArrayList<Map<String, String>> listDataAlamat, listDataAsuransi, listDataTelepon;
    /**
     * One ListView serves every kind; each loader replaces its adapter instead of updating the old
     * one.
     */
    ListView lvDataPenampung;
    LinearLayout lynNoData, lynBottom;
    ImageView ivNoData;
    TextView tvNoData;
    View rootView;
    /**
     * Parallel arrays from resources: the value at index i is paired with the caption at the same
     * index. They are filled in setInitialLayout before any loader is started, so the loaders can
     * always look them up.
     */
    ArrayList<String> jenisTeleponValues, jenisTeleponCaptions, jenisAlamatValues, jenisAlamatCaptions;

    /**
     * Each flag is 1 while a delete of that kind is in flight, so repeated broadcasts do not send
     * a second delete. The response handler and the error handler reset it to 0.
     */
    int prosesDelAlamat = 0, prosesDelTelp = 0, prosesDelAsuransi = 0;

    /**
     * setInitialLayout may already start a request here, but its response is handled later on the
     * main thread. setupListener must run before onStart so the receiver exists when onStart
     * registers it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_global, container, false);
        setInitialLayout(rootView);

        setupListener(rootView);

        return rootView;
    }

    /**
     * Both add buttons get the same handler, so they behave the same in onClick.
     */
    void setupListener(View rootView) {
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
        rootView.findViewById(R.id.btnTambahData).setOnClickListener(this);
        rootView.findViewById(R.id.btnTambahDataNoData).setOnClickListener(this);

        // The receiver is only created here. It is registered in onStart and unregistered in
        // onStop. Its case labels must match the actions added to the filter in onStart, or
        // those broadcasts are never delivered.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "id" extra is passed on unchecked; a broadcast without it gives the handler
                // a null id.
                String id = intent.getStringExtra("id");
                // The filter only delivers broadcasts with one of the listed actions, so the
                // action is never null here. An action with no matching case is dropped.
                switch (Objects.requireNonNull(intent.getAction())) {
                    case "deleteAlamat":
                        deleteAlamat(id);
                        break;
                    case "setAlamatUtama":
                        setAlamatUtama(id);
                        break;
                    case "hapusTelepon":
                        deleteTelepon(id);
                        break;
                    case "hapusAsuransi":
                        deleteAsuransi(id);
                        break;
                    case "setTeleponUtama":
                        setTeleponUtama(id);
                        break;

                }
            }
        };
    }

    /**
     * The receiver is registered as not exported, so other apps cannot deliver these actions to
     * it. Each onStart registration is paired with the unregister in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter();
        f.addAction("deleteAlamat");
        f.addAction("setAlamatUtama");
        f.addAction("hapusTelepon");
        f.addAction("hapusAsuransi");
        f.addAction("setTeleponUtama");
        ContextCompat.registerReceiver(requireContext(), broadcastReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Unregistering on every stop keeps row actions from reaching the fragment while it is hidden,
     * for example behind an input fragment; a later onStart registers it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        requireContext().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Looks up the views, loads the caption arrays, then sets the title and button labels for the
     * given kind and starts its loader. Without a "TipeData" argument, or with an unknown value,
     * the layout keeps its defaults and no request is sent.
     */
    void setInitialLayout(View rootView) {
        lynNoData = rootView.findViewById(R.id.lynNoData);
        lynBottom = rootView.findViewById(R.id.lynbtm);
        ivNoData = rootView.findViewById(R.id.ivNoData);
        tvNoData = rootView.findViewById(R.id.tvNoData);
        lvDataPenampung = rootView.findViewById(R.id.lvDataPenampung);

        jenisTeleponValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.jenisTeleponValues)));
        jenisTeleponCaptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.jenisTeleponCaptions)));
        jenisAlamatValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.jenisAlamatValues)));
        jenisAlamatCaptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.jenisAlamatCaptions)));

        String TipeData = null;
        if (getArguments() != null && getArguments().containsKey("TipeData")) {
            TipeData = getArguments().getString("TipeData");
            // A "TipeData" key that is present but holds null throws a NullPointerException here.
            switch (Objects.requireNonNull(TipeData)) {
                case "Input_Akun_Telp_Fragment":
                    ((TextView) rootView.findViewById(R.id.tvTitle)).setText(R.string.label_telepon);
                    ((Button) rootView.findViewById(R.id.btnTambahData)).setText(R.string.label_tambahtelepon);
                    ((Button) rootView.findViewById(R.id.btnTambahDataNoData)).setText(R.string.label_tambahtelepon);
                    getTelepon();
                    break;
                case "Input_Akun_Alamat_Fragment":
                    ((TextView) rootView.findViewById(R.id.tvTitle)).setText(R.string.label_alamat);
                    ((Button) rootView.findViewById(R.id.btnTambahData)).setText(R.string.label_tambahalamat);
                    ((Button) rootView.findViewById(R.id.btnTambahDataNoData)).setText(R.string.label_tambahalamat);
                    getAlamat();
                    break;
                case "Input_Akun_Asuransi_Fragment":
                    ((TextView) rootView.findViewById(R.id.tvTitle)).setText(R.string.label_asuransi);
                    ((Button) rootView.findViewById(R.id.btnTambahData)).setText(R.string.label_tambahasuransi);
                    ((Button) rootView.findViewById(R.id.btnTambahDataNoData)).setText(R.string.label_tambahasuransi);
                    getAsuransi();
                    break;
                // The news kind only gets a title and loses the empty-state add button; no loader
                // is started for it.
                case "Berita_Fragment":
                    ((TextView) rootView.findViewById(R.id.tvTitle)).setText(R.string.label_artikelberita);
                    rootView.findViewById(R.id.btnTambahDataNoData).setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Opens the progress dialog and posts with the token in the query string and the timestamp and
     * language in the body. When success is true, a non-empty "data" array replaces the list and
     * an empty one shows the empty state; when it is false the screen is left as it was. A
     * malformed response is only printed.
     */
    public void getAlamat() {
        showProgressDialog(getString(R.string.msg_pleasewait));
        String apiURL = routing.getAlamat + "?token=" + loginPreferences.getString("token");
        StringRequest sr = new StringRequest(Request.Method.POST, apiURL, response -> {
            Log.v("Alamat", response);
            hideProgressDialog();
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    JSONArray jArr = jsonObject.getJSONArray("data");
                    if (jArr.length() > 0) {
                        listDataAlamat = new ArrayList<>();
                        for (int i = 0; i < jArr.length(); i++) {
                            JSONObject object = jArr.getJSONObject(i);
                            Map<String, String> datum = new HashMap<>();
                            datum.put("id", object.getString("id"));
                            datum.put("user_id", object.getString("user_id"));
                            datum.put("nama", object.getString("nama"));
                            // The value from ValidateObject.nullString, with "rumah" as fallback,
                            // is turned into its caption through the parallel address arrays. A
                            // value that has no caption is shown as the server sent it.
                            int iPosition = jenisAlamatValues.indexOf(ValidateObject.nullString(object, "jenis_alamat", "rumah"));
                            datum.put("jenisAlamat", iPosition == -1 ? object.getString("jenis_alamat") : jenisAlamatCaptions.get(iPosition));
                            datum.put("alamat", object.getString("alamat"));
                            datum.put("lat", object.getString("lat"));
                            datum.put("lng", object.getString("lng"));
                            datum.put("utama", object.getString("utama"));

                            // Every row whose "utama" is not "0" writes its address into the
                            // stored "alamat" preference, so if several rows are marked, the last
                            // one wins.
                            if (!object.getString("utama").equals("0"))
                                loginPreferences.setData("alamat", object.getString("alamat"));
                            // getString turns a JSON null into the text "null", which tells a
                            // missing main phone from a nested object. For example
                            // {"nomor":"0812"} gives "Telp : 0812" and null gives "Telp : -". If
                            // the key is absent, a JSONException stops the whole list from
                            // loading.
                            datum.put("telepon", !object.getString("teleponUtama").equals("null") ? "Telp : " + object.getJSONObject("teleponUtama").getString("nomor") : "Telp : -");
                            datum.put("hp", !object.getString("hpUtama").equals("null") ? "No. HP : " + object.getJSONObject("hpUtama").getString("nomor") : "No. HP : -");
                            listDataAlamat.add(datum);
                        }
                        // A new adapter is made on each load, so the list always shows exactly the
                        // rows of the latest response.
                        ListAlamatAdapter adapter = new ListAlamatAdapter(getActivity(), listDataAlamat);
                        lvDataPenampung.setAdapter(adapter);
                        setupAdaData();
                    } else {
                        setupNoData();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            hideProgressDialog();
            // Any other VolleyError type only closes the dialog and shows no message.
            if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }) {
            // Volley reads these form parameters when it builds the request body, so the timestamp
            // is the send time, not the time the request was queued.
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        httpRequest.addQueue(sr);
    }

    /**
     * The flag lets only one address delete be in flight; a second broadcast that comes in
     * meanwhile is dropped, not queued. On success getAlamat reloads the list with its own dialog;
     * on failure the server's "message" is shown.
     */
    public void deleteAlamat(String idAlamat) {
        if (prosesDelAlamat == 0) {
            prosesDelAlamat = 1;
            showProgressDialog(getString(R.string.msg_pleasewait));
            // The address id goes into the query string next to the token, while the body carries
            // only the timestamp and language.
            String apiURL = routing.deleteAlamat + "?token=" + loginPreferences.getString("token") + "&id=" + idAlamat;
            StringRequest request = new StringRequest(Request.Method.POST, apiURL, response -> {
                hideProgressDialog();
                prosesDelAlamat = 0;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.e("alamatDel", response);
                    if (jsonObject.getBoolean("success")) {
                        getAlamat();
                    } else {
                        Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                hideProgressDialog();
                prosesDelAlamat = 0;
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                    parameters.put("language", app.getLanguageShort());
                    parameters.put("fulllanguage", app.getLanguageFull());

                    return parameters;
                }
            };
            httpRequest.addQueue(request);
        }
    }

    /**
     * Unlike the delete, the token, user id and address id travel in the body, and there is no
     * in-flight guard, so repeated broadcasts send repeated requests. When success is false, only
     * the dialog is closed.
     */
    private void setAlamatUtama(final String id_alamat) {
        showProgressDialog(getString(R.string.msg_pleasewait));
        StringRequest alamatRequest = new StringRequest(Request.Method.POST, routing.setAlamatUtama,
                response -> {
                    hideProgressDialog();
                    Log.v("setAlamatUtama", response);
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        if (jsonRootObject.getBoolean("success")) {
                            getAlamat();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    hideProgressDialog();
                    if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                        Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("user_id", loginPreferences.getString("user_id"));
                parameters.put("token", loginPreferences.getString("token"));
                parameters.put("id_alamat", id_alamat);
                parameters.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                parameters.put("language", app.getLanguageShort());
                parameters.put("fulllanguage", app.getLanguageFull());
                return parameters;
            }
        };
        httpRequest.addQueue(alamatRequest);
    }

    /**
     * Follows the same path as getAlamat for phone rows, but the type is looked up directly with
     * no fallback value. For example, a "jenis_telepon" found at index 2 of the value array is
     * shown with the caption at index 2; one not found is shown as the server sent it.
     */
    public void getTelepon() {
        String apiURL = routing.getTelepon + "?token=" + loginPreferences.getString("token");
        StringRequest sr = new StringRequest(Request.Method.POST, apiURL, response -> {
            Log.v("Telepon", response);
            hideProgressDialog();
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    JSONArray jArr = jsonObject.getJSONArray("data");
                    if (jArr.length() > 0) {
                        listDataTelepon = new ArrayList<>();
                        for (int i = 0; i < jArr.length(); i++) {
                            JSONObject object = jArr.getJSONObject(i);
                            Map<String, String> datum = new HashMap<>();
                            datum.put("id", object.getString("id"));
                            datum.put("nama", object.getString("nama"));
                            datum.put("jenisPerangkat", object.getString("jenis_perangkat"));
                            int iPosition = jenisTeleponValues.indexOf(object.getString("jenis_telepon"));
                            // Comparing the text of iPosition with "-1" is the same as checking
                            // iPosition == -1.
                            datum.put("jenisTelepon", String.valueOf(iPosition).equals("-1") ? object.getString("jenis_telepon") : jenisTeleponCaptions.get(iPosition));
                            datum.put("nomor", object.getString("nomor"));
                            datum.put("utama", object.getString("utama"));
                            listDataTelepon.add(datum);
                        }
                        ListTeleponAdapter adapter = new ListTeleponAdapter(getActivity(), listDataTelepon);
                        lvDataPenampung.setAdapter(adapter);
                        setupAdaData();
                    } else {
                        setupNoData();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        httpRequest.addQueue(sr);
    }

    /**
     * Same single-flight guard as deleteAlamat, with the phone id in the query string. A failure
     * message is shown only while the fragment still has a context, because the response can
     * arrive after it is detached.
     */
    public void deleteTelepon(String idTelepon) {
        if (prosesDelTelp == 0) {
            prosesDelTelp = 1;
            String apiURL = routing.deleteTelepon + "?token=" + loginPreferences.getString("token") + "&id=" + idTelepon;
            StringRequest request = new StringRequest(Request.Method.POST, apiURL, response -> {
                hideProgressDialog();
                prosesDelTelp = 0;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.e("teleponDel", response);
                    if (jsonObject.getBoolean("success")) {
                        getTelepon();
                    } else {
                        if (getContext() != null)
                            Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                prosesDelTelp = 0;
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG)
                            .show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                    parameters.put("language", app.getLanguageShort());
                    parameters.put("fulllanguage", app.getLanguageFull());

                    return parameters;
                }
            };
            httpRequest.addQueue(request);
        }
    }

    /**
     * Posts the token, user id and phone id in the body. On success it reloads the phone list; a
     * request that fails leaves the screen unchanged and shows no message.
     */
    private void setTeleponUtama(final String id_telepon) {
        StringRequest telRequest = new StringRequest(Request.Method.POST, routing.setTeleponUtama,
                response -> {
                    Log.e("setTeleponUtama", response);
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        if (jsonRootObject.getBoolean("success")) {
                            getTelepon();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {}) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("user_id", loginPreferences.getString("user_id"));
                parameters.put("token", loginPreferences.getString("token"));
                parameters.put("id_telepon", id_telepon);
                parameters.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                parameters.put("language", app.getLanguageShort());
                parameters.put("fulllanguage", app.getLanguageFull());
                return parameters;
            }
        };
        httpRequest.addQueue(telRequest);
    }

    /**
     * Unlike the other loaders, it sends the token and user id in the body rather than the URL.
     * Rows are keyed by "id_dokumen", the key deleteAsuransi sends back. The dialog is closed on
     * the success path, on a JSON error and on a network error.
     */
    public void getAsuransi() {
        showProgressDialog(getString(R.string.msg_pleasewait));
        StringRequest sr = new StringRequest(Request.Method.POST, routing.getAsuransi, response -> {
            Log.v("Asuransi", response);
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    JSONArray jArr = jsonObject.getJSONArray("data");
                    if (jArr.length() > 0) {
                        listDataAsuransi = new ArrayList<>();
                        for (int i = 0; i < jArr.length(); i++) {
                            Map<String, String> datum = new HashMap<>();
                            JSONObject object = jArr.getJSONObject(i);
                            datum.put("id_dokumen", object.getString("id_dokumen"));
                            datum.put("nama", object.getString("nama"));
                            datum.put("nomor", object.getString("nomor"));
                            datum.put("file_url", object.getString("file_url"));

                            listDataAsuransi.add(datum);
                        }
                        ListAsuransiAdapter adapter = new ListAsuransiAdapter(getActivity(), listDataAsuransi);
                        lvDataPenampung.setAdapter(adapter);
                        setupAdaData();
                    } else {
                        setupNoData();
                    }
                }
                // Placed after the success branch, so the dialog also closes when success is
                // false.
                hideProgressDialog();
            } catch (JSONException e) {
                e.printStackTrace();
                hideProgressDialog();
            }
        }, error -> {
            // String.valueOf keeps a null error message from throwing inside the log call.
            Log.e("error Asuransi", String.valueOf(error.getMessage()));
            hideProgressDialog();
            if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", loginPreferences.getString("user_id"));
                params.put("token", loginPreferences.getString("token"));
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        httpRequest.addQueue(sr);
    }

    /**
     * The single-flight guard again. The document id is sent in the body as "id_dokumen", the same
     * key the loader stores for each row, and the list is reloaded on success.
     */
    public void deleteAsuransi(String idAsuransi) {
        if (prosesDelAsuransi == 0) {
            prosesDelAsuransi = 1;
            showProgressDialog(getString(R.string.msg_pleasewait));
            StringRequest request = new StringRequest(Request.Method.POST, routing.deleteAsuransi, response -> {
                hideProgressDialog();
                prosesDelAsuransi = 0;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        getAsuransi();
                    } else {
                        Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                hideProgressDialog();
                prosesDelAsuransi = 0;
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("user_id", loginPreferences.getString("user_id"));
                    parameters.put("id_dokumen", idAsuransi);
                    parameters.put("token", loginPreferences.getString("token"));
                    parameters.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                    parameters.put("language", app.getLanguageShort());
                    parameters.put("fulllanguage", app.getLanguageFull());

                    return parameters;
                }
            };
            httpRequest.addQueue(request);
        }
    }

    /**
     * Called only after an adapter with at least one row has been set.
     */
    void setupAdaData() {
        lynBottom.setVisibility(View.VISIBLE);
        lvDataPenampung.setVisibility(View.VISIBLE);
    }

    /**
     * Reads TipeData again to choose the empty-state text and icon. Without arguments, or once the
     * screen is left, nothing is changed.
     */
    void setupNoData() {
        String TipeData = null;

        // The context check covers a response that arrives after the fragment has been detached,
        // when getString and requireContext would fail.
        if (getContext() != null && getArguments() != null && getArguments().containsKey("TipeData")) {
            TipeData = getArguments().getString("TipeData");
            lynNoData.setVisibility(View.VISIBLE);
            lynBottom.setVisibility(View.GONE);
            lvDataPenampung.setVisibility(View.GONE);
            // The branch taken here must match the one taken in setInitialLayout, since both read
            // the same argument.
            switch (Objects.requireNonNull(TipeData)) {
                case "Input_Akun_Telp_Fragment":
                    tvNoData.setText(getString(R.string.label_notelepon));
                    // The getDrawable overload that takes a theme exists from API 21; older
                    // devices use the overload without a theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ivNoData.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_telpon, requireContext().getTheme()));
                    } else {
                        ivNoData.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_telpon));
                    }
                    break;
                case "Input_Akun_Alamat_Fragment":
                    tvNoData.setText(getString(R.string.label_noalamat));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ivNoData.setImageDrawable(getResources().getDrawable(R.drawable.ic_nohome, requireContext().getTheme()));
                    } else {
                        ivNoData.setImageDrawable(getResources().getDrawable(R.drawable.ic_nohome));
                    }
                    break;
                case "Input_Akun_Asuransi_Fragment":
                    tvNoData.setText(getString(R.string.label_noasuransi));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ivNoData.setImageDrawable(getResources().getDrawable(R.drawable.ic_noasuransi, requireContext().getTheme()));
                    } else {
                        ivNoData.setImageDrawable(getResources().getDrawable(R.drawable.ic_noasuransi));
                    }
                    break;
                case "Berita_Fragment":
                    tvNoData.setText(getString(R.string.label_belumadaberita));
                    // The news kind has no empty-state icon, so the image is hidden instead of
                    // replaced.
                    ivNoData.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Both add buttons open the input fragment for the current kind. The news kind and unknown
     * kinds do nothing here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnTambahData:
            case R.id.btnTambahDataNoData:
                String TipeData = null;
                BaseFragment baseFragment = null;
                if (getArguments() != null && getArguments().containsKey("TipeData")) {
                    TipeData = getArguments().getString("TipeData");
                    switch (Objects.requireNonNull(TipeData)) {
                        case "Input_Akun_Telp_Fragment":
                            baseFragment = new InputTelepon_Fragment();
                            // The four animations are enter, exit, pop-enter and pop-exit. Because
                            // of replace plus addToBackStack, returning with back rebuilds this
                            // fragment's view: onCreateView runs again and the list is fetched
                            // fresh.
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                                    .replace(R.id.frameContainer, baseFragment, "InputTelepon_Fragment").addToBackStack(null)
                                    .commit();
                            break;
                        case "Input_Akun_Alamat_Fragment":
                            baseFragment = new InputAlamat_Fragment();
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                                    .replace(R.id.frameContainer, baseFragment, "InputAlamat_Fragment").addToBackStack(null)
                                    .commit();
                            break;
                        case "Input_Akun_Asuransi_Fragment":
                            baseFragment = new InputAsuransi_Fragment();
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                                    .replace(R.id.frameContainer, baseFragment, "InputAsuransi_Fragment").addToBackStack(null)
                                    .commit();
                            break;
                    }
                }
                break;
            case R.id.ivBack:
                // Pops through the parent fragment manager, not through the inherited
                // fragmentManager field used for the add transactions.
                getParentFragmentManager().popBackStack();
                break;
        }
    }
}
