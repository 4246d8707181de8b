/*
 * Binds the shared activity base to the Manager's own fragments. Each factory method returns a new
 * content fragment or drawer fragment.
 */
package com.zalvotec.Manager;

import com.zalvotec.AnyFileManager.activity.AnyActivity;

/**
 * The app's main screen.
 */
public class ManagerActivity extends AnyActivity<ManagerFragment, ManagerDrawerFragment> {
    @Override
    protected ManagerFragment newContentFragment() {
        return new ManagerFragment();
    }

    @Override
    protected ManagerDrawerFragment newDrawerFragment() {
        return new ManagerDrawerFragment();
    }
}
