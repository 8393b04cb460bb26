package wst.ide;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.output.Format;

import wst.Constants;
import wst.FileHandler;

/**
 * Reads a winIDEA project file (*.xqrf) and adds the given files to it. The
 * project is XML whose element names are numbered: each
 * &lt;Project.N&gt;&lt;Target.N&gt; holds its own file list as
 * &lt;LinkGroup.N&gt;&lt;LinkGroupName&gt;NAME&lt;/LinkGroupName&gt;
 * &lt;File.N&gt;&lt;FileName&gt;$(IRFDIR)path\file.c&lt;/FileName&gt;&lt;/File.N&gt;
 * ...&lt;/LinkGroup.N&gt;, so every target gets the same changes. Files on the
 * list of files to be removed are removed from the project; only files
 * matching the implementation file extension(s) specified in the properties
 * file are added.
 */
public class ToolchainGateway_winIDEA implements IToolchainGateway {
    /** Prefix of the file paths in the project, standing for its folder. */
    private static final String IRF_DIR = "$(IRFDIR)";

    private Logger logger = Logger.getLogger("WSTDeployerLog");

    private Constants constant = Constants.getInstance();

    /**
     * Adds the files to the group named by type (or PrjDeployFolder, if type
     * is empty or ".") of every target, creating the group if a target has
     * none of that name.
     */
    @Override
    public boolean addFilesToProject(final List<File> files,
            final File project, final String type, String subDir,
            final List<File> removeFileList) {
        this.logger.info("WSTDeployer Toolchain Gateway (JDOM based), "
                + "adding files to winIDEA project \""
                + project.getPath() + "\"");

        // "." refers to the folder itself, so no subfolder is used
        if (subDir.compareTo(".") == 0) {
            subDir = "";
        }
        final String prefix = IRF_DIR
                + (subDir.length() > 0 ? subDir.replace('/', '\\') + "\\" : "");
        final String groupName = ((type.length() < 1) || type.contentEquals("."))
                ? this.constant.get("PrjDeployFolder") : type.trim();
        // Only add RXF file names, not paths, unless RXF subfolders are kept.
        final boolean namesOnly = type.trim().equalsIgnoreCase("RXF")
                && !this.constant.getBool("PrjRxfSubfoldersAsGroups");
        this.logger.info("WSTDeployer will be looking for a group \""
                + groupName + "\" in each target of the project file.");

        final Document xmldoc = ToolchainGateway_EW.readProject(project);
        if (xmldoc == null) {
            return false;
        }

        final List<Element> targets = new LinkedList<Element>();
        final Iterator<?> iterator = xmldoc.getRootElement().getDescendants(new ElementFilter());
        while (iterator.hasNext()) {
            final Element element = (Element) iterator.next();
            if (element.getName().matches("Project\\.\\d+")) {
                targets.addAll(this.numbered(element, "Target"));
            }
        }

        for (final Element target : targets) {
            final Set<Element> changedGroups = new LinkedHashSet<Element>();
            // Every file of the target is known, unless it is to be removed.
            final Set<String> knownFiles = new HashSet<String>();
            Element group = null;
            for (final Element candidate : this.numbered(target, "LinkGroup")) {
                for (final Element file : this.numbered(candidate, "File")) {
                    final String name = file.getChildTextTrim("FileName");
                    if (ToolchainGateway_EW.fileHasToBeRemoved(name, prefix, removeFileList)) {
                        file.detach();
                        changedGroups.add(candidate);
                        this.logger.info("File \"" + name + "\" has been removed.");
                    } else {
                        knownFiles.add(name.toLowerCase());
                    }
                }
                if ((group == null) && groupName.equalsIgnoreCase(candidate.getChildTextTrim("LinkGroupName"))) {
                    group = candidate;
                }
            }
            if (group == null) {
                this.logger.info("The expected group \"" + groupName
                        + "\" could not be found. Creating this group.");
                group = new Element("LinkGroup." + this.numbered(target, "LinkGroup").size())
                        .addContent(new Element("LinkGroupName").setText(groupName));
                target.addContent(group);
            }

            for (final File file : files) {
                final String name = prefix
                        + (namesOnly ? file.getName() : file.getPath()).replace('/', '\\');
                if (FileHandler.fileMatchesPattern(file, this.constant.get("DefaultImplExtension"))
                        && knownFiles.add(name.toLowerCase())) {
                    this.logger.trace("Adding file \"" + name + "\" in group \""
                            + groupName + "\" to the project file.");
                    group.addContent(new Element("File." + this.numbered(group, "File").size())
                            .addContent(new Element("FileName").setText(name)));
                    changedGroups.add(group);
                }
            }

            // Number the files of each changed group again, without gaps.
            for (final Element changed : changedGroups) {
                int number = 0;
                for (final Element file : this.numbered(changed, "File")) {
                    file.setName("File." + number++);
                }
            }
        }

        // winIDEA's own files have no XML declaration.
        return ToolchainGateway_EW.writeProject(xmldoc, project, Format.getPrettyFormat().setOmitDeclaration(true));
    }

    /**
     * The children named name.N, in document order, collected first so that
     * the document may be changed afterwards.
     */
    private List<Element> numbered(final Element parent, final String name) {
        final List<Element> elements = new LinkedList<Element>();
        for (final Object child : parent.getChildren()) {
            if (((Element) child).getName().matches(name + "\\.\\d+")) {
                elements.add((Element) child);
            }
        }
        return elements;
    }
}
