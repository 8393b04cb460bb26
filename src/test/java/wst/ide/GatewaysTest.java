/*
 * Calls addFilesToProject of each ToolchainGateway class on small project files in a temporary
 * folder and checks the rewritten text. Each call passes the deployed files relative to the source
 * folder, the project file, two folder names and the files to remove. Listed removals disappear,
 * entries already present are not repeated, and most gateways here leave headers out, while
 * ToolchainGateway_QtCreator lists them under HEADERS. A failing call returns false and raises an
 * error dialog, whose message the class-wide closer records for lastDialog. The GHS_Multi test
 * runs the whole program as its own process instead.
 */
package wst.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wst.TestSupport;

/** One test per gateway through addFilesToProject, with the repository's settings. */
public class GatewaysTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Started once without printing, so dialogs from failing gateways are disposed and their
	 * messages kept in TestSupport.closedDialogs.
	 */
	@BeforeClass
	public static void closeErrorDialogs() {
		TestSupport.closeErrorDialogs(false);
	}

	private static List<File> files(String... paths) {
		File[] files = new File[paths.length];
		for(int i = 0; i < paths.length; i++) files[i] = new File(paths[i]);
		return Arrays.asList(files);
	}

	private static final List<File> NONE = Collections.<File>emptyList();

	private File write(String name, String... lines) throws Exception {
		return TestSupport.write(new File(tmp.getRoot(), name), lines);
	}

	/**
	 * Counts occurrences by splitting on the quoted part. Limit -1 keeps trailing empty pieces, so
	 * a match at the very end counts: "a,b," split on "," gives 3 pieces, count 2.
	 */
	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/**
	 * Assumes at least one dialog has been closed; the list is shared by every test in the JVM.
	 */
	private String lastDialog() {
		return TestSupport.closedDialogs.get(TestSupport.closedDialogs.size() - 1);
	}

	@Test
	public void netBeansAddsItemPathsToTheDeployFolderOfConfigurationsXml() throws Exception {
		File makefile = write("Makefile", "all:");
		// The target is the logicalFolder displayed as WSTDeployer, nested under root and
		// SourceFiles. The non-ASCII display name checks that the encoding survives the rewrite.
		File xml = write("nbproject/configurations.xml", "<configurationDescriptor version=\"62\">",
				"<logicalFolder name=\"root\" displayName=\"Wurzel \u00e4\">",
				"<logicalFolder name=\"SourceFiles\" displayName=\"Source Files\">",
				"<logicalFolder name=\"f1\" displayName=\"WSTDeployer\">",
				"<itemPath>Model/Old.c</itemPath><itemPath>Model/Kept.c</itemPath>",
				"</logicalFolder></logicalFolder></logicalFolder></configurationDescriptor>");
		// Kept.c stays listed once, and Old.c goes because it is on the removal list, although it
		// is also passed in.
		assertTrue(new ToolchainGateway_NetBeans().addFilesToProject(files("A.c", "pkg/B.cpp", "A.h", "Kept.c", "Old.c"),
				makefile, "Model", "Model", files("Old.c")));
		String text = TestSupport.read(xml);
		assertTrue(text, text.contains("<itemPath>Model/A.c</itemPath>"));
		assertTrue(text, text.contains("<itemPath>Model/pkg/B.cpp</itemPath>"));
		assertEquals(text, 1, count(text, "Model/Kept.c"));
		assertFalse(text, text.contains("A.h"));
		assertFalse(text, text.contains("Old.c"));
		assertTrue(text, text.contains("Wurzel \u00e4"));

		// The browsed file must be named Makefile, so app.mk is refused with a dialog.
		assertFalse(new ToolchainGateway_NetBeans().addFilesToProject(files("A.c"), write("app.mk", "all:"), "Model", "Model", NONE));
		assertTrue(lastDialog(), lastDialog().contains("expects the user to browse to a \"Makefile\""));
	}

	@Test
	public void qtCreatorReplacesTheDeployedBlockWithRxfAndModelSources() throws Exception {
		// The lines between the START and END markers hold the deployed sources, and the gateway
		// rewrites that block as a whole.
		File pro = write("app.pro", "TEMPLATE = app", "#WST_DEPLOYED_SOURCES_START", "SOURCES += \\", "\tModel/Old.cpp",
				"#WST_DEPLOYED_SOURCES_END", "CONFIG += c++11");
		ToolchainGateway_QtCreator gateway = new ToolchainGateway_QtCreator();
		// The RXF entries from the first call survive the second call, and Old.cpp from the
		// removal list is dropped.
		assertTrue(gateway.addFilesToProject(files("Core/T.cpp", "Core/T.h"), pro, "RXF", "RXF", NONE));
		assertTrue(gateway.addFilesToProject(files("A.cpp", "A.h", "pkg/B.cpp"), pro, "Model", "Model", files("Old.cpp")));
		// The block moves below the untouched lines. In SOURCES and HEADERS every entry but the
		// last ends with " \", and an empty line follows each list.
		assertEquals(Arrays.asList("TEMPLATE = app", "CONFIG += c++11", "#WST_DEPLOYED_SOURCES_START", "SOURCES += \\",
				"\tModel/pkg/B.cpp \\", "\tModel/A.cpp \\", "\tRXF/Core/T.cpp", "", "HEADERS += \\", "\tModel/A.h \\",
				"\tRXF/Core/T.h", "", "#WST_DEPLOYED_SOURCES_END", ""), Arrays.asList(TestSupport.read(pro).split("\n", -1)));
		// A missing .pro file makes the call return false.
		assertFalse(new ToolchainGateway_QtCreator().addFilesToProject(files("A.cpp"), new File(tmp.getRoot(), "missing.pro"), "Model", "Model", NONE));
	}

	@Test
	public void eclipseAddsTheFolderToListedSourceEntriesOnly() throws Exception {
		// The call is given .project, but the edits land in the .cproject file of the same folder.
		File project = write("eclipse/.project", "<projectDescription/>");
		File cproject = write("eclipse/.cproject", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<cproject><storageModule>",
				"<configuration name=\"Debug\"><sourceEntries>",
				"<entry flags=\"VALUE_WORKSPACE_PATH|RESOLVED\" kind=\"sourcePath\" name=\"RXF\"/>",
				"</sourceEntries></configuration>",
				"<configuration name=\"Release \u00e4\"><sourceEntries/></configuration></storageModule></cproject>");
		ToolchainGateway_Eclipse gateway = new ToolchainGateway_Eclipse();
		// Model is added as a sourcePath entry to both configurations, including the one whose
		// sourceEntries is empty, hence the count of two.
		assertTrue(gateway.addFilesToProject(files("A.c"), project, "Model", "Model", NONE));
		// RXF already exists in Debug, so only the second configuration gains it. The RXF/Core
		// call adds no entry with that path.
		assertTrue(gateway.addFilesToProject(files("T.c"), project, "RXF", "RXF", NONE));
		assertTrue(gateway.addFilesToProject(files("T.c"), project, "RXF", "RXF/Core", NONE));
		String text = TestSupport.read(cproject);
		assertEquals(text, 2, count(text, "<entry flags=\"VALUE_WORKSPACE_PATH|RESOLVED\" kind=\"sourcePath\" name=\"Model\" />"));
		assertEquals(text, 2, count(text, "name=\"RXF\""));
		assertFalse(text, text.contains("RXF/Core"));
		// The rewritten XML has no standalone declaration and keeps the non-ASCII configuration
		// name.
		assertFalse(text, text.contains("standalone"));
		assertTrue(text, text.contains("Release \u00e4"));

		// An entry with an empty name already covers the whole project, so Model is not added. A
		// .cproject without sourceEntries is left as it was, and both calls still return true.
		File whole = write("whole/.cproject", "<cproject><sourceEntries><entry kind=\"sourcePath\" name=\"\"/></sourceEntries></cproject>");
		assertTrue(gateway.addFilesToProject(files("A.c"), new File(whole.getParentFile(), ".project"), "Model", "Model", NONE));
		assertFalse(TestSupport.read(whole).contains("Model"));
		File none = write("none/.cproject", "<cproject/>");
		assertTrue(gateway.addFilesToProject(files("A.c"), new File(none.getParentFile(), ".project"), "Model", "Model", NONE));
		assertEquals("<cproject/>\n", TestSupport.read(none));

		// An unclosed root fails to parse, so the call returns false and the dialog names the
		// .cproject path.
		File broken = write("broken/.cproject", "<cproject>");
		assertFalse(gateway.addFilesToProject(files("A.c"), new File(broken.getParentFile(), ".project"), "Model", "Model", NONE));
		assertTrue(lastDialog(), lastDialog().contains(broken.getPath()));
	}

	@Test
	public void vs2008InsertsNewFilesIntoTheExpectedFilter() throws Exception {
		// Escaped ampersands, a CR LF character reference and a comment must survive. The result
		// is parsed again below to compare the decoded values.
		File vcproj = write("Demo.vcproj", "<?xml version=\"1.0\" encoding=\"Windows-1252\"?>",
				"<VisualStudioProject ProjectType=\"Visual C++\" Name=\"Demo\"><Tool CommandLine=\"a &amp;&amp; b&#x0D;&#x0A;c &lt; d\"/>",
				"<Description>x&amp;y</Description><Files>",
				"<Filter Name=\"Model\"><File RelativePath=\"Kept.c\"></File></Filter>",
				"<Filter Name=\"Other\"></Filter></Files><Globals><!-- none --></Globals></VisualStudioProject>");
		// Each call fills the Filter whose Name matches. A.c becomes .\Model\A.c, Kept.c is not
		// repeated, and B.c goes into Other.
		assertTrue(new ToolchainGateway_VS2008().addFilesToProject(files("A.c", "Kept.c"), vcproj, "Model", "Model", NONE));
		assertTrue(new ToolchainGateway_VS2008().addFilesToProject(files("B.c"), vcproj, "Other", "Other", NONE));
		String text = TestSupport.read(vcproj);
		assertEquals(text, 1, count(text, "RelativePath=\".\\Model\\A.c\""));
		assertEquals(text, 1, count(text, "Kept.c"));
		// New entries stay inside their own filter, so Model's entry comes before the Other
		// filter.
		assertTrue(text, text.indexOf("Model\\A.c") < text.indexOf("Name=\"Other\""));
		Element root = new SAXBuilder().build(vcproj).getRootElement();
		assertEquals("a && b\r\nc < d", root.getChild("Tool").getAttributeValue("CommandLine"));
		assertEquals("x&y", root.getChildTextTrim("Description"));
		assertEquals(".\\Other\\B.c", ((Element) root.getChild("Files").getChildren().get(1)).getChild("File").getAttributeValue("RelativePath"));

		text = TestSupport.read(vcproj);
		// With no filter of that name the call fails and leaves the text unchanged; a project that
		// does not parse is also left as written.
		assertFalse(new ToolchainGateway_VS2008().addFilesToProject(files("C.c"), vcproj, "Missing", "Missing", NONE));
		assertEquals(text, TestSupport.read(vcproj));
		File broken = write("Broken.vcproj", "<VisualStudioProject><Files><Filter Name=\"Model\">");
		assertFalse(new ToolchainGateway_VS2008().addFilesToProject(files("C.c"), broken, "Model", "Model", NONE));
		assertEquals("<VisualStudioProject><Files><Filter Name=\"Model\">\n", TestSupport.read(broken));
	}

	@Test
	public void vs13AddsToProjectAndFiltersAndRemovesListedFiles() throws Exception {
		String ns = "<Project xmlns=\"http://schemas.microsoft.com/developer/msbuild/2003\">";
		File vcxproj = write("Demo.vcxproj", ns, "<ItemGroup Label=\"Konfigurationen \u00e4\"/>",
				"<ItemGroup><ClCompile Include=\"Model/Old.c\"/><ClCompile Include=\"main.c\"/></ItemGroup></Project>");
		File filters = write("Demo.vcxproj.filters", ns, "<ItemGroup><Filter Include=\"Source Files\"/></ItemGroup>",
				"<ItemGroup><ClCompile Include=\"Model/Old.c\"><Filter>Source Files\\Model</Filter></ClCompile></ItemGroup></Project>");
		// Only .c files become ClCompile entries. Old.c is removed from the project and the
		// filters file, while main.c, which is not listed, stays.
		assertTrue(new ToolchainGateway_VS13().addFilesToProject(files("A.c", "A.h", "Old.c"), vcxproj, "Model", "Model", files("Old.c")));
		// With these two folder names E.c gets a bare entry, filed under Source Files\WSTDeployer.
		assertTrue(new ToolchainGateway_VS13().addFilesToProject(files("E.c"), vcxproj, "", ".", NONE));
		String text = TestSupport.read(vcxproj);
		assertTrue(text, text.contains("Konfigurationen \u00e4") && text.contains("<ClCompile Include=\"E.c\" />"));
		assertTrue(text, text.contains("<ClCompile Include=\"Model/A.c\" />"));
		assertTrue(text, text.contains("<ClCompile Include=\"main.c\" />"));
		assertFalse(text, text.contains("Old.c") || text.contains("A.h"));
		// Whitespace between tags is collapsed so the checks do not depend on indentation.
		text = TestSupport.read(filters).replaceAll(">\\s+<", "><");
		assertTrue(text, text.contains("<ClCompile Include=\"Model/A.c\"><Filter>Source Files\\Model</Filter></ClCompile>"));
		assertTrue(text, text.contains("<ClCompile Include=\"E.c\"><Filter>Source Files\\WSTDeployer</Filter></ClCompile>"));
		assertFalse(text, text.contains("Old.c"));
	}

	@Test
	public void uVision4AddsFilesToTheGroupAndGroupsPerPackageAndRefusesAnOptionsFile() throws Exception {
		File uvproj = write("Demo.uvproj", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<Project><Targets><Target>",
				"<TargetName>Debug</TargetName><Groups><Group><GroupName>Model</GroupName><Files>",
				"<File><FileName>Old.c</FileName><FileType>1</FileType><FilePath>Model/Old.c</FilePath></File>",
				"</Files></Group></Groups></Target></Targets></Project>");
		ToolchainGateway_uVision4 gateway = new ToolchainGateway_uVision4();
		// The .c and .cpp files get different FileType values, and B.cpp keeps its package folder
		// only in FilePath while staying in the Model group.
		assertTrue(gateway.addFilesToProject(files("A.c", "pkg/B.cpp", "A.h", "Old.c"), uvproj, "Model", "Model", files("Old.c")));
		// Core/T.c gets a Core group of its own and E.c an RXF group, whereas pkg/B.cpp above
		// stayed in Model.
		assertTrue(gateway.addFilesToProject(files("Core/T.c", "E.c"), uvproj, "RXF", "RXF", NONE));
		String text = TestSupport.read(uvproj).replaceAll(">\\s+<", "><");
		assertTrue(text, text.contains("<GroupName>Model</GroupName><Files>"
				+ "<File><FileName>A.c</FileName><FileType>1</FileType><FilePath>Model/A.c</FilePath></File>"
				+ "<File><FileName>B.cpp</FileName><FileType>8</FileType><FilePath>Model/pkg/B.cpp</FilePath></File></Files>"));
		assertTrue(text, text.contains("<GroupName>Core</GroupName><Files><File><FileName>T.c</FileName>"
				+ "<FileType>1</FileType><FilePath>RXF/Core/T.c</FilePath></File></Files>"));
		assertTrue(text, text.contains("<GroupName>RXF</GroupName><Files><File><FileName>E.c</FileName>"));
		assertFalse(text, text.contains("Old.c") || text.contains("A.h"));

		// An options file is refused, and the dialog names the ".uvopt" extension.
		assertFalse(gateway.addFilesToProject(files("A.c"), write("Demo.uvopt", "<x/>"), "Model", "Model", NONE));
		assertTrue(lastDialog(), lastDialog().contains("\".uvopt\""));
	}

	@Test
	public void ewAddsFilesToTheTypeGroupAndAppendsAMissingGroup() throws Exception {
		// Files are name elements inside nested groups, written as $PROJ_DIR$ followed by
		// backslash-separated folders.
		File ewp = write("Demo.ewp", "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>", "<project><fileVersion>2</fileVersion>",
				"<group><name>App</name><group><name>Model</name>",
				"<file><name>$PROJ_DIR$\\Model\\Old.c</name></file><file><name>$PROJ_DIR$\\Model\\Kept.c</name></file>",
				"</group></group></project>");
		ToolchainGateway_EW gateway = new ToolchainGateway_EW();
		// No RXF group exists, so one is appended as the last child of project, and the header T.h
		// is left out.
		assertTrue(gateway.addFilesToProject(files("Core/T.c", "T.h"), ewp, "RXF", "RXF", NONE));
		// The Model group is found nested inside App, and the new files follow Kept.c, with
		// slashes turned into backslashes.
		assertTrue(gateway.addFilesToProject(files("A.c", "pkg/B.cpp", "A.h", "Kept.c"), ewp, "Model", "Model", files("Old.c")));
		String text = TestSupport.read(ewp).replaceAll(">\\s+<", "><");
		assertTrue(text, text.contains("<group><name>Model</name><file><name>$PROJ_DIR$\\Model\\Kept.c</name></file>"
				+ "<file><name>$PROJ_DIR$\\Model\\A.c</name></file><file><name>$PROJ_DIR$\\Model\\pkg\\B.cpp</name></file></group></group>"
				+ "<group><name>RXF</name><file><name>$PROJ_DIR$\\RXF\\Core\\T.c</name></file></group></project>"));
		assertFalse(text, text.contains("Old.c") || text.contains(".h<"));

		// A missing .ewp returns false, with a dialog naming the file.
		assertFalse(gateway.addFilesToProject(files("A.c"), new File(tmp.getRoot(), "missing.ewp"), "Model", "Model", NONE));
		assertTrue(lastDialog(), lastDialog().contains("missing.ewp"));
	}

	@Test
	public void winIdeaChangesEveryTargetAndNumbersTheFilesWithoutGaps() throws Exception {
		// Link groups and files are numbered in their element names. The second file carries an
		// option element that must be kept.
		String target = "<TargetName>T</TargetName><LinkGroup.0><LinkGroupName>model</LinkGroupName>"
				+ "<File.0><FileName>$(IRFDIR)Model\\Old.c</FileName></File.0>"
				+ "<File.1><FileName>$(IRFDIR)Model\\Kept.c</FileName><FileOptios>-O1</FileOptios></File.1></LinkGroup.0>";
		// Targets T and U have the same content, and both must change in the same way. The file
		// has no declaration and a non-ASCII name, and the rewrite must keep both.
		File xqrf = write("Demo.xqrf", "<Root><REG_ROOT><Name>\u00e4</Name><Project><Project.0>", "<Target.0>" + target + "</Target.0>",
				"<Target.1>" + target.replace("T<", "U<") + "</Target.1></Project.0></Project></REG_ROOT></Root>");
		ToolchainGateway_winIDEA gateway = new ToolchainGateway_winIDEA();
		assertTrue(gateway.addFilesToProject(files("Core/T.c", "T.h"), xqrf, "RXF", "RXF", NONE));
		// The group named model is used for Model, and kept.C is not added beside Kept.c. After
		// Old.c goes, the files are renumbered from File.0 without a gap, and RXF becomes
		// LinkGroup.1.
		assertTrue(gateway.addFilesToProject(files("A.c", "pkg/B.cpp", "A.h", "kept.C"), xqrf, "Model", "Model", files("Old.c")));
		String text = TestSupport.read(xqrf);
		assertTrue(text, text.startsWith("<Root>") && text.contains("<Name>\u00e4</Name>"));
		text = text.replaceAll(">\\s+<", "><");
		for(String name : new String[] {"T", "U"}) {
			assertTrue(text, text.contains("<TargetName>" + name + "</TargetName><LinkGroup.0><LinkGroupName>model</LinkGroupName>"
					+ "<File.0><FileName>$(IRFDIR)Model\\Kept.c</FileName><FileOptios>-O1</FileOptios></File.0>"
					+ "<File.1><FileName>$(IRFDIR)Model\\A.c</FileName></File.1>"
					+ "<File.2><FileName>$(IRFDIR)Model\\pkg\\B.cpp</FileName></File.2></LinkGroup.0>"
					+ "<LinkGroup.1><LinkGroupName>RXF</LinkGroupName><File.0><FileName>$(IRFDIR)RXF\\Core\\T.c</FileName></File.0>"
					+ "</LinkGroup.1></Target"));
		}
		assertFalse(text, text.contains("Old.c") || text.contains(".h<"));

		// A missing project returns false, with a dialog naming the file.
		assertFalse(gateway.addFilesToProject(files("A.c"), new File(tmp.getRoot(), "missing.xqrf"), "Model", "Model", NONE));
		assertTrue(lastDialog(), lastDialog().contains("missing.xqrf"));
	}

	@Test
	public void ghsMultiAddsToTheGroupSubProjectsAndFailsWithoutThem() throws Exception {
		File dir = tmp.getRoot();
		// This gateway runs through the whole program as its own process, with a top project that
		// lists one subproject per group.
		TestSupport.writeProperties(dir, "PrjToolchainGateway=GHS_Multi", "PrjExpectedFileExtension=gpj");
		File cfg = TestSupport.writeGeneratedSources(dir);
		File top = write("ide/default.gpj", "#!gbuild", "[Project]", "Model.gpj", "RXF.gpj");
		// Old.c is in the previous file list and no longer generated, so it is removed. Old.cpp,
		// absent from that list, stays, and so does Kept.c.
		File model = write("ide/Model.gpj", "[Subproject]", "Model/Old.c", "Model/Old.cpp", "Model/Kept.c");
		File rxf = write("ide/RXF.gpj");
		write("ide/Model/WSTDeployer_PreviousFileList.txt", "Old.c");
		TestSupport.Result run = TestSupport.run(dir, false, cfg.getPath(), "-project", top.getPath());
		assertEquals(run.toString(), 0, run.exit);
		String text = TestSupport.read(model);
		// The header line and surviving entries come first. New files follow with backslashes, and
		// pkg/B.cpp is listed as Model\B.cpp without its package folder.
		assertTrue(text, text.startsWith("[Subproject]\nModel/Old.cpp\nModel/Kept.c\n") && text.contains("\nModel\\A.cpp\n")
				&& text.contains("\nModel\\B.cpp\n") && !text.contains("Old.c\n") && !text.contains(".h"));
		// RXF.gpj starts empty, so a newline is prepended to let the first entry match too.
		text = "\n" + TestSupport.read(rxf);
		assertTrue(text, text.contains("\nRXF\\RXF_Timer.c\n") && text.contains("\nRXF\\RXF_Events.c\n"));
		// A second run with the same sources must not list A.cpp twice.
		run = TestSupport.run(dir, false, cfg.getPath());
		assertEquals(run.toString() + TestSupport.read(model), 1, count(TestSupport.read(model), "Model\\A.cpp"));

		// Once the top project names no subprojects, the run fails, and the dialog asks for a
		// group named RXF.
		write("ide/default.gpj", "#!gbuild", "[Project]");
		run = TestSupport.run(dir, false, cfg.getPath());
		assertNotEquals(run.toString(), 0, run.exit);
		assertTrue(run.output, run.output.contains("DIALOG: No place to insert new files found.\nExpected a group \"RXF\""));
	}
}
