package wst.ide;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

import wst.Constants;
import wst.FileHandler;
import wst.WSTDeployer;

/**
 * Rebuilds the project file from SAX events as text lines in outLines, then writes them back with
 * the new <File> entries placed directly after the start tag of the expected <Filter>.
 */
public class ToolchainGateway_VS2008 extends DefaultHandler implements LexicalHandler, IToolchainGateway {
	/**
	 * The log4j logger of WSTDeployer.
	 */
	private Logger logger = Logger.getLogger("WSTDeployerLog");
	/**
	 * Constant values of WSTDeployer.
	 */
	private Constants constant = Constants.getInstance();
	/**
	 * Add files. This list holds all files we need to write to the toolchain's project file.
	 */
	private List<File> files = null;
	/**
	 * Last filter that was encountered when parsing the toolchain's project file.
	 */
	private String lastFolder = "";
	/**
	 * Known files. This list holds files the current project already contains. We need to know this, as we don't want additional/redundant references to be added.
	 */
	private LinkedList<File> knownFiles = new LinkedList<File>();
	/**
	 * The output of the toolchain's project file.
	 */
	private List<String> outLines = new LinkedList<String>();
	/**
	 * The lines to be written into the new version of the toolchain's project file.
	 */
	private List<String> addLines = new LinkedList<String>();
	/**
	 * Level in the current XML document.
	 */
	private int level = 0;
	/**
	 * Location of the new files section in the output file.
	 */
	private int newFileLine = -1;
	/**
	 * The link to the SAX2 XML parser (via Java's JAXP library).
	 */
	private SAXParser saxParser = null;
	/**
	 * Flag indicating when we are currently within a CDATA block.
	 */
	private boolean cdata = false;
	/**
	 * true if the last written tag was a empty element.
	 * <example>This tag</example> -> false
	 * <example /> -> true
	 */
	private boolean emptyElement = false;
	/**
	 * Flag indicating a new group name.
	 */
	private boolean directlyInGroupName = false;
	/**
	 * Flag indicating a new file name.
	 */
	private boolean directlyInFileName = false;
	/**
	 * Name of the project file entry group where we shall append the new file entry.
	 */
	private String groupNameExpected = "Source";

	@Override
	public boolean addFilesToProject(List<File> files, File project, String type, String subDir, List<File> removedFiles) {
		// This format has no removal handling, so the removal list is not passed on.
		return this.addFilesToProject(files, project, type, subDir);
	}
	
	public boolean addFilesToProject(List<File> files, File project, String type, String subDir) {
		// Resets all parse state so one instance can process several projects in turn.
		lastFolder = "";
		knownFiles = new LinkedList<File>();
		outLines = new LinkedList<String>();
		addLines = new LinkedList<String>();
		level = 0;
		newFileLine = -1;
		saxParser = null;
		cdata = false;
		this.files = files;
		logger.info("WSTDeployer Toolchain Gateway, adding files to the Microsoft Visual Studio C++ 2008 project file by modifying the XML file " + project.getPath());
		if(type.length() < 1 || type.contentEquals(".")) {
			logger.info("Name of the expected folder and project group was not specified. Using default specified in properties file.");
			type = ".";
			groupNameExpected = constant.get("PrjDeployFolder");
		} else {
			groupNameExpected = type.trim();
		}
		logger.info("Expecting an existing folder \"" + groupNameExpected + "\" in the project file.");
		// A project that could not be read completely, or has no place for the new files, is not
		// rewritten.
		if(!readXmlPrj(project) || !insertFileLines(type)) {
			return false;
		}
		if(!writePrj(project)) {
			WSTDeployer.fatal("Could not write project file \"" + project.getName() + "\", so no files could be added to the toolchain's project.", null, null);
			return false;
		}
		return true;
	}

