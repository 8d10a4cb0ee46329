package app.ui;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;


/**
 * Mode 0 opens the range dialog. Every other mode only returns to the first tab, and only when no
 * custom range is set.
 */
public final class TimeRecordClickListener implements View.OnClickListener {
    public final int mode;
    public final TimeRecordFragment owner;
    public TimeRecordClickListener(final TimeRecordFragment timerecordfragment, final int mode) {
        super();

        this.mode = mode;
        this.owner = timerecordfragment;
    }

    @Override
    public final void onClick (
        View view
    ) {
        final TimeRecordFragment timerecordfragment;
        final Locale locale;
        final TabLayout tabLayout;

        TabLayout.Tab tab;

        final EntryRangeDialogFragment entryRangeDialogFragment;


        switch(this.mode) {
            default: {
                timerecordfragment = this.owner;
                locale = TimeRecordFragment.locale;

                // Without a custom range, fall back to the first tab
                if(timerecordfragment.customStart == null) {
                    tabLayout = timerecordfragment.tabLayout;

                    // With no tabs, the selection is left unchanged.
                    if(tabLayout.getTabCount() <= 0) {
                        tab = null;
                    } else {
                        tab = tabLayout.getTabAt(0);
                    }

                    if(tab != null) {
                        final TabLayout parent = tab.parent;

                        // A tab without a parent layout has nothing to select it, so this throws
                        // instead of silently doing nothing.
                        if(parent == null) {
                            throw new IllegalArgumentException("Tab not attached to a TabLayout");
                        }

                        parent.selectTab(tab);
                    }
                }

                break;
            }

            case 0: {
                timerecordfragment = this.owner;
                locale = TimeRecordFragment.locale;

                (
                    entryRangeDialogFragment = new EntryRangeDialogFragment()
                ).userSession =
                    new TimeRecordsCallback(
                        timerecordfragment
                    );
                
                entryRangeDialogFragment.show(
                    timerecordfragment.getChildFragmentManager(),
                    "form_rectificacion_alta"
                );
                break;
            }
        }
    }
}
