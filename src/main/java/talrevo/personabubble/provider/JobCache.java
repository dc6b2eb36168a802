package talrevo.personabubble.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide static cache. Every caller shares the same fields.
 */
public class JobCache{
	
    public static String aboutCopy;
    
	public static ArrayList<RSSItem> arrBlogs  =null;
	
	public static Map<String,String> fileCacheMap  =null;
	
     /** 
     * ClearCache() will clear the memory cache of 
     * the arraylist<RSSItem> arrBlogs, aboutCopy
     * and fileCacheMap.
     *
     */
	public static void ClearCache(){
		arrBlogs  =null;
		aboutCopy =null;
		fileCacheMap = null;
	}
	
	/** 
     * setFileHashMap() will initialize fileCacheMap with
     * an empty HashMap of String values
     *
     */
	public static void setFileHashMap() {
		fileCacheMap = new HashMap<String,String>(30);
	}
	
	
	/**
	 * Stores nothing while the map is null, so a put before setFileHashMap or a first lookup is
	 * lost.
	 */
	public static void createCacheForFileWithUrl(String fileUrl, String fileCachedCopy){
		if(fileCacheMap!=null){
			System.out.println("creating cache for file with url:"+fileUrl);
			fileCacheMap.put(fileUrl,fileCachedCopy);
		}
	}
	
	
	/**
	 * Returns null on a miss or for a stored null value. If the map is missing, it is created and
	 * this call still returns null.
	 */
	public static String getDataFromCache(String fileUrl){
		String fileString = null;
		if(fileCacheMap!=null){
			if(fileCacheMap.get(fileUrl)!=null){
				System.out.println("file already exists,getting cached file:"+fileUrl);
				fileString = fileCacheMap.get(fileUrl);
			}
		}else{
			setFileHashMap();
		}
		return fileString;
	}
}