	/**
	 * Return a nice indentation prefix for our SAX outputter.
	 */
	private String indent() {
		// Two spaces per nesting level; at level 3 this gives six spaces.
		String ret = "";
		for(int i = 0; i < level; i++) {
			ret += "  ";
		}
		return ret;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Stays true only if neither text nor a child element follows; endElement then writes the
		// start tag as self-closing.
		emptyElement = true;
		// Every <File> RelativePath counts as known, whichever filter it sits in.
		if(qName.equalsIgnoreCase("File")) {
			for(int i = 0; i < atts.getLength(); i++) {
				if(atts.getQName(i).equalsIgnoreCase("RelativePath")) {
					String filename = atts.getValue(i);
					knownFiles.add(new File(filename));
					logger.debug("Project already contains reference to file \"" + filename + "\" (in folder " + lastFolder + ")");
				}
			}
		}
		if(qName.equalsIgnoreCase("Filter")) {
			for(int i = 0; i < atts.getLength(); i++) {
				if(atts.getQName(i).equalsIgnoreCase("Name")) {
					lastFolder = atts.getValue(i);
					// Case-insensitive match; if several filters match, the last one decides the
					// insertion point.
					if(lastFolder.equalsIgnoreCase(groupNameExpected)) {
						// Taken before the start tag is added, so this is the index of the
						// matching <Filter> start line itself.
						newFileLine = outLines.size();
						logger.debug("Filter line found: " + newFileLine);
					}
				}
			}
		}
		// With level 2 and one attribute Name="Src", this gives "    <Filter", a line break, "
		// " + indent + tab + Name="Src", a line break, then indent and a tab plus ">".
		String out = indent() + "<" + qName;
		for(int i = 0; i < atts.getLength(); i++) {
			if(i == 0) out += "\r\n" + indent();
			out += indent() + "\t" + atts.getQName(i) + "=\"" + encodeXmlCharacters(atts.getValue(i)) + "\"\r\n" + indent();
		}
		out += "\t>";
		outLines.add(out);
		level++;
	}
	
	private String encodeXmlCharacters(String value) {
		// Values come unescaped from the parser; ampersands, less-than signs, quotes and line
		// breaks are re-escaped so the value stays well-formed and keeps its line breaks.
		return value.replace("&", "&amp;").replace("<", "&lt;").replaceAll("\"", "&quot;")
				.replace("\r", "&#x0D;").replace("\n", "&#x0A;");
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		// Decremented first so the end tag lines up with its start tag.
		level--;
		// The matching <Filter> keeps its end tag, so the new files inserted after its start line
		// stay inside it.
		if(this.emptyElement && this.outLines.size()-1 != newFileLine) {
			int lastElementId = this.outLines.size()-1;
			String startingElement = this.outLines.get(lastElementId);
			// Turns the trailing "\t>" of the start line into "/>", e.g. "<File ...\t>" becomes
			// "<File .../>".
			startingElement = startingElement.replace("\t>", "/>");
			this.outLines.set(lastElementId, startingElement);
		} else {
			this.outLines.add(this.indent() + "</" + qName + ">");
		}
		this.emptyElement = false;
	}

	/**
	 * Appends a given string to the last line of this.outLines.
	 * @param string
	 */
	private void appendOutLine(String string) {
		// Needs a non-empty outLines, which startDocument provides before any content arrives.
		int lastIdx = this.outLines.size()-1;
		String old = this.outLines.get(lastIdx);
		string = old + string;
		this.outLines.set(lastIdx, string);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String out = new String(ch, start, length);
		// Whitespace-only text is dropped, but it still marks the element as non-empty, so it gets
		// an explicit end tag.
		out = out.trim();
		this.emptyElement = false;
		if(out.length() > 0) {
			// Restores the CDATA wrapper, since the parser reports only the inner text. Text outside
			// CDATA is escaped again below.
			if(this.cdata) out = "<![CDATA["+out+"]]>";
			if(this.directlyInGroupName) {
				this.lastFolder = out;
				if(this.lastFolder.equalsIgnoreCase(this.groupNameExpected)) {
					newFileLine = this.outLines.size()-2;
					logger.debug("Files line found: " + newFileLine);
				}
			}
			if(directlyInFileName) {
				String filename = out;
				knownFiles.add(new File(filename));
				logger.debug("Project already contains reference to file \"" + filename + "\" (in group " + this.lastFolder + ")");
			}
			this.appendOutLine(this.cdata ? out : encodeXmlCharacters(out));
		}
	}

