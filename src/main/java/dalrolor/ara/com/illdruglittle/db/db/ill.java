/*
 * Holds one record's text columns and renders them as a right-to-left HTML table of headed
 * sections. Every field carries @Expose for Gson and @FieldMarker for the ORM layer, so their
 * names and types form the stored and serialized shape of a row. getinfo reads the fields directly
 * and passes each non-empty one through gethtml, which turns newlines into <br/> and, for every
 * section except signs and drug, first runs SqlOrm.repairUtf8. The fields must be filled in before
 * getinfo is called. A field counts as present only when it is both non-null and non-empty.
 */
package dalrolor.ara.com.illdruglittle.db.db;

import app.orm.SqlOrm;
import app.annotations.FieldHint;
import app.annotations.FieldMarker;
import app.annotations.NamedFieldMarker;

import com.cylanex.manager.services.annotation.KeepMe;
import com.google.gson.annotations.Expose;

/**
 * Each instance is a flat row: one int key, an int stared and String columns, which stay null
 * until they are assigned.
 */
public class ill implements KeepMe {
    @Expose
    @FieldMarker
    @FieldHint
    public int id;
    /**
     * facaption is concatenated straight into the header row without a null check, so a null value
     * appears on the page as the text null.
     */
    @Expose
    @FieldMarker
    public String facaption;
    @Expose
    @FieldMarker
    public String generalexplain;
    /**
     * drug is the only field given an explicit name through NamedFieldMarker, "drugs", while its
     * Java name stays drug; getinfo renders it without UTF-8 repair.
     */
    @Expose
    @FieldMarker
    @NamedFieldMarker(name = "drugs")
    public String drug;
    @Expose
    @FieldMarker
    public String godoc;
    @Expose
    @FieldMarker
    public String diet;
    @Expose
    @FieldMarker
    public String cuses;
    @Expose
    @FieldMarker
    public String complications;
    @Expose
    @FieldMarker
    public String cure;
    @Expose
    @FieldMarker
    public String signs;
    /**
     * stared is not read by either method in this class.
     */
    @Expose
    @FieldMarker
    public int stared;
    @Expose
    @FieldMarker
    public String activity;
    /**
     * encaption is not read by getinfo; only facaption reaches the header.
     */
    @Expose
    @FieldMarker
    public String encaption;
    @Expose
    @FieldMarker
    public String risks;
    @Expose
    @FieldMarker
    public String prevention;
    @Expose
    @FieldMarker
    public String consequences;

    // Optionally repairs the stored text, then turns line breaks into HTML breaks.
    public String gethtml(String txt, boolean repair) {
        // Both branches use replaceAll, which treats "\n" as a regex that matches each newline, so
        // "a\nb" becomes "a<br/>b". On the non-repair branch a null txt throws
        // NullPointerException. getinfo never passes null, because it calls gethtml only after its
        // own null and empty checks.
        if (repair) {
            return SqlOrm.repairUtf8(txt).replaceAll("\n", "<br/>");
        } else {
            return txt.replaceAll("\n", "<br/>");
        }
    }

