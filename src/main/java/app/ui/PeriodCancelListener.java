/*
 * Reacts to the date range picker being dismissed without a choice. If the fragment holds no
 * custom start, the first tab is selected, so the custom tab is not left selected with no range
 * behind it.
 */
package app.ui;

import android.content.DialogInterface;

import com.google.android.material.tabs.TabLayout;


public final class PeriodCancelListener implements DialogInterface.OnCancelListener {
    public final TimeRecordFragment owner;

    public PeriodCancelListener(
        final TimeRecordFragment owner
    ) {
        super();

        this.owner = owner;
    }

    @Override
    public final void onCancel(
        final DialogInterface dialog
    ) {
        // Without a custom range, fall back to the first tab
        if(owner.customStart == null) {
            final TabLayout tabLayout = owner.tabLayout;
            final TabLayout.Tab tab;

            // With no tabs there is nothing to select, and the method returns quietly.
            if(tabLayout.getTabCount() <= 0) {
                tab = null;
            } else {
                tab = tabLayout.getTabAt(0);
            }

            if(tab != null) {
                final TabLayout parent = tab.parent;

                // A tab detached from any layout throws instead of being skipped.
                if(parent == null) {
                    throw new IllegalArgumentException("Tab not attached to a TabLayout");
                }

                parent.selectTab(tab);
            }
        }
    }
}
