package wst;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

/**
 * Graphical User Interface (GUI) for deployment configuration.
 */
public class DeployConfigurationDialog extends JFrame implements ActionListener, DocumentListener {
    
    /** Constant object for referring to static values. */
    private Constants constant = Constants.getInstance();
    
    /** Logger object for logging program events. */
    private Logger logger = Logger.getLogger("WSTDeployerLog");
    
    /** Deployment configuration information. */
    private DeployConfiguration conf;

    private static final long serialVersionUID = 1L;

    /** Main content panel of open dialog. */
    private JPanel jContentPane = null;
    
    /** Dialog button panel. */
    private JPanel jButtonPanel = null;
    
    /** Path text-boxes panel (deployment destinations). */
    private JPanel jPathPanel = null;
    
    /** IDE Project panel. */
    private JPanel jDestPrjPathPanel = null;

    /** IDE Project description panel. */
    private JPanel jDestPrjDescrPanel = null;

    /** IDE Project text field. */
    private JTextField jDestPrjPathField = null;

    /** IDE Project file browse button. */
    private JButton jDestPrjPathButton = null;
    
    /** IDE Project options panel. */
    private JPanel jOptionsPanel = null;
    
    /** State of option to use library or not. */
    private JCheckBox jOptionLibUsedCheckBox = null;
    
    /** State of option to customize destination paths or not. */
    private JCheckBox jCustomizeCheckBox = null;
    
    /** Dialog button to save configuration. */
    private JButton jSaveButton = null;
    
    /** Dialog button to cancel configuration changes. */
    private JButton jCancelButton = null;
    
    /** Base directory used for browsing for file location. */
    private File browseStartDirectory = null;
    
    /** Deployment destinations panels. */
    private LinkedList<JPanel> jDestPathPanels = new LinkedList<JPanel>();

    /** Deployment destinations text fields. */
    private LinkedList<JTextField> jDestPathFields = new LinkedList<JTextField>();
    
    /** Deployment destinations browse buttons. */
    private LinkedList<JButton> jDestPathButtons = new LinkedList<JButton>();

    /**
     * Deployment configuration dialog.
     * @param title Title of dialog.
     * @param conf Deployment configuration data.
     */
    public DeployConfigurationDialog(String title, DeployConfiguration conf) {
        super(title);
        logger.debug("Opening configuration dialog");
        setIconImage(new ImageIcon(constant.get("CfgIconFile")).getImage());
        this.conf = conf;
        try {
            browseStartDirectory = new File(constant.get("CfgDialogBrowseStartPath"));
        }
        catch (Exception e) {
            logger.debug("Constants class does not specify the PRP_CFG_DIALOG_BROWSE_START_PATH constant.");
        }
        // A missing constant leaves the field null, and a configured path that does not exist is
        // replaced as well.
        if (browseStartDirectory == null || !browseStartDirectory.exists()) {
            try {
                // This points two levels above the working directory. A root-level directory has
                // no grandparent, and the resulting NullPointerException is caught below.
                browseStartDirectory = new File(System.getProperty("user.dir")).getParentFile().getParentFile();
            }
            catch (Exception e) {
                logger.debug("Could not set browse path to \"<current working directory>\\..\\..\". Using system default.");
                // With a null current directory, JFileChooser opens in the user's default
                // directory.
                browseStartDirectory = null;
            }
        }
        initialize();
    }

    /**
     * Initialize dialog.
     */
    private void initialize() {
        // Every destination adds a row of equal height. For example, base 200, 30 per row and 4
        // destinations give a height of 320.
        setSize(constant.getInt("CfgDialogWidth"),       constant.getInt("CfgDialogBasicHeight") + constant.getInt("CfgDialogAddHeight") * constant.getNumberOfDestinations());
        setContentPane(getJContentPane());
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        boolean currentCustomizationState = Boolean.parseBoolean(conf.get("CustomizedPaths"));
        // The checkbox exists only after getJContentPane has built the path panel.
        // setCustomizedPaths also needs the destination fields and the project field from that
        // build. The fields are still empty here, so the stored CustomPath values are kept.
        jCustomizeCheckBox.setSelected(currentCustomizationState);
        setCustomizedPaths(currentCustomizationState, true);
        // Centering uses the current size, so this call comes after setSize.
        setLocationRelativeTo(null);
    }

