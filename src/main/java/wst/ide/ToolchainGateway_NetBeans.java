/*
 * Updates an MPLAB X (NetBeans) project by editing nbproject/configurations.xml next to the
 * configured Makefile. addFilesToProject stores the call's inputs in fields, then runs readXmlPrj,
 * modifyPrj and writePrj in that order over the shared JDOM document xmldoc. modifyPrj finds the
 * sub-group named by the "PrjDeployFolder" constant inside the top-level "Source Files" folder.
 * There it deletes itemPath entries on the removal list and records the rest in knownFiles, and
 * insertFiles then appends itemPath elements for implementation files not yet present. The check
 * helpers raise missing XML structure as exceptions, which end the run before anything is written.
 */
package wst.ide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import wst.Constants;
import wst.FileHandler;
import wst.WSTDeployer;

public class ToolchainGateway_NetBeans implements IToolchainGateway
{
	private Logger logger = Logger.getLogger("WSTDeployerLog");	// gets the previously (in GUI) created Logger
	private Constants constant = Constants.getInstance();

	/**
	 * Overwritten from the "PrjDeployFolder" constant on every call.
	 */
	private String groupNameExpected = "Source";//TODO Konstante aus Textdatei holen Properties!
	
	/**
	 * Filled by readXmlPrj. modifyPrj changes it in place through JDOM's live child lists, and
	 * writePrj serializes it.
	 */
	private Document xmldoc;
	
	/**
	 * Replaced by the caller's list on each call.
	 */
	private List<File> removeFileList = new LinkedList<File>();
	private List<File> knownFiles;
	/**
	 * The caller's files; insertFiles turns each into an itemPath relative to subDir.
	 */
	private List<File> addFiles;
	/**
	 * Holds either "" or a path ending in File.separator. It is prefixed both to removal entries
	 * and to new itemPaths, so the two comparisons line up.
	 */
	private String subDir = ".";
	/**
	 * Stored trimmed. The value "RXF", in any case, makes insertFiles drop the files' own
	 * directories.
	 */
	private String type = "";
	/**
	 * Used only to name the file in error messages.
	 */
	private String projectFilePath = "";
	
	
	/* (non-Javadoc)
	 * @see wst.ide.IToolchainGateway#addFilesToProject(java.util.List, java.io.File, java.lang.String, java.lang.String, java.util.List)
	 */
	@Override
	public boolean addFilesToProject( List<File> files, File project, String type, String subDir, List<File> removeFileList )
	{
		logger.info( "WSTDeployer Toolchain Gateway (JDOM based), adding files to MPLAB X (NetBeans) project \"" + project.getPath() + "\"" );
		logger.trace( "WSTDeployer Toolchain Gateway version ID: $Id: ToolchainGateway_NetBeans.java 30717 2014-11-20 12:12:14Z devuser $" );
		
		this.removeFileList = removeFileList;
		projectFilePath = project.getPath();
		addFiles = files;
		
		final String projFileName = project.getName();

		
		//------------------------------------------------
		// Correct subDir, if it is "."
		//------------------------------------------------
		if( subDir.compareTo( "." ) == 0 )
		{
			// "." means the project directory itself, so no prefix is used.
			subDir = "";
		}
		
		//------------------------------------------------
		// Adding a trailing separator
		//------------------------------------------------
		if( subDir.length() > 0 )
		{
			// For example, "gen" becomes "gen/" on a Unix-like system, so later concatenation
			// needs no separator of its own.
			subDir = subDir + File.separator;
		}
		
		this.subDir = subDir;
		groupNameExpected = constant.get( "PrjDeployFolder" );
		
		this.type = type.trim();
		
		logger.info( "WSTDeployer will be looking for a group \"" + groupNameExpected + "\" in the project file." );
		
		
		// Only the Makefile's directory is used, and the Makefile itself is never written.
		if( projFileName.equalsIgnoreCase( "Makefile" ) )
		{
			// The file actually edited is the sibling nbproject/configurations.xml.
			final File actualProject = new File( project.getParent() + File.separator + "nbproject" + File.separator + "configurations.xml" );

			//------------------------------------------------
			// Read XML project
			//------------------------------------------------
			if( !readXmlPrj( actualProject ) )
			{
				final String errMsg = "Could not open or read project file \"" + actualProject.getPath() + "\",\r\nso no files could be added to the toolchain's project.\r\nPlease correct the WSTDeployer configuration.";
				// readXmlPrj has already reported the parse error through fatal; this adds a
				// message telling the user what to correct.
				WSTDeployer.fatal( errMsg, null, null, false );
				return false;
			}
			
			//------------------------------------------------------------------------------
			// This version modifies the XML document, then writes the new document back in
			//
			// Modification function
			//------------------------------------------------------------------------------
			try
			{
				// Any exception from the check helpers or from JDOM ends the run here, before
				// writing, so the file on disk stays as it was.
				modifyPrj( type );
			}
			catch( Exception e )
			{
				logger.fatal( "Could not parse and modify project file \"" + actualProject.getPath() + "\",\r\nso no files could be added to the toolchain's project.", e );
				return false;
			}
			
			//------------------------------------------------
			// Write XML project.
			//	Is done here, and not in the modification step
			//------------------------------------------------
			if( !writePrj( actualProject ) )
			{
				logger.fatal( "Could not write project file \"" + actualProject.getName() + "\",\r\nso no files could be added to the toolchain's project." );
				return false;
			}
		}
		else
		{
			final String errMsg = "The MPLAB X toolchain adapter expects the user to browse to a \"Makefile\".\r\n"
								 +"The configured file however is currently \"" + projFileName + "\".\r\n"
								 +"Please try to correct it in the WSTDeployer configuration dialog.\r\n"
								 +"The Deployer will not modify the Makefile, but use it's directory as the deployment root.\r\n"
								 +"It will modify the file \"./nbproject/configurations.xml\"";
			WSTDeployer.fatal( errMsg, null, null, false );
			return false;
		}
		
		return true;
	}
	
	
	
