package wst;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Class for handling the configuration file for the current environment 
 * (WSTDeployer.properties). 
 * <p>
 * After the first instance of this class is created, the static method 
 * getInstance() will return the same instance every time it's called. 
 *
 */
public class Constants {
	/**
	 * List of supported toolchain Gateways, each one has to be handled
	 * (and tested) explicitly
	 * 
	 */
	public enum SupportedToolchainGateways {Eclipse, EW, NetBeans, uVision4, uVision5, VS2008, VS13, VS15, GHS_Multi, winIDEA, TSK_VX, QtCreator};
	
	/**
	 * The private logger for this class.
	 */
	private Logger logger = Logger.getLogger("WSTDeployerLog");
	
	/**
	 * The only instance of this class.
	 */
	private static Constants theConstants;
	
	/**
	 * Number of configured destinations in WSTDeployer.properties.
	 */
	private int numberOfDestinations = 0;
	
	/**
	 * The name of the logfile without path.
	 */
	public static final String LOGFILE = "WSTDeployerLog.txt";
	/**
	 * Console message logfile name without path.
	 */
	public static final String CONSOLE_LOGFILE = "WSTDeployerMessages.txt";
	
	/**
	 * The name of the property file without path.
	 */
	private static final String PRPFILE = "WSTDeployer.properties";
	
	/**
	 * Key in the properties file for the configured toolchain gateway.
	 */
	public static final String PRP_PRJ_TOOLCHAIN_GATEWAY = "PrjToolchainGateway";
	/**
	 * Key for the default compiler options of the project.
	 */
    public static final String PRP_PRJ_DEFAULT_COMPILER_OPTIONS = "PrjDefaultCompilerOptions";
	/**
	 * Key for the default path prefix of the project.
	 */
    public static final String PRP_PRJ_DEFAULT_PATH_PREFIX = "PrjDefaultPathPrefix";
	/**
	 * The top (base) folder of the WST installation.
	 */
    public static final String PRP_DIR_WST_INSTALL_BASE = "DirWSTInstallBase";
	/**
	 * The environment name, e.g. MPC5646C_RD_DCAN, MPC5748G_DCM_MT2.
	 */
	public static final String PRP_DEPLOYENV_NAME = "DeployEnvName";
	
	/**
	 * The default implementation extension for IDE which require the file name extension.
	 */
	public static final String PRP_DEFAULT_IMPL_EXTENSION = "DefaultImplExtension";
	
	/**
	 * The default specification extension for IDE which require the file name extension.
	 */
	public static final String PRP_DEFAULT_SPEC_EXTENSION = "DefaultSpecExtension";

	/**
	 * The source folder, relative to the release.
	 */
	public static final String PRP_SRC_DIR_RELEASEREL = "SrcDirReleaserel";
	
	/**
	 * Exclude file used when the lib is used. 
	 */
	public static final String PRP_RXF_EXCLUDE_FILE_LIB_RELEASEREL = "RxfExcludeFileLibReleaserel";
	
	/**
	 * Exclude file used when the lib is not used. 
	 */
	public static final String PRP_RXF_EXCLUDE_FILE_NO_LIB_RELEASEREL = "RxfExcludeFileNoLibReleaserel";

	/**
	 * List of files to exclude according to their file name, excluding the path, and excluding the file name suffix.
	 */
	public static final String PRP_RXF_EXCLUDE_BY_FILENAME_ONLY = "RxfExcludeByFilenameOnly";
	
	/**
	 * Key for the model overrides by file name.
	 */
	public static final String PRP_MODEL_OVERRIDES_BY_FILENAME = "ModelOverridesByFilename";

	/**
	 * The file path of the text file listing additional source files.
	 */
	public static final String PRP_ADDITIONAL_SOURCES_FILE_RELEASEREL = "AdditionalSourcesFileReleaserel";

	/**
	 * Lib is used as default.
	 */
	public static final String PRP_RXF_USE_LIB_AS_DEFAULT = "RxfUseLibAsDefault";
	