    /**
     * Configuation dialog main container.
     * @return JPanel holding main components.
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getJPathPanel(), BorderLayout.CENTER);
            jContentPane.add(getJButtonPanel(), BorderLayout.SOUTH);
        }
        return jContentPane;
    }
    
    /**
     * Description line for destination project.
     * @return JPanel for destination project description.
     */
    private JPanel getJDestProjDescrPanel() {
        if (jDestPrjDescrPanel == null) {
            jDestPrjDescrPanel = new JPanel();
            jDestPrjDescrPanel.setBackground(Color.WHITE);
            jDestPrjDescrPanel.setLayout(new BorderLayout());
            JLabel dummyLab = new JLabel(" ");
            // The empty label has the same width as the row labels, so the description lines up
            // under the path field.
            dummyLab.setPreferredSize(new Dimension(constant.getInt(Constants.PRP_CFG_DIALOG_LABEL_WIDTH), 0));
            JLabel lab = new JLabel(conf.destProjDescr);
            lab.setPreferredSize(new Dimension(0, 14));
            jDestPrjDescrPanel.add(dummyLab, BorderLayout.WEST);
            jDestPrjDescrPanel.add(lab, BorderLayout.CENTER);
        }
        return jDestPrjDescrPanel;
    }
    
    /**
     * @return JPanel for program options.
     */
    private JPanel getJOptionsPanel() {
    	if (jOptionsPanel == null) {
    		jOptionsPanel = new JPanel();
    		jOptionsPanel.setLayout(new BorderLayout());
    		jOptionsPanel.setBackground(Color.WHITE);
    		jOptionLibUsedCheckBox = new JCheckBox("RXF Library is used", conf.isLibUsed());
    		jOptionLibUsedCheckBox.addActionListener(this);
    		jOptionLibUsedCheckBox.setBorder(null);
    		jOptionLibUsedCheckBox.setBackground(Color.WHITE);
    		jOptionLibUsedCheckBox.setToolTipText(constant.get("CfgDialogLibDescription"));
    		jOptionsPanel.add(jOptionLibUsedCheckBox, BorderLayout.WEST);
    	}
    	return jOptionsPanel;
    }

    /**
     * Text-field panel for destination project location.
     * @return JPanel Panel with text-field and browse button.
     */
    private JPanel getJDestProjPathPanel() {
        if (jDestPrjPathPanel == null) {
            jDestPrjPathPanel = new JPanel();
            jDestPrjPathPanel.setBackground(Color.WHITE);
            jDestPrjPathPanel.setPreferredSize(new Dimension(0, 60));
            jDestPrjPathPanel.setLayout(new BorderLayout());
            JLabel lab = new JLabel(conf.getCurrentDestProjTitle() + ":");
            lab.setPreferredSize(new Dimension(constant.getInt(Constants.PRP_CFG_DIALOG_LABEL_WIDTH), 0));
            jDestPrjPathPanel.add(lab, BorderLayout.WEST);
            jDestPrjPathPanel.add(getJDestProjPathField(), BorderLayout.CENTER);
            jDestPrjPathPanel.add(getJDestProjPathButton(), BorderLayout.EAST);
        }
        return jDestPrjPathPanel;
    }
    
    /**
     * Constructs panels with label, text-field and browse button for destinations.
     *
     * @return LinkedList<JPanel> Panels with labels, text-fields and browse buttons.
     */
    private LinkedList<JPanel> newDestPathPanels() {
        logger.debug("Creating GUI panel for destination paths.");
        jDestPathPanels.clear();
        // The count starts at the list size, which is 0 right after clear(), so every destination
        // gets a new row.
        for (int destNumber = jDestPathPanels.size();
            destNumber < constant.getNumberOfDestinations();
            destNumber++) {
            logger.trace("Creating GUI destination path line for "
                         + constant.getDest("Label",destNumber) + ".");
            JPanel jPathPanel = new JPanel();
            jPathPanel.setLayout(new BorderLayout());
            jPathPanel.setBackground(Color.WHITE);
            JLabel lab = new JLabel(constant.getDest("Label", destNumber) + ":");
            lab.setPreferredSize(new Dimension(constant.getInt(Constants.PRP_CFG_DIALOG_LABEL_WIDTH), 0));

            JTextField jField = newDestPathField(destNumber);
            // Index i in jDestPathPanels, jDestPathFields and jDestPathButtons refers to the same
            // destination. actionPerformed and setCustomizedPaths index all three with one
            // counter.
            jDestPathFields.add(jField);

            JButton jButton = newDestPathButton(destNumber);
            jDestPathButtons.add(jButton);

            jPathPanel.add(lab, BorderLayout.WEST);
            jPathPanel.add(jField, BorderLayout.CENTER);
            jPathPanel.add(jButton, BorderLayout.EAST);
            jDestPathPanels.add(jPathPanel);
        }
        return jDestPathPanels;
    }
    
