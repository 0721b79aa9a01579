/*
 * Shows three lists of special topics, one per page of a three-page ViewPager, with a radio group
 * acting as tabs that stays in step with the pager. onCreate makes the shared image options and
 * the three backing lists, onCreateView looks up the tabs and pager, and onActivityCreated builds
 * the pages, selects the first tab and starts three independent Ion requests. Each request's
 * callback refills its own list from the "data" array and moves that page's EmptyViewManager
 * through loading, normal, no-data or retry states, and each retry hook re-runs the same request.
 * Tapping a row opens SpecialActivity with the row's title and a URL built from its specialid.
 */
package com.miritia.market;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.ctrl.TypedListAdapter;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.member.SpecialInfo;

import java.util.ArrayList;

public class SpecialCenterFragment extends BaseFragment implements View.OnClickListener{

	
	/**
	 * The three request URLs differ only in sptypeid (1, 2, 3), each asking for 30 entries; they
	 * feed the game, appliction and multiple pages in that order.
	 */
	private final String GAME_URL="http://www.market.example/shouji/index.php?m=catlist&c=index&a=getspecial&sptypeid=1&pagesize=30";
	private final String APPLICTION_URL="http://www.market.example/shouji/index.php?m=catlist&c=index&a=getspecial&sptypeid=2&pagesize=30";
	private final String MULTIPLE_URL="http://www.market.example/shouji/index.php?m=catlist&c=index&a=getspecial&sptypeid=3&pagesize=30";

	private RadioButton mBtn_game_Application,mBtn_game_Game,mBtn_game_Integrated;
	private RadioGroup mRadioGroup;
	private ViewPager mPager_game_Fragment;
	/**
	 * Holds the three page views in pager order; GamePagerAdapter keeps this same list, not a
	 * copy.
	 */
	private ArrayList<View> mViews=new ArrayList<View>();
	ProgressDialogFragment mDialogFragment;
	private ListView listView_game,listView_appliction,listView_multiple;
	private EmptyViewManager emptyViewManager_game,emptyViewManager_appliction,emptyViewManager_multiple;
	/**
	 * Created once in onCreate. Each load callback clears and refills its own list and hands that
	 * same object to the matching adapter.
	 */
	private ArrayList<SpecialInfo> specialInfos_game,specialInfos_appliction,specialInfos_multiple;
	private HotspecialAdapter hotspecialAdapter_game,hotspecialAdapter_appliction,hotspecialAdapter_multiple;
	private DisplayImageOptions options;
	/**
	 * Copied from MyApplication in onCreate; HotspecialAdapter sizes each row image to mWidth by
	 * mWidth / 3.5.
	 */
	private int mWidth,mHeight;
	private static final String ListView=null;
	
	/**
	 * Attaches an empty argument Bundle, which initViewpager later passes to getLayoutInflater.
	 */
	public static SpecialCenterFragment newInstance() {
		SpecialCenterFragment f = new SpecialCenterFragment();
		Bundle b=new Bundle();
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// One options object, with special_defualt as the placeholder image, is shared by every
		// row of all three adapters.
		options=UrlGet.getDisplayImageOptions(mContext, false, R.drawable.special_defualt);
		mWidth=MyApplication.getInstance(mContext).mWidth;
		mHeight=MyApplication.getInstance(mContext).mHeight;
		specialInfos_game=new ArrayList<SpecialInfo>();
		specialInfos_appliction=new ArrayList<SpecialInfo>();
		specialInfos_multiple=new ArrayList<SpecialInfo>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root is not attached here; the fragment manager adds the
		// returned view.
		View view=getLayoutInflater(savedInstanceState).inflate(R.layout.specialcenter_layout, null);
		findView(view);
		return view;
	}
	
