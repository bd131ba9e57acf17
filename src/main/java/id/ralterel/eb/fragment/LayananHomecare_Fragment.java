/*
 * Lists homecare services in a grid and registers a visit for the one the user taps. When the site
 * preference idTipeHomecare is "5", a list of health facilities is fetched first into the
 * autocomplete field, and picking a facility loads only that facility's services; any other value
 * loads all homecare services at once. A grid tap stores the service id and name in fields and
 * opens the shared dialog, whose submit button checks the visit time and complaint, gets a
 * location through checkLokasi, and then posts the registration. The POST body is built in
 * getParams from those fields, so they must be set before submitPendaftaran queues the request.
 */
package id.ralterel.eb.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;

import id.ralterel.eb.R;
import id.ralterel.eb.adapters.LayananAdapter;
import id.ralterel.eb.adapters.List_2;
import id.ralterel.eb.helpers.SnackbarMessage;
import id.ralterel.eb.helpers.SpinnerData;
import id.ralterel.eb.helpers.ToastMessage;
import id.ralterel.eb.helpers.ValidateObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayananHomecare_Fragment extends BaseFragment implements View.OnClickListener{
    View rootView;
    private GridView gvLayanan;
    private ArrayList<List_2> dataLayanan;
    private LayananAdapter layananAdapter;
    /**
     * Set by the grid click and read later by the modal title and by getParams, where id_layanan
     * is sent under one of two keys depending on the homecare type.
     */
    String id_layanan = null, layanan = null;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Cached after the first successful location lookup, so later submissions skip the location
     * request and reuse this value.
     */
    Location myLocation;
    AutoCompleteTextView faskesAsal;
    /**
     * Stays null until getFaskes succeeds; each success replaces it, and its size bounds the index
     * loop in the facility click handler.
     */
    ArrayList<Map<String, String>> listFaskes;
    /**
     * Holds the facility names shown in the dropdown and their ids, read by index so a chosen name
     * can be matched back to its id.
     */
    SpinnerData spinnerDataRS;
    /**
     * Filled from the dialog only when submit is pressed and read by getParams when Volley builds
     * the request body.
     */
    String keluhan = "";
    String waktuKunjungan = "";

    public LayananHomecare_Fragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_layanan, container, false);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());

        TextView titleLayanan = rootView.findViewById(R.id.titleLayanan);
        titleLayanan.setText("Daftar Layanan Homecare");

        initView(rootView);
        // Type "5" starts with the facility list, and services load only after a facility is
        // chosen; every other type loads the full service list right away.
        switch (sitePreferences.getString("idTipeHomecare")) {
            case "5":
                getFaskes();
                break;
            default:
                getListLayanan();
                break;
        }
        return rootView;
    }

    public void initView(View rootView) {
        // Hides the activity's bottom navigation while this screen is shown; this class never
        // makes it visible again.
        View navBar = requireActivity().findViewById(R.id.bnvBottom);
        navBar.setVisibility(View.GONE);

        gvLayanan = rootView.findViewById(R.id.gvLayanan);
        faskesAsal = rootView.findViewById(R.id.actFaskesAsal);
        spinnerDataRS = new SpinnerData();
        // For type "5" the grid stays hidden behind the message until a facility's services arrive
        // and the non-empty branch of getListLayanan swaps their visibility.
        if(sitePreferences.getString("idTipeHomecare").equals("5")) {
            rootView.findViewById(R.id.tilFaskesAsal).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.msgLayanan).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.gvLayanan).setVisibility(View.GONE);
        }

        setListener(rootView);
        setView();
    }

    public void setListener(View rootView) {
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
    }

    public void setView() {
        gvLayanan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both values are kept in fields because the modal title and the later POST params
                // read them after this callback returns. They come from the grid's own adapter,
                // which a load that fails partway leaves as it was.
                List_2 item = (List_2) parent.getItemAtPosition(position);
                id_layanan = item.getId();
                layanan = item.getValue2();
                modalDaftarHomecare();
            }
        });

        // Compares the chosen text with every stored facility name and requests services for each
        // index that matches, so two facilities with the same name would start two requests.
        faskesAsal.setOnItemClickListener((parent, view, position, id) -> {
            for (int i = 0; i < listFaskes.size(); i++) {
                if(parent.getItemAtPosition(position).equals(spinnerDataRS.getValue(i))) {
                    getListLayanan(spinnerDataRS.getId(i));
                }
            }
        });

        // Opens the suggestions on a plain tap, so the full list appears without typing a filter
        // first.
        faskesAsal.setOnClickListener(v -> {
            faskesAsal.showDropDown();
        });
    }

    public void getFaskes() {
        showProgressDialog(getString(R.string.msg_pleasewait));

        // Requests only facilities flagged for homecare, with the login token passed in the query
        // string.
        String url = routing.getMasterFaskes + "?token=" + loginPreferences.getString("token") + "&isHomecare=1";
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgressDialog();
                // The progress dialog is hidden before this check, so it closes even when the
                // fragment has already left its activity; after that, no views or context are
                // used.
                if (!isAdded()) return;
                Log.e("getFaskes", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Success needs the key to exist and be true; otherwise the server message is
                    // shown, or the default text if the message is missing, and the dropdown keeps
                    // its previous contents.
                    if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                        listFaskes = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        for(int x = 0; x < jsonArray.length(); x++){
                            Map<String, String> map = new HashMap<>();
                            map.put("id", jsonArray.getJSONObject(x).getString("id_rs"));
                            map.put("value", jsonArray.getJSONObject(x).getString("nama"));
                            listFaskes.add(map);
                        }

                        spinnerDataRS.setData(listFaskes);
                        // The dropdown strings come from spinnerDataRS in the same order as
                        // listFaskes, which is what lets the click handler map a chosen name back
                        // to its id by index.
                        ArrayAdapter<String> adapterSpin = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, spinnerDataRS.getListValue());
                        adapterSpin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        faskesAsal.setAdapter(adapterSpin);
                    } else {
                        String message = ValidateObject.nullString(jsonObject, "message", "Data tidak di temukan");
                        ToastMessage.showLong(getContext(), message);
                    }

                } catch (JSONException e) {
                    // A malformed reply is only printed, and the dropdown and listFaskes stay as
                    // they were.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                if (!isAdded()) return;
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }
        });

        httpRequest.addQueue(request);
    }

    public void getListLayanan() {
        // An empty facility id selects the all-services URL in the overload below.
        getListLayanan("");
    }

    public void getListLayanan(String idFaskes) {
        showProgressDialog(getString(R.string.msg_pleasewait));
        String url_all = routing.getLayananHomecare + "?id_tipe=0&token=" + loginPreferences.getString("token");
        String url_faskes = routing.getLayananFaskes + "?token=" + loginPreferences.getString("token") + "&id_faskes=" + idFaskes + "&id_tipe=0";
        // The id picks the endpoint: an empty string gives the all-services URL, while a facility
        // id such as 12 gives the facility URL with id_faskes=12; both carry id_tipe=0.
        String url = idFaskes.equals("") ? url_all : url_faskes;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgressDialog();
                if (!isAdded()) return;
                Log.e("LayananHomecare", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A reply without "data" only shows a message; the grid and its adapter keep
                    // the previous load.
                    if (jsonObject.has("data")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // A new list is built on every load, so results from an earlier facility
                        // are replaced rather than added to.
                        dataLayanan = new ArrayList<>();

                        if (jsonArray.length() > 0) {
                            rootView.findViewById(R.id.msgLayanan).setVisibility(View.GONE);
                            gvLayanan.setVisibility(View.VISIBLE);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                String namaLayanan = ValidateObject.nullString(object, "nama");
                                String iconUrl = ValidateObject.nullString(object, "icon_url", "");

                                // The top-level name wins; the nested subLayanan.layanan name is
                                // used only when "nama" is absent and both nested objects exist
                                // and are not JSON null.
                                if (!object.has("nama") && object.has("subLayanan") && !object.isNull("subLayanan") && object.getJSONObject("subLayanan").has("layanan") && !object.getJSONObject("subLayanan").isNull("layanan")) {
                                    namaLayanan = object.getJSONObject("subLayanan").getJSONObject("layanan").getString("nama");
                                }

                                // An empty icon or the literal text "null" counts as missing, and
                                // then the icon is taken from subLayanan when that object is
                                // present.
                                if ((iconUrl.equals("") || iconUrl.equals("null")) && object.has("subLayanan") && !object.isNull("subLayanan")) {
                                    iconUrl = ValidateObject.nullString(object.getJSONObject("subLayanan"), "icon_url");
                                }

                                dataLayanan.add(new List_2(ValidateObject.nullString(object, "id"), iconUrl, namaLayanan));
                            }

                            layananAdapter = new LayananAdapter(dataLayanan, getContext());
                            gvLayanan.setAdapter(layananAdapter);
                        } else {
                            rootView.findViewById(R.id.msgLayanan).setVisibility(View.VISIBLE);
                            gvLayanan.setVisibility(View.GONE);
                            layananAdapter = new LayananAdapter(dataLayanan, getContext());
                            gvLayanan.setAdapter(layananAdapter);

                            TextView msgLayanan = rootView.findViewById(R.id.msgLayanan);
                            msgLayanan.setText(getString(R.string.msg_nulllayanan));
                        }
                    } else {
                        String message = ValidateObject.nullString(jsonObject, "message", "Data tidak di temukan");
                        ToastMessage.showLong(getContext(), message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                if (!isAdded()) return;
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }
        });

        httpRequest.addQueue(request);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            // Going back replaces this fragment in the container with a new home fragment instead
            // of popping the back stack.
            fragmentManager.beginTransaction().setCustomAnimations(R.anim.left_enter, R.anim.right_out).replace(R.id.frameContainer, new Home_Fragment(), "Home_Fragment").commit();
        }
    }

    private void modalDaftarHomecare() {
        // The dialog is shared with the base class and may still be open from an earlier tap, so
        // it is closed before its content is replaced.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // Setting the layout again gives fresh, empty fields on each open, which is why every
        // listener below is attached again.
        dialog.setContentView(R.layout.modal_daftar_homecare);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        TextView etLayanan = dialog.findViewById(R.id.etLayananHomecare);
        // Shows the name stored by the latest grid tap.
        etLayanan.setText(layanan);

        EditText etWaktuKunjungan = dialog.findViewById(R.id.etWaktuKunjungan);
        etWaktuKunjungan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The picker gets the visit-time field itself, and the submit handler later reads
               // the text back from that field.
               showDateTimePicker(dialog.findViewById(R.id.etWaktuKunjungan));
            }
        });

        dialog.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keluhan = ((EditText) dialog.findViewById(R.id.etKeluhan)).getText().toString();
                waktuKunjungan = ((EditText) dialog.findViewById(R.id.etWaktuKunjungan)).getText().toString();

                // The visit time is checked before the complaint, so with both fields empty only
                // the visit-time message appears; the location step runs only when both are
                // filled.
                if (waktuKunjungan.isEmpty()) {
                    Snackbar.make(v, "Waktu Kunjungan tidak boleh kosong", Snackbar.LENGTH_LONG).show();
                } else if (keluhan.isEmpty()) {
                    Snackbar.make(v, "Keluhan tidak boleh kosong", Snackbar.LENGTH_LONG).show();
                } else {
                    checkLokasi();
                }
            }
        });


        // create() is called only on API 21 and above before the dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void checkLokasi() {
        // A cached location goes straight to submission; only the first submit has to look up a
        // location.
        if (myLocation == null) {
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // When permission is missing, the request is made with code 10 and this call
                    // stops there without submitting, so submit has to be pressed again once
                    // access is granted.
                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
            } else {
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(requireActivity(), location -> {
                            // A null last-known location leaves myLocation null here, so the toast
                            // is shown and nothing is sent.
                            if (location != null)
                                myLocation = location;
                            if (myLocation != null) {
                                submitPendaftaran();
                            } else {
                                Toast.makeText(getContext(), "Lokasi Belum Ready!", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        } else {
            submitPendaftaran();
        }
    }

    public void submitPendaftaran() {
        showProgressDialog(getString(R.string.msg_pleasewait));
        StringRequest request = new StringRequest(Request.Method.POST, routing.pendaftaranHomecareCreate, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // While the fragment is detached the progress dialog is still closed, but no
                // result is shown.
                if (!isAdded()) { hideProgressDialog(); return; }
                Log.v("createHomecare", response);

                try {
                    JSONObject json = new JSONObject(response);
                    // A missing "success" key throws, and the catch block only closes the progress
                    // dialog. A success reply without "data" closes it too, but shows nothing and
                    // leaves the form open.
                    if (json.getBoolean("success")) {
                        if (json.has("data")) {
                            SnackbarMessage.showLong(getView(), "Pendaftaran homecare berhasil");

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    } else {
                        Toast.makeText(getContext(), ValidateObject.nullString(json, "message"), Toast.LENGTH_LONG).show();
                    }

                    // Closed after the result is handled, so the progress dialog covers the form
                    // until the message is shown.
                    hideProgressDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideProgressDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                if (!isAdded()) return;

                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    params.put("userId", loginPreferences.getString("user_id"));
                    params.put("token", loginPreferences.getString("token"));
                    params.put("deviceId", devicePreferences.getDeviceID());
                    params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                    params.put("tanggalPeriksa", waktuKunjungan);
                    params.put("keluhan", keluhan);
                    // The test looks for the type as a substring of "5,6", so "5" and "6" send the
                    // id as idLayananFaskes and, for example, "2" sends it as idSubLayanan. The
                    // empty-string check is needed because every string contains "".
                    if ("5,6".contains(sitePreferences.getString("idTipeHomecare")) && !sitePreferences.getString("idTipeHomecare").equals("")) {
                        params.put("idLayananFaskes", id_layanan);
                    } else {
                        params.put("idSubLayanan", id_layanan);
                    }
                    params.put("subLayanan", layanan);
                    params.put("alamat", loginPreferences.getString("alamat"));
                    params.put("telepon", loginPreferences.getString("nomor"));
                    params.put("lat", String.valueOf(myLocation.getLatitude()));
                    params.put("lon", String.valueOf(myLocation.getLongitude()));

                    // the login token, user, address, phone and location are kept out of the log
                    Map<String, String> logParams = new HashMap<>(params);
                    // The removal only changes the copy, so the returned params still carry every
                    // field.
                    logParams.keySet().removeAll(Arrays.asList("userId", "token", "alamat", "telepon", "lat", "lon"));
                    Log.e("paramsCreate", logParams.toString());
                    return params;
                }
            };

            httpRequest.addQueue(request);
        }
}
