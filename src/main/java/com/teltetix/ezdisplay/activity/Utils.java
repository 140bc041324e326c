/*
 * Two unrelated static helpers: one streams a raw JPEG resource to a server on a background
 * thread, and the other resolves a Uri to a gallery media item. They share no state and need no
 * call order.
 */
package com.teltetix.ezdisplay.activity;

import android.content.res.Resources;
import android.net.Uri;

import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaObject;
import com.actions.gallery3d.data.Path;
import com.teltetix.pigeon.Client;
import com.teltetix.pigeon.Pigeon;

import java.io.IOException;

public class Utils {
    /**
     * Returns at once because the send runs on a new thread, so errors are only printed and never
     * reach the caller.
     */
    public static void sendRawJpegImageToServer(final Resources resources, final int resId, final String version, final String address, final int port) {
        if (address == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null client means nothing is sent and nothing needs releasing.
                Client client = Pigeon.createPigeonClient(version, address, port);
                if (client != null) {
                    try {
                        client.sendJpegStreamToServer(resources.openRawResource(resId));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after a successful send and after each caught exception, so the
                        // client is always released.
                        Pigeon.releasePigeonClient(client);
                    }
                }
            }
        }).start();
    }

    public static MediaItem getMediaItemFromUri(DataManager dataManager, Uri uri) {
        if (dataManager != null) {
            Path path = dataManager.findPathByUri(uri, "image/*");
            if (path != null) {
                MediaObject mediaObject = dataManager.getMediaObject(path);
                // Any other kind of media object, a missing path or a null manager all yield null.
                if (mediaObject != null && mediaObject instanceof MediaItem) {
                    return (MediaItem)mediaObject;
                }
            }
        }

        return null;
    }
}
