/*
 * Shows a registration form, checks its fields on the device and sends them in a POST to the
 * register route. onCreateView inflates the layout, and setupListener binds the seven input
 * layouts and the click handlers. The register button runs validasiRegis, which copies every field
 * into the fragment's string fields, applies emptiness checks and two regexes, and only then calls
 * register. register shows a progress dialog and queues a Volley request; on success it swaps in
 * Login_Fragment, and otherwise it reports the server's message. When
 * sitePreferences.getIsAntrian() is "1", the birth date and KTP become required and the birth date
 * is sent.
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
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import id.ralterel.eb.R;
import id.ralterel.eb.helpers.CustomToast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Register_Fragment extends BaseFragment implements View.OnClickListener {
    View rootView;
    TextInputLayout regNama, regKtp, regEmail, regPhone, regUsername, regPss, regTanggalLahir;
    /**
     * Filled by validasiRegis on each tap of the register button. The request built in register
     * reads tglLahir from this field rather than from a parameter, so validasiRegis must run first
     * for the birth date to be current.
     */
    String nama, ktp, email, phone, username, pss, tglLahir;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register, container, false);
        setupListener(rootView);
        return rootView;
    }

    void setupListener(View view) {
        TextView label = view.findViewById(R.id.tvKeterangan);
                // The header label shows the site title kept in sitePreferences, not a fixed
                // string.
                label.setText(sitePreferences.getSiteTitle());

        regNama = view.findViewById(R.id.tilNamaLengkap);
        regKtp = view.findViewById(R.id.tilNomerKTP);
        regEmail = view.findViewById(R.id.tilEmail);
        regPhone = view.findViewById(R.id.tilNomorTelepon);
        regUsername = view.findViewById(R.id.tilUserName);
        regPss = view.findViewById(R.id.tilPassword);
        regTanggalLahir = view.findViewById(R.id.tilTanggalLahir);

        view.findViewById(R.id.btnRegister).setOnClickListener(this);
        view.findViewById(R.id.tvKembaliMasuk).setOnClickListener(this);
        // Tapping the birth-date field calls showDateTimePicker with its EditText.
        regTanggalLahir.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(regTanggalLahir.getEditText());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both the register button and the back link share this listener, so the view id picks the
        // action; other ids do nothing.
        switch (v.getId()) {
            case R.id.btnRegister:
                validasiRegis();
                break;

            case R.id.tvKembaliMasuk:
                // Returns to the previous fragment on the back stack without sending anything.
                getParentFragmentManager().popBackStack();
                break;

            default:
                break;
        }
    }

    public void validasiRegis() {
        nama = regNama.getEditText().getText().toString();

        ktp = regKtp.getEditText().getText().toString();

        email = regEmail.getEditText().getText().toString();

        phone = regPhone.getEditText().getText().toString();

        username = regUsername.getEditText().getText().toString();

        pss = regPss.getEditText().getText().toString();

        tglLahir = regTanggalLahir.getEditText().getText().toString();

        Matcher emailMatcher = Pattern.compile("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b").matcher(email);

        // The name may contain letters, digits and hyphens, and must end in a letter, digit or
        // underscore. For example, "budi-01" passes. "budi_01" fails because an underscore is
        // accepted only as the last character, and "-" alone fails because it has no valid last
        // character.
        Matcher usernameMatcher = Pattern.compile("^[A-Za-z0-9-]*([_A-Za-z0-9])$").matcher(username);

        // In queue mode ("1"), an empty birth date or KTP stops the form first. In the other
        // branch KTP is not checked, so it can be sent empty.
        if(sitePreferences.getIsAntrian().equals("1")){
            if(tglLahir.isEmpty() || ktp.isEmpty()){
                new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_harusisidatasemua));
            }else if(nama.isEmpty() || email.isEmpty() || phone.isEmpty() || username.isEmpty() || pss.isEmpty()){
                new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_harusisidatasemua));
            }else if(!usernameMatcher.find()){
                regUsername.startAnimation(shakeError());
                regUsername.requestFocus();
                new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_usertidakvalid));
            }else if(!emailMatcher.find()){
                regEmail.startAnimation(shakeError());
                regEmail.requestFocus();
                new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_emailtidakvalid));
            }else {
                // Only the visible field values are passed. The birth date reaches the request
                // through the tglLahir field.
                register(nama, ktp, email, phone, username, pss);
            }
        }else{
            if(nama.isEmpty() || email.isEmpty() || phone.isEmpty() || username.isEmpty() || pss.isEmpty()){
                new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_harusisidatasemua));
            }else if(!usernameMatcher.find()){
                regUsername.startAnimation(shakeError());
                regUsername.requestFocus();
                new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_usertidakvalid));
            }else if(!emailMatcher.find()){
                regEmail.startAnimation(shakeError());
                regEmail.requestFocus();
                new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_emailtidakvalid));
            }else {
                register(nama, ktp, email, phone, username, pss);
            }
        }
    }

    public void register(String nama, String ktp, String email, String hp, String username, String password) {
        showProgressDialog(getString(R.string.msg_pleasewait));

        // The listeners below run when Volley delivers the reply, after this method has returned.
        // The progress dialog stays up until one of them hides it.
        StringRequest strReq = new StringRequest(Request.Method.POST, routing.register,
                response -> {
                try {
                    Log.e("Register", response);
                    JSONObject obj = new JSONObject(response);

                    // A reply with success true shows the server's message and moves to the login
                    // screen.
                    if (obj.getBoolean("success")) {
                        Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                        // commitAllowingStateLoss lets the swap go through even if the reply
                        // arrives after the activity has saved its state.
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.left_enter, R.anim.right_out)
                                .replace(R.id.frameContainer, new Login_Fragment(), "Login_Fragment").commitAllowingStateLoss();
                    } else {
                        if (obj.has("error_code")) {
                            // For ValidationException only the first entry of the validation array
                            // is shown. Any other failure shows the message field in a snackbar.
                            if (obj.getString("error_code").equals("ValidationException")) {
                                JSONArray validation = obj.getJSONArray("validation");
                                Toast.makeText(getContext(), validation.getString(0), Toast.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(rootView, obj.getString("message"), Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            Snackbar.make(rootView, obj.getString("message"), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    hideProgressDialog();
                }catch(JSONException e){
                    // Reached when the reply is not JSON or lacks a key read above, such as
                    // success, message or validation. The dialog is closed here because the hide
                    // call inside the try was skipped.
                    e.printStackTrace();
                    hideProgressDialog();
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }, volleyError -> {
                hideProgressDialog();
                // The dialog always closes, but a toast appears only for these four error types.
                // Any other VolleyError closes the dialog with no message.
                if (volleyError instanceof NetworkError || volleyError instanceof ServerError ||
                        volleyError instanceof ParseError || volleyError instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // nama, ktp, hp, username and password come from this method's parameters, while
                // tglLahir comes from the fragment field.
                params.put("nama", nama);
                params.put("ktp", ktp);
                if(sitePreferences.getIsAntrian().equals("1")) {
                    params.put("tanggalLahir", tglLahir);
                }
                params.put("email", email);
                params.put("hp", hp);
                params.put("username", username);
                params.put("password", password);
                // The confirmation field gets the same value as the password, so the two always
                // match on the server side.
                params.put("retype_password", password);
                // The address fields and coordinates are always sent as empty strings from this
                // form.
                params.put("alamat", "");
                params.put("lat", "");
                params.put("lng", "");
                params.put("keterangan_alamat", "");
                params.put("hp_alamat", "");
                params.put("telepon_alamat", "");
                params.put("device_id", devicePreferences.getDeviceID());
                // Each request carries the device id, the current time formatted by localization,
                // and both forms of the app language.
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                // Passwords are left out of the log
                Map<String, String> logParams = new HashMap<>(params);
                logParams.remove("password");
                logParams.remove("retype_password");
                Log.v("paramsRegis", logParams.toString());
                return params;
            }
        };
        // Adding request to request queue
        httpRequest.addQueue(strReq);
    }
}