	/**
	 * Comment that is displayed behind the project path, saying that it will be saved to the IDE project file.
	 */
	public static final String PRP_PRJ_FILE_DESCRIPTION = "PrjFileDescriptionText";
	
	/**
	 * The title of the destination IDE project.
	 */
	public static final String PRP_PRJ_FILE_TITLE = "PrjFileTitle";
	
	/**
	 * The title of the fatal error message dialog.
	 */
	public static final String PRP_MSG_FATAL_ERROR_TITLE = "MsgFatalErrorTitle";
	
	/**
	 * A title for the deployer configuration dialog that will be appended behind the current project name.
	 */
	public static final String PRP_MSG_CFG_TITLE_AFTER_PRJ = "MsgCfgTitleAfterPrj";
	
	/**
	 * Application icon to display in titlebars of dialogs which are shown by the WST deployer.
	 */
	public static final String PRP_CFG_ICON_FILE = "CfgIconFile";
	
	/**
	 * Label to show on the cancel button of deployer configuration and selection dialog.
	 */
	public static final String PRP_MSG_CANCEL_BUTTON = "MsgCancelButton";
	
	/**
	 * Label to show on the save button of deployer selection dialog.
	 */
	public static final String PRP_MSG_SAVE_BUTTON = "MsgSaveButton";
	
	/**
	 * The message displayed while files are being copied to IDE directories.
	 */
	public static final String PRP_MSG_DEPLOYING_FILES = "MsgDeployingFiles";
	
	/**
	 * The default project deployment folder inside the WSTDeployer subfolder of the IDE project path.
	 * 
	 * This folder is used when the option 'Customize paths' in the Deployer
	 * configuration dialog is not checked. 
	 */
	public static final String PRP_PRJ_DEPLOY_FOLDER = "PrjDeployFolder";
	
	/**
	 * Part of the property name for the name of the destination.
	 */
	public static final String PRP_DEST_NAME = "Name";
	
	/**
	 * Part of the property name for the destination label.
	 */
	public static final String PRP_DEST_LABEL = "Label";

	/**
	 * Part of the property name for the destination subfolder (below the base IDE project path).
	 */
	public static final String PRP_DEST_SUBFOLDER = "Subfolder";
	
	/**
	 * Start path for the IDE directory selection dialog.
	 */
	public static final String PRP_CFG_DIALOG_BROWSE_START_PATH = "CfgDialogBrowseStartPath";
	
	/**
	 * Height of the deployer configuration dialog without additional components.
	 */
	public static final String PRP_CFG_DIALOG_BASIC_HEIGHT = "CfgDialogBasicHeight";
	
	/**
	 * Width of the deployer configuration dialog.
	 */
	public static final String PRP_CFG_DIALOG_WIDTH = "CfgDialogWidth";
	
	/**
	 * Height addition for the deployer configuration dialog when it has to show all its components.
	 */
	public static final String PRP_CFG_DIALOG_ADD_HEIGHT = "CfgDialogAddHeight";

	/**
	 * With of the labels in WSTCfg dialog.
	 */
	public static final String PRP_CFG_DIALOG_LABEL_WIDTH = "CfgDialogLabelWidth";

	/**
	 * Description of the lib option in the deployer configuration dialog.
	 */
	public static final String PRP_CFG_DIALOG_LIB_DESCRIPTION = "CfgDialogLibDescription";

	/**
	 * The file name extension of the expected workspace file.
	 * 
	 * If set to "", the check is skipped.
	 */
	public static final String PRP_PRJ_EXPECTED_WORKSPACE_FILE_EXTENSION = "PrjExpectedWorkspaceFileExtension";

	/**
	 * Flag to set if redundant source files shall be removed from the project.
	 */
	public static final String PRP_PRJ_REMOVE_REDUNDANT_SOURCE_FILES = "PrjRemoveRedundantSourceFiles";
	
	/**
	 * Flag to set if the pkg file subfolders shall be created as groups in the project.
	 */
	public static final String PRP_PRJ_PKG_SUBFOLDERS_AS_GROUPS = "PrjPkgSubfoldersAsGroups";
	
