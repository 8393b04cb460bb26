package wst.ide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import wst.Constants;
import wst.FileHandler;
import wst.WSTDeployer;

/**
 * Adds files to Visual Studio 2013 project files (*.vcxproj) and their filters files (*.vcxproj.filters).
 */
public class ToolchainGateway_VS13 implements IToolchainGateway {
	/**
	 * The log4j logger of WSTDeployer.
	 */
	private Logger logger = Logger.getLogger("WSTDeployerLog");
	/**
	 * Constant values of WSTDeployer.
	 */
	private Constants constant = Constants.getInstance();
	/**
	 * Name of the project file entry group where we shall append the new file entry.
	 */
	private String groupNameExpected = "Source";
	/**
	 * The toolchain-specific content of the XML project file.
	 */
	private Document xmldoc;
	/**
	 * The toolchain-specific content of the XML filters file.
	 */
	private Document xmldocFilters;
	/**
	 * Add files. This list holds all files we need to write to the toolchain's project file.
	 */
	private List<File> addFiles;
	/**
	 * List of files that will have to be removed from the toolchain's project file.
	 */
	private List<File> removeFileList = new LinkedList<File>();
	/**
	 * Known files. This list holds files the current project already contains. We need to know this, as we don't want additional/redundant references to be added.
	 */
	private List<File> knownFiles;
	/**
	 * Directory prefix of the deployed files; empty or ending with a separator once set.
	 */
	private String subDir = ".";
	/**
	 * Type of files.
	 */
	private String type = "";
	/**
	 * File path of project file.
	 */
	private String projectFilePath = "";

	/**
	 * Adds files to the toolchain's project.
	 */
	@Override
	public boolean addFilesToProject(List<File> files, File project, String type, String subDir, List<File> removeFileList) {
		// Two documents are handled: the project file itself and the ".filters" file next to it,
		// e.g. "App.vcxproj" and "App.vcxproj.filters".
		logger.info("WSTDeployer Toolchain Gateway (JDOM based), adding files to Visual Studio project \"" + project.getPath() + "\"");
		logger.trace("WSTDeployer Toolchain Gateway version ID: $Id: ToolchainGateway_VS13.java 35466 2016-10-05 12:51:23Z devuser $");
		this.removeFileList = removeFileList;
		this.projectFilePath = project.getPath();
		addFiles = files;
		String projFileName = project.getName();
		File filtersFile = new File(project.getPath() + ".filters");
		// Normalises subDir into a prefix: "." becomes "", and "gen" becomes "gen\" on Windows, so
		// subDir + path gives e.g. "gen\a.cpp".
		if(subDir.compareTo(".") == 0) subDir = "";
		if(subDir.length() > 0) subDir += File.separator;
		this.subDir = subDir;
		// An empty type or "." takes the group name from PrjDeployFolder, and type is stored as
		// ".".
		if(type.length() < 1 || type.contentEquals(".")) {
			logger.info("Name of the expected folder and project group was not specified. Using default specified in properties file.");
			type = ".";
			groupNameExpected = constant.get("PrjDeployFolder");
		} else {
			groupNameExpected = type.trim();
		}
		// The trimmed type is kept for the RXF check in insertFiles.
		this.type = type.trim();
		logger.info("WSTDeployer will be looking for a group \"" + groupNameExpected + "\" in the project file.");
		// Both documents are parsed before anything is changed, so a read failure returns without
		// writing either file.
		if(!readXmlPrj(project)) {
			String errMsg = "Could not open or read project file \"" + project.getPath() + "\",\r\n" +
							"so no files could be added to the toolchain's project.\r\n" +
							"Please correct the WSTDeployer configuration.";
			if(projFileName.indexOf(".vcproj")>=projFileName.length()-8) {
				errMsg += "\r\n\r\nPLEASE NOTE:\r\nThis version of the WSTDeployer supports adding files to Visual Studio 2013 project files which have the file extension \".vcxproj\" but the configured project file contains the file extension \".vcproj\" in its name.";
			}
			WSTDeployer.fatal(errMsg, null, null, false);
			return false;
		}
		if(!readXmlFilters(filtersFile)) {
			String errMsg = "Could not open or read project filters file \"" + filtersFile.getPath() + "\",\r\n" +
							"so no files could be added to the toolchain's project.\r\n" +
							"Please correct the WSTDeployer configuration.";
			WSTDeployer.fatal(errMsg, null, null, false);
			return false;
		}
		// modifyPrj throws if a root or any <ItemGroup> is missing; nothing has been written at
		// that point.
		try {
			modifyPrj(groupNameExpected);
		} catch(Exception e) {
			logger.fatal("Could not parse and modify project file \"" + project.getPath() + "\",\r\n" +
							"so no files could be added to the toolchain's project.", e);
			return false;
		}
		// The backup is taken before either file is overwritten.
		if(constant.getBool("PrjAutoBackup")) {
			FileHandler fh = new FileHandler();
			fh.backupProjectFile(filtersFile);
		}
		// The project file is written before the filters file, so a failure in writeFilters leaves
		// the project file already updated.
		if(!writePrj(project)) {
			logger.fatal("Could not write project file \"" + project.getName() + "\",\r\n" +
							"so no files could be added to the toolchain's project.");
			return false;
		}
		if(!writeFilters(filtersFile)) {
			logger.fatal("Could not write project filters file \"" + filtersFile.getName() + "\",\r\n" +
							"so no files could be added to the toolchain's project.");
			return false;
		}
		return true;
	}

