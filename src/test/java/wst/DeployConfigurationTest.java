/*
 * Checks how DeployConfiguration derives project and component names from the generated source
 * path, and the preferences node they select. Further tests cover the full-path key format, the
 * choice of RXF exclude file by the library flag, and how a relative or absolute project path is
 * stored.
 */
package wst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.prefs.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployConfigurationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void takesNamesFromTheGeneratedSourcePath() throws Exception {
		String project = "Proj" + System.nanoTime();
		DeployConfiguration dc = new DeployConfiguration();
		// The trailing slash is ignored: Cfg is the last folder, Comp the one above it and the
		// project the one above that. The node path is lower-cased, for example ".../comp/cfg".
		dc.setSourceFolder("/a/ws/" + project + "/Comp/Cfg/");
		assertEquals(project, dc.getCurrentProject());
		assertEquals("Comp", dc.getCurrentComponent());
		dc.set("key", "value");
		assertTrue(dc.save());
		assertEquals("value", Preferences.userNodeForPackage(DeployConfiguration.class)
				.node("sampleenv/" + project.toLowerCase() + "/comp/cfg").get("key", null));

		// A model folder replaces only the project name, with its last element; the component
		// stays Comp.
		dc.setModelFolder("/models/MyModel");
		assertEquals("MyModel", dc.getCurrentProject());
		assertEquals("Comp", dc.getCurrentComponent());

		DeployConfiguration shortPath = new DeployConfiguration();
		// With no folders above Cfg, both names fall back to fixed defaults.
		shortPath.setSourceFolder("/Cfg");
		assertEquals("CurrentProject", shortPath.getCurrentProject());
		assertEquals("DefaultComponent", shortPath.getCurrentComponent());
	}

	@Test
	public void longFormatKeepsTheWholePathBeforeTheComponent() throws Exception {
		TestSupport.writeProperties(tmp.getRoot(), "FullPathKeys=true");
		// With FullPathKeys set, the project is the whole path before the component, here
		// "/a/ws/Proj".
		TestSupport.Result run = TestSupport.run(tmp.getRoot(), true, "--probe", "/a/ws/Proj/Comp/Cfg");
		assertTrue(run.toString(), run.output.contains("project=/a/ws/Proj component=Comp\n"));
	}

	@Test
	public void libOptionFallsBackToTheDefaultUntilSet() {
		DeployConfiguration dc = new DeployConfiguration();
		// The unique node holds no stored flag, so the library option reads as off until set, and
		// the exclude file follows it.
		dc.setSourceFolder("/a/Lib" + System.nanoTime() + "/Comp/Cfg");
		assertFalse(dc.isLibUsed());
		assertEquals("Config/RxfExcludeFilesNoLib.txt", dc.getExcludeFile());
		dc.setLibIsUsed(true);
		assertTrue(dc.isLibUsed());
		assertEquals("Config/RxfExcludeFilesLib.txt", dc.getExcludeFile());
	}

	@Test
	public void relativeProjectPathIsTakenFromTheSourceRoot() throws Exception {
		DeployConfiguration dc = new DeployConfiguration();
		dc.setSourceFolder("/a/Rel" + System.nanoTime() + "/Comp/Cfg");
		dc.setSourceRootPath(tmp.getRoot());
		// A relative path, even with a backslash, is resolved against the source root and stored
		// canonical. An absolute path is kept as given.
		dc.configure(".\\Demo.vcxproj");
		String path = dc.get(DeployConfiguration.DEST_PROJ_PATH);
		assertTrue(path, path.startsWith(tmp.getRoot().getCanonicalPath()) && path.endsWith("Demo.vcxproj"));
		dc.configure("/abs/Demo.vcxproj");
		assertEquals("/abs/Demo.vcxproj", dc.get(DeployConfiguration.DEST_PROJ_PATH));
		assertFalse(dc.customizedPaths());
	}
}
