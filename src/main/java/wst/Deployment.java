/*
 * Collects two sets of C sources: library (RXF) files from the product install tree, and generated
 * model files from the configured source folder or from an explicit deploy list. It then applies
 * exclusion and same-name override rules and copies both sets into one or two destination folders.
 * Unless customized paths are set, it registers the files in the IDE project through a toolchain
 * gateway class chosen by a configuration key. Each run writes a current file list and compares it
 * with the previous list, so entries and files removed from the model are also dropped from the
 * project and the destination.
 */
package wst;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import wst.ide.IToolchainGateway;

/**
 * Handles the copying of RXF and generated model source files and adds them to the IDE project.
 * 
 */
public class Deployment {

    /**
     * Configuration lookup used for every key this class reads, such as extensions, folder names,
     * flags and the number of destinations.
     */
    private Constants constant = Constants.getInstance();

    // The named logger shared by the deployer.
    private static Logger logger = Logger.getLogger("WSTDeployerLog");

    /**
     * The steps run in a fixed order: derive paths, collect and filter the file lists, copy, then
     * update the project. The project update relies on the filtered lists and on the files having
     * been copied. dc must supply "destProjPath", because its parent folder is the base for
     * relative destinations and for the project-level lookup files.
     */
    public void deploy( final WSTDeployer commonDeployer, DeployConfiguration dc ) {
        // Accepts every directory, and any file matching the comma-separated pattern built from
        // the implementation and specification extensions. The same filter serves the RXF scan and
        // the fallback model scan.
        FileFilter srcFilter = new FileFilter() {

            public boolean accept( File currFile ) {
                if ( ( currFile.isDirectory() )
                        || FileHandler.fileMatchesPattern( currFile, constant.get( "DefaultImplExtension" )
                                + "," + constant.get( "DefaultSpecExtension" ) ) ) {
                    return true;
                }
                return false;
            }

        };
        
        // The main installation folder of installed WSTDeployer_Delivery
        String productRootPath = constant.get( "DirWSTInstallBase" ) + dc.sepChar + constant.get( "DeployEnvName" )
                + dc.sepChar;

        // RXF source root
        String rxfPath = productRootPath + constant.get( "SrcDirReleaserel" );
        // Built by joining install base, environment name and release-relative folder with
        // dc.sepChar. For example, "/opt/wst", "env" and "rxf" give "/opt/wst/env/rxf".
        File rxfPathFile = new File( rxfPath );

        // get a list of all RXF files to be deployed
        List<File> rxfFiles = FileHandler.getAllFiles( rxfPathFile, srcFilter );

        // folder of the destination IDE project file
        String destinationPath = new File( dc.get( "destProjPath" ) ).getParent();

        // generated code source root
        File sourceRootPath = new File( dc.getSourceFolder() );
        // Stored in dc before any list is gathered, so dc already holds the root when
        // getDeployFileList and getAbsolutePath run.
        dc.setSourceRootPath( sourceRootPath );

        // get a list of all generated model files to be deployed
        List<File> modelFiles = dc.getDeployFileList();
        // An explicit deploy list from dc takes precedence. The folder scan happens only when that
        // list is null or empty. Whichever list is chosen is the object extended at the
        // additional-sources step.
        if ( ( modelFiles != null ) && ( modelFiles.size() > 0 ) ) {
            logger.info( "Using textfile specifying list of source files to be deployed instead of searching a directory for files." );
        } else {
            modelFiles = FileHandler.getAllFiles( sourceRootPath, srcFilter );
        }

        // initialize path variables
        String modelDestPath = "";
        String relativeModelDest = "";
        String rxfDestPath = "";
        String relativeRxfDest = "";

        // copy to first destination's destination folder
        relativeModelDest = dc.getRelPath( 0 );
        // Destination 0 always receives the model files. With customized paths, the configured
        // path is used as is. Otherwise the relative path is resolved against the project file's
        // folder; for example, project "/w/p/app.prj" with relative "gen" resolves from
        // "/w/p/gen".
        modelDestPath = dc.customizedPaths() ? dc.getPath( 0 ) : dc.getAbsolutePath( destinationPath
                + File.separator + relativeModelDest );

        // With only one destination configured, RXF files share the model folder and its relative
        // path. With more, destination 1 is used and any later ones are ignored here.
        if ( constant.getNumberOfDestinations() > 1 ) {
            // copy to further destinations destination folder
            relativeRxfDest = dc.getRelPath( 1 );
            rxfDestPath = dc.customizedPaths() ? dc.getPath( 1 ) : dc.getAbsolutePath( destinationPath
                    + File.separator + dc.getRelPath( 1 ) );
        } else {
            // copy to first destination folder
            relativeRxfDest = relativeModelDest;
            rxfDestPath = modelDestPath;
        }
        // Exclusion list lookup order: the generated source root, then the project folder, then
        // the product default from dc.getExcludeFile(). The first existing file wins, and the
        // default is taken without an existence check.
        File excludeFiles = new File( sourceRootPath + dc.sepChar + "WSTDeployerExcludedFiles.txt" );
        logger.trace( "Checking, if a configuration specific RXF exclusion file exists in \""
                + excludeFiles.getPath() + "\"" );
        if ( excludeFiles.exists() ) {
            logger.info( "Using project specific RXF exclusion file from \"" + excludeFiles.getPath() + "\"" );
        } else {
            excludeFiles = new File( dc.getAbsolutePath( destinationPath + dc.sepChar
                    + "WSTDeployerExcludedFiles.txt" ) );
            logger.trace( "Checking, if a project specific RXF exclusion file exists in \""
                    + excludeFiles.getPath() + "\"" );
            if ( excludeFiles.exists() ) {
                logger.info( "Using project specific RXF exclusion file from \"" + excludeFiles.getPath()
                        + "\"" );
            } else {
                excludeFiles = new File( productRootPath + dc.getExcludeFile() );
                logger.debug( "Using default RXF exclusion file from \"" + excludeFiles.getPath() + "\"" );
            }
        }

        // remove those files that have to be ignored
        List<File> excludeRxfFiles = FileHandler.getFileListFromTextFile( excludeFiles, rxfPath );
        // Filename-only matching drops any RXF file whose name appears in the exclusion list,
        // whatever its folder. removeAll instead needs equal File objects, meaning identical
        // abstract paths under rxfPath.
        if ( constant.getBool( "RxfExcludeByFilenameOnly" ) ) {
            FileHandler.removeFromListByFilenameOnly( rxfFiles, excludeRxfFiles );
        } else {
            rxfFiles.removeAll( excludeRxfFiles );
        }

        // remove RXF files that also exist in generated sources
        if ( constant.getBool( "ModelOverridesByFilename" ) ) {
            // When enabled, a generated file replaces any RXF file with the same name, so only one
            // copy of that name is deployed and registered.
            FileHandler.removeFromListByFilenameOnly( rxfFiles, modelFiles );
        }

        // Uses the same three-level lookup as the exclusion list: source root, then project
        // folder, then the product default.
        File additionalFiles = new File( sourceRootPath + dc.sepChar + "WSTDeployerAdditionalFiles.txt" );
        logger.trace( "Checking, if a configuration specific additional sources file exists in \""
                + additionalFiles.getPath() + "\"" );
        if ( additionalFiles.exists() ) {
            logger.info( "Using project specific additional sources file from \"" + additionalFiles.getPath()
                    + "\"" );
        } else {
            additionalFiles = new File( destinationPath + dc.sepChar + "WSTDeployerAdditionalFiles.txt" );
            logger.trace( "Checking, if a project specific additional sources file exists in \""
                    + additionalFiles.getPath() + "\"" );
            if ( additionalFiles.exists() ) {
                logger.info( "Using project specific additional sources file from \""
                        + additionalFiles.getPath() + "\"" );
            } else {
                additionalFiles = new File( productRootPath
                        + constant.get( "AdditionalSourcesFileReleaserel" ) );
                logger.debug( "Using default additional file from \"" + additionalFiles.getPath() + "\"" );
            }
        }

        // Additional sources, resolved against the source root, join the model list after the
        // override step. They are therefore copied and registered like generated files, but never
        // knock out same-named RXF files.
        modelFiles.addAll( FileHandler.getFileListFromTextFile( additionalFiles, sourceRootPath.getPath() ) );

        logger.debug( "Found " + modelFiles.size() + " generated model and " + rxfFiles.size()
                + " RXF files." );

        // copy files to the deploy folder
        FileHandler fc = new FileHandler();
        // Model files get the source root as common root, so their subfolders are kept under the
        // destination. RXF files keep subfolders only when grouping is enabled; otherwise their
        // common root is null.
        List<FileCopySet> fcl = new LinkedList<FileCopySet>();
        FileCopySet.addToList( fcl, modelFiles, modelDestPath, sourceRootPath.getPath() );

        // This flag must match the one used when relativizing RXF paths below, so copied layout
        // and project entries agree.
        if ( constant.getBool( "PrjRxfSubfoldersAsGroups" ) ) {
            FileCopySet.addToList( fcl, rxfFiles, rxfDestPath, rxfPath );
        } else {
            FileCopySet.addToList( fcl, rxfFiles, rxfDestPath );
        }

        logDeployInfos( dc );

        // These checks run after the lists are built but before anything is copied, reporting a
        // fatal error for a null or missing folder.
        checkValidFile( sourceRootPath, "Generated Source file folder" );
        checkValidFile( new File( dc.getAbsolutePath( destinationPath ) ), "Deployment destination folder" );
        checkValidFile( rxfPathFile, "RXF source folder" );

        fc.copy( fcl );

        // The root is passed with a trailing separator. For example, root C:\gen and file
        // C:\gen\pkg\a.c should leave pkg\a.c.
        List<File> modelFilesWithRelativePath = FileHandler.removeCommonRootPath( modelFiles, sourceRootPath
                .getPath() + File.separator );

        // Without grouping, RXF files are handed to the gateway with their full paths.
        List<File> rxfFilesWithRelativePath = rxfFiles;
        if ( constant.getBool( "PrjRxfSubfoldersAsGroups" ) ) {
            rxfFilesWithRelativePath = FileHandler.removeCommonRootPath( rxfFiles, rxfPath + File.separator );
        }
        // customized location is defined by customPaths
        if ( dc.customizedPaths() ) {
            // With customized paths the project file is left untouched, and only an error is
            // logged.
            logger
                    .error( "Adding files to the IDE toolchain's project file is not supported yet, if customized deployment paths are used." );
        } else {

            try {
                // add RXF files and generated model files to the IDE project file
                Constants.SupportedToolchainGateways tcGateway = Constants.SupportedToolchainGateways.valueOf( constant
                        .get( "PrjToolchainGateway" ) );

                // An unknown PrjToolchainGateway value makes valueOf throw
                // IllegalArgumentException, handled below by listing the supported names. The
                // class is then looked up as "wst.ide.ToolchainGateway_" plus the enum constant.
                @SuppressWarnings ( "unchecked")
                Class<IToolchainGateway> tcgClass = (Class<IToolchainGateway>) Class
                        .forName( "wst.ide.ToolchainGateway_" + tcGateway.toString() );

                // Requires an accessible no-argument constructor. Reflection failures fall into
                // the generic catch.
                IToolchainGateway toolchain = tcgClass.newInstance();

                File prj = new File( dc.get( "destProjPath" ) );

                // Both list files live in the model destination folder, so each model destination
                // keeps its own history.
                File prevFile = new File( modelDestPath + File.separator + "WSTDeployer_PreviousFileList.txt" );
                File currFile = new File( modelDestPath + File.separator + "WSTDeployer_CurrentFileList.txt" );

                // The order matters here. The current list is written first, removed files are
                // computed from previous vs. current, and only once the project was updated is the
                // previous list overwritten. That way the next run compares against this run, and
                // retries the removals of a run that failed.
                FileHandler.writeFileListToTextFile( modelFilesWithRelativePath, currFile );

                // Computed from the two list files. It must run after the current list is written
                // and before the previous list is replaced.
                List<File> removedFiles = fc.getRemovedFiles( prevFile, currFile );
                List<File> removedFilesWithRelativePath = FileHandler.removeCommonRootPath( removedFiles,
                        sourceRootPath.getPath() + File.separator );

                // The backup is taken before either gateway call can modify the project file.
                if ( constant.getBool( "PrjAutoBackup" ) ) {
                    fc.backupProjectFile( prj );
                }

                showConsoleInfos( modelFilesWithRelativePath, prj, rxfPath, sourceRootPath.getPath() );

                // RXF files are added first, with an empty removal list. Model files, and removal
                // of stale entries, are attempted only if that call succeeded.
                boolean addSuccess = toolchain.addFilesToProject( rxfFilesWithRelativePath, prj,
                        relativeRxfDest, relativeRxfDest, new LinkedList<File>() );

                if ( addSuccess ) {
                    addSuccess = toolchain.addFilesToProject( modelFilesWithRelativePath, prj, dc.getRelPath( 0 ),
                            relativeModelDest, removedFilesWithRelativePath );
                }

                // The previous list advances only after both gateway calls succeed. Otherwise the
                // next run compares against the older list again.
                if ( addSuccess ) {
                    FileHandler.writeFileListToTextFile( modelFilesWithRelativePath, prevFile );
                }

                // Removed files are resolved under the model destination, and deleted only once the
                // project no longer lists them. A file already gone is only logged, and a failed
                // delete only warns.
                if ( addSuccess && constant.getBool( "PrjRemoveRedundantSourceFiles" ) ) {
                    // remove redundant source files on deployment destination
                    for ( int removeNum = 0; removeNum < removedFilesWithRelativePath.size(); ++removeNum ) {
                        // Relative paths are resolved under the model destination. For example,
                        // "/w/p/gen" and "pkg/old.c" give "/w/p/gen/pkg/old.c".
                        String file = modelDestPath + dc.sepChar
                                + removedFilesWithRelativePath.get( removeNum ).getPath();
                        if ( new File( file ).exists() ) {
                            logger.debug( "Deleting file \""
                                    + file
                                    + "\" in the deployment destination directory"
                                    + ", because it seems to be deleted after a model element has been renamed or deleted." );
                            if ( !( new File( file ).delete() ) ) {
                                logger.warn( "Could not delete redundant file \"" + file + "\"." );
                            }
                        } else {
                            logger.debug( "File \"" + file + "\" seems to be deleted already." );
                        }

                    }
                }
            } // try
            catch ( IllegalArgumentException e ) {
                // Builds a space-prefixed list of enum names such as " A B" for the error message.
                String toolchains = "";

                for ( Constants.SupportedToolchainGateways tc : Constants.SupportedToolchainGateways.values() ) {
                    toolchains += " " + tc.name();
                }

                WSTDeployer.fatal( "Your WSTDeployer is configured for the toolchain \""
                        + constant.get( "PrjToolchainGateway" ) + "\", but it is not supported.\n"
                        + "Supported toolchains are:\n" + toolchains, e, null );
            } // catch
            catch ( Exception e ) {
                // Any other failure during the project update, including reflection and gateway
                // errors, ends here with the project name from dc.
                WSTDeployer.fatal( "Failed to add files to the project \"" + dc.toolProject + "\".", e, null,
                        false );
            } // catch
        }
    } // deploy ( ... )

