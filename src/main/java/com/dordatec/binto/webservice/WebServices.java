package com.dordatec.binto.webservice;

import android.net.Uri;
import android.util.Log;

import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.objects.BintoMessage;
import com.dordatec.binto.objects.BintoPhoto;
import com.dordatec.binto.objects.BintoUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds methods for retrieving and posting data to the server.
 *
 */
public class WebServices {
    private static final String TAG = "WebServices";

    /**
     * Executes an HTTP request.
     *
     * @param url      request url.
     * @param fields   form fields to submit.
     * @return response in json object form, may be null if failed to retrieve data from the server.
     */
    private static JSONObject executeRequest(String url, HashMap<String, String> fields) {
        // The initial capacity of 2 is only a sizing hint; the list grows to hold every field.
        List<NameValuePair> values = new ArrayList<NameValuePair>(2);
        // HashMap iteration order is unspecified, so the order of form fields in the body is not
        // the order they were put in.
        for (String pair : fields.keySet()) {
            values.add(new BasicNameValuePair(pair, fields.get(pair)));
        }

        // A new client is created per call and never shut down, so no connection or cookie state
        // carries over between requests.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        JSONObject resp;
        try {
            // Fields are URL-encoded as UTF-8 so non-ASCII display names and message text reach
            // the server intact.
            httppost.setEntity(new UrlEncodedFormEntity(values, HTTP.UTF_8));
            Log.d(TAG, "Posting data to " + url);
            HttpResponse response = httpclient.execute(httppost);
            
            // Only status 200 is read as JSON; any other status, including other 2xx codes, gives
            // null and the body is not consumed.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	String json = convertStreamToString(response.getEntity().getContent());
            	Log.d(TAG, "Response = " + json);
            	resp = new JSONObject(json);
            }
            else {
            	Log.d(TAG, "Status code = " + response.getStatusLine().getStatusCode());
            	resp = null;
            }                

        }
        catch (Exception e) {
            Log.e(TAG, "Failed to execute http request");
            resp = null;
        }
        
