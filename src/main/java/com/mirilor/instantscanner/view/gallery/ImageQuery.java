package com.mirilor.instantscanner.view.gallery;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

public class ImageQuery {
  /**
   * Returns file URIs of external images, newest taken first. It never returns null; on any
   * failure, including a null cursor, it returns whatever was collected before the error, possibly
   * nothing.
   */
  public static ArrayList<Uri> queryImageUris(Activity activity) {
    Cursor cursor= null;
    ArrayList<Uri> uris = new ArrayList<>();
    try {
      Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

      // Define the projection (which columns to return)
      String[] projection = {
              MediaStore.Images.Media.DATA,
              MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
              MediaStore.Images.Media.DATE_TAKEN
                            };

      // Query the media store for images, sorted by date taken in descending order
      String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
      cursor = activity.getContentResolver().query(
              uri,
              projection,
              null,
              null,
              sortOrder
                                                  );

      int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

      // Iterate through the cursor and populate the list
      while (cursor.moveToNext()) {
        String filePath = cursor.getString(dataColumnIndex);
        // DATA holds a file path; a row without one is skipped.
        if (filePath != null) {
          uris.add(Uri.fromFile(new File(filePath)));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if( cursor != null ) {
        cursor.close();
      }
    }
    return new ArrayList<>(uris);
  }
}
