package win.utils;

import com.ibm.jac.client.CollectorClassLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a registry key, which contains the key's name, its values, and
 * its subkeys.
 * <p>
 * This class is used to gather information on a specified registry key.
 * The information includes:
 * <UL>
 * <LI> The key's name.
 * <LI> The key's value(s)
 * <LI> The key's type(s)
 * <LI> A list of the key's subkeys.
 * </UL>
 * <p>
 * When using and saving an object of this type in any ways, you should
 * not assume that changes to the actual registry will be reflected in this
 * object. It is intended to be a snapshot of the registry key at the time
 * its data was first read.
 * <p>
 * In the event of an error when using any of the methods of this class, an
 * exception will be thrown which represents the error. The class
 * <code>RegistryException</code> is the base class of the exception classes.
 * Each exception contains an error Id, a message catalog, a default message
 * and optional message parameters.
 *
 * @see RegistryException
 *
 */

public class RegistryKey {

    /** the top level key name (the key written to the registry. */
    private String topLevelKeyName;

    /** the sub level path (the sub key written to the topLevelKeyName). */
    private String subLevelKeyName;

    /** the full key name (topLevelKeyName + "\"+subLevelKeyName). */
    private String keyName;

    /** The name of the invoking collector. */
    private String collectorName;

    /** the hashtable of values written to the key. */
    private Hashtable values;

    /** the hashtable of subkeys written to the key. */
    private Hashtable subkeys;

    /** list of subkey names written to key */
    private Vector subkeyNames;

    /** class name of key */
    private String keyClassName;

    /**
     * Creates a RegistryKey object.
     * <p>
     * The name, values, types, and subkeys of the key are read from the
     * registry when they are first requested.
     *
     * @param keyPath the full path of the registry key
     */

    public RegistryKey(String keyPath) {
        // The path is kept exactly as given, and only the split below interprets it. Nothing is
        // read from the registry until a getter needs it. After that the data is never refreshed
        // for this object.
        keyName       = keyPath;
        values        = null;
        subkeys       = null;
        subkeyNames   = null;

        //
        // get the top level key name
        //
        topLevelKeyName  = null;
        subLevelKeyName  = null;
        // Splits at the first backslash. "HKEY_CURRENT_USER\Software\Foo" gives top
        // "HKEY_CURRENT_USER" and sub "Software\Foo". Both "HKEY_CURRENT_USER" and
        // "HKEY_CURRENT_USER\" leave the sub path null. A null path throws NullPointerException.
        int curPos      = keyPath.indexOf("\\");
        if (curPos < 0)
            topLevelKeyName = keyPath;
        else {
            topLevelKeyName = keyPath.substring(0, curPos);
            curPos++;
            if (curPos < keyPath.length()) {
                subLevelKeyName = keyPath.substring(curPos);
            }
        }

        // The executables sit under a folder named after the collector class that loaded this
        // class. Outside a CollectorClassLoader the name is empty, and the path becomes
        // ".\scripts\\<exe>".
        ClassLoader cl = this.getClass().getClassLoader();
        if (cl instanceof CollectorClassLoader) {
            CollectorClassLoader ccl = (CollectorClassLoader)cl;
            collectorName = ccl.getCollectorClassName();
        } else {
            collectorName = "";
        }
    }

    /**
     * Returns the last portion of the full name that
     * follows the last occurence of the "<code>\</code>" separator character.
     * <p>
     * If the full key name does not contain a separator character, then the
     * name is equivalent to the full key name.
     * <p>
     * For example the key name <code>
     * HKEY_CURRENT_USER\Software\IBM\WebSphere Application Server
     * </code> yields the name <code>WebSphere Application Server</code>
     *
     * @see #getFullName() for the full key name.
     * @return String the name of thie key
     */

    public String getName() {
        String keyNamePart;
        // "A\B\C" yields "C", and a trailing backslash as in "A\B\" yields an empty name.
        int curPos = keyName.lastIndexOf("\\");
        if (curPos  < 0)
            keyNamePart = keyName;
        else
            keyNamePart = keyName.substring(curPos + 1);
        return keyNamePart;
    }

    /**
     * Returns the full name of the key.
     *
     * @see #getName() for the key's primary name
     * @return String the full name of this key
     */

    public String getFullName() {
        return keyName;
    }

    /**
     * Returns all of the subkeys of the current key.
     *
     * @return Enumeration an enumeration of subkeys.
     * @exception NoSuchKeyException
     * @exception RegistryException
     */

    public Enumeration getSubKeys() throws NoSuchKeyException, RegistryException {
        // getSubKeys and getSubKey share the table from one -values run. That table is separate
        // from the name list that getNumberSubkeys and keyElements fill by another run, so the two
        // may reflect different moments.
        if (subkeys == null) {
            populateSubkeys();
        }
        return subkeys.elements();
    }

    /**
     * Returns a subkey of the current key given its name.
     *
     * @return RegistryKey representing the requested subkey
     * @exception NoSuchKeyException
     * @exception RegistryException
     */

    public RegistryKey getSubKey(String name) throws NoSuchKeyException,
                                              RegistryException {

        boolean gotOne               = false;
        RegistryKey returnValue      = null;

        if (subkeys == null)
            populateSubkeys();

        //
        // if we had subkeys then get the specified key
        //
        if (!subkeys.isEmpty()) {
            // The name is lower-cased to match the stored keys. A null name throws
            // NullPointerException.
            returnValue = (RegistryKey)subkeys.get(name.toLowerCase());
             if (returnValue != null)
                gotOne = true;
        }

        //
        // if we didn't get the one requested throw an exception
        //
        if (!gotOne)
           throw new NoSuchKeyException
                        ("HCVWU0000E",
                        WIN_REGISTRY_MESSAGE_CATALOG,
                        "The registry key {0} was not found in the Windows registry.",
                        new Object[] {name});

        return returnValue;
    }

    /**
     * Returns the type of a given value stored in this key.
     *
     * @return String representing the type
     * @exception NoSuchValueException
     * @exception NoSuchKeyException
     * @exception RegistryException
     */

