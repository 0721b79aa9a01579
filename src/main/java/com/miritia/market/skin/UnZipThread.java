/*
 * Thread that keeps a context; run only calls Thread.run.
 */
package com.miritia.market.skin;

import android.content.Context;

public class UnZipThread extends Thread{

	Context context ;
	public UnZipThread(Context context){
		this.context = context;
	}
	@Override
	public void run() {
		super.run();
	}
	
	
}
