/*
 * Opens the spreadsheet named by the file_path argument through the controller of the layout's
 * TableView, and turns each controller callback into a message code posted to loadHandler, so the
 * UI work runs on the Handler's thread. When the load succeeds it builds one tab per sheet, shows
 * the first sheet and reveals the table. When the file is encrypted it asks for a password and
 * opens the file again; a load failure or a wrong password shows a dialog whose OK leaves the
 * viewer. loadHandler is state shared under the fragment's monitor: callbacks check it inside the
 * lock, and onDestroy clears it inside the same lock. Progress values go to the activity's
 * progress bar, which onCreate turns on and onDestroy resets.
 */
package com.teltetix.ezdisplay.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.R;
import com.olivephone.sdk.view.excel.view.TableView;
import com.olivephone.sdk.view.excel.viewer.api.WorkBookViewController;
import com.olivephone.sdk.view.excel.viewer.api.event.IProgressListener;

import java.io.File;
import java.util.List;

public class ExcelViewerFragment extends SketchableBaseFragment {
	protected static final String TAG="ExcelViewerFragment";
    private WorkBookViewController loader;
    private TableView tableview;
    private LinearLayout sheetLayout;
    private View sheetBarContainer;
    
    /**
     * Codes carried in Message.what from the listener callbacks to loadHandler; EXCEL_LOADING also
     * carries the percentage in arg1.
     */
    private static final int EXCEL_LOADING=0;
    private static final int EXCEL_LOADED=1;
    private static final int EXCEL_LOAD_FAILED=2;
    private static final int EXCEL_ENCRYPTED=3;
    private static final int EXCEL_WRONG_PASSWD=4;
    public static final String FILE_PATH_BUNDLE_KEY = "file_path";
    
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * handleMessage runs there whatever thread the controller calls back on.
     */
    private Handler loadHandler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case EXCEL_LOADED:
                    // Rebuilds the tab bar from the loaded workbook, selects sheet 0, and only
                    // then makes the table and the tab bar visible.
                    setSheetBarLayout();
                    loader.changeSheet(0);
                    tableview.setVisibility(View.VISIBLE);
                    sheetBarContainer.setVisibility(View.VISIBLE);
                    break;
                case EXCEL_LOAD_FAILED:
                    showErrorDialog(getActivity().getString(R.string.message_cannot_open_file));
                    break;
                case EXCEL_LOADING:
                    // arg1 is set in the setProgress callback below. The activity null check
                    // covers progress messages that arrive while the fragment is detached.
                    int progress=msg.arg1;
                    if(getActivity()!=null) {
                        getActivity().setProgress(progress);
                    }
                    Log.d(TAG, "progress:"+progress);
                    break;
                case EXCEL_ENCRYPTED:
                    showPasswordDialog();
                    break;
                case EXCEL_WRONG_PASSWD:
                    showErrorDialog(getString(R.string.message_incorrect_password));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.excel_viewer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A determinate bar is required so that the numeric setProgress values sent during loading
        // show as a filling bar.
        getActivity().setProgressBarIndeterminate(false);
        getActivity().setProgressBarVisibility(true);
    };
    
    @Override
    public void onDestroy() {
    	// Resets the bar before it is hidden so the next screen does not start from this file's
    	// last progress value.
    	getActivity().setProgress(0);
    	getActivity().setProgressBarVisibility(false);
    	synchronized (this) {
    		// Once this is null, later loader callbacks drop their results instead of touching a
    		// destroyed fragment, and results already queued are removed.
    		loadHandler.removeCallbacksAndMessages(null);
    		loadHandler=null;
		}
    	super.onDestroy();
    }

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		tableview = (TableView)view.findViewById(R.id.tableview);
        sheetLayout=(LinearLayout)view.findViewById(R.id.sheetbar);
        sheetBarContainer=view.findViewById(R.id.sheetbarview);
        
		// The controller belongs to the freshly inflated table, so every new view creation loads
		// the file again from the start.
		loader=tableview.getController();
        openExcelFile();
		return view;
	}
	
    /**
     * Used for the first load and again after a password is entered; on the second call the
     * controller already holds the password set in showPasswordDialog. Each callback posts only
     * while loadHandler is non-null, which it checks under the fragment's lock, so no result
     * reaches a destroyed fragment.
     */
    private void openExcelFile()
    {
        loader.openExcelFile(new File(getArguments().getString(FILE_PATH_BUNDLE_KEY)),new IProgressListener()
        {

            @Override
            public void failed(Throwable throwable)
            {
            	synchronized (ExcelViewerFragment.this) {
            		if(loadHandler!=null)
						loadHandler.sendEmptyMessage(EXCEL_LOAD_FAILED);
				}
                
            }

            @Override
            public void loaded()
            {
            	synchronized (ExcelViewerFragment.this) {
            		if(loadHandler!=null)
						loadHandler.sendEmptyMessage(EXCEL_LOADED);
				}
                
            }

            @Override
            public void encrypted()
            {
            	synchronized (ExcelViewerFragment.this) {
					if(loadHandler!=null)
						loadHandler.sendEmptyMessage(EXCEL_ENCRYPTED);
				}
            }

            @Override
            public void wrongPassword()
            {
            	synchronized (ExcelViewerFragment.this) {
            		if(loadHandler!=null)
						loadHandler.sendEmptyMessage(EXCEL_WRONG_PASSWD);
				}
                
            }

            @Override
            public void setProgress(int progress)
            {
            	synchronized (ExcelViewerFragment.this) {
            		if(loadHandler!=null)
            		{	
						Message msg=new Message();
						msg.arg1=progress;
						msg.what=EXCEL_LOADING;
						loadHandler.sendMessage(msg);
            		}
				}
                
            }
        });
		
    }
    
    /**
     * Clears the bar first so that a reload, such as after a password, does not add a second set
     * of tabs. A null sheet list leaves the bar empty.
     */
    private void setSheetBarLayout()
    {
        sheetLayout.removeAllViews();
        List<String> sheets=loader.getSheetsName();
        if(sheets!=null)
        {
            int count = sheets.size();
            for(int i=0;i<count;i++)
            {
                String name=sheets.get(i);
                addSheet(i,name);
            }
        }
    }
    
    private void addSheet(int index, String name)
    {
        TextView sheetBar = new TextView(getActivity());
        // The width is in pixels, and the padding below is in pixels too.
        sheetBar.setWidth(100);
        sheetBar.setBackgroundResource(R.drawable.excel_sheet_bar_bg);
        // The index is copied into a final local so the anonymous listener can capture it; the tab
        // at index 2 therefore always switches to the third sheet.
        final int index2 = index;
        sheetBar.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                loader.changeSheet(index2);
                
            }
        });
        sheetBar.setText(name);
        sheetBar.setTextColor(Color.BLACK);
        sheetBar.setTextSize(18);
        sheetBar.setGravity(Gravity.CENTER);
        sheetBar.setPadding(10, 0, 15, 0);
        sheetBar.setSingleLine();
        // Resolves to TruncateAt.MARQUEE, so a long sheet name scrolls within its single line
        // instead of wrapping.
        sheetBar.setEllipsize(TextUtils.TruncateAt.valueOf("MARQUEE"));
        sheetLayout.addView(sheetBar);
    }
    
    private void showErrorDialog(String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(content);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Besides closing the dialog, OK pops the back stack, which leaves the viewer
                // after any failed or refused open.
                getFragmentManager().popBackStack();
			}
		});
        builder.create().show();
    }
    
    /**
     * The only button stores the typed text on the controller and reopens the file. If the
     * password is wrong, the controller reports wrongPassword, which leads to the error dialog and
     * out of the viewer.
     */
    private void showPasswordDialog() {
        Context con = getActivity();
        LayoutInflater factory = (LayoutInflater)con.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View passwd_view = factory.inflate(R.layout.excel_password_dialog, null);
        final EditText passwdText = (EditText)passwd_view.findViewById(R.id.password);
        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        builder.setView(passwd_view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()  {

            @Override
            public void onClick(DialogInterface dialog, int which) { 
                dialog.cancel();
                loader.setPassword(passwdText.getText().toString());
                openExcelFile();
            }

        });
        
        builder.create().show();
        
    }
}
