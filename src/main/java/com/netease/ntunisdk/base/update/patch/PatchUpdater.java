/*
 * Checks a remote server for patch dex files that fit this install, downloads each match, and
 * verifies it by exact file size and an RSA signature over its MD5 hash. Verified files are moved
 * into the target directory, recorded in SharedPreferences and loaded with a DexClassLoader.
 * checkAndDownload drives the flow: it rebuilds loadedPatchKeys from stored entries, then queries
 * "base", each configured channel and "extras", sending each candidate through isPatchApplicable,
 * downloadAndVerify and preloadPatch. loadedPatchKeys must be built before isPatchApplicable runs,
 * and isPatchApplicable refills paramSet through addParam. validateDex later re-checks every
 * recorded dex against its stored signature.
 */
package com.netease.ntunisdk.base.update.patch;

import android.text.TextUtils;
import android.util.Base64;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.update.common.Downloader;
import com.netease.ntunisdk.base.update.common.PatchReporter;
import com.netease.ntunisdk.base.update.common.SpUtils;
import com.netease.ntunisdk.base.utils.Crypto;
import com.netease.ntunisdk.base.utils.HashUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PatchUpdater {

	private static final String TAG = "UniBaseUpdater";
	/**
	 * Preferences store name used by every SpUtils read and write and every report here.
	 */
	private static final String UNISDK_DYNAMIC_INFO = "unisdk_dynamic_info";
	private static final String MATCH_PATCH_INFO = "match_patch_info";
	private static final String DOWNLOAD_PATCH_SUCCESS = "download_patch_success";
	private static final String VERIFY_PATCH_SUCCESS = "verify_patch_success";
	private static final String MOVE_PATCH_SUCCESS = "move_patch_success";
	private static final String PRELOAD_PATCH_SUCCESS = "preload_patch_success";
	private static final String APPLY_PATCH_SUCCESS = "apply_patch_success";
	/**
	 * Entry i of the patch list is stored under KEY_PATCH_DEX + i plus suffixes such as "_size",
	 * "_hash_value", "_download_url" and "_notify"; for example, index 0 gives
	 * "KEY_PATCH_DEX_0_hash_value".
	 */
	private static final String KEY_PATCH_DEX_CNT = "KEY_PATCH_DEX_CNT";
	private static final String KEY_PATCH_DEX = "KEY_PATCH_DEX_";
	private static final String PATCH_SIZE = "size";
	private static final String PATCH_HASH_VALUE = "hash_value";
	private static final String PATCH_DOWNLOAD_URL = "download_url";
	private static final String DEX_CACHE_PATH = "dex_cache_path";
	/**
	 * A patch with this file name is never renamed into place or recorded by downloadAndVerify.
	 */
	private static final String SDK_BASE_DEX = "unisdk_base.dex";
	private static final String MD5_UPPERCASE = "MD5";
	/**
	 * Base64 public key given to Crypto.rsaVerify when checking the signed MD5 hash of a
	 * downloaded or recorded dex.
	 */
	private static final String PUB_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo3VZKRZAARlr5UiLvjVxO3g4IflqGJycTyqJRXywfcK2+vU4xDBVKbfmpz4h82Yi106xHDrOqlS+t6x2zsC5av/kpVsszcaA4ESsPPAxtz2q7ENtU7ngNtabvJzYPWC8zpfGx/h93TPfmdrJtt2qwpkoqSJ8uG4qTMmhO0DP+bEicjYvCLHHQu1BLu+ZcjjfiU7iMhmQxuPO03rdSGrVJ0d80nG0UCT7/npxliUujYi4zmrKXNspZW4L5mMWmX5hxGpmEUh22q5+iQ7epLCi6NDuQXN3794mmvDDS2Q8U4sRUpj2T/2Dw/uvp74sYQq8j/1VR9KHQxXINz3/CVToQQIDAQAB";

	// sp中已下载补丁dex的文件名和hash value
	// 用于跳过重复的补丁
	private static Set<String> loadedPatchKeys;
	// 远端game_id、package_name、app_ver、mobile_ver列表中的取值
	private static Set<String> paramSet;

	/**
	 * Runs the checks in order and returns false at the first miss: required fields, version
	 * equality, hash format, probability gate, the optional game_id, app_ver, package_name, udid,
	 * mac and mobile_ver filters, already recorded name or hash, and, when exludeLastHash is set,
	 * the last hash stored for the channel.
	 */
	private static boolean isPatchApplicable(
			JSONObject remoteObj, String wholeVer, boolean exludeLastHash
	) throws JSONException
	{
		if (null == remoteObj || null == wholeVer) {
			UniSdkUtils.w(TAG, "null remoteObj or null wholeVer");
			return false;
		}
		if (!remoteObj.has("unisdk_ver")
				|| !remoteObj.has("name")
				|| !remoteObj.has("channel")
				|| !remoteObj.has("hash_value")
				|| !remoteObj.has("size")
				|| !remoteObj.has("download_url")
		) {
			UniSdkUtils.w(TAG, "miss param in remoteObj");
			return false;
		}

		String ver = remoteObj.getString("unisdk_ver");
		// The comparison is exact string equality, so a local "1.2(3)" does not equal a remote
		// "1.2".
		if (ver.equals(wholeVer)) {
			UniSdkUtils.d(TAG, "versions equal");
			return false;
		}

		byte[] hashValue = null;

		// The decoded bytes are only used to check the format; later checks and signature
		// verification use the raw Base64 string. A decode failure is logged and the entry is
		// rejected.
		try {
			hashValue = Base64.decode(remoteObj.getString("hash_value"), Base64.DEFAULT);
		} catch (Exception e) {
			UniSdkUtils.w(TAG, "hash value invalid format: " + e);
		}
		if (null == hashValue) {
			return false;
		}

		// "*" or "100" always passes. Otherwise the remote number is compared with the stored
		// value (default 100): remote 30 against stored 50 rejects, remote 30 against stored 20
		// passes. An unparseable value is logged and passes.
		if (remoteObj.has("probability")) {
			String probability = remoteObj.getString("probability");
			int iProb = SpUtils.getInt(UNISDK_DYNAMIC_INFO, "probability", 100);

			if (!("*".equals(probability) || "100".equals(probability))) {
				try {
					int prob = Integer.parseInt(probability);
					if (prob < iProb) {
						UniSdkUtils.d(TAG, "beat by probability");
						return false;
					}
				} catch (Exception e) {
					UniSdkUtils.d(TAG, "probability: " + e);
				}
			}
		}

		// One set pools the comma-split values of all four list fields, so a local value passes if
		// it appears in any of them. For example, game_id "g1,g2" and app_ver "5" give {g1, g2,
		// 5}.
		paramSet = new HashSet<>();
		try {
			if (remoteObj.has("game_id"))
				addParam(remoteObj.getString("game_id"));
			if (remoteObj.has("package_name"))
				addParam(remoteObj.getString("package_name"));
			if (remoteObj.has("app_ver"))
				addParam(remoteObj.getString("app_ver"));
			if (remoteObj.has("mobile_ver"))
				addParam(remoteObj.getString("mobile_ver"));
		} catch (JSONException jsonException) {
			// A failure here leaves paramSet partly filled; the checks below read the same fields
			// again and can still throw to the caller.
			UniSdkUtils.w(TAG, "getParamSet: " + jsonException);
		}

		if (remoteObj.has("game_id")) {
			String remoteGameId = remoteObj.getString("game_id");
			String localGameId = SpUtils.getString(
					UNISDK_DYNAMIC_INFO, "game_id", "0");

			if (!("*".equals(remoteGameId) || paramSet.contains(localGameId))) {
				UniSdkUtils.d(TAG, "not in game_id list");
				return false;
			}
		}
		if (remoteObj.has("app_ver")) {
			String remoteAppVer = remoteObj.getString("app_ver");
			// app_ver is stored as an int and converted to a string so it can match the split
			// strings in paramSet; the default 0 becomes "0".
			String localAppVer = String.valueOf(SpUtils.getInt(
					UNISDK_DYNAMIC_INFO, "app_ver", 0));

			if (!("*".equals(remoteAppVer) || paramSet.contains(localAppVer))) {
				UniSdkUtils.d(TAG, "not in app_ver list");
				return false;
			}
		}
		if (remoteObj.has("package_name")) {
			String remotePkgName = remoteObj.getString("package_name");
			String localPkgName = SpUtils.getString(
					UNISDK_DYNAMIC_INFO, "package_name", "0");

			if (!("*".equals(remotePkgName) || paramSet.contains(localPkgName))) {
				UniSdkUtils.d(TAG, "not in package_name list");
				return false;
			}
		}
		if (remoteObj.has("udid")) {
			String remoteUdid = remoteObj.getString("udid");
			String localUdid = SpUtils.getString(
					UNISDK_DYNAMIC_INFO, "udid", "0");

			// udid and mac are not added to paramSet; they use a substring test on the raw remote
			// string, so a local "ab" matches a remote "xab,cd".
			if (!("*".equals(remoteUdid) || remoteUdid.contains(localUdid))) {
				UniSdkUtils.d(TAG, "not in udid list");
				return false;
			}
		}
		if (remoteObj.has("mac")) {
			String remoteMac = remoteObj.getString("mac");
			String localMac = SpUtils.getString(
					UNISDK_DYNAMIC_INFO, "mac", "0");

			if (!("*".equals(remoteMac) || remoteMac.contains(localMac))) {
				UniSdkUtils.d(TAG, "not in mac list");
				return false;
			}
		}
		if (remoteObj.has("mobile_ver")) {
			String remoteMobileVer = remoteObj.getString("mobile_ver");
			String localMobileVer = SpUtils.getString(
					UNISDK_DYNAMIC_INFO, "mobile_ver", "0");

			if (!("*".equals(remoteMobileVer) || paramSet.contains(localMobileVer))) {
				UniSdkUtils.d(TAG, "not in mobile_ver list");
				return false;
			}
		}

		// loadedPatchKeys holds both the file names and the hash strings of recorded patches, so
		// one lookup per field catches either kind of duplicate.
		if (loadedPatchKeys.contains(remoteObj.getString("name"))) {
			UniSdkUtils.d(TAG, "already has the same patch name");
			return false;
		}
		if (loadedPatchKeys.contains(remoteObj.getString("hash_value"))) {
			UniSdkUtils.d(TAG, "already has the same patch hash value");
			return false;
		}
		// Only the extras stage passes true. The hash it compares against is the per-channel value
		// written by downloadAndVerify, and it defaults to empty.
		if (exludeLastHash) {
			String lastHash = SpUtils.getChannelString(UNISDK_DYNAMIC_INFO,
					remoteObj.getString("channel"), "hash_value", "");
			if (remoteObj.getString("hash_value").equals(lastHash)) {
				UniSdkUtils.d(TAG, "equal last download hash");
				return false;
			}
		}
		return true;
	}

	/**
	 * 下载并校验补丁，校验通过则放到最终目标目录，
	 * 校验失败则删除暂存区的文件
	 * @param remoteObj 补丁远端json
	 * @param dir 目标存放目录
	 * @return 成功验证补丁数
	 * @throws Exception 下载或读取文件异常
	 */
	private static int downloadAndVerify(JSONObject remoteObj, File dir) throws Exception
	{
		long size = remoteObj.getLong("size");
		String hashValue = remoteObj.getString("hash_value");
		String downloadUrl = remoteObj.getString("download_url");

		if (!TextUtils.isEmpty(downloadUrl) && !downloadUrl.startsWith("http")) {
			String nucleusUrl = RemoteRequester.getServerUrl();
			if (nucleusUrl.endsWith("/") && downloadUrl.startsWith("/")) {
				downloadUrl = nucleusUrl + downloadUrl.substring(1);
			} else {
				downloadUrl = nucleusUrl + downloadUrl;
			}
		}

		String name = remoteObj.getString("name");
		String nameTmp = name + "_tmp";
		String channel = remoteObj.getString("channel");
		File ultimateFile = new File(dir, name);
		File tmpFile = new File(dir, nameTmp);
		// Canonical paths reject names such as "../x" that resolve outside dir. Both the final
		// name and the temp name are checked before anything is downloaded.
		if (!isInsideDir(dir, ultimateFile) || !isInsideDir(dir, tmpFile)) {
			UniSdkUtils.w(TAG, "wrong file name!");
			return 0;
		}
		boolean downloadRet;
		boolean verifyRet = false;
		boolean fileOprRet = false;

		UniSdkUtils.d(TAG, "download url: " + downloadUrl);
		// The download lands in the "_tmp" file, so a partial file never carries the final name
		// that is recorded and loaded.
		downloadRet = Downloader.download(downloadUrl, tmpFile.getPath());
		if (downloadRet) {
			PatchReporter.report(UNISDK_DYNAMIC_INFO,
					DOWNLOAD_PATCH_SUCCESS, name, downloadUrl);
		}
		UniSdkUtils.d(TAG, "download " + name + ", result=" + downloadRet);

		// The hash is computed even when the download failed; the condition below then fails on
		// downloadRet.
		String calHash = HashUtil.calculateHash(MD5_UPPERCASE, tmpFile.getPath());

		// 校验通过
		if (downloadRet && 0 < tmpFile.length() && tmpFile.length() == size
				&& Crypto.rsaVerify(calHash.getBytes(), hashValue, PUB_KEY)) {
			verifyRet = true;
		}

		if (verifyRet) {
			PatchReporter.report(UNISDK_DYNAMIC_INFO,
					VERIFY_PATCH_SUCCESS, name, downloadUrl);
		}
		UniSdkUtils.d(TAG, "verify " + name + ", result=" + verifyRet);

		// 移动目标文件 保存到sp
		if (verifyRet) {
			if (!SDK_BASE_DEX.equals(name)) {
				// If the rename fails, the temp file stays and nothing is recorded, but the method
				// still returns 1 because the result follows verifyRet only.
				fileOprRet = tmpFile.renameTo(ultimateFile);
			} else {
				UniSdkUtils.w(TAG, "wrong file name!");
			}

			if (fileOprRet) {
				PatchReporter.report(UNISDK_DYNAMIC_INFO,
						MOVE_PATCH_SUCCESS, name, downloadUrl);

				// 成功则进行如下操作
				// add patch dex path to SharedPreferences
				if (!SDK_BASE_DEX.equals(name)) {
					// The new entry is written at index dexCount. Readers loop from 0 up to the
					// stored count, so the entry becomes visible only when the count is raised
					// after all its fields are written.
					int dexCount = SpUtils.getInt(
							UNISDK_DYNAMIC_INFO, KEY_PATCH_DEX_CNT, 0);
					SpUtils.putString(UNISDK_DYNAMIC_INFO,
							KEY_PATCH_DEX + dexCount,
							ultimateFile.getPath(), false);
					SpUtils.putLong(UNISDK_DYNAMIC_INFO,
							KEY_PATCH_DEX + dexCount + "_" + PATCH_SIZE,
							size, false);
					SpUtils.putString(UNISDK_DYNAMIC_INFO,
							KEY_PATCH_DEX + dexCount + "_" + PATCH_HASH_VALUE,
							hashValue, false);
					SpUtils.putString(UNISDK_DYNAMIC_INFO,
							KEY_PATCH_DEX + dexCount + "_" + PATCH_DOWNLOAD_URL,
							downloadUrl, false);
					// notify为1表示刚下载，需要上报统计
					SpUtils.putInt(UNISDK_DYNAMIC_INFO,
							KEY_PATCH_DEX + dexCount + "_notify",
							1, false);
					// Saves this hash as the channel's last download, which the exludeLastHash
					// check compares against.
					SpUtils.putChannelString(UNISDK_DYNAMIC_INFO,
							channel, PATCH_HASH_VALUE, hashValue);
					// 最后才增加dex计数
					SpUtils.putInt(UNISDK_DYNAMIC_INFO,
							KEY_PATCH_DEX_CNT, dexCount + 1, true);
				} else {
					UniSdkUtils.w(TAG, "wrong file name!");
				}
			}
		} else {
			// A failed check deletes the temp file, and fileOprRet then shows only whether the
			// delete worked.
			fileOprRet = tmpFile.delete();
		}

		UniSdkUtils.d(TAG, "fileOpr " + name + ", result=" + fileOprRet);
		return verifyRet ? 1 : 0;
	}

	/**
	 * 预加载新下载的补丁
	 * @param remoteObj 目标补丁的服务端json
	 * @param dir 存放补丁的目录
	 * @throws Exception 读取文件异常
	 */
	private static void preloadPatch(JSONObject remoteObj, File dir) throws Exception
	{
		String name = remoteObj.getString("name");
		File newPatchDex = new File(dir, name);
		if (!isInsideDir(dir, newPatchDex)) {
			UniSdkUtils.w(TAG, "wrong file name!");
			return;
		}
		// The loader's parent is PatchHost's class loader, and its optimized-output directory
		// comes from the stored dex_cache_path. The loader object is not kept; success is reported
		// only if building it does not throw.
		ClassLoader parentClassLoader = PatchHost.class.getClassLoader();
		new DexClassLoader(newPatchDex.getPath(),
				SpUtils.getString(UNISDK_DYNAMIC_INFO, DEX_CACHE_PATH, ""), null, parentClassLoader);
		PatchReporter.report(UNISDK_DYNAMIC_INFO,
				PRELOAD_PATCH_SUCCESS, name, remoteObj.getString("download_url"));
	}

	/**
	 * 获取服务端补丁信息并下载、校验
	 * 校验通过则移入目标目录
	 * 并加载新下载的补丁dex
	 * @param dir 补丁最终放置目录
	 * @return 有补丁校验通过返回1，否则返回0
	 */
	static int checkAndDownload(File dir)
	{
		String gameId = SpUtils.getString(UNISDK_DYNAMIC_INFO, "game_id", "");
		String channel = SpUtils.getString(UNISDK_DYNAMIC_INFO, "channel", "");
		// Both stored values are required. channel may hold several ids separated by ";", and each
		// id is queried in the second stage.
		if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(channel)) {
			UniSdkUtils.w(TAG, "local gameId or channel not found.");
			return 0;
		}

		int resultCount = 0;
		String[] channelArray = channel.split(";");

		// 提取patch dex
		SpUtils.getPreferences(UNISDK_DYNAMIC_INFO);
		loadedPatchKeys = new HashSet<>();
		// Rebuilt from preferences on every run, adding each entry's file name and hash string.
		// The loop condition reads the stored count again on each pass.
		for (int i = 0; i != SpUtils.getInt(UNISDK_DYNAMIC_INFO, KEY_PATCH_DEX_CNT, 0); i++) {
			loadedPatchKeys.add((new File(
					SpUtils.getString(UNISDK_DYNAMIC_INFO, KEY_PATCH_DEX + i, "")
			)).getName());
			loadedPatchKeys.add(SpUtils.getString(UNISDK_DYNAMIC_INFO,
					KEY_PATCH_DEX + i + "_" + PATCH_HASH_VALUE, ""));
		}

		try {
			// 请求远端补丁信息
			String targetUniBaseVer = SpUtils.getString(UNISDK_DYNAMIC_INFO, "unibase_ver", "");
			String buildNo = SpUtils.getString(UNISDK_DYNAMIC_INFO, "unibase_sub_ver", "");
			// First stage: "base" is queried with the stored unibase_ver, and the local version is
			// compared as "ver(build)", for example "1.0" and "7" give "1.0(7)".
			JSONObject resp = RemoteRequester.request("base", targetUniBaseVer);
			UniSdkUtils.d(TAG, "base resp: " + resp);
			JSONArray baseData;
			// The response is either a "data" array, where only the first applicable entry is used
			// before the loop stops, or a single patch object.
			if (resp.has("data")) {
				// 复数patch
				UniSdkUtils.d(TAG, "remote json has data array");
				baseData = resp.getJSONArray("data");
				for (int i = 0; baseData != null && i != baseData.length(); i++) {
					JSONObject obj = baseData.getJSONObject(i);
					if (isPatchApplicable(obj,
							targetUniBaseVer + "(" + buildNo + ")", false)) {
						PatchReporter.report(UNISDK_DYNAMIC_INFO,
								MATCH_PATCH_INFO, obj.getString("name"), obj.getString("download_url"));
						int ret = downloadAndVerify(obj, dir);
						preloadPatch(obj, dir);
						resultCount = Math.max(0, ret);
						break;
					}
				}
			} else {
				// 单数patch
				UniSdkUtils.d(TAG, "remote json has no data array, single obj");
				if (isPatchApplicable(resp,
						targetUniBaseVer + "(" + buildNo + ")", false)) {
					PatchReporter.report(UNISDK_DYNAMIC_INFO,
							MATCH_PATCH_INFO, resp.getString("name"), resp.getString("download_url"));
					int ret = downloadAndVerify(resp, dir);
					preloadPatch(resp, dir);
					resultCount = Math.max(0, ret);
				}
			}
		} catch (Exception e) {
			// An exception in one stage is logged and the later stages still run.
			UniSdkUtils.w(TAG, "checkAndDownload-1.req base: " + e);
		}

		JSONArray data;
		for (String targetChannelId : channelArray) {
			try {
				String wholeVer = SpUtils.getChannelString(
						UNISDK_DYNAMIC_INFO, targetChannelId, "unisdk_ver", "");
				// The stored channel version may carry a build suffix. Only the part before "(" is
				// sent, for example "3.4(12)" becomes "3.4", while the full string is used for the
				// equality check.
				int index = wholeVer.indexOf("(");
				String channelVer = index < 0 ? wholeVer : wholeVer.substring(0, index);
				JSONObject resp = RemoteRequester.request(targetChannelId, channelVer);
				UniSdkUtils.d(TAG, targetChannelId + " resp: " + resp);
				if (resp.has("data")) {
					// 复数patch
					UniSdkUtils.d(TAG, "remote json has data array");
					data = resp.getJSONArray("data");
					for (int i = 0; data != null && i != data.length(); i++) {
						JSONObject obj = data.getJSONObject(i);
						if (isPatchApplicable(obj, wholeVer, false)) {
							PatchReporter.report(UNISDK_DYNAMIC_INFO,
									MATCH_PATCH_INFO, obj.getString("name"), obj.getString("download_url"));
							int ret = downloadAndVerify(obj, dir);
							preloadPatch(obj, dir);
							resultCount = Math.max(resultCount, ret);
							break;
						}
					}
				} else {
					// 单数patch
					UniSdkUtils.d(TAG, "remote json has no data array, single obj");
					if (isPatchApplicable(resp, wholeVer, false)) {
						PatchReporter.report(UNISDK_DYNAMIC_INFO,
								MATCH_PATCH_INFO, resp.getString("name"), resp.getString("download_url"));
						int ret = downloadAndVerify(resp, dir);
						preloadPatch(resp, dir);
						resultCount = Math.max(resultCount, ret);
					}
				}
			} catch (Exception e) {
				UniSdkUtils.w(TAG, "checkAndDownload-2.req " + targetChannelId + ": " + e);
			}
		}

		// Third stage: "extras" is queried with a fixed "1.0". Every applicable entry is
		// downloaded, not just the first, and entries matching the channel's last hash are
		// skipped.
		try {
			JSONObject resp = RemoteRequester.request("extras", "1.0");
			UniSdkUtils.d(TAG, "extras resp: " + resp);
			// getJSONArray throws when "data" is missing; the catch below logs it.
			data = resp.getJSONArray("data");
			if (data != null) {
				for (int i = 0; i != data.length(); i++) {
					JSONObject obj = data.getJSONObject(i);
					if (isPatchApplicable(obj, "1.0", true)) {
						PatchReporter.report(UNISDK_DYNAMIC_INFO,
								MATCH_PATCH_INFO, obj.getString("name"), obj.getString("download_url"));
						int ret = downloadAndVerify(obj, dir);
						preloadPatch(obj, dir);
						// The result is 1 if any stage verified a patch; otherwise it is 0.
						resultCount = Math.max(resultCount, ret);
					}
				}
			}
		} catch (Exception e) {
			UniSdkUtils.w(TAG, "checkAndDownload-3.req extras: " + e);
		}
		return resultCount;
	}

	/**
	 * 校验目前已存在的patch dex内容
	 * @return 全部校验通过返回10，否则返回11
	 */
	static int validateDex()
	{
		// Re-hashes each recorded dex and checks it against its stored signature. The loop stops
		// at the first failure, so later entries keep their notify flags. With no entries it
		// returns 10.
		int dexCount = SpUtils.getInt(UNISDK_DYNAMIC_INFO, KEY_PATCH_DEX_CNT, 0);
		boolean validate = true;
		for (int i = 0; i != dexCount; i++) {
			// 校验dex
			File localDex = new File(
					SpUtils.getString(UNISDK_DYNAMIC_INFO, KEY_PATCH_DEX + i, "")
			);

			String calHash = HashUtil.calculateHash(MD5_UPPERCASE, localDex.getPath());
			UniSdkUtils.d(TAG, "path-" + i + ", cal=" + calHash);

			try {
				String hash = SpUtils.getString(UNISDK_DYNAMIC_INFO, KEY_PATCH_DEX + i + "_" + PATCH_HASH_VALUE, "");
				UniSdkUtils.d(TAG, "path-" + i + ", sp=" + hash);

				validate = Crypto.rsaVerify(calHash.getBytes(), hash, PUB_KEY);
				UniSdkUtils.d(TAG, "path-" + i + ", rsaVerify=" + validate);

				// notify为1时上报补丁应用成功
				if (1 == SpUtils.getInt(UNISDK_DYNAMIC_INFO, KEY_PATCH_DEX + i + "_notify", 0)) {
					PatchReporter.report(UNISDK_DYNAMIC_INFO,
							APPLY_PATCH_SUCCESS, localDex.getName(),
							SpUtils.getString(UNISDK_DYNAMIC_INFO, KEY_PATCH_DEX + i + "_" + PATCH_DOWNLOAD_URL, ""));
				}
				// 校验后，重置flag
				SpUtils.putInt(UNISDK_DYNAMIC_INFO, KEY_PATCH_DEX + i + "_notify", 0, true);
			} catch (Exception e) {
				UniSdkUtils.w(TAG, "validateDex-2: " + e);
				validate = false;
			}
			if (!validate)
				break;
		}
		return validate ? 10 : 11;
	}

	/**
	 * Appending the separator stops "/data/p" from accepting "/data/patch/x". The file must lie
	 * strictly below dir: dir itself gives "/data/p" against the prefix "/data/p/" and fails.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private static void addParam(String param)
	{
		// Empty values and "*" are skipped, since callers treat "*" as a wildcard before they
		// consult the set.
		if (TextUtils.isEmpty(param) || "*".equals(param)) {
			return;
		}
		if (!param.contains(",")) {
			paramSet.add(param);
		} else {
			// The split keeps surrounding spaces, so "a, b" adds "a" and " b".
			String[] array = param.split(",");
			Collections.addAll(paramSet, array);
		}
	}
}
