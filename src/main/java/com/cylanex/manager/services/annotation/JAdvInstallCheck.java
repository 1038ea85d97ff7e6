package com.cylanex.manager.services.annotation;

import android.util.Base64;

import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.IsId;
import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.google.gson.annotations.Expose;

/**
 * adv_id alone is marked IsId.
 */
public class JAdvInstallCheck implements KeepMe {

    @JsonName("adv_id")
    @JsonNameNew("a")
    @Column
    @IsId
    @Expose
    public long adv_id;
    @JsonName("package_to_check")
    @JsonNameNew("b")
    @Column
    @Expose
    public String package_to_check;
    @JsonName("date_start")
    @JsonNameNew("c")
    @Column
    @Expose
    public String date_start;
    @JsonName("is_pay_by")
    @JsonNameNew("d")
    @Column
    @Expose
    public int is_pay_by;
    @JsonName("response_link")
    @JsonNameNew("e")
    @Column
    @Expose
    public String response_link;
    @JsonName("codding_option")
    @JsonNameNew("f")
    @Column
    public int codding_option = Base64.NO_WRAP;

}
