package wst.ide;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.output.Format;

/**
 * Adds deployed folders to an Eclipse CDT project (the user selects its .project file). Eclipse
 * builds every source file below the project folder, unless the .cproject beside the .project file
 * lists source folders in &lt;sourceEntries&gt;; then the subfolder is added to each such list.
 */
public class ToolchainGateway_Eclipse implements IToolchainGateway {
	/**
	 * The log4j logger of WSTDeployer.
	 */
	private Logger logger = Logger.getLogger("WSTDeployerLog");

	/**
	 * Adds the subfolder to the source entries of the project's .cproject file, if it lists any.
	 */
	@Override
	public boolean addFilesToProject(List<File> files, File project, String type, String subDir, List<File> removeFileList) {
		logger.info("WSTDeployer Toolchain Gateway (JDOM based), adding folder \"" + subDir + "\" to Eclipse project \"" + project.getPath() + "\"");
		String folder = subDir.replace('\\', '/');
		File cproject = new File(project.getParentFile(), ".cproject");
		List<Element> sourceEntriesList = new LinkedList<Element>();
		Document xmldoc = null;
		if(folder.length() > 0 && !folder.equals(".") && cproject.exists()) {
			xmldoc = ToolchainGateway_EW.readProject(cproject);
			if(xmldoc == null) {
				return false;
			}
			// Collected first, because the document must not change while it is iterated.
			Iterator<?> iterator = xmldoc.getDescendants(new ElementFilter("sourceEntries"));
			while(iterator.hasNext()) {
				sourceEntriesList.add((Element) iterator.next());
			}
		}
		if(sourceEntriesList.isEmpty()) {
			logger.info("The folder \"" + subDir + "\" is built as part of the project, no source folders are listed in \"" + cproject.getPath() + "\".");
			return true;
		}
		for(Element sourceEntries : sourceEntriesList) {
			if(isListed(sourceEntries, folder)) {
				logger.trace("The folder \"" + folder + "\" is already a source folder of the project.");
			} else {
				logger.trace("Adding source folder \"" + folder + "\" to the project.");
				Element entry = new Element("entry");
				entry.setAttribute("flags", "VALUE_WORKSPACE_PATH|RESOLVED");
				entry.setAttribute("kind", "sourcePath");
				entry.setAttribute("name", folder);
				sourceEntries.addContent(entry);
			}
		}
		return ToolchainGateway_EW.writeProject(xmldoc, cproject, Format.getPrettyFormat());
	}

	/**
	 * An entry names the folder if it names the folder itself, a folder above it, or the whole
	 * project (name "").
	 */
	private boolean isListed(Element sourceEntries, String folder) {
		for(Object entry : sourceEntries.getChildren("entry")) {
			String name = ((Element) entry).getAttributeValue("name", "").replace('\\', '/');
			if(name.length() == 0 || folder.equals(name) || folder.startsWith(name + "/")) {
				return true;
			}
		}
		return false;
	}
}
