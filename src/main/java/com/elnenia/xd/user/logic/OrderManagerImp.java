/*
 * Sends order requests (list, detail, comment, pre-submit, submit, cancel) as HTTP tasks and
 * routes each reply back to the caller's ManagerCallback. Each request makes a fresh adapter
 * callback, maps it to the caller's callback, then queues the task through the scheduler from
 * HttpDecor. When the task reports back, the adapter removes its own map entry and calls onSucc or
 * onFail. List requests use their own map, which each new list request clears, so only the newest
 * list request gets an answer.
 */
package com.elnenia.xd.user.logic;

import android.content.Context;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.model.ReceiverAddress;
import com.elnenia.xd.user.net.HttpDecor;
import com.elnenia.xd.user.net.HttpScheduler;
import com.elnenia.xd.user.task.CancelOrderTask;
import com.elnenia.xd.user.task.GetOrderDetailTask;
import com.elnenia.xd.user.task.GetOrderListTask;
import com.elnenia.xd.user.task.ITask;
import com.elnenia.xd.user.task.ITaskCallback;
import com.elnenia.xd.user.task.PostOrderCommentTask;
import com.elnenia.xd.user.task.PostPreSubmitOrderTask;
import com.elnenia.xd.user.task.PostSubmitOrderTask;

import java.util.concurrent.ConcurrentHashMap;

public class OrderManagerImp implements OrderManager
{

	/**
	 * Context handed to every task and used to fetch the HTTP scheduler.
	 */
	private Context mContext;

	/**
	 * An instance field, so each new object sets it to itself in the constructor and getInstance
	 * returns that same object until release clears it.
	 */
	private OrderManagerImp mInstance;

	/**
	 * Static and shared by all instances: each construction adds one and release puts it back to
	 * 0.
	 */
	private static volatile int mRef = 0;

	/**
	 * Adapter for list replies; its entry lives in mOrderListCallbackMap, not the map shared by
	 * the other adapters.
	 */
	class OrderListCallBack implements ITaskCallback
	{

		@Override
		public void onCallBack(ITask task, int result, Object data)
		{
			// Removing rather than reading means a reply is routed at most once; the entry is
			// gone, and nobody is told, when a later getOrderList cleared the map first.
			ManagerCallback callBack = mOrderListCallbackMap.remove(this);
			if (callBack != null)
				switch (result)
				{
				// Only codes 1 and 2 reach the caller; any other code still drops the entry, so
				// that request gets no answer at all.
				case 1: // success
					callBack.onSucc(data);
					break;
				case 2: // failure
					callBack.onFail((Exception) data);
					break;
				}
		}

	}

	/**
	 * The five single-order adapters share mOrderCallbackMap; each key is a distinct adapter
	 * object (no equals override), so concurrent requests never overwrite each other.
	 */
	class OrderDetailCallBack implements ITaskCallback
	{

		@Override
		public void onCallBack(ITask task, int result, Object data)
		{
			ManagerCallback callBack = mOrderCallbackMap.remove(this);
			switch (result)
			{
			case 1: // success
				if (callBack != null)
					callBack.onSucc(data);
				break;
			case 2: // failure
				if (callBack != null)
					callBack.onFail((Exception) data);
				break;
			}
		}

	}

	/**
	 * Same remove-then-route logic as OrderDetailCallBack, for comment posting.
	 */
	class OrderCommentCallBack implements ITaskCallback
	{

		@Override
		public void onCallBack(ITask task, int result, Object data)
		{
			ManagerCallback callBack = mOrderCallbackMap.remove(this);
			switch (result)
			{
			case 1: // success
				if (callBack != null)
					callBack.onSucc(data);
				break;
			case 2: // failure
				if (callBack != null)
					callBack.onFail((Exception) data);
				break;
			}
		}

	}

	class PreSubmitOrderCallBack implements ITaskCallback
	{

		@Override
		public void onCallBack(ITask task, int result, Object data)
		{
			ManagerCallback callBack = mOrderCallbackMap.remove(this);
			switch (result)
			{
			case 1: // success
				if (callBack != null)
					callBack.onSucc(data);
				break;
			case 2: // failure
				if (callBack != null)
					callBack.onFail((Exception) data);
				break;
			}
		}

	}

	class SubmitOrderCallBack implements ITaskCallback
	{

		@Override
		public void onCallBack(ITask task, int result, Object data)
		{
			ManagerCallback callBack = mOrderCallbackMap.remove(this);
			switch (result)
			{
			case 1: // success
				if (callBack != null)
					callBack.onSucc(data);
				break;
			case 2: // failure
				if (callBack != null)
					callBack.onFail((Exception) data);
				break;
			}
		}

	}

	class CancelOrderCallBack implements ITaskCallback
	{

		@Override
		public void onCallBack(ITask task, int result, Object data)
		{
			ManagerCallback callBack = mOrderCallbackMap.remove(this);
			switch (result)
			{
			case 1: // success
				if (callBack != null)
					callBack.onSucc(data);
				break;
			case 2: // failure
				if (callBack != null)
					callBack.onFail((Exception) data);
				break;
			}
		}

	}

	/**
	 * Keys compare by object identity; ConcurrentHashMap lets callers add entries and adapters
	 * remove them from different threads without a lock.
	 */
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mOrderCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

	/**
	 * Holds at most the entries of list requests made since the last getOrderList call, because
	 * that call clears it first.
	 */
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mOrderListCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

