/*
 * Lists the user's scheduled homecare registrations, requested with status codes 1 through 7.
 * Creating the view wires the ivBack and ivAdd buttons and queues the first GET, and each
 * pull-to-refresh queues it again. Each JSON entry becomes a List_6 row. In each row, ccn and
 * keterangan_tambahan are read from the top level, while time and status come from kunjungan and
 * its nested pendaftaran. A kunjungan status override is marked with a 'k_' prefix. An empty reply
 * clears the list, and a failed reply shows a toast.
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

import id.ralterel.eb.R;
import id.ralterel.eb.adapters.LayananHomecareListAdapter;
import id.ralterel.eb.adapters.List_6;
import id.ralterel.eb.helpers.ValidateObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares its layout, List_6 rows and LayananHomecareListAdapter with the history screen, and
 * differs in title, route, status codes and row parsing.
 */
public class LayananHomecare_S_Fragment extends BaseFragment implements View.OnClickListener {
    View _view;

    /**
     * Replaced by a new list on each non-empty successful load, so refreshes never accumulate
     * rows.
     */
    private ArrayList<List_6> dataLayanan;
    private LayananHomecareListAdapter layananHomecareListAdapter;
    private RecyclerView rvOperasionalLayanan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the history layout; the title set next is what labels this one as the schedule.
        _view = inflater.inflate(R.layout.fragment_layanan_operasional_h, container, false);
        // Through setListener this queues the first schedule request before the view is returned.
        initView(_view);

