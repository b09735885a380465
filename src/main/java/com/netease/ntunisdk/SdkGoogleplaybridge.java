/*
 * Connects the base SDK's payment calls to an in-app billing helper. init registers a
 * purchases-updated receiver and starts billing setup, and checkOrder, querySkuDetails,
 * queryInventory4PromoCodes and consume only run once that setup has succeeded (initRes true).
 * Purchases the store reports and orders still waiting for a result are kept in two lists, and
 * each list is written to its own file in the app's files directory after it changes, so both
 * survive a restart. Purchase results, inventory queries and broadcasts all end in checkOrderDone,
 * and the game then calls consume or removeCheckedOrders to drop the matched records from both
 * lists and files.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.netease.ntunisdk.base.JfGas;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.util.IabHelper;
import com.netease.ntunisdk.util.IabResult;
import com.netease.ntunisdk.util.Inventory;
import com.netease.ntunisdk.util.Purchase;
import com.netease.ntunisdk.util.SkuDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkGoogleplaybridge extends SdkBase {
	private static final String TAG = "UniSDK GoogleplayBridge";	
	/**
	 * Request code passed to launchPurchaseFlow; sdkOnActivityResult forwards every activity
	 * result to the helper, which decides whether the result belongs to it.
	 */
	private static final int RC_REQUEST = 123454321;
	private IabHelper mHelper;	
	private boolean debugMode = false;
	/**
	 * Store purchases the game has not yet consumed through consume(). They are mirrored to the
	 * file SdkGoogleplayPurchaseOrder by writeObject and reloaded when setup succeeds.
	 */
	private List<Purchase> purchaseList = new ArrayList<Purchase>();	
	/**
	 * Orders handed to checkOrder that are still in flight, mirrored to SdkGoogleplayOrderInfo.
	 * Their userData is recovered later by matching an order id against a purchase's developer
	 * payload.
	 */
	private List<OrderInfo> orderInfoList = new ArrayList<OrderInfo>();	
	/**
	 * True only after a setup callback succeeded while mHelper was still set; every billing entry
	 * point checks it.
	 */
	private boolean initRes = false;
	private MyBroadcastReceiver myBroadcastReceiver;
	/**
	 * True from init's startSetup until its callback runs, so sdkOnResume does not start a second
	 * setup while the first is pending.
	 */
	private boolean isInit = false;
	
	public SdkGoogleplaybridge(Context ctx) {
		super(ctx);	
		setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
	}
	
	@Override
	public void setDebugMode(boolean v) {
		debugMode = v;	
	}

	@Override
	public void init(OnFinishInitListener initListner) {
		UniSdkUtils.i(TAG, "init");
		// Declares that querySkuDetails is available on this channel.
		setPropInt("FEATURE_HAS_QUERYSKUDETAILS", 1);
		myBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		// Registered on myCtx; exit unregisters it.
		myCtx.registerReceiver(myBroadcastReceiver, intentFilter);
		String base64EncodedPublicKey = "";
		mHelper = new IabHelper(myCtx, base64EncodedPublicKey);
		mHelper.enableDebugLogging(debugMode);
		UniSdkUtils.d(TAG, "Starting setup.");
		isInit = true;
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				UniSdkUtils.d(TAG, "Setup finished.");
				isInit = false;
				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					initRes = false;
					return;
				}
				
				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					initRes = false;
					return;
				}
				// The persisted lists are loaded only on a successful setup; after a failure the
				// in-memory lists keep their earlier contents, which are empty on first start.
				purchaseList = readObject();
				orderInfoList = readObjectOrderInfo();
				initRes = true;
			}
		});
		// Called right away rather than from the setup callback, so init reports completion before
		// billing setup has a result and initRes may still be false.
		initListner.finishInit(2);
	}
	
	@Override
	public void sdkOnResume() {
		UniSdkUtils.d(TAG, "sdkOnResume");
		// Runs setup again only when the helper exists, has no bound billing service, and the
		// first setup from init is not still pending.
		if (mHelper != null && mHelper.getIInAppBillingService() == null && !isInit) {
			// Cleared first so billing calls are refused until the reconnect callback succeeds.
			initRes = false;
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					UniSdkUtils.d(TAG, "sdkOnResume Setup ...");
					if (!result.isSuccess()) {
						initRes = false;
						return;
					}
					
					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null) {
						initRes = false;
						return;
					}
					initRes = true;
				}
			});
		}
	}

	@Override
	public void sdkOnPause() {
		UniSdkUtils.d(TAG, "sdkOnPause");
	}
	
	@Override
	public void login() {
		// Login makes no remote call: fixed UIN and SESSION strings are stored, LOGIN_STAT is set
		// to 1 and loginDone(0) is reported.
		setPropStr("UIN", "GoogleplayUid");
		setPropStr("SESSION", "GoogleplaySession");
		setPropInt("LOGIN_STAT", 1);
		loginDone(0);	
	}
	
	@Override
	public String getLoginSession() {	
		return hasLogin()?getPropStr("SESSION"):"not_login";
	}

	@Override
	public String getLoginUid() {
		return hasLogin()?getPropStr("UIN"):"";
	}
	
	@Override
	public Map<String,String> getJfPaylMap(OrderInfo orderInfo) {
		Map<String,String> sdkParams = new HashMap<String,String>();
		// Reads the bridge_uuid property from SdkMgr and falls back to "000" when it is not set.
		String uuid = SdkMgr.getInst().getPropStr("bridge_uuid","000");
		sdkParams.put("uuid", uuid);
		UniSdkUtils.d(TAG, "google paly getJfPaylMap, uuid:"+uuid);
		return sdkParams;
	}
	
	@Override
	public void checkOrder(final OrderInfo order) {
		UniSdkUtils.i(TAG, "checkOrder");
		UniSdkUtils.i(TAG, "checkOrder order="+OrderInfo.obj2Json(order).toString());
		// When setup has not succeeded, only a toast is shown and no checkOrderDone result is sent
		// for this order.
		if(initRes) {
			// Uses the product id mapped to this channel ("bridge_ad") when there is one. For
			// example, sdkPids {"bridge_ad":"gem_100"} gives "gem_100", and with no entry or an
			// empty one the generic product id is used.
			String payCode = order.getSdkPids().get(getChannel());
			if(TextUtils.isEmpty(payCode)) payCode = order.getProductId();
			UniSdkUtils.d(TAG, "google paly checkorder, paycode:"+payCode);
				JSONObject extraJson = new JSONObject();
				try {
					extraJson.putOpt("step", "Check_start");
					extraJson.putOpt("payCode", payCode);
				} catch (JSONException e) {
					UniSdkUtils.d(TAG, "extraJson:"+e.getMessage());
				}
				saveClientLog(order, extraJson.toString());
				// The order is stored and written to file before the purchase flow starts, so its
				// userData can still be found if the purchase later comes back through an
				// inventory query.
				orderInfoList.add(order);
				writeObjectOrderInfo();
			
				// The order id is sent as developer payload. The listener copies it back from the
				// purchase, and consume and getCheckedOrders match on it. The cast requires myCtx
				// to be an Activity.
				mHelper.launchPurchaseFlow((Activity) myCtx, payCode, RC_REQUEST,
						new PurchaseFinishedListener(order),order.getOrderId());
		}
		else {
			Toast.makeText(myCtx, getNotSupportTip(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void logout() {

	}

	@Override
	public void openManager() {

	}

	@Override
	public String getChannel() {
		return getChannelSts();
	}
	
	/**
	 * Static channel name; it is also the key used to look up channel product ids in sdkPids.
	 */
	public static String getChannelSts(){
		return "bridge_ad";
	}

	@Override
	public void upLoadUserInfo() {

	}

	@Override
	public void exit() {
		UniSdkUtils.d(TAG, "exit...");
		// Any exception from unregistering, such as for a receiver that is not registered, is
		// swallowed so the rest of exit still runs.
		if(myBroadcastReceiver != null) {
			try {
				UniSdkUtils.d(TAG, "myCtx.unregisterReceiver");
				myCtx.unregisterReceiver(myBroadcastReceiver);
			}
			catch(Exception e) {
			}
		}
		// The helper is disposed only after a successful setup. Setting it to null makes any
		// pending listener return early at its mHelper == null check.
		if(mHelper != null && initRes) {
			mHelper.dispose();
			mHelper = null;
		}
		// Clean all data
		if (purchaseList != null) {
			purchaseList.clear();
		}
		// Only purchaseList is cleared here; orderInfoList and both files are left, so the stored
		// records reload on the next successful setup.
		resetFields();
	}

	@Override
	public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
		UniSdkUtils.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Results are ignored when there is no helper or setup has not succeeded; results the
		// helper does not handle are simply dropped.
		if(mHelper != null && initRes) {
	        // Pass on the activity result to the helper for handling
	        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
		        UniSdkUtils.d(TAG, "onActivityResult handled by IABUtil.");
	        	return;
	        }
		}
	}
	
	/**
	 * Appends without persisting; callers run writeObject afterwards.
	 */
	private void addPurchase(Purchase newP) {
		purchaseList.add(newP);
	}
	
	/**
	 * Replaces the file with the whole current purchaseList, creating the files directory first if
	 * it is missing. IO errors are only printed.
	 */
	private void writeObject() {
		UniSdkUtils.d(TAG, "writeObject, purchase count:"+purchaseList.size());
		ObjectOutputStream objectOut = null;
		FileOutputStream fileOut = null;
		try {
			String filePath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath(); //获取当前应用的目录
			File f = new File(filePath);
			if (!f.exists()) {
				UniSdkUtils.d(TAG, filePath + " not exists");
				f.mkdirs();
			}
			String fileName = filePath + File.separator + "SdkGoogleplayPurchaseOrder";
			fileOut = new FileOutputStream(fileName);
			objectOut = new ObjectOutputStream(fileOut);          
			objectOut.writeObject(purchaseList);
			// Forces the bytes to storage before close, so a purchase record written just before
			// the process is killed is still on disk.
			fileOut.getFD().sync();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the object stream also closes the underlying file stream.
			if (objectOut != null) {
				try {
					objectOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same procedure as writeObject, applied to orderInfoList and the SdkGoogleplayOrderInfo file.
	 */
	private void writeObjectOrderInfo() {
		UniSdkUtils.d(TAG, "writeObject, OrderInfo count:"+orderInfoList.size());
		ObjectOutputStream objectOut = null;
		FileOutputStream fileOut = null;
		try {
			String filePath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath(); //获取当前应用的目录
			File f = new File(filePath);
			if (!f.exists()) {
				UniSdkUtils.d(TAG, filePath + " not exists");
				f.mkdirs();
			}
			String fileName = filePath + File.separator + "SdkGoogleplayOrderInfo";
			fileOut = new FileOutputStream(fileName);
			objectOut = new ObjectOutputStream(fileOut);          
			objectOut.writeObject(orderInfoList);
			fileOut.getFD().sync();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (objectOut != null) {
				try {
					objectOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns an empty list when the file is missing, holds null or cannot be read. Any IO or
	 * class error is printed and also yields the empty list. The unchecked cast relies on the file
	 * having been written by writeObject.
	 */
	private List<Purchase> readObject() {
		List<Purchase> list = new ArrayList<Purchase>();
		FileInputStream fis;
		ObjectInputStream ois = null;
		try {
			String filePath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath(); //获取当前应用的目录
			String fileName = filePath + File.separator + "SdkGoogleplayPurchaseOrder";
			File f = new File(fileName);
			if (f.exists()) {
				fis = new FileInputStream(f);
				ois = new ObjectInputStream(fis);
				Object obj = ois.readObject();
				if (obj != null) {
					list = (ArrayList<Purchase>) obj;
					UniSdkUtils.d(TAG, "Purchase read success");
				}
				ois.close();
			} else {
				UniSdkUtils.d(TAG, fileName + " not exists");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		UniSdkUtils.d(TAG, "history purchase:");
		UniSdkUtils.d(TAG, "Purchase Count: " + list.size());
		for(Purchase p : list) {
			UniSdkUtils.d(TAG, "purchase:" + p.toString());
		}
		return list;
	}
	
	/**
	 * Same reading procedure as readObject, for the pending-order file.
	 */
	private List<OrderInfo> readObjectOrderInfo() {
		List<OrderInfo> list = new ArrayList<OrderInfo>();
		FileInputStream fis;
		ObjectInputStream ois = null;
		try {
			String filePath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath(); //获取当前应用的目录
			String fileName = filePath + File.separator + "SdkGoogleplayOrderInfo";
			File f = new File(fileName);
			if (f.exists()) {
				fis = new FileInputStream(f);
				ois = new ObjectInputStream(fis);
				Object obj = ois.readObject();
				if (obj != null) {
					list = (ArrayList<OrderInfo>) obj;
					UniSdkUtils.d(TAG, "OrderInfo read success");
				}
				ois.close();
			} else {
				UniSdkUtils.d(TAG, fileName + " not exists");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		UniSdkUtils.d(TAG, "history OrderInfo:");
		UniSdkUtils.d(TAG, "OrderInfo Count: " + list.size());
		for(OrderInfo p : list) {
			UniSdkUtils.d(TAG, "OrderInfo:" + p.toString());
		}
		return list;
	}
	
	/**
	 * A new listener is created for each checkOrder call and is tied to that call's order.
	 */
	class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		private OrderInfo orderInfo;
		PurchaseFinishedListener(OrderInfo orderInfo) {
            this.orderInfo = orderInfo;
        }
		
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            UniSdkUtils.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
    		JSONObject extraJson = new JSONObject();
    		try {
    			extraJson.putOpt("step", "PurchaseFinishedListener");
    		} catch (JSONException e) {
    			UniSdkUtils.d(TAG, "extraJson:"+e.getMessage());
    		}
            saveClientLog(orderInfo, extraJson.toString());
            // The helper was disposed by exit while the flow was open. The pending order is
            // dropped and no checkOrderDone result is sent.
            if (mHelper == null) {
            	if (orderInfo != null) {
            		orderInfoList.remove(orderInfo);
            		writeObjectOrderInfo();
            	}
            	return;
            } 
            
            // On failure the order gets status 3 and the helper's message, is removed from the
            // pending list and is reported. An inventory query then runs so that any purchase the
            // store still holds is reported through mGotInventoryListener.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                orderInfo.setOrderStatus(3);
                orderInfo.setOrderErrReason(result.getMessage());
        		try {
        			extraJson.putOpt("step", "UpdateTransaction_failed");
        		} catch (JSONException e) {
        			UniSdkUtils.d(TAG, "extraJson:"+e.getMessage());
        		}
                saveClientLog(orderInfo, extraJson.toString());
            	UniSdkUtils.d(TAG, "orderInfoList.remove(orderInfo)");
               	if (orderInfo != null) {
               		orderInfoList.remove(orderInfo);
               		writeObjectOrderInfo();
               	}              
            	checkOrderDone(orderInfo);
            	
            	UniSdkUtils.d(TAG, "PurchaseFinishedListener queryInventory4PromoCodes");
            	queryInventory4PromoCodes();
                return;
            } else {
            	// If the bought SKU is not a registered product id, the code looks for the product
            	// whose sdkPids map this channel to that SKU. For example, SKU "gem_100" and
            	// product "gems.100" with {"bridge_ad":"gem_100"} set the product id to
            	// "gems.100".
            	Hashtable<String, OrderInfo.ProductInfo> pList = OrderInfo.getProductList();
        		if(!OrderInfo.hasProduct(purchase.getSku()) && pList!=null && !pList.isEmpty()) {
        			UniSdkUtils.d(TAG, "check reg product id");
        			for(String pid:pList.keySet()) {
        				OrderInfo.ProductInfo pInfo = pList.get(pid);
        				Map<String, String> sdkPids = pInfo.sdkPids;
        				boolean isFound = false;
        				if(sdkPids!=null && !sdkPids.isEmpty()) {
        					UniSdkUtils.d(TAG, "sdkPids length:"+sdkPids.size());
        					for(String ch:sdkPids.keySet()) {
        						if(ch.equals(getChannel()) && purchase.getSku().equals(sdkPids.get(ch))) {
        							isFound = true;
        							break;
        						}
        					}
        				}
        				if(isFound) {
        					UniSdkUtils.d(TAG, "check reg product id:"+pid);
        					orderInfo.setProductId(pid);
        					break;
        				}
        			}
        		}

            	UniSdkUtils.d(TAG, "Purchase successful.");
            	// The payload holds the order id that checkOrder passed in, so the reported id is
            	// the one the game issued.
            	orderInfo.setOrderId(purchase.getDeveloperPayload());
            	orderInfo.setOrderEtc(purchase.getOriginalJson());
            	orderInfo.setSignature(purchase.getSignature());
                // The purchase is stored and written to file before it is reported, so
                // getCheckedOrders and consume can still find it after a restart.
                addPurchase(purchase);
                writeObject();
        		try {
        			extraJson.putOpt("step", "UpdateTransaction_purchased");
        		} catch (JSONException e) {
        			UniSdkUtils.d(TAG, "extraJson:"+e.getMessage());
        		}
                saveClientLog(orderInfo, extraJson.toString());
                
                // On this path the pending order stays in orderInfoList; it is removed only when
                // consume matches its order id.
                orderInfo.setOrderStatus(2);
            	checkOrderDone(orderInfo);
            	
        		try {
        			extraJson.putOpt("step", "Removed_transaction");
        		} catch (JSONException e) {
        			UniSdkUtils.d(TAG, "extraJson:"+e.getMessage());
        		}
                saveClientLog(orderInfo, extraJson.toString());

                // The purchase is consumed with the store right after it is reported, while the
                // local record stays until the game calls consume.
                if(purchase != null) {
                	UniSdkUtils.d(TAG, "mHelper.consumeAsync...");
                	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            }
        }
    }
	
	// Listener that's called when we finish querying the items and subscriptions we own
	 IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    // Handles the result of queryInventoryAsync. It stores the owned purchases and consumes
	    // them with the store, then reports every entry in purchaseList, including ones loaded
	    // from file, to checkOrderDone with status 10.
	    @Override
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	   		UniSdkUtils.d(TAG, "Query inventory finished.");
	   		JSONObject extraJson = new JSONObject();
    		try {
    			extraJson.putOpt("step", "QueryInventoryFinishedListener");
    			extraJson.putOpt("channel", getChannel());
    		} catch (JSONException e) {
    			UniSdkUtils.d(TAG, "extraJson:"+e.getMessage());
    		}
            saveClientLog(null, extraJson.toString());
	   		
			// Returns without reporting anything if exit disposed the helper while the query was
			// running.
			if (mHelper == null) 
				return;
			
			// Is it a failure?
			if (result.isFailure()) {
        		try {
        			extraJson.putOpt("step", "QueryInventoryFinishedListener_fail");
        		} catch (JSONException e) {
        			UniSdkUtils.d(TAG, "extraJson:"+e.getMessage());
        		}
	            saveClientLog(null, extraJson.toString());
				complain("Failed to query inventory: " + result);
				return;
			}
			
			UniSdkUtils.d(TAG, "Query inventory was successful.");
			// Each owned purchase is appended and the file is rewritten before consumption starts,
			// so the records outlive the store-side consumption.
			List<Purchase> invetoryPlist = inventory.getAllPurchases();
			UniSdkUtils.d(TAG, "Query inventory count:" + invetoryPlist.size());
			for(Purchase p:invetoryPlist) {
				UniSdkUtils.d(TAG, "Query inventory:" + p.toString());
				addPurchase(p);
			}
			writeObject();
    		try {
    			extraJson.putOpt("step", "QueryInventoryFinishedListener_writeObject");
    		} catch (JSONException e) {
    			UniSdkUtils.d(TAG, "extraJson:"+e.getMessage());
    		}
            saveClientLog(null, extraJson.toString());
            
    		UniSdkUtils.d(TAG, "mHelper.consumeAsync...");
    		// Consumes all queried purchases in one call; the per-item results go to
    		// mConsumeMultiFinishedListener.
    		mHelper.consumeAsync(invetoryPlist, mConsumeMultiFinishedListener);
    		
			// Loops over the whole stored list, not only this query's result, so purchases that
			// are still unconsumed from earlier sessions are reported again.
			for (Purchase pInv:purchaseList) {
				UniSdkUtils.d(TAG, "checkOrderDone inventory:" + pInv.toString());
				// Starts from the SKU as product id and applies the same channel remapping as the
				// purchase listener.
				OrderInfo orderInfo = new OrderInfo(pInv.getSku());
				Hashtable<String, OrderInfo.ProductInfo> pList = OrderInfo.getProductList();
        		if(!OrderInfo.hasProduct(pInv.getSku()) && pList!=null && !pList.isEmpty()) {
        			UniSdkUtils.d(TAG, "check reg product id");
        			for(String pid:pList.keySet()) {
        				OrderInfo.ProductInfo pInfo = pList.get(pid);
        				Map<String, String> sdkPids = pInfo.sdkPids;
        				boolean isFound = false;
        				if(sdkPids!=null && !sdkPids.isEmpty()) {
        					UniSdkUtils.d(TAG, "sdkPids length:"+sdkPids.size());
        					for(String ch:sdkPids.keySet()) {
        						if(ch.equals(getChannel()) && pInv.getSku().equals(sdkPids.get(ch))) {
        							isFound = true;
        							break;
        						}
        					}
        				}
        				if(isFound) {
        					UniSdkUtils.d(TAG, "check reg product id:"+pid);
        					orderInfo.setProductId(pid);
        					break;
        				}
        			}
        		}
				// Recovers userData from the pending order whose order id equals the purchase's
				// payload; without a match userData stays empty and an error is logged.
				for(OrderInfo oi:orderInfoList) {
					if(oi.getOrderId().equals(pInv.getDeveloperPayload())) {
						orderInfo.setUserData(oi.getUserData());
						break;
					}
				}
				if(TextUtils.isEmpty(orderInfo.getUserData()))
					UniSdkUtils.e(TAG, "orderInfo.getUserData() empty");
				else
					UniSdkUtils.d(TAG, "orderInfo.getUserData():" + orderInfo.getUserData());
			
            	orderInfo.setOrderId(pInv.getDeveloperPayload());
            	orderInfo.setOrderEtc(pInv.getOriginalJson());
            	orderInfo.setSignature(pInv.getSignature());
				// This path uses status 10, while the direct purchase flow uses 2.
				orderInfo.setOrderStatus(10);
				orderInfo.setOrderChannel(getChannel());
		
			    // At this point extraJson still carries the step
			    // QueryInventoryFinishedListener_writeObject from the log entry above.
			    saveClientLog(orderInfo, extraJson.toString());
			    
				// With the UNISDK_JF_GAS3 feature, a purchase with no payload gets a
				// server-created order. Response code 200 sets the order id from "sn", and any
				// other code or a JSON error sets status 3. checkOrderDone runs in the callback in
				// every case.
				if (SdkMgr.getInst().hasFeature("UNISDK_JF_GAS3")) {
					UniSdkUtils.d(TAG, "using gas3");
					if (TextUtils.isEmpty(orderInfo.getOrderId())) {
						UniSdkUtils.d(TAG, "orderInfo pid:"+orderInfo.getProductId());
							JfGas gas3 = new JfGas(SdkMgr.getInst());
							gas3.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
								@Override
								public void callbackResult(String data){
									try {
										JSONObject resJson = new JSONObject(data);
										int errCode = resJson.optInt("code");
										if(200 == errCode){
											String orderId = resJson.optString("sn");
											orderInfo.setOrderId(orderId);
										}else{
											orderInfo.setOrderStatus(3);
										}
									} catch (JSONException e){
										UniSdkUtils.e(TAG,"promo codes createorder fail:"+e.getMessage());
										orderInfo.setOrderStatus(3);
									}
									checkOrderDone(orderInfo);
								}
							});
					}else{
						checkOrderDone(orderInfo);
					}
				}else{
					UniSdkUtils.d(TAG, "using gas2");
					// Without that feature, a missing order id is replaced by the store's order id
					// when present, otherwise by a random UUID. For example, store id "abc-1"
					// gives "abc-1", and an empty store id gives a fresh UUID.
					if (TextUtils.isEmpty(orderInfo.getOrderId())) {
						UniSdkUtils.d(TAG, "gen unisdkOrderId");
						String unisdkOrderId = UUID.randomUUID().toString();
						if (!TextUtils.isEmpty(pInv.getOrderId())) {
							UniSdkUtils.d(TAG, "unisdkOrderId = google play order id");
							unisdkOrderId = pInv.getOrderId();
						}
						orderInfo.setOrderId(unisdkOrderId);
					}
					checkOrderDone(orderInfo);
				}
    		}
			UniSdkUtils.d(TAG, "Initial inventory query finished; checkOrderDone");
	    }
	};

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // The result of consuming a single purchase is only logged; the local purchase record is
        // not touched here.
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            UniSdkUtils.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                UniSdkUtils.d(TAG, "Consumption successful. Provisioning.");
            }
            else {
                complain("Error while consuming: " + result);
            }
            UniSdkUtils.d(TAG, "End consumption flow.");
        }
    };

    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {
			UniSdkUtils.d(TAG, "Consumption finished");

            // Results are paired with purchases by index; purchase details are logged only while
            // the index is within the purchases list.
            if(results != null && !results.isEmpty()) {
	            for(int i=0; i<results.size(); i++) {
					IabResult result = results.get(i);
					if(i<purchases.size())
						UniSdkUtils.d(TAG, String.format("query inventory consume, id:%s, sku:%s", purchases.get(i).getOrderId(), purchases.get(i).getSku()));
	                if (result.isSuccess()) {
	                	UniSdkUtils.d(TAG, "Consumption successful. Provisioning.");
	                }
	                else {
	                    complain("Error while consuming: " + result);
	                }
	            }
            }
            UniSdkUtils.d(TAG, "End consumption flow.");
 		}		
    };
	
	/**
	 * Logs errors at error level with a marker prefix; it does not throw or notify the game.
	 */
	private void complain(String message) {
		UniSdkUtils.e(TAG, "**** Error: " + message);
	}
	
	@Override
	public void querySkuDetails(String itemType, List<String> sku) {
		UniSdkUtils.d(TAG, "call querySkuDetails");
		// The helper's querySkuDetails is called directly on the caller's thread, and the
		// converted results go to querySkuDetailsDone. When setup has not succeeded, only an error
		// is logged and no callback is sent.
		if(initRes) {
			StringBuilder sb = new StringBuilder();
			ArrayList<String> skuList = new ArrayList<String>();
			// Copies the ids into a new list and builds a space-separated string of them for the
			// log.
			for(String s:sku) {
				skuList.add(s);
				sb.append(" ").append(s);
			}
			UniSdkUtils.d(TAG, "ids:"+sb.toString());
			List<SkuDetails> list = mHelper.querySkuDetails(itemType, skuList);
			List<SkuDetailsInfo> skuDetailsInfoList = new ArrayList<SkuDetailsInfo>();
			for(SkuDetails skuDetails:list) {
				SkuDetailsInfo skuDetailsInfo = new SkuDetailsInfo(skuDetails.getSku(), 
						skuDetails.getType(), skuDetails.getPrice(), 
						skuDetails.getPrice_amount_micros(), 
						skuDetails.getPrice_currency_code(), 
						skuDetails.getTitle(), skuDetails.getDescription());
				UniSdkUtils.d(TAG, skuDetailsInfo.toString());
				skuDetailsInfoList.add(skuDetailsInfo);
			}
			querySkuDetailsDone(skuDetailsInfoList);
		}
		else {
			UniSdkUtils.e(TAG, getNotSupportTipStr());
		}
	}

	@Override
	public void queryInventory() {
		UniSdkUtils.d(TAG, "queryInventory...");
		// When the ENABLE_GOOGE_PLAY_PROMO_CODES feature is on, this call does nothing. The
		// inventory query then runs only from the purchase-failure path, the purchases-updated
		// broadcast, or other callers of queryInventory4PromoCodes.
		boolean enable = SdkMgr.getInst().hasFeature("ENABLE_GOOGE_PLAY_PROMO_CODES");
		UniSdkUtils.d(TAG, "promo codes:"+enable);
		if(!enable) {
			queryInventory4PromoCodes();
		}
	}
	
	@Override
	protected void queryInventory4PromoCodes() {
    	if(initRes) {
    		UniSdkUtils.d(TAG, "queryInventory4PromoCodes...");
    		JSONObject extraJson = new JSONObject();
    		try {
    			extraJson.putOpt("step", "UpdateTransaction_restored");
    			extraJson.putOpt("channel", getChannel());
    		} catch (JSONException e) {
    			UniSdkUtils.d(TAG, "extraJson:"+e.getMessage());
    		}
            saveClientLog(null, extraJson.toString());    	
            mHelper.queryInventoryAsync(mGotInventoryListener);
    	}
    	else {
    		UniSdkUtils.e(TAG, getNotSupportTipStr());
    	}
	}
	
    /**
     * Looks up the tip string by resource name at runtime; getIdentifier returns 0 when the app
     * has no string named not_support_google_iap.
     */
    private int getNotSupportTip() {
    	return myCtx.getResources().getIdentifier("not_support_google_iap", "string", myCtx.getPackageName());
    }
    
    private String getNotSupportTipStr() {
    	return myCtx.getString(getNotSupportTip());
    }
    
    /**
     * A stored purchase matches when its payload equals the order id, its raw JSON equals the
     * order id or orderEtc, or the Base64 of that JSON equals the order id or orderEtc. For
     * example, an orderEtc taken from getCheckedOrders equals the raw JSON and matches.
     */
    @Override
    public void consume(OrderInfo orderInfo) {
		UniSdkUtils.d(TAG, "consume order:"+orderInfo.toString());
    	if(initRes) {
    		UniSdkUtils.d(TAG, "removeCheckedOrders...");
    		// Holds the list object's lock while matching and removing purchases and pending
    		// orders, and while rewriting both files.
    		synchronized (purchaseList) {
    			List<Purchase> list = new ArrayList<Purchase>();
    			for(Purchase p:purchaseList) {
					// Base64.DEFAULT inserts line breaks, so a Base64 form sent by the caller must
					// match this encoding exactly.
					String orderEtc2 = Base64.encodeToString(p.getOriginalJson().getBytes(), Base64.DEFAULT);
    				if(p.getDeveloperPayload().equals(orderInfo.getOrderId())
    						|| p.getOriginalJson().equals(orderInfo.getOrderId())
							|| p.getOriginalJson().equals(orderInfo.getOrderEtc())
							|| orderEtc2.equals(orderInfo.getOrderId())
							|| orderEtc2.equals(orderInfo.getOrderEtc())) {
						list.add(p);
						UniSdkUtils.d(TAG, "orderid:"+orderInfo.getOrderId()+",orderEtc:"+orderInfo.getOrderEtc()+",consume purchase:"+p);
					}
    			}
    			UniSdkUtils.d(TAG, "consume size:"+list.size());
    			// Matched purchases are removed from memory here and the file is rewritten below;
    			// purchases with no match stay stored.
    			purchaseList.removeAll(list);
    			
    			List<OrderInfo> list_orderinfo = new ArrayList<OrderInfo>();
    			for(OrderInfo oi:orderInfoList) {
					// Pending orders are removed only when their order id equals the given order
					// id exactly.
					if(oi.getOrderId().equals(orderInfo.getOrderId())) {
						list_orderinfo.add(oi);
						UniSdkUtils.d(TAG, "consume OrderInfo:"+oi);
					}
    			}
    			UniSdkUtils.d(TAG, "consume size:"+list_orderinfo.size());
    			orderInfoList.removeAll(list_orderinfo);
    			writeObject();
    			writeObjectOrderInfo();
        		JSONObject extraJson = new JSONObject();
        		try {
        			extraJson.putOpt("step", "Check_end");
        		} catch (JSONException e) {
        			UniSdkUtils.d(TAG, "extraJson:"+e.getMessage());
        		}
                saveClientLog(orderInfo, extraJson.toString());
    		}
		}
		else {
			UniSdkUtils.e(TAG, getNotSupportTipStr());
		}
    }
    
    @Override
    public void removeCheckedOrders(String orderId) {
    	// Builds an order with the product id "undefine" that only carries the order id, so
    	// consume can match it through the payload or JSON comparisons.
    	OrderInfo oi = new OrderInfo("undefine");
    	oi.setOrderId(orderId);
    	consume(oi);
    }
    
    @Override
    public List<OrderInfo> getCheckedOrders() {
    	UniSdkUtils.d(TAG, "getCheckedOrders...");
    	List<OrderInfo> resList = new ArrayList<OrderInfo>();
		for(Purchase p:purchaseList) {
			UniSdkUtils.d(TAG, "getCheckedOrders:" + p.toString());
			OrderInfo orderInfo = new OrderInfo(p.getSku());
			for(OrderInfo oi:orderInfoList) {
				if(oi.getOrderId().equals(p.getDeveloperPayload())) {
					orderInfo.setUserData(oi.getUserData());
					break;
				}
			}
			if(TextUtils.isEmpty(orderInfo.getUserData()))
				UniSdkUtils.e(TAG, "orderInfo.getUserData() empty");
			else
				UniSdkUtils.d(TAG, "orderInfo.getUserData():" + orderInfo.getUserData());
		
        	orderInfo.setOrderId(p.getDeveloperPayload());
        	orderInfo.setOrderEtc(p.getOriginalJson());
        	orderInfo.setSignature(p.getSignature());
			orderInfo.setOrderStatus(2);
			orderInfo.setOrderChannel(getChannel());
			
			resList.add(orderInfo);
		}
		return resList;
    }
    
	public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared case-insensitively. A match starts an inventory query, which
			// only logs an error when setup has not succeeded.
			if("com.android.vending.billing.PURCHASES_UPDATED".equalsIgnoreCase(intent.getAction())) {
				UniSdkUtils.d(TAG, "MyBroadcastReceiver PURCHASES_UPDATED");
				queryInventory4PromoCodes();
			}
		}
		
	}
	
	@Override
	public String getSDKVersion() {
		// Fixed version strings; both methods return constants and read no state.
		return "3";
	}
	
	@Override
	protected String getUniSDKVersion() {
		return "3(9)";
	}
}
