/*
 * Serves search requests from three sources: network lookups for cities, live areas, goods and hot
 * searches; local files for the chosen city and the location history; and a database of past
 * search terms. Each network request creates a fresh task callback and records the caller's
 * ManagerCallback under it in a map for that kind of request. It then hands the task to the shared
 * HTTP scheduler. When the task reports back, the inner callback class removes its own entry and
 * forwards result code 1 to onSucc and code 2 to onFail. Each database call runs on a new thread
 * and invokes the caller's callback from that thread.
 */
package com.elnenia.xd.user.logic;

import android.content.Context;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.db.DBOperatorImpl;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.model.CityInfo;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.net.HttpDecor;
import com.elnenia.xd.user.net.HttpScheduler;
import com.elnenia.xd.user.task.GetCityListTask;
import com.elnenia.xd.user.task.GetHotSearchListTask;
import com.elnenia.xd.user.task.GetLiveAreaListTask;
import com.elnenia.xd.user.task.GetSearchGoodsListTask;
import com.elnenia.xd.user.task.ITask;
import com.elnenia.xd.user.task.ITaskCallback;
import com.elnenia.xd.user.util.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SearchManagerImp implements SearchManager {
    /**
     * Shared instance returned by getInstance. It is set by the first construction after class
     * load or after release, and later constructions do not replace it.
     */
    private static SearchManagerImp mInstance = null;
    /**
     * Counts constructions; release resets it to zero.
     */
    private static volatile int mRef = 0;
    private Context mContext = null;

    /* kv */
    private IKvStorage mKvStorage = null;

    /* 搜索结果 */
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mSearchGoodsCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

    /* 区域列表 */
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mLiveAreaListCallBackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

    /* 城市列表 */
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mCityListCallBackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

    /* 搜索历史 */
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mSearchHistoryCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

    /* 热搜 */
    private ConcurrentHashMap<ITaskCallback, ManagerCallback> mHotSearchCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

    /**
     * The constructor is package-private. The first object built while mInstance is null becomes
     * the shared instance and runs init. A later construction keeps its own context, but
     * getInstance on it still returns the shared instance.
     */
    SearchManagerImp(Context inContext) {
        mContext = inContext;
        synchronized (this) {
            if (mInstance == null) {
                mInstance = this;
                init();
            }
        }
        // Incremented on every construction, whether or not this object became the shared
        // instance.
        mRef++;
    }

    private void init() {
        mKvStorage = (IKvStorage) KvFactory.createInterface(mContext);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<LiveAreaInfo> getLocationHistory(Context inContext) {

        Object localObj = null;
        List<LiveAreaInfo> result = null;
        // Yields null when the read returns nothing. Otherwise the cast is unchecked, so a stored
        // list of another element type fails only when its elements are used.
        localObj = Utils.getOjbFromFile(inContext, "search_location_history_record");
        if (localObj != null) {
            result = (List<LiveAreaInfo>) localObj;
        }
        return result;

    }

    @Override
    public boolean setLocationHistory(Context inContext, List<LiveAreaInfo> inLocationHistory) {
        // Writes the whole list under the name getLocationHistory reads, replacing what was
        // stored, and returns the helper's success flag.
        return Utils.saveOjbToFile(inContext, "search_location_history_record", inLocationHistory);

    }

    @Override
    public boolean saveCityInfo(Context inContext, CityInfo inCityInfo) {

        // Stored under the name getCityInfo reads back.
        return Utils.saveOjbToFile(inContext, "choose_cityinfo", inCityInfo);

    }

    @Override
    public CityInfo getCityInfo(Context inContext) {

        Object localObj = null;
        CityInfo result = null;
        // Null when no city has been saved; a stored object of another type would throw
        // ClassCastException at the cast below.
        localObj = Utils.getOjbFromFile(inContext, "choose_cityinfo");
        if (localObj != null) {
            result = (CityInfo) localObj;
        }
        return result;

    }

    @Override
    public void clearLocationHistory(Context inContext) {
        // Deletes a file of that name directly under the app's files directory. The boolean from
        // delete is ignored, so a failed delete goes unreported.
        File localFile = new File(inContext.getFilesDir(), "search_location_history_record");
        if (localFile.exists()) {
            localFile.delete();
        }

    }

    /**
     * One instance is created per city-list request and serves as that request's key in
     * mCityListCallBackMap. The other callback classes here follow the same pattern with their own
     * map.
     */
    private class CityListCallBack implements ITaskCallback {
        public CityListCallBack() {

        }

        @Override
        public void onCallBack(ITask inTask, int inResult, Object inBack) {

            // Removing before dispatch means a repeated report for the same task finds null and is
            // dropped. The entry is also cleared for result codes other than 1 and 2, and those
            // reach the caller as neither success nor failure.
            ManagerCallback localCallBack = mCityListCallBackMap.remove(this);
            switch (inResult) {
            // Code 1 passes inBack through unchanged; code 2 requires inBack to be an Exception,
            // or the cast throws.
            case 1:
                if (localCallBack != null) {
                    localCallBack.onSucc(inBack);
                }
                break;
            case 2:
                if (localCallBack != null) {
                    localCallBack.onFail((Exception) inBack);
                }
                break;
            default:
                break;

            }
        }
    }

    @Override
    public boolean getCityList(ManagerCallback inCallBack) {

        boolean result = false;
        ITaskCallback localTaskCallBack = new CityListCallBack();
        HttpScheduler localScheduler = HttpDecor.getHttpScheduler(mContext);
        ITask localTask = new GetCityListTask(mContext, localTaskCallBack, "");
        mCityListCallBackMap.put(localTaskCallBack, inCallBack);
        result = localScheduler.asyncConnect(localTask);
        // The caller's callback is registered before the task is queued, so a quick reply finds it.
        // On false it is dropped again, and the caller never hears back.
        if (!result) {
            mCityListCallBackMap.remove(localTaskCallBack);
        }
        return result;
    }

    /**
     * Same dispatch as CityListCallBack, against mLiveAreaListCallBackMap.
     */
    private class LiveAreaListCallBack implements ITaskCallback {
        public LiveAreaListCallBack() {
        }

        @Override
        public void onCallBack(ITask inTask, int inResult, Object inObj) {

            ManagerCallback localCallBack = mLiveAreaListCallBackMap.remove(this);
            switch (inResult) {

            case 1:
                if (localCallBack != null) {
                    localCallBack.onSucc(inObj);
                }
                break;
            case 2:
                if (localCallBack != null) {
                    localCallBack.onFail((Exception) inObj);
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean getLiveAreaList(ManagerCallback inCallBack, String inName, String inCityId) {

        boolean result = false;
        ITaskCallback localTaskCallBack = new LiveAreaListCallBack();
        HttpScheduler localScheduler = HttpDecor.getHttpScheduler(mContext);
        // Name and city id go to the task unchanged; registration before queuing and removal on
        // refusal match getCityList.
        ITask localTask = new GetLiveAreaListTask(mContext, localTaskCallBack, inName, inCityId);
        mLiveAreaListCallBackMap.put(localTaskCallBack, inCallBack);
        result = localScheduler.asyncConnect(localTask);
        if (!result) {
            mLiveAreaListCallBackMap.remove(localTaskCallBack);
        }
        return result;

    }

    private class SearchGoodsListCallBack implements ITaskCallback {
        public SearchGoodsListCallBack() {
        }

        @Override
        public void onCallBack(ITask inTask, int inResult, Object inObj) {
            ManagerCallback localCallBack = mSearchGoodsCallbackMap.remove(this);
            switch (inResult) {

            case 1:
                if (localCallBack != null) {
                    localCallBack.onSucc(inObj);
                }
                break;
            case 2:
                if (localCallBack != null) {
                    localCallBack.onFail((Exception) inObj);
                }
                break;
            default:
                break;

            }
        }
    }

    @Override
    public boolean getSearchGoodsList(ManagerCallback inCallBack, String inSearch, String inRegionId, String inLiveAreaId, String inStoreId, int inPageIndex) {

        boolean result = false;
        ITaskCallback localTaskCallBack = new SearchGoodsListCallBack();
        HttpScheduler localScheduler = HttpDecor.getHttpScheduler(mContext);
        // The task constructor takes live area, store, then region, so the region id moves from
        // second place among this method's strings to fourth; page index is last in both.
        ITask localTask = new GetSearchGoodsListTask(mContext, localTaskCallBack, inSearch, inLiveAreaId, inStoreId, inRegionId, inPageIndex);
        mSearchGoodsCallbackMap.put(localTaskCallBack, inCallBack);
        result = localScheduler.asyncConnect(localTask);
        if (!result) {
            mSearchGoodsCallbackMap.remove(localTaskCallBack);
        }
        return result;
    }

    /**
     * Dispatches through mSearchHistoryCallbackMap the same way; getSearchHistory below reads the
     * database directly instead of registering here.
     */
    private class SearchHistoryCallBack implements ITaskCallback {
        public SearchHistoryCallBack() {
        }

        @Override
        public void onCallBack(ITask inTask, int inResult, Object inObj) {
            ManagerCallback localCallBack = mSearchHistoryCallbackMap.remove(this);
            switch (inResult) {

            case 1:
                if (localCallBack != null) {
                    localCallBack.onSucc(inObj);
                }
                break;
            case 2:
                if (localCallBack != null) {
                    localCallBack.onFail((Exception) inObj);
                }
                break;
            default:
                break;

            }
        }
    }

    @Override
    public boolean getSearchHistory(final ManagerCallback callBack) {

        // Each call starts a new thread, so the callback runs on that thread rather than the
        // caller's, and true is returned before the query finishes.
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<String> result = DBOperatorImpl.getInstance().getHistorySearchList();
                // A null list and an empty list are both reported as a failure with the message no
                // data, so an empty history looks the same as a missing one.
                if (result == null || result.size() == 0) {
                    callBack.onFail(new Exception("no data"));
                } else {
                    callBack.onSucc(result);
                }

            }
        }).start();

        return true;
    }

    @Override
    public boolean clearSearchHistory(final ManagerCallback callBack) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                DBOperatorImpl.getInstance().clearSearchHistory();
                // Unlike in getSearchHistory, a null callback is allowed here; success is reported
                // with a null value once the clear call returns.
                if (callBack != null) {
                    callBack.onSucc(null);
                }

            }
        }).start();
        return true;
    }

    @Override
    public boolean addGoodSearchItem(final String inItem) {

        // The insert runs on its own thread and reports no result, so the true return only means
        // the thread was started.
        new Thread(new Runnable() {

            @Override
            public void run() {
                DBOperatorImpl.getInstance().addSearchItem(inItem);

            }
        }).start();
        return true;

    }

    private class HotSearchListCallBack implements ITaskCallback {
        public HotSearchListCallBack() {

        }

        @Override
        public void onCallBack(ITask inTask, int inResult, Object inBack) {
            ManagerCallback localCallBack = mHotSearchCallbackMap.remove(this);

            switch (inResult) {
            case 1:
                if (localCallBack != null) {
                    localCallBack.onSucc(inBack);
                }
                break;
            case 2:
                if (localCallBack != null) {
                    localCallBack.onFail((Exception) inBack);
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean getHotSearch(ManagerCallback inCallBack) {
        boolean result = false;
        HotSearchListCallBack localCallBack = new HotSearchListCallBack();
        HttpScheduler localScheduler = HttpDecor.getHttpScheduler(mContext);
        // This task constructor takes the callback before the context, the reverse order of the
        // other search tasks.
        ITask localTask = new GetHotSearchListTask(localCallBack, mContext);
        mHotSearchCallbackMap.put(localCallBack, inCallBack);
        result = localScheduler.asyncConnect(localTask);
        if (!result) {
            mHotSearchCallbackMap.remove(localCallBack);
        }
        return result;
    }

    @Override
    public void release() {
        // Clears the shared instance and the count, so the next construction becomes the shared
        // instance and runs init again. Existing references and their pending map entries are
        // untouched.
        mInstance = null;
        mRef = 0;
    }

    @Override
    public ComInterface getInstance() {

        // Returns the shared instance, which may be a different object from the one this is called
        // on, or null after release.
        return mInstance;
    }
}
