package wst.ide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;

import wst.Constants;
import wst.FileHandler;
import wst.WSTDeployer;

/**
 * Reads a Keil uVision 4 project file (*.uvproj) and adds the given files to
 * it. Files on the list of files to be removed are removed from the project and
 * not added to it either. Only files matching the implementation file
 * extension(s) specified in the properties file are added to the project file.
 * This implementation uses JDOM (XML) to rewrite the uVision project file.
 */
public class ToolchainGateway_uVision4 implements IToolchainGateway {
    class CompareByFileName implements Comparator<Element> {
        @Override
        public int compare(final Element o1, final Element o2) {
            // Only the last path component is compared, ignoring case, e.g. "lib/b.c" sorts before
            // "app/c.c". Equal names in different folders compare equal, and Collections.sort
            // keeps their relative order.
            final Element fileName1 = o1.getChild("FileName");
            final File file1 = new File(fileName1.getText());
            final String fileString1 = file1.getName();
            final Element fileName2 = o2.getChild("FileName");
            final File file2 = new File(fileName2.getText());
            final String fileString2 = file2.getName();
            return fileString1.compareToIgnoreCase(fileString2);
        }
    }

    class CompareByGroupName implements Comparator<Element> {
        @Override
        public int compare(final Element o1, final Element o2) {
            final Element groupName1 = o1.getChild("GroupName");
            String fileString1 = groupName1.getText();
            final Element groupName2 = o2.getChild("GroupName");
            String fileString2 = groupName2.getText();

            // Groups starting with "::" are sorted to the end
            if (fileString1.startsWith("::")) {
                // The "zzzz" prefix makes "::" groups compare after ordinary names starting with
                // letters or digits, e.g. "::Core" is compared as "zzzz::Core".
                fileString1 = "zzzz" + fileString1;
            }
            if (fileString2.startsWith("::")) {
                fileString2 = "zzzz" + fileString2;
            }

            return fileString1.compareToIgnoreCase(fileString2);
        }
    }

    /**
     * Keil file type values written to the &lt;FileType&gt; element, keyed by
     * file extension.
     */
    private static enum KEIL_FILE_TYPE_CONSTANT {
        /**
         * Each enum name has to equal a file extension, ignoring case, because
         * determineFileTypeConstant matches extensions against these names.
         */
        C("1"), H("5"), CPP("8");

        private String Val;

        KEIL_FILE_TYPE_CONSTANT(String Val) {
            this.Val = Val;
        }

        public String getVal() {
            return Val;
        }
    }

    private Logger logger = Logger.getLogger("WSTDeployerLog");

    private Constants constant = Constants.getInstance();

    /**
     * The name of the group into which the WSTDeployer will insert the files.
     */
    private String groupNameExpected = "Source";

    /** XML document and representation of the uVision project file. */
    private Document xmldoc;
    /** File handles for the files which are to be removed from the project. */
    private List<File> removeFileList = new LinkedList<File>();
    /**
     * File handles of the files already contained in the project which are
     * kept in the project, and of the files inserted into it.
     */
    private List<File> knownFiles;
    /**
     * Files to insert. In grouped mode it is replaced by each group's sublist while that group is
     * processed.
     */
    private List<File> addFiles;
    /**
     * Path prefix for all the files to be added to the project, ending with a
     * separator if it is not empty.
     */
    private String subDir = ".";
    /**
     * Type of package to be added (e.g. "RXF"), or "." if not specified.
     */
    private String type = "";

    /**
     * Path of the used uVision project, used for displaying it in error
     * messages.
     */
    private String projectFilePath = "";

