package com.dordatec.binto.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.dordatec.binto.R;
import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.objects.BintoMessage;
import com.dordatec.binto.objects.BintoPhoto;
import com.dordatec.binto.objects.BintoUser;
import com.dordatec.binto.utils.TeleManager;
import com.dordatec.binto.webservice.ErrorCode;
import com.dordatec.binto.webservice.WebServiceResponse;
import com.dordatec.binto.webservice.WebServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a socket connection to the active group's server, hands each incoming JSON line to
 * SocketMessagesProcessor, and refills the local cache from the web service on start.
 */
public class SocketService extends Service {

	private static final String TAG = "SocketService";
	
	private static final int BACKGROUND_DURATION_THRESHOLD = 10*60*1000;

	private boolean reconnect;
	private volatile boolean destroyed;
	private Socket socket;
	private SocketProcessor socketProcessor;
	private Thread socketThread;

	private BintoGroup group;

	private BackgroundLocationListener locationListener;

	private Runnable serviceStartImpl = new Runnable() {
		@Override
		public void run() {
			connectToServer();
		}
	};
	
	private Runnable firstLoadPoll = new Runnable() {
		@Override
		public void run() {
			String iemi = TeleManager.getInstance(getApplicationContext()).getDeviceIMEI();
			BintoCacheRepository cache = new BintoCacheRepository(getApplicationContext());
			
			//Refresh participants
			WebServiceResponse<Iterable<BintoUser>> getUsersResponse = WebServices.Groups.Get.users(iemi, group.getId());
			if(getUsersResponse.getErrorCode().getCode() == ErrorCode.NONE) {
				for(BintoUser user : getUsersResponse.getResponse()) {
					cache.saveUser(user);
				}
			}
			// Each broadcast is sent even when the web call failed, so listeners reload whatever
			// the cache holds.
			broadcast(SocketExtras.MESSAGE_NEW_USER);
			
			//Refresh messages
			Date lastMessageTime = null;
			WebServiceResponse<Iterable<BintoMessage>> getMessagesResponse = WebServices.Groups.Get.messages(iemi, group.getId(), null);
			if(getMessagesResponse.getErrorCode().getCode() == ErrorCode.NONE) {
				for(BintoMessage message : getMessagesResponse.getResponse()){
					cache.saveMessage(message);
					
					// Tracks the newest message time, which becomes the time of the system welcome
					// message; it stays null when no messages came back.
					if(lastMessageTime == null) {
						lastMessageTime = message.getTime();
					} else if(lastMessageTime.before(message.getTime())) {
						lastMessageTime = message.getTime();
					}
				}
			}
			
			String message = group.getDescription();
			if(TextUtils.isEmpty(message)){
				message = getString(R.string.chat_system_defaultwelcome);
			}
			cache.systemChatMessage(lastMessageTime, message);
			
			broadcast(SocketExtras.MESSAGE_MESSAGE);
			
			//Refresh photos
			WebServiceResponse<Iterable<BintoPhoto>> getPhotosResponse = WebServices.Groups.Get.photos(iemi, group.getId(), null);
			if(getPhotosResponse.getErrorCode().getCode() == ErrorCode.NONE) {
				for(BintoPhoto photo : getPhotosResponse.getResponse()) {
					cache.savePhoto(photo);
				}
			}
			broadcast(SocketExtras.MESSAGE_PHOTO);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		reconnect = false;
	}

	@Override
	public void onStart(Intent intent, int startid)
	{
		super.onStart(intent, startid); 
		group = BintoGroup.getActiveGroup(getApplicationContext());
		// With no active group there is nothing to load or connect to
		if (group == null) {
			Log.d(TAG, "Failed to load group from preferences");
			return;
		}

		if (group.isLocationEnabled()) {
			locationListener = new BackgroundLocationListener(getApplicationContext());
		}
		// The cache refresh and the socket connection run on separate threads and in parallel;
		// neither waits for the other.
		new Thread(firstLoadPoll).start();
		new Thread(serviceStartImpl).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;

		if (socketProcessor != null) {
			// Clearing the flag lets the read loop exit after its current readLine; closing the
			// socket below unblocks that read.
			socketProcessor.setIsRunning(false);
		}

		if (locationListener != null) {
			locationListener.unregisterListener();
			locationListener = null;
		}

		if(socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "Failed to close socket", e);
			}
		}
	}

	private void connectToServer() {
		if(socketThread != null) {
			Log.d(TAG, "The socket thread is already running. Thread state=" + socketThread.getState());
			socketThread.interrupt();
		}

		// A processor that has stopped running means the service is being shut down, so stopSelf
		// is called before reconnecting.
		if(socketProcessor != null && !socketProcessor.isRunning) {
			Log.d(TAG, "Stop the service");
			stopSelf();
		}

		if(group != null) {
			try {
				String serverUrl = group.getServerUrl();
				int serverPort = group.getServerPort();

				Log.d(TAG, "Conecting to " + serverUrl + ":" + serverPort);

				//FIXME: Make sure to catch runtime network exceptions
				socket = new Socket(serverUrl, serverPort);
			} catch (UnknownHostException e) {
				Log.e(TAG, "Failed to connect to server", e);
			} catch (IOException e) {
				Log.e(TAG, "Unknown I/O problem", e);
			}

			if(socket != null) {
				if(socketProcessor != null) {
					socketProcessor.setIsRunning(false);
				}

				socketProcessor = new SocketProcessor();
				socketThread = new Thread(socketProcessor);
				socketThread.start();
			} else {
				// When the socket could not be opened, this waits 10 seconds on the calling thread
				// and then tries again on a new thread, until the service is destroyed.
				reconnectToServer(10);
			}
		} else {
			Log.d(TAG, "Failed to load group from preferences");
		}
	}

	private void reconnectToServer(int delayInSeconds) {
		Log.d(TAG, "Reconnecting in " + delayInSeconds + " seconds");
		// Seconds are converted with int arithmetic before widening to long.
		long  delayInMillis = delayInSeconds * 1000;
		try {
			Thread.sleep(delayInMillis);
		} catch (InterruptedException e) {
			// Interrupted by a connectToServer that is already connecting again
			e.printStackTrace();
			return;
		}
		// A thread of its own keeps retries off this thread's stack, and off the socket thread
		// that connectToServer interrupts.
		if (!destroyed) {
			new Thread(serviceStartImpl).start();
		}
	}

	private class SocketProcessor implements Runnable {

		private volatile boolean isRunning = true;
		private PrintWriter out = null;
		private BufferedReader in = null;

		@Override
		public void run() {
			try {
				Log.d(TAG, "Socket thread started");
				//FIXME: Make sure to catch runtime network exceptions
				out = new PrintWriter(socket.getOutputStream(), true);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				//Send initial token
				out.println(group.getId() + "\r\n");

				String stringMessage;

				while(isRunning) {
					//FIXME: Make sure to catch runtime network exceptions
					try {
						// readLine returns null at end of stream, when the server has closed the
						// connection.
						stringMessage = in.readLine();
						if (stringMessage == null) {
							throw new IOException("Connection closed by the server");
						}

						if(!TextUtils.isEmpty(stringMessage)) {
							Log.d(TAG, "Incoming socket data = " + stringMessage);

							JSONObject jsonMessage = new JSONObject(stringMessage);
							JSONObject event = jsonMessage.getJSONObject("event");

							SocketMessagesProcessor smp = new SocketMessagesProcessor(getApplicationContext());
							smp.process(event);
						}
					} catch (IOException e) {
						// The connection is lost; onDestroy closing it is no reason to reconnect
						reconnect = isRunning;
						break;
					} catch (JSONException e) {
						Log.e(TAG, "Failed to parse json object", e);
					}
				}

			} catch (IOException e) {
				Log.e(TAG, "Generic I/O Exception", e);
				reconnect = true;
			}
			
			Log.d(TAG, "Socket thread stopped");
			// An I/O failure while opening the streams, or a lost connection, sets reconnect; a
			// normal stop through setIsRunning(false) ends the thread without reconnecting.
			if (reconnect) {
				reconnectToServer(10);
			}
		}

		/**
		 * Called from other threads to stop the read loop.
		 */
		public void setIsRunning(boolean isRunning) {
			this.isRunning = isRunning;
		}
	}
	
	private void broadcast(String info) {
		Intent intent = new Intent(info);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
}
