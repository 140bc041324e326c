package com.teltetix.ezdisplay.activity;

/** Interface for handling back button is pressed.  Implement this interface 
 *  in activity when fragment and its parent activity both should handle back
 *  button is pressed. */ 
public interface BackPressedHandler {
    /** Return true if back button is handled.
     *
     */
    public boolean onBackPressed();
}
