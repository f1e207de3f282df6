/*
 * Finds the first piece of a command response that matches a caller-supplied regular expression.
 * process reads the Perl5 pattern and the response from the collector context, then stores the
 * result back under CTXT_REGEXP_MATCH. getCurrentRelease scans the text by trying the pattern at
 * the start and then after each whitespace run. One shared instance from getInstance holds the
 * compiler, matcher and input, so every call reuses that state.
 */
package com.ibm.jacx.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.Task;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Regular expression pattern matching task
 */
public class RegexTask implements Task {
	private static Logger log = Logger.getLogger(RegexTask.class);

	private static final String M_PROCESS = "process() - ";
	private static final String EMPTY = "";
	private static final String REGX_WSPACE = "\\s+";

	public static final String CTXT_REGEXP_PATTERN = "CTXT_REGEXP_PATTERN"; //$NON-NLS-1$
	public static final String CTXT_REGEXP_MATCH = "CTXT_REGEXP_MATCH"; //$NON-NLS-1$	

	private static RegexTask instance;
	
	/**
	 * Reused across scans; setInput swaps in the new text and resets its offset, and the scan
	 * position lives here between tries.
	 */
	private PatternMatcherInput input;
	private PatternMatcher matcher;
	private PatternCompiler compiler;
	/**
	 * Whitespace-run pattern used to step the scan to the next token; it is compiled once, in the
	 * constructor.
	 */
	private Pattern separator;
	
	private RegexTask() {
		super();
		input = new PatternMatcherInput(EMPTY);
		matcher = new Perl5Matcher();
		compiler = new Perl5Compiler();
		
		try {
			separator = compiler.compile(REGX_WSPACE);
		} catch (MalformedPatternException e) {
			if (log.isDebugEnabled()) {
				log.debug("CurrentReleaseTask() - " +e.getMessage());
			}
		}
	}
	
	/**
	 * @return the shared instance
	 */
	public static synchronized RegexTask getInstance() {
		if (instance == null) {
			instance = new RegexTask();
		}
		return instance;
	}

	
	/**
	 * Tries the pattern at the start of the text and after each whitespace run.
	 * 
	 * @param txt text to scan
	 * @param pattern pattern to match
	 * @return the first match, or null if none
	 */
	private String getCurrentRelease(String txt, Pattern pattern) {
		String release = null;

		input.setInput(txt);
		while (true) {
			// A prefix match at the current offset ends the scan. For example, with "Version 12.2"
			// and \d+\.\d+, offset 0 fails, contains moves past the space, and the next try
			// returns "12.2".
			if (matcher.matchesPrefix(input, pattern)) {
				MatchResult match = matcher.getMatch();
				release = match.toString();
				break;
			}

			// anything more to scan ?
			if (!matcher.contains(input, separator)) {
				break;
			}
		}
		return release;
	}

	public void process(Message message, CollectorContext context) {

		String regexp = (String)context.getAttribute(RegexTask.CTXT_REGEXP_PATTERN);	
		String input = (String)context.getAttribute("CTXT_CMD_RESPONSE");
		// A missing or blank response leaves CTXT_REGEXP_MATCH as it was.
		if (input != null && input.trim().length() > 0) {
			try {
				Pattern pattern = compiler.compile(regexp);
				String match = getCurrentRelease(input, pattern);
				// Set even when no match was found, so a null replaces any earlier value.
				context.setAttribute(CTXT_REGEXP_MATCH, match);
				if (log.isDebugEnabled()) {
					log.debug("process() - regex '"+regexp+"' matches: "+match);
				}
				
			} catch (MalformedPatternException e) {
				if (log.isDebugEnabled()) {
					log.debug("process() - failure compiling regex pattern '"+regexp+"': " +e.getMessage());
				}
			}
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("process() - no suitable 'show version' response received. Activity.CTXT_CURRENT_RELEASE is not set.");
			}
		}
	}

}
