/*
 * Copies, moves, deletes and lists files for a deployment run, and reads and writes text files of
 * paths. A batch copy builds one progress dialog and keeps it, with a running file offset, in
 * instance fields. It then hands each file set to the per-set copy, which reports progress, checks
 * for cancel and copies each file with its modification time kept. Path lists written one path per
 * line are read back as File objects, and the removal checks subtract the current list from the
 * previous one. Project backups reuse the listing and the timed copy, while the remaining static
 * helpers handle pattern matching, relative paths, text files and encoding conversion on their
 * own.
 */
package wst;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import javax.swing.ProgressMonitor;

import org.apache.log4j.Logger;

public class FileHandler {
	/**
	 * Looked up by key for the progress dialog message.
	 */
	private Constants constant = Constants.getInstance();
	private static Logger logger = Logger.getLogger("WSTDeployerLog");
	/**
	 * Set only while copy(List) runs; the per-set copy reports progress only when it is not null,
	 * so a direct call to that method copies without a dialog.
	 */
	private ProgressMonitor pm = null;
	/**
	 * Number of files in the sets already done, added to the index inside the current set so
	 * progress carries on from one set to the next.
	 */
	private int pmAddCount = 0;

	/**
	 * Delegates with the same-folder check turned on, so a source already inside the destination
	 * folder is not copied.
	 */
	public void copy(File sourceFile, File destinationFile) {
		copy(sourceFile, destinationFile, true);
	}
	
	/**
	 * Creates the destination's folders first, then streams the bytes through a 1 KB buffer. Every
	 * failure is logged and ends the call without an exception, so callers cannot tell a copy from
	 * a skip or a failure.
	 */
	public void copy(File sourceFile, File destinationFile, boolean checkSame) {
			File parent = destinationFile.getParentFile();
			parent.mkdirs();

			// check if source file is already located in the destination folder
			try
			{
				// Copying is skipped when the source folder equals or lies below the destination
				// folder. The comparison is a case-insensitive prefix test on canonical paths, each
				// ending in a separator, so a sibling folder with a longer name does not match. If
				// this test fails, the copy goes ahead.
				if ((checkSame) && ((sourceFile.getParentFile().getCanonicalPath() + File.separator).toLowerCase().startsWith((parent.getCanonicalPath() + File.separator).toLowerCase())))
				{
					logger.debug("File \"" + sourceFile.getPath() + "\" is already in the right place. No need to copy this file.");
					return;
				}
			}
			catch (Exception e)
			{
				logger.warn("Could not check if file \"" + sourceFile.getPath() + "\" is already in the right place (destination \"" + destinationFile.getPath() + "\").", e);
			}

			// Each stream is opened in its own try so the message names which side failed, and the
			// already opened input is closed when the output cannot be created.
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(sourceFile);
			} catch (IOException e) {
				logger.error("Could not copy file \"" + sourceFile.getPath() + "\" to \"" + destinationFile.getPath() + "\". Source file could not be opened.", e);
				return;
			}
			try {
				out = new FileOutputStream(destinationFile);
			} catch (IOException e) {
				logger.error("Could not copy file \"" + sourceFile.getPath() + "\" to \"" + destinationFile.getPath() + "\". Destination file could not be created.", e);
				try {
					in.close();
				} catch (IOException e1) {
				}
				return;
			}
			
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			try {
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			} catch (IOException e) {
				logger.error("Could not copy file \"" + sourceFile.getPath() + "\" to \"" + destinationFile.getPath() + "\". Destination file could not be created. ", e);
				try {
					in.close();
				} catch (IOException e1) {
				}
				try {
					out.close();
				} catch (IOException e1) {
				}
				return;
			}
			
