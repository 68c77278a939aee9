/*
 * Asks for a file or folder name and enables OK only when the name is usable in the file manager's
 * current folder. The text field's watcher and show() both go through validateFileName, which
 * stores the raw text and checks the name returned by getNewName against the folder. getNewName
 * appends the optional extension and trims the result, and callers read the final name through it.
 * The three constructors differ only in whether an extension is set or a neutral button is added.
 */
package com.draravel.fm.dialog;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.fm.pro.FileManager;
import com.draravel.fm.pro.R;

public class NewNameDialog extends BaseDialog{
	
	private int titleRes;
	
	private int descRes;
	
	private String newName = null;
	
	private String extension = null;
	
	private FileManager fileManager;
	
	public NewNameDialog(FileManager context, String oldName, int titleRes, int descRes, DialogInterface.OnClickListener okClickListener, String extension){
		super(context);
	
		this.fileManager = context;
		this.extension = extension;
		this.titleRes = titleRes;
		// The old name seeds both the text field and the first validation in show().
		this.newName = oldName;
		this.descRes = descRes;
		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), okClickListener);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), null);
	}
	
	
	public NewNameDialog(FileManager context, String oldName, int titleRes, int descRes, DialogInterface.OnClickListener okClickListener){
		this(context, oldName, titleRes, descRes, okClickListener, null);
	}
	
	public NewNameDialog(FileManager context, String oldName, int titleRes, int descRes, 
			DialogInterface.OnClickListener okClickListener, 
			int neutralRes, DialogInterface.OnClickListener neutralClickListener){
		// This form never carries an extension, so the typed name is checked and returned as
		// typed, apart from trimming.
		this(context, oldName, titleRes, descRes, okClickListener, null);
		setButton(DialogInterface.BUTTON_NEUTRAL, context.getText(neutralRes), neutralClickListener);
	}

	@Override
	protected View createContents() {
	
		View view = LayoutInflater.from(getContext()).inflate(R.layout.new_name, null, false);
				
		TextView descText = (TextView)view.findViewById(R.id.desc);
		descText.setText(descRes);
		
		EditText editText = (EditText) view.findViewById(R.id.name);
		editText.setText(newName);
		
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				validateFileName(s.toString());
			}
		});
		
		return view;
	}

	@Override
	protected void prepareContents() {
	}
	
	// enables OK only for a non-empty name not yet taken in the current folder
	protected void validateFileName(String name){
		newName = name;
		// Without a current folder there is nothing to check against, so OK stays disabled.
		if(newName != null && fileManager.getCurrentFolder() != null){
			String newName = getNewName();
			
			// Emptiness is tested on the raw text, while existence is tested on the composed name.
			if(this.newName.length() == 0){
				getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}
			else{
				// For example, with extension "txt", typing "notes" checks whether "notes.txt"
				// already exists, and OK is disabled if it does.
				getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!fileManager.getCurrentFolder().checkExist(fileManager, newName));
			}
		}
		else{
			getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	@Override
	protected void prepareTitle(TextView nameView, ImageView iconView) {
		nameView.setText(titleRes);
	}
	
	@Override
	public void show() {
		super.show();
		// Runs after super.show() so the seeded name is validated before any edit fires the
		// watcher.
		validateFileName(newName);
	}

	public String getNewName(){
		String result;
		if(extension == null){
			result = newName;
		}
		else{
			// Trimming applies to the whole result, so " a" with extension "txt" gives "a.txt".
			result = newName + '.' + extension;
		}
		
		return result == null ? null : result.trim();
	}
}
