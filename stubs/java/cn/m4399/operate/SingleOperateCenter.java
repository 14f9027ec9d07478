/*
 * Stand-in for the 4399 operate centre SDK (billing service, not served): every recharge answers
 * unpaid, and no goods are to be delivered. Only a test's own call (setPaidForTest) makes it answer paid.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.recharge.RechargeOrder;

public class SingleOperateCenter {
    private static final SingleOperateCenter instance = new SingleOperateCenter();
    private static boolean paid = false;
    private OperateCenterConfig config;
    private SingleRechargeListener listener;

    public interface SingleRechargeListener {
        void onRechargeFinished(boolean deliverGoods, String msg);

        boolean notifyDeliverGoods(boolean shouldDeliver, RechargeOrder order);
    }

    public static SingleOperateCenter getInstance() {
        return instance;
    }

    /** For tests only. */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public static String getVersion() {
        // A fixed text in this stub, not the SDK's own version string.
        return "stand-in";
    }

    public void setConfig(OperateCenterConfig config) {
        this.config = config;
    }

    public void init(Context context, SingleRechargeListener listener) {
        this.listener = listener;
        System.out.println("4399 operate centre: init " + config.gameName + " (" + config.gameKey + ")");
    }

    public void recharge(Activity activity, String price, String productName) {
        RechargeOrder order = new RechargeOrder(price, productName);
        // Answers at once with no payment screen in this stub, while the SDK lets the player pay
        // before it answers.
        System.out.println("4399 operate centre: recharge " + order + (paid ? " paid" : " unpaid"));
        listener.onRechargeFinished(paid, paid ? "paid" : "unpaid");
        listener.notifyDeliverGoods(paid, order);
    }

    public void destroy() {
        listener = null;
    }
}
