/*
 * Runs the screen where the current scanned page is previewed, filtered, cropped, and then saved,
 * shared or sent to the gallery. When the view is created it builds the bottom menu, shows a
 * progress dialog and asks ScanPipeline to process the page; the processed bitmap is then posted
 * to the preview. Filter strength changes come from ScrollTouchListener and are rendered off the
 * UI thread by PreviewRenderTask, and renderPending lets only one drag render run at a time. Save
 * and share check storage permission first, then may ask for PDF or image format before calling
 * the pipeline. Every pipeline result callback re-initializes FilterManager from the page held by
 * InstantScannerApplication.getCurrentPage() and hides the loading view on the UI thread.
 */
package com.mirilor.instantscanner.view.filter;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirilor.instantscanner.R;
import com.mirilor.instantscanner.core.ConfirmDialog;
import com.mirilor.instantscanner.core.InstantScannerApplication;
import com.mirilor.instantscanner.core.Logger;
import com.mirilor.instantscanner.core.Prefs;
import com.mirilor.instantscanner.core.ScanPage;
import com.mirilor.instantscanner.core.Settings;
import com.mirilor.instantscanner.sdk.filter.FilterManager;
import com.mirilor.instantscanner.view.BaseFragment;
import com.mirilor.instantscanner.view.customview.BottomBarMenu;
import com.mirilor.instantscanner.view.customview.ScrollTouchListener;
import com.mirilor.instantscanner.view.filter.dialog.CropDialog;
import com.mirilor.instantscanner.view.filter.dialog.DocFormatDialog;
import com.mirilor.instantscanner.view.filter.dialog.PreviewTipDialog;
import com.mirilor.instantscanner.view.filter.dialog.ProgressDialogFragment;
import com.mirilor.instantscanner.view.preview.PagePreviewActivity;
import com.mirilor.instantscanner.view.settings.SettingsDialog;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Objects;

/**
 * Acts as the listener for the preview's swipe gestures, for the crop dialog, and for each
 * ScanPipeline save callback, so all results of this screen return here.
 */
