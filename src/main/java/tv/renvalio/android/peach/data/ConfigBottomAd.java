/*
 * Serializable holder for one bottom-ad configuration: an id, message text, image and link urls, a
 * url map, a shown count with its maximum, and a locally kept closed flag. All members are plain
 * getters and setters with no checks, and no field is derived from another here.
 */
package tv.renvalio.android.peach.data;

import java.io.Serializable;
import java.util.HashMap;

public class ConfigBottomAd implements Serializable{
	/**
	 * Instances serialized under a different serialVersionUID fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 3L;
	
	/**
	 * Nothing in this class compares displayCount with maxDisplayCount; any limit is applied by
	 * the caller.
	 */
	private int displayCount;
	private String id;
	private String imageUrl;
	private int maxDisplayCount;
	private String message;
	private String url;
	private HashMap<String, String> urls;

	/**
	 * Boxed Boolean defaulting to false; setClosed can store null, and isClosed then returns null,
	 * which throws NullPointerException if unboxed in a condition.
	 */
	private Boolean closed = false;
	
	public int getDisplayCount(){
		return displayCount;
	}
	public String getId(){
		return id;
	}
	public String getImageUrl(){
		return imageUrl;
	}
	public int getMaxDisplayCount(){
		return maxDisplayCount;
	}
	public String getMessage(){
		return message;
	}
	public String getUrl(){
		return url;
	}
	public HashMap<String, String> getUrls(){
		return urls;
	}
	
	
	public Boolean isClosed(){
		return closed;
	}
	
	public void setClosed(Boolean closed){
		this.closed = closed;
	}
	public void setDisplayCount(int count){
		displayCount = count;
	}
	public void setId(String s){
		id = s;
	}
	public void setImageUrl(String url){
		imageUrl = url;
	}
	public void setMaxDisplayCount(int count){
		maxDisplayCount = count;
	}
	public void setMessage(String message){
		this.message = message;
	}
	public void setUrl(String url){
		this.url = url;
	}
	public void setUrls(HashMap<String, String> urls){
		this.urls = urls;
	}
}
