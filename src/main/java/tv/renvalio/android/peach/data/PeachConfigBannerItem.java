/*
 * Plain holder for one banner page read from the feature config. Jackson fills it through the
 * setters, and any field the config leaves out stays null, urls included.
 */
package tv.renvalio.android.peach.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One page of the home banner ("feature" config). type "series" opens the series named by id;
 * type "page" opens url, or the url given in urls for the install channel.
 */
public class PeachConfigBannerItem implements Serializable{

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String imageUrl;
	/**
	 * Kept as the config's string; nothing here checks it, or that id or url is set to match it.
	 */
	private String type;
	private String url;
	/**
	 * Keys are install channel names, and each value is the url to open for that channel in place
	 * of url.
	 */
	private HashMap<String, String> urls;

	public String getId(){
		return id;
	}
	public String getImageUrl(){
		return imageUrl;
	}
	public String getTitle(){
		return title;
	}
	public String getType(){
		return type;
	}
	public String getUrl(){
		return url;
	}

	public HashMap<String, String> getUrls(){
		return urls;
	}

	public void setId(String id){
		this.id = id;
	}
	public void setImageUrl(String imageUrl){
		this.imageUrl = imageUrl;
	}
	public void setTitle(String title){
		this.title = title;
	}
	public void setType(String type){
		this.type = type;
	}
	public void setUrl(String url){
		this.url = url;
	}

	public void setUrls(HashMap<String, String> urls){
		this.urls = urls;
	}
}
