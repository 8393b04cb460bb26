package wst;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Start of the WSTDeployer: reads the arguments, shows the deployer configuration dialog when
 * needed, and deploys the generated model sources and the RXF sources into the IDE project.
 */
public class WSTDeployer {
	/**
	 * The logger shared by the deployer.
	 */
	private static Logger logger = Logger.getLogger("WSTDeployerLog");

	/**
	 * Title of the fatal error dialog; taken from the properties file once it is read.
	 */
	private static String fatalErrorTitle = "WSTDeployer Fatal Error";

	/**
	 * The one-line usage shown when the arguments are wrong.
	 */
	private static final String USAGE = "Usage: java -jar WSTDeployer.jar <generated source folder> "
			+ "[-project <IDE project file>] [-model <model folder>] [-filelist <text file>] [-config]";

	/**
	 * Reports a fatal error and ends the program.
	 */
	public static void fatal(String message, Throwable e, Component parent) {
		fatal(message, e, parent, true);
	}

	/**
	 * Logs a fatal error, shows it in an error dialog (unless the JVM is headless) and ends the
	 * program with a non-zero code if exit is set.
	 */
	public static void fatal(String message, Throwable e, Component parent, boolean exit) {
		logger.fatal(message, e);
		if(!GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(parent, message, fatalErrorTitle, JOptionPane.ERROR_MESSAGE);
		}
		if(exit) {
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		initLogging();
		Thread.setDefaultUncaughtExceptionHandler(new DeployerExceptionHandler());

		Constants constant = Constants.getInstance();
		fatalErrorTitle = constant.get(Constants.PRP_MSG_FATAL_ERROR_TITLE);
		DeployConfiguration dc = new DeployConfiguration();
		dc.destProjDescr = constant.get(Constants.PRP_PRJ_FILE_DESCRIPTION);
		for(int destNumber = 0; destNumber < constant.getNumberOfDestinations(); destNumber++) {
			dc.addRelPath(constant.getDest(Constants.PRP_DEST_SUBFOLDER, destNumber));
		}

		String sourceFolder = null;
		String modelFolder = null;
		String fileList = null;
		String project = null;
		boolean showConfig = false;
		for(int i = 0; i < args.length; i++) {
			if(args[i].equals("-config")) {
				showConfig = true;
			} else if(args[i].startsWith("-") && i + 1 < args.length) {
				String option = args[i];
				String value = args[++i];
				if(option.equals("-model")) {
					modelFolder = value;
				} else if(option.equals("-filelist")) {
					fileList = value;
				} else if(option.equals("-project")) {
					project = value;
				} else {
					fatal("Unknown option " + option + ".\n" + USAGE, null, null);
				}
			} else if(args[i].startsWith("-") || sourceFolder != null) {
				fatal("Unexpected argument " + args[i] + ".\n" + USAGE, null, null);
			} else {
				sourceFolder = args[i];
			}
		}
		if(sourceFolder == null) {
			fatal("No generated source folder given.\n" + USAGE, null, null);
		}

		// The source folder selects the preferences node; the model folder then sets the project
		// name, and the file list is read relative to the source folder.
		dc.setSourceFolder(sourceFolder);
		if(modelFolder != null) {
			dc.setModelFolder(modelFolder);
		}
		if(fileList != null) {
			dc.setDeployFileList(fileList);
		}
		dc.setSourceRootPath(new File(sourceFolder));
		if(project != null) {
			dc.configure(project);
		}
		if(showConfig || !new File(dc.get(DeployConfiguration.DEST_PROJ_PATH)).exists()) {
			dc.configure();
		}
		dc.save();
		if(!new File(dc.get(DeployConfiguration.DEST_PROJ_PATH)).exists()) {
			fatal("No existing IDE project file is configured, so no files were deployed.", null, null);
		}

		dc.toolProject = dc.get(DeployConfiguration.DEST_PROJ_PATH);
		new Deployment().deploy(new WSTDeployer(), dc);
		System.exit(0);
	}

	/**
	 * Logs every level into the log file, and INFO and above to the console and into the
	 * console message file, both in the working directory.
	 */
	private static void initLogging() {
		logger.setLevel(Level.ALL);
		logger.setAdditivity(false);
		try {
			logger.addAppender(new FileAppender(new PatternLayout("%d %-5p %m%n"), Constants.LOGFILE));
			FileAppender messages = new FileAppender(new PatternLayout("%m%n"), Constants.CONSOLE_LOGFILE);
			messages.setThreshold(Level.INFO);
			logger.addAppender(messages);
		} catch(IOException e) {
			System.err.println("Could not open the log files: " + e);
		}
		ConsoleAppender console = new ConsoleAppender(new PatternLayout("%m%n"));
		console.setThreshold(Level.INFO);
		logger.addAppender(console);
	}
}
