/*
 * Plain mutable holder for a toolbar description: an opacity, whether a rating control is used and
 * of which type, a list of buttons, and a list of menus that each carry their own buttons. The
 * public string constants name element types, attribute names, button types and rating-control
 * types for the code that fills these objects. Inside this class only the rateControlType default
 * reads one of them. Unlike its neighbours in this package, the class is not Serializable.
 */
package com.talreria.core.model;

import java.util.ArrayList;

public class ContentToolBar {
	/**
	 * These constants are static but not final, so any code can reassign them at run time.
	 */
	public static String ELEMENT_TYPE_BUTTON="button";
	public static String ELEMENT_TYPE_RATECONTROL="rateControl";
	public static String ELEMENT_TYPE_MENU="menu";		
	
	public static String ATTRIBUTE_TYPE="type";
	public static String ATTRIBUTE_IMG="img";
	public static String ATTRIBUTE_ALT="alt";
	public static String ATTRIBUTE_HREF="href";	
	
	public static String BUTTON_TYPE_EMAIL="email";
	public static String BUTTON_TYPE_FACEBOOK="facebook";
	public static String BUTTON_TYPE_TWITTER="twitter";
	public static String BUTTON_TYPE_RATE="rate";
	public static String BUTTON_TYPE_GENERIC="generic";
	public static String BUTTON_TYPE_BOOKMARK="bookmark";
	
	
	public static String RATECONTROL_TYPE_INLINE="inline";
	public static String RATECONTROL_TYPE_POPUP="popup";
	
	private int opacity;
	/**
	 * Defaults are rate control off and type inline until a setter changes them.
	 */
	private boolean rateControl=false;
	private String rateControlType = RATECONTROL_TYPE_INLINE;
	private String rateControlImg;
	/**
	 * Both lists start empty rather than null. The getters return these live lists, so callers can
	 * add entries in place, while the setters swap in a different list object.
	 */
	private ArrayList<ToolbarButton> buttonList = new ArrayList<ToolbarButton>();
	private ArrayList<ToolbarMenu> menuList = new ArrayList<ToolbarMenu>();
	
	/**
	 * An inner (non-static) class, so each button must be created through an enclosing
	 * ContentToolBar instance, for example toolbar.new ToolbarButton().
	 */
	public class ToolbarButton{
		private String type;
		private String id;
		private String img;
		private String alt;
		private String href;
		
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getImg() {
			return img;
		}
		public void setImg(String img) {
			this.img = img;
		}
		public String getAlt() {
			return alt;
		}
		public void setAlt(String alt) {
			this.alt = alt;
		}
		public String getHref() {
			return href;
		}
		public void setHref(String href) {
			this.href = href;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {			
			this.id = id;
		}
		
	}
	
	/**
	 * Also an inner class. A menu keeps its own button list, separate from the toolbar's top-level
	 * buttonList.
	 */
	public class ToolbarMenu{
		private String img;
		private ArrayList<ToolbarButton> buttonList = new ArrayList<ToolbarButton>();
		private String alt;
		public String getImg() {
			return img;
		}
		public void setImg(String img) {
			this.img = img;
		}
		public ArrayList<ToolbarButton> getButtonList() {
			return buttonList;
		}
		public void setButtonList(ArrayList<ToolbarButton> buttonList) {
			this.buttonList = buttonList;
		}
		public String getAlt() {
			return alt;
		}
		public void setAlt(String alt) {
			this.alt = alt;
		}				
		
		
	}	
	
	public int getOpacity() {
		return opacity;
	}
	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}
	public boolean isRateControl() {
		return rateControl;
	}
	public void setRateControl(boolean rateControl) {
		this.rateControl = rateControl;
	}
	public String getRateControlType() {
		return rateControlType;
	}
	public void setRateControlType(String rateControlType) {
		this.rateControlType = rateControlType;
	}
	public String getRateControlImg() {
		return rateControlImg;
	}
	public void setRateControlImg(String rateControlImg) {
		this.rateControlImg = rateControlImg;
	}
	public ArrayList<ToolbarButton> getButtonList() {
		return buttonList;
	}
	public void setButtonList(ArrayList<ToolbarButton> buttonList) {
		this.buttonList = buttonList;
	}
	public ArrayList<ToolbarMenu> getMenuList() {
		return menuList;
	}
	public void setMenuList(ArrayList<ToolbarMenu> menuList) {
		this.menuList = menuList;
	}
	
	
	
}
