package com.actions.gallery3d.app;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaSet;
import com.brarovex.ezqpresenter2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN (see AbstractGalleryActivityInterface): the library's multi-select picture picker. It
 * lists every picture of the media store with a check box; "Add" ends the hosting activity with
 * RESULT_OK and the checked pictures' content URIs in the extra "content-uris".
 */
public class PickerFragment extends ListFragment {
    public static final String KEY_CONTENT_URIS = "content-uris";
    private List<MediaItem> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MediaSet all = ((GalleryApp) getActivity().getApplication()).getDataManager()
                .getMediaSet("/local/all/1");
        all.reload();
        items = all.getMediaItem(0, all.getMediaItemCount());
        List<String> names = new ArrayList<String>();
        for (MediaItem item : items) {
            names.add(item.getName());
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.action_add, Menu.NONE, R.string.pickup_contents_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_add) {
            return false;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for (int i = 0; i < items.size(); i++) {
            if (checked.get(i)) {
                uris.add(items.get(i).getContentUri());
            }
        }
        getActivity().setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(KEY_CONTENT_URIS, uris));
        getActivity().finish();
        return true;
    }
}
