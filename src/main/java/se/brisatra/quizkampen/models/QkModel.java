/*
 * Base for stored models, giving each one a numeric id and its decimal text form.
 */
package se.brisatra.quizkampen.models;

import se.brisatra.quizkampen.database.QkDatabaseCompatible;

public abstract class QkModel implements QkDatabaseCompatible {
    public abstract long getId();

    public String getStringId(){
        // For example, an id of 42 becomes "42".
        return String.valueOf(getId());
    }
}
