/*
 * Shows the device's images in a three-column grid and opens a preview of the image the user taps.
 * onCreate gets the image list from ImageQuery and either shows the empty placeholder or hands the
 * list to ImageAdapter. A tap goes from ImageViewHolder.onClick to openPreview, which stores the
 * Uri in a new ScanPage as the application's current page and then starts PagePreviewActivity. The
 * adapter keeps selection as position strings, and both back paths go through handleBack, which
 * closes the screen only when that selection is empty.
 */
package com.mirilor.instantscanner.view.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.mirilor.instantscanner.R;
import com.mirilor.instantscanner.core.InstantScannerApplication;
import com.mirilor.instantscanner.core.Logger;
import com.mirilor.instantscanner.core.ScanPage;
import com.mirilor.instantscanner.view.preview.PagePreviewActivity;
import com.mirilor.instantscanner.view.settings.SettingsDialog;

import java.util.ArrayList;
import java.util.List;

public class GalleryMultiSelectActivity extends FragmentActivity implements View.OnClickListener{
  private RecyclerView recyclerView;
  private ImageAdapter adapter;
  private RecyclerView.LayoutManager layoutManager;
  RelativeLayout settingButtonLayout;
  RelativeLayout backButtonLayout;
  TextView selectCountView;
  /**
   * Holds the launching intent's extras; it stays null when there is no intent or the intent has
   * no extras.
   */
  Bundle extras;
  /**
   * Inset in pixels, set in onCreate, that pads a thumbnail whose image failed to load.
   */
  private int thumbPadding = 0;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gallery_multiselect);
    recyclerView = findViewById(R.id.recyclerView);
    // Three columns; the square item views make each cell as tall as it is wide.
    layoutManager = new GridLayoutManager(this, 3);
    recyclerView.setLayoutManager(layoutManager);
    settingButtonLayout = findViewById(R.id.lnSettingButton);
    backButtonLayout = findViewById(R.id.lnBackButton);
    selectCountView = findViewById(R.id.tvSelectCount);

    findViewById(R.id.settingIC).setVisibility(View.VISIBLE);
    settingButtonLayout.setOnClickListener(this);
    backButtonLayout.setOnClickListener(this);
    settingButtonLayout.setVisibility(View.VISIBLE);
    // Converts 24 dp to pixels with the screen density, so a density of 3.0 gives 72; the cast
    // drops any fraction.
    thumbPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
    Intent intent = getIntent();
    if (intent != null) {
      extras = intent.getExtras();
    }
    final View emptyLayout = findViewById(R.id.noImageLayout);
    // ImageQuery returns file Uris sorted by date taken, newest first, and returns an empty list
    // if the query throws.
    List<Uri> uris = ImageQuery.queryImageUris(this);
    if (uris.isEmpty()) {
      // The null check keeps this working with a layout that has no noImageLayout view.
      if (emptyLayout != null) {
        emptyLayout.setVisibility(View.VISIBLE);
      }
      recyclerView.setVisibility(View.GONE);
    } else {
      if (emptyLayout != null) {
        emptyLayout.setVisibility(View.GONE);
      }
      recyclerView.setVisibility(View.VISIBLE);
      // The adapter exists only when images were found, so later code must allow adapter to be
      // null.
      adapter = new ImageAdapter(this, uris);
      recyclerView.setAdapter(adapter);
    }
  }
  /**
   * Only the FROM_GALLERY flag goes in the intent; the image itself reaches the preview through
   * the application-wide current page.
   */
  void openPreview(Uri uri) {
    ScanPage page = new ScanPage();
    page.imageUri = uri;
    InstantScannerApplication.setCurrentPage(page);
    Intent previewIntent = new Intent(this, PagePreviewActivity.class);
    previewIntent.putExtra("FROM_GALLERY", true);
    startActivity(previewIntent);
  }
  /**
   * Reached from both the on-screen back button and the system back key: with no adapter or an
   * empty selection it finishes; otherwise it calls onSelectionChanged and the activity stays
   * open.
   */
  private void handleBack() {
    if(adapter != null && !adapter.getSelectedUris().isEmpty()) {
      onSelectionChanged();
    } else {
      finish();
    }
  }

  private void onSelectionChanged() {
  }

  @Override
  public void onBackPressed() {
    handleBack();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.lnSettingButton:
        new SettingsDialog().show(getSupportFragmentManager(), "setting_dialog");
        break;
      case R.id.lnBackButton:
        handleBack();
        break;
    }
  }

  class ImageAdapter extends RecyclerView.Adapter {
    Context context;
    List<Uri> items = new ArrayList<>();
    /**
     * Selected positions as decimal strings in the order they were picked; an item's index here
     * plus one is the number on its badge, so with ["4", "1"] position 1 shows "2".
     */
    ArrayList<String> selectedPositions = new ArrayList<>();
    /**
     * Positions whose image failed to load, each recorded at most once.
     */
    ArrayList<String> failedPositions = new ArrayList<>();
    public ImageAdapter(Context context, List<Uri> items) {
      this.context = context;
      this.items = items;
    }
    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      View borderView;
      ImageView imageView;
      TextView checkView;
      /**
       * Rewritten on every bind so that a recycled holder refers to its current item; onClick
       * parses it back into an int.
       */
      String position;
      public ImageViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        borderView = itemView.findViewById(R.id.border);
        imageView = itemView.findViewById(R.id.imageView);
        checkView = itemView.findViewById(R.id.tvCheck);
      }

      void clearPadding() {
        imageView.setPadding(0, 0, 0, 0);
      }

      public void setPosition(int position) {
        this.position = String.valueOf(position);
      }

      void applyPadding() {
        imageView.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
      }

      void showSelected() {
        borderView.setVisibility(View.VISIBLE);
        checkView.setVisibility(View.VISIBLE);
        // The comparison works because positions are always stored through String.valueOf, so
        // position 7 is found as "7". If the position is not in the list, the badge is shown but
        // keeps its old text.
        int i = selectedPositions.indexOf(position);
        if(i >= 0) {
          checkView.setText(String.valueOf(i+1)); // 0 indexed
        }
      }

      void hideSelected() {
        borderView.setVisibility(View.INVISIBLE);
        checkView.setVisibility(View.INVISIBLE);
      }
      @Override
      public void onClick(View view) {
        GalleryMultiSelectActivity.this.openPreview(items.get(Integer.valueOf(position)));
      }
    }


    public ImageViewHolder newViewHolder(ViewGroup parent, int viewType) {
      // inflate views for each item
      LayoutInflater inflater = LayoutInflater.from(context);
      View view = inflater.inflate(R.layout.item_gallery_multi_select, parent, false);
      return new ImageViewHolder(view);
    }
    /**
     * Maps each selected position back to its Uri in selection order, builds a new list on every
     * call, and returns an empty list when nothing is selected.
     */
    public ArrayList<Uri> getSelectedUris() {
      ArrayList<Uri> selectedUris = new ArrayList<>();
      for(String selectedStr: selectedPositions) {
        selectedUris.add(items.get(Integer.valueOf(selectedStr)));
      }
      return selectedUris;
    }
    public void bindImage(final ImageViewHolder holder, final int position) {
      Logger.log("ImageAdapter: " + String.valueOf(items.get(position)));
      // Uses the application context, so the load is not bound to this activity's lifecycle; the
      // image is center-cropped, has no animation, and falls back to ic_broken_image on error.
      Glide.with(InstantScannerApplication.getAppContext())
              .asBitmap()
              .load(items.get(position))
              .apply(RequestOptions.noAnimation())
              .apply(RequestOptions.errorOf(R.drawable.ic_broken_image))
              .apply(RequestOptions.centerCropTransform())
              .listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                  Logger.log("ImageAdapter exception: " + String.valueOf(items.get(position)));
                  String s = String.valueOf(position);
                  if(!failedPositions.contains(s)) {
                    failedPositions.add(s);
                  }
                  holder.applyPadding();
                  return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                  holder.clearPadding();
                  return false;
                }
      }).into(holder.imageView);
      // The position and selection marks are set right after the load starts, whatever its
      // outcome.
      holder.setPosition(position);
      if(selectedPositions.contains(String.valueOf(position))) {
        holder.showSelected();
      } else {
        holder.hideSelected();
      }
    }

    /**
     * With a payload, only the selection marks are refreshed and the image is not reloaded; with
     * no payload, the base adapter falls back to the two-argument onBindViewHolder and so to a
     * full bindImage.
     */
    public void bindPayload(final ImageViewHolder holder, final int position, List<Object> payloads) {
      if (!payloads.isEmpty()) {
        if(selectedPositions.contains(String.valueOf(position))) {
          holder.showSelected();
        } else {
          holder.hideSelected();
        }
      } else {
        super.onBindViewHolder(holder, position, payloads);
      }
    }
    @Override
    public int getItemCount() {
      // A null list counts as empty.
      return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindImage((ImageViewHolder)holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
      // RecyclerView calls this overload for every bind, so every bind goes through bindPayload
      // first.
      bindPayload((ImageViewHolder)holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      // The item is inflated against the parent for its layout params but is not attached to it.
      return newViewHolder(viewGroup, viewType);
    }
  }
}
