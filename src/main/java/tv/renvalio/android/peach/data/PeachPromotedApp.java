/*
 * Plain holder for one promoted app read from the promoted_apps config. Jackson fills it through
 * the setters, and fields left out stay null.
 */
package tv.renvalio.android.peach.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An app shown on the settings screen ("promoted_apps" config). A tap opens url, or the url given
 * in urls for the install channel.
 */
public class PeachPromotedApp implements Serializable{

	private static final long serialVersionUID = 1L;

	private String title;
	private String desc;
	private String icon;
	private String url;
	/**
	 * Keys are install channel names, and each value is the url a tap opens for that channel in
	 * place of url.
	 */
	private HashMap<String, String> urls;

	public String getDesc(){
		return desc;
	}
	public String getIcon(){
		return icon;
	}
	public String getTitle(){
		return title;
	}
	public String getUrl(){
		return url;
	}

	public HashMap<String, String> getUrls(){
		return urls;
	}

	public void setDesc(String desc){
		this.desc = desc;
	}
	public void setIcon(String icon){
		this.icon = icon;
	}
	public void setTitle(String title){
		this.title = title;
	}
	public void setUrl(String url){
		this.url = url;
	}

	public void setUrls(HashMap<String, String> urls){
		this.urls = urls;
	}
}