    /**
     * Save button for dialog.
     * @return JButton for saving user changes and closing dialog.
     */
    private JButton getJSaveButton() {
        if (jSaveButton == null) {
            jSaveButton = new JButton();
            jSaveButton.setName("");
            jSaveButton.setPreferredSize(new Dimension(100, 26));
            jSaveButton.setText(constant.get("MsgSaveButton"));
            jSaveButton.setToolTipText("Save configuration and close dialog.");
            jSaveButton.addActionListener(this);
        }
        return jSaveButton;
    }

    /**
     * Cancel button for dialog.
     * @return JButton for canceling all user changes and closing dialog.
     */
    private JButton getJCancelButton() {
        if (jCancelButton == null) {
            jCancelButton = new JButton();
            jCancelButton.setText(constant.get("MsgCancelButton"));
            jCancelButton.setToolTipText("Cancel without saving changes.");
            jCancelButton.setPreferredSize(new Dimension(100, 26));
            jCancelButton.addActionListener(this);
        }
        return jCancelButton;
    }
    
    /**
     * Dialog buttons panel.
     * @return JPanel for dialog buttons.
     */
    private JPanel getJButtonPanel() {
        if (jButtonPanel == null) {
            jButtonPanel = new JPanel();
            jButtonPanel.setLayout(new BorderLayout());
            // Empty border gap between panel and frame:
            jButtonPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            JPanel jButtonSubPanel = new JPanel();
            jButtonSubPanel.setLayout(new FlowLayout());
            // Right-to-left flow puts the first button added, Cancel, at the far right, with Save
            // to its left.
            jButtonSubPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
            jButtonSubPanel.add(getJCancelButton(), null);
            jButtonSubPanel.add(getJSaveButton(), null);
            jButtonPanel.add(jButtonSubPanel, BorderLayout.EAST);
            jButtonPanel.setMinimumSize(new Dimension(constant.getInt("CfgDialogWidth") - 4, 50));
        }
        return jButtonPanel;
    }
    
    /**
     * Destination paths panel.
     * @return JPanel for displaying destination paths.
     */
    private JPanel getJPathPanel() {
        if (jPathPanel == null) {
            jPathPanel = new JPanel();
            jPathPanel.setBackground(Color.WHITE);
            // One column with any number of equal-height rows. Each destination row therefore
            // takes the same space that initialize reserves with CfgDialogAddHeight.
            GridLayout gridLayout = new GridLayout(0, 1);
            gridLayout.setVgap(3);
            jPathPanel.setLayout(gridLayout);
            // Empty border gap between panel and frame:
            jPathPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            jPathPanel.add(getJDestProjPathPanel());
            jPathPanel.add(getJDestProjDescrPanel());
            jPathPanel.add(getJOptionsPanel());
            jPathPanel.add(new JLabel(" "));
            // The box is created and placed here; initialize, isCustomized and actionPerformed read
            // jCustomizeCheckBox directly.
            jPathPanel.add(getJCustomizeCheckBox());
            jPathPanel.add(new JLabel("These Folders will be used when deploying files:"));
            newDestPathPanels();
            for (int destNumber = 0; destNumber < jDestPathPanels.size(); destNumber++) {
                jPathPanel.add(jDestPathPanels.get(destNumber));
            }
        }
        return jPathPanel;
    }
    
    /**
     * Text-field for destination project location.
     * @return JTextField Text-field for destination project location.
     */
    private JTextField getJDestProjPathField() {
        if (jDestPrjPathField == null) {
            jDestPrjPathField = new JTextField();
            jDestPrjPathField.setText(conf.get("destProjPath"));
            // The listener is attached only after setText, so filling the initial value does not
            // call rootChanged. rootChanged reads jCustomizeCheckBox, which getJPathPanel creates
            // only after this field.
            jDestPrjPathField.getDocument().addDocumentListener(this);
        }
        return jDestPrjPathField;
    }

    /**
     * Browse button for destination project location.
     *
     * @return JButton Browse button for destination project location.
     */

    private JButton getJDestProjPathButton() {
        if (jDestPrjPathButton == null) {
            jDestPrjPathButton = new JButton();
            jDestPrjPathButton.setPreferredSize(new Dimension(35, 20));
            jDestPrjPathButton.setText("...");
            jDestPrjPathButton.setToolTipText("Browse for IDE project file...");
            jDestPrjPathButton.addActionListener(this);
        }
        return jDestPrjPathButton;
    }
    
