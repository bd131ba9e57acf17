/*
 * A splash screen that zooms the logo in, waits 3000 ms, then posts to the getBerita route with
 * jenis_post "4" to decide what comes next. If the reply succeeds, has items and its
 * isAllowSlideshow value reads "1", each item becomes a SliderItem in a list handed to
 * Slideshow_Fragment, which replaces this fragment. Otherwise LoginActivity.checkDevice() takes
 * over, so the host must be a LoginActivity. The handler and strReq fields let onDestroyView
 * cancel the pending wait and the request in flight.
 */
package id.ralterel.eb.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;

import id.ralterel.eb.R;
import id.ralterel.eb.activity.LoginActivity;
import id.ralterel.eb.helpers.SliderItem;
import id.ralterel.eb.helpers.ValidateObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash_Fragment extends BaseFragment {
    View rootView;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    final Handler handler = new Handler();
    /**
     * Kept as a field only so onDestroyView can cancel it. It stays null until getListSlider runs.
     */
    StringRequest strReq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_splashscreen, container, false);
        rootView.findViewById(R.id.ivLogo).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in));
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The request starts 3000 ms after the view is created. Destroying the view cancels both
        // the wait and the request.
        handler.postDelayed(this::getListSlider, 3000);
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending callback on this handler, including the delayed
        // getListSlider.
        handler.removeCallbacksAndMessages(null);
        if (strReq != null) strReq.cancel();
        super.onDestroyView();
    }

    public void getListSlider() {
        showProgressDialog(getString(R.string.msg_pleasewait));

        // Volley calls the listeners below when the reply arrives. The dialog shown above stays
        // until one of them hides it.
        strReq = new StringRequest(Request.Method.POST, routing.getBerita,
                response -> {
                Log.v("getBerita", response);
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean("success")) {
                        JSONArray jsArray = obj.getJSONArray("data");
                        // An empty data array, or any isAllowSlideshow value other than "1", skips
                        // the slideshow and goes to checkDevice.
                        if(jsArray.length()>0 && ValidateObject.nullString(obj, "isAllowSlideshow").equals("1")){
                            ArrayList<SliderItem> list = new ArrayList<>();
                            for (int i = 0; i < jsArray.length(); i++) {
                                JSONObject slide = jsArray.getJSONObject(i);

                                // A missing "judul" or "image_url" in any item throws
                                // JSONException. The catch then closes the dialog and goes on to
                                // checkDevice() without the slideshow.
                                String judulSlide = slide.getString("judul");
                                String linkSlide = slide.getString("image_url");

                                SliderItem item = new SliderItem();
                                item.setDescription(judulSlide);
                                item.setImageUrl(linkSlide);

                                list.add(item);
                            }

                            // The list travels under the "TipeData" key, which Slideshow_Fragment
                            // is expected to read.
                            Slideshow_Fragment slideshow = new Slideshow_Fragment();
                                               Bundle args = new Bundle();
                                               args.putSerializable("TipeData", list);
                                               slideshow.setArguments(args);
                            // commitAllowingStateLoss lets the swap go through even if the reply
                            // arrives after state has been saved.
                            fragmentManager.beginTransaction()
                                    .replace(R.id.frameContainer, slideshow, Slideshow_Fragment.class.getSimpleName())
                                    .commitAllowingStateLoss();
                        }else {
                            ((LoginActivity) requireActivity()).checkDevice();
                        }
                    } else {
                        ((LoginActivity) requireActivity()).checkDevice();
                    }
                    // Runs after the swap or the checkDevice call, so the dialog closes on every
                    // path that parsed the reply.
                    hideProgressDialog();
                }catch(JSONException e){
                    e.printStackTrace();
                    hideProgressDialog();
                    ((LoginActivity) requireActivity()).checkDevice();
                }
            }, volleyError -> {
                // On these errors the dialog closes and a toast shows. This listener does not call
                // checkDevice, so the flow does not move past the splash from here.
                hideProgressDialog();
                if (volleyError instanceof NetworkError || volleyError instanceof ServerError ||
                        volleyError instanceof ParseError || volleyError instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("device_id", devicePreferences.getDeviceID());
                params.put("user_id", loginPreferences.getString("user_id"));
                // The request also carries the device id, the logged-in user's id from
                // loginPreferences, and the current time formatted by localization.
                params.put("jenis_post", "4");
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                return params;
            }
        };
        // Adding request to request queue
        httpRequest.addQueue(strReq);
    }
}
