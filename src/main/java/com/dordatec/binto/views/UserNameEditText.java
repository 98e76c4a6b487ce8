/*
 * An edit field pre-filled with the stored username if one is set, otherwise the part before "@"
 * of the first Google account's name, and otherwise "Guest".
 */
package com.dordatec.binto.views;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dordatec.binto.preferences.Settings;

public class UserNameEditText extends EditText{

	public UserNameEditText(Context context, AttributeSet set) {
		super(context, set);
		
		context.getSharedPreferences(Settings.PREFERENCES,Context.MODE_PRIVATE);
		String usernamepref = Settings.getUsername(context);
		
		if(!TextUtils.isEmpty(usernamepref)){
			setText(usernamepref);	
			}
		else setText(getUserDefaultName());
	}


	protected String getUserDefaultName(){
		AccountManager manager = AccountManager.get(getContext());
		Account[] accounts = manager.getAccountsByType("com.google");
		
		if (accounts.length > 0){
			return accounts[0].name.split("@")[0];
		}else{
			return "Guest";
		}
	}
	

	
}
