/*
 * Lists the user's past homecare registrations and lets the user go back or open
 * LayananHomecare_Fragment to add one. Creating the view wires the ivBack and ivAdd buttons and
 * queues the first GET for records with status codes 5, 0, 9 and 10. Each pull-to-refresh queues
 * that GET again. The response handler turns each entry of data into a List_6 row, reading nested
 * kunjungan fields with '-' as the fallback, and installs a fresh adapter on rvOperasionalLayanan.
 * findPendaftaran POSTs to a separate device route and fills the layPendaftaranOngoing panel of
 * the inflated view from data.pendaftaran.
 */
package id.ralterel.eb.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import id.ralterel.eb.R;
import id.ralterel.eb.adapters.LayananHomecareListAdapter;
import id.ralterel.eb.adapters.List_6;
import id.ralterel.eb.helpers.ValidateObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses fragmentManager, routing, loginPreferences, devicePreferences, localization, app,
 * httpRequest and the progress dialog calls, none of which are declared in this class, so they
 * come from BaseFragment.
 */
public class LayananHomecare_H_Fragment extends BaseFragment implements View.OnClickListener {
    /**
     * Root view kept from onCreateView; findPendaftaran looks up its panel views through it, so
     * that method needs the view to have been created first.
     */
    View _view;

    /**
     * Replaced by a new list on each non-empty successful load, so a refresh never appends to
     * earlier rows.
     */
    private ArrayList<List_6> dataLayanan;
    /**
     * Also rebuilt on every non-empty load and handed to the RecyclerView together with
     * dataLayanan.
     */
    private LayananHomecareListAdapter layananHomecareListAdapter;
    private RecyclerView rvOperasionalLayanan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Same layout as the schedule screen; the title text set below is what marks this one as
        // history.
        _view = inflater.inflate(R.layout.fragment_layanan_operasional_h, container, false);
        // initView calls setListener, which already queues the first request, so loading starts
        // before the view is returned.
        initView(_view);

