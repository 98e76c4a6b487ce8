/*
 * On a background thread, posts the first string passed to execute as a message to the active
 * group through WebServices.Groups.Add.message. It returns no result.
 */
package com.dordatec.binto.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.utils.TeleManager;
import com.dordatec.binto.webservice.WebServices;

public class PostMessageTask extends AsyncTask<String, Void, Void> {
    
	private Context context;

	public PostMessageTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(String... params) {
		// With no arguments, nothing is sent. Arguments after the first are ignored.
		if(params.length > 0) {
			BintoGroup group = BintoGroup.getActiveGroup(context);
			String iemi = TeleManager.getInstance(context).getDeviceIMEI();
			String message = params[0];
			
			WebServices.Groups.Add.message(iemi, group.getId(), message);
		}
		
		return null;
	}
	
}