    // Builds the HTML page; without forPrint a linked table of contents is placed before the
    // sections.
    public String getinfo(boolean forPrint, String titel) {

        // The header row always comes first and holds the anchor named start. Every aup.gif link
        // in the body sections points back to it. The string ends with an open cell, which the
        // next append or the footer closes.
        String info = "<table border=\"0\" dir=\"rtl\"><tbody><tr><td align=\"center\"><br/><font face=\"arial\" size=\"5\" color=\"#990000\"><a name=\"start\">\n" +
                "</a> " + facaption + "</font>\n" +
                "</td>\n" +
                "</tr><tr><td align=\"right\">\n";
        // The table of contents is built only when forPrint is false; with forPrint true the page
        // starts straight at the sections.
        if (!forPrint) {
            // The first contents link, to #2, is added when any of generalexplain, cuses, risks,
            // prevention, consequences, complications or cure is present; signs, drug, activity,
            // diet and godoc do not count toward it. For example, with only signs set this link is
            // skipped, but the #4 link below is still added.
            if (generalexplain != null && !generalexplain.equals("") || cuses != null && !cuses.equals("") || risks != null && !risks.equals("") || prevention != null && !prevention.equals("") || consequences != null && !consequences.equals("") || complications != null && !complications.equals("") || cure != null && !cure.equals("")) {
                info += "</td>\n" +
                        "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#2\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp; \u0627\u0637\u0644\u0627\u0639\u0627\u062a  \u0627\u0648\u0644\u064a\u0647 \n" +
                        "</a>\n";
            }
            // Each contents entry starts with </td></tr> to close the cell left open before it and
            // ends inside a new open cell, so entries can be appended in any combination and the
            // chain stays well formed.
            if (generalexplain != null && !generalexplain.equals("")) {

                info += "</td>\n" +
                        "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#3\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp; \u062a\u0648\u0636\u064a\u062d  \u0643\u0644\u064a \n" +
                        "</a>\n";
            }
            // The contents links follow the same order as the body sections further down, each
            // pointing at a numbered anchor that those sections declare.
            if (signs != null && !signs.equals("")) {

                info += "</td>\n" +
                        "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#4\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp; \u0639\u0644\u0627\u064a\u0645  \u0634\u0627\u064a\u0639 \n" +
                        "</a>\n";
            }
            if (cuses != null && !cuses.equals("")) {
                info += "</td>\n" +
                        "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#5\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp; \u0639\u0644\u0644 \n" +
                        "</a>\n";
            }
            if (risks != null && !risks.equals("")) {
                info += "</td>\n" +
                        "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#6\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp; \u0639\u0648\u0627\u0645\u0644  \u0627\u0641\u0632\u0627\u064a\u0634  \u062f\u0647\u0646\u062f\u0647  \u062e\u0637\u0631\n" +
                        "</a>\n";
            }
            if (prevention != null && !prevention.equals("")) {

                info += "</td>\n" +
                        "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#7\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp; \u067e\u064a\u0634\u06af\u064a\u0631\u064a \n" +
                        "</a>\n";
            }
            if (consequences != null && !consequences.equals("")) {
                info += "</td>\n" +
                        "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#8\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp;\u0639\u0648\u0627\u0642\u0628  \u0645\u0648\u0631\u062f \u0627\u0646\u062a\u0638\u0627\u0631\n" +
                        "</a>\n";
            }
            if (complications != null && !complications.equals("")) {
                info += "</td>\n" +
                        "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#9\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp;\u0639\u0648\u0627\u0631\u0636  \u0627\u062d\u062a\u0645\u0627\u0644\u064a \n" +
                        "</a>\n";
            }

            if (cure != null && !cure.equals("")) {
                info += "</td>\n" +
                        "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#10\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp; \u062f\u0631\u0645\u0627\u0646 \n" +
                        "</a>\n";
            }
            // True when any of activity, drug, cure or diet is present.
            if ((activity != null && !activity.equals("") || drug != null && !drug.equals("")) || (cure != null && !cure.equals("")) || (diet != null && !diet.equals(""))) {

                info += "</td>\n" +
                        "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#11\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp; \u0627\u0635\u0648\u0644  \u0643\u0644\u064a \n" +
                        "</a>\n";
                // These three tests sit inside the block above, so the drug, activity and diet
                // links always come after the #11 link. The outer test already includes each of
                // them, so the nesting changes only their position and excludes none of them.
                if (drug != null && !drug.equals("")) {

                    info += "</td>\n" +
                            "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#12\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp; \u062f\u0627\u0631\u0648\u0647\u0627\n" +
                            "</a>\n";
                }
                if (activity != null && !activity.equals("")) {

                    info += "</td>\n" +
                            "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#13\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp;\u0641\u0639\u0627\u0644\u064a\u062a \n" +
                            "</a>\n";
                }
                if (diet != null && !diet.equals("")) {

                    info += "</td>\n" +
                            "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#14\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp; \u0631\u0698\u064a\u0645  \u063a\u0630\u0627\u064a\u064a \n" +
                            "</a>\n";
                }
            }
            // The godoc link sits outside that group, which makes it the last contents entry
            // whenever it is present.
            if (godoc != null && !godoc.equals("")) {
                info += "</td>\n" +
                        "</tr><tr><td align=\"right\" valign=\"middle\"><a href=\"#15\"><img src=\"adn.gif\" width=\"15\" height=\"15\" />&nbsp; \u062f\u0631 \u0627\u064a\u0646  \u0634\u0631\u0627\u064a\u0637  \u0628\u0647  \u067e\u0632\u0634\u0643  \u062e\u0648\u062f \u0645\u0631\u0627\u062c\u0639\u0647  \u0646\u0645\u0627\u064a\u064a\u062f\n" +
                        "</a>\n";
            }
            // This repeats the test used for the first contents link. When it holds, a horizontal
            // rule and the red heading carrying anchor 2 close the contents list. Because the
            // whole block is under !forPrint, printed output has neither this heading nor anchor
            // 2.
            if (generalexplain != null && !generalexplain.equals("") || cuses != null && !cuses.equals("") || risks != null && !risks.equals("") || prevention != null && !prevention.equals("") || consequences != null && !consequences.equals("") || complications != null && !complications.equals("") || cure != null && !cure.equals("")) {
                info += "</td>\n" +
                        "</tr><tr><td><hr/>\n" +
                        "</td>\n" +
                        "</tr><tr><td align=\"right\"><a name=\"2\">\n" +
                        "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"3\" color=\"red\"> \u0627\u0637\u0644\u0627\u0639\u0627\u062a  \u0627\u0648\u0644\u064a\u0647 \n" +
                        "</font>\n" +
                        "</a>\n" +
                        "</td>\n" +
                        "</tr>";
            }
        }
        // The body sections follow in a fixed order and are emitted whatever the value of forPrint.
        // Each one is skipped when its field is absent.
        if (generalexplain != null && !generalexplain.equals("")) {
            // This is the only body section besides cure that opens with an empty row before its
            // anchor row. The text goes through repair before the newline conversion.
            info += "<tr><td align=\"right\"></td>\n" +
                    "</tr><tr><td align=\"right\"><a name=\"3\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"2\" color=\"green\"> \u062a\u0648\u0636\u064a\u062d  \u0643\u0644\u064a \n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr><tr><td align=\"right\">" + gethtml(generalexplain, true);
            // This closes the content cell and row opened at the end of the previous string,
            // leaving the table ready for the next section's <tr>.
            info += "</td>\n" +
                    "</tr>";
        }

        // signs is passed with repair false, so its text is only newline-converted and
        // SqlOrm.repairUtf8 is never applied to it.
        if (signs != null && !signs.equals("")) {
            info += "<tr><td align=\"right\"><a name=\"4\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"2\" color=\"green\"> \u0639\u0644\u0627\u064a\u0645  \u0634\u0627\u064a\u0639 \n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr><tr><td align=\"right\">" + gethtml(signs, false);
            info += "</td>\n" +
                    "</tr>";
        }
        // cuses, risks, prevention, consequences and complications all share the same shape: an
        // anchor row with a green heading linking back to start, then a content row with the
        // repaired text.
        if (cuses != null && !cuses.equals("")) {
            info += "<tr><td align=\"right\"><a name=\"5\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"2\" color=\"green\"> \u0639\u0644\u0644 \n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr><tr><td align=\"right\">" + gethtml(cuses, true);
            info += "</td>\n" +
                    "</tr>";
        }

        if (risks != null && !risks.equals("")) {
            info += "<tr><td align=\"right\"><a name=\"6\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"2\" color=\"green\"> \u0639\u0648\u0627\u0645\u0644  \u0627\u0641\u0632\u0627\u064a\u0634  \u062f\u0647\u0646\u062f\u0647  \u062e\u0637\u0631\n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr><tr><td align=\"right\">" + gethtml(risks, true);

            info += "</td>\n" +
                    "</tr>";
        }

        if (prevention != null && !prevention.equals("")) {
            info += "<tr><td align=\"right\"><a name=\"7\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"2\" color=\"green\"> \u067e\u064a\u0634\u06af\u064a\u0631\u064a \n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr><tr><td align=\"right\">" + gethtml(prevention, true);

            info += "</td>\n" +
                    "</tr>";
        }
        if (consequences != null && !consequences.equals("")) {
            info += "<tr><td align=\"right\"><a name=\"8\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"2\" color=\"green\">\u0639\u0648\u0627\u0642\u0628  \u0645\u0648\u0631\u062f \u0627\u0646\u062a\u0638\u0627\u0631\n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr><tr><td align=\"right\">" + gethtml(consequences, true);

            info += "</td>\n" +
                    "</tr>";
        }
        if (complications != null && !complications.equals("")) {
            info += "<tr><td align=\"right\"><a name=\"9\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"2\" color=\"green\">\u0639\u0648\u0627\u0631\u0636  \u0627\u062d\u062a\u0645\u0627\u0644\u064a \n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr><tr><td align=\"right\">" + gethtml(complications, true);

            info += "</td>\n" +
                    "</tr>";
        }
        // This adds a standalone red heading with no content row, using the same test as the
        // earlier contents group. It therefore appears above the cure, drug, activity and diet
        // sections whenever any of them will be shown. When only godoc is present it is left out.
        if ((activity != null && !activity.equals("") || drug != null && !drug.equals("")) || (cure != null && !cure.equals("")) || (diet != null && !diet.equals(""))) {
            info += "<tr><td align=\"right\"><a name=\"10\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"3\" color=\"red\"> \u062f\u0631\u0645\u0627\u0646 \n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr>";
        }
        // The cure text is placed under anchor 11, after the red heading added just above.
        if (cure != null && !cure.equals("")) {
            info += "<tr><td align=\"right\"></td>\n" +
                    "</tr><tr><td align=\"right\"><a name=\"11\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"2\" color=\"green\"> \u0627\u0635\u0648\u0644  \u0643\u0644\u064a \n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr><tr><td align=\"right\">" + gethtml(cure, true);

            info += "</td>\n" +
                    "</tr>";
        }
        // drug is rendered with repair false, like signs, so only its newlines are converted.
        if (drug != null && !drug.equals("")) {
            info += "<tr><td align=\"right\"><a name=\"12\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"2\" color=\"green\"> \u062f\u0627\u0631\u0648\u0647\u0627\n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr><tr><td align=\"right\">" + gethtml(drug, false);

            info += "</td>\n" +
                    "</tr>";
        }
        if (activity != null && !activity.equals("")) {
            info += "<tr><td align=\"right\"><a name=\"13\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"2\" color=\"green\">\u0641\u0639\u0627\u0644\u064a\u062a \n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr><tr><td align=\"right\">" + gethtml(activity, true);

            info += "</td>\n" +
                    "</tr>";
        }
        // diet is the last member of the group headed by the red heading above; godoc follows
        // outside it.
        if (diet != null && !diet.equals("")) {
            info += "<tr><td align=\"right\"><a name=\"14\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"2\" color=\"green\"> \u0631\u0698\u064a\u0645  \u063a\u0630\u0627\u064a\u064a \n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr><tr><td align=\"right\">" + gethtml(diet, true);

            info += "</td>\n" +
                    "</tr>";
        }
        // godoc is the final body section, with its own red heading and anchor 15. Its closing row
        // is the only one that ends with a newline.
        if (godoc != null && !godoc.equals("")) {
            info += "<tr><td align=\"right\"><a name=\"15\">\n" +
                    "</a><a href=\"#start\"><img src=\"aup.gif\" width=\"15\" height=\"15\" />&nbsp;<font face=\"arial\" size=\"3\" color=\"red\"> \u062f\u0631 \u0627\u064a\u0646  \u0634\u0631\u0627\u064a\u0637  \u0628\u0647  \u067e\u0632\u0634\u0643  \u062e\u0648\u062f \u0645\u0631\u0627\u062c\u0639\u0647  \u0646\u0645\u0627\u064a\u064a\u062f\n" +
                    "</font>\n" +
                    "</a>\n" +
                    "</td>\n" +
                    "</tr><tr><td align=\"right\">" + gethtml(godoc, true);

            info += "</td>\n" +
                    "</tr>\n";
        }
        // The footer always closes the tbody and table, and adds a trailing </td> for a cell
        // opened outside this string. For example, with forPrint true and only signs set, the
        // output is the header, the signs section, this footer, then a newline and titel.
        info += "</tbody>\n" +
                "</table>\n" +
                "</td>";
        // titel is used only when forPrint is true, placed after a newline; with forPrint false it
        // is ignored.
        if (!forPrint)
            return info;
        else
            return info + "\n" + titel;
    }
}
