package com.dordatec.binto.webservice;

/**
 * Contains URL fields for all web service functionality.
 *
 */
public class WebserviceUrl {
    /**
     * Every endpoint below is built by appending a path to this base, so changing it moves all
     * services together. The system property "binto.api.url" points it at another server.
     */
    public static final String URL_API			=	System.getProperty("binto.api.url", "https://api.service.example");
    public static final String CREATE_GROUP		= URL_API + "/group/create";
    public static final String JOIN_GROUP		= URL_API + "/group/join";
    public static final String LEAVE_GROUP		= URL_API + "/group/leave";
    /**
     * Path segments are case-sensitive on most servers; this one is capitalised unlike the other
     * get paths.
     */
    public static final String GET_MESSAGES		= URL_API + "/group/get/Messages";
    public static final String GET_PHOTOS		= URL_API + "/group/get/photos";
    public static final String GET_USERS		= URL_API + "/group/get/users";
    public static final String ADD_MESSAGE		= URL_API + "/group/add/message";
    public static final String ADD_PHOTO		= URL_API + "/group/add/photo";
    public static final String ADD_LOCATION		= URL_API + "/group/add/location";
    public static final String UPDATE_NAME		= URL_API + "/user/update/display-name";
    public static final String UPDATE_IMAGE		= URL_API + "/user/update/profile-image";
}