	//----------------------------------------------------
	
	private boolean fileHasToBeRemoved( String currentFile )
	{
		for( int removeNum=0; removeNum < removeFileList.size(); removeNum++ )
		{
			// For subDir "gen/" and removal entry "a.c" this compares against "gen/a.c". Case is
			// ignored but separators are not, so the itemPath text must use the same separator.
			final String relativeFile = subDir + removeFileList.get( removeNum ).getPath();
			
			if( currentFile.compareToIgnoreCase( relativeFile ) == 0 )
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	//----------------------------------------------------
	
	
	private boolean readXmlPrj( File project )
	{
		try
		{
			final SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities or DTDs
			builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			builder.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			// The stream is closed in finally whether or not parsing succeeds. If build throws,
			// xmldoc keeps its earlier value.
			final FileInputStream in = new FileInputStream( project );
			try
			{
				xmldoc = builder.build( in );
			}
			finally
			{
				in.close();
			}
			return true;
		}
		catch( Exception e )
		{
			// Any read or parse failure is reported through fatal and turned into false for the
			// caller.
			WSTDeployer.fatal( "Error reading XML project file.", e, null, false );
			return false;
		}
	}
	
	
	private boolean writePrj( File project )
	{
		try
        {
			// The pretty format re-indents the whole document on output, not only the changed
			// group.
			final Format xmlFormat = Format.getPrettyFormat();
			xmlFormat.setExpandEmptyElements( true );	// So that empty elements are not self-closed
			final XMLOutputter outXml = new XMLOutputter( xmlFormat );
            // Encoded as the XML declaration says, whatever the platform default charset.
            final Writer writer = new OutputStreamWriter( new FileOutputStream( project ), xmlFormat.getEncoding() );
            try
            {
                outXml.output( xmldoc, writer );
                writer.flush();
            }
            finally
            {
                writer.close();
            }
                
                return true;
        }
        catch( Exception e )
        {
        	// Failures are reported through fatal, and the caller then logs its own message and
        	// returns false.
        	WSTDeployer.fatal( "Error writing XML project file.", e, null, false );
            return false;
        }
	}
	
	
	//----------------------------------------------------
	
	private void modifyPrj( String requiredGroupName ) throws Exception
	{
		// Reset for each modification, so entries from an earlier call do not count as already
		// present.
		knownFiles = new LinkedList<File>();		
		
		
		//---------------------------------------------------
		// Get root element <configurationDescriptor>
		//---------------------------------------------------
		final Element root = xmldoc.getRootElement();
		// A missing element makes checkElementValid throw, which aborts the whole modification.
		checkElementValid( root, "an XML root section (<configurationDescriptor> expected)" );
		
		
		//---------------------------------------------------
		// Get <logicalFolder> element
		//---------------------------------------------------
		final Element rootFolder = root.getChild( "logicalFolder" );
		checkElementValid( rootFolder, "a <logicalFolder> section" );
		
		
		//---------------------------------------------------
		// Get <logicalFolder> child elements
		//---------------------------------------------------
		final List<Element> logicalFolderList = rootFolder.getChildren( "logicalFolder" );
		// A root folder without any sub-folder is rejected rather than treated as empty.
		checkChildrenValid( logicalFolderList, "any <logicalFolder> section under <logicalFolder>" );
		
		
		//---------------------------------------------------
		// Search for group "Source Files"
		//---------------------------------------------------
		Iterator<Element> logicalFolderItr = logicalFolderList.iterator();
		while( logicalFolderItr.hasNext() )
		{
			final Element logicalFolder = logicalFolderItr.next();
			
			// Get attribute
			final Attribute logicalFolderName = logicalFolder.getAttribute( "displayName" );
			// Every folder scanned needs a displayName, even one not of interest; a missing one
			// aborts the run.
			checkElementValid( logicalFolderName, "a displayName Attribute under the <logicalFolder> section" );
			
			// Get value  under the displayName attribute
			String logicalFolderNameStr = logicalFolderName.getValue();
			// Every top-level folder named "Source Files", in any case, is searched, not only the
			// first.
			if( logicalFolderNameStr.equalsIgnoreCase( "Source Files" ) )
			{
				logger.trace( "Group " + logicalFolderNameStr + " IS the expected group Source Files." );
				
				// Get the new <logicalFolder> elements as a list
				List<Element> logicalSubFolderList = logicalFolder.getChildren( "logicalFolder" );
				// A "Source Files" folder without sub-folders also aborts the run.
				checkChildrenValid( logicalSubFolderList, "any <logicalFolder> section under <logicalFolder>" );
				

				//---------------------------------------------------
				//	Search for the expected sub-group
				//---------------------------------------------------
				Iterator<Element> logicalSubFolderItr = logicalSubFolderList.iterator();
				while( logicalSubFolderItr.hasNext() )
				{
					final Element logicalSubFolder = logicalSubFolderItr.next();
					
					final Attribute logicalSubFolderName = logicalSubFolder.getAttribute( "displayName" );
					checkElementValid( logicalSubFolderName, "a displayName Attribute under the <logicalFolder> section" );
					
					String logicalSubFolderNameStr = logicalSubFolderName.getValue();
					// If no sub-group matches, nothing throws. The document is written back with
					// only its formatting changed, and addFilesToProject returns true.
					if( logicalSubFolderNameStr.equalsIgnoreCase( groupNameExpected ) )
					{
						logger.trace( "Sub-Group " + logicalSubFolderNameStr + " IS the expected group " + groupNameExpected + "." );
						
						// First pass reads the existing entries, second pass inserts the new files
						for( int addingMode=0; addingMode <= 1; addingMode++ )
						{
							if( addingMode == 0 )	// Es wird auf die Source- Ordner gehen, und die schon dort enthaltenen Dateien einlesen
							{
								// files already contained in this group
								List<Element> itemPathList = logicalSubFolder.getChildren( "itemPath" );
			
								// read existing files
								Iterator<Element> itemPathItr = itemPathList.iterator();
								while( itemPathItr.hasNext() )
								{
									final Element itemPath = itemPathItr.next();
									final String itemPathStr = itemPath.getTextTrim();
									if ( fileHasToBeRemoved( itemPathStr ) )
									{
										itemPathItr.remove();
										logger.info( "File \"" + itemPathStr + "\" has been removed from group \"" + logicalSubFolderNameStr + "\"" );
									}
									else
									{
										// add to the list of known files
										logger.trace( "File \"" + itemPathStr + "\" is already contained in group \"" + logicalSubFolderNameStr + "\" and will be appended to the list of known files" );
										// The raw itemPath text is kept, and insertFiles compares
										// it with each new path, ignoring case.
										knownFiles.add( new File( itemPathStr ) );
									}
								}
							}
							if( addingMode == 1 ) // Jetzt werden die Dateien aus dem Deployer hinzugefuegt
							{
								logger.trace( "Inserting files (itemPaths) into group " + logicalSubFolderNameStr + "." );
								insertFiles( logicalSubFolder, logicalSubFolderNameStr );
							}
						}
					}
					else
					{
						logger.trace( "Sub-Group " + logicalSubFolderNameStr + " is not the expected group " + groupNameExpected + "." );
					}
				}
			}
			else
			{
				logger.trace( "Group " + logicalFolderNameStr + " is not the expected group Source Files." );
			}
		}
	}
	
	
	//----------------------------------------------------
	
	/**
	 * Inserts a collection of files to be added to the project into the specified logical folder identified by groupNameStr.
	 * @param logicalSubFolderElement the logical folder element where the file itemPaths must be added to
	 * @param groupNameStr used for logging only, to offer a human readable hint of which logical folder we are talking about
	 */
	private void insertFiles( Element logicalSubFolderElement, String groupNameStr )
	{
		for( int count=0; count < addFiles.size(); count++ )
		{
			File file;
			
			if( type.equalsIgnoreCase( "RXF" ) ){
				// For addFile "src/a.c" and subDir "gen/", type RXF gives "gen/a.c" and any other
				// type gives "gen/src/a.c".
				file = new File( subDir + addFiles.get( count ).getName() );
			}else{
				file = new File( subDir + addFiles.get( count ).getPath() );
			}
			
			boolean alreadyContained = false;
			for( int knownCount=0; knownCount < knownFiles.size(); knownCount++ )
			{
				final File knownFile = knownFiles.get( knownCount );
				// Compares the full relative path, ignoring case, with every entry already in the
				// group.
				if( knownFile.getPath().equalsIgnoreCase( file.getPath() ) )
				{
					alreadyContained = true;
				}
			}
			
			// Only files matching the implementation patterns are added; all others are skipped
			// without a log entry.
			if( isImplementationFile( file.getName() ) )
			{
				// A file that is on both the add and the removal list is left out.
				if( fileHasToBeRemoved( file.getPath() ) )
				{
					logger.trace( "Will not add file \"" + file.getPath() + "\" to the project, as it is on the list of files to be removed." );
				}
				else
				{
					if( alreadyContained )
					{
						logger.trace( "Should add file \"" + file.getPath() + "\" to the project, but the file is already contained in the project" );
					}
					else
					{								
						logger.trace( "Adding file \"" + file.getName() + "\" in group \"" + groupNameStr + "\" to the project file." );

						// add the new itemPath
						final Element newFile = new Element( "itemPath" );
						newFile.setText( file.getPath() );
						// Appended after the group's existing children.
						logicalSubFolderElement.addContent( newFile );
					}						
				}
			}
		}
	}
	
	
	/**
	 * Takes Object so the same null check serves both elements and attributes. It logs and throws,
	 * and addFilesToProject catches the exception and returns false.
	 */
	private void checkElementValid( Object element, String tagDescription ) throws Exception
	{
		if( element == null )
		{
			final String errorMsg = "Project file \"" + projectFilePath + "\" does not contain " + tagDescription + ".\r\nIt does not seem to be a valid XML project file.";
			logger.fatal( errorMsg );
			throw new Exception( errorMsg );
		}
	}
	
	
	private void checkChildrenValid( List<Element> children, String tagDescription ) throws Exception
	{
		// JDOM returns an empty list, not null, when no child matches, so emptiness is the failure
		// test here.
		if( children.size() < 1 )
		{
			final String errorMsg = "Project file \"" + projectFilePath + "\" does not contain " + tagDescription + ".\r\nIt does not seem to be a valid XML project file.";
			logger.fatal( errorMsg );
			throw new Exception( errorMsg );
		}
	}
	
	
	private boolean isImplementationFile( String fileName )
	{
		// Matched against the configured patterns, e.g. "*.c,*.cpp", as Deployment matches them.
		return FileHandler.fileMatchesPattern( new File( fileName ), constant.get( "DefaultImplExtension" ) );
	}
}
