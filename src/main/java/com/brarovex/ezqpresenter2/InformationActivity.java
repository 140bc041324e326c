/*
 * Help screen that copies three bundled PDF resources into a QPresenter folder on external storage
 * and shows them in a FilesViewerFragment on demand. onCreate runs the copy first, which also
 * fills the three path fields. setupView then builds the title list and places the viewer
 * fragment. Tapping a row passes the matching stored path to the fragment.
 */
package com.brarovex.ezqpresenter2;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brarovex.ezqpresenter2.maintab_fragments.FilesViewerFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InformationActivity extends Activity {
    private static final String HELPFILE = "help.pdf";
    private static final String COMPATIBLEMODELSFILE = "compatible_models.pdf";
    private static final String HOWTOUSEFILE = "how_to_use.pdf";


    /**
     * Row order matters: the click handler maps positions 0, 1 and 2 to the how-to-use, help and
     * compatible-models paths.
     */
    private static final String[] item = new String[]{
        "How to Use",
        "Help",
        "Compatible Models"
    };
    
    private String helpFilePath;
    private String compatibleFilePath;
    private String howToUseFilePath;
   
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_activity);
		
		String storagePath = Environment.getExternalStorageDirectory().getPath()+"/QPresenter/";
		
		// A copy failure is only logged; the path fields are assigned before any file work, so the
		// list still points at where the files would be.
		try {
            copyRawFileToSD(storagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		

		setupView();
	}
	
	private void copyRawFileToSD(String storagePath) throws IOException {
        helpFilePath = storagePath+HELPFILE;
        compatibleFilePath = storagePath+COMPATIBLEMODELSFILE;
        howToUseFilePath = storagePath+HOWTOUSEFILE;
        
        File file = new File(storagePath);
        if (!file.exists()) {
            // mkdir creates only the last folder level; the storage root above it must already
            // exist.
            file.mkdir();
        }
        writeFile(helpFilePath,R.raw.help);
        writeFile(compatibleFilePath,R.raw.compatible_models);
        writeFile(howToUseFilePath,R.raw.how_to_use);
    }

    private void writeFile(String path,int rawFileId) throws IOException {
        File file = new File(path);
        // A file already present is kept as is and never rewritten, so each file is copied at most
        // once.
        if (!file.exists()) {
            FileOutputStream out = new FileOutputStream(file);
            InputStream in = getResources().openRawResource(rawFileId);
            byte[] buff = new byte[1024];
            int read = 0;
            
            try {
                // read returns -1 at end of stream, which ends the loop. Each pass writes only the
                // bytes actually read: 1024 for full chunks, and the remainder, such as 300, for
                // the last one.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } catch (IOException e) {
                // A partial copy is removed, so the next start copies the file again.
                file.delete();
                throw e;
            } finally {
                in.close();
                out.close();
            }
        }
    } 
	
	private void setupView() {
		final FilesViewerFragment filesViewerFragment = new FilesViewerFragment();
		
		ArrayAdapter<String> infoAdapter = new ArrayAdapter<String>(InformationActivity.this, android.R.layout.simple_expandable_list_item_1, item);
		ListView infoList = (ListView) findViewById(R.id.info_list);
		infoList.setAdapter(infoAdapter);
		infoList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
                if (position == 0) {
                    filesViewerFragment.loadFile(howToUseFilePath, null);
                }
                if (position == 1) {
                    filesViewerFragment.loadFile(helpFilePath, null);
                }
                if (position == 2) {
                    filesViewerFragment.loadFile(compatibleFilePath, null);
                }
            }

        });
		
		
		Bundle bundle = new Bundle();
		// The fragment gets an empty argument bundle; what it shows comes only from the loadFile
		// calls.
		filesViewerFragment.setArguments(bundle);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.viewer_place, filesViewerFragment, "filesViewerFragment");
		ft.commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.camera_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every menu item is reported as handled, but only HomeButton closes the screen.
	    if(item.getItemId() == R.id.HomeButton){
	        finish();
	    }
		return true;
	}

}
