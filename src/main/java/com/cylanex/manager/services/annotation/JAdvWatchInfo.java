package com.cylanex.manager.services.annotation;

import android.util.Base64;

import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.IsId;
import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * adv_id, event_time and event_type are all marked IsId.
 */
public class JAdvWatchInfo implements KeepMe {

    @JsonName("adv_id")
    @JsonNameNew("a")
    @Column
    @IsId
    @Expose
    public long adv_id;
    @JsonName("event_time")
    @JsonNameNew("b")
    @Column
    @IsId
    @Expose
    public String event_time;
    @JsonName("event_type")
    @JsonNameNew("c")
    @Column
    @IsId
    @Expose
    public int event_type;
    @JsonName("is_pay_by")
    @JsonNameNew("d")
    @Column
    @Expose
    public int is_pay_by;
    @JsonName("response_link")
    @JsonNameNew("e")
    @Column
    public String response_link;
    @JsonName("click_type")
    @JsonNameNew("f")
    @Column
    @Expose
    public int click_type;

    @JsonName("codding_option")
    @JsonNameNew("g")
    @Column
    public int codding_option = Base64.NO_WRAP;

    /**
     * Seconds are floored to a multiple of 5, then plus is added without carrying into minutes. At
     * 12:00:43 with plus 0 this gives "12:00:40"; with plus 30 it gives ":70".
     */
    public static String getDate(int plus) {
        Date date = new Date();
        int seconds = (int) (Math.floor((date.getSeconds() / 5.0f)) * 5.0) + plus;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(date) + ":"
                + (seconds < 10 ? ("0" + seconds) : seconds);
    }

    /**
     * plus counts days, in default time zone. Seconds are floored to a multiple of 5, e.g. 17
     * becomes 15.
     */
    public String getDatePlus(int plus) {
        Date date = new Date(System.currentTimeMillis() + (plus * 24L * 60 * 60 * 1000));

        int seconds = (int) (Math.floor((date.getSeconds() / 5.0f)) * 5.0);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(date) + ":"
                + (seconds < 10 ? ("0" + seconds) : seconds);
    }


}
