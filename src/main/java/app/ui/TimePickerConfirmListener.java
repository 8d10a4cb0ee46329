/*
 * Writes the hour and minute confirmed in the time picker into the dialog's start or end calendar
 * and keeps its date. It then marks that end as set and refreshes its labels.
 */
package app.ui;

public final class TimePickerConfirmListener implements android.view.View.OnClickListener {
  public final EntryRangeDialogFragment owner;
  public final java.util.Calendar calendar;
  public final com.google.android.material.timepicker.MaterialTimePicker timePicker;
  public final boolean isStart;

  public TimePickerConfirmListener(EntryRangeDialogFragment entryRangeDialogFragment, java.util.Calendar calendar, com.google.android.material.timepicker.MaterialTimePicker timePicker, boolean isStart) {
    this.owner = entryRangeDialogFragment;
    this.calendar = calendar;
    this.timePicker = timePicker;
    this.isStart = isStart;

  }

  @Override
  public final void onClick(android.view.View view) {
      // The modulo keeps the hour within 0 to 23.
      calendar.set(java.util.Calendar.HOUR_OF_DAY, timePicker.getHour() % 24);
      calendar.set(java.util.Calendar.MINUTE, timePicker.getMinute());
      // Seconds are cleared so the stored time matches the minute shown in the labels.
      calendar.set(java.util.Calendar.SECOND, 0);
      if (isStart) {
          owner.hasStart = true;
          owner.updateStartLabels();
      } else {
          owner.hasEnd = true;
          owner.updateEndLabels();
      }
  }

}
