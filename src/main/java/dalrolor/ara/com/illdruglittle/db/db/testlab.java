/*
 * Holds one lab test's fields and renders its name, limits and explanation as a short block of
 * HTML paragraphs. getinfo builds the paragraphs straight from the fields and sends only explain
 * through gethtml. gethtml repairs the text with SqlOrm.repairUtf8, removes leading and trailing
 * double quotes and turns newlines into <br/>.
 */
package dalrolor.ara.com.illdruglittle.db.db;

import app.orm.SqlOrm;
import app.annotations.FieldHint;
import app.annotations.FieldMarker;

import com.cylanex.manager.services.annotation.KeepMe;
import com.google.gson.annotations.Expose;

public class testlab implements KeepMe {
    @Expose
    @FieldMarker
    @FieldHint
    public int id;
    @Expose
    @FieldMarker
    public String name;
    @Expose
    @FieldMarker
    public String unit;
    @Expose
    @FieldMarker
    public String min;
    @Expose
    @FieldMarker
    public String max;
    @Expose
    @FieldMarker
    public String explain;
    @Expose
    @FieldMarker
    public String extra_explain;
    @Expose
    @FieldMarker
    public int stared;

    // Strips surrounding quotes and turns line breaks into HTML breaks.
    public String gethtml(String txt, boolean repair) {
        if (repair) {
            // The two anchored patterns remove whole runs of quotes only at the ends, so
            // "\"\"a\nb\"" becomes "a<br/>b", while quotes inside the text stay.
            return SqlOrm.repairUtf8(txt).replaceAll("^[\"]*", "").replaceAll("[\"]*$", "").replaceAll("\n", "<br/>");
        } else {
            return txt.replaceAll("^[\"]*", "").replaceAll("[\"]*$", "").replaceAll("\n", "<br/>");
        }
    }

    /**
     * forPrint is not read here. Only name, min, max, unit and explain reach the output; a null
     * name prints as "null".
     */
    public String getinfo(boolean forPrint, String titel) {
        String info = "<p style=\"direction:ltr;text-align: right;\"><big>" + name + "</big></p>";
        if (min != null && !min.equals("")) {
            info += "<p style=\"background:#d1d1d1;\">حداقل میزان این تست باید برابر:" + this.min;
            // The unit is appended only after a limit that is itself present, and it is repeated
            // for both min and max.
            if (unit != null && !unit.equals("")) {
                info += "<small><small>" + unit + "</small></small>";
            }
            info += " باشد </p>";
        }
        if (max != null && !max.equals("")) {
            info += "<p style=\"background:#d1d1d1;\">حداکثل میزان این تست باید برابر:" + this.max;
            if (unit != null && !unit.equals("")) {
                info += "<small><small>" + unit + "</small></small>";
            }
            info += " باشد </p>";
        }
        if (explain != null && !explain.equals("")) {
            info += "<br/>توضیح در رابطه با این تست:<br/>" + gethtml(explain, true);
        }
        // titel is appended with no separator and is skipped when it is null.
        if (titel != null) {
            return info + titel;
        }
        return info;
    }
}