	@Override
	public void startDocument() throws SAXException {
		// The declaration is written as a fixed string; the input's own declaration is not copied.
		this.outLines.add("<?xml version=\"1.0\" encoding=\"Windows-1252\"?>\r\n");
	}
	
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
		// Whitespace is not reproduced in the output.
	}

	private boolean readXmlPrj(File project) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// External entities are not loaded while parsing.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = factory.newSAXParser();
			// Without this property, comment, startCDATA and endCDATA are never called, and
			// comments and CDATA wrappers are lost.
			saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
			saxParser.parse(project, this);
		} catch(Exception e) {
			WSTDeployer.fatal("Error reading XML project file.", e, null, false);
			return false;
		}
		return true;
	}
	
	/**
	 * Inserts the file lines representing the filenames to be added into the project file.
	 * @param subfolder
	 * @return
	 */
	private boolean insertFileLines(String subfolder) {
		String insLine;
		int count;
		boolean alreadyContained = false;
		logger.debug("Trying to insert " + files.size() + " files (if new) to the project group \"" + subfolder + "\"");
		// If no filter matched groupNameExpected, nothing is inserted.
		if(newFileLine < 0) {
			WSTDeployer.fatal("No place to insert new files found in XML project.", null, null, false);
			return false;
		}
		for(count=0; count < files.size(); count++) {
			File file = files.get(count);
			alreadyContained = false;
			int knownCount = 0;
			// Two paths with the same name in different folders, e.g. "a\x.cpp" and "b\x.cpp",
			// count as the same file.
			while(knownCount < knownFiles.size()) {
				File knownFile = knownFiles.get(knownCount);
				// Compare by file name only.
				if(knownFile.getName().equalsIgnoreCase(file.getName())) {
					alreadyContained = true;
				}
				knownCount++;
			}
			if(alreadyContained) {
				logger.debug("Should add file \"" + file.getPath() + "\" to the project, but the file is already contained in the project");
			} else {
				logger.debug("Adding file \"" + file.getPath() + "\" in subfolder " + subfolder + " to the project file.");
				boolean isImplementationFile = FileHandler.fileMatchesPattern(file, constant.get("DefaultImplExtension"));
				if(isImplementationFile == true) {
					// With subfolder "Gen" and file "x.cpp" this writes
					// RelativePath=".\Gen\x.cpp"; with the default type "." it writes ".\.\x.cpp".
					insLine = "\t\t\t<File\r\n\t\t\t\tRelativePath=\".\\" + subfolder + "\\" + file.getPath() + "\"\r\n\t\t\t/>";
				} else {
					insLine = "\t\t\t<File\r\n\t\t\t\tRelativePath=\".\\" + subfolder + "\\" + file.getPath() + "\"\r\n\t\t\t/>";
				}
				addLines.add(insLine);
				}
			} // for
		return true;
		}

	private boolean writePrj(File project) {
		try {
			// Encoded as the declaration written by startDocument says.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(project), "Windows-1252"));
			try {
				for(int count = 0; count < outLines.size(); count++) {
					out.write(outLines.get(count) + "\r\n");
					// New lines are written right after the matching <Filter> start line, so they
					// become its first children.
					if(count == newFileLine && !writeNewLines(out)) {
						return false;
						}
					}
				} finally {
				out.close();
				}
			} catch(IOException e) {
			WSTDeployer.fatal("Error writing XML project file.", e, null, false);
			return false;
			}
		return true;
		}

	private boolean writeNewLines(BufferedWriter out) {
		try {
			for(int count = 0; count < addLines.size(); count++) {
				out.write(addLines.get(count) + "\r\n");
				}
			} catch(IOException e) {
			WSTDeployer.fatal("Could not insert new file lines to project: ", e, null, false);
			return false;
			}
		return true;
		}

	@Override
	public void comment(char[] ch, int start, int length)
			throws SAXException {
		String out = new String(ch, start, length);
		out = out.trim();
		// A comment is content, so its element keeps an explicit end tag.
		this.emptyElement = false;
		if(out.length() > 0) {
			// Comment text is trimmed; empty comments are not written.
			this.outLines.add("<!-- " + out + " -->");
		}
	}
	
	@Override
	public void endCDATA() throws SAXException {
		this.cdata = false;
	}

	@Override
	public void endDTD() throws SAXException {
		//no DTD in Visual Studio projects
	}

	@Override
	public void endEntity(String name) throws SAXException {
	}

	@Override
	public void startCDATA() throws SAXException {
		this.cdata = true;
	}

	@Override
	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		//no DTD in Visual Studio projects
	}

	@Override
	public void startEntity(String name) throws SAXException {
	}

}
