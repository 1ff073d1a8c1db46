/*
 * Pairs one MediaItem with a checkbox flag that starts unchecked; both are plain mutable fields
 * with getters and setters, so a list can track which items are selected.
 */
package com.torletro.yousnap.kernel.item;

import com.torletro.yousnap.libraries.MediaItem;

public class MyMediaItem {
    // Presented MediaItem
    private MediaItem mMediaItem = null;
    // Checkbox State
    private boolean   mChecked   = false;

    public MyMediaItem(MediaItem mediaItem) {
        mMediaItem = mediaItem;
        mChecked = false;
    }

    public boolean getChecked() {
        return this.mChecked;
    }

    public MediaItem getMediaItem() {
        return this.mMediaItem;
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mMediaItem = mediaItem;
    }

}
