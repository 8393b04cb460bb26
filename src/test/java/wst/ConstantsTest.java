/*
 * Checks Constants in two ways: macro expansion of environment variables against the real
 * environment, and a probe run in a temporary folder with a written properties file, whose printed
 * lines show how destinations are counted and how flag and number values are read.
 */
package wst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConstantsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void expandsEnvironmentMacrosAndLeavesAnUnsetOne() {
		String home = System.getenv("HOME");
		String path = System.getenv("PATH");
		// The expected strings are built from HOME and PATH, so the test is skipped, not failed,
		// when either is unset or when WST_UNSET_VARIABLE happens to be set.
		assumeTrue(home != null && path != null && System.getenv("WST_UNSET_VARIABLE") == null);
		Constants constant = Constants.getInstance();
		assertEquals(home + "/x:" + path, constant.replaceEnvironmentVariableMacros("@ENV:HOME@/x:@ENV:PATH@", "test"));
		// Once a macro names an unset variable, that macro and every one after it stay as written;
		// only the HOME macro before it is expanded.
		assertEquals(home + "/@ENV:WST_UNSET_VARIABLE@/@ENV:PATH@",
				constant.replaceEnvironmentVariableMacros("@ENV:HOME@/@ENV:WST_UNSET_VARIABLE@/@ENV:PATH@", "test"));
	}

	@Test
	public void countsDestinationsUpToTheFirstGapAndReadsMissingOrMalformedValues() throws Exception {
		// Only Dest3Label is written, yet the probe must report two destinations, so a destination
		// numbered after a gap is not counted.
		TestSupport.writeProperties(tmp.getRoot(), "Dest3Label=Extra", "Flag= TRUE ", "Number=12", "Bad=twelve");
		TestSupport.Result run = TestSupport.run(tmp.getRoot(), true, "--probe", "x", "Flag", "Number", "Bad", "Missing");
		assertEquals(run.toString(), 0, run.exit);
		assertTrue(run.output, run.output.contains("destinations=2\n"));
		// " TRUE " reads as true despite the spaces and case. A value that is not a number, and a
		// missing key, give -1 as int and false as bool.
		assertTrue(run.output, run.output.contains("Flag bool=true int=-1\n"));
		assertTrue(run.output, run.output.contains("Number bool=false int=12\n"));
		assertTrue(run.output, run.output.contains("Bad bool=false int=-1\n"));
		assertTrue(run.output, run.output.contains("Missing bool=false int=-1\n"));
	}
}
