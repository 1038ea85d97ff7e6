/*
 * Holds one drug record in public fields and renders it as a right-to-left HTML table. getinfo
 * builds the page from top to bottom into one string. It starts with a heading made from the
 * Persian name, plus the English name when the two differ. Unless printing, an index of in-page
 * links follows, then one section for each text field that is filled, with each body passed
 * through gethtml. Index links and section anchors share the same names, so the two lists must
 * stay paired. Nothing is cached: each call rebuilds the markup from the current field values.
 */
package dalrolor.ara.com.illdruglittle.db.db;

import app.annotations.FieldHint;
import app.annotations.FieldMarker;
import app.orm.SqlOrm;

import com.cylanex.manager.services.annotation.KeepMe;
import com.google.gson.annotations.Expose;

/**
 * Callers set the public fields directly. FieldMarker tags every field. Expose makes Gson include
 * a field when Gson is built to skip fields without Expose, and every field here carries it.
 */
public class drugs implements KeepMe {
    /**
     * id is the only field that also carries FieldHint. getinfo never reads id, group_id, stared,
     * persian_products or english_products.
     */
    @FieldMarker
    @FieldHint
    @Expose
    public int id;
    @FieldMarker
    @Expose
    public int group_id;
    @FieldMarker
    @Expose
    public int stared;
    @FieldMarker
    @Expose
    public String fa_name;
    @FieldMarker
    @Expose
    public String en_name;
    /**
     * Each String field from here down through english_products is one optional text. For the nine
     * that getinfo renders, null and the empty string both leave out the section and its index
     * link.
     */
    @FieldMarker
    @Expose
    public String drug_forms;
    @FieldMarker
    @Expose
    public String usage;
    @FieldMarker
    @Expose
    public String usage_amount;
    @FieldMarker
    @Expose
    public String mechanism;
    @FieldMarker
    @Expose
    public String fusage;
    @FieldMarker
    @Expose
    public String side_effects;
    @FieldMarker
    @Expose
    public String warnings;
    @FieldMarker
    @Expose
    public String notes;
    @FieldMarker
    @Expose
    public String Interference;
    @FieldMarker
    @Expose
    public String pharmaco;
    @FieldMarker
    @Expose
    public String persian_products;
    @FieldMarker
    @Expose
    public String english_products;


    /**
     * Turns one stored text into an HTML fragment in three steps: an optional repair, a numbering
     * fix-up, then line breaks. The input must be non-null because startsWith is called on it.
     * getinfo only passes fields it has already checked are non-null and non-empty.
     */
    public String gethtml(String html,boolean repair){
        // The text goes through SqlOrm.repairUtf8 only when repair is true. getinfo always
        // passes true, so section bodies get it but the fa_name and en_name headings do not.
        if(repair)html=   SqlOrm.repairUtf8(html);
        // Text that starts with a dot and also contains "2." is treated as a numbered list without
        // its first number. For example, ".Take daily 2.Avoid alcohol" becomes "1.Take daily
        // 2.Avoid alcohol". Because of the contains check, text such as ".5 mg twice" passes
        // unchanged.
        if (html.startsWith(".") && html.contains("2.")) html = "1" + html;

        // replaceAll takes a regular expression, but a line feed has no special meaning in one. So
        // each line feed becomes a br tag, and carriage returns stay in the output.
        return html.replaceAll("\n", "<br/>");
    }

