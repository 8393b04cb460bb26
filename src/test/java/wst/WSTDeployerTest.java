/*
 * Runs the whole program as its own process through TestSupport.run, with the repository's
 * settings written into a temporary folder. It checks the deployed files, the entries written into
 * the project and filters files, and the output of failing runs. The first test runs twice, and
 * its second run gets no -project argument.
 */
package wst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSTDeployerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deploysIntoTheProjectAndDropsARemovedSourceOnTheNextRun() throws Exception {
		File dir = tmp.getRoot();
		TestSupport.writeProperties(dir);
		File cfg = TestSupport.writeGeneratedSources(dir);
		File prj = TestSupport.copyProject(new File(dir, "ide"));
		File filters = new File(dir, "ide/Demo.vcxproj.filters");

		// headless false lets TestSupport.main start its dialog closer, which prints each error
		// dialog into the captured output.
		TestSupport.Result run = TestSupport.run(dir, false, cfg.getPath(), "-project", prj.getPath());
		assertEquals(run.toString(), 0, run.exit);
		assertTrue(new File(dir, "ide/Model/A.cpp").exists());
		assertTrue(new File(dir, "ide/Model/A.h").exists());
		assertTrue(new File(dir, "ide/Model/pkg/B.cpp").exists());
		assertTrue(new File(dir, "ide/RXF/RXF_Events.c").exists());
		assertTrue(new File(dir, "ide/RXF/Core/RXF_Timer.c").exists());
		assertFalse("excluded by the no-lib list", new File(dir, "ide/RXF/RXF_Trace.c").exists());
		for(File f : new File[] {prj, filters}) {
			String text = TestSupport.read(f);
			assertTrue(text, text.contains("Include=\"Model/pkg/B.cpp\""));
			assertTrue(text, text.contains("Include=\"Model/A.cpp\""));
			assertTrue(text, text.contains("Include=\"RXF/Core/RXF_Timer.c\""));
			// Headers are deployed but not listed: A.h exists under Model, yet neither project
			// file mentions it.
			assertFalse(text, text.contains("A.h"));
			assertFalse(text, text.contains("RXF_Trace"));
			// Entries must be relative, so the absolute temporary path never appears in either
			// file.
			assertFalse(text, text.contains(dir.getPath()));
		}

		assertTrue(new File(cfg, "pkg/B.cpp").delete());
		// No -project argument this time, yet the assertions expect the same project to be
		// updated, with B.cpp gone from both the folder and the project.
		run = TestSupport.run(dir, false, cfg.getPath());
		assertEquals(run.toString(), 0, run.exit);
		assertFalse(new File(dir, "ide/Model/pkg/B.cpp").exists());
		assertFalse(TestSupport.read(prj).contains("B.cpp"));
		assertTrue(TestSupport.read(prj).contains("Include=\"Model/A.cpp\""));
	}

	@Test
	public void aFailingGatewayNamesTheProjectInTheError() throws Exception {
		File dir = tmp.getRoot();
		// With winIDEA settings and this minimal project, the test expects a dialog naming the
		// project path and no ClassNotFoundException in the output.
		TestSupport.writeProperties(dir, "PrjToolchainGateway=winIDEA", "PrjExpectedFileExtension=xqrf");
		File cfg = TestSupport.writeGeneratedSources(dir);
		File prj = TestSupport.write(new File(dir, "ide/Demo.xqrf"),
				"<Root><REG_ROOT><Project><Project.0><Target.0><LinkGroup.0><File.0/></LinkGroup.0></Target.0></Project.0></Project></REG_ROOT></Root>");
		TestSupport.Result run = TestSupport.run(dir, false, cfg.getPath(), "-project", prj.getPath());
		assertTrue(run.output, run.output.contains("DIALOG: Failed to add files to the project \"" + prj.getPath() + "\"."));
		assertFalse(run.output, run.output.contains("ClassNotFoundException"));
	}

	@Test
	public void withoutASourceFolderItShowsTheUsage() throws Exception {
		TestSupport.writeProperties(tmp.getRoot());
		// No arguments and headless, so no dialog closer starts. The usage text must reach the
		// output and the exit code must be non-zero.
		TestSupport.Result run = TestSupport.run(tmp.getRoot(), true);
		assertNotEquals(0, run.exit);
		assertTrue(run.output, run.output.contains("Usage: java -jar WSTDeployer.jar <generated source folder>"));
	}
}
