/*
 * Fetches the signed-in user's booking history from the server and shows it as a vertical list.
 * onCreateView inflates the shared layout, wires the back icon and the refresh gesture, then
 * starts a load. Every load goes through getPendaftaranHistori, which queues a Volley GET. On a
 * successful response it builds List_5 rows from the data array and installs a new
 * LayananHistoryAdapter. The progress dialog opened before the request is closed first thing in
 * both the success and the error callback.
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
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;

import id.ralterel.eb.R;
import id.ralterel.eb.adapters.LayananHistoryAdapter;
import id.ralterel.eb.adapters.List_5;
import id.ralterel.eb.helpers.ValidateObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's clinic booking history (pendaftaran-layanan/histori-pendaftaran). It shares
 * fragment_layanan_operasional_h with the homecare history; the title differs and there is no add
 * button. Loaded on open and again on pull-to-refresh.
 */
public class Jadwal_Operasional_H_Fragment extends BaseFragment {
    View _view;

    /**
     * Replaced by a fresh list on each non-empty response, so rows from an earlier load never mix
     * with new ones.
     */
    private ArrayList<List_5> dataLayanan;
    private RecyclerView rvOperasionalLayanan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_layanan_operasional_h, container, false);
        ((TextView) _view.findViewById(R.id.titleHistoryPendaftaran)).setText(getString(R.string.label_histori_layanan));
        _view.findViewById(R.id.ivAdd).setVisibility(View.GONE);
        _view.findViewById(R.id.ivBack).setOnClickListener(v -> fragmentManager.popBackStack());
        // Must be found before the first load below, because the response callback sets its
        // adapter.
        rvOperasionalLayanan = _view.findViewById(R.id.rvOperasionalLayanan);

        SwipeRefreshLayout pullToRefresh = _view.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(() -> {
            getPendaftaranHistori();
            // The progress dialog marks the load; the swipe spinner stops at once.
            pullToRefresh.setRefreshing(false);
        });

        // The first load starts while the view is still being created; Volley delivers the
        // response later on the main thread.
        getPendaftaranHistori();
        return _view;
    }

    public void getPendaftaranHistori() {
        // Shown before queueing. Both callbacks close it, and a JSONException is caught only after
        // the close, so the dialog never stays up.
        showProgressDialog(getString(R.string.msg_pleasewait));

        // A GET carries no body, so the token travels in the query string.
        StringRequest strReq = new StringRequest(Request.Method.GET, routing.getPendaftaranHistori + "?token=" + loginPreferences.getString("token"),
            response -> {
                hideProgressDialog();
                Log.e("historiPendaftaran", response);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // A missing "success" key counts as failure and shows the server's message or
                    // the fallback text.
                    if (jsonObj.has("success") && jsonObj.getBoolean("success")) {
                        // A missing data array behaves like an empty one and falls to the
                        // not-found toast; in that case the list from an earlier load keeps its
                        // old adapter.
                        JSONArray data = jsonObj.has("data") ? jsonObj.getJSONArray("data") : new JSONArray();
                        if (data.length() > 0) {
                            dataLayanan = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                String nama_layanan = "-";
                                // Same nesting as the schedule list; an absent level leaves "-".
                                JSONObject op = obj.optJSONObject("operasionalLayanan");
                                JSONObject jadwal = op == null ? null : op.optJSONObject("jadwalLayanan");
                                JSONObject faskes = jadwal == null ? null : jadwal.optJSONObject("layananFaskes");
                                JSONObject sub = faskes == null ? null : faskes.optJSONObject("subLayanan");
                                // A subLayanan object whose nama is absent or JSON null still
                                // gives "-".
                                if (sub != null) nama_layanan = ValidateObject.nullString(sub, "nama", "-");

                                // Fields read with the two-argument helper become "" when absent
                                // and "null" when JSON null; nomor_antrian gives " " in both
                                // cases.
                                dataLayanan.add(new List_5(
                                        ValidateObject.nullString(obj, "id"),
                                        ValidateObject.nullString(obj, "waktu_periksa"),
                                        ValidateObject.nullString(obj, "status_pendaftaran"),
                                        nama_layanan,
                                        ValidateObject.nullString(obj, "nomor_pendaftaran"),
                                        ValidateObject.nullString(obj, "nomor_antrian", " ")));
                            }
                            // A new layout manager and adapter are set on each load rather than
                            // the old adapter being updated.
                            rvOperasionalLayanan.setLayoutManager(new LinearLayoutManager(getContext()));
                            rvOperasionalLayanan.setAdapter(new LayananHistoryAdapter(dataLayanan, getContext()));
                        } else {
                            Toast.makeText(getContext(), "Data Not Found", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), ValidateObject.nullString(jsonObj, "message", "Data tidak ditemukan"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            },
            error -> {
                hideProgressDialog();
                // Only these four Volley error types show a message; any other error just closes
                // the dialog.
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }) {
            // Collects device, user, token, request time and language values; the timestamp is
            // formatted as yyyy-MM-dd HH:mm:ss when Volley asks for the params.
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
        httpRequest.addQueue(strReq);
    }
}
