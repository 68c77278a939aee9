/*
 * Context menu for a saved network connection. setSelection wraps the chosen NetInfo in a
 * MenuOwner whose header shows that connection's icon resource and account.
 */
package com.draravel.fm.dialog;

import android.content.Context;

import com.draravel.fm.network.NetInfo;

public class NetworkContextMenuDialog extends ContextMenuBaseDialog<NetInfo>{

	public NetworkContextMenuDialog(Context context) {
		super(context);
	}

	@Override
	public void setSelection(NetInfo selection) {
		// The menu header shows the selection's own icon and its account as the name.
		setMenuOwner(new MenuOwner<NetInfo>(selection) {
			
			@Override
			public int getIcon() {
				return item.getIconRes();
			}
			
			@Override
			public String getName() {
				return item.account;
			}
		});
	}

}
