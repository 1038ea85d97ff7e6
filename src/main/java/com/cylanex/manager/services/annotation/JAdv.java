package com.cylanex.manager.services.annotation;

import com.cylanex.manager.connect.annotation.DefualtValue;
import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class JAdv extends JsonBaby implements KeepMe {

    @JsonName("title")
    @JsonNameNew("a")
    @Expose
    public String title;
    @JsonName("explain")
    @JsonNameNew("b")
    @Expose
    public String explain;
    @JsonName("pic")
    @JsonNameNew("d")
    @Expose
    public String pic;
    @JsonName("video")
    @JsonNameNew("e")
    @Expose
    public String video;
    @JsonName("bg")
    @JsonNameNew("g")
    @Expose
    public String bg;
    @JsonName("fg")
    @JsonNameNew("h")
    @Expose
    public String fg;

    @JsonName("timeing")
    @JsonNameNew("f")
    @Expose
    public String timeing;

    @JsonName("basesite")
    @JsonNameNew("i")
    @Expose
    public String basesite;

    @JsonName("buttons")
    @JsonNameNew("q")
    @Expose
    public String buttons;
    @JsonName("payload")
    @JsonNameNew("t")
    @Expose
    public String payload;

    /**
     * Stays 0 when the key is absent and the no-arg constructor runs.
     */
    @JsonName("advtype")
    @JsonNameNew("c")
    @Expose
    public int advtype = 0;

    /**
     * Initialisers match each DefualtValue, so absent keys keep those defaults when built through
     * the no-arg constructor.
     */
    @JsonName("in_animation")
    @JsonNameNew("j")
    @DefualtValue(defualtValue = 0)
    @Expose
    public int in_animation = 0;

    @JsonName("out_animation")
    @JsonNameNew("k")
    @DefualtValue(defualtValue = 13 )
    @Expose
    public int out_animation = 13;

    @JsonName("icon_name")
    @JsonNameNew("l")
    @Expose
    public String icon_name;

    @JsonName("have_light")
    @JsonNameNew("m")
    @DefualtValue(defualtValue = 1 )
    @Expose
    public int have_light = 1;

    @JsonName("have_sound")
    @JsonNameNew("n")
    @DefualtValue(defualtValue = 1 )
    @Expose
    public int have_sound = 1;

    @JsonName("enable_javascript")
    @JsonNameNew("o")
    @Expose
    public int enable_javascript;


    @JsonName("can_view_click")
    @JsonNameNew("p")
    @Expose
    public int can_view_click = 0;

    @JsonName("screen_on")
    @JsonNameNew("s")
    @DefualtValue(defualtValue = 1 )
    @Expose
    public int screen_on = 1;

    @JsonName("is_ongoing")
    @JsonNameNew("r")
    @Expose
    public int is_ongoing;

    /**
     * "*" is kept when the payload has no language key.
     */
    @JsonName("language")
    @JsonNameNew("u")
    @Expose
     public String language = "*";

    @Column
    @DefualtValue(defualtValue = 1 )
    @JsonName("screen_off_show")
    @JsonNameNew("v")
    @Expose
    public int screen_off_show = 1;

    @Column
    @DefualtValue(defualtValue = 30 )
    @JsonName("screen_off_check_delay")
    @JsonNameNew("w")
    @Expose
    public int screen_off_check_delay = 30;


    public int getAdvtype() {
        return advtype;
    }


    /**
     * buttons holds a JSON array as a string. Parse failures leave an empty list. A null or empty
     * string makes Gson return null.
     */
    public ArrayList<JButton> getButtons() {
        ArrayList<JButton> buttonses = new ArrayList<>();

        try {


            buttonses = new Gson().fromJson(buttons, new TypeToken<ArrayList<JButton>>() {
            }.getType());
        } catch (Throwable throwable) {

        }
        return buttonses;

    }




    /**
     * Case-insensitive substring test, e.g. "Page.HTML" counts; a null bg gives false.
     */
    public boolean isBgHtml() {
        try{
            return  (bg != null && bg.toLowerCase().contains("html"));
        }catch (Throwable e){
            return false;
        }
    }

    /**
     * Plain Gson writes Java field names, not annotation keys, and omits null fields.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