        ((TextView)_view.findViewById(R.id.titleHistoryPendaftaran)).setText(getString(R.string.label_schedule_layananHomecare));
        return _view;
    }

    public void initView(View view){
        rvOperasionalLayanan = view.findViewById(R.id.rvOperasionalLayanan);

        setListener(view);
    }

    public void setListener(View v) {
        v.findViewById(R.id.ivBack).setOnClickListener(this);
        v.findViewById(R.id.ivAdd).setOnClickListener(this);

        getPendaftaranSchedule();

        SwipeRefreshLayout pullToRefresh = v.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                //Refresh
                getPendaftaranSchedule();

                // The spinner is cleared as soon as the request is queued; the progress dialog
                // covers the actual wait.
                SwipeRefreshLayout pullToRefresh = v.findViewById(R.id.pullToRefresh);
                pullToRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ivBack:
            {
                fragmentManager.popBackStack();
                break;
            }

            case R.id.ivAdd:
            {
                // Opens the add screen on the back stack, so popping it returns here and the
                // recreated view reloads the schedule.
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
     * For user 42 with token abc the URL reads route?userId=42&token=abc&status[]=1 … &status[]=7
     * followed by deviceQuery(); the seven repeated status[] keys form one array parameter.
     */
    public void getPendaftaranSchedule(){
        showProgressDialog(getString(R.string.msg_pleasewait));
        String url = routing.getScheduleHomecare+
                "?userId="+loginPreferences.getString("user_id")+"&token="+loginPreferences.getString("token")+"&status[]=1&status[]=2&status[]=3&status[]=4&status[]=5&status[]=6&status[]=7"+deviceQuery();
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Closing the dialog comes before the isAdded check so it never outlives a
                // detached fragment.
                hideProgressDialog();
                if (!isAdded()) return;
                Log.e("SchedulePendaftaran", response);
                // Logs only the base route, not the full URL with query string.
                Log.e("urlScedule", routing.getScheduleHomecare);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // A reply missing success is handled like success false.
                    if( jsonObj.has("success") && jsonObj.getBoolean("success") ){
                        if (jsonObj.has("data")) {
                            JSONArray data = jsonObj.getJSONArray("data");
                            if (data.length() > 0) {
                                dataLayanan = new ArrayList<List_6>();
                                for (int i = 0; i < data.length(); i++) {

                                    JSONObject obj = data.getJSONObject(i);
                                    String id = ValidateObject.nullString(obj, "id");
                                    // Here ccn is a top-level field of each entry with '-' as
                                    // fallback, not read from kunjungan.kejadian as on the history
                                    // screen.
                                    String ccn = ValidateObject.nullString(obj, "ccn", "-");
                                    String checkingTime = "-";
                                    String status = "-";
                                    String subLayanan = "-";
                                    String doctor = "-";
                                    // The note comes from keterangan_tambahan, with no '-'
                                    // fallback given.
                                    String keterangan = ValidateObject.nullString(obj, "keterangan_tambahan");
                                    if (obj.has("kunjungan") && !obj.isNull("kunjungan")){
                                        // This is a first value only. The pendaftaran block below
                                        // overwrites it with pendaftaran.waktu_periksa when a
                                        // pendaftaran is attached.
                                        checkingTime = ValidateObject.nullString(obj.getJSONObject("kunjungan"), "tanggal_kunjungan", "-");
                                        // Same two-step sub-service lookup as the history screen:
                                        // kunjungan.subLayanan first, then
                                        // kunjungan.layananFaskes.subLayanan while the value is
                                        // still '-'.
                                        if (obj.getJSONObject("kunjungan").has("subLayanan") && !obj.getJSONObject("kunjungan").isNull("subLayanan"))
                                            subLayanan = ValidateObject.nullString(obj.getJSONObject("kunjungan").getJSONObject("subLayanan"), "nama", "-");
                                        if (subLayanan.equals("-") && obj.getJSONObject("kunjungan").has("layananFaskes") && !obj.getJSONObject("kunjungan").isNull("layananFaskes") && obj.getJSONObject("kunjungan").getJSONObject("layananFaskes").has("subLayanan") && !obj.getJSONObject("kunjungan").getJSONObject("layananFaskes").isNull("subLayanan"))
                                            subLayanan = ValidateObject.nullString(obj.getJSONObject("kunjungan").getJSONObject("layananFaskes").getJSONObject("subLayanan"), "nama", "-");
                                        // With a pendaftaran attached, status starts as its
                                        // status_pendaftaran and may then be overridden by the
                                        // kunjungan status. Example: status_pendaftaran '3' with
                                        // kunjungan.status '6' gives 'k_6', and with
                                        // kunjungan.status '4' it stays '3'.
                                        if (obj.getJSONObject("kunjungan").has("pendaftaran") && !obj.getJSONObject("kunjungan").isNull("pendaftaran")) {
                                            status = ValidateObject.nullString(obj.getJSONObject("kunjungan").getJSONObject("pendaftaran"), "status_pendaftaran");
                                            checkingTime = ValidateObject.nullString(obj.getJSONObject("kunjungan").getJSONObject("pendaftaran"), "waktu_periksa");
                                            // The 'k_' prefix keeps a kunjungan code such as '2'
                                            // distinct from a status_pendaftaran of '2' in the
                                            // same status field.
                                            if (!ValidateObject.nullString(obj.getJSONObject("kunjungan"), "status").equals("") && (Arrays.asList("2", "10", "6").contains(obj.getJSONObject("kunjungan").getString("status")) || obj.getJSONObject("kunjungan").getString("status").equals("1")))
                                                status = "k_" + obj.getJSONObject("kunjungan").getString("status");
                                        }
                                        // Runs with or without a pendaftaran and overrides any
                                        // earlier status for kunjungan.status '1' or '2'. Example:
                                        // no pendaftaran and status '2' gives 'k_2', while no
                                        // pendaftaran and status '10' leaves '-'.
                                        if (!ValidateObject.nullString(obj.getJSONObject("kunjungan"), "status").equals("") && (obj.getJSONObject("kunjungan").getString("status").equals("1") || obj.getJSONObject("kunjungan").getString("status").equals("2")))
                                            status = "k_" + obj.getJSONObject("kunjungan").getString("status");
                                        if (obj.getJSONObject("kunjungan").has("dokter") && !obj.getJSONObject("kunjungan").isNull("dokter") && obj.getJSONObject("kunjungan").getJSONObject("dokter").has("personil")) {
                                            // No '-' fallback here, unlike the history screen.
                                            doctor = ValidateObject.nullString(obj.getJSONObject("kunjungan").getJSONObject("dokter").getJSONObject("personil"), "nama");
                                        }
                                    }
                                    // Same argument order as the history rows, since both feed the
                                    // same adapter: id, time, status, ccn, sub-service, doctor,
                                    // note.
                                    dataLayanan.add(new List_6(
                                            id, checkingTime, status,
                                            ccn, subLayanan, doctor,
                                            keterangan
                                    ));
                                }

                                // A fresh adapter and layout manager are set on every non-empty
                                // load.
                                layananHomecareListAdapter = new LayananHomecareListAdapter(dataLayanan, getContext());
                                rvOperasionalLayanan.setLayoutManager(new LinearLayoutManager(getContext()));
                                rvOperasionalLayanan.setAdapter(layananHomecareListAdapter);
                            } else {
                                // Detaching the adapter clears the rows from any earlier load.
                                rvOperasionalLayanan.setAdapter(null);
                                Toast.makeText(getContext(), "Tidak Ada Data Schedule", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getContext(), "Data Undefined", Toast.LENGTH_LONG).show();
                        }
                    }else{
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
                // Only these four Volley error types produce a toast; any other error just closes
                // the dialog.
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
        // Queued asynchronously; the callbacks above fill the list when the reply arrives.
        httpRequest.addQueue(strReq);
    }
}
