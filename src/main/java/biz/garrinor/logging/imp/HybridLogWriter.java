/*
 * Routes each log call either to the local slf4j/log4j stack or to a Fluentd server, chosen by the
 * tvlog.mode property, which defaults to local. writeLog first compares the message's rank with
 * the rank of the tvlog.level property, then dispatches. Level, mode and Fluentd settings are each
 * read once through ConfigurationManager and cached per instance, using an unsynchronized null
 * check followed by a synchronized load that repeats the check. Log4j setup happens once per
 * class: if no configuration file is found, console and rolling-file appenders are attached to the
 * root logger. A failed remote send is logged locally as a warning, followed by the original
 * message.
 */
package biz.garrinor.logging.imp;

import biz.garrinor.logging.core.AbstractLogWriter;
import biz.garrinor.logging.core.ConfigurationManager;
import biz.garrinor.logging.core.LogLevel;
import biz.garrinor.logging.core.MessageBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.helpers.OptionConverter;
import org.fluentd.logger.FluentLogger;
import org.slf4j.LoggerFactory;

public class HybridLogWriter extends AbstractLogWriter {
		
	private static final String ROOTTAG_KEY="tvlog.fluentd.rootTag";
	private static final String TAG_KEY="tvlog.fluentd.tag";
	private static final String HOST_KEY="tvlog.fluentd.host";
	private static final String PORT_KEY="tvlog.fluentd.port";
	private static final String MODE_KEY="tvlog.mode";
	private static final String LEVEL_KEY="tvlog.level";
	
	/**
	 * Holds the Fluentd root tag, event tag, host and port read together by loadRemoteInfo; the
	 * volatile field holding it is only assigned a fully built instance.
	 */
	private class AuxRemoteInformation {
		
		private String rootTag;
		private String tag;
		private String host;
		private int port;
		
		public AuxRemoteInformation(String rootTag,String tag,String host,int port) {
			this.rootTag=rootTag;
			this.tag=tag;
			this.host=host;
			this.port=port;
		}

		public String getRootTag() {
			return rootTag;
		}

		public String getTag() {
			return tag;
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}		
	}
	
	/**
	 * Reports failures of local logging through java.util.logging, outside the slf4j path that
	 * failed.
	 */
	private static final Logger LOGGER = Logger.getLogger(HybridLogWriter.class.getName());
	//LOCAL CONFIGS
	private Boolean local;
	//LEVEL
	private Integer indexLevel;
	//FOR REMOTE
	private volatile AuxRemoteInformation remoteInfo;
	
	/**
	 * Shared by all instances; it is set once log4j setup has been checked, whether or not
	 * defaults were installed.
	 */
	private static AtomicBoolean configurationLoaded=new AtomicBoolean(false);
	
    private static final String DEFAULT_CONFIGURATION_FILE = "log4j.properties";
    private static final String DEFAULT_XML_CONFIGURATION_FILE = "log4j.xml";
    private static final String DEFAULT_CONFIGURATION_KEY = "log4j.configuration";
    private static final String DEFAULT_INIT_OVERRIDE_KEY = "log4j.defaultInitOverride";

	/**
	 * Returns null when log4j.defaultInitOverride is set to anything but false; otherwise it tries
	 * the log4j.configuration system property as a URL or classpath resource, else log4j.xml and
	 * then log4j.properties from the classpath.
	 */
	private static URL getLog4jConfig() {

		URL url=null;
		String configurationOptionStr=null;
		String override = OptionConverter.getSystemProperty(DEFAULT_INIT_OVERRIDE_KEY, null);

		// Any override value other than false, in any letter case, skips the search and yields
		// null, which makes the caller install the defaults.
		if(override == null || "false".equalsIgnoreCase(override)) {
			configurationOptionStr = OptionConverter.getSystemProperty(DEFAULT_CONFIGURATION_KEY, null);
			if (configurationOptionStr == null) {
				url=Loader.getResource(DEFAULT_XML_CONFIGURATION_FILE);
				if(url==null) {
					url=Loader.getResource(DEFAULT_CONFIGURATION_FILE);
				}
			}
			else {
				//first try the configured value as a URL
				try {
					// A value like file:conf/log4j.xml parses as a URL; a bare name like
					// custom.properties throws MalformedURLException and is looked up on the
					// classpath instead.
					url=new URL(configurationOptionStr);
				} catch (MalformedURLException ex) {
					//Assume it is on classpath
					url=Loader.getResource(configurationOptionStr);
				}				
			}
		}
		return url;
	}

	/**
	 * Installs a console appender and a file appender rolling at 10MB with up to 100 backups, both
	 * accepting every level, on a root logger set to ALL, so filtering is left to writeLog.
	 */
	private static void loadDefaultConfiguration() {
		
		org.apache.log4j.Logger.getRootLogger().setLevel(Level.ALL);
		ConsoleAppender console = new ConsoleAppender();
	    //configure the appender
		console.setName("out");
	    console.setLayout(new PatternLayout("%d [%p|%c|%C{1}] %m%n"));
	    console.setThreshold(Level.ALL);
	    console.activateOptions();
	    org.apache.log4j.Logger.getRootLogger().addAppender(console);
	 
	    RollingFileAppender fa = new RollingFileAppender();
	    fa.setName("file");
	    fa.setAppend(true);
	    // The path is relative, so the file lands under a logs folder in the working directory.
	    fa.setFile("logs/logs.log");
	    fa.setMaxFileSize("10MB");
	    fa.setMaxBackupIndex(100);
	    fa.setLayout(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1}:%L - %m%n"));
	    fa.setThreshold(Level.ALL);
	    fa.activateOptions();
	    org.apache.log4j.Logger.getRootLogger().addAppender(fa);		
	}
	
