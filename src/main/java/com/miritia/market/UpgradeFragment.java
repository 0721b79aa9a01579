/*
 * Hosts an upgrade list inside a child HotFragment and shows a bottom bar for upgrading every
 * listed app at once. The child reports the apps it loaded through a callback. The callback stores
 * them and hides the bar when there are none; otherwise it labels the button with the app count
 * and the summed size. Tapping the button sends one download command per stored app.
 */
package com.miritia.market;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.member.AppInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class UpgradeFragment extends BaseFragment implements View.OnClickListener {
    View mBottomContainView;
    Button mUpdateAllButton;
    HotFragment mFragment;
    /**
     * Last list the child reported; it is null until the first report, and until then the
     * upgrade-all button does nothing.
     */
    ArrayList<AppInfo> mAppInfos;

    public static UpgradeFragment newInstance() {
        return new UpgradeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.upgradefragment, container, false);
        findView(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFragment = HotFragment.newInstance(UrlGet.URL_BASE + UrlGet.URL_HOT_APP, false, false,
                true, false, false);
        mFragment.setUpgradeInterface(new HotFragment.UpgradeInterface() {

            @Override
            public void onReceiverData(ArrayList<AppInfo> appInfos) {
                mAppInfos = appInfos;
                if (appInfos == null || appInfos.size() == 0) {
                    mBottomContainView.setVisibility(View.GONE);
                } else {
                    int count = appInfos.size();
                    float appTotalCount = 0;
                    for (int i = 0; i < count; i++) {
                        AppInfo info = appInfos.get(i);
                        try {
                            // Sizes are read as megabyte strings like "12.5M". Entries that fail
                            // to parse still count toward the app total but add nothing to the
                            // size.
                            float appsize = Float.valueOf(info.sizeString.replace("M", ""));
                            appTotalCount = appTotalCount + appsize;
                        } catch (Exception e) {
                            // sizes that cannot be parsed are left out of the total
                        }
                    }
                    // Prints at most one decimal with a literal M suffix: "12.5M" plus "3M" gives
                    // 15.5 and "15.5M", while a sum of 15.0 prints as "15M".
                    DecimalFormat fnum = new DecimalFormat("###.#M");
                    String sizeText = fnum.format(appTotalCount);
                    mUpdateAllButton.setText("全部升级" + count + "个应用共：" + sizeText);
                    mBottomContainView.setVisibility(View.VISIBLE);
                }

            }

        });
        openFragment(mFragment);
        bindView();
    }

    void findView(View view) {
        mBottomContainView = view.findViewById(R.id.upgradecontain);
        mUpdateAllButton = (Button) view.findViewById(R.id.upgrade_all);
    }

    private void bindView() {
        mUpdateAllButton.setOnClickListener(this);
    }

    private void openFragment(BaseFragment baseFragment) {
        if (baseFragment != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.upgrade_content, baseFragment);
            // Allows the commit even after the host's state is saved; the transaction is then lost
            // if that state is restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upgrade_all:
                if (mAppInfos != null) {
                    for (int i = 0; i < mAppInfos.size(); i++) {
                        // Each stored app gets its own command, always with the flag set to true.
                        DownloadService.sendDownloadCommond(
                                mContext,
                                mAppInfos.get(i), true);
                    }
                }
                break;

            default:
                break;
        }
    }

}
