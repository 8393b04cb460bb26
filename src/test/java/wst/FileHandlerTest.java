/*
 * Checks FileHandler on files in a temporary folder: hourly project backups and their pruning to
 * three, matching file names against comma-separated patterns, stripping a common root from a
 * path, and reading file lists.
 */
package wst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects the text after "Backup_" (7 characters) from every sibling named after the project.
	 * The TreeSet sorts these stamps as text.
	 */
	private Set<String> backups(File prj) {
		Set<String> names = new TreeSet<String>();
		for(String name : prj.getParentFile().list()) {
			if(name.startsWith(prj.getName() + ".Backup_")) names.add(name.substring(name.indexOf("Backup_") + 7));
		}
		return names;
	}

	@Test
	public void keepsHourlyBackupsAndDeletesTheOldestOfThree() throws Exception {
		File prj = TestSupport.write(tmp.newFile("Demo.vcxproj"), "<Project/>");
		FileHandler fh = new FileHandler();
		fh.backupProjectFile(prj);
		Set<String> first = backups(prj);
		assertEquals(1, first.size());
		// A second backup within the same hour adds nothing.
		fh.backupProjectFile(prj);
		assertEquals(first, backups(prj));

		// Two older stamps are planted by hand. The fresh backup is still within the hour, so the
		// third call writes nothing and deletes nothing.
		for(String stamp : new String[] {"2020-01-02_10-00-00", "2020-01-01_10-00-00"}) {
			TestSupport.write(new File(tmp.getRoot(), "Demo.vcxproj.Backup_" + stamp), "old");
		}
		fh.backupProjectFile(prj);
		assertEquals("the newest is within the hour", 3, backups(prj).size());

		// After the fresh backup is deleted the next call writes a new one. That makes four, and
		// the oldest stamp is removed to keep three.
		assertTrue(new File(tmp.getRoot(), "Demo.vcxproj.Backup_" + first.iterator().next()).delete());
		TestSupport.write(new File(tmp.getRoot(), "Demo.vcxproj.Backup_2020-01-03_10-00-00"), "old");
		fh.backupProjectFile(prj);
		Set<String> kept = backups(prj);
		assertEquals(kept.toString(), 3, kept.size());
		assertFalse(kept.contains("2020-01-01_10-00-00"));
		assertTrue(kept.containsAll(Arrays.asList("2020-01-02_10-00-00", "2020-01-03_10-00-00")));
	}

	@Test
	public void matchesPatternsByEndingOrWholeNameIgnoringCase() {
		// The comma-separated patterns are trimmed, and "*.x" matches by ending regardless of
		// case, so a.C matches *.c but a.cc does not.
		assertTrue(FileHandler.fileMatchesPattern(new File("src/a.C"), "*.c,*.cpp"));
		assertTrue(FileHandler.fileMatchesPattern(new File("b.cpp"), " *.h , *.CPP "));
		// A pattern without a star must equal the whole name, ignoring case.
		assertTrue(FileHandler.fileMatchesPattern(new File("Makefile"), "makefile"));
		assertFalse(FileHandler.fileMatchesPattern(new File("a.cc"), "*.c"));
		assertFalse(FileHandler.fileMatchesPattern(new File("xmakefile"), "makefile"));
	}

	@Test
	public void removesACommonRootIgnoringCase() {
		// The root is compared without case, and the remainder keeps the path's own case. A path
		// outside the root, or one equal to it, comes back unchanged.
		assertEquals("pkg/a.c", FileHandler.removeCommonRootPath("/Gen/Cfg/pkg/a.c", "/gen/cfg/"));
		assertEquals("/other/a.c", FileHandler.removeCommonRootPath("/other/a.c", "/gen/cfg/"));
		assertEquals("/gen/cfg/", FileHandler.removeCommonRootPath("/gen/cfg/", "/gen/cfg/"));
	}

	@Test
	public void listFilesSkipCommentAndEmptyLines() throws Exception {
		File list = TestSupport.write(tmp.newFile("list.txt"), "// files", "", "a.c", "sub/b.c");
		// Each entry is resolved against the root, or kept relative when the root is null.
		assertEquals(Arrays.asList(new File("root/a.c"), new File("root/sub/b.c")), FileHandler.getFileListFromTextFile(list, "root"));
		assertEquals(Arrays.asList(new File("a.c"), new File("sub/b.c")), FileHandler.getFileListFromTextFile(list, null));
	}
}
