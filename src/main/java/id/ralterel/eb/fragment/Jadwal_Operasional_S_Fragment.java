/*
 * Shows the user's clinic registrations: when the view is created, and again on pull-to-refresh,
 * it queues two Volley requests with no ordering between them. A POST looks up this device's
 * current registration and fills the "ongoing" card. A GET fetches the registration list into a
 * RecyclerView. The add button first asks the server to find the logged-in patient from identity
 * values in loginPreferences, and only on success opens Jadwal_Fragment; otherwise it shows a
 * toast or a modal with a call button. Callbacks reach views through the stored root _view and use
 * members inherited from BaseFragment: the progress and modal dialogs, preferences, routing, the
 * request queue and fragmentManager.
 */
package id.ralterel.eb.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import id.ralterel.eb.R;
import id.ralterel.eb.adapters.LayananHistoryAdapter;
import id.ralterel.eb.adapters.List_5;
import id.ralterel.eb.helpers.ValidateObject;
import id.ralterel.eb.model.Antrian;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Jadwal_Operasional_S_Fragment extends BaseFragment implements View.OnClickListener {
    /**
     * Rebuilt as a new adapter on each non-empty schedule response instead of being updated in
     * place.
     */
    private LayananHistoryAdapter layananHistoryAdapter;
    /**
     * Replaced by a fresh list for each non-empty response, so rows from an earlier load never mix
     * with new ones.
     */
    private ArrayList<List_5>  dataLayanan;
    private RecyclerView rvOperasionalLayanan;
    /**
     * Root view kept so the asynchronous response listeners can look up the ongoing-card views by
     * id after onCreateView has returned.
     */
    View _view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated without attaching to the container, because the fragment framework
        // attaches the returned view itself.
        _view = inflater.inflate(R.layout.fragment_layanan_operasional_s, container, false);
        initView(_view);
        return _view;
    }

    public void initView(View v) {
        rvOperasionalLayanan = v.findViewById(R.id.rvOperasionalLayanan);

        // Listener setup also starts the first data load, so both requests run as soon as the view
        // exists.
        setListener(v);
    }

    public void setListener(final View v) {
        v.findViewById(R.id.ivBack).setOnClickListener(this);
        v.findViewById(R.id.ivAdd).setOnClickListener(this);

        // Both loads are queued back to back with no dependency between them. Either response may
        // arrive first, and each one updates a separate part of the screen.
        findPendaftaran();
        getPendaftaranSchedule();
        ((SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A pull-to-refresh repeats the same two requests. The swipe spinner is cleared right
            // after queuing, so only the progress dialog stays visible while the replies are
            // awaited.
            public void onRefresh() {
                findPendaftaran();
                getPendaftaranSchedule();

                ((SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh)).setRefreshing(false);
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Only the two views registered in setListener route here. Any other id falls through to
        // default and does nothing.
        switch (v.getId()) {
            case R.id.ivAdd:
                findPasien();
                break;
            case R.id.ivBack:
                // Going back pops this fragment from the back stack rather than finishing the
                // activity.
                fragmentManager.popBackStack();
                break;
            default:
                break;
        }
    }

    //----------- Pendaftaran Schedule -----------\\
    public void getPendaftaranSchedule() {
        // The progress dialog is shown before the request is queued. The success listener and the
        // error listener each hide it again.
        showProgressDialog(getString(R.string.msg_pleasewait));

        // The session token travels in the URL query string of this GET. The row fields are read
        // from a JSON body shaped like {"success":true,"data":[{...},...]}.
        final StringRequest httpGetPendaftaranSchedule = new StringRequest(Method.GET, routing.getPendaftaranSchedule+"?token="+loginPreferences.getString("token"), new Response.Listener<String>() {
            public void onResponse(String response) {
                hideProgressDialog();
                Log.e("schedulePendaftaran", response);

                JSONObject responseObject;
                JSONArray dataObject;
                JSONObject schedulesObject;

                try {
                    responseObject = new JSONObject(response);

                    // A "success" key that is missing or false goes to the message toast below. If
                    // the key is present but not a boolean, getBoolean throws JSONException, and
                    // the catch logs the error and changes nothing on screen.
                    if(responseObject.has("success") && responseObject.getBoolean("success") == true) {
                        if(responseObject.has("data")) {
                            dataObject = responseObject.getJSONArray("data");

                            // An empty array empties the list already on screen and shows a
                            // toast.
                            if(dataObject.length() > 0) {
                                dataLayanan = new ArrayList<>();

                                for(int i = 0; i< dataObject.length(); i++) {
                                    schedulesObject = dataObject.getJSONObject(i);

                                    String nama_layanan = "-";

                                    // The queue number gets " " as its third argument, while the
                                    // other fields use the two-argument form.
                                    String no_antrian = ValidateObject.nullString(schedulesObject, "nomor_antrian", " ");
                                    String waktu_periksa = ValidateObject.nullString(schedulesObject, "waktu_periksa");
                                    String status_pendaftaran = ValidateObject.nullString(schedulesObject, "status_pendaftaran");
                                    String no_daftar = ValidateObject.nullString(schedulesObject, "nomor_pendaftaran");
                                    String id = ValidateObject.nullString(schedulesObject, "id");

                                    // Each nested level is checked before descending; if any is
                                    // absent or null the service name stays "-". A level that is
                                    // present but not an object throws JSONException, which drops
                                    // the whole list for this response.
                                    if(!schedulesObject.isNull("operasionalLayanan")
                                            && !schedulesObject.getJSONObject("operasionalLayanan").isNull("jadwalLayanan")
                                            && !schedulesObject.getJSONObject("operasionalLayanan").getJSONObject("jadwalLayanan").isNull("layananFaskes")
                                            && !schedulesObject.getJSONObject("operasionalLayanan").getJSONObject("jadwalLayanan").getJSONObject("layananFaskes").isNull("subLayanan"))
                                        nama_layanan = schedulesObject.getJSONObject("operasionalLayanan")
                                                .getJSONObject("jadwalLayanan")
                                                .getJSONObject("layananFaskes")
                                                .getJSONObject("subLayanan")
                                                .getString("nama");

                                    // Argument order matters to List_5: id, exam time, status,
                                    // service name, registration number, queue number. Example: an
                                    // item without nested service data and with
                                    // "nomor_antrian":"7" becomes a row with service "-" and queue
                                    // "7".
                                    dataLayanan.add(new List_5(id, waktu_periksa, status_pendaftaran, nama_layanan, no_daftar, no_antrian));
                                }

                                layananHistoryAdapter = new LayananHistoryAdapter(dataLayanan, getContext());
                                // A new LinearLayoutManager is set on every load along with the
                                // new adapter, giving a vertical list.
                                rvOperasionalLayanan.setLayoutManager(new LinearLayoutManager(getContext()));
                                rvOperasionalLayanan.setAdapter(layananHistoryAdapter);
                            }
                            else {
                                // Clearing the adapter removes the old rows, so a refresh that
                                // returns no data does not leave stale entries.
                                rvOperasionalLayanan.setAdapter(null);
                                Toast.makeText(getContext(), "Data Not Found", Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                            Toast.makeText(getContext(), "Data Undefined", Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(getContext(), ValidateObject.nullString(responseObject, "message", "Data tidak ditemukan"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    // A parse failure is only printed. The list, the progress dialog (already
                    // hidden above) and the card keep their previous state.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();

                // The four listed Volley error types show the connection-failure toast. Any other
                // VolleyError subclass just hides the dialog without a message.
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError)
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }) {
            // Common request fields are built here: device id, user id, token, a timestamp
            // formatted from the current time, and both language forms.
            protected Map<String, String> getParams() {
                Map<String, String> parameter = new HashMap();

                parameter.put("device_id", devicePreferences.getDeviceID());
                parameter.put("user_id", loginPreferences.getString("user_id"));
                parameter.put("token", loginPreferences.getString("token"));
                parameter.put("request_timestamp", localization.stringDateTime(localization.getTime()));

                parameter.put("language", app.getLanguageShort());
                parameter.put("fulllanguage", app.getLanguageFull());
                return parameter;
            }
        };

        httpRequest.addQueue(httpGetPendaftaranSchedule);
    }

    //----------- Check Pendaftaran Status -----------\\
    public void findPendaftaran() {
        // Looks up the registration tied to this device and its FCM token. It fills or hides the
        // layPendaftaranOngoing card.
        showProgressDialog(getString(R.string.msg_pleasewait));

        // POST to routing.findDevice. The parameters from getParams below go in the form body.
        final StringRequest httpFindPendaftaran = new StringRequest(Method.POST, routing.findDevice, new Response.Listener<String>() {
            public void onResponse(String response) {
                hideProgressDialog();
                Log.e("FindPendaftaran", response);

                JSONObject valuesObject;
                JSONObject dataObject;
                JSONObject pendaftaranObject;

                String registration_number;
                String waktu_periksa;
                String status_antrian;
                String nama_layanan;
                String no_antrian;

                try {
                    valuesObject = new JSONObject(response);

                    // Unlike the schedule request, this reads "success" and "data" directly, so a
                    // missing key throws JSONException into the catch, and the card stays as it
                    // was.
                    if(valuesObject.getBoolean("success")) {
                        dataObject = valuesObject.getJSONObject("data");

                        // A missing or JSON-null "pendaftaran" hides the ongoing card.
                        if(dataObject.has("pendaftaran") && !dataObject.isNull("pendaftaran")) {
                            pendaftaranObject = dataObject.getJSONObject("pendaftaran");

                            ValidateObject.nullString(pendaftaranObject, "id");
                            registration_number = ValidateObject.nullString(pendaftaranObject, "nomor_pendaftaran");
                            waktu_periksa = ValidateObject.nullString(pendaftaranObject, "waktu_periksa");
                            status_antrian = ValidateObject.nullString(pendaftaranObject, "status_pendaftaran");
                            // The queue number defaults to a single space, so a registration
                            // without "nomor_antrian" shows "(   )" in tvValue2.
                            no_antrian = " ";

                            nama_layanan = "-";

                            // Status "10" leaves the card's visibility unchanged, so after a
                            // refresh it stays shown even when the status has become "10".
                            if(!status_antrian.equals("10"))
                                _view.findViewById(R.id.layPendaftaranOngoing).setVisibility(View.VISIBLE);

                            // This uses the same null-guarded descent through operasionalLayanan,
                            // jadwalLayanan, layananFaskes and subLayanan as the schedule list. If
                            // any level is null, the service name stays "-".
                            if(!pendaftaranObject.isNull("operasionalLayanan")
                                    && !pendaftaranObject.getJSONObject("operasionalLayanan").isNull("jadwalLayanan")
                                    && !pendaftaranObject.getJSONObject("operasionalLayanan").getJSONObject("jadwalLayanan").isNull("layananFaskes")
                                    && !pendaftaranObject.getJSONObject("operasionalLayanan").getJSONObject("jadwalLayanan").getJSONObject("layananFaskes").isNull("subLayanan"))
                                nama_layanan = pendaftaranObject.getJSONObject("operasionalLayanan")
                                        .getJSONObject("jadwalLayanan")
                                        .getJSONObject("layananFaskes")
                                        .getJSONObject("subLayanan")
                                        .getString("nama");

                            // Both has() and isNull() are checked, so an absent key and a JSON
                            // null both keep the space default. Example: "nomor_antrian":"A12" is
                            // displayed as "( A12 )".
                            if(pendaftaranObject.has("nomor_antrian") && !pendaftaranObject.isNull("nomor_antrian"))
                                no_antrian = pendaftaranObject.getString("nomor_antrian");

                            ((TextView) _view.findViewById(R.id.tvWaktuPendaftaran)).setText(waktu_periksa);
                            ((TextView) _view.findViewById(R.id.tvRegistrationNumber)).setText(registration_number);
                            ((TextView) _view.findViewById(R.id.tvStatusPendaftaran)).setText(Antrian.getStatus(status_antrian));
                            ((TextView) _view.findViewById(R.id.tvValue1)).setText(nama_layanan);
                            ((TextView) _view.findViewById(R.id.tvValue2)).setText("( "+ no_antrian+" )");
                        }
                        else
                            _view.findViewById(R.id.layPendaftaranOngoing).setVisibility(View.GONE);
                    }
                    else
                        Toast.makeText(getContext(), valuesObject.getString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();

                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError)
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> parameter = new HashMap();

                parameter.put("device_id", devicePreferences.getDeviceID());
                // The Firebase token is read at request time, inside getParams, rather than when
                // the request object is created.
                parameter.put("token_fcm", FirebaseInstanceId.getInstance().getToken());
                parameter.put("request_timestamp", localization.stringDateTime(localization.getTime()));

                parameter.put("language", app.getLanguageShort());
                parameter.put("fulllanguage", app.getLanguageFull());
                return parameter;
            }
        };

        httpRequest.addQueue(httpFindPendaftaran);
    }

    private void findPasien() {
        showProgressDialog(getString(R.string.msg_pleasewait));

        // The query is built with a leading "&" because it is appended after "?token=...". This
        // gives routing.findPasien?token=T&nik=...&nama=...&tanggal_lahir=....
        String query = "";

        // query values are percent-encoded so names with spaces or '&' stay one parameter
        query += "&nik="+Uri.encode(loginPreferences.getString("ktp"));

        query += "&nama="+Uri.encode(loginPreferences.getString("nama"));

        query += "&tanggal_lahir="+Uri.encode(loginPreferences.getString("tanggalLahir"));

        final StringRequest httpFindPatient = new StringRequest(Method.GET, routing.findPasien+"?token="+loginPreferences.getString("token")+query, new Response.Listener<String>() {
            public void onResponse(String response) {
                hideProgressDialog();

                JSONObject responsePatient;
                Log.e("findPasien", response);

                try {
                    responsePatient = new JSONObject(response);

                    // Only a true "success" opens the schedule screen. The transaction is added to
                    // the back stack, so the back button in Jadwal_Fragment returns here.
                    if(responsePatient.getBoolean("success")) {
                        // The four animations are enter, exit, popEnter and popExit, so the slide
                        // direction reverses when the back stack is popped.
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                                .replace(R.id.frameContainer, new Jadwal_Fragment(), "InputAlamat_Fragment")
                                .addToBackStack(null)
                                .commit();
                    }
                    else {
                        // The failure path has three cases. A message containing "timeout" in any
                        // letter case gets a retry toast. Any other message opens the not-found
                        // modal. A missing or null message shows the raw response text.
                        if(responsePatient.has("message") && !responsePatient.isNull("message")) {
                            if(responsePatient.getString("message").toLowerCase().contains("timeout"))
                                Toast.makeText(getContext(), "Request Time Out, Please Try Again!", Toast.LENGTH_LONG).show();
                            else
                                modalNotFoundRM(responsePatient.getString("message"));
                        }
                        else
                            Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // Malformed JSON, or a missing "success" key, is only printed. The progress
                    // dialog has already been hidden by then.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();

                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError)
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> parameter = new HashMap();

                // These form parameters repeat the token and NIK that are already in the URL,
                // along with the device, timestamp and language fields.
                parameter.put("device_id", devicePreferences.getDeviceID());
                parameter.put("token", loginPreferences.getString("token"));
                parameter.put("request_timestamp", localization.stringDateTime(localization.getTime()));

                parameter.put("language", app.getLanguageShort());
                parameter.put("fulllanguage", app.getLanguageFull());
                parameter.put("nik", loginPreferences.getString("ktp"));

                return parameter;
            }
        };

        httpRequest.addQueue(httpFindPatient);
    }

    /**
     * Reuses the shared dialog from BaseFragment. If it is currently showing, it is dismissed
     * before its content view is swapped to the message layout.
     */
    private void modalNotFoundRM(String message) {
        if(dialog.isShowing())
            dialog.dismiss();

        dialog.setContentView(R.layout.modal_message);
        // The window is stretched to full screen with a transparent background, so only the drawn
        // parts of modal_message appear over the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Close and OK both do nothing but dismiss. The isShowing check avoids dismissing a dialog
        // that is already gone.
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog.isShowing())
                    dialog.dismiss();
            }
        });

        ((TextView) dialog.findViewById(R.id.tvMessage)).setText(message);
        dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog.isShowing())
                    dialog.dismiss();
            }
        });

        // The call button is made visible explicitly for this modal before its handler is
        // attached.
        dialog.findViewById(R.id.btnCall).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number from the "telp_psc1" preference
                // filled in, and the user still places the call. It needs no call permission.
                startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + loginPreferences.getString("telp_psc1"))));
            }
        });

        // Dialog.create() only exists from API 21, so on older versions creation is left to
        // show().
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            dialog.create();

        // Tapping outside the content also cancels the modal, in addition to the Close and OK
        // buttons.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
