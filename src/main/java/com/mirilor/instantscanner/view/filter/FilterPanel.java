/*
 * Drives a grid of six filter tiles for the current scan page. bindViews finds each tile under a
 * parent view, gives it a placeholder image and label, and registers this panel as its click
 * listener. A click maps the tile id to a select method, which hides every tile's cover overlay,
 * shows the clicked tile's cover and asks the owning FilterFragment to apply the matching
 * FilterType. loadOriginalThumb swaps the Original tile's placeholder for the page's processed
 * bitmap. Before bindViews runs, the tile fields are null, so these calls only print caught stack
 * traces.
 */
package com.mirilor.instantscanner.view.filter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirilor.instantscanner.R;
import com.mirilor.instantscanner.core.InstantScannerApplication;
import com.mirilor.instantscanner.sdk.filter.FilterManager.FilterType;

/**
 * Filter effect grid panel: selection state, thumbnail loading.
 */
public class FilterPanel implements View.OnClickListener {

    /**
     * Receives applyFilter for every tile selection; set once by the constructor.
     */
    private FilterFragment listener;

    /**
     * Root view of each tile, assigned in bindViews; each must contain effectBitmap, effectText
     * and cover children.
     */
    private View originalView;
    private View lightenView;
    private View colorView;
    private View whiteView;
    private View bwView;
    private View grayView;

    FilterPanel(FilterFragment listener) {
        this.listener = listener;
    }

    /**
     * Any failure, such as a null tile or a missing child, is caught and printed, so one bad tile
     * does not stop the others from being set up.
     */
    private void setEffectResource(View view, int drawable, int text) {
        try {
            ((ImageView)view.findViewById(R.id.effectBitmap)).setImageResource(drawable);
            ((TextView) view.findViewById(R.id.effectText)).setText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setEffectBitmap(View view, Bitmap bitmap, int text) {
        try {
            ((ImageView)view.findViewById(R.id.effectBitmap)).setImageBitmap(bitmap);
            ((TextView) view.findViewById(R.id.effectText)).setText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden cover takes no layout space; the single visible
     * cover marks the selected tile.
     */
    private void setCoverVisible(View view, boolean visible) {
        try {
            view.findViewById(R.id.cover).setVisibility(visible ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing all six first leaves exactly one cover visible after the select method shows its
     * own.
     */
    private void hideAllCovers() {
        setCoverVisible(originalView, false);
        setCoverVisible(lightenView, false);
        setCoverVisible(colorView, false);
        setCoverVisible(whiteView, false);
        setCoverVisible(bwView, false);
        setCoverVisible(grayView, false);
    }

    /**
     * Hiding must come before showing, or the cover just shown would be hidden again; the filter
     * is requested after the selection is drawn.
     */
    private void selectOriginal() {
        hideAllCovers();
        setCoverVisible(originalView, true);
        listener.applyFilter(FilterType.ORIGINAL);
    }

    private void selectLighten() {
        hideAllCovers();
        setCoverVisible(lightenView, true);
        listener.applyFilter(FilterType.LIGHTEN);
    }

    private void selectColor() {
        hideAllCovers();
        setCoverVisible(colorView, true);
        listener.applyFilter(FilterType.MAGIC_COLOR);
    }

    private void selectWhite() {
        hideAllCovers();
        setCoverVisible(whiteView, true);
        listener.applyFilter(FilterType.WHITE_COLOR);
    }

    private void selectBW() {
        hideAllCovers();
        setCoverVisible(bwView, true);
        listener.applyFilter(FilterType.BW);
    }

    private void selectGray() {
        hideAllCovers();
        setCoverVisible(grayView, true);
        listener.applyFilter(FilterType.GRAY);
    }

    /**
     * Shows the current page's perspective-corrected, unfiltered bitmap, which ScanPipeline stores
     * as the processed bitmap.
     */
    void loadOriginalThumb() {
        setEffectBitmap(originalView, InstantScannerApplication.getCurrentPage().getProcessedBitmap(), R.string.original);
    }

    /**
     * Tiles keep these drawable placeholders until loadOriginalThumb replaces the Original one.
     */
    void bindViews(View view) {
        originalView = view.findViewById(R.id.filterOriginal);
        lightenView = view.findViewById(R.id.filterLighten);
        colorView = view.findViewById(R.id.filterColor);
        whiteView = view.findViewById(R.id.filterWhite);
        bwView = view.findViewById(R.id.filterBW);
        grayView = view.findViewById(R.id.filterGray);

        originalView.setOnClickListener(this);
        lightenView.setOnClickListener(this);
        colorView.setOnClickListener(this);
        whiteView.setOnClickListener(this);
        bwView.setOnClickListener(this);
        grayView.setOnClickListener(this);

        setEffectResource(originalView, R.drawable.filter_original, R.string.original);
        setEffectResource(lightenView, R.drawable.filter_lighten, R.string.lighten);
        setEffectResource(colorView, R.drawable.filter_magic_color, R.string.color);
        setEffectResource(whiteView, R.drawable.filter_color_white, R.string.color_white);
        setEffectResource(bwView, R.drawable.filter_bw, R.string.black_white);
        setEffectResource(grayView, R.drawable.filter_gray, R.string.gray);
    }

    @Override
    public void onClick(View view) {
        // Any id other than the six tile ids falls through and is ignored.
        switch (view.getId()) {
            case R.id.filterOriginal:
                selectOriginal();
                break;
            case R.id.filterLighten:
                selectLighten();
                break;
            case R.id.filterColor:
                selectColor();
                break;
            case R.id.filterWhite:
                selectWhite();
                break;
            case R.id.filterBW:
                selectBW();
                break;
            case R.id.filterGray:
                selectGray();
                break;
        }
    }
}
