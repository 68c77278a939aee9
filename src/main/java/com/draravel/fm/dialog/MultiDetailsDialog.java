/*
 * Shows totals for the current multi-selection and serves as the base for single-folder details.
 * prepareContents starts launchLoadingThread, which runs calculateFolderInfo on a new thread and
 * sends the resulting FolderInfo to the handler. handleMessage then swaps the progress bars for
 * the formatted size and counts. The recursive walk checks the dismissed flag, set by the dismiss
 * listener, at each entry and unwinds with InterruptedException, so a closed dialog stops walking
 * the tree. Subclasses supply the layout through getLayoutResource and may override
 * calculateFolderInfo.
 */
package com.draravel.fm.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draravel.fm.core.Constants;
import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.FileParser;
import com.draravel.fm.core.MultiSelectionHelper;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.StaticHandler;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.pro.R;

import java.text.MessageFormat;
import java.util.List;

public class MultiDetailsDialog extends BaseDialog implements StaticHandler.MessageHandler{

	protected TextView sizeView;
	protected TextView fileNumView;
	protected ProgressBar sizeProgress;
	protected ProgressBar numProgress;
	protected TextView pathView;
	
	/**
	 * Written by the dismiss listener and read by the counting thread.
	 */
	private boolean dismissed = false;
	
	private Handler handler = new StaticHandler(this);
	
	private static final int LOAD_FINISHED = 0;
	
	public MultiDetailsDialog(Context context) {
		super(context);
		setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, null);
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissed = true;
			}
		});
	}
	
	protected final void launchLoadingThread(){
		Thread counterThread = new Thread("Mulitple File Details Thread") {
	    	  @Override
	    	  public void run() {
	    		  FolderInfo info = calculateFolderInfo();
	    		  Message result = new Message();
	    		  result.what = LOAD_FINISHED;
	    		  result.obj = info;
	    		  // The message is sent even when the walk was cut short, carrying the partial
	    		  // totals.
	    		  handler.sendMessage(result);
	    	  }
	      };

	      counterThread.start();
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case LOAD_FINISHED:
			try{
				if(msg.obj instanceof FolderInfo){
					FolderInfo info = (FolderInfo) msg.obj;
					
					sizeProgress.setVisibility(View.GONE);
					numProgress.setVisibility(View.GONE);
					sizeView.setVisibility(View.VISIBLE);
					fileNumView.setVisibility(View.VISIBLE);
					sizeView.setText(PropertiesHelper.getSizeDetails(info.size));
					
					// For example, 3 files and 2 folders format as "3 <files>, 2 <folders>" with
					// the localized words; MessageFormat also applies locale grouping to large
					// counts.
					String pattern = "{0} " + getContext().getString(R.string.files) + ", {1} " + getContext().getString(R.string.folders);
					fileNumView.setText(MessageFormat.format(pattern, info.fileCount, info.folderCount));
				}
			}catch(Throwable e){}
			break;
		}
	}

	@Override
	protected View createContents() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(getLayoutResource(), null, false);
		
		sizeView = (TextView)view.findViewById(R.id.size);
		fileNumView = (TextView)view.findViewById(R.id.fileNum);
		sizeProgress = (ProgressBar)view.findViewById(R.id.sizeProgress);
		numProgress = (ProgressBar)view.findViewById(R.id.numProgress);
		pathView = (TextView)view.findViewById(R.id.path);
		
		return view;
	}
	
	protected int getLayoutResource(){
		return R.layout.multi_details;
	}

	@Override
	protected void prepareContents() {
		List<IFileWrapper> files = MultiSelectionHelper.getInstance().getSelections();
		if(files.size() > 0){
			// Only the first selected item's parent is shown as the path.
			pathView.setText(FileParser.toDisplayedPath(files.get(0).getParentFile().getPath()));
		}
				
		launchLoadingThread();
	}

	protected FolderInfo calculateFolderInfo() {
		FolderInfo info = new FolderInfo();
		List<IFileWrapper> files = MultiSelectionHelper.getInstance().getSelections();
		try{
			// All selections accumulate into one FolderInfo, so the totals cover the whole
			// selection.
			for(IFileWrapper file : files){
				calculateFolderInfo(file, info);
			}
		}
		catch(InterruptedException e){
		}
		return info;
	}
	
	// aborts with InterruptedException once the dialog has been dismissed
	final protected void calculateFolderInfo(IFileWrapper file, FolderInfo info) throws InterruptedException{
		if(dismissed){
			throw new InterruptedException();
		}
		
		// Linked directories are not descended into; they count as files and add their own length,
		// which keeps cyclic links from recursing forever.
		if(file.isDirectory() && !FileHelper.isLinkedFile(file)){
			info.folderCount++;
			IFileWrapper[] children = file.listFiles();
			for(IFileWrapper child : children){
				calculateFolderInfo(child, info);
			}
		}
		else{
			info.fileCount++;
			long size = file.length();
			// Once any length is unknown, the total stays unknown: sizes 10, unknown, 5 leave size
			// at UNKNOWN_LENGTH, because later lengths are skipped.
			if(size == Constants.UNKNOWN_LENGTH){
				info.size = Constants.UNKNOWN_LENGTH;
			}
			else if(info.size != Constants.UNKNOWN_LENGTH){
				info.size += size;
			}
		}
	}

	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		nameView.setText(R.string.multiSelection);
		iconView.setImageResource(R.drawable.icon);
	}
	
	/**
	 * A mutable accumulator shared by one walk; folderCount includes every directory visited, the
	 * top-level ones too.
	 */
	class FolderInfo{
		int fileCount = 0;
		int folderCount = 0;
		long size = 0;
	}
	
}