			logger.debug("Successfully copied \"" + sourceFile.getPath() + "\" to \"" + destinationFile.getPath()  + "\"");
	}
	
	public void copy(String sourceFile, String destinationFile) {
		copy(new File(sourceFile), new File(destinationFile));
	}
	
	public void copyKeepingTime(File sourceFile, File destinationFile) {
		copyKeepingTime(sourceFile, destinationFile, true);
	}

	/**
	 * Reads the source time before copying and sets it on the destination after, because writing
	 * the destination gives it the current time. The time is set even when the copy was skipped or
	 * failed, so an existing destination file then takes the source's time.
	 */
	public void copyKeepingTime(File sourceFile, File destinationFile, boolean checkSame) {
		long modifiedTime = sourceFile.lastModified();
		copy(sourceFile, destinationFile, checkSame);
		destinationFile.setLastModified(modifiedTime);
	}

	/**
	 * Counts all files first to size the dialog, then copies set by set; a cancel in any set stops
	 * the remaining sets. The dialog is closed and pm cleared on both paths.
	 */
	public void copy(List<FileCopySet> copySets)
	{
		int totalFiles = 0;
		for (int count = 0;count < copySets.size();count++)
		{
			FileCopySet copySet = copySets.get(count);
			totalFiles = totalFiles + copySet.getSize();
		}
		String message = constant.get("MsgDeployingFiles");
		// Progress values are zero-based, so the last file gets totalFiles-1. Example: sets of 3
		// and 2 files give a maximum of 4; the first set reports 0 to 2 and the second 3 to 4.
		int maxProgress = totalFiles-1;
		pm = new ProgressMonitor(null, message, null, 0, maxProgress);
                // Zero delays make the dialog appear at once instead of after Swing's default
                // waiting time.
                pm.setMillisToPopup(0);
                pm.setMillisToDecideToPopup(0);
		

		
		// Reset so that a second batch on the same instance starts its progress from zero.
		pmAddCount = 0;
		for (int count = 0;count < copySets.size();count++)
		{
			FileCopySet copySet = copySets.get(count);
			if (!copyKeepingTime(copySet))
			{
				pm.close();
				pm = null;
				return;
			}
			pmAddCount = pmAddCount + copySet.getSize();
		}
		pm.close();
		pm = null;
	}


	/**
	 * Returns false only when the user cancels the dialog; a null list or any copy failure still
	 * returns true, because the file copy only logs its errors.
	 */
	public boolean copyKeepingTime(FileCopySet copySet) {		
		List<File> sourceFileList = copySet.sourceFileList;
		String destinationPath = copySet.destinationPath;
		String commonRoot = copySet.commonRoot;
		
		if (sourceFileList != null)
		{
			for (int count = 0;count < sourceFileList.size();count++)
			{
				File sourceFile = sourceFileList.get(count);
				File destinationFile = null;
				// Without a common root every file lands flat in the destination folder by name,
				// so of several same-named sources the last one copied remains.
				if (commonRoot == null)
				{
					destinationFile = new File(destinationPath + System.getProperty("file.separator") + sourceFile.getName());
				} else {
					// With a common root the folder structure below it is kept. Example: root
					// "C:\src" and file "C:\src\a\b.c" leave "\a\b.c", giving "D:\out\\a\b.c",
					// which File normalizes to "D:\out\a\b.c". A file outside the root has its
					// full path appended.
					destinationFile = new File(destinationPath + System.getProperty("file.separator") + removeCommonRootPath(sourceFile.getPath(), commonRoot));
				}
				if (pm != null)
				{
					pm.setProgress(count+pmAddCount);
					pm.setNote("File: " + sourceFile.getName());
					// Cancel is checked before the current file is copied, so that file and all
					// after it stay uncopied.
					if(pm.isCanceled()) {
						logger.warn("The user canceled to deploy files.");
						return false;
					}
				}

				copyKeepingTime(sourceFile, destinationFile);
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Walks the tree depth-first and returns only non-directories. The filter is applied to the
	 * entries of every folder, directories included, so a folder the filter rejects is not
	 * entered; the start folder itself is never filtered. A start that is not a directory, even
	 * one that does not exist, is returned alone.
	 */
	public static List<File> getAllFiles(File dir, FileFilter filter)
	{
		List<File> fileList = new LinkedList<File>();
		if (dir.isDirectory())
		{
			File[] children = dir.listFiles(filter);
			for (int i=0; i<children.length; i++)
			{
				fileList.addAll(getAllFiles(children[i], filter));
			}	
			return fileList;
		} else {
			fileList.add(dir);
			return fileList;
		}
	}
	
	public static List<File> getFileListFromTextFile(File textFile, String folderPrefix)
	{
		return getFileListFromTextFile(textFile, folderPrefix, true);
	}
	
	/**
	 * Treats each non-empty line as one path and skips lines that start with "//". Lines are not
	 * trimmed, so an indented "//" line becomes a path. A non-empty prefix is joined with a
	 * separator in front of each line. On a read error the entries read so far are returned.
	 */
	public static List<File> getFileListFromTextFile(File textFile, String folderPrefix, boolean logContents)
	{
		List<File> excludeFiles = new LinkedList<File>();
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(textFile));
		    String str;
		    while ((str = in.readLine()) != null) {
		    	if (str.length() > 0) {
		    		// ignore comment lines
		    		if (!str.startsWith("//")) {
		    			File file;
		    			if (folderPrefix != null && folderPrefix.length() > 0) {
		    				file = new File(folderPrefix + File.separator + str);
		    			} else {
		    				file = new File(str);
		    			}
			    		excludeFiles.add(file);
			    		if (logContents) {
			    			logger.debug(textFile.getName() + " specifies the file \"" + file + "\"");
			    		}
		    		}
		    	}
		    }
		    in.close();
		} catch (IOException e) {
			logger.error("Could not read from file " + textFile.getName() + ".", e);
		}
		return excludeFiles;
	}
	
	/**
	 * Moves each file into compPath under its own name. A failed rename is logged and the loop
	 * goes on with the next file.
	 */
	public void move(List<File> fileListFromTextFile, String compPath) {
		Iterator<File> it = fileListFromTextFile.iterator();
		while(it.hasNext()){
			File file = it.next();
			logger.trace("Renaming " + file.getPath() + " to " + compPath + System.getProperty("file.separator") + file.getName() );
			try {
				// first make sure file does not exist, because rename only works if no file with the same name exists in the given path
				new File(compPath + System.getProperty("file.separator") + file.getName()).delete();
				boolean success = file.renameTo(new File(compPath + System.getProperty("file.separator") + file.getName()));
				if(!success){
					logger.error("Could not rename file \"" + file.getPath() + "\" to \"" + compPath + System.getProperty("file.separator") + file.getName() + "\"");
				}
			} catch(Exception e) {
				logger.error("Could not rename file \"" + file.getPath() + "\" to \"" + compPath + System.getProperty("file.separator") + file.getName() + "\",", e);
			}
		}
	}

	/**
	 * Returns the entries of the previous list that are not in currentFileList, then overwrites
	 * the previous list with the current one so the next run compares against this run. Two calls
	 * in a row with the same list therefore find nothing the second time. Entries match by File
	 * equality of their path text, so paths must be written in the same form both times.
	 */
	public List<File> getRemovedFiles(String previousList, List<File> currentFileList) {
		
		List<File> removedFiles = new LinkedList<File>();
		try {
			logger.trace("Checking which files were renamed or deleted and need to be removed from toolchain projects, if supported.");
			File previousListFile = new File(previousList);
			if (previousListFile.exists())
			{			
				removedFiles = FileHandler.getFileListFromTextFile(previousListFile, "", false);
	
				// Leaves the files that were renamed or deleted since the list was last written.
				removedFiles.removeAll(currentFileList);
				
				logger.trace("Comparing files listed in \"" + previousList + "\" (previous) with " + currentFileList.size() + " files in current scope. " + removedFiles.size() + " files need to be removed.");
	
				for (int i=0; i<removedFiles.size();i++) {
					String file = removedFiles.get(i).getPath();
					logger.trace("File \"" + file + "\" has to be removed.");
				}
			} else {
				logger.trace("Previous scope file list does not exist in \"" + previousList + "\". No files to be removed.");
				removedFiles.clear();
			}
			logger.trace("Writing list of current files to \"" + previousList + "\" file which will be the previous files for the next Deployer run.");
			
			// Written even when no previous list existed, so the first run only records the
			// current files. An I/O error while writing is logged and the removed list is still
			// returned.
			BufferedWriter out = new BufferedWriter(new FileWriter(previousList));	
			try {
				for (int i=0; i<currentFileList.size();i++) {
					String file = currentFileList.get(i).getPath();
					out.write (file + "\r\n");
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			logger.warn("Could not compare previous and current scope file lists to determine which files need to be deleted.", e);
		}
		return removedFiles;
	}

	/**
	 * Compares the two fixed list files in the folder without writing either, and returns the
	 * removed entries with the folder prefix stripped. Returns an empty list unless both files
	 * exist.
	 */
	public List<File> getRemovedFiles(String folder) {
		String previousList = folder + System.getProperty("file.separator") + "PreviousFileList.txt";
		String currentList = folder + System.getProperty("file.separator") + "CurrentFileList.txt";
		if (new File(previousList).exists() && new File(currentList).exists())
		{
						
			logger.trace("Checking which files were renamed or deleted and need to be removed from toolchain projects, if supported.");
			List<File> removedFiles = FileHandler.getFileListFromTextFile(new File(previousList), "", false);
			removedFiles.removeAll(FileHandler.getFileListFromTextFile(new File(currentList), "", false));
			
			logger.trace("Comparing files listed in \"" + previousList + "\" (previous) with \"" + currentList + "\" (current). " + removedFiles.size() + " files need to be removed. They are relative to \"" + folder + "\".");
	
			// Example: folder "C:\dep" and entry "C:\dep\lib\x.jar" give "\lib\x.jar"; the leading
			// separator stays.
			removedFiles = removeCommonRootPath(removedFiles, folder);
			
			for (int i=0; i<removedFiles.size();i++) {
				String file = removedFiles.get(i).getPath();
				logger.trace("File \"" + file + "\" has to be removed.");
			}
			return removedFiles;
		} else {
			logger.debug("The files " + previousList + " and / or " + currentList + " used to determine which files need to be removed from the destination path and project, do not exist. Not removing any files.");
			return new LinkedList<File>();
		}
	}

	/**
	 * Same comparison on two given list files; the paths are returned as written, not made
	 * relative.
	 */
	public List<File> getRemovedFiles(File prevFile, File currFile) {
		if (prevFile.exists() && currFile.exists())
		{
						
			logger.trace("Checking which files were renamed or deleted and need to be removed from toolchain projects, if supported.");
			List<File> removedFiles = FileHandler.getFileListFromTextFile(prevFile, "", false);
			removedFiles.removeAll(FileHandler.getFileListFromTextFile(currFile, "", false));
			
			logger.trace("Comparing files listed in \"" + prevFile.getPath() + "\" (previous) with \"" + currFile.getPath() + "\" (current). " + removedFiles.size() + " files need to be removed.");
	
			for (int i=0; i<removedFiles.size();i++) {
				String file = removedFiles.get(i).getPath();
				logger.trace("File \"" + file + "\" has to be removed.");
			}
			return removedFiles;
		} else {
			logger.debug("The files " + prevFile.getPath() + " and / or " + currFile.getPath() + " used to determine which files need to be removed from the destination path and project, do not exist. Not removing any files.");
			return new LinkedList<File>();
		}
	}

	/**
	 * Keeps timestamped copies of the project file next to it. The first call always makes one;
	 * later calls make one only when the newest is at least an hour old, and no more than three
	 * are kept.
	 */
	public void backupProjectFile(File prj) {
		logger.trace("Checking if a backup should be created of project file " + prj.getPath() + ".");

		Date now = new Date();
		String dateFormatString = "yyyy-MM-dd_HH-mm-ss";
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
		// The time is taken once and used both for the new name and for the age check below.
		File backupFile = new File(prj.getPath() + ".Backup_" + dateFormat.format(now));
		
		// Matches only backups of this project file; other files in the folder are ignored.
		FileFilter backupFilter = new FileFilter(){
			  @Override
			  public boolean accept(File file){
			     return file.getName().startsWith(prj.getName() + ".Backup_");
			  }
	    };
		// getAllFiles also descends into subfolders whose names pass the same filter.
		List<File> backupList = FileHandler.getAllFiles(new File(prj.getParent()), backupFilter);
		// The listing has no order; the timestamp suffix sorts the backups by time.
		Collections.sort(backupList);

		try {
			if (backupList.size() > 0)
			{
				// The last file in name order is taken as the newest backup, and the first as
				// the oldest.
				File latest = backupList.get(backupList.size()-1);
				// Takes as many trailing characters as the pattern has, which works because every
				// field of the pattern is padded to its full width. A name whose tail is not a
				// date raises ParseException, and no backup is made.
				String latestFileDate = latest.getName().substring(latest.getName().length() - dateFormatString.length());
				long diffTime = now.getTime() - dateFormat.parse(latestFileDate).getTime();
				// Integer division rounds down, so a backup made 59 minutes ago gives 0 and no new
				// copy is made.
				long diffHours = diffTime / (60 * 60 * 1000);
				
				if (diffHours > 0) {
					// if more than 2 files already exist, delete the oldest
					if (backupList.size() >= 3) {
						// Example: backups from 9, 11 and 13 o'clock and a call at 15 delete the 9
						// o'clock file and add one, leaving three.
						File oldest = backupList.get(0);
						logger.debug("Deleting oldest backup file " + oldest.getName());
						oldest.delete();
					}	
					
					logger.debug("Creating backup of project file " + prj.getName() + " to " + backupFile.getPath());
					// The same-folder check is off because the backup sits in the project file's
					// own folder, which that check would treat as already in place and skip.
					copyKeepingTime(prj, backupFile, false);
				} else {
					logger.trace("Backups will be created once an hour, currently no new backup is necessary.");
				}
			
			} else {
				logger.debug("Creating first backup of project file " + prj.getName() + " to " + backupFile.getPath());
				copyKeepingTime(prj, backupFile, false);
			}
		} catch (ParseException e) {
			logger.error("Could not create project backup file.", e);
		}
	}

	/**
	 * Writes one path per line with CRLF endings, the form getFileListFromTextFile reads back; any
	 * error is logged.
	 */
	public static void writeFileListToTextFile(List<File> listOfFiles, File textFile) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(textFile));
			try {
				for (int i=0; i<listOfFiles.size();i++) {
					String file = listOfFiles.get(i).getPath();
					out.write(file + "\r\n");
				}
			} finally {
				out.close();
			}
		} catch (Exception e) {
			logger.error("Could not write file list of text file \"" + textFile.getPath() + "\".", e);
		}
	}
	
	/**
	 * Example for "*.exe, readme.txt": "*.exe" loses its star and matches any name ending in
	 * ".exe" in any case, and "readme.txt" matches that exact name ignoring case. A pattern
	 * without a star, such as ".bin", matches only a file named exactly ".bin", and a lone "*"
	 * matches every file.
	 */
	public static boolean fileMatchesPattern(File sourceFile, String patterns) {		// check if source file is in exclude list by comparing its name with the list of patterns
																							// patterns can also contain extensions only like .exe or .bin. They have to be separated by commas.
		String[] matchingNames = patterns.split(",");							
		for(String matchingName: matchingNames) {
			matchingName = matchingName.trim();
			
			// if pattern contains a "*" only check the end of the name without the "*"
			if(matchingName.contains("*")) {
				if(sourceFile.getName().toLowerCase().endsWith(matchingName.replace("*","").toLowerCase())){
					return true;
				}
				
			} else {
				if(sourceFile.getName().equalsIgnoreCase(matchingName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Joins all lines with "\n", so CRLF input becomes LF and a non-empty result ends in "\n". A
	 * read error is logged and the text read so far is returned.
	 */
	public static String readTextFile(File textFile) {
		Logger logger = Logger.getLogger("OctopusLog");
		String content = "";
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(textFile));
		    String str;

		    while ((str = in.readLine()) != null) {
		    	content += str + "\n";
		    }
		    in.close();
		} catch (IOException e) {
			logger.error("Could not read text from file " + textFile.getName() + ".", e);
		}
		return content;
	}
	
	/**
	 * Removes every "\r" and splits on "\n". split drops trailing empty strings, so "a\nb\n\n"
	 * gives two lines and trailing blank lines are not kept.
	 */
	public static boolean writeTextFile(File textFile, String text) {
		text = text.replace( "\r", "");
		String[] lines = text.split("\n");
		return writeTextFile(textFile, lines);
	}
	
	/**
	 * Each line is written with the platform line separator, and any newline inside a line is
	 * turned into that separator too. Returns false only when the file cannot be opened for
	 * writing.
	 */
	public static boolean writeTextFile(File textFile, String[] lines) {
	    try {
	    	PrintWriter outFile = new PrintWriter(textFile);
			for (String line: lines) {
				line = line.replace("\r\n", "\n");
				line = line.replace("\n", System.getProperty("line.separator"));
			    outFile.println(line);
			}
			logger.trace("Saved text file " + textFile.getPath());
			outFile.flush();
			outFile.close();
		} catch (FileNotFoundException e) {
			logger.error("Could not write text to file " + textFile.getName() + ".", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the whole input into memory as lines in encIn and writes them in encOut, ending each
	 * line, the last one included, with the platform separator. A read or write failure is logged.
	 */
	public static String convertCharEncoding(File textFileIn, String encIn, File textFileOut, String encOut) {
		Logger logger = Logger.getLogger("OctopusLog");
		String content = "";
		
		try {
		      StringBuilder text = new StringBuilder();
		      String NL = System.getProperty("line.separator");
		      Scanner scanner = new Scanner(new FileInputStream(textFileIn), encIn);
		      try {
		        while (scanner.hasNextLine()){
		          text.append(scanner.nextLine() + NL);
		        }
		      }
		      finally{
		        scanner.close();
		      }
		      FileOutputStream fos = new FileOutputStream(textFileOut);
		      try {
		        OutputStreamWriter out = new OutputStreamWriter(fos, encOut);
		        out.write(text.toString());
		        out.close();
		      }
		      finally{
		        fos.close();
		      }
	     }
	     catch (IOException e){
	    	 logger.error("Could not read text from file " + textFileIn.getName() + " or write to file " + textFileOut.getName() + ".", e);
	     }
	    
		return content;
	}

	/**
	 * Works on a copy, so the given list is left unchanged.
	 */
	public static List<File> removeCommonRootPath(List<File> fileList, String commonFolder)
	{
		List<File> relativeFiles = new LinkedList<File>(fileList);
		for (int i=0; i< relativeFiles.size(); i++)
		{
			String file = relativeFiles.get(i).getPath();
			file = removeCommonRootPath(file, commonFolder);
			relativeFiles.set(i, new File(file));
		}
		return relativeFiles;
	}
	
	/**
	 * Strips commonFolder from the front of file when it matches ignoring case and at least two
	 * characters remain after it; otherwise file is returned as is. Example: "C:\src\a.c" with
	 * "C:\src" gives "\a.c", with "C:\src\" gives "a.c", and "C:\src\" with "C:\src" is left
	 * whole.
	 */
	public static String removeCommonRootPath(String file, String commonFolder)
	{
		String relFile = file;
		String fileLower = file.toLowerCase();
		if (fileLower.startsWith(commonFolder.toLowerCase()) && (file.length() > commonFolder.length() + 1)) {
			relFile = file.substring(commonFolder.length());
		}
		return relFile;
	}
	
	/**
	 * Builds a "/"-separated path from basePath, treated as a folder, to absolutePath, going up
	 * with ".." and down again.
	 */
	public static String getRelativePathTo(File absolutePath, File basePath) {
		
		// compare the canonical paths token by token, ignoring case
		int equalTokens = 0;

		String originalString = "";
		String baseString = "";
		try {
			// URI paths use "/" on every platform and start with "/", so both token arrays begin
			// with an empty token that always matches.
			originalString = absolutePath.getCanonicalFile().toURI().getPath();
			baseString = basePath.getCanonicalFile().toURI().getPath();
		} catch (IOException e) {
			logger.error("Could not find a relative path of " + absolutePath.getPath() + " for the base path " + basePath.getPath());
		}
		String[] originalPaths = originalString.split("/");
		String[] basePaths = baseString.split("/");
		
		int tokenCount;
		// equalTokens is set before each comparison, so after a full match it holds the last
		// compared index, not the count. Example: base "/C:/a/c" and file "/C:/a/c/x.txt" stop
		// with equalTokens 3, and the result is "../c/x.txt", going up out of c and back in.
		for (tokenCount=0; (tokenCount<basePaths.length) && (tokenCount<originalPaths.length); tokenCount++) {
			equalTokens = tokenCount;
			if (basePaths[tokenCount].equalsIgnoreCase(originalPaths[tokenCount])) {
				continue;
			} else {
				break;
			}
		}
		// The first "../" leaves the base folder's last token; the loop adds one more for each
		// further base token past the first difference. Example: base "/C:/a/c/d" and file
		// "/C:/a/b/x.txt" differ at index 3, giving "../../b/x.txt".
		StringBuffer relativePath = new StringBuffer("../");
		for (tokenCount = equalTokens; tokenCount < basePaths.length - 1; tokenCount++) {
			relativePath.append("../");
		}
		for (tokenCount = equalTokens; tokenCount < originalPaths.length; tokenCount++) {
			relativePath.append(originalPaths[tokenCount]);
			relativePath.append("/");
		}
		String relativePathString = relativePath.toString();
		if (relativePathString.charAt(relativePathString.length() - 1) == '/') {
			relativePathString = relativePathString.substring(0, relativePathString.length() - 1);
		}
		return relativePathString;
	}
	
	/**
	 * Moves a file, or a folder's contents recursively, into destinationDirectory; a folder is
	 * deleted only when everything in it moved. Returns false if any part failed, but keeps moving
	 * the rest.
	 */
	public static boolean moveFiles(File source, File destinationDirectory) {
	    if(source.isDirectory()) {
	        boolean allOk = true;
	        for(File f :source.listFiles()) {
	            if(f.isDirectory()) {
	                File newDestDir = new File(destinationDirectory.getPath() + File.separator + f.getName());
	                // mkdir fails when the subfolder already exists in the destination, so that
	                // whole subtree stays in place and counts as a failure.
	                if(!newDestDir.mkdir()) {
	                    allOk = false;
	                    continue;
	                }
	                if(!FileHandler.moveFiles(f, newDestDir)) allOk = false;
	            } else {
	                if(!FileHandler.moveFiles(f, destinationDirectory)) allOk = false;
	            }
	        }
	        if(allOk) {
	            source.delete();
	        }
	        return allOk;
	    } else {
	        // A destination file of the same name is deleted first so the rename can take its
	        // place.
	        File destination = new File(destinationDirectory + File.separator + source.getName());
	        if (destination.exists()){
	        		destination.delete();
	        }
	        return source.renameTo(destination);
	    }
	}
	
	/**
	 * Deletes children depth-first before their folder, since only an empty folder can be deleted.
	 * Stops at the first failure and leaves the rest in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
			}
		}
	    return dir.delete();
	}
	
	/**
	 * Returns the text after the last dot: "a.tar.gz" gives "gz", ".profile" gives "profile",
	 * "name." and "name" give "", and a null file gives null.
	 */
	public static String getFileExtension(File file) {
		String ext = null;
		if (file != null) {
			String name = file.getName();
			int extIndex = name.lastIndexOf(".");

			if (extIndex == -1) {
				ext = "";
			} else {
				ext = name.substring(extIndex+1);
			}
		}
		return ext;
	}

	/**
	 * Removes in place, through the iterator, every file in rxfFiles whose name matches any name
	 * in excludeRxfFiles ignoring case, whatever their folders; rxfFiles must support iterator
	 * removal.
	 */
	public static void removeFromListByFilenameOnly(List<File> rxfFiles, List<File> excludeRxfFiles) {
	    Iterator<File> rxfFileIter = rxfFiles.iterator();
	    while (rxfFileIter.hasNext()) {
	    	File rxfFile = rxfFileIter.next();
	    	for (File excludeFile : excludeRxfFiles) {
	    		// if filenames only match remove from list
	    		if (rxfFile.getName().equalsIgnoreCase(excludeFile.getName())) {
	    			rxfFileIter.remove();
	    			break;
	    		}
	    	}
	    }
	}
}