    /**
     * Checkbox for whether to customize the path for destinations
     * @return JCheckBox for whether to customize the path for destinations.
     */
    private JCheckBox getJCustomizeCheckBox() {
        if (jCustomizeCheckBox == null) {
            jCustomizeCheckBox = new JCheckBox();
            jCustomizeCheckBox.setText("Customize Subfolders");
            jCustomizeCheckBox.setBorder(null);
            jCustomizeCheckBox.addActionListener(this);
        }
        return jCustomizeCheckBox;
    }
    
    /**
     * Deployment destination text-field.
     * @param destNumber Destination number.
     * @return JTextField Paths destination text-field.
     */
    private JTextField newDestPathField(int destNumber) {
        JTextField jPathField = new JTextField();
        return jPathField;
    }
    
    /**
     * Deployment destination button.
     *
     * @param destNumber Destination number.
     * @return JButton Paths destination button.
     */
    private JButton newDestPathButton(int destNumber) {
        JButton jPathButton = new JButton();
        jPathButton.setPreferredSize(new Dimension(35, 20));
        jPathButton.setText("...");
        jPathButton.addActionListener(this);
        return jPathButton;
    }
    
    /**
     * User actions on dialog.
     * @param event Object that describes dialog action that occured.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        logger.trace("User action was performed.");
        String cmd = event.getActionCommand();
        // Save and Cancel are matched by action command, which for a JButton defaults to its text.
        // Any component whose text equals these messages would trigger the same branch.
        if (cmd.equals(constant.get("MsgCancelButton"))) {
            logger.debug("The user canceled the deployment configuration "
                         + "dialog.");
            dispose();
        }
        if (cmd.equals(constant.get("MsgSaveButton"))) {
            logger.debug("The user selected to save paths entered in the "
                         + "deployment configuration dialog.");
            conf.set("destProjPath", jDestPrjPathField.getText());
            conf.set("CustomizedPaths", Boolean.toString(isCustomized()));
            // When customization is off, the CustomPath values are not written here. They keep
            // what setCustomizedPaths stored when the box was last cleared.
            if (jCustomizeCheckBox.isSelected()) {
                for (int destNumber = 0; destNumber < jDestPathPanels.size(); destNumber++) {
                    conf.set("CustomPath" + destNumber,
                                             jDestPathFields.get(destNumber).getText());
                }
            }
            dispose();
        }
        for (int destNumber = 0; destNumber < jDestPathPanels.size(); destNumber++) {
            if (event.getSource() == jDestPathButtons.get(destNumber)) {
                JFileChooser fileChooser = new JFileChooser(jDestPathFields.get(destNumber)
                                                                       .getText());
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (!new File(jDestPathFields.get(destNumber).getText()).exists()) {
                    fileChooser.setCurrentDirectory(browseStartDirectory);
                }
                fileChooser.showOpenDialog(this);
                if (fileChooser.getSelectedFile() != null) {
                    jDestPathFields.get(destNumber).setText(fileChooser.getSelectedFile().getPath());
                }
            }
        }
        if (event.getSource() == jDestPrjPathButton) {
            JFileChooser fileChooser = new JFileChooser(jDestPrjPathField.getText());
            // Browsing starts at the typed path only if it exists. Otherwise it starts at
            // browseStartDirectory.
            if (!new File(jDestPrjPathField.getText()).exists()) {
                fileChooser.setCurrentDirectory(browseStartDirectory);
            }

            FileFilter ideProject = new FileFilter() {

                String ideProjExtension = constant.get("PrjExpectedFileExtension");

                @Override
                public boolean accept(File f) {
                    // Directories must pass the filter, or the user could not navigate into them.
                    if (f.isDirectory()) {
                        return true;
                    }
                    else if (f.getName().toLowerCase().endsWith("." + ideProjExtension) || f.getName().equalsIgnoreCase(ideProjExtension)) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }

                @Override
                public String getDescription() {
                    return "\"" + ideProjExtension + "\" Project Files";
                }
            };
            fileChooser.addChoosableFileFilter(ideProject);
            fileChooser.setFileFilter(ideProject);
            fileChooser.showOpenDialog(this);
            if (fileChooser.getSelectedFile() != null) {
                // Setting the text fires the document listener, which regenerates the default
                // destination paths.
                jDestPrjPathField.setText(fileChooser.getSelectedFile().getPath());
            }
        }
        if (event.getSource() == jCustomizeCheckBox) {
            setCustomizedPaths(isCustomized(), false);
            // The choice is written to conf as soon as the box changes, not only on Save.
            conf.set("CustomizedPaths", Boolean.toString(isCustomized()));
        }
        if (event.getSource() == jOptionLibUsedCheckBox) {
        	// Only a choice that moves away from RxfUseLibAsDefault needs confirmation. Returning
        	// to the default is applied directly.
        	if (constant.getBool("RxfUseLibAsDefault") != 
        			jOptionLibUsedCheckBox.isSelected()) {
        		int returnedSelection = JOptionPane.showConfirmDialog(this,
            			constant.get("CfgDialogLibDescription") + "\n" +
            			"\nThe default value is " + constant.get("RxfUseLibAsDefault") + "." +
            			" Do you still want to set it to " + jOptionLibUsedCheckBox.isSelected() + "?",
            			"Changing the RXF Library Option",
            			JOptionPane.OK_CANCEL_OPTION, 
            			JOptionPane.INFORMATION_MESSAGE);
        		// Only OK confirms. Cancel and closing the window both go to the else branch.
        		if 
        		(returnedSelection == JOptionPane.OK_OPTION)
        			conf.setLibIsUsed(jOptionLibUsedCheckBox.isSelected());
        		else {
        			// The box differed from the default only through this click, so resetting it
        			// to the default restores the previous state. conf is left unchanged.
        			jOptionLibUsedCheckBox.setSelected(constant.getBool("RxfUseLibAsDefault"));
        		}   		
        	}
        	else {
        		conf.setLibIsUsed(jOptionLibUsedCheckBox.isSelected());
        	}
        }
    }
    
    /**
     * @return boolean Whether the "Customize Subfolders" was enabled
     */
    public boolean isCustomized() {
        return jCustomizeCheckBox.isSelected();
    }