	/**
	 * Compares case-insensitively against subDir plus the removal path; with subDir "gen\" and
	 * removal "a.cpp", it matches Include "gen\a.cpp". An empty list never matches.
	 */
	private boolean fileHasToBeRemoved(String currentFile) {
		for(int removeNum = 0; removeNum < removeFileList.size(); removeNum++) {
			String relativeFile = subDir + removeFileList.get(removeNum).getPath();
			if(currentFile.compareToIgnoreCase(relativeFile) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the provided project file and stores its parsed contents in our xmldoc structure.
	 */
	private boolean readXmlPrj(File project) {
		try {
			SAXBuilder builder = new SAXBuilder();
			// External entities are not loaded while parsing.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			FileInputStream in = new FileInputStream(project);
			try {
				xmldoc = builder.build(in);
			} finally {
				in.close();
			}
		} catch(Exception e) {
			WSTDeployer.fatal("Error reading XML project file.", e, null, false);
			return false;
		}
		return true;
	}

	/**
	 * Reads the provided project filters file and stores its parsed contents in our xmldocFilters structure.
	 */
	private boolean readXmlFilters(File projectFilters) {
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			FileInputStream in = new FileInputStream(projectFilters);
			try {
				xmldocFilters = builder.build(in);
			} finally {
				in.close();
			}
		} catch(Exception e) {
			WSTDeployer.fatal("Error reading XML project filters file.", e, null, false);
			return false;
		}
		return true;
	}

	/**
	 * Writes the fully parsed xmldoc structure representing the new version of the project file back to the file system.
	 */
	private boolean writePrj(File project) {
		try {
			Format xmlFormat = Format.getPrettyFormat();
			// Pretty format re-indents the whole document, and empty elements are written in the
			// short form "<X />".
			xmlFormat.setExpandEmptyElements(false);
			XMLOutputter outXml = new XMLOutputter(xmlFormat);
			// Encoded as the XML declaration says, whatever the platform default charset.
			Writer writer = new OutputStreamWriter(new FileOutputStream(project), xmlFormat.getEncoding());
			try {
				outXml.output(xmldoc, writer);
				writer.flush();
			} finally {
				writer.close();
			}
		} catch(Exception e) {
			WSTDeployer.fatal("Error writing XML project file.", e, null, false);
			return false;
		}
		return true;
	}

	/**
	 * Writes the fully parsed xmldocFilters structure representing the new version of the project filters file back to the file system.
	 */
	private boolean writeFilters(File filtersFile) {
		try {
			Format xmlFormat = Format.getPrettyFormat();
			xmlFormat.setExpandEmptyElements(false);
			XMLOutputter outXml = new XMLOutputter(xmlFormat);
			Writer writer = new OutputStreamWriter(new FileOutputStream(filtersFile), xmlFormat.getEncoding());
			try {
				outXml.output(xmldocFilters, writer);
				writer.flush();
			} finally {
				writer.close();
			}
		} catch(Exception e) {
			WSTDeployer.fatal("Error writing XML project filters file.", e, null, false);
			return false;
		}
		return true;
	}

	/**
	 * Modifies the parsed project and filters documents so that they contain the new files.
	 * @param requiredGroupName The name of the project group we should add the project file entries to.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void modifyPrj(String requiredGroupName) throws Exception {
		/*
		   Project file (*.vcxproj):
		   - <Project ...> (root element)
		   -- <ItemGroup> (groups with attributes, e.g. Label, are skipped)
		   --- <ClCompile Include="myFile.cpp" />...
		   Filters file (*.vcxproj.filters):
		   - <Project ...> (root element)
		   -- <ItemGroup> (groups with attributes or containing <Filter> declarations are skipped)
		   --- <ClCompile Include="myFile.cpp"><Filter>Source Files\src</Filter></ClCompile>...

		   All files of the matching groups are collected as known files, and the last matching group
		   of each document receives the new entries. If none matches, a new <ItemGroup> is appended.
		*/

		Element itemGroupPrj = null;
		Element itemGroupFilters = null;
		// Rebuilt on every call from the <ClCompile> entries of both documents; duplicates between
		// them do no harm.
		knownFiles = new LinkedList<File>();
		Element root = xmldoc.getRootElement();
		checkElementValid(root, "an XML root section (<Project> expected)");
		// Looked up in the root's namespace, because .vcxproj elements carry the MSBuild default
		// namespace; a name without it finds nothing.
		List<Element> itemGroupList = root.getChildren("ItemGroup", root.getNamespace());
		// A document without any <ItemGroup> aborts, so the new group below is created only when
		// every group has attributes.
		checkChildrenValid(itemGroupList, "any <ItemGroup> section under <Project>");
		Iterator<Element> iterator = itemGroupList.iterator();
		while(iterator.hasNext()) {
			Element itemGroup = iterator.next();
			// Each matching group is scanned, and the last one becomes the target.
			if(itemGroup.getAttributes().size() == 0) { // Means: Label attribute not defined.
				iterateExistingPrjFiles(itemGroup);
				itemGroupPrj = itemGroup;
			}
		}

		Element rootFilters = xmldocFilters.getRootElement();
		checkElementValid(rootFilters, "an XML root section (<Project> expected)");
		List<Element> itemGroupListFilters = rootFilters.getChildren("ItemGroup", rootFilters.getNamespace());
		checkChildrenValid(itemGroupListFilters, "any <ItemGroup> section under <Project>");
		Iterator<Element> iteratorFilters = itemGroupListFilters.iterator();
		while(iteratorFilters.hasNext()) {
			Element itemGroup = iteratorFilters.next();
			if(itemGroup.getAttributes().size() == 0) { // Means: Label attribute not defined.
				// Groups that declare <Filter> folders hold no file entries, so they are neither
				// scanned nor used as the target.
				boolean containsFilterDeclarations = (itemGroup.getChildren("Filter", rootFilters.getNamespace()).size() > 0);
				if(!containsFilterDeclarations) {
					iterateExistingPrjFiles(itemGroup);
					itemGroupFilters = itemGroup;
				}
			}
		}

		if(itemGroupPrj == null) {
			// Appended as the last child of the root.
			itemGroupPrj = new Element("ItemGroup", root.getNamespace());
			root.addContent(itemGroupPrj);
		}
		if(itemGroupFilters == null) {
			itemGroupFilters = new Element("ItemGroup", rootFilters.getNamespace());
			rootFilters.addContent(itemGroupFilters);
		}
		insertFiles(itemGroupPrj, itemGroupFilters, requiredGroupName);
	}

	/**
	 * Collects the files referenced by the <ClCompile> elements of the given group into knownFiles,
	 * removing those elements whose files are on the list of files to be removed.
	 * @param itemGroup The <ItemGroup> element which holds all the elements.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void iterateExistingPrjFiles(Element itemGroup) throws Exception {
		// JDOM returns a live list, so removing through its iterator also removes the element from
		// the document.
		List<Element> clCompileList = itemGroup.getChildren("ClCompile", itemGroup.getNamespace());
		Iterator<Element> clcIterator = clCompileList.iterator();
		while(clcIterator.hasNext()) {
			Element clCompile = clcIterator.next();
			// Every <ClCompile> is expected to carry an Include attribute.
			Attribute file = clCompile.getAttribute("Include");
			String filePathStr = file.getValue();
			if(fileHasToBeRemoved(filePathStr)) {
				clcIterator.remove();
				logger.info("File \"" + filePathStr + "\" has been removed (full path: \"" + filePathStr + "\")");
			} else {
				logger.trace("File \"" + filePathStr + "\" is already contained and will be appended to the list of known files (full path: \"" + filePathStr + "\")");
				knownFiles.add(new File(filePathStr));
			}
		}
	}

	/**
	 * Adds <ClCompile> entries for the new implementation files to both the project and the filters file.
	 */
	@SuppressWarnings("null")
	private void insertFiles(Element filesElementPrj, Element filesElementFilters, String groupName) {
		int count;
		// File paths written to the documents carry the subDir prefix, e.g. "gen\a.cpp".
		for(count=0; count < addFiles.size(); count++) {
			File file;
			if(type.equalsIgnoreCase("RXF") && !constant.getBool("PrjRxfSubfoldersAsGroups")) {
				// If we shall not create project subfolders per RXF subfolder, leave it just a flat list.
				file = new File(subDir + addFiles.get(count).getName());
			} else {
				// Keep the file's relative path.
				file = new File(subDir + addFiles.get(count).getPath());
			}
			boolean alreadyContained = false;
			int knownCount = 0;
			// Case-insensitive comparison of full relative paths against entries collected from
			// both documents.
			while(knownCount < knownFiles.size()) {
				File knownFile = knownFiles.get(knownCount);
				if(knownFile.getPath().equalsIgnoreCase(file.getPath())) {
					alreadyContained = true;
				}
				knownCount++;
			}
			// Only files matching DefaultImplExtension are added; headers and other files are
			// skipped.
			if(isImplementationFile(file) == true) {
				if(fileHasToBeRemoved(file.getPath())) {
					logger.trace("Will not add file \"" + file.getPath() + "\" to the project, as it is on the list of files to be removed.");
				} else if(alreadyContained) {
					logger.trace("Should add file \"" + file.getPath() + "\" to the project, but the file is already contained in the project");
				} else {
					logger.trace("Adding file \"" + file.getName() + "\" in group \"" + groupName + "\" to the project and filters file.");
					Element newClCompile = new Element("ClCompile", filesElementPrj.getNamespace());
					// The same Include path goes into both documents, keeping them consistent.
					newClCompile.setAttribute(new Attribute("Include", file.getPath()));
					filesElementPrj.addContent(newClCompile);

					Element newClCompileFilters = new Element("ClCompile", filesElementFilters.getNamespace());
					newClCompileFilters.setAttribute(new Attribute("Include", file.getPath()));
					// The filter folder is "Source Files\" plus the group name, e.g. "Source
					// Files\Gen" for group "Gen".
					newClCompileFilters.addContent(new Element("Filter", filesElementFilters.getNamespace()).addContent("Source Files\\" + groupName));
					filesElementFilters.addContent(newClCompileFilters);
				}
			}
		}
		return;
	}

	/**
	 * The thrown exception aborts modifyPrj before any new entry is inserted.
	 */
	private void checkElementValid(Element element, String tagDescription) throws Exception {
		if(element == null) {
			String errorMsg = "Project file \"" + projectFilePath + "\" does not contain " + tagDescription + ".\r\n" +
							  "It does not seem to be a valid XML project file.";
			logger.fatal(errorMsg);
			throw new Exception(errorMsg);
		}
	}

	private void checkChildrenValid(List<Element> children, String tagDescription) throws Exception {
		if(children.size() < 1) {
			String errorMsg = "Project file \"" + projectFilePath + "\" does not contain " + tagDescription + ".\r\n" +
							  "It does not seem to be a valid XML project file.";
			logger.fatal(errorMsg);
			throw new Exception(errorMsg);
		}
	}

	/**
	 * @param file The file to be inspected by type.
	 * @return True if this is a C++ implementation file, false otherwise.
	 */
	private boolean isImplementationFile(File file) {
		// The pattern comes from the DefaultImplExtension property.
		return FileHandler.fileMatchesPattern(file, constant.get("DefaultImplExtension"));
	}

}
