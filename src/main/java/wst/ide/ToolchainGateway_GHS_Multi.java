/*
 * Adds generated source files to a Greenhills MULTI project made of plain-text project files that
 * reference each other. addFilesToProject first resets the per-call state and picks the expected
 * group name. parseFile then walks the reference tree from the given top file. On the way it drops
 * references whose names are on the removal list, collects the other source references in
 * knownFiles, and notes the project file whose name matches the group. insertFileLines then
 * appends the new file names to that group file, so it must run after the parse has filled
 * groupProjectFile and knownFiles.
 */
package wst.ide;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import wst.Constants;
import wst.FileHandler;
import wst.WSTDeployer;

public class ToolchainGateway_GHS_Multi implements IToolchainGateway
{
	private Logger logger = Logger.getLogger("WSTDeployerLog");	// gets the previously (in GUI) created Logger
	private Constants constant = Constants.getInstance();

	/**
	 * Overwritten on every call, either from subDir or from the "PrjDeployFolder" constant. It is
	 * compared, ignoring case, with the part of a referenced project file's name before its first
	 * dot.
	 */
	private String groupNameExpected = "Source";//TODO Konstante aus Textdatei holen Properties!
	/**
	 * Source references found while parsing; insertFileLines compares the files to add against
	 * them by name.
	 */
	private LinkedList<File> knownFiles;
	/**
	 * The caller's list of files whose references parseFile deletes from the project files.
	 */
	private List<File> removeFiles;
	/**
	 * The referenced project file whose name matches groupNameExpected; it stays null if none
	 * does.
	 */
	private File groupProjectFile;

	/**
	 * Counts the project files on the current reference chain, the top file included. A deeper
	 * chain is cut off with an error log instead of being followed, which also stops reference
	 * cycles.
	 */
	private static final int MAX_RECURSION_LEVEL = 16;

