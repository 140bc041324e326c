/*
 * Shows an alert dialog with a title, a positive button and a negative button, whose texts default
 * to Dialog, Confirm and Cancel. Callers set the texts and optional callbacks before the dialog is
 * shown, because onCreateDialog reads the fields only when it builds the dialog. Each button click
 * runs its callback if one is set.
 */
package com.brarovex.qpresenter2.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class TwoOptionsDialog  extends DialogFragment {
    public interface PositiveCallBack{
    	abstract void onPositiveClick();
    }
    public interface NegativeCallBack{
    	abstract void onNegativeClick();
    }
	
	/**
	 * Both callbacks are optional; when one is null, its button only closes the dialog.
	 */
	private PositiveCallBack positiveCallBack;
	private NegativeCallBack negativeCallBack;
	
	/**
	 * The builder reads these texts only in onCreateDialog, so a setter called after the dialog is
	 * built does not change the dialog on screen.
	 */
	private String title = "Dialog";
	private String positiveString = "Confirm";
	private String negativeString = "Cancel";
	
    public void setPositiveCallBack(PositiveCallBack positiveCallBack){
    	this.positiveCallBack = positiveCallBack;
    }
    public void setNegativeCallBack(NegativeCallBack negativeCallBack){
    	this.negativeCallBack = negativeCallBack;
    }
    public void setTitle(String title){
    	this.title = title;
    }

    public void setPositiveString(String positiveString){
    	this.positiveString = positiveString;
    }

    public void setNegativeString(String negativeString){
    	this.negativeString = negativeString;
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
        	   .setPositiveButton(positiveString, 
        			   new DialogInterface.OnClickListener() {
            	           public void onClick(DialogInterface dialog, int id) {
            	               if(positiveCallBack!=null) positiveCallBack.onPositiveClick();
            	           }
            	       })
               .setNegativeButton(negativeString, 
            			   new DialogInterface.OnClickListener() {
                	           public void onClick(DialogInterface dialog, int id) {
                	               if(negativeCallBack!=null) negativeCallBack.onNegativeClick();
                	           }
                	       });
        return builder.create();
    }
	
}
