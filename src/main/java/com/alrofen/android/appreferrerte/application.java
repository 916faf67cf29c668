package com.alrofen.android.appreferrerte;

import android.graphics.drawable.Drawable;

/*
 * This class is used as an instantiable object to fill up and associate
 * the variable data to the correct application.
 */

public class application {
	private String name;		// Application name.
	private String className;	// Applications package.name .
	private String author;
	private String imageURL;	// URL to Google QR Image URL
	private String marketURL;	// URL to Google Market URL

	private Drawable icon;		// Icon Drawable
	
	/**
	 * Fields start empty and the icon null, and the adapter shows a default image for a null icon.
	 */
	public application() {
		name = "";
		imageURL = "";
		marketURL = "";		
		className = "";
		author = "";
		icon = null;
	}

	public void setName(String n) {
		name = n;
	}

	public String getName() {
		return(name);
	}
	
	public void setImageURL(String appURL) {
		imageURL = "http://chart.apis.google.com/chart?cht=qr&chs=135x135&chl=market://search?q=pname:"+appURL;
	}	

	public void setMarketURL(String appURL) {
		marketURL = "http://market.android.com/search?q=pname:"+appURL;
	}
	
	public String getImageURL() {
		return(imageURL);
	}

	public String getMarketURL() {
		return(marketURL);
	}
	
	/**
	 * Also rebuilds both URLs from the same value, so the URLs stay in step with the class name.
	 */
	public void setClassName(String cName) {
		className = cName;
		setImageURL(cName);
		setMarketURL(cName);
	}	
	
	public String getClassName() {
		return(className);
	}
	
	public void setAuthor(String a) {
		author = a;
	}
	
	public String getAuthor() {
		return(author);
	}

	public void setIcon(Drawable i) {
		icon = i;
	}
	
	public Drawable getIcon() {
		return(icon);
	}		
}