	/**
	 * Flag to set if the rxf file subfolders shall be created as groups in the project.
	 */
	public static final String PRP_PRJ_RXF_SUBFOLDERS_AS_GROUPS = "PrjRxfSubfoldersAsGroups";
	
	/**
	 * Flag to set that files shall be sorted before added to the project (workspace) file.
	 */
	public static final String PRP_PRJ_SORT_FILES = "PrjSortFiles";
	
	/**
	 * Flag to set that groups shall be sorted before added to the project (workspace) file.
	 */
	public static final String PRP_PRJ_SORT_GROUPS = "PrjSortGroups";
	
	/**
	 * Flag to set if a backup of the project file shall be made automatically.
	 */
	public static final String PRP_PRJ_AUTO_BACKUP = "PrjAutoBackup";
	
	/**
	 * The file name extension of the expected file.
	 * 
	 * If set to "", the check is skipped.
	 */
	public static final String PRP_PRJ_EXPECTED_FILE_EXTENSION = "PrjExpectedFileExtension";
	
	/**
	 * Flag to set if preference keys shall use full paths (long format),
	 * or short format (names of project, component, configuration only).
	 */
	public static final String PRP_FULL_PATH_KEYS = "FullPathKeys";

	/**
	 * Getter for the only Contants object.
	 * @return A reference to the only Constants object.
	 */
	public static Constants getInstance() {

		// The first call reads the properties file and every later call returns that same object,
		// so changes to the file are not seen until the program is restarted.
		if(theConstants == null)
			theConstants = new Constants();
		
		return theConstants;
	}	
	
	/**
	 * Private constructor of the class.
	 * (Called only by the static getInstance method.)
	 */
	private Constants() {
		logger.debug("Reading " + PRPFILE);
    	  
		properties = new Properties();
		try {
			// The relative file name resolves against the process working directory, so the
			// deployer must be started from the folder that holds WSTDeployer.properties.
			FileInputStream in = new FileInputStream(PRPFILE);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
	    	
		} catch (Exception e) {
			WSTDeployer.fatal("Could not open properties file \"" + PRPFILE + "\". Exiting. ", e,
					null);
		}
		
		// Determine the number of configured destinations
		for(int i=0; properties.getProperty("Dest" + i + PRP_DEST_LABEL) != null; i++) {
			// Counting stops at the first missing Dest<n>Label, so destinations must be numbered
			// from 0 without gaps: Dest0Label, Dest1Label and Dest3Label give a count of 2.
			numberOfDestinations++;
		}
		logger.debug("Number of configured destinations in " + PRPFILE + ": " + numberOfDestinations);
	}
	
	/**
	 * Private property holding all key-value pairs of the property file.
	 */
	private Properties properties;
	
	/**
	 * Getter for a property.
	 * @param prpName Property key to read the associated value from the property file for.
	 * @return Value of the property, or null if it is not found.
	 */
	public String get(String prpName) {
		String value = properties.getProperty(prpName);
		
		// Macro expansion runs before the null check. For a missing key it receives null, logs a
		// warning and returns null, so both a warning and the error below are logged.
		value = replaceEnvironmentVariableMacros(value, "WSTDeployer Property " + prpName);
		
		if(value == null) {
			logger.error("Could not read property " + prpName);
		}
		
		return value;
	}
	
	/**
	 * Getter for a boolean property.
	 * @param prpName Property key to read the associated value from the property file for.
	 * @return Value of the property, or false if it is not found.
	 */
	public boolean getBool(String prpName) {
		String valueStr = properties.getProperty(prpName);
		
		valueStr = replaceEnvironmentVariableMacros(valueStr, "WSTDeployer Boolean Property " + prpName);
		
		boolean retVal = false;
		
		if(valueStr == null) {
			logger.error("Could not read boolean property " + prpName);
		}
		
		try {
			// For a missing key valueStr is null and trim() throws; the catch logs it and false is
			// returned. Any value other than "true" in some letter case, after trimming, also
			// yields false.
			retVal = Boolean.parseBoolean(valueStr.trim());
		} catch(Exception e) {
			logger.error("Could not convert property " + prpName + " from file " + PRPFILE + 
					" with the value " + valueStr + " to Boolean.", e);
		}

		return retVal;
	}
	
