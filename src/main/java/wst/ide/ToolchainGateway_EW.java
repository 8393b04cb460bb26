package wst.ide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;

import wst.Constants;
import wst.FileHandler;
import wst.WSTDeployer;

/**
 * Reads an IAR Embedded Workbench project file (*.ewp) and adds the given
 * files to it. The project is XML: &lt;project&gt; holds (possibly nested)
 * &lt;group&gt;&lt;name&gt;NAME&lt;/name&gt;...&lt;/group&gt; elements with
 * &lt;file&gt;&lt;name&gt;$PROJ_DIR$\path\file.c&lt;/name&gt;&lt;/file&gt;
 * entries. Files on the list of files to be removed are removed from the
 * project; only files matching the implementation file extension(s) specified
 * in the properties file are added.
 */
public class ToolchainGateway_EW implements IToolchainGateway {
    /** Prefix of the file paths in the project, standing for its folder. */
    private static final String PROJ_DIR = "$PROJ_DIR$\\";

    private Logger logger = Logger.getLogger("WSTDeployerLog");

    private Constants constant = Constants.getInstance();

    /**
     * Adds the files to the group named by type (or PrjDeployFolder, if type
     * is empty or "."), creating the group if the project has none of that
     * name.
     */
    @Override
    public boolean addFilesToProject(final List<File> files,
            final File project, final String type, String subDir,
            final List<File> removeFileList) {
        this.logger.info("WSTDeployer Toolchain Gateway (JDOM based), "
                + "adding files to IAR Embedded Workbench project \""
                + project.getPath() + "\"");

        // "." refers to the folder itself, so no subfolder is used
        if (subDir.compareTo(".") == 0) {
            subDir = "";
        }
        final String prefix = PROJ_DIR
                + (subDir.length() > 0 ? subDir.replace('/', '\\') + "\\" : "");
        final String groupName = ((type.length() < 1) || type.contentEquals("."))
                ? this.constant.get("PrjDeployFolder") : type.trim();
        // Only add RXF file names, not paths, unless RXF subfolders are kept.
        final boolean namesOnly = type.trim().equalsIgnoreCase("RXF")
                && !this.constant.getBool("PrjRxfSubfoldersAsGroups");
        this.logger.info("WSTDeployer will be looking for a group \""
                + groupName + "\" in the project file.");

        final Document xmldoc = readProject(project);
        if (xmldoc == null) {
            return false;
        }
        final Element root = xmldoc.getRootElement();

        // Every file of the project is known, unless it is to be removed.
        final Set<String> knownFiles = new HashSet<String>();
        for (final Element file : this.descendants(root, "file")) {
            final String name = file.getChildTextTrim("name");
            if (fileHasToBeRemoved(name, prefix, removeFileList)) {
                file.detach();
                this.logger.info("File \"" + name + "\" has been removed.");
            } else {
                knownFiles.add(name.toLowerCase());
            }
        }

        Element group = null;
        for (final Element candidate : this.descendants(root, "group")) {
            if ((group == null) && groupName.equalsIgnoreCase(candidate.getChildTextTrim("name"))) {
                group = candidate;
            }
        }
        if (group == null) {
            this.logger.info("The expected group \"" + groupName
                    + "\" could not be found. Creating this group.");
            group = new Element("group").addContent(new Element("name").setText(groupName));
            root.addContent(group);
        }

        for (final File file : files) {
            final String name = prefix
                    + (namesOnly ? file.getName() : file.getPath()).replace('/', '\\');
            if (FileHandler.fileMatchesPattern(file, this.constant.get("DefaultImplExtension"))
                    && knownFiles.add(name.toLowerCase())) {
                this.logger.trace("Adding file \"" + name + "\" in group \""
                        + groupName + "\" to the project file.");
                group.addContent(new Element("file").addContent(new Element("name").setText(name)));
            }
        }

        return writeProject(xmldoc, project, Format.getPrettyFormat());
    }

    /**
     * Reads the XML project file, or reports the error and returns null.
     */
    static Document readProject(final File project) {
        try {
            final SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final FileInputStream in = new FileInputStream(project);
            try {
                return builder.build(in);
            } finally {
                in.close();
            }
        } catch (final Exception e) {
            WSTDeployer.fatal("Error reading XML project file \""
                    + project.getPath() + "\".", e, null, false);
            return null;
        }
    }

    /**
     * Writes the XML project file in the format, or reports the error and
     * returns false.
     */
    static boolean writeProject(final Document xmldoc, final File project, final Format format) {
        try {
            // Encoded as the XML declaration says, whatever the platform default charset.
            final Writer writer = new OutputStreamWriter(new FileOutputStream(project), format.getEncoding());
            try {
                new XMLOutputterNotStandalone(format).output(xmldoc, writer);
            } finally {
                writer.close();
            }
        } catch (final Exception e) {
            WSTDeployer.fatal("Error writing XML project file \""
                    + project.getPath() + "\".", e, null, false);
            return false;
        }
        return true;
    }

    /**
     * Collects the elements first, so that the document may be changed
     * afterwards.
     */
    private List<Element> descendants(final Element root, final String name) {
        final List<Element> elements = new LinkedList<Element>();
        final Iterator<?> iterator = root.getDescendants(new ElementFilter(name));
        while (iterator.hasNext()) {
            elements.add((Element) iterator.next());
        }
        return elements;
    }

    /**
     * Compares, ignoring case, with the prefix plus the path of each file to
     * be removed.
     */
    static boolean fileHasToBeRemoved(final String name, final String prefix,
            final List<File> removeFileList) {
        for (final File removeFile : removeFileList) {
            if (name.equalsIgnoreCase(prefix + removeFile.getPath().replace('/', '\\'))) {
                return true;
            }
        }
        return false;
    }
}
