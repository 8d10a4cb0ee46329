/*
 * Keeps TimeRecordFragment's period fields in step with the tab strip, using each tab's tag as the
 * period string. The picker built for the custom tab gets three listeners. Confirming stores the
 * range, while both the negative button and cancelling fall back to the first tab when no range
 * was ever chosen.
 */
package app.ui;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.tabs.TabLayout;

import androidx.core.util.Pair;

/**
 * Listener of the period tabs: a fixed period drops any custom range and reloads; "personalizado"
 * opens the date range picker, again when it is tapped while selected.
 */
public final class TimeRecordTabHolder implements TabLayout.OnTabSelectedListener {
    public final TimeRecordFragment owner;

    public TimeRecordTabHolder(
        TimeRecordFragment owner
    ) {
        super();

        this.owner = owner;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        String period = (String) tab.getTag();
        if ("personalizado".equals(period)) {
            // Selecting the custom tab reuses the reselect path, which builds and shows a new
            // picker each time.
            onTabReselected(tab);
            return;
        }
        // Old custom bounds are cleared so a fixed period does not reload with a stale range.
        owner.customStart = null;
        owner.customEnd = null;
        owner.defaultPeriod = period;
        owner.reload();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (!"personalizado".equals(tab.getTag())) {
            return;
        }
        MaterialDatePicker<Pair<Long, Long>> picker = MaterialDatePicker.Builder.dateRangePicker().build();
        picker.addOnPositiveButtonClickListener(new DateRangeSelectionListener(owner));
        picker.addOnNegativeButtonClickListener(new TimeRecordClickListener(owner, 1));
        picker.addOnCancelListener(new PeriodCancelListener(owner));
        picker.show(owner.getChildFragmentManager(), "rango_personalizado");
    }
}
