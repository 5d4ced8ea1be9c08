/*
 * Defines the stage markers of an in-app billing sequence. Each constant holds a fixed string that
 * getValue returns unchanged. The numbers in the constant names group the stages: unconsumed
 * purchases (0), start (1), product query (2), billing flow launch (3), purchase handling (4),
 * receipt sending (5), consumption (6), consume retry (7), implicit consume (8) and finish (9).
 * Within each group, every constant holds a string different from its siblings, so the string
 * alone tells apart failures whose names are otherwise alike.
 */
package com.ralnevan.android.iab;

public enum TraceLogStage {
    STAGE_0_1_GET_UNCONSUMED_PURCHASES_SUCCEED("RtgfljNFG?552f?LjyZshtsxzrjiUzwhmfxjxXzhhjji"),
    STAGE_0_2_RESEND_UNCONSUMED_PURCHASE("RtgfljNFG?552g?WjxjsiZshtsxzrjiUzwhmfxj"),
    STAGE_0_3_RESEND_UNCONSUMED_PURCHASE_FAILED("RtgfljNFG?552h?WjxjsiZshtsxzrjiUzwhmfxjKfnqji"),

    STAGE_1_IAB_START("RtgfljNFG?56?NFGXyfwy"),
    STAGE_1_1_IAB_START_FAILED("RtgfljNFG?562f?NFGXyfwyKfnqji"),
    STAGE_1_2_IAB_START_FAILED("RtgfljNFG?562g?NFGXyfwyKfnqji"),

    /**
     * Four constants in this group share the FAILED name and differ only in their sub-stage
     * number. Callers choose one by name, and the string then tells the failure points apart.
     */
    STAGE_2_QUERY_PRODUCT_DETAILS("RtgfljNFG?57?Vzjw~UwtizhyIjyfnqx"),
    STAGE_2_1_QUERY_PRODUCT_DETAILS_RESPONSE("RtgfljNFG?572f?Vzjw~UwtizhyIjyfnqxWjxutsxj"),
    STAGE_2_2_QUERY_PRODUCT_DETAILS_FAILED("RtgfljNFG?572g?Vzjw~UwtizhyIjyfnqxKfnqji"),
    STAGE_2_3_QUERY_PRODUCT_DETAILS_FAILED("RtgfljNFG?572h?Vzjw~UwtizhyIjyfnqxKfnqji"),
    STAGE_2_4_QUERY_PRODUCT_DETAILS_FAILED("RtgfljNFG?572i?Vzjw~UwtizhyIjyfnqxKfnqji"),
    STAGE_2_5_QUERY_PRODUCT_DETAILS_FAILED("RtgfljNFG?572j?Vzjw~UwtizhyIjyfnqxKfnqji"),
    STAGE_2_6_QUERY_PRODUCT_DETAILS_SUCCEED("RtgfljNFG?572k??Vzjw~UwtizhyIjyfnqxXzhhjji"),

    STAGE_3_LAUNCH_BILLING_FLOW("RtgfljNFG?58?QfzshmGnqqnslKqt|"),
    STAGE_3_1_LAUNCH_BILLING_FLOW_RESPONSE("RtgfljNFG?582f?QfzshmGnqqnslKqt|Wjxutsxj"),
    STAGE_3_2_LAUNCH_BILLING_FLOW_SUCCEED("RtgfljNFG?582g?QfzshmGnqqnslKqt|Xzhhjji"),
    STAGE_3_3_LAUNCH_BILLING_FLOW_CANCELLED("RtgfljNFG?582h?QfzshmGnqqnslKqt|Hfshjqqji"),
    STAGE_3_4_LAUNCH_BILLING_FLOW_FAILED("RtgfljNFG?582i?QfzshmGnqqnslKqt|Kfnqji"),

    STAGE_4_HANDLE_PURCHASED_PURCHASE("RtgfljNFG?59?MfsiqjUzwhmfxjiUzwhmfxj"),
    STAGE_4_1_HANDLE_PURCHASED_PURCHASE_FAILED("RtgfljNFG?592f?MfsiqjUzwhmfxjiUzwhmfxjxKfnqji"),
    STAGE_4_2_HANDLE_PURCHASED_PURCHASE_FAILED("RtgfljNFG?592g?MfsiqjUzwhmfxjiUzwhmfxjxKfnqji"),
    STAGE_4_3_HANDLE_PURCHASED_PURCHASE_SUCCEED("RtgfljNFG?592h?MfsiqjUzwhmfxjiUzwhmfxjxXzhhjji"),
    STAGE_4_4_HANDLE_PENDING_PURCHASE_TRANSACTION("RtgfljNFG?592i?MfsiqjUjsinslUzwhmfxjYwfsxfhynts"),
    STAGE_4_5_HANDLE_UNSPECIFIED_STATE_PURCHASE("RtgfljNFG?592j?MfsiqjZsxujhnknjiXyfyjUzwhmfxj"),