    /**
     * With forPrint true, the link index is left out and retLink is appended after the table. With
     * forPrint false, retLink is never used. The whole page is returned as a single string built
     * by repeated concatenation.
     */
    public String getinfo(boolean forPrint,String retLink) {

        String html;



        // The anchor named start is the target of every section's back link, so it must stay in
        // the heading.
        html="<table border=\"0\" dir=\"rtl\"><tbody><tr><td align=\"center\">" +
                "<br/>" +
                "<font face=\"arial\" size=\"5\" color=\"#990000\">" +
                "<a name=\"start\">\n" +
                "</a> "+  fa_name;

        // Calling equals on fa_name throws a NullPointerException when fa_name is null, so every
        // rendered record needs fa_name set. en_name is added on a second line only when it is not
        // equal to fa_name, so a record whose two names match shows a single line.
        if(!fa_name.equals(en_name))
            html+="</br>"+en_name;
        html+="</font>\n" +
                "</td>\n" +
                "</tr>" +
                "<tr><td align=\"right\">\n" +
                "</td>\n" +
                "</tr>";

        // Writes one link row for each filled text field, in the same order as the sections below.
        // Each row points at that section's anchor. The anchor names run 1, 2, 9, 3, 4, 5, 27, 17,
        // 7, 8 rather than in sequence. A new section therefore needs an unused name that appears
        // in both its link and its anchor.
        if(!forPrint){

            // Nested ifs test for null first, so equals is never called on a null field. Either
            // null or an empty string skips the row.
            if(usage!=null)
            if(!usage.equals(""))
            html+="<tr><td align=\"right\" valign=\"middle\"><a href=\"#1\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp;" +
                    " " +
                    "موارد مصرف\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>";
            if(pharmaco!=null)
            if(!pharmaco.equals(""))
            html+="<tr><td align=\"right\" valign=\"middle\"><a href=\"#2\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp;" +
                    " " +
                    "\u0641\u0627\u0631\u0645\u0627\u0643\u0648\u0643\u064a\u0646\u062a\u064a\u0643\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>";
            if(mechanism!=null)
            if(!mechanism.equals(""))
            html+="<tr><td align=\"right\" valign=\"middle\"><a href=\"#9\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp;" +
                    " " +
                    "\u0645\u06a9\u0627\u0646\u06cc\u0632\u0645 \u0627\u062b\u0631\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>";

            if(fusage!=null)
            if(!fusage.equals(""))
            html+="<tr><td align=\"right\" valign=\"middle\"><a href=\"#3\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp;" +
                    " " +
                    "موارد منع مصرف\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>";
            if(warnings!=null)
            if(!warnings.equals(""))
            html+="<tr><td align=\"right\" valign=\"middle\"><a href=\"#4\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp;" +
                    " " +
                    "هشدارها\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>";

            if(side_effects!=null)
            if(!side_effects.equals(""))
            html+="<tr><td align=\"right\" valign=\"middle\"><a href=\"#5\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp;" +
                    " " +
                    "\u0639\u0648\u0627\u0631\u0636 \u062c\u0627\u0646\u0628\u06cc\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>";


            // This link targets anchor 27, which must match the name written at the start of the
            // Interference section below.
            if(Interference!=null)
                if(!Interference.equals(""))
                    html+="<tr><td align=\"right\" valign=\"middle\"><a href=\"#27\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp;" +
                            " " +
                            "\u062a\u062f\u0627\u062e\u0644 \u062f\u0627\u0631\u0648\u06cc\u06cc\n" +
                            "</a>\n" +
                            "</td>\n" +
                            "</tr>";
            if(notes!=null)
            if(!notes.equals(""))
            html+="<tr><td align=\"right\" valign=\"middle\"><a href=\"#17\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp;" +
                    " " +
                    "\u0646\u06a9\u0627\u062a \u0642\u0627\u0628\u0644 \u062a\u0648\u0635\u06cc\u0647\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>";
            if(usage_amount!=null)
            if(!usage_amount.equals(""))
            html+="<tr><td align=\"right\" valign=\"middle\"><a href=\"#7\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp;" +
                    " " +
                    "مقدار مصرف\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>";
            if(drug_forms!=null)
            if(!drug_forms.equals(""))
            html+="<tr><td align=\"right\" valign=\"middle\"><a href=\"#8\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp;" +
                    " " +
                    "\u0627\u0634\u0643\u0627\u0644 \u062f\u0627\u0631\u0648\u064a\u064a\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>";

            // The rule closing the index is only written when not printing. Printed output
            // therefore goes straight from the heading rows to the first section.
            html+=  "<tr><td><hr/>\n" +
                    "</td>\n" +
                    "</tr>";
        }
        // usage

        if(usage!=null)
        if(!usage.equals("")){
            // Each section adds an empty spacer row, then a row holding its anchor and a link back
            // to start wrapped around a green heading. It then opens the row whose cell receives
            // the body.
            html+="<tr><td align=\"right\">\n" +
                    "</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">" +
                    "<a name=\"1\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;&nbsp;&nbsp;" +
                    "<font face=\"arial\" size=\"2\" color=\"green\"> موارد مصرف" +
                    " \n"+
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>" +
                    "" +
                    "<tr><td align=\"right\">";


            // The body is inserted as markup, not escaped, so any HTML already in the stored text
            // renders as HTML.
            html+= gethtml(this.usage,true);

            // Each section ends by closing its body row and then opening one more row and cell.
            // The next section's rows, or the closing tags after the last section, are written
            // inside that open cell.
            html+="</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">";
        }

        // Uses anchor 2, which is paired with the second possible link in the index.
        if(pharmaco!=null)
        if(!pharmaco.equals("")){
            html+="<tr><td align=\"right\">\n" +
                    "</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">" +
                    "<a name=\"2\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;&nbsp;&nbsp;" +
                    "<font face=\"arial\" size=\"2\" color=\"green\"> \u0641\u0627\u0631\u0645\u0627\u0643\u0648\u0643\u064a\u0646\u062a\u064a\u0643" +
                    " \n"+
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>" +
                    "" +
                    "<tr><td align=\"right\">";


            html+= gethtml(this.pharmaco,true);

            html+="</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">";
        }


        // Mechanism uses anchor 9 but comes third, in the same position as its index link.
        // Document order, not the anchor number, decides where it appears.
        if(mechanism!=null)
        if(!mechanism.equals("")){
            html+="<tr><td align=\"right\">\n" +
                    "</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">" +
                    "<a name=\"9\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;&nbsp;&nbsp;" +
                    "<font face=\"arial\" size=\"2\" color=\"green\">" +" \u0645\u06a9\u0627\u0646\u06cc\u0632\u0645 \u0627\u062b\u0631" +
                    " \n"+
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>" +
                    "" +
                    "<tr><td align=\"right\">";


            html+= gethtml(this.mechanism,true);

            html+="</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">";
        }

        // Uses anchor 3. Its heading text is written inline here, separately from the index label,
        // so a change to one does not change the other.
        if(fusage!=null)
        if(!fusage.equals("")){
            html+="<tr><td align=\"right\">\n" +
                    "</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">" +
                    "<a name=\"3\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;&nbsp;&nbsp;" +
                    "<font face=\"arial\" size=\"2\" color=\"green\"> موارد منع  مصرف\n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>" +
                    "" +
                    "<tr><td align=\"right\">";


            html+= gethtml(this.fusage,true);

            html+="</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">";
        }

        // Uses anchor 4.
        if(warnings!=null)
        if(!warnings.equals("")){
            html+="<tr><td align=\"right\">\n" +
                    "</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">" +
                    "<a name=\"4\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;&nbsp;&nbsp;" +
                    "<font face=\"arial\" size=\"2\" color=\"green\"> هشدارها \n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>" +
                    "" +
                    "<tr><td align=\"right\">";


            html+= gethtml(this.warnings,true);

            html+="</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">";
        }

        // Uses anchor 5.
        if(side_effects!=null)
        if(!side_effects.equals("")){
            html+="<tr><td align=\"right\">\n" +
                    "</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">" +
                    "<a name=\"5\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;&nbsp;&nbsp;" +
                    "<font face=\"arial\" size=\"2\" color=\"green\"> \u0639\u0648\u0627\u0631\u0636 \u062c\u0627\u0646\u0628\u06cc" +" \n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>" +
                    "" +
                    "<tr><td align=\"right\">";


            html+= gethtml(this.side_effects,true);

            html+="</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">";
        }

        // Uses anchor 27, matching the Interference link in the index.
        if(Interference!=null)
            if(!Interference.equals("")){
                html+="<tr><td align=\"right\">\n" +
                        "</td>\n" +
                        "</tr>" +
                        "<tr><td align=\"right\">" +
                        "<a name=\"27\">\n" +
                        "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;&nbsp;&nbsp;" +
                        "<font face=\"arial\" size=\"2\" color=\"green\"> \u062a\u062f\u0627\u062e\u0644 \u062f\u0627\u0631\u0648\u06cc\u06cc" +" \n" +
                        "</font>\n" +
                        "</a>\n" +
                        "</td>\n" +
                        "</tr>" +
                        "" +
                        "<tr><td align=\"right\">";


                html+= gethtml(Interference,true);

                html+="</td>\n" +
                        "</tr>" +
                        "<tr><td align=\"right\">";
            }

        // Uses anchor 17, matching the notes link in the index.
        if(notes!=null)
        if(!notes.equals("")){
            html+="<tr><td align=\"right\">\n" +
                    "</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">" +
                    "<a name=\"17\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;&nbsp;&nbsp;" +
                    "<font face=\"arial\" size=\"2\" color=\"green\"> \u0646\u06a9\u0627\u062a \u0642\u0627\u0628\u0644 \u062a\u0648\u0635\u06cc\u0647\n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>" +
                    "" +
                    "<tr><td align=\"right\">";


            html+= gethtml(this.notes,true);

            html+="</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">";
        }

        // Uses anchor 7.
        if(usage_amount!=null)
        if(!usage_amount.equals("")){
            html+="<tr><td align=\"right\">\n" +
                    "</td>\n" +
                    "</tr>" +
                    "" +
                    "<tr><td align=\"right\">" +
                    "<a name=\"7\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;&nbsp;&nbsp;" +
                    "<font face=\"arial\" size=\"2\" color=\"green\"> مقدار مصرف" +"\n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>" +
                    "" +
                    "<tr><td align=\"right\">";

            html+= gethtml(this.usage_amount,true);

            html+="</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">";
        }

        // Last section, anchor 8. Its heading is a separate literal from the index label above, so
        // the two are edited independently.
        if(drug_forms!=null)
        if(!drug_forms.equals("")){
            html+="<tr><td align=\"right\">\n" +
                    "</td>\n" +
                    "</tr>" +
                    "" +
                    "<tr><td align=\"right\">" +
                    "<a name=\"8\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;&nbsp;&nbsp;" +
                    "<font face=\"arial\" size=\"2\" color=\"green\"> \u0627\u0634\u06a9\u0627\u0644 \u062f\u0627\u0631\u0648\u06cc\u06cc\n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>" +
                    "" +
                    "<tr><td align=\"right\">";

            html+= gethtml(this.drug_forms,true);

            html+="</td>\n" +
                    "</tr>" +
                    "<tr><td align=\"right\">";
        }

        // Closes the cell and row that are still open, then the table body and the table. A td end
        // tag follows the table, so the result is meant to sit inside an outer cell.
        html+= "</td>\n" +
                "</tr>\n" +
                "</tbody>\n" +
                "</table>\n" +
                "</td>";

        if(forPrint){
            // retLink is appended unchanged after a line feed, and only in print mode.
            html+="\n"+retLink;
        }

        return html;
    }
}
