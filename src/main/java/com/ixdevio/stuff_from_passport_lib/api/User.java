/*
 * Holds one user's profile, filled from JSON responses. setupUser takes the auth fields (uuid,
 * type, subscriptions, id), either from a raw string wrapped under remote_auth_response or from an
 * object. setOtherInfo and mergeJson then lay profile text, counts and community over the current
 * values. Once a user name or uuid is known, mergeJson also creates, once each, the PageableList
 * paths for followers and followed users. The follow and layout counters can later be adjusted
 * locally without another fetch.
 */
package com.ixdevio.stuff_from_passport_lib.api;

import android.net.Uri;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixdevio.model.Community;
import com.ixdevio.stuff_from_passport_lib.model.PageableList;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	/**
	 * Fields start as empty strings or fixed defaults, and getters return these until a setup or
	 * merge call supplies the matching key.
	 */
	private String userUUID = "";
    private String userName = "";
    private String userID = "";
    private String userType = "";
    private String emailAddress = "";
    private String displayName = "";
    private boolean verified = true;
    private List<String> subscriptions = new ArrayList<String>();
    /**
     * Default community 1 stays until a merge sees community_id.
     */
    private int communityId = 1;
    private String communityUserLevel = "";
    private Community community = null;
    private String communityName = "";
    private String webSite = "";
    private String bio = "";
    private String title = "";
    private List<ProfileLink> profileLinks = new ArrayList<ProfileLink>();
    private String picURL = "";
    private String customerName = "";
    private String city = "";
    private int usersFollowedByUser = 0;
    private int usersFollowingUser = 0;
    private int layoutsFollowedByUser = 0;
    /**
     * -999 marks a pod count never received; it stays so until a merged JSON carries pod_count.
     */
    private int numberOfPods = -999;
    /**
     * Both lists stay null until mergeJson sees a non-empty user name (followers) or uuid
     * (followed users), so their getters can return null before that.
     */
    private PageableList usersFollowingThisUser = null;
    private PageableList usersThisUserFollows = null;
    
	public User() {
		Log.d("User constructor", "error");
	}
	
	/**
	 * Acts only when the parsed object has a remote_auth_response key; otherwise the user is left
	 * unchanged. Malformed JSON is printed and swallowed, not thrown.
	 */
	public void setupUser(String jsonString) {
        try {
            JSONObject baseObj = JSONObjectInstrumentation.init(jsonString);
            if(baseObj.has("remote_auth_response")) {
                setupUser(baseObj.getJSONObject("remote_auth_response"));
            }

		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Each getter throws if its key is missing or of the wrong type, and the catch stops at that
     * point, so fields assigned before the failing key keep their new values; e.g. a missing
     * user_type leaves userUUID updated but subscriptions and userID untouched.
     */
    public void setupUser(JSONObject userJSON) {
        try {
            setUserUUID(userJSON.getString("user_uuid"));
            setUserType(userJSON.getString("user_type"));
            // An empty subscriptions array leaves the previous list in place.
            setSubscriptions(userJSON.getJSONArray("subscriptions"));
            setUserID(userJSON.getString("user_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the profile under a top-level user key; a missing key or bad JSON throws
     * JSONException to the caller.
     */
    public void setOtherInfo(String jsonString) throws JSONException {
        setOtherInfo(JSONObjectInstrumentation.init(jsonString).getJSONObject("user"));
    }
	
	public void setOtherInfo(JSONObject userJSON) throws JSONException {
        mergeJson(userJSON);
	}

    public Community getCommunity() {
        return community;
    }

    public String getCommunityName() { return communityName; }
	
	public void mergeJson(JSONObject userJSON) throws JSONException {
        // overwrite any fields that are present in the JSON, keeping current values otherwise
        webSite = JsonUtils.getStringIfExists(userJSON, "website", webSite);
		customerName = JsonUtils.getStringIfExists(userJSON, "customer_name", customerName);
        city = JsonUtils.getStringIfExists(userJSON, "city", city);
        picURL = JsonUtils.getStringIfExists(userJSON, "profile_pic_url", picURL);
        displayName = JsonUtils.getStringIfExists(userJSON, "display_name", displayName);
        title = JsonUtils.getStringIfExists(userJSON, "title", title);
        bio = JsonUtils.getStringIfExists(userJSON, "bio", bio);
        emailAddress = JsonUtils.getStringIfExists(userJSON, "email_address", emailAddress);
        userName = JsonUtils.getStringIfExists(userJSON, "user_name", userName);
        communityId = JsonUtils.getIntIfExists(userJSON, "community_id", communityId);
        communityUserLevel = JsonUtils.getStringIfExists(userJSON, "community_user_level", communityUserLevel);

        // A present community replaces both the Community object and its name; if the object has
        // no name, getString throws after community was already replaced, leaving the old
        // communityName.
        if(userJSON.has("community")) {
            community = new Community(userJSON.getJSONObject("community"));
            communityName = userJSON.getJSONObject("community").getString("name");
        }

        layoutsFollowedByUser = JsonUtils.getIntIfExists(userJSON, "followed_layout_count", layoutsFollowedByUser);
        numberOfPods = JsonUtils.getIntIfExists(userJSON, "pod_count", numberOfPods);
        usersFollowingUser = JsonUtils.getIntIfExists(userJSON, "follower_count", usersFollowingUser);
        usersFollowedByUser = JsonUtils.getIntIfExists(userJSON, "followed_user_count", usersFollowedByUser);
        userUUID = JsonUtils.getStringIfExists(userJSON, "user_uuid", userUUID);
        // Read after user_uuid, so when both keys are present uuid wins; e.g. user_uuid A and uuid
        // B leave userUUID as B.
        userUUID = JsonUtils.getStringIfExists(userJSON, "uuid", userUUID);
        verified = JsonUtils.getBooleanIfExists(userJSON, "email_address_verified", verified);

        // Only a present array is passed on, and an empty one keeps the current links.
        if(userJSON.has("profile_links")) {
            setProfileLinks(userJSON.getJSONArray("profile_links"));
        }

        // Built once only: a later change of userName does not rebuild the path. appendEncodedPath
        // takes the name as already encoded, so for jo the path segments are jo then followers.
        if(!userName.isEmpty() && usersFollowingThisUser == null) {
            Uri.Builder builder = new Uri.Builder();
            builder.appendEncodedPath(userName).appendEncodedPath("followers");
            usersFollowingThisUser = new PageableList(builder.toString());
        }

        // Path segments are followers, get_users_followed_by, then the uuid, built the first time
        // a uuid is known.
        if(!userUUID.isEmpty() && usersThisUserFollows == null) {
            Uri.Builder builder = new Uri.Builder();
            builder.appendEncodedPath("followers").appendEncodedPath("get_users_followed_by").appendEncodedPath(userUUID);
            usersThisUserFollows = new PageableList(builder.toString());
        }
	}
    
    /**
     * Null becomes the empty string, which mergeJson treats as no name when deciding whether to
     * build the followers list.
     */
    public void setUserName(String uName){
        if(uName == null) {
            userName = "";
        } else {
            userName = uName;
        }
    }
    
    public void setUserID(String uID){
        userID = uID;
    }
    
    public void setUserType(String uType){
        userType = uType;
    }
    
    public void setUserUUID(String uUUID){
        userUUID = uUUID;
    }
    
    public void setDisplayName(String uDName){
        displayName = uDName;
    }
    
    public void setVerified(boolean uVerified){
        verified = uVerified;
    }
    
    /**
     * Empty input is ignored, keeping the current list; a non-empty list is stored by reference,
     * so later changes by the caller show through getSubscriptions.
     */
    public void setSubscriptions(List<String> uSubscriptions){
        if(uSubscriptions.size() > 0){
            subscriptions = uSubscriptions;
        }
    }

    /**
     * Empty input keeps the current links; a non-empty list is stored by reference.
     */
    public void setProfileLinks(List<ProfileLink> profileLinks){
        if(profileLinks.size() > 0){
            this.profileLinks = profileLinks;
        }
    }
    
    /**
     * A new list is built only for a non-empty array; each element getString cannot read is logged
     * and skipped, so the list may be shorter than the array.
     */
    public void setSubscriptions(JSONArray uSubscriptions){
        if(uSubscriptions.length() > 0){
            subscriptions = new ArrayList<String>();
            for(int i = 0; i < uSubscriptions.length(); i++){
            	try {
            		subscriptions.add(uSubscriptions.getString(i));
				} catch (Exception e) {
					Log.v("User Subscription Error: ", e.getMessage());
				}
            }
        }
    }

    /**
     * Each entry must be an object with name and url strings; a failing entry is logged and
     * dropped while the rest are kept. An empty array leaves the current links.
     */
    public void setProfileLinks(JSONArray profileLinks){
        if(profileLinks.length() > 0){
            this.profileLinks = new ArrayList<ProfileLink>();
            for(int i = 0; i < profileLinks.length(); i++){
                try {
                    JSONObject obj = profileLinks.getJSONObject(i);
                    ProfileLink pl = new ProfileLink();
                    pl.setName(obj.getString("name"));
                    pl.setUrl(obj.getString("url"));
                    // The UUID is filled from the url value, the same string passed to setUrl.
                    pl.setUUID(obj.getString("url"));
                    this.profileLinks.add(pl);
                } catch (Exception e) {
                    Log.v("Profile Links Error: ", e.getMessage());
                }
            }
        }
    }
    
    public String getUserName(){
        return userName;
    }
    
    public String getUserID(){
        return userID;
    }
    
    public String getUserType(){
        return userType;
    }
    
    public String getUserUUID(){
        return userUUID;
    }
    
    public int getCommunityId() {
    	return communityId;
    }
    
    public String getCommunityUserLevel(){
    	return communityUserLevel;
    }
    
    public String getEmailAddress(){
    	return emailAddress;
    }
    
    public String getDisplayName() {
    	return displayName;
    }
    
    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getSubscriptions(){
        return subscriptions;
    }
    
    public void setWebsite(String url){
        webSite = url;
    }
    
    public String getWebsite(){
        return webSite;
    }
    
    public void setCity(String city){
        if(city == null) {
            this.city = "";
        } else {
            this.city = city;
        }
    }
    
    public String getCity() {
    	return city;
    }
    
    public void setBio(String bio){
        if(bio == null) {
            this.bio = "";
        } else {
            this.bio = bio;
        }
    }
    
    public String getBio(){
        return bio;
    }
    
    public void setCustomer(String customer){
        customerName = customer;
    }
    
    public String getCustomer(){
        return customerName;
    }
    
    public void setPicURL(String url){
        picURL = url;
    }
    
    public String getPicURL(){
        return picURL;
    }
    
    public void setTitle(String title){
        if(title == null) {
            this.title = "";
        } else {
            this.title = title;
        }
    }
    
    public String getTitle() {
    	return this.title;
    }
    
    public boolean getVerified(){
        return true;
    }

    public List<ProfileLink> getProfileLinks(){
        return profileLinks;
    }

    public int getUsersFollowedByUser() {
        return usersFollowedByUser;
    }

    /**
     * Adds one for true and subtracts one otherwise, with no lower bound, so repeated calls with
     * false can take the count below zero.
     */
    public void adjustForBeingFollowed(boolean followed) {
        usersFollowingUser += (followed) ? 1 : -1;
    }

    /**
     * Same rule as adjustForBeingFollowed, applied to the count of users this user follows.
     */
    public void adjustForFollowingSomeone(boolean followed) {
        usersFollowedByUser += (followed) ? 1 : -1;
    }

    public int getUsersFollowingUser() {
        return usersFollowingUser;
    }

    public int getLayoutsFollowedByUser() {
        return layoutsFollowedByUser;
    }

    public int getNumberOfPods() {
        return numberOfPods;
    }

    /**
     * Shares layoutsFollowedByUser with followed_layout_count in mergeJson, so the local change
     * lasts until the next merge overwrites it; returns the new count, e.g. 4 becomes 5 on follow.
     */
    public int updatePodsFollowedByUser(boolean follow) {
        if(follow) {
            layoutsFollowedByUser++;
        } else {
            layoutsFollowedByUser--;
        }

        return layoutsFollowedByUser;
    }

    /**
     * Null until mergeJson has seen a non-empty user name.
     */
    public PageableList getUsersFollowingThisUser() {
        return usersFollowingThisUser;
    }

    /**
     * Null until mergeJson has seen a non-empty uuid.
     */
    public PageableList getUsersFollowedByThisUser() {
        return usersThisUserFollows;
    }
}
