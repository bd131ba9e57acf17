// Stand-in for zcustomcalendar's OnNavigationButtonClickedListener: told of a move to the previous
// or next month; element 0 of the answer, when given, is the new month's day-to-description map.
package org.naishadhparmar.zcustomcalendar;

import java.util.Calendar;
import java.util.Map;

public interface OnNavigationButtonClickedListener {
    Map<Integer, Object>[] onNavigationButtonClicked(int whichButton, Calendar newMonth);
}
