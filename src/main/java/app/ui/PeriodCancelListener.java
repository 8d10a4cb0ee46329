package app.ui;

import android.content.DialogInterface;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;


/**
 * Cancelling the range dialog while no custom range exists returns to the first tab. If a custom
 * range is already set, the selection stays as it is.
 */
public final class PeriodCancelListener implements DialogInterface.OnCancelListener {
    public final TimeRecordFragment owner;

    public PeriodCancelListener(
        final TimeRecordFragment timerecordfragment
    ) {
        super();

        this.owner = timerecordfragment;
    }

    @Override
    public final void onCancel(
        final DialogInterface dialoginterface
    ) {
        final TimeRecordFragment timerecordfragment;
        final Locale locale = TimeRecordFragment.locale;

        final TabLayout tabLayout;

        TabLayout.Tab tab;

        // Without a custom range, fall back to the first tab
        if((timerecordfragment = this.owner).customStart == null) {
            tabLayout = timerecordfragment.tabLayout;

            // An empty tab layout skips the selection, and a tab without a parent throws.
            if(tabLayout.getTabCount() <= 0) {
                tab = null;
            } else {
                tab = tabLayout.getTabAt(0);
            }

            if(tab != null) {
                final TabLayout parent = tab.parent;

                if(parent == null) {
                    throw new IllegalArgumentException("Tab not attached to a TabLayout");
                }

                parent.selectTab(tab);
                return;
            }
        }
    }
}
