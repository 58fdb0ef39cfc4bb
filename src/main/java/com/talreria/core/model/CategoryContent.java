/*
 * Holds one content category as it arrives in a parsed map: display text, images, a view type,
 * text row counts, a last-modified date and a list of ContentHeader items. The map constructor
 * parses the nested header maps. For an empty header list outside Twitter feeds, it marks the
 * entry with noHeaders and blanks its text. writeObject and readObject store the fields in one
 * fixed order, with headers going through ContentHeader.serialize and deserialize. deepCopy builds
 * its own header list, and equality and hashing use the name alone.
 */
package com.talreria.core.model;

import android.util.Log;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryContent implements Serializable {
    private static final long serialVersionUID = 5511000978223361086L;
	
	private static final String NAME = "Name";
    private static final String TYPE = "Type";
    private static final String AUX_TEXT_1 = "AuxiliaryText1";
    private static final String AUX_TEXT_2 = "AuxiliaryText2";
    private static final String FEED_URL = "FeedURL";
    
    private static final String IMAGE = "ImageSrc";
    private static final String HEADER_IMAGE = "HeaderImageSrc";
    private static final String HEADER_IMAGE_HEIGHT = "HeaderImgHeight";
    public static final String VIEW_TYPE = "ViewType";
    
    private static final String TITLE_TEXT_ROWS = "TitleTextRows";
    private static final String SUMMARY_TEXT_ROWS = "SummaryTextRows";   
    private static final String DISPLAY_HEADER = "DisplayHeader";
    
    private static final String LAST_MODIFIED = "LastModified";   
    
    public static final String VIEW_TYPE_CALENDER = "Collection:Calendar";
    public static final String VIEW_TYPE_CONTENT = "Collection:ContentDetail";
    public static final String VIEW_TYPE_GRID = "Collection:Grid";
    public static final String VIEW_TYPE_LIST = "Collection:List";
    public static final String VIEW_TYPE_MAP = "Collection:Map";
    
    private static final String CONTENT_HEADERS = "ContentHeaders";
	/**
	 * This is the same text as the literal compared in the map constructor and in readObject, so a
	 * type equal to it skips the noHeaders blanking.
	 */
	public static final String CONTENT_TYPE_TWITTER = "TwitterFeed";
    
    private String name;
    private String type;
    private String headerImage;
    private int headerImageHeight;
    private String image;
    private String auxText1;
    private String auxText2;
    private String feedURL;
    private String viewType;
    private boolean displayHeader;
    private int titleTextRows;
    private int summaryTextRows; 
    private Date lastModified;
    private ArrayList<ContentHeader> headers;
	/**
	 * Not written by writeObject, not read by readObject and not copied by deepCopy; only
	 * setTweets fills it.
	 */
	private ArrayList<Tweet> tweets;
	/**
	 * Public and writable from outside. Both the map constructor and readObject set it from the
	 * header count and the type.
	 */
	public boolean noHeaders = false;
    
    /**
     * displayHeader starts as true here, as it does in the map constructor. deepCopy builds
     * through this constructor and then overwrites every field it copies.
     */
    public CategoryContent() {
    	this.displayHeader = true;
    }
	
    @SuppressWarnings("unchecked")
    public CategoryContent(HashMap<String, ?> data) {
    	
    	displayHeader = true;
    	
    	name = SafeCast.toString(data.get(NAME));
    	type = SafeCast.toString(data.get(TYPE));
    	headerImage = SafeCast.toString(data.get(HEADER_IMAGE));
    	headerImageHeight =  SafeCast.toInt(data.get(HEADER_IMAGE_HEIGHT));
    	image = SafeCast.toString(data.get(IMAGE));
    	auxText1 = SafeCast.toString(data.get(AUX_TEXT_1));
    	auxText2 = SafeCast.toString(data.get(AUX_TEXT_2));
    	feedURL = SafeCast.toString(data.get(FEED_URL));
    	viewType = SafeCast.toString(data.get(VIEW_TYPE));
    	// The row counts pass 1 and the header flag passes true as a second argument to SafeCast;
    	// headerImageHeight passes no such argument.
    	titleTextRows = SafeCast.toInt(data.get(TITLE_TEXT_ROWS), 1);
    	summaryTextRows = SafeCast.toInt(data.get(SUMMARY_TEXT_ROWS), 1);
    	displayHeader = SafeCast.toBool(data.get(DISPLAY_HEADER), true);   
    	lastModified = SafeCast.toDate(data.get(LAST_MODIFIED));
	
        // headers stays null when SafeCast.to returns null for ContentHeaders. That null is what
        // tells a missing list apart from an empty one in the check below.
        List<Map<String, ?>> contentHeaders = SafeCast.to(data.get(CONTENT_HEADERS));
        if (contentHeaders != null) {
            headers = new ArrayList<ContentHeader>(contentHeaders.size());
            for(Map<String, ?> item : contentHeaders) {
            	ContentHeader header = new ContentHeader(item);
                headers.add(header);
            }
        }
        
        // Only a header list that is present but empty, on a type other than TwitterFeed, takes
        // this branch. Example: ContentHeaders = [] with Type List gives noHeaders true, type JUNK
        // and name "". A missing ContentHeaders key, or Type TwitterFeed, keeps the parsed values
        // with noHeaders false. headerImage, feedURL and viewType are not blanked.
        if(headers != null && headers.size() < 1 && !type.equals("TwitterFeed")){
        	noHeaders = true;
        	name = "";
        	type = "JUNK";
        	image = "";
        	auxText1 = "";
        	auxText2 = "";
        	titleTextRows = 0;
        	summaryTextRows = 0;
        }else{
        	noHeaders = false;
        }
        
    }
	
	public String getName() {
		return name;
	}
	
	public String getHeaderImage() {
		return headerImage;
	}	

	public int getHeaderImageHeight() {
		return headerImageHeight;
	}

	public int getTitleTextRows() {
		return titleTextRows;
	}
	public int getSummaryTextRows() {
		return summaryTextRows;
	}
	
	public String getImage() {
		return image;
	}

	public String getAuxText1() {
		return auxText1;
	}

	public String getAuxText2() {
		return auxText2;
	}	
	
	public ArrayList<ContentHeader> getHeaders() {
		return headers;
	}
	public boolean isDisplayHeader() {
		return displayHeader;
	}
	
	public Date getLastModified() {
		return lastModified;
	}
	
	public String getType() {
		return type;
	}
	
	public String getFeedURL() {
		return feedURL;
	}
	public String getViewType() {
		return viewType;
	}
	public void setViewType(String viewType) {
		this.viewType = viewType;
	}	
	public void setFeedURL(String feedURL) {
		this.feedURL = feedURL;
	}	

	public void setHeaders(ArrayList<ContentHeader> headers) {
		this.headers = headers;
	}
	
	public ArrayList<Tweet> getTweets() {
		return tweets;
	}
	public void setTweets(ArrayList<Tweet> tweets) {
		this.tweets = tweets;
	}	
	
	/**
	 * Only name is hashed, which matches equals. Entries blanked by the noHeaders branch all have
	 * the name "", so they hash alike and compare equal to one another.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CategoryContent other = (CategoryContent) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

    
    /**
     * The order must match readObject exactly. lastModified goes out as epoch millis, and headers
     * as a count followed by each ContentHeader.serialize. Exceptions are logged and rethrown as
     * IOException, so the caller learns that the stream is incomplete.
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
    	
    	try{
    	os.writeUTF(name);
		os.writeUTF(type);
		os.writeUTF(headerImage);
		os.writeInt(headerImageHeight);
		os.writeUTF(image);
		os.writeUTF(auxText1);
		os.writeUTF(auxText2);
		os.writeUTF(feedURL);
		os.writeUTF(viewType);
		os.writeInt(titleTextRows);
		os.writeInt(summaryTextRows);
		os.writeBoolean(displayHeader);
		// If any of these strings, lastModified or headers is null, a NullPointerException is
		// raised here, and the catch below turns it into an IOException.
		os.writeLong(lastModified.getTime());
		os.writeInt(headers.size());
		
		for(ContentHeader ch : headers) {
            ch.serialize(os);
        }}
    	catch(Exception ex){
    		Log.e("TAG", " ", ex);
    		throw new IOException(ex);
    	}
    	
    }
    
    
    /**
     * Builds a new header list and copies each ContentHeader through its own deepCopy, so changing
     * the copy's list or headers does not reach this object. tweets and noHeaders are not copied:
     * the copy keeps null and false from the no-arg constructor.
     */
    public CategoryContent deepCopy() {
		CategoryContent cc = new CategoryContent();
		cc.name = name;
		cc.type = type;
		cc.headerImage = headerImage;
		cc.headerImageHeight = headerImageHeight;
		cc.image = image;
		cc.auxText1 = auxText1;
		cc.auxText2 = auxText2;
		cc.feedURL = feedURL;
		cc.viewType = viewType;
		cc.titleTextRows = titleTextRows;
		cc.summaryTextRows = summaryTextRows;
		cc.displayHeader = displayHeader;
		cc.lastModified = lastModified; // lastModified is not immutable, so this is not a deep copy!!!!
		
		ArrayList<ContentHeader> newHeaders = new ArrayList<ContentHeader>(headers.size());
		for(ContentHeader h : headers) {
            newHeaders.add(h.deepCopy());
        }
        cc.headers = newHeaders;
		
		return cc;
	}
	
    /**
     * Field initializers do not run during deserialization, so tweets is null afterwards; noHeaders
     * is set again as the map constructor sets it.
     */
    @SuppressWarnings("unused")
	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
    	name = is.readUTF();
		type = is.readUTF();
    	headerImage = is.readUTF();
		headerImageHeight = is.readInt();
		image = is.readUTF();
		auxText1 = is.readUTF();
		auxText2 = is.readUTF();
		feedURL = is.readUTF();
		viewType = is.readUTF();
		titleTextRows = is.readInt();
		summaryTextRows = is.readInt();
		displayHeader = is.readBoolean();
		// Rebuilds the date from the epoch millis that writeObject stored.
		lastModified = new Date(is.readLong());
		
		// Headers are read back inline, one ContentHeader.deserialize per counted entry, mirroring
		// the serialize loop in writeObject.
		int h = is.readInt();
		headers = new ArrayList<ContentHeader>(h);
		for(int i = 0; i < h; i++) {
            headers.add(ContentHeader.deserialize(is));
        }
		// For example, a stored JUNK entry with zero headers reads back with noHeaders true, just
		// as it had after the map constructor.
		noHeaders = h == 0 && !"TwitterFeed".equals(type);
	}
}
