/*
 * Reports database accounts whose username and stored password value match a fixed list of known
 * pairs, writing each hit as a SID and USERNAME row. Five SQL queries against dba_users are
 * exposed through getCommands, but execute never runs them itself. Instead, for each query index
 * it sets a listing-file name in the shared CollectorContext and hands off to ReadOraLstFilesTask,
 * which fills the message. The message comes from the context when one is already there; otherwise
 * it is built and initialized first. Context attributes are set just before each delegated task
 * and removed right after, so their order matters.
 */
package unix.any.oracle.activities;

import java.sql.Types;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

/**
 * Instance-level activity with no per-instance state; every field is static, so all instances
 * share the same table definition and query text.
 */
public class StandardUsersV2 extends InstanceActivity {

    /**
     * Release strings reported by getCompatibleReleases. The array itself is returned, not a copy,
     * so a caller that changed it would change it for every instance.
     */
    private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};
    /**
     * Shared empty string used as the last argument of both column definitions.
     */
    private static final String EMPTY = "";
    /**
     * Separator between the table name and the query index when building listing-file names.
     */
    private static final String UNDERSCORE = "_";
    /**
     * Single table definition shared by getTable, message creation and file naming. Its name is
     * also the prefix of every listing-file name built in execute.
     */
    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_STRD_USERS_V2");

    /**
     * Each query returns only the username column, for rows whose username and password value both
     * equal one of the OR'd pairs. An account with any other password value is not returned.
     * Keeping the query text as constants lets getCommands hand it out unchanged.
     */
    private static final String SQL_QUERY_1 =
            "SELECT username FROM dba_users\n" +
            "WHERE (username = 'SYS'  AND password =  'D41329585D57D58E')\n" +
            "OR (username = 'SYSTEM'  AND password =  'D4DA0F1EF5FFB02F')\n" +
            "OR (username = 'DBSNMP'  AND password =  'E03FFBD23B4882A0')\n" +
            "OR (username = 'SCOTT'  AND password =  'F8FF713E879AA630')\n" +
            "OR (username = 'DEMO'  AND password =  '4646116A123897CF')\n" +
            "OR (username = 'PO8'  AND password =  '7ECCCBBB07E17F7B')\n" +
            "OR (username = 'OUTLN'  AND password =  '4A21CE9D697AD46C')\n" +
            "OR (username = 'MTSSYS'  AND password =  '64175BE105871794')\n" +
            "OR (username = 'CTXSYS'  AND password =  '247BB05D2E92E0A9')\n" +
            "OR (username = 'MDSYS'  AND password =  '72643958355587A3')\n" +
            "OR (username = 'ORDSYS'  AND password =  '7E9B650F93871ED0')\n" +
            "OR (username = 'ORDPLUGINS'  AND password =  '888B4F47C48E795B')\n" +
            "OR (username = 'COMDEMO'  AND password =  '7F4A16BD784E640E')\n" +
            "OR (username = 'PERFSTAT'  AND password =  'AC98877DE1297365')\n" +
            "OR (username = 'SAP'  AND password =  'BEC9D57B7CD8207C')\n" +
            "OR (username = 'TRACESVR'  AND password =  'F96076C726939120')\n" +
            "OR (username = 'CTXDEMO'  AND password =  'CB04CDD4C8285F17')\n" +
            "OR (username = 'APPLSYS'  AND password =  '0FD3FBACF40F8812')\n" +
            "OR (username = 'NAMES'  AND password =  '9B25CE736C67B27E')\n" +
            "OR (username = 'SYSADM'  AND password =  'BA102629434AD294')\n" +
            "OR (username = 'ADAMS'  AND password =  '72C864760C18AB9F')\n" +
            "OR (username = 'BLAKE'  AND password =  '94AA5AFF1301D036')\n" +
            "OR (username = 'JONES'  AND password =  'B9BDECEE7B0D4751')\n" +
            "OR (username = 'CLARK'  AND password =  '7AA6A50228AAAEBC')\n" +
            "OR (username = 'AURORA$ORB$UNAUTHENTICATED'  AND password =  '801173494C7DA3A7')\n" +
            "OR (username = 'APPS'  AND password =  'D7589C900A76E9D0')";

    /**
     * Same shape as the first query, just a different set of username and password pairs.
     * Splitting the list across five queries keeps each statement to a few dozen OR terms.
     */
    private static final String SQL_QUERY_2 =
            "SELECT username FROM dba_users\n" +
            "WHERE (username = 'ADLDEMO'  AND password =  '1460A136B90CBD94')\n" +
            "OR (username = 'APPLYSYSPUB'  AND password =  'A590DFF1A1D498DF')\n" +
            "OR (username = 'AQDEMO'  AND password =  '5140E342712061DD')\n" +
            "OR (username = 'AQJAVA'  AND password =  '877187FE4564322B')\n" +
            "OR (username = 'AQUSER'  AND password =  '4C798DBAA51B0861')\n" +
            "OR (username = 'AUDIOUSER'  AND password =  'CBB54DD0B1B6B163')\n" +
            "OR (username = 'CATALOG'  AND password =  '397129246919E8DA')\n" +
            "OR (username = 'CDEMO82'  AND password =  '72A7272A9B5EA1E0')\n" +
            "OR (username = 'CDEMOCOR'  AND password =  '3AF46B6EE8194BBA')\n" +
            "OR (username = 'CDEMOUCB'  AND password =  'CE4E4E42771CC474')\n" +
            "OR (username = 'CDEMORID'  AND password =  'E36AB5B137709C58')\n" +
            "OR (username = 'CENTRA'  AND password =  '6328792C04EF9491')\n" +
            "OR (username = 'COMPANY'  AND password =  '40C9128BEF44F511')\n" +
            "OR (username = 'CSMIG'  AND password =  '09EE78F926971C22')\n" +
            "OR (username = 'DEMO8'  AND password =  '0EC5C54C5AD5AE4A')\n" +
            "OR (username = 'EMP'  AND password =  'B446857121986089')\n" +
            "OR (username = 'EVENT'  AND password =  '7CE396753DB10269')\n" +
            "OR (username = 'FINANCE'  AND password =  '6C1D0F56E80A75BA')\n" +
            "OR (username = 'FND'  AND password =  '0CE537903CE51B1A')\n" +
            "OR (username = 'GPFD'  AND password =  'BAC778E3EED308E9')\n" +
            "OR (username = 'GPLD'  AND password =  '9D3A43D2F5A5B2B0')\n" +
            "OR (username = 'HR'  AND password =  '4CAE7CFB271A7D10')\n" +
            "OR (username = 'HLW'  AND password =  '855296220C095810')\n" +
            "OR (username = 'IMAGEUSER'  AND password =  'E07CFD4F2522B35E')\n" +
            "OR (username = 'IMEDIA'  AND password =  '8F5FDBE5EBC421D8')\n" +
            "OR (username = 'JMUSER'  AND password =  '068762D24D72BAC1')\n" +
            "OR (username = 'LBACSYS'  AND password =  'AC4B4C4B7D6CF25F')";

    /**
     * Same shape again. Its position in getCommands (index 2) decides which listing file holds its
     * output.
     */
    private static final String SQL_QUERY_3 =
            "SELECT username FROM dba_users\n" +
            "WHERE (username = 'MFG'  AND password =  'FCD537B61694A425')\n" +
            "OR (username = 'MIGRATE'  AND password =  '5A94ABABF72E51D2')\n" +
            "OR (username = 'MILLER'  AND password =  'D0D046E149232155')\n" +
            "OR (username = 'MMO2'  AND password =  'AE128772645F6709')\n" +
            "OR (username = 'MODTEST'  AND password =  'BB8B2044EEEEBBE1')\n" +
            "OR (username = 'MOREAU'  AND password =  'CF4E1B23B4F20134')\n" +
            "OR (username = 'MXAGENT'  AND password =  'C5BD211CF34803AE')\n" +
            "OR (username = 'OCITEST'  AND password =  'C074A1F5BC5C381C')\n" +
            "OR (username = 'ODS'  AND password =  '89804494ADFC71BC')\n" +
            "OR (username = 'ODSCOMMON'  AND password =  '5928517D857E1B27')\n" +
            "OR (username = 'OE'  AND password =  'D1E8AA9B24121C85')\n" +
            "OR (username = 'OEMADM'  AND password =  '9D1FED2B0D34D274')\n" +
            "OR (username = 'OLAPDBA'  AND password =  '1AE228FEF925DEC7')\n" +
            "OR (username = 'OLAPSVR'  AND password =  'AF90B8FA2B3CD6C5')\n" +
            "OR (username = 'OLAPSYS'  AND password =  '3FC746275CAC925C')\n" +
            "OR (username = 'ORAREGSYS'  AND password =  '284326CBF732A44A')\n" +
            "OR (username = 'PM'  AND password =  'C767FF751BEA9551')\n" +
            "OR (username = 'PO'  AND password =  '354349EC63450252')\n" +
            "OR (username = 'PO7'  AND password =  '6B2318E1BB8B591F')\n" +
            "OR (username = 'PORTAL30'  AND password =  'D3FF098F132A59E7')\n" +
            "OR (username = 'PORTAL30_DEMO'  AND password =  'CFD87E1D468D255B')\n" +
            "OR (username = 'PORTAL30_PUBLIC'  AND password =  '42672D265DDC2138')\n" +
            "OR (username = 'PORTAL30_SSO'  AND password =  '884016586327AB21')\n" +
            "OR (username = 'PORTAL30_SSO_PS'  AND password =  'F25D701970ACF7CB')\n" +
            "OR (username = 'PORTAL30_SSO_PUBLIC'  AND password =  '987799916FD75F98')\n" +
            "OR (username = 'POWERCARTUSER'  AND password =  '2C71915FDB858C62')\n" +
            "OR (username = 'PRIMARY'  AND password =  '7082EBEF0D8E24DC')\n" +
            "OR (username = 'PUBSUB'  AND password =  '803AC41563566803')";

    /**
     * Same shape with a longer list of pairs. Because the pairs are joined by OR, a row is
     * returned once no matter how many terms it matches.
     */
    private static final String SQL_QUERY_4 =
            "SELECT username FROM dba_users\n" +
            "WHERE   (username = 'QS'  AND password =  '46D45AF7C052173E')\n" +
            "OR (username = 'QS_ADM'  AND password =  '39D93C81E9FBFA87')\n" +
            "OR (username = 'QS_CB'  AND password =  '87C3460E92E32527')\n" +
            "OR (username = 'QS_CBADM'  AND password =  '20036D1187E8353C')\n" +
            "OR (username = 'QS_CS'  AND password =  '2CAF3F44B89707F8')\n" +
            "OR (username = 'QS_ES'  AND password =  '9A344BF29C8183CC')\n" +
            "OR (username = 'QS_OS'  AND password =  '0E4E5F47754A9E52')\n" +
            "OR (username = 'QS_WS'  AND password =  '04E060AE73E14838')\n" +
            "OR (username = 'RE'  AND password =  '93FD7C134D989DAF')\n" +
            "OR (username = 'REPADMIN'  AND password =  '91951BEA0211744A')\n" +
            "OR (username = 'RMAIL'  AND password =  'DA3EDCACC51E448F')\n" +
            "OR (username = 'RMAN'  AND password =  'E7D74EF268975578')\n" +
            "OR (username = 'SAMPLE'  AND password =  'E7D1E4D8AC3B29CA')\n" +
            "OR (username = 'SDOS_ICSAP'  AND password =  'C7E3D5EDEF2ECFA6')\n" +
            "OR (username = 'SECDEMO'  AND password =  '00E764D58C1CB257')\n" +
            "OR (username = 'SH'  AND password =  '545B4FC1DE11B782')\n" +
            "OR (username = 'TAHITI'  AND password =  'F3FDA1C25F5F2C9F')\n" +
            "OR (username = 'TDOS_ICSAP'  AND password =  '7CFED8DA1BE51EB8')\n" +
            "OR (username = 'TSDEV'  AND password =  '29D810A81E2167D7')\n" +
            "OR (username = 'TSUSER'  AND password =  '90449279F4694ACF')\n" +
            "OR (username = 'USER0'  AND password =  '8ACBC92C7FC35461')\n" +
            "OR (username = 'USER1'  AND password =  'BBA3BAD4805F77B5')\n" +
            "OR (username = 'USER2'  AND password =  '1724B473DCF2F3DD')\n" +
            "OR (username = 'USER3'  AND password =  '94BDF073FB12123B')\n" +
            "OR (username = 'USER4'  AND password =  '29F7526EDF7B2628')\n" +
            "OR (username = 'USER5'  AND password =  '6EFC91CFD4CE8ACA')\n" +
            "OR (username = 'USER6'  AND password =  'F7D3AC7C97EE5FA6')\n" +
            "OR (username = 'USER7'  AND password =  '3EBA5B7D8B5F591E')\n" +
            "OR (username = 'USER8'  AND password =  'D1A2DA62D0617528')\n" +
            "OR (username = 'USER9'  AND password =  '04A118A36DA86E41')\n" +
            "OR (username = 'UTLBSTATU'  AND password =  'C4656C77E4A0F4CC')\n" +
            "OR (username = 'VIDEOUSER'  AND password =  '29C6ED85616798CF')\n" +
            "OR (username = 'VIF_DEVELOPER'  AND password =  '9A89B72D30B3D5F4')\n" +
            "OR (username = 'VIRUSER'  AND password =  '401C6E400435C90F')\n" +
            "OR (username = 'VRR1'  AND password =  '819CF5BFB7E2FD2D')\n" +
            "OR (username = 'WEBDB'  AND password =  'D4DB4EEE243549A1')\n" +
            "OR (username = 'WKSYS'  AND password =  '54F09E3501D5FB10')\n" +
            "OR (username = 'RMAIL'  AND password =  'DA3EDCACC51E448F')\n" +
            "OR (username = 'SAPR3'  AND password =  '58153ABBD027EABF')";

    /**
     * Several usernames here appear with more than one password value, for example SYSMAN twice
     * and MGMT_VIEW three times. Since each pair is a separate OR term, a match on any one of them
     * returns the account.
     */
    private static final String SQL_QUERY_5 =
            "SELECT username FROM dba_users\n" +
            "WHERE (username = 'WMSYS'  AND password =  '7CF0E8C3AEB54AE2')\n" +
            "OR (username = 'SYSMAN'  AND password =  '63FB772BF2CEEA17')\n" +
            "OR (username = 'SYSMAN'  AND password =  '4487DB01124F4539')\n" +
            "OR (username = 'EXFSYS'  AND password =  '66EFB6B462EAD1D4')\n" +
            "OR (username = 'DIP'  AND password =  'CE1565B9EF599C59')\n" +
            "OR (username = 'MGMT_VIEW'  AND password =  'D4EDDC7A577F6E0B')\n" +
            "OR (username = 'MGMT_VIEW'  AND password =  '981111A0978F0428')\n" +
            "OR (username = 'MGMT_VIEW'  AND password =  '7839E8FE9DFE7E29')\n" +
            "OR (username = 'ODM'  AND password =  'C2926B554EF460C4')\n" +
            "OR (username = 'ODM_MTR'  AND password =  'A70776B35A5C4760')\n" +
            "OR (username = 'OSE$HTTP$ADMIN'  AND password =  '05DBBC4358391385')\n" +
            "OR (username = 'AURORA$JIS$UTILITY$'  AND password =  'E101308F5B705735')\n" +
            "OR (username = 'ANONYMOUS'  AND password =  'FEAAD0B30ECBCCA3')\n" +
            "OR (username = 'XDB'  AND password =  '88131EEB8B3EADF4')\n" +
            "OR (username = 'WKSYS'  AND password =  '69EBAC30D3EC13A1')\n" +
            "OR (username = 'WKPROXY'  AND password =  '18BB2A76C30ABB56')\n" +
            "OR (username = 'WKPROXY'  AND password =  'B9F588081E262960')\n" +
            "OR (username = 'WKPROXY'  AND password =  'AA27D45C840A85C0')\n" +
            "OR (username = 'WKADMIN'  AND password =  '88F05FC7EC87B583')\n" +
            "OR (username = 'OAS_PUBLIC'  AND password =  'A807930B1371AB8F')\n" +
            "OR (username = 'OAS_PUBLIC'  AND password =  '9338244B6B0747C7')\n" +
            "OR (username = 'WEBSYS'  AND password =  'A90374B6080C1AF8')\n" +
            "OR (username = 'DMSYS'  AND password =  'BF481B9D7A7EF429')\n" +
            "OR (username = 'SI_INFORMTN_SCHEMA'  AND password =  '841488908855A9DF')\n" +
            "OR (username = 'MDDATA'  AND password =  'DF9BD0805E5D97EC')\n" +
            "OR (username = 'WK_TEST'  AND password =  '29802572EB547DBF')";

    static {
        // The static block runs once when the class loads, before getTable or execute can use
        // TABLE. Columns are added in this order, so SID comes first and USERNAME second.
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
        // USERNAME is declared as VARCHAR with 32 as its size argument, compared with 64 for SID.
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("USERNAME", Types.VARCHAR, 32, EMPTY));
    }

    /**
     * Returns the shared static array directly rather than a copy.
     */
    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    /**
     * Returns the same static table that execute uses, so its columns and name always agree with
     * the message and file names.
     */
    public CollectorV2.CollectorTable getTable() {
        return TABLE;
    }

    /**
     * Builds a new five-element array on every call, in fixed order. The order matters because
     * execute pairs index i with the listing-file suffix i: the first query maps to suffix 0 and
     * the fifth to suffix 4.
     */
    public String[] getCommands() {
        return new String[] {SQL_QUERY_1, SQL_QUERY_2, SQL_QUERY_3, SQL_QUERY_4, SQL_QUERY_5};
    }

    /**
     * Empty, so nothing needs to be prepared before execute.
     */
    public void init(final CollectorContext context) {}

    /**
     * Gets or creates the result message, then reads one listing file per query into it. The
     * message is returned even when the activity is stopped early.
     */
    public Message execute(final CollectorContext context) {
        Message message;

        // A message left in the context is reused, so this activity adds to it rather than
        // starting a new one.
        message = (Message) context.getAttribute("CTXT_MESSAGE_DATA");
        // Only when no message exists is one created, named after the table and passed through the
        // init task.
        if (message == null) {
            message = new Message(TABLE.getTableName());
            // The table is put in the context only for the length of the init call. It is removed
            // right afterwards so it does not linger in the shared context for later tasks.
            context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
            InitMessageTask.getInstance().process(message, context);
            context.removeAttribute("CTXT_COLLECTOR_TABLE");
        }

        // Set before the stop check and never removed, so the table name stays in the context
        // after execute returns, on either path.
        context.setAttribute("CTXT_TABLE_NAME", TABLE.getTableName());
        // Stopping happens after the message is set up but before any file is read. A stopped run
        // therefore returns a message with no rows from this activity, unless a reused message
        // already had rows.
        if (isStopped(context)) {
            return message;
        }

        // One lst file per query, named <table>_<query index>
        for (int i = 0; i < getCommands().length; i++) {
            // The name is the table name plus the index. For i = 0 that gives
            // "UNX_ORA_STRD_USERS_V2_0", and for i = 4 it gives "UNX_ORA_STRD_USERS_V2_4".
            // getCommands() is called again on each pass, so the bound is always its current
            // length of five.
            context.setAttribute(
                    "CTXT_LST_FILE_NAME",
                    TABLE.getTableName() + UNDERSCORE + i);
            // The task reads the file named by the attribute just set and adds its content to the
            // shared message. That is why the attribute has to be set before this call.
            ReadOraLstFilesTask.getInstance().process(message, context);
            // Removing the name after each pass keeps a stale file name from being seen once the
            // loop ends.
            context.removeAttribute("CTXT_LST_FILE_NAME");
        }
       // Returns the same message object that was read from or stored for the context, now holding
       // whatever the listing files supplied.
       return message;
    }
}