	/**
	 * The lock is on the new object itself and mInstance always starts null here, so every
	 * construction sets mInstance and runs init.
	 */
	OrderManagerImp(Context context)
	{
		mContext = context;
		synchronized (this)
		{
			if (mInstance == null)
			{
				mInstance = this;
				init();
			}
		}
		mRef++;
	}

	private void init()
	{
	}

	/**
	 * Entries already in the maps are untouched, so replies to requests in flight are still
	 * delivered after release.
	 */
	@Override
	public void release()
	{
		mInstance = null;
		mRef = 0;
	}

	@Override
	public ComInterface getInstance()
	{
		return mInstance;
	}

	@Override
	public boolean getOrderList(ManagerCallback callBack, int page)
	{
		// Dropping older entries means a slower reply to page 1 arriving after a page 2 request
		// finds no caller and is discarded.
		mOrderListCallbackMap.clear();
		OrderListCallBack localCallBack = new OrderListCallBack();
		GetOrderListTask task = new GetOrderListTask(localCallBack, mContext,
						page);
		HttpScheduler httpScheduler = HttpDecor
						.getHttpScheduler(mContext);
		mOrderListCallbackMap.put(localCallBack, callBack);
		boolean succ = httpScheduler.asyncConnect(task);
		// The caller's callback is stored before the task is queued, so a quick reply finds it. On
		// false it is dropped again, and the caller is never called back.
		if (!succ)
			mOrderListCallbackMap.remove(localCallBack);
		return succ;
	}

	@Override
	public boolean getOrderDetail(ManagerCallback callback, String order_sn)
	{
		// Same register-then-queue steps as getOrderList, but with no clearing, so several detail
		// requests can be pending together.
		OrderDetailCallBack localCallBack = new OrderDetailCallBack();
		GetOrderDetailTask task = new GetOrderDetailTask(localCallBack, mContext,
						order_sn);
		HttpScheduler httpScheduler = HttpDecor
						.getHttpScheduler(mContext);
		mOrderCallbackMap.put(localCallBack, callback);
		boolean succ = httpScheduler.asyncConnect(task);
		if (!succ)
			mOrderCallbackMap.remove(localCallBack);
		return succ;
	}

	@Override
	public boolean postOrderComments(ManagerCallback callback, String order_sn,
					String service_score, String delivery_score,
					String goods_score, String content, String delivery_detail,
					String goods_detail)
	{
		// All seven comment fields pass to the task unchanged; no value is checked here.
		OrderCommentCallBack localCallBack = new OrderCommentCallBack();
		PostOrderCommentTask task = new PostOrderCommentTask(localCallBack,
						mContext, order_sn, service_score, delivery_score,
						goods_score, content, delivery_detail, goods_detail);
		HttpScheduler httpScheduler = HttpDecor
						.getHttpScheduler(mContext);
		mOrderCallbackMap.put(localCallBack, callback);
		boolean succ = httpScheduler.asyncConnect(task);
		if (!succ)
			mOrderCallbackMap.remove(localCallBack);
		return succ;
	}

	@Override
	public boolean postPreSubmitOrder(ManagerCallback callback, String shop_id,
					String goods_list, String voucher_id)
	{
		// Pre-submit request for a shop's goods list and voucher, routed through the shared order
		// map.
		PreSubmitOrderCallBack localCallBack = new PreSubmitOrderCallBack();
		PostPreSubmitOrderTask task = new PostPreSubmitOrderTask(localCallBack,
						mContext, shop_id, goods_list, voucher_id);
		HttpScheduler httpScheduler = HttpDecor
						.getHttpScheduler(mContext);
		mOrderCallbackMap.put(localCallBack, callback);
		boolean succ = httpScheduler.asyncConnect(task);
		if (!succ)
			mOrderCallbackMap.remove(localCallBack);
		return succ;
	}

	@Override
	public boolean postSubmitOrder(ManagerCallback callback, String shop_id,
					String expect_time, String address_id, String order_message,
					String goods_list, String voucher_id, ReceiverAddress address, String force_submit, String payment)
	{
		// The ten order fields, including the ReceiverAddress object, go to the task in the order
		// given here.
		SubmitOrderCallBack localCallBack = new SubmitOrderCallBack();
		PostSubmitOrderTask task = new PostSubmitOrderTask(localCallBack,
						mContext, shop_id, expect_time, address_id,
						order_message, goods_list, voucher_id, address, force_submit, payment);
		HttpScheduler httpScheduler = HttpDecor
						.getHttpScheduler(mContext);
		mOrderCallbackMap.put(localCallBack, callback);
		boolean succ = httpScheduler.asyncConnect(task);
		if (!succ)
			mOrderCallbackMap.remove(localCallBack);
		return succ;
	}

	@Override
	public boolean cancelOrder(ManagerCallback callback, String order_sn, String flag)
	{
		// The order number and flag go to the task unchanged; the reply comes back through
		// CancelOrderCallBack.
		CancelOrderCallBack localCallBack = new CancelOrderCallBack();
		CancelOrderTask task = new CancelOrderTask(localCallBack, mContext,
						order_sn, flag);
		HttpScheduler httpScheduler = HttpDecor
						.getHttpScheduler(mContext);
		mOrderCallbackMap.put(localCallBack, callback);
		boolean succ = httpScheduler.asyncConnect(task);
		if (!succ)
			mOrderCallbackMap.remove(localCallBack);
		return succ;
	}

}
