/*
 * Row holder for the user table, plus static helpers that read the shared live first row through
 * liveUser.getValue(). That value stays null until the LiveData has computed, so until then the
 * helpers report logged out, unpaid, empty strings and an invalid time.
 */
package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;

public final class User {
    public int id;

    public String name;

    public String token;

    public String avatar;

    public int count;

    public long time;

    public long firstTime;

    public int paid;

    public String ak;

    public String sk;

    public static final LiveData<User> liveUser = AnswerDatabase.INSTANCE.userDao().getAll();

    public static boolean isLoggedIn() {
        return liveUser.getValue() != null;
    }

    public static boolean isPaid() {
        User user = liveUser.getValue();
        if (user != null) {
            // Any positive paid value counts as paid; zero or a negative value does not.
            return user.paid > 0;
        }
        return false;
    }

    public static String getAk() {
        User user = liveUser.getValue();
        if (user != null) {
            return user.ak;
        }
        return "";
    }

    public static String getSk() {
        User user = liveUser.getValue();
        if (user != null) {
            return user.sk;
        }
        return "";
    }


    public static boolean isTimeValid() {
        User user = liveUser.getValue();
        if (user != null) {
            long curTimeMillis = System.currentTimeMillis();
            // time is compared directly with the wall clock in milliseconds. With time 5,000, a
            // clock reading of 4,999 is valid and 5,000 is not.
            return curTimeMillis < user.time;
        }
        return false;
    }

}
