/*
 * Holds the data for one image entry: its identity and text fields, the URLs and paths its image
 * can come from, display flags, and separate load states for the thumbnail and the full image.
 * AbstractImageAdapter reads the remote URL, local path, subtitle and price to choose how to draw
 * the entry, clears the queued flag, and may set the bordered flag. isLoaded is true when either
 * load state is LoadOK, and getDisplayUrl prefers the cached path over the thumbnail URL.
 */
package app.catalog.adapters;

import utils.StringUtils;

import ru.dorsanex.response.Media;

public class ImageItem {
    /**
     * Both load states start at NO, the value for no recorded load.
     */
    public LoadState fullLoadState = LoadState.NO;

    public enum LoadState {
        Loading,
        LoadOK,
        LoadError,
        NO;

        /**
         * Builds a new array on each call, in declaration order, so a caller may modify it without
         * affecting other callers.
         */
        public static LoadState[] all() {
            return new LoadState[]{Loading, LoadOK, LoadError, NO};
        }
    }

    public boolean bordered;
    public String id;
    public String title;
    public String subtitle;
    public String caption;

    public String price;
    public String thumbUrl;
    public String localPath;
    /**
     * Boxed, so either dimension can be null when it was never set.
     */
    public Float width, height;
    public int sortOrder = 0;
    public boolean selected = false;
    public boolean hidden = false;     // видимый или невидимый элемент
    /**
     * Null means no progress is being tracked, which is exactly what hasProgress tests.
     */
    public Integer progress = null;
    public String cachePath = null;
    public String remoteUrl;
    public String albumId;
    public Media media = null;
    public Float rating;
    /**
     * When an image adapter is constructed, the remote URL of every queued item is evicted from
     * Picasso's memory cache and this flag is reset to false.
     */
    public boolean queued = false;

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean pinned = false;

    public LoadState thumbLoadState = LoadState.NO;


    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    public Float getRating() {
        return rating;
    }

    public String getId() {
        return id;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getTitle() {
        return title;
    }

    public Float getWidth() {
        return width;
    }

    public Float getHeight() {
        return height;
    }

    public boolean hasProgress() {
        return progress != null;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isQueued() {
        return queued;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Either load counts, so an item whose thumbnail loaded is reported as loaded even if its full
     * image failed.
     */
    public boolean isLoaded() {
        return fullLoadState == LoadState.LoadOK || thumbLoadState == LoadState.LoadOK;
    }

    public boolean isBordered() {
        return bordered;
    }

    public boolean hasSubtitle() {
        return StringUtils.isNotEmpty(subtitle);
    }

    public String getCachePath() {
        return cachePath;
    }

    /**
     * isFull selects the full-image state; false selects the thumbnail state.
     */
    public LoadState getLoadState(boolean isFull) {
        return isFull ? fullLoadState : thumbLoadState;
    }

    /**
     * Updates only the selected state; the other one is left unchanged.
     */
    public void setLoadState(LoadState state, boolean isFull) {
        if (isFull) {
            fullLoadState = state;
        } else {
            thumbLoadState = state;
        }
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setCachePath(String cache_path) {
        this.cachePath = cache_path;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }


    public void setQueued(boolean queued) {
        this.queued = queued;
    }



    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    /**
     * In colorMode 1, the image adapter sets this to true on every bind, and the flag then stays
     * on the item.
     */
    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    // cached copy if present, otherwise the thumbnail
    public String getDisplayUrl() {
        return StringUtils.isNotEmpty(cachePath)
                ? cachePath
                : thumbUrl;
    }
}
