/*
 * Defines numeric function-block IDs and five fixed arrays, each grouping a subset of those IDs.
 * Each array is filled from FBTypes.getValue() when the class initialises. Renumbering an enum
 * constant therefore changes every array that lists it. Callers can compare the boxed Integer
 * entries against an ID.
 */
package com.jalvera.portal.common;

public final class FunctionBlocks {

    //*-*-*-*-*-*-*-*-*-*-*-*-*-*-*- Function Blocks ID define start. -*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*//
    public enum FBTypes {
        FUNCTIONBLOCK_BASE(0),

        FUNCTIONBLOCK_SDK(1),
        FUNCTIONBLOCK_BIADV(2),
        FUNCTIONBLOCK_TESTAAA(3),
        FUNCTIONBLOCK_TESTBBB(4),
        FUNCTIONBLOCK_STREAMINGLOWFPS(5),

        FUNCTIONBLOCK_KEEPLOGINACCOUNT(6),
        FUNCTIONBLOCK_SIDELOADDEVICEONCE(7),
        FUNCTIONBLOCK_CMSCONTENT(8),
        FUNCTIONBLOCK_WTCCONTENT(9),
        FUNCTIONBLOCK_HMDDEFAULTSCENE_BEAR(10),
        /**
         * This is a high end value. Neither it nor FUNCTIONBLOCK_BASE appears in any of the arrays
         * below.
         */
        FUNCTIONBLOCK_FUNCTIONLAST(9999);

        /**
         * Each constant's constructor sets this ID once, and nothing in the enum changes it
         * afterwards.
         */
        private int value;
        FBTypes(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * The arrays differ only in which IDs they list. F01 holds 1, 3 and 4. F03 is F02 without
     * CMSCONTENT. F04 lists the same IDs, in the same order, as F02. F05 is the widest: it holds
     * every ID from 1 to 10 except TESTAAA (3).
     */
    public static final Integer[] F01 = {FBTypes.FUNCTIONBLOCK_SDK.getValue(), FBTypes.FUNCTIONBLOCK_TESTAAA.getValue(), FBTypes.FUNCTIONBLOCK_TESTBBB.getValue()};
    public static final Integer[] F02 = {FBTypes.FUNCTIONBLOCK_SDK.getValue(), FBTypes.FUNCTIONBLOCK_BIADV.getValue(), FBTypes.FUNCTIONBLOCK_TESTBBB.getValue(), FBTypes.FUNCTIONBLOCK_CMSCONTENT.getValue(), FBTypes.FUNCTIONBLOCK_WTCCONTENT.getValue()};
    public static final Integer[] F03 = {FBTypes.FUNCTIONBLOCK_SDK.getValue(), FBTypes.FUNCTIONBLOCK_BIADV.getValue(), FBTypes.FUNCTIONBLOCK_TESTBBB.getValue(), FBTypes.FUNCTIONBLOCK_WTCCONTENT.getValue()};
    public static final Integer[] F04 = {FBTypes.FUNCTIONBLOCK_SDK.getValue(), FBTypes.FUNCTIONBLOCK_BIADV.getValue(), FBTypes.FUNCTIONBLOCK_TESTBBB.getValue(), FBTypes.FUNCTIONBLOCK_CMSCONTENT.getValue(), FBTypes.FUNCTIONBLOCK_WTCCONTENT.getValue()};
    public static final Integer[] F05 = {FBTypes.FUNCTIONBLOCK_SDK.getValue(), FBTypes.FUNCTIONBLOCK_BIADV.getValue(), FBTypes.FUNCTIONBLOCK_TESTBBB.getValue(),
                                        FBTypes.FUNCTIONBLOCK_STREAMINGLOWFPS.getValue(), FBTypes.FUNCTIONBLOCK_KEEPLOGINACCOUNT.getValue(), FBTypes.FUNCTIONBLOCK_SIDELOADDEVICEONCE.getValue(),
                                        FBTypes.FUNCTIONBLOCK_CMSCONTENT.getValue(), FBTypes.FUNCTIONBLOCK_WTCCONTENT.getValue(), FBTypes.FUNCTIONBLOCK_HMDDEFAULTSCENE_BEAR.getValue()};
    //*-*-*-*-*-*-*-*-*-*-*-*-*-*-*- Function Blocks ID define finish. -*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*//
}
