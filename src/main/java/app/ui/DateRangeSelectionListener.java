package app.ui;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import androidx.core.util.Pair;

/**
 * Applies a confirmed range pick as the custom period and reloads the records.
 */
public final class DateRangeSelectionListener implements MaterialPickerOnPositiveButtonClickListener {
    public final TimeRecordFragment owner;

    public DateRangeSelectionListener(
        final TimeRecordFragment timerecordfragment
    ) {
        super();

        this.owner = timerecordfragment;
    }

    @Override
    public final void onPositiveButtonClick(
        final Object obj
    ) {
        final Pair<Long, Long> pair;
        final Locale locale;

        final TimeRecordFragment timerecordfragment;

        pair = (Pair<Long, Long>) obj;
        locale = TimeRecordFragment.locale;
        timerecordfragment = this.owner;

        // A null pair, or a missing end, leaves the current period untouched.
        if(pair != null) {
            final Object obj2 = pair.second;

            final Object obj3 = pair.first;

            // Both ends of the range are epoch milliseconds
            if(obj3 != null && obj2 != null) {
                final Date date = new Date(((Long) obj3).longValue());

                final Date date2 = new Date(((Long) obj2).longValue());

                final DateFormat apiDateFormat = TimeRecordFragment.apiDateFormat;

                // Both ends are stored in the API date format and the period is set to
                // "personalizado" before the reload, so the request uses the new range.
                timerecordfragment.customStart = apiDateFormat.format(date);

                timerecordfragment.customEnd = apiDateFormat.format(date2);

                timerecordfragment.defaultPeriod = "personalizado";

                timerecordfragment.reload();
            }
        }
    }
}