    /**
     * This is the largest group. Its many numbered FAILED constants let each failure point in
     * receipt sending report its own string.
     */
    STAGE_5_SEND_RECEIPT("RtgfljNFG?5:?XjsiWjhjnuy"),
    STAGE_5_1_SEND_RECEIPT_FAILED("RtgfljNFG?5:2f?XjsiWjhjnuyKfnqji"),
    STAGE_5_2_SEND_RECEIPT_FAILED("RtgfljNFG?5:2g?XjsiWjhjnuyKfnqji"),
    STAGE_5_3_SEND_RECEIPT_FAILED("RtgfljNFG?5:2h?XjsiWjhjnuyKfnqji"),
    STAGE_5_4_SEND_RECEIPT_FAILED("RtgfljNFG?5:2i?XjsiWjhjnuyKfnqji"),
    STAGE_5_5_SEND_RECEIPT_FAILED("RtgfljNFG?5:2j?XjsiWjhjnuyKfnqji"),
    STAGE_5_6_SEND_RECEIPT_FAILED("RtgfljNFG?5:2k?XjsiWjhjnuyKfnqji"),
    STAGE_5_7_SEND_RECEIPT_SUCCEED("RtgfljNFG?5:2l?XjsiWjhjnuyXzhhjji"),
    STAGE_5_8_SEND_RECEIPT_ALREADY_PROCESSED("RtgfljNFG?5:2m?XjsiWjhjnuyFqwjfi~Uwthjxxji"),
    STAGE_5_9_SEND_RECEIPT_FAILED("RtgfljNFG?5:2n?XjsiWjhjnuyKfnqji"),
    STAGE_5_10_SEND_RECEIPT_FAILED("RtgfljNFG?5:2o?XjsiWjhjnuyKfnqji"),
    STAGE_5_11_SEND_RECEIPT_FAILED("RtgfljNFG?5:2p?XjsiWjhjnuyKfnqji"),
    STAGE_5_12_SEND_RECEIPT_FAILED("RtgfljNFG?5:2q?XjsiWjhjnuyKfnqji"),
    /**
     * This constant shares the 5_12 number with the constant above it, but it is a separate
     * constant with its own string. The numbers in the names are therefore not unique keys; code
     * should refer to each constant by its full name.
     */
    STAGE_5_12_SEND_RECEIPT_SHOW_RETRY_DIALOG("RtgfljNFG?5:2r?XjsiWjhjnuyXmt|Wjyw~Infqtl"),
    STAGE_5_13_SEND_RECEIPT_RETRY_GO("RtgfljNFG?5:2s?XjsiWjhjnuyWjyw~Lt"),
    STAGE_5_14_SEND_RECEIPT_RETRY_CANCELLED("RtgfljNFG?5:2t?XjsiWjhjnuyWjyw~Hfshjqqji"),

    STAGE_6_CONSUME_PURCHASED_PRODUCT("RtgfljNFG?5;?HtsxzrjUzwhmfxjiUwtizhy"),
    STAGE_6_1_CONSUME_PURCHASED_PRODUCT_RESPONSE("RtgfljNFG?5;2f?HtsxzrjUzwhmfxjiUwtizhyWjxutsxj"),
    STAGE_6_2_CONSUME_PURCHASED_PRODUCT_ALREADY_PROCESSED_SUCCEED("RtgfljNFG?5;2g?HtsxzrjUzwhmfxjiUwtizhyFqwjfi~UwthjxxjiXzhhjji"),
    STAGE_6_3_CONSUME_PURCHASED_PRODUCT_ALREADY_PROCESSED_FAILED("RtgfljNFG?5;2h?HtsxzrjUzwhmfxjiUwtizhyFqwjfi~UwthjxxjiKfnqji"),
    STAGE_6_4_CONSUME_PURCHASED_PRODUCT_SUCCEED("RtgfljNFG?5;2i?HtsxzrjUzwhmfxjiUwtizhyXzhhjji"),
    STAGE_6_5_CONSUME_PURCHASED_PRODUCT_FAILED("RtgfljNFG?5;2j?HtsxzrjUzwhmfxjiUwtizhyKfnqji"),

    STAGE_7_RETRY_CONSUME("RtgfljNFG?5<?Wjyw~Htsxzrj"),
    STAGE_7_1_RETRY_CONSUME_SUCCEED("RtgfljNFG?5<2f?Wjyw~HtsxzrjXzhhjji"),
    STAGE_7_2_RETRY_CONSUME_FAILED("RtgfljNFG?5<2g?Wjyw~HtsxzrjKfnqji"),

    STAGE_8_0_IMPLICIT_CONSUME_PURCHASED_PRODUCT("RtgfljNFG?5=25?NruqnhnyHtsxzrjUzwhmfxjiUwtizhy"),
    STAGE_8_1_RETRY_CONSUME_PURCHASED_PRODUCT_SUCCEED("RtgfljNFG?5=2f?Wjyw~HtsxzrjUzwhmfxjiUwtizhyXzhhjji"),
    STAGE_8_2_RETRY_CONSUME_PURCHASED_PRODUCT_FAILED("RtgfljNFG?5=2g?Wjyw~HtsxzrjUzwhmfxjiUwtizhyKfnqji"),

    STAGE_9_IAB_FINISHED("RtgfljNFG?5>?NFGKnsnxmji"),
    /**
     * The lone semicolon ends the constant list so that the field, constructor and getter can
     * follow.
     */
    ;

    /**
     * The constructor assigns this once, and no method changes it afterwards.
     */
    private String value;

    /**
     * Enum constructors can only run during class initialisation, once for each constant, with the
     * literal given beside that constant.
     */
    private TraceLogStage(String value) {
        this.value = value;
    }

    /**
     * Returns the stored literal without transforming it, so callers receive exactly the string
     * declared with the constant.
     */
    public String getValue() {
        return this.value;
    }
}
