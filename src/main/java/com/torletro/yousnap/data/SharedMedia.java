package com.torletro.yousnap.data;

import android.net.Uri;

import java.util.ArrayList;

/**
 * What a share action hands on: the document name, its image URIs and the comments of those
 * images (parallel to the URIs, or empty).
 */
public class SharedMedia {
    public String strAlbumName = null;
    public ArrayList<Uri> listSharedMedia = new ArrayList<>();
    public ArrayList<String> listSharedComments = new ArrayList<>();

    public SharedMedia() {
    }
}