    /**
     * Adds the files specified in the list of File handles to the uVision
     * project specified in the second argument.
     * 
     * @param files
     *            List of files to be added to the project.
     * @param project
     *            The file handle to be read and modified as a "project" object.
     * @param type
     *            Type of package to be added (e.g. "RXF"), or "." to use the
     *            default group from the properties file.
     * @param subDir
     *            Subfolder where all the files to be added to the project are
     *            located.
     * @param removeFileList
     *            a list containing all the file handles which are to be
     *            removed from the project. This list is also checked during
     *            adding files, in order to exclude the files from being added
     *            to the project.
     * @return Returns whether the update was successful.
     */
    @Override
    public boolean addFilesToProject(final List<File> files,
            final File project, String type, String subDir,
            final List<File> removeFileList) {
        this.logger.info("WSTDeployer Toolchain Gateway (JDOM based), "
                + "adding files to uVision 4 project \"" + project.getPath()
                + "\"");
        this.logger
                .trace("WSTDeployer Toolchain Gateway version ID: $Id: ToolchainGateway_uVision4.java 34743 2016-06-22 11:14:12Z jdoe $");

        this.removeFileList = removeFileList;
        this.projectFilePath = project.getPath();

        // Get the list of files that should be inserted into the project file.
        this.addFiles = files;

        // Get the file name of the project:
        final String projFileName = project.getName();

        // Set subDir parameter for default folder.
        if (subDir.compareTo(".") == 0) {
            // "." refers to the folder itself, so no subfolder is used
            subDir = "";
        }
        // The trimmed prefix from the properties goes in front of the package subfolder. With
        // prefix "..\" and subDir "pkg" this gives "..\pkg" plus a separator. If both are empty,
        // no separator is added and paths stay as given.
        subDir = this.constant.get("PrjDefaultPathPrefix").trim() + subDir;
        if (subDir.length() > 0) {
            // If subDir is not empty, append a File.separator
            subDir += File.separator;
        }
        this.subDir = subDir;

        // Set package type parameter which determines the group the files
        // are added to.
        if ((type.length() < 1) || type.contentEquals(".")) {
            this.logger
                    .info("Name of the expected folder and project group was "
                            + "not specified. Using default specified in properties file.");
            // Normalised to "." so the later RXF comparisons never see an empty type.
            // groupNameExpected comes from PrjDeployFolder in this case.
            type = ".";
            this.groupNameExpected = this.constant.get("PrjDeployFolder");
        } else {
            this.groupNameExpected = type.trim();
        }
        this.type = type.trim();
        this.logger.info("WSTDeployer will be looking for a group \""
                + this.groupNameExpected + "\" in the project file.");

        // We only support uVision project files, but we do not add files to the
        // project options
        // (*.uvopt) file:
        if (projFileName.indexOf(".uvopt") >= (projFileName.length() - 7)) // (.uvopt
        // is
        // a
        // 6-character
        // file
        // extension)
        {
            final String errMsg = "The specified project file should have the file extension"
                    + " \".uvproj\"\r\n"
                    + "but the configured project file contains the options file extension \".uvopt\" in its name.\r\n"
                    + "Please correct the WSTDeployer configuration.";
            WSTDeployer.fatal(errMsg, null, null, false);
            return false;
        }

        // Parse the XML for modifying it.
        if (!this.readXmlPrj(project)) {
            final String errMsg = "Could not open or read project file \""
                    + project.getPath()
                    + "\",\r\n"
                    + "so no files could be added to the toolchain's project.\r\n"
                    + "Please correct the WSTDeployer configuration."

                    // This is optional text where additional information is
                    // given if the configured project file seems to be a uVision
                    // 2 / 3 file:
                    + ((projFileName.indexOf(".uv2") >= (projFileName.length() - 5))
                            ? ("\r\n\r\nPLEASE NOTE:\r\nThis version of the WSTDeployer "
                                    + "supports adding files to uVision 4 project files which "
                                    + "have the file extension \".uvproj\" but the configured "
                                    + "project file contains the uVision 2 / 3 file extension \".uv2\" "
                                    + "in its name.")
                            : "");
            WSTDeployer.fatal(errMsg, null, null, false);
            return false;
        }

        // Modify the project file
        try {
            // Packages other than RXF and RXF packages each have their own property deciding
            // whether subfolders become groups.
            if ((this.constant.getBool("PrjPkgSubfoldersAsGroups") && !type.equalsIgnoreCase("RXF"))
                    || (this.constant.getBool("PrjRxfSubfoldersAsGroups") && type.equalsIgnoreCase("RXF"))) {
                this.modifyPrjWithGroupsPerPkg();
            } else {
                this.modifyPrj(type);
            }
        } catch (final Exception e) {
            this.logger.fatal("Could not parse and modify project file \""
                    + project.getPath() + "\",\r\n"
                    + "so no files could be added to the toolchain's project.", e);
            return false;
        }

        // Write the modified XML project file.
        if (!this.writePrj(project)) {
            this.logger.fatal("Could not write project file \""
                    + project.getName() + "\",\r\n"
                    + "so no files could be added to the toolchain's project.");
            return false;
        }

        return true;
    }

