/*
 * Holds the editing state of one scanned page: its source, the crop corners and the size they were
 * measured against, the rotation, the filter choice and level, and the preview and processed
 * bitmaps. The original and thumbnail bitmaps are kept in ImageStore.ImageCache under fixed keys,
 * so every instance shares those two entries. render combines this state: it rotates the original,
 * warps the cropped area flat and then filters it.
 */
package com.mirilor.instantscanner.core;

import android.graphics.Bitmap;
import android.net.Uri;

import com.mirilor.instantscanner.sdk.docscanner.PerspectiveUtils;
import com.mirilor.instantscanner.sdk.filter.FilterManager;

import java.io.Serializable;
import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

public class ScanPage implements Serializable {
	public Uri imageUri;
	public byte[] imageBytes;
	public Size cropArea = new Size();
	//crop info
	ArrayList<Point> corners = new ArrayList<>();
	/**
	 * The width and height that the corners are expressed in; render passes this size with the
	 * corners to scalePoints.
	 */
	Size transform;

	//preview data
	private Bitmap previewBitmap;
	//filter
	FilterManager.FilterType filter;

	FilterManager.FilterType defaultFilter = FilterManager.FilterType.WHITE_COLOR;
	int defaultLevel = 50;
	int filterLevel = 50;
	/**
	 * Stays -1 until setSelectedFilter is called; render passes it to setPaperType as is.
	 */
	int selectedFilter = -1;
	private int rotation = 0;
	private boolean autoCropped = false;
	private boolean processed = false;

	private Bitmap processedBitmap;

	public Bitmap getPreviewBitmap() {
		return previewBitmap;
	}

	public void setSelectedFilter(int selectedFilter) {
		this.selectedFilter = selectedFilter;
	}

	public void setPreviewBitmap(Bitmap previewBitmap) {
		this.previewBitmap = previewBitmap;
	}

	public void setFilter(FilterManager.FilterType filter) {
		this.filter = filter;
	}

	public void setCorners(ArrayList<Point> corners) {
		this.corners = corners;
	}

	public void setTransform(Size transform) {
		this.transform = transform;
	}

	public Bitmap getProcessedBitmap() {
		return processedBitmap;
	}

	public void setFilterLevel(int level) {
		filterLevel = level;
	}

	public void setProcessedBitmap(Bitmap processedBitmap) {
		this.processedBitmap = processedBitmap;
	}

	// the original bitmap is kept in the shared image cache, not in this object
	public Bitmap getOriginalBitmap() {

		// Every ScanPage reads the same cache entry, so only one page's original is held at a
		// time.
		return ImageStore.ImageCache.get("key_original_bitmap");
	}

	public void setOriginalBitmap(Bitmap originalBitmap) {
		ImageStore.ImageCache.put("key_original_bitmap", originalBitmap);
	}

	public Bitmap getThumbBitmap() {
		return ImageStore.ImageCache.get("key_thumb_bitmap");
	}

	public void setThumbBitmap(Bitmap thumbBitmap) {
		ImageStore.ImageCache.put("key_thumb_bitmap", thumbBitmap);
	}


	public int getRotation() {
		return rotation;
	}

	public void rotate90() {
		rotation += 90;


		// The angle cycles through 0, 90, 180 and 270 and returns to 0 on the fourth call.
		if (Math.abs(rotation) == 360) {
			rotation = 0;
		}

		// Without crop data, only the angle changes. Otherwise the corners are rotated and
		// transform's width and height are swapped on every quarter turn.
		if (corners == null || transform == null) {
			return;
		}

		// The corners are rotated using the size from before the turn, and only then are width and
		// height swapped. Example: a 600x800 transform becomes 800x600.
		corners = FilterManager.rotateCorners(corners, transform);

		double temp = transform.width;
		transform.width = transform.height;
		transform.height = temp;

	}

	public Size getTransform() {
		return transform;
	}

	public ArrayList<Point> getCorners() {
		return corners;
	}



	public FilterManager.FilterType getFilter() {
		return filter;
	}



	public int getFilterLevel() {
		return filterLevel;
	}

	public int getSelectedFilter() {
		return selectedFilter;
	}

	public Bitmap render() {
		long time2, oriTime;

		oriTime = System.currentTimeMillis();
		Mat mat = BitmapUtils.toMat(getOriginalBitmap());

		// The rotation comes before the warp because rotate90 keeps the corners in the rotated
		// image's frame.
		if (getRotation() != 0) {
			mat = FilterManager.getInstance().rotateMat(mat, getRotation());
		}
		Logger.log("rotate: " + (System.currentTimeMillis() - oriTime));

		time2 = System.currentTimeMillis();
		// The corners go to scalePoints together with the transform size and the rotated Mat's
		// size, and the warped output is given that Mat's size.
		mat = PerspectiveUtils.warpPerspective(mat, PerspectiveUtils.scalePoints(getCorners(), getTransform(), mat.size()), mat.size());

		Logger.log("crop time: " + (System.currentTimeMillis() - time2));
		time2 = System.currentTimeMillis();
		Logger.log("mat size: " + mat.width() + " - " + mat.height());

		FilterManager.getInstance().setPaperType(getSelectedFilter());

		Bitmap result = FilterManager
				.getInstance().applyFilterWithOptions(mat, this);

		Logger.log("filter time: " + (System.currentTimeMillis() - time2));

		// The Mat holds native memory outside the Java heap, so it is released once the filter has
		// produced the bitmap.
		mat.release();
		return result;
	}


}
