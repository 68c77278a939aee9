/*
 * Shows the details of one folder, reusing the size and count loading of MultiDetailsDialog.
 * setInput must be called before the dialog is prepared; with a null input the title and fields
 * stay unfilled and no loading thread starts. prepareContents fills in the name, permissions,
 * modified date and parent path, then starts the background walk, which calls the overridden
 * calculateFolderInfo on that thread to total the folder's contents.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.core.FileParser;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

public class FolderDetailsDialog extends MultiDetailsDialog {

	private TextView nameView;
	private TextView permissionView;
	private TextView modifiedView;
	
	private IFileWrapper file;
	
	public FolderDetailsDialog(Context context) {
		super(context);
	}

	@Override
	protected View createContents() {
		
		View view = super.createContents();
		
		// The base call has already inflated folder_details through getLayoutResource, so these
		// extra views are looked up in the same tree.
		nameView = (TextView)view.findViewById(R.id.name);
		permissionView = (TextView)view.findViewById(R.id.permissions);
		modifiedView = (TextView)view.findViewById(R.id.modified);
		
		return view;
	}

	@Override
	protected int getLayoutResource(){
		return R.layout.folder_details;
	}
	
	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		if(file != null){
			iconView.setImageResource(R.drawable.x_folder);
			nameView.setText(file.getName());
		}
	}
	
	@Override
	protected void prepareContents() {
		
		if(file != null){
			
			nameView.setText(file.getName());
			permissionView.setText(file.getPermission());
			modifiedView.setText(PropertiesHelper.getLastModified(file, getContext()));
			
			IFileWrapper parent = file.getParentFile();
			if(parent != null){
				// Shows the parent's path rather than the folder's own, since the name has its own
				// field.
				pathView.setText(FileParser.toDisplayedPath(parent.getPath()));
			}
			
			launchLoadingThread();
			
		}
		
	}

	@Override
	protected FolderInfo calculateFolderInfo() {
		FolderInfo info = new FolderInfo();
		try {
			// If the dialog is dismissed mid-walk, the exception is swallowed and the partial
			// totals are returned.
			calculateFolderInfo(file, info);
		} catch (InterruptedException e) {
		}
		// the selected folder itself is not counted
		info.folderCount--;
		return info;
	}
	
	public void setInput(IFileWrapper file){
		this.file = file;
	}

    
}
