/*
 * A resource bundle that maps its single key, "description", to the collector's description text.
 * The description constant holds that key, and CLASS_NAME holds the bundle's base name for
 * lookups.
 */
package unix.any;

import java.util.ListResourceBundle;

/**
    Resource bundle with the messages of the Oracle queries collector.
*/
// file unix/any/OracleQueriesV1Messages.java

public class OracleQueriesV1Messages extends ListResourceBundle {

    private static final String COPYRIGHT =
        "Example Confidential OCO Source Materials 5724-F82 "+
        "(C) Copyright Example Corp. 2005 The source code for this "+
        "program is not published or otherwise divested of its "+
        "trade secrets, irrespective of what has been deposited "+
        "with the U.S. Copyright Office.";

    /**
     * The fully qualified name of this class, usable as the base name when loading the bundle.
     */
    public static final String CLASS_NAME = "unix.any.OracleQueriesV1Messages";

    public Object [][] getContents() {
        return contents_;
    }

    private static final Object[][] contents_ = {

        {"description"
            , "Description: This collector gathers Oracle Database Configuration Information"}
    };
    
    /**
     * The key of the only entry in contents_.
     */
    public static final String description = "description";
}
