/*
 * Runs a full-screen camera screen: it binds the layout's camera view and buttons, captures a
 * JPEG, stores it as the application's current scan page and opens a preview screen. When the view
 * is created it also connects to Play Billing. If a subscription already exists, it marks the user
 * premium in preferences and hides the upgrade button. Otherwise it loads the subscription
 * products, caches their prices in preferences and keeps them for purchaseSku. The camera starts
 * in onResume and stops in onPause, and the capturing flag blocks new captures from takePicture
 * until onPause clears it.
 */
package com.mirilor.instantscanner.view.camera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.mirilor.instantscanner.R;
import com.mirilor.instantscanner.core.InstantScannerApplication;
import com.mirilor.instantscanner.core.Logger;
import com.mirilor.instantscanner.core.Prefs;
import com.mirilor.instantscanner.core.ScanPage;
import com.mirilor.instantscanner.view.BaseFragment;
import com.mirilor.instantscanner.view.subscription.SubscriptionDialog;
import com.mirilor.instantscanner.view.gallery.GalleryMultiSelectActivity;
import com.mirilor.instantscanner.view.preview.PagePreviewActivity;
import com.mirilor.instantscanner.view.settings.SettingsDialog;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Gesture;
import com.otaliastudios.cameraview.GestureAction;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class LiveCameraFragment extends BaseFragment implements View.OnClickListener {
    ImageView previewImage;
    ImageView captureButton;
    View rootView;
    View splashView;
    LiveCameraActivity activity;
    RelativeLayout backButtonLayout;
    RelativeLayout flashButtonLayout;
    RelativeLayout galleryButtonLayout;
    ImageView flashIcon;
    View upgradeButton;
    /**
     * Request code for the storage permission asked in openGallery and matched in
     * onRequestPermissionsResult; being a final field with a constant initializer, it is a
     * compile-time constant, so it can be used as a switch case label.
     */
    private final int permissionRequestCode = 100;
    private CameraView cameraView;
    private AVLoadingIndicatorView loadingIndicator;
    private RelativeLayout loadingLayout;
    /**
     * Set in takePicture and cleared only in onPause, so a second tap after a capture does nothing
     * until the fragment has paused, for example while the preview screen is open.
     */
    private boolean capturing = false;
    private long captureStartTime;
    /**
     * Current flash mode: 0 is off, 1 is on, 2 is auto. onClick cycles it, and setFlashMode
     * applies it.
     */
    int flashMode = 0;
    /**
     * Kept in step with the camera's focus callbacks registered in onViewCreated.
     */
    boolean focusing = false;

    /**
     * On Lollipop and later, plays a 300 ms circular reveal from the view's centre, growing from
     * radius 0 to half the larger side (a 1080x1920 view ends at radius 960). If creating or
     * starting the animator throws, the error is swallowed and the view is simply made visible.
     * Older versions only set it visible.
     */
    private void revealView(final View view) {
        if(view  == null)
            return;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                view.setVisibility(View.VISIBLE);
                Animator animator = ViewAnimationUtils.createCircularReveal(view, view.getMeasuredWidth() / 2, view.getMeasuredHeight() / 2, 0, Math.max(view.getWidth(), view.getHeight()) / 2);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.VISIBLE);
                    }
                });
                animator.setDuration(300);
                animator.start();
                // Returning here skips the plain setVisibility fallback, which is needed only when
                // the animation path was not taken or failed.
                return;
            } catch (Exception e) {
                //ignore
            }
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * On Lollipop and later all three button layouts get the circle ripple. On older versions only
     * the flash and gallery layouts get backgrounds, and the back button keeps its layout default.
     * Any failure is printed and does not stop view setup.
     */
    private void setButtonBackgrounds() {
        try {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                backButtonLayout.setBackground(getResources().getDrawable(R.drawable.circle_ripple));
                flashButtonLayout.setBackground(getResources().getDrawable(R.drawable.circle_ripple));
                galleryButtonLayout.setBackground(getResources().getDrawable(R.drawable.circle_ripple));
            }
            else {
                flashButtonLayout.setBackground(getResources().getDrawable(R.drawable.background_camera_flash));
                galleryButtonLayout.setBackground(getResources().getDrawable(R.drawable.background_camera_preview));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the camera. If start throws, it stops and starts the camera once more. If that retry
     * also fails, or the camera view is missing at that point, the host activity is finished
     * instead of showing a broken screen.
     */
    private void startCamera() {
        try {
            if(cameraView != null)
                cameraView.start();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if(cameraView != null) {
                    cameraView.stop();
                    cameraView.start();
                }
                else {
                    activity.finish();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                if(activity != null)
                    activity.finish();
            }
        }
    }

    @Override
    public void onCameraReady() {

    }

    // Shows the pressed icon on touch down and takes the picture on release.
    final View.OnTouchListener captureTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true claims the whole gesture, so the button still receives ACTION_UP
            // after ACTION_DOWN. The pressed icon is restored and the capture fires only on
            // release, and a cancelled touch leaves the pressed icon in place.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(captureButton != null)
                        captureButton.setImageResource(R.drawable.ic_camera_selected);
                    break;

                case MotionEvent.ACTION_UP:
                    if(captureButton != null) {
                        captureButton.setImageResource(R.drawable.ic_capture);
                        takePicture();
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Maps mode 0, 1 and 2 to Flash OFF, ON and AUTO and updates the icon to match; any other
     * value changes nothing. If setFlash throws, the icon from the catch branch is shown instead.
     */
    void setFlashMode(int flashMode) {
        if(cameraView == null)
            return;
        switch (flashMode) {
            case 0://off
                try {
                    cameraView.setFlash(Flash.OFF);
                    flashIcon.setImageResource(R.drawable.ic_flash_off);
                } catch (Exception e) {
                    flashIcon.setImageResource(R.drawable.ic_flash_auto);
                }
                break;
            case 1://on
                try {
                    cameraView.setFlash(Flash.ON);
                    flashIcon.setImageResource(R.drawable.ic_flash_on);
                } catch (Exception e) {
                    flashIcon.setImageResource(R.drawable.ic_flash_off);
                }
                break;
            case 2://auto
                try {
                    cameraView.setFlash(Flash.AUTO);
                    flashIcon.setImageResource(R.drawable.ic_flash_auto);
                } catch (Exception e) {
                    flashIcon.setImageResource(R.drawable.ic_flash_on);
                }
                break;

        }

    }

    /**
     * Searches the product list filled by the SKU details callback in onCreateView and launches
     * the billing flow for the first entry whose id matches. If prices have not loaded yet or the
     * id is absent, nothing happens.
     */
    void purchaseSku(String sku) {
        for(int i=0;i<skuDetailsList.size();i++) {
            if(skuDetailsList.get(i).getSku().equals(sku)) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(i)).build();
                billingClient.launchBillingFlow(this.getActivity(), flowParams);
                break;
            }
        }
    }

    @Override
    public void close() {
        // requireNonNull throws a NullPointerException if the fragment is no longer attached to an
        // activity.
        Objects.requireNonNull(getActivity()).finish();
    }

    /**
     * Shows the loading overlay and starts an asynchronous capture; the JPEG arrives later in
     * onPictureTaken, which opens the preview.
     */
    void takePicture() {
        if(cameraView != null && !capturing) {
            showLoading();
            capturing = true;
            captureStartTime = System.currentTimeMillis();
            cameraView.capturePicture();
        }
    }

    /**
     * Without storage write permission this asks for it through the fragment, so the answer comes
     * back to onRequestPermissionsResult, which calls openGallery again when access is granted.
     * With permission, it opens the gallery multi-select screen directly.
     */
    void openGallery() {
        Logger.log("Launch Gallery");
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Logger.log("Launch Gallery1");
            requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
        } else {
            Logger.log("Launch Gallery2");
            getActivity().startActivity(new Intent(getActivity(), GalleryMultiSelectActivity.class));
        }
    }

    void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingIndicator.smoothToShow();
    }

    void hideLoading() {
        loadingIndicator.smoothToHide();
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the loading overlay and opens the preview screen for the page stored just before in
     * onPictureTaken; if starting it throws, the host activity is finished.
     */
    void openPreview() {
        try {
            hideLoading();
            startActivity(new Intent(activity, PagePreviewActivity.class));
        }
        catch (Exception e){
            e.printStackTrace();
            if(activity != null)
                activity.finish();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any Activity context is cast to LiveCameraActivity, so attaching this fragment to a
        // different activity class throws ClassCastException here.
        if (context instanceof Activity){
            activity = (LiveCameraActivity) context;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lnBackButton:
                new SettingsDialog().show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), "setting_dialog");
                break;

            case R.id.lnFlashButton:
                // Cycles the mode off, on, auto and back to off: from 2, (2 + 1) % 3 gives 0.
                flashMode = (flashMode + 1) % 3;
                setFlashMode(flashMode);
                break;
            case R.id.lnGallery:
                openGallery();
                break;
            case R.id.btLiveCamera:
                takePicture();
                break;
            case R.id.upgradeButton:
                // The dialog shows prices cached in preferences by the SKU query, falling back to
                // these literal strings if none were stored. Each choice passes its product id to
                // purchaseSku.
                new SubscriptionDialog(getActivity()).setPrices(Prefs.getString(getContext(), "KEY_PREFERENCE_PRICE_SUBSCRIPTION_YEARLY", "$15.99"),
                        Prefs.getString(getContext(), "KEY_PREFERENCE_PRICE_SUBSCRIPTION_MONTHLY", "$1.99"),
                        Prefs.getString(getContext(), "KEY_PREFERENCE_PRICE_SUBSCRIPTION_6_MONTHS", "$9.99"))
                        .setListener(new SubscriptionDialog.SubscriptionListener() {
                            @Override
                            public void onAnnualSelected() {
                                purchaseSku("subscribe_annually");
                            }

                            @Override
                            public void onMonthlySelected() {
                                purchaseSku("subscribe_monthly");
                            }

                            @Override
                            public void onSixMonthsSelected() {
                                purchaseSku("subscribe_6_months");
                            }

                            @Override
                            public void onDismiss() {

                            }
                        }).show();

                break;
        }
    }

    private BillingClient billingClient;
    /**
     * Appended to by every successful SKU query. purchaseSku uses the first match, so repeated
     * entries for the same id do not change which product is bought.
     */
    private List<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.d("Jonas", "LiveCameraFragment onCreateView");
        View v =  inflater.inflate(R.layout.fragment_normal_camera, container, false);
        upgradeButton = v.findViewById(R.id.upgradeButton);
        upgradeButton.setOnClickListener(this);
        // Purchase updates: only an OK response with a non-null list sets the premium flag, once
        // per purchase with the same value. Cancelled or failed responses, or an empty list, leave
        // preferences unchanged.
        billingClient = BillingClient.newBuilder(getContext()).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @android.support.annotation.Nullable List<Purchase> purchases) {
                if(responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    for(Purchase purchase : purchases) {
                        Logger.log("purchase:" + purchase.a());
                        Prefs.putBoolean(getContext(), "KEY_PREFERENCE_IS_PREMIUM", true);
                    }
                }
            }
        }).build();
        // The connection completes asynchronously; products and existing purchases are queried
        // only after setup reports OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(int responseCode) {
                if(responseCode == BillingClient.BillingResponse.OK) {
                    Logger.log("billing setup success");
                    List<String> skuList = new ArrayList<String> ();
                    skuList.add("subscribe_annually");
                    skuList.add("subscribe_6_months");
                    skuList.add("subscribe_monthly");

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType("subs");

                    // Reads already-owned subscriptions. Any owned subscription marks the user
                    // premium and hides the upgrade button, and then no prices are fetched.
                    Purchase.PurchasesResult purchaseResult1 = billingClient.queryPurchases("subs");
                    Logger.log("purchases made:" + purchaseResult1.getPurchasesList().size());
                    if(purchaseResult1.getPurchasesList().size() > 0) {
                        Prefs.putBoolean(getContext(), "KEY_PREFERENCE_IS_PREMIUM", true);
                        upgradeButton.setVisibility(View.GONE);
                    }
                    else {
                        // The price query runs only for users without a subscription, and its
                        // results arrive in a later callback.
                        billingClient.querySkuDetailsAsync(params.build(),  new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode,  List<SkuDetails> skuDetailsList1) {
                                if(responseCode == BillingClient.BillingResponse.OK && skuDetailsList1 != null) {
                                    Logger.log("get prices " + skuDetailsList1.size());
                                    // The upgrade button is made visible only once product details
                                    // exist, so purchaseSku has entries to match when the dialog
                                    // is used.
                                    upgradeButton.setVisibility(View.VISIBLE);
                                    for(SkuDetails skuDetail : skuDetailsList1) {
                                        skuDetailsList.add(skuDetail);
                                        String sku = skuDetail.getSku();
                                        String price = skuDetail.getPrice();
                                        Logger.log("prices:" + price + ", sku:" + sku);
                                        // Each known product id stores its localized price under
                                        // its own preference key, which the subscription dialog
                                        // reads back in onClick.
                                        if ("subscribe_annually".equals(sku)) {
                                            Prefs.putString(getContext(), "KEY_PREFERENCE_PRICE_SUBSCRIPTION_YEARLY", price);
                                        } else if ("subscribe_6_months".equals(sku)) {
                                            Prefs.putString(getContext(), "KEY_PREFERENCE_PRICE_SUBSCRIPTION_6_MONTHS", price);
                                        }
                                        else if ("subscribe_monthly".equals(sku)) {
                                            Prefs.putString(getContext(), "KEY_PREFERENCE_PRICE_SUBSCRIPTION_MONTHLY", price);
                                        }
                                    }
                                }
                                else {
                                    Logger.log("can't get prices");
                                }
                            }
                        });
                    }
                }
                else {
                    Logger.log("billing setup failed");
                }
            }
        });
        return v;
    }

    /**
     * Releases the camera when the fragment is destroyed; errors from destroy are printed rather
     * than thrown.
     */
    @Override
    public void onDestroy() {
        Log.d("Jonas", "LiveCameraFragment onDestroy");
        super.onDestroy();
        try {
            if(cameraView != null)
                cameraView.destroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        Log.d("Jonas", "LiveCameraFragment onPause");
        try {
            if (cameraView != null) {
                // Stopping here pairs with startCamera in onResume, so the camera is released
                // whenever the screen leaves the foreground.
                cameraView.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears the capture lock so a new picture can be taken after returning from the preview;
        // onPictureTaken does not clear it.
        capturing = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.log("onRequestPermissionsResult: " + requestCode);
        switch(requestCode) {
            // Storage permission answer from openGallery: on grant, openGallery runs again and now
            // opens the gallery; a denial or an empty result array shows a long toast.
            case permissionRequestCode:
                if (grantResults.length > 0) {
                    Logger.log("onRequestPermissionsResult: " + grantResults.length + " - result = " + grantResults[0]);
                }
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    Toast.makeText(activity, R.string.camera_permission_denied, Toast.LENGTH_LONG).show();
                }
                break;
            // Request code 1 expects exactly one permission and one result and throws otherwise; a
            // denial only shows a short toast.
            case 1:
                if (permissions.length != 1 || grantResults.length != 1) {
                    throw new RuntimeException("Error on requesting camera permission.");
                }
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getContext(), R.string.camera_permission_not_granted, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        Log.d("Jonas", "LiveCameraFragment onResume");
        super.onResume();
        if(rootView != null) {
            // Once onViewCreated has set rootView, the start is posted to the main thread's queue
            // so it runs after the current resume work; before that, the camera is started at
            // once.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    startCamera();
                }
            });
        }
        else
            startCamera();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("Jonas", "LiveCameraFragment onViewCreated");
        cameraView = view.findViewById(R.id.camera);
        previewImage = view.findViewById(R.id.ivPreview);
        loadingIndicator = view.findViewById(R.id.loadingView);
        loadingLayout = view.findViewById(R.id.loadingViewLayout);
        backButtonLayout = view.findViewById(R.id.lnBackButton);
        flashButtonLayout = view.findViewById(R.id.lnFlashButton);
        flashIcon = view.findViewById(R.id.ivFlashIcon);
        galleryButtonLayout = view.findViewById(R.id.lnGallery);
        rootView = view.findViewById(R.id.root);
        splashView = view.findViewById(R.id.splash);

        // After 800 ms the splash is hidden and the camera view revealed. Posting through
        // cameraView runs the reveal from the camera view's own queue, so revealView reads its
        // measured size there.
        splashView.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraView.post(new Runnable() {
                    @Override
                    public void run() {
                        splashView.setVisibility(View.GONE);
                        revealView(cameraView);
                    }
                });
            }
        }, 800);

        if(cameraView != null) {
            // A tap focuses at the touched point with an on-screen marker, and the focus start and
            // end callbacks toggle focusing.
            cameraView.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER);
            cameraView.addCameraListener(new CameraListener() {

                @Override
                public void onPictureTaken(@NonNull byte[] jpeg) {
                    ScanPage scanPage = new ScanPage();
                    // Copies the JPEG into a new array so the stored page holds its own bytes,
                    // separate from the buffer handed to the callback.
                    scanPage.imageBytes = Arrays.copyOf(jpeg, jpeg.length);
                    InstantScannerApplication.setCurrentPage(scanPage);
                    openPreview();
                }

                @Override
                public void onCameraError(@NonNull CameraException exception) {
                    if(activity != null)
                        activity.finish();
                }

                @Override
                public void onFocusStart(PointF point) {
                    focusing = true;
                }

                @Override
                public void onFocusEnd(boolean success, PointF point) {
                    focusing = false;
                }


            });
        }
        // The capture button uses the touch listener rather than this class's click handling, so
        // takePicture fires on finger release.
        captureButton = view.findViewById(R.id.btLiveCamera);
        captureButton.setOnTouchListener(captureTouchListener);

        backButtonLayout.setOnClickListener(this);
        flashButtonLayout.setOnClickListener(this);
        galleryButtonLayout.setOnClickListener(this);
        // Runs last because it needs all three button layouts found above to be non-null.
        setButtonBackgrounds();
    }
}
