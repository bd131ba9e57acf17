/*
 * Shows the operating schedule of one health service and lets the signed-in user register for a
 * slot. onCreateView reads the service id and date from the arguments, with tomorrow as the
 * default date, and then queues three requests: the staff slots for that date (getListPetugas),
 * the days in that month that have schedules (setDataEvent), and the user's insurance documents
 * (getAsuransi). Tapping an event day on customCalendar reloads the slot grid. A "daftarAntrian"
 * broadcast from the grid opens modalDaftarLayanan. Choosing BPJS there chains getPasienRujukan
 * into getPasienRujukanRs to fill the referral number, and submitPendaftaran posts the form and
 * swaps the same shared dialog to modalNoPendaftaran. The fields tanggal, id_layanan_faskes,
 * penjamin, jamMulai and jamSelesai carry state between these steps, and isBPJS must be set by
 * getAsuransi before BPJS can be chosen.
 */
package id.ralterel.eb.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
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
import com.applandeo.materialcalendarview.exceptions.OutOfDateRangeException;
import com.applandeo.materialcalendarview.listeners.OnCalendarPageChangeListener;
import com.google.android.material.snackbar.Snackbar;

import androidx.core.content.ContextCompat;

import id.ralterel.eb.R;
import id.ralterel.eb.adapters.List_2;
import id.ralterel.eb.adapters.OperasionalAdapter;
import id.ralterel.eb.helpers.DateUtil;
import id.ralterel.eb.helpers.ToastMessage;
import id.ralterel.eb.helpers.ValidateObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.naishadhparmar.zcustomcalendar.CustomCalendar;
import org.naishadhparmar.zcustomcalendar.OnDateSelectedListener;
import org.naishadhparmar.zcustomcalendar.OnNavigationButtonClickedListener;
import org.naishadhparmar.zcustomcalendar.Property;

/**
 * Acts as the click listener for the back button and as the previous/next navigation listener for
 * customCalendar.
 */
public class Jadwal_Operasional_Fragment extends BaseFragment implements View.OnClickListener, OnNavigationButtonClickedListener {
    /**
     * Kept so that getListPetugas can set the title long after onCreateView has returned.
     */
    View rootView;
    /**
     * Comes from the arguments and is overwritten by every setDataEvent(id, start, end) call.
     * Paging, date taps and submit all read it.
     */
    String id_layanan_faskes = null;
    /**
     * Set by the broadcast receiver from the chosen grid item and sent only in submitPendaftaran.
     */
    String id_operasional_layanan;
    /**
     * Selected date as "yyyy-MM-dd". It is written by onCreateView and by each getListPetugas
     * call. It is read by the receiver, by the paging reload and as tanggal_periksa in the submit
     * form.
     */
    String tanggal = null;
    String layanan = null;
    /**
     * Tomorrow as "yyyy-MM-dd". onNavigationButtonClicked uses it as the start date when the user
     * pages back to the current month.
     */
    String datenow = null;
    /**
     * Retry counter for empty "data" arrays in getListPetugas. It resets to 0 only when a
     * non-empty array arrives.
     */
    int findPetugas = 0;

    /**
     * jamMulai and jamSelesai are the two halves of the broadcast "jam_operasional" split on "-".
     * For example, "08:00-12:00" gives "08:00" and "12:00", while "08:00 - 12:00" keeps the
     * spaces, giving "08:00 " and " 12:00".
     */
    String jamMulai;
    String jamSelesai;

    /**
     * Becomes true only when getAsuransi finds a BPJS document. The rbBPJS click handler checks it
     * before any referral lookup.
     */
    Boolean isBPJS = false;

    /**
     * findRujukan and findRujukanRs count retries after a "data": null reply from the two referral
     * lookups. Each resets to 0 when data arrives.
     */
    int findRujukan = 0;
    int findRujukanRs = 0;