    public String getType(String name) throws NoSuchValueException,
                                              NoSuchKeyException,
                                              RegistryException {
        String type = null;
        boolean gotOne = false;
        //
        // if we need to, populate the values and their types
        //
        if (values == null)
            populateValues();
        
        //
        // if we have values, then try to get the type of the requested value
        //
        if (!values.isEmpty()) {
            // Each entry holds {name as emitted, type, value text}, and index 1 is the type.
            String[] dataValue = (String[])values.get(name.toLowerCase());
            if (dataValue != null) {
                type = dataValue[1];
                gotOne = true;
            }
        }

        //
        // if we couldn't find the requested value then throw an exception
        //
        if (!gotOne)
            throw new NoSuchValueException
                          ("HCVWU0001E",
                          WIN_REGISTRY_MESSAGE_CATALOG,
                          "The value {0} does not exist for the key {1} in the Windows registry.",
                          new Object[] {name, keyName});
        return type;
    }

    /**
     * Returns the value of a value stored in this key.
     *
     * @return RegistryValue representing the value and its type for a given name
     * @exception NoSuchValueException
     * @exception NoSuchKeyException
     * @exception RegistryException
     */

    public RegistryValue getValue(String name) throws NoSuchValueException,
                                              NoSuchKeyException,
                                              RegistryException {

        RegistryValue returnValue = null;
        boolean gotOne = false;

        //
        // if we need to, populate the values and their types
        //
        if (values == null)
            populateValues();

        //
        // if we have values, then get the requested one
        //
        if (!values.isEmpty()) {
            String[] dataValue = (String[])values.get(name.toLowerCase());
            if (dataValue != null) {
                // The returned object gets the full key name and the value name as emitted rather
                // than as requested, together with the type and text.
                returnValue = new RegistryValue(keyName, dataValue[0],
                                                dataValue[1], dataValue[2]);
                gotOne = true;
            }
        }

        //
        // if we couldn't find the requested value then throw an exception
        //
        if (!gotOne)
            throw new NoSuchValueException
                          ("HCVWU0001E",
                          WIN_REGISTRY_MESSAGE_CATALOG,
                          "The value {0} does not exist for the key {1} in the Windows registry.",
                          new Object[] {name, keyName});

        return returnValue;
    }

    /**
     * Returns the value of a value stored in this key as a string (regardless
     * of its type).
     *
     * @return String the string value for a given name.
     * @exception NoSuchValueException
     * @exception NoSuchKeyException
     * @exception RegistryException
     */

    public String getStringValue(String name) throws NoSuchValueException,
                                                              NoSuchKeyException,
                                                              RegistryException {

        String returnValue = null;
        boolean gotOne = false;

        //
        // if we need to, populate the values and their types
        //
        if (values == null)
            populateValues();

        //
        // if we have values, then get the requested one
        //
        if (!values.isEmpty()) {
            String[] dataValue = (String[])values.get(name.toLowerCase());
            if (dataValue != null) {
                // The raw text is returned, with multi-line values joined by "\n".
                returnValue = dataValue[2];
                gotOne = true;
            }
        }

        //
        // if we couldn't find the requested value then throw an exception
        //
        if (!gotOne)
            throw new NoSuchValueException
                          ("HCVWU0001E",
                          WIN_REGISTRY_MESSAGE_CATALOG,
                          "The value {0} does not exist for the key {1} in the Windows registry.",
                          new Object[] {name, keyName});

        return returnValue;
    }

    /**
     * Returns the default value of this key.
     * <p>
     * If the default value is not set then a "NoSuchValueException" is thrown
     *
     * @return RegistryValue the default value for this key.
     * @exception NoSuchValueException
     * @exception NoSuchKeyException
     * @exception RegistryException
     */

    public RegistryValue getDefaultValue() throws NoSuchValueException,
                                                             NoSuchKeyException,
                                                             RegistryException {

        RegistryValue returnValue = null;
        boolean gotOne = false;

        //
        // if we need to, populate the values and their types
        //
        if (values == null)
            populateValues();

        //
        // if we have values, then get the requested one
        //
        if (!values.isEmpty()) {
            // The default value is found only under the name "(default)", matched without regard
            // to case because stored names are lower-cased. It exists only if the executable emits
            // a value of that name.
            String[] dataValue = (String[])values.get(DEFAULT_VALUE_HASH_KEY);
            if (dataValue != null) {
                returnValue = new RegistryValue(keyName, dataValue[0],
                                                dataValue[1], dataValue[2]);
                gotOne = true;
            }
        }

        //
        // if we couldn't find the requested value then throw an exception
        //
        if (!gotOne)
            throw new NoSuchValueException
                          ("HCVWU0002E",
                          WIN_REGISTRY_MESSAGE_CATALOG,
                          "No default value exists for the registry key {0}.",
                          new Object[] {keyName});

        return returnValue;
    }

    /**
     * Returns the default value of this key as a string.
     * <p>
     * If the default value is not set then a "NoSuchValueException" is thrown
     *
     * @return String the string value of the default value of this key.
     * @exception NoSuchValueException
     * @exception NoSuchKeyException
     * @exception RegistryException
     */

    public String getDefaultStringValue() throws NoSuchValueException,
                                                              NoSuchKeyException,
                                                              RegistryException {

        String returnValue = null;
        boolean gotOne = false;

        //
        // if we need to, populate the values and their types
        //
        if (values == null)
            populateValues();

        //
        // if we have values, then get the requested one
        //
        if (!values.isEmpty()) {
            String[] dataValue = (String[])values.get(DEFAULT_VALUE_HASH_KEY);
            if (dataValue != null) {
                returnValue = dataValue[2];
                gotOne = true;
            }
        }

        //
        // if we couldn't find the requested value then throw an exception
        //
        if (!gotOne)
            throw new NoSuchValueException
                          ("HCVWU0002E",
                          WIN_REGISTRY_MESSAGE_CATALOG,
                          "No default value exists for the registry key {0}.",
                          new Object[] {keyName});

        return returnValue;
    }

    /**
     * Determines whether this key has a default value stored in it.
     *
     * @return boolean - true if a default value exists.
     * @exception NoSuchKeyException
     * @exception RegistryException
     */

