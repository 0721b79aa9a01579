/*
 * Lists the apps whose updates were ignored, as read from AppInfoDao. Tapping a row opens that
 * app's detail screen, and each row's button opens an UpdateDialog for that app. onCreateView
 * inflates the layout and finds the ListView; onActivityCreated then builds the adapter and fills
 * it through refreshList. The inner adapter binds each AppInfo into a recycled row, using a holder
 * kept in the row's tag.
 */
package com.miritia.market.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.activity.AppDetailTestActivity;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.io.DAO.AppInfoDao;
import com.miritia.market.io.element.AppData.AppInfo;

/**
 * 忽略更新列表
 *
 */
public class ManagerUpdateIgnoreFragment extends BaseFragment  {
	/**
	 * Assigned in initViews during onCreateView; initAdapter needs it set before
	 * onActivityCreated.
	 */
	private ListView listView;
	/**
	 * Null until initAdapter runs, so refreshList must not be called before onActivityCreated.
	 */
	private IgnoreUpdateAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_manager_ignoreupdate, null);
		initViews(root);
		return root;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initAdapter();
		refreshList();
	}

	private void initViews(View root) {
		listView = (ListView) root.findViewById(R.id.fragment_manager_update_listview);
	}
	
	/**
	 * The list starts empty; refreshList then supplies the ignored apps.
	 */
	private void initAdapter() {
		adapter = new IgnoreUpdateAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppInfo app = adapter.getItem(position);
				// A null item is skipped, so a tap never opens the detail screen without an app.
				if(app != null) {
					AppDetailTestActivity.launch(context, app);
				}
			}
		});
	}
	
	class IgnoreUpdateAdapter extends BaseListAdapter<AppInfo> {

		public IgnoreUpdateAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final IgnoreUpdateViewHolder holder;
			// A row is inflated only when no recycled view is offered. Its child views are looked
			// up once and cached in the holder tag, so later binds skip findViewById.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.layout_manager_ignoreupdate_item,null);
				holder = new IgnoreUpdateViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.manager_ignoreupdate_item_icon);
				holder.button = (Button) convertView.findViewById(R.id.manager_ignoreupdate_item_btn);
				holder.appName = (TextView) convertView.findViewById(R.id.manager_ignoreupdate_item_appname);
				holder.version = (TextView) convertView.findViewById(R.id.manager_ignoreupdate_item_version);
				holder.size = (TextView) convertView.findViewById(R.id.manager_ignoreupdate_item_size);
				convertView.setTag(holder);
			} else {
				holder = (IgnoreUpdateViewHolder) convertView.getTag();
			}
			
			final AppInfo info = getItem(position);
			if(info != null) {
				// A recycled row may still have a pending Glide request from its previous app. The
				// no-thumb branch clears that request before setting the default icon, so the old
				// picture cannot land in this row.
				if(info.getThumb() != null) {
					com.bumptech.glide.Glide.with(ManagerUpdateIgnoreFragment.this.context).load(info.getThumb()).centerCrop().placeholder(R.mipmap.def_special_icon).crossFade().into(holder.icon);
				} else {
					com.bumptech.glide.Glide.clear(holder.icon);
					holder.icon.setImageResource(R.mipmap.def_special_icon);
				}
				holder.appName.setText(info.getTitle());
				// Builds text such as "2.1|350人更新" from version 2.1 and a hot count of 350.
				holder.version.setText(info.getVersion()+"|"+info.getHotcount()+"人更新");
				holder.size.setText("新版大小"+info.getApkSize());
				// A fresh listener is set on every bind. That way a recycled row's button always
				// uses the app it now shows, captured as the final info.
				holder.button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						UpdateDialog dialog = new UpdateDialog();
						dialog.setAppInfo(info);
						dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
						// Relies on the fragment being attached, because getActivity() is
						// dereferenced to reach the fragment manager.
						dialog.show(getActivity().getSupportFragmentManager(), "update");
					}
				});
			}
			return convertView;
		}
		
		class IgnoreUpdateViewHolder {
			ImageView icon;
			Button button;
			TextView appName;
			TextView version;
			TextView size;
		}
	}
	
	/**
	 * Replaces the adapter's data with a fresh read of the ignored apps, so it can be called again
	 * after the ignored set changes. initAdapter must have run first.
	 */
	public void refreshList() {
		adapter.setData(AppInfoDao.getIgnoredApps());
	}}