    /**
     * calendarView holds the selected date, the event icons and the page-change listeners.
     * customCalendar shows per-day descriptors and receives date taps.
     */
    private CalendarView calendarView;
    private CustomCalendar customCalendar;
    private OperasionalAdapter operasionalAdapter;
    private ArrayList<List_2> dataOperasional;
    private GridView gvOperasional;
    private String keluhan;
    private String no_rujukan;
    private String no_bpjs;
    /**
     * "1" is male and "2" is female, as set by the rbPria and rbWanita handlers. setView overrides
     * it from the login preferences when they hold a value.
     */
    private String jenis_kelamin = "2";
    private String tgl_lahir = "";
    private String penjamin = "U"; //B -> BPJS, U -> Umum
    private String jam_operasional;
    /**
     * Maps a day of the month to "event" or "now". These strings must match keys registered in
     * mapDescToProp in initView. It is rebuilt on each monthly response.
     */
    HashMap<Integer, Object> mapDateToDesc;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_layanan_operasional, container, false);
        // Must run before calendarView.setDate below, because initView is what assigns
        // calendarView.
        initView(rootView);
        // Without both "id_layanan_faskes" and "layanan", nothing is requested, and tanggal and
        // id_layanan_faskes stay null.
        if (getArguments() != null) {
            if (getArguments().containsKey("id_layanan_faskes") && getArguments().containsKey("layanan")) {
                id_layanan_faskes = getArguments().getString("id_layanan_faskes");
                layanan = getArguments().getString("layanan");

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                datenow = simpleDateFormat.format(DateUtil.addDays(new Date(), 1));
                if (!getArguments().containsKey("tanggal")) {
                    // Defaults to tomorrow, the earliest date the date-tap listener in
                    // setDataEvent accepts.
                    tanggal = datenow;
                } else tanggal = getArguments().getString("tanggal");
                // A parse failure or an out-of-range date leaves calendarView on its default page,
                // and loading continues anyway.
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(simpleDateFormat.parse(tanggal));
                    calendarView.setDate(calendar);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (OutOfDateRangeException e) {
                    e.printStackTrace();
                }
                // The three requests are queued independently, each showing and hiding the shared
                // progress dialog. Their responses may arrive in any order.
                getListPetugas(id_layanan_faskes, tanggal);
                setDataEvent(id_layanan_faskes, tanggal);
                getAsuransi();
            }
        }
        // The receiver opens the registration dialog for the schedule picked in the list. It must
        // be unregistered in onDestroyView, because it holds this fragment and each new view
        // registers it again.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "daftarAntrian":
                        // A missing time or one without "-" ends handling before any dialog opens.
                        // This guarantees that jamParts[1] exists below.
                        String jamOperasional = intent.getStringExtra("jam_operasional");
                        if (jamOperasional == null) {
                            break;
                        }
                        String[] jamParts = jamOperasional.split("-");
                        if (jamParts.length < 2) {
                            break;
                        }
                        modalDaftarLayanan(
                                tanggal,
                                getArguments().getString("layanan"),
                                intent.getStringExtra("petugas"),
                                jamOperasional
                        );
                        // These are assigned after the dialog is built. That is enough, because
                        // only submitPendaftaran reads them, after the user taps the register
                        // button.
                        id_operasional_layanan = intent.getStringExtra("id_operasional_layanan");
                        jamMulai = jamParts[0];
                        jamSelesai = jamParts[1];
                        break;
                }
            }
        };
        // The case label above is a literal, so the receiver acts only when app.daftarAntrian
        // holds that same text. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        IntentFilter filter = new IntentFilter(app.daftarAntrian);
        ContextCompat.registerReceiver(getContext(), broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        return rootView;
    }

    /**
     * Binds the views, gives customCalendar one layout template per day descriptor, and installs
     * the paging listeners through setView.
     */
    public void initView(View view) {
        gvOperasional = view.findViewById(R.id.gvJadwalOperasional);
        calendarView = view.findViewById(R.id.cal_layanan);
        customCalendar = view.findViewById(R.id.cal_layanan2);
        view.findViewById(R.id.ivBack).setOnClickListener(this);

        // Each Property supplies the day-cell layout and its date TextView for one descriptor. All
        // three share the same text view id inside their own layouts.
        final Property now = new Property();
        final Property event = new Property();
        final Property normal = new Property();

//layouts
        normal.layoutResource = R.layout.cal_default;
        now.layoutResource = R.layout.cal_now;
        event.layoutResource = R.layout.cal_event;

//views
        normal.dateTextViewResource = R.id.default_datetextview;
        now.dateTextViewResource = R.id.default_datetextview;
        event.dateTextViewResource = R.id.default_datetextview;

//dynamic views
        final HashMap<Object, Property> mapDescToProp = new HashMap<>();
        mapDescToProp.put("event", event);
        mapDescToProp.put("now", now);
        mapDescToProp.put("default", normal);

        customCalendar.setMapDescToProp(mapDescToProp);
        // Both arrow buttons go to onNavigationButtonClicked, which starts a fresh monthly
        // request.
        customCalendar.setOnNavigationButtonClickedListener(CustomCalendar.PREVIOUS, this);
        customCalendar.setOnNavigationButtonClickedListener(CustomCalendar.NEXT, this);
        setView();
    }

    public void setView() {
        // Paging calendarView reloads event days for the month now shown. On tanggal's month the
        // start date stays the stored tanggal.
        calendarView.setOnPreviousPageChangeListener(new OnCalendarPageChangeListener() {
            @Override
            public void onChange() {
                setDataEvent(id_layanan_faskes);
            }
        });
        calendarView.setOnForwardPageChangeListener(new OnCalendarPageChangeListener() {
            @Override
            public void onChange() {
                setDataEvent(id_layanan_faskes);
            }
        });

        // The keys "jenis_kelamin"/"tgl_lahir" are read first and "jenisKelamin"/"tanggalLahir"
        // second. When both are filled, the second pair wins. An empty string keeps the current
        // value.
        if (!loginPreferences.getString("jenis_kelamin").equals("")) {
            jenis_kelamin = loginPreferences.getString("jenis_kelamin");
        }
        if (!loginPreferences.getString("tgl_lahir").equals("")) {
            tgl_lahir = loginPreferences.getString("tgl_lahir");
        }

        if (!loginPreferences.getString("jenisKelamin").equals("")) {
            jenis_kelamin = loginPreferences.getString("jenisKelamin");
        }
        if (!loginPreferences.getString("tanggalLahir").equals("")) {
            tgl_lahir = loginPreferences.getString("tanggalLahir");
        }
    }

    /**
     * Compares the year and zero-based month of today and of the new page, joined by a dash. The
     * current month reloads from datenow, so days before tomorrow are not requested. Any other
     * month starts on day "01" with a one-based, unpadded month, e.g. March gives "<year>-3-01".
     * maps[0] stays empty and maps[1] is not filled. The day descriptors reach customCalendar
     * later through setDate in the monthly response.
     */
    @Override
    public Map<Integer, Object>[] onNavigationButtonClicked(int whichButton, Calendar newMonth) {
        Map<Integer, Object>[] maps = new HashMap[2];
        maps[0] = new HashMap<>();
        Calendar cal = Calendar.getInstance();
        String today = cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH);
        String selected = newMonth.get(Calendar.YEAR) + "-" + newMonth.get(Calendar.MONTH);
        if (selected.equals(today)) {
            setDataEvent(id_layanan_faskes, datenow);
        } else {
            setDataEvent(id_layanan_faskes, newMonth.get(Calendar.YEAR) + "-" + (newMonth.get(Calendar.MONTH) + 1) + "-" + "01");
        }
        return maps;
    }

    /**
     * Sets the title to the service name plus the date in "dd MMMM yyyy" form, stores the date,
     * and requests that date's slots. The response either rebuilds the grid, retries, or explains
     * the empty result in a toast.
     */
    public void getListPetugas(final String id_layanan_faskes, final String tanggal) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
        try {
            Date date = simpleDateFormat.parse(tanggal);
            ((TextView) rootView.findViewById(R.id.title_layanan)).setText(getArguments().getString("layanan") + ", " + dateFormat.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Stored even if the title parse failed. The receiver and submit then use this value as
        // the registration date.
        this.tanggal = tanggal;
        // Hidden again by both listeners below.
        showProgressDialog(getString(R.string.msg_pleasewait));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, routing.getLayananDetail + "?id_layanan_faskes=" + id_layanan_faskes + "&tanggal=" + tanggal + "&token=" + loginPreferences.getString("token"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();
                        Log.e("jadwal petugas", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                if (jsonObject.has("data")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    if (jsonArray.length() > 0) {
                                        // Reset on a non-empty array, so a later empty day gets
                                        // its own retries.
                                        findPetugas = 0;
                                        dataOperasional = new ArrayList<>();
                                        // id, nama and jam are reassigned for every kept entry.
                                        // The values from a skipped entry never reach the list.
                                        String id = null;
                                        String nama = null;
                                        String jam = null;

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject object = jsonArray.getJSONObject(i);
                                            // Entries without dokter.personil (or with a null one)
                                            // are skipped. The grid can therefore end up empty even
                                            // though the data array was not.
                                            if (!object.isNull("dokter")) {
                                                JSONObject dokter = object.getJSONObject("dokter");
                                                if (!dokter.isNull("personil")) {
                                                    JSONObject personil = dokter.getJSONObject("personil");
                                                    id = ValidateObject.nullString(object, "id");
                                                    nama = ValidateObject.nullString(personil, "nama");
                                                    // Shown as "start - end", for example "08:00 -
                                                    // 10:00".
                                                    jam = ValidateObject.nullString(object, "jam_mulai") + " - " + ValidateObject.nullString(object, "jam_selesai");
                                                    dataOperasional.add(new List_2(id, nama, jam));
                                                }
                                            }
                                        }
                                        // A new adapter replaces the whole grid. Slots from the
                                        // previously selected date are dropped.
                                        operasionalAdapter = new OperasionalAdapter(dataOperasional, getContext());
                                        gvOperasional.setAdapter(operasionalAdapter);
                                    } else {
                                        // Trace: replies 1 to 3 are empty with counter values 0, 1
                                        // and 2, so each triggers another request. Reply 4 sees 3
                                        // and shows the toast, and the counter ends at 4. Four
                                        // requests are sent before the toast appears.
                                        if (findPetugas < 3) {
                                            getListPetugas(id_layanan_faskes, tanggal);
                                        } else {
                                            Toast.makeText(getContext(), "Tidak ada jadwal pada tanggal " + tanggal, Toast.LENGTH_LONG).show();
                                        }
                                        findPetugas++;
                                    }
                                } else {
                                    // Success without a "data" key clears the grid and reports the
                                    // service as closed.
                                    dataOperasional = new ArrayList<>();
                                    operasionalAdapter = new OperasionalAdapter(dataOperasional, getContext());
                                    gvOperasional.setAdapter(operasionalAdapter);
                                    Toast.makeText(getContext(), "Layanan sedang tutup", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // "No Content" gets its own message. Any other failure shows the
                                // server message, or the closed-service text when there is none.
                                if (ValidateObject.nullString(jsonObject, "message").equals("No Content")) {
                                    ToastMessage.showLong(getContext(), "Tidak ada dokter yang bertugas");
                                } else {
                                    Toast.makeText(getContext(), ValidateObject.nullString(jsonObject, "message", "Layanan sedang tutup"), Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                // Other VolleyError types only hide the progress dialog, without a toast.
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
        httpRequest.addQueue(stringRequest);
    }

    /**
     * Requests events for the month on calendarView's current page, from the stored tanggal when
     * the page is tanggal's month and from its first day otherwise, to its last day. A 30-day page
     * gives end "yyyy-MM-30".
     */
    private void setDataEvent(String id_layanan_faskes) {
        // The month shown on calendarView, not tanggal, decides which month is requested.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
        Date date = calendarView.getCurrentPageDate().getTime();
        Calendar cal = calendarView.getCurrentPageDate();
        String month = simpleDateFormat.format(date);
        String finalTanggal = tanggal.startsWith(month) ? tanggal : month + "-01";
        setDataEvent(id_layanan_faskes, finalTanggal, month + "-" + cal.getActualMaximum(Calendar.DATE));
    }

    /**
     * Only the "yyyy-MM" prefix of the argument is parsed, so the day part does not affect the end
     * date. The argument is still sent unchanged as the start. For February of a leap year, the
     * end is "<year>-02-29". This parameter shadows the field tanggal and leaves it untouched. A
     * parse failure sends nothing.
     */
    private void setDataEvent(String id_layanan_faskes, String tanggal) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
        Date date;
        try {
            date = simpleDateFormat.parse(tanggal);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            setDataEvent(id_layanan_faskes, tanggal, simpleDateFormat.format(date) + "-" + cal.getActualMaximum(Calendar.DATE));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the days in [start, end] that have schedules. It then marks them on both calendars
     * and installs the date-tap handler that reloads slots for a chosen day. Both callers pass a
     * start and end in the same month.
     */
    private void setDataEvent(String id, String start, String end) {
        // Every monthly load rebinds the service id that paging and submit use afterwards.
        id_layanan_faskes = id;
        String url = routing.getLayananMonthly + "?id_layanan_faskes=" + id + "&start=" + start + "&end=" + end + "&token=" + loginPreferences.getString("token");
        showProgressDialog(getString(R.string.msg_pleasewait));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgressDialog();
                Log.e("Event", response);
                // Old icons are cleared before parsing. The same list object is filled below and
                // read by the date-tap handler.
                List<EventDay> events = new ArrayList<>();
                calendarView.setEvents(events);
                JSONArray jsonArray;
                mapDateToDesc = new HashMap<>();

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date;
                try {
                    // A start that does not parse as "yyyy-MM-dd" jumps to the ParseException
                    // catch, leaving the calendar empty and the previous tap handler in place.
                    date = simpleDateFormat.parse(start);
                    // starts at the requested date and moves to the last event date found
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("data")) {
                        jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // Entries with a null "tanggal" are skipped. Each kept day is keyed by
                            // its day of the month alone, which is enough because the requested
                            // range lies within one month.
                            if (!object.isNull("tanggal")) {
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                String eventDate = ValidateObject.nullString(object, "tanggal", format.format(new Date()));
                                Date cDate = null;
                                try {
                                    cDate = format.parse(eventDate);
                                    calendar = Calendar.getInstance();
                                    calendar.setTime(cDate);
                                    mapDateToDesc.put(calendar.get(Calendar.DATE), "event");
                                    events.add(new EventDay(calendar, R.drawable.ic_event, Color.parseColor("#17c717")));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // customCalendar opens on the month of the last event parsed, or on start's
                    // month when there are none.
                    calendarView.setEvents(events);
                    customCalendar.setDate(calendar, mapDateToDesc);
                    // The stored selection, not start, decides which day is marked "now".
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date tanggalDate = sdf.parse(tanggal);
                    Calendar selected = Calendar.getInstance();
                    selected.setTime(tanggalDate);
                    // Runs only when events exist and tanggal's month number equals the shown
                    // month. It rewrites every value to "event" and then marks the selected day
                    // "now" if it is an event day. Example: events on days 3, 10 and 17 with
                    // tanggal on day 10 give {3:event, 10:now, 17:event}. If tanggal's day has no
                    // event, no "now" entry appears.
                    if (mapDateToDesc.size() > 0)
                        if (selected.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
                            for (Object key : mapDateToDesc.keySet()) {
                                String day = String.valueOf(key);
                                mapDateToDesc.put(Integer.valueOf(day), "event");
                                if (selected.get(Calendar.DATE) == Integer.valueOf(day)) {
                                    mapDateToDesc.put(selected.get(Calendar.DATE), "now");
                                }
                            }
                            customCalendar.setDate(selected, mapDateToDesc);
                        }
                    // Replaced on each monthly load. It captures this load's events list and id.
                    customCalendar.setOnDateSelectedListener(new OnDateSelectedListener() {
                        @Override
                        public void onDateSelected(View view, Calendar selectedDate, Object desc) {
                            // Taps on days not in events find no match and do nothing. The first
                            // match ends the loop at the break.
                            for (int i = 0; i < events.size(); i++) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                String ev = sdf.format(events.get(i).getCalendar().getTime());
                                String date = sdf.format(selectedDate.getTime());
                                if (date.equals(ev)) {
                                    // Tomorrow is now plus one day, including the current time of
                                    // day. Tomorrow itself passes through the string match even
                                    // when the tapped time is earlier than that instant. Later
                                    // days pass through the millisecond comparison. Today and
                                    // earlier days get the toast.
                                    Date today = new Date();
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(today);
                                    c.add(Calendar.DATE, 1);
                                    Date tomorrow = c.getTime();
                                    long tomorrowMillis = c.getTimeInMillis();
                                    long selectedMillis = selectedDate.getTimeInMillis();
                                    Date dateSelected = selectedDate.getTime();
                                    String strTomorrow = sdf.format(tomorrow);
                                    String strDateSelected = sdf.format(dateSelected);
                                    if (selectedMillis > tomorrowMillis || strDateSelected.equals(strTomorrow)) {
                                        getListPetugas(id, sdf.format(dateSelected));
                                        // Moves the "now" marker to the tapped day, using the same
                                        // rewrite as after loading.
                                        if (mapDateToDesc.size() > 0) {
                                            for (Object key : mapDateToDesc.keySet()) {
                                                String day = String.valueOf(key);
                                                mapDateToDesc.put(Integer.valueOf(day), "event");
                                                if (selectedDate.get(Calendar.DATE) == Integer.valueOf(day)) {
                                                    mapDateToDesc.put(selectedDate.get(Calendar.DATE), "now");
                                                }
                                            }
                                            customCalendar.setDate(selectedDate, mapDateToDesc);
                                        }
                                    } else {
                                        Toast.makeText(getContext(), "Tidak Bisa Daftar, Pendaftaran Online hanya bisa dilakukan H-1 ", Toast.LENGTH_LONG).show();
                                    }

                                    break;
                                }
                            }
                        }
                    });
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (ParseException e1) {
                    e1.printStackTrace();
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
        httpRequest.addQueue(stringRequest);
    }

    /**
     * Returns the JSON text of the first element of the response's "data" array whose key field
     * equals value. Example: {"data":[{"id":"7"}]} with key "id" and value "7" gives {"id":"7"}. A
     * missing or empty array, no match, or malformed JSON gives {'<returnValue>':null}. org.json's
     * lenient parser accepts that single-quoted form.
     */
    private String findData(String data, String returnValue, String key, String value) {
        JSONObject jsonObject;
        JSONArray jsonArray;
        String result = "{'" + returnValue + "':null}";
        try {
            jsonObject = new JSONObject(data);
            if (jsonObject.has("data")) {
                jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        if (ValidateObject.nullString(object, key).equals(value)) {
                            result = object.toString();
                            break;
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
            result = "{'" + returnValue + "':null}";
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Dismisses the shared dialog so neither modal stays on screen after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                // Returns to the previous fragment on the back stack.
                fragmentManager.popBackStack();
                break;
        }
    }

    /**
     * Posts the user identity and scans the returned documents. The first one whose id_dokumen is
     * "1", or whose name contains "bpjs" in any case, supplies no_bpjs and sets isBPJS. With no
     * match, isBPJS keeps its previous value.
     */
    public void getAsuransi() {
        showProgressDialog(getString(R.string.msg_pleasewait));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, routing.getAsuransi,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Asuransi", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A reply without "success" throws JSONException and lands in the
                            // catch, which still hides the progress dialog.
                            if (jsonObject.getBoolean("success")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    if (ValidateObject.nullString(object, "id_dokumen").equals("1") || ValidateObject.nullString(object, "nama").toLowerCase().contains("bpjs")) {
                                        no_bpjs = ValidateObject.nullString(object, "nomor");
                                        isBPJS = true;
                                        break;
                                    }
                                }
                            }
                            hideProgressDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideProgressDialog();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error Asuransi", String.valueOf(error.getMessage()));
                hideProgressDialog();
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // These entries form the body of this POST.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", loginPreferences.getString("user_id"));
                params.put("token", loginPreferences.getString("token"));
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        httpRequest.addQueue(stringRequest);
    }

    /**
     * Looks up a referral for the card number stored by getAsuransi. A found referral shows the
     * referral row, switches penjamin to "B" and fills in the visit number. A "data": null reply
     * retries, and after four such replies falls through to getPasienRujukanRs. An unsuccessful
     * reply goes to getPasienRujukanRs at once.
     */
    public void getPasienRujukan() {
        showProgressDialog(getString(R.string.msg_pleasewaitWsVclaim));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, routing.findPasienRujukan + "?token=" + loginPreferences.getString("token") + "&nokartu=" + no_bpjs,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("Rujukan", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("success")) {
                                if (!jsonObject.isNull("data")) {
                                    findRujukan = 0;
                                    jsonObject = jsonObject.getJSONObject("data");
                                    // When data exists but holds no "rujukan", nothing changes and
                                    // penjamin keeps its earlier value.
                                    if (jsonObject.has("rujukan") && !jsonObject.isNull("rujukan")) {
                                        // This writes into the shared dialog and relies on the
                                        // registration modal still being its content.
                                        dialog.findViewById(R.id.layNomorRujukan).setVisibility(View.VISIBLE);
                                        penjamin = "B";
                                        ((EditText) dialog.findViewById(R.id.etNomorSuratRujukan)).setText(ValidateObject.nullString(jsonObject.getJSONObject("rujukan"), "noKunjungan"));
                                    }
                                } else {
                                    if (findRujukan < 3) {
                                        getPasienRujukan();
                                    } else {
                                        getPasienRujukanRs();
                                    }
                                    findRujukan++;
                                }
                            } else {
                                getPasienRujukanRs();
                            }
                            hideProgressDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideProgressDialog();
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
                params.put("user_id", loginPreferences.getString("user_id"));
                params.put("token", loginPreferences.getString("token"));
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        httpRequest.addQueue(stringRequest);
    }

    /**
     * Same lookup against the "-rs" variant of the path. After four "data": null replies, or on
     * any unsuccessful reply, it shows an Ok-only alert and checks rbUmum.
     */
    public void getPasienRujukanRs() {
        showProgressDialog(getString(R.string.msg_pleasewaitWsVclaim));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, routing.findPasienRujukan + "-rs?token=" + loginPreferences.getString("token") + "&nokartu=" + no_bpjs,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("RujukanRs", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("success")) {
                                if (!jsonObject.isNull("data")) {
                                    findRujukanRs = 0;
                                    jsonObject = jsonObject.getJSONObject("data");
                                    if (jsonObject.has("rujukan") && !jsonObject.isNull("rujukan")) {
                                        dialog.findViewById(R.id.layNomorRujukan).setVisibility(View.VISIBLE);
                                        penjamin = "B";
                                        ((EditText) dialog.findViewById(R.id.etNomorSuratRujukan)).setText(ValidateObject.nullString(jsonObject.getJSONObject("rujukan"), "noKunjungan"));
                                    }
                                } else {
                                    if (findRujukanRs < 3) {
                                        getPasienRujukanRs();
                                    } else {
                                        // setChecked does not run the click handler set on rbUmum,
                                        // so the referral row's visibility and penjamin are left
                                        // as they are.
                                        showAlertMessage("Data Rujukan null, silahkan check data BPJS atau Rujukan anda terlebih dahulu","Pemberitahuan !",false);
                                        ((RadioButton)dialog.findViewById(R.id.rbUmum)).setChecked(true);
                                    }
                                    findRujukanRs++;
                                }
                            } else {
                                showAlertMessage(ValidateObject.nullString(jsonObject,"message","Data Rujukan tidak ditemukan, silahkan check data BPJS atau Rujukan anda terlebih dahulu"),"Pemberitahuan !",false);
                                ((RadioButton)dialog.findViewById(R.id.rbUmum)).setChecked(true);
                            }
                            hideProgressDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideProgressDialog();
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
                params.put("user_id", loginPreferences.getString("user_id"));
                params.put("token", loginPreferences.getString("token"));
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        httpRequest.addQueue(stringRequest);
    }

    /**
     * Posts the registration form built from the dialog input and the stored selection. On success
     * it saves the entered birth date and gender and replaces the dialog with the registration
     * number.
     */
    public void submitPendaftaran() {
        showProgressDialog(getString(R.string.msg_pleasewait));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, routing.pendaftaranCreate,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Pendaftaran", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("success")) {
                                if (jsonObject.has("data")) {
                                    // Saving these hides the gender and birth-date rows the next
                                    // time modalDaftarLayanan runs, because it checks the same
                                    // keys.
                                    loginPreferences.setData("tgl_lahir", tgl_lahir);
                                    loginPreferences.setData("jenis_kelamin", jenis_kelamin);
                                    jsonObject = jsonObject.getJSONObject("data");
                                    // The tvWaktuPendaftaran text is read while the registration
                                    // layout is still the dialog content. modalNoPendaftaran
                                    // replaces that content only after its arguments are
                                    // evaluated.
                                    modalNoPendaftaran(
                                            ValidateObject.nullString(jsonObject, "nomor_pendaftaran", "B002345002"),
                                            layanan,
                                            jam_operasional,
                                            String.valueOf(((TextView) dialog.findViewById(R.id.tvWaktuPendaftaran)).getText())
                                    );
                                }
                            } else {
                                Toast.makeText(getContext(), ValidateObject.nullString(jsonObject, "message"), Toast.LENGTH_LONG).show();
                            }
                            hideProgressDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideProgressDialog();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error Pendaftaran", String.valueOf(error.getMessage()));
                hideProgressDialog();
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", loginPreferences.getString("user_id"));
                params.put("token", loginPreferences.getString("token"));
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("jenis_kelamin", jenis_kelamin);
                params.put("id_penjamin", penjamin);
                // The slot id, date and hours come from the last broadcast and getListPetugas
                // call, not from the dialog fields.
                params.put("id_operasional_layanan", id_operasional_layanan);
                params.put("id_layanan_faskes", id_layanan_faskes);
                params.put("tanggal_periksa", tanggal);
                params.put("nik", loginPreferences.getString("ktp"));
                params.put("nama", loginPreferences.getString("nama"));
                params.put("tanggal_lahir", tgl_lahir);
                params.put("alamat", loginPreferences.getString("alamat"));
                params.put("email", loginPreferences.getString("email"));
                params.put("telepon", loginPreferences.getString("nomor"));
                params.put("keluhan", keluhan);
                params.put("jam_mulai", jamMulai);
                params.put("jama_selesai", jamSelesai);
                // Referral and card numbers are sent only for "B", compared without regard to
                // case.
                if (penjamin.toLowerCase().equals("b")) {
                    params.put("no_rujukan", no_rujukan);
                    params.put("no_bpjs", no_bpjs);
                }
                return params;
            }
        };
        httpRequest.addQueue(stringRequest);
    }

    /**
     * Rebuilds the shared dialog with the registration layout and rebinds every handler on each
     * opening. Passing validation on the register button leads to submitPendaftaran.
     */
    private void modalDaftarLayanan(String tanggal, String layanan, String petugas, String jam_operasional) {
        // Any open modal is dismissed before its content is swapped.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.setContentView(R.layout.modal_daftar_antrian);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        this.jam_operasional=jam_operasional;
        // Every new registration starts as general payment. Only a found referral switches it to
        // "B".
        penjamin = "U";
        ((TextView) dialog.findViewById(R.id.tvParticipant)).setText(loginPreferences.getString("nama"));
        ((TextView) dialog.findViewById(R.id.tvLayanan)).setText(layanan);
        ((TextView) dialog.findViewById(R.id.tvPetugas)).setText(petugas);

        // The row is shown only when neither preference key has a value. Otherwise jenis_kelamin
        // keeps the value from setView, which defaults to "2".
        if (loginPreferences.getString("jenis_kelamin").equals("") && loginPreferences.getString("jenisKelamin").equals("")) {
            dialog.findViewById(R.id.layJenisKelamin).setVisibility(View.VISIBLE);
        }
        dialog.findViewById(R.id.rbPria).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jenis_kelamin = "1";
            }
        });
        dialog.findViewById(R.id.rbWanita).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jenis_kelamin = "2";
            }
        });

        if (loginPreferences.getString("tgl_lahir").equals("") && loginPreferences.getString("tanggalLahir").equals("")) {
            dialog.findViewById(R.id.layTglLahir).setVisibility(View.VISIBLE);
        }
        // myCalendar lives as long as this dialog binding, so reopening the picker starts at the
        // last picked date, initially today.
        final Calendar myCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                ((EditText) dialog.findViewById(R.id.etTglLahir)).setText(sdf.format(myCalendar.getTime()));
                tgl_lahir = sdf.format(myCalendar.getTime());
            }
        };

        dialog.findViewById(R.id.etTglLahir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), R.style.DatePickerDialog, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // The date is shown as "dd MMMM yyyy". submitPendaftaran later reads this text back for
        // the confirmation modal.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
        try {
            Date parsedDate = simpleDateFormat.parse(tanggal);
            ((TextView) dialog.findViewById(R.id.tvWaktuPendaftaran)).setText(dateFormat.format(parsedDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Without a BPJS document, an alert offers to go to the insurance input screen and rbUmum
        // is checked again. Otherwise the referral lookup chain starts.
        dialog.findViewById(R.id.rbBPJS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBPJS) {
                    getPasienRujukan();
                } else {
                    showAlertMessage("Data BPJS belum ada, silahkan input data BPJS anda terlebih dahulu", "Pemberitahuan !");
                    ((RadioButton)dialog.findViewById(R.id.rbUmum)).setChecked(true);
                }
            }
        });

        dialog.findViewById(R.id.rbUmum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the referral row and returns to general payment. A referral number already
                // typed in stays in the EditText.
                dialog.findViewById(R.id.layNomorRujukan).setVisibility(View.GONE);
                penjamin = "U";
            }
        });

        dialog.findViewById(R.id.btnDaftarLayanan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order, and the first empty required field shows a Snackbar. The
                // referral number is required only when penjamin is "B", even though it is read
                // every time.
                keluhan = ((EditText) dialog.findViewById(R.id.etKeluhan)).getText().toString();
                no_rujukan = ((EditText) dialog.findViewById(R.id.etNomorSuratRujukan)).getText().toString();
                if (keluhan.isEmpty()) {
                    Snackbar.make(view, "Keluhan tidak boleh kosong", Snackbar.LENGTH_LONG).show();
                } else if (tgl_lahir.isEmpty()) {
                    Snackbar.make(view, "Tanggal Lahir tidak boleh kosong", Snackbar.LENGTH_LONG).show();
                } else if (jenis_kelamin.isEmpty()) {
                    Snackbar.make(view, "Jenis Kelamin tidak boleh kosong", Snackbar.LENGTH_LONG).show();
                } else if (penjamin.toLowerCase().equals("b") && no_rujukan.isEmpty()) {
                    Snackbar.make(view, "Nomor Rujukan tidak boleh kosong", Snackbar.LENGTH_LONG).show();
                } else {
                    submitPendaftaran();
                }
            }
        });
        // Calls create() on API 21 and later before setting the flags and showing the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Reuses the shared dialog to show the registration number, service, registration date and
     * operating hours. The close and OK buttons both just dismiss it.
     */
    private void modalNoPendaftaran(String noPendaftaran, String layanan, String jadwal, String waktuPendaftaran) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.setContentView(R.layout.modal_registation_number);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        ((TextView) dialog.findViewById(R.id.tvRegistrationNumber)).setText(noPendaftaran);
        ((TextView) dialog.findViewById(R.id.tvLayanan)).setText(layanan);
        ((TextView) dialog.findViewById(R.id.tvWaktuPendaftaran)).setText(waktuPendaftaran);
        ((TextView) dialog.findViewById(R.id.tvWaktuOperasional)).setText(jadwal);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Defaults to the two-button form that offers navigation to the insurance input screen.
     */
    private void showAlertMessage(String message, String title) {
        showAlertMessage(message, title, true);
    }

    /**
     * With integrate true, "Ya" replaces frameContainer with InputAsuransi_Fragment, adds it to
     * the back stack and closes the shared dialog, and the negative button reads "Tidak". With
     * false, only an "Ok" button appears. Its empty handler still closes the alert, because
     * AlertDialog buttons dismiss by default.
     */
    private void showAlertMessage(String message, String title, final Boolean integrate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setTitle(title);
        if (integrate) {
            builder.setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    fragmentManager.beginTransaction().setCustomAnimations(R.anim.left_enter, R.anim.right_out)
                            .replace(R.id.frameContainer, new InputAsuransi_Fragment(), "Input_Asuransi_Add_Fragment")
                            .addToBackStack(null).commit();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
        builder.setNegativeButton((integrate) ? "Tidak" : "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });

        builder.show();
    }
}
