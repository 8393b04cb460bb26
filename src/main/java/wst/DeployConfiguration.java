package wst;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * Class holding the currently set configuration
 * during project configuration in the deployer
 * configurator.
 */
public class DeployConfiguration {
	
	/**
	 * The handler of constant data and preference settings.
	 */
	private Constants constant = Constants.getInstance();
	
	/**
	 * The private logger for this class.
	 */
	private Logger logger = Logger.getLogger("WSTDeployerLog");
	
	/**
	 * Preferences node where the settings of the current
	 * environment, project, component and configuration are stored.
	 */
	private Preferences prf;
	
	/**
	 * The current user name.
	 */
	private String currentUser = "DefaultUser";
	
	/**
	 * Environment name for the last project configured in the deployer 
	 * configurator.
	 */
	private String environmentName = "DefaultEnvironment";
	
	/**
	 * Project name for the last project configured in the deployer 
	 * configurator.
	 */
	private String projectName = "CurrentProject";
	
	/**
	 * Title of the current destination IDE project, set in the constructor
	 * from the property PrjFileTitle.
	 */
	private String ideProjName = "IDE Project";
	
	/**
	 * Component name for the last project configured in the deployer 
	 * configurator.
	 */
	private String componentName = "DefaultComponent";
	
	/**
	 * Configuration name for the last project configured in the deployer 
	 * configurator.
	 */
	private String configurationName = "DefaultConfiguration";
	
	/**
	 * Setter for componentName.
	 * @param componentName
	 */
	public void setComponentName(String componentName) {
		this.componentName = componentName;
		// Re-selects the preferences node, so later get and set calls address the node of the new
		// component; values put before this call stay on the previous node.
		updateNamesForPrefs();
	}
	
	/**
	 * List of files to deploy, read from a text file relative to sourceFolder.
	 */
	private List<File> deployFileList = null;
	
	/**
	 * The last selected source folder (from generator source selection dialog).
	 */
	private String sourceFolder = ".";
	/**
	 * Relative paths below the destination project path.
	 */
	public LinkedList<String> relPaths = new LinkedList<String>();
	/**
	 * Tool project file, or "".
	 */
	public String toolProject = "";
	/**
	 * Description to display text for the destination project in the deployer selection dialog.
	 */
	public String destProjDescr = "";
	/**
	 * Path separation character of the OS we are running on. Unix based
	 * OS (Linux, Mac OS) use '/', Windows OS use '\'.
	 */
	public String sepChar = "\\";
	/**
	 * Key to store whether customized paths are used.
	 */
	public static final String CUSTOMIZED_PATHS = "CustomizedPaths";
	/**
	 * Prefix of the keys for customized paths (CustomPath{0..n}).
	 */
	public static final String CUSTOM_PATH = "CustomPath";
	/**
	 * Key for the destination project path.
	 */
	public static final String DEST_PROJ_PATH = "destProjPath";
	
	/**
	 * Key of the flag to use lib or no lib.
	 */
	public static final String LIB_IS_USED = "LibIsUsed";
	
	/**
	 * Root path used to absolutize relative destination paths.
	 */
	private File sourceRootPath = new File(""); 

		
	/**
	 * Constructor for deployment configuration. The configuration
	 * basically acts as a container for the configurations made during
	 * deployment.
	 */
	public DeployConfiguration() {
		// Get project file title for deployment target project
		ideProjName = constant.get(Constants.PRP_PRJ_FILE_TITLE);
		// Get the environment name (e.g. "MPC5748G_DCM")
		environmentName = constant.get(Constants.PRP_DEPLOYENV_NAME);
		// For the Java base preference store, environmentName must be 80 chars or shorter (in updateNamesForPrefs())
		
		updateNamesForPrefs();
	} // End of constructor
	
	/**
	 * Limits the names to 80 chars and selects the matching preferences node.
	 */
	private void updateNamesForPrefs() {
		// For the Java base preference store, environmentName must be 80 chars or shorter
		if(environmentName.length() > Preferences.MAX_NAME_LENGTH) {
			// Keeps the last 80 characters, the Preferences limit for node names; a 100-character
			// name keeps characters 20 to 99.
			environmentName = environmentName.substring(environmentName.length() - Preferences.MAX_NAME_LENGTH);
		}
		// For the Java base preference store, projectName must be 80 chars or shorter
		if(projectName.length() > Preferences.MAX_NAME_LENGTH) {
			projectName = projectName.substring(projectName.length() - Preferences.MAX_NAME_LENGTH);
		}
		// For the Java base preference store, componentName must be 80 chars or shorter
		if(componentName.length() > Preferences.MAX_NAME_LENGTH) {
			componentName = componentName.substring(componentName.length() - Preferences.MAX_NAME_LENGTH);
		}
		// For the Java base preference store, configurationName must be 80 chars or shorter
		if(configurationName.length() > Preferences.MAX_NAME_LENGTH) {
			configurationName = configurationName.substring(configurationName.length() - Preferences.MAX_NAME_LENGTH);
		}
		// The node path below uses lowercased names, so names that differ only in case share
		// stored settings. A long-format projectName containing '/' creates one nested node per
		// segment.
		currentUser = System.getProperty("user.name");
		sepChar = System.getProperty("file.separator");
		// Select the preferences node for environment, project, component and configuration
		prf = Preferences.userNodeForPackage(getClass()).node(environmentName.toLowerCase()).node(projectName.toLowerCase())
							.node(componentName.toLowerCase()).node(configurationName.toLowerCase());	
	} // end of updateNamesForPrefs
	
