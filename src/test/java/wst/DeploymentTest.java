/*
 * Tests Deployment and DeployConfiguration in a temporary folder holding generated sources and a
 * copied project. Some tests call Deployment.deploy in this JVM on a configuration built by
 * setUpProject. Others run the whole program as its own process with written settings.
 * setUpProject fills the cfg, ide and prj fields that the helpers read, so it must run first in
 * each in-process test.
 */
package wst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeploymentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File cfg;
	private File ide;
	private File prj;

	/**
	 * Started once for the class without printing, so an error dialog raised in this JVM is
	 * disposed instead of holding the test.
	 */
	@BeforeClass
	public static void closeErrorDialogs() {
		TestSupport.closeErrorDialogs(false);
	}

	/** Generated sources and a VS2013 project, with a configuration set up as WSTDeployer.main sets it up. */
	private DeployConfiguration setUpProject() throws Exception {
		cfg = TestSupport.writeGeneratedSources(tmp.getRoot());
		ide = new File(tmp.getRoot(), "ide");
		prj = TestSupport.copyProject(ide);
		DeployConfiguration dc = new DeployConfiguration();
		// The tests expect model files under ide/Model and RXF files under ide/RXF, matching these
		// two relative paths.
		dc.addRelPath("Model");
		dc.addRelPath("RXF");
		dc.setSourceFolder(cfg.getPath());
		dc.configure(prj.getPath());
		return dc;
	}

	private boolean deployed(String path) {
		return new File(ide, path).exists();
	}

	private void deployAfresh(DeployConfiguration dc) {
		// Only the RXF folder is cleared, so each exclusion check sees what this deploy wrote; a
		// file left from an earlier run would make an assertFalse fail.
		FileHandler.deleteDir(new File(ide, "RXF"));
		new Deployment().deploy(null, dc);
	}

	@Test
	public void looksUpTheExclusionFileInSourceFolderThenProjectFolderThenInstall() throws Exception {
		DeployConfiguration dc = setUpProject();
		File inSources = TestSupport.write(new File(cfg, "WSTDeployerExcludedFiles.txt"), "RXF_Events.c");
		File inProject = TestSupport.write(new File(ide, "WSTDeployerExcludedFiles.txt"), "Core/RXF_Timer.c");
		// With both lists present only the source-folder list applies: RXF_Events.c is left out,
		// while Core/RXF_Timer.c, named only in the project-folder list, is still deployed.
		deployAfresh(dc);
		assertFalse(deployed("RXF/RXF_Events.c"));
		assertTrue(deployed("RXF/Core/RXF_Timer.c") && deployed("RXF/RXF_Trace.c"));

		assertTrue(inSources.delete());
		deployAfresh(dc);
		assertFalse(deployed("RXF/Core/RXF_Timer.c"));
		assertTrue(deployed("RXF/RXF_Events.c") && deployed("RXF/RXF_Trace.c"));

		// With neither list left, the installed default applies, which the assertions show leaves
		// out RXF_Trace.c.
		assertTrue(inProject.delete());
		deployAfresh(dc);
		assertFalse(deployed("RXF/RXF_Trace.c"));
		assertTrue(deployed("RXF/RXF_Events.c") && deployed("RXF/Core/RXF_Timer.c"));

		// With the library in use none of the three .c files is deployed, yet the header
		// RXF_Events.h still is.
		dc.setLibIsUsed(true);
		deployAfresh(dc);
		assertFalse(deployed("RXF/RXF_Trace.c") || deployed("RXF/RXF_Events.c") || deployed("RXF/Core/RXF_Timer.c"));
		assertTrue(deployed("RXF/RXF_Events.h"));
	}

	@Test
	public void modelFileOverridesRxfFileAndAdditionalFilesAreDeployed() throws Exception {
		DeployConfiguration dc = setUpProject();
		// A source file with the name of an RXF file is deployed under Model, and the RXF copy is
		// skipped.
		TestSupport.write(new File(cfg, "RXF_Events.c"), "int own;");
		TestSupport.write(new File(cfg, "extra/Notes.txt"), "notes");
		// Besides a comment line and an empty line, the list names one file, which is deployed
		// under Model/extra.
		TestSupport.write(new File(cfg, "WSTDeployerAdditionalFiles.txt"), "// deployed beside the sources", "", "extra/Notes.txt");
		deployAfresh(dc);
		assertEquals("int own;\n", TestSupport.read(new File(ide, "Model/RXF_Events.c")));
		assertFalse(deployed("RXF/RXF_Events.c"));
		assertTrue(deployed("RXF/Core/RXF_Timer.c"));
		assertTrue(deployed("Model/extra/Notes.txt"));
	}

	@Test
	public void fileListReplacesTheScanOfTheSourceFolder() throws Exception {
		DeployConfiguration dc = setUpProject();
		// The list names only A.cpp, so A.h and pkg/B.cpp are neither deployed nor put into the
		// project.
		dc.setDeployFileList(TestSupport.write(new File(tmp.getRoot(), "list.txt"), "// files to deploy", "A.cpp").getPath());
		deployAfresh(dc);
		assertTrue(deployed("Model/A.cpp"));
		assertFalse(deployed("Model/pkg/B.cpp") || deployed("Model/A.h"));
		String text = TestSupport.read(prj);
		assertTrue(text, text.contains("Include=\"Model/A.cpp\""));
		assertFalse(text, text.contains("B.cpp"));
	}

	@Test
	public void oneDestinationWithExclusionByNameAndRedundantFilesKept() throws Exception {
		File dir = tmp.getRoot();
		// Keys without '=' are removed from the written settings. Dropping the Dest1 keys leaves
		// every file under ide/Model.
		TestSupport.writeProperties(dir, "Dest1Name", "Dest1Label", "Dest1Subfolder", "RxfExcludeByFilenameOnly=true",
				"PrjRemoveRedundantSourceFiles=false");
		cfg = TestSupport.writeGeneratedSources(dir);
		// Matched by file name only, this entry excludes Core/RXF_Timer.c although it gives no
		// folder.
		TestSupport.write(new File(cfg, "WSTDeployerExcludedFiles.txt"), "RXF_Timer.c");
		prj = TestSupport.copyProject(new File(dir, "ide"));
		// Gone.cpp is in the previous file list but is no longer generated. With
		// PrjRemoveRedundantSourceFiles=false it must survive the run.
		TestSupport.write(new File(dir, "ide/Model/WSTDeployer_PreviousFileList.txt"), "Gone.cpp");
		TestSupport.write(new File(dir, "ide/Model/Gone.cpp"), "int gone;");
		TestSupport.Result run = TestSupport.run(dir, false, cfg.getPath(), "-project", prj.getPath());
		assertEquals(run.toString(), 0, run.exit);
		assertTrue(new File(dir, "ide/Model/RXF_Events.c").exists());
		assertFalse(new File(dir, "ide/Model/Core/RXF_Timer.c").exists());
		assertTrue(new File(dir, "ide/Model/Gone.cpp").exists());
		String text = TestSupport.read(prj);
		assertTrue(text, text.contains("Include=\"Model/RXF_Events.c\"") && text.contains("Include=\"Model/A.cpp\""));
	}

	@Test
	public void missingRxfFolderAndUnknownGatewayAreFatal() throws Exception {
		File dir = tmp.getRoot();
		File missing = new File(dir, "missing");
		// Two faults in one run, a missing install base and an unsupported gateway name. Both
		// dialogs must appear in the output.
		TestSupport.writeProperties(dir, "PrjToolchainGateway=Nope", "DirWSTInstallBase=" + missing.getPath());
		cfg = TestSupport.writeGeneratedSources(dir);
		prj = TestSupport.copyProject(new File(dir, "ide"));
		TestSupport.Result run = TestSupport.run(dir, false, cfg.getPath(), "-project", prj.getPath());
		assertNotEquals(run.toString(), 0, run.exit);
		// TestSupport.main prints each closed dialog as "DIALOG: " plus its message. The expected
		// path is the install base with /SampleEnv/Source appended.
		assertTrue(run.output, run.output.contains("DIALOG: Expected file or directory not found or not accessible:\r\n\r\n"
				+ "RXF source folder: " + missing.getPath() + "/SampleEnv/Source\n"));
		assertTrue(run.output, run.output.contains("DIALOG: Your WSTDeployer is configured for the toolchain \"Nope\", but it is not supported.\n"
				+ "Supported toolchains are:\n Eclipse EW NetBeans uVision4 uVision5 VS2008 VS13 VS15 GHS_Multi winIDEA TSK_VX QtCreator\n"));
	}
}
