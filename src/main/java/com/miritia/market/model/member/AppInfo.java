/*
 * Holds one app's listing and detail data, filled from Gson JSON objects by two static parsers and
 * sent between Android components as a Parcelable. getAppInfoByJsonObject builds a new instance
 * and skips keys that are absent or JSON null, so those fields keep their Java defaults.
 * getAppDetailByJsonObject then writes detail keys into an existing instance, several of them
 * without any check. writeToParcel and createFromParcel must name the same fields in the same
 * order, and only some of the fields travel through a parcel.
 */
package com.miritia.market.model.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class AppInfo implements Parcelable {
	public static final int KEY_3987 = 0;
	public static final int KEY_9669 = 1;
	/**
	 * Set from the JSON "id" key by getAppInfoByJsonObject, not from "serverid".
	 */
	public long serverId;
	public int catid;
	public String titleString;
	public int typeId;
	public String thumbUrlString;
	/**
	 * Size text taken from "size" or "filesize"; the numeric size field below is separate and
	 * neither parser sets it.
	 */
	public String sizeString;
	public String apkurlString;
	public float nRate;
	public String versionString;
	/**
	 * loadedSize, size, nDownloadStatus, downloadSpeed and key are set by neither parser but are
	 * parcelled, so values assigned elsewhere survive a parcel round trip.
	 */
	public long loadedSize;
	public long size;
	public int nDownloadStatus;
	public String packageString;
	public String picString;
	public String typeString;
	/**
	 * Detail JSON "id" kept as text, alongside serverId, which holds the list JSON "id" as a long.
	 */
	public String id_9669;
	public int hotCount;
	public long downloadSpeed;
	public String hasviruses;
	public int key;
	public String hasad;
	public String hasuserdata;
	public String authority;
	/**
	 * getAppDetailByJsonObject reads "fltype" into this field, then replaces it with "Serverid"
	 * when that key exists.
	 */
	public int fltype;
	/**
	 * From these image lists down, only description and adid are parcelled; every other field here
	 * comes back at its default (null, 0 or false) after a parcel round trip.
	 */
	public ArrayList<String> smallArrayList;
	public ArrayList<String> bigArrayList;
	public String ftypeString;
	public String description;
	public String leve;
	public int first;
	public String desc;
	public String shareString;
	public int headType;
	public String firstdesc;
	public String firstpic;
	public int adid;
	public int official;
	public int hot;
	public boolean isaddpoint;
	public boolean isSection;
	public boolean bFavorite;

	/**
	 * Each key is copied only when present and not JSON null, so an empty object yields an
	 * instance with every field at its default. A value of the wrong shape, such as a nested
	 * object where a number is expected, makes the getAs call throw.
	 */
	public static AppInfo getAppInfoByJsonObject(JsonObject jsonObject) {
		AppInfo appInfo = new AppInfo();
		JsonElement idjsonElement = jsonObject.get("id");
		JsonElement titlejsonElement = jsonObject.get("title");
		JsonElement firstdescElement = jsonObject.get("firstdesc");
		JsonElement firstpicElement = jsonObject.get("firstpic");
		JsonElement thumbjsonElement = jsonObject.get("thumb");
		JsonElement apkjsonElement = jsonObject.get("apk");
		JsonElement versionjsonElement = jsonObject.get("version");
		JsonElement serveridjsonElement = jsonObject.get("serverid");
		JsonElement adidjsonElement = jsonObject.get("adid");

		if (adidjsonElement != null && !adidjsonElement.isJsonNull()) {
			appInfo.adid = adidjsonElement.getAsInt();
		}
		if (apkjsonElement != null && !apkjsonElement.isJsonNull()) {
			appInfo.apkurlString = apkjsonElement.getAsString();
		}
		if (idjsonElement != null && !idjsonElement.isJsonNull()) {
			appInfo.serverId = idjsonElement.getAsLong();
		}
		if (firstdescElement != null && !firstdescElement.isJsonNull()) {
			appInfo.firstdesc = firstdescElement.getAsString();
		}
		if (firstpicElement != null && !firstpicElement.isJsonNull()) {
			appInfo.firstpic = firstpicElement.getAsString();
		}
		if (titlejsonElement != null && !titlejsonElement.isJsonNull()) {
			appInfo.titleString = titlejsonElement.getAsString();
		}
		if (thumbjsonElement != null && !thumbjsonElement.isJsonNull()) {
			appInfo.thumbUrlString = thumbjsonElement.getAsString();
		}
		if (versionjsonElement != null && !versionjsonElement.isJsonNull()) {
			appInfo.versionString = versionjsonElement.getAsString();
		}
		// The "serverid" key goes into typeId, while serverId was taken from "id" above.
		if (serveridjsonElement != null && !serveridjsonElement.isJsonNull()) {
			appInfo.typeId = serveridjsonElement.getAsInt();
		}
		JsonElement officialElement = jsonObject.get("official");
		JsonElement hot1Element = jsonObject.get("hot");
		JsonElement firstElement = jsonObject.get("first");
		JsonElement descriptionElement = jsonObject.get("description");
		if (officialElement != null && !officialElement.isJsonNull()) {
			appInfo.official = officialElement.getAsInt();
		}
		if (hot1Element != null && !hot1Element.isJsonNull()) {
			appInfo.hot = hot1Element.getAsInt();
		}
		if (firstElement != null && !firstElement.isJsonNull()) {
			appInfo.first = firstElement.getAsInt();
		}
		if (descriptionElement != null && !descriptionElement.isJsonNull()) {
			appInfo.description = descriptionElement.getAsString();
		}
		JsonElement hotElement = jsonObject.get("hotcount");
		if (hotElement != null && !hotElement.isJsonNull()) {
			appInfo.hotCount = hotElement.getAsInt();
		}
		// Key names differ from field names here: "fltitle" fills typeString, and below "htype"
		// fills headType and "pic" fills picString.
		JsonElement typElement = jsonObject.get("fltitle");
		if (typElement != null && !typElement.isJsonNull()) {
			appInfo.typeString = typElement.getAsString();
		}
		JsonElement rateElement = jsonObject.get("rate");
		if (rateElement != null && !rateElement.isJsonNull()) {
			appInfo.nRate = rateElement.getAsFloat();
		}
		JsonElement typeElement = jsonObject.get("htype");
		JsonElement bigPicElement = jsonObject.get("pic");
		if (typeElement != null && !typeElement.isJsonNull()) {
			appInfo.headType = typeElement.getAsInt();
		}
		if (bigPicElement != null && !bigPicElement.isJsonNull()) {
			appInfo.picString = bigPicElement.getAsString();
		}
		JsonElement packagejsonElement = jsonObject.get("package");
		if (packagejsonElement != null && !packagejsonElement.isJsonNull()) {
			appInfo.packageString = packagejsonElement.getAsString();
		}
		// Stored as text in sizeString; the long size field is not touched.
		JsonElement sizejsonElement = jsonObject.get("size");
		if (sizejsonElement != null && !sizejsonElement.isJsonNull()) {
			appInfo.sizeString = sizejsonElement.getAsString();
		}
		return appInfo;
	}

	/**
	 * Writes detail keys into ainfo and returns that same object, so fields it skips keep what the
	 * caller set. It checks only for absent keys, so a JSON null value makes getAsString or
	 * getAsInt throw. big_images, desc, catid, ftype, hotcount, hasviruses, hasad, hasuserdata,
	 * authority, fltype and share are read with no check and must be present, or the chained call
	 * on the null result throws NullPointerException.
	 */
	public static AppInfo getAppDetailByJsonObject(AppInfo ainfo,
			JsonObject jsonObject) {

		JsonElement imagesjsonElement = jsonObject.get("images");

		JsonArray imagesArray;
		// A missing images key gives an empty smallArrayList rather than null.
		if (imagesjsonElement != null) {
			imagesArray = imagesjsonElement.getAsJsonArray();
		} else {
			imagesArray = new JsonArray();
		}

		ArrayList<String> smallArrayList = new ArrayList<String>();
		for (int i = 0; i < imagesArray.size(); i++) {
			smallArrayList.add(imagesArray.get(i).getAsString());

		}
		ainfo.smallArrayList = smallArrayList;

		JsonArray bimagesArray = jsonObject.get("big_images").getAsJsonArray();
		ArrayList<String> bigArrayList = new ArrayList<String>();
		for (int i = 0; i < bimagesArray.size(); i++) {
			bigArrayList.add(bimagesArray.get(i).getAsString());
		}

		JsonElement apkjsonElement = jsonObject.get("apk");
		if (apkjsonElement != null) {
			ainfo.apkurlString = apkjsonElement.getAsString();
		}
		JsonElement thumbjsonElement = jsonObject.get("thumb");
		if (thumbjsonElement != null) {
			ainfo.thumbUrlString = thumbjsonElement.getAsString();
		}
		JsonElement titlebjsonElement = jsonObject.get("title");
		if (titlebjsonElement != null) {
			ainfo.titleString = titlebjsonElement.getAsString();
		}
		JsonElement filesizebjsonElement = jsonObject.get("filesize");
		if (filesizebjsonElement != null) {
			ainfo.sizeString = filesizebjsonElement.getAsString();
		}
		JsonElement rateebjsonElement = jsonObject.get("rate");
		if (rateebjsonElement != null) {
			ainfo.nRate = rateebjsonElement.getAsFloat();
		}
		// The big image list is attached only here, so an exception in the reads above leaves
		// ainfo with the new small list but its previous bigArrayList.
		ainfo.bigArrayList = bigArrayList;
		ainfo.desc = jsonObject.get("desc").getAsString();
		ainfo.catid = jsonObject.get("catid").getAsInt();
		ainfo.ftypeString = jsonObject.get("ftype").getAsString();
		ainfo.hotCount = jsonObject.get("hotcount").getAsInt();
		ainfo.hasviruses = jsonObject.get("hasviruses").getAsString();
		ainfo.hasad = jsonObject.get("hasad").getAsString();
		ainfo.hasuserdata = jsonObject.get("hasuserdata").getAsString();
		ainfo.authority = jsonObject.get("authority").getAsString();
		ainfo.fltype = jsonObject.get("fltype").getAsInt();
		ainfo.shareString = jsonObject.get("share").getAsString();

		JsonElement officialjsonElement = jsonObject.get("official");
		if (officialjsonElement != null) {
			ainfo.official = jsonObject.get("official").getAsInt();
		}

		// The capitalised "Serverid" key is distinct from "fltype"; when present it overwrites the
		// fltype just read.
		JsonElement ServeridjsonElement = jsonObject.get("Serverid");
		if (ServeridjsonElement != null) {
			ainfo.fltype = ServeridjsonElement.getAsInt();
		}

		// Stored as a string in id_9669; serverId is left unchanged by this parser.
		JsonElement idjsonElement = jsonObject.get("id");

		if (idjsonElement != null) {
			ainfo.id_9669 = idjsonElement.getAsString();
		}
		return ainfo;
	}

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {

		@Override
		public AppInfo[] newArray(int size) {

			return new AppInfo[size];
		}

		// Reads values by position in the exact order writeToParcel wrote them. A Parcel carries
		// no field names, so adding, dropping or reordering a field on one side only shifts every
		// later read; for example, dropping writeString(titleString) would make nRate read the
		// value meant for thumbUrlString.
		@Override
		public AppInfo createFromParcel(Parcel source) {
			AppInfo app = new AppInfo();
			app.catid = source.readInt();
			app.typeId = source.readInt();
			app.serverId = source.readLong();
			app.titleString = source.readString();
			app.nRate = source.readFloat();
			app.thumbUrlString = source.readString();
			app.sizeString = source.readString();
			app.versionString = source.readString();
			app.apkurlString = source.readString();
			app.loadedSize = source.readLong();
			app.size = source.readLong();
			app.nDownloadStatus = source.readInt();
			app.picString = source.readString();
			app.packageString = source.readString();
			app.typeString = source.readString();
			app.ftypeString = source.readString();
			app.hotCount = source.readInt();
			app.hasviruses = source.readString();
			app.hasad = source.readString();
			app.hasuserdata = source.readString();
			app.authority = source.readString();
			app.fltype = source.readInt();
			app.key = source.readInt();
			app.id_9669 = source.readString();
			app.downloadSpeed = source.readLong();
			app.description = source.readString();
			app.adid = source.readInt();
			return app;
		}
	};

	/**
	 * Defines the parcel layout of 27 values, starting with catid, typeId and serverId and ending
	 * with adid; createFromParcel mirrors this list.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(catid);
		parcel.writeInt(typeId);
		parcel.writeLong(serverId);
		parcel.writeString(titleString);
		parcel.writeFloat(nRate);
		parcel.writeString(thumbUrlString);
		parcel.writeString(sizeString);
		parcel.writeString((versionString));
		parcel.writeString(apkurlString);
		parcel.writeLong(loadedSize);
		parcel.writeLong(size);
		parcel.writeInt(nDownloadStatus);
		parcel.writeString(picString);
		parcel.writeString(packageString);
		parcel.writeString(typeString);
		parcel.writeString(ftypeString);
		parcel.writeInt(hotCount);
		parcel.writeString(hasviruses);
		parcel.writeString(hasad);
		parcel.writeString(hasuserdata);
		parcel.writeString(authority);
		parcel.writeInt(fltype);
		parcel.writeInt(key);
		parcel.writeString(id_9669);
		parcel.writeLong(downloadSpeed);
		parcel.writeString(description);
		parcel.writeInt(adid);
	}

}
