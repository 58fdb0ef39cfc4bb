package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ContentItem implements Serializable {
    private static final long serialVersionUID = 269481976454190154L;
    /**
     * writeUTF accepts at most 65535 encoded bytes per string and a char encodes to at most 3 bytes,
     * so the HTML details are cut into chunks of up to this many chars.
     */
    private static final int BLOCK_SIZE = 65535 / 3;
    
    private static final String CONTENT_HEADER = "ContentHeader";
    private static final String CONTENT_DETAIL = "ContentDetail";
    private static final String DETAIL = "Detail";
    
    public static final TransferrableObjectFactory<ContentItem> FACTORY = new TransferrableObjectFactory<ContentItem>() {
        @Override
		public ContentItem createObject(HashMap<String, ?> data) {
        	return new ContentItem(data);
        }
    };
    
    private String contentItemDetails;
    private ContentHeader contentHeader;

    public ContentItem() {}
    
    @SuppressWarnings("unchecked")
	public ContentItem(Map<String, ?> data) {
    	
    	// Both ContentDetail and ContentHeader maps are expected. detail is used without a null
    	// check.
    	Map<String, ?> detail  = (Map<String, ?>) data.get(CONTENT_DETAIL);
    	String html = (String) detail.get(DETAIL);
        contentItemDetails = Utils.getDefault(html);

        
        Map<String, ?> contentHeaderData  = (Map<String, ?>) data.get(CONTENT_HEADER);
        contentHeader = new ContentHeader(contentHeaderData);        
    }
    
    public String getContentDetail() {
        return contentItemDetails;
    }

    public ContentHeader getContentHeader() {
        return contentHeader;
    }
    
    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
    	  // read the html blocks and join them back together
    	  int blocks = is.readInt();
    	  StringBuilder sb = new StringBuilder();
    	  for(int i = 0; i < blocks; i++) {
    		  sb.append(is.readUTF());
    	  }
    	  // A count of zero reads back as an empty string. The header follows the last block.
    	  contentItemDetails = sb.toString();
          contentHeader = ContentHeader.deserialize(is);
    }
    
    private void writeObject(ObjectOutputStream os) throws IOException {
    	
    	// convert html to block of blockSize max
    	int length = contentItemDetails.length();
    	// Ceiling division: a partial tail after the full blocks adds one more block.
    	// An empty string gives 0 blocks.
    	int blocks = length / BLOCK_SIZE;
    	if(length % BLOCK_SIZE > 0) {
    		blocks++;
    	}
    	String[] s = new String[blocks];
    	for(int i = 0; i < blocks; i++) {
    		int start = i * BLOCK_SIZE;
    		int end = start + BLOCK_SIZE;
    		// The last block stops at length.
    		if(end > length) {
    			s[i] = contentItemDetails.substring(start, length);
    		} else {
    			s[i] = contentItemDetails.substring(start, end);
    		}
    	}    	
    	
    	// for each html block write block separately
    	os.writeInt(blocks);
    	for(int i = 0; i < blocks; i++) {
    		os.writeUTF(s[i]);
    	}
    	contentHeader.serialize(os);
    		
    }
    
}
