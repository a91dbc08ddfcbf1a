/*
 * Payment detail wrapper in which pay_status and amount are both strings.
 */
package com.velrero.vendingmachine.model;

public class PaymentInfo {
    public DetailBean detail;

    public static class DetailBean {
        /** "1" 已支付 */
        public String pay_status;
        public String amount;
    }
}
