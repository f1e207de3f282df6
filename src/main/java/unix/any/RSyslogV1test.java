/*
 * Subclass that reuses the parent's columns and rows but renames every table. The last "_V"
 * becomes "_T", so "UNIX_RSYSLOG_V1" turns into "UNIX_RSYSLOG_T1", and a name with no "_V" gets
 * its first character replaced by "$". executeV2 relabels each result message by position, leaving
 * ERROR_LOG messages as they are.
 */
package unix.any;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

public class RSyslogV1test extends RSyslogV1 {

    private String[] tableNames;

    private String modifyTableName(String tableName) {
        int idx = tableName.lastIndexOf("_V");
        if (idx == -1) {
            return "$" + tableName.substring(1);
        }

        StringBuffer sb = new StringBuffer();
        // Keeps the underscore at idx, drops the V at idx+1 and keeps the rest:
        // "UNIX_RSYSLOG_CONF_DRC_V1" becomes "UNIX_RSYSLOG_CONF_DRC_T1".
        sb.append(tableName.substring(0, idx + 1));
        sb.append("T");
        sb.append(tableName.substring(idx + 2));
        return sb.toString();
    }

    public RSyslogV1test() {
        // Calls super.getTables() because the override reads tableNames, which is still unset
        // here.
        CollectorV2.CollectorTable[] stockTables = super.getTables();
        tableNames = new String[stockTables.length];
        for (int i = 0; i < stockTables.length; i++) {
            tableNames[i] = modifyTableName(stockTables[i].getTableName());
        }
    }

    /** {@inheritDoc} */
    @Override
    public CollectorV2.CollectorTable[] getTables() {
        CollectorV2.CollectorTable[] stockTables = super.getTables();
        CollectorV2.CollectorTable[] newTables = new CollectorV2.CollectorTable[stockTables.length];

        for (int i = 0; i < newTables.length; i++) {
            newTables[i] = new CollectorV2.CollectorTable(tableNames[i]);
            for (int j = 0; j < stockTables[i].getColumns().size(); j++) {
                newTables[i].addColumn((CollectorV2.CollectorTable.Column)stockTables[i].getColumns().get(j));
            }
        }

        return newTables;
    }
    @Override
    public Message[] executeV2() {

        Message[] stockMessages = super.executeV2();

        for (int i = 0; i < stockMessages.length; i++) {
            // Relies on message i belonging to table i, as in the parent's TABLE_NAMES order.
            if (!stockMessages[i].getTable().equals("ERROR_LOG")) {
                stockMessages[i].setTable(tableNames[i]);
            }
        }

        return stockMessages;
    }
}
