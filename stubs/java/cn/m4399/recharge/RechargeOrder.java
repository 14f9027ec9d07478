/* Stand-in for the 4399 SDK's order (billing service, not served): what was asked for. */
package cn.m4399.recharge;

public class RechargeOrder {
    private final String price;
    private final String productName;

    public RechargeOrder(String price, String productName) {
        this.price = price;
        this.productName = productName;
    }

    @Override
    public String toString() {
        return productName + ", " + price + " yuan";
    }
}
