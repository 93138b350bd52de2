/*
 * Converts between birthdays and ages using the default calendar and time zone.
 */
package com.yolanda.health.qnblesdk.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 生日与年龄
 */
public class BirthdayUtils {

    /**
     * @return 到今天的整岁数；生日在未来时为负数
     */
    public static int getAge(Date birthday) {
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Month times 100 plus day gives a value that sorts by date; months count from 0, so 15
        // March is 215. For a birthday of 20 June (520), today at 215 is earlier, so 34 years
        // becomes 33.
        int nowDay = now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH);
        int birthDay = birth.get(Calendar.MONTH) * 100 + birth.get(Calendar.DAY_OF_MONTH);
        if (nowDay < birthDay) {
            age--;
        }
        return age;
    }

    public static String formatBirthday(Date birthday) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday);
    }

    /**
     * @return 今天满 age 岁的人的生日
     */
    public static Date birthdayOfAge(int age) {
        Calendar calendar = Calendar.getInstance();
        // Subtracts whole years and keeps today's time of day, so getAge on the result returns
        // age.
        calendar.add(Calendar.YEAR, -age);
        return calendar.getTime();
    }
}
