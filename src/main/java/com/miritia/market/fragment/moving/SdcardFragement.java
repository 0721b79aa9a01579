/*
 * Lists apps in a ListView and shows how many there are, and also reports storage figures when its
 * view is created. onCreateView binds the views and prints, for each app from MyApplication,
 * whether its package is flagged as on external storage. It then toasts the total size of external
 * storage and of the data partition, and prints the external total. Afterwards onActivityCreated
 * fills the adapter and the count label, so the views bound in setupViews already exist when
 * loadData uses them.
 */
package com.miritia.market.fragment.moving;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.SizeFormatter;
import com.miritia.market.model.member.NavAppInfo;

import java.io.File;
import java.util.ArrayList;

public class SdcardFragement extends BaseFragment {
	
	ArrayList<NavAppInfo> apps;
	ListView listView;
	TextView countText;
	CallPhoneFragement.PhoneAppAdapter adapter;
	
	public static SdcardFragement newInstance(){
		return new SdcardFragement();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sdcardfragmen, container, false);
		setupViews(v);
		apps=MyApplication.getInstance().getAppList(true);
		// Each package is only logged here; the list is not filtered and nothing is kept from the
		// loop.
		for(int i=0;i<apps.size();i++){
			checkPackageOnSdcard(apps.get(i).packageString);
		}
		showSdcardCapacity();
		showRomCapacity();
		logSdcardTotal();
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadData();
	}
	
	void setupViews(View v) {
		countText = (TextView) v.findViewById(R.id.sdcard_count);
		listView = (ListView) v.findViewById(R.id.sdcard_listview);
		// bindAppList hands back the adapter for this ListView; loadData later replaces its
		// contents through setList.
		adapter = CallPhoneFragement.bindAppList(listView);
	}
	
	/** The installed apps whose package is on the external storage. */
	void loadData() {
		ArrayList<NavAppInfo> onSdcard = CallPhoneFragement.installedApps(context, true);
		adapter.setList(onSdcard);
		// With five apps returned the label reads SD卡中的应用(5); an empty list gives (0).
		countText.setText("SD卡中的应用(" + onSdcard.size() + ")");
	}
	
	/**
	 * A package that is no longer installed throws NameNotFoundException; its stack trace is
	 * printed and the caller's loop carries on with the next package.
	 */
	private void checkPackageOnSdcard(String pkg) {
		PackageManager pm = context.getPackageManager();
		try {
			// Flags 0 asks for no extra data, since only info.flags is read.
			ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
			// 检查是否安装在Sdcard中
			if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
				// 安装在Sdcard中
				System.out.println(pkg + "==install on sdcard");
			} else {
				// 没有安装在Sdcard中
				System.out.println(pkg + "==sdcard");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	//手机SD卡容量
	void showSdcardCapacity(){
		File f = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(f.getPath());
		// StatFs reports sizes in blocks; holding them as long keeps the products below from
		// overflowing int, e.g. 4096-byte blocks times 2,000,000 blocks is 8,192,000,000 bytes.
		long blockSize = stat.getBlockSize();
		long blockCount = stat.getBlockCount();
		long availCount = stat.getAvailableBlocks();
		String totalStr = Formatter.formatFileSize(context, blockSize * blockCount);
		Formatter.formatFileSize(context, blockCount * availCount);
		// Duration 0 is the value of Toast.LENGTH_SHORT.
		Toast.makeText(context, "总容量"+totalStr, 0).show();
}
	//手机容量
	private void showRomCapacity() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Same block arithmetic as showSdcardCapacity, but for the data directory rather than
		// external storage.
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		long availableBlocks = stat.getAvailableBlocks();

		String totalRom = Formatter.formatFileSize(context, totalBlocks * blockSize); // 总容量
		Formatter.formatFileSize(context, availableBlocks
				* totalBlocks); // 可用容量
		Toast.makeText(context, "手机Rom总容量:" + totalRom, 0).show();
	}
	
	
	
	public void logSdcardTotal(){
		// 获取sdcard的状态
		String state = Environment.getExternalStorageState();
		long[] sdCardInfo=new long[2];
		// 判断sd卡是否存在
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(state);
		// Any state other than MEDIA_MOUNTED, including a card mounted read-only, skips the whole
		// block, so nothing is read or printed.
		if (sdCardExist) {
			// 获取sd卡的对应的存储目录
			File sdCardDir = Environment.getExternalStorageDirectory();
			// 读取sd卡内容
			StatFs sf = new StatFs(sdCardDir.getPath());
			// 获取Block大小
			long blockSize = sf.getBlockSize();
			// 获取block的总数量
			long blockCount = sf.getBlockCount();
			// 可用的Block的数量
			long availCount = sf.getAvailableBlocks();
			sdCardInfo[0] = blockCount * blockSize;// 总容量 单位是Byte
			sdCardInfo[1] = availCount * blockSize;// 剩余容量
			System.out.println("SD总容量"+SizeFormatter.formatSize(sdCardInfo[0]));
		}
	}
	
}