public class FilterFragment extends BaseFragment implements View.OnClickListener,
        ScrollTouchListener.ScrollListener, ScanPipeline.ImageSaveCallback, ScanPipeline.DocumentSaveCallback,
        ScanPipeline.FileSaveCallback, CropDialog.CropListener {
    ImageView moreIcon, cropIcon, filterIcon, previewImage;
    TextView moreText, cropText, filterText;
    View coverView, rootView, dimView, loadingView;
    RelativeLayout moreMenu;
    /**
     * Created in onViewCreated with this fragment; initViews has it bind its own views from the
     * same layout.
     */
    FilterPanel helper;
    /**
     * Created in onViewCreated. Its callbacks wrap UI work in runOnUiThread, so they behave the
     * same on whichever thread ScanPipeline calls them.
     */
    ScanPipeline presenter;
    DocFormatDialog formatDialog;
    /**
     * The latest task started by onValueChanging; onValueCommitted cancels it. It stays null until
     * the first drag value arrives.
     */
    PreviewRenderTask renderTask;
    BottomBarMenu bottomMenu;
    /**
     * Set in onAttach and null before that, so the helpers that use it check it first.
     */
    PagePreviewActivity activity;
    /**
     * Built in onViewCreated, anchored to the crop item; openCrop closes it.
     */
    ViewTooltip cropTooltip;

    /**
     * Preference key that defaults to true. openCrop writes false, so the crop tooltip and
     * highlight appear only until the user first opens crop.
     */
    private final String cropTooltipKey = "KEY_IS_SHOW_CROP_TOOLTIP";

    ProgressDialogFragment processingDialog;

    private AdView adView;

    /**
     * Tell onRequestPermissionsResult whether a granted permission should retry save or share.
     */
    int saveRequestCode = 101, shareRequestCode = 102;

    /**
     * True from the moment onValueChanging starts a render until showRenderedPreview runs. Drag
     * values that arrive in between are dropped: for values 10, 11, 12 during one render, only 10
     * is rendered, and the committed value is rendered later by onValueCommitted.
     */
    boolean renderPending = false;

    @SuppressLint("StaticFieldLeak")
    class PreviewRenderTask extends AsyncTask<Integer, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Integer... values) {
            return renderPreview(values);
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            showRenderedPreview(bm);
        }

        /**
         * Uses values[0] as the filter level and applies the current page's filter at that level
         * through the FilterManager singleton.
         */
        protected Bitmap renderPreview(Integer... values) {
            int value = values[0];
            return FilterManager.getInstance().applyFilter(
                    InstantScannerApplication.getCurrentPage().getFilter(), value, false);
        }

        /**
         * Clears renderPending even when the bitmap is null, so the next drag value can start a
         * render. A null result leaves the previous preview on screen.
         */
        protected void showRenderedPreview(Bitmap bm) {
            super.onPostExecute(bm);
            FilterFragment.this.renderPending = false;
            if (bm != null) {
                previewImage.setImageBitmap(bm);
            }
        }
    }

    /**
     * Opens CropDialog on the current page with this fragment as its listener. The first time, it
     * also closes the tooltip, stops the crop item's highlight and stores false so neither
     * returns.
     */
    private void openCrop() {
        new CropDialog(activity, InstantScannerApplication.getCurrentPage(), this).show();

        boolean isShow = Prefs.getBoolean(InstantScannerApplication.getAppContext(), cropTooltipKey, true);
        if (isShow) {
            if (cropTooltip != null) cropTooltip.close();
            // Index 0 is the crop item because it is the first one added in onViewCreated.
            bottomMenu.getItem(0).cancelAnimation();
            Prefs.putBoolean(InstantScannerApplication.getAppContext(), cropTooltipKey, false);
        }
    }

    @Override
    public void onCropDismissed() {

    }

    /**
     * Posts to the preview view's message queue so setImageBitmap runs on the UI thread. It shows
     * the page's stored preview bitmap, which is why onFilterReady reuses it.
     */
    @Override
    public void onCropApplied() {
        if (previewImage != null) {
            previewImage.post(new Runnable() {
                @Override
                public void run() {
                    previewImage.setImageBitmap(InstantScannerApplication.getCurrentPage().getPreviewBitmap());
                }
            });
        }
    }

    /**
     * Without storage permission it only asks for it; on grant, onRequestPermissionsResult calls
     * this method again. With permission, it lets the user pick a format if
     * Settings.isDocFormatDialogShown() is true; otherwise Settings.isDocFormat() decides. true
     * means PDF, as the onPdfSelected branch shows. Dismissing the dialog starts nothing, so no
     * loading view is shown.
     */
    private void requestSave() {
        if (PermissionChecker.checkSelfPermission(activity, permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE}, saveRequestCode);
        } else {
            if (Settings.isDocFormatDialogShown()) {
                new DocFormatDialog(activity)
                        .setListener(new DocFormatDialog.FormatListener() {
                            @Override
                            public void onPdfSelected() {
                                showLoading();
                                presenter.saveDocument(true, FilterFragment.this);
                            }

                            @Override
                            public void onImageSelected() {
                                showLoading();
                                presenter.saveDocument(false, FilterFragment.this);
                            }

                            @Override
                            public void onDismissed() {

                            }
                        })
                        .show();
            } else {
                showLoading();
                presenter.saveDocument(Settings.isDocFormat(), FilterFragment.this);
            }

        }
    }

    /**
     * Same permission and format flow as requestSave, but calls saveDocumentChecked. The share
     * chooser itself is built in onSaved.
     */
    private void requestShare() {
        if (PermissionChecker.checkSelfPermission(activity, permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE}, shareRequestCode);
        } else {
            if (Settings.isDocFormatDialogShown()) {
                new DocFormatDialog(activity)
                        .setListener(new DocFormatDialog.FormatListener() {
                            @Override
                            public void onPdfSelected() {
                                showLoading();
                                presenter.saveDocumentChecked(true, FilterFragment.this);
                            }

                            @Override
                            public void onImageSelected() {
                                showLoading();
                                presenter.saveDocumentChecked(false, FilterFragment.this);
                            }

                            @Override
                            public void onDismissed() {

                            }
                        })
                        .show();
            } else {
                showLoading();
                presenter.saveDocumentChecked(Settings.isDocFormat(), FilterFragment.this);
            }
        }
    }

    /**
     * No permission check here; shows the loading view and asks the pipeline to save the page to
     * the gallery with the activity.
     */
    private void requestPrint() {
        showLoading();
        presenter.saveToGallery(activity, FilterFragment.this);
    }

    void initViews(View v) {
        helper.bindViews(v);
        rootView = v.findViewById(R.id.rootView);
        dimView = v.findViewById(R.id.dimView);
        loadingView = v.findViewById(R.id.loadingView);
        // Clicks on the loading overlay reach an empty case in onClick, so they are consumed and
        // don't reach the views beneath it.
        loadingView.setOnClickListener(this);
        previewImage = v.findViewById(R.id.previewImage);
        bottomMenu = v.findViewById(R.id.filter_bottom_menu);
        // The screen width in pixels is passed to the swipe listener along with the current page.
        // Objects.requireNonNull throws here if getScreenSize returned null.
        v.findViewById(R.id.previewLayout).setOnTouchListener(new ScrollTouchListener(Objects.requireNonNull(getScreenSize())[0], this, InstantScannerApplication.getCurrentPage()));
        v.findViewById(R.id.cancelButton).setOnClickListener(this);
        v.findViewById(R.id.settingButton).setOnClickListener(this);
        moreMenu = v.findViewById(R.id.filter_menu_more);

        cropIcon = v.findViewById(R.id.filter_menu_crop_ic);
        cropText = v.findViewById(R.id.filter_menu_crop_text);
        filterIcon = v.findViewById(R.id.filter_menu_filter_ic);
        filterText = v.findViewById(R.id.filter_menu_filter_text);
        moreIcon = v.findViewById(R.id.filter_menu_more_ic);
        moreText = v.findViewById(R.id.filter_menu_more_text);

        coverView = v.findViewById(R.id.coverView);
        // The cover view gets a click listener but no case in onClick, so its taps are consumed
        // and nothing else happens.
        coverView.setOnClickListener(this);
    }

    /**
     * Returns {widthPixels, heightPixels} from the default display, or null if any step throws,
     * for example while activity is still null.
     */
    private int[] getScreenSize() {
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            return new int[] { displaymetrics.widthPixels, displaymetrics.heightPixels };
        } catch (Exception ignore) {}

        return null;
    }

    /**
     * Re-initializes the FilterManager singleton with the page's processed bitmap and current
     * filter. Each save callback calls it first, so later filter renders start from the page's
     * state.
     */
    private void applyCurrentSession() {
        ScanPage page = InstantScannerApplication.getCurrentPage();
        FilterManager.getInstance().initialize(
                page.getProcessedBitmap(), page.getFilter());
    }

    /**
     * Runs synchronously on the caller's thread. It stores the filter type on the page, renders it
     * at the page's stored level, and saves the result as the page's preview bitmap so
     * onCropApplied shows the same image later.
     */
    public void applyFilter(FilterManager.FilterType type) {
        showLoading();

        ScanPage page = InstantScannerApplication.getCurrentPage();
        page.setFilter(type);
        Bitmap newBitmap = FilterManager.getInstance().applyFilter(
                page.getFilter(), page.getFilterLevel(), false);

        page.setPreviewBitmap(newBitmap);
        previewImage.setImageBitmap(newBitmap);

        hideLoading();
    }

    /**
     * Shows the page's stored preview bitmap through the same path a finished crop uses.
     */
    @Override
    public void onFilterReady() {
        onCropApplied();
    }

    /**
     * Starts a render only when none is pending; see renderPending for which values are dropped.
     */
    @Override
    public void onValueChanging(int value) {
        Logger.log("value changed: " + value);
        if (renderPending == false) {
            renderPending = true;
            renderTask = new PreviewRenderTask();
            renderTask.execute(value);
        }
    }

    /**
     * Returns when no drag render was ever started. Otherwise it stores the level on the page and
     * cancels the in-flight task. A cancelled AsyncTask never reaches onPostExecute, so
     * renderPending stays true until the fresh task started in finally completes and clears it.
     * The finally block starts that task even if storing the level or cancelling throws.
     */
    @Override
    public void onValueCommitted(int value) {
        if (renderTask == null) {
            return;
        }

        try {
            InstantScannerApplication.getCurrentPage().setFilterLevel(value);
            renderTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            new PreviewRenderTask().execute(value);
        }
    }

    /**
     * Restores the filter engine, then hides the loading view on the UI thread; no message is
     * shown.
     */
    @Override
    public void onImageSaved(String path) {
        applyCurrentSession();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    /**
     * On failure it also restores the filter engine and only hides the loading view.
     */
    @Override
    public void onImageError(Exception e) {
        applyCurrentSession();

        // run on UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    /**
     * Builds an ACTION_SEND intent for the saved file. The FileProvider authority is the package
     * name plus ".fileprovider". Read permission on the URI is granted to the receiving app, and
     * the MIME type comes from Settings.isDocFormat(), PDF when true and any image type otherwise.
     */
    @Override
    public void onSaved(final String path) {
        applyCurrentSession();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path)));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType(Settings.isDocFormat() ? "application/pdf" : "image/*");
                activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share)));
            }
        });
    }

    @Override
    public void onError(Exception e) {
        applyCurrentSession();

        // run on UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    /**
     * Shows the saved path in a short toast after hiding the loading view.
     */
    @Override
    public void onDocumentSaved(final String path) {
        applyCurrentSession();

        // run on UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                Toast.makeText(activity, "Save successfully on path " + path, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reports a failed document save with a short toast.
     */
    @Override
    public void onDocumentError(Exception e) {
        applyCurrentSession();

        // run on UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                Toast.makeText(activity, "Save error", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * The null check keeps a single dialog. If there is no fragment manager, the dialog object is
     * kept but never shown, and hideProcessing still clears it.
     */
    void showProcessing() {
        if (processingDialog == null) {
            processingDialog = ProgressDialogFragment.newInstance(getString(R.string.processing));
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                processingDialog.show(fm, "saving_pages");
            }
        }
    }

    /**
     * dismissAllowingStateLoss lets the dismissal go through even after the fragment state has
     * been saved. Nulling the field lets showProcessing create a new dialog later.
     */
    void hideProcessing() {
        if (processingDialog != null) {
            processingDialog.dismissAllowingStateLoss();
            processingDialog = null;
        }
    }

    /**
     * Confirming closes the whole activity, so all edits on this screen are lost. Cancelling or
     * dismissing does nothing.
     */
    @Override
    public void showDiscardDialog() {
        new ConfirmDialog(activity)
                .setIconRes(R.drawable.popup_discard)
                .setMessage(getString(R.string.discard_all_edited_documents))
                .setListener(new ConfirmDialog.ActionListener() {
                    @Override
                    public void onPositive() {
                        if (activity != null) {
                            activity.finish();
                        }
                    }

                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                })
                .show();
    }

    /**
     * Any Activity host is cast to PagePreviewActivity, so hosting this fragment in another
     * activity throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            activity = (PagePreviewActivity) context;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelButton:
                this.showDiscardDialog();
                break;
            case R.id.settingButton:
                // Opens the settings dialog on the hosting activity's support fragment manager.
                new SettingsDialog().show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), "setting_dialog");
                break;
            case R.id.loadingView:
                break;
        }
    }

    /**
     * Can be called from any thread. It does nothing before initViews has bound the view or while
     * no activity is attached.
     */
    void showLoading() {
        if (loadingView != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    void hideLoading() {
        if (loadingView != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Inflates the layout and starts loading the banner ad; onDestroyView destroys the same
     * AdView.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filter, container, false);
        adView = v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        return v;
    }

    @Override
    public void onDestroyView() {
        adView.destroy();
        super.onDestroyView();
    }

    /**
     * The order matters: helper must exist before initViews calls bindViews, and initViews must
     * bind bottomMenu and previewImage before the menu is built and processing starts.
     */
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        presenter = new ScanPipeline();
        helper = new FilterPanel(this);
        initViews(v);
        Logger.log("onViewCreated");

        formatDialog = new DocFormatDialog(activity)
                .setListener(new DocFormatDialog.FormatListener() {
                    @Override
                    public void onPdfSelected() {
                        showLoading();
                        presenter.saveDocument(true, FilterFragment.this);
                    }

                    @Override
                    public void onImageSelected() {
                        showLoading();
                        presenter.saveDocument(false, FilterFragment.this);
                    }

                    @Override
                    public void onDismissed() {

                    }
                });

        // The order of addItem calls fixes the indexes: 0 crop, 1 save, 2 share, 3 print. openCrop
        // and the tooltip code below depend on index 0 being crop.
        bottomMenu.addItem(R.string.crop, R.drawable.crop, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openCrop();
                            }
                        })
                .addItem(R.string.save, R.drawable.ic_save, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestSave();
                    }
                })
                .addItem(R.string.share, R.drawable.ic_share, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestShare();
                    }
                })
                .addItem(R.string.print, R.drawable.print, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPrint();
                    }
                })
                .showItems();

        // Shown before processing starts; onProcessed or onFailed hides it.
        showProcessing();
        Bundle args = getArguments();
        boolean fromGallery = false;
        if (args != null) {
            // FROM_GALLERY defaults to false when there are no arguments or the key is missing.
            fromGallery = args.getBoolean("FROM_GALLERY", false);
        }

        // The screen size passed here may be null if the lookup failed.
        presenter.processCapturedPicture(this.getScreenSize(), fromGallery, new ScanPipeline.ProcessCallback() {
            @Override
            public void onProcessed(final Bitmap bitmap) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.log("update preview image: " + bitmap.getWidth() + " - " + bitmap.getHeight());
                        previewImage.setImageBitmap(bitmap);
                        // The original thumbnail is loaded only once the processed preview is on
                        // screen.
                        helper.loadOriginalThumb();
                        hideProcessing();

                        // The swipe tip appears 1500 ms after the preview is shown. It is skipped
                        // if the fragment has detached or the activity is finishing meanwhile.
                        if (Settings.isSwipeGuideShown()) {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded() && !activity.isFinishing()) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new PreviewTipDialog(activity).show();
                                            }
                                        });
                                    }
                                }
                            }, 1500);
                        }
                    }
                });
            }

            @Override
            public void onFailed(Exception e) {
                // Nothing on this screen can work without the page, so it closes with a message.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProcessing();
                        Toast.makeText(activity, R.string.processing_failed, Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                });
            }
        });

        // The tooltip hides itself after 10000 ms or when tapped, and sits above the crop item.
        View cropButton = bottomMenu.getItem(0).getView();
        cropTooltip = ViewTooltip
                .on(cropButton)
                .autoHide(true, 10000)
                .corner(30)
                .clickToHide(true)
                .position(ViewTooltip.Position.TOP)
                .color(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.liveCameraCropView))
                .text(getString(R.string.crop_tooltip));

        // On first run the crop item's background animates between two colors over 500 ms, and the
        // tooltip appears 1000 ms later. Both are skipped once openCrop has stored false.
        boolean isShow = Prefs.getBoolean(InstantScannerApplication.getAppContext(), cropTooltipKey, true);
        if (isShow) {
            bottomMenu.getItem(0).animateBackground(ContextCompat.getColor(getActivity(), R.color.colorPrimary), ContextCompat.getColor(getActivity(), R.color.liveCameraCropView), 500);
            cropButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cropTooltip.show();
                }
            }, 1000);
        }
    }

    /**
     * Only the first result is checked, since each request asks for a single permission. On grant,
     * the matching action runs again and now passes the permission check; on denial, a long toast
     * is shown and nothing is saved or shared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == saveRequestCode) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestSave();
            } else {
                Toast.makeText(activity, R.string.camera_permission_denied, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == shareRequestCode) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestShare();
            } else {
                Toast.makeText(activity, R.string.camera_permission_denied, Toast.LENGTH_LONG).show();
            }
        }
    }
}