	/**
	 * The repeated flag check means a thread that waited on the lock returns without adding a
	 * second pair of appenders.
	 */
	private synchronized static void loadSynchronizedConfig() {
		if(!configurationLoaded.get()) {
			//Look for a log4j configuration
			URL url = getLog4jConfig();
			//Set Default configuration
			if (url == null) {
				//No configuration was found, set up a default
				loadDefaultConfiguration();
			}
			// The flag is set whether or not a file was found; nothing here reads the found file.
			configurationLoaded.set(true);
		}
	}
	
	/**
	 * Fast path that skips the class lock once setup has run.
	 */
	private static void loadConfiguration() {
		if(!configurationLoaded.get()) {
			loadSynchronizedConfig();
		}
	}
	
	/**
	 * Reads tvlog.level (default INFO) in any letter case; a name outside the five levels makes
	 * valueOf throw IllegalArgumentException, which reaches the caller of writeLog.
	 */
	private synchronized void loadIndexLevel() {
		if(indexLevel==null) {
			String strLevel=ConfigurationManager.getProperty(LEVEL_KEY, LogLevel.INFO.name());
			strLevel=strLevel.toUpperCase();
			LogLevel level=LogLevel.valueOf(strLevel);
			// Example: debug becomes DEBUG and is stored as rank 40.
			indexLevel=getIndexLevel(level);
		}
	}
	
	/**
	 * Threshold rank from configuration; distinct from the inherited getIndexLevel(LogLevel)
	 * overload, which ranks a single message.
	 */
	private int getIndexLevel() {
		if(indexLevel==null) {
			loadIndexLevel();
		}
		return indexLevel.intValue();
	}
	
	private AuxRemoteInformation getRemoteInfo() {
		if(remoteInfo==null) {
			loadRemoteInfo();
		}
		return remoteInfo;
	}
	
	/**
	 * The defaults are root tag td, tag es, localhost and port 24224; a non-numeric port throws
	 * NumberFormatException, which logRemotelly catches, and since remoteInfo stays null the next
	 * remote call tries loading again.
	 */
	private synchronized void loadRemoteInfo() {
		if(remoteInfo==null) {
			String rootTag=ConfigurationManager.getProperty(ROOTTAG_KEY,"td");
			String tag=ConfigurationManager.getProperty(TAG_KEY, "es");
			String host=ConfigurationManager.getProperty(HOST_KEY,"localhost");
			String strPort=ConfigurationManager.getProperty(PORT_KEY, "24224");
			int port=Integer.parseInt(strPort);
			remoteInfo=new AuxRemoteInformation(rootTag,tag,host,port);
		}
	}
	
	private synchronized void loadLocalVar() {
		if(local==null) {
			String mode=ConfigurationManager.getProperty(MODE_KEY,"local");
			// Any mode other than local, in any letter case, selects remote logging.
			local="local".equalsIgnoreCase(mode);
		}
	}
	
	private boolean isLocal() {
		if(local==null) {
			loadLocalVar();
		}
		return local.booleanValue();
	}
	
	/**
	 * Ensures log4j setup, fetches the slf4j logger for the caller's class and dispatches on
	 * level; errors are reported through java.util.logging and not rethrown.
	 */
	private void logLocally(LogLevel level,Class clazz, String text) {
		try {
			loadConfiguration();
			org.slf4j.Logger logger=LoggerFactory.getLogger(clazz);
			if(level==LogLevel.DEBUG) {
				logger.debug(text);
			}
			else if(level==LogLevel.ERROR) {
				logger.error(text);
			}
			else if(level==LogLevel.INFO) {
				logger.info(text);				
			}
			else if(level==LogLevel.TRACE) {
				logger.trace(text);
			}
			else if(level==LogLevel.WARN) {
				logger.warn(text);
			}
		} catch (Exception ex) {
			LOGGER.log(java.util.logging.Level.WARNING, "can't log locally", ex);
		}
	}
	
	/**
	 * Sends a map holding LEVEL, CLASS and TEXT under the configured tag.
	 */
	private void logRemotelly(LogLevel level,Class clazz, String text) {
		try {
			AuxRemoteInformation remoteInfoTemp = getRemoteInfo();
			FluentLogger logger = FluentLogger.getLogger(remoteInfoTemp.getRootTag(), remoteInfoTemp.getHost(),remoteInfoTemp.getPort());
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("LEVEL",level.name());
			data.put("CLASS", clazz.getName());
			data.put("TEXT",text);
			// The timestamp is in whole seconds: 1234567 ms becomes 1234.
			logger.log(remoteInfoTemp.getTag(), data, new Date().getTime()/1000);
		}catch (Exception e) {
			// Fallback: a warning carrying the exception's stack trace is logged locally first,
			// then the original text with a star prefix at the caller's level.
			String message=new MessageBuilder().addMessage("Exception trying to write in remote...").addThrowable(e).getMessage();
			logLocally(LogLevel.WARN,HybridLogWriter.class,message);
			logLocally(level,clazz,"***** "+text);
		}
	}
	
	@Override
	public void writeLog(LogLevel level, Class clazz, String text) {
		
		// Example: threshold WARN (20) with an ERROR message (10) logs, while an INFO message (30)
		// is dropped before any mode or Fluentd settings are read.
		int configuredIndexLevel=getIndexLevel();
		// A null level is missing from the rank table, so CoreLoggingException is thrown here.
		int indexLevelLoc=getIndexLevel(level);
		
		if(shouldLog(configuredIndexLevel, indexLevelLoc)) {		
			if(isLocal()) {
				logLocally(level,clazz,text);	
			}
			else {
				logRemotelly(level,clazz,text);
			}
		}
	}
}
