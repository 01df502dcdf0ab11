/*
 * Template for one search job run on a pool thread. Subclasses supply the fetch, whether to cache,
 * the cache and its key, and a thread-name prefix. run tags the thread name and answers from the
 * cache when it can. Otherwise it fetches, wraps a non-empty result in a ResultSnapshot, stores it
 * and reports it. The last argument of parseSuccess is true only for a cache hit.
 */
package com.belnovio.android.plugin;

import com.belnovio.android.util.ResultCache;
import com.belnovio.android.util.Utility;

import java.util.List;

public abstract class TVSearchRunnable implements Runnable {
    protected Thread _workThread;
    protected ITVSearchCallback mCallback;
    protected ITVSearchSource mSource;

    protected abstract ITVSearchResult getResult(ITVSearchSource source) throws ParserException;

    protected abstract boolean enableCache();
    protected abstract String getCacheKey();
    protected abstract ResultCache getCache();
    protected abstract String getThreadName();

    public TVSearchRunnable(ITVSearchSource source, ITVSearchCallback callback) {
        super();
        this.mSource = source;
        this.mCallback = callback;
    }

    @Override
    public void run()
    {
        // A null source or an empty keyword fails at once with code 5, still passing the source as
        // given.
        if (this.mSource != null && !Utility.stringIsEmpty(mSource.getKeyword())) {
            Thread currentThead = Thread.currentThread();
            String threadName = currentThead.getName();
            String searchName = getThreadName();

            try {
                // The prefix check keeps the name from growing each time a reused pool thread runs
                // another search; the name is not restored afterwards.
                if (!threadName.startsWith(searchName)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(searchName);
                    sb.append(" :");
                    sb.append(threadName);

                    currentThead.setName(sb.toString());
                }
            } finally {
            }

            try
            {
                ITVSearchResult searchResult = null;
                String lCacheKey = getCacheKey();
                ResultCache lCache = getCache();
                if(enableCache() && lCache != null)//如果使用缓存
                {
                    // Entries stored by this class are ResultSnapshot objects, so a hit is handed
                    // to the callback without a fetch.
                    searchResult = (ITVSearchResult)lCache.get(lCacheKey);
                    if(searchResult != null)
                    {
                        if(this.mCallback != null)
                            this.mCallback.parseSuccess(this.mSource, searchResult, true);
                        return;
                    }
                }

                try {
                    searchResult = getResult(this.mSource);
                } catch (ParserException paramITVSearchSource) {
                    if(this.mCallback != null)
                        this.mCallback.parseFailed(this.mSource, paramITVSearchSource);
                    return;
                } catch (RuntimeException getResultEx) {
                    // Reported below as an empty result.
                    getResultEx.printStackTrace();
                    searchResult = null;
                }

                if(this.mCallback != null)
                {
                    // A null result, or one with no items, is reported as code 13 and nothing is
                    // cached.
                    if(searchResult != null && searchResult.getItems() != null && searchResult.getItems().size() != 0)
                    {
                        long total = searchResult.getTotal();
                        List<ITVSearchResultItem> items = searchResult.getItems();
                        ResultSnapshot s = new ResultSnapshot(this, total, items);
                        // The result is stored under the same key read above, so the next run with
                        // that key is answered from the cache.
                        if(enableCache() && lCache != null)
                            getCache().store(lCacheKey, s);

                        this.mCallback.parseSuccess(this.mSource, s, false);

                    } else {
                        this.mCallback.parseFailed(this.mSource,new ParserException(13,"search result zero"));
                    }
                }
            }
            catch(Exception ex) {
                // Any other exception, such as one thrown by the callback, is only printed and
                // the callback is not told.
                ex.printStackTrace();
            }
        } else if (this.mCallback != null) {
            ParserException ex = new ParserException(5, "parse source is empty");
            this.mCallback.parseFailed(this.mSource, ex);
        }
    }

    public final void canncel() {
    }
}
