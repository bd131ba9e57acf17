/*
 * Loads a list of news posts from the server and shows them in a RecyclerView, with a title picked
 * from the fragment's arguments. onCreateView inflates the layout, then setInitialLayout hides the
 * host activity's bottom navigation and chooses the title and endpoint from the "JenisPost"
 * argument before calling getListBerita. The response handler parses each item into a List_berita,
 * builds a fresh ListBeritaAdapter and shows the list. An empty array, an unsuccessful reply or
 * unparsable JSON goes to setupNoData instead. The back icon pops this fragment off the parent
 * fragment manager's back stack.
 */
package id.ralterel.eb.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;

import id.ralterel.eb.R;
import id.ralterel.eb.adapters.ListBeritaAdapter;
import id.ralterel.eb.adapters.List_berita;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDataRecyclerview_Fragment extends BaseFragment implements View.OnClickListener {

    View rootView;
    LinearLayout lynNoData;
    TextView tvNoData;
    RecyclerView rvDataPenampung;
    /**
     * Replaced by a new list on every successful, non-empty response, and handed to the adapter
     * built at that moment.
     */
    private ArrayList<List_berita> dataBerita;
    private ListBeritaAdapter beritaAdapter;

    public ListDataRecyclerview_Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_recyclerview, container, false);
        setInitialLayout(rootView);
        setupListener(rootView);

        return rootView;
    }

    void setupListener(View rootView) {
        View ivBack = rootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(this);

    }

    /**
     * Needs the inflated rootView and runs from onCreateView. The bottom navigation is looked up
     * in the host activity, not in rootView, so that view must exist there or setVisibility
     * throws.
     */
    void setInitialLayout(View rootView) {
        //sembunyikan bottom nav / pilihan menu utama
        View bnvIni = requireActivity().findViewById(R.id.bnvBottom);
        bnvIni.setVisibility(View.GONE);

        lynNoData = rootView.findViewById(R.id.lynNoData);
        tvNoData = rootView.findViewById(R.id.tvNoData);

        rvDataPenampung = rootView.findViewById(R.id.rvDataPenampung);

        Bundle bundle;
        String parameter;

        // A request is made only when arguments exist and contain "TipeData"; otherwise no title
        // is set and nothing is loaded. The switch itself reads the separate "JenisPost" key.
        if (getArguments() != null && getArguments().containsKey("TipeData")) {
            bundle = getArguments();
            parameter = bundle.getString("JenisPost");

            TextView tvJudul = rootView.findViewById(R.id.tvTitle);
            // A "JenisPost" value other than "0" to "3" matches no case, so neither a title nor a
            // request follows. Codes "1", "2" and "3" all hit routing.getBerita and differ only in
            // the title; the server tells them apart by the jenis_post value sent in getParams.
            switch (parameter) {
                case "0": //Berita Utama
                    tvJudul.setText(R.string.label_beritautama);
                    getListBerita(routing.getTajuk);
                    break;
                case "1": //Berita Umum
                    tvJudul.setText(R.string.label_berita);
                    getListBerita(routing.getBerita);
                    break;
                case "2": //Artikel & berita
                    tvJudul.setText(R.string.label_artikel);
                    getListBerita(routing.getBerita);
                    break;
                case "3": //Info COVID-19
                    tvJudul.setText(requireContext().getString(R.string.label_infoCovid19));
                    getListBerita(routing.getBerita);
                    break;
            }
        }
    }


    /**
     * Shows the progress dialog before queuing. Each path through the response handler and the
     * error handler hides it again.
     */
    public void getListBerita(String urlRequest) {


        showProgressDialog(getString(R.string.msg_pleasewait));

        StringRequest strreq = new StringRequest(
            Request.Method.POST,
            urlRequest,
            response -> {
                Log.v("getBerita", response);

                try {
                    JSONObject jsb = new JSONObject(response);
                    boolean success = jsb.getBoolean("success");

                    if (success) {
                        JSONArray jsArray = jsb.getJSONArray("data");

                        // An empty data array is treated the same as an unsuccessful reply and
                        // shows the no-data text.
                        if (jsArray.length() > 0) {
                            dataBerita = new ArrayList<>();

                            for (int jumlah = 0; jumlah < jsArray.length(); jumlah++) {
                                JSONObject dataIni = jsArray.getJSONObject(jumlah);

                                // getString throws JSONException if any of these fields, or
                                // jenis_post below, is missing. That abandons the whole list and
                                // falls into the catch, which shows the no-data state.
                                String id = dataIni.getString("id");
                                String judul = dataIni.getString("judul");
                                String konten = dataIni.getString("preview");
                                String tanggal = dataIni.getString("tanggal");
                                String gambar = dataIni.getString("image_url");
                                String url = dataIni.getString("detail_url");

                                //bedakan untuk objek berita, supaya yg menu covid langsung ketauan update atau tidak nya


                                if (requireArguments().containsKey("covid")) {

                                    String judulUtama = judul + " (" + tanggal + ")";
                                    dataBerita.add(new List_berita(id, judulUtama, konten, tanggal, gambar, url, dataIni.getString("jenis_post")));
                                } else {
                                    dataBerita.add(new List_berita(id, judul, konten, tanggal, gambar, url, dataIni.getString("jenis_post")));
                                }
                            }
                            beritaAdapter = new ListBeritaAdapter(dataBerita, getContext());
                            // The layout manager and adapter are set again on every load,
                            // replacing any earlier list.
                            rvDataPenampung.setLayoutManager(new LinearLayoutManager(getContext()));
                            rvDataPenampung.setAdapter(beritaAdapter);

                            setupAdaData();
                        } else {
                            setupNoData();
                        }

                    } else {
                        setupNoData();
                    }

                    hideProgressDialog();

                } catch (JSONException e) {
                    e.printStackTrace();
                    setupNoData();
                    hideProgressDialog();
                }
            },
            error -> {
                hideProgressDialog();
                // Only these four Volley error types get a toast; any other failure just closes
                // the dialog silently.
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }

            }
        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("user_id", loginPreferences.getString("user_id"));
                params.put("jenis_post", requireArguments().getString("JenisPost"));

                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));

                return params;
            }

        };

        // Adding request to request queue
        httpRequest.addQueue(strreq);
    }

    void setupAdaData() {
        rvDataPenampung.setVisibility(View.VISIBLE);
    }

    /**
     * Only the message text is changed here; the visibility of the list and the no-data layout is
     * left as it was.
     */
    void setupNoData() {
        tvNoData.setText(getString(R.string.label_belumadaberita));

    }

    @Override
    public void onClick(View v) {
        // Only the back icon is registered with this listener, so ivBack is the single case
        // handled.
        switch (v.getId()) {
            case R.id.ivBack:
                getParentFragmentManager().popBackStack();
                break;
        }
    }
}
