/*
 * Hosts the update and ignored lists as two tabs, or only an empty message when the UPDATE_KEY
 * argument is 0. The root view is built once and kept: a later onCreateView removes it from its
 * old parent and returns it again. The two child fragments are made partners of each other, so an
 * app removed from one list appears at the top of the other.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.commonlib.utils.AppLauncher;
import com.miritia.market.R;
import com.miritia.market.adapter.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ManagerUpdateFragment extends BaseFragment {

    TabLayout tabLayout;
    ViewPager viewPager;

    View rootView,emptyLayout;

    MagUpdateFragment updateFragment, ignoreFragment;
    TabPagerAdapter pagerAdapter;
    public static final String UPDATE_KEY = "UpdateKey";

    private TextView emptyText;
    private boolean emptyMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set by whoever creates the fragment; 0 selects empty mode and any
        // other value shows the tabs.
        if(getArguments().getInt(UPDATE_KEY)==0){
            emptyMode = true;
        }
        AppLauncher.setStatusBarColor(getActivity(), getResources().getColor(R.color.colorSystemBar));
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_manager_update, null);
            initViews(rootView);
            setupTabs();
        }

        // A view can have only one parent, so the kept root is removed from its previous container
        // before it is returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    private void initViews(View v) {
        viewPager = (ViewPager) v.findViewById(R.id.game_viewpager);
        tabLayout = (TabLayout) v.findViewById(R.id.game_viewpagertitle);
        emptyLayout = v.findViewById(R.id.update_layout);
        emptyText = (TextView)v.findViewById(R.id.update_empty);
    }

    private void setupTabs() {
        if(emptyMode){
            // Empty mode hides the tab area and shows only the message.
            emptyLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }else {
            pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);

            updateFragment = MagUpdateFragment.newInstance(MagUpdateFragment.TYPE_UPDATE);
            ignoreFragment = MagUpdateFragment.newInstance(MagUpdateFragment.TYPE_IGNORE);

            // The partners are set before either child has a view; each setPartner only stores the
            // partner, and setupList binds the listener later.
            updateFragment.setPartner(ignoreFragment);
            ignoreFragment.setPartner(updateFragment);


            List<Fragment> fragments = new ArrayList<>();
            fragments.add(updateFragment);
            fragments.add(ignoreFragment);
            pagerAdapter.setFragments(fragments);

            List<String> titles = new ArrayList<>();
            // The titles must follow the order of the fragments: update first, ignored second.
            titles.add("更新");
            titles.add("忽略");

            pagerAdapter.setTitles(titles);
            // Runs after the adapter has its fragments and titles, so the tabs take their labels
            // from the pager's page titles.
            tabLayout.setupWithViewPager(viewPager);

        }
    }
}
