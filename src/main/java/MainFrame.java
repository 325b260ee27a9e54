/*
 * The main window of a multitrack audio editor. The constructor builds the toolbars, the track
 * list, the waveform view with its scroll bars, the menus and three popups, and wires nearly every
 * control to one shared ActionHandler. State lives in public static fields that other classes read
 * and write: the linked track list, the current layer, zoom and scroll offsets, and the sample
 * length. refreshView rebuilds all derived values and control states from that list. Edits go to a
 * separate core through CoreLink streams as integer commands. While refreshTimer runs, input is
 * limited to the stop button and timer ticks.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MainFrame extends JFrame {

  public static final String TITLE = "AudioCutter Cinema Mark I";
  public static final String DONE_SCALE_FACTOR_PREFIX = "Done scale factor: ";

  /**
   * The single frame, assigned in main. Every static helper here dereferences it, so none of them
   * may run before main has built the frame.
   */
  static MainFrame instance;
  /**
   * One more than the list index of the first selected entry, so 0 means nothing is selected.
   * SelectionHandler sets it, and the Active checkbox handler only acts when it is above 0.
   */
  public static int selectedTrackNumber = 0;
  /**
   * Recounted by refreshView as the number of active tracks in the visible layer.
   */
  public static int activeTrackCount = 0;
  /**
   * Number of tracks shown for currentLayer, or in all layers when currentLayer is 0. refreshView
   * recounts it from the linked list on every call, so decrements made elsewhere in this class are
   * overwritten.
   */
  public static int trackCount = 0;
  public static int sampleRate = 48000;
  /**
   * The larger of two values: the longest count among visible tracks, and the farthest position
   * plus count of any track in any layer. Example: a layer-2 track at position 1000 with 5000
   * samples gives 6000, even while only a 3000-sample layer-1 track is visible.
   */
  public static int maxSampleLength = 0;
  public static int cursorX;
  public static int cursorY;
  /**
   * Zoom step. Zooming in halves it and zooming out doubles it, within the range 1 to maxZoomLevel
   * times 10; 1 is the most detailed view. A value of 0, as after a new project, makes zoom()
   * return without changing anything.
   */
  public static int zoomLevel;
  /**
   * maxSampleLength divided by the waveform width, rounded and clamped to 1..28000. Example:
   * 480000 samples over 600 pixels gives 800.
   */
  public static int maxZoomLevel;
  /**
   * Horizontal scroll bar value. For each track, refreshView passes it minus the track position
   * when requesting channel data.
   */
  public static int scrollOffset = 0;
  /**
   * Number of track rows shown at once. refreshView keeps it at least 1 and at most the view
   * height divided by 40, so each row gets at least 40 pixels.
   */
  public static int verticalZoom = 0;
  public static int trackScrollOffset = 0;
  public static int statusFlag = 0;
  /**
   * 0 means all layers. Any other value limits the list, the selection and most track edits to
   * tracks whose layer field equals it.
   */
  public static int currentLayer = 0;
  /**
   * Highest layer number created so far. The layer combo holds entries 0..layerCount followed by a
   * final "New Layer" entry.
   */
  public static int layerCount = 0;
  /**
   * Bit value 1 reopens the area window and bit value 2 reopens the area list at start.
   * confirmExit writes it before the config is saved, and main tests it after the config is
   * loaded.
   */
  public static int fileOptionFlags = 0;
  /**
   * Head node with no track of its own. Every walk starts at trackListHead.next.
   */
  public static LinkedBuffer trackListHead;
  public static WaveformPanel waveformView = new WaveformPanel();
  /**
   * Cleared by most editing actions. It is checked before New Project and before exit to ask for
   * confirmation.
   */
  public static boolean projectSaved = true;
  /**
   * Set when the stop byte is sent during playback, and cleared when a timer tick reads result 1.
   */
  public static boolean playing = false;
  public static boolean windowsLookAndFeel = false;
  public LinkedNode areaListHead = new LinkedNode();
  /**
   * Fires every 50 ms into actionHandler. While it runs, ActionHandler reads playback reports from
   * the core, and the selection, popup and close handlers ignore input.
   */
  public Timer refreshTimer;
  public ActionHandler actionHandler = new ActionHandler();
  public LayerMenuHandler layerMenuHandler = new LayerMenuHandler();
  ScrollHandler scrollHandler = new ScrollHandler();
  SelectionHandler selectionHandler = new SelectionHandler();
  /**
   * These icons are filled from image resources in the constructor. If a URL is malformed, the
   * icon stays as constructed.
   */
  ImageLoaderIcon logoIcon = new ImageLoaderIcon();
  ImageLoaderIcon newIcon = new ImageLoaderIcon();
  ImageLoaderIcon addIcon = new ImageLoaderIcon();
  ImageLoaderIcon openIcon = new ImageLoaderIcon();
  ImageLoaderIcon saveIcon = new ImageLoaderIcon();
  ImageLoaderIcon saveDisabledIcon = new ImageLoaderIcon();
  ImageLoaderIcon copySaveIcon = new ImageLoaderIcon();
  ImageLoaderIcon saveIntoIcon = new ImageLoaderIcon();
  ImageLoaderIcon cutIcon = new ImageLoaderIcon();
  ImageLoaderIcon cutDisabledIcon = new ImageLoaderIcon();
  ImageLoaderIcon copyIcon = new ImageLoaderIcon();
  ImageLoaderIcon copyDisabledIcon = new ImageLoaderIcon();
  ImageLoaderIcon deleteIcon = new ImageLoaderIcon();
  ImageLoaderIcon deleteDisabledIcon = new ImageLoaderIcon();
  ImageLoaderIcon pasteIcon = new ImageLoaderIcon();
  ImageLoaderIcon pasteDisabledIcon = new ImageLoaderIcon();
  ImageLoaderIcon aboutIcon = new ImageLoaderIcon();
  ImageLoaderIcon spaceIcon = new ImageLoaderIcon();
  ImageLoaderIcon fullIcon = new ImageLoaderIcon();
  ImageLoaderIcon fullDisabledIcon = new ImageLoaderIcon();
  ImageLoaderIcon globalIcon = new ImageLoaderIcon();
  ImageLoaderIcon layerIcon = new ImageLoaderIcon();

  JPanel mainPanel = new JPanel();
  JToolBar controlToolBar = new JToolBar();
  JButton newButton = new JButton();
  JButton addTrackButton = new JButton();
  JButton openButton = new JButton();
  JButton cutButton = new JButton();
  JButton copyButton = new JButton();
  JButton deleteButton = new JButton();
  JButton pasteButton = new JButton();
  JPanel xPositionPanel = new JPanel();
  JPanel yPositionPanel = new JPanel();
  JLabel xPositionLabel = new JLabel();
  JLabel yPositionValueLabel = new JLabel();
  JLabel yPositionLabel = new JLabel();

  JPanel scrollPanel = new JPanel();
  JScrollBar trackVerticalScrollBar = new JScrollBar();
  JScrollBar horizontalScrollBar = new JScrollBar();
  JPanel scrollBarPanel = new JPanel();
  RulerPanel overviewPanel = new RulerPanel();

  JPanel trackListPanel = new JPanel();
  JPanel trackListSouthPanel = new JPanel();
  /**
   * Holds one entry per visible track: "X " plus the name when the track is active, or three
   * spaces plus the name when it is not.
   */
  JList trackList = new JList();
  ListModelBase trackListModel = new ListModelBase();
  /**
   * Index 0 is "All Layers", indices 1..layerCount are "Layer n", and the last entry is "New
   * Layer". Choosing an index above layerCount creates a new layer.
   */
  JComboBox layerComboBox = new JComboBox();
  StringComboModel layerComboModel = new StringComboModel();
  JScrollPane trackListScrollPane = new JScrollPane();
  JCheckBox activeCheckBox = new JCheckBox();
  JSplitPane splitPane = new JSplitPane();

  JToolBar waveformControlToolBar = new JToolBar();
  JPanel southPanel = new JPanel();
  JPanel zoomPanel = new JPanel();
  JButton zoomInButton = new JButton();
  JButton zoomOutButton = new JButton();
  JButton zoomOneToOneButton = new JButton();
  JButton zoomFitButton = new JButton();
  JPanel markPanel = new JPanel();
  JButton markAllButton = new JButton();
  JButton clearMarksButton = new JButton();
  JButton markBeginButton = new JButton();
  JButton markEndButton = new JButton();
  JPanel playPanel = new JPanel();
  JButton playAllButton = new JButton();
  JButton playRangeButton = new JButton();
  JButton playFromButton = new JButton();
  JButton stopButton = new JButton();
  JButton recordButton = new JButton();
  JPanel trackZoomPanel = new JPanel();
  JButton trackZoomInButton = new JButton();
  JButton trackZoomOutButton = new JButton();

  JMenuBar menuBar = new JMenuBar();
  JMenu projectMenu = new JMenu("Project");
  JMenuItem newProjectItem = new JMenuItem("New Project");
  JMenu createMenu = new JMenu("Create");
  JMenuItem emptyTrackItem = new JMenuItem("Empty Track");
  JMenuItem tonesItem = new JMenuItem("Tones");
  JMenuItem noiseItem = new JMenuItem("Noise");
  JMenuItem openItem = new JMenuItem("Open...");
  JMenu saveMenu = new JMenu("Save");
  JMenuItem saveRiffItem = new JMenuItem("RIFF-WAVE");
  JMenuItem saveAiffItem = new JMenuItem("AIFF");
  JMenuItem saveIffItem = new JMenuItem("IFF (Amiga\u00ae)");
  JMenuItem saveAviItem = new JMenuItem("AVI\u00ae");
  JMenuItem saveQuickTimeItem = new JMenuItem("QuickTime\u00ae");
  JMenuItem saveIffAnimItem = new JMenuItem("IFF SoundANIM");
  JMenuItem quitItem = new JMenuItem("Quit");
  JMenu editMenu = new JMenu("Edit");
  JMenuItem undoItem = new JMenuItem();
  JMenuItem cutItem = new JMenuItem("Cut");
  JMenuItem copyItem = new JMenuItem("Copy");
  JMenuItem deleteItem = new JMenuItem("Delete");
  JMenuItem insertItem = new JMenuItem("Insert");
  JMenu fxMenu = new JMenu("FX");
  JMenu volumeFxMenu = new JMenu("Volume FX");
  JMenuItem fadeVolumeItem = new JMenuItem("Fade Volume");
  JMenuItem optimizeMainVolumeItem = new JMenuItem("Optimize mainvolume");
  JMenuItem optimizeLayerVolumeItem = new JMenuItem("Optimize layervolume");
  JMenuItem maximizeTrackVolumeItem = new JMenuItem("Maximize trackvolume");
  JMenuItem dynamicCompressorItem = new JMenuItem("Dynamic Compressor");
  JMenu surroundFxMenu = new JMenu("Surround FX");
  JMenuItem echoItem = new JMenuItem("Echo");
  JMenuItem hallItem = new JMenuItem("Hall");
  JMenuItem decoderItem = new JMenuItem("Decoder");
  JMenuItem encoderItem = new JMenuItem("Encoder");
  JMenu stereoFxMenu = new JMenu("Stereo FX");
  JMenuItem deCorrelateItem = new JMenuItem("DeCorrelate");
  JMenuItem baseStretchItem = new JMenuItem("Base Stretch");
  JMenu sizeFxMenu = new JMenu("Size FX");
  JMenuItem scaleItem = new JMenuItem("Scale");
  JMenuItem timeShiftItem = new JMenuItem("TimeShift");
  JMenu soundFxMenu = new JMenu("Sound FX");
  JMenuItem doubleFrequencyItem = new JMenuItem("Double Frequency");
  JMenuItem halveFrequencyItem = new JMenuItem("Halve Frequency");
  JMenuItem pitchShiftItem = new JMenuItem("PitchShift");
  JMenuItem equalizerItem = new JMenuItem("Equalizer");
  JMenuItem graphicEqualizerItem = new JMenuItem("Graphic Equalizer");
  JMenuItem subNoiseBoosterItem = new JMenuItem("SubNoise Booster");
  JMenuItem subNoiseCreatorItem = new JMenuItem("SubNoise Creator");
  JMenu noiseFxMenu = new JMenu("Noise FX");
  JMenuItem killNeedlesItem = new JMenuItem("Kill Needles");
  JMenuItem thresholdItem = new JMenuItem("Threshold");
  JMenuItem deNoiseItem = new JMenuItem("DeNoise");
  JMenuItem deDistortItem = new JMenuItem("DeDistort");
  JMenuItem removeDcItem = new JMenuItem("Remove DC");
  JMenuItem removeVariableDcItem = new JMenuItem("Remove Variable DC");
  JMenu specialFxMenu = new JMenu("Special FX");
  JMenuItem repeatRangeItem = new JMenuItem("Repeat Range");
  JMenuItem swapRangeItem = new JMenuItem("Swap Range");
  JMenuItem timeRangeItem = new JMenuItem("Time Range");
  JMenuItem reverseItem = new JMenuItem("Reverse");
  JMenuItem mixReverseItem = new JMenuItem("Mix Reverse");
  JMenuItem pitchResonanceItem = new JMenuItem("Pitch Resonance");
  JMenu modulationFxMenu = new JMenu("Modulation FX");
  JMenuItem amplitudeItem = new JMenuItem("Amplitude");
  JMenuItem analysis2dItem = new JMenuItem("2D analysis");

  JMenu specialMenu = new JMenu("Special");
  /**
   * A checkbox item, so isSelected gives the checked state that confirmExit stores in
   * fileOptionFlags.
   */
  JMenuItem areaWindowItem = new JCheckBoxMenuItem("Area Window");
  JMenuItem areaListItem = new JCheckBoxMenuItem("Area List");
  JMenuItem configItem = new JMenuItem("Config");
  JMenuItem aboutItem = new JMenuItem("About");
  JMenuItem cacheItem = new JMenuItem("Cache");

  JPopupMenu trackListPopup = new JPopupMenu("Tracklist");
  JMenuItem selectAllItem = new JMenuItem("Select all");
  JMenuItem deselectAllItem = new JMenuItem("Deselect all");
  JMenu selectLayerMenu = new JMenu("Select layer");
  JMenu deselectLayerMenu = new JMenu("Deselect layer");
  JMenuItem activateSelectedItem = new JMenuItem("Activate Selected");
  JMenuItem deactivateSelectedItem = new JMenuItem("Deactivate Selected");
  JMenu moveToLayerMenu = new JMenu("Move to layer");
  JMenuItem duplicateTracksItem = new JMenuItem("Duplicate track(s)");
  JMenuItem addOffsetItem = new JMenuItem("Add offset to track(s)");
  JMenuItem removeTracksItem = new JMenuItem("Remove track(s)");
  JMenuItem renameTracksItem = new JMenuItem("Rename track(s)");
  JMenuItem mixTracksItem = new JMenuItem("Mix tracks together");

  JPopupMenu nodePopup = new JPopupMenu("Position nodes");
  JMenuItem setNodeItem = new JMenuItem("Set (new) node");
  JMenuItem createNodeItem = new JMenuItem("Create new node");
  JMenuItem createNodeArrayItem = new JMenuItem("Create node array");
  JMenuItem deleteNodesItem = new JMenuItem("Delete node(s)");
  JMenuItem copyNodesItem = new JMenuItem("Copy node(s)");
  JMenuItem pasteNodesItem = new JMenuItem("Put copied");

  JPopupMenu trackPopup = new JPopupMenu("Track");
  JMenuItem trackNameItem = new JMenuItem("");
  JMenuItem optimizeTrackItem = new JMenuItem("Optimize track");
  /**
   * Takes its label from maximizeTrackVolumeItem, so both show the same text and set the same undo
   * edit name.
   */
  JMenuItem maximizeTrackItem = new JMenuItem(maximizeTrackVolumeItem.getText());
  JMenuItem changeVolumeItem = new JMenuItem("Change volume");
  JMenuItem scaleFactorItem = new JMenuItem(DONE_SCALE_FACTOR_PREFIX + "1.0");
  JMenuItem spectralAnalysisItem = new JMenuItem("Spectral analysis");

  /** Main/only constructor **/
  public MainFrame() {
    // The frame is built hidden. main calls setVisible only after the undo label has been reset
    // and the config loaded.
    setVisible(false);
    setTitle(TITLE);
    // Closing does nothing by default. WindowCloseHandler routes the close to confirmExit, which
    // can still cancel it.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout(0, 0));
    setBounds(20, 45, 620, 400);
    setJMenuBar(menuBar);

    // Icons
    try {
      // The logo, the normal icons and the disabled icons sit in separate try blocks. A bad URL
      // skips only the rest of its own block, and the exception is swallowed.
      logoIcon.setURL(ResourceLoader.toUrl("images/logo.gif"));
    } catch (MalformedURLException urle) {
    }
    setIconImage(logoIcon.getImage());

    try {
      newIcon.setURL(ResourceLoader.toUrl("images/new.gif"));
      newButton.setIcon(newIcon);
      addIcon.setURL(ResourceLoader.toUrl("images/add.gif"));
      addTrackButton.setIcon(addIcon);
      openIcon.setURL(ResourceLoader.toUrl("images/open.gif"));
      openButton.setIcon(openIcon);
      saveIcon.setURL(ResourceLoader.toUrl("images/save.gif"));
      copySaveIcon.setURL(ResourceLoader.toUrl("images/copysave.gif"));
      saveIntoIcon.setURL(ResourceLoader.toUrl("images/saveinto.gif"));
      cutIcon.setURL(ResourceLoader.toUrl("images/cut.gif"));
      cutButton.setIcon(cutIcon);
      copyIcon.setURL(ResourceLoader.toUrl("images/copy.gif"));
      copyButton.setIcon(copyIcon);
      deleteIcon.setURL(ResourceLoader.toUrl("images/delete.gif"));
      deleteButton.setIcon(deleteIcon);
      pasteIcon.setURL(ResourceLoader.toUrl("images/paste.gif"));
      pasteButton.setIcon(pasteIcon);
      aboutIcon.setURL(ResourceLoader.toUrl("images/about.gif"));
      spaceIcon.setURL(ResourceLoader.toUrl("images/space.gif"));
      fullIcon.setURL(ResourceLoader.toUrl("images/full.gif"));
      globalIcon.setURL(ResourceLoader.toUrl("images/global.gif"));
      layerIcon.setURL(ResourceLoader.toUrl("images/layer.gif"));
    } catch (MalformedURLException urle) {
    }

    try {
      cutDisabledIcon.setURL(ResourceLoader.toUrl("images/cutd.gif"));
      cutButton.setDisabledIcon(cutDisabledIcon);
      copyDisabledIcon.setURL(ResourceLoader.toUrl("images/copyd.gif"));
      copyButton.setDisabledIcon(copyDisabledIcon);
      deleteDisabledIcon.setURL(ResourceLoader.toUrl("images/deleted.gif"));
      deleteButton.setDisabledIcon(deleteDisabledIcon);
      pasteDisabledIcon.setURL(ResourceLoader.toUrl("images/pasted.gif"));
      pasteButton.setDisabledIcon(pasteDisabledIcon);
      fullDisabledIcon.setURL(ResourceLoader.toUrl("images/fulld.gif"));
      saveDisabledIcon.setURL(ResourceLoader.toUrl("images/saved.gif"));
    } catch (MalformedURLException urle) {
    }

// Components
    mainPanel.setLayout(new BorderLayout());
    getContentPane().add("North", mainPanel);

// MainPanel controls
    mainPanel.add(controlToolBar);
    controlToolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
    controlToolBar.setName("Main Control");

    newButton.setToolTipText("Remove all existing tracks and create a new project");
    controlToolBar.add(newButton);
    addTrackButton.setToolTipText("Add a empty track");
    controlToolBar.add(addTrackButton);
    openButton.setToolTipText("Open an existing project, sample or track");
    controlToolBar.add(openButton);

    controlToolBar.add(new Spacer());

    cutButton.setToolTipText("Cut the marked samplearea and put it to a buffer");
    controlToolBar.add(cutButton);
    copyButton.setToolTipText("Copy the marked samplearea and put it to a buffer");
    controlToolBar.add(copyButton);
    deleteButton.setToolTipText("Delete all data in marked samplearea");
    controlToolBar.add(deleteButton);
    pasteButton.setToolTipText("Insert buffer contents");
    controlToolBar.add(pasteButton);

    controlToolBar.add(new Spacer());

    xPositionPanel.setLayout(new GridLayout(2, 1, 2, 2));
    xPositionLabel.setText("0");
    xPositionLabel.setHorizontalTextPosition(SwingConstants.LEFT);
    xPositionPanel.add(xPositionLabel);
    xPositionPanel.add(new JLabel("X-Position", SwingConstants.LEFT));
    controlToolBar.add(xPositionPanel);

    controlToolBar.add(new Spacer());

    yPositionPanel.setLayout(new GridLayout(2, 1, 2, 2));
    yPositionValueLabel.setText("0");
    yPositionValueLabel.setHorizontalTextPosition(SwingConstants.LEFT);
    yPositionLabel.setText("Y-Position");
    yPositionLabel.setHorizontalTextPosition(SwingConstants.LEFT);
    yPositionPanel.add(yPositionValueLabel);
    yPositionPanel.add(yPositionLabel);
    controlToolBar.add(yPositionPanel);

// ScrollPanel controls
    scrollPanel.setLayout(new BorderLayout(0, 0));
    scrollPanel.add("East", trackVerticalScrollBar);
    scrollBarPanel.setLayout(new GridLayout(2, 1, 2, 2));
    scrollBarPanel.add(overviewPanel);
    horizontalScrollBar.setOrientation(JScrollBar.HORIZONTAL);
    // Placeholder range of 1 until refreshView sets the real values from maxSampleLength and the
    // zoom.
    horizontalScrollBar.setValues(1, 1, 1, 1);
    scrollBarPanel.add(horizontalScrollBar);
    scrollPanel.add("South", scrollBarPanel);

    waveformView.setBackground(AudioSettings.accentColor);
    scrollPanel.add("Center", waveformView);

    trackList.setModel(trackListModel);
    // A single blank entry gives the list a starting width before any track exists. refreshView
    // clears the model once tracks are counted.
    String[] names = new String[1];
    names[0] = "             ";
    trackListModel.setItems(names);
    trackListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    trackListScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    trackListScrollPane.getViewport().add(trackList);
    trackListPanel.setSize(new Dimension(100, 100));
    trackListPanel.setLayout(new BorderLayout());
    trackListPanel.add("Center", trackListScrollPane);
    trackListSouthPanel.setLayout(new BorderLayout());
    trackListPanel.add("South", trackListSouthPanel);
    activeCheckBox.setText("Active");
    activeCheckBox.setEnabled(false);
    trackListSouthPanel.add("North", activeCheckBox);
    layerComboBox.setModel(layerComboModel);
    String[] layerNames = new String[2];
    layerNames[0] = "All Layers";
    layerNames[1] = "New Layer";
    // Initial combo contents before any layer exists. setLayerCount inserts "Layer n" entries
    // ahead of "New Layer", and the New Project action restores this pair.
    layerComboModel.setItems(layerNames);
    layerComboBox.setSelectedIndex(0);
    trackListSouthPanel.add("South", layerComboBox);
    trackListPopup.add(selectAllItem);
    selectAllItem.setIcon(spaceIcon);
    trackListPopup.add(deselectAllItem);
    deselectAllItem.setIcon(spaceIcon);
    trackListPopup.addSeparator();
    trackListPopup.add(selectLayerMenu);
    selectLayerMenu.setIcon(spaceIcon);
    trackListPopup.add(deselectLayerMenu);
    deselectLayerMenu.setIcon(spaceIcon);
    trackListPopup.addSeparator();
    trackListPopup.add(activateSelectedItem);
    activateSelectedItem.setIcon(spaceIcon);
    trackListPopup.add(deactivateSelectedItem);
    deactivateSelectedItem.setIcon(spaceIcon);
    trackListPopup.addSeparator();
    trackListPopup.add(moveToLayerMenu);
    moveToLayerMenu.setIcon(fullIcon);
    moveToLayerMenu.setDisabledIcon(fullDisabledIcon);
    trackListPopup.addSeparator();
    trackListPopup.add(duplicateTracksItem);
    duplicateTracksItem.setIcon(fullIcon);
    duplicateTracksItem.setDisabledIcon(fullDisabledIcon);
    trackListPopup.add(removeTracksItem);
    removeTracksItem.setIcon(fullIcon);
    removeTracksItem.setDisabledIcon(fullDisabledIcon);
    trackListPopup.add(mixTracksItem);
    mixTracksItem.setIcon(fullIcon);
    mixTracksItem.setDisabledIcon(fullDisabledIcon);
    trackListPopup.addSeparator();
    trackListPopup.add(addOffsetItem);
    addOffsetItem.setIcon(fullIcon);
    addOffsetItem.setDisabledIcon(fullDisabledIcon);
    trackListPopup.add(renameTracksItem);
    renameTracksItem.setIcon(spaceIcon);
    // Popups are packed once their items are added. The layer submenus are filled later by
    // setLayerCount, which main calls before the first refreshView.
    trackListPopup.pack();
    trackPopup.add(trackNameItem);
    trackNameItem.setEnabled(false);
    trackPopup.addSeparator();
    trackPopup.add(optimizeTrackItem);
    optimizeTrackItem.setIcon(fullIcon);
    trackPopup.add(maximizeTrackItem);
    maximizeTrackItem.setIcon(fullIcon);
    trackPopup.add(changeVolumeItem);
    changeVolumeItem.setIcon(fullIcon);
    trackPopup.add(scaleFactorItem);
    scaleFactorItem.setIcon(spaceIcon);
    trackPopup.add(spectralAnalysisItem);
    spectralAnalysisItem.setIcon(spaceIcon);
    trackPopup.pack();
    nodePopup.add(setNodeItem);
    nodePopup.add(createNodeItem);
    nodePopup.add(createNodeArrayItem);
    nodePopup.add(deleteNodesItem);
    nodePopup.addSeparator();
    nodePopup.add(copyNodesItem);
    nodePopup.add(pasteNodesItem);
    // This starts enabled, but refreshView enables it only while Config.clipboardList has a head.
    pasteNodesItem.setEnabled(true);
    nodePopup.pack();

    splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setLeftComponent(trackListPanel);
    splitPane.setRightComponent(scrollPanel);
    splitPane.setDividerSize(5);
    splitPane.setDividerLocation(120);
    getContentPane().add("Center", splitPane);

// WaveformControls
    southPanel.setLayout(new BorderLayout());
    getContentPane().add("South", southPanel);
    southPanel.add(waveformControlToolBar);

    waveformControlToolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
    waveformControlToolBar.setName("Waveform-Controls");
    zoomPanel.setLayout(new GridLayout(2, 2, 1, 1));
    waveformControlToolBar.add(zoomPanel);
    zoomInButton.setText(" + ");
    zoomInButton.setToolTipText("Zoom a step into waveform or show marked area");
    zoomPanel.add(zoomInButton);
    zoomOutButton.setText(" - ");
    zoomOutButton.setToolTipText("Zoom step out");
    zoomPanel.add(zoomOutButton);
    zoomOneToOneButton.setText("1:1");
    zoomOneToOneButton.setToolTipText("Maximum zoom, show every sample");
    zoomPanel.add(zoomOneToOneButton);
    zoomFitButton.setText(" =1");
    zoomFitButton.setToolTipText("Show complete waveform");
    zoomPanel.add(zoomFitButton);

    waveformControlToolBar.add(new Spacer());

    markPanel.setLayout(new GridLayout(2, 2, 1, 1));
    waveformControlToolBar.add(markPanel);
    markAllButton.setText("|-|");
    markAllButton.setToolTipText("Mark complete waveform");
    markPanel.add(markAllButton);
    clearMarksButton.setText("---");
    clearMarksButton.setToolTipText("Clear all marks");
    markPanel.add(clearMarksButton);
    markBeginButton.setText("|--");
    markBeginButton.setToolTipText("Mark begin of waveform");
    markPanel.add(markBeginButton);
    markEndButton.setText("--|");
    markEndButton.setToolTipText("Mark end of waveform");
    markPanel.add(markEndButton);

    waveformControlToolBar.add(new Spacer());

    playPanel.setLayout(new GridLayout(2, 2, 1, 1));
    waveformControlToolBar.add(playPanel);
    playAllButton.setText("Play all");
    playAllButton.setToolTipText("Calculate and play the complete layer");
    playPanel.add(playAllButton);
    playRangeButton.setText("Play range");
    playRangeButton.setToolTipText("Calculate and play the marked area of the layer");
    playPanel.add(playRangeButton);
    playFromButton.setText("Play from");
    playFromButton.setToolTipText("Calculate and play the layer from begin of the marked area");
    playPanel.add(playFromButton);
    stopButton.setText("Stop");
    stopButton.setToolTipText("Stop playing");
    playPanel.add(stopButton);

    waveformControlToolBar.add(new Spacer());
    recordButton.setText("Record");
    recordButton.setToolTipText("Record a waveform from Line-In");
    recordButton.setForeground(Color.red);
    waveformControlToolBar.add(recordButton);

    waveformControlToolBar.add(new Spacer());

    trackZoomPanel.setLayout(new GridLayout(2, 1, 1, 1));
    waveformControlToolBar.add(trackZoomPanel);
    trackZoomInButton.setText("+");
    trackZoomInButton.setToolTipText("Zoom a step into tracks (vertical zoom)");
    trackZoomPanel.add(trackZoomInButton);
    trackZoomOutButton.setText("-");
    trackZoomOutButton.setToolTipText("Zoom step out (vertival zoom)");
    trackZoomPanel.add(trackZoomOutButton);

// Menus
    projectMenu.setMnemonic(KeyEvent.VK_F);
    menuBar.add(projectMenu);
    newProjectItem.setIcon(newIcon);
    // Accelerators use the Ctrl modifier with N, O, Q, Z, X, C, D and V.
    newProjectItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Event.CTRL_MASK));
    newProjectItem.setMnemonic(KeyEvent.VK_N);
    projectMenu.add(newProjectItem);
    createMenu.setIcon(spaceIcon);
    createMenu.setIcon(spaceIcon);
    projectMenu.add(createMenu);
    emptyTrackItem.setIcon(addIcon);
    createMenu.add(emptyTrackItem);
    tonesItem.setIcon(spaceIcon);
    createMenu.add(tonesItem);
    noiseItem.setIcon(spaceIcon);
    createMenu.add(noiseItem);
    openItem.setIcon(openIcon);
    openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Event.CTRL_MASK));
    openItem.setMnemonic(KeyEvent.VK_O);
    projectMenu.add(openItem);
    saveMenu.setIcon(saveIcon);
    saveMenu.setDisabledIcon(saveDisabledIcon);
    projectMenu.add(saveMenu);
    saveMenu.add(saveAiffItem);
    saveAiffItem.setIcon(spaceIcon);
    saveMenu.add(saveIffItem);
    saveIffItem.setIcon(spaceIcon);
    saveMenu.add(saveRiffItem);
    saveRiffItem.setIcon(spaceIcon);
    saveMenu.addSeparator();
    saveMenu.add(saveAviItem);
    saveAviItem.setIcon(saveIntoIcon);
    saveMenu.add(saveQuickTimeItem);
    saveQuickTimeItem.setIcon(saveIntoIcon);
    saveMenu.add(saveIffAnimItem);
    saveIffAnimItem.setIcon(copySaveIcon);
    projectMenu.add(new JSeparator());
    quitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Event.CTRL_MASK));
    quitItem.setMnemonic(KeyEvent.VK_Q);
    projectMenu.add(quitItem);

    editMenu.setMnemonic(KeyEvent.VK_E);
    menuBar.add(editMenu);
    undoItem.setIcon(spaceIcon);
    undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Event.CTRL_MASK));
    undoItem.setMnemonic(KeyEvent.VK_Z);
    editMenu.add(undoItem);
    editMenu.addSeparator();
    cutItem.setIcon(cutIcon);
    cutItem.setDisabledIcon(cutDisabledIcon);
    cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
    cutItem.setMnemonic(KeyEvent.VK_X);
    editMenu.add(cutItem);
    copyItem.setIcon(copyIcon);
    copyItem.setDisabledIcon(copyDisabledIcon);
    copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
    copyItem.setMnemonic(KeyEvent.VK_C);
    editMenu.add(copyItem);
    deleteItem.setIcon(deleteIcon);
    deleteItem.setDisabledIcon(deleteDisabledIcon);
    deleteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Event.CTRL_MASK));
    deleteItem.setMnemonic(KeyEvent.VK_C);
    editMenu.add(deleteItem);
    insertItem.setIcon(pasteIcon);
    insertItem.setDisabledIcon(pasteDisabledIcon);
    insertItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK));
    insertItem.setMnemonic(KeyEvent.VK_P);
    editMenu.add(insertItem);

    fxMenu.setMnemonic(KeyEvent.VK_F);
    menuBar.add(fxMenu);
    fxMenu.add(volumeFxMenu);
    fadeVolumeItem.setIcon(spaceIcon);
    volumeFxMenu.add(fadeVolumeItem);
    optimizeMainVolumeItem.setIcon(globalIcon);
    volumeFxMenu.add(optimizeMainVolumeItem);
    optimizeLayerVolumeItem.setIcon(layerIcon);
    volumeFxMenu.add(optimizeLayerVolumeItem);
    maximizeTrackVolumeItem.setIcon(fullIcon);
    volumeFxMenu.add(maximizeTrackVolumeItem);
    dynamicCompressorItem.setIcon(spaceIcon);
    volumeFxMenu.add(dynamicCompressorItem);

    fxMenu.add(surroundFxMenu);
    echoItem.setIcon(spaceIcon);
    surroundFxMenu.add(echoItem);
    hallItem.setIcon(spaceIcon);
    surroundFxMenu.add(hallItem);
    decoderItem.setIcon(spaceIcon);
    surroundFxMenu.add(decoderItem);
    encoderItem.setIcon(layerIcon);
    surroundFxMenu.add(encoderItem);

    fxMenu.add(stereoFxMenu);
    deCorrelateItem.setIcon(fullIcon);
    stereoFxMenu.add(deCorrelateItem);
    baseStretchItem.setIcon(fullIcon);
    stereoFxMenu.add(baseStretchItem);

    fxMenu.add(sizeFxMenu);
    scaleItem.setIcon(fullIcon);
    sizeFxMenu.add(scaleItem);
    timeShiftItem.setIcon(fullIcon);
    sizeFxMenu.add(timeShiftItem);

    fxMenu.add(soundFxMenu);
    soundFxMenu.add(doubleFrequencyItem);
    soundFxMenu.add(halveFrequencyItem);
    soundFxMenu.add(pitchShiftItem);
    soundFxMenu.add(equalizerItem);
    soundFxMenu.add(graphicEqualizerItem);
    soundFxMenu.add(subNoiseBoosterItem);
    soundFxMenu.add(subNoiseCreatorItem);

    fxMenu.add(noiseFxMenu);
    noiseFxMenu.add(killNeedlesItem);
    noiseFxMenu.add(thresholdItem);
    noiseFxMenu.add(deNoiseItem);
    noiseFxMenu.add(deDistortItem);
    noiseFxMenu.add(removeDcItem);
    noiseFxMenu.add(removeVariableDcItem);

    fxMenu.add(specialFxMenu);
    specialFxMenu.add(repeatRangeItem);
    specialFxMenu.add(swapRangeItem);
    specialFxMenu.add(timeRangeItem);
    specialFxMenu.add(reverseItem);
    specialFxMenu.add(mixReverseItem);
    specialFxMenu.add(pitchResonanceItem);

    fxMenu.add(modulationFxMenu);
    modulationFxMenu.add(amplitudeItem);

    fxMenu.add(analysis2dItem);

    specialMenu.setMnemonic(KeyEvent.VK_S);
    menuBar.add(specialMenu);
    specialMenu.add(areaWindowItem);
    specialMenu.add(areaListItem);
    specialMenu.addSeparator();
    configItem.setIcon(spaceIcon);
    specialMenu.add(configItem);
    aboutItem.setIcon(aboutIcon);
    specialMenu.add(aboutItem);
    cacheItem.setIcon(spaceIcon);
    specialMenu.add(cacheItem);

