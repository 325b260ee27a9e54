/*
 * Lets the user pick a channel layout and a delete option, and keeps the choice as bits in
 * flags[0]: the low bits hold the layout and 4096 holds the delete option. open() builds the
 * PresetDialog and creates the instance, whose constructor adds three settings panels and wires
 * the listeners. open() then loads a preset into flags and mirrors it onto the controls with
 * syncSelection(). Button clicks rewrite flags and resync the controls. OK, Cancel or closing the
 * window go through shutdown(), which unhooks everything and, on OK only, writes the preset and
 * passes flags to CoreLink.applyEffect. All state is static and shared by every open() call.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ChannelSelector {

	// ---- dialog parameters --------------------------------------------------------------------

	static ChannelSelector instance;
	/**
	 * Set by open() before the constructor runs, because the constructor registers listeners on
	 * this frame's buttons and list.
	 */
	static PresetDialog frame;
	static String presetFile;

	// parameters stored with the presets:
	static int flags[] = new int[2];

	// ---- GUI stuff ----------------------------------------------------------------------------

	static JPanel stereoPanel, surroundPanel, deletePanel;

	/**
	 * These buttons are static, reused on every open(), and not in a ButtonGroup, so
	 * syncSelection() is what leaves only one layout button selected.
	 */
	static JRadioButton monoButton = new JRadioButton("1.0 Mono");
	static JRadioButton stereoButton = new JRadioButton("2.0 Stereo");
	static JRadioButton surround2Button = new JRadioButton("2.0 Surround");
	static JRadioButton surround3Button = new JRadioButton("3.0 Surround (L, R, S)");
	static JRadioButton quadroButton = new JRadioButton("4.0 Quadro");
	static JRadioButton surround5Button = new JRadioButton("5.0 Surround");
	static JRadioButton surround51Button = new JRadioButton("5.1 Surround");
	static JCheckBox deleteCheckBox = new JCheckBox("Delete source tracks");

	// ---- control ------------------------------------------------------------------------------

	ActionHandler actionHandler = new ActionHandler();
	/**
	 * The handlers are kept as fields so shutdown() can remove the exact objects that were added.
	 */
	ListClickHandler mouseHandler = new ListClickHandler();
	WindowCloser windowHandler = new WindowCloser();

	// ---- implement ----------------------------------------------------------------------------

	public ChannelSelector()
	{
		presetFile = PresetDialog.getPresetFile(0);

		// The panel returned by addSettingsPanel is kept so that shutdown() can remove the same
		// three panels from the frame.
		stereoPanel = PresetDialog.addSettingsPanel(new JPanel());
		stereoPanel.setLayout(new GridLayout(1, 4));
		stereoPanel.add(monoButton);
		stereoPanel.add(stereoButton);
		stereoPanel.add(surround2Button);
		stereoPanel.add(surround3Button);

		surroundPanel = PresetDialog.addSettingsPanel(new JPanel());
		surroundPanel.setLayout(new GridLayout(1, 4));
		surroundPanel.add(quadroButton);
		surroundPanel.add(surround5Button);
		surroundPanel.add(surround51Button);
		// The Spacer fills the fourth cell of the 1x4 grid, so the three surround buttons line up
		// with the four buttons above.
		surroundPanel.add(new Spacer());

		deletePanel = PresetDialog.addSettingsPanel(new JPanel());
		deletePanel.add(deleteCheckBox);

		// setup GUI control

		monoButton.addActionListener(actionHandler);
		// Every open() adds listeners from a new instance to the same static components.
		// shutdown() removes them; without that, a later open would run the old handlers as well.
		deleteCheckBox.addActionListener(actionHandler);
		stereoButton.addActionListener(actionHandler);
		surround2Button.addActionListener(actionHandler);
		surround3Button.addActionListener(actionHandler);
		quadroButton.addActionListener(actionHandler);
		surround5Button.addActionListener(actionHandler);
		surround51Button.addActionListener(actionHandler);

		frame.requestFocus();
		frame.okButton.addActionListener(actionHandler);
		frame.cancelButton.addActionListener(actionHandler);
		frame.presetList.addMouseListener(mouseHandler);
		frame.addWindowListener(windowHandler);
	}

	/**
	 * Mask 5 separates the three layouts that share bits 1 and 4: 1 is mono, 4 is 2.0 Surround and
	 * 5 is 3.0 Surround. For example, 4101 selects only the delete box and 3.0 Surround. Stereo,
	 * Quadro, 5.0 and 5.1 each test their own bit (2, 8, 16, 32).
	 */
	static void syncSelection()
	{
		if ((flags[0] & 4096) == 4096)
			deleteCheckBox.setSelected(true);
		else
			deleteCheckBox.setSelected(false);
		if ((flags[0] & 5) == 1)
			monoButton.setSelected(true);
		else
			monoButton.setSelected(false);
		if ((flags[0] & 2) == 2)
			stereoButton.setSelected(true);
		else
			stereoButton.setSelected(false);
		if ((flags[0] & 5) == 4)
			surround2Button.setSelected(true);
		else
			surround2Button.setSelected(false);
		if ((flags[0] & 5) == 5)
			surround3Button.setSelected(true);
		else
			surround3Button.setSelected(false);
		if ((flags[0] & 8) == 8)
			quadroButton.setSelected(true);
		else
			quadroButton.setSelected(false);
		if ((flags[0] & 16) == 16)
			surround5Button.setSelected(true);
		else
			surround5Button.setSelected(false);
		if ((flags[0] & 32) == 32)
			surround51Button.setSelected(true);
		else
			surround51Button.setSelected(false);
	}

	// ------------------------------------------------------------------------------------

	public static void open()
	{
		// Order matters here: the frame must exist before the constructor wires its buttons, and
		// the panels must be built before syncSelection() sets them.
		frame = new PresetDialog("Encoder", 4);
		instance = new ChannelSelector();
		// The default 4100 (4096 + 4) means the delete box is checked and 2.0 Surround is
		// selected. The array that loadPreset returns then replaces flags.
		flags[0] = 4100;
		flags = PresetDialog.loadPreset(0, flags, presetFile);
		syncSelection();
		frame.setVisible(true);
	}

	//------------------------------------------------------------------------------------------------------------

	static void shutdown(boolean apply)
	{
		// The checkbox is read once more so the saved bit matches what is shown. Clearing with &
		// 255 removes 4096 but keeps the layout bits.
		if (deleteCheckBox.isSelected())
			flags[0] |= 4096;
		else
			flags[0] &= 255;
		frame.okButton.removeActionListener(instance.actionHandler);
		frame.cancelButton.removeActionListener(instance.actionHandler);
		PresetDialog.removeSettingsPanel(stereoPanel, frame);
		PresetDialog.removeSettingsPanel(surroundPanel, frame);
		PresetDialog.removeSettingsPanel(deletePanel, frame);
		surround2Button.removeActionListener(instance.actionHandler);
		surround3Button.removeActionListener(instance.actionHandler);
		stereoButton.removeActionListener(instance.actionHandler);
		quadroButton.removeActionListener(instance.actionHandler);
		deleteCheckBox.removeActionListener(instance.actionHandler);
		monoButton.removeActionListener(instance.actionHandler);
		surround5Button.removeActionListener(instance.actionHandler);
		surround51Button.removeActionListener(instance.actionHandler);
		// Empties the preset model and the shared PresetDialog.listPanel so the next dialog starts
		// without old entries.
		frame.presetModel.clear();
		PresetDialog.listPanel.removeAll();
		frame.presetList.removeMouseListener(instance.mouseHandler);
		frame.removeWindowListener(instance.windowHandler);
		frame.dispose();
		// flags[1] carries MainFrame.currentLayer and is set before the preset is written and the
		// effect is applied.
		flags[1] = MainFrame.currentLayer;
		MainFrame.instance.repaint();
		// Only OK saves the flags as preset 0 and applies them; Cancel and window closing only
		// tear the dialog down.
		if (apply) {
			PresetDialog.writePreset(0, flags, "", presetFile);
			CoreLink.applyEffect(167772166, flags, true);
			UndoRedo.resetUndoLabel();
		}
	}

	// ---- handler classes ----------------------------------------------------------------------

	class WindowCloser extends WindowAdapter {
		public void windowClosing(WindowEvent evt)
		{
			// Only a close of this dialog's own frame counts as a cancel.
			if (evt.getSource() == frame)
				shutdown(false);
		}
	}

	class ActionHandler implements ActionListener {
		public void actionPerformed(ActionEvent evt)
		{
			Object object = evt.getSource();

			if (object == frame.okButton) {
				shutdown(true);
			} else if (object == frame.cancelButton) {
				shutdown(false);
			} else if (object == monoButton) {
				// Each layout button keeps only the delete bit and adds its own value. For
				// example, 4098 (delete + stereo) becomes 4104 after Quadro is clicked.
				flags[0] = (flags[0] & 4096) + 1;
			} else if (object == stereoButton) {
				flags[0] = (flags[0] & 4096) + 2;
			} else if (object == surround2Button) {
				flags[0] = (flags[0] & 4096) + 4;
			} else if (object == surround3Button) {
				flags[0] = (flags[0] & 4096) + 4 + 1;
			} else if (object == quadroButton) {
				flags[0] = (flags[0] & 4096) + 8;
			} else if (object == surround5Button) {
				flags[0] = (flags[0] & 4096) + 16;
			} else if (object == surround51Button) {
				flags[0] = (flags[0] & 4096) + 32;
			} else if (object == deleteCheckBox) {
				// This uses the same rule as shutdown(): set 4096, or mask down to the low byte.
				if (deleteCheckBox.isSelected())
					flags[0] |= 4096;
				else
					flags[0] &= 255;
			}
			// The resync after every click deselects the layout button that was chosen before.
			syncSelection();
		}
	}

	// ------------------------------------------------------------------------------------------------------------

	class ListClickHandler extends MouseAdapter {
		public void mouseClicked(MouseEvent evt)
		{
			if (evt.getSource() == frame.presetList) {
				// Only a double click loads a preset. getSelectedIndex gives -1 when nothing is
				// selected, and that case is skipped.
				if (evt.getClickCount() == 2) {
					int preset = frame.presetList.getSelectedIndex();
					if (preset >= 0) {
						// The array returned by loadPreset replaces flags, so later clicks edit
						// the loaded values.
						flags = PresetDialog.loadPreset(preset, flags, presetFile);
						syncSelection();
					}
				}
			}
		}
	}
}
