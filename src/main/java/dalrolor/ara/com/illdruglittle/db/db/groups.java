/*
 * Holds one group record: an integer id tagged with FieldHint and two caption strings, all exposed
 * to Gson and tagged FieldMarker.
 */
package dalrolor.ara.com.illdruglittle.db.db;

import app.annotations.FieldHint;
import app.annotations.FieldMarker;

import com.cylanex.manager.services.annotation.KeepMe;
import com.google.gson.annotations.Expose;

public class groups implements KeepMe{
   @Expose
   @FieldHint
    @FieldMarker
    public int id;
    @Expose
    @FieldMarker
    public String encaption;
    @Expose
    @FieldMarker
        public String  facaption;
}
