/*
 * Maps a day number to a drawable resource showing that number, with one set drawn in Persian
 * digits and one in English digits. iconFor picks the English set when its first argument is "en"
 * or English digits are requested, and the Persian set otherwise; both sets are static tables
 * shared by all callers.
 */
package com.elvolor.tiktim.constants;

import com.elvolor.tiktim.R;

/**
 * In both tables the entry at index k is the icon for the number k, for k from 0 through 31, so
 * the two tables must keep the same length and order.
 */
public class NumberIcons {
    //persian
    private static int[] faIcons =  new int[]{
            R.drawable.ic_num_00_fa,
            R.drawable.ic_num_01_fa,
            R.drawable.ic_num_02_fa,
            R.drawable.ic_num_03_fa,
            R.drawable.ic_num_04_fa,
            R.drawable.ic_num_05_fa,
            R.drawable.ic_num_06_fa,
            R.drawable.ic_num_07_fa,
            R.drawable.ic_num_08_fa,
            R.drawable.ic_num_09_fa,
            R.drawable.ic_num_10_fa,
            R.drawable.ic_num_11_fa,
            R.drawable.ic_num_12_fa,
            R.drawable.ic_num_13_fa,
            R.drawable.ic_num_14_fa,
            R.drawable.ic_num_15_fa,
            R.drawable.ic_num_16_fa,
            R.drawable.ic_num_17_fa,
            R.drawable.ic_num_18_fa,
            R.drawable.ic_num_19_fa,
            R.drawable.ic_num_20_fa,
            R.drawable.ic_num_21_fa,
            R.drawable.ic_num_22_fa,
            R.drawable.ic_num_23_fa,
            R.drawable.ic_num_24_fa,
            R.drawable.ic_num_25_fa,
            R.drawable.ic_num_26_fa,
            R.drawable.ic_num_27_fa,
            R.drawable.ic_num_28_fa,
            R.drawable.ic_num_29_fa,
            R.drawable.ic_num_30_fa,
            R.drawable.ic_num_31_fa
    };
    //english
    private static int[] enIcons =  new int[]{
            R.drawable.ic_num_00_en,
            R.drawable.ic_num_01_en,
            R.drawable.ic_num_02_en,
            R.drawable.ic_num_03_en,
            R.drawable.ic_num_04_en,
            R.drawable.ic_num_05_en,
            R.drawable.ic_num_06_en,
            R.drawable.ic_num_07_en,
            R.drawable.ic_num_08_en,
            R.drawable.ic_num_09_en,
            R.drawable.ic_num_10_en,
            R.drawable.ic_num_11_en,
            R.drawable.ic_num_12_en,
            R.drawable.ic_num_13_en,
            R.drawable.ic_num_14_en,
            R.drawable.ic_num_15_en,
            R.drawable.ic_num_16_en,
            R.drawable.ic_num_17_en,
            R.drawable.ic_num_18_en,
            R.drawable.ic_num_19_en,
            R.drawable.ic_num_20_en,
            R.drawable.ic_num_21_en,
            R.drawable.ic_num_22_en,
            R.drawable.ic_num_23_en,
            R.drawable.ic_num_24_en,
            R.drawable.ic_num_25_en,
            R.drawable.ic_num_26_en,
            R.drawable.ic_num_27_en,
            R.drawable.ic_num_28_en,
            R.drawable.ic_num_29_en,
            R.drawable.ic_num_30_en,
            R.drawable.ic_num_31_en
    };

    /**
     * The day must lie in 0 to 31 or the lookup throws ArrayIndexOutOfBoundsException, and a null
     * first argument throws at equals.
     */
    public static int iconFor(String calendar, int day, boolean englishDigits){
        if (calendar.equals("en")){
            return enIcons[day];
        } else if (englishDigits){
            // For example ("fa", 5, true) returns the English icon for 5, while ("fa", 5, false)
            // falls through to the Persian one.
            return enIcons[day];
        } else {
            return faIcons[day];
        }
    }
}
