/*
 * Shows three checkboxes that mirror stored yes/no settings: delete after install, install after
 * download, and message notifications. onCreate sets up the title bar, then findView looks up the
 * boxes and bindView loads each value through UrlGet and ticks the matching box. A click flips the
 * field, writes it back under the same key and re-ticks the box. The notification box also
 * switches the push agent on or off.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.umeng.message.PushAgent;
import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.UrlGet;

public class ManagesettingActivity extends BaseActivity implements
		View.OnClickListener {

	private CheckBox manage_installanddelete;
	private CheckBox manage_installafterdownload;
	private CheckBox manage_messagenotif;
	/**
	 * Hold the last stored value of each setting; onClick negates them, so bindView must load them
	 * before any click is handled.
	 */
	private Boolean mbDeleteAfterInstalled;
	private Boolean mbInstallAfterDownload;
	private Boolean mMessagenotif;
	private PushAgent mPushAgent;
	public static void launch(Context context)
	{
		Intent intent=new Intent();
		intent.setClass(context, ManagesettingActivity.class);
		context.startActivity(intent);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_managesetting);
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
			@Override
			public void onClick() {
				finish();
			}
		});
		initTitle("设置");
		setTitleBackgroup(R.color.manage_title);
		// findView has to run before bindView, which calls methods on the boxes it assigns.
		findView();
		bindView();
		
	}
	void findView(){
    	manage_installanddelete=(CheckBox) findViewById(R.id.manage_installanddelete);
    	manage_installafterdownload=(CheckBox) findViewById(R.id.manage_installafterdownload);
		manage_messagenotif=(CheckBox) this.findViewById(R.id.manage_messagenotif);
    	
    }
	
    void bindView()
    {
    	manage_installanddelete.setOnClickListener(this);
    	manage_installafterdownload.setOnClickListener(this);
		manage_messagenotif.setOnClickListener(this);
    	// The defaults apply when nothing is stored yet: install after download and notifications
    	// start on, and delete after install starts off.
    	mbInstallAfterDownload=UrlGet.getShareBoolean(mActivity, "SHARE_INSTALL_AFTER_DOWNLOAD", true);
    	mbDeleteAfterInstalled=UrlGet.getShareBoolean(mActivity, "SHARE_DELETE_AFTER_INSTALL", false);
    	  mMessagenotif=UrlGet.getShareBoolean(mActivity, "SHARE_MESSAGE_NOTIF", true);
    	
    	manage_installanddelete.setChecked(mbDeleteAfterInstalled);
    	manage_installafterdownload.setChecked(mbInstallAfterDownload);
    	 manage_messagenotif.setChecked(mMessagenotif);

    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.manage_installanddelete:
			// The field, not the box's own state, decides the new value; setChecked then makes the
			// box show what was just saved.
			mbDeleteAfterInstalled=!mbDeleteAfterInstalled;
			UrlGet.setShareBoolean(mActivity, "SHARE_DELETE_AFTER_INSTALL", mbDeleteAfterInstalled);
			manage_installanddelete.setChecked(mbDeleteAfterInstalled);
			break;
		case R.id.manage_installafterdownload:
			mbInstallAfterDownload=!mbInstallAfterDownload;
			UrlGet.setShareBoolean(mActivity, "SHARE_INSTALL_AFTER_DOWNLOAD", mbInstallAfterDownload);
			manage_installafterdownload.setChecked(mbInstallAfterDownload);
			break;
		 case R.id.manage_messagenotif:
			 mMessagenotif=!mMessagenotif;
			 UrlGet.setShareBoolean(mActivity, "SHARE_MESSAGE_NOTIF", mMessagenotif);
			 manage_messagenotif.setChecked(mMessagenotif);
			 // The push agent is fetched from the application on the first notification toggle and
			 // reused after that.
			 if(mPushAgent==null)mPushAgent=MyApplication.getInstance().mPushAgent;
			 if(mMessagenotif)mPushAgent.enable();
			 else mPushAgent.disable();
			 break;
		default:
			break;
		}
		
	}

}