	/* (non-Javadoc)
	 * @see wst.ide.IToolchainGateway#addFilesToProject(java.util.List, java.io.File, java.lang.String, java.lang.String, java.util.List)
	 */
	@Override
	public boolean addFilesToProject( List<File> files, File project, String type, String subDir, List<File> removeFileList )
	{		
		// Reset on each call, so references and the group file of an earlier project cannot leak
		// into this one.
		knownFiles = new LinkedList<File>();
		removeFiles = removeFileList;
		groupProjectFile = null;
		
		
		final File projectFileDir = project.getParentFile();
		logger.info( "WSTDeployer Toolchain Gateway, adding files to Greenhills MULTI by modifying project files located in " + projectFileDir.getPath() );

		
		//------------------------------------------------------------------------
		//read user provided folder name
		//------------------------------------------------------------------------
		if( subDir.length() >= 1 && !subDir.contentEquals( "." ) )
		{
			// The last path element names the group: with subDir "gen/model" the expected group is
			// "model".
			groupNameExpected = new File( subDir.trim() ).getName();
		}
		else
		{
			logger.info( "Name of the expected folder and project group was not specified. Using default specified in properties file." );
			// With "." the lines appended later read ".\name".
			subDir = ".";
			groupNameExpected = constant.get( "PrjDeployFolder" );
		}
		
		logger.info( "Expecting an existing folder \"" + groupNameExpected + "\" in the project file." );

		//------------------------------------------------------------------------
		//parse project files
		//------------------------------------------------------------------------
		readProjectFiles( projectFileDir, project );
		
		
		
		//------------------------------------------------------------------------
		//modify project file
		//------------------------------------------------------------------------
		if( !insertFileLines( subDir, files ) )
		{
			WSTDeployer.fatal( "Could not write project file \"" + project.getName() + "\", so no files could be added to the toolchain's project.\n", new Exception( "CouldNotWriteProjectFile" ), null );
			return false;
		}
		
		return true;
	}
	
	
	private void readProjectFiles( File projectFileDir, File project )
	{
		try
		{
			parseFile( project, 0 );
		}
		catch( Exception e )
		{
			WSTDeployer.fatal( "Error reading project file " + project.getPath() + ".", e, null, false );
		}
	}
	
	
	private void parseFile( File file, int level )
	{
		// Pre-increment: the top file is parsed at level 1.
		if( ++level > MAX_RECURSION_LEVEL )
		{
			logger.error( "Recursion level for GHS MULTI project files to deep when reading " + file.getPath() );
			return;
		}
		
		// If the top file lacks the configured project extension, nothing is read and no group is
		// found, so insertFileLines reports the missing group.
		if( file.getName().endsWith( constant.get( "PrjExpectedFileExtension" ) ) )
		{
			boolean modified = false;
			logger.trace( "Parsing file " + file.getPath() + " (level " + level + ")..." );
			String prjContents = FileHandler.readTextFile( file );
			
			String lines[] = prjContents.split( "\n" );
			for( String line : lines )
			{
				// Empty or one-character lines, lines starting with '[', '#' or a tab, and lines
				// containing '=' are not taken as references; every other line is read as a path.
				if( line.length() > 1 )
				{
					if( ! ( line.charAt( 0 ) == '['
							|| line.charAt( 0 ) == '#'
							|| line.charAt( 0 ) == '\t' )
							)
					{
						if( ! line.contains( "=" ) )
						{
							// References resolve relative to the directory of the file that
							// contains them; the backslashes written below are read as separators
							// on every platform.
							File referencedFile = new File( file.getParent() + File.separator + line.replace( '\\', File.separatorChar ) );
							
							try
							{
								if( FileHandler.fileMatchesPattern( referencedFile, constant.get( "DefaultImplExtension" ) ) )
								{									
									if( hasToBeRemoved( referencedFile ) )
									{
										// Only the in-memory text changes here; the file is backed
										// up and rewritten once, after all lines are scanned. Only
										// whole lines are removed, the first line as well.
										prjContents = ( "\n" + prjContents ).replace( "\n" + line + "\n", "\n" ).substring( 1 );
										modified = true;
										logger.info( "Removing file reference " + referencedFile.getPath() );
									}
									else if( !referencedFile.isDirectory() )
									{
										// Removed references are not recorded here, so a file that
										// is both removed and added is written back by
										// insertFileLines.
										knownFiles.add( referencedFile );
									}
								}
								else if( referencedFile.getName().endsWith( constant.get( "PrjExpectedFileExtension" ) ) )
								{
									// For a name such as "model.sub.x" this gives "model". If
									// several files match, the last one reached in the walk wins.
									final String groupName = referencedFile.getName().substring( 0, referencedFile.getName().indexOf('.') );
									
									if( groupName.equalsIgnoreCase( groupNameExpected ) )
									{
										groupProjectFile = referencedFile;
									}
									// Passes the already incremented level, so the child is parsed
									// one level deeper.
									parseFile( referencedFile, level );
								}
								else
								{
									logger.info( "Project file \"" + file.getPath() + "\" references \"" + referencedFile.getPath() + "\". Ignoring this reference, as it is no source and no project file." );
								}
							}
							catch( Exception e )
							{
								logger.warn( "Can not parse referenced file " + referencedFile.getPath() + " in project file " + file.getPath(), e );
							}
						}
					}
				}
			}
			
			if( modified )
			{
				FileHandler fh = new FileHandler();
				// The backup is made before the file is overwritten with the reduced text.
				fh.backupProjectFile( file );
				FileHandler.writeTextFile( file, prjContents );
			}
		}
	}
	
	
	private boolean hasToBeRemoved( File file )
	{
		// Matches on the file name only, ignoring case and directory: "src/A.c" on the list
		// removes a reference to "gen/a.C".
		for( File removeFile : removeFiles )
		{
			if( removeFile.getName().equalsIgnoreCase( file.getName() ) )
				return true;
		}
		
		return false;
	}
	
	
	private boolean insertFileLines( String subfolder, List<File> addFiles )
	{
		boolean alreadyContained = false;

		// Only parseFile sets this. Null means no referenced project file carried the expected
		// group name.
		if( groupProjectFile == null )
		{
			WSTDeployer.fatal( "No place to insert new files found.\nExpected a group \"" + groupNameExpected + "\" inside GHS Multi project files.", new Exception( "ExpectedGroupMissingInProjectFile" ), null, false );
			return false;
		}
		
		String prjContents = FileHandler.readTextFile( groupProjectFile );
		// Ensures the first appended line starts on its own line instead of joining the last
		// existing one.
		if( prjContents.length() > 0 && prjContents.charAt( prjContents.length()-1 ) != '\n' )
		{
			prjContents += "\n";
		}
		
		for( File addFile : addFiles )
		{
			alreadyContained = false;
			
			for( File knownFile : knownFiles )
			{
				// A name-only, case-insensitive match against references from every parsed project
				// file, not only the group file.
				if( knownFile.getName().equalsIgnoreCase( addFile.getName() ) )
				{
					alreadyContained = true;
				}
			}
			
			if( alreadyContained )
			{
				logger.trace( "Should add file \"" + addFile.getName() + "\" to the project, but the file is already contained in the project" );
			}
			else
			{
				// Files matching the "DefaultSpecExtension" patterns are never appended; every
				// other new file is.
				if( !FileHandler.fileMatchesPattern( addFile, constant.get( "DefaultSpecExtension" ) ) )
				{
					logger.trace( "Adding file \"" + addFile.getName() + "\" in subfolder " + subfolder + " to the project file." );
					// For subfolder "." and file "a.c" the line is ".\a.c". parseFile turns the
					// backslash back into a separator when reading.
					final String addFileRelative = subfolder + "\\" + addFile.getName();
					prjContents += addFileRelative + "\n";
				}
			}
		}
		
		FileHandler fh = new FileHandler();
		// The group file is backed up and rewritten even when no line was appended.
		fh.backupProjectFile( groupProjectFile );
		FileHandler.writeTextFile( groupProjectFile, prjContents );
		
		return true;
	}
}
