package app.ui;

import tabs.TabListener;

/**
 * Keeps a reference to the owning fragment. No listener callbacks are overridden here.
 */
public final class TimeRecordTabHolder implements TabListener {
    public final TimeRecordFragment owner;

    public TimeRecordTabHolder(
        TimeRecordFragment timerecordfragment
    ) {
        super();

        this.owner = timerecordfragment;
    }
}
