/*
 * Handles confirmation of the date range picker. When both ends of the chosen range are present,
 * it formats them with the fragment's API date format into the fragment's custom start and end. It
 * then switches the fragment's period to "personalizado" and reloads.
 */
package app.ui;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.DateFormat;
import java.util.Date;

import androidx.core.util.Pair;

public final class DateRangeSelectionListener implements MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>> {
    public final TimeRecordFragment owner;

    public DateRangeSelectionListener(
        final TimeRecordFragment owner
    ) {
        super();

        this.owner = owner;
    }

    @Override
    public final void onPositiveButtonClick(
        final Pair<Long, Long> pair
    ) {
        // A null selection, or one missing either end, leaves the fragment untouched and does not
        // reload.
        if(pair != null) {
            // Both ends of the range are epoch milliseconds
            if(pair.first != null && pair.second != null) {
                final DateFormat apiDateFormat = TimeRecordFragment.apiDateFormat;

                owner.customStart = apiDateFormat.format(new Date(pair.first));

                owner.customEnd = apiDateFormat.format(new Date(pair.second));

                owner.defaultPeriod = "personalizado";

                owner.reload();
            }
        }
    }
}