// Add listeners
    addWindowListener(new WindowCloseHandler(this));
    addComponentListener(new ResizeHandler(this));
    trackList.addListSelectionListener(selectionHandler);

    // Every menu item, button and the layer combo share actionHandler, which tells sources apart
    // by identity.
    newProjectItem.addActionListener(actionHandler);
    emptyTrackItem.addActionListener(actionHandler);
    undoItem.addActionListener(actionHandler);
    cutItem.addActionListener(actionHandler);
    copyItem.addActionListener(actionHandler);
    deleteItem.addActionListener(actionHandler);
    insertItem.addActionListener(actionHandler);
    openItem.addActionListener(actionHandler);
    saveRiffItem.addActionListener(actionHandler);
    saveAiffItem.addActionListener(actionHandler);
    saveAviItem.addActionListener(actionHandler);
    saveQuickTimeItem.addActionListener(actionHandler);
    saveIffAnimItem.addActionListener(actionHandler);
    saveIffItem.addActionListener(actionHandler);
    quitItem.addActionListener(actionHandler);
    fadeVolumeItem.addActionListener(actionHandler);
    optimizeMainVolumeItem.addActionListener(actionHandler);
    optimizeLayerVolumeItem.addActionListener(actionHandler);
    maximizeTrackVolumeItem.addActionListener(actionHandler);
    dynamicCompressorItem.addActionListener(actionHandler);
    echoItem.addActionListener(actionHandler);
    hallItem.addActionListener(actionHandler);
    decoderItem.addActionListener(actionHandler);
    encoderItem.addActionListener(actionHandler);
    deCorrelateItem.addActionListener(actionHandler);
    baseStretchItem.addActionListener(actionHandler);
    scaleItem.addActionListener(actionHandler);
    timeShiftItem.addActionListener(actionHandler);
    doubleFrequencyItem.addActionListener(actionHandler);
    halveFrequencyItem.addActionListener(actionHandler);
    pitchShiftItem.addActionListener(actionHandler);
    equalizerItem.addActionListener(actionHandler);
    graphicEqualizerItem.addActionListener(actionHandler);
    subNoiseBoosterItem.addActionListener(actionHandler);
    subNoiseCreatorItem.addActionListener(actionHandler);
    killNeedlesItem.addActionListener(actionHandler);
    thresholdItem.addActionListener(actionHandler);
    deNoiseItem.addActionListener(actionHandler);
    deDistortItem.addActionListener(actionHandler);
    removeDcItem.addActionListener(actionHandler);
    removeVariableDcItem.addActionListener(actionHandler);
    amplitudeItem.addActionListener(actionHandler);
    analysis2dItem.addActionListener(actionHandler);
    tonesItem.addActionListener(actionHandler);
    noiseItem.addActionListener(actionHandler);
    repeatRangeItem.addActionListener(actionHandler);
    swapRangeItem.addActionListener(actionHandler);
    timeRangeItem.addActionListener(actionHandler);
    reverseItem.addActionListener(actionHandler);
    mixReverseItem.addActionListener(actionHandler);
    pitchResonanceItem.addActionListener(actionHandler);
    areaWindowItem.addActionListener(actionHandler);
    areaListItem.addActionListener(actionHandler);
    configItem.addActionListener(actionHandler);
    aboutItem.addActionListener(actionHandler);
    cacheItem.addActionListener(actionHandler);

    newButton.addActionListener(actionHandler);
    addTrackButton.addActionListener(actionHandler);
    cutButton.addActionListener(actionHandler);
    copyButton.addActionListener(actionHandler);
    deleteButton.addActionListener(actionHandler);
    pasteButton.addActionListener(actionHandler);
    addTrackButton.addActionListener(actionHandler);
    openButton.addActionListener(actionHandler);
    activeCheckBox.addActionListener(actionHandler);
    layerComboBox.addActionListener(actionHandler);

    zoomInButton.addActionListener(actionHandler);
    zoomOutButton.addActionListener(actionHandler);
    zoomOneToOneButton.addActionListener(actionHandler);
    zoomFitButton.addActionListener(actionHandler);
    markAllButton.addActionListener(actionHandler);
    clearMarksButton.addActionListener(actionHandler);
    markBeginButton.addActionListener(actionHandler);
    markEndButton.addActionListener(actionHandler);
    playAllButton.addActionListener(actionHandler);
    playRangeButton.addActionListener(actionHandler);
    playFromButton.addActionListener(actionHandler);
    stopButton.addActionListener(actionHandler);
    recordButton.addActionListener(actionHandler);
    trackZoomInButton.addActionListener(actionHandler);
    trackZoomOutButton.addActionListener(actionHandler);

    selectAllItem.addActionListener(actionHandler);
    deselectAllItem.addActionListener(actionHandler);
    activateSelectedItem.addActionListener(actionHandler);
    deactivateSelectedItem.addActionListener(actionHandler);
    addOffsetItem.addActionListener(actionHandler);
    duplicateTracksItem.addActionListener(actionHandler);
    removeTracksItem.addActionListener(actionHandler);
    renameTracksItem.addActionListener(actionHandler);
    mixTracksItem.addActionListener(actionHandler);

    optimizeTrackItem.addActionListener(actionHandler);
    maximizeTrackItem.addActionListener(actionHandler);
    changeVolumeItem.addActionListener(actionHandler);
    scaleFactorItem.addActionListener(actionHandler);
    spectralAnalysisItem.addActionListener(actionHandler);

    setNodeItem.addActionListener(actionHandler);
    createNodeItem.addActionListener(actionHandler);
    createNodeArrayItem.addActionListener(actionHandler);
    deleteNodesItem.addActionListener(actionHandler);
    copyNodesItem.addActionListener(actionHandler);
    pasteNodesItem.addActionListener(actionHandler);

    // The timer is created with actionHandler as its listener, and the loop ensures it is not
    // running. It only drives the playback branch of ActionHandler.
    refreshTimer = new Timer(50, actionHandler);
    while (refreshTimer.isRunning()) {
      refreshTimer.stop();
    }

    // One drag handler serves both the waveform view and the overview panel.
    EnvelopeDragHandler dragHandler = new EnvelopeDragHandler();
    waveformView.addMouseMotionListener(dragHandler);
    waveformView.addMouseListener(new TrackMouseListener());
    horizontalScrollBar.addAdjustmentListener(scrollHandler);
    trackVerticalScrollBar.addAdjustmentListener(scrollHandler);
    overviewPanel.addMouseMotionListener(dragHandler);
    // Registered on the track list for popups and double-clicks, and on the add-track button,
    // where a click creates a new track.
    TrackMouseHandler trackMouseHandler = new TrackMouseHandler(this);
    trackList.addMouseListener(trackMouseHandler);
    addTrackButton.addMouseListener(trackMouseHandler);
  }

  public static void main(String[] args) {
    try {
      try {
        // If the system look and feel cannot be set, the failure is ignored and the default stays.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) {
      }
      // windowsLookAndFeel decides whether ActionHandler sends the stop byte during playback.
      if (UIManager.getLookAndFeel().getID() == "Windows") {
        windowsLookAndFeel = true;
      } else {
        windowsLookAndFeel = false;
      }

      // The head node must exist before the frame is built, because refreshView and every handler
      // walk from it.
      trackListHead = new LinkedBuffer();
      instance = new MainFrame();
      // Startup order: reset the undo label, load the config, show the frame, bring
      // AudioCutter.instance forward if it exists, check the cache directory and start the core.
      // Then build the layer menus with setLayerCount(0), refresh, and reopen the windows recorded
      // in fileOptionFlags.
      UndoRedo.resetUndoLabel();
      CacheSettingsDialog.loadConfig();
      instance.setVisible(true);
      try {
        // A NullPointerException here is ignored, so startup goes on when AudioCutter.instance was
        // never set.
        AudioCutter.instance.toFront();
        AudioCutter.instance.repaint();
      } catch (NullPointerException e) {
      }
      CacheSettingsDialog.verifyCacheDirectory();
      CoreLink.startCore();
      setLayerCount(0);
      refreshView();
      if ((fileOptionFlags & 1) == 1) AreaDialog.open();
      if ((fileOptionFlags & 2) == 2) LayerRefresher.open();
      instance.toFront();
    } catch (Throwable t) {
      t.printStackTrace();
      CoreLink.shutdown();
      System.exit(1);
    }
  }