    public boolean hasDefaultValue() throws NoSuchKeyException,
                                            RegistryException {

        // Returns false when no "(default)" entry exists, but a missing key still throws.
        boolean returnValue = false;

        //
        // if we need to, populate the values and their types
        //
        if (values == null)
            populateValues();

        //
        // if we have values, then get the requested one
        //
        if (!values.isEmpty()) {
            String[] dataValue = (String[])values.get(DEFAULT_VALUE_HASH_KEY);
            if (dataValue != null) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Returns the number of subkeys of this key.
     *
     * @return int the number of subkeys.
     * @exception NoSuchKeyException
     * @exception RegistryException
     */

    public int getNumberSubkeys() throws NoSuchKeyException,
                                         RegistryException {
        int returnValue = 0;
        // Counts from the name list, not from the subkeys table.
        if (subkeyNames == null)
            populateSubkeyNames();
        if (!subkeyNames.isEmpty()) {
            returnValue = subkeyNames.size();
        }
        return returnValue;
    }

    /**
     * Returns the number of values of this key.
     *
     * @return int the number of values.
     * @exception NoSuchKeyException
     * @exception RegistryException
     */

    public int getNumberValues() throws NoSuchKeyException,
                                         RegistryException {
        int returnValue = 0;
        if (values == null)
            populateValues();
        if (!values.isEmpty()) {
            // Counts distinct lower-cased names, so names differing only in case count once.
            returnValue = values.size();
        }
        return returnValue;
    }

    /**
     * Returns an enumeration of the key names that are subkeys of
     * this key.
     *
     * @return Enumeration of key names.
     * @exception NoSuchKeyException
     * @exception RegistryException
     */

    public Enumeration keyElements() throws NoSuchKeyException,
                                             RegistryException {
        if (subkeyNames == null) {
            populateSubkeyNames();
        }
        // Names come trimmed, in their original case and in the order the executable printed them.
        return subkeyNames.elements();
    }

    /**
     * Returns an enumeration of the value names contained under this key.
     *
     * @return Enumeration of value names.
     * @exception NoSuchKeyException
     * @exception RegistryException
     */

    public Enumeration valueElements() throws NoSuchKeyException,
                                             RegistryException {
        if (values == null) {
            populateValues();
        }
        // Enumerates the lower-cased table keys. The names in the case the executable emitted are
        // kept only inside the stored entries.
        return values.keys();
    }

    /***************************************************************************
     * Internal methods
     **************************************************************************/

    /**
     * Populates the name and value object instance variables for a given
     * RegistryKey object. The data is retrieved from the registry by
     * invoking the executable GetRegistryNameValues.
     */

    private void populateValues() throws NoSuchKeyException,
                                         RegistryException {
        // The table exists before the process runs. A failed read sets values back to null, so a
        // later call runs the executable again.
        values               = new Hashtable();
        BufferedReader reader = null;
        BufferedReader errReader = null;
        Process proc         = null;
        Vector lines = new Vector();

        try {
            // create the proces and populate the registry name and value list
            String cmd = new StringBuffer(
                                     ".\\scripts\\")
                                     .append(collectorName)
                                     .append("\\GetRegistryNameValues.exe ")
                                     .append(topLevelKeyName)
                                     .toString();

            // if a sub key was specified, then add it to the command line
            if (subLevelKeyName != null)
                cmd = new StringBuffer(cmd).append(" \"")
                                           .append(subLevelKeyName)
                                           .append("\"")
                                           .toString();


            // The command is relative to the working directory: .\scripts\<collector>\<exe> <top>
            // "<sub>". For example, top "HKEY_CURRENT_USER" with sub "Software\Foo" passes both
            // names, with the sub path in double quotes. Without a sub path only the top-level
            // name is passed.
            proc = Runtime.getRuntime().exec(cmd);

            reader = new BufferedReader(new InputStreamReader(
                      proc.getInputStream(), "Unicode"));
              String line = null;
            // One character is read and dropped before the line loop, so it does not end up at the
            // front of the first line. The parsers need that line to begin exactly with a
            // delimiter.
            reader.read();
              while ((line = reader.readLine()) != null) {
                lines.addElement(line);
              }

            // check for errors
            int exitCode = proc.waitFor();
            // Exit code meanings: 0 means the output is parsed; -1 and -2 are mode errors on
            // stdout and stderr; INSUFFICIENT_MEMORY_ERROR is an allocation failure; 1 means the
            // key was not found. Any other code is a generic failure, refined by an !error= last
            // line.
            if (exitCode == 0) {
                populateValueData(lines, "GetRegistryNameValues");
            }
            else if (exitCode == ERROR_SET_MODE)
                throw new RegistryException
                         ("HCVHC0016E",
                         COMMON_MESSAGE_CATALOG,
                         "An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
                         new Object[] {"STDOUT","GetRegistryNameValues.exe"});
            else if (exitCode == -2)
                throw new RegistryException
                         ("HCVHC0016E",
                         COMMON_MESSAGE_CATALOG,
                         "An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
                         new Object[] {"STDERR","GetRegistryNameValues.exe"});
            else if (exitCode == INSUFFICIENT_MEMORY_ERROR)
                throw new RegistryException
                         ("HCVHC0025E",
                          COMMON_MESSAGE_CATALOG,
                          "A memory allocation error occurred in the {0} executable file.",
                          new Object[] {"GetRegistryNameValues.exe"});
            else if (exitCode == 1) {
                // For exit code 1, the first ERROR_DELIM.length() characters of the last line are
                // dropped and the rest is tried as an encoded exception, which is thrown in
                // preference to NoSuchKeyException. A last line shorter than the delimiter causes
                // an index exception, which the catch below turns into HCVWU0003E.
                if (!lines.isEmpty()) {
                    String lastLine = (String)lines.lastElement();
                    String errorText = lastLine.substring(ERROR_DELIM.length());
                    RegistryException re = parseNativeCodeMessage(errorText);
                    if (re != null)
                        throw re;
                }
                throw new NoSuchKeyException
                              ("HCVWU0000E",
                              WIN_REGISTRY_MESSAGE_CATALOG,
                              "The registry key {0} was not found in the Windows registry.",
                              new Object[] {keyName});
            }

	    else {
                String defaultError = "Error during processing of GetRegistryNameValues executable.";
                // For other codes, only a last line starting with !error= adds detail. An encoded
                // exception in it is thrown first; otherwise its text goes into HCVWU0004E. With
                // no such line the result is HCVWU0003E.
                if (!lines.isEmpty()) {
                    String lastLine = (String)lines.lastElement();
                    if (lastLine.startsWith(ERROR_DELIM)) {
                        String errorText = lastLine.substring(ERROR_DELIM.length());
                        RegistryException re = parseNativeCodeMessage(errorText);
                        if (re != null)
                            throw re;
                        else
                            throw new RegistryException
                            ("HCVWU0004E",
                             WIN_REGISTRY_MESSAGE_CATALOG,
                             "The executable file {0} returned the following error: {1}.",
                             new Object[] {"GetRegistryNameValues", errorText});
                    }
                }
                throw new RegistryException
                    ("HCVWU0003E",
                     WIN_REGISTRY_MESSAGE_CATALOG,
                     "An error occurred while running the {0} executable file.",
                     new Object[] {"GetRegistryNameValues"});
            }
        }
        catch (RegistryException re) {
            // NoSuchKeyException and the exceptions built above are RegistryExceptions. Rethrowing
            // them here keeps them from being rewrapped by the next catch.
            values = null;
            throw re;
        }
        catch (Exception e) {
            // IOException from exec or reading, InterruptedException from waitFor, and runtime
            // exceptions from parsing all become HCVWU0003E. The original exception is not
            // attached.
            values = null;
            throw new RegistryException
                        ("HCVWU0003E",
                         WIN_REGISTRY_MESSAGE_CATALOG,
                         "An error occurred while running the {0} executable file.",
                         new Object[] {"GetRegistryNameValues"});
        } finally {
            // Runs on every path. If exec threw, proc is null; the NullPointerException from it is
            // swallowed here, and the guarded destroy below is skipped. Stderr is read to the end
            // and discarded before the streams are closed and the process destroyed.
            try {
                errReader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                String line=null;
                do {
                  line=errReader.readLine();
                }
                while(line!=null);
            } catch (Exception e) { }
            try {
                if (reader != null)
                  reader.close();
            } catch (Exception e) { }
            try {
                if (errReader != null)
                  errReader.close();
            } catch (Exception e) { }
            if (proc != null)
                proc.destroy();
        }
    }

    /**
     * Populates the subkeyNames for a given RegistryKey object. The data
     * is retrieved from the registry by invoking the executable
     * GetRegistrySubKeys.
     */

    private void populateSubkeyNames() throws NoSuchKeyException,
                                         RegistryException {

        // store the output of the process in this vector
        subkeyNames = new Vector();

        // the process and its standard out and standard error read streams
        Process proc = null;
        BufferedReader stdReader  = null;
        BufferedReader errReader  = null;

        // If this run fails, subkeyNames is set back to null, so a later count or enumeration runs
        // the executable again.
        try {
            // build the command line and execute the process
            String cmd = new StringBuffer(
                                         ".\\scripts\\")
                                         .append(collectorName)
                                         .append("\\GetRegistrySubKeys ")
                                         .append(topLevelKeyName)
                                         .toString();

            // if a sub key was specified, then add it to the command line
            if (subLevelKeyName != null)
                    cmd = new StringBuffer(cmd).append(" \"")
                                               .append(subLevelKeyName)
                                               .append("\"")
                                               .toString();

            proc = Runtime.getRuntime().exec(cmd);

            // read the subkey names
            Vector lines = new Vector();
            String line = null;
            stdReader = new BufferedReader(new InputStreamReader(
                         proc.getInputStream(), "Unicode"));
            // Same single-character skip as in the value read; every line kept afterwards is a
            // whole subkey name.
            stdReader.read();
            while ((line=stdReader.readLine()) !=null) {
                // Trimmed so that padding around a name in the output does not become part of it.
                lines.addElement(line.trim());
            }

            // check for errors
            int exitCode = proc.waitFor();
            if (exitCode == 0) {
                // On success the trimmed output lines become the name list in the order emitted. A
                // successful run with no output means zero subkeys.
                subkeyNames = lines;
            }
            else if (exitCode == ERROR_SET_MODE)
                throw new RegistryException
                         ("HCVHC0016E",
                         COMMON_MESSAGE_CATALOG,
                         "An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
                         new Object[] {"STDOUT","GetRegistrySubKeys.exe"});
            else if (exitCode == -2)
                throw new RegistryException
                         ("HCVHC0016E",
                         COMMON_MESSAGE_CATALOG,
                         "An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
                         new Object[] {"STDERR","GetRegistrySubKeys.exe"});                         
            else if (exitCode == INSUFFICIENT_MEMORY_ERROR)
                throw new RegistryException
                          ("HCVHC0025E",
                          COMMON_MESSAGE_CATALOG,
                          "A memory allocation error occurred in the {0} executable file.",
                          new Object[] {"GetRegistrySubKeys.exe"});
            else if (exitCode == 1) {
                if (!lines.isEmpty()) {
                    String lastLine = (String)lines.lastElement();
                    String errorText = lastLine.substring(ERROR_DELIM.length());
                    RegistryException re = parseNativeCodeMessage(errorText);
                    if (re != null)
                        throw re;
                }
                throw new NoSuchKeyException
                              ("HCVWU0000E",
                              WIN_REGISTRY_MESSAGE_CATALOG,
                              "The registry key {0} was not found in the Windows registry.",
                              new Object[] {keyName});
            }
	    else {
                String defaultError = "Error during processing of GetRegistrySubKeys executable.";
                if (!lines.isEmpty()) {
                    String lastLine = (String)lines.lastElement();
                    if (lastLine.startsWith(ERROR_DELIM)) {
                        String errorText = lastLine.substring(ERROR_DELIM.length());
                        RegistryException re = parseNativeCodeMessage(errorText);
                        if (re != null)
                            throw re;
                        else
                            throw new RegistryException
                            ("HCVWU0004E",
                             WIN_REGISTRY_MESSAGE_CATALOG,
                             "The executable file {0} returned the following error: {1}.",
                             new Object[] {"GetRegistrySubKeys", errorText});
                    }
                }
                throw new RegistryException
                    ("HCVWU0003E",
                     WIN_REGISTRY_MESSAGE_CATALOG,
                     "An error occurred while running the {0} executable file.",
                     new Object[] {"GetRegistrySubKeys"});
            }
        } catch (RegistryException re) {
            subkeyNames = null;
            throw re;
        } catch (Exception e) {
            subkeyNames = null;
            throw new RegistryException
                        ("HCVWU0003E",
                         WIN_REGISTRY_MESSAGE_CATALOG,
                         "An error occurred while running the {0} executable file.",
                         new Object[] {"GetRegistrySubKeys"});
        } finally {
            try {
                errReader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                String line = null;
                do {
                    line = errReader.readLine();
                } while ( line != null );
            } catch (Exception e) { }
            try {
                if (stdReader  != null)
                    stdReader.close();
            } catch (Exception e) { }
            try {
                if (errReader != null)
                    errReader.close();
            } catch (Exception e) { }
            if (proc != null) {
                proc.destroy();
            }
        }
    }

    /**
     * Populates the subkeys, together with their values, for a given
     * RegistryKey object. The data is retrieved from the registry by
     * invoking the executable GetRegistrySubKeys with the -values option.
     *
     */

    private void populateSubkeys() throws NoSuchKeyException,
                                          RegistryException {

        // hashtable of the subkeys of this key
        subkeys = new Hashtable();

        // output of the GetRegistrySubKeys process
        Vector lines = new Vector();

        // the process and its stdout and stderr readers
        Process proc = null;
        BufferedReader stdReader  = null;
        BufferedReader errReader  = null;

        // If this run fails, subkeys is set back to null, so a later getSubKeys or getSubKey runs
        // the executable again.
        try {
            // build the command line and execute the process
            String cmd = new StringBuffer(
                                         ".\\scripts\\")
                                         .append(collectorName)
                                         .append("\\GetRegistrySubKeys.exe")
                                         .append(" -values ")
                                         .append(topLevelKeyName)
                                         .toString();


            // if a sub key was specified, then add it to the command line
            if (subLevelKeyName != null)
                    cmd = new StringBuffer(cmd).append(" \"")
                                               .append(subLevelKeyName)
                                               .append("\"")
                                               .toString();

            proc = Runtime.getRuntime().exec(cmd);

            // read the process output
            stdReader = new BufferedReader(new InputStreamReader(
                         proc.getInputStream(), "Unicode"));
            String line = null;
            // Same single-character skip; the first kept line must then begin with !key=.
            stdReader.read();
            
            // build the lines for processing after
            // the process is finished executing
            while ((line=stdReader.readLine()) !=null) {
                lines.addElement(line);
            }


            // check for errors
            int exitCode = proc.waitFor();
            if (exitCode == 0) {
                int noLines  = lines.size();
                RegistryKey keyData = null;
                int parseIndex = 0;

                // for each line retrieved from the output of the process
                // parse the data
                while (parseIndex < noLines) {

                     line = (String)lines.elementAt(parseIndex);
                     parseIndex++;
                     String key  = null;

                    // if this doesn't have the key name delimiter at the
                    // front then throw an exception
                    if (!line.startsWith(KEY_DELIM)) {
                        throw new RegistryException
                             ("HCVWU0005E",
                              WIN_REGISTRY_MESSAGE_CATALOG,
                              "Incorrect data was encountered by the {0} executable file while parsing the key name delimiter: {1}.",
                                new Object[] {"GetRegistrySubKeys", line});
                    }

                    // get the key name
                    key =  line.substring(KEY_DELIM.length()).trim();

                    // build a new RegistryKey object to add to the list of subkeys
                    // for this key
                    keyData = new RegistryKey(new StringBuffer(keyName)
                                       .append("\\")
                                       .append(key)
                    .toString());

                    //
                    // gather the lines until we find either the
                    // next key delimiter or the end-of-lines.
                    //
                    boolean gotTypeLines = true;
                    Vector typeVector = new Vector();
                    while ((parseIndex < noLines)
                            && (gotTypeLines)) {
                         line= (String)lines.elementAt(parseIndex);

                        // if the line starts with the key delimiter then
                        // we are done gathering data for this key
                        if (line.startsWith(KEY_DELIM))
                            gotTypeLines = false;
                        else {
                            typeVector.addElement(line);
                            parseIndex++;
                        }
                    }

                    //
                    // populate values for the given key
                    //
                    keyData.populateValueData(typeVector, "GetRegistrySubKeys");

                    //
                    // put the keyData into the hashtable under the key
                    // name (lower case of the subkey name)
                    //
                    subkeys.put(key.toLowerCase(), keyData);

                }
            }
            else if (exitCode == ERROR_SET_MODE)
                throw new RegistryException
                         ("HCVHC0016E",
                         COMMON_MESSAGE_CATALOG,
                         "An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
                         new Object[] {"STDOUT","GetRegistrySubKeys.exe"});
            else if (exitCode == -2)
                throw new RegistryException
                         ("HCVHC0016E",
                         COMMON_MESSAGE_CATALOG,
                         "An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
                         new Object[] {"STDERR","GetRegistrySubKeys.exe"});
            else if (exitCode == INSUFFICIENT_MEMORY_ERROR)
                throw new RegistryException
                          ("HCVHC0025E",
                          COMMON_MESSAGE_CATALOG,
                          "A memory allocation error occurred in the {0} executable file.",
                          new Object[] {"GetRegistrySubKeys.exe"});
            else if (exitCode == 1) {
                if (!lines.isEmpty()) {
                    String lastLine = (String)lines.lastElement();
                    String errorText = lastLine.substring(ERROR_DELIM.length());
                    RegistryException re = parseNativeCodeMessage(errorText);
                    if (re != null)
                        throw re;
                }
                throw new NoSuchKeyException
                              ("HCVWU0000E",
                              WIN_REGISTRY_MESSAGE_CATALOG,
                              "The registry key {0} was not found in the Windows registry.",
                              new Object[] {keyName});
            }
	    else {
                String defaultError = "Error during processing of GetRegistrySubKeys executable.";
                if (!lines.isEmpty()) {
                    String lastLine = (String)lines.lastElement();
                    if (lastLine.startsWith(ERROR_DELIM)) {
                        String errorText = lastLine.substring(ERROR_DELIM.length());
                        RegistryException re = parseNativeCodeMessage(errorText);
                        if (re != null)
                            throw re;
                        else
                            throw new RegistryException
                            ("HCVWU0004E",
                             WIN_REGISTRY_MESSAGE_CATALOG,
                             "The executable file {0} returned the following error: {1}.",
                             new Object[] {"GetRegistrySubKeys", errorText});
                    }
                }
                throw new RegistryException
                    ("HCVWU0003E",
                     WIN_REGISTRY_MESSAGE_CATALOG,
                     "An error occurred while running the {0} executable file.",
                     new Object[] {"GetRegistrySubKeys"});
            }
        } catch (RegistryException re) {
            subkeys = null;
            throw re;
        } catch (Exception e) {
            subkeys = null;
            throw new RegistryException
                        ("HCVWU0003E",
                         WIN_REGISTRY_MESSAGE_CATALOG,
                         "An error occurred while running the {0} executable file.",
                         new Object[] {"GetRegistrySubKeys"});
        } finally {
            try {
                errReader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                String line = null;
                do {
                    line = errReader.readLine();
                } while ( line != null );
            } catch (Exception e) { }
            try {
                if (stdReader  != null)
                    stdReader.close();
            } catch (Exception e) { }
            try {
                if (errReader != null)
                    errReader.close();
            } catch (Exception e) { }
            if (proc != null) {
                proc.destroy();
            }
        }
    }

    /**
     * Populates the value data for a given RegistryKey object given the
     * output from the processes GetRegistryNameValues or GetRegistrySubKeys
     *
     * @exception RegistryException 
     */

    private void populateValueData(Vector lines, String sourceProcess)
                                       throws  RegistryException {

        // Any earlier table is replaced, so a key's values always come from a single process run.
        values = new Hashtable();


        Object valueObj      = null;

        int noLines  = lines.size();
        int curLine  = 0;

        // for each line retrieved from the output of the process
        // parse the data
         String line = null;
         String name = null;
         String type = null;
         String value  = null;
        while (curLine < noLines) {

            //
            // this should be the name delimited line
            //
            // if it isn't throw an exception
            //
              line = (String)lines.elementAt(curLine);

            curLine++;
            // Value output is a run of blocks: "!name=N", then "!type=T", then one or more value
            // lines. For example "!name=Path", "!type=T", "!value=x" is stored under "path" as
            // {"Path", "T", "x"}. Any block that does not begin with a name line raises
            // HCVWU0005E.
            if (!line.startsWith(NAME_DELIM)) {
                throw new RegistryException
                         ("HCVWU0005E",
                         WIN_REGISTRY_MESSAGE_CATALOG,
                         "Incorrect data was encountered by the {0} executable file while parsing the key name delimiter: {1}.",
                         new Object[]{sourceProcess, line});
            }

            //
            // get the value name
            //
            name = line.substring(NAME_DELIM.length()).trim();

            //
            // this should be the type delimited line
            // if it isn't throw an exception
            //
            if (curLine >= noLines)
                throw new RegistryException
                              ("HCVWU0007E",
                              WIN_REGISTRY_MESSAGE_CATALOG,
                              "Type was missing for the value {0} in the key {1}.",
                              new Object[] {name, keyName});
            line = (String)lines.elementAt(curLine);

            curLine++;
            if (!line.startsWith(TYPE_DELIM)) {
                throw new RegistryException
                              ("HCVWU0006E",
                              WIN_REGISTRY_MESSAGE_CATALOG,
                              "Incorrect data was encountered by the {0} executable file while parsing the type delimiter: {1}.",
                              new Object[] {sourceProcess, line});
            }

            //
            // get the type name
            //
            type = line.substring(TYPE_DELIM.length()).trim();

            //
            // get the next line
            //
            // start by assuming that there are more lines
            // get the lines until we find either the
            // name delimiter or the end-of-lines.
            //
            boolean gotValues = false;
            // Reset for each block, so the check below sees whether this block had its own !value=
            // line. A block with none before the next name line or the end raises HCVWU0008E.
            value = null;
            while ((curLine < noLines)
                    && (!gotValues)) {
                line= (String)lines.elementAt(curLine);

                //
                // If the line starts with the value
                // delimiter then parse it out and
                // set the value to it.
                //
                if (line.startsWith(VALUE_DELIM)) {
                    try {
                        value = line.substring(
                                VALUE_DELIM.length()).trim();
                    }
                    catch (IndexOutOfBoundsException ie) {
                        value = "";
                    }
                    curLine++;

                    //
                    // if the line starts with the name delimiter
                    // then we are done gathering data for this value
                    //
                } else if (line.startsWith(NAME_DELIM)) {
                    // The !name= line belongs to the next block. It is not consumed here, so the
                    // outer loop reads it next.
                    gotValues = true;

                    //
                    // otherwise: it's additional lines of value.
                    //
                } else {
                    // A line starting with neither !value= nor !name= continues the value and is
                    // joined with a newline, so "!value=a" followed by "b" gives "a\nb". A later
                    // !value= line in the same block replaces whatever was gathered so far.
                    value = value + "\n" + line;
                    curLine++;
                }
            }

            //
            // if the value is null then throw an exception
            // because it wasn't set
            //
            if (value == null) {
                throw new RegistryException
                        ("HCVWU0008E",
                        WIN_REGISTRY_MESSAGE_CATALOG,
                        "Value was missing for the {0} value in the key {1}.",
                        new Object[] {name, keyName});
            }

            // add this item to the hashtable
            String[] valueArray = new String[3];
            valueArray[0] = name;
            valueArray[1] = type;
            valueArray[2] = value;
            // The entry is stored under the lower-cased name so lookups ignore case. The array
            // keeps the name as emitted, the type and the value text. Two names that differ only
            // in case share one entry, and the later one wins.
            values.put(name.toLowerCase(), valueArray);

        }
    }

    /**
     * This method attempts to determine if the given message string passed in
     * contains an encoded native code exception message. If so, then an attempt
     * is made to create the native code specific exception.
     *
     * @return Exception object if this was a native code message.
     *         null if it wasn't or the exception could not be created.
     */

    private RegistryException parseNativeCodeMessage (String message) {
        int startSearchIndex;
        int endSearchIndex;
        int parmCount = 0;
        // Each of the four required tags is searched from the start of the message, so their order
        // in the text does not matter. If any opening or closing tag is missing, the method
        // returns null and the caller throws its own exception instead. For
        // "<excpClass>win.utils.NoSuchKeyException</excpClass><msgKey>K</msgKey><msgFile>F</msgFile><defMsg>D
        // {0}</defMsg><parm>P</parm>" the result is new NoSuchKeyException("K", "F", "D {0}",
        // {"P"}).
        startSearchIndex = message.indexOf("<excpClass>");
        if (startSearchIndex == -1) {
            return null;
        }
        startSearchIndex += "<excpClass>".length();
        endSearchIndex = message.indexOf("</excpClass>", startSearchIndex);
        if (endSearchIndex == -1) {
           return null;
        }
        String excpClass = message.substring(startSearchIndex, endSearchIndex);
        startSearchIndex = message.indexOf("<msgKey>");
        if (startSearchIndex == -1) {
            return null;
        }
        startSearchIndex += "<msgKey>".length();
        endSearchIndex = message.indexOf("</msgKey>", startSearchIndex);
        if (endSearchIndex == -1) {
            return null;
        }
        String msgKey = message.substring(startSearchIndex, endSearchIndex);
        startSearchIndex = message.indexOf("<msgFile>");
        if (startSearchIndex == -1) {
            return null;
        }
        startSearchIndex += "<msgFile>".length();
        endSearchIndex = message.indexOf("</msgFile>", startSearchIndex);
        if (endSearchIndex == -1) {
            return null;
        }
        String msgFile = message.substring(startSearchIndex, endSearchIndex);
        startSearchIndex = message.indexOf("<defMsg>");
        if (startSearchIndex == -1) {
            return null;
        }
        startSearchIndex += "<defMsg>".length();
        endSearchIndex = message.indexOf("</defMsg>", startSearchIndex);
        if (endSearchIndex == -1) {
            return null;
        }
        String defMsg = message.substring(startSearchIndex, endSearchIndex);
        Vector msgParms = new Vector();
        int fromIndex = 0;
        // Collects each <parm>…</parm> pair in order, searching on from the end of the previous
        // closing tag. The loop stops at the first opening tag with no closing tag after it, and
        // also at the first empty pair. Any parameters after an empty one are dropped. For
        // "<parm>a</parm><parm>b</parm>" the list is {"a", "b"}.
        for ( ;; ) {
            startSearchIndex = message.indexOf("<parm>", fromIndex);
            if (startSearchIndex == -1) {
                break;
            }
            startSearchIndex += "<parm>".length();
            endSearchIndex = message.indexOf("</parm>", startSearchIndex);
            if (startSearchIndex >= endSearchIndex) {
                break;
            }
            String parm = message.substring(startSearchIndex, endSearchIndex);
            msgParms.addElement(parm);
            parmCount++;
            fromIndex = endSearchIndex;
            fromIndex += "</parm>".length();
        }
        RegistryException re;
        Object[] msgParmsArray = msgParms.toArray();
        // The named class must have a public constructor taking three Strings, plus an Object[]
        // when any parameter was found. Each of these ends in the catch below and gives null: a
        // class that cannot be loaded, a missing constructor, a constructor that throws, or an
        // instance that is not a RegistryException.
        try {
            if (parmCount > 0) {
                // getClass() on the parameter array yields Object[].class, so only a constructor
                // declared with Object[] matches, not one declared with String[].
                Constructor cons =
                    Class.forName(excpClass).getConstructor(
                        new Class[] {msgKey.getClass(), msgFile.getClass(),
                                     defMsg.getClass(), msgParmsArray.getClass()});
                re = (RegistryException)cons.newInstance(
                    new Object[] {msgKey, msgFile, defMsg, msgParmsArray});
            } else {
                Constructor cons =
                    Class.forName(excpClass).getConstructor(
                        new Class[] {msgKey.getClass(), msgFile.getClass(),
                                     defMsg.getClass()});
                re = (RegistryException)cons.newInstance(
                    new Object[] {msgKey, msgFile, defMsg});
            }
        } catch (Exception ex) {
            return null;
        }
        return re;
    }


    /***************************************************************************
     * Class name for this registry key
     **************************************************************************/
    /**
     * Returns the class name of this registry sub key
     *
     * @return the class name of this registry sub key
     */
    public String getClassName() throws NoSuchKeyException,
                                        RegistryException {

         if ( keyClassName == null ) {
            // keyClassName stays null when the executable succeeds but prints nothing, so every
            // call then runs it again.
            populateClassName();
         }

         return keyClassName;

    }

    /**
     * Retrieve the class name of this registry sub key
     */

    private void populateClassName() throws NoSuchKeyException,
                                         RegistryException {

        // standard output read stream
        BufferedReader reader = null;
        Process proc = null;


        /////////
        // run command
        // use a Vector to hold the output from the command because the exit status
        // isn't valid until the process has finished
        /////////
        Vector lines = new Vector();
        try {
            // build the command line and execute the process
            String cmd = new StringBuffer(
                                         ".\\scripts\\")
                                         .append(collectorName)
                                         .append("\\")
                                         .append(CLASS_NAME_EXECUTABLE)
                                         .append(" ")
                                         .append(topLevelKeyName)
                                         .toString();

            // if a sub key was specified, then add it to the command line
            if (subLevelKeyName != null)
                    cmd = new StringBuffer(cmd).append(" \"")
                                               .append(subLevelKeyName)
                                               .append("\"")
                                               .toString();

            proc = Runtime.getRuntime().exec(cmd);

        reader = new BufferedReader(new InputStreamReader(
                  proc.getInputStream(), "Unicode"));
        String line = null;

        //Skip the BOM byte
        reader.read();

        while ((line = reader.readLine()) != null) {
              lines.addElement(line);
        }

            // check for errors
            int exitCode = proc.waitFor();

            // This executable reports a missing key with KEY_NOT_FOUND (-6) rather than 1. It has
            // no separate branch for -2, which falls through to the generic handling.
            if (exitCode == 0) {
                int noLines  = lines.size();

                // for each line retrieved from the output of the process
                // parse the data
                int parseIndex = 0;
                while (parseIndex < noLines) {

                    //
                    // This should be the key class name
                    //
                    // if it isn't throw an exception
                    //
                     line = (String)lines.elementAt(parseIndex);
                    // Every output line must carry !keyClassName=. Each line overwrites the
                    // previous value, so the text of the last line is kept.
                    if (!line.startsWith(KEY_CLASS_NAME_DELIM)) {
                        throw new RegistryException
                                  ("HCVWU0012E",
                                  WIN_REGISTRY_MESSAGE_CATALOG,
                                  "Incorrect data encountered by the {0} executable file while parsing the key class name delimiter: {1}.",
                                  new Object[] {CLASS_NAME_EXECUTABLE, line});
                    }

                    //
                    //  get the class name
                    //

                      keyClassName = line.substring(KEY_CLASS_NAME_DELIM.length()).trim();

                    // bump up the parse index in order to terminate the loop
                    parseIndex++;
                }
            }
            else if (exitCode == ERROR_SET_MODE)
                throw new RegistryException
                         ("HCVHC0016E",
                         COMMON_MESSAGE_CATALOG,
                         "An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
                         new Object[] {"STDOUT",CLASS_NAME_EXECUTABLE});
            else if (exitCode == INSUFFICIENT_MEMORY_ERROR)
                throw new RegistryException
                          ("HCVHC0025E",
                          COMMON_MESSAGE_CATALOG,
                          "A memory allocation error occurred in the {0} executable file.",
                          new Object[] {CLASS_NAME_EXECUTABLE});
            else if (exitCode == KEY_NOT_FOUND) {
                // As with the other executables, the last line loses its delimiter-length prefix
                // and is tried as an encoded exception before falling back to NoSuchKeyException.
                if (!lines.isEmpty()) {
                    String lastLine = (String)lines.lastElement();
                    String errorText = lastLine.substring(ERROR_DELIM.length());
                    RegistryException re = this.parseNativeCodeMessage(errorText);
                    if (re != null)
                        throw re;
                }
                throw new NoSuchKeyException
                              ("HCVWU0000E",
                              WIN_REGISTRY_MESSAGE_CATALOG,
                              "The registry key {0} was not found in the Windows registry.",
                              new Object[] {keyName});
            }
        else {
                if (!lines.isEmpty()) {
                    String lastLine = (String)lines.lastElement();
                    if (lastLine.startsWith(ERROR_DELIM)) {
                        String errorText = lastLine.substring(ERROR_DELIM.length());
                        RegistryException re = this.parseNativeCodeMessage(errorText);
                        if (re != null)
                            throw re;
                        else
                            throw new RegistryException
                                        ("HCVWU0004E",
                                        WIN_REGISTRY_MESSAGE_CATALOG,
                                        "The executable file {0} returned the following error: {1}.",
                                        new Object[] {CLASS_NAME_EXECUTABLE, errorText});
                    }
                }
                throw new RegistryException
                            ("HCVWU0003E",
                            WIN_REGISTRY_MESSAGE_CATALOG,
                            "An error occurred while running the {0} executable file.",
                            new Object[] {CLASS_NAME_EXECUTABLE});
            }
        } catch (RegistryException re) {
            throw re;
        } catch (Exception e) {
            throw new RegistryException
                        ("HCVWU0003E",
                        WIN_REGISTRY_MESSAGE_CATALOG,
                        "An error occurred while running the {0} executable file.",
                        new Object[] {CLASS_NAME_EXECUTABLE});
        } finally {
            BufferedReader errReader = null;
            try {
                // Drains and discards stderr on every path, as in the other readers. A null proc
                // after a failed exec is absorbed by the catch.
                errReader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                String line = null;
                do {
                    line = errReader.readLine();
                } while ( line != null );
            } catch (Exception e) { }

            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) { }

            try {
                if (errReader != null) {
                    errReader.close();
                }
            } catch (Exception e) { }

            if (proc != null) {
                proc.destroy();
            }

        }
    }


    /***************************************************************************
     * Constants
     **************************************************************************/

    /** set debugging on or off */
    private final static boolean DEBUG = false;

    /** win.utils message catalog */
    private final static String WIN_REGISTRY_MESSAGE_CATALOG
        = "win.utils.WinRegistryMessages";

    /** common message catalog */
    private final static String COMMON_MESSAGE_CATALOG
        = "com.ibm.jac.msg.CollectorMessages";

    /** class name findings executable */
    private final static String CLASS_NAME_EXECUTABLE
        = "GetRegistryKeyClassName.exe";

    /** the delimiters inserted by the registry executables */
    private static final String KEY_DELIM      = "!key=";
    /**
     * Prefixes are matched with startsWith, so they must agree exactly, including case, with what
     * the executables print.
     */
    private static final String NAME_DELIM     = "!name=";
    private static final String TYPE_DELIM     = "!type=";
    private static final String VALUE_DELIM    = "!value=";
    private static final String ERROR_DELIM    = "!error=";
    private static final String KEY_CLASS_NAME_DELIM    = "!keyClassName=";

    /**
     * Must stay lower case, because every table key is stored lower-cased.
     */
    private static final String DEFAULT_VALUE_HASH_KEY = "(default)";

    /** Exit codes returned by the registry executables. */
    private final static int ERROR_SET_MODE = -1;
    /**
     * -2 is tested as a literal in the populate methods; -1, -3 and -6 are tested through these
     * names.
     */
    private final static int INSUFFICIENT_MEMORY_ERROR = -3;
    private final static int KEY_NOT_FOUND = -6;

}
