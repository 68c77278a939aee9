/*
 * Offers to open the selected file as text, audio, image or video with whichever app handles that
 * kind of content. createContents builds one OpenAsAction per type and hands the list to the
 * inherited menu before letting the base class build the view. When an action runs, the selection
 * is first made available locally through toLocalFile. Its callback then launches an ACTION_VIEW
 * intent whose MIME type is chosen from the action's type.
 */
package com.draravel.fm.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.fm.action.Action;
import com.draravel.fm.action.BaseAction;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class OpenAsDialog extends ContextMenuDialog{

	/**
	 * These values choose the MIME type of the view intent; any value other than the three media
	 * types falls back to text/plain.
	 */
	private static final int TYPE_TEXT = 0;
	private static final int TYPE_AUDIO = 1;
	private static final int TYPE_IMAGE = 2;
	private static final int TYPE_VIDEO = 3;
	
	public OpenAsDialog(Context context) {
		super(context);
	}
	
	@Override
	protected View createContents() {
		List<Action> infos = new ArrayList<Action>();
		
		Action text = new OpenAsAction(R.drawable.l_text, R.string.text, TYPE_TEXT);
		infos.add(text);
		Action audio = new OpenAsAction(R.drawable.l_audio, R.string.audio, TYPE_AUDIO);
		infos.add(audio);
		Action image = new OpenAsAction(R.drawable.l_image, R.string.image, TYPE_IMAGE);
		infos.add(image);
		Action video = new OpenAsAction(R.drawable.l_video, R.string.video, TYPE_VIDEO);
		infos.add(video);
		
		// Set before super.createContents runs, so the input is in place when the base view is
		// built.
		setInput(infos);
		
		return super.createContents();
	}
	
	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		nameView.setText(R.string.open_as);
		if(selection != null){
			iconView.setImageResource(PropertiesHelper.getIconResourceId(selection));
		}
	}
	
	private class OpenAsAction extends BaseAction<Context>{

		private int type;
		
		public OpenAsAction(int drawableId, int nameResId, int type) {
			// Bound to the dialog's context, which is also used to start the viewer activity.
			super(drawableId, nameResId, OpenAsDialog.this.getContext());
			this.type = type;
		}

		@Override
		public void onAction() {
			// With no selection, the action does nothing.
			if(OpenAsDialog.this.selection != null){
				OpenAsDialog.this.selection.toLocalFile(OpenAsDialog.this.getContext(), new IFileWrapper.CallBack(OpenAsDialog.this.getContext()) {
					
					@Override
					public void callBack(Uri uri, File file) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
		    			intent.addCategory(Intent.CATEGORY_DEFAULT);
		    			
		    			switch(type){
						case TYPE_AUDIO:
							// Wildcard subtypes let any viewer for that media class match,
							// regardless of the file's actual format.
							intent.setDataAndType(uri, "audio/*");
							break;
						case TYPE_IMAGE:
							intent.setDataAndType(uri, "image/*");
							break;
						case TYPE_VIDEO:
							intent.setDataAndType(uri, "video/*");
							break;
						default:
							intent.setDataAndType(uri, "text/plain");
			    		} 
		    			
		    			try {
		    				getContext().startActivity(intent);
				        } catch(ActivityNotFoundException e) { 
				        	// The message fills the file's extension into the activity_not_found
				        	// pattern.
				        	String text = getContext().getString(R.string.activity_not_found);
				        	Toast.makeText(getContext(), MessageFormat.format(text, PropertiesHelper.getFileExtension(OpenAsDialog.this.selection)), 
				        			Toast.LENGTH_SHORT).show();
					    } catch(SecurityException se){
					    	// A viewer that refuses the URI is reported with the generic failure
					    	// text.
					    	Toast.makeText(getContext(), getContext().getString(R.string.operation_failed), Toast.LENGTH_SHORT).show();
					    }
					}
				});
				
			}
		}

	}

    
}
