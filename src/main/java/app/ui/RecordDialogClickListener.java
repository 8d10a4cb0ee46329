/*
 * Handles the entry range dialog's buttons: 0 closes it, 1 saves, and 2 to 5 open the start and
 * end date and time pickers. Saving needs both ends set and the end strictly after the start. It
 * then passes the API-formatted dates and times, the trimmed note and the delete flag to
 * TimeRecordFragment.saveRecord.
 */
package app.ui;

import android.widget.Toast;

import app.model.TimeRecord;
import com.example.sisytecprototipouno.R;

public final class RecordDialogClickListener implements android.view.View.OnClickListener {
  public final int action;
  public final EntryRangeDialogFragment owner;

  public RecordDialogClickListener(EntryRangeDialogFragment entryRangeDialogFragment, int action) {
    this.action = action;
    this.owner = entryRangeDialogFragment;

  }

  @Override
  public final void onClick(android.view.View view) {
      switch (action) {
          case 0: {
              owner.dismiss();
              break;
          }
          case 1: {
              java.text.DateFormat timeFormat = owner.apiTimeFormat;
              java.text.DateFormat dateFormat = owner.apiDateFormat;
              java.util.Calendar start = owner.startCalendar;
              java.util.Calendar end = owner.endCalendar;
              boolean delete = owner.optionCheckBox.isChecked();
              if (owner.hasStart && owner.hasEnd) {
                  // Equal instants are rejected too: a start and end both at 09:00 on the same day
                  // show the invalid-range toast and keep the dialog open.
                  if (!end.after(start)) {
                      Toast.makeText(owner.getContext(), R.string.toast_invalid_range, Toast.LENGTH_SHORT).show();
                  } else {
                      TimeRecord record = owner.entry;
                      // A new record has no entry, so its id is sent as null.
                      Long id = record != null ? Long.valueOf(record.id) : null;
                      String note = owner.notesField.getText().toString().trim();
                      TimeRecordsCallback callback = owner.callback;
                      if (callback != null) {
                          String startDate = dateFormat.format(start.getTime());
                          String startTime = timeFormat.format(start.getTime());
                          String endDate = dateFormat.format(end.getTime());
                          String endTime = timeFormat.format(end.getTime());
                          TimeRecordFragment.saveRecord(callback.owner, id, startDate, startTime, endDate, endTime, note, delete);
                      }
                      // The dialog closes after a valid range even when no callback was set.
                      owner.dismiss();
                  }
              } else {
                  // Reached when either end is still unset.
                  Toast.makeText(owner.getContext(), R.string.toast_new_record_no_date_time, Toast.LENGTH_SHORT).show();
              }
              break;
          }
          case 2:
              owner.showDatePicker(owner.startCalendar, true);
              break;
          case 3:
              owner.showTimePicker(owner.startCalendar, true);
              break;
          case 4:
              owner.showDatePicker(owner.endCalendar, false);
              break;
          default:
              owner.showTimePicker(owner.endCalendar, false);
              break;
      }
  }

}
