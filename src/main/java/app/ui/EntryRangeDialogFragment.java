/*
 * Dialog for creating or editing a time record's start and end. The caller sets entry (null for a
 * new record) and callback before the view is built. onViewCreated derives read-only mode from the
 * record's state and fills the two calendars. Date and time pickers write into those calendars
 * through DatePickerSelectionListener and TimePickerConfirmListener, which set hasStart or hasEnd
 * and call updateStartLabels or updateEndLabels. RecordDialogClickListener reads the calendars,
 * flags, check box and notes when saving, so the flags are what tell a real value from a
 * placeholder.
 */
package app.ui;

import app.model.TimeRecord;
import com.example.sisytecprototipouno.R;

public class EntryRangeDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * The display formats use this fixed Spanish locale whatever the device language.
     */
    public static final java.util.Locale SPANISH_LOCALE = new java.util.Locale("es", "ES");

    // Vistas
    public android.widget.TextView titleText;

    public android.widget.TextView startDateText;
    public android.widget.TextView startTimeText;
    public android.widget.TextView endDateText;
    public android.widget.TextView endTimeText;
    public android.widget.CheckBox optionCheckBox;
    public android.widget.EditText notesField;
    public android.widget.Button cancelButton;
    public android.widget.Button saveButton;

    // Formatos
    public final java.text.SimpleDateFormat displayDateFormat = new java.text.SimpleDateFormat("dd/MM/yyyy", SPANISH_LOCALE);
    public final java.text.SimpleDateFormat displayTimeFormat = new java.text.SimpleDateFormat("HH:mm", SPANISH_LOCALE);
    /**
     * The API formats use Locale.US so the strings sent keep ASCII digits under any device locale.
     */
    public final java.text.SimpleDateFormat apiDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
    public final java.text.SimpleDateFormat apiTimeFormat = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US);

    // Calendar
    public final java.util.Calendar startCalendar = java.util.Calendar.getInstance();
    public final java.util.Calendar endCalendar = java.util.Calendar.getInstance();
    public boolean hasStart = false;
    public boolean hasEnd = false;

    // State
    public TimeRecord entry;
    /**
     * Overwritten in onViewCreated from the record's state, so a value set beforehand has no
     * effect.
     */
    public boolean readOnly = false;

    /**
     * May be null; save then skips the request and only closes the dialog. Its owner is the
     * fragment passed to saveRecord.
     */
    public TimeRecordsCallback callback;

    @Override
    public final android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_entry_range_dialog, container, false);
    }

    @Override
    public final void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        titleText = view.findViewById(R.id.entryRangeTitle);

        startDateText = view.findViewById(R.id.startDateText);
        startTimeText = view.findViewById(R.id.startTimeText);

        endDateText = view.findViewById(R.id.endDateText);
        endTimeText = view.findViewById(R.id.endTimeText);

        optionCheckBox = view.findViewById(R.id.optionCheckBox);
        notesField = view.findViewById(R.id.notesField);
        cancelButton = view.findViewById(R.id.cancelButton);
        saveButton = view.findViewById(R.id.saveButton);

        boolean isNewRecord = entry == null;
        // State 0 is the only editable state, and a new record is never read-only.
        readOnly = entry != null && entry.state != 0;

        if (isNewRecord) {
            titleText.setText(R.string.entry_range_title_new);
            // Ocultar el checkbox para un nuevo registro
            optionCheckBox.setVisibility(android.view.View.GONE);
        } else {
            titleText.setText(R.string.entry_range_title_edit);
        }

        // Checked after the new/edit title so the pending title replaces it.
        if (readOnly) {
            titleText.setText(R.string.entry_range_title_pending);
            for (android.widget.TextView textView : new android.widget.TextView[]{startDateText, startTimeText, endDateText, endTimeText}) {
                textView.setEnabled(false);
                textView.setClickable(false);
            }
            optionCheckBox.setEnabled(false);
            notesField.setEnabled(false);
            saveButton.setVisibility(android.view.View.GONE);
            cancelButton.setText(R.string.close);
        }
        if (entry != null) {

            java.util.Date effectiveStart = entry.start;
            java.util.Date effectiveEnd = entry.end;

            // A pending record shows the requested rectification instead of the stored times
            if (readOnly && entry.rectification != null) {
                effectiveStart = entry.rectification.entry;
                effectiveEnd = entry.rectification.exit;
                if (entry.rectification.note != null) {
                    notesField.setText(entry.rectification.note);
                }
                optionCheckBox.setChecked(entry.rectification.delete);
            }

            // A missing start or end leaves its flag false and its labels as laid out, so save
            // asks for it.
            if (effectiveStart != null) {
                startCalendar.setTime(effectiveStart);
                hasStart = true;
                updateStartLabels();
            }
            if (effectiveEnd != null) {
                endCalendar.setTime(effectiveEnd);
                hasEnd = true;
                updateEndLabels();
            }
        }

        // Picker listeners are attached only when the record is editable. Cancel and save are
        // always attached, though save is hidden in read-only mode.
        if (!readOnly) {
            // Codes 2 and 3 open the start date and time pickers; 4 and 5 open the end ones.
            startDateText.setOnClickListener(new RecordDialogClickListener(this, 2));
            startTimeText.setOnClickListener(new RecordDialogClickListener(this, 3));
            endDateText.setOnClickListener(new RecordDialogClickListener(this, 4));
            endTimeText.setOnClickListener(new RecordDialogClickListener(this, 5));
        }

        cancelButton.setOnClickListener(new RecordDialogClickListener(this, 0));
        saveButton.setOnClickListener(new RecordDialogClickListener(this, 1));
    }

    @Override
    public final void onStart() {
        super.onStart();

        android.app.Dialog dialog = this.getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // The dialog takes 92% of the screen width, truncated to whole pixels: 1080 px gives
            // 993.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.92);
            dialog.getWindow().setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public final void showDatePicker(java.util.Calendar calendar, boolean isStart) {
        // The picker opens on the stored day only if that end was set. Otherwise the placeholder
        // time in the calendar is ignored. The picker reads its selection as a UTC day, so the
        // zone offset is added to keep the local day.
        long selectedDate = (isStart ? hasStart : hasEnd) ? calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) : com.google.android.material.datepicker.MaterialDatePicker.todayInUtcMilliseconds();

        com.google.android.material.datepicker.MaterialDatePicker.Builder<Long> builder = com.google.android.material.datepicker.MaterialDatePicker.Builder.datePicker();

        builder.setSelection(selectedDate);

        com.google.android.material.datepicker.MaterialDatePicker<Long> picker = builder.build();

        picker.addOnPositiveButtonClickListener(new DatePickerSelectionListener(this, calendar, isStart));

        // The child fragment manager ties the picker to this dialog.
        picker.show(getChildFragmentManager(), "date_picker");
    }

    public final void showTimePicker(java.util.Calendar calendar, boolean isStart) {

        // These values come from the calendar even when it is unset, so an unset end opens on the
        // current time.
        int initialHour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
        int initialMinute = calendar.get(java.util.Calendar.MINUTE);

        // 24-hour clock, opened on the calendar's hour and minute.
        com.google.android.material.timepicker.MaterialTimePicker timePicker = new com.google.android.material.timepicker.MaterialTimePicker.Builder()
                .setTimeFormat(com.google.android.material.timepicker.TimeFormat.CLOCK_24H)
                .setHour(initialHour)
                .setMinute(initialMinute)
                .build();

        // The listener keeps the picker so it can read the hour and minute when they are
        // confirmed.
        TimePickerConfirmListener confirmListener = new TimePickerConfirmListener(this, calendar, timePicker, isStart);
        timePicker.addOnPositiveButtonClickListener(confirmListener);

        timePicker.show(getChildFragmentManager(), "time_picker");
    }

    /**
     * Needs the views bound in onViewCreated; the picker listeners call it after each change.
     */
    public final void updateStartLabels() {
        startDateText.setText(displayDateFormat.format(startCalendar.getTime()));
        startTimeText.setText(displayTimeFormat.format(startCalendar.getTime()));
    }

    public final void updateEndLabels() {
        endDateText.setText(displayDateFormat.format(endCalendar.getTime()));
        endTimeText.setText(displayTimeFormat.format(endCalendar.getTime()));
    }
}
