/*
 * Serializable holder for one popup-message configuration: an id, type, message, url and url map,
 * plus display and hide counters, each with its own maximum. Only getters and setters with no
 * validation, so the counters can hold any int, including values above their maximums.
 */
package tv.renvalio.android.peach.data;

import java.io.Serializable;
import java.util.HashMap;

public class ConfigPopupMessage implements Serializable{

	/**
	 * Instances serialized under a different serialVersionUID fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 3L;
	
	/**
	 * The display and hide counters are independent ints; none of the setters checks them against
	 * maxDisplayCount or maxHideCount.
	 */
	private int displayCount;
	private int hideCount;
	private String id;
	private int maxDisplayCount;
	private int maxHideCount;
	private String message;
	private String type;
	private String url;
	
	private HashMap<String, String> urls;
	
	public int getDisplayCount(){
		return displayCount;
	}
	public int getHideCount(){
		return hideCount;
	}
	public String getId(){
		return id;
	}
	public int getMaxDisplayCount(){
		return maxDisplayCount;
	}
	public int getMaxHideCount(){
		return maxHideCount;
	}
	public String getMessage(){
		return message;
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
	
	public void setDisplayCount(int count){
		displayCount = count;
	}
	public void setHideCount(int count){
		hideCount = count;
	}
	public void setId(String s){
		id = s;
	}
	public void setMaxDisplayCount(int count){
		maxDisplayCount = count;
	}
	public void setMaxHideCount(int count){
		maxHideCount = count;
	}
	public void setMessage(String message){
		this.message = message;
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