    /**
     * Splits the files to add by parent folder and runs modifyPrj once per folder, each time with
     * that folder as the required group.
     */
    private void modifyPrjWithGroupsPerPkg() throws Exception {
        final HashMap<String, List<File>> filesInGroups = new HashMap<String, List<File>>();

        for (int count = 0; count < this.addFiles.size(); count++) {
            // Check if the current file is a source implementation file
            // (as specified in the properties).
            final File file = this.addFiles.get(count);
            if (this.isImplementationFile(file)) {
                // The group is the file's parent path exactly as given, e.g. "drivers/uart.c" goes
                // to group "drivers". A file without a parent goes to the expected group.
                // Non-implementation files are skipped before grouping.
                String groupName = file.getParent();
                if (groupName == null) {
                    groupName = this.groupNameExpected;
                }

                // Group name and corresponding list already existing?
                if (filesInGroups.containsKey(groupName)) {
                    final List<File> filesInCurrentGroup = filesInGroups.get(groupName);
                    filesInCurrentGroup.add(file);
                } else {
                    // Create new group name and corresponding new list.
                    final List<File> filesInCurrentGroup = new LinkedList<File>();
                    filesInCurrentGroup.add(file);
                    filesInGroups.put(groupName, filesInCurrentGroup);
                }
            }
        }

        // HashMap gives no defined order, so groups are filled in arbitrary order. Only
        // PrjSortGroups gives a stable group order. addFiles is swapped because insertFiles reads
        // the field, and it is left empty afterwards.
        for (final String groupName : filesInGroups.keySet()) {
            final List<File> filesInCurrentGroup = filesInGroups.get(groupName);
            this.addFiles = filesInCurrentGroup;
            this.modifyPrj(groupName);
            // Cleared so no group's files are left in addFiles for a later caller.
            this.addFiles = new LinkedList<File>();
        }
    }

