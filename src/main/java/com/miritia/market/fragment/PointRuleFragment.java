/*
 * Shows the coin rules: the earn and use texts come from string resources, with every coin amount
 * coloured red, and a button that opens the online earning page of PointActivity. Views are found
 * in onCreateView and filled in onActivityCreated, once the host activity exists.
 */
package com.miritia.market.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.activity.PointActivity;
import com.miritia.market.base.BaseFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 金币规则：如何赚取金币（R.string.point_exchange）和金币的用途。
 * 由 PointActivity 的 FRAGMENT_POINTRULE 打开（我的金币 -> 金币规则）。
 */
public class PointRuleFragment extends BaseFragment implements View.OnClickListener {

	/** 规则里的金币数（如“10金币”里的10）用红色标出 */
	private static final Pattern COIN_PATTERN = Pattern.compile("\\d+(?=金币)");

	/**
	 * The rule texts for earning and spending coins, and the button leading to earning.
	 */
	private TextView pointrule_earn_text, pointrule_use_text;
	private Button pointrule_makepoint_btn;

	/**
	 * The arguments are empty; the fragment needs no input.
	 */
	public static PointRuleFragment newInstance() {
		PointRuleFragment f = new PointRuleFragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pointrule_layout, container, false);
		findview(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindview();
	}

	private void findview(View view) {
		pointrule_earn_text = (TextView) view.findViewById(R.id.pointrule_earn_text);
		pointrule_use_text = (TextView) view.findViewById(R.id.pointrule_use_text);
		pointrule_makepoint_btn = (Button) view.findViewById(R.id.pointrule_makepoint_btn);
	}

	private void bindview() {
		// Both texts pass through highlightCoins, so the spans are built anew each time the view
		// is created.
		pointrule_earn_text.setText(highlightCoins(getResources().getString(R.string.point_exchange)));
		pointrule_use_text.setText(highlightCoins(getResources().getString(R.string.point_rule_use)));
		pointrule_makepoint_btn.setOnClickListener(this);
	}

	/**
	 * 把“N金币”中的数字 N 标红。
	 */
	static SpannableStringBuilder highlightCoins(String rule) {
		// The builder copies the text so that colour spans can be added without changing the
		// resource string.
		SpannableStringBuilder style = new SpannableStringBuilder(rule);
		// The lookahead matches digits only when 金币 follows; in "每天10金币，连续3天" just "10" turns red,
		// and the 金币 after it keeps its colour.
		Matcher m = COIN_PATTERN.matcher(rule);
		while (m.find()) {
			// For "签到得10金币" the match is [3, 5), which covers "10"; the exclusive flags stop text
			// inserted later at either edge from turning red.
			style.setSpan(new ForegroundColorSpan(Color.RED), m.start(), m.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return style;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pointrule_makepoint_btn:
			// The title string and the page constant pick which page PointActivity shows.
			PointActivity.launch(mContext, "在线赚金币", PointActivity.FRAGMENT_MAKEPOINT);
			break;
		default:
			break;
		}
	}
}