// Static methods
  public static void sizeDialog(JDialog dialog, int x, int y, int width, int height) {
    // width and height are scaled by the frame's font size over 12. Example: with a 16-point font,
    // 300 becomes 400; with a 12-point font it stays 300.
    dialog.setBounds(x, y, (int) (instance.getFont().getSize() * (width / 12.0)), (int) (instance.getFont().getSize() * (height / 12.0)));
    dialog.setResizable(false);
  }

  public static void centerDialog(JDialog dialog, int width, int height) {
    // Places the dialog 20 pixels right of and below the frame's top-left corner, using the same
    // font-scaled size.
    sizeDialog(dialog, instance.getBounds().x + 20, instance.getBounds().y + 20, width, height);
  }

  /**
   * Rebuilds every derived value from the linked list. A first pass counts visible tracks and
   * finds maxSampleLength. All edit controls are then disabled and re-enabled to match the state.
   * A second pass refills the list model and requests data for unfetched tracks, and finally both
   * scroll bars are set. Many actions call it after changing any shared field.
   */
  static void refreshView() {
    int selectedTracks[];
    int maxTrackEnd = 0;
    String trackName = "";
    trackCount = 0;
    int selectedVisibleCount = 0;
    maxSampleLength = 0;

    // The farthest track end is taken over all layers, but trackCount, the longest count and
    // selectedVisibleCount cover only tracks in the visible layer.
    LinkedBuffer node = trackListHead;
    while (node.next != null) {
      node = node.next;
      if ((node.count + node.position) > maxTrackEnd) {
        maxTrackEnd = node.count + node.position;
      }

      if ((node.layer == currentLayer) || (currentLayer == 0)) {
        if (node.count > maxSampleLength) {
          maxSampleLength = node.count;
        }
        trackCount++;
        if (node.selected && node.active) selectedVisibleCount++;
      }
    }
    if (maxTrackEnd > maxSampleLength) {
      maxSampleLength = maxTrackEnd;
    }

    // Everything below is switched off first and then re-enabled case by case. A control that no
    // branch re-enables stays disabled.
    instance.cutButton.setEnabled(false);
    instance.cutItem.setEnabled(false);
    instance.copyButton.setEnabled(false);
    instance.copyItem.setEnabled(false);
    instance.deleteButton.setEnabled(false);
    instance.deleteItem.setEnabled(false);
    instance.pasteButton.setEnabled(false);
    instance.insertItem.setEnabled(false);
    instance.clearMarksButton.setEnabled(false);

    instance.fxMenu.setEnabled(false);
    instance.editMenu.setEnabled(false);
    instance.trackZoomInButton.setEnabled(false);
    instance.trackZoomOutButton.setEnabled(false);
    instance.moveToLayerMenu.setEnabled(false);
    instance.selectLayerMenu.setEnabled(false);
    instance.deselectLayerMenu.setEnabled(false);

    // Select layer and Deselect layer are offered only in the All Layers view.
    if (currentLayer == 0) {
      instance.selectLayerMenu.setEnabled(true);
      instance.deselectLayerMenu.setEnabled(true);
    }

    LayerRefresher.updateButtonStates();

    // Mixing needs at least two tracks that are selected, active and visible. Moving to another
    // layer needs at least one.
    if (selectedVisibleCount > 1) {
      instance.mixTracksItem.setEnabled(true);
    } else {
      instance.mixTracksItem.setEnabled(false);
    }

    if (selectedVisibleCount > 0) {
      instance.moveToLayerMenu.setEnabled(true);
    }

    // With no visible tracks, the node items are disabled, the zoom limits are zeroed, the list is
    // emptied and both views are repainted.
    if (trackCount == 0) {
      AreaDialog.setControlsEnabled(false);
      instance.setNodeItem.setEnabled(false);
      instance.createNodeItem.setEnabled(false);
      instance.createNodeArrayItem.setEnabled(false);
      instance.deleteNodesItem.setEnabled(false);
      instance.copyNodesItem.setEnabled(false);
      instance.pasteNodesItem.setEnabled(false);
      maxSampleLength = 0;
      maxZoomLevel = 0;
      instance.trackListModel.clear();
      waveformView.paintImmediately(waveformView.getBounds());
      instance.overviewPanel.repaint();
    }

    if (trackCount > 0) {
      AreaDialog.setControlsEnabled(true);
      instance.setNodeItem.setEnabled(true);
      instance.createNodeItem.setEnabled(true);
      instance.createNodeArrayItem.setEnabled(true);
      instance.deleteNodesItem.setEnabled(true);
      instance.copyNodesItem.setEnabled(true);

      // Put copied is enabled only while the node clipboard list exists and has a head.
      instance.pasteNodesItem.setEnabled(Config.clipboardList != null && Config.clipboardList.head != null);

      instance.zoomInButton.setEnabled(true);
      instance.zoomOutButton.setEnabled(true);
      instance.zoomOneToOneButton.setEnabled(true);
      instance.zoomFitButton.setEnabled(true);
      instance.markAllButton.setEnabled(true);
      instance.clearMarksButton.setEnabled(true);
      instance.markBeginButton.setEnabled(true);
      instance.markEndButton.setEnabled(true);
      instance.playAllButton.setEnabled(true);

      instance.saveMenu.setEnabled(true);
      instance.fxMenu.setEnabled(true);
      instance.editMenu.setEnabled(true);

      // Paste is enabled only when the core holds at least one clip handle and a mark end of 1 or
      // more exists.
      if (CoreLink.clipHandles != null) {
        if (CoreLink.clipHandles.length > 0) {
          if (waveformView.endPos >= 1) {
            instance.pasteButton.setEnabled(true);
            instance.insertItem.setEnabled(true);
          }
        }
      }

      // Marks are sample positions starting at 1. Clearing sets them to -1, so an endPos of 1 or
      // more means a mark exists.
      if (waveformView.endPos >= 1) {
        instance.playRangeButton.setEnabled(true);
        instance.playFromButton.setEnabled(true);
        instance.copyButton.setEnabled(true);
        instance.copyItem.setEnabled(true);
        instance.cutButton.setEnabled(true);
        instance.cutItem.setEnabled(true);
        instance.deleteButton.setEnabled(true);
        instance.deleteItem.setEnabled(true);
        instance.clearMarksButton.setEnabled(true);

        // Mark all is disabled once the mark already spans 1..maxSampleLength. Mark begin is
        // disabled when the mark sits at the start, and Mark end when it sits at the end.
        if ((waveformView.startPos <= 1) && (waveformView.endPos >= maxSampleLength)) {
          instance.markAllButton.setEnabled(false);
        }

        if ((waveformView.startPos <= 1) && (waveformView.endPos <= 1)) {
          instance.markBeginButton.setEnabled(false);
        }

        if ((waveformView.startPos >= maxSampleLength) && (waveformView.endPos >= maxSampleLength)) {
          instance.markEndButton.setEnabled(false);
        }
      }

      // A zoomLevel of 1 is the finest step, so zoom in and 1:1 are disabled there.
      if (zoomLevel > 1) {
        instance.zoomInButton.setEnabled(true);
      } else {
        instance.zoomInButton.setEnabled(false);
        instance.zoomOneToOneButton.setEnabled(false);
      }


      int width = waveformView.getSize().width;

      // Adding 0.5 before the int cast rounds to nearest. Example: 480300 samples over 600 pixels
      // gives 800.5 plus 0.5, which is 801.
      maxZoomLevel = (int) (((float) maxSampleLength / width) + 0.5);
      if (maxZoomLevel < 1) maxZoomLevel = 1;
      if (maxZoomLevel > 28 * 1000) maxZoomLevel = 28 * 1000;

      // At or past the coarsest step, the level is clamped, the view jumps back to offset 1, and
      // zoom out is disabled.
      if (zoomLevel >= (maxZoomLevel * 10)) {
        zoomLevel = maxZoomLevel * 10;
        scrollOffset = 1;
        instance.zoomOutButton.setEnabled(false);
      }
      if (zoomLevel == maxZoomLevel) {
        instance.zoomFitButton.setEnabled(false);
      }

      // Holds each selected entry's own index, with -1 for entries that should not be selected. It
      // is applied to the rebuilt list in one call.
      selectedTracks = new int[trackCount];
      instance.activateSelectedItem.setEnabled(false);
      instance.deactivateSelectedItem.setEnabled(false);
      int counter = 0;
      activeTrackCount = 0;
      node = trackListHead;
      // The selection listener is removed while the model is cleared and refilled, so
      // SelectionHandler does not rewrite node.selected from the half-built list. It is added back
      // after the selection is restored.
      instance.trackList.removeListSelectionListener(instance.selectionHandler);
      instance.trackListModel.clear();

      while (node.next != null) {
        node = node.next;

        if ((node.layer == currentLayer) || (currentLayer == 0)) {
          String activeMark;

          if (node.active) {
            activeMark = "X ";
          } else {
            activeMark = "   ";
          }
          if (node.selected) {
            selectedTracks[counter] = counter;
            if (node.active) {
              instance.deactivateSelectedItem.setEnabled(true);
            } else {
              instance.activateSelectedItem.setEnabled(true);
            }
          } else {
            selectedTracks[counter] = -1;
          }

          trackName = activeMark + node.name;
          counter++;
          // Channel data is requested only for active tracks whose fetched flag is false. The
          // start is converted from the view offset to an offset inside the track. Zoom and scroll
          // handlers clear fetched to force a new request.
          if (node.active && !node.fetched) {
            CoreLink.updateChannelData(node, (scrollOffset - node.position), zoomLevel, width);
          }
          if (node.active) {
            activeTrackCount++;
          }
          instance.trackListModel.add(trackName);
        }
      }

      instance.trackList.setSelectedIndices(selectedTracks);
      instance.trackList.addListSelectionListener(instance.selectionHandler);
      // The scroll range is maxSampleLength times 10, and the visible amount shrinks as zoomLevel
      // falls. Example: 480000 samples, maxZoomLevel 800, zoomLevel 400 gives factor 20, so 240000
      // of 4800000 is visible, the unit step is 120000 and the block step is 240000.
      double zoomFactor = ((maxZoomLevel * 10.0) / zoomLevel);
      instance.horizontalScrollBar.setValue(scrollOffset);
      instance.horizontalScrollBar.setMaximum(maxSampleLength * 10);
      instance.horizontalScrollBar.setVisibleAmount((int) (maxSampleLength * 10.0 / zoomFactor));
      instance.horizontalScrollBar.setUnitIncrement((int) ((maxSampleLength * 10.0) / (zoomFactor * 2)));
      instance.horizontalScrollBar.setBlockIncrement((int) (maxSampleLength * 10.0 / zoomFactor));

      // Example: a 400-pixel view allows at most 10 rows. With 20 tracks and verticalZoom 5,
      // layerFactor is 4, so the visible amount is 5, the unit step is 2 (2.5 truncated) and the
      // block step is 5.
      if (verticalZoom < 1) verticalZoom = 1;
      if ((waveformView.getSize().height / verticalZoom) < 40) {
        verticalZoom = waveformView.getSize().height / 40;
      }
      double layerFactor = (float) trackCount / verticalZoom;

      if (verticalZoom > 1) {
        instance.trackZoomInButton.setEnabled(true);
      }
      // Zoom out, meaning more rows, stays possible while rows are below both the height limit and
      // the track count.
      if ((verticalZoom < (waveformView.getSize().height / 40)) && (verticalZoom < trackCount)) {
        instance.trackZoomOutButton.setEnabled(true);
      }
      instance.trackVerticalScrollBar.setValue(trackScrollOffset);
      instance.trackVerticalScrollBar.setMaximum(trackCount);
      instance.trackVerticalScrollBar.setVisibleAmount((int) (trackCount / layerFactor));
      instance.trackVerticalScrollBar.setUnitIncrement((int) (trackCount / (layerFactor * 2)));
      instance.trackVerticalScrollBar.setBlockIncrement((int) (trackCount / layerFactor));

      waveformView.paintImmediately(waveformView.getBounds());
      instance.overviewPanel.repaint();

      // Duplicate, remove, rename and add offset all need a list selection.
      if (instance.trackList.getSelectedIndex() < 0) {
        instance.duplicateTracksItem.setEnabled(false);
        instance.removeTracksItem.setEnabled(false);
        instance.renameTracksItem.setEnabled(false);
        instance.addOffsetItem.setEnabled(false);
      } else {
        instance.duplicateTracksItem.setEnabled(true);
        instance.removeTracksItem.setEnabled(true);
        instance.renameTracksItem.setEnabled(true);
        instance.addOffsetItem.setEnabled(true);
      }
    } else {
      instance.cutButton.setEnabled(false);
      instance.cutItem.setEnabled(false);
      instance.copyButton.setEnabled(false);
      instance.copyItem.setEnabled(false);
      instance.pasteButton.setEnabled(false);
      instance.insertItem.setEnabled(false);
      instance.deleteButton.setEnabled(false);
      instance.deleteItem.setEnabled(false);
      instance.zoomInButton.setEnabled(false);
      instance.zoomOutButton.setEnabled(false);
      instance.zoomOneToOneButton.setEnabled(false);
      instance.zoomFitButton.setEnabled(false);
      instance.markAllButton.setEnabled(false);
      instance.markAllButton.setEnabled(false);
      instance.clearMarksButton.setEnabled(false);
      instance.markBeginButton.setEnabled(false);
      instance.markEndButton.setEnabled(false);
      instance.playAllButton.setEnabled(false);
      instance.playRangeButton.setEnabled(false);
      instance.playFromButton.setEnabled(false);
      instance.saveMenu.setEnabled(false);
    }

    // The horizontal bar is usable only below the coarsest zoom step. The vertical bar is usable
    // only when not all rows fit; otherwise its offset returns to 0.
    if (zoomLevel < (maxZoomLevel * 10)) {
      instance.horizontalScrollBar.setEnabled(true);
    } else {
      instance.horizontalScrollBar.setEnabled(false);
    }
    if (verticalZoom < trackCount) {
      instance.trackVerticalScrollBar.setEnabled(true);
    } else {
      instance.trackVerticalScrollBar.setEnabled(false);
      trackScrollOffset = 0;
      waveformView.repaint();
    }

    // The area dialog fields are refreshed last, and any progress dialog still open is hidden.
    AreaDialog.updateFields();
    ProgressDialog.hideProgress();
  }

  /**
   * zoomDirection 1 zooms in, -1 zooms out, and 0 (from a resize) only re-clamps and refetches.
   * Zooming in with a mark present first moves the view to the mark start.
   */
  public void zoom(int zoomDirection) {
    if ((waveformView.startPos > -1) && (zoomDirection > 0)) {
      scrollOffset = (int) waveformView.startPos;
    }
    // maxZoomLevel is recomputed from the current width, so a resize changes the allowed range
    // before clamping.
    maxZoomLevel = (int) (((float) maxSampleLength / waveformView.getSize().width) + 0.5);
    if (maxZoomLevel < 1) {
      maxZoomLevel = 1;
    }
    if (zoomLevel > (maxZoomLevel * 10)) {
      zoomLevel = maxZoomLevel * 10;
    }
    // Level 0 means no view is set up yet, so nothing changes and no refresh happens.
    if (zoomLevel == 0) {
      return;
    }
    // Example: level 800 zooms in to 400, 200 and so on down to 1, where zooming in returns early.
    // Zooming out doubles the level until the maxZoomLevel times 10 cap.
    if (zoomDirection == -1) {
      zoomLevel = zoomLevel * 2;
    } else if (zoomDirection == 1) {
      if (zoomLevel == 1) {
        return;

      }
      zoomLevel = zoomLevel / 2;
    }
    if (zoomLevel > (maxZoomLevel * 10)) {
      zoomLevel = (maxZoomLevel * 10);
    } else if (zoomLevel < 1) {
      zoomLevel = 1;
    }
    // Clearing every fetched flag makes refreshView request new channel data at the new zoom.
    LinkedBuffer node = trackListHead;
    while (node.next != null) {
      node = node.next;
      node.fetched = false;
    }
    refreshView();
  }

  static void confirmExit() {
    int answer = 0;

    // Remember which area windows were open for the next start
    fileOptionFlags = 0;
    // These bit values match the tests in main that reopen the area window and the area list.
    if (instance.areaWindowItem.isSelected()) {
      fileOptionFlags++;
    }

    if (instance.areaListItem.isSelected()) {
      fileOptionFlags = fileOptionFlags + 2;
    }

    try {
      // Only an unsaved project beeps and asks. A saved project goes straight to shutdown.
      if (projectSaved == false) {
        Toolkit.getDefaultToolkit().beep();
        answer = JOptionPane.showConfirmDialog(instance, "Project wasn't saved!\nDo you really want to exit?", TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      }
      // Shutdown order: close the area windows, hide and dispose the frame, save the config
      // including fileOptionFlags, stop the core, then exit with status 0. Any exception is
      // swallowed and the frame stays open.
      if ((projectSaved == true) || (answer == JOptionPane.YES_OPTION)) {
        AreaDialog.close();
        LayerRefresher.close();
        instance.setVisible(false);
        instance.dispose();
        CacheSettingsDialog.saveConfig();
        CoreLink.shutdown();
        System.exit(0);
      }
    } catch (Exception e) {
    }
  }

  static void openFile() {
    // If the user accepts the load dialog, the path is sent through CoreLink.transferFile with
    // code 16. If no visible tracks remain afterwards, the mark pixels are reset to -1.
    FileDialogs.showLoadDialog(instance);
    if (FileDialogs.accepted) {
      CoreLink.transferFile(16, FileDialogs.loadedPath);
    }
    if (trackCount == 0) {
      waveformView.startPixel = -1;
      waveformView.endPixel = -1;
    }
    refreshView();
  }

  public static void addOffsetToTracks() {
    LinkedBuffer node;
    boolean aborted = false;
    String input;
    // -2 means no selected visible track has been seen yet. -1 means the selected tracks have
    // different positions.
    int offset = -2;
    double rawOffset;
    node = trackListHead;

    // Find the common offset of all selected tracks (-1 if they differ)
    while (node.next != null && aborted == false) {
      node = node.next;
      if ((node.layer == currentLayer) || (currentLayer == 0)) {
        if (node.selected) {
          if (offset == -2) {
            offset = node.position;
          } else if (offset != node.position) {
            offset = -1;
            aborted = true;
          }
        }
      }
    }
    // With no selected visible track, nothing is asked or changed.
    if (offset == -2) {
      return;
    }
    // A shared offset is offered in display units. Differing offsets start the input empty.
    if (offset == -1) {
      input = "";
    } else {
      input = Units.formatDisplayTime(offset);
    }

    String units = Units.getTimeUnit();
    // An empty time-unit string means raw values, labelled as samples.
    if (units == "") {
      units = "samples";
    }
    String text = "Please enter the value for the trackoffset [" + units + "]!";
    input = (String) JOptionPane.showInputDialog(instance, text, TITLE, JOptionPane.QUESTION_MESSAGE, null, null, input);
    // Cancelling the input dialog returns null and leaves every track unchanged.
    if (input == null) {
      return;
    }

    // Text that is not a number aborts without changes. A valid entry is converted back to raw
    // sample time.
    try {
      rawOffset = Double.valueOf(input).doubleValue();
      offset = Units.toRawTime(rawOffset);
    } catch (NumberFormatException n) {
      return;
    }

    node = trackListHead;
    // The loop runs only while offset is 0 or more, so a negative converted value changes no
    // track.
    while (node.next != null && offset > -1) {
      node = node.next;
      if ((node.layer == currentLayer) || (currentLayer == 0)) {
        if (node.selected) {
          // core command 24: set track offset
          StreamIo.writeInt(CoreLink.coreOutput, 24);
          StreamIo.writeInt(CoreLink.coreOutput, node.handle);
          StreamIo.writeInt(CoreLink.coreOutput, offset);
          // The node mirrors the new position, and its cached view fields are reset so refreshView
          // fetches data again.
          node.position = offset;
          node.used = 0;
          node.viewStart = 0;
          node.fetchedZoom = 0;
          node.fetched = false;
        }
      }
    }
    refreshView();
  }

  /**
   * counter is capped at 100. All three layer menus are rebuilt with entries 0..max(counter,
   * layerCount), tagged "s", "d" or "m" for LayerMenuHandler. Unless counter exceeds layerCount,
   * it is returned with no new layer made.
   */
  public static int setLayerCount(int counter) {
    if (counter > 100) {
      counter = 100;
    }
    instance.selectLayerMenu.removeAll();
    instance.deselectLayerMenu.removeAll();
    instance.moveToLayerMenu.removeAll();
    for (int index = 0; index <= Math.max(counter, layerCount); index++) {
      JMenuItem selectItem = new JMenuItem(String.valueOf(index));
      selectItem.setActionCommand("s");
      selectItem.addActionListener(instance.layerMenuHandler);
      instance.selectLayerMenu.add(selectItem);
      JMenuItem deselectItem = new JMenuItem(String.valueOf(index));
      deselectItem.setActionCommand("d");
      deselectItem.addActionListener(instance.layerMenuHandler);
      instance.deselectLayerMenu.add(deselectItem);
      JMenuItem moveItem = new JMenuItem(String.valueOf(index));
      moveItem.setActionCommand("m");
      moveItem.addActionListener(instance.layerMenuHandler);
      instance.moveToLayerMenu.add(moveItem);
    }
    if (counter <= layerCount) {
      return counter;
    }
    String layerDescription;
    // Example: layerCount 2 and counter 3 inserts "Layer 3" at index 3, which pushes "New Layer"
    // to index 4.
    for (int index = (layerCount + 1); index <= counter; index++) {
      layerDescription = "Layer ".concat(String.valueOf(index));
      instance.layerComboModel.insertAt(layerDescription, index);
    }
    // layerCount must be updated before setSelectedIndex. The selection fires the combo's action,
    // and ActionHandler treats an index above layerCount as a request for yet another layer.
    layerCount = counter;
    currentLayer = counter;
    instance.layerComboBox.setSelectedIndex(layerCount);
    return counter;
  }

  void showAbout() {
    // Pending core output is drained first, so the status read after command 32 is the reply to
    // this request. A status of 1 is followed by two strings; anything else shows an error name.
    StreamIo.drain(CoreLink.coreInput);
    StreamIo.writeInt(CoreLink.coreOutput, 32);
    StreamIo.flushQuietly(CoreLink.coreOutput);

    String name;
    String version = "";

    if (StreamIo.readInt(CoreLink.coreInput) == 1) {
      name = StreamIo.readString(CoreLink.coreInput);
      version = StreamIo.readString(CoreLink.coreInput);

    } else {
      name = "###Comm-Error###";
    }
    String text =
        name + "\n" + version + "\n\n\u00a9 1999 - 2001 by Example Studios & Sample Works\nAll rights reserved!";
    JOptionPane.showConfirmDialog(instance, text, TITLE, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
  }

  void showCacheStatistics() {
    // Reads status 1, then misses, hits, cached bytes and buffered bytes. Sizes are shown in whole
    // megabytes by integer division; example: 5242880 bytes shows 5.
    StreamIo.writeInt(CoreLink.coreOutput, 34);
    if (StreamIo.readInt(CoreLink.coreInput) == 1) {
      int misses = StreamIo.readInt(CoreLink.coreInput);
      int hits = StreamIo.readInt(CoreLink.coreInput);
      int cacheSize = StreamIo.readInt(CoreLink.coreInput);
      int bufferSize = StreamIo.readInt(CoreLink.coreInput);
      // With no lookups recorded, hits becomes 1 so the division is not by zero and the rate shows
      // 100%. Example: 30 hits and 10 misses shows 75%.
      if (hits + misses <= 0) {
        hits = 1;
      }
      String text = "Cache statistics:\n\nCache directory: " + CacheSettingsDialog.cachePath + "\n" + "Cached data: " + (cacheSize / 1024) / 1024 + " MBytes\n" + "Buffered data: " + (bufferSize / 1024) / 1024 + " MBytes\n" + "Hitrate: " + (int) ((hits * 100.0) / (hits + misses)) + "%";
      JOptionPane.showConfirmDialog(instance, text, TITLE, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * One listener for the menus, buttons, layer combo, area window buttons and refreshTimer. Its
   * fields are scratch values reused across events.
   */
  class ActionHandler implements ActionListener {
    LinkedBuffer node;
    int counter;
    int trackIndex;
    int resultCode;
    int confirmResult;
    boolean selected;
    String prefix;
    String newName;

    public void actionPerformed(ActionEvent inEvent) {
      Object eventSource = inEvent.getSource();

      // While the timer runs, only the stop button and timer ticks are handled, and every other
      // event is ignored.
      if (refreshTimer.isRunning()) {
        resultCode = 0;

        // The stop request is one raw byte, sent only when not already flagged and not under the
        // Windows look and feel. playing is set afterwards, so a second press sends nothing more.
        if ((eventSource == stopButton) && (playing == false) && (!windowsLookAndFeel)) {
          try {
            CoreLink.coreOutput.write(35);
            CoreLink.coreOutput.flush();
            playing = true;
            CoreLink.coreOutput.flush();
          } catch (IOException ioe) {
          }
        } else if (eventSource == refreshTimer) {
          // Each tick blocks on one int from the core. Code 8 carries a position in the range
          // 0..10000000, scaled to samples; example: 5000000 with 480000 samples moves the cursor
          // to 240000. Code 1 stops the timer and refreshes.
          resultCode = StreamIo.readInt(CoreLink.coreInput);

          if (resultCode == 8) {
            int playPosition = StreamIo.readInt(CoreLink.coreInput);
            playPosition = (int) (playPosition / 10000000D * maxSampleLength);
            waveformView.moveCursor(playPosition);
          } else if (resultCode == 1) {
            while (refreshTimer.isRunning()) {
              refreshTimer.stop();
            }
            playing = false;
            refreshView();
          }
        }
      } else {
        // The area window and area list buttons share this listener and are told apart by action
        // command.
        if (inEvent.getActionCommand() == "AreaWin") {
          AreaDialog.handleAction(eventSource);

        } else if (inEvent.getActionCommand() == "AreaList") {
          LayerRefresher.handleButton(eventSource);
        }

        // An index up to layerCount selects that layer, with 0 meaning all. The trailing "New
        // Layer" entry creates one more layer and resets the vertical offset.
        if (eventSource == layerComboBox) {
          if (layerComboBox.getSelectedIndex() <= layerCount) {
            currentLayer = layerComboBox.getSelectedIndex();

          } else if (layerComboBox.getSelectedIndex() != currentLayer) {
            currentLayer = setLayerCount(layerCount + 1);
            trackScrollOffset = 0;
          }
          refreshView();
        }

        // Clears everything when the project is saved or the user confirms. Undo and the area list
        // are reset, every node is unlinked, the core gets command 37 and one reply is awaited,
        // then zoom, scroll, layer, frame range, combo and marks return to their start values.
        if ((eventSource == newProjectItem) || (eventSource == newButton)) {
          if (!projectSaved) {
            Toolkit.getDefaultToolkit().beep();
            confirmResult = JOptionPane.showConfirmDialog(instance, "Project wasn't saved!\nDo you really want to continue?", TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          }
          if (projectSaved || (confirmResult == JOptionPane.YES_OPTION)) {
            UndoRedo.resetUndoLabel();
            LayerRefresher.clearList();
            LayerRefresher.rebuildModel();
            // The loop re-reads head.next after each unlink, so it expects unlink to detach the
            // node from the head.
            node = trackListHead.next;
            while (node != null) {
              node.unlink();
              node = trackListHead.next;
            }
            // core command 37: reset project
            StreamIo.writeInt(CoreLink.coreOutput, 37);
            StreamIo.flushQuietly(CoreLink.coreOutput);
            StreamIo.readInt(CoreLink.coreInput);
            refreshView();
            trackCount = 0;
            zoomLevel = 0;
            verticalZoom = 0;
            scrollOffset = 1;
            trackScrollOffset = 1;
            horizontalScrollBar.setValue(1);
            trackVerticalScrollBar.setValue(1);
            currentLayer = 0;
            layerCount = 0;
            FrameRangeDialog.startFrame = -1;
            FrameRangeDialog.endFrame = -1;
            String[] layerNames = new String[2];
            layerNames[0] = "All Layers";
            layerNames[1] = "New Layer";
            layerComboModel.setItems(layerNames);
            waveformView.startPos = -1.0;
            waveformView.endPos = -1.0;
            refreshView();
            projectSaved = true;
          }

        } else if ((eventSource == openItem) || (eventSource == openButton)) {
          openFile();

        } else if (eventSource == quitItem) {
          MainFrame.confirmExit();

        } else if (eventSource == areaWindowItem) {
          if (areaWindowItem.isSelected()) {
            AreaDialog.open();
          } else {
            AreaDialog.close();
          }

        } else if (eventSource == areaListItem) {
          if (areaListItem.isSelected()) {
            LayerRefresher.open();
          } else {
            LayerRefresher.close();
          }

        } else if (eventSource == configItem) {
          CacheSettingsDialog.showConfigDialog();
          CoreLink.openAudioDevice();
          refreshView();

        } else if (eventSource == aboutItem) {
          showAbout();

        } else if (eventSource == cacheItem) {
          showCacheStatistics();

        } else if (eventSource == saveRiffItem) {
          // Each save format passes its own pair of constants to the save dialog.
          SaveDefinitionsDialog.saveOrOpenDialog(536870960, 903);

        } else if (eventSource == saveAiffItem) {
          SaveDefinitionsDialog.saveOrOpenDialog(536870961, 3967);

        } else if (eventSource == saveIffItem) {
          SaveDefinitionsDialog.saveOrOpenDialog(536870962, 3847);

        } else if (eventSource == saveAviItem) {
          SaveDefinitionsDialog.saveOrOpenDialog(536870964, 0);

        } else if (eventSource == saveQuickTimeItem) {
          SaveDefinitionsDialog.saveOrOpenDialog(536870963, 0);

        } else if (eventSource == saveIffAnimItem) {
          SaveDefinitionsDialog.saveOrOpenDialog(536870965, 263);

        } else if (eventSource == zoomInButton) {
          zoom(1);

        } else if (eventSource == zoomOutButton) {
          zoom(-1);

        } else if ((eventSource == zoomOneToOneButton) || (eventSource == zoomFitButton)) {
          // 1:1 jumps to level 1. Fit jumps to maxZoomLevel and rewinds the offset to 1. Both
          // clear fetched so data is requested again.
          if (eventSource == zoomOneToOneButton) {
            zoomLevel = 1;
          } else if (eventSource == zoomFitButton) {
            zoomLevel = maxZoomLevel;
            scrollOffset = 1;
          }
          node = trackListHead;
          while (node.next != null) {
            node = node.next;
            node.fetched = false;
          }
          refreshView();

        } else if (eventSource == markAllButton) {
          // Marks are sample positions from 1 to maxSampleLength, and -1 means no mark. Each mark
          // button also resets the previous pixel fields to -1.
          waveformView.startPos = 1.0;
          waveformView.endPos = maxSampleLength;
          waveformView.prevStartPixel = -1;
          waveformView.prevEndPixel = -1;
          refreshView();

        } else if (eventSource == clearMarksButton) {
          waveformView.startPos = -1.0;
          waveformView.endPos = -1.0;
          waveformView.prevStartPixel = -1;
          waveformView.prevEndPixel = -1;
          refreshView();

        } else if (eventSource == markBeginButton) {
          // Mark begin covers samples 1..2, and mark end covers the last two samples.
          waveformView.startPos = 1.0;
          waveformView.endPos = 2.0;
          waveformView.prevStartPixel = -1;
          waveformView.prevEndPixel = -1;
          refreshView();

        } else if (eventSource == markEndButton) {
          waveformView.startPos = maxSampleLength - 1;
          waveformView.endPos = maxSampleLength;
          waveformView.prevStartPixel = -1;
          waveformView.prevEndPixel = -1;
          refreshView();

        } else if (eventSource == playAllButton) {
          // -1, -1 plays everything. Ranges are sent as fractions of the length scaled to 2E9;
          // example: start 120000 of 480000 becomes 500000000. Play from uses 2000000000 as the
          // end.
          CoreLink.playSelection(-1, -1);

        } else if (eventSource == playRangeButton) {
          CoreLink.playSelection((int) (waveformView.startPos / maxSampleLength * 2E9), (int) (waveformView.endPos / maxSampleLength * 2E9));

        } else if (eventSource == playFromButton) {
          CoreLink.playSelection((int) (waveformView.startPos / maxSampleLength * 2E9), 2000000000);

        } else if (eventSource == recordButton) {
          RecordWindow.showRecordWindow();

        } else if (eventSource == trackZoomInButton) {
          // Fewer rows means taller tracks. refreshView clamps the value again.
          verticalZoom--;
          refreshView();

        } else if (eventSource == trackZoomOutButton) {
          verticalZoom++;
          refreshView();

        } else if (eventSource == activeCheckBox) {
          // Applies the checkbox state to every selected track in the visible layer, but only
          // while the list has a selection.
          if (selectedTrackNumber > 0) {
            selected = activeCheckBox.isSelected();
            node = trackListHead.next;
            while (node != null) {
              if (node.selected && ((node.layer == currentLayer) || (currentLayer == 0))) {
                node.active = selected;
              }
              node = node.next;
            }
            refreshView();
          }

        } else if (eventSource == optimizeTrackItem) {
          // The track popup items act on EnvelopeDragHandler.current, the track the popup was
          // opened for.
          UndoRedo.setEditName(optimizeTrackItem.getText());
          CoreLink.applyEffectToTrack(167772173, null, EnvelopeDragHandler.current, true);
          projectSaved = false;

        } else if (eventSource == maximizeTrackItem) {
          UndoRedo.setEditName(maximizeTrackItem.getText());
          CoreLink.applyEffectToTrack(167772164, null, EnvelopeDragHandler.current, true);
          projectSaved = false;

        } else if (eventSource == changeVolumeItem) {
          TrackVolumeDialog.open(cursorX, cursorY, EnvelopeDragHandler.current.name, EnvelopeDragHandler.current);
          projectSaved = false;

        } else if (eventSource == scaleFactorItem) {
          PitchShiftPanel.show(EnvelopeDragHandler.current.ratio, EnvelopeDragHandler.current);
          projectSaved = false;

        } else if (eventSource == spectralAnalysisItem) {
          FftDialog.showDialog(1, EnvelopeDragHandler.current);
          refreshView();

        } else if (eventSource == setNodeItem) {
          // Each node item passes the stored cursor position with an operation code from 1 to 6.
          Config.markPositionNodes(cursorX, cursorY, 3);

        } else if (eventSource == createNodeItem) {
          Config.markPositionNodes(cursorX, cursorY, 1);

        } else if (eventSource == createNodeArrayItem) {
          Config.markPositionNodes(cursorX, cursorY, 2);

        } else if (eventSource == deleteNodesItem) {
          Config.markPositionNodes(cursorX, cursorY, 4);

        } else if (eventSource == copyNodesItem) {
          Config.markPositionNodes(cursorX, cursorY, 5);

        } else if (eventSource == pasteNodesItem) {
          Config.markPositionNodes(cursorX, cursorY, 6);

        } else if ((eventSource == selectAllItem) || (eventSource == deselectAllItem)) {
          if (eventSource == selectAllItem) {
            selected = true;
          } else {
            selected = false;
          }
          node = trackListHead.next;
          while (node != null) {
            if ((node.layer == currentLayer) || (currentLayer == 0)) {
              node.selected = selected;
            }
            node = node.next;
          }
          refreshView();

        } else if ((eventSource == activateSelectedItem) || (eventSource == deactivateSelectedItem)) {
          if (eventSource == activateSelectedItem) {
            selected = true;
          } else {
            selected = false;
          }
          node = trackListHead.next;
          while (node != null) {
            if (node.selected && ((node.layer == currentLayer) || (currentLayer == 0))) {
              node.active = selected;
            }
            node = node.next;
          }
          refreshView();

        } else if (eventSource == addOffsetItem) {
          addOffsetToTracks();

        } else if (eventSource == duplicateTracksItem) {
          CoreLink.editTrackRegion(25);
          refreshView();

        } else {
          projectSaved = false;
        }

        // This second chain runs for every event. Sources already handled above match none of its
        // branches and fall through without effect.
        if (eventSource == emptyTrackItem) {
          CoreLink.createNewTrack();

        } else if (eventSource == fadeVolumeItem) {
          FadeVolumeDialog.show();

        } else if (eventSource == optimizeMainVolumeItem) {
          // Sends the command and reads results until 1. Code 15 is followed by a progress value
          // shown divided by 100; example: 5000 shows 50. The node loop advances with whatever
          // reset() returns.
          instance.repaint();
          UndoRedo.setEditName(optimizeMainVolumeItem.getText());
          StreamIo.writeInt(CoreLink.coreOutput, 167772162);
          StreamIo.flushQuietly(CoreLink.coreOutput);
          // Wait for the core; 15 reports progress, 1 means done
          do {
            resultCode = StreamIo.readInt(CoreLink.coreInput);
            if (resultCode == 1) {
              node = trackListHead.next;
              while (node != null) {
                node = node.reset();
              }
              refreshView();
            } else if (resultCode == 15) {
              ProgressDialog.updateProgress("Optimize volume", (int) (StreamIo.readInt(CoreLink.coreInput) / 100.0));
            }
          } while (resultCode != 1);
          ProgressDialog.hideProgress();

        } else if (eventSource == optimizeLayerVolumeItem) {
          instance.repaint();
          UndoRedo.setEditName(optimizeLayerVolumeItem.getText());
          // The layer variant also sends currentLayer, and clears the cached view fields only for
          // tracks in the visible layer.
          StreamIo.writeInt(CoreLink.coreOutput, 167772167);
          StreamIo.writeInt(CoreLink.coreOutput, currentLayer);
          StreamIo.flushQuietly(CoreLink.coreOutput);
          do {
            resultCode = StreamIo.readInt(CoreLink.coreInput);
            if (resultCode == 1) {
              node = trackListHead.next;
              while (node != null) {
                if ((node.layer == currentLayer) || (currentLayer == 0)) {
                  node.fetched = false;
                  node.used = 0;
                  node.viewStart = 0;
                  node.fetchedZoom = 0;
                }
                node = node.next;
              }
              refreshView();
            } else if (resultCode == 15) {
              ProgressDialog.updateProgress("Optimize volume", (int) (StreamIo.readInt(CoreLink.coreInput) / 100.0));
            }
          } while (resultCode != 1);
          ProgressDialog.hideProgress();

        } else if (eventSource == dynamicCompressorItem) {
          CompressorDialog.show();

        } else if (eventSource == echoItem) {
          SurroundEchoPanel.show();

        } else if (eventSource == hallItem) {
          SurroundHallEffect.open();

        } else if (eventSource == decoderItem) {
          // Decoder, DeCorrelate and Base Stretch go through processStereoPair with a title and a
          // command code.
          TrackOperations.processStereoPair("Surround Decoder", 167772163);

        } else if (eventSource == encoderItem) {
          ChannelSelector.open();

        } else if (eventSource == deCorrelateItem) {
          UndoRedo.setEditName(deCorrelateItem.getText());
          TrackOperations.processStereoPair(deCorrelateItem.getText(), 167772168);

        } else if (eventSource == baseStretchItem) {
          TrackOperations.processStereoPair(baseStretchItem.getText(), 167772169);

        } else if (eventSource == scaleItem) {
          ScaleDialog.open();

        } else if (eventSource == timeShiftItem) {
          TimeShiftDialog.open();

        } else if ((eventSource != doubleFrequencyItem) && (eventSource != halveFrequencyItem) && (eventSource != maximizeTrackVolumeItem)) {
          if (eventSource == pitchShiftItem) {
            PitchShiftPanel.show(0.0, null);

          } else if (eventSource == equalizerItem) {
            EqualizerController.show();

          } else if (eventSource == graphicEqualizerItem) {
            ShapeEqualizer.buildGui();

          } else if (eventSource == subNoiseBoosterItem) {
            BoosterDialog.showDialog();

          } else if (eventSource == subNoiseCreatorItem) {
            SubNoiseWindow.openWindow();

          } else if (eventSource == tonesItem) {
            ToneGeneratorDialog.open();

          } else if (eventSource == noiseItem) {
            NoiseDialog.show();

          } else if (eventSource == repeatRangeItem) {
            RepeatRangeDialog.show();

          } else if (eventSource == swapRangeItem) {
            SwapRangeDialog.show();

          } else if (eventSource == timeRangeItem) {
            TimeRangeDialog.show();

          } else if (eventSource == reverseItem) {
            UndoRedo.setEditName(reverseItem.getText());
            CoreLink.applyEffectToAllTracks(167772175, true);

          } else if (eventSource == mixReverseItem) {
            UndoRedo.setEditName(mixReverseItem.getText());
            CoreLink.applyEffectToAllTracks(167772176, true);

          } else if (eventSource == pitchResonanceItem) {
            PitchResonanceDialog.showDialog();

          } else if (eventSource == killNeedlesItem) {
            NeedleKillWindow.openWindow();

          } else if (eventSource == deNoiseItem) {
            DeNoiseDialog.show();

          } else if (eventSource == deDistortItem) {
            UndoRedo.setEditName(deDistortItem.getText());
            // DeDistort, Remove DC and Remove Variable DC apply their own command with false, then
            // the shared command 268435459 with true, then refresh.
            CoreLink.applyEffectToAllTracks(268435461, false);
            CoreLink.applyEffectToAllTracks(268435459, true);
            refreshView();

          } else if (eventSource == thresholdItem) {
            ThresholdDialog.show();

          } else if (eventSource == removeDcItem) {
            UndoRedo.setEditName(removeDcItem.getText());
            CoreLink.applyEffectToAllTracks(335544327, false);
            CoreLink.applyEffectToAllTracks(268435459, true);
            refreshView();

          } else if (eventSource == removeVariableDcItem) {
            UndoRedo.setEditName(removeVariableDcItem.getText());
            CoreLink.applyEffectToAllTracks(268435460, false);
            CoreLink.applyEffectToAllTracks(268435459, true);
            refreshView();

          } else if (eventSource == amplitudeItem) {
            ModulateAmplitudeDialog.showDialog();

          } else if (eventSource == analysis2dItem) {
            FftDialog.showDialog(2, null);
            refreshView();

          } else if (eventSource == undoItem) {
            UndoRedo.performUndo();

          } else if ((eventSource != copyItem) && (eventSource != copyButton) && (eventSource != deleteItem)
              && (eventSource != deleteButton) && (eventSource != cutItem) && (eventSource != cutButton)
              && (eventSource != insertItem) && (eventSource != pasteButton)) {
            if (eventSource == mixTracksItem) {
              TrackOperations.addTracks(currentLayer);

            } else if (eventSource == removeTracksItem) {
              // The first pass asks the core to remove each selected visible track. The second
              // pass unlinks them, and refreshView recounts trackCount afterwards.
              node = trackListHead.next;
              while (node != null) {
                if (node.selected && ((node.layer == currentLayer) || (currentLayer == 0))) {
                  CoreLink.removeTrack(node.handle);
                  verticalZoom--;
                  trackCount--;
                }
                node = node.next;
              }
              node = trackListHead.next;
              while (node != null) {
                if (node.selected && ((node.layer == currentLayer) || (currentLayer == 0))) {
                  trackCount--;
                  node.unlink();
                }
                node = node.next;
              }
              refreshView();

            } else if (eventSource == renameTracksItem) {
              counter = 0;
              node = trackListHead.next;
              while (node != null) {
                if ((node.layer == currentLayer) || (currentLayer == 0)) {
                  if (node.selected) {
                    // Split the list entry into its status prefix and the track name
                    prefix = (String) trackListModel.elementAt(counter);
                    // Example: "X Drums" becomes " Drums", then "Drums", leaving the prefix "X ".
                    // An inactive "   Bass" leaves three spaces. counter advances only for visible
                    // tracks, so it matches the list index.
                    newName = prefix.substring(1);
                    newName = newName.trim();
                    prefix = prefix.substring(0, prefix.length() - newName.length());
                    newName = (String) JOptionPane.showInputDialog(instance, "Please enter a new name for the track!", TITLE, JOptionPane.QUESTION_MESSAGE, null, null, newName);
                    if (newName != null) {
                      node.name = newName;
                      newName = prefix.concat(newName);
                      trackListModel.setAt(newName, counter);
                    }
                  }
                  counter++;
                }
                node = node.next;
              }
              node = trackListHead.next;
            }

          } else if ((!(waveformView.startPos < 0) && !(waveformView.endPos < 0)) || (trackList.getMaxSelectionIndex() >= 0)) {
            resultCode = 0;
            // Copy uses editTrackRegion code 26, cut 27, insert 28 and delete 29. A cut collapses
            // the mark to one sample past its start. A result of 1 clears the cached view data of
            // every active track.
            if ((eventSource != copyItem) && (eventSource != copyButton)) {
              if ((eventSource == cutItem) || (eventSource == cutButton) || (eventSource == deleteItem)
                  || (eventSource == deleteButton) || (eventSource == insertItem) || (eventSource == pasteButton)) {
                UndoRedo.resetUndoLabel();
                if ((eventSource != cutItem) && (eventSource != cutButton)) {
                  if ((eventSource != insertItem) && (eventSource != pasteButton)) {
                    if ((eventSource == deleteItem) || (eventSource == deleteButton)) {
                      resultCode = CoreLink.editTrackRegion(29);
                    }
                  } else {
                    resultCode = CoreLink.editTrackRegion(28);
                  }
                } else {
                  resultCode = CoreLink.editTrackRegion(27);
                  waveformView.endPos = waveformView.startPos + 1;
                }
                if (resultCode == 1) {
                  node = trackListHead;
                  if (node != null) {
                    while (node != null) {
                      if (node.active) {
                        node.fetched = false;
                        node.used = 0;
                        node.viewStart = 0;
                        node.fetchedZoom = 0;
                      }
                      node = node.next;
                    }
                  }
                }
              }
            } else {
              resultCode = CoreLink.editTrackRegion(26);
            }
            refreshView();

          } else if ((eventSource != copyItem) && (eventSource != copyButton)) {
            if ((eventSource != deleteItem) && (eventSource != deleteButton)) {
              if ((eventSource != cutItem) && (eventSource != cutButton)) {
                if ((eventSource == insertItem) || (eventSource == pasteButton)) {
                  JOptionPane.showConfirmDialog(instance, "No area marked for inserting copied sampledata!", TITLE, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
                }
              } else {
                JOptionPane.showConfirmDialog(instance, "No area marked for cutting!", TITLE, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
              }
            } else {
              JOptionPane.showConfirmDialog(instance, "No area marked for clearing sampledata!", TITLE, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
            }
          } else {
            JOptionPane.showConfirmDialog(instance, "No area marked for copying!", TITLE, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
          }

        } else {
          // Maximize trackvolume, Double Frequency and Halve Frequency set the undo name from the
          // item text, run their step, then apply the shared command 268435459 and refresh.
          instance.repaint();
          UndoRedo.setEditName(((JMenuItem) eventSource).getText());
          if (eventSource == maximizeTrackVolumeItem) {
            CoreLink.applyEffectToAllTracks(167772164, false);
          } else if (eventSource == doubleFrequencyItem) {
            BaseFrequencyDialog.open();
          } else if (eventSource == halveFrequencyItem) {
            HalveFrequencyDialog.show();
          }
          CoreLink.applyEffectToAllTracks(268435459, true);
          refreshView();
        }
      }
    }
  }

  /**
   * Handles the numbered layer items built by setLayerCount. "s" and "d" select or deselect every
   * track in that layer, whatever layer is current. "m" sends command 42 and moves each selected
   * visible track, updating node.layer to match.
   */
  class LayerMenuHandler implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object source = event.getSource();
      boolean select = true;
      int move = 0;
      AbstractButton button = (JMenuItem) source;
      if (button.getActionCommand() == "s") {
        select = true;
      } else if (button.getActionCommand() == "d") {
        select = false;
      } else {
        if (button.getActionCommand() != "m") {
          return;
        }
        move = 1;
      }
      try {
        // The item text is the layer number. Text that does not parse aborts with no change and no
        // refresh.
        int layer = Integer.valueOf(button.getText());
        for (LinkedBuffer node = trackListHead.next; node != null; node = node.next) {
          if (move != 0) {
            if (((node.layer == currentLayer) || (currentLayer == 0)) && node.selected) {
              // core command 42: move track to layer
              StreamIo.writeInt(CoreLink.coreOutput, 42);
              StreamIo.writeInt(CoreLink.coreOutput, node.handle);
              StreamIo.writeInt(CoreLink.coreOutput, layer);
              node.layer = layer;
            }
          } else if (node.layer == layer) {
            node.selected = select;
          }
        }
        refreshView();
      } catch (NumberFormatException e) {
      }
    }
  }

  class ScrollHandler implements AdjustmentListener {
    LinkedBuffer node;

    public void adjustmentValueChanged(AdjustmentEvent event) {
      Object source = event.getSource();
      // Both bars are disabled until refreshView re-enables them for the new state. A horizontal
      // move clears fetched so data for the new offset is requested.
      if (source == horizontalScrollBar) {
        while (horizontalScrollBar.isEnabled()) {
          horizontalScrollBar.setEnabled(false);
        }
        trackVerticalScrollBar.setEnabled(false);
        scrollOffset = horizontalScrollBar.getValue();
        node = trackListHead;
        while (node.next != null) {
          node = node.next;
          node.fetched = false;
        }
        refreshView();
      }
      if (source == trackVerticalScrollBar) {
        while (trackVerticalScrollBar.isEnabled()) {
          trackVerticalScrollBar.setEnabled(false);
        }
        horizontalScrollBar.setEnabled(false);
        // A vertical move changes only which rows are drawn, so no track is marked for refetch.
        trackScrollOffset = trackVerticalScrollBar.getValue();
        node = trackListHead;
        refreshView();
      }
    }
  }

  /**
   * Copies the list selection into node.selected for the tracks of the visible layer, then
   * refreshes. The Active checkbox is left showing the state of the last selected track.
   */
  class SelectionHandler implements ListSelectionListener {
    LinkedBuffer node;
    protected int index;
    protected int selectionPos;
    protected int selectionSpan;
    int[] selectedIndices;
    boolean lastActive;

    public void valueChanged(ListSelectionEvent event) {
      // Ignored during playback. refreshView also detaches this listener while it rebuilds the
      // list, which prevents recursion.
      if (event.getSource() == trackList && !refreshTimer.isRunning()) {
        selectedTrackNumber = trackList.getSelectedIndex() + 1;
        if (selectedTrackNumber <= 0) {
          instance.activeCheckBox.setEnabled(false);
        } else {
          instance.activeCheckBox.setEnabled(true);
        }
        selectionSpan = trackList.getSelectedIndices().length;
        selectedIndices = new int[selectionSpan];
        selectedIndices = trackList.getSelectedIndices();
        // An empty selection becomes the single index -1, so the walk below clears every visible
        // track.
        if (selectionSpan == 0) {
          // nothing selected: walk the tracks once with an index that matches none
          selectionSpan = 1;
          selectedIndices = new int[] {-1};
        }
        node = trackListHead;
        index = 0;
        selectionPos = 0;
        try {
          // Mark the tracks of the current layer that are selected in the list
          while (node.next != null && index < trackCount && selectionPos < selectionSpan) {
            // Skips tracks outside the visible layer, so index counts list entries rather than
            // nodes.
            do {
              node = node.next;
            } while (node != null && node.layer != currentLayer && currentLayer != 0);
            if (node != null) {
              // The selected indices come back in ascending order, so selectionPos only moves
              // forward. Example: selection {1,3} over five entries marks entries 1 and 3 and
              // clears 0, 2 and 4.
              while (index > selectedIndices[selectionPos] && selectionPos < selectionSpan - 1) {
                selectionPos++;
              }
              if (index == selectedIndices[selectionPos]) {
                node.selected = true;
                lastActive = node.active;
              } else {
                node.selected = false;
              }
              index++;
            }
          }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        refreshView();
        instance.activeCheckBox.setSelected(lastActive);
      }
    }
  }

  static class TrackMouseHandler extends MouseAdapter {
    private final MainFrame owner;

    TrackMouseHandler(MainFrame frame) {
      owner = frame;
    }

    /**
     * The popup trigger is checked on press, release and click, because platforms differ on which
     * mouse event reports it. The popup is placed on the list panel using the list-relative point.
     */
    public void mousePressed(MouseEvent event) {
      if (event.isPopupTrigger() && event.getSource() == owner.trackList && trackCount > 0 && !owner.refreshTimer.isRunning()) {
        owner.trackListPopup.show(instance.trackListPanel, event.getX(), event.getY());
      }
    }

    public void mouseReleased(MouseEvent event) {
      if (event.isPopupTrigger() && event.getSource() == owner.trackList && trackCount > 0 && !owner.refreshTimer.isRunning()) {
        owner.trackListPopup.show(instance.trackListPanel, event.getX(), event.getY());
      }
    }

    public void mouseClicked(MouseEvent event) {
      Object source = event.getSource();
      if (!owner.refreshTimer.isRunning()) {
        if (event.isPopupTrigger() && event.getSource() == owner.trackList && trackCount > 0) {
          owner.trackListPopup.show(instance.trackListPanel, event.getX(), event.getY());
        } else if (source == instance.addTrackButton) {
          CoreLink.createNewTrack();
        } else if (event.getClickCount() == 2 && source == owner.trackList) {
          // Walks to the node behind the clicked entry, counting only visible tracks, skips any
          // nodes outside the layer, then toggles that track's active flag. Example: with layers
          // 1,2,1 and layer 1 current, entry 1 reaches the third node.
          int selectedIndex = owner.trackList.getSelectedIndex();
          if (selectedIndex >= 0) {
            // Toggle the active state of the double-clicked track
            LinkedBuffer node;
            for (node = trackListHead.next; node != null && selectedIndex > 0; node = node.next) {
              if ((node.layer == currentLayer) || (currentLayer == 0)) {
                selectedIndex--;
              }
            }
            for (; node != null && node.layer != currentLayer && currentLayer != 0; node = node.next) {
            }
            if (node != null) {
              if (node.active) {
                node.active = false;
              } else {
                node.active = true;
              }
              refreshView();
            }
          }
        }
      }
    }
  }

  static class ResizeHandler extends ComponentAdapter {
    private final MainFrame owner;

    ResizeHandler(MainFrame frame) {
      owner = frame;
    }

    /**
     * zoom(0) recomputes maxZoomLevel for the new width, re-clamps the level and refetches track
     * data.
     */
    public void componentResized(ComponentEvent event) {
      if (event.getSource() == instance) {
        owner.zoom(0);
      }
    }
  }

  static class WindowCloseHandler extends WindowAdapter {
    private final MainFrame owner;

    WindowCloseHandler(MainFrame frame) {
      owner = frame;
    }

    public void windowClosing(WindowEvent event) {
      // A close request during playback is ignored. Otherwise it goes through confirmExit, which
      // may keep the window open.
      if (event.getSource() == instance && !owner.refreshTimer.isRunning()) {
        confirmExit();
      }
    }
  }
}
