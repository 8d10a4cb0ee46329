/*
 * Click listener whose mode picks the action on the time record screen. Mode 0 opens an
 * EntryRangeDialogFragment under the fragment's child manager, with a TimeRecordsCallback on the
 * fragment as its callback. Any other mode, such as the date picker's negative button, returns the
 * tab strip to its first tab when no custom range is set, just as cancelling the picker does.
 */
package app.ui;

import android.view.View;

import com.google.android.material.tabs.TabLayout;


public final class TimeRecordClickListener implements View.OnClickListener {
    public final int mode;
    public final TimeRecordFragment owner;
    public TimeRecordClickListener(final TimeRecordFragment owner, final int mode) {
        super();

        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick (
        View view
    ) {
        switch(this.mode) {
            default: {
                // Without a custom range, fall back to the first tab
                if(owner.customStart == null) {
                    final TabLayout tabLayout = owner.tabLayout;
                    final TabLayout.Tab tab;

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
                    }
                }

                break;
            }

            case 0: {
                final EntryRangeDialogFragment dialog = new EntryRangeDialogFragment();

                // The callback is assigned before show, so it is in place whenever the dialog
                // reports back.
                dialog.callback = new TimeRecordsCallback(owner);

                dialog.show(
                    owner.getChildFragmentManager(),
                    "form_rectificacion_alta"
                );
                break;
            }
        }
    }
}
