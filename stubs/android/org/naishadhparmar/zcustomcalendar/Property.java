// Stand-in for zcustomcalendar's Property (the library is served nowhere): how a day with one
// description looks, a layout and the id of the TextView in it that shows the day's number.
package org.naishadhparmar.zcustomcalendar;

public class Property {
    public int layoutResource;
    public int dateTextViewResource;
}
