/*
 * Runs TV searches on a shared thread pool and keeps one growing result list per keyword in a
 * ResultCache. getCachedResult is the core. On a cache miss it fetches a first page. On a hit it
 * fetches further pages, KSearchStep apart, until enough items lie past the requested index,
 * recursing with a retry counter each time. Items are kept only when canParse accepts their domain
 * and isDuplicate finds no equal URL. kPN and kKeyword carry paging state from one call to the
 * next.
 */
package com.belnovio.android.plugin;

import android.util.Log;

import com.belnovio.android.util.ResultCache;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public final class TVSearchManager {
    public static final int kMaxCachedResult = 100;
    /**
     * In getCachedResult, a hit that has recursed past this count returns the cache as is, and a
     * hit exactly at this count with nothing left past the index fails.
     */
    public static final int kMaxCacheRetry = 20;
    public static final int KSearchStep = 20;

    /**
     * Offset of the last extra page fetched for kKeyword; it is reset to 0 when a new keyword is
     * seen or a new cache entry is made.
     */
    public int kPN;

    private static final String kLogTag = TVSearchManager.class.getSimpleName();
    private ThreadPoolExecutor mWorkPool;

    ResultCache mCache;

    public TVSearchManager(ThreadPoolExecutor pool, ResultCache cache) {
        this.kPN = 0;
        this.kKeyword = "";

        this.mWorkPool = pool;
        this.mCache = cache;
    }

    public final void asyncGetTVSearchResult(ITVSearchSource source, ITVSearchCallback callback) {
        // With a shut-down pool, parseFailed runs on the caller's thread and nothing is queued.
        if (this.mWorkPool.isShutdown()) {
            if (callback != null) {
                callback.parseFailed(source, new ParserException(6, "thread pool is down"));
            }
            return;
        }
        this.mWorkPool.execute(new SearchTask(this, source, callback));
    }

    public final void asyncGetTVSpecialSearchResult(ITVSearchSource source, ITVSearchCallback callback) {
        if (this.mWorkPool.isShutdown()) {
            if (callback != null) {
                callback.parseFailed(source, new ParserException(6, "thread pool is down"));
            }
            return;
        }
        this.mWorkPool.execute(new SpecialSearchTask(this, source, callback));
    }

    public final void asyncGetTVRelatedResult(ITVSearchSource source, ITVSearchCallback callback) {
        if (this.mWorkPool.isShutdown()) {
            if (callback != null) {
                callback.parseFailed(source, new ParserException(6, "thread pool is down"));
            }
            return;
        }
        this.mWorkPool.execute(new RelatedSearchTask(this, source, callback));
    }

    public final void ClearAllCache() {
        this.mCache.clear();
    }

    /**
     * The key must be built exactly as in getCachedResult, from the same prefix and keyword, or
     * the entry will not be found.
     */
    public final void ClearCacheBySearchKey(String key, int type) {
        String cacheKey = new StringBuilder().append("TVSearchResult_").append(key).toString();
        this.mCache.remove(cacheKey);
    }

    /**
     * Synchronized because it reads and writes kPN, kKeyword and the cached list; the recursive
     * calls re-enter the same lock. retryCount rises on every recursion, successful fetches
     * included.
     */
    final synchronized ITVSearchResult getCachedResult(ITVSearchSource source, int retryCount, int canNotParseCount) {
        // ParserException is thrown without being declared
        try {
            Log.d(kLogTag, "begin call getCachedResult");
            int totalSize;
            String key = source.getKeyword();
            int count = source.getPageCount();
            int index = source.getPageNumber();

            if (Utility.stringIsEmpty(this.kKeyword)) {
                this.kKeyword = key;
            }

            if (Utility.stringIsEmpty(key)) {
                throw new ParserException(6, "key empty");
            }

            String cacheKey = new StringBuilder().append("TVSearchResult_").append(key).toString();

            Log.d(kLogTag, new StringBuilder().append("Key: ").append(cacheKey).append(" index:").append(index).append(" count:").append(count).toString());
            Log.d(kLogTag, new StringBuilder().append("be filtered count: ").append(canNotParseCount).toString());
            Log.d(kLogTag, new StringBuilder().append("retry: ").append(retryCount).toString());

            Object object = this.mCache.get(cacheKey);
            if (object == null) {
                // On a miss the first fetch is tried 11 times, at retry 0 through 10; after that
                // the caller gets null rather than an exception.
                if (retryCount > 10) {
                    return null;
                }
                // First search
                ITVSearch parser = new LuaParser(PluginFactory.single().getLuaPkgManager());
                ITVSearchResult result = null;
                try {
                    result = parser.getResult(source);
                } catch (ParserException e) {
                    e.printStackTrace();
                }
                if (result == null || result.getItems() == null || result.getItems().size() == 0) {
                    return this.getCachedResult(source, retryCount + 1, canNotParseCount);
                }
                List<ITVSearchResultItem> cachedItems = new ArrayList<ITVSearchResultItem>();
                for (ITVSearchResultItem item : (List<ITVSearchResultItem>) result.getItems()) {
                    if (this.canParse(item)) {
                        cachedItems.add(item);
                    } else {
                        canNotParseCount += 1;
                    }
                }
                // The stored total is the parser's total, while the list holds only items that
                // passed canParse, so the two can differ.
                CachedTVSearchResult newObj = new CachedTVSearchResult(result.getTotal(), cachedItems);
                this.mCache.put(cacheKey, newObj);
                this.kPN = 0;
                this.kKeyword = key;
                return getCachedResult(source, retryCount + 1, canNotParseCount);
            } else if (retryCount > kMaxCacheRetry) {
                return (CachedTVSearchResult) object;
            }

            CachedTVSearchResult mobj = (CachedTVSearchResult) object;

            List<ITVSearchResultItem> list = mobj.getItems();
            if (list == null) {
                throw new ParserException(6, "cached search item null");
            }
            totalSize = list.size();
            Log.d(kLogTag, new StringBuilder().append("cached size: ").append(totalSize).toString());
            // Example: 30 cached items with index 1 and count 20 give needs 29, which is at least
            // 20, so the cache is returned; with 10 cached items needs is 9 and another page is
            // fetched.
            int needs = totalSize - index;
            if (needs >= count) {
                Log.d(kLogTag, "-- end call getCachedResult");
                return mobj;
            }
            // This applies only on the first, non-recursive call and for a page other than 1: an
            // index beyond the cached size means the caller paged past the end.
            if (retryCount == 0 && (index != 1 && ((totalSize - index) < 0))) {
                throw new ParserException(6, "end search");
            }
            if (retryCount == kMaxCacheRetry && ((totalSize - index) <= 0)) {
                throw new ParserException(6, "retry count is max");
            }
            // A keyword other than the one the offset belongs to starts paging again from 0.
            if (!this.kKeyword.equals(key)) {
                this.kPN = 0;
                this.kKeyword = key;
            }
            this.kPN += KSearchStep;

            // The extra request uses the keyword, the new offset kPN and the caller's count, not
            // the caller's page number.
            ITVSearchSource moreSource = new PagedSearchSource(this, key, this.kPN, count);
            ITVSearch moreParser = new LuaParser(PluginFactory.single().getLuaPkgManager());
            ITVSearchResult result = null;
            try {
                result = moreParser.getResult(moreSource);
            } catch (ParserException e) {
                e.printStackTrace();
            }

            if (result == null || result.getItems() == null || result.getItems().size() == 0) {
                return this.getCachedResult(source, retryCount + 1, canNotParseCount);
            }

            if (this.kPN == 0) {
                // clear items
                list.clear();
            }

            // New items are appended to the list from the cached object's getItems. Items whose
            // domain fails canParse, or whose URL is already present, are skipped.
            for (ITVSearchResultItem item : (List<ITVSearchResultItem>) result.getItems()) {
                if (this.canParse(item)) {
                    if (!this.isDuplicate(list, item)) {
                        list.add(item);
                    }
                } else {
                    canNotParseCount += 1;
                }
            }
            Log.d(kLogTag, new StringBuilder().append(canNotParseCount).append(" is filterd by domain list").toString());
            Log.d(kLogTag, "require more result");
            return getCachedResult(source, retryCount + 1, canNotParseCount);
        } catch (Throwable thrown) {
            // The original exception is passed on unchanged, so a ParserException reaches the
            // caller even though the method declares no checked exception.
            throw rethrow(thrown);
        }
    }

    /**
     * One list is shared by all instances and filled once in the static initializer.
     */
    static List domainList;

    protected final boolean canParse(ITVSearchResultItem item) {
        String domain = item.getDomain();
        if (!Utility.stringIsEmpty(domain)) {
            Iterator iterator = domainList.iterator();
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
                String inlist = (String) iterator.next();
                if (domain.toLowerCase().indexOf(inlist) >= 0) {
                    return true;
                }
            } while (true);
        }
        return false;
    }

    static {
        domainList = new ArrayList();
        domainList.add("youku.com");
        domainList.add("tudou.com");
        domainList.add("sohu.com");
        domainList.add("letv.com");
        domainList.add("pptv.com");
        domainList.add("qq.com");
        domainList.add("pps.tv");
        domainList.add("cntv.cn");

        domainList.add("sina.com");
        domainList.add("m1905.com");
        domainList.add("1905.com");
        domainList.add("wasu.cn");
        domainList.add("56.com");
        domainList.add("ku6.com");
        domainList.add("ifeng.com");
        domainList.add("yunpan.cn");
        domainList.add("yunpan.360.cn");
        domainList.add("pan.baidu.com");
        domainList.add("kankan.com");
        domainList.add("opss.tv");
        domainList.add("hunantv.com");
        domainList.add("player.example");
        domainList.add("playerv.example");

        domainList.add("163.com");
        domainList.add("126.com");
        domainList.add("zjstv.com");
        domainList.add("mtime.com");
        domainList.add("yinyuetai.com");
        domainList.add("cztv.com");
    }

    /**
     * Linear scan comparing URLs with equals, so each check costs time in proportion to the list
     * size; null entries are skipped.
     */
    protected final boolean isDuplicate(List<ITVSearchResultItem> list, ITVSearchResultItem currentItem) {
        String url = currentItem.getUrl();
        if (list != null && list.size() != 0) {
            for (ITVSearchResultItem rs : list) {
                if (rs != null && rs.getUrl().equals(url)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * T is inferred as RuntimeException at the call site and the cast is unchecked, so any
     * Throwable is thrown as is; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public String kKeyword;
}
