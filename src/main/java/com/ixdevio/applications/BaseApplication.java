/*
 * Shared application base: at startup it hands the subclass's server address to PassportServer,
 * and it offers a typed static accessor to the running application, intent extra keys, and a
 * logout that resets signed-in state held in several stores. Subclasses supply the server, client
 * and analytics values, the sliding menu and the PDF provider authority.
 */
package com.ixdevio.applications;

import android.app.Activity;

import com.ixdevio.activity.bases.IxdevioActivity;
import com.ixdevio.model.ActivityItemListsStore;
import com.ixdevio.model.IxdevioCollectionsStore;
import com.ixdevio.model.UuidListList;
import com.ixdevio.slidingmenu.MySlidingMenu;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.MenuHandler;
import com.ixdevio.util.IxdevioServer;
import com.urbanairship.push.PushManager;

public abstract class BaseApplication extends PassportApplication
{
	private int userID;

    public static final String FEED_PRESENTATION_TYPE_INTENT_STRING = "feedpresentationtype";
    public static final String POD_UUID_INTENT_STR = "pod_uuid";
    public static final String DOCUMENT_OBJECT = "documentobject";
    public static final String TITLE_STR = "titlestr";
    public static final String CHAPTER_INTENT_STR = "chapterindex";
    public static final String MODULE_INTENT_STR = "moduleindex";
    public static final String RSS_FEED_INTENT_STR = "feedindex";
    public static final String RSS_ARTICLE_INTENT_STR = "articleindex";
    public static final String ALBUM_INTENT_STR = "albumindex";
    public static final String IMAGE_INTENT_STR = "imageindex";
    public static final String CLASS_INTENT_STR = "classindex";
    public static final String DOCUMENT_INTENT_STR = "documentindex";

    abstract public String getMixPanelToken();
    public abstract boolean hasLoginSettingsWidget();
    public abstract boolean isStandAlone();
    public abstract String getClientID();
	protected abstract String _getPdfProviderString();
    /**
     * Each constant pairs an API path with the JSON section to read. getapi fills the path's %s
     * with the postfix, so mine.getapi("/42") gives "/preview_app/remote_app_list_for_user/42".
     * The explore path has no placeholder, so it ignores the postfix.
     */
    public enum PodListType {
        mine("/preview_app/remote_app_list_for_user%s", "remote_app_list"),
        explore("/preview_app/remote_public_pod_list", "remote_pod_list");

        private final String api;
        private final String JSONSection;

        PodListType(String api, String JSONSection) {
            this.api = api;
            this.JSONSection = JSONSection;
        }

        public String getapi(String postfix){
            return String.format(api, postfix);
        }
        public String getJSONSection(){return JSONSection;}
    }


	@Override
	public void onCreate(){
		// Runs on every app start, so the Passport layer uses this variant's server from then on.
		super.onCreate();
		PassportServer.setServerString(getServerString());
	}

	/**
	 * The cast fails with ClassCastException if the running application does not extend
	 * BaseApplication.
	 */
	public static BaseApplication getContext()
    {
        return (BaseApplication)PassportApplication.getContext();
    }

    public int GetUserID() {
        return userID;
    }

    public boolean isDevApp() {
        return false;
    }
    
    public String getAppsPodUuid(){
    	return null;
    }
    
    abstract public String getServerString();
	abstract public MySlidingMenu makeSlidingMenu(IxdevioActivity a);

	
	public final static String PREF_LAST_PULLOUT_POSITION = "com.ixdevio.pref.last_pullout";
	
    public String getPdfProviderString(){ return "content://"+_getPdfProviderString()+"/"; }
    /**
     * Resets the user id and the logged-in uuid, logs out of the server, clears the cached lists
     * and stores, and clears the push alias.
     */
    public void logOut() {
    	userID = 0;
    	PassportUser.setLoggedInUserUuid(null);
    	new IxdevioServer(getApplicationContext()).logOut();
        UuidListList.clearList();
        ActivityItemListsStore.clearInstance();
        IxdevioCollectionsStore.freeInstance();
		PushManager.shared().setAlias(null);
    }

    public MenuHandler getAMenuHandler(Activity inActivity, boolean showsPassport){
		return new MenuHandler(inActivity, showsPassport);
	}

}