	/**
	 * Setter for source root path. 
	 * @param path Source root path.
	 */
	public void setSourceRootPath(File path) {
		sourceRootPath = path;
	}
		
	/**
	 * Getter for preference items.
	 * @param key Preference key
	 * @return The preference key's stored value, or "" if not set.
	 */
	public String get(String key) {
		// An unset key yields "", never null. Only destProjPath is absolutized; all other keys
		// come back as stored.
		String retVal = prf.get(key, "");
		
		// Absolutize relative destination path ".\<folder path>" to sourceRootPath
		if(key.equals(DEST_PROJ_PATH)) {
			retVal = getAbsolutePath(retVal);
		}
		
		return retVal;
	} // end of method get
	
	/**
	 * Absolutize relative destination path ".\<folder path>", or accept absolute path.
	 * @param path The destination project path to interpret (may be a relative path in the format .\<project path>, which is absolutized to sourceRootPath)
	 * @return	Argument if it is an absolute path, or absolute version of a relative path
	 */
	public String getAbsolutePath(String path) {
		String absolutePath = path;

		// Absolutize relative destination path ".\<folder path>" to sourceRootPath
		if(sourceRootPath.getPath().length() > 0) {
			if(path.startsWith(".\\")) {
				try {
					// Dropping only the leading '.' keeps the backslash. For example, root
					// "C:\src" and ".\ide\prj" give "C:\src\ide\prj", which is then canonicalized.
					absolutePath = new File(sourceRootPath.getAbsolutePath() + path.substring(1)).getCanonicalPath();
					
					logger.debug("No absolute destination destination IDE project path was entered in the Deployer config dialog. "
							+ "Interpreting relative destination IDE project path \"" + sourceRootPath.getAbsolutePath() + "**" +
							path.substring(1) + "\" as \"" +  absolutePath	+ "\"" );
					
				} catch (IOException e) {
					WSTDeployer.fatal("Found relative destination path, but an error occurred when trying to find it's canonical path.", 
							e, null, false);
				}
			}
		}
		return absolutePath;
	}
	
	/**
	 * Setter for preference items.
	 * @param key Preference key
	 * @param value Value to store. It remains internal until flush() is called
	 * by the save() method.
	 */
	public void set(String key, String value) {
		// Preferences expects the key to be max 80 chars
		if( key.length()>Preferences.MAX_KEY_LENGTH) {
			// Keeps the last 80 characters, the Preferences limit for key length.
			key = key.substring(key.length()-Preferences.MAX_KEY_LENGTH);
		}
		// The value stays in the node until save() flushes it.
		prf.put(key, value);
	}
	
