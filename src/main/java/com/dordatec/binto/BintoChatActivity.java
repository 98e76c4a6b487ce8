/*
 * Shows the group chat from the local message cache, refreshes it when socket broadcasts report
 * new messages or member changes, and posts new text through a background task. onCreate binds
 * views through initParams, which builds the list once, then registers one receiver for five
 * message types; onDestroy unregisters it. Pulling the list down runs a task that fetches messages
 * older than the oldest cached one, stores them, then requeries and scrolls by the number of rows
 * added. The share button is visible only while the input has focus.
 */
package com.dordatec.binto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dordatec.binto.activities.BaseActivity;
import com.dordatec.binto.adapters.MessagesAdapter;
import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.objects.BintoMessage;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.services.SocketExtras;
import com.dordatec.binto.tasks.PostMessageTask;
import com.dordatec.binto.utils.Analytics;
import com.dordatec.binto.utils.SoftKeyboard;
import com.dordatec.binto.utils.TeleManager;
import com.dordatec.binto.views.PullToRefreshBase;
import com.dordatec.binto.views.PullToRefreshListView;
import com.dordatec.binto.webservice.ErrorCode;
import com.dordatec.binto.webservice.WebServiceResponse;
import com.dordatec.binto.webservice.WebServices;

public class BintoChatActivity extends BaseActivity {
	
	public static final String TAG = "BintoChatActivity";
	private PullToRefreshListView list;
	private EditText input;
	private ProgressBar progressbar;
	
	private View btnShare;
	
	private BroadcastReceiver socketMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// chat or member update arrived, refresh the list.
			populateMessagesListView();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		initParams();
		LocalBroadcastManager.getInstance(this).registerReceiver(socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_NEW_USER));
		LocalBroadcastManager.getInstance(this).registerReceiver(socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_REMOVE_USER));
		LocalBroadcastManager.getInstance(this).registerReceiver(socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_MESSAGE));
		LocalBroadcastManager.getInstance(this).registerReceiver(socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_USER_DISPLAY_NAME_CHANGED));
		LocalBroadcastManager.getInstance(this).registerReceiver(socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_USER_PROFILE_IMAGE_CHANGED));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(socketMessageReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The tab is stored so the close event can report which tab was showing.
		Settings.setActiveTab(getApplicationContext(), BintoTab.Chat);
		Analytics.trackPageView(this, Analytics.Pages.CHAT);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		input.clearFocus();
		return super.onKeyDown(keyCode, event);
	}
	
	private PullToRefreshBase.OnRefreshListener getOlderMessages = new PullToRefreshBase.OnRefreshListener() {
		@Override
		public void onRefresh() {
			Analytics.trackUIEvent(getApplicationContext(), "MoreChatMessagesRequested", Analytics.Pages.CHAT);
			new LoadOlderMessagesTask().execute();
		}
	};
		
	private View.OnFocusChangeListener onFocusChaned = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				btnShare.setVisibility(View.VISIBLE);
			} else {
				btnShare.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * The fetch and cache writes run off the UI thread; onPostExecute then works on the cursor and
	 * list on the UI thread.
	 */
	class LoadOlderMessagesTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			BintoCacheRepository repo = new BintoCacheRepository(getApplicationContext());
			// The device IMEI identifies the caller to the web service.
			String iemi = TeleManager.getInstance(getApplicationContext()).getDeviceIMEI();
			// The oldest cached message id is the paging anchor, so each pull asks for messages
			// before what is already stored.
			int messageId = repo.getOldestMessageId();
			
			WebServiceResponse<Iterable<BintoMessage>> response = WebServices.Groups.Get.messages(iemi, group.getId(), messageId);
			// On failure nothing is saved and only a log entry is written; onPostExecute still
			// runs, so the refresh indicator is cleared in both cases.
			if (response.getErrorCode().getCode() == ErrorCode.NONE) {
				// save messages to local cache
				for (BintoMessage message : response.getResponse() ) {
					repo.saveMessage(message);
				}
			} else {
				Log.e(TAG, "Failed to load old messages - " + response.getErrorCode().getMessage());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Counting rows before and after the requery gives how many were added; e.g. 20 rows
			// becoming 35 scrolls the list to index 15.
			int currentCount = managedCursor.getCount();
			managedCursor.requery();
			int newCount = managedCursor.getCount();
			list.onRefreshComplete();
			list.scrollToIndex(newCount - currentCount);
		}
	};
	
	
	@Override
	protected void initParams() {
		super.initParams();
		list = (PullToRefreshListView) findViewById(R.id.chat_listview);
		input = (EditText) findViewById(R.id.chat_edittext);
		// Pulling the list down triggers getOlderMessages.
		list.setOnRefreshListener(getOlderMessages);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		btnShare = findViewById(R.id.share);
		
		// The share button's visibility follows the input's focus.
		input.setOnFocusChangeListener(onFocusChaned);
		populateMessagesListView();
	}
	
	/**
	 * The first call creates the messages cursor and adapter; later calls requery the same cursor
	 * in place.
	 */
	private void populateMessagesListView() {
		if (progressbar != null) {
			progressbar.setVisibility(View.INVISIBLE);
		}
		
		if (managedCursor == null) {
			BintoCacheRepository repo = new BintoCacheRepository(getApplicationContext());
			managedCursor = repo.getMessagesCursor();
			MessagesAdapter adapter = new MessagesAdapter(getApplicationContext(), managedCursor);
			list.setAdapter(adapter);
		} else {
			managedCursor.requery();
		}
		
		// With zero rows the bubble is left as it is; with more than one message it is hidden;
		// with exactly one it is shown unless dismissed.
		if (bubble != null && managedCursor.getCount() > 0) {
			if (managedCursor.getCount() > 1) {
				bubble.setVisibility(View.GONE);
			} else if (!bubbleDismissed){
				bubble.setVisibility(View.VISIBLE);	
			}
		}
		
		// Runs after every refresh, including the first one from onCreate, so the last row is in
		// view.
		list.scrollToBottom();
	}
	
	/**
	 * Trimmed text is posted only when non-empty, e.g. "  hi " sends "hi" and "   " sends nothing;
	 * the input is then cleared and unfocused, which hides the share button, and the soft keyboard
	 * is closed.
	 */
	public void onShareClicked(View view) {
		String msg = input.getText().toString().trim();
		if (!TextUtils.isEmpty(msg)) {
			new PostMessageTask(getApplicationContext()).execute(new String[] {msg});
			input.setText("");
			input.clearFocus();
			SoftKeyboard.close(getApplicationContext(), input.getWindowToken());
		}
	}
}
