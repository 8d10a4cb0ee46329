/*
 * Copies the day chosen in the date picker into the dialog's start or end calendar and leaves its
 * hour and minute as they were. It then marks that end as set and refreshes its labels.
 */
package app.ui;

public final class DatePickerSelectionListener implements com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener<Long> {
  public final EntryRangeDialogFragment owner;
  public final java.util.Calendar calendar;
  public final boolean isStart;

  public DatePickerSelectionListener(EntryRangeDialogFragment entryRangeDialogFragment, java.util.Calendar calendar, boolean isStart) {
    this.owner = entryRangeDialogFragment;
    this.calendar = calendar;
    this.isStart = isStart;

  }

  @Override
  public final void onPositiveButtonClick(Long selection) {
      // A null selection changes nothing and leaves the flag unset.
      if (selection == null) {
          return;
      }
      // The picker reports the selected day as UTC midnight
      java.util.Calendar utcCalendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
      utcCalendar.setTimeInMillis(selection);
      // The fields are read in UTC so the day does not shift. In UTC-5, a 5 March selection read
      // locally would become 4 March at 19:00.
      calendar.set(java.util.Calendar.YEAR, utcCalendar.get(java.util.Calendar.YEAR));
      calendar.set(java.util.Calendar.MONTH, utcCalendar.get(java.util.Calendar.MONTH));
      calendar.set(java.util.Calendar.DAY_OF_MONTH, utcCalendar.get(java.util.Calendar.DAY_OF_MONTH));
      if (isStart) {
          owner.hasStart = true;
          owner.updateStartLabels();
      } else {
          owner.hasEnd = true;
          owner.updateEndLabels();
      }
  }

}
