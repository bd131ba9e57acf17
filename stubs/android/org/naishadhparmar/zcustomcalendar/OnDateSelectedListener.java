// Stand-in for zcustomcalendar's OnDateSelectedListener: told of a tap on a day, with the day's
// view, date and description (null for a day without one).
package org.naishadhparmar.zcustomcalendar;

import android.view.View;

import java.util.Calendar;

public interface OnDateSelectedListener {
    void onDateSelected(View view, Calendar selectedDate, Object desc);
}