        return resp;
    }
    
    
    /**
     * Executes an HTTP request. This method differs from the previous one by the fact that it supports posting files.
     *
     * @param url      request url.
     * @param fields   regular form fields to submit.
     * @param postedFileDescriptor file to post
     * @return response in json object form, may be null if failed to retrieve data from the server.
     */
    private static JSONObject executeRequest(String url, HashMap<String, String> fields, PostedFileDescriptor postedFileDescriptor) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        MultipartEntity  multipartEntity = new MultipartEntity();

        JSONObject resp;
        try {
        	multipartEntity.addPart(postedFileDescriptor.getParameterName(), postedFileDescriptor.getFileBody());
        	
        	for(String field : fields.keySet()) {
        		// StringBody is built without a charset argument, so text fields use the library's
        		// default charset rather than the explicit UTF-8 of the form-encoded request.
        		multipartEntity.addPart(field, new StringBody(fields.get(field)));
        	}
        	
        	httppost.setEntity(multipartEntity);
            Log.d(TAG, "Posting data to " + url);
            HttpResponse response = httpclient.execute(httppost);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	String jason_str =  convertStreamToString(response.getEntity().getContent());
            	Log.d(TAG, "Response = " + jason_str);
            	resp = new JSONObject(jason_str);
            }
            else {
            	Log.d(TAG, "Status code = " + response.getStatusLine().getStatusCode());
            	resp = null;
            }                

        }
        catch (Exception e) {
            Log.e(TAG, "Failed to execute http request");
            resp = null;
        }

        return resp;
    }

    
    /**
     * This function converts into a string all content available.
     * @param is InputStream instance.
     * @return All content, in string form.
     */
    private static String convertStreamToString(java.io.InputStream is) {
        // The reader uses the platform default charset, not one taken from the response headers.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Operations on user service.
     */
    public static class Users {

        /**
         * Updates display name value.
         *
         * @param uuid         unique identifier for this user.
         * @param display_name new display name to set.
         * @return WebServiceResponse object containing error value (some error value if operation failed or
         * ErrorCode instance with error code NONE if operation succeeded).
         */
        public static WebServiceResponse<Void> updateDisplayName(String uuid, String display_name) {
            HashMap<String, String> fields = new HashMap<String, String>();
            // The server expects the user identifier under the field name "udid", even though the
            // parameter is named uuid.
            fields.put("udid", uuid);
            fields.put("display_name", display_name);

            // Returns CONNECTION_ERROR when no JSON came back, otherwise the error code parsed
            // from the "error" object of the response.
            WebServiceResponse<Void> response = null;
            JSONObject json = executeRequest(WebserviceUrl.UPDATE_NAME, fields);
            if (json == null) {
                // Failed to execute http request
                response = new WebServiceResponse<Void>(ErrorCode.CONNECTION_ERROR, null);
            }
            else {
                ErrorCode error = WebServiceResponse.getErrorCode(json);
                response = new WebServiceResponse<Void>(error, null);
            }

            return response;
        }

        /**
         * Updates C2DM token value.
         *
         * @param uuid         unique identifier for this user.
         * @param c2dm_token new C2DM token to set.
         * @return WebServiceResponse object containing error value (some error value if operation failed or
         * ErrorCode instance with error code NONE if operation succeeded).
         */
        public static WebServiceResponse<Void> updateDeviceToken(String uuid, String c2dm_token) {
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("udid", uuid);
            fields.put("device_token", c2dm_token);
            // The platform field is sent as the fixed value "2".
            fields.put("platform", "2");

            WebServiceResponse<Void> response = null;
            // Posts to the same UPDATE_NAME address as updateDisplayName, with device_token and
            // platform fields instead of display_name.
            JSONObject json = executeRequest(WebserviceUrl.UPDATE_NAME, fields);
            if (json == null) {
                // Failed to execute http request
                response = new WebServiceResponse<Void>(ErrorCode.CONNECTION_ERROR, null);
            }
            else {
                ErrorCode error = WebServiceResponse.getErrorCode(json);
                response = new WebServiceResponse<Void>(error, null);
            }

            return response;
        }
        
       
        /**
         * Updates profile image.
         *
         * @param uuid     unique identifier for this user.
         * @param profile_image profile image file
         * @return WebServiceResponse object containing error value (some error value if operation failed or
         * ErrorCode instance with error code NONE if operation succeeded).
         */
        public static WebServiceResponse<Void> updateProfileImage(String uuid, File profile_image) {

            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("udid", uuid);
            // The server expects the file under the part name "profile_image".
            PostedFileDescriptor postedFileDescriptor = new PostedFileDescriptor("profile_image", profile_image);
           
            
            WebServiceResponse<Void> response = null;
            JSONObject json = executeRequest(WebserviceUrl.UPDATE_IMAGE, fields, postedFileDescriptor);
            if (json == null) {
                // Failed to execute http request
                response = new WebServiceResponse<Void>(ErrorCode.CONNECTION_ERROR, null);
            }
            else {
                ErrorCode error = WebServiceResponse.getErrorCode(json);
                response = new WebServiceResponse<Void>(error, null);
            }

            return response;
        }
    }


    /**
     * Access to services regarding groups.
     */
    public static class Groups {

        /**
         * Creates a group on server.
         *
         * @param owner             unique identifier of the user owning this group.
         * @param description       desired group description.
         * @param messagesEnabled   whether members belonging to the created group can post messages.
         * @param photosEnabled     whether members belonging to the created group can post photos.
         * @param locationsEnabled  whether members belonging to the created group can post locations.
         * @return WebServiceResponse object of BintoGroup instance containing data about the created group, or null
         * if group couldn't be created, along with error value.
         */
        public static WebServiceResponse<BintoGroup> create(String owner, String description,
                                                            boolean messagesEnabled, boolean photosEnabled,
                                                            boolean locationsEnabled) {

            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("udid", owner);
            fields.put("description", description);
            // Booleans are sent as "1" or "0", the same encoding that join reads back from the
            // server.
            fields.put("messages", (messagesEnabled ? "1" : "0"));
            fields.put("photos", (photosEnabled ? "1" : "0"));
            fields.put("location", (locationsEnabled ? "1" : "0"));

            WebServiceResponse<BintoGroup> response = null;
            JSONObject json = executeRequest(WebserviceUrl.CREATE_GROUP, fields);
            if (json == null) {
                // Failed to execute http request
            	response = new WebServiceResponse<BintoGroup>(ErrorCode.CONNECTION_ERROR, null);
            }
            else {
            	
            	BintoGroup group = null;
                ErrorCode error = null;
                
            	error = WebServiceResponse.getErrorCode(json);                
            	// The group is parsed only when the server reports no error; otherwise the
            	// response carries the server's error and a null group.
            	if (error.getCode() == ErrorCode.NONE) {
                	try {                		
                		// Description and the three enabled flags come from the arguments, not the
                		// response; only the id and the server settings are read from the "group"
                		// object.
                		JSONObject jsonGroup = json.getJSONObject("group");
                		group = new BintoGroup();
                		// Numeric values arrive as JSON strings and are parsed with
                		// Integer.parseInt, so a missing key or non-numeric text lands in the
                		// catch below.
                		group.setId(Integer.parseInt(jsonGroup.getString("uid")));
                		group.setDescription(description);
                		group.setMessagesEnabled(messagesEnabled);
                		group.setPhotosEnabled(photosEnabled);
                		group.setLocationEnabled(locationsEnabled);
                        group.setServerKeepAliveInterval(Integer.parseInt(jsonGroup.getString("serverKeepAliveInterval")));
                        group.setMaxLocationIntervalSecs(Integer.parseInt(jsonGroup.getString("maxLocationIntervalSecs")));
                        group.setServerPort(Integer.parseInt(jsonGroup.getString("serverPort")));
                        group.setUserId(Integer.parseInt(jsonGroup.getString("userId")));
                        group.setServerUrl(jsonGroup.getString("serverUrl"));
                	
                	}
                	catch (Exception e) {
                		// Any parse failure replaces a NONE code with UNKOWN_ERROR and leaves
                		// group null if it failed before construction, or partly filled otherwise.
                		// The partly filled object is still returned alongside the error.
                		error = ErrorCode.UNKOWN_ERROR;
                	}
                }
                response = new WebServiceResponse<BintoGroup>(error, group);
            }

            return response;
        }

        /**
         * Joins a group on server.
         *
         * @param uuid              unique identifier of the user joining this group.
         * @param group_id          group identifier.
         * @return WebServiceResponse object of BintoGroup instance containing data about the joined group, or null
         * if group couldn't be joined, along with error value.
         */
        public static WebServiceResponse<BintoGroup> join(String uuid, int group_id) {
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("udid", uuid);
            fields.put("group_uid", Integer.toString(group_id));

            WebServiceResponse<BintoGroup> response = null;
            JSONObject json = executeRequest(WebserviceUrl.JOIN_GROUP, fields);
            if (json == null) {
                // Failed to execute http request
            	response = new WebServiceResponse<BintoGroup>(ErrorCode.CONNECTION_ERROR, null);
            }
            else {
            	BintoGroup group = null;
                ErrorCode error = null;

                error = WebServiceResponse.getErrorCode(json);                
            	if (error.getCode() == ErrorCode.NONE) {
                	try {                		
                        JSONObject jsonGroup = json.getJSONObject("group");
						group = new BintoGroup();
						group.setId(Integer.parseInt(jsonGroup.getString("uid")));
						// The description is URL-decoded here, while create sends it and stores it
						// without any encoding.
						group.setDescription((Uri.decode(jsonGroup.getString("description"))));
						// Each flag is true only when the value is "1"; any other string,
						// including "true", gives false.
						group.setMessagesEnabled((jsonGroup.getString("messagesEnabled").equalsIgnoreCase("1") ? true : false));
						group.setPhotosEnabled((jsonGroup.getString("photosEnabled").equalsIgnoreCase("1") ? true : false));
						group.setLocationEnabled((jsonGroup.getString("locationEnabled").equalsIgnoreCase("1") ? true : false));
						group.setServerKeepAliveInterval(Integer.parseInt(jsonGroup.getString("serverKeepAliveInterval")));
						group.setMaxLocationIntervalSecs(Integer.parseInt(jsonGroup.getString("maxLocationIntervalSecs")));
						group.setServerPort(Integer.parseInt(jsonGroup.getString("serverPort")));
						group.setUserId(Integer.parseInt(jsonGroup.getString("userId")));
						group.setServerUrl(jsonGroup.getString("serverUrl"));
										
                	}
                	catch (Exception e) {
                		// As in create, a failed parse is reported as UNKOWN_ERROR together with
                		// whatever group object existed at that point.
                		error = ErrorCode.UNKOWN_ERROR;
                	}
                }
                response = new WebServiceResponse<BintoGroup>(error, group);
            }

            return response;
        }

        /**
         * Leaves a group on server.
         *
         * @param uuid              unique identifier of the user leaving this group.
         * @param group_id          group identifier.
         * @return WebServiceResponse object containing error value (ErrorCode instance with error code
         * NONE if operation succeeded or some error value if operation failed).
         */
        public static WebServiceResponse<Void> leave(String uuid, int group_id) {
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("udid", uuid);
            fields.put("group_uid", Integer.toString(group_id));

            WebServiceResponse<Void> response = null;
            JSONObject json = executeRequest(WebserviceUrl.LEAVE_GROUP, fields);
            if (json == null) {
                // Failed to execute http request
            	response = new WebServiceResponse<Void>(ErrorCode.CONNECTION_ERROR, null);
            }
            else {
                ErrorCode error = WebServiceResponse.getErrorCode(json);
                response = new WebServiceResponse<Void>(error, null);
            }

            return response;
        }

        public static class Get {

        	/**
        	 * Retrieves a list of all users of the same group.
        	 * @param uuid              unique identifier posting client.
        	 * @param group_id          group identifier.
        	 * @return WebServiceResponse object of List<BintoUser> instance containing all users from the same 
        	 * group when operation succeeded or null when failed, along with error value.
        	 */
            public static WebServiceResponse<Iterable<BintoUser>> users(String uuid, int group_id) {
            	 HashMap<String, String> fields = new HashMap<String, String>();
                 fields.put("udid", uuid);
                 fields.put("group_uid", Integer.toString(group_id));
                 // all_time is always "1"; this method offers no way to ask for a narrower range.
                 fields.put("all_time", "1");

                 WebServiceResponse<Iterable<BintoUser>> response = null;
                 JSONObject json = executeRequest(WebserviceUrl.GET_USERS, fields);
                 if (json == null) {
                     // Failed to execute http request
                	 response = new WebServiceResponse<Iterable<BintoUser>>(ErrorCode.CONNECTION_ERROR, null);
                 }
                 else {
                	 BintoUser user = null;
                     ErrorCode error = null;
                     
                	 error = WebServiceResponse.getErrorCode(json);                
                	 // A server error returns a null list; an empty "users" array gives an empty,
                	 // non-null list.
                	 if (error.getCode() == ErrorCode.NONE) {
                		    List<BintoUser> users = null;
	                     	try {
	                     		users = new ArrayList<BintoUser>();
	                     		
	                     		JSONArray jsonusers = json.getJSONArray("users");                    		
	                     		for (int i = 0 ; i < jsonusers.length(); i++ ) {
	                     			// Each user is built from its own JSON object, so a malformed
	                     			// entry's JSONException aborts the whole list.
	                     			user = new BintoUser(jsonusers.getJSONObject(i));
	                     			users.add(user);
	                     		}
	                     		
	                     		response = new WebServiceResponse<Iterable<BintoUser>>(error, users);	                     
	                     	}
	                     	catch (JSONException jsone) {
	                     		Log.e(TAG, "Failed to parse json array", jsone);
	                     		response = new WebServiceResponse<Iterable<BintoUser>>(error, null);
	                     	}
                     	}
	                	else {
	                		// Server returned an error
	                		response = new WebServiceResponse<Iterable<BintoUser>>(error, null);
	                	}
                 }

                 return response;
            }

            /**
             * Retrieve photos of a certain group.
             *
             * @param uuid              unique identifier posting client.
             * @param group_id          group identifier.
             * @param photo_id          identifier of oldest photo that should be retrieved. If this argument is null, then
             *                          all photos are retrieved, if not, then all photos, starting from photo_id to current time.
             * @return WebServiceResponse object of List<BintoPhoto> containing all group photos when operation succeeded
             * or null when failed, along with error value.
             */
            public static WebServiceResponse<Iterable<BintoPhoto>> photos(String uuid, int group_id,
                                                                          Integer photo_id) {

                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("udid", uuid);
                fields.put("group_uid", Integer.toString(group_id));
                // Omitting photo_id asks for every photo; sending it limits the result to photos
                // from that id onward.
                if (photo_id != null)
                    fields.put("photo_id", Integer.toString(photo_id));

                WebServiceResponse<Iterable<BintoPhoto>> response = null;
                JSONObject json = executeRequest(WebserviceUrl.GET_PHOTOS, fields);
                if (json == null) {
                    // Failed to execute http request
                	response = new WebServiceResponse<Iterable<BintoPhoto>>(ErrorCode.CONNECTION_ERROR, null);
                }
                else {
                	BintoPhoto photo = null;
                    ErrorCode error = null;

                	error = WebServiceResponse.getErrorCode(json);                
                	if (error.getCode() == ErrorCode.NONE) {
                		List<BintoPhoto> photos = null;
	                    try {
	                    	photos = new ArrayList<BintoPhoto>();
	                    	
	                    	// A missing "photos" key is handled like a parse failure: a NONE code
	                    	// with a null list.
	                    	JSONArray jsonphotos = json.getJSONArray("photos");
	                    	for (int i = 0 ; i < jsonphotos.length(); i++ ) {
                     			photo = new BintoPhoto(jsonphotos.getJSONObject(i));
                     			photos.add(photo);
                     		}
	                    	response = new WebServiceResponse<Iterable<BintoPhoto>>(error, photos);	                     
	                    }
	                    catch (JSONException jsone) {
	                    	Log.e(TAG, "Failed to parse json array", jsone);
	                    	response = new WebServiceResponse<Iterable<BintoPhoto>>(error, null);
	                    }
	                }
                	else {
                		// Server returned an error
                		response = new WebServiceResponse<Iterable<BintoPhoto>>(error, null);
                	}
                }

                return response;
            }


            /**
             * Retrieve messages of a certain group.
             *
             * @param uuid              unique identifier posting client.
             * @param group_id          group identifier.
             * @param message_id        identifier of oldest message that should be retrieved. If this value is null, then
             *                          retrieves all messages, if not, then retrieves all messages, starting from some message, to current time.
             * @return WebServiceResponse object List<BintoMessage> containing all group messages when operation succeeded
             * 		   or null when failed, along with error value.
             */
            public static WebServiceResponse<Iterable<BintoMessage>> messages(String uuid, int group_id,
                                                                              Integer message_id) {
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("udid", uuid);
                fields.put("group_uid", Integer.toString(group_id));
                // When message_id is null the field is left out entirely, rather than sent empty,
                // so the server returns all messages.
                if (message_id != null)
                    fields.put("message_id", Integer.toString(message_id));

                WebServiceResponse<Iterable<BintoMessage>> response = null;
                JSONObject json = executeRequest(WebserviceUrl.GET_MESSAGES, fields);
                if (json == null) {
                    // Failed to execute http request
            	    response = new WebServiceResponse<Iterable<BintoMessage>>(ErrorCode.CONNECTION_ERROR, null);
                }
                else {
                    BintoMessage message = null;
                    ErrorCode error = null;

                	error = WebServiceResponse.getErrorCode(json);                
                	if (error.getCode() == ErrorCode.NONE) {
                		List<BintoMessage> messages = null;
	                    try {
	                    	messages = new ArrayList<BintoMessage>();
	                    	
	                    	JSONArray jsonmessages = json.getJSONArray("messages");
	                    	for (int i = 0 ; i < jsonmessages.length(); i++ ) {
                     			message= new BintoMessage(jsonmessages.getJSONObject(i));
                     			messages.add(message);
                     		}
	                    	response = new WebServiceResponse<Iterable<BintoMessage>>(error, messages);	                     
	                    }
	                    catch (JSONException jsone) {
	                    	Log.e(TAG, "Failed to parse json array", jsone);
	                    	response = new WebServiceResponse<Iterable<BintoMessage>>(error, null);
	                    }
	                }
                	else {
                		// Server returned an error
                		response = new WebServiceResponse<Iterable<BintoMessage>>(error, null);
                	}
                }

                return response;
            }
        }


        public static class Add {

            /**
             * Post text message on server.
             *
             * @param uuid              unique identifier posting client.
             * @param group_id          group identifier.
             * @param message           message text.
             * @return WebServiceResponse object containing error value (ErrorCode instance with error code
             * NONE if operation succeeded or some error value if operation failed).
             */
            public static WebServiceResponse<Void> message(String uuid, int group_id, String message) {
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("udid", uuid);
                fields.put("group_uid", Integer.toString(group_id));
                fields.put("text", message);

                WebServiceResponse<Void> response = null;
                JSONObject json = executeRequest(WebserviceUrl.ADD_MESSAGE, fields);
                if (json == null) {
                    // Failed to execute http request
                    response = new WebServiceResponse<Void>(ErrorCode.CONNECTION_ERROR, null);
                }
                else {
                    ErrorCode error = WebServiceResponse.getErrorCode(json);
                    response = new WebServiceResponse<Void>(error, null);
                }

                return response;
            }

            /**
             * Posts photo on server.
             *
             * @param uuid              unique identifier posting client.
             * @param group_id          group identifier.
             * @param photo             photo file.
             * @return WebServiceResponse object containing error value (ErrorCode instance with error code
             * NONE if operation succeeded or some error value if operation failed).
             */
            public static WebServiceResponse<Void> photo(String uuid, int group_id, File photo) {
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("udid", uuid);
                fields.put("group_uid", Integer.toString(group_id));
                // The server expects the photo under the part name "photo".
                PostedFileDescriptor postedFileDescriptor = new PostedFileDescriptor("photo", photo);
              
                WebServiceResponse<Void> response = null;                
                JSONObject json = executeRequest(WebserviceUrl.ADD_PHOTO, fields, postedFileDescriptor);
                if (json == null) {
                    // Failed to execute http request
                    response = new WebServiceResponse<Void>(ErrorCode.CONNECTION_ERROR, null);
                }
                else {
                    ErrorCode error = WebServiceResponse.getErrorCode(json);
                    response = new WebServiceResponse<Void>(error, null);
                }

                return response;
            }

            /**
             * Post location information on server.
             *
             * @param uuid              unique identifier posting client.
             * @param group_id          group identifier.
             * @param latitude			latitude.
             * @param longitude			longitude.            
             * @return WebServiceResponse object containing error value (ErrorCode instance with error code
             * NONE if operation succeeded or some error value if operation failed).
             */
            public static WebServiceResponse<Void> location(String uuid, int group_id,  Double latitude, Double longitude) {
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("udid", uuid);
                fields.put("group_uid", Integer.toString(group_id));
                // Unboxes the Double arguments, so a null latitude or longitude throws a
                // NullPointerException before any request is made.
                fields.put("lat", Double.toString(latitude));
                fields.put("long", Double.toString(longitude));
                // last is always "1".
                fields.put("last", "1");

                WebServiceResponse<Void> response = null;
                JSONObject json = executeRequest(WebserviceUrl.ADD_LOCATION, fields);
                if (json == null) {
                    // Failed to execute http request
                	response = new WebServiceResponse<Void>(ErrorCode.CONNECTION_ERROR, null);
                }
                else {
                    ErrorCode error = WebServiceResponse.getErrorCode(json);
                    response = new WebServiceResponse<Void>(error, null);
                }

                return response;
            }
        }
    }
}
