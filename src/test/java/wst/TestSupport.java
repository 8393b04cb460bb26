package wst;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Helpers of the tests: closes error dialogs, writes files and settings, and runs the program as
 * its own process (main of this class: closes error dialogs, then starts WSTDeployer, or with
 * "--probe" prints what the program's classes read from the settings).
 */
public class TestSupport {
	/** Messages of the error dialogs closed so far. */
	public static final List<String> closedDialogs = Collections.synchronizedList(new ArrayList<String>());

	private static Timer closer;

	/** Closes every error dialog shown from now on, keeping its message (and printing it). */
	public static synchronized void closeErrorDialogs(final boolean print) {
		if(closer != null) return;
		closer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for(Window w : Window.getWindows()) {
					if(!(w instanceof JDialog) || !w.isShowing()) continue;
					java.awt.Container content = ((JDialog) w).getContentPane();
					if(content.getComponentCount() == 0 || !(content.getComponent(0) instanceof JOptionPane)) continue;
					JOptionPane pane = (JOptionPane) content.getComponent(0);
					if(pane.getMessageType() == JOptionPane.ERROR_MESSAGE) {
						closedDialogs.add(String.valueOf(pane.getMessage()));
						if(print) System.out.println("DIALOG: " + pane.getMessage());
						w.dispose();
					}
				}
			}
		});
		closer.start();
	}

	public static void main(String[] args) throws Exception {
		if(args.length > 0 && args[0].equals("--probe")) {
			Constants constant = Constants.getInstance();
			System.out.println("destinations=" + constant.getNumberOfDestinations());
			DeployConfiguration dc = new DeployConfiguration();
			dc.setSourceFolder(args[1]);
			System.out.println("project=" + dc.getCurrentProject() + " component=" + dc.getCurrentComponent());
			for(int i = 2; i < args.length; i++) {
				System.out.println(args[i] + " bool=" + constant.getBool(args[i]) + " int=" + constant.getInt(args[i]));
			}
			return;
		}
		if(!java.awt.GraphicsEnvironment.isHeadless()) closeErrorDialogs(true);
		WSTDeployer.main(args);
	}

	/** Output and exit code of a run. */
	public static class Result {
		public final int exit;
		public final String output;
		Result(int exit, String output) { this.exit = exit; this.output = output; }
		public String toString() { return "exit " + exit + ":\n" + output; }
	}

	/** Runs TestSupport.main as its own process in the folder, with its own preferences. */
	public static Result run(File dir, boolean headless, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Djava.util.prefs.userRoot=" + new File(dir, "prefs").getAbsolutePath(),
				"-Djava.awt.headless=" + headless, TestSupport.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
		if(!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("timed out:\n" + out);
		}
		return new Result(p.exitValue(), out);
	}

	/** Writes the repository's settings into the folder, with the install base made absolute, the given key=value pairs set and keys without value removed. */
	public static void writeProperties(File dir, String... overrides) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream("WSTDeployer.properties");
		p.load(in);
		in.close();
		p.setProperty("DirWSTInstallBase", new File("stubs").getAbsolutePath());
		for(String o : overrides) {
			if(o.contains("=")) p.setProperty(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
			else p.remove(o);
		}
		OutputStream out = new FileOutputStream(new File(dir, "WSTDeployer.properties"));
		p.store(out, null);
		out.close();
	}

	/** Writes the lines into the file, creating its folders. */
	public static File write(File file, String... lines) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file;
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Writes a generated source folder gen/<dir name>/Comp/Cfg in dir, with A.cpp, A.h and pkg/B.cpp. */
	public static File writeGeneratedSources(File dir) throws Exception {
		File cfg = new File(dir, "gen/" + dir.getName() + "/Comp/Cfg");
		write(new File(cfg, "A.cpp"), "#include \"A.h\"");
		write(new File(cfg, "A.h"), "int a;");
		write(new File(cfg, "pkg/B.cpp"), "int b;");
		return cfg;
	}

	/** Copies the VS2013 project stand-in into the folder. */
	public static File copyProject(File dir) throws Exception {
		dir.mkdirs();
		Files.copy(new File("stubs/VS2013/Demo.vcxproj.filters").toPath(), new File(dir, "Demo.vcxproj.filters").toPath());
		return Files.copy(new File("stubs/VS2013/Demo.vcxproj").toPath(), new File(dir, "Demo.vcxproj").toPath()).toFile();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for(int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toByteArray();
	}
}
