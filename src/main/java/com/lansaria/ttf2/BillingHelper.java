/*
 * Connects the game to an in-app purchase helper and reports purchase results back through
 * j.native_google_buy_result using each entry's position in a fixed seven-entry catalog. init
 * checks that the purchase package is installed and valid, binds the service and requests the item
 * list, whose prices are cached for getPrices. A purchase starts in doBuy, which stores the chosen
 * entry and count and opens account authentication. Its result under request code 2 starts IAP
 * init, onSucceedInitIap launches the purchase, and the payment result arrives under request code
 * 1. Static fields such as Instance, the catalog, the price cache and the last order and sku tie
 * the static entry points to the live instance.
 */
package com.lansaria.ttf2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.lansaria.ttf.samsung.R;
import com.lansaria.ttf2.vo.ItemVO;
import com.lansaria.ttf2.vo.PurchaseVO;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives the helper's init and item-list callbacks; the static entry points reach the live
 * object only through Instance.
 */
public class BillingHelper implements
		SamsungIapHelper.OnInitIapListener,
		SamsungIapHelper.OnGetItemListListener {
	
	private static final boolean TEST = false;
	
	/**
	 * Passed unchanged to SamsungIapHelper.getInstance in both init and dispose.
	 */
	private static final int IAP_MODE = 0;
	private static final String IAP_ITEM_TYPE = "10";

    private static final String ITEM_GROUP_ID = "100000102275";
	private static final String SKU_1 = "000001010722";
	private static final String SKU_2 = "000001010723";
	private static final String SKU_3 = "000001010724";
	private static final String SKU_4 = "000001010726";
	private static final String SKU_5 = "000001010728";
	private static final String SKU_6 = "";
	private static final String SKU_7 = "000001010730";
	/**
	 * Set only after a successful payment and read by logEvent, so both stay null until the first
	 * completed purchase.
	 */
	public static String LastOrderId;
	public static String LastSku;
	
	/**
	 * Set by init and cleared by dispose; every static method that touches the purchase flow goes
	 * through it.
	 */
	private static BillingHelper Instance;
	
	private Activity activity;
	private String sku1;
	private ArrayList<ItemVO> mItemVOList = new ArrayList<ItemVO>();
	
	/**
	 * Entries with consume false are the ones getInfo reports again when owned items are restored.
	 */
	static class BuyInfo {
		public String sku;
		public boolean consume;
		BuyInfo(String sku, boolean consume) {
			this.sku = sku;
			this.consume = consume;
		}
	}
	
	/**
	 * A position in this list is the index exchanged with the native side, so the order in which
	 * init adds entries must not change.
	 */
	private static List<BuyInfo> skuList = new ArrayList<BuyInfo>();
	/**
	 * Maps item id to display price; filled by onSucceedGetItemList and empty until the item list
	 * arrives.
	 */
	private static Map<String, String> skuPrices = new HashMap<String, String>();
	private static final String TAG = "TTF_b";
    private static final Object myMonitorObject = new Object();
	/**
	 * Becomes true only when the service bind returns 0; doBuyInternal and restore do nothing
	 * while it is false.
	 */
	private boolean billingSetuped;
	
	private SamsungIapHelper mSamsungIapHelper = null;
	
	public void init(Activity activity) {
	    if (TapTheFrog2Activity.TRACE)
	        Log.i(TAG, "BillingHelper init");
		Instance = this;
		this.activity = activity;
        billingSetuped = false;
		
		// Cleared first because the list is static and init runs again on every checkInited, which
		// would otherwise add duplicates and shift nothing but grow the list.
		skuList.clear();
    	skuList.add(new BuyInfo(SKU_1, true));
    	skuList.add(new BuyInfo(SKU_2, true));
    	skuList.add(new BuyInfo(SKU_3, true));
    	skuList.add(new BuyInfo(SKU_4, false));
    	skuList.add(new BuyInfo(SKU_5, false));
    	skuList.add(new BuyInfo(SKU_6, false));
    	skuList.add(new BuyInfo(SKU_7, true));

	    
		// Listeners are registered before any bind or init so the callbacks reach this instance.
		mSamsungIapHelper = SamsungIapHelper.getInstance(activity, IAP_MODE);
		mSamsungIapHelper.setOnInitIapListener(this);
		mSamsungIapHelper.setOnGetItemListListener(this);
		
		// Three outcomes: package missing starts its install, package present but invalid shows a
		// dialog, and a valid package goes on to bind the service.
		if ( mSamsungIapHelper.isInstalledIapPackage(activity) ) {
            if (TapTheFrog2Activity.TRACE)
                Log.i(TAG,  "isInstalledIapPackage");
			
			if ( mSamsungIapHelper.isValidIapPackage(activity) ) {
                if (TapTheFrog2Activity.TRACE)
                    Log.i(TAG,  "isValidIapPackage");
				
    		    getItemListService();
			}
			else {
                TapTheFrog2Activity.getActivity().runOnUiThread(new Runnable() {
                    @Override
					public void run() {
						mSamsungIapHelper.showIapDialog(activity, 
								activity.getString(R.string.in_app_purchase), 
								activity.getString(R.string.invalid_iap_package), true, null);
                    }
				});			
			}
		}
		else {
            if (TapTheFrog2Activity.TRACE)
                Log.i(TAG,  "not InstalledIapPackage");
			
			mSamsungIapHelper.installIapPackage(activity);
		}
        if (TapTheFrog2Activity.TRACE)
            Log.d(TAG, "setup finish");
	}

	public void getItemListService() {
        if (TapTheFrog2Activity.TRACE)
            Log.d(TAG, "getItemListService");
		// Binding is asynchronous; a result of 0 marks setup done and requests the items, and any
		// other code closes the progress dialog and shows a bind-failure message.
		mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() {
			@Override
			public void onBindIapFinished(int _result) {
                if (TapTheFrog2Activity.TRACE)
                    Log.d(TAG, "onBindIapFinished: " + _result);
				switch ( _result ) {
					case 0 :
						
						billingSetuped = true;
						// first page, up to 15 items
	        			mSamsungIapHelper.safeGetItemList(activity, ITEM_GROUP_ID, 1, 15, IAP_ITEM_TYPE);
						break;
					default :
						
						mSamsungIapHelper.dismissProgressDialog();
						mSamsungIapHelper.showIapDialog(activity, activity.getString(R.string.in_app_purchase), 
								activity.getString(R.string.msg_iap_service_bind_failed), false, null);
						break;
				}
			}
		});
	}

    public static void dispose() {
        if (Instance != null) {
            try {
                // Any exception while stopping the helper is logged and swallowed, so dispose
                // never throws to its caller.
                Instance.mSamsungIapHelper = SamsungIapHelper.getInstance(Instance.activity, IAP_MODE);
                if (Instance.mSamsungIapHelper != null) {
                    Instance.mSamsungIapHelper.stopRunningTask();
                    Instance.mSamsungIapHelper.dispose();
                }
                Instance = null;
            } catch (Exception e) {
                if (TapTheFrog2Activity.TRACE)
                    Log.e("TTF_b", "failed dispose", e);
            }
        }
    }

    public static void onResume() {
    }

    public static void restore() {
        // checkInited replaces Instance with a fresh object whose billingSetuped starts false, so
        // getInfo is only posted if that object has already bound.
        BillingHelper.checkInited();
        if (Instance != null && Instance.billingSetuped) {
            TapTheFrog2Activity.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Instance.getInfo();
                }
            });
        }
    }

    private void getInfo() {
        if (TapTheFrog2Activity.TRACE)
            Log.i(TAG, "start getInfo()");
        // Unknown ids give index -1 and are skipped; each owned non-consumable entry is reported
        // with a count of 1.
        for (String itemId : mSamsungIapHelper.getOwnedItemList()) {
            int index = getIndex(itemId);
            if (index >= 0 && !skuList.get(index).consume) {
                j.native_google_buy_result(index, 1);
            }
        }
    }

    /**
     * i must be a valid catalog index, since skuList.get throws otherwise; the result is null
     * until a price for that entry has been received.
     */
    public static byte[] getPrices(int i) {
        String price = skuPrices.get(skuList.get(i).sku);
        if (price == null) {
            if (TapTheFrog2Activity.TRACE)
                Log.e("TTF_b", "failed find price");
            return null;
        }
        // The euro sign is replaced before encoding, so a price of "€0.99" comes back as the bytes
        // of "Euro0.99".
        price = price.replace("\u20ac", "Euro");
        byte[] bytes = null;
        try {
            bytes = price.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = null;
        }
        if (bytes == null) {
            // Only reached if UTF-8 is unavailable; each char is cast to a byte, keeping just its
            // low 8 bits.
            bytes = new byte[price.length()];
            for (int j = 0; j < price.length(); j++) {
                bytes[j] = (byte) price.charAt(j);
            }
        }
        return bytes;
    }
	
	/**
	 * Out-of-range indexes give null instead of throwing; with seven entries, i = 7 returns null.
	 */
	public static BuyInfo getSku(int i) {
        if (i < 0 || i >= skuList.size())
        {
            return null;
        }
        
		return skuList.get(i);
	}
	
	/**
	 * Linear search that returns the first matching position, or -1 when no entry matches.
	 */
	public static int getIndex(String key) {
    	for (int i = 0; i < skuList.size(); i++) {
    		BuyInfo info = skuList.get(i);
    		if (info.sku.equals(key)) {
    			return i;
    		}
    	}
    	
		return -1;
	}
	
    /**
     * Creates a new helper and runs the full init each time, which replaces Instance and rebinds
     * the service.
     */
    private static void checkInited() {
        BillingHelper helper = new BillingHelper();
        helper.init(TapTheFrog2Activity.getActivity());
    }

    /**
     * Holds the entry chosen by doBuyInternal until onSucceedInitIap starts its purchase and
     * clears it.
     */
    private BuyInfo sku;

    /**
     * index selects a catalog entry and number is passed back with the purchase result.
     */
    public static void doBuy(final int index, final int number) {
        if (TapTheFrog2Activity.TRACE)
            Log.i(TAG, "GoogleBillingHelper doBuy: " + index);
        checkInited();
        // The purchase runs on the UI thread; any exception there is logged and dropped.
        TapTheFrog2Activity.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Instance.doBuyInternal(index, number);
                } catch (Exception e) {
                    if (TapTheFrog2Activity.TRACE)
                        Log.e("TTF", "Failed doBuyInternal", e);
                }
            }
        });
    }

    /**
     * Count from the latest doBuy, reused when the payment result is reported.
     */
    private int number;

    public void doBuyInternal(int index, int number) {
        if (TapTheFrog2Activity.TRACE)
            Log.i(TAG, "GoogleBillingHelper doBuyInternal: " + index);
        this.number = number;
        sku = getSku(index);
        if (sku == null) {
            if (TapTheFrog2Activity.TRACE)
                Log.e(TAG, "failed find sku for index: " + index);
            return;
        }

        // Without a completed bind the selection is kept but no account screen is opened.
        if (billingSetuped) {
            mSamsungIapHelper.showProgressDialog(activity);
            // Its result comes back through onActivityResult with request code 2.
            mSamsungIapHelper.startAccountActivity(activity);
        }
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

	/**
	 * The caller's map is filled in place with device and order fields, but only the event name,
	 * LastSku and LastOrderId reach the tracker; the map entries are only logged.
	 */
	public static void logEvent(String eventName, Map<String, String> params) {
        try {
            if (params == null) {
                params = new HashMap<String, String>();
            }

            params.put("Android_ID", FacebookHelper.getNumber(TapTheFrog2Activity.getActivity()));
            params.put("Imei", getImei());
            params.put("OrderId", LastOrderId);
            params.put("Sku", LastSku);

            EasyTracker tracker = EasyTracker.getTracker();
            tracker.sendEvent(eventName, LastSku, LastOrderId, 0L);

            if (TapTheFrog2Activity.TRACE)
                Log.i("TTF_b", "FlurryAgent.logEvent: " + eventName);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (TapTheFrog2Activity.TRACE)
                    Log.i("TTF_b", "param " + entry.getKey() + "=" + entry.getValue());
            }
        } catch (Exception e) {
            if (TapTheFrog2Activity.TRACE)
                Log.e(TAG, "logEvent failed", e);
        }
    }

    /**
     * Returns "Unknown" when looking up the telephony service or reading the id throws.
     */
    private static String getImei() {
        String s = "Unknown";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) TapTheFrog2Activity.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            s = telephonyManager.getDeviceId();
        } catch (Exception e) {

        }
        return s;
    }

    /**
     * Always returns false, whether or not a result was forwarded.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (Instance != null) {
            try {
                Instance.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                if (TapTheFrog2Activity.TRACE)
                    Log.e("TTF_b", "handleActivityResult failed", e);
            }
        }
        return false;
    }


    /******************************************************************************************/
	/* PROCESS ACTIVITY RESULT																  */
	/******************************************************************************************/
	private void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
        if (TapTheFrog2Activity.TRACE)
            Log.i(TAG, "onActivityResult, _requestCode=" + _requestCode + ", _resultCode=" + _resultCode);
		
		// Code 2 is the account step and code 1 the payment step; other codes are ignored.
		switch ( _requestCode ) {
			// account certification
			case 2 :
				
				// RESULT_OK moves on to IAP init, which ends in onSucceedInitIap; other result
				// codes besides cancel do nothing.
				if ( Activity.RESULT_OK == _resultCode ) {
					mSamsungIapHelper.safeInitIap(activity);
				}
				else if ( Activity.RESULT_CANCELED == _resultCode ) {
					
					mSamsungIapHelper.dismissProgressDialog();
					
					mSamsungIapHelper.showIapDialog(activity, 
							activity.getString(R.string.dlg_title_samsungaccount_authentication),
							activity.getString(R.string.msg_authentication_has_been_cancelled), false, null);
				}				
				
				break;
				
			// payment
			case 1 :
				
				if ( _intent != null ) {
					
					String mPackageName = "";
			        // Starts nonzero so a result without extras is never treated as a successful
			        // payment.
			        int mStatusCode = 1;
			        String mErrorString = "";
			        String mItemId = "";
			        
		            Bundle extras = _intent.getExtras();
		            if ( extras != null ) {
		            	// Application Package Name
		            	mPackageName = extras.getString("THIRD_PARTY_NAME");
		    		    // 0: Payment Succeed
		    		    mStatusCode = extras.getInt("STATUS_CODE");
	                    mErrorString = extras.getString("ERROR_STRING");
		            	// Purchased Item Id
		    		    mItemId = extras.getString("ITEM_ID");
	
		                if (TapTheFrog2Activity.TRACE)
		                    Log.i(TAG, 
	                            "3rdParty Name : " + mPackageName +
	                            "\nItemId        : " + mItemId +
	                            "\nStatusCode    : " + mStatusCode +
	                            "\nerrorString   : " + mErrorString);
		        		
						// item already purchased
						if (mStatusCode == -1003){
	        				// Status -1003 reports the item as bought with the stored count; an
	        				// unknown item id yields index -1.
	        				j.native_google_buy_result(BillingHelper.getIndex(mItemId), number);
						}
		            }
		            else {
		            	
		            	mSamsungIapHelper.showIapDialog(activity,
		            			activity.getString(R.string.dlg_title_payment_error),
		            			activity.getString(R.string.msg_payment_was_not_processed_successfully), false, null);
		            }
			        
					// Success needs both RESULT_OK and status 0; status can only be 0 when extras
					// were present, so extras is non-null here.
					if ( Activity.RESULT_OK == _resultCode ) {
						if ( 0 == mStatusCode ) {
							PurchaseVO mPurchaseVO = new PurchaseVO(extras.getString("RESULT_OBJECT"));
					        mSamsungIapHelper.verifyPurchaseResult(activity, mPurchaseVO);

	                        if (TapTheFrog2Activity.TRACE)
	                            Log.i(TAG, "mSamsungIapHelper.verifyPurchaseResult: " + mPurchaseVO);
	                        // Recorded before the native callback so any logEvent made after it
	                        // carries this order.
	                        LastSku = mItemId;
	                        LastOrderId = mPurchaseVO.getPaymentId();

	        				j.native_google_buy_result(BillingHelper.getIndex(mItemId), number);
						}
						else {
							mSamsungIapHelper.showIapDialog(activity,
									activity.getString(R.string.dlg_title_payment_error),
									mErrorString, false, null);
						}
					}
					else if ( Activity.RESULT_CANCELED == _resultCode ) {
						mSamsungIapHelper.showIapDialog(activity,
								activity.getString(R.string.dlg_title_payment_cancelled),
								activity.getString(R.string.dlg_msg_payment_cancelled), false, null);
					}
				}
				break;
				
			default :
				break;
		}
	}
	
	@Override
	public void onSucceedInitIap() {
        if (TapTheFrog2Activity.TRACE)
            Log.d(TAG, "onSucceedInitIap");
		
		// Closes the progress dialog opened in doBuyInternal.
		mSamsungIapHelper.dismissProgressDialog();
		
		if ( null != sku ) {
			// Request code 1 routes the outcome to the payment case of onActivityResult; clearing
			// sku keeps a later init callback from starting the same purchase again.
			mSamsungIapHelper.startPurchase(activity, 1, ITEM_GROUP_ID, sku.sku);
			sku = null;
		}
		else {
			Log.e(TAG, "There is no selected item");
		}
		
	}
	
	/*************************************************************************************/
	/* ON SUCCEED																		 */
	/*************************************************************************************/
	
	
	@Override
	public void onSucceedGetItemList(ArrayList<ItemVO> _itemList) {
		
		mSamsungIapHelper.dismissProgressDialog();
		if (TapTheFrog2Activity.TRACE) {
			Log.d(TAG, "onSucceedGetItemList");
		}
		// A null list is ignored; a repeated item id overwrites its cached price, and mItemVOList
		// is appended to without being cleared.
		if (_itemList != null){
			if (TapTheFrog2Activity.TRACE) {
                Log.d(TAG, "_itemList=" + _itemList.size());
            }
			for ( ItemVO item : _itemList) {
                if (TapTheFrog2Activity.TRACE) {
                    Log.d(TAG, "item=" + item.dump());
                }
                skuPrices.put(item.getItemId(), item.getItemPriceString());
			}
			
			mItemVOList.addAll(_itemList);
		}
	}
	
}