	private void findView(View view) {
		mBtn_game_Application=(RadioButton) view.findViewById(R.id.btn_game_Application);
		mBtn_game_Game=(RadioButton) view.findViewById(R.id.btn_game_Game);
		mBtn_game_Integrated=(RadioButton) view.findViewById(R.id.btn_game_Integrated);
		mRadioGroup=(RadioGroup) view.findViewById(R.id.gifts_radiogroup);
		mPager_game_Fragment=(ViewPager) view.findViewById(R.id.pager_game_Fragment);		
		// Maps tab ids to pages (Game 0, Application 1, Integrated 2). checkTab calls setChecked
		// on the button that is already checked, which raises no second change event, so this does
		// not loop.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
						case R.id.btn_game_Game:
							checkTab(0);
							break;
						case R.id.btn_game_Application:
							checkTab(1);
							break;
						case R.id.btn_game_Integrated:
							checkTab(2);
							break;
							
						default:
							break;
						}
			}
			});
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);	
		// bindView must come first: initViewpager creates the list views, empty managers and
		// adapters that the three loaders read right away, and those fields are null until then.
		bindView();
		getspecialdata_appliction();
		getspecialdata_game();
		getspecialdata_multiple();
	}

	private void bindView() {
		initViewpager();
		// Starts on the Game tab and page 0.
		checkTab(0);
	}
	
	private void getspecialdata_game() {
		// Shows the loading state only while the list is empty, so a reload over rows from an
		// earlier load keeps them visible.
		if (listView_game.getCount() == 0) {
			emptyViewManager_game.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
			}
		Ion.with(mContext,GAME_URL).setTimeout(5000).asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							// Resets to normal first, so every outcome starts from one state.
							// Success with zero rows then becomes NODATA, failure with an empty
							// list becomes RETRY, and failure with earlier rows leaves them
							// showing.
							emptyViewManager_game.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
							if (e == null) {
								specialInfos_game.clear();
								// Each element must carry specialid, thumb and title; Gson's get
								// returns null for a missing key, so the getAsString call on it
								// throws.
								JsonArray app_jsonArray = result.get("data").getAsJsonArray();
								for (int i = 0; i < app_jsonArray.size(); i++) {
									JsonObject jsonObject = app_jsonArray.get(i).getAsJsonObject();
									SpecialInfo info=new SpecialInfo();
									info.specialid=jsonObject.get("specialid").getAsString();
									info.thumb=jsonObject.get("thumb").getAsString();
									info.title=jsonObject.get("title").getAsString();
									// The list is cleared before this loop, so a second
									// successful load replaces the entries instead of adding them again.
									specialInfos_game.add(info);
								}
								hotspecialAdapter_game.setElements(specialInfos_game);
								// Counts the ListView after setElements, so an empty "data" array
								// ends in the NODATA state.
								if(listView_game.getCount()==0){
									emptyViewManager_game.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
								}
							} else {
								if (listView_game.getCount() == 0) {
									emptyViewManager_game.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
								}
							}

						}
					});

	}
	
	/**
	 * Works like getspecialdata_game, but with the appliction URL, list, adapter and empty
	 * manager.
	 */
	private void getspecialdata_appliction() {
		if (listView_appliction.getCount() == 0) {
			emptyViewManager_appliction.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		Ion.with(mContext,APPLICTION_URL)
				.setTimeout(5000).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						
						emptyViewManager_appliction.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
						if (e == null) {
							specialInfos_appliction.clear();
							JsonArray app_jsonArray = result.get("data").getAsJsonArray();
							for (int i = 0; i < app_jsonArray.size(); i++) {
								JsonObject jsonObject = app_jsonArray.get(i).getAsJsonObject();
								SpecialInfo info=new SpecialInfo();
								info.specialid=jsonObject.get("specialid").getAsString();
								info.thumb=jsonObject.get("thumb").getAsString();
								info.title=jsonObject.get("title").getAsString();
								specialInfos_appliction.add(info);
							}
							hotspecialAdapter_appliction.setElements(specialInfos_appliction);
							if(listView_appliction.getCount()==0){
								emptyViewManager_appliction.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
							}
						} else {
							if (listView_appliction.getCount() == 0) {
								emptyViewManager_appliction.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
							}
						}

					}
				});

	}
	
	/**
	 * Works like getspecialdata_game, but with the multiple URL, list, adapter and empty manager.
	 */
	private void getspecialdata_multiple() {
		if (listView_multiple.getCount() == 0) {
			emptyViewManager_multiple.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		Ion.with(mContext,MULTIPLE_URL).setTimeout(5000).asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							emptyViewManager_multiple.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
							if (e == null) {
								specialInfos_multiple.clear();
								JsonArray app_jsonArray = result.get("data").getAsJsonArray();
								for (int i = 0; i < app_jsonArray.size(); i++) {
									JsonObject jsonObject = app_jsonArray.get(i).getAsJsonObject();
									SpecialInfo info=new SpecialInfo();
									info.specialid=jsonObject.get("specialid").getAsString();
									info.thumb=jsonObject.get("thumb").getAsString();
									info.title=jsonObject.get("title").getAsString();
									specialInfos_multiple.add(info);
								}
								hotspecialAdapter_multiple.setElements(specialInfos_multiple);
								if(listView_multiple.getCount()==0){
									emptyViewManager_multiple.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
								}
							} else {
								if (listView_multiple.getCount() == 0) {
									emptyViewManager_multiple.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
								}
							}

						}
					});

	}
	
	private void initViewpager() {
		LayoutInflater inflate=getLayoutInflater(getArguments());
		// All three pages inflate the same layout, so each findViewById below is scoped to its own
		// page view to get distinct list views.
		View v1=inflate.inflate(R.layout.specialcenter_viewpager_layout, null);
		View v2=inflate.inflate(R.layout.specialcenter_viewpager_layout, null);
		View v3=inflate.inflate(R.layout.specialcenter_viewpager_layout, null);
		
		listView_game=(ListView) v1.findViewById(R.id.special_viewpager_listview);
		listView_appliction=(ListView) v2.findViewById(R.id.special_viewpager_listview);
		listView_multiple=(ListView) v3.findViewById(R.id.special_viewpager_listview);
		
		// Each manager pairs one page with its list; the retry hooks below call only that page's
		// loader.
		emptyViewManager_game=new EmptyViewManager(v1, listView_game);
		emptyViewManager_appliction=new EmptyViewManager(v2, listView_appliction);
		emptyViewManager_multiple=new EmptyViewManager(v3, listView_multiple);
		
		emptyViewManager_game.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
			
			@Override
			public void doRetry() {
				getspecialdata_game();
			}
		});
		
		emptyViewManager_appliction.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
			
			@Override
			public void doRetry() {
				getspecialdata_appliction();
			}
		});
		
		emptyViewManager_multiple.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
			
			@Override
			public void doRetry() {
				getspecialdata_multiple();
			}
		});
		
		
		// mViews lives as long as the fragment, so clearing it keeps a second call from handing
		// the pager six pages.
		mViews.clear();
		mViews.add(v1);
		mViews.add(v2);
		mViews.add(v3);
		
		hotspecialAdapter_game=new HotspecialAdapter(mContext);
		hotspecialAdapter_appliction=new HotspecialAdapter(mContext);
		hotspecialAdapter_multiple=new HotspecialAdapter(mContext);
		
		listView_game.setAdapter(hotspecialAdapter_game);
		listView_appliction.setAdapter(hotspecialAdapter_appliction);
		listView_multiple.setAdapter(hotspecialAdapter_multiple);
		
		// One listener serves all three lists, because it reads the row from the adapter of
		// whichever list was tapped.
		MyItemOnclic itemOnclic=new MyItemOnclic();
		
		listView_game.setOnItemClickListener(itemOnclic);
		listView_appliction.setOnItemClickListener(itemOnclic);
		listView_multiple.setOnItemClickListener(itemOnclic);
		
		
		GamePagerAdapter gameAdapter=new GamePagerAdapter(mViews);
		mPager_game_Fragment.setAdapter(gameAdapter);
		// keep all pages alive; the adapter does not implement destroyItem
		mPager_game_Fragment.setOffscreenPageLimit(gameAdapter.getCount());
		// Swiping moves the radio button through checkTab. Its setCurrentItem call targets the
		// page already shown, so the pager and tab listeners settle after one round.
		mPager_game_Fragment.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				checkTab(arg0);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}

	/**
	 * Checks the tab button and moves the pager together; any position outside 0 to 2 is ignored.
	 */
	private void checkTab(int position) {
		switch(position){
		case 0:
			mBtn_game_Game.setChecked(true);
			mPager_game_Fragment.setCurrentItem(0);
			break;
		case 1:
			mBtn_game_Application.setChecked(true);
			mPager_game_Fragment.setCurrentItem(1);
			break;
		case 2:
			mBtn_game_Integrated.setChecked(true);
			mPager_game_Fragment.setCurrentItem(2);
			break;
		default:
			break;
		}
	}

	public void showLoadingDialog(boolean bShow) {
		// Any open dialog is dismissed first, and exceptions from dismiss are swallowed, so at
		// most one dialog from this method stays shown. A new one appears only when bShow is true.
		if (mDialogFragment != null) {
			try {
				mDialogFragment.dismiss();
			} catch (Exception e) {
			}
		}
		if (bShow) {
			mDialogFragment = ProgressDialogFragment.newInstance("努力加载中");
			mDialogFragment.show(getFragmentManager(), "dialog");
		}
	}
	
	class MyItemOnclic implements AdapterView.OnItemClickListener{
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// The cast holds because every list in this fragment uses a HotspecialAdapter of
			// SpecialInfo. The topic URL is UrlGet.URL_DATA_TOPIC with specialid appended.
			SpecialInfo info=(SpecialInfo) ((Adapter)parent.getAdapter()).getItem(position);
			SpecialActivity.launch(mContext, info.title, UrlGet.URL_DATA_TOPIC+info.specialid);
		}
	}
	 
	 class HotspecialAdapter extends TypedListAdapter<SpecialInfo> {

			public HotspecialAdapter(Context context) {
				super(context);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				// A new row is inflated and its image sized once; recycled rows get the holder
				// back from the tag and only rebind the image and title.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = cInflater.inflate(R.layout.hotspecial_listeview_item, null);
					holder.imageView = (ImageView) convertView.findViewById(R.id.hotspecial_layout_imageview1);
					holder.title = (TextView) convertView.findViewById(R.id.hotspecial_layout_textv1);
					// Height is width divided by 3.5 and truncated, e.g. mWidth 1080 gives 1080 /
					// 3.5 = 308.57, so 308.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mWidth, (int) (mWidth / 3.5));
					holder.imageView.setLayoutParams(lp);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				SpecialInfo item = getItem(position);
				UrlGet.loadImage(mContext, holder.imageView, item.thumb, options);
				holder.title.setText(item.title);
				return convertView;
			}

			class ViewHolder {
				public ImageView imageView;
				public TextView title;
			}

		}

	 
	 class GamePagerAdapter extends PagerAdapter{

			ArrayList<View> views;
			
			public GamePagerAdapter(ArrayList<View> views) {
				super();
				this.views = views;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager)container).addView(views.get(position));
				return views.get(position);
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view==object;
			}
			
		}
	
}
