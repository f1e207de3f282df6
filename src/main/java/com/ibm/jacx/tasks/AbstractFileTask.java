package com.ibm.jacx.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/**
 * Abstract class that supports file operations.
 */
public abstract class AbstractFileTask extends AbstractTask {
	/**
	 * log
	 */
	private static Logger log = Logger.getLogger(AbstractFileTask.class);
	
	private static final String M_FIND_ALL = "find() - ";
	
	private static final String EMPTY = "";
	private static final String HASH = "#";
	
	/**
	 * Creates a new instance.
	 */
	public AbstractFileTask() {
		super();
	}
	
	/**
	 * Finds files that begin with a specified <i>prefix</i> 
	 * and that end with a specified <i>suffix</i>;
	 * returns the results in a list.
	 * @param absoluteDirPath
	 * @param prefix
	 * @param suffix
	 * @return List
	 */
	protected List find(String absoluteDirPath, String prefix, String suffix) {
		// Not recursive and regular files only. Prefix and suffix are case-sensitive, and a null
		// prefix or suffix accepts any name. A missing path or a non-directory gives an empty
		// ArrayList. Otherwise the result is a fixed-size list, so callers cannot add to or remove
		// from it.
		File f = new File(absoluteDirPath);
		if (f.exists() && f.isDirectory()) {
			class PrefixAndSuffixFilter implements FileFilter {
				private String prefix = null;
				private String suffix = null;
				PrefixAndSuffixFilter(String prefix, String suffix) {
					this.prefix = prefix == null ? EMPTY : prefix;
					this.suffix = suffix == null ? EMPTY : suffix;
				}
				public boolean accept(File pathname) {
					if (pathname.isFile() && pathname.getName().startsWith(prefix)
						&& pathname.getName().endsWith(suffix)) {
						return true;
					}
					return false;
				}
				
			};
			return Arrays.asList(f.listFiles(new PrefixAndSuffixFilter(prefix, suffix)));
		} else {
			return new ArrayList();
		}
	}
	
	/**
	 * @param absoluteDirPath
	 * @param mark
	 * @param prefix
	 * @param suffix
	 * @return List 
	 */
	protected List findMarkedFile(String absoluteDirPath, String mark, String prefix, String suffix) {
		// A name matches if it starts with prefix (case-sensitive), contains mark anywhere, and
		// ends with suffix ignoring case. For example, mark "db", prefix "x", suffix ".LOG"
		// accepts "x_db.log".
		File f = new File(absoluteDirPath);
		if (f.exists() && f.isDirectory()) {
			class PrefixAndSuffixIgnoreCaseFilter implements FileFilter {
				private String prefix = null;
				private String suffix = null;
				private String mark = null;
				PrefixAndSuffixIgnoreCaseFilter(String mark, String prefix, String suffix) {
					this.prefix = prefix == null ? EMPTY : prefix;
					this.suffix = suffix == null ? EMPTY : suffix;
					this.mark = mark == null ? EMPTY : mark;
				}
				public boolean accept(File pathname) {
					String name = pathname.getName();
					if (pathname.isFile() 
						&& name.startsWith(prefix) 
						&& name.indexOf(mark) > -1
						&& name.length() >= this.suffix.length()) {
						return this.suffix.equalsIgnoreCase(
									name.substring(name.length()-this.suffix.length(), name.length()));
					}
					return false;
				}
			};
			return Arrays.asList(f.listFiles(new PrefixAndSuffixIgnoreCaseFilter(mark, prefix, suffix)));
		} else {
			return new ArrayList();
		}
	}
	
	/**
	 *  Finds all files recursively and returns the results in a list.
	 *  @param absolutePath
	 *  @param prefix
	 *  @param suffix 
	 *  @return List
	 */
	protected List findAll(String absolutePath, String prefix, String suffix) {
		class PrefixAndSuffixFilter implements FileFilter {
			private String prefix = null;
			private String suffix = null;
			PrefixAndSuffixFilter(String prefix, String suffix) {
				this.prefix = prefix == null ? EMPTY : prefix;
				this.suffix = suffix == null ? EMPTY : suffix;
			}
			public boolean accept(File pathname) {
				if (pathname.isDirectory()
					|| (pathname.getName().startsWith(prefix)
						&& pathname.getName().endsWith(suffix))) {
					return true;				
				}
				return false;
			}
		}; 
		return findAll(absolutePath, new PrefixAndSuffixFilter(prefix, suffix), new ArrayList());
	}
	
	/**
	 * Finds a file recursively.
	 * @param absolutePath
	 * @param fileFilter
	 * @param files
	 * @return List
	 */
	private List findAll(String absolutePath, FileFilter fileFilter, List files) {
		try {
			File path = new File(absolutePath);
			File file = null;
			if (!path.exists()) {
				if (log.isDebugEnabled()) {
					log.debug(M_FIND_ALL + "'" + path.getAbsolutePath() + "' does not exist");
				}
				return new ArrayList();
			}
			List list = Arrays.asList(path.listFiles(fileFilter));
			ListIterator iterator = list.listIterator();
			while (iterator.hasNext()) {
				file = (File)iterator.next();
				if (file.isDirectory()) {
					files = findAll(file.getAbsolutePath(), fileFilter, files);
				} else {
					files.add(file);
				}
			}
		} catch (SecurityException e) {
			if (log.isDebugEnabled()) {
				log.debug("find() - omitting recursion for " + absolutePath);
			}
			log.warn(e);
		}
		return files;
	}
	
	/**
	 * Reads a file; optionally strips comments.
	 * 
	 * @param fileName
	 * @param ignoreComments: strip lines that start with 
	 * 						a hash character ('#')
	 * 
	 * @return Iterator with entries each corresponding to
	 * 									a line of the file specified 
	 * 									by <i>fileName</i>
	 * @throws IOException if file <i>fileName</i> does not 
	 * 						exists or cannot be read.
	 */
	protected Iterator readFile(String fileName, boolean ignoreComments) throws IOException {
		// Loads the whole file into memory. With ignoreComments, only lines whose first character
		// is '#' are skipped, so an indented "#" line is kept. Errors while closing the reader are
		// ignored.
		File file = new File(fileName);
		if (!file.exists() || !file.canRead()) {
			throw new IOException("Error reading file '"
							+ fileName
							+ "' does not exists or is not readable.");
		}
		BufferedReader in = null;
		String s = null;
		ArrayList list = new ArrayList();
		try {
			in = new BufferedReader(new FileReader(fileName));
			while ((s = in.readLine()) != null) {
				if (ignoreComments && s.startsWith(HASH)) {
					continue;
				}
				list.add(s);
			}
			return list.iterator();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Throwable ignore) {
				// ignore
			}
		}
		
	}
}
