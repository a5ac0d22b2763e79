/*
 * Builds a themed dialog from a fixed layout and places it on screen using layout values held in
 * static fields. The static setters, including those that measure a view's on-screen position,
 * must run before createDialog. createDialog copies width, height, vertical offset and gravity
 * into the window attributes. It also keeps the new dialog in a static field, and the message and
 * button methods act on that stored dialog rather than on the instance they are called on. They
 * therefore reach whichever dialog was created last.
 */
package com.evraria.eno.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evraria.eno.R;
import com.evraria.eno.common.Settings;

public class CustomDialog extends Dialog{
    public CustomDialog(Context context) {
        super(context);
    }
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }
    /**
     * Last dialog built by createDialog; shared by all instances and read by setMessage and the
     * button setters.
     */
    private static CustomDialog customDialog = null;
    private static int dialogPosition;
    /**
     * Layout values default to bottom gravity and wrap-content size, and persist across dialogs
     * until a setter changes them.
     */
    private static int dialogGravity = Gravity.BOTTOM;
    private static int dialogWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
    private static int dialogHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
    
    
    public static CustomDialog createDialog(Context context){
    	customDialog = new CustomDialog(context,R.style.CustomProgressDialog);
        customDialog.setContentView(R.layout.custom_dialog_layout);
        // Edits the attribute object returned by the window in place; setAttributes is not called
        // here.
        WindowManager.LayoutParams params = customDialog.getWindow().getAttributes();
        params.width = dialogWidth;
        params.height = dialogHeight;
        // params.y is an offset from the edge named by gravity, so its meaning flips between
        // BOTTOM and TOP gravity.
        params.y = dialogPosition;
        params.gravity = dialogGravity;
        
        return customDialog;
    }

    public static void setDialogWidth(int width) {
    	dialogWidth = width;
    }
    
    public static void setDialogHeight(int height) {
    	dialogHeight = height;
    }
    
    public static void setDialogPosition(int positon) {
    	dialogPosition = positon;
    }
    
    public static void setDialogGravity(int gravity) {
    	dialogGravity = gravity;
    }
 
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        if (customDialog == null){
            return;
        }
    }
    
    /**
     * Puts the dialog's bottom at the view's top: with BOTTOM gravity the offset is the distance
     * up from the screen bottom, e.g. P_HEIGHT 1920 and a view top of 1500 give 420.
     */
    public static void setDialogAboveView(View view) {
    	int[] location = new int[2];
    	view.getLocationOnScreen(location);
    	dialogGravity = Gravity.BOTTOM;
    	
    	dialogPosition = Settings.P_HEIGHT - location[1];
    }
    
    /**
     * Aligns the dialog's top with the view's top by subtracting STATUS_HEIGHT from the view's
     * screen y, e.g. a view top of 300 and STATUS_HEIGHT 60 give an offset of 240.
     */
    public static void setDialogBelowViewTop(View view) {
    	int[] location = new int[2];
    	view.getLocationOnScreen(location);
    	dialogGravity = Gravity.TOP;
    	
    	dialogPosition = location[1] - Settings.STATUS_HEIGHT;
    }
    
    /**
     * Adds the view's height so the dialog starts under the view's bottom edge, e.g. top 300,
     * STATUS_HEIGHT 60 and height 100 give 340; LEFT joins TOP in the gravity.
     */
    public static void setDialogBelowView(View view) {
    	int[] location = new int[2];
    	view.getLocationOnScreen(location);
    	
    	dialogPosition = location[1] - Settings.STATUS_HEIGHT + view.getHeight();
    	dialogGravity = Gravity.LEFT | Gravity.TOP;// offset position
    }
    
    /**
     * Adds half the view's height so the dialog's top sits at the view's vertical middle, e.g. top
     * 300, STATUS_HEIGHT 60 and height 100 give 290.
     */
    public static void setDialogBelowView2(View view) {
    	int[] location = new int[2];
    	view.getLocationOnScreen(location);
    	
    	dialogPosition = location[1] - Settings.STATUS_HEIGHT + view.getHeight()/2;
    	dialogGravity = Gravity.TOP;// offset position
    }
    
 
    /**
     * Looks up the text view on the stored dialog, not on this instance; if the layout has no
     * dialog_msg the text is left as is. Returns the stored dialog for chaining.
     */
    public CustomDialog setMessage(String strMessage){
        TextView tvMsg = (TextView)customDialog.findViewById(R.id.dialog_msg);
 
        if (tvMsg != null){
            tvMsg.setText(strMessage);
        }
 
        return customDialog;
    }
    
    /**
     * Same as the String version but takes a string resource id.
     */
    public CustomDialog setMessage(int strMessage){
        TextView tvMsg = (TextView)customDialog.findViewById(R.id.dialog_msg);
 
        if (tvMsg != null){
            tvMsg.setText(strMessage);
        }
 
        return customDialog;
    }
    
    /**
     * Makes the yes button on the stored dialog visible and attaches the listener.
     */
    public void setYesButtonClick(View.OnClickListener onClickListener) {
    	Button yesButton = (Button)customDialog.findViewById(R.id.dialog_yes);
    	yesButton.setVisibility(View.VISIBLE);
    	yesButton.setOnClickListener(onClickListener);
    }
    
    public void setNoButtonClick(View.OnClickListener onClickListener) {
    	Button noButton = (Button)customDialog.findViewById(R.id.dialog_no);
    	noButton.setVisibility(View.VISIBLE);
    	noButton.setOnClickListener(onClickListener);
    }

    /**
     * Hides the whole yes/no row and shows the single OK button; calling this after the yes or no
     * setters hides those buttons again.
     */
    public void setOKButtonClick(View.OnClickListener onClickListener) {

    	Button okButton = (Button)customDialog.findViewById(R.id.dialog_ok);
    	customDialog.findViewById(R.id.layout_yes_no).setVisibility(View.GONE);
    	okButton.setVisibility(View.VISIBLE);
    	okButton.setOnClickListener(onClickListener);
    }
}
