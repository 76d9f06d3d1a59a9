package com.lansaria.ttf2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lansaria.ttf2.vo.ItemVO;
import com.lansaria.ttf2.vo.PurchaseVO;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone maker's in-app purchase client and billing service, not part of this source.
 * The store app is asked of the PackageManager; its account and payment screens are started for result;
 * items and owned items come from the lists below, empty unless a test fills them. It answers unpaid:
 * only a payment screen's answer, which here only a test gives, makes a purchase pass.
 */
public class SamsungIapHelper
{
    public static final String STORE_PACKAGE = "com.lansaria.iap.store";
    public static final String SERVICE_ACTION = STORE_PACKAGE + ".BIND_IAP";

    /** Item group id to the items' JSON. */
    public static final Map<String, List<String>> catalogue = new HashMap<String, List<String>>();
    public static final List<String> owned = new ArrayList<String>();

    public interface OnInitIapListener
    {
        void onSucceedInitIap();
    }

    public interface OnGetItemListListener
    {
        void onSucceedGetItemList(ArrayList<ItemVO> itemList);
    }

    public interface OnIapBindListener
    {
        void onBindIapFinished(int result);
    }

    private static SamsungIapHelper instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnInitIapListener onInitIapListener;
    private OnGetItemListListener onGetItemListListener;
    private ServiceConnection connection;
    private ProgressDialog progressDialog;

    private SamsungIapHelper(Context context)
    {
        this.context = context;
    }

    public static SamsungIapHelper getInstance(Context context, int mode)
    {
        if (instance == null) {
            instance = new SamsungIapHelper(context);
        }
        return instance;
    }

    public void setOnInitIapListener(OnInitIapListener listener)
    {
        onInitIapListener = listener;
    }

    public void setOnGetItemListListener(OnGetItemListListener listener)
    {
        onGetItemListListener = listener;
    }

    public boolean isInstalledIapPackage(Context context)
    {
        try {
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isValidIapPackage(Context context)
    {
        return context.getPackageManager().getApplicationEnabledSetting(STORE_PACKAGE)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    public void installIapPackage(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + STORE_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void bindIapService(final OnIapBindListener listener)
    {
        if (connection != null) {
            listener.onBindIapFinished(0);
            return;
        }
        ServiceConnection c = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                listener.onBindIapFinished(0);
            }

            public void onServiceDisconnected(ComponentName name)
            {
                connection = null;
            }
        };
        Intent intent = new Intent(SERVICE_ACTION).setPackage(STORE_PACKAGE);
        if (context.bindService(intent, c, Context.BIND_AUTO_CREATE)) {
            connection = c;
        } else {
            listener.onBindIapFinished(-1);
        }
    }

    /** start and end count from 1 */
    public void safeGetItemList(Context context, final String groupId, final int start, final int end, String itemType)
    {
        handler.post(new Runnable() {
            public void run()
            {
                ArrayList<ItemVO> items = new ArrayList<ItemVO>();
                List<String> all = catalogue.get(groupId);
                for (int i = start - 1; all != null && i < Math.min(end, all.size()); i++) {
                    try {
                        items.add(new ItemVO(all.get(i)));
                    } catch (JSONException e) {
                        // not an item
                    }
                }
                if (onGetItemListListener != null) {
                    onGetItemListListener.onSucceedGetItemList(items);
                }
            }
        });
    }

    public void safeInitIap(Context context)
    {
        handler.post(new Runnable() {
            public void run()
            {
                if (onInitIapListener != null) {
                    onInitIapListener.onSucceedInitIap();
                }
            }
        });
    }

    public List<String> getOwnedItemList()
    {
        return new ArrayList<String>(owned);
    }

    public void stopRunningTask()
    {
        handler.removeCallbacksAndMessages(null);
    }

    public void startAccountActivity(Activity activity)
    {
        activity.startActivityForResult(new Intent().setClassName(STORE_PACKAGE, STORE_PACKAGE + ".Account"), 2);
    }

    public void startPurchase(Activity activity, int requestCode, String groupId, String itemId)
    {
        Intent intent = new Intent().setClassName(STORE_PACKAGE, STORE_PACKAGE + ".Payment");
        intent.putExtra("THIRD_PARTY_NAME", activity.getPackageName());
        intent.putExtra("ITEM_GROUP_ID", groupId);
        intent.putExtra("ITEM_ID", itemId);
        activity.startActivityForResult(intent, requestCode);
    }

    public void verifyPurchaseResult(Activity activity, PurchaseVO purchase)
    {
        if (!owned.contains(purchase.getItemId())) {
            owned.add(purchase.getItemId());
        }
    }

    public void showIapDialog(final Activity activity, String title, String message,
                              final boolean finishActivity, final Runnable onOk)
    {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (onOk != null) {
                            onOk.run();
                        }
                        if (finishActivity) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    public void showProgressDialog(Context context)
    {
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(context, "", "...", true);
    }

    public void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public void dispose()
    {
        stopRunningTask();
        dismissProgressDialog();
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        instance = null;
    }
}
