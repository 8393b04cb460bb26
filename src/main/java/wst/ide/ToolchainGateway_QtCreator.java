/*
 * Adds generated files to a qmake project file used by Qt Creator by keeping a marked block of
 * SOURCES and HEADERS assignments. The first call on an instance reads the file into content,
 * drops any earlier block between the start and end markers, and appends a fresh empty block at
 * the end. Every call then inserts .cpp and .h entries into that block and rewrites the whole
 * file. content, the insertion indexes and the counters persist, so later calls on the same
 * instance add to the block already in memory.
 */
package wst.ide;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.Logger;

public class ToolchainGateway_QtCreator implements IToolchainGateway
{
	// gets the previously (in GUI) created Logger
	private Logger logger = Logger.getLogger( "WSTDeployerLog" );
	
	private List<String> content = null;
	/**
	 * The indexes where the next source and header entry go, just below the matching "+= \" line.
	 */
	private int sourceInit = -1;
	private int headerInit = -1;
	/**
	 * The counters decide whether an entry gets a trailing backslash.
	 */
	private int headerCount = 0;
	private int sourceCount = 0;
	

	@Override
	public boolean addFilesToProject( List<File> modelFilesWithRelativePathToBeAdded, File project, String typeOfFiles,
			String relativeModelDestinationPath, List<File> modelFilesWithRelativePathToBeRemoved )
	{
		logger.info("SALZIMSSACK: "+relativeModelDestinationPath + "####" + typeOfFiles);
		
		try
		{
			if (content == null) {
				content = Files.readAllLines(Paths.get(project.getAbsolutePath()), Charset.defaultCharset());
				
				boolean deleteLine = false;
				int i = 0;
				
				// drop a previously deployed block
				while(i < content.size())
				{
					// The end marker line is removed too; the i-- there offsets the i++ below, so
					// the following line is not skipped.
					if (content.get(i).startsWith("#WST_DEPLOYED_SOURCES_START")) deleteLine = true;
					else if (content.get(i).startsWith("#WST_DEPLOYED_SOURCES_END")) { deleteLine = false; content.remove(i);i--; }
					
					if (deleteLine) { content.remove(i); continue; }
					i++;
				}
					
				// Here i equals content.size(). With n lines left, the six block lines land at n
				// to n+5, and after the increments below sourceInit is n+2 and headerInit n+4, the
				// empty lines closing each list.
				sourceInit = i + 1;
				headerInit = i + 3;
				
				// add what we need
				content.add(sourceInit - 1, "#WST_DEPLOYED_SOURCES_START");
				content.add(sourceInit, "SOURCES += \\");
				content.add(sourceInit + 1, "");
				content.add(headerInit, "HEADERS += \\");
				content.add(headerInit + 1, "");
				content.add(headerInit + 2, "#WST_DEPLOYED_SOURCES_END");
				// point behind the "SOURCES"/"HEADERS" lines for the next insertions
				sourceInit++;
				headerInit++;
			}
			
			for (File f : modelFilesWithRelativePathToBeAdded)
			{
				if (f.getName().endsWith(".h"))
				{
					// need to be replaced, as we need
					// unix paths to function!
					if (headerCount == 0)
						content.add(headerInit, "\t" + relativeModelDestinationPath + "/" + f.getPath().replace("\\", "/"));
					else
						content.add(headerInit, "\t" + relativeModelDestinationPath + "/" + f.getPath().replace("\\", "/") + " \\");
					headerCount++;
				}
				
				if (f.getName().endsWith(".cpp"))
				{
					if (sourceCount == 0)
						content.add(sourceInit, "\t" + relativeModelDestinationPath + "/" + f.getPath().replace("\\", "/"));
					else
						content.add(sourceInit, "\t" + relativeModelDestinationPath + "/" + f.getPath().replace("\\", "/") + " \\");
					sourceCount++;
					// Each source line inserted shifts the header block down by one.
					headerInit++;
				}
			}
			
			// Written with the platform default charset and "\n" line endings. An IOException
			// prints its stack trace and the method returns false.
			FileWriter fw = new FileWriter(project);
			try
			{
				for(String s : content)
				{
					fw.write(s + "\n");
				}
			}
			finally
			{
				fw.close();
			}
			return true;
		}
		catch(IOException e){e.printStackTrace();}
		
		return false;
	}

}
