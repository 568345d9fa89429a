/*
 * Shows a dialog with a seek bar for choosing one of four modes, 0 to 3, and highlights the three
 * post-type labels that match the chosen position. Each seek bar move records the position in
 * `temp_mode`. Only the OK button copies it into the static `mode`, asks the service to refresh
 * the feed and tags an analytics event. Cancel leaves `mode` as it was.
 */
package com.example.scopefacebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class ModeSelectorFragment extends DialogFragment {
	/**
	 * Static, so the confirmed choice outlives each dialog instance. -1 means no mode has been
	 * confirmed yet.
	 */
	public static int mode = -1;
	/**
	 * Position the seek bar last showed. `updateDialogueStatus` writes it, and only the OK handler
	 * commits it.
	 */
	private int temp_mode = -1;
	
	/**
	 * Read once when the fragment is constructed, so the dialog uses whatever instance
	 * `ServerService.serverService` held at that moment.
	 */
	private ServerService serverService = ServerService.serverService;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    View view = getActivity().getLayoutInflater().inflate(R.layout.mode_selector, null);
	    builder.setView(view);
	    
	    final SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekBar);
	    final TextView pubPosts = (TextView) view.findViewById(R.id.publicPosts);
	    final TextView overlapping = (TextView) view.findViewById(R.id.overlappingPosts);
	    final TextView top50 = (TextView) view.findViewById(R.id.top50posts);
	    
	    int initial_mode;
	    // With no confirmed mode yet, the dialog opens at 3, where only the top-50 label is
	    // highlighted.
	    if (ModeSelectorFragment.mode == -1){
	    	initial_mode = 3;
	    }
	    else{
	    	initial_mode = ModeSelectorFragment.mode;
	    }
	    
	    // The listener is attached only after `setProgress`, so this direct call is what sets
	    // `temp_mode` for the opening position. Pressing OK without moving the bar keeps that
	    // mode.
	    updateDialogueStatus(pubPosts,overlapping,top50,initial_mode);
	    seekbar.setProgress(initial_mode);
	    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar) {
	        }
	 
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        }
	 
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        	// Every progress change updates both the highlights and `temp_mode`.
	        	updateDialogueStatus(pubPosts,overlapping,top50,progress);
	        }
	    });
	    
	    // Add action buttons
	       builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int id) {
	        	   // The selection is committed only here. Cancelling or dismissing leaves `mode`
	        	   // unchanged.
	        	   ModeSelectorFragment.mode = temp_mode;
	        	   
	        	   //refresh News feed based on mode
	        	   serverService.refreshNewsFeed();
	        	   
	        	   //submit analytics to localytics
	        	   ServerService.localyticsSession.tagEvent("MODE_CHANGE_"+String.valueOf(ModeSelectorFragment.mode));
	       		   // The event name carries the committed mode, for example `MODE_CHANGE_2`, and
	       		   // an upload is requested right after tagging.
	       		   ServerService.localyticsSession.upload();
	           }
	       })
	       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.cancel();
	           }
	       });      
	       
	    
	    return builder.create();
	}
	
	/**
	 * Maps a position to highlights. 0 gives public posts yellow. 1 adds overlapping in green. 2
	 * drops public and shows overlapping green plus top 50 in blue. Anything else shows only top
	 * 50 in blue.
	 */
	public void updateDialogueStatus(TextView pubPosts, TextView overlapping, TextView top50, int progress){
		switch(progress){
		case 0:
			pubPosts.setBackgroundColor(getResources().getColor(R.color.yellow));
	    	overlapping.setBackgroundColor(getResources().getColor(R.color.transparent));
	    	top50.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        	
        	temp_mode = 0;
			break;
		case 1:
			pubPosts.setBackgroundColor(getResources().getColor(R.color.yellow));
	    	overlapping.setBackgroundColor(getResources().getColor(R.color.green));
	    	top50.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        	
        	temp_mode = 1;
			break;
		case 2:
			pubPosts.setBackgroundColor(getResources().getColor(R.color.transparent));
	    	overlapping.setBackgroundColor(getResources().getColor(R.color.green));
	    	top50.setBackgroundColor(getResources().getColor(R.color.blue));
        	
        	temp_mode = 2;
			break;
		// Covers 3 and any out-of-range progress, so `temp_mode` always ends up between 0 and 3.
		default:
			pubPosts.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	    	overlapping.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	    	top50.setBackgroundColor(getResources().getColor(R.color.blue));
        	
        	temp_mode = 3;
	}
    
	}
}
