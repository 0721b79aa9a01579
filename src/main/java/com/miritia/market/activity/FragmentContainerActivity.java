/*
 * Hosts any support Fragment named by class in the intent, together with its arguments bundle.
 * start packs both. onCreate creates the class by reflection through its no-argument constructor,
 * sets the arguments and puts the fragment into fragment_container. When the hosted fragment is a
 * ManagerClearFragment, key presses go to its handleBackKey first.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.Toast;

import com.miritia.market.R;
import com.miritia.market.fragment.ManagerClearFragment;

public class FragmentContainerActivity extends BaseFragmentActivity {

    private static final String FRAGMENT_CLASS_NAME_KEY = "fragmentClassName";
    /**
     * start writes these keys and loadFragment reads them.
     */
    private static final String FRAGMENT_PARAMS_KEY = "fragmentPrams";

    Fragment fragment;

    public static void start(Context context, String fragmentClassName, Bundle params) {
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        intent.putExtra(FRAGMENT_CLASS_NAME_KEY, fragmentClassName);
        intent.putExtra(FRAGMENT_PARAMS_KEY, params);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        loadFragment();
    }

    private void loadFragment() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String fragName = intent.getStringExtra(FRAGMENT_CLASS_NAME_KEY);
            // With no class name, the method returns and the screen stays open with an empty
            // container.
            if (fragName == null) return;
            Bundle bundle = intent.getBundleExtra(FRAGMENT_PARAMS_KEY);
            // A class that cannot be found or instantiated has its stack trace printed, and
            // the screen is closed with a message.
            Class cls = Class.forName(fragName);
            // newInstance needs an accessible no-argument constructor. Otherwise it throws
            // InstantiationException or IllegalAccessException, which the catches below handle.
            fragment = (Fragment) cls.newInstance();
            // If the intent carries no bundle, the fragment's arguments are null.
            fragment.setArguments(bundle);
            if (fragment instanceof Fragment) {
                // replace puts the fragment in fragment_container, removing any fragment already
                // there.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
            } else {
                Toast.makeText(this, "数据类型错误:" + fragment.getClass().toString(), Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
            Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
            finish();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If handleBackKey returns true, the key is consumed. Otherwise the default key handling
        // runs.
        if (fragment instanceof ManagerClearFragment) {
            if (ManagerClearFragment.handleBackKey(keyCode, event))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
