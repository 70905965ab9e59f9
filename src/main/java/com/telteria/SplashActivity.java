/*
 * Splash screen that makes sure the camera, storage and accounts permissions are granted and then
 * initialises app-wide state. Initialisation sets up AppHelper and native code, starts billing
 * setup and an inventory query, reloads the video library, and starts MainActivity once at least
 * 1900 ms have passed since onCreate. The inventory callback and the delayed start each check a
 * flag set by the other, so whichever finishes second closes the splash. Denied permissions, a
 * declined dialog or a native start-up failure close it instead.
 */
package com.telteria;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;

import com.telteria.purchaseUtils.IabHelper;
import com.telteria.purchaseUtils.IabResult;
import com.telteria.purchaseUtils.Inventory;
import com.telteria.purchaseUtils.Purchase;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {

    /**
     * Minimum splash time in milliseconds, measured from startTime set at the top of onCreate.
     */
    final long splashDuration = 1900;
    final long retryDelay = 100;
    long startTime = 0;
    final int permissionRequestCode = 10;
    IabHelper.QueryInventoryFinishedListener inventoryListener = null;
    /**
     * Each flag is set by one callback and read by the other; whichever sees the other's flag
     * already set calls finish.
     */
    boolean inventoryReady = false;
    boolean splashTimeElapsed = false;

    /**
     * getRealMetrics includes areas covered by system bars, so the geometry matches the full
     * screen used in immersive mode.
     */
    private Point getRealScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();

        display.getRealMetrics(dm);

        return new Point(dm.widthPixels, dm.heightPixels);
    }

    private boolean hasPermissions() {
        boolean res = true;

        // Below API 23 permissions are granted at install, so this returns true without checking.
        if (Build.VERSION.SDK_INT >= 23) {
            res &= ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED;
            res &= ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED;
            res &= ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)==PackageManager.PERMISSION_GRANTED;
        }

        return  res;
    }

    private void scheduleInit() {
        Handler handler = new Handler();
        handler.postDelayed(initRunnable, retryDelay);
    }

    /**
     * AppHelper.init runs first because the billing callbacks and the library reload may read
     * AppHelper state. If Proxy.initialize throws, the activity closes before billing or the
     * library are touched.
     */
    Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            Point p = getRealScreenSize();

            AppHelper.init(getApplicationContext(), p.x, p.y);
            try {
                Proxy.initialize();
            } catch (Exception ex) {
                finish();
                return;
            }

            AppHelper.iabHelper = new IabHelper(SplashActivity.this, Proxy.getKey());

            AppHelper.iabHelper.enableDebugLogging(false);

            // The setup callback reads inventoryListener when it runs, not when it is registered,
            // and the field is assigned just below this call.
            AppHelper.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // Setup failure shows an alert and closes the splash without querying the
                    // inventory.
                    if (AppHelper.iabHelper == null || result.isFailure()) {
                        IabHelper.alert(AppHelper.appContext.getString(R.string.storeMessage_SetupFailed), result, SplashActivity.this);
                        finish();
                        return;
                    }

                    List<String> additionalSkuList = new ArrayList<>();
                    additionalSkuList.add("tst_premium_upgrade_item_1");
                    AppHelper.iabHelper.queryInventoryAsync(true, additionalSkuList, inventoryListener);
                }
            });

            inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (result.isSuccess()) {
                        Purchase purchase = inventory.getPurchase("tst_premium_upgrade_item_1");
                        // Only a purchase whose state is 0 is kept. The item details are stored
                        // whenever the query succeeds, whether or not a purchase exists.
                        if((purchase != null) &&
                                (purchase.mPurchaseState == 0)){
                            AppHelper.purchase = purchase;
                        }

                        AppHelper.skuDetails = inventory.getSkuDetails("tst_premium_upgrade_item_1");
                    }
                    if (splashTimeElapsed) {
                        finish();
                    } else {
                        inventoryReady = true;
                    }
                }
            };

            VideoLibrary.getInstance().reload();

            Handler handler = new Handler();

            // Only the time still left is waited. If init runs 400 ms after onCreate the delay is
            // 1500 ms; anything past 1900 ms is clamped to 0.
            long delay = splashDuration - (SystemClock.elapsedRealtime() - startTime);
            if (delay < 0)
                delay = 0;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    if (inventoryReady) {
                        finish();
                    } else {
                        splashTimeElapsed = true;
                    }

                }
            }, delay);
        }

    };

    /**
     * Back is ignored until the splash time has passed, so the splash can't be left during
     * start-up.
     */
    @Override
    public void onBackPressed() {
        if(splashTimeElapsed)
            super.onBackPressed();

        return;
    }

    /**
     * Loaded once when the class is initialised, before onCreate or any init step runs.
     */
    static
    {
        System.loadLibrary("TelteRia");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before any other set-up so the splash duration counts from activity creation.
        startTime = SystemClock.elapsedRealtime();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AppHelper.enterImmersiveMode(getWindow().getDecorView());

        // Without all permissions an explanation dialog is shown first; OK asks for all three at
        // once, and the exit button closes the app.
        if (hasPermissions()) {
            scheduleInit();
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.permissionDlg_Title));
            dialogBuilder.setMessage(getResources().getString(R.string.permissionDlg_Msg));
            dialogBuilder.setPositiveButton(R.string.dlgOK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(SplashActivity.this, new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}
                            , permissionRequestCode);
                }
            });
            dialogBuilder.setNegativeButton(R.string.permissionDlg_ExitBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // Cancelling with back or a tap outside leaves as the exit button does.
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Any dismissal, including the one before a permission request, restores
                    // immersive mode.
                    AppHelper.enterImmersiveMode(getWindow().getDecorView());
                }
            });
            dialogBuilder.show();
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission is checked again rather than reading grantResults, and any one still
        // denied closes the splash.
        if (requestCode == permissionRequestCode) {
            if (hasPermissions()) {
                scheduleInit();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        // Reapplied on each resume because returning from the permission screen or another app can
        // bring the system bars back.
        AppHelper.enterImmersiveMode(getWindow().getDecorView());
        super.onResume();
    }
}