	/**
	 * Shows the deployer configuration dialog for the current
	 * project and waits until it is closed.
	 */
	public void configure() {
		DeployConfigurationDialog dcd = 
			new DeployConfigurationDialog(getProjectDisplayName() + 
					                      " - " + constant.get(Constants.PRP_MSG_CFG_TITLE_AFTER_PRJ), this);
		dcd.setVisible(true);
		
		// Polls every 200 ms until the dialog hides itself, so configure() blocks its caller until
		// the dialog is closed.
		while(dcd.isVisible()) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				// Nothing to do, busy waiting loop.
			}
		}		
	} // end of method configure	

	/**
	 * Setter for destProjPath, switching off customized paths.
	 * @param destProjPath Destination project path
	 */
	public void configure(String destProjPath) {
		set(DEST_PROJ_PATH, destProjPath);
		set(CUSTOMIZED_PATHS, Boolean.toString(false)); // Use automatically derived paths for specification, implementation and deployment
	}
	
	/**
	 * Method to flush deploy configuration to 
	 * Java preference store.
	 * @return true on success
	 */
	public boolean save() {
		
		try {
			// Only a BackingStoreException is turned into false.
			prf.flush();
			
		} catch (BackingStoreException e) {
			logger.error("Could not store preferences. ", e);
			return false;
		}
			
		return true;
	}
	
	/**
	 * Getter for ideProjName (title of current destination project).
	 * @return Returns the ideProjName.
	 */
	public String getCurrentDestProjTitle() {
		return ideProjName;
	}

	/**
	 * Getter for currentUser.
	 * @return Returns the currentUser.
	 */
	public String getCurrentUser() {
		return currentUser;
	}
	
	/**
	 * Getter for projectName.
	 * @return Returns the projectName.
	 */
	public String getCurrentProject() {
		return projectName;
	}
	
	/**
	 * Getter for projectName to display, cutting off all folders down to the last one. Used for the deployer
	 * config dialog title only.
	 * <p>
	 * @return Returns the last element of projectName.
	 */
	private String getProjectDisplayName() {
		String displayName = projectName;
		
		int displayNameStart = displayName.lastIndexOf('/')+1; // lastSeparatorIndex is here not set to -1 if there is no '/', but 0,
		                                                               // which is exactly what we want to cut off nothing at the beginning
		if(displayNameStart > 1) {
			// For example "c:/ws/proj" gives "proj". A single leading '/' (start 1) is kept as is.
			// The '/' matches the separator used by the long-format projectName.
			displayName = displayName.substring(displayNameStart);
		}
		return displayName;
	}

	/**
	 * Getter for componentName.
	 * @return Returns the componentName.
	 */
	public String getCurrentComponent() {
		return componentName;
	}

	/**
	 * Getter for environmentName.
	 * @return Returns the environmentName.
	 */
	public String getCurrentEnvironment() {
		return environmentName;
	}

	/**
	 * Returns the path of the requested folder either below the
	 * destination project path or as customized path (depending on the flag).
	 * @param pathNumber Number (index) of the requested path.
	 * @return The requested path.
	 */
	public String getPath(int pathNumber) {
		// Customized paths are read from key CustomPath<n>; otherwise relPaths.get throws
		// IndexOutOfBoundsException when pathNumber has no entry.
		if(customizedPaths())
			return get(CUSTOM_PATH + pathNumber);
		else
			return get(DEST_PROJ_PATH) + sepChar + relPaths.get(pathNumber);
	}	
	
	/**
	 * Flag if customized paths or the standard project tree are
	 * used.
	 * @return true = customized paths
	 */
	public boolean customizedPaths() {
		String flag = get(CUSTOMIZED_PATHS);
		// An unset key gives "", which parses as false, so the standard project tree is the
		// default.
		return Boolean.parseBoolean(flag);
	}
	
	/**
	 * Add a relative path to the relPaths list.
	 * @param relPath Path entry to add at the list tail.
	 */	
	public void addRelPath(String  relPath) {
		relPaths.addLast(relPath);
	}
	
	/**
	 * Set a relative path in the relPaths list.
	 * @param index Index of the entry to set.
	 * @param relPath Path to set.
	 */	
	public void setRelPath(int index, String  relPath) {
		relPaths.set(index, relPath);
	}
	
	/**
	 * Getter for a relative path from the relPaths list.
	 * @param pathNumber Index number of the requested entry.
	 * @return The requested String entry. 
	 */
	public String getRelPath(int pathNumber) { 
		return relPaths.get(pathNumber); 
	}
	
	/**
	 * Returns if Lib is used.
	 * @return <b>true</b> if lib in use <b>false</b> otherwise
	 */
	public boolean isLibUsed() {
		// Falls back to the RxfUseLibAsDefault property only while this node holds no stored
		// value; a missing property parses as false.
		boolean libIsUsed = prf.getBoolean(LIB_IS_USED, Boolean.parseBoolean(constant.get(Constants.PRP_RXF_USE_LIB_AS_DEFAULT)));
		return libIsUsed;
	}
	
	/**
	 * Sets LibIsUsed flag.
	 * @param libIsUsed <b>true</b> if lib in use <b>false</b> otherwise.
	 */
	public void setLibIsUsed(boolean libIsUsed) {
		prf.putBoolean(LIB_IS_USED, libIsUsed);
	}
	
	/**
	 * Returns the right exclude file depending
	 * on "use lib" option.
	 * @return Exclude file according to lib use option. 
	 */
	public String getExcludeFile() {
		String exclFile = constant.get(Constants.PRP_RXF_EXCLUDE_FILE_NO_LIB_RELEASEREL);
		
		if(isLibUsed()) { 
			exclFile = constant.get(Constants.PRP_RXF_EXCLUDE_FILE_LIB_RELEASEREL); 
		}
		return exclFile;
	} // end of method getExcludeFile
	
	/**
	 * Getter for sourceFolder.
	 * @return The sourceFolder.
	 */
	public String getSourceFolder() {
		return sourceFolder;
	}
	
	/**
	 * Setter for sourceFolder.
	 * @param value The sourceFolder to set.
	 */
	public void setSourceFolder(String value) {
	
		sourceFolder = value;
		// This also re-derives the configuration, component and project names and thereby switches
		// the preferences node.
		extractInfoFromSourcePath(sourceFolder, false);
	} // end of method setSourceFolder
	
	/**
	 * Setter for modelFolder.
	 * @param value The modelFolder to set.
	 */
	public void setModelFolder(String value) {
		
		extractInfoFromSourcePath(value, true);
	} // end of method setModelFolder
	
	/**
	 * Extract Component, configuration, Project names from the last elements of the argument folder name.
	 * 
	 * @param sourcePath Source or model folder path.
	 * @param isJustModelPath true when modelFolder is specified, it will be tried to update only the project name. 
	 */
	private void extractInfoFromSourcePath(String sourcePath, boolean isJustModelPath) {
		
		// A path of 0 or 1 characters changes no name, but the node is still re-selected below.
		if(sourcePath.length() > 1) {
										
			if(sourcePath.endsWith(File.separator)) {
				// Only one trailing separator is removed.
				sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
			}
			
			// 1. from the last folder name component
			// sourcePath.length()-1 must be used instead of MAX_VALUE here to skip a last File.separator, if present
			int configurationNameStart = 1 + sourcePath.lastIndexOf(File.separatorChar, sourcePath.length() - 1);
			
			// Requires a separator at index 1 or later. A path with no separator, or with its only
			// one at index 0, leaves every name unchanged. With "\" as separator,
			// "C:\ws\Proj\Comp\Cfg" gives configuration "Cfg", component "Comp", and project
			// "Proj" in short format or "C:/ws/Proj" in long format.
			if(configurationNameStart > 1) {

				if(isJustModelPath) { 							
					// Set just the projectName, knowing that we are using a Model folder.
					projectName = sourcePath.substring(configurationNameStart, sourcePath.length());
				} else {
					// The last folder name is the configuration name
					configurationName = sourcePath.substring(configurationNameStart, sourcePath.length());
					
					// 2. from the previous folder name component the component name
					int componentNameStart = 1 + sourcePath.lastIndexOf(File.separatorChar, configurationNameStart - 2);
					
					// Searching from configurationNameStart - 2 skips the separator directly
					// before the configuration name.
					if(componentNameStart > 1 && componentNameStart < configurationNameStart) {
						componentName = sourcePath.substring(componentNameStart, configurationNameStart - 1);

						// Backslashes become '/' so the long project name forms nested preference
						// nodes; with '/' as the system separator the replace changes nothing.
						if(Constants.getInstance().getBool(Constants.PRP_FULL_PATH_KEYS)) {
							// 3a. Using long format: All folder names before the component
							projectName = sourcePath.substring(0, componentNameStart-1).replace('\\', '/');						
						} else {
							// 3b. Or, alternatively only the folder name before the component as short format
							int projectNameStart = 1 + sourcePath.lastIndexOf(File.separatorChar, componentNameStart - 2);
							// Without an earlier separator the previous projectName is kept.
							if(projectNameStart > 1 && projectNameStart < componentNameStart) {
								projectName = sourcePath.substring(projectNameStart, componentNameStart - 1);						
							}
						}
					}
				} // if(isJustModelPath)
			} // if(... > 1) for configurationNameStart
			logger.debug("Extracted info from " + (isJustModelPath ? "Model" : "Generated Source") + 
					     " path \"" + sourcePath + "\"" +
					     (isJustModelPath ? "" : ", comp: " + componentName) +
					     (isJustModelPath ? "" : ", config: " + configurationName) +
					     ", proj: " + projectName);
		} // (sourcePath.length() > 1)
				
		// Runs for every path, including ones that changed no name, so the node always matches the
		// current names.
		updateNamesForPrefs();
	} // end of method extractInfoFromSourcePath
	
	/**
	 * Reads the list of files to deploy from a text file, relative to sourceFolder.
	 * @param fileListPath Path of the text file listing the files to deploy.
	 */
	public void setDeployFileList(String fileListPath) {
		// Entries are resolved against the sourceFolder current at call time, so setSourceFolder
		// must be called first.
		deployFileList = FileHandler.getFileListFromTextFile(new File(fileListPath), sourceFolder);
	}
	
	/**
	 * Getter for the deploy file list.
	 * @return Deploy file list.
	 */
	public List<File> getDeployFileList() {
		return deployFileList;
	}


} // end of class DeployConfiguration
