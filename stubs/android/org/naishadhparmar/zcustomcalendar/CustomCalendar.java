// Stand-in for zcustomcalendar's CustomCalendar (the library is served nowhere): a month view with
// previous/next buttons ("Previous month"/"Next month" content descriptions) over a grid of days.
// Each day is inflated from the Property of its description (days without one use "default"),
// with its number in the Property's dateTextViewResource; a tap on a day (or its number) goes to
// the OnDateSelectedListener.
package org.naishadhparmar.zcustomcalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CustomCalendar extends LinearLayout {
    public static final int PREVIOUS = 0;
    public static final int NEXT = 1;

    private final TextView title;
    private final LinearLayout grid;
    private final OnNavigationButtonClickedListener[] navigationListeners = new OnNavigationButtonClickedListener[2];
    private OnDateSelectedListener dateSelectedListener;
    private Map<Object, Property> mapDescToProp;
    private Map<Integer, Object> mapDateToDesc = new HashMap<>();
    private final Calendar month = Calendar.getInstance();

    public CustomCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        header.addView(navigationButton(context, "<", "Previous month", PREVIOUS));
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(navigationButton(context, ">", "Next month", NEXT));
        addView(header);
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);
        month.set(Calendar.DATE, 1);
        showMonth();
    }

    private Button navigationButton(Context context, String text, String description, int whichButton) {
        Button button = new Button(context);
        button.setText(text);
        button.setContentDescription(description);
        button.setOnClickListener(v -> {
            month.add(Calendar.MONTH, whichButton == NEXT ? 1 : -1);
            Map<Integer, Object>[] maps = null;
            if (navigationListeners[whichButton] != null) {
                maps = navigationListeners[whichButton].onNavigationButtonClicked(whichButton, (Calendar) month.clone());
            }
            mapDateToDesc = maps != null && maps[0] != null ? maps[0] : new HashMap<>();
            showMonth();
        });
        return button;
    }

    public void setMapDescToProp(Map<Object, Property> mapDescToProp) {
        this.mapDescToProp = mapDescToProp;
        showMonth();
    }

    public void setOnNavigationButtonClickedListener(int whichButton, OnNavigationButtonClickedListener listener) {
        navigationListeners[whichButton] = listener;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        dateSelectedListener = listener;
    }

    /** Shows the month of date, with the descriptions of its days keyed by day of month. */
    public void setDate(Calendar date, Map<Integer, Object> mapDateToDesc) {
        month.setTime(date.getTime());
        month.set(Calendar.DATE, 1);
        this.mapDateToDesc = mapDateToDesc;
        showMonth();
    }

    private void showMonth() {
        title.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
        grid.removeAllViews();
        if (mapDescToProp == null) return;
        int blanks = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
        int days = month.getActualMaximum(Calendar.DATE);
        LinearLayout row = null;
        for (int cell = 0; cell < blanks + days || cell % 7 != 0; cell++) {
            if (cell % 7 == 0) {
                row = new LinearLayout(getContext());
                grid.addView(row);
            }
            int day = cell - blanks + 1;
            View view = day >= 1 && day <= days ? dayView(row, day) : new View(getContext());
            row.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private View dayView(LinearLayout row, int day) {
        Object desc = mapDateToDesc.get(day);
        Property property = mapDescToProp.get(desc);
        if (property == null) property = mapDescToProp.get("default");
        View view = LayoutInflater.from(getContext()).inflate(property.layoutResource, row, false);
        TextView number = view.findViewById(property.dateTextViewResource);
        number.setText(String.valueOf(day));
        Calendar date = (Calendar) month.clone();
        date.set(Calendar.DATE, day);
        OnClickListener select = v -> {
            if (dateSelectedListener != null) dateSelectedListener.onDateSelected(view, (Calendar) date.clone(), desc);
        };
        view.setOnClickListener(select);
        number.setOnClickListener(select);
        return view;
    }
}
