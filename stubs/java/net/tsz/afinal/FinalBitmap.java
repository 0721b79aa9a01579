// Stand-in for afinal's FinalBitmap (image loader), written from this project's callers:
// create(Context), configLoadingImage(int), display(ImageView, String). It hands the work on to
// Universal Image Loader, which is on the class path.
package net.tsz.afinal;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class FinalBitmap {

	private final Context mContext;
	private int mLoadingImage;
	private DisplayImageOptions mOptions;

	private FinalBitmap(Context context) {
		mContext = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	/** Image shown while loading (and when loading fails or the url is empty). */
	public FinalBitmap configLoadingImage(int resId) {
		mLoadingImage = resId;
		mOptions = null;
		return this;
	}

	public void display(ImageView imageView, String url) {
		if (imageView == null) {
			return;
		}
		ImageLoader loader = ImageLoader.getInstance();
		synchronized (FinalBitmap.class) {
			if (!loader.isInited()) {
				loader.init(ImageLoaderConfiguration.createDefault(mContext));
			}
		}
		loader.displayImage(url, imageView, options());
	}

	private DisplayImageOptions options() {
		if (mOptions == null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true);
			if (mLoadingImage != 0) {
				builder.showImageOnLoading(mLoadingImage)
						.showImageForEmptyUri(mLoadingImage)
						.showImageOnFail(mLoadingImage);
			}
			mOptions = builder.build();
		}
		return mOptions;
	}
}