    /**
     * Is a given file part of the file list which should be removed from the
     * project?
     *
     * @param currentFile
     *            the String with the filename and path in form of
     *            String(this.subDir + file.getPath()).
     * @return Returns whether a file should be removed from the project.
     */
    private boolean fileHasToBeRemoved(final String currentFile) {
        // Plain string comparison ignoring case, without path normalization, so "src/a.c" and
        // "src\a.c" do not match. Remove entries get the same subDir prefix as the paths being
        // checked.
        for (int removeNum = 0; removeNum < this.removeFileList.size(); removeNum++) {
            // this.subDir already contains a File.separator at the end
            final String relativeFile = this.subDir
                    + this.removeFileList.get(removeNum).getPath();
            // Project files are not case-sensitive
            if (currentFile.compareToIgnoreCase(relativeFile) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read the XML-based project file.
     *
     * @param project
     *            The file handle to read as a "project" file.
     * @return Returns whether the file read operation was successful.
     */
    private boolean readXmlPrj(final File project) {
        try {
            final SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Parameter entities are disabled together with general entities.
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // Parse the XML file and store its representation in xmldoc
            final FileInputStream in = new FileInputStream(project);
            try {
                this.xmldoc = builder.build(in);
            } finally {
                in.close();
            }
            return true;
        } catch (final Exception e) {
            WSTDeployer.fatal("Error reading XML project file.", e, null, false);
            return false;
        }
    }

    /**
     * Write the XML-based project file.
     * 
     * @param project
     *            The file handle to write as a "project" file.
     * @return Returns whether the file write operation was successful.
     */
    private boolean writePrj(final File project) {
        try {
            // Set pretty formatting (indentation, empty lines) for the output
            final Format xmlFormat = Format.getPrettyFormat();
            // Write empty elements as start and end tag
            xmlFormat.setExpandEmptyElements(true);
            // Supply custom XMLOutputter which does not insert a standalone
            // attribute in the XML header.
            final XMLOutputterNotStandalone outXml = new XMLOutputterNotStandalone(xmlFormat);

            // Write this XML data to a file, encoded as its XML declaration says
            final Writer writer = new OutputStreamWriter(new FileOutputStream(project), xmlFormat.getEncoding());
            try {
                outXml.output(this.xmldoc, writer);
                writer.flush();
            } finally {
                writer.close();
            }

            return true;
        } catch (final Exception e) {
            WSTDeployer.fatal("Error writing XML project file.", e, null, false);
            return false;
        }
    }

    /**
     * Modify the XML-based project file to add all the files to be added to
     * it and remove the ones which are on the list of files to be removed.
     * 
     * @param requiredGroupName
     *            name of the group of files in the project file into which
     *            the files are inserted.
     */
    private void modifyPrj(final String requiredGroupName) throws Exception {
        final Element root = this.xmldoc.getRootElement();
        this.checkElementValid(root, "an XML root section (<Project> expected)");

        final Element targets = root.getChild("Targets");
        this.checkElementValid(targets, "a <Targets> section");

        final List<Element> targetList = targets.getChildren("Target");
        this.checkChildrenValid(targetList, "any <Target> section under <Targets>");

        // Iterate over all Target sections in the project file:
        final Iterator<Element> targetItr = targetList.iterator();
        while (targetItr.hasNext()) {
            // get current list entry
            final Element target = targetItr.next();
            final Element targetName = target.getChild("TargetName");
            this.checkElementValid(targetName, "a <TargetName> element under the <Target> section");
            final String targetNameStr = targetName.getText();

            // Reset per target, so the duplicate check only sees files of the target being
            // processed.
            this.knownFiles = new LinkedList<File>();
            // first, collect all the file handles of the project's files which
            // are not removed, then, insert the file handles which are to be
            // added
            for (int addingMode = 0; addingMode <= 1; addingMode++) {
                Element groups = target.getChild("Groups");
                if (groups == null) {
                    this.logger.info("Target section \"" + targetNameStr
                            + "\" did not contain a <Groups> section. Inserting this XML element.");
                    groups = new Element("Groups");
                    target.addContent(groups);
                }

                // iterate over all <Group> sections, removing <File> entries
                // which are to be removed and inserting the files to be added
                this.iterateGroups(groups, requiredGroupName, targetNameStr,
                        addingMode);
                
                // Sort groups.
                if (this.constant.getBool("PrjSortGroups")) {
                    // Runs after each pass, so groups created on pass 0 are already in order for
                    // pass 1.
                    final List<Element> children = groups.getChildren("Group");
                    // JDOM refuses to add an element that still has a parent, so detached clones
                    // are sorted and set back. setContent replaces all content of <Groups>,
                    // including any children that are not <Group>.
                    final List<Element> childList = new ArrayList<Element>();
                    for (final Element e : children) {
                        childList.add((Element) e.clone());
                    }
                    Collections.sort(childList, new CompareByGroupName());
                    groups.setContent(childList);
                }
            }
        }
    }

    private void iterateGroups(final Element groups,
            final String requiredGroupName, final String targetNameStr,
            final int addingMode) throws Exception {
        final List<Element> groupList = groups.getChildren("Group");

        final Iterator<Element> groupItr = groupList.iterator();
        boolean requiredGroupFound = false;
        while (groupItr.hasNext()) {
            // get current list entry
            final Element group = groupItr.next();
            final Element groupName = group.getChild("GroupName");
            final String groupNameStr = groupName.getText();
            Element files = group.getChild("Files");
            if (files == null) {
                this.logger.info("Group section \"" + groupNameStr + "\""
                        + " under target \"" + targetNameStr + "\""
                        + " did not contain a <Files> section. Inserting this XML element.");
                files = new Element("Files");
                // A missing <Files> section is added, so every remaining group can take inserted
                // files.
                group.addContent(files);
            }
            // first iteration: collect all the file handles of the project's
            // files
            if (addingMode == 0) {
                this.iterateFiles(files, groupName);
            }
            // The group name matches ignoring case, so "source" fills an existing "Source" group.
            if (groupNameStr.compareToIgnoreCase(requiredGroupName) == 0) {
                requiredGroupFound = true;
            }
            // second iteration: add the files to the required group
            if ((addingMode == 1)
                    && (groupNameStr
                            .compareToIgnoreCase(requiredGroupName) == 0)) {
                this.logger.info("Found group to insert files: \""
                        + groupNameStr + "\" in target \""
                        + targetNameStr + "\"");
                this.insertFiles(files, groupName);
            }

            // remove group if empty, only on second iteration!, but keep groups
            // with "::" in their group name
            if ((addingMode == 1)
                    && (files.getChildren("File").size() == 0)) {
                // Groups whose name starts with "::" are never removed. Only their empty <Files>
                // section is dropped.
                if (groupName.getText().startsWith("::")) {
                    this.logger.debug("Group \""
                            + groupName.getText()
                            + "\""
                            + " did not contain any files, but is a special runtime goup. Not removing it, but removing empty <files> section inside..");
                    // remove the empty <Files> section from the group instead
                    group.removeContent(files);
                } else {
                    // removing current <Group> section, aka the current list
                    // entry from the Iterator.
                    groupItr.remove();
                    this.logger
                            .info("Group \""
                                    + groupName.getText()
                                    + "\""
                                    + " has been removed because it did not contain any files.");
                }
            } else {
                // Sort files.
                if (this.constant.getBool("PrjSortFiles")) {
                    final List<Element> children = files.getChildren("File");
                    // Clones are needed for the same reason as in the group sort. This sort runs
                    // on both passes for every group that is not removed as empty.
                    final List<Element> childList = new ArrayList<Element>();
                    for (final Element e : children) {
                        childList.add((Element) e.clone());
                    }
                    Collections.sort(childList, new CompareByFileName());
                    files.setContent(childList);
                }
            }
        } // while (next Group)

        // Created on pass 0 with an empty <Files> section, so pass 1 finds it and inserts into it.
        // If nothing gets inserted, pass 1 removes it again as empty unless its name starts with
        // "::".
        if (!requiredGroupFound) {
            this.logger.info("The expected group \""
                    + requiredGroupName + "\""
                    + " could not be found in target section \""
                    + targetNameStr + "\"."
                    + " Creating this group and the contained <Files> section.");
            final Element group = new Element("Group");
            groups.addContent(group);

            final Element groupName = new Element("GroupName");
            groupName.setText(requiredGroupName);
            group.addContent(groupName);
            final Element files = new Element("Files");
            group.addContent(files);
        }
    }

    private void iterateFiles(final Element files, final Element groupName) {
        final List<Element> fileList = files.getChildren("File");

        final Iterator<Element> fileItr = fileList.iterator();
        while (fileItr.hasNext()) {
            // get current list entry
            final Element file = fileItr.next();
            // Removal and the known-file list both go by the <FilePath> text, not by <FileName>.
            final Element filePath = file.getChild("FilePath");
            final String filePathStr = filePath.getText();
            // check for removal of files from uVision project:
            if (this.fileHasToBeRemoved(filePathStr)) {
                // removing current <File> section, aka the current list entry
                // from the Iterator.
                fileItr.remove();
                this.logger.info("File \""
                        + filePathStr + "\" has been removed"
                        + " from group \"" + groupName.getText() + "\""
                        + " (full path: \"" + filePathStr + "\")");
            } else {
                // build list of known files.
                this.logger.trace("File \"" + filePathStr
                        + "\" is already contained in group \""
                        + groupName.getText() + "\""
                        + " and will be appended to the list of known files (full path: \""
                        + filePathStr + "\")");
                this.knownFiles.add(new File(filePathStr));
            }
        } // while (files)
    }

    private void insertFiles(final Element filesElement, final Element groupName) {
        for (int count = 0; count < this.addFiles.size(); count++) {
            File file;
            // In flat RXF mode folders are dropped, e.g. "rxf/src/x.c" becomes subDir + "x.c".
            // Otherwise the given relative path is kept after subDir.
            if (this.type.equalsIgnoreCase("RXF")
                    && !this.constant.getBool("PrjRxfSubfoldersAsGroups")) {
                /*
                 * Only add filenames, not paths. Only applies if subfolders
                 * should not be used as groups.
                 */
                file = new File(this.subDir
                        + this.addFiles.get(count).getName());
            } else {
                file = new File(this.subDir
                        + this.addFiles.get(count).getPath());
            }
            boolean alreadyContained = false;
            // Known paths are compared ignoring case, and no break is taken, so the whole list is
            // scanned for every file.
            for (int knownCount = 0; knownCount < this.knownFiles.size(); knownCount++) {
                final File knownFile = this.knownFiles.get(knownCount);
                if (knownFile.getPath().equalsIgnoreCase(file.getPath())) {
                    alreadyContained = true;
                }
            }
            // Check if the current file is a source implementation file
            // (as specified in the properties).
            if (this.isImplementationFile(file)) {
                if (this.fileHasToBeRemoved(file.getPath())) {
                    this.logger.trace("Will not add file \"" + file.getPath()
                            + "\" to the project, as it is on the list"
                            + " of files to be removed.");
                } else if (!alreadyContained) {
                    final String determineFileTypeString = this.determineFileTypeString(file);
                    final String fileTypeConstant = this.determineFileTypeConstant(file);

                    this.logger.trace("Adding file \"" + file.getName()
                            + "\" in group \"" + groupName.getText() + "\""
                            + " with FileType \"" + determineFileTypeString
                            + "(" + fileTypeConstant + ")\""
                            + " to the project file.");
                    final Element newFile = new Element("File");
                    newFile.addContent(
                            new Element("FileName").setText(file.getName()));
                    newFile.addContent(new Element("FileType")
                            .setText(fileTypeConstant));
                    newFile.addContent(
                            new Element("FilePath").setText(file.getPath()));
                    filesElement.addContent(newFile);
                    this.knownFiles.add(file);
                } else {
                    this.logger.trace("Should add file \"" + file.getPath()
                            + "\" to the project, but the file is already contained in the project");
                }
            }
        }
    }

    /**
     * Logs and throws. addFilesToProject catches this and returns false without writing the
     * project.
     */
    private void checkElementValid(final Element element,
            final String tagDescription) throws Exception {
        if (element == null) {
            final String errorMsg = "Project file \""
                    + this.projectFilePath + "\" does not contain "
                    + tagDescription + ".\r\n"
                    + "It does not seem to be a valid XML project file.";
            this.logger.fatal(errorMsg);
            throw new Exception(errorMsg);
        }
    }

    /**
     * An empty child list is handled like a missing element: logged, then thrown, so nothing is
     * written.
     */
    private void checkChildrenValid(final List<Element> children,
            final String tagDescription) throws Exception {
        if (children.size() < 1) {
            final String errorMsg = "Project file \""
                    + this.projectFilePath + "\" does not contain "
                    + tagDescription + ".\r\n"
                    + "It does not seem to be a valid XML project file.";
            this.logger.fatal(errorMsg);
            throw new Exception(errorMsg);
        }
    }

    private boolean isImplementationFile(final File file) {
        return FileHandler.fileMatchesPattern(file,
                this.constant.get("DefaultImplExtension"));
    }

    /**
     * Each configured entry, e.g. from "*.c,*.h", goes through getFileExtension, so entries and
     * the file's extension are compared in the same form. This comparison is case-sensitive.
     * Returns null when no entry matches.
     */
    private String determineFileTypeString(final File file) {
        String fileTypeString = null;
        final String extension = FileHandler.getFileExtension(file);

        final String[] knownImplExtension = this.constant.get("DefaultImplExtension").split(",");
        for (int i = 0; i < knownImplExtension.length; i++) {
            knownImplExtension[i] = FileHandler
                    .getFileExtension(new File(knownImplExtension[i]));
        }
        final List<String> knownImplExtensionL = Arrays.asList(knownImplExtension);

        Iterator<String> iterator = knownImplExtensionL.iterator();

        while (iterator.hasNext()) {
            final String implExtension = iterator.next();
            if (extension.equals(implExtension)) {
                fileTypeString = extension;
                break;
            }
        }
        return fileTypeString;
    }

    private String determineFileTypeConstant(final File file) {
        final String fileTypeString = this.determineFileTypeString(file);
        // Starts with the C value. The extension is matched against the enum names ignoring case,
        // so "cpp" gives CPP's value, and an extension matching no enum name keeps the C value.
        String fileTypeConstant = KEIL_FILE_TYPE_CONSTANT.C.getVal();

        for (final KEIL_FILE_TYPE_CONSTANT type : KEIL_FILE_TYPE_CONSTANT.values()) {
            if (fileTypeString.equalsIgnoreCase(type.toString())) {
                fileTypeConstant = type.getVal();
            }
        }

        return fileTypeConstant;
    }
}
