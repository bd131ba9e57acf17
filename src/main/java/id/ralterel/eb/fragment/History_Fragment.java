/*
 * Loads the signed-in user's incident reports with one POST and lists them. An empty-state panel
 * shows when there are none or when the server answers with success false. The login token goes
 * both in the URL query and in the form body, along with device, time and language fields. Each
 * successful response rebuilds dataHistory and sets a fresh HistoryAdapter that reads that field
 * directly, so a pull-to-refresh replaces the rows instead of appending to them.
 */
package id.ralterel.eb.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import id.ralterel.eb.R;
import id.ralterel.eb.adapters.List_history;
import id.ralterel.eb.helpers.ValidateObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's incident reports (laporan_kejadian/list-kejadian), newest as the server orders them.
 * Loaded on open and again on pull-to-refresh.
 */
public class History_Fragment extends BaseFragment {

    View rootView;
    RecyclerView rvHistory;
    SwipeRefreshLayout swpHistory;
    /**
     * Replaced rather than cleared on each successful load; the inner adapter always reads the
     * field's current list.
     */
    private ArrayList<List_history> dataHistory = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_riwayat, container, false);

        rvHistory = rootView.findViewById(R.id.rvHistory);
        rvHistory.setLayoutManager(new LinearLayoutManager(getContext()));
        swpHistory = rootView.findViewById(R.id.swpHistory);
        // A pull reruns the same request, which also shows the progress dialog on top of the
        // refresh spinner.
        swpHistory.setOnRefreshListener(this::getHistory);

        getHistory();
        return rootView;
    }

    public void getHistory() {
        showProgressDialog(getString(R.string.msg_pleasewait));

        StringRequest strreq = new StringRequest(
            Request.Method.POST,
            routing.getHistoryKejadian + "?token=" + loginPreferences.getString("token"),
            response -> {
                Log.v("getHistory", response);
                // Both indicators stop before parsing, so a response that is not valid JSON still
                // clears them.
                hideProgressDialog();
                swpHistory.setRefreshing(false);
                try {
                    JSONObject jsb = new JSONObject(response);
                    if (jsb.getBoolean("success")) {
                        JSONArray jsArray = jsb.getJSONArray("data");
                        // A new list on every load, so a refresh replaces the rows.
                        dataHistory = new ArrayList<>();
                        for (int i = 0; i < jsArray.length(); i++) {
                            JSONObject obj = jsArray.getJSONObject(i);
                            // Each field is read through ValidateObject.nullString; the four shown
                            // fields pass "-" as a third argument and the id passes none.
                            dataHistory.add(new List_history(
                                    ValidateObject.nullString(obj, "id"),
                                    ValidateObject.nullString(obj, "ccn", "-"),
                                    ValidateObject.nullString(obj, "response", "-"),
                                    ValidateObject.nullString(obj, "alamat", "-"),
                                    ValidateObject.nullString(obj, "waktu", "-")));
                        }
                        rvHistory.setAdapter(new HistoryAdapter());
                        // An empty data array counts as no history: the list hides and the no-data
                        // panel shows.
                        setupData(dataHistory.isEmpty());
                    } else {
                        setupData(true);
                        // Shows the server's message, with label_noriwayat passed as the
                        // alternative text.
                        Toast.makeText(getContext(), ValidateObject.nullString(jsb, "message", getString(R.string.label_noriwayat)), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // On malformed JSON only the stack trace is printed, and the list and panel
                    // keep whatever the previous load showed.
                    e.printStackTrace();
                }
            },
            error -> {
                hideProgressDialog();
                swpHistory.setRefreshing(false);
                // Only these four Volley error kinds raise a toast; any other error, such as an
                // auth failure, just ends with both indicators stopped.
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("token_fcm", FirebaseInstanceId.getInstance().getToken());
                params.put("user_id", loginPreferences.getString("user_id"));
                params.put("token", loginPreferences.getString("token"));
                // The request time is taken when Volley builds the body, not when getHistory is
                // called.
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };

        // The request is queued through the activity's shared HttpRequest, and the callbacks run
        // later, so getHistory returns before any rows appear.
        httpRequest.addQueue(strreq);
    }

    void setupData(boolean kosong) {
        rvHistory.setVisibility(kosong ? View.GONE : View.VISIBLE);
        // The no-data text is set every time, even when the panel stays hidden.
        rootView.findViewById(R.id.lynNoData).setVisibility(kosong ? View.VISIBLE : View.GONE);
        ((TextView) rootView.findViewById(R.id.tvNoData)).setText(R.string.label_noriwayat);
    }

    class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent with attachToRoot false, so the row keeps its layout
            // params without being added twice.
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            List_history item = dataHistory.get(position);
            holder.tvCcn.setText(item.getCcn());
            holder.tvStatus.setText(item.getResponse());
            holder.tvAlamat.setText(item.getAlamat());
            holder.tvWaktu.setText(item.getWaktu());
        }

        @Override
        public int getItemCount() {
            return dataHistory.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvCcn, tvStatus, tvAlamat, tvWaktu;

            ViewHolder(View itemView) {
                super(itemView);
                tvCcn = itemView.findViewById(R.id.tvCCN);
                tvStatus = itemView.findViewById(R.id.tvStatus);
                tvAlamat = itemView.findViewById(R.id.tvAlamat);
                tvWaktu = itemView.findViewById(R.id.tvWaktuKejadian);
            }
        }
    }
}