    /**
     * Reports a fatal error for a null argument or a path that does not exist. An existing file or
     * directory passes silently.
     */
    private void checkValidFile( File file, String sDescription ) {
        if ( file == null ) {
            WSTDeployer.fatal( "Expected file or directory not found or not accessible:\r\n\r\n" + sDescription
                    + " (is NULL)." , null, null, false);
        } else if ( !file.exists() ) {
            WSTDeployer.fatal( "Expected file or directory not found or not accessible:\r\n\r\n" + sDescription
                    + ": " + file.getPath(), null, null, false );
        }
    }

    private void showConsoleInfos( List<File> modelFilesWithRelativePath, File prj, String rxfPath,
            String modelFilePath ) {
        // Logged at info level so the user sees the target project, both source roots and each
        // model file, as paths relative to the source root.
        logger.info( "WSTDeployer adds Examplesoft RXF files and generated model sources to project file \""
                + prj.getPath() + "\"." );
        logger.info( "Using RXF source folder \"" + rxfPath + "\" and generated source folder \""
                + modelFilePath + "\"." );
        logger.info( "List of model files to be added:" );
        for ( File modelFile : modelFilesWithRelativePath ) {
            logger.info( "\t- " + modelFile.getPath() );
        }
        return;
    }

    /*
     * Outputs the contents of a List<File> via the common logger on trace level.
     */
    private void logFiles( List<File> files, String descr ) {
        // Entries are numbered from 1 and show only the file name, not its folder.
        logger.trace( "List of files -- " + descr );
        for ( int count = 0; count < files.size(); count++ ) {
            File f = files.get( count );
            logger.trace( "  " + ( count + 1 ) + ". " + f.getName() );
        }
    }

