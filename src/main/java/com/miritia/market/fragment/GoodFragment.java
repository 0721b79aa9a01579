/*
 * Fragment with no behaviour beyond what BaseFragment provides.
 */
package com.miritia.market.fragment;

import com.miritia.market.base.BaseFragment;

public class GoodFragment extends BaseFragment {


}
