/*
 * Wraps the list of CategoryContent entries together with a background image source. FACTORY and
 * the map constructor build it from a parsed map, turning each element of ContentCategories into a
 * CategoryContent. writeObject and readObject store the background source, a count and then each
 * entry using that entry's own serialization. deepCopy copies each entry through
 * CategoryContent.deepCopy.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CategoryContentList implements Serializable {
    private static final long serialVersionUID = 2282763117098485884L;
    
    private static final String CONTENT_CATEGORIES = "ContentCategories";
    private static final String BACKGROUND_IMAGE_SRC = "BackgroundImageSrc";
    
    
    private String backgroundImageSrc;
    private ArrayList<CategoryContent> categoryContent;
    /**
     * notification and key are set only through their setters. writeObject and deepCopy leave them
     * out, so a list that is read back or copied has notification false and key null.
     */
    private boolean notification;
    private String key;

    public static final TransferrableObjectFactory<CategoryContentList> FACTORY = new TransferrableObjectFactory<CategoryContentList>() {
		@Override
		public CategoryContentList createObject(HashMap<String, ?> data) {        	
        	return new CategoryContentList(data);
        }
    };
    
    public CategoryContentList() {
		
	}
    
    @SuppressWarnings("unchecked")
    public CategoryContentList(HashMap<String, ?> data) {
        // These casts require ContentCategories to be an ArrayList of HashMap. Entries that
        // CategoryContent flags with noHeaders are still added, so the list keeps one entry per
        // input element.
        ArrayList<HashMap<String, ?>> contentCategories = (ArrayList<HashMap<String, ?>>) data.get(CONTENT_CATEGORIES);
        categoryContent = new ArrayList<CategoryContent>(contentCategories.size());
        for (HashMap<String, ?> item : contentCategories) {
        	CategoryContent categoryContent = new CategoryContent(item);
        	this.categoryContent.add(categoryContent);
        }
        
        backgroundImageSrc = Utils.getDefault((String) data.get(BACKGROUND_IMAGE_SRC));        
    }

	public ArrayList<CategoryContent> getCategoryContent() {
		return categoryContent;
	}
	public String getBackgroundImageSrc() {
		return backgroundImageSrc;
	}
	
	public boolean isNotification() {
		return notification;
	}
	public void setNotification(boolean notification) {
		this.notification = notification;
	}

	public void setKey(String key) {
		this.key = key;
	}
	public String getKey() {
		return key;
	}

	private void writeObject(ObjectOutputStream os) throws IOException {
		os.writeUTF(backgroundImageSrc);
		
		os.writeInt(categoryContent.size());
		for(CategoryContent cc : categoryContent) {
			// Each entry goes through ObjectOutputStream.writeObject, which runs the private
			// writeObject of CategoryContent. readObject then reads the same count of entries back
			// with readObject.
			os.writeObject(cc);
		}
	}
    
    public CategoryContentList deepCopy() {
		CategoryContentList clc = new CategoryContentList();
		clc.backgroundImageSrc = backgroundImageSrc;
		
		ArrayList<CategoryContent> content = new ArrayList<CategoryContent>(categoryContent.size());
		for(CategoryContent cc : categoryContent) {
			content.add(cc.deepCopy());
        }
		clc.categoryContent = content;
		
		return clc;
	}
    
	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
		backgroundImageSrc = is.readUTF();
		
		int h = is.readInt();
		categoryContent = new ArrayList<CategoryContent>(h);
		for(int i = 0; i < h; i++) {
			categoryContent.add((CategoryContent) is.readObject());
        }
	}
	
}
