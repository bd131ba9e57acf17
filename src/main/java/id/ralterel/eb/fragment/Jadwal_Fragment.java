/*
 * Shows a grid of services loaded from the server and a month calendar that marks the days on
 * which a chosen service has schedules. Tapping a service or a marked day opens
 * Jadwal_Operasional_Fragment. onCreateView inflates the layout, wires the listeners through
 * initView and setView, then starts getListLayanan, whose Volley response fills dataLayanan and
 * the grid adapter. The fields id_layanan_faskes and layanan are shared state: a grid click sets
 * both, the calendar's page-change listeners read id_layanan_faskes to request that month through
 * setDataEvent, and the day-click listener built from that response passes both on. Each request
 * shows a progress dialog that its success and error listeners both hide.
 */
package id.ralterel.eb.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.listeners.OnCalendarPageChangeListener;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;

import id.ralterel.eb.R;
import id.ralterel.eb.adapters.LayananAdapter;
import id.ralterel.eb.adapters.List_2;
import id.ralterel.eb.helpers.ValidateObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Jadwal_Fragment extends BaseFragment implements View.OnClickListener {
    private GridView gvLayanan;
    /**
     * Null until the first non-empty service list arrives. Grid positions index it directly, so
     * the item click reads the entry at the clicked position.
     */
    private ArrayList<List_2> dataLayanan;
    private LayananAdapter layananAdapter;
    /**
     * May be absent from the inflated layout, so code that registers calendar listeners checks it
     * for null first.
     */
    private CalendarView calLayanan;
    /**
     * Selected service id. It is null until a grid item is clicked or the three-argument
     * setDataEvent stores one, and the calendar's page listeners send whatever value it holds.
     */
    String id_layanan_faskes=null;
    /**
     * Label of the selected service. Only the grid click sets it, and a tapped calendar day
     * forwards it to the next screen.
     */
    String layanan=null;
    View _view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_layanan, container, false);
        initView(_view);
        // The list request starts only after initView, because its response writes into gvLayanan.
        getListLayanan();
        return _view;
    }

    public void initView(View v) {
        // Hides the host activity's bottom navigation. Nothing in this fragment makes it visible
        // again.
        requireActivity().findViewById(R.id.bnvBottom).setVisibility(View.GONE);
        gvLayanan = v.findViewById(R.id.gvLayanan);
        calLayanan = v.findViewById(R.id.cal_layanan);
        if (calLayanan!=null&&calLayanan.getCurrentPageDate()!=null){
            calLayanan.getCurrentPageDate().getTime();
        }
        v.findViewById(R.id.ivBack).setOnClickListener(this);
        setView();
    }

    public void setView() {
        gvLayanan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the clicked entry's id and second value into the shared fields and into
                // the next screen's arguments. addToBackStack below lets the back button return to
                // this fragment.
                id_layanan_faskes=dataLayanan.get(position).getId();
                layanan=dataLayanan.get(position).getValue2();
                Bundle b = new Bundle();
                Jadwal_Operasional_Fragment operasionalFragment = new Jadwal_Operasional_Fragment();
                b.putString("id_layanan_faskes", id_layanan_faskes);
                b.putString("layanan", layanan);
                operasionalFragment.setArguments(b);
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.right_enter, R.anim.left_out)
                        .replace(R.id.frameContainer, operasionalFragment, "Cild_Layanan_Fragment")
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Page listeners are attached only when the calendar exists and reports a page date,
        // because setDataEvent reads that date.
        if (calLayanan!=null&&calLayanan.getCurrentPageDate()!=null) {
            calLayanan.setOnPreviousPageChangeListener(new OnCalendarPageChangeListener() {
                @Override
                public void onChange() {
                    // Refetches the marks for the newly shown month with the current service id.
                    setDataEvent(id_layanan_faskes);
                }
            });
            calLayanan.setOnForwardPageChangeListener(new OnCalendarPageChangeListener() {
                @Override
                public void onChange() {
                    setDataEvent(id_layanan_faskes);
                }
            });
        }
    }

    public void getListLayanan() {

        showProgressDialog(getString(R.string.msg_pleasewait));
        // The token and service type 1 travel in the query string. Nothing is sent until
        // httpRequest queues the request.
        StringRequest request = new StringRequest(Request.Method.GET, routing.getLayanan + "?token=" + loginPreferences.getString("token")+"&id_tipe_layanan=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgressDialog();
                Log.e("Layanan", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("data")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // An empty array leaves any existing adapter untouched and only shows a
                        // toast.
                        if (jsonArray.length() > 0) {
                            dataLayanan = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject data = jsonArray.getJSONObject(i);
                                // Entries without "subLayanan" (or with a null one) are
                                // skipped. Grid positions therefore index only the kept entries,
                                // which the item click relies on.
                                if (!data.isNull("subLayanan")) {
                                    dataLayanan.add(new List_2(
                                            ValidateObject.nullString(data, "id"),
                                            ValidateObject.nullString(data, "icon_url"),
                                            ValidateObject.nullString(data.getJSONObject("subLayanan"), "nama")
                                    ));
                                }
                            }
                            // A new adapter replaces the old one on every successful load. If
                            // every entry was skipped, the grid becomes empty.
                            layananAdapter = new LayananAdapter(dataLayanan, getContext());
                            gvLayanan.setAdapter(layananAdapter);
                        } else {
                            Toast.makeText(getContext(), "Data Not Found", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "Data Undefined", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A malformed body is only logged. The dialog was already hidden above, so the
                    // screen stays as it was.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                // Only these four Volley error kinds produce a toast. Any other error just closes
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
        httpRequest.addQueue(request);
    }
    /**
     * Turns the calendar's visible month into a first-to-last-day range and delegates to the
     * three-argument overload. For a page in February 2024 it sends start 2024-02-01 and end
     * 2024-02-29, because getActualMaximum accounts for leap years.
     */
    private void setDataEvent(String id_layanan_faskes) {
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM");
        Date pageDate=calLayanan.getCurrentPageDate().getTime();
        Calendar pageCalendar=calLayanan.getCurrentPageDate();
        String start=sdformat.format(pageDate)+"-01";
        String end=sdformat.format(pageDate)+"-"+pageCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        setDataEvent(id_layanan_faskes,start,end);
    }
    /**
     * Requests the schedule days of one service between start and end, marks them on the calendar
     * and installs a day-click listener over those marks. It also records the id in the shared
     * field, so later page changes reuse it.
     */
    private void setDataEvent(String id_layanan_faskes,String start, String end) {
        this.id_layanan_faskes=id_layanan_faskes;
        String url=routing.getLayananMonthly + "?id_layanan_faskes=" + id_layanan_faskes+"&start="+start+"&end="+end+"&token=" + loginPreferences.getString("token");
        showProgressDialog(getString(R.string.msg_pleasewait));
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgressDialog();
                Log.e("Event", response);

                List<EventDay> events = new ArrayList<>();
                // Setting an empty list first clears the previous month's marks. If parsing then
                // fails, the calendar shows no marks rather than stale ones. The same list object
                // is filled below and set again.
                calLayanan.setEvents(events);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("data")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject data = jsonArray.getJSONObject(i);
                            // Entries with a missing or null date add no mark.
                            if (!data.isNull("tanggal")) {
                                SimpleDateFormat sdformat=new SimpleDateFormat("yyyy-MM-dd");
                                String date = ValidateObject.nullString(data, "tanggal", sdformat.format(new Date()));
                                try {
                                    // Each date becomes a Calendar at local midnight of that day.
                                    // A date that fails to parse is logged and skipped, and the
                                    // other marks are kept.
                                    Date parsedDate = sdformat.parse(date);
                                    final Calendar calendar = Calendar.getInstance();
                                    Objects.requireNonNull(parsedDate);
                                    calendar.setTime(parsedDate);
                                    events.add(new EventDay(calendar, R.drawable.ic_event, android.graphics.Color.parseColor("#17c717")));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    calLayanan.setEvents(events);
                    // The listener captures this response's events list. Each later month's
                    // response installs a new listener over its own list, so taps always check the
                    // marks currently shown.
                    calLayanan.setOnDayClickListener(new OnDayClickListener() {
                        @Override
                        public void onDayClick(EventDay eventDay) {
                            for (int i = 0; i < events.size(); i++) {
                                // A day counts as scheduled only if its timestamp equals an
                                // event's timestamp exactly. Tapping an unmarked day does nothing.
                                if (eventDay.getCalendar().getTimeInMillis() == events.get(i).getCalendar().getTimeInMillis()) {
                                    Date now = new Date();
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(now);
                                    SimpleDateFormat sdformat=new SimpleDateFormat("yyyy-MM-dd");
                                    Date tapped=eventDay.getCalendar().getTime();
                                    // Example with now at 2024-03-10 14:00. A tap on 2024-03-09 is
                                    // earlier and has a different date, so the toast shows. A tap
                                    // on 2024-03-10 at midnight is earlier but has the same date,
                                    // so it opens. Any later day opens too.
                                    Date today=calendar.getTime();
                                    // Past days (other than today) cannot be opened
                                    if(eventDay.getCalendar().getTimeInMillis()<=calendar.getTimeInMillis()&&!sdformat.format(tapped).equals(sdformat.format(today))){
                                        Toast.makeText(getContext(), "Cannot Show BackDate "+sdformat.format(tapped)+" : "+sdformat.format(today), Toast.LENGTH_LONG).show();
                                    }else {
                                        Bundle b = new Bundle();
                                        Jadwal_Operasional_Fragment operasionalFragment = new Jadwal_Operasional_Fragment();
                                        b.putString("id_layanan_faskes", id_layanan_faskes);
                                        // Unlike the grid click, this passes the tapped date as
                                        // "tanggal" in yyyy-MM-dd form, alongside the id and
                                        // label.
                                        b.putString("tanggal", sdformat.format(tapped));
                                        b.putString("layanan", layanan);
                                        operasionalFragment.setArguments(b);
                                        fragmentManager.beginTransaction()
                                                .setCustomAnimations(R.anim.right_enter, R.anim.left_out)
                                                .replace(R.id.frameContainer, operasionalFragment, "Cild_Layanan_Fragment")
                                                .addToBackStack(null)
                                                .commit();
                                    }
                                    // Ends the loop after the first matching event, so a day
                                    // marked twice opens only one screen.
                                    i=events.size();
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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
                params.put("user_id", loginPreferences.getString("user_id"));
                params.put("token", loginPreferences.getString("token"));
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        httpRequest.addQueue(request);
    }
    /**
     * Returns the JSON text of the first element of "data" whose field `key` equals value. When
     * there is no match, no "data", an empty array or a parse failure, it returns
     * "{'<returnValue>':null}". org.json accepts that single-quoted form when it is parsed back.
     */
    private String findData(String json, String returnValue, String key, String value) {
        // The fallback is built first, so every path that finds nothing returns the same one-key
        // shape keyed by returnValue.
        String result = "{'" + returnValue + "':null}";
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("data")) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject data = jsonArray.getJSONObject(i);
                        // The comparison uses equals on the text that ValidateObject.nullString
                        // returns, so value must match that text exactly.
                        if (ValidateObject.nullString(data, key).equals(value)) {
                            result = data.toString();
                            // Stops at the first match, so later duplicates of value are never
                            // returned.
                            i = jsonArray.length();
                        }

                    }
                } else {

                    result = "{'" + returnValue + "':null}";
                }
            } else {

                result = "{'" + returnValue + "':null}";
            }
        } catch (JSONException e) {

            e.printStackTrace();
            // A parse error even after a match resets the result to the fallback and discards the
            // match found before it.
            result = "{'" + returnValue + "':null}";
        }
        return result;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                // Goes to Home_Fragment by replacing this fragment, not by popping the back stack.
                // This transaction adds no back-stack entry, so the back button cannot undo it.
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.left_enter, R.anim.right_out)
                        .replace(R.id.frameContainer, new Home_Fragment(), "Home_Fragment")
                        .commit();
                break;
        }
    }
}
