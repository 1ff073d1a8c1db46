/*
 * Wraps each media item with a date, taken from a file-path-to-date map when the path is listed
 * there and from the item itself otherwise, and returns the list ordered newest first.
 */
package com.torletro.yousnap.libraries;

import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MediaSorter {

  /**
   * Compares the values without subtracting them, so large timestamps cannot overflow the way an
   * int-cast difference would.
   */
  private static int longCompare(long lhs, long rhs) {
    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
  }

  private MediaSorter() {

  }

  public static List<MediaItemAndDate> sortMedias(List<MediaItem> medias) {
    return sortMedias(DocUtil.getPhotosWithDateInFolder(Util.getSkewedFolderPath()), medias);
  }

  public static List<MediaItemAndDate> sortMedias(Map<String, Long> skewedPicturesInDB, List<MediaItem> medias) {
    List<MediaItemAndDate> mediaItemAndDates = new ArrayList<>();
    for (MediaItem media : medias) {
      // Looks the item up by its exact file path; a path that is not in the map falls back to the
      // item's own date.
      Long dateTaken = skewedPicturesInDB.get(media.getFilePath());
      boolean isFromDB = (dateTaken != null);
      if (dateTaken == null) {
        dateTaken = media.getDateTaken();
      }
      mediaItemAndDates.add(new MediaItemAndDate(media, dateTaken, isFromDB));
    }
    // newest first
    Collections.sort(mediaItemAndDates, new Comparator<MediaItemAndDate>() {
      @Override
      public int compare(MediaItemAndDate lhs, MediaItemAndDate rhs) {
        // The arguments are swapped to sort in descending order, so dates 100 and 200 come out as
        // 200, then 100; the sort is stable, so items with equal dates keep their input order.
        return longCompare(rhs.getDateTaken(), lhs.getDateTaken());
      }
    });
    return mediaItemAndDates;
  }
}
