package com.miritia.market.activity;

/**
 * Base of the screens that host fragments (FragmentContainerActivity): the shared screen base
 * (portrait, status bar, page statistics, state overlay) with the support fragment manager of
 * AppCompatActivity.
 */
public class BaseFragmentActivity extends BaseActivity {
}
