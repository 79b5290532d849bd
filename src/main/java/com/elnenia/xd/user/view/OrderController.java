/*
 * Connects the order screens to the order manager. Each public method passes its arguments to the
 * manager along with a callback. The callback turns the outcome into a Message on the inherited
 * mUiHandler: a success code carries the result object, and a failure code carries the exception.
 * Order list, detail, comments and cancel each reuse one callback kept in a field, while
 * pre-submit and submit build a new callback on every call. The handler's handleMessage decides
 * what happens next, and results are dropped while the handler is null.
 */
package com.elnenia.xd.user.view;

import android.content.Context;
import android.os.Handler;

import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.logic.OrderManager;
import com.elnenia.xd.user.logic.OrderManagerFactory;
import com.elnenia.xd.user.model.ReceiverAddress;

public class OrderController extends LogicController {
    private OrderManager mOrderManager;
    
    /**
     * Codes come in success/failure pairs, and receivers switch on msg.what, so every value here
     * must stay distinct.
     */
    public static final int MSG_GET_ORDER_LIST_SUC        = 1;
    public static final int MSG_GET_ORDER_LIST_FAIL       = 2;
    
    public static final int MSG_GET_ORDER_DETAIL_SUC      = 3;
    public static final int MSG_GET_ORDER_DETAIL_FAIL     = 4;   
        
    public static final int MSG_POST_ORDER_COMMENTS_SUC   = 5;
    public static final int MSG_POST_ORDER_COMMENTS_FAIL  = 6;
    
    public static final int MSG_POST_PRE_SUBMIT_ORDER_SUC  = 7;
    public static final int MSG_POST_PRE_SUBMIT_ORDER_FAIL = 8;
    
    public static final int MSG_POST_SUBMIT_ORDER_SUC      = 9;
    public static final int MSG_POST_SUBMIT_ORDER_FAIL     = 10;
    
    public static final int MSG_CANCEL_ORDER_SUC      = 11;
    public static final int MSG_CANCEL_ORDER_FAIL     = 12;




    public OrderController(Context context, Handler uiHandler) {
        super(context, uiHandler);
        // The factory's result is cast to OrderManager, so construction throws ClassCastException
        // if the factory returns some other type.
        mOrderManager = (OrderManager)OrderManagerFactory.createInterFace(context);       
    }    
    
    /**
     * One callback serves every getOrderList call, so overlapping requests for different pages all
     * report under the same two codes and can't be told apart by code alone.
     */
    private ManagerCallback mGetOrderListCallback = new ManagerCallback() {
        @Override
        public void onSucc(Object object) {
            // With no handler the result is discarded silently; nothing is queued or retried.
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(
                        MSG_GET_ORDER_LIST_SUC, object));
            }
        }

        @Override
        public void onFail(Exception e) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(
                        MSG_GET_ORDER_LIST_FAIL, e));
            }
        }
    };
    
    /**
     * The page is passed through unchanged; OrderFragment counts pages from 1.
     */
    public void getOrderList(int page){
        mOrderManager.getOrderList(mGetOrderListCallback, page);
    }
    
    /**
     * Shared by all detail requests in the same way as the list callback.
     */
    private ManagerCallback mGetOrderDetailCallback = new ManagerCallback() {
        @Override
        public void onSucc(Object object) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(
                        MSG_GET_ORDER_DETAIL_SUC, object));
            }
        }

        @Override
        public void onFail(Exception e) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(
                        MSG_GET_ORDER_DETAIL_FAIL, e));
            }
        }
    };
    
    public void getOrderDetail(String order_sn){
        mOrderManager.getOrderDetail(mGetOrderDetailCallback, order_sn);
    }
    
    /**
     * A fresh anonymous callback per call; like the shared ones, it only forwards the outcome to
     * the handler as a pre-submit code.
     */
    public void postPreSubmitOrder(String shop_id, String goods_list, String voucher_id) {
        mOrderManager.postPreSubmitOrder(new ManagerCallback() {

            @Override
            public void onSucc(Object object) {
                if (mUiHandler != null) {
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(
                            MSG_POST_PRE_SUBMIT_ORDER_SUC, object));
                }
                
            }

            @Override
            public void onFail(Exception e) {
                if (mUiHandler != null) {
                        mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_POST_PRE_SUBMIT_ORDER_FAIL, e));
                }
                
            }
        },shop_id, goods_list, voucher_id); 
    }

    /**
     * The nine values are handed to the manager in this exact order, so reordering parameters here
     * or in the manager silently swaps fields.
     */
    public void postSubmitOrder(String shop_id, String expect_time, String address_id, String order_message,
            String goods_list, String voucher_id, ReceiverAddress address, String force_submit, String payment) {
        mOrderManager.postSubmitOrder(new ManagerCallback() {

            @Override
            public void onSucc(Object object) {
                if (mUiHandler != null) {
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(
                            MSG_POST_SUBMIT_ORDER_SUC, object));
                }
                
            }

            @Override
            public void onFail(Exception e) {
                if (mUiHandler != null) {
                        mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_POST_SUBMIT_ORDER_FAIL, e));
                }
                
            }
        },shop_id, expect_time, address_id, order_message, goods_list, voucher_id, address, force_submit, payment); 
        
    }

    /**
     * Shared across comment posts, so two posts in flight both report under the same codes.
     */
    private ManagerCallback mPostOrderCommentsCallback = new ManagerCallback() {
        @Override
        public void onSucc(Object object) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(
                        MSG_POST_ORDER_COMMENTS_SUC, object));
            }
        }

        @Override
        public void onFail(Exception e) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(
                        MSG_POST_ORDER_COMMENTS_FAIL, e));
            }
        }
    };
    
    public void postOrderComments(String order_sn, String service_score, String delivery_score,
            String goods_score, String content, String delivery_detail, String goods_detail){
        mOrderManager.postOrderComments(mPostOrderCommentsCallback, order_sn, service_score, delivery_score, goods_score, content, delivery_detail, goods_detail);
    }
    
    private ManagerCallback mCancelOrderCallback = new ManagerCallback() {
        @Override
        public void onSucc(Object object) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(
                        MSG_CANCEL_ORDER_SUC, object));
            }
        }

        @Override
        public void onFail(Exception e) {
            if (mUiHandler != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(
                        MSG_CANCEL_ORDER_FAIL, e));
            }
        }
    };
    
    /**
     * Both values are forwarded without checks; any meaning of flag lies with the manager.
     */
    public void cancelOrder(String order_sn, String flag) {
        mOrderManager.cancelOrder(mCancelOrderCallback, order_sn, flag);
    }


}
