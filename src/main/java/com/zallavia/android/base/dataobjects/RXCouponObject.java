/*
 * Plain holder for five public coupon fields, with no behavior.
 */
package com.zallavia.android.base.dataobjects;

public class RXCouponObject {

	public String BIN;
	public long ExpirationDate;
	public String GroupNumber;
	public String MemberNumber;
	public String PCN;
}
