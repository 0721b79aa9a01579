/*
 * Shows the signed-in user's profile fields and avatar, and lets the user edit them, change the
 * avatar or sign out. onCreate takes the user record from MyApplication and registers a receiver
 * for "ACTION_MODIF"; bindview and that receiver both fill the same views from that record. An
 * avatar change runs through several activity results in order: camera or album, then crop, then
 * saveFile writes temp.jpg into field f, then PhotoTask posts it. On a good reply, updataPhoto
 * stores the new URL, caches the bitmap read back from f and broadcasts "ACTION_MODIF" so the
 * views refresh.
 */
package com.miritia.market.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.coustomview.ModifPopuwindow;
import com.miritia.market.coustomview.RoundImageView;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.effectDialog.Effectstype;
import com.miritia.market.effectDialog.NiftyDialogBuilder;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BitmapUtil;
import com.miritia.market.util.Md5Factory;
import com.miritia.market.util.MyACache;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click handler serves every editable row, the avatar and sign-out, dispatching on the view
 * id.
 */
public class AccountManaFragment extends BaseFragment implements
		View.OnClickListener {
	private RoundImageView accmana_photo;
	private TextView accmana_nickname_title, accmana_nickname, accmana_email,
			accmana_mobile, accmana_signature, accmana_sex, accmana_psw,
			accmana_signout;
	private View contener, accmana_change_photo;
	/**
	 * Built once in onCreate with default_pro_pic, used when no cached avatar bitmap exists.
	 */
	private DisplayImageOptions options;
	/**
	 * Set once in onCreate; later edits replace MyApplication's record, so this reference can lag
	 * behind it.
	 */
	private UserBaseInfo userInfo;
	private InputMethodManager imm;
	private ModifPopuwindow modifPopuwindow;
	private DbFun dbFun;
	private NiftyDialogBuilder dialogBuilder;
	private MyACache aCache;

	/**
	 * The arguments Bundle is empty; the fragment reads everything from MyApplication instead.
	 */
	public static AccountManaFragment newInstance() {
		AccountManaFragment f = new AccountManaFragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbFun = DbFun.instance(mContext);
		userInfo = MyApplication.getInstance().getUserInfo();
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// fragment and keeps updating views after onCreateView has built them.
		registerProgressReceiver();
		imm = (InputMethodManager) mContext.getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		aCache = MyACache.get(mContext);
		options = UrlGet.getDisplayImageOptions(mContext, false,
				R.drawable.default_pro_pic);
	}

	@Override
	public void onDestroy() {
		unregisterProgressReceiver();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.accountmanafragment_layout, null);
		findview(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so findview has already assigned every view this uses.
		bindview();
	}

	private void findview(View view) {
		accmana_photo = (RoundImageView) view.findViewById(R.id.accmana_photo);
		accmana_mobile = (TextView) view.findViewById(R.id.accmana_mobile);
		accmana_email = (TextView) view.findViewById(R.id.accmana_email);
		accmana_nickname = (TextView) view.findViewById(R.id.accmana_nickname);
		accmana_nickname_title = (TextView) view
				.findViewById(R.id.accmana_nickname_title);
		accmana_signature = (TextView) view
				.findViewById(R.id.accmana_signature);
		accmana_sex = (TextView) view.findViewById(R.id.accmana_sex);
		accmana_psw = (TextView) view.findViewById(R.id.accmana_psw);
		accmana_signout = (TextView) view.findViewById(R.id.accmana_signout);
		contener = view.findViewById(R.id.contener);
		accmana_change_photo = view
				.findViewById(R.id.accmana_change_photo);

	}

	private void bindview() {
		accmana_photo.setOnClickListener(this);
		accmana_nickname.setOnClickListener(this);
		accmana_signature.setOnClickListener(this);
		accmana_mobile.setOnClickListener(this);
		accmana_sex.setOnClickListener(this);
		accmana_psw.setOnClickListener(this);
		accmana_signout.setOnClickListener(this);
		accmana_change_photo.setOnClickListener(this);
		// The locally cached bitmap wins over a network load, so a freshly uploaded avatar shows
		// without waiting for its URL.
		Bitmap acacheBitmap = BitmapUtil.getAcacheBitmap(aCache, userInfo);
		if (acacheBitmap != null) {
			accmana_photo.setImageBitmap(acacheBitmap);
		} else {
			UrlGet.loadImage(mContext, accmana_photo, userInfo.userPicUrl,
					options);
		}
		// Every text row shows the same placeholder when its field is empty; the title row and the
		// nickname row both show userName.
		if (TextUtils.isEmpty(userInfo.userName)) {
			accmana_nickname_title.setText("未设置");
		} else {
			accmana_nickname_title.setText(userInfo.userName);
		}
		if (TextUtils.isEmpty(userInfo.userName)) {
			accmana_nickname.setText("未设置");
		} else {
			accmana_nickname.setText(userInfo.userName);
		}
		if (TextUtils.isEmpty(userInfo.email)) {
			accmana_email.setText("未设置");
		} else {
			accmana_email.setText(userInfo.email);
		}
		if (TextUtils.isEmpty(userInfo.signature)) {
			accmana_signature.setText("未设置");
		} else {
			accmana_signature.setText(userInfo.signature);
		}

		if (TextUtils.isEmpty(userInfo.mobile)) {
			accmana_mobile.setText("未设置");
		} else {
			accmana_mobile.setText(userInfo.mobile);
		}
		// Sex is stored as a code: "1" and "2" each map to a label, and any other non-empty value
		// leaves the layout's own text in place.
		if (TextUtils.isEmpty(userInfo.sex)) {
			accmana_sex.setText("未设置");
		} else {
			if (userInfo.sex.equals("1")) {
				accmana_sex.setText("男");
			}
			if (userInfo.sex.equals("2")) {
				accmana_sex.setText("女");
			}
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.accmana_photo:
			showPhotoDialog();

			break;
		case R.id.accmana_change_photo:
			showPhotoDialog();
			break;
		case R.id.accmana_nickname:
			// Each row passes its current text as the popup's starting content; the password row
			// passes an empty string instead.
			showdialog("修改昵称", accmana_nickname.getText().toString());
			break;
		case R.id.accmana_signature:
			showdialog("修改个性签名", accmana_signature.getText().toString());
			break;
		case R.id.accmana_mobile:
			showdialog("修改手机号码", accmana_mobile.getText().toString());
			break;
		case R.id.accmana_sex:
			showdialog("修改性别", accmana_sex.getText().toString());
			break;
		case R.id.accmana_psw:
			showdialog("修改密码", "");
			break;
		case R.id.accmana_signout:
			// The session is marked logged out and status "1" is written to the database before
			// the unlogin broadcast, so listeners see the stored change. The local userInfo
			// shadows the field.
			MyApplication.getInstance().setIsloginOK(false);
			UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
			userInfo.status = "1";
			dbFun.upDataUserbaseinfo(userInfo);
			mContext.sendBroadcast(new Intent("ACITON_UNLOGIN"));
			// mContext is used as an Activity here; finish closes the host screen after sign-out.
			mContext.finish();
			break;

		default:
			break;
		}
	}

	private void showdialog(String title, String content) {
		// One popup is created lazily and reused for every field.
		if (modifPopuwindow == null) {
			modifPopuwindow = new ModifPopuwindow(mContext);
		}
		modifPopuwindow.showPopupWindow(contener, title, content);
		// The 500 ms delay lets the popup appear before the soft keyboard is toggled; without it
		// the toggle would act before the popup is shown.
		accmana_nickname_title.postDelayed(new Runnable() {

			@Override
			public void run() {
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);
	}

	/**
	 * Held so unregisterProgressReceiver can remove the same instance that
	 * registerProgressReceiver added.
	 */
	MyUpdataBroadCastReceiver mBroadcastReceiver;

	void registerProgressReceiver() {
		mBroadcastReceiver = new MyUpdataBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_MODIF");

		mContext.registerReceiver(mBroadcastReceiver, filter);
	}

	void unregisterProgressReceiver() {
		mContext.unregisterReceiver(mBroadcastReceiver);
	}

	class MyUpdataBroadCastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Rereads MyApplication's record rather than the userInfo field, since updataPhoto
			// replaces the stored record with a fresh database copy.
			if (intent.getAction().equals("ACTION_MODIF")) {

				UserBaseInfo userBaseInfo = MyApplication.getInstance()
						.getUserInfo();
				Bitmap acacheBitmap = BitmapUtil.getAcacheBitmap(aCache,
						userBaseInfo);
				// Unlike bindview, this has no network fallback: the bitmap comes only from the
				// cache that updataPhoto fills just before it broadcasts.
				accmana_photo.setImageBitmap(acacheBitmap);

				if (TextUtils.isEmpty(userBaseInfo.userName)) {
					accmana_nickname_title.setText("未设置");
				} else {
					accmana_nickname_title.setText(userBaseInfo.userName);
				}
				if (TextUtils.isEmpty(userBaseInfo.userName)) {
					accmana_nickname.setText("未设置");
				} else {
					accmana_nickname.setText(userBaseInfo.userName);
				}
				if (TextUtils.isEmpty(userBaseInfo.email)) {
					accmana_email.setText("未设置");
				} else {
					accmana_email.setText(userBaseInfo.email);
				}
				if (TextUtils.isEmpty(userBaseInfo.signature)) {
					accmana_signature.setText("未设置");
				} else {
					accmana_signature.setText(userBaseInfo.signature);
				}

				if (TextUtils.isEmpty(userBaseInfo.mobile)) {
					accmana_mobile.setText("未设置");
				} else {
					accmana_mobile.setText(userBaseInfo.mobile);
				}
				if (TextUtils.isEmpty(userBaseInfo.sex)) {
					accmana_sex.setText("未设置");
				} else {
					if (userBaseInfo.sex.equals("1")) {
						accmana_sex.setText("男");
					}
					if (userBaseInfo.sex.equals("2")) {
						accmana_sex.setText("女");
					}
				}

			}
		}
	}

	// 拍照标示
	public static final int REQUEST_CODE_PICK_IMAGE = 0;
	/**
	 * Crop results come back under this code; picks from camera and album both use
	 * REQUEST_CODE_PICK_IMAGE.
	 */
	public static final int REQUEST_CODE_PICK_IMAGE_CORP = 1;

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode -1 is Activity.RESULT_OK. Because corp asks for return-data, the cropped
		// image arrives as a Bitmap in the "data" extra, not as a file.
		if (requestCode == REQUEST_CODE_PICK_IMAGE_CORP && resultCode == -1) {
			Bitmap bitmap = data.getExtras().getParcelable("data");
			try {
				// The crop is written to the fixed name temp.jpg, replacing any earlier one, and
				// kept in f for updataPhoto to read back after the upload.
				f = saveFile(bitmap, "temp.jpg");
				if (f != null) {
					upLoadPhoto(f);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(mContext, "头像保存失败", Toast.LENGTH_SHORT).show();
			}
		}
		// Both the camera and the album return on REQUEST_CODE_PICK_IMAGE, so either source goes
		// through the crop step before upload. The camera's photo is in cameraUri, where it was told
		// to write it.
		if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == -1) {
			showLoadingDialog(false, "照片获取中");
			// Example: with the camera, data or its Uri is null while cameraUri is set, so an
			// Intent holding cameraUri is passed. An album pick carries its own Uri and is passed
			// as is.
			corp(REQUEST_CODE_PICK_IMAGE_CORP, (data == null || data.getData() == null) && cameraUri != null
					? new Intent().setData(cameraUri) : data);
		}

		// A cancelled camera or album pick still calls showLoadingDialog with false, the same call
		// PhotoTask makes once it finishes.
		if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode != -1) {
			showLoadingDialog(false, "照片获取中");
		}
	}

	/**
	 * 从相册选取照片
	 * 
	 * @param REQUEST_CODE
	 */
	public void getImageFromAlbum(int REQUEST_CODE) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * 摄像拍照上传照片
	 * 
	 * @param REQUEST_CODE
	 */
	public void getImageCarmer(int REQUEST_CODE) {
		// 判断内存状态
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(mContext, "请检查SD卡是否可用", Toast.LENGTH_SHORT).show();
			return;
		} else {
			// 从相机获取图片
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes a full-size photo to xunruitemp/camera.jpg through EXTRA_OUTPUT,
			// so the result intent may carry no data; cameraUri is kept for onActivityResult.
			File dirFile = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "xunruitemp");
			// mkdirs is called every time; it does nothing when the folder already exists.
			dirFile.mkdirs();
			cameraUri = Uri.fromFile(new File(dirFile, "camera.jpg"));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(intent, REQUEST_CODE);// 要返回图片时，一定要通过startActivityForResult来启动Activity
		}
	}

	/**
	 * 裁剪图片
	 * 
	 * @param REQUEST_CODE
	 * @param data
	 */
	public void corp(int REQUEST_CODE, Intent data) {
		// A null intent ends the flow quietly, with no crop and no upload.
		if (data != null) {
			// The 3:3 aspect with a 148 by 148 output gives a square avatar small enough to return
			// inline through return-data.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(data.getData(), "image/*");
			intent.putExtra("crop", "true");// 发送裁剪信号
			intent.putExtra("aspectX", 3);// X方向上的比例
			intent.putExtra("aspectY", 3);// Y方向上的比例
			intent.putExtra("outputX", 148);// 裁剪区的宽
			intent.putExtra("outputY", 148);
			intent.putExtra("return-data", true);// 是否返回数据
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	// 保存图片后上传到服务器
	private void upLoadPhoto(File file) throws FileNotFoundException {
		// The loading dialog opens here on the main thread and is closed in
		// PhotoTask.onPostExecute, whatever the result.
		showLoadingDialog(true, "头像上传中");
		new PhotoTask().execute(file);
	}

	/**
	 * Shared across steps: saveFile's result is stored here in onActivityResult and read again in
	 * updataPhoto after the upload.
	 */
	File f;
	/**
	 * Set only by getImageCarmer; it is not cleared, so an old value stays until the next camera
	 * capture.
	 */
	Uri cameraUri;

	/**
	 * Writes the bitmap as JPEG at quality 100 under xunruitemp on external storage. createNewFile
	 * returns false when the file exists, and FileOutputStream then overwrites it, so the name
	 * always holds the latest image.
	 */
	public File saveFile(Bitmap bm, String fileName) throws IOException {

		File dirFile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "xunruitemp");
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(dirFile.getAbsolutePath() + File.separator
				+ fileName);
		myCaptureFile.createNewFile();
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		bos.flush();
		bos.close();
		return myCaptureFile;
	}

	/**
	 * Encodes as JPEG at quality 100 into memory and returns the bytes.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();

	}

	/**
	 * The dialog builder is created once and reused; its buttons start the camera or album pick,
	 * and both return on REQUEST_CODE_PICK_IMAGE.
	 */
	private void showPhotoDialog() {
		if (dialogBuilder == null) {
			dialogBuilder = NiftyDialogBuilder.getInstance(mContext);
		}
		dialogBuilder.withTitle("图片来源").withDuration(400).withMessage("")
				.withTitleColor("#000000").withEffect(Effectstype.Shake)
				.withDialogColor("#00ffffff").withButton1Text("相机")
				.withButton2Text("相册").withButton1Drawable(R.drawable.login_bg)
				.withButton2Drawable(R.drawable.login_bg)
				.isCancelableOnTouchOutside(true)
				.setButton1Click(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 相机
						getImageCarmer(REQUEST_CODE_PICK_IMAGE);
						dialogBuilder.dismiss();
					}
				}).setButton2Click(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 相册
						getImageFromAlbum(REQUEST_CODE_PICK_IMAGE);
						dialogBuilder.dismiss();
						// The album path opens a loading dialog here; onActivityResult then calls
						// showLoadingDialog with false whether the pick succeeds or is cancelled.
						showLoadingDialog(true, "照片获取中");
					}
				}).show();

	}

	class PhotoTask extends AsyncTask<File, Void, String> {

		@Override
		protected String doInBackground(File... files) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("act", "getavatarupload");
			// The uid is sent both as a field and inside the secret key. The key is an MD5 of the
			// MD5 of account, userid and encrypt joined in that order.
			params.put("uid", userInfo.userid + "");
			params.put(
					"secretkey",
					Md5Factory.encryption(Md5Factory.encryption(userInfo.account
							+ userInfo.userid + userInfo.encrypt)));
			Bitmap bitmap = BitmapFactory.decodeFile(files[0].getAbsolutePath());
			// Runs off the main thread, since postForm does a blocking HTTP call.
			return postForm("https://www.appmarket.example/api.php?op=az_user", params, bitmap);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// postForm returns null only when an exception was thrown, so only that case shows the
			// network message here.
			if (result != null) {
				try {
					// On a non-200 status postForm returns an empty string. Example: new
					// JSONObject("") throws JSONException, so that case shows the save-failure
					// toast.
					JSONObject jsonObject = new JSONObject(result);
					// getString throws when "return" is missing, so that case ends in the catch,
					// which shows the same failure toast.
					String url = jsonObject.getString("return");
					if (url != null) {
						// "return" holds the new avatar URL, which updataPhoto stores locally.
						updataPhoto(url);
					} else {
						Toast.makeText(mContext, "头像保存失败", Toast.LENGTH_SHORT)
								.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(mContext, "头像保存失败", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(mContext, "数据连接失败，请检查网络设置",
						Toast.LENGTH_SHORT).show();
			}
			showLoadingDialog(false, "头像上传中");

		}
	}

	/**
	 * 上传服务器，具体的请求网址
	 * 
	 * @param url
	 * @param param
	 * @param bitmap
	 * @return
	 */

	public static String postForm(String url, Map<String, String> param, Bitmap bitmap) {
		HttpClient httpclient = new DefaultHttpClient();
		try {

			HttpPost httpost = new HttpPost(url);
			// A fixed boundary string separates the parts; a part containing that exact sequence
			// would break the form.
			String BOUNDARY = "*****";
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE, BOUNDARY, null);

			if (param != null && !param.isEmpty()) {
				entity.addPart("act", new StringBody(param.get("act"),
						Charset.forName("UTF-8")));
				entity.addPart("uid", new StringBody(param.get("uid"),
						Charset.forName("UTF-8")));
				entity.addPart("secretkey", new StringBody(param.get("secretkey"),
						Charset.forName("UTF-8")));
			}

			String path = Environment.getExternalStorageDirectory()
					+ "/xunruitemp/temp.jpg";
			File file = new File(path);
			// When temp.jpg is absent, the request is still sent, without the avatardata part.
			if (file != null && file.exists()) {
				FileBody fileBody = new FileBody(file);
				entity.addPart("avatardata", fileBody);// 这里是服务器所设计的参数名称，用于接收文件的。
			}

			httpost.setEntity(entity);
			HttpResponse response = httpclient.execute(httpost);
			int stateCode = response.getStatusLine().getStatusCode();
			StringBuffer sb = new StringBuffer();
			if (stateCode == 200) {

				HttpEntity result = response.getEntity();
				if (result != null) {
					InputStream is = result.getContent();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is));
					String tempLine;
					// readLine drops the line breaks, so a multi-line reply comes back as one
					// joined string.
					while ((tempLine = br.readLine()) != null) {
						sb.append(tempLine);
					}
				}
			}
			// Aborting once the body is read releases the connection; the finally block then shuts
			// down the client on every path, including errors.
			httpost.abort();
			return sb.toString();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * 后台服务器更新本地数据
	 * 
	 * @param url
	 */
	private void updataPhoto(String url) {
		// The in-memory record is updated and written first; the database copy is then reread and
		// made MyApplication's current user, so later reads see the stored state.
		userInfo.userPicUrl = url;
		dbFun.upDataUserbaseinfo(userInfo);
		UserBaseInfo findLoinAccount = dbFun.findLoinAccount();
		MyApplication.getInstance().setUserInfo(findLoinAccount);
		// Decodes the same crop that was uploaded from f, so the cache holds the new picture
		// before the broadcast tells the receiver to show it.
		Bitmap decodeFile = BitmapFactory.decodeFile(f.getAbsolutePath());
		BitmapUtil.setAcacheBitmap(aCache, findLoinAccount, decodeFile);
		sendMoidfBrodCast(mContext, "MODFI_KEY_PHOTO");

	}

	/**
	 * "ACTION_MODIF" carries which field changed under "MODFI_KEY"; this fragment's receiver
	 * ignores that extra and refreshes every view.
	 */
	public static void sendMoidfBrodCast(Context context, String values) {
		Intent intent = new Intent("ACTION_MODIF");
		intent.putExtra("MODFI_KEY", values);
		context.sendBroadcast(intent);
	}
}