        ((TextView)_view.findViewById(R.id.titleHistoryPendaftaran)).setText(getString(R.string.label_histori_layananHomecare));
        return _view;
    }

    public void initView(View view){
        rvOperasionalLayanan = view.findViewById(R.id.rvOperasionalLayanan);

        setListener(view);
    }

    public void setListener(View v) {
        v.findViewById(R.id.ivBack).setOnClickListener(this);
        v.findViewById(R.id.ivAdd).setOnClickListener(this);

        // Asynchronous: rows arrive in the response callback after onCreateView has returned.
        getPendaftaranHistori();

        SwipeRefreshLayout pullToRefresh = v.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                //Refresh
                getPendaftaranHistori();

                // The refresh spinner is cleared right after queuing, not when the reply comes;
                // waiting is shown by the progress dialog that getPendaftaranHistori opens.
                SwipeRefreshLayout pullToRefresh = v.findViewById(R.id.pullToRefresh);
                pullToRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // Only ivBack and ivAdd are given this listener, so each click reaches one of the two
        // cases.
        switch (v.getId()) {
            case R.id.ivBack: {
                // Leaves this screen by popping the back stack entry that brought it in.
                fragmentManager.popBackStack();
                break;
            }

            case R.id.ivAdd: {
                // Replaces whatever sits in frameContainer with a new add screen;
                // addToBackStack(null) lets a later pop bring this list back, and its recreated
                // view then loads the history again.
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.right_enter, R.anim.left_out)
                        .replace(R.id.frameContainer, new LayananHomecare_Fragment(), "Cild_Home_Layanan_Homecare_Fragment")
                        .addToBackStack(null)
                        .commit();
                break;
            }
        }
    }

    /**
     * Builds the GET URL by hand: for user 42 with token abc it reads
     * route?userId=42&token=abc&status[]=5&status[]=0&status[]=9&status[]=10 followed by whatever
     * deviceQuery() appends. The repeated status[] key carries the four codes as one array.
     */
    public void getPendaftaranHistori(){
        // Opened once per call; both the response and the error callback close it.
        showProgressDialog(getString(R.string.msg_pleasewait));
        String url = routing.getHistoryHomecare+
                "?userId="+loginPreferences.getString("user_id")+"&token="+loginPreferences.getString("token")+"&status[]=5&status[]=0&status[]=9&status[]=10"+deviceQuery();
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Closed before the isAdded check so it cannot stay open once the fragment has
                // detached; the check then stops all work that needs getContext() or the
                // RecyclerView.
                hideProgressDialog();
                if (!isAdded()) return;
                Log.e("historiPendaftaran", response);
                // Any JSONException in here, such as a body that is not JSON or a getJSONObject
                // on an absent key, shows a toast, and the adapter from the previous load stays in
                // place.
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // A reply without a success key is handled like success false and falls
                    // through to the message toast.
                    if (jsonObj.has("success") && jsonObj.getBoolean("success")) {
                        if (jsonObj.has("data")) {
                            JSONArray data = jsonObj.getJSONArray("data");
                            // An empty array clears the rows of the previous load and shows a
                            // toast.
                            if (data.length() > 0) {
                                // A fresh list per load; rows from earlier loads are dropped.
                                dataLayanan = new ArrayList<List_6>();
                                for (int i = 0; i < data.length(); i++) {

                                    JSONObject obj = data.getJSONObject(i);
                                    String id = ValidateObject.nullString(obj, "id");

                                    // Defaults that remain when kunjungan is absent or null, so
                                    // every row still gets all seven fields.
                                    String subLayanan = "-";
                                    String ccn = "-";
                                    String doctor = "-";
                                    String keterangan = ValidateObject.nullString(obj, "keluhan", "-");
                                    if (obj.has("kunjungan") && !obj.isNull("kunjungan")) {
                                        // The sub-service name comes from
                                        // kunjungan.subLayanan.nama first; the next line tries
                                        // kunjungan.layananFaskes.subLayanan.nama only while the
                                        // value is still '-'. Example: subLayanan null and
                                        // layananFaskes.subLayanan.nama 'X' gives 'X'.
                                        if (obj.getJSONObject("kunjungan").has("subLayanan") && !obj.getJSONObject("kunjungan").isNull("subLayanan")) subLayanan = ValidateObject.nullString(obj.getJSONObject("kunjungan").getJSONObject("subLayanan"), "nama", "-");
                                        if (subLayanan.equals("-") && obj.getJSONObject("kunjungan").has("layananFaskes") && !obj.getJSONObject("kunjungan").isNull("layananFaskes") && obj.getJSONObject("kunjungan").getJSONObject("layananFaskes").has("subLayanan") && !obj.getJSONObject("kunjungan").getJSONObject("layananFaskes").isNull("subLayanan"))
                                            subLayanan = ValidateObject.nullString(obj.getJSONObject("kunjungan").getJSONObject("layananFaskes").getJSONObject("subLayanan"), "nama", "-");
                                        // On this screen the ccn is read from the kunjungan's
                                        // kejadian object; a missing or null kejadian leaves '-'.
                                        ccn = obj.getJSONObject("kunjungan").has("kejadian") && !obj.getJSONObject("kunjungan").isNull("kejadian") ? ValidateObject.nullString(obj.getJSONObject("kunjungan").getJSONObject("kejadian"), "ccn", "-") : "-";
                                        // Only has() is checked for personil, so a personil that
                                        // is JSON null makes getJSONObject throw and sends the
                                        // whole load to the catch block.
                                        if (obj.getJSONObject("kunjungan").has("dokter") && !obj.getJSONObject("kunjungan").isNull("dokter") && obj.getJSONObject("kunjungan").getJSONObject("dokter").has("personil")) {
                                            doctor = ValidateObject.nullString(obj.getJSONObject("kunjungan").getJSONObject("dokter").getJSONObject("personil"), "nama", "-");
                                        }
                                    }
                                    // Passed on as the raw status code; this method maps it to no
                                    // label.
                                    String statusPendaftaran = ValidateObject.nullString(obj, "status_pendaftaran");

                                    // Argument order is id, time, status, ccn, sub-service,
                                    // doctor, note, the same order the schedule screen uses for
                                    // the same adapter.
                                    dataLayanan.add(new List_6(
                                            id,
                                            ValidateObject.nullString(obj, "waktu_periksa"),
                                            statusPendaftaran,
                                            ccn,
                                            subLayanan,
                                            doctor,
                                            keterangan
                                    ));
                                }

                                // A new adapter and layout manager are set on each load rather
                                // than updating the previous adapter.
                                layananHomecareListAdapter = new LayananHomecareListAdapter(dataLayanan, getContext());
                                rvOperasionalLayanan.setLayoutManager(new LinearLayoutManager(getContext()));
                                rvOperasionalLayanan.setAdapter(layananHomecareListAdapter);
                            } else {
                                // Detaching the adapter empties the list on screen.
                                rvOperasionalLayanan.setAdapter(null);
                                Toast.makeText(getContext(), "Data Not Found", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Reached when success is true but the reply has no data key.
                            Toast.makeText(getContext(), "Data Undefined", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), ValidateObject.nullString(jsonObj, "message", "Data tidak ditemukan"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Data Undefined", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                if (!isAdded()) return;
                // Only these four Volley error types show a toast; others, such as
                // AuthFailureError, just close the dialog.
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("user_id", loginPreferences.getString("user_id"));
                params.put("token", loginPreferences.getString("token"));
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        // Hands the request to the shared queue; Volley runs the callbacks above later on the main
        // thread.
        httpRequest.addQueue(strReq);
    }
    /**
     * POSTs the device id and FCM token to routing.findDevice. When the reply carries a non-null
     * data.pendaftaran, it shows layPendaftaranOngoing with its time, number, status label and
     * service. It reads views through _view, so it must run after onCreateView.
     */
    public void findPendaftaran() {
        showProgressDialog(getString(R.string.msg_pleasewait));
        StringRequest strReq = new StringRequest(Request.Method.POST, routing.findDevice, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgressDialog();
                Log.e("FindPendaftaran", response);
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing success key or data object throws here and ends in the catch
                    // block, which only prints the stack trace.
                    if (json.getBoolean("success")) {
                        JSONObject data = json.getJSONObject("data");
                        // Without a pendaftaran the panel keeps whatever visibility the layout
                        // gave it.
                        if (data.has("pendaftaran") && !data.isNull("pendaftaran")) {
                            _view.findViewById(R.id.layPendaftaranOngoing).setVisibility(View.VISIBLE);

                            JSONObject pendaftaran = data.getJSONObject("pendaftaran");
                            String id = ValidateObject.nullString(pendaftaran, "id");
                            String nomor_pendaftaran = ValidateObject.nullString(pendaftaran, "nomor_pendaftaran");
                            String checkingTime = ValidateObject.nullString(pendaftaran, "waktu_periksa");

                            String statusQueue = ValidateObject.nullString(pendaftaran, "status_pendaftaran");
                            String layanan = "-";
                            // Each level of
                            // operasionalLayanan.jadwalLayanan.layananFaskes.subLayanan must exist
                            // for the name to be read; if any is missing the service stays '-'. A
                            // level present as JSON null throws instead.
                            if (pendaftaran.has("operasionalLayanan") && pendaftaran.getJSONObject("operasionalLayanan").has("jadwalLayanan") && pendaftaran.getJSONObject("operasionalLayanan").getJSONObject("jadwalLayanan").has("layananFaskes") && pendaftaran.getJSONObject("operasionalLayanan").getJSONObject("jadwalLayanan").getJSONObject("layananFaskes").has("subLayanan"))
                                layanan = pendaftaran.getJSONObject("operasionalLayanan").getJSONObject("jadwalLayanan").getJSONObject("layananFaskes").getJSONObject("subLayanan").getString("nama");

                            // Maps codes 1–4, 6 and 7 to label strings: '4' gives 'Sedang
                            // Dilayani', while '5' or any other code leaves '-'.
                            String statusDaftar = "-";
                            if (statusQueue.equals("1")) statusDaftar = "Dijadwalkan";
                            else if (statusQueue.equals("2")) statusDaftar = "Menunggu Verifikasi";
                            else if (statusQueue.equals("3")) statusDaftar = "Menuggu Dilayani";
                            else if (statusQueue.equals("4")) statusDaftar = "Sedang Dilayani";
                            else if (statusQueue.equals("6")) statusDaftar = "Menunggu Farmasi";
                            else if (statusQueue.equals("7")) statusDaftar = "Obat Sedang Dibuat";

                            ((TextView) _view.findViewById(R.id.tvWaktuPendaftaran)).setText(checkingTime);
                            ((TextView) _view.findViewById(R.id.tvRegistrationNumber)).setText(nomor_pendaftaran);
                            ((TextView) _view.findViewById(R.id.tvStatusPendaftaran)).setText(statusDaftar);
                            ((TextView) _view.findViewById(R.id.tvLayanan)).setText(layanan);
                        }
                    } else {
                        // getString throws if message is absent, and the catch block then shows
                        // nothing.
                        Toast.makeText(getContext(), json.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", devicePreferences.getDeviceID());
                // The current Firebase instance token for this install, sent in the POST form body
                // with the other params.
                params.put("token_fcm", FirebaseInstanceId.getInstance().getToken());
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        httpRequest.addQueue(strReq);
    }
}
