/*
 * Shows a live event's title, start time and description from a nested map passed to getInstance.
 * The map is kept in a field, not in the argument Bundle, so a fragment that the system rebuilds
 * has null params and leaves the views as inflated.
 */
package com.torderio.china.eshowcase.phone.live.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torderio.china.eshowcase.phone.R;

import java.util.Map;

import mk.mkimlibrary.DateUtil;

/**
 * @description :直播简介页面
 */
public class LiveIntroduceFragment extends Fragment {
	private View view;

	private Map params;

	public static LiveIntroduceFragment getInstance(Map params) {
		LiveIntroduceFragment f = new LiveIntroduceFragment();
		Bundle args = new Bundle();
		f.params = params;
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = LayoutInflater.from(getActivity()).inflate(R.layout.fra_live_introduce, null);
		initContentView();
		return view;
	}

	private void initContentView() {
		if (params == null) {
			return;
		}
		// Expects the outer map to hold a map under "params" with title, desc and beginTime; if
		// the inner map is missing, the first get throws.
		Map paramsMap = (Map) params.get("params");
		setText(R.id.tv_title, (String) paramsMap.get("title"));
		getDateContent(paramsMap);
		setText(R.id.tv_content, (String) paramsMap.get("desc"));
	}

	private void getDateContent(Map params) {
		if (params != null) {
			// beginTime must be a boxed Double and is truncated to a long, so 1.5E12 becomes
			// 1500000000000; a missing value throws on unboxing.
			long beginTime = (long) (double) (Double) params.get("beginTime");
			String time = DateUtil.getTransferDatas(beginTime);
			setText(R.id.tv_date, getString(R.string.live_introduce_begin_time_txt)+ time);
		}

	}

	private void setText(int resId, String text) {
		TextView tv = (TextView) view.findViewById(resId);
		// Null text clears the view instead of leaving the layout's text in place.
		if (text != null) {
			tv.setText(text);
		} else {
			tv.setText("");
		}
	}

}