    /*
     * Filter out all files of interface-specifications (files ending with <DefaultSpecExtension>).
     */
    private List<File> filterImplFiles( List<File> files ) {
        // Returns a new list without the files whose names end in the specification extension. The
        // input list is not changed.
        List<File> ret = new LinkedList<File>();
        for ( int count = 0; count < files.size(); count++ ) {
            File f = files.get( count );
            if ( !( f.getName().endsWith( constant.get( "DefaultSpecExtension" ) ) ) ) {
                ret.add( f );
            }
        }
        return ret;
    }

    /**
     * Logs user and model settings at debug level, looping over every configured destination once
     * for custom paths and once for relative paths.
     */
    private void logDeployInfos( DeployConfiguration dc ) {
        int pathNumber;
        String custPath;
        String relPath;
        String destName;

        logger.debug( "================== Deployment Options ===================" );

        logger.debug( "[User specific]" );
        logger.debug( "  " + fillDots( "Use Customized paths:", 45 ) + dc.get( "CustomizedPaths" ) );
        logger
                .debug( "  " + fillDots( "Destination IDE project file:", 45 )
                        + dc.get( "destProjPath" ) );
        for ( pathNumber = 0; pathNumber < constant.getNumberOfDestinations(); pathNumber++ ) {
            destName = constant.getDest( "Name", pathNumber ) + " destination";
            custPath = dc.get( "CustomPath" + pathNumber );
            logger.debug( "  " + fillDots( "Custom " + destName + " path:", 45 ) + custPath );
        }
        logger.debug( "  " + fillDots( "Current user name:", 45 ) + dc.getCurrentUser() );
        logger.debug( "[Model specific]" );
        logger.debug( "  " + fillDots( "Current project name:", 45 ) + dc.getCurrentProject() );
        logger.debug( "  " + fillDots( "Destination project title:", 45 ) + dc.getCurrentDestProjTitle() );
        logger.debug( "  " + fillDots( "Destination project description:", 45 ) + dc.destProjDescr );
        for ( pathNumber = 0; pathNumber < constant.getNumberOfDestinations(); pathNumber++ ) {
            destName = constant.getDest( "Name", pathNumber ) + " destination";
            relPath = dc.getRelPath( pathNumber );
            logger.debug( "  " + fillDots( "Relative " + destName + " path:", 45 ) + relPath );
        }
        logger.debug( "[WSTDeployer Version Information]" );
        logger.debug( "  $Id: Deployment.java 32703 2015-07-15 08:37:53Z jdoe $" );

        logger.debug( "=========================================================" );
    }

    /**
     * Pads a label with dots so label plus padding is exactly length characters. For "Abc:" with
     * 45: one space, 39 dots and a space give 45. A label longer than length minus 3 gets no dots,
     * just two spaces.
     */
    private String fillDots( String in, int length ) {
        String out = in + " ";
        for ( int i = length - in.length() - 2; i > 0; i-- ) {
            out += ".";
        }
        out += " ";
        return out;
    }
}