  /**
   * Set whether the "Customize Subfolders" checkbox is enabled
   * @param customized Whether to check the "Customize Subfolders" checkbox
   * @param rootUpdate Whether updating paths due to root path change or on opening.
   */
    public void setCustomizedPaths(boolean customized, boolean rootUpdate) {
        for (int destNumber = 0; destNumber < jDestPathPanels.size(); destNumber++) {
            jDestPathFields.get(destNumber).setEditable(customized);
            jDestPathButtons.get(destNumber).setEnabled(customized);
        }

        // The prefix is the folder holding the project file plus the separator, and each default
        // destination is prefix + relative path. For example, "C:\p\m.xyz" with separator "\"
        // gives "C:\p\", and relative path "gen" then gives "C:\p\gen".
        String rootPrefix = new File(jDestPrjPathField.getText()).getParent()
                + conf.sepChar;
        // getParent() is null for an empty path or a bare file name, and concatenation turns null
        // into the text "null". Either case leaves the defaults without a prefix.
        if (rootPrefix.equalsIgnoreCase("null" + conf.sepChar)) {
            rootPrefix = "";
        }

        for (int destNumber = 0; destNumber < jDestPathPanels.size(); destNumber++) {
            if (customized) {
            	
                // Reset paths to the last customized path
                jDestPathFields.get(destNumber).setText(conf.get("CustomPath" + destNumber));
                // An empty stored custom path falls back to the generated default.
                if (jDestPathFields.get(destNumber).getText().length() == 0) {
                	// If there was no previous custom path, use the non-custom path
                    jDestPathFields.get(destNumber).setText(rootPrefix + conf.getRelPath(destNumber));
                }
            }
            else {
                // Save the current path as the customized path, then overwrite
                // with default path
            	if (rootUpdate == false) {// <-- on opening or a root path change the fields hold no user entries
            		conf.set("CustomPath" + destNumber, jDestPathFields.get(destNumber).getText());
            	}
                jDestPathFields.get(destNumber).setText(rootPrefix + conf.getRelPath(destNumber));
            }
        }
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void changedUpdate(DocumentEvent docEvt) {
      // Every edit of the project path field ends here, once per inserted or removed chunk of
      // text.
      rootChanged();
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void insertUpdate(DocumentEvent docEvt) {
      rootChanged();
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void removeUpdate(DocumentEvent docEvt) {
      rootChanged();
    }
    
    /**
     * Updates destination paths when the project root path has changed. 
     */
    private void rootChanged() {
      // With customization on, the user's destination paths stay as typed when the project path
      // changes.
      if (isCustomized() == false) {
        // Passing true keeps the stored CustomPath values. The fields hold generated defaults at
        // this point, not user entries.
        setCustomizedPaths(isCustomized(), true);
      }
    }
}
