/*
 * Builds a frame container and, on a fresh start, creates the fragment from the class name in the
 * intent by reflection, passes it the argument bundle and adds it under a fixed tag. After
 * recreation it only finds the fragment again by that tag, so the fragment is never added twice.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.sybenex.android.mop.utils.LogUtils;

/**
 * The SDK's translucent host activity: it shows the one fragment that Utils.startNcActivity names
 * and hands it the activity results that reach the activity.
 */
public class NcActivity extends Activity {
    private static final String TAG = "NcActivity";
    static final String EXTRA_FRAGMENT = "ncmop_fragment";
    static final String EXTRA_ARGUMENTS = "ncmop_arguments";
    private static final String FRAGMENT_TAG = "ncmop_fragment";

    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        // The container needs an id so the transaction can add the fragment into it and restore it
        // there later.
        content.setId(android.R.id.content + 1);
        setContentView(content);

        if (savedInstanceState != null) {
            // The fragment manager has already restored the fragment. Creating one here would add
            // a second copy.
            mFragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            return;
        }
        try {
            // A missing name, a class that is not a Fragment, or a class with no public
            // no-argument constructor throws, and the activity finishes.
            mFragment = (Fragment) Class.forName(getIntent().getStringExtra(EXTRA_FRAGMENT)).newInstance();
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
            finish();
            return;
        }
        mFragment.setArguments(getIntent().getBundleExtra(EXTRA_ARGUMENTS));
        getFragmentManager().beginTransaction().add(content.getId(), mFragment, FRAGMENT_TAG).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only when a fragment exists, which is not the case once creation
        // failed.
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
