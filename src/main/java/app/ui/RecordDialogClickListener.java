package app.ui;

import android.widget.Toast;

import app.model.TimeRecord;
import com.example.sisytecprototipouno.R;

/**
 * One listener serves every control of the dialog, and action picks the behaviour. The fragment
 * binds 0 to cancel, 1 to save, 2 and 3 to the start date and time, and 4 and 5 to the end date
 * and time.
 */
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
              EntryRangeDialogFragment entryRangeDialogFragment = owner;
              entryRangeDialogFragment.dismiss();
              break;
          }
          case 1: {
              EntryRangeDialogFragment entryRangeDialogFragment = owner;
              java.text.DateFormat dateFormat = entryRangeDialogFragment.apiTimeFormat;
              java.text.DateFormat dateFormat2 = entryRangeDialogFragment.apiDateFormat;
              java.util.Calendar calendar = entryRangeDialogFragment.startCalendar;
              java.util.Calendar calendar2 = entryRangeDialogFragment.endCalendar;
              boolean checked = entryRangeDialogFragment.optionCheckBox.isChecked();
              // Saving needs both ends to have been picked. The end must be strictly later than
              // the start, so equal times are rejected too.
              if (entryRangeDialogFragment.hasStart && entryRangeDialogFragment.hasEnd) {
                  if (!calendar2.after(calendar)) {
                      Toast.makeText(entryRangeDialogFragment.getContext(), R.string.toast_invalid_range, Toast.LENGTH_SHORT).show();
                  } else {
                      TimeRecord timeRecord = entryRangeDialogFragment.entry;
                      // A new record passes a null id. An existing entry passes its own id.
                      java.lang.Long valueOf = timeRecord != null ? java.lang.Long.valueOf(timeRecord.id) : null;
                      String obj = entryRangeDialogFragment.notesField.getText().toString().trim();
                      TimeRecordsCallback timeRecordsCallback = entryRangeDialogFragment.userSession;
                      if (timeRecordsCallback != null) {
                          // Values go out in the Locale.US API patterns yyyy-MM-dd and HH:mm, not
                          // in the Spanish display patterns.
                          String format = dateFormat2.format(calendar.getTime());
                          String format2 = dateFormat.format(calendar.getTime());
                          String format3 = dateFormat2.format(calendar2.getTime());
                          String format4 = dateFormat.format(calendar2.getTime());
                          TimeRecordFragment.saveRecord(timeRecordsCallback.owner, valueOf, format, format2, format3, format4, obj, checked);
                      }
                      entryRangeDialogFragment.dismiss();
                  }
              } else {
                  Toast.makeText(entryRangeDialogFragment.getContext(), R.string.toast_new_record_no_date_time, Toast.LENGTH_SHORT).show();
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
          // Covers action 5 and any other value.
          default:
              owner.showTimePicker(owner.endCalendar, false);
              break;
      }
  }

}
