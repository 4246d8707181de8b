/*
 * Keeps the drawer closed at app start when the host is ManagerActivityPopup. Any other activity
 * uses the base rule.
 */
package com.zalvotec.Manager;

import com.zalvotec.AnyFileManager.activity.AnyDrawerFragment;

public class ManagerDrawerFragment extends AnyDrawerFragment {
    @Override
    protected boolean canOpenDrawerOnAppStart() {
        if (activity instanceof ManagerActivityPopup)
            return false;
        else
            return super.canOpenDrawerOnAppStart();
    }
}
