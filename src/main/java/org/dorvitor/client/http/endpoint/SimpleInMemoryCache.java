/*
 * Keeps HTTP cache representations in memory by URL: onSink stores the primary representation for
 * the request's url argument, and onSource hands it back, or null on a miss. Each store adds its
 * content length to a running total and bumps a store count. The 25th store, or a total above 2^30
 * bytes, calls reap, which resets the count and culls. Cull scores every entry by age times size,
 * moves a threshold kept between culls so that about half the entries score above it, then drops
 * those entries.
 */
package org.dorvitor.client.http.endpoint;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dorvitor.client.http.representation.HttpCacheRepresentation;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class SimpleInMemoryCache extends StandardAccessorImpl
{
    /**
     * Keys compare by URL only, so a Key built without an entry still finds the stored one.
     */
    private   Map<Key, CacheEntry> mMap;
    private   int    mReapCount;
    //note that this will be restricted by backing memory
    private   static  int    mMaxReapCount = 25; 
    private   static  double mMaxSize = 1 << 30;
    private   double mCacheSize;       
    /**
     * Kept from one cull to the next so each cull starts near the last cut-off; it starts at 0.
     */
    private   int    mLastThreshold = 0;
    /**
     * Share of entries a cull aims to remove, by integer division: 40 entries give a target of 20.
     */
    private   int    mCullPercent = 50;
    
    public SimpleInMemoryCache()
    {
        mMap = new ConcurrentHashMap<Key, CacheEntry>(64);
    }

    public void onSink(INKFRequestContext aContext) throws Exception
    {
        String url = aContext.getThisRequest().getArgumentValue("url");
        HttpCacheRepresentation rep = (HttpCacheRepresentation)aContext.sourcePrimary(HttpCacheRepresentation.class);
        CacheEntry    e = new CacheEntry(rep);
        // The key also carries its entry, so cull can reach every entry by walking the key set
        // alone. An entry already kept for the URL goes first, so its key and size go with it.
        CacheEntry old = mMap.remove(new Key(url));
        if (old != null)
        {
            mCacheSize -= old.mRep.getContentLength();
        }
        mMap.put(new Key(url, e), e);
        mCacheSize += rep.getContentLength();
        mReapCount++;
        // Testing for equality is enough because reap sets the count back to 0 each time it runs.
        if (mReapCount == mMaxReapCount || mCacheSize > mMaxSize)
        {
            reap();
        }    
    }
    
    public void onSource(INKFRequestContext aContext) throws Exception
    {
        Object result = null;
        String mimetype = null;
        String url = aContext.getThisRequest().getArgumentValue("url");
        // A hit also moves the entry's last-touch time to now, which lowers its score at the next
        // cull.
        CacheEntry    e = mMap.get(new Key(url));
        if(e != null)
        {
        	result = e.getRepresentation();
        }
        // On a miss the response is built from null.
        INKFResponse resp = aContext.createResponseFrom(result);
        resp.setMimeType(mimetype);
        resp.setNoCache();
    }
    
    private void reap()
    {
        mReapCount = 0;
        cull();
        
    }
    
    /**
     * Holds one representation with its last-touch time, its hit count and the score last computed
     * by update.
     */
    private class CacheEntry
    {
        long                mLastTouch;
        HttpCacheRepresentation mRep;
        int mHits;
        private int mStaticIndex;
        
        public CacheEntry(HttpCacheRepresentation aRep)
        {
            mHits = 1;
            mRep  = aRep;
            increment(System.currentTimeMillis());
        }
        
        public HttpCacheRepresentation getRepresentation()
        {
            increment(System.currentTimeMillis());
            return mRep;
        }
        
        public int getCacheIndex()
        {
            return mStaticIndex;
        }
        
        public int update(long aNow)
        {
            // Subtraction binds tighter than shift, so this is (age << 4) * (length >> 7). For
            // example, age 1000 ms and length 12800 bytes give 16000 * 100 = 1,600,000. Content
            // under 128 bytes scores 0.
            long index = ((aNow - mLastTouch << 4) * (mRep.getContentLength()>>7));
            // The score is stored as an int, so larger products are held at Integer.MAX_VALUE - 1.
            mStaticIndex = index >= Integer.MAX_VALUE ? Integer.MAX_VALUE-1 : (int)index;
            return mStaticIndex;
        }
        
        public void increment(long aNow)
        {
            mHits++;
            mLastTouch = aNow;
        }
    }
    
    /**
     * The URL must be non-null, since hashCode and equals call methods on it.
     */
    private class Key
    {
        CacheEntry mEntry;
        String    mURL;
        
        public Key(String aURL)
        {
            this(aURL, null);
        }
        
        public Key(String aURL, CacheEntry aEntry)
        {
            mEntry = aEntry;
            mURL  = aURL;
        }
        
        public CacheEntry getEntry()
        {
            return mEntry;
        }
        
        public String getURL()
        {
            return mURL;
        }
        
        public boolean equals(Object aOther)
        {
            if (aOther instanceof Key && mURL.equals(((Key)aOther).getURL()))
            {
                return true;
            }
            return false;
        }    
        
        public int hashCode()
        {
            return mURL.hashCode();
        }
    }
        
    private int cull()
    {
        int size = mMap.size();
        int removeTarget = size * mCullPercent / 100;
        Key key;
        long now = System.currentTimeMillis();
        
        //make three buckets and count how many keys fall into them.
        int c1 = 0;
        int c2 = 0;
        int c3 = 0;
        // Bucket bounds are half, one and one-and-a-half times the threshold; c1 >= c2 >= c3
        // because the tests are nested.
        int t1 = mLastThreshold / 2;
        int t2 = mLastThreshold;
        int t3 = mLastThreshold + mLastThreshold / 2;
        // Only this first pass calls update, so every entry is scored against the same time; later
        // passes reuse the stored score.
        for (Key k : mMap.keySet())
        {
            CacheEntry item = k.getEntry();  
            int idx = item.update(now);
            if (idx > t1)
            {
                c1++;
                if (idx > t2)
                {
                    c2++;
                    if (idx > t3)
                    {
                        c3++;
                    }
                }
            }
        }

        int n=0;
        // At most three rescalings: halve when too few entries pass the lowest bound, double when
        // too many pass the highest, stop once the target lies between them.
        while (n < 3)
        {
            if (c1 < removeTarget)
            {
                //then start over with a smaller window
                mLastThreshold = mLastThreshold / 2;
            }
            else if (c3 > removeTarget)
            {
                //then start over with a wider window
                mLastThreshold = mLastThreshold * 2;
            }
            else
            {
                break;
            }
            n++;
            //scan back over the list to count the entities in the bounded sets with the current bounds
            c1 = 0;
            c2 = 0;
            c3 = 0;
            t1 = mLastThreshold / 2;
            t2 = mLastThreshold;
            t3 = mLastThreshold + mLastThreshold / 2;
            for (Key k : mMap.keySet())
            {
                CacheEntry item = k.getEntry();  
                int index = item.getCacheIndex();
                if (index > t1)
                {
                    c1++;
                    if (index > t2)
                    {
                        c2++;
                        if (index > t3)
                        {
                            c3++;
                        }
                    }
                }
            }
        }                   
        // Halving, doubling and the diff below all scale by the threshold, so a zero threshold
        // would never move.
        if (mLastThreshold == 0)
        {
            mLastThreshold = 1;
        }
        long diff = 0;
        // For example, threshold 100, target 20, c2 = 30 and c3 = 10 give 100 * 10 / 81 = 12, so
        // 112. With c2 = 10 and c1 = 30 the diff is -1000 / 41 = -24, so 76.
        if (c2 > removeTarget)
        {
            //increase the threshold, by less the more c2 exceeds c3
            diff = ((long)mLastThreshold * ((long)c2 - removeTarget) / ((4L * (c2 - c3)) + 1));
        }
        else
        {
            //decrease the threshold, by less the more c1 exceeds c2
            diff = (-(long)mLastThreshold * ((long)removeTarget - c2) / ((2L * (c1 - c2)) + 1));
        }
        // A rise is capped at the threshold itself, so at most a doubling; a fall past it is
        // replaced by minus half the threshold.
        if (diff > mLastThreshold)
        {
            //then cap it
            diff = mLastThreshold;
        }        
        else if (diff < -mLastThreshold)
        {
            //then cap it
            diff = -mLastThreshold/2;
        }        
        mLastThreshold += diff;

        int removed = 0;
        long index;
        
        //now cull by index if > mLastThreshold
        Iterator<Key>  i = mMap.keySet().iterator();
        while(i.hasNext())
        {
            key = i.next();
            CacheEntry item = key.getEntry();
            index = item.getCacheIndex();
            if (index > mLastThreshold)
            {
                i.remove();
                mCacheSize -= item.getRepresentation().getContentLength();
                removed++;
            }                
        }    
        System.gc();
        return removed;              
    }    
    
    
}
