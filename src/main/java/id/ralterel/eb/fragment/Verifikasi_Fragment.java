/*
 * Lets a user whose account is unverified submit a phone number, and records the verified result
 * locally. onCreateView hides the host's bottom navigation, shows the stored email and prefills
 * the stored phone. onClick routes the back icon and the verify button, and the button calls
 * verifikasi only with a non-blank number. verifikasi posts the number with session and device
 * values; on success it writes the new status and phone to loginPreferences before leaving the
 * screen through the activity's back handling.
 */
package id.ralterel.eb.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import id.ralterel.eb.R;
import id.ralterel.eb.helpers.CustomToast;
import id.ralterel.eb.helpers.SnackbarMessage;
import id.ralterel.eb.helpers.ValidateObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account verification for an "unverified" user: the user confirms a phone number, which is saved
 * through authentication/savetelepon-other. On success the stored status becomes the server's
 * (verified) and the screen leaves the way MainActivity's back handling says (home when opened at
 * login, back to the account screen when opened from there).
 */
public class Verifikasi_Fragment extends BaseFragment implements View.OnClickListener {

    View rootView;
    TextInputLayout tilTelephone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_aktivasi_akun, container, false);
        // Looked up on the activity rather than this layout, so the host must contain bnvBottom.
        requireActivity().findViewById(R.id.bnvBottom).setVisibility(View.GONE);

        ((TextView) rootView.findViewById(R.id.userID)).setText(loginPreferences.getString("email"));
        tilTelephone = rootView.findViewById(R.id.tilTelephone);
        // label_kosong marks "no phone saved".
        String telepon = loginPreferences.getString("telepon");
        // getString gives "" for a key that was never set, so isEmpty covers that case without a
        // null check.
        if (!telepon.isEmpty() && !telepon.equals(getString(R.string.label_kosong))) {
            tilTelephone.getEditText().setText(telepon);
        }

        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
        rootView.findViewById(R.id.btnVerifikasi).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                // Goes through the activity rather than popping directly, so the host decides
                // where back leads.
                requireActivity().onBackPressed();
                break;
            case R.id.btnVerifikasi:
                // trim makes a field of only spaces count as empty; " 0812 " is sent as "0812".
                String nomor = tilTelephone.getEditText().getText().toString().trim();
                if (nomor.isEmpty()) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_harusisidatasemua));
                } else {
                    verifikasi(nomor);
                }
                break;
        }
    }

    public void verifikasi(final String nomor) {
        showProgressDialog(getString(R.string.msg_pleasewait));

        StringRequest strreq = new StringRequest(
            Request.Method.POST,
            routing.verifikasiTelepon + "?token=" + loginPreferences.getString("token"),
            response -> {
                hideProgressDialog();
                Log.v("Verifikasi", response);
                try {
                    JSONObject jsb = new JSONObject(response);
                    // A response without "success" throws here and, being caught below, shows
                    // nothing.
                    if (jsb.getBoolean("success")) {
                        JSONObject data = jsb.optJSONObject("data");
                        // With no data object, or a data object without status, the status falls
                        // back to "verified".
                        loginPreferences.setData("status", data == null ? "verified" : ValidateObject.nullString(data, "status", "verified"));
                        // The number stored is the trimmed text the user typed, not one echoed by
                        // the server.
                        loginPreferences.setData("telepon", nomor);
                        Toast.makeText(getContext(), ValidateObject.nullString(jsb, "message", getString(R.string.label_terverifikasi)), Toast.LENGTH_LONG).show();
                        // Runs after both writes, so the screen reached next already reads the new
                        // status.
                        requireActivity().onBackPressed();
                    } else if (jsb.has("validation")) {
                        // Only the first validation message is shown; an empty array throws and is
                        // caught without a message.
                        Toast.makeText(getContext(), jsb.getJSONArray("validation").getString(0), Toast.LENGTH_LONG).show();
                    } else {
                        // A missing message gives an empty snackbar text.
                        SnackbarMessage.showLong(rootView, ValidateObject.nullString(jsb, "message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            },
            error -> {
                hideProgressDialog();
                // Other Volley errors close the dialog without a message.
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }
        ) {
            // Sent as the POST form body alongside the token already in the URL; the Firebase
            // token is read when Volley builds the body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("telepon", nomor);
                params.put("user_id", loginPreferences.getString("user_id"));
                params.put("token", loginPreferences.getString("token"));
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("token_fcm", FirebaseInstanceId.getInstance().getToken());
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };

        httpRequest.addQueue(strreq);
    }
}
