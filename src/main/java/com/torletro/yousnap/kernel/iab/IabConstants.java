/*
 * Constants for in-app billing: Google Play's reserved test product IDs, the premium product ID
 * that IabListener queries and records, a request code, the developer payload string that
 * purchases must match, and strings named as key parts.
 */
package com.torletro.yousnap.kernel.iab;

public class IabConstants {

    /**
     * The android.test.* IDs are Google Play's reserved static responses for testing billing
     * without real charges.
     */
    public static final String SKU_TEST_PURCHASED = "android.test.purchased";
    public static final String SKU_TEST_CANCELED = "android.test.canceled";
    public static final String SKU_TEST_REFUNDED = "android.test.refunded";
    public static final String SKU_TEST_ITEM_UNAVAILABLE = "android.test.item_unavailable";

    /**
     * The only product IabListener queries, verifies and saves.
     */
    public static final String SKU_PREMIUM = "pdf_output";

    public static final int RC_REQUEST = 10101;

    /**
     * verifyDeveloperPayload accepts a purchase only when its payload equals this string exactly.
     */
    public static final String payload = "YOUR_DEVELOPER_PAYLOAD";

    public static final String publicKey1 = "KCAQEAzlPX3";
    public static final String publicKey2 = "lUwZ2F53Jz7noPPHF/i";
    public static final String publicKey3 = "xLOoJ90vv0ARvtzf+Fgu0KDN1rxtAiteq62LFWu2Yvo70phYJYaP/X299sHYLX/u7kJs6LQN/5Ktc9Op4l2nAHO/J2TISMBmYFQkxXfEEUJFYeR4pUx+aOUWUQIDAQAB";
    public static final String publicKey4 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCg";
    public static final String publicKey5 = "RWn1DN0X/rSu26ywGnBgF";
    public static final String publicKey6 = "RQ7LoAfOA4kPgcVLoWIz";
    public static final String publicKey7 = "w+90+1shEA1qz4TrN46yASFlFUzcHoQmH3YHz";
    public static final String publicKey8 = "hyB4QPm+Aoiz7hLI2xre5tlqOoeUProJx2dsz9SG9fnMYI6/hthhqvBxvgf6FU+LKCo34/DkVz4uP";
    public static final String publicKey9 = "d1SbfPA1TroAcXZVIkDC/BOzKMX9vXtGMlm5L6b5i";

}
