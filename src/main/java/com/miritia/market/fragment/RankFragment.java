/*
 * Shows one ranking as a vertical RecyclerView of sections, each with a title and a grid of app
 * icons that open the detail screen. The AppRankInfo comes in through newInstance. If it already
 * holds sections they are shown at once; otherwise loadData fetches them with RankDataSource,
 * stores them back into that same AppRankInfo and builds the list. RankSectionAdapter creates a
 * fresh AppGridAdapter for every section it binds.
 */
package com.miritia.market.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.activity.AppDetailTestActivity;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.AppRankInfo;
import com.miritia.market.io.element.AppData.AppRankSubInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.io.remote.source.RankDataSource;
import com.miritia.market.view.listview.RankGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜item
 *
 */
public class RankFragment extends BaseFragment {
	private static final String ARGUMENT_KEY = "AppRankInfoKey";
	/**
	 * Parcelable read in onCreate. loadData writes the fetched sections into it, so the same
	 * object then carries them.
	 */
	AppRankInfo rankInfo;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private RankSectionAdapter adapter;
	
	public static RankFragment newInstance(AppRankInfo info) {
		Bundle arg = new Bundle();
		arg.putParcelable(ARGUMENT_KEY, info);
		RankFragment f = new RankFragment();
		f.setArguments(arg);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arg = getArguments();
		rankInfo = arg.getParcelable(ARGUMENT_KEY);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_rank, null);
		initViews(root);
		return root;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A null or empty section list counts as not loaded; any other list is displayed without a
		// network call.
		if(rankInfo.getSubInfos() == null || rankInfo.getSubInfos().size() == 0) {
			loadData();
		} else {
			initRecyclerView();
			// 已有数据，直接显示
			setState(LoadState.LOAD_STATE_COMPLETE);
		}
	}
	
	private void initViews(View root) {
		recyclerView = (RecyclerView) root.findViewById(R.id.rank_content);
		attachStateLayout((ViewGroup)root, recyclerView);
	}
	
	/**
	 * Builds a new layout manager and adapter on each call, so every successful load replaces the
	 * earlier list.
	 */
	final void initRecyclerView() {
		layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		adapter = new RankSectionAdapter(getContext(),rankInfo.getSubInfos());
		recyclerView.setAdapter(adapter);
	}
	
	private void loadData() {
		// Same empty check as onActivityCreated, so a reload while sections exist keeps them on
		// screen instead of switching to the loading state.
		if(rankInfo.getSubInfos() == null || rankInfo.getSubInfos().size() == 0) {
			// 没有数据时显示加载状态
			setState(LoadState.LOAD_STATE_LOADING);
		}
		RankDataSource.create(rankInfo.getRankTypeId()).load(new BaseDataSourceCallback<Void, List<AppRankSubInfo>>() {
			
			@Override
			public void onSuccess(Void param, List<AppRankSubInfo> result) {
				setState(LoadState.LOAD_STATE_COMPLETE);
				// Stored before initRecyclerView because the new adapter reads its sections from
				// rankInfo.
				rankInfo.setSubInfos(result);
				initRecyclerView();
			}
			
			@Override
			public void onFailure(Void param, Throwable throwable) {
				setState(LoadState.LOAD_STATE_RETRYLOADNING);
			}
		});
	}
	
	@Override
	public void reload() {
		loadData();
	}
	
	@Override
	protected String getPageName() {
		// Gives names such as "RankFragment_Top" for a rank named Top.
		return this.getClass().getSimpleName()+"_"+rankInfo.getName();
	}

	/**
	 * BaseAdapter for one section's grid; each cell shows an app's title and icon.
	 */
	class AppGridAdapter extends BaseAdapter {

		List<AppInfo> appList = new ArrayList<>();
		Context context;
		
		public AppGridAdapter(Context context, List<AppInfo> list) {
			this.context = context;
			this.appList = list;
		}
		
		@Override
		public int getCount() {
			return appList.size();
		}

		@Override
		public Object getItem(int position) {
			return appList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			AppGridViewHolder holder;
			if(view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_rank_item, null);
				holder = new AppGridViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (AppGridViewHolder) view.getTag();
			}
			holder.name.setText(appList.get(position).getTitle());
			// Qualified as RankFragment.this.context because this adapter declares its own context
			// field. skipMemoryCache keeps these icons out of Glide's memory cache.
			com.bumptech.glide.Glide.with(RankFragment.this.context).load(appList.get(position).getThumb()).centerCrop().placeholder(R.mipmap.def_special_icon).skipMemoryCache(true).crossFade().into(holder.thumb);
			// The listener captures this call's final position and is reset on every bind, so a
			// recycled cell opens the app it now shows.
			holder.thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppInfo info = appList.get(position);
					AppDetailTestActivity.launch(context, info);
				}
			});
			return view;
		}
		
		/**
		 * Cached in the cell's tag; it looks up the icon and name views once per inflated cell.
		 */
		public class AppGridViewHolder extends RecyclerView.ViewHolder {
			private ImageView thumb;
			private TextView name;
			public AppGridViewHolder(View itemView) {
				super(itemView);
				thumb = (ImageView) itemView.findViewById(R.id.rank_item_thumb);
				name = (TextView) itemView.findViewById(R.id.rank_item_name);
			}
		}
		
	}
	
	/**
	 * RecyclerView section 的adapter
	 *
	 */
	class RankSectionAdapter extends RecyclerView.Adapter {
		
		private Context context;
		private List<AppRankSubInfo> sections;
		
		public RankSectionAdapter(Context context, List<AppRankSubInfo> sectionInfo) {
			this.context = context;
			// Keeps the given list reference, so getItemCount and bindSection read the sections
			// that rankInfo held at construction.
			this.sections = sectionInfo;
		}
		
		public RankSectionViewHolder createSectionHolder(ViewGroup parent, int position) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_rank_item, null);
			return new RankSectionViewHolder(view);
		}
		
		public void bindSection(RankSectionViewHolder itemHolder, int position) {
			itemHolder.title.setText(sections.get(position).getName());
			// A new grid adapter is built on every bind, so a recycled section row always shows
			// the apps of its current position.
			AppGridAdapter gridAdapter = new AppGridAdapter(context, sections.get(position).getAppInfos());
			itemHolder.grid.setAdapter(gridAdapter);
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Every row is a section, so the holder is always a RankSectionViewHolder.
			bindSection((RankSectionViewHolder)holder, position);
		}

		@Override
		public int getItemCount() {
			return sections.size();
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// All rows share one layout, so one holder type serves every viewType.
			return createSectionHolder(parent, viewType);
		}
		
		public class RankSectionViewHolder extends RecyclerView.ViewHolder {
			private TextView title;
			private RankGridView grid;
			public RankSectionViewHolder(View itemView) {
				super(itemView);
				title = (TextView) itemView.findViewById(R.id.rank_item_title);
				grid = (RankGridView) itemView.findViewById(R.id.rank_item_content);
			}
		}
		
	}
}
