/*
 * One screen serves two flows chosen by the "TipeData" argument: requesting a password reset, or
 * resending an activation link. setupListener reads the argument once, stores the choice in
 * isResetPass and sets the matching labels. The button runs validasi, which checks the email and
 * then calls forgotPassword or resendEmail. Each of these shows a progress dialog and queues a
 * POST with the email, device id and language to its own route. Each reports the outcome in a
 * snackbar, and both handle network errors the same way.
 */
package id.ralterel.eb.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import id.ralterel.eb.R;
import id.ralterel.eb.helpers.CustomToast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Resetpass_Fragment extends BaseFragment implements View.OnClickListener {
    View rootView;
    TextInputLayout tilEmail;
    String email;
    /**
     * Set only in setupListener. validasi reads it to choose which request to send.
     */
    boolean isResetPass;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lupapassword, container, false);
        setupListener(rootView);
        return rootView;
    }

    void setupListener(View view) {

        TextView label = view.findViewById(R.id.tvKeterangan);
                 label.setText(sitePreferences.getSiteTitle());

        tilEmail = view.findViewById(R.id.tilEmail);
        Button btnResetPass = view.findViewById(R.id.btnResetPass);
        TextView tvTipeReset = view.findViewById(R.id.tvTipeReset);

        // The fragment must be created with arguments holding "TipeData", since requireArguments
        // throws when there are none. "RESENDLINK" selects activation mode, and any other value
        // selects password reset.
        if(requireArguments().getString("TipeData").equals("RESENDLINK")){
            isResetPass = false;
            tvTipeReset.setText(R.string.label_kirimulanglinkativasi);
            btnResetPass.setText(R.string.label_mintalinkaktivasi);
        }else { // forgot password
            isResetPass = true;
            tvTipeReset.setText(R.string.label_resetpass);
            btnResetPass.setText(R.string.label_resetpass);
        }

        // Both views share this fragment as their listener. onClick tells them apart by id.
        view.findViewById(R.id.btnResetPass).setOnClickListener(this);
        view.findViewById(R.id.tvKembaliMasuk).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnResetPass:
                validasi();
                break;

            case R.id.tvKembaliMasuk:
                getParentFragmentManager().popBackStack();
                break;

            default:
                break;
        }
    }

    public void validasi(){
        email = tilEmail.getEditText().getText().toString();
        // An empty field gets the same "email not valid" message as a malformed one.
        if(email.isEmpty()){
            new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_emailtidakvalid));
        }else {
            Matcher emailMatcher = Pattern.compile("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b").matcher(email);
            if(!emailMatcher.find()){
                new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_emailtidakvalid));
            }else {
                // The mode fixed at setup decides the route. Both requests get the same email and
                // the root view for their snackbars.
                if(isResetPass){
                    forgotPassword(email, rootView);
                }else{
                    resendEmail(email, rootView);
                }
            }
        }
    }

    public void forgotPassword(final String email, View v) {
        showProgressDialog(getString(R.string.msg_authenticating));

        // The POST goes to the forgot_password route, and the reply is handled when Volley
        // delivers it.
        StringRequest strReq = new StringRequest(Request.Method.POST, routing.forgot_password,
                response -> {
                Log.v("forgotPassword", response);
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean("success")) {
                        // On success the snackbar text is the resource message with the submitted
                        // address appended.
                        Snackbar.make(v, getString(R.string.msg_resetpasskirim)+email, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(v, obj.getString("message"), Snackbar.LENGTH_LONG).show();
                    }
                    hideProgressDialog();
                }catch(JSONException e){
                    // A reply that is not JSON or lacks success/message only closes the dialog,
                    // with no message to the user.
                    e.printStackTrace();
                    hideProgressDialog();
                }
            }, volleyError -> {
                // A toast appears only for network, server, parse or timeout errors. Other
                // VolleyError types just close the dialog.
                hideProgressDialog();
                if (volleyError instanceof NetworkError || volleyError instanceof ServerError ||
                        volleyError instanceof ParseError || volleyError instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The same four fields go to both routes. Only the URL differs between the two
                // requests.
                params.put("email", email);
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        // Adding request to request queue
        httpRequest.addQueue(strReq);
    }

    public void resendEmail(final String email, View v) {
        showProgressDialog(getString(R.string.msg_authenticating));
        // Same request shape as forgotPassword, sent to the activation-link route.
        StringRequest strReq = new StringRequest(Request.Method.POST, routing.resendActivationLink,
                response -> {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean("success")) {
                        // On success two notices appear: a custom toast with fixed text plus the
                        // fragment's email field, and a snackbar built from a string resource. The
                        // field holds the same value passed in, since validasi set it just before.
                        new CustomToast().Show_Toast_Success(requireContext(), v, "Link aktivasi sudah dikirim ke "+this.email);
                        Snackbar.make(v, getString(R.string.msg_kirimaktivasi)+email, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(v, obj.getString("message"), Snackbar.LENGTH_LONG).show();
                    }
                    hideProgressDialog();
                }catch(JSONException e){
                    e.printStackTrace();
                    // As in forgotPassword, an unreadable reply closes the dialog without telling
                    // the user.
                    hideProgressDialog();
                }
            }, volleyError -> {
                hideProgressDialog();
                if (volleyError instanceof NetworkError || volleyError instanceof ServerError ||
                        volleyError instanceof ParseError || volleyError instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        // Adding request to request queue
        httpRequest.addQueue(strReq);
    }
}