	/**
	 * Getter for an integer property.
	 * @param prpName Property key to read the associated value from the property file for.
	 * @return Value of the property, or -1 if it is not found or not an integer.
	 */
	public int getInt(String prpName) {
		String value = properties.getProperty(prpName);
		
		value = replaceEnvironmentVariableMacros(value, "WSTDeployer Integer Property " + prpName);
		
		if(value == null) {
			logger.error("Could not read property " + prpName);
		}
		
		int valueInt = -1;
		try {
			// Integer.parseInt(null) throws NumberFormatException, so a missing key also ends as
			// -1; a configured value of -1 cannot be told apart from a failure.
			valueInt = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			logger.error("Could not convert property " + prpName + " from file " + PRPFILE + 
					" with the value " + value + " to an Integer.", e);
			valueInt = -1;
		}
		
		return valueInt;
	}

	public int getNumberOfDestinations() {
		return this.numberOfDestinations;
	}
	
	public String getDest(String key, int destNumber) {
		// An out-of-range number is only logged. The read below still happens, so the caller gets
		// whatever Dest<n><key> holds, usually null.
		if(destNumber < 0 || destNumber >= numberOfDestinations) {
			logger.error("Destination number " + destNumber + " out of range.");
		}
		
		// Keys are built as "Dest" + number + suffix; for example key "Subfolder" with number 2
		// reads "Dest2Subfolder", with the same macro expansion as get().
		String result = get("Dest" + destNumber + key);
		
		logger.trace("Reading destination \"s" + key + "\" number " + destNumber + ": \"" + result + "\"");
		return result;
	}
	
	/**
	 * Method that replaces @ENV:<environment variable name>@ references in a value taken from a WST Deployer property file.
	 * @param originalValue Value that may contain macros.
	 * @param locationName Description of the value's origin, used for logging.
	 * @return The value with the macros replaced.
	 */
	public String replaceEnvironmentVariableMacros(String originalValue, String locationName) {
		// Example: "@ENV:HOME@/bin" with HOME set to "/home/u" becomes "/home/u/bin". Any failure
		// is only logged and the value built so far is returned; a null input returns null.
		String replacedValue = originalValue;
				
		try {
			final String macroStart = "@ENV:";
			int macroStartPos = originalValue.indexOf(macroStart);
			int macroEndPos = -1;
			
			while(macroStartPos >= 0) {
				// The search for the closing '@' starts after the opening one, and "ENV:" contains
				// no '@', so the first '@' found ends the name. With no closing '@' the index is
				// -1 and that occurrence stays as written.
				macroEndPos = originalValue.indexOf('@', macroStartPos + 1);
				
				if(macroEndPos > macroStartPos) {
					String envName = originalValue.substring(macroStartPos + macroStart.length(), macroEndPos);
					String envValue = System.getenv(envName);
					
					// Positions come from originalValue while the replacement is applied to
					// replacedValue. String.replace swaps every occurrence of the same macro at
					// once, so repeats are harmless. For an unset variable envValue is null,
					// replace throws, and the catch ends expansion of any remaining macros.
					replacedValue = replacedValue.replace(macroStart + envName + '@', envValue);
					
					logger.trace("Replaced environment variable " + envName + " macro by " + envValue + 
							     " in " + locationName);
				}
				
				// Stepping one past the current start still finds a following "@ENV:" even when it
				// comes directly after this one.
				macroStartPos = originalValue.indexOf(macroStart, macroStartPos + 1);
			}
			
		} catch (Exception e) {
			logger.warn("Could not replace environment variable macro(s) in " + locationName + ". (" + e.toString() + ")");
		}
		
		return replacedValue;
	}
}
