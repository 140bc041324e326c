package com.actions.gallery3d.util;

/**
 * Bucket names are plain strings and are compared by exact spelling, so keep the case of each
 * value.
 */
public class BucketNames {
    /**
     * The name of the bucket used for downloaded files
     */
    public static final String DOWNLOAD = "download";


    public static final String EDITED_ONLINE_PHOTOS = "EditedOnlinePhotos";

    public static final String IMPORTED = "Imported";

}
