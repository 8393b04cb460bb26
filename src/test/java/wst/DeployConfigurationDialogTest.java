/*
 * Drives DeployConfigurationDialog as a user would. configure() runs in its own thread, the test
 * polls the open frames until the dialog shows, acts on it on the event dispatch thread, then
 * joins the thread. The tests check that Save stores the project path and a customized folder,
 * that Cancel stores nothing, that a stored custom folder survives reopening the dialog, and that
 * deploying into customized folders leaves the project file unchanged.
 */
package wst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployConfigurationDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A configuration set up as WSTDeployer.main sets it up, on a node of its own. */
	private DeployConfiguration newConfiguration(String name) throws Exception {
		Constants constant = Constants.getInstance();
		DeployConfiguration dc = new DeployConfiguration();
		dc.destProjDescr = constant.get(Constants.PRP_PRJ_FILE_DESCRIPTION);
		for(int i = 0; i < constant.getNumberOfDestinations(); i++) {
			dc.addRelPath(constant.getDest(Constants.PRP_DEST_SUBFOLDER, i));
		}
		// The nanoTime makes the project part of the path unique, so each call selects a
		// preferences node of its own. Values stored by earlier runs or other tests cannot leak
		// in.
		dc.setSourceFolder(new File(tmp.getRoot(), name + System.nanoTime() + "/Comp/Cfg").getPath());
		return dc;
	}

	/** Opens the dialog in another thread, lets the user act on it, and waits until configure() returns. */
	private void configure(final DeployConfiguration dc, final UserAction action) throws Exception {
		Thread configure = new Thread() {
			public void run() {
				dc.configure();
			}
		};
		configure.start();
		DeployConfigurationDialog dialog = null;
		// Polls at most 100 times at 100 ms, about ten seconds, for a showing frame of the dialog
		// type.
		for(int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			for(Frame f : Frame.getFrames()) {
				if(f instanceof DeployConfigurationDialog && f.isShowing()) dialog = (DeployConfigurationDialog) f;
			}
		}
		assertNotNull("dialog shown", dialog);
		final DeployConfigurationDialog shown = dialog;
		// invokeAndWait touches the Swing components on the event dispatch thread. An assertion
		// failing inside act comes back wrapped as an InvocationTargetException, so the test still
		// fails.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				action.act(shown);
			}
		});
		// The dialog's button has to let configure() return; if the thread is still alive after
		// ten seconds, the test fails.
		configure.join(10000);
		assertFalse(configure.isAlive());
	}

	private interface UserAction {
		void act(DeployConfigurationDialog dialog);
	}

	/**
	 * Walks the component tree recursively and collects only showing components of the type, in
	 * container order. Field indices therefore count the visible rows only.
	 */
	private static <T extends Component> List<T> showing(Container c, Class<T> type, List<T> found) {
		for(Component child : c.getComponents()) {
			if(type.isInstance(child) && child.isShowing()) found.add(type.cast(child));
			if(child instanceof Container) showing((Container) child, type, found);
		}
		return found;
	}

	private static AbstractButton button(Container c, String text) {
		for(AbstractButton b : showing(c, AbstractButton.class, new ArrayList<AbstractButton>())) {
			if(b.getText().equals(text)) return b;
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void saveStoresProjectAndCustomizedFolderAndCancelStoresNothing() throws Exception {
		final String project = new File(tmp.getRoot(), "ide/Demo.vcxproj").getPath();
		final String folder = new File(tmp.getRoot(), "own/model").getPath();
		DeployConfiguration dc = newConfiguration("saved");
		configure(dc, new UserAction() {
			public void act(DeployConfigurationDialog dialog) {
				List<JTextField> fields = showing(dialog.getContentPane(), JTextField.class, new ArrayList<JTextField>());
				// Field 0 holds the project file and fields 1 and 2 hold the two destination
				// folders; each row has its own "..." browse button.
				assertEquals("project and two destinations", 3, fields.size());
				assertEquals("a browse button per row", 3, showing(dialog.getContentPane(), AbstractButton.class,
						new ArrayList<AbstractButton>()).stream().filter(b -> "...".equals(b.getText())).count());
				fields.get(0).setText(project);
				// Destination fields stay read-only until Customize Subfolders is clicked.
				assertFalse(fields.get(1).isEditable());
				button(dialog.getContentPane(), "Customize Subfolders").doClick();
				assertTrue(fields.get(1).isEditable());
				fields.get(1).setText(folder);
				button(dialog.getContentPane(), "Save").doClick();
			}
		});
		assertTrue(dc.save());
		// A fresh configuration on the same source folder reads the values back, which proves they
		// reached the preferences node and are not only held in dc.
		DeployConfiguration stored = newConfiguration("other");
		stored.setSourceFolder(dc.getSourceFolder());
		assertEquals(project, stored.get(DeployConfiguration.DEST_PROJ_PATH));
		assertTrue(stored.customizedPaths());
		assertEquals(folder, stored.get(DeployConfiguration.CUSTOM_PATH + 0));

		DeployConfiguration cancelled = newConfiguration("cancelled");
		configure(cancelled, new UserAction() {
			public void act(DeployConfigurationDialog dialog) {
				showing(dialog.getContentPane(), JTextField.class, new ArrayList<JTextField>()).get(0).setText(project);
				button(dialog.getContentPane(), "Cancel").doClick();
			}
		});
		// Even an explicit save after Cancel leaves the project path empty, so text typed before
		// Cancel is dropped.
		cancelled.save();
		assertEquals("", cancelled.get(DeployConfiguration.DEST_PROJ_PATH));
	}

	@Test
	public void openingWithCustomizationOffKeepsTheStoredCustomFolder() throws Exception {
		final String folder = new File(tmp.getRoot(), "own/model").getPath();
		final DeployConfiguration dc = newConfiguration("kept");
		// configure(String) sets the project without a dialog. The custom folder is stored while
		// customization is still off.
		dc.configure(new File(tmp.getRoot(), "ide/Demo.vcxproj").getPath());
		dc.set(DeployConfiguration.CUSTOM_PATH + 0, folder);
		configure(dc, new UserAction() {
			public void act(DeployConfigurationDialog dialog) {
				// Opening the dialog must not clear the stored folder, and switching customization
				// on shows it in field 1.
				assertEquals(folder, dc.get(DeployConfiguration.CUSTOM_PATH + 0));
				button(dialog.getContentPane(), "Customize Subfolders").doClick();
				assertEquals(folder, showing(dialog.getContentPane(), JTextField.class, new ArrayList<JTextField>()).get(1).getText());
				button(dialog.getContentPane(), "Cancel").doClick();
			}
		});
	}

	@Test
	public void deploysIntoCustomizedFoldersAndLeavesTheProjectAlone() throws Exception {
		File prj = TestSupport.copyProject(tmp.newFolder("ide"));
		String before = TestSupport.read(prj);
		File model = new File(tmp.getRoot(), "own/model");
		File rxf = new File(tmp.getRoot(), "own/rxf");
		DeployConfiguration dc = newConfiguration("custom");
		dc.setSourceFolder(TestSupport.writeGeneratedSources(tmp.getRoot()).getPath());
		dc.configure(prj.getPath());
		dc.set(DeployConfiguration.CUSTOMIZED_PATHS, "true");
		dc.set(DeployConfiguration.CUSTOM_PATH + 0, model.getPath());
		dc.set(DeployConfiguration.CUSTOM_PATH + 1, rxf.getPath());

		new Deployment().deploy(null, dc);

		// Subfolders are kept below each custom folder (pkg/B.cpp, Core/RXF_Timer.c). No Model or
		// RXF folder appears beside the project, and its text is unchanged.
		assertTrue(new File(model, "A.cpp").exists());
		assertTrue(new File(model, "pkg/B.cpp").exists());
		assertTrue(new File(rxf, "Core/RXF_Timer.c").exists());
		assertFalse(new File(prj.getParentFile(), "Model").exists());
		assertFalse(new File(prj.getParentFile(), "RXF").exists());
		assertEquals(before, TestSupport.read(prj));
	}
}
