package wst.ide;

import java.io.File;
import java.util.List;

/**
 * Interface of all toolchain gateways. Deployment loads the implementation
 * wst.ide.ToolchainGateway_&lt;name&gt; for the configured PrjToolchainGateway.
 */
public interface IToolchainGateway {
	/**
	 * Adds files to the toolchain's project file and removes the listed ones from it.
	 * @param files Files to add, relative to subDir (or with full path).
	 * @param project The IDE project file selected by the user.
	 * @param type Type of the files (e.g. "RXF"), used as group name, or "." for the default group.
	 * @param subDir Subfolder beside the project file that holds the files.
	 * @param removeFileList Files to remove from the project, relative to subDir.
	 * @return true on success.
	 */
	boolean addFilesToProject(List<File> files, File project, String type, String subDir, List<File> removeFileList);
}
