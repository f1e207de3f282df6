/*
 * Declares the string constants that AbstractLocalCollector inherits by implementing this
 * interface: the ls commands it runs through /bin/sh to read file and directory details, and the
 * entry and exit texts it writes to the debug log.
 */
package com.ibm.jacx.local;

public interface IAbstractLocalCollector {
	String POINT = ".";
    String SHELL_LS_L  = "ls -l";
    /**
     * The -d flag makes ls print a directory's own entry instead of its contents, which
     * getRealDirPath and getListAllDirInfo need to read its permissions and link target.
     */
    String SHELL_LS_LD = "ls -ld";
    String  SHELL_SU_CMD = "LANG=C su - {0} -c \"{1}\"";
	String ROOT = "root";
	String BIN_SH = "/bin/sh";
	String BIN_KSH = "/bin/ksh";
	String LANG_C = "LANG=C";
	String SHELL_FLAG_C = "-c";
	
	String PARAMTER_METHOD_EMPTY = "The paramter of method is empty.";	
	String METHOD_ENTRY_GET_LIST_FILE_INFO = "*** Entry to method : getListFileInf()";
	String METHOD_EXIT_GET_LIST_FILE_INFO = "*** Exit from method : getListFileInf()";
	String METHOD_ENTRY_GET_LIST_DIR_INFO = "*** Entry to method : getListDirInfo()";
	String METHOD_EXIT_GET_LIST_DIR_INFO = "*** Exit from method : getListDirInfo()";
	String METHOD_ENTRY_CHECK_ENV = "*** Entry to method : checkEnvironment()";
	String METHOD_EXIT_CHECK_ENV = "*** Exit from method : checkEnvironment()";
	String METHOD_ENTRY_REAL_PATH_FILE = "*** Entry to method : getRealFilePath()";
	String METHOD_EXIT_REAL_PATH_FILE = "*** Exit from method : getRealFilePath()";
	String METHOD_ENTRY_REAL_PATH_DIR = "*** Entry to method : getRealDirPath()";
	String METHOD_EXIT_REAL_PATH_DIR = "*** Exit from method : getRealDirPath()";	


}
